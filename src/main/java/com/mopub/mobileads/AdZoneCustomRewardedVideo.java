/*
 * Adapts a rewarded ad from the AdZone SDK to MoPub's rewarded video custom event.
 * checkAndInitializeSdk pushes MoPub's GDPR consent state to AdZone and returns false.
 * loadWithSdkInitialized then reads the ad unit ID from the server extras, creates the request and
 * attaches a video listener. Events from both AdZone listeners and from showVideo go to
 * MoPubRewardedVideoManager, keyed by this class and mAdZoneID. mAdRequest is shared state:
 * hasVideoAvailable, showVideo and getAdNetworkId all read it, and onInvalidate clears it.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.renriria.sdk.AdRequest;
import com.renriria.sdk.AdZone;
import com.renriria.sdk.AdZoneError;
import com.renriria.sdk.GDPRApplies;
import com.renriria.sdk.GDPRConsentChangeListener;
import com.renriria.sdk.GDPRConsentState;
import com.renriria.sdk.RewardedAdRequestListener;
import com.renriria.sdk.VideoRequestListener;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;

public class AdZoneCustomRewardedVideo extends CustomEventRewardedVideo implements GDPRConsentChangeListener
{
    /**
     * Ad unit ID taken from the server extras under AdZoneUtility.ADZONE_ID, and the identifier
     * passed with every manager callback.
     */
    private String mAdZoneID;
    /**
     * Null until a load with a non-empty ID creates a request, and null again after onInvalidate.
     */
    private AdRequest mAdRequest;
    /**
     * Activity handed to AdZone.Rewarded; it must be set before requestAdZoneRewarded runs.
     */
    private Activity mActivity;

    @Nullable
    @Override
    protected LifecycleListener getLifecycleListener()
    {
        // Returning null means this adapter receives no activity lifecycle events from MoPub.
        return null;
    }

    @Override
    protected boolean checkAndInitializeSdk(@NonNull final Activity launcherActivity, @NonNull final Map<String, Object> localExtras,
            @NonNull final Map<String, String> serverExtras) throws Exception
    {
        // Consent is derived from MoPub's personal information manager; the listener passed here
        // only logs, so nothing waits on this update before loading.
        AdZoneUtility.handleGDPR(launcherActivity, this);
        return false;
    }

    @Override
    protected void loadWithSdkInitialized(@NonNull final Activity activity,
            @NonNull final Map<String, Object> localExtras,
            @NonNull final Map<String, String> serverExtras) throws Exception
    {
        // Cleared on each load so an ID from an earlier load is not reused when the key is absent.
        mAdZoneID = null;
        mActivity = activity;

        if (serverExtras.containsKey(AdZoneUtility.ADZONE_ID))
        {
            mAdZoneID = serverExtras.get(AdZoneUtility.ADZONE_ID);
        }

        // requestAdZoneRewarded reports the failure itself and returns null for an empty ID, so
        // only a real request gets the video listener.
        mAdRequest = requestAdZoneRewarded(mAdZoneID);
        if (mAdRequest != null)
        {
            // set video listener
            mAdRequest.setVideoRequestListener(createVideoListener());
        }
    }

    @NonNull
    @Override
    protected String getAdNetworkId()
    {
        // Falls back to an empty string before any request exists or after invalidation, keeping
        // the @NonNull contract.
        return mAdRequest != null ? mAdRequest.getAdUnitID() : "";
    }

    @Override
    protected void onInvalidate()
    {
        // With the request gone, hasVideoAvailable returns false, so a later showVideo reports
        // VIDEO_NOT_AVAILABLE.
        mAdRequest = null;
        mActivity = null;
    }

    @Override
    protected boolean hasVideoAvailable()
    {
        return mAdRequest != null && mAdRequest.isReadyToShow();
    }

    @Override
    protected void showVideo()
    {
        if (hasVideoAvailable())
        {
            MoPubLog.d("Rewarded Ad available. Showing...");
            // The boolean from Show is not checked. OnShown and onVideoDidPlay also call
            // onRewardedVideoStarted, so the manager can receive it more than once per show.
            mAdRequest.Show();
            MoPubRewardedVideoManager.onRewardedVideoStarted(AdZoneCustomRewardedVideo.class, mAdZoneID);
        }
        else
        {
            // A request that is missing or not ready is reported through the load-failure
            // callback, not a playback error.
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(AdZoneCustomRewardedVideo.class, mAdZoneID, MoPubErrorCode.VIDEO_NOT_AVAILABLE);
            MoPubLog.d("Rewarded Ad is not available.");
        }
    }


    protected AdRequest requestAdZoneRewarded(@NonNull final String _adZoneId)
    {
        AdRequest _adRequest = null;

        // TextUtils.isEmpty treats both a null ID (key absent) and "" as missing.
        if (TextUtils.isEmpty(_adZoneId))
        {
            MoPubLog.d(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR.toString() + " AdZone Ad unit ID is null or empty.");
            // getAdNetworkId reads mAdRequest, which this load has not yet assigned. The ID
            // reported is therefore that of any earlier request, or "" when there is none.
            MoPubRewardedVideoManager.onRewardedVideoLoadFailure(AdZoneCustomRewardedVideo.class, getAdNetworkId(), MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
        else
        {
            MoPubLog.d("Request Rewarded ad from AdZone custom rewarded, version " + AdZoneUtility.getVersion());
            _adRequest = AdZone.Rewarded(mActivity, _adZoneId, createAdListener());
        }

        return _adRequest;
    }

    /**
     * AdZone ad listener to the ad request. Implement the logic in this method as to what needs to be executed during the ad lifecycle.
     *
     * @return an instance of RewardedAdRequestListener
     */
    private RewardedAdRequestListener createAdListener()
    {
        return new RewardedAdRequestListener() {

            @Override
            public void shouldRewardUser() {
                MoPubLog.d("Reward user ");
                // The reward has an empty label and an amount of 0. onVideoCompleted sends the
                // same completion, so one view can produce two completion callbacks.
                MoPubRewardedVideoManager.onRewardedVideoCompleted(AdZoneCustomRewardedVideo.class, mAdZoneID, MoPubReward.success("", 0));
            }

            @Override
            public void OnLoaded(AdRequest adRequest) {
                MoPubLog.d("Rewarded Ad loaded");
                MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(AdZoneCustomRewardedVideo.class, mAdZoneID);
            }

            @Override
            public void OnFailed(AdRequest adRequest, AdZoneError adZoneError) {
                MoPubLog.d(adZoneError.toString() + " Rewarded Ad failed.");
                // AdZone errors are mapped by getMoPubError; a null or unmapped error becomes
                // UNSPECIFIED.
                MoPubRewardedVideoManager.onRewardedVideoLoadFailure(AdZoneCustomRewardedVideo.class, mAdZoneID, AdZoneUtility.getMoPubError(adZoneError));
            }

            @Override
            public void OnClicked(AdRequest adRequest) {
                MoPubLog.d("Rewarded Ad clicked");
                MoPubRewardedVideoManager.onRewardedVideoClicked(AdZoneCustomRewardedVideo.class, mAdZoneID);
            }

            @Override
            public void OnExpanded(AdRequest adRequest) {

            }

            @Override
            public void OnCollapsed(AdRequest adRequest) {
                MoPubLog.d("Rewarded Ad closed");
                MoPubRewardedVideoManager.onRewardedVideoClosed(AdZoneCustomRewardedVideo.class, mAdZoneID);
            }

            @Override
            public void OnShown(AdRequest adRequest) {
                MoPubLog.d("Interstitial Ad shown");
                MoPubRewardedVideoManager.onRewardedVideoStarted(AdZoneCustomRewardedVideo.class, mAdZoneID);
            }

            @Override
            public void OnShowFailed(AdRequest adRequest, AdZoneError e) {
                MoPubLog.d("Interstitial Ad show failed");
                // A failure to show is reported through the load-failure callback with the mapped
                // error.
                MoPubRewardedVideoManager.onRewardedVideoLoadFailure(AdZoneCustomRewardedVideo.class, mAdZoneID, AdZoneUtility.getMoPubError(e));
            }
        };
    }

    /**
     * AdZone Video Request Listener is used for listening to the video ad request status
     * @return an instance of VideoRequestListener
     */
    private VideoRequestListener createVideoListener()
    {
        return new VideoRequestListener() {
            @Override
            public void onVideoLoaded(AdRequest adRequest) {
                MoPubLog.d("Video Ad loaded");
            }

            @Override
            public void onVideoLoadFailed(AdRequest adRequest, AdZoneError adZoneError) {
                MoPubLog.d("Video Ad failed to load");
                // A video load failure is forwarded as a playback error rather than a load
                // failure, since the ad request itself has already loaded.
                MoPubRewardedVideoManager.onRewardedVideoPlaybackError(AdZoneCustomRewardedVideo.class, mAdZoneID, AdZoneUtility.getMoPubError(adZoneError));
            }

            @Override
            public void onVideoDidPlay(AdRequest adRequest) {
                MoPubLog.d("Video Ad started");
                MoPubRewardedVideoManager.onRewardedVideoStarted(AdZoneCustomRewardedVideo.class, mAdZoneID);
            }

            @Override
            public void onVideoPlaybackError(AdRequest adRequest, AdZoneError adZoneError) {
                MoPubLog.d("Video Ad playback error");
                MoPubRewardedVideoManager.onRewardedVideoPlaybackError(AdZoneCustomRewardedVideo.class, mAdZoneID, AdZoneUtility.getMoPubError(adZoneError));
            }

            @Override
            public void onVideoCompleted(AdRequest adRequest) {
                MoPubLog.d("Video Ad completed");
                MoPubRewardedVideoManager.onRewardedVideoCompleted(AdZoneCustomRewardedVideo.class, mAdZoneID, MoPubReward.success("", 0));
            }

            @Override
            public void onVideoCompanionAdShown(AdRequest adRequest) {
                MoPubLog.d("Companion Ad shown");
            }

            @Override
            public void onVideoCompanionAdFailed(AdRequest adRequest, AdZoneError adZoneError) {
                MoPubLog.d("Companion Ad failed");
            }
        };
    }

    @Override
    public void onGDPRConsentChanged(GDPRConsentState changedConsentState, GDPRApplies gdprApplies)
    {
        // Only logs. Loading is started by loadWithSdkInitialized, not by this consent callback.
        MoPubLog.d("Updated GDPR consent information from MoPub");
    }
}
