/*
 * Type for interstitial and rewarded ads, adding nothing to the VoodooAdsAd contract.
 */
package io.voodoo.ads.sdk.service.interfaces

interface VoodooAdsFullScreenAd : VoodooAdsAd
