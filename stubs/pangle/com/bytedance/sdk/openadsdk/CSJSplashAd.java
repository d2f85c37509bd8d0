/* Stand-in for the Pangle ad SDK (not served by any registry): only the members PangleAds calls. It never delivers an ad. */
package com.bytedance.sdk.openadsdk;

import android.view.ViewGroup;

public interface CSJSplashAd {
    interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);
        void onSplashAdClick(CSJSplashAd ad);
        void onSplashAdClose(CSJSplashAd ad, int reason);
    }

    void setSplashAdListener(SplashAdListener listener);
    void showSplashView(ViewGroup container);
}
