package io.voodoo.ads.sdk.service.tracking

import android.util.Log
import io.voodoo.ads.sdk.core.logging.errors.ErrorCode

/**
 * Reports the SDK's errors, each with its [ErrorCode], to the log.
 */
class ErrorReporter private constructor() {

    /**
     * Logs at error level whatever the verbose setting; nothing is sent over the network.
     */
    fun report(throwable: Throwable, errorCode: ErrorCode) {
        Log.e(TAG, "${errorCode.name}: ${throwable.message}", throwable)
    }

    companion object {
        private val instance = ErrorReporter()

        @JvmStatic
        fun instance(): ErrorReporter = instance
    }
}

private const val TAG = "VoodooAds"
