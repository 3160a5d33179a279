/*
 * Failure codes passed to VoodooAdsCallBack.onRequestAdFailed when a requested ad fails to load.
 */
package io.voodoo.ads.sdk.domain.model

enum class VARequestError {
    VA_NO_ADS,
    VA_SDK_UNINITIALIZED,
    VA_SDK_DISABLED,
    VA_REQUEST_ERROR,
}
