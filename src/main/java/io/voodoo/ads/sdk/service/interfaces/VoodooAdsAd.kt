package io.voodoo.ads.sdk.service.interfaces

/**
 * Common contract of banner and full screen ads returned by VoodooAds.
 */
interface VoodooAdsAd {

    /**
     * Get the id of the [VoodooAdsAd]
     */
    fun getId(): String

    /**
     * Set a [VoodooAdsCallBack] to the [VoodooAdsAd].
     *
     * @param voodooAdsCallback the [VoodooAdsCallBack]
     */
    fun setVoodooAdsCallback(voodooAdsCallback: VoodooAdsCallBack?)

    /**
     * Check if an ad is loaded and ready to be displayed.
     *
     * @return true if an ad is ready to be displayed.
     */
    fun isAdAvailable(): Boolean


    /**
     * Request an Ad.
     */
    fun requestAd()

    /**
     * Show the Ad.
     */
    fun showAd()
}
