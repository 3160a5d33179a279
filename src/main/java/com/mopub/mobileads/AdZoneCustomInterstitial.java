package com.mopub.mobileads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.renriria.sdk.AdRequest;
import com.renriria.sdk.AdRequestListener;
import com.renriria.sdk.AdZone;
import com.renriria.sdk.AdZoneError;
import com.renriria.sdk.GDPRApplies;
import com.renriria.sdk.GDPRConsentChangeListener;
import com.renriria.sdk.GDPRConsentState;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;

/**
 * Adapts an AdZone interstitial AdRequest to MoPub's custom interstitial contract. It registers
 * itself as the GDPR listener, and the ad is requested only after consent has been passed to
 * AdZone.
 */
public class AdZoneCustomInterstitial extends CustomEventInterstitial implements GDPRConsentChangeListener
{
    /**
     * Null unless the server extras carry the AdZone ID key.
     */
    String adZoneAdUnitId = null;

    // AdZone interstitial SDK
    private AdRequest mAdRequest;

    //Activity context used to initiate the ad fetch
    private Context mContext;

    // MoPub ad event listener
    private CustomEventInterstitialListener mEventListener;

    /**
     * This method must be implemented to perform any necessary operations to fetch and prepare an ad.
     * It must callback on the provided CustomEventInterstitialListener,
     * so that the custom event can notify MoPub of the status of your request for an ad.
     *
     * @param context                         the context used to initiate the ad fetch.
     * @param customEventInterstitialListener the CustomEventInterstitialListener to notify of your request's status.
     * @param localExtras                     any additional objects that are defined within the context of your application that your custom event requires.
     *                                        by definition, these objects will not be matched against on the MoPub server but these objects can be used for your ad request.
     * @param serverExtras                    any data you define on the MoPub ad server. These values can be used to communicate from the MoPub server to your application.
     */
    @Override
    protected void loadInterstitial(final Context context, CustomEventInterstitialListener customEventInterstitialListener,
            Map<String, Object> localExtras, Map<String, String> serverExtras)
    {
        // The context is kept because the actual request is made later, from the consent callback,
        // not from this method.
        mContext = context;
        mEventListener = customEventInterstitialListener;

        if (serverExtras.containsKey(AdZoneUtility.ADZONE_ID))
        {
            adZoneAdUnitId = serverExtras.get(AdZoneUtility.ADZONE_ID);
        }
        // Starts the consent update; the request itself happens in onGDPRConsentChanged, so
        // nothing is loaded if AdZone never calls back.
        AdZoneUtility.handleGDPR(mContext, this);
    }

    /**
     * This method will be invoked automatically by MoPub when an ad is deemed ready to be shown to the user.
     * It should perform any necessary actions to show an already prepared interstitial to the user.
     * This method will not be invoked until after the CustomEventInterstitial.CustomEventInterstitialListener#onInterstitialLoaded() callback has been fired.
     */
    @Override
    public void showInterstitial()
    {
        // Every path that does not return after a successful Show falls through to
        // onInterstitialFailed below, including a Show that returns false and any exception.
        try
        {
            if (mAdRequest != null && mAdRequest.isReadyToShow())
            {
                // onInterstitialShown is sent here when Show returns true; the OnShown listener
                // callback also sends it, so MoPub can receive it from both places.
                if (mAdRequest.Show())
                {
                    if (mEventListener != null)
                        mEventListener.onInterstitialShown();
                    return;
                }
            } else {
                // Only logs; the failure is reported once, after the try block.
                if (mAdRequest == null)
                    MoPubLog.d("Interstitial Ad is in invalid state, failed to Show");
                else
                    MoPubLog.d("Interstitial Ad is in invalid state - " + mAdRequest.getAdRequestState().toString()  + ", failed to Show");
            }
        }
        catch (Exception e)
        {
            MoPubLog.d("Failed to show Interstitial Ad, " + e.getMessage());
        }
        if (mEventListener != null)
            mEventListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
    }

    /**
     * Drops the request so showInterstitial reports failure after invalidation.
     */
    @Override
    protected void onInvalidate()
    {
        mAdRequest = null;
    }

    /**
     * Request an interstitial ad from the AdZone SDK
     *
     * @param _adZoneId AdZone Ad Unit ID
     * @return an instance of AdRequest, the ad zone interstitial object
     */
    protected AdRequest requestAdZoneInterstitial(@NonNull final String _adZoneId)
    {
        // Returned as null when the ID is empty, so showInterstitial then takes its failure path.
        AdRequest _adRequest = null;

        // An empty or null ID fails the load only when a listener is set; with no listener the
        // request is attempted anyway.
        if (TextUtils.isEmpty(_adZoneId) && mEventListener != null)
            mEventListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        else
        {
            MoPubLog.d("Request Interstitial Ad from AdZone custom interstitial, version " + AdZoneUtility.getVersion());
            // The listener is attached at creation, so load events can arrive as soon as AdZone
            // starts the request.
            _adRequest = AdZone.Interstitial(mContext, _adZoneId, createAdListener());
        }

        return _adRequest;
    }

    /**
     * AdZone ad listener to the ad request. Implement the logic in this method as to what needs to be executed during the ad lifecycle.
     *
     * @return an instance of AdRequestListener
     */
    private AdRequestListener createAdListener()
    {
        // Maps AdZone interstitial events to MoPub events, each guarded so a missing listener does
        // not throw.
        return new AdRequestListener() {
            @Override
            public void OnLoaded(AdRequest adRequest) {
                MoPubLog.d("Interstitial Ad loaded");
                if (mEventListener != null) {
                    mEventListener.onInterstitialLoaded();
                }
            }

            @Override
            public void OnFailed(AdRequest adRequest, AdZoneError adZoneError) {
                MoPubLog.d(adZoneError.toString() + " Interstitial Ad failed");
                if (mEventListener != null) {
                    mEventListener.onInterstitialFailed(AdZoneUtility.getMoPubError(adZoneError));
                }
            }

            @Override
            public void OnClicked(AdRequest adRequest) {
                MoPubLog.d("Interstitial Ad clicked");
                if (mEventListener != null) {
                    mEventListener.onInterstitialClicked();
                }
            }

            // Left empty; MoPub has no interstitial expand event to forward.
            @Override
            public void OnExpanded(AdRequest adRequest) {

            }

            // Collapse is the end of the interstitial, so it is forwarded as a dismissal.
            @Override
            public void OnCollapsed(AdRequest adRequest) {
                MoPubLog.d("Interstitial Ad closed");
                if (mEventListener != null)
                    mEventListener.onInterstitialDismissed();
            }

            @Override
            public void OnShown(AdRequest adRequest) {
                MoPubLog.d("Interstitial Ad shown");
                if (mEventListener != null)
                    mEventListener.onInterstitialShown();
            }

            @Override
            public void OnShowFailed(AdRequest adRequest, AdZoneError e) {
                MoPubLog.d("Interstitial Ad show failed");
                if (mEventListener != null)
                    mEventListener.onInterstitialFailed(AdZoneUtility.getMoPubError(e));
            }
        };
    }

    /**
     * Runs once AdZone has taken the consent state, and only then requests the ad; a later call
     * replaces the stored request.
     */
    @Override
    public void onGDPRConsentChanged(GDPRConsentState changedConsentState, GDPRApplies gdprApplies)
    {
        mAdRequest = requestAdZoneInterstitial(adZoneAdUnitId);
    }
}
