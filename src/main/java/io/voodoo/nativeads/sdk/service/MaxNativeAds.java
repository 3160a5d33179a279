/*
 * All state is static, so initialize must run before loadAd, showAd or hideAd, which use its
 * activity, ad unit id and callback. loadAd replaces the ready ad. showAd takes the ready ad, then
 * builds and places its view on the UI thread in place of the view shown before. hideAd removes
 * that view. The loaded ad stays ready after it is shown, so showAd can show it again.
 */
package io.voodoo.nativeads.sdk.service;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNativeAdSource;
import com.applovin.mediation.nativeAds.MaxNativeAd;

import io.voodoo.ads.sdk.R;

/**
 * Loads one native ad at a time for the ad unit given to initialize, and shows it as a view placed
 * in a container. Every event goes to the callback given to initialize.
 */
public final class MaxNativeAds {

    private static Activity activity;
    private static String adUnitId;
    private static MaxNativeAdCallback callback;
    /**
     * Read on each loadAd call, so it only affects loads started after it is set.
     */
    private static String customData;
    private static MaxAd loadedAd;
    private static MaxAd shownAd;
    private static View shownView;

    private MaxNativeAds() {
    }

    public static void initialize(final Activity activity, final String adUnitId, final MaxNativeAdCallback callback) {
        MaxNativeAds.activity = activity;
        MaxNativeAds.adUnitId = adUnitId;
        MaxNativeAds.callback = callback;
    }

    public static void setCustomData(final String customData) {
        MaxNativeAds.customData = customData;
    }

    public static void loadAd() {
        // Cleared first, so isAdReadyToShow is false while a request is pending and after a failed
        // load.
        loadedAd = null;
        MaxNativeAdSource.load(adUnitId, customData, new MaxNativeAdSource.Listener() {
            @Override
            public void onAdLoaded(final MaxAd ad) {
                loadedAd = ad;
                callback.onNativeAdLoaded(ad);
                if (ad.getRevenue() > 0) {
                    callback.onNativeAdRevenuePaid(ad);
                }
            }

            @Override
            public void onAdLoadFailed(final String failedAdUnitId, final MaxError error) {
                callback.onNativeAdLoadFailed(failedAdUnitId, error);
            }
        });
    }

    public static boolean isAdReadyToShow() {
        return loadedAd != null;
    }

    // Builds the loaded ad's view in the options' format and colours, and places it in the container
    // at the options' position and size, in place of a view already shown (on the UI thread, as
    // Unity calls from its own thread)
    public static void showAd(final ViewGroup container, final MaxNativeAdViewOptions options) {
        // The check runs on the caller's thread, so the exception reaches the caller instead of
        // the UI task.
        if (loadedAd == null) {
            throw new IllegalStateException("No native ad loaded for ad unit " + adUnitId);
        }
        // The ad is captured so the UI task shows this ad even if a later loadAd changes loadedAd
        // before the task runs.
        final MaxAd ad = loadedAd;
        activity.runOnUiThread(() -> {
            final MaxNativeAd assets = ad.getNativeAd();
            // The container is used only to inflate the view; the view is added below with the
            // options' size.
            final View view = LayoutInflater.from(activity).inflate(options.format.layoutId, container, false);
            view.setBackgroundColor(options.backgroundColor);
            bindText(view, R.id.max_native_ad_title, assets.getTitle(), options.titleColor);
            bindText(view, R.id.max_native_ad_advertiser, assets.getAdvertiser(), options.advertiserColor);
            bindText(view, R.id.max_native_ad_body, assets.getBody(), options.bodyColor);
            final TextView button = bindText(view, R.id.max_native_ad_call_to_action, assets.getCallToAction(),
                    options.buttonTextColor);
            button.setBackgroundColor(options.buttonBackgroundColor);

            // The same listener is set on the whole view and on the button, so a click on either
            // reports this ad.
            final View.OnClickListener clickListener = v -> callback.onNativeAdClicked(ad);
            view.setOnClickListener(clickListener);
            button.setOnClickListener(clickListener);

            // The earlier view is removed from whatever parent holds it, which may be a different
            // container.
            if (shownView != null && shownView.getParent() instanceof ViewGroup) {
                ((ViewGroup) shownView.getParent()).removeView(shownView);
            }
            // x and y are set after adding, and place the view in pixels within the container.
            container.addView(view, new ViewGroup.LayoutParams((int) options.width, (int) options.height));
            view.setX(options.x);
            view.setY(options.y);
            shownView = view;
            shownAd = ad;
            callback.onNativeAdShown(ad);
        });
    }

    public static void hideAd(final ViewGroup container) {
        activity.runOnUiThread(() -> {
            // When nothing is shown, the callback is not called.
            if (shownView == null) {
                return;
            }
            container.removeView(shownView);
            shownView = null;
            // Reports the ad whose view was last shown.
            callback.onNativeAdHidden(shownAd);
        });
    }

    /**
     * Returns the TextView so the caller can style it further, as showAd does with the button
     * background.
     */
    private static TextView bindText(final View view, final int id, final String text, final int color) {
        final TextView textView = view.findViewById(id);
        textView.setText(text);
        textView.setTextColor(color);
        return textView;
    }
}
