package io.voodoo.ads.sdk.service.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.voodoo.ads.sdk.domain.model.Ad
import io.voodoo.ads.sdk.domain.model.AdType
import io.voodoo.ads.sdk.service.asset.controller.AssetController
import io.voodoo.ads.sdk.service.controller.SdkController
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsCallBack
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsFullScreenAd
import io.voodoo.ads.sdk.ui.FullScreenAdActivity

/**
 * A full screen ad instance: it requests its campaign, holds the campaign's asset controllers
 * keyed by asset kind, and tells its callback what happens to the ad.
 */
class AssetControllerRegistry(
    private val context: Context,
    private val adId: String,
    private val adType: AdType,
    private val adSdkDataSource: SdkController,
    private val zoneId: String?
) : VoodooAdsFullScreenAd {

    private var voodooAdsCallback: VoodooAdsCallBack? = null
    private var loadedAd: AdLoader.LoadedAd? = null
    /**
     * Reset on every successful request.
     */
    private var clicked = false

    /** The asset controllers of the loaded campaign, keyed by [Ad.Scene.AssetKind.key]. */
    fun controllers(): Map<String, AssetController> = loadedAd?.controllers ?: emptyMap()

    fun campaign(): Ad? = loadedAd?.campaign

    fun isClicked(): Boolean = clicked

    fun markClicked() {
        clicked = true
        voodooAdsCallback?.onAdClicked()
    }

    /** The ad is done: it is no longer available and the callback hears the dismissal. */
    fun release() {
        // Empties controllers() and campaign(), so a new requestAd is needed before the next
        // showAd.
        loadedAd = null
        voodooAdsCallback?.onAdDismissed()
    }

    override fun getId(): String = adId

    override fun setVoodooAdsCallback(voodooAdsCallback: VoodooAdsCallBack?) {
        this.voodooAdsCallback = voodooAdsCallback
    }

    override fun isAdAvailable(): Boolean = loadedAd != null

    override fun requestAd() {
        // Only a success replaces the campaign. A failed request keeps the previous one available.
        AdLoader.load(context, adType, zoneId, adSdkDataSource, { loaded ->
            loadedAd = loaded
            clicked = false
            voodooAdsCallback?.onRequestAdSuccess()
        }, { error ->
            voodooAdsCallback?.onRequestAdFailed(error)
        })
    }

    override fun showAd() {
        campaign() ?: return SdkController.log("showAd: no ad available for $adId")
        // Only the ad id travels in the intent; the campaign stays in this instance.
        val intent = FullScreenAdActivity.createIntent(context, getId())
        // On Android, starting an activity from a non-activity context requires NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        // Fired once startActivity returns, which is before the activity has shown anything.
        voodooAdsCallback?.onAdDisplayed()
    }
}
