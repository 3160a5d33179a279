package com.mopub.mobileads;

import android.content.Context;

import com.renriria.sdk.AdZone;
import com.renriria.sdk.AdZoneError;
import com.renriria.sdk.GDPRConsentChangeListener;
import com.renriria.sdk.GDPRConsentState;
import com.mopub.common.MoPub;

/**
 * Static helpers shared by the AdZone adapters: server key, SDK version, error mapping and consent
 * forwarding.
 */
public final class AdZoneUtility
{

    /**
     * Server extras key holding the AdZone ad unit ID.
     */
    public static final String ADZONE_ID = "adZoneID";

    private AdZoneUtility()
    {

    }

    /**
     * Obtain AdZoneSDK version
     */
    public static String getVersion() {
        return AdZone.getVersion();
    }

    /**
     * Converts the AdZoneError to the MoPubErrorCode value
     */
    public static MoPubErrorCode getMoPubError(AdZoneError _error) {
        // Stays UNSPECIFIED for a null error and for any code not listed below.
        MoPubErrorCode _moPubErrorCode = MoPubErrorCode.UNSPECIFIED;
        if (_error != null) {
            switch (_error) {
                case E_30401:
                case E_30500:
                    _moPubErrorCode = MoPubErrorCode.UNSPECIFIED;
                    break;
                case E_30402:
                case E_30501:
                case E_30601:
                    _moPubErrorCode = MoPubErrorCode.INTERNAL_ERROR;
                    break;
                case E_30403:
                    _moPubErrorCode = MoPubErrorCode.SERVER_ERROR;
                    break;
                case E_30400:
                    _moPubErrorCode = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
                    break;
                case E_30600:
                    _moPubErrorCode = MoPubErrorCode.NO_CONNECTION;
                    break;
            }
        }
        return _moPubErrorCode;
    }

    /**
     * Retrieves GDPR information from MoPub
     */
    public static GDPRConsentState getGDPRConsentState() {
        // Consent defaults to ACCEPTED, and is DENIED only when MoPub has no personal information
        // manager, or GDPR applies and personal data may not be collected.
        GDPRConsentState _gdprConsentState = GDPRConsentState.ACCEPTED;
        // Without a manager the state cannot be checked, so it is treated as denied.
        if(MoPub.getPersonalInformationManager() == null)
            _gdprConsentState = GDPRConsentState.DENIED;
        // if gdpr applies and we cannot collect personal information, we set it to denied
        else if (MoPub.getPersonalInformationManager().gdprApplies() && !MoPub.canCollectPersonalInformation())
            _gdprConsentState = GDPRConsentState.DENIED;
        return  _gdprConsentState;
    }

    /**
     * updates GDPR propagation to AdZone
     * @param _context the context passed to AdZone
     * @param _listener notified once the consent has been updated
     */
    public static void handleGDPR(Context _context, GDPRConsentChangeListener _listener)
    {
        // The state is read from MoPub on every call, so each request sends the current consent to
        // AdZone.
        GDPRConsentState _gdprConsentState = AdZoneUtility.getGDPRConsentState();
        AdZone.updateGDPRConsent(_context, _gdprConsentState, _listener);
    }
}
