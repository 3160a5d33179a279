package io.voodoo.ads.sdk.service.asset.controller

import android.content.Context
import android.net.Uri
import io.voodoo.ads.sdk.domain.model.Ad
import io.voodoo.ads.sdk.service.interfaces.AdEventsListener
import io.voodoo.ads.sdk.ui.views.commun.VideoPlayerView
import io.voodoo.ads.sdk.ui.views.creative.CreativeView
import io.voodoo.ads.sdk.ui.views.creative.ImageCreativeView
import io.voodoo.ads.sdk.ui.views.creative.VideoCreativeView
import io.voodoo.ads.sdk.ui.views.creative.WebCreativeView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * One asset of a campaign: the slot it fills, its remote [url] and, once [prepare]d, the [file]
 * it was downloaded to in the app's cache (an HLS stream stays remote).
 */
class AssetController(val slot: Ad.Scene.SceneLayout.LayoutSlot, val url: String) {

    val kind: Ad.Scene.AssetKind
        get() = slot.kind()

    /** The downloaded copy of [url], or null while not prepared or when the asset is streamed. */
    var file: File? = null
        private set

    /**
     * Downloads the asset into the app's cache. Blocking: call it off the main thread. Throws when
     * the download fails.
     */
    fun prepare(context: Context) {
        // Only http(s) urls are downloaded. An HLS playlist (.m3u8, query ignored) stays remote,
        // so file stays null and the view streams from url.
        if (url.startsWith("http") && !url.substringBefore('?').endsWith(".m3u8")) {
            val name = url.substringBefore('?').substringAfterLast('/')
            // The url's hash keeps equal file names from different urls apart. toUInt drops the
            // minus sign, e.g. hash -5 gives 4294967291.
            val target = File(File(context.cacheDir, "voodoo_ads"), "${url.hashCode().toUInt()}_$name")
            target.parentFile?.mkdirs()
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                // Any status but 200 throws, which fails the whole load in AdLoader.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IllegalStateException("Asset $url answered ${connection.responseCode}")
                }
                connection.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
            } finally {
                connection.disconnect()
            }
            // Set only after the copy completes, so a failed download leaves file null.
            file = target
        }
    }

    /**
     * The creative view of this asset's kind, reporting to [listener]; [modal] when it goes in the
     * store sheet. A streamed video plays from [url], everything else from its prepared [file].
     */
    internal fun createView(context: Context, listener: AdEventsListener, modal: Boolean = false): CreativeView =
        when (kind) {
            Ad.Scene.AssetKind.VIDEO -> VideoCreativeView(
                context, slot, listener, file?.let { Uri.fromFile(it) } ?: Uri.parse(url), when {
                    // A downloaded file takes precedence over the url's suffix.
                    file != null -> VideoPlayerView.MediaSourceType.FILE
                    url.substringBefore('?').endsWith(".m3u8") -> VideoPlayerView.MediaSourceType.HLS
                    else -> VideoPlayerView.MediaSourceType.HTTP
                })
            Ad.Scene.AssetKind.IMAGE -> ImageCreativeView(context, slot, listener, file)
            Ad.Scene.AssetKind.HTML, Ad.Scene.AssetKind.STORE ->
                WebCreativeView(context, slot, listener, url, file?.readText(), modal)
        }
}
