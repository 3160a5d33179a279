/*
 * Derives analytics labels, public ad info and asset URLs from a fullscreen ad and its scenes.
 * Each scene function uses a when with no else over the Html, Image and Video subtypes.
 */
package io.adn.sdk.internal.domain.model.ad

import io.adn.sdk.internal.domain.model.VideoPreloadStrategy
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene.Html
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene.Image
import io.adn.sdk.internal.domain.model.ad.FullscreenAdScene.Video
import io.adn.sdk.internal.domain.model.ad.HtmlContent.Downloadable
import io.adn.sdk.internal.domain.model.ad.HtmlContent.NonDownloadable
import io.adn.sdk.publisher.AdnAdInfo

fun FullscreenAdScene.creativeAnalyticsType(): String =
    when (this) {
        is Html -> if (isEndCard) "endcard" else "html"
        is Image -> "image"
        is Video -> "video"
    }

fun FullscreenAdEntity.deliveryAnalyticsMode(): String? =
    scenes.firstOrNull { it is Video }?.deliveryAnalyticsMode()

fun FullscreenAdScene.deliveryAnalyticsMode(): String? =
    when (this) {
        is Video ->
            when (preloadStrategy) {
                VideoPreloadStrategy.Download -> "download"
                VideoPreloadStrategy.Streaming -> "streaming"
            }
        is Image, is Html -> null
    }

fun FullscreenAdEntity.toPublicAdInfo(): AdnAdInfo =
    AdnAdInfo(
        id = extra.creativeId,
        line2Id = extra.campaignId,
        revenue = extra.price,
        trackingId = extra.id,
    )

fun FullscreenAdScene.assetUrl(): String? =
    when (this) {
        is Video -> url
        is Image -> url
        is Html ->
            when (val html = content) {
                is Downloadable -> html.url
                is NonDownloadable -> html.url
                else -> null
            }
    }
