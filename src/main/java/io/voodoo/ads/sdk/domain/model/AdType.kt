package io.voodoo.ads.sdk.domain.model

/**
 * The kinds of ad the SDK requests; the ad server matches a campaign on its type and zone.
 */
enum class AdType {
    /**
     * Names go lowercased into the request's type parameter and verbatim into ad ids.
     */
    INTERSTITIAL,
    REWARDED,
    BANNER
}
