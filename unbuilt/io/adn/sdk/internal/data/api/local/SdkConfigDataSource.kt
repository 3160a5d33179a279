/*
 * Holds in-memory SDK settings: publisher flags, SdkParameters changed by key, and the active
 * RemoteInitConfig. The config starts as a built-in default until setRemoteInitConfig replaces it.
 * Getters read these fields directly, and nothing is persisted here.
 */
package io.adn.sdk.internal.data.api.local

import io.adn.sdk.internal.common.utils.asIntOrNull
import io.adn.sdk.internal.domain.constants.DEFAULT_EVROVEL_CLASS_NAMES
import io.adn.sdk.internal.domain.model.config.RemoteInitConfig
import io.adn.sdk.internal.domain.model.config.SdkParameters
import io.adn.sdk.internal.domain.model.config.TcfMode
import io.adn.sdk.publisher.AdnMediationType
import kotlin.random.Random

class SdkConfigDataSource(
    private val sdkParameters: SdkParameters = SdkParameters()
) {
    var isTestMode: Boolean = false
    var isAdsMuted: Boolean = false

    var mediationType: AdnMediationType = AdnMediationType.NONE


    /**
     * Random.nextInt(100) yields 0..99, so bidding starts enabled for about 6 in 100 instances,
     * chosen once when the instance is created.
     */
    private var currentInitConfig: RemoteInitConfig = RemoteInitConfig(
        bidding = Random.nextInt(100).let { it <= 5 },
        auction = true,
        diagnosticEnabled = true,
        auctionTimeout = 300,
        floorPrices = null,
        adRequestUiRendering = false,
        easSignalTokenAppSalt = null,
        evrovelClassNames = DEFAULT_EVROVEL_CLASS_NAMES
    )

    /**
     * Unknown keys and values of the wrong type are silently ignored. tcf_mode accepts an Int or a
     * numeric string, so "2" reaches TcfMode.from(2).
     */
    fun setSdkParameter(key: String, value: Any) {
        when (key) {
            "enable_self_attribution_tracking" -> if (value is Boolean) sdkParameters.isSelfAttributionTrackingEnabled = value
            "tcf_mode" -> value.asIntOrNull()?.let { sdkParameters.tcfMode = TcfMode.from(it) }
        }
    }

    fun isSelfAttributionTrackingEnabled(): Boolean = sdkParameters.isSelfAttributionTrackingEnabled
    fun getTcfMode(): TcfMode = sdkParameters.tcfMode

    fun getInitConfig(): RemoteInitConfig = currentInitConfig

    fun isDiagnosticEnabled(): Boolean = currentInitConfig.diagnosticEnabled

    /**
     * This replaces the whole config, so later getInitConfig and isDiagnosticEnabled calls see the
     * new values.
     */
    fun setRemoteInitConfig(config: RemoteInitConfig) {
        currentInitConfig = config
    }
}
