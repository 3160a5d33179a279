/*
 * Keeps the app's GDPR consent state and whether GDPR applies, in one shared instance for the
 * whole process. Consent is read from and written to private SharedPreferences as an int code, so
 * it survives restarts. getGDPRConsentState reports UNKNOWN until loadSavedConsent or
 * updateConsentState has run. isGDPRApplicable asks a remote service, and handleGDPRInfo turns the
 * answer into a GDPRApplies value for the listener. showPrivacyConsentUI remembers its listener
 * and starts a consent activity; handlePrivacyUIClosed later stores the result and notifies that
 * remembered listener.
 */
package com.renriria.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

// Publishers / app developers read and write consent state via the public api s of this manager
public class AdZonePrivacyManager {
    // A setting (not final), so a run can point it at a local service.
    public static String URL_GDPR_INFO = "https://req.adservice.example/gdpr_info";

    public static final String URL_GDPR_COMPLIANCE = "https://sdk.adservice.example/gdpr/gdpr.html";

    /**
     * Only the listener from the latest showPrivacyConsentUI call is kept, so an earlier caller
     * never receives onPrivacyUIClosed once a newer call has replaced it.
     */
    private PrivacyUIListener privacyUIListener;
    private GDPRConsentState consentState = GDPRConsentState.UNKNOWN;
    /**
     * Not persisted. It changes only when handleGDPRInfo gets a successful response; a failed
     * request reports UNKNOWN to the listener but leaves the previous value here.
     */
    private GDPRApplies gdprApplies = GDPRApplies.UNKNOWN;

    /**
     * Created eagerly when the class loads; with the private constructor this is the only
     * instance.
     */
    private static AdZonePrivacyManager sharedInstance = new AdZonePrivacyManager();

    private AdZonePrivacyManager() {

    }

    public static AdZonePrivacyManager getSharedInstance(){
        return  sharedInstance;
    }

    void loadSavedConsent(Context context) {
        if(context!=null) {
            AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZonePrivacyManager - read saved consent information");
            loadConsentFromDisk(context);
        }
    }

    /**
     * The answer always arrives through the listener. With a null context it is UNKNOWN, sent at
     * once and without any network request.
     */
    public void isGDPRApplicable(Context context, final GDPRListener gdprListener) {
        if(context == null) {
            AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "Attempt to check If GDPR Applies on destroyed instance of context ");
            if(gdprListener!=null) {
                gdprListener.onGDPRConsentRequired(GDPRApplies.UNKNOWN);
            }
            return;
        }
        NetworkConnector.getNetworkResponse(URL_GDPR_INFO, new NetworkConnector.NetworkResponseListener(){
            @Override
            public void onNetworkResponseReceived(boolean success, String response) {
                handleGDPRInfo(success, response, gdprListener);
            }
        });
    }

    public void showPrivacyConsentUI(Context context, PrivacyUIListener privacyUIListener) {
        // note the delegate
        this.privacyUIListener = privacyUIListener;

        // The listener was already stored above, so it stays registered even when this early
        // failure path returns.
        if(context == null) {
            if(privacyUIListener != null) {
                privacyUIListener.onPrivacyUIFailed(AdZoneError.E_30107);
            }
            return;
        }

        // show the privacy consent UI
        Intent intent = new Intent(context, PrivacyConsentActivity.class);
        // A context that is not an Activity, such as the application context, cannot start an
        // activity without NEW_TASK; the platform throws in that case.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    private void loadConsentFromDisk(Context context) {
        AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZonePrivacyManager - getStateFromDisk ");
        if (context == null) {
            AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZonePrivacyManager - getStateFromDisk return null ");
            return;
        }
        // The file name and key must match saveConsentToDisk, or a stored consent will no longer
        // be found.
        SharedPreferences prefs = context.getSharedPreferences("adZonePreferences", Context.MODE_PRIVATE);
        // A missing key falls back to UNKNOWN's code 0, and fromInt turns any unexpected stored
        // number into UNKNOWN as well.
        consentState = GDPRConsentState.fromInt(prefs.getInt("gdprconsentstate", GDPRConsentState.UNKNOWN.getIntValue()));
        AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "Attempt to obtain preference for GDPR Consent  " + consentState.getConsentState());
    }

    private void saveConsentToDisk(Context context) {
        AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZonePrivacyManager - writeToDisk");
        if (context == null) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("adZonePreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("gdprconsentstate", consentState.getIntValue());
        // apply writes in the background, but the field was already updated, so
        // getGDPRConsentState shows the new value at once.
        editor.apply();
        AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "Updated preference for GDPR Consent as " + consentState.getConsentState());
    }

    public GDPRConsentState getGDPRConsentState() {
        return consentState;
    }

    /**
     * The consent is stored before the listener runs, so a listener that calls getGDPRConsentState
     * already sees the new state.
     */
    void handlePrivacyUIClosed(Context context, @NonNull GDPRConsentState success) {
        // store the consent state and notify the privacy listener delegate
        updateConsentState(context, success);
        if(privacyUIListener!=null) {
            privacyUIListener.onPrivacyUIClosed(success);
        }
    }

    void updateConsentState(Context context, GDPRConsentState consentState) {
        // A null state changes nothing in memory or on disk. A null context updates memory, but
        // saveConsentToDisk then returns without writing.
        if(consentState != null) {
            this.consentState = consentState;
            saveConsentToDisk(context);
        }
    }

    void handleGDPRInfo(boolean success, String response, GDPRListener gdprListener) {
        AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "handle GDPR Info from service  " +success + " res " + response);
        if (!success) {
            if (gdprListener!=null) {
                gdprListener.onGDPRConsentRequired(GDPRApplies.UNKNOWN);
            }
            return;
        }

        Boolean appliesFromServer = null;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // optBoolean returns false when the key is missing, so such a response gives NO. The
            // value stays null only if parsing throws. For example, {"applies":true} gives YES.
            appliesFromServer = jsonObject.optBoolean("applies");
        } catch (JSONException e) {
            // unparsable response leaves the applies state unknown
        }
        AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "GDPR Applies from Server  " + appliesFromServer);

        if (appliesFromServer == null) {
            gdprApplies = GDPRApplies.UNKNOWN;
        } else {
            gdprApplies = appliesFromServer ? GDPRApplies.YES : GDPRApplies.NO;
        }
        if (gdprListener!=null) {
            gdprListener.onGDPRConsentRequired(gdprApplies);
        }
    }

    PrivacyUIListener getPrivacyUIListener() {
        return privacyUIListener;
    }

    GDPRApplies getGDPRApplies(){
        return gdprApplies;
    }
}
