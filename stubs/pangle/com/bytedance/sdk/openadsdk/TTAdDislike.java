/* Stand-in for the Pangle ad SDK (not served by any registry): only the members PangleAds calls. It never delivers an ad. */
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onSelected(int index, String value, boolean enforce);
        void onCancel();
        void onShow();
    }
}
