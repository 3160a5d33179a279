/*
 * Static entry point for Unity that holds one shared manager and forwards each call to it.
 * initialize creates the manager only on its first call, so later calls with another ad unit or
 * callback are ignored. Until initialize has run, every other method does nothing, and
 * isAdReadyToShow returns false.
 */
package io.voodoo.nativeads.unityplugin;

public class MaxNativeAdsUnityPlugin {

    private static MaxNativeAdsUnityManager unityManager;

    /**
     * A non-null manager means initialize has already run.
     */
    private static boolean isReadyToInteractWithSdk() { return unityManager != null; }

    // initialize
    public static void initialize(final String adUnitId, final MaxNativeAdsUnityCallback callback) {
        // This guard makes initialize run once; repeat calls keep the first ad unit id and
        // callback.
        if (unityManager == null) {
            unityManager = new MaxNativeAdsUnityManager();
            unityManager.initialize(adUnitId, callback);
        }
    }

    // Load Ad
    public static void loadAd() {
        if (!isReadyToInteractWithSdk()) {
            return;
        }

        unityManager.loadAd();
    }

    // Is ready to show
    public static boolean isAdReadyToShow()
    {
        if (!isReadyToInteractWithSdk())
        {
            // Reports not ready instead of failing when called before initialize.
            return false;
        }

        return unityManager.isAdReadyToShow();
    }

    // Show an ad for given ad format and custom position
    // format : View format of type MaxNativeAdViewFormat
    public static void showAd(final String format, final float x, final float y,
                              final float width, final float height) {
        if (!isReadyToInteractWithSdk()) {
            return;
        }

        unityManager.showAd(format, x, y, width, height);
    }

    // json mapped to MaxNativeAdOptions object
    public static void showAd(final String options) {
        if (!isReadyToInteractWithSdk()) {
            return;
        }

        unityManager.showAd(options);
    }

    // hide the ad
    public static void hideAd() {
        if (!isReadyToInteractWithSdk()) {
            return;
        }

        unityManager.hideAd();
    }

    // set custom data
    public static void setCustomData(String value) {
        if (!isReadyToInteractWithSdk()) {
            return;
        }

        unityManager.setCustomData(value);
    }

}
