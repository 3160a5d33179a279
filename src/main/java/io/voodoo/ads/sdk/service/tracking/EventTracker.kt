/*
 * track logs the event, then looks up the campaign's URL for that event type. When there is a URL,
 * it sends a GET from the SDK executor. Failures reach only ErrorReporter; the caller gets no
 * result.
 */
package io.voodoo.ads.sdk.service.tracking

import android.content.Context
import io.voodoo.ads.sdk.core.logging.errors.ErrorCode
import io.voodoo.ads.sdk.domain.model.Ad
import io.voodoo.ads.sdk.service.controller.SdkController
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsAd
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends each tracked event to the campaign's tracking URL for that event type, off the main thread.
 */
class EventTracker private constructor() {

    fun track(context: Context, eventType: Ad.AdEventType, campaign: Ad, adInstance: VoodooAdsAd, tag: String) {
        val url = campaign.trackingUrl(eventType)
        SdkController.log("$tag: ${eventType.name} of ad ${adInstance.getId()} -> ${url ?: "no tracking url"}")
        // Without a tracking URL nothing is sent, but the log line above still records the event.
        url ?: return
        SdkController.executor.execute {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    // Reading the response code sends the request.
                    val code = connection.responseCode
                    // Any 2xx code counts as success. Other codes are thrown so they are reported
                    // through the same path as connection failures.
                    if (code !in 200..299) {
                        throw IllegalStateException("Tracking ${eventType.name} answered $code")
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                ErrorReporter.instance().report(e, ErrorCode.TRACKING_ERROR)
            }
        }
    }

    companion object {
        private val instance = EventTracker()

        @JvmStatic
        fun instance(): EventTracker = instance
    }
}
