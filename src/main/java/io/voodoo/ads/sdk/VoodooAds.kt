package io.voodoo.ads.sdk

import android.content.Context
import io.voodoo.ads.sdk.domain.model.AdType
import io.voodoo.ads.sdk.service.manager.AdIdFactory
import io.voodoo.ads.sdk.service.manager.AdManager
import io.voodoo.ads.sdk.service.manager.AssetControllerRegistry
import io.voodoo.ads.sdk.service.controller.SdkController
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsBannerAd
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsCallBack
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsFullScreenAd

class VoodooAds private constructor() {

    companion object {
        /**
         * Registry of full screen ad managers keyed by their id. Only full screen ads are stored
         * here; banners are never registered. Access is not synchronized.
         */
        private val adManagerMap: HashMap<String, AssetControllerRegistry> = HashMap()

        /**
         * Initialize the Ad SDK with the default GDPR settings.
         *
         * This method MUST be called before trying to load ads.
         *
         * @param context The application context for you to use.
         */
        @JvmStatic
        fun initialize(context: Context) {
            SdkController.initialize(context)
        }

        /**
         * Initialize the Ad SDK.
         *
         * This method MUST be called before trying to load ads.
         *
         * @param context The application context for you to use.
         */
        @JvmStatic
        fun initialize(
            context: Context,
            isGDPRApplicable: Boolean = true,
            hasUserConsent: Boolean = false,
            mediationName: String? = null
        ) {
            // Defaults mean GDPR applies and consent is withheld unless the caller says otherwise.
            SdkController.initialize(context, isGDPRApplicable, hasUserConsent, mediationName)
        }

        /**
         * A boolean indicating if Voodoo Ads SDK is initialized. Initialize the SDK by calling [initialize].
         */
        val isInitialized: Boolean
            @JvmStatic
            get() = SdkController.isInitialized

        /**
         * Get the Voodoo Ads SDK version
         */
        @JvmStatic
        fun getVersion(): String {
            return SdkController.getVersion()
        }

        /**
         * Get the Voodoo Ads SDK name.
         */
        @JvmStatic
        fun getName(): String {
            return SdkController.getName()
        }

        /**
         * Enable / Disable verbose logs for debugging purpose.
         *
         * @param isVerbose true to enable verbose logs
         */
        @JvmStatic
        fun setVerbose(isVerbose: Boolean) {
            SdkController.setVerbose(isVerbose)
        }

        /**
         * Update VoodooAds SDK GDPR status
         *
         * @param isGDPRApplicable is GDPR applicable for your application
         * @param hasUserConsent does the user has given its consent
         */
        @JvmStatic
        fun updateGDPRStatus(isGDPRApplicable: Boolean, hasUserConsent: Boolean) {
            // The two flags are written one after the other, so a reader between the writes can
            // see the new applicability with the old consent.
            SdkController.gdprApplicable = isGDPRApplicable
            SdkController.userConsent = hasUserConsent
        }

        /**
         * Get an Instance of [VoodooAdsFullScreenAd] to display an Interstitial Ad.
         *
         * @param context The application context for you to use.
         * @param voodooAdsCallback Callback to inform you of various events.
         * @param zoneId The id of the zone.
         */
        @JvmStatic
        fun getInterstitialAdInstance(
            context: Context,
            voodooAdsCallback: VoodooAdsCallBack? = null,
            zoneId: String? = null
        ): VoodooAdsFullScreenAd {

            return getFullScreenAdManager(context, AdType.INTERSTITIAL, voodooAdsCallback, zoneId)
        }

        /**
         * Get an Instance of [VoodooAdsFullScreenAd] to display an Rewarded Ad.
         *
         * @param context The application context for you to use.
         * @param voodooAdsCallBack Callback to inform you of various events.
         * @param zoneId The id of the zone.
         */
        @JvmStatic
        fun getRewardedAdInstance(
            context: Context,
            voodooAdsCallBack: VoodooAdsCallBack? = null,
            zoneId: String? = null
        ): VoodooAdsFullScreenAd {

            return getFullScreenAdManager(context, AdType.REWARDED, voodooAdsCallBack, zoneId)
        }

        /**
         * Get an Instance of [VoodooAdsBannerAd] to display a banner Ad.
         *
         * @param context The application context for you to use.
         * @param voodooAdsCallBack Callback to inform you of various events.
         * @param zoneId The id of the zone.
         *
         * @return a [VoodooAdsBannerAd] object.
         */
        @JvmStatic
        fun getBannerAdInstance(
            context: Context,
            voodooAdsCallBack: VoodooAdsCallBack? = null,
            zoneId: String? = null
        ): VoodooAdsBannerAd {
            // Banners get a fresh AdManager on every call, even when the same id was produced
            // before, so two calls with the same zone give two independent instances.
            val adId = AdIdFactory.createId(AdType.BANNER, zoneId)

            return AdManager(
                context = context,
                adId = adId,
                adType = AdType.BANNER,
                adSdkDataSource = SdkController,
                zoneId = zoneId
            ).apply {
                setVoodooAdsCallback(voodooAdsCallback = voodooAdsCallBack)
            }
        }

        /**
         * Returns null when no manager is registered under this id or after it was invalidated.
         */
        @JvmStatic
        internal fun getFullScreenManagerById(adManagerId: String): AssetControllerRegistry? {
            return adManagerMap[adManagerId]
        }

        @JvmStatic
        fun invalidateAdInstance(adInstanceId: String) {
            // Removing an unknown id does nothing. A later call for the same type and zone then
            // builds a new manager instead of reusing this one.
            adManagerMap.remove(adInstanceId)
        }

        /**
         * Reuse or build a full screen ad manager for the given [adType], register it and return it.
         *
         * @param context The application context for you to use.
         * @param voodooAdsCallBack Callback to inform you of various events.
         * @param zoneId The id of the zone.
         *
         * @return a [VoodooAdsFullScreenAd] object.
         */
        private fun getFullScreenAdManager(
            context: Context,
            adType: AdType,
            voodooAdsCallBack: VoodooAdsCallBack?,
            zoneId: String?
        ): VoodooAdsFullScreenAd {
            // The id depends only on type and zone, so callers asking for the same pair share one
            // manager while it stays registered.
            val adId = AdIdFactory.createId(adType, zoneId)

            // A registered manager is reused as is; the context passed here is only used when a
            // new one has to be built.
            return (
                getFullScreenManagerById(adId) ?: AssetControllerRegistry(
                    context = context,
                    adId = adId,
                    adType = adType,
                    adSdkDataSource = SdkController,
                    zoneId = zoneId
                )
                ).apply {
                // The callback is replaced on every call, including with null, so the last caller
                // for a shared manager receives all events.
                setVoodooAdsCallback(voodooAdsCallback = voodooAdsCallBack)
                // Keyed by getId() rather than adId; reuse on the next call only works while the
                // two match.
                adManagerMap[getId()] = this
            }
        }

    }
}
