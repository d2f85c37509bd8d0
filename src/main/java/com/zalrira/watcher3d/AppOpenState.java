package com.zalrira.watcher3d;

/** Counts started activities to tell when the app comes back from the background. */
final class AppOpenState {
  private int started;
  private boolean background;
  private boolean externalReturn;

  /** True only for the first start after the app went to the background, unless an external return was flagged. */
  boolean started() {
    // Computed before the reset below clears both flags.
    boolean cold = started == 0 && background && !externalReturn;
    if (started == 0) {
      background = false;
      externalReturn = false;
    }
    started++;
    return cold;
  }

  void stopped(boolean changingConfigurations) {
    // Clamped so an unmatched stop never goes negative.
    started = Math.max(0, started - 1);
    // Configuration changes restart activities without leaving the app, so they don't mark
    // background.
    if (started == 0 && !changingConfigurations) background = true;
  }

  void skipExternalReturn() {
    externalReturn = true;
  }

  void clearExternalReturn() {
    externalReturn = false;
  }
}
