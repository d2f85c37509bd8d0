/* Stand-in for the Pangle ad SDK (not served by any registry): only the members PangleAds calls. It never delivers an ad. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** The SDK never becomes ready: init succeeds, start reports a failure. */
public final class TTAdSdk {
    public interface Callback {
        void success();
        void fail(int code, String message);
    }

    public static final class AdManager {
        public TTAdNative createAdNative(Context context) { return new TTAdNative(); }
    }

    private TTAdSdk() {}

    public static boolean isSdkReady() { return false; }
    public static boolean init(Context context, TTAdConfig config) { return true; }
    public static void start(Callback callback) { callback.fail(-1, "no ad service"); }
    public static AdManager getAdManager() { return new AdManager(); }
}
