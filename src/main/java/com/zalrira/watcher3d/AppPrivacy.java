/*
 * Records privacy acceptance in private preferences by storing the current version string.
 * Acceptance counts only while the stored value equals that string, and each change is also passed
 * on as ad consent.
 */
package com.zalrira.watcher3d;

import android.content.Context;

final class AppPrivacy {
  static final String VERSION = "v0.1-20261001";

  static boolean accepted(Context context) {
    return VERSION.equals(context.getSharedPreferences("app_privacy", Context.MODE_PRIVATE).getString("version", ""));
  }

  static void setAccepted(Context context, boolean accepted) {
    context.getSharedPreferences("app_privacy", Context.MODE_PRIVATE).edit()
        .putString("version", accepted ? VERSION : "").apply();
    PangleAds.setAdConsent(context, accepted);
  }
}
