/* Stand-in for the Pangle ad SDK (not served by any registry): only the members PangleAds calls. It never delivers an ad. */
package com.bytedance.sdk.openadsdk;

public final class AdSlot {
    private AdSlot() {}

    public static final class Builder {
        public Builder setCodeId(String id) { return this; }
        public Builder setExpressViewAcceptedSize(float width, float height) { return this; }
        public Builder setAdLoadType(TTAdLoadType type) { return this; }
        public Builder setSupportDeepLink(boolean support) { return this; }
        public Builder setAdCount(int count) { return this; }
        public AdSlot build() { return new AdSlot(); }
    }
}
