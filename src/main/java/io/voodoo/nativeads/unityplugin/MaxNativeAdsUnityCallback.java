/*
 * Callback that receives each native ad event as a JSON string.
 */
package io.voodoo.nativeads.unityplugin;

public interface MaxNativeAdsUnityCallback {
    void onEvent(final String eventJsonString);
}
