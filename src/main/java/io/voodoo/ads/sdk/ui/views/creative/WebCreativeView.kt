package io.voodoo.ads.sdk.ui.views.creative

import android.annotation.SuppressLint
import android.content.Context
import io.voodoo.ads.sdk.domain.model.Ad
import io.voodoo.ads.sdk.service.interfaces.AdEventsListener
import io.voodoo.ads.sdk.ui.views.commun.BaseWebView

/**
 * Shows an HTML or store asset in a [BaseWebView]: the page's html with its remote url as base, so
 * its relative links resolve. A page has no end.
 */
@SuppressLint("ViewConstructor")
internal class WebCreativeView(
    context: Context,
    slot: Ad.Scene.SceneLayout.LayoutSlot,
    eventsListener: AdEventsListener,
    private val baseUrl: String?,
    private val html: String?,
    private val modal: Boolean
) : CreativeView(context, slot, eventsListener) {

    /**
     * Created with the view, so pause, resume and release work even if show never ran.
     */
    val webView = BaseWebView(context)

    override fun show() {
        // Without downloaded html there is nothing to show. The error is posted, so it arrives
        // after show returns.
        if (html == null) {
            post { eventsListener.onAssetError(slot) }
            return
        }
        webView.apply {
            disableFileAccess()
            enableJavaScript()
            disableScrollAndZoom()
            // In the store sheet the page scrolls with the sheet's drag.
            isNestedScrollingEnabled = modal
            setWebClientListener(object : BaseWebView.WebClientListener() {
                // The page finishing counts as the asset's start; a page never completes.
                override fun onPageFinished() = eventsListener.onAssetStarted(slot)

                override fun onError(error: BaseWebView.WebViewLoadException) = eventsListener.onAssetError(slot)
            })
            loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null)
        }
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun pause() = webView.onPause()

    override fun resume() = webView.onResume()

    override fun release() {
        // Views are removed first, so the web view is detached when destroyed.
        super.release()
        webView.destroy()
    }
}
