/*
 * In the AppLovin SDK, MaxAd is an interface whose objects the SDK builds. In this stub it is a
 * class that the host builds from values it passes in.
 */
package com.applovin.mediation;

import com.applovin.mediation.nativeAds.MaxNativeAd;

/**
 * Stand-in for the AppLovin MAX SDK's ad (the SDK is not served here): what one served native ad
 * says about itself, its revenue and waterfall, and its native assets.
 */
public class MaxAd {

    private final String adUnitId;
    private final String networkName;
    private final String networkPlacement;
    private final String creativeId;
    private final String placement;
    private final double revenue;
    private final String revenuePrecision;
    private final MaxAdWaterfallInfo waterfall;
    private final MaxNativeAd nativeAd;

    public MaxAd(final String adUnitId, final String networkName, final String networkPlacement,
                 final String creativeId, final String placement,
                 final double revenue, final String revenuePrecision,
                 final MaxAdWaterfallInfo waterfall, final MaxNativeAd nativeAd) {
        this.adUnitId = adUnitId;
        this.networkName = networkName;
        this.networkPlacement = networkPlacement;
        this.creativeId = creativeId;
        this.placement = placement;
        this.revenue = revenue;
        this.revenuePrecision = revenuePrecision;
        this.waterfall = waterfall;
        this.nativeAd = nativeAd;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetworkPlacement() {
        return networkPlacement;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getPlacement() {
        return placement;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getRevenuePrecision() {
        return revenuePrecision;
    }

    public MaxAdWaterfallInfo getWaterfall() {
        return waterfall;
    }

    public MaxNativeAd getNativeAd() {
        return nativeAd;
    }
}
