/*
 * Each method is called by MaxNativeAds with the ad concerned, or with the ad unit id and error
 * when a load fails.
 */
package io.voodoo.nativeads.sdk.service;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

/**
 * Receives the native ad events of MaxNativeAds.
 */
public interface MaxNativeAdCallback {
    /**
     * Called right after onNativeAdLoaded, and only when the ad's revenue is above 0.
     */
    void onNativeAdRevenuePaid(MaxAd ad);

    void onNativeAdLoaded(MaxAd ad);

    void onNativeAdShown(MaxAd ad);

    void onNativeAdHidden(MaxAd ad);

    void onNativeAdClicked(MaxAd ad);

    void onNativeAdLoadFailed(String adUnitId, MaxError error);
}
