package com.mopub.mobileads;

import android.content.Context;
import android.support.annotation.NonNull;

import com.renriria.sdk.AdZoneError;
import com.renriria.sdk.AdZoneExpandableType;
import com.renriria.sdk.AdZoneView;
import com.renriria.sdk.AdZoneViewListener;
import com.renriria.sdk.GDPRApplies;
import com.renriria.sdk.GDPRConsentChangeListener;
import com.renriria.sdk.GDPRConsentState;
import com.mopub.common.logging.MoPubLog;

import java.util.Map;

/**
 * Adapts an AdZoneView banner to MoPub's custom banner contract, forwarding AdZone view callbacks
 * to the MoPub banner listener.
 */
public class AdZoneCustomBanner extends CustomEventBanner
{
    // AdZone banner view
    private AdZoneView mAdView;

    // MoPub banner ad listener
    private CustomEventBannerListener mEventListener;
    // AdZone banner Id
    private String adZoneAdUnitId = null;

    /**
     * This method must be implemented to perform any necessary operations to fetch and prepare an ad.
     * It must callback on the provided CustomEventBannerListener,
     * so that the custom event can notify MoPub of the status of your request for an ad.
     *
     * @param context                   the context used to create the ad view.
     * @param customEventBannerListener the CustomEventBannerListener to notify of your request's status.
     * @param localExtras               any additional objects that are defined within the context of your application that your custom event requires.
     *                                  by definition, these objects will not be matched against on the MoPub server but these objects can be used for your ad request.
     * @param serverExtras              any data you define on the MoPub ad server. These values can be used to communicate from the MoPub server to your application.
     */
    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras)
    {
        // Stored before any check so every failure path below can report through the listener.
        mEventListener = customEventBannerListener;

        // The ID is read only when the server sends the key; otherwise the field stays null and
        // that value is what reaches requestAdZone.
        if (serverExtras.containsKey(AdZoneUtility.ADZONE_ID))
        {
            adZoneAdUnitId = serverExtras.get(AdZoneUtility.ADZONE_ID);
        }

        // Width and height must both be present as Integer; otherwise the unboxing casts below
        // would fail, so the request is failed with a configuration error instead.
        if (!validateLocalExtras(localExtras))
        {
            mEventListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        } else
        {
            int width = (Integer) localExtras.get("com_mopub_ad_width");
            int height = (Integer) localExtras.get("com_mopub_ad_height");
            // AdZone accepts only sizes it can map to an expandable type; a null result means the
            // requested size is unsupported and the load ends with a configuration error.
            final AdZoneExpandableType expandableType = AdZoneExpandableType.expandableFromSize(width, height);
            if (expandableType == null)
                mEventListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            else
            {
                // Create the Ad View
                mAdView = new AdZoneView(context, null, expandableType);
                // Request an ad from the AdZone SDK
                requestAdZone(adZoneAdUnitId);
            }
        }

    }

    /**
     * Clears the loaded ad and drops the view so later callbacks no longer have a view to act on
     * through this field.
     */
    @Override
    protected void onInvalidate()
    {
        if (mAdView != null)
            mAdView.clearAd();
        mAdView = null;
    }

    /**Request an ad from AdZone, once the ad is obtained then it displays the ad in MoPub's ad view
     * @param _adZoneId AdZone Ad Unit ID
     */
    private void requestAdZone(@NonNull final String _adZoneId)
    {
        // The SDK version is logged with each request to tie the request to the AdZone build in
        // use.
        MoPubLog.d("Request Ad from AdZone custom banner, version " + AdZoneUtility.getVersion());
        // Makes the ad request
        try
        {
            // Consent is pushed to AdZone before the load; the ad is requested only from the
            // consent callback, so no request goes out ahead of the consent update.
            AdZoneUtility.handleGDPR(mAdView.getContext(), new GDPRConsentChangeListener() {
                @Override
                public void onGDPRConsentChanged(GDPRConsentState changedConsentState, GDPRApplies gdprApplies) {
                    // mAdView is read when the callback runs, not when it was registered; after
                    // onInvalidate it is null at that point.
                    mAdView.loadAd(_adZoneId, createAdListener());
                }
            });
        }
        catch (Exception e)
        {
            // Any exception while starting the consent update or the load is reported to MoPub as
            // a configuration error.
            MoPubLog.d("Ad request rejected ");
            if (mEventListener != null)
                mEventListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }

    }

    /**
     * AdZone ad listener to the ad request
     * return an instance of AdZoneViewListener
     */
    private AdZoneViewListener createAdListener()
    {
        // Each callback maps one AdZone view event to one MoPub banner event; the null checks keep
        // events from a view with no listener from throwing.
        return new AdZoneViewListener() {
            @Override
            public void OnLoaded(AdZoneView view) {
                MoPubLog.d("Ad loaded");
                // The ad is shown before MoPub is told it loaded, so the view passed to
                // onBannerLoaded already displays content.
                view.showAd();
                if (mEventListener != null)
                    mEventListener.onBannerLoaded(view);
            }

            // A load failure is translated through AdZoneUtility; codes it does not map become
            // UNSPECIFIED.
            @Override
            public void OnFailed(AdZoneView view, AdZoneError adZoneError) {
                MoPubLog.d(adZoneError.toString() + " Ad failed");
                if (mEventListener != null)
                    mEventListener.onBannerFailed(AdZoneUtility.getMoPubError(adZoneError));
            }

            @Override
            public void OnClicked(AdZoneView view) {
                MoPubLog.d("Ad clicked");
                if (mEventListener != null)
                    mEventListener.onBannerClicked();
            }

            @Override
            public void OnExpanded(AdZoneView view) {
                MoPubLog.d("Ad expanded ");
                if (mEventListener != null)
                    mEventListener.onBannerExpanded();
            }

            @Override
            public void OnCollapsed(AdZoneView view) {
                MoPubLog.d("Ad closed");
                if (mEventListener != null)
                    mEventListener.onBannerCollapsed();
            }

            // Only logged; MoPub gets no separate event when the banner is shown.
            @Override
            public void OnShown(AdZoneView adZoneView) {
                MoPubLog.d("Ad shown");
            }

            // A show failure is reported to MoPub as a banner failure, the same callback used for
            // load failures.
            @Override
            public void OnShowFailed(AdZoneView adZoneView, AdZoneError e) {
                MoPubLog.d("Ad show failed ");
                if (mEventListener != null)
                    mEventListener.onBannerFailed(AdZoneUtility.getMoPubError(e));
            }
        };
    }

    /**
     * Returns true only if the map is non-null and both size entries are Integer instances; a
     * missing key gives null, which fails instanceof.
     */
    boolean validateLocalExtras(@NonNull Map<String, Object> localExtras)
    {
        return localExtras != null &&
                localExtras.get("com_mopub_ad_width") instanceof Integer &&
                localExtras.get("com_mopub_ad_height") instanceof Integer;
    }
}
