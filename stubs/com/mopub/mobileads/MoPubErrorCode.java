// Stand-in for MoPub's error codes (com.mopub.mobileads.MoPubErrorCode): the codes the AdZone
// adapters report to MoPub.
package com.mopub.mobileads;

/**
 * These are fewer constants than MoPub's own enum, which also has codes such as NETWORK_NO_FILL.
 */
public enum MoPubErrorCode {
    UNSPECIFIED,
    INTERNAL_ERROR,
    SERVER_ERROR,
    NO_CONNECTION,
    ADAPTER_CONFIGURATION_ERROR,
    VIDEO_NOT_AVAILABLE
}
