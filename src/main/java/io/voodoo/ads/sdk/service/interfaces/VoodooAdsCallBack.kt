package io.voodoo.ads.sdk.service.interfaces

import io.voodoo.ads.sdk.domain.model.VARequestError

/**
 * Events of one ad instance. Only one callback is held per instance; setting another replaces it.
 */
interface VoodooAdsCallBack {

    /**
     * Called when a requested Ad is successfully loaded
     */
    fun onRequestAdSuccess()

    /**
     * Called when a requested Ad failed to load
     */
    fun onRequestAdFailed(errorCode: VARequestError)

    fun onAdDisplayed()

    fun onAdClicked()

    fun onAdDismissed()
}
