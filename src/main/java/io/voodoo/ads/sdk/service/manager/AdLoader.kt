/*
 * Every request ends on the main looper: an uninitialized SDK fails at once, and otherwise a task
 * on the shared executor posts either the loaded result or a single error code. An empty answer
 * from the server becomes VA_NO_ADS. Any thrown exception, from the network, the parsing or an
 * asset download, is logged through ErrorReporter and becomes VA_REQUEST_ERROR. All asset
 * downloads finish before the success callback runs, so its receiver can use every controller's
 * file at once.
 */
package io.voodoo.ads.sdk.service.manager

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.voodoo.ads.sdk.core.logging.errors.ErrorCode
import io.voodoo.ads.sdk.domain.model.Ad
import io.voodoo.ads.sdk.domain.model.AdType
import io.voodoo.ads.sdk.domain.model.VARequestError
import io.voodoo.ads.sdk.service.asset.controller.AssetController
import io.voodoo.ads.sdk.service.controller.SdkController
import io.voodoo.ads.sdk.service.tracking.ErrorReporter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The request path shared by full screen and banner managers: asks the ad server for a campaign
 * of a type and zone, parses it and prepares one [AssetController] per asset, then answers on the
 * main thread.
 */
internal object AdLoader {

    /**
     * The controllers are keyed by AssetKind.key(), the key that the full screen and banner
     * managers use to look them up by kind.
     */
    class LoadedAd(val campaign: Ad, val controllers: Map<String, AssetController>)

    fun load(
        context: Context,
        adType: AdType,
        zoneId: String?,
        sdk: SdkController,
        onLoaded: (LoadedAd) -> Unit,
        onFailed: (VARequestError) -> Unit
    ) {
        /**
         * Both the early failure and the background result go through this handler, so the
         * callbacks run on the main thread whichever thread calls load.
         */
        val mainHandler = Handler(Looper.getMainLooper())
        if (!sdk.isInitialized) {
            // The failure is posted rather than called directly, so it arrives later, the same way
            // a network answer does.
            mainHandler.post { onFailed(VARequestError.VA_SDK_UNINITIALIZED) }
            return
        }
        sdk.executor.execute {
            // This stays the generic error unless the server answers with no campaign; an
            // exception leaves it unchanged.
            var error = VARequestError.VA_REQUEST_ERROR
            val loaded = try {
                val campaign = fetchCampaign(adType, zoneId, sdk)
                if (campaign == null) error = VARequestError.VA_NO_ADS
                // A null campaign leaves loaded null, so the error set above is reported. prepare
                // downloads each asset, and one failed download throws and fails the whole load.
                campaign?.let { prepare(context, it) }
            } catch (e: Exception) {
                ErrorReporter.instance().report(e, ErrorCode.REQUEST_ERROR)
                null
            }
            mainHandler.post { if (loaded != null) onLoaded(loaded) else onFailed(error) }
        }
    }

    /** Returns null when the server has no campaign for this type and zone. */
    private fun fetchCampaign(adType: AdType, zoneId: String?, sdk: SdkController): Ad? {
        // For example, BANNER in zone "home" with GDPR applicable, no consent and no mediation
        // gives type=banner&zone=home&gdpr=1&consent=0&mediation=.
        val query = listOf(
            "type" to adType.name.lowercase(),
            "zone" to (zoneId ?: ""),
            "gdpr" to if (sdk.gdprApplicable) "1" else "0",
            "consent" to if (sdk.userConsent) "1" else "0",
            "mediation" to (sdk.mediationName ?: "")
        ).joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
        SdkController.log("requesting ${adType.name} ad for zone $zoneId")

        val connection = URL("${sdk.serverUrl.trimEnd('/')}/ad?$query").openConnection() as HttpURLConnection
        val body = try {
            when (connection.responseCode) {
                // A 204 answer means no campaign. Returning from inside try still runs the finally
                // block, so the connection is closed.
                HttpURLConnection.HTTP_NO_CONTENT -> return null
                HttpURLConnection.HTTP_OK -> connection.inputStream.bufferedReader().use { it.readText() }
                else -> throw IllegalStateException("Ad server answered ${connection.responseCode}")
            }
        } finally {
            connection.disconnect()
        }
        return Ad.fromJson(body, sdk.serverUrl)
    }

    private fun prepare(context: Context, campaign: Ad): LoadedAd {
        // Main scene slots come before end scene slots, so a kind used in both scenes gets its
        // main scene slot from firstOrNull below.
        val slots = campaign.scenes().main().slots() + campaign.scenes().end().slots()
        // Each asset takes the first slot of its kind; a kind with no slot gets one built from the
        // kind and 0. The downloads run one after another on this background thread. In toMap, a
        // later asset with the same key replaces an earlier one.
        val controllers = campaign.assets().map { (kind, url) ->
            val slot = slots.firstOrNull { it.kind() == kind } ?: Ad.Scene.SceneLayout.LayoutSlot(kind, 0)
            kind.key() to AssetController(slot, url).apply { prepare(context) }
        }.toMap()
        return LoadedAd(campaign, controllers)
    }
}
