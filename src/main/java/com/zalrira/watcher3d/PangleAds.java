/*
 * Shows a full-screen splash ad at startup and a banner ad. Both are requested only when a consent
 * flag stored in shared preferences is set and the build's placement configuration passes a format
 * check. showSplash arms a fallback timer and runs start, which initializes the SDK when it is not
 * ready yet. It then goes through loadSplash to requestSplash, which may retry once within a fixed
 * deadline. The timeout, any failure and the ad's close all meet in one finish runnable, which an
 * AtomicBoolean lets act only once. Banner holds its own mutable flags and schedules up to three
 * spaced retries, only while resumed.
 */
package com.zalrira.watcher3d;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
final class PangleAds {
    private static final String TAG = "Watcher3DAds";
    private static final String PRIVACY_PREFS = "privacy";
    private static final String CONSENT = "pangle_consent";
    /**
     * Budget for the whole splash request, counted from when the first request runs; a retry
     * shares the same deadline instead of getting a fresh one.
     */
    private static final int SPLASH_LOAD_TIMEOUT_MS = 8000;

    private PangleAds() {}

    /**
     * Defaults to false when the key was never written, so no ad is requested until
     * setAdConsent(context, true) has been stored.
     */
    static boolean hasAdConsent(Context context) {
        return context.getSharedPreferences(PRIVACY_PREFS, Context.MODE_PRIVATE).getBoolean(CONSENT, false);
    }

    /**
     * apply() writes to disk in the background, but the in-memory preferences update at once, so a
     * following hasAdConsent call already sees the new value.
     */
    static void setAdConsent(Context context, boolean consent) {
        context.getSharedPreferences(PRIVACY_PREFS, Context.MODE_PRIVATE).edit().putBoolean(CONSENT, consent).apply();
    }

    /**
     * The container's views are cleared when the splash ends, and onFinish runs at most once; it
     * is skipped when the activity is already finishing or destroyed at that moment.
     */
    static void showSplash(Activity activity, ViewGroup container, Runnable onFinish) {
        AtomicBoolean completed = new AtomicBoolean();
        Runnable finish = () -> {
            // The timeout, SDK start failure, load or render failure and ad close can all reach
            // this runnable; the first caller flips completed and every later call returns here.
            // loadSplash and requestSplash also read completed to stop work after the splash has
            // ended.
            if (!completed.compareAndSet(false, true)) return;
            Log.i(TAG, "Splash finished; continuing startup");
            container.removeAllViews();
            if (!activity.isFinishing() && !activity.isDestroyed()) onFinish.run();
        };
        Runnable timeout = () -> {
            Log.i(TAG, "Splash request timed out");
            finish.run();
        };
        // A slow or silent ad request skips the splash and does not block
        // first use of the app UI.
        container.postDelayed(timeout, 5_000);
        // The timer is already posted at this point, so it is cancelled first; otherwise it would
        // still fire later and log a timeout for a splash that was never requested.
        if (!hasAdConsent(activity) || !validAppId() || !validSlot("898566826")) {
            Log.i(TAG, "Splash skipped: consent or local placement configuration unavailable");
            container.removeCallbacks(timeout);
            finish.run();
            return;
        }
        // The 5 second timer also covers SDK initialization; if start fails, the timer is
        // cancelled and startup continues at once.
        start(activity, () -> loadSplash(activity, container, completed, timeout, finish), () -> {
            container.removeCallbacks(timeout);
            finish.run();
        });
    }

    private static void loadSplash(Activity activity, ViewGroup container, AtomicBoolean completed,
                                   Runnable timeout, Runnable finish) {
        // The fallback timer may already have ended the splash while the SDK was starting, in
        // which case nothing more is requested.
        if (completed.get() || activity.isFinishing() || activity.isDestroyed()) return;
        container.removeCallbacks(timeout);
        // Replaces the short startup timer with a 9 second backstop from now, one second past the
        // 8 second request deadline, so the request's own deadline checks normally end the splash
        // first.
        container.postDelayed(timeout, 9_000);
        // The deadline expression sits inside the lambda, so it is computed when the posted
        // request runs, not when it is posted.
        container.post(() -> requestSplash(activity, container, completed, timeout, finish,
                SystemClock.elapsedRealtime() + SPLASH_LOAD_TIMEOUT_MS, 0));
    }

    /**
     * Allows at most one retry: only for the first attempt, only for error codes 1 or 2, and only
     * with at least 4500 ms left. Example: attempt 0, code 2, 5000 ms left gives true; the same
     * with 4000 ms left, or attempt 1, gives false.
     */
    static boolean shouldRetrySplash(int attempt, int errorCode, long remainingMs) {
        return attempt == 0
                && (errorCode == 1 || errorCode == 2)
                && remainingMs >= 4_500L;
    }

    private static void requestSplash(Activity activity, ViewGroup container, AtomicBoolean completed,
                                      Runnable timeout, Runnable finish, long deadlineRealtime, int attempt) {
        // Rechecked on every attempt because a retry runs 500 ms after the failure, when the
        // deadline may have passed, the view may have been detached or consent may have been
        // withdrawn.
        if (completed.get()) return;
        long remainingMs = deadlineRealtime - SystemClock.elapsedRealtime();
        if (remainingMs <= 0 || activity.isFinishing() || activity.isDestroyed()
                || !container.isAttachedToWindow() || !hasAdConsent(activity)) {
            container.removeCallbacks(timeout);
            finish.run();
            return;
        }
        // Fresh for each attempt, so one attempt's callbacks act only once and a retry is not
        // blocked by the earlier attempt's flag.
        AtomicBoolean settled = new AtomicBoolean();
        Log.i(TAG, "Splash request started; attempt=" + (attempt + 1)
                + " budgetMs=" + remainingMs);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The ad size is given in dp, with 64 dp taken off the height and a floor of 1. Example:
        // 1080 by 2400 pixels at density 3 gives 360 by 736 dp.
        float width = metrics.widthPixels / metrics.density;
        float height = Math.max(1f, metrics.heightPixels / metrics.density - 64f);
        AdSlot slot = new AdSlot.Builder()
                .setCodeId("898566826")
                .setExpressViewAcceptedSize(width, height)
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();
        // The remaining budget is passed as the SDK's own load timeout; the cast cannot overflow
        // because the value is at most 8000.
        TTAdSdk.getAdManager().createAdNative(activity).loadSplashAd(slot, new TTAdNative.CSJSplashAdListener() {
            // Nothing is shown on load; the ad appears only after onSplashRenderSuccess.
            @Override
            public void onSplashLoadSuccess(CSJSplashAd ad) {
            }

            // Shared by load and render failures. A null error is logged as code -1, which never
            // qualifies for a retry.
            private void failed(String phase, CSJAdError error) {
                if (completed.get() || !settled.compareAndSet(false, true)) return;
                int code = error == null ? -1 : error.getCode();
                Log.i(TAG, "Splash " + phase + " failed: " + code + " "
                        + (error == null ? "unknown error" : error.getMsg()));
                // The retry keeps the original deadline and leaves the fallback timer armed as a
                // backstop.
                if (shouldRetrySplash(attempt, code, deadlineRealtime - SystemClock.elapsedRealtime())) {
                    Log.i(TAG, "Splash material retry scheduled within original budget");
                    container.postDelayed(() -> requestSplash(activity, container, completed, timeout,
                            finish, deadlineRealtime, attempt + 1), 500);
                    return;
                }
                container.removeCallbacks(timeout);
                finish.run();
            }

            @Override
            public void onSplashLoadFail(CSJAdError error) {
                failed("load", error);
            }

            @Override
            public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error) {
                failed("render", error);
            }

            @Override
            public void onSplashRenderSuccess(CSJSplashAd ad) {
                // The backstop is cancelled here, so after the ad is shown only onSplashAdClose
                // ends the splash. A render that arrives past the deadline, or after the activity
                // or view has gone, is discarded and startup continues.
                if (completed.get() || !settled.compareAndSet(false, true)) return;
                container.removeCallbacks(timeout);
                if (ad == null || SystemClock.elapsedRealtime() > deadlineRealtime
                        || activity.isFinishing() || activity.isDestroyed()
                        || !container.isAttachedToWindow()) {
                    finish.run();
                    return;
                }
                ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                    @Override public void onSplashAdShow(CSJSplashAd shown) { Log.i(TAG, "Splash shown"); }
                    @Override public void onSplashAdClick(CSJSplashAd clicked) {
                        WatcherApplication.skipExternalReturn(activity);
                    }
                    @Override public void onSplashAdClose(CSJSplashAd closed, int reason) { finish.run(); }
                });
                // Clears anything left in the container so the ad view is its only child.
                container.removeAllViews();
                ad.showSplashView(container);
            }
        }, (int) remainingMs);
    }

    /**
     * Loads at once; failures are retried only after the caller has called resume(), and the
     * caller must forward pause() and destroy() to the returned Banner.
     */
    static Banner showBanner(Activity activity, ViewGroup container) {
        Banner banner = new Banner(activity, container);
        banner.load();
        return banner;
    }

    static final class Banner {
        private final Activity activity;
        private final ViewGroup container;
        /**
         * A single Runnable instance, so removeCallbacks cancels exactly the retry that was
         * posted.
         */
        private final Runnable retry = this::load;
        private TTNativeExpressAd ad;
        /**
         * destroyed and dismissed stop all further loading for good; loading blocks overlapping
         * requests; resumed decides whether a failure schedules a retry.
         */
        private boolean destroyed, dismissed, loading, resumed;
        /**
         * Counts retries since the last successful render, which resets it to 0.
         */
        private int retryCount;

        Banner(Activity activity, ViewGroup container) {
            this.activity = activity;
            this.container = container;
        }

        void load() {
            // Skips when a request is already running or an ad is held, so repeated load or resume
            // calls do not start a second request.
            if (destroyed || dismissed || loading || ad != null
                    || activity.isFinishing() || activity.isDestroyed()) return;
            // Without consent or a valid placement configuration no ad is requested.
            if (!hasAdConsent(activity) || !validAppId() || !validSlot("988946431")) {
                // Collapses the container so no empty slot is left where the banner would be.
                hide();
                return;
            }
            // Set before start so that re-entrant calls are blocked; the failure path clears it
            // through failed().
            loading = true;
            start(activity, this::request, this::failed);
        }

        private void request() {
            if (destroyed || activity.isFinishing() || activity.isDestroyed()) return;
            Log.i(TAG, "Banner request started");
            // Uses the container width once it has been laid out, otherwise the screen width.
            // Example: 1080 px at density 2.75 asks for about 392.7 by 50 dp.
            float width = container.getWidth() > 0 ? container.getWidth()
                    : activity.getResources().getDisplayMetrics().widthPixels;
            float dp = width / activity.getResources().getDisplayMetrics().density;
            AdSlot slot = new AdSlot.Builder()
                    .setCodeId("988946431")
                    .setSupportDeepLink(true)
                    .setAdCount(1)
                    .setExpressViewAcceptedSize(dp, 50)
                    .setAdLoadType(TTAdLoadType.LOAD)
                    .build();
            TTAdSdk.getAdManager().createAdNative(activity).loadBannerExpressAd(slot,
                    new TTAdNative.NativeExpressAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            Log.i(TAG, "Banner load failed: " + code + " " + message);
                            failed();
                        }

                        @Override
                        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                            if (destroyed || activity.isFinishing() || activity.isDestroyed()) {
                                // Ads that arrive after destroy() or after the activity has ended
                                // are released instead of leaked.
                                if (ads != null) for (TTNativeExpressAd old : ads) old.destroy();
                                return;
                            }
                            if (ads == null || ads.isEmpty()) { failed(); return; }
                            // Releases any ad still held before taking the first ad from the new
                            // list.
                            destroyAd();
                            ad = ads.get(0);
                            ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
                                @Override public void onSelected(int index, String value, boolean enforce) {
                                    // A dislike choice sets dismissed, so neither load nor failed
                                    // will request this banner again.
                                    dismissed = true;
                                    container.removeCallbacks(retry);
                                    hide();
                                    destroyAd();
                                }
                                @Override public void onCancel() { }
                                @Override public void onShow() { }
                            });
                            ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                                @Override public void onAdClicked(View view, int type) {
                                    WatcherApplication.skipExternalReturn(activity);
                                }
                                @Override public void onAdShow(View view, int type) { Log.i(TAG, "Banner shown"); }
                                @Override public void onRenderFail(View view, String message, int code) {
                                    Log.i(TAG, "Banner render failed: " + code + " " + message);
                                    failed();
                                }
                                @Override public void onRenderSuccess(View view, float width, float height) {
                                    // ad may already have been released by destroyAd before
                                    // rendering finished.
                                    View adView = ad == null ? null : ad.getExpressAdView();
                                    if (destroyed || adView == null || activity.isFinishing() || activity.isDestroyed()) {
                                        failed();
                                        return;
                                    }
                                    loading = false;
                                    retryCount = 0;
                                    // The view is detached from any earlier parent first, because
                                    // addView throws when a view already has a parent.
                                    if (adView.getParent() instanceof ViewGroup) {
                                        ((ViewGroup) adView.getParent()).removeView(adView);
                                    }
                                    container.removeAllViews();
                                    container.addView(adView, new ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    container.setVisibility(View.VISIBLE);
                                }
                            });
                            // Rendering reports back through onRenderSuccess or onRenderFail
                            // above.
                            ad.render();
                        }
                    });
        }

        /**
         * Final: after this, load and failed do nothing, and any pending retry is cancelled.
         */
        void destroy() {
            destroyed = true;
            container.removeCallbacks(retry);
            hide();
            destroyAd();
        }

        /**
         * Returning to the foreground skips any backoff still waiting and loads at once when
         * nothing is shown or loading; retryCount is kept.
         */
        void resume() {
            resumed = true;
            container.removeCallbacks(retry);
            if (ad == null && !loading) load();
        }

        /**
         * Drops a pending retry; none is posted again until resume() sets resumed.
         */
        void pause() {
            resumed = false;
            container.removeCallbacks(retry);
        }

        /**
         * Resets state, then schedules a retry only for a live, not dismissed and resumed banner
         * with fewer than three retries used.
         */
        private void failed() {
            loading = false;
            hide();
            destroyAd();
            container.removeCallbacks(retry);
            // Example: successive failures wait 30, 60 and 90 seconds; a fourth failure schedules
            // nothing until a render succeeds.
            if (destroyed || dismissed || !resumed || retryCount >= 3) return;
            retryCount += 1;
            // Back off linearly, 30 seconds per attempt.
            container.postDelayed(retry, 30_000L * retryCount);
        }

        /**
         * runOnUiThread runs at once on the UI thread and otherwise posts, so hide can be called
         * from SDK callbacks.
         */
        private void hide() {
            activity.runOnUiThread(() -> {
                container.removeAllViews();
                container.setVisibility(View.GONE);
            });
        }

        /**
         * Safe to call repeatedly; ad is cleared after release so no ad is destroyed twice.
         */
        private void destroyAd() {
            if (ad != null) {
                ad.destroy();
                ad = null;
            }
        }
    }

    /**
     * When the SDK is already ready, success runs synchronously on the calling thread; otherwise
     * start's callbacks are moved to the UI thread, and an init failure runs failure
     * synchronously.
     */
    static void start(Activity activity, Runnable success, Runnable failure) {
        if (TTAdSdk.isSdkReady()) { success.run(); return; }
        TTAdConfig config = new TTAdConfig.Builder()
                .appId(BuildConfig.PANGLE_APP_ID)
                .appName("Watcher3D")
                .data("[{\"name\":\"personal_ads_type\",\"value\":\"0\"}]")
                .titleBarTheme(1)
                .allowShowNotify(false)
                .debug(false)
                .supportMultiProcess(false)
                .customController(new TTCustomController() {
                    // Each capability query below answers false, so the SDK is told not to use any
                    // of them.
                    @Override public boolean isCanUsePhoneState() { return false; }
                    @Override public String getDevOaid() { return ""; }
                    @Override public boolean isCanUseWifiState() { return false; }
                    @Override public boolean isCanUseWriteExternal() { return false; }
                    @Override public boolean isCanUseLocation() { return false; }
                    @Override public boolean isCanUseAndroidId() { return false; }
                    @Override public boolean isCanUsePermissionRecordAudio() { return false; }
                    @Override public boolean isCanUseMessage() { return false; }
                    @Override public boolean alist() { return false; }
                    @Override public Map<String, Object> userPrivacyConfig() {
                        return Collections.singletonMap("motion_info", 0);
                    }
                })
                .build();
        // The application context is used so the SDK does not keep a reference to this activity.
        if (!TTAdSdk.init(activity.getApplicationContext(), config)) { failure.run(); return; }
        TTAdSdk.start(new TTAdSdk.Callback() {
            @Override public void success() { activity.runOnUiThread(success); }
            @Override public void fail(int code, String message) {
                Log.i(TAG, "SDK start failed: " + code);
                activity.runOnUiThread(failure);
            }
        });
    }

    /**
     * The whole string must match: exactly seven digits, the first being 5.
     */
    private static boolean validAppId() { return BuildConfig.PANGLE_APP_ID.matches("5\\d{6}"); }
    /**
     * Accepts only a string of exactly nine digits; null is rejected.
     */
    private static boolean validSlot(String value) { return value != null && value.matches("\\d{9}"); }
}
