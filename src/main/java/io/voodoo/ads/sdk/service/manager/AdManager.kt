/*
 * requestAd goes through AdLoader. On success it stores the campaign, picks the controller to
 * show, clears the click, completion and error flags, and redraws a banner view if one already
 * exists. getBannerView builds the view lazily and hands it this manager, and the view reads the
 * ad and controller back from here. isAdAvailable turns false after markError and stays false
 * until the next successful request.
 */
package io.voodoo.ads.sdk.service.manager

import android.content.Context
import android.view.View
import io.voodoo.ads.sdk.domain.model.Ad
import io.voodoo.ads.sdk.domain.model.AdType
import io.voodoo.ads.sdk.service.asset.controller.AssetController
import io.voodoo.ads.sdk.service.controller.SdkController
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsBannerAd
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsCallBack
import io.voodoo.ads.sdk.ui.views.BannerAdView

/**
 * A banner ad instance: it requests its campaign like the full screen ads do and shows the
 * campaign's main asset in a banner view.
 */
class AdManager(
    private val context: Context,
    private val adId: String,
    private val adType: AdType,
    private val adSdkDataSource: SdkController,
    private val zoneId: String?
) : VoodooAdsBannerAd {

    private var voodooAdsCallback: VoodooAdsCallBack? = null
    private var bannerView: BannerAdView? = null

    var ad: Ad? = null
        private set

    /** The controller of the asset the banner shows: the main scene's first slot. */
    var assetController: AssetController? = null
        private set

    var isClicked: Boolean = false
        private set

    var isCompleted: Boolean = false
        private set

    var hasError: Boolean = false
        private set

    /**
     * The callback hears every call, not only the first click.
     */
    fun markClicked() {
        isClicked = true
        voodooAdsCallback?.onAdClicked()
    }

    fun markCompleted() {
        isCompleted = true
    }

    fun markError() {
        hasError = true
    }

    override fun getId(): String = adId

    override fun setVoodooAdsCallback(voodooAdsCallback: VoodooAdsCallBack?) {
        this.voodooAdsCallback = voodooAdsCallback
    }

    override fun isAdAvailable(): Boolean = ad != null && !hasError

    override fun requestAd() {
        AdLoader.load(context, adType, zoneId, adSdkDataSource, { loaded ->
            val slot = loaded.campaign.scenes().main().slots().minByOrNull { it.priority() }
            ad = loaded.campaign
            // This picks the main scene slot with the lowest priority value. If there is no main
            // slot, or no controller for its kind, the first controller in map order is used; with
            // no assets the result is null.
            assetController = slot?.let { loaded.controllers[it.kind().key()] } ?: loaded.controllers.values.firstOrNull()
            isClicked = false
            isCompleted = false
            hasError = false
            // A view that already exists is redrawn with the new campaign. Before getBannerView is
            // first called, no view exists and nothing is drawn.
            bannerView?.renderAd()
            voodooAdsCallback?.onRequestAdSuccess()
        }, { error ->
            voodooAdsCallback?.onRequestAdFailed(error)
        })
    }

    override fun showAd() {
        // log returns Unit, so this both logs and returns from showAd when no ad is loaded.
        ad ?: return SdkController.log("showAd: no banner available for $adId")
        // An existing view is redrawn; otherwise getBannerView builds and renders one, and the
        // view it returns is not used here.
        bannerView?.renderAd() ?: getBannerView()
        voodooAdsCallback?.onAdDisplayed()
    }

    /** The banner view with the loaded creative rendered, or null while no ad is loaded. */
    override fun getBannerView(): View? {
        ad ?: return null
        return bannerView ?: BannerAdView(context, this).also {
            bannerView = it
            it.renderAd()
        }
    }
}
