package io.voodoo.ads.sdk.service.manager

import io.voodoo.ads.sdk.domain.model.AdType

/**
 * Builds an ad instance's id from its type and zone only, so the same pair gives the same id.
 */
object AdIdFactory {

    /**
     * A null zone gives the same id as an empty one, e.g. "BANNER_".
     */
    @JvmStatic
    fun createId(adType: AdType, zoneId: String?): String = "${adType.name}_${zoneId ?: ""}"
}
