/*
 * Bridges Unity calls to the MaxNativeAds service and turns each ad callback into a JSON string
 * sent to Unity. initialize stores the Unity callback and registers this object with MaxNativeAds,
 * so it must run before any other method, and every later event goes through that stored callback.
 * The show methods use the current Unity activity's content view as the ad container. They build
 * view options either from separate values or from a JSON string, and turn any exception into an
 * onNativeAdShowFailed event instead of throwing back to Unity.
 */
package io.voodoo.nativeads.unityplugin;

import android.view.ViewGroup;

import com.applovin.impl.mediation.MaxErrorImpl;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.unity3d.player.UnityPlayer;

import io.voodoo.nativeads.sdk.service.MaxNativeAdCallback;
import io.voodoo.nativeads.sdk.service.MaxNativeAdViewFormat;
import io.voodoo.nativeads.sdk.service.MaxNativeAdViewOptions;
import io.voodoo.nativeads.sdk.service.MaxNativeAds;

public class MaxNativeAdsUnityManager implements MaxNativeAdCallback {

    /**
     * Set only by initialize; every event method dereferences it.
     */
    private MaxNativeAdsUnityCallback unityCallback;

    // Initialize
    public void initialize(final String adUnitId, final MaxNativeAdsUnityCallback callback) {
        this.unityCallback = callback;
        // Passing this registers the manager as the MaxNativeAdCallback that receives the load,
        // show, hide, click and revenue events below.
        MaxNativeAds.initialize(UnityPlayer.currentActivity, adUnitId, this);
    }

    // Load Ad
    public void loadAd() {
        MaxNativeAds.loadAd();
    }

    // Is ready to show
    public boolean isAdReadyToShow() {
        return MaxNativeAds.isAdReadyToShow();
    }

    // Show an ad for given ad format and custom position
    public void showAd(final String adFormatString,
                       final float x, final float y,
                       final float width, final float height) {
        try {
            final ViewGroup adContainer = getAdContainer();
            // An unknown format string makes parseViewFormat throw, and the catch below reports
            // that as a show failure.
            final MaxNativeAdViewFormat format = MaxNativeAdsUtils.parseViewFormat(adFormatString);

            MaxNativeAds.showAd(adContainer, new MaxNativeAdViewOptions(format, x, y, width, height));
        }catch (Exception e) {
            // The exception message, including one from parsing, becomes the errorMessage of the
            // failure event sent to Unity.
            this.onNativeAdShowFailed(e.getMessage());
        }
    }

    // Show with options json string (allow to supply the height, width, and color parameters)
    public void showAd(final String optionsJsonString) {
        try {
            final ViewGroup adContainer = getAdContainer();
            // Required keys and colour defaults are handled by jsonToAdOptions; a missing required
            // key ends up in the catch below.
            final MaxNativeAdViewOptions options = MaxNativeAdsUtils.jsonToAdOptions(optionsJsonString);
            MaxNativeAds.showAd(adContainer, options);
        }catch (Exception e) {
            this.onNativeAdShowFailed(e.getMessage());
        }
    }

    // Hide
    public void hideAd() {
        // Unlike the show methods, this call has no try block, so exceptions from hiding reach the
        // caller.
        MaxNativeAds.hideAd(getAdContainer());
    }

    // Get Ad Container:
    private ViewGroup getAdContainer() {
        // Show and hide both resolve the activity's root content view here, so they always work on
        // the same container.
        return UnityPlayer.currentActivity.findViewById(android.R.id.content);
    }

    // Set custom data to build native ad view
    public void setCustomData(final String jsonString) {
        MaxNativeAds.setCustomData(jsonString);
    }

    @Override
    public void onNativeAdRevenuePaid(MaxAd ad) {
        unityCallback.onEvent(MaxNativeAdsUtils.adEventToJson("onNativeAdRevenuePaid", ad));
    }

    @Override
    public void onNativeAdLoaded(MaxAd ad) {
        unityCallback.onEvent(MaxNativeAdsUtils.adEventToJson("onNativeAdLoaded", ad));
    }

    @Override
    public void onNativeAdShown(MaxAd ad) {
        unityCallback.onEvent(MaxNativeAdsUtils.adEventToJson("onNativeAdShown", ad));
    }

    @Override
    public void onNativeAdHidden(MaxAd ad) {
        unityCallback.onEvent(MaxNativeAdsUtils.adEventToJson("onNativeAdHidden", ad));
    }

    @Override
    public void onNativeAdClicked(MaxAd ad) {
        unityCallback.onEvent(MaxNativeAdsUtils.adEventToJson("onNativeAdClicked", ad));
    }

    @Override
    public void onNativeAdLoadFailed(String adUnitId, MaxError error) {
        // Uses the MaxError overload of adEventToJson; the adUnitId argument is not put into the
        // event.
        unityCallback.onEvent(MaxNativeAdsUtils.adEventToJson("onNativeAdLoadFailed", error));
    }

    // This does not belong to MaxNativeAdCallback
    // Show method will invoke this method in case of exception
    public void onNativeAdShowFailed(final String errorMessage) {
        // The plain message is wrapped in a MaxErrorImpl so it goes through the same error-to-JSON
        // path as load failures.
        unityCallback.onEvent(MaxNativeAdsUtils.adEventToJson("onNativeAdShowFailed",
                new MaxErrorImpl(errorMessage)));
    }
}
