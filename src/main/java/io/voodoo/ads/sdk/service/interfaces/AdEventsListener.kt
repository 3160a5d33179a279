package io.voodoo.ads.sdk.service.interfaces

import io.voodoo.ads.sdk.domain.model.Ad

/**
 * Events that a creative view reports about the slot it shows.
 */
interface AdEventsListener {

    fun onAssetStarted(asset: Ad.Scene.SceneLayout.LayoutSlot)

    fun onAssetCompleted(asset: Ad.Scene.SceneLayout.LayoutSlot)

    fun onAssetError(asset: Ad.Scene.SceneLayout.LayoutSlot)

    /**
     * Raised on every tap that ends, so one asset can report many clicks.
     */
    fun onAssetClick(asset: Ad.Scene.SceneLayout.LayoutSlot)
}
