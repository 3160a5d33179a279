// Stand-in for MoPub's rewarded video custom event base (com.mopub.mobileads.CustomEventRewardedVideo):
// MoPub creates the subclass by name and calls these methods; the subclass answers through
// MoPubRewardedVideoManager.
package com.mopub.mobileads;

import android.app.Activity;

import com.mopub.common.LifecycleListener;

import java.util.Map;

public abstract class CustomEventRewardedVideo {
    protected abstract LifecycleListener getLifecycleListener();

    protected abstract boolean checkAndInitializeSdk(Activity launcherActivity, Map<String, Object> localExtras,
            Map<String, String> serverExtras) throws Exception;

    protected abstract void loadWithSdkInitialized(Activity activity, Map<String, Object> localExtras,
            Map<String, String> serverExtras) throws Exception;

    protected abstract String getAdNetworkId();

    protected abstract void onInvalidate();

    protected abstract boolean hasVideoAvailable();

    protected abstract void showVideo();
}
