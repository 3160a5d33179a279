/*
 * Exposes the SDK's public operations as one singleton that forwards each call to an initializer,
 * repositories or use cases obtained from module-level functions. The shared state is a single
 * SdkInitializer: its initialized flag decides whether real or no-op ad objects are returned, and
 * it is passed to the bid-token handler, the signals tracker and the debug logger. Initialization
 * must finish before ads are requested, or callers receive placeholder handlers. Configuration and
 * signal setters call their repositories directly, so their effect does not depend on
 * initialization state.
 */
package io.adn.sdk.internal.domain.management

import android.app.Activity
import android.content.Context
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.di.modules.bidTokenHandler
import io.adn.sdk.internal.di.modules.getPublisherSignalsRepository
import io.adn.sdk.internal.di.modules.getSdkConfigsRepository
import io.adn.sdk.internal.di.modules.logSdkDebugInfoUseCase
import io.adn.sdk.internal.di.modules.publisherSignalsTracker
import io.adn.sdk.internal.di.sdkComponents
import io.adn.sdk.internal.domain.handler.NoOpAdHandler
import io.adn.sdk.publisher.AdnAdPlacement
import io.adn.sdk.publisher.AdnBidTokenCallback
import io.adn.sdk.publisher.AdnFullscreenAd
import io.adn.sdk.publisher.AdnFullscreenAdListener
import io.adn.sdk.publisher.AdnInitializationCallback
import io.adn.sdk.publisher.AdnInitializationStatus
import io.adn.sdk.publisher.AdnMediationType
import io.adn.sdk.publisher.AdnNativeAd
import io.adn.sdk.publisher.AdnNativeAdListener
import io.adn.sdk.publisher.inappbrowser.AdnInAppBrowserLauncher

internal object SdkManager {

    /**
     * One instance for the object's lifetime, so every initialize, isInitialized and bid-token
     * call sees the same initialization state.
     */
    private val sdkInitializer = SdkInitializer()

    fun sdkVersion() = "4.30.0-rc1"

    fun initialize(context: Context, callback: AdnInitializationCallback) {
        // On an unsupported device the callback still gets a Failure status, and the initializer
        // is never touched.
        if (!isDeviceSupported()) {
            callback.onCompletion(AdnInitializationStatus.Failure)
            return
        }
        sdkInitializer.initialize(context, callback)
    }

    fun isInitialized() = sdkInitializer.isInitialized()

    fun getBidToken(
        placement: AdnAdPlacement,
        callback: AdnBidTokenCallback,
    ) {
        if (!isDeviceSupported()) {
            // The callback is completed on this path too, so every call invokes it once.
            callback.onComplete("")
            return
        }
        // The handler is given the same initializer instance, so it works with the initialization
        // state held here.
        bidTokenHandler(
            placement = placement,
            callback = callback,
            sdkInitializer = sdkInitializer,
        ).fetch()
    }

    /**
     * @param jsonString JSON string containing custom signals for ad targeting
     */
    fun setPublisherSignals(jsonString: String) {
        getPublisherSignalsRepository().setSignalsJson(jsonString)
    }

    /**
     * Sets publisher signals for ad targeting from a map.
     *
     * @param params Custom signals as a map
     */
    fun setPublisherSignals(params: Map<String, Any?>) {
        getPublisherSignalsRepository().setSignals(params)
    }

    /**
     * Sets the publisher signals context string for ad targeting.
     *
     * @param signalsContext The signals context string
     */
    fun setPublisherSignalsContext(signalsContext: String) {
        getPublisherSignalsRepository().setSignalsContext(signalsContext)
    }

    /**
     * A tracker is built on each call with the flag read at that moment, so events sent before and
     * after initialization are handled with different flags.
     */
    fun sendPublisherSignalsEvent(eventJson: String) =
        publisherSignalsTracker(isInitialized = isInitialized()).submit(eventJson)

    fun logSdkDebugInfo(): String = logSdkDebugInfoUseCase().invoke(isInitialized())

    fun getFullscreenAdInstance(
        adPlacement: AdnAdPlacement,
        activity: Activity,
        listener: AdnFullscreenAdListener,
    ): AdnFullscreenAd {
        // The choice is made once, at creation: an instance created before initialization
        // completes stays a NoOpAdHandler even after the SDK is initialized.
        val adInstance: AdnFullscreenAd =
            if (isInitialized()) {
                sdkComponents().fullscreenAd(
                    activity,
                    adPlacement,
                )
            } else {
                NoOpAdHandler()
            }
        // The listener is attached on both branches, so callers always get their listener set,
        // whether or not the ad is real.
        adInstance.setListener(listener)
        return adInstance
    }

    fun getNativeAdInstance(
        activity: Activity,
        listener: AdnNativeAdListener,
        inAppBrowserLauncher: AdnInAppBrowserLauncher?,
    ): AdnNativeAd {
        val adInstance: AdnNativeAd =
            if (isInitialized()) {
                sdkComponents().nativeAd(activity)
            } else {
                NoOpAdHandler()
            }
        adInstance.setListener(listener)
        // A null launcher is passed through unchanged.
        adInstance.setInAppBrowserLauncher(inAppBrowserLauncher)
        return adInstance
    }

    fun setIsVerbose(isVerbose: Boolean) = Logger.setVerbose(isVerbose)

    fun setTestMode(testing: Boolean) = getSdkConfigsRepository().setTestMode(testing)

    fun setAdsMuted(muted: Boolean) = getSdkConfigsRepository().setAdsMuted(muted)

    fun setMediationType(mediationType: AdnMediationType) = getSdkConfigsRepository().setMediationType(mediationType)

    fun setSdkParameter(
        key: String,
        value: Any,
    ) {
        getSdkConfigsRepository().setParameter(key, value)
    }

    private fun isDeviceSupported() = true
}
