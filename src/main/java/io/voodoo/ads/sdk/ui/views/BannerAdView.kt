/*
 * Renders an ad's creative inside a frame layout and acts as the listener for that creative's
 * asset events. renderAd asks the manager's asset controller for a view, passing itself as the
 * listener, so later asset callbacks come back here. Each callback updates state on the shared
 * AdManager and may send a tracking event. A click is tracked once for as long as the manager
 * reports it as clicked, but the click URL opens on every click.
 */
package io.voodoo.ads.sdk.ui.views

import android.annotation.SuppressLint
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleObserver
import io.voodoo.ads.sdk.domain.model.Ad
import io.voodoo.ads.sdk.domain.model.Ad.AdEventType
import io.voodoo.ads.sdk.service.manager.AdManager
import io.voodoo.ads.sdk.service.tracking.EventTracker
import io.voodoo.ads.sdk.service.utils.AndroidUtils
import io.voodoo.ads.sdk.service.interfaces.AdEventsListener
import android.content.Context

@SuppressLint("ViewConstructor")
internal class BannerAdView(context: Context, private val adManager: AdManager) :
    FrameLayout(context), LifecycleObserver, AdEventsListener {

    /**
     * Does nothing when the manager holds no ad, so events raised before an ad is loaded are
     * dropped.
     */
    private fun reportEvent(eventType: AdEventType) {
        val ad = adManager.ad ?: return
        EventTracker.instance().track(
            context,
            eventType,
            ad,
            adManager,
            TAG
        )
    }

    /**
     * Returns early when there is no asset controller; otherwise it drops the previous children so
     * only one creative is shown at a time.
     */
    fun renderAd() {
        val controller = adManager.assetController ?: return

        removeAllViews()
        controller.createView(context, this).run {
            show()
            this@BannerAdView.addView(this)
        }
    }

    override fun onAssetStarted(asset: Ad.Scene.SceneLayout.LayoutSlot) {
        // nothing to do here
    }

    override fun onAssetCompleted(asset: Ad.Scene.SceneLayout.LayoutSlot) {
        adManager.markCompleted()
    }

    override fun onAssetError(asset: Ad.Scene.SceneLayout.LayoutSlot) {
        // The manager is marked as errored before the error event is tracked.
        adManager.markError()
        reportEvent(AdEventType.AD_ERROR)
    }

    override fun onAssetClick(asset: Ad.Scene.SceneLayout.LayoutSlot) {
        // Checking isClicked before markClicked means that repeated clicks send AD_CLICK only
        // once.
        if (! adManager.isClicked) {
            reportEvent(AdEventType.AD_CLICK)
            adManager.markClicked()
        }
        adManager.ad?.let { ad ->
            AndroidUtils.openUrl(context, ad.clickUrl())
        }
    }
}

private const val TAG = "BannerAdView"
