package io.voodoo.ads.sdk.service.controller

import android.content.Context
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * State of the SDK that the facade and the ad managers read: the initialization and GDPR flags,
 * verbosity and the ad server's address.
 */
object SdkController {

    const val DEFAULT_SERVER_URL = "https://ads.adservice.example"

    private const val NAME = "VoodooAds"
    private const val VERSION = "1.0.0"

    /** The ad server's address; a run points it at another server. */
    @JvmStatic
    var serverUrl: String = DEFAULT_SERVER_URL

    /**
     * While false, AdLoader fails every request with VA_SDK_UNINITIALIZED.
     */
    var isInitialized: Boolean = false
        private set

    /**
     * Until initialize runs, GDPR counts as applicable and consent as not given.
     */
    var gdprApplicable: Boolean = true

    var userConsent: Boolean = false

    var mediationName: String? = null
        private set

    private var verboseEnabled: Boolean = false

    /** Runs the SDK's network work off the main thread. */
    internal val executor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * It can be called again; each call overwrites the flags and the mediation name.
     */
    fun initialize(
        context: Context,
        isGDPRApplicable: Boolean = true,
        hasUserConsent: Boolean = false,
        mediationName: String? = null
    ) {
        this.gdprApplicable = isGDPRApplicable
        this.userConsent = hasUserConsent
        this.mediationName = mediationName
        isInitialized = true
        log("initialized $NAME $VERSION")
    }

    fun getVersion(): String = VERSION

    fun getName(): String = NAME

    fun setVerbose(isVerbose: Boolean) {
        verboseEnabled = isVerbose
    }

    internal fun log(message: String) {
        // Nothing is logged unless setVerbose(true) was called. ErrorReporter logs regardless.
        if (verboseEnabled) {
            Log.d(NAME, message)
        }
    }
}
