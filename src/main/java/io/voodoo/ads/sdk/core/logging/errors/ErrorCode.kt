package io.voodoo.ads.sdk.core.logging.errors

/**
 * Codes the SDK reports errors with through ErrorReporter.
 */
enum class ErrorCode {
    /**
     * Kinds of failure for ErrorReporter; unrelated to the AdZoneError codes.
     */
    REQUEST_ERROR,
    TRACKING_ERROR,
    SHOW_VIEW_ERROR,
    STORE_VIEW_ERROR
}
