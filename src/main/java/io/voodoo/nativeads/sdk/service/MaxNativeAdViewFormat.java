package io.voodoo.nativeads.sdk.service;

import io.voodoo.ads.sdk.R;

/**
 * The native ad view layouts: "small" sets the texts beside the call-to-action button, "medium"
 * stacks them above it.
 */
public enum MaxNativeAdViewFormat {
    SMALL(R.layout.max_native_ad_small),
    MEDIUM(R.layout.max_native_ad_medium);

    /**
     * The layout MaxNativeAds.showAd inflates for this format.
     */
    final int layoutId;

    MaxNativeAdViewFormat(final int layoutId) {
        this.layoutId = layoutId;
    }

    // Returns null when the name is no known format (case ignored)
    public static MaxNativeAdViewFormat from(final String name) {
        for (final MaxNativeAdViewFormat format : values()) {
            if (format.name().equalsIgnoreCase(name)) {
                return format;
            }
        }
        // A null name also ends here.
        return null;
    }
}
