/*
 * Names the page the AdZone core is loaded from and gathers the JSON object the core boots with:
 * device, app, network, manifest, consent, advertising id and, when known, location.
 */
package com.renriria.sdk;

import android.content.Context;
import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the AdZone core is loaded from, and what it is booted with (window.fm.boot).
 */
public class CoreBootConfig {
    public static final String URL_CORE = "https://sdk.adservice.example/core/index.html";

    private static final CoreBootConfig instance = new CoreBootConfig();

    private CoreBootConfig() {

    }

    public static CoreBootConfig getInstance() {
        return instance;
    }

    public String getCoreUrl() {
        return URL_CORE;
    }

    /**
     * The device, app and consent facts the core boots with; null when they cannot be written.
     */
    static JSONObject createBootParameters(Context context) {
        AdZonePrivacyManager privacyManager = AdZonePrivacyManager.getSharedInstance();
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("sdkVersion", FMSDKUtils.getVersion());
            parameters.put("model", FMSDKUtils.getModel());
            parameters.put("packageName", FMSDKUtils.getApplicationPackageName(context));
            parameters.put("networkType", FMSDKUtils.getActiveNetworkType(context).toString());
            parameters.put("manifestUrl", AdZoneConfigurations.sharedConfigurations().getManifestUrl());
            parameters.put("gdprConsentState", privacyManager.getGDPRConsentState().getConsentState());
            parameters.put("gdprApplies", privacyManager.getGDPRApplies().getConsentState());
            // IDFA.read fills this in on a background thread started by AdZone.Start, so
            // parameters built before it finishes carry the empty id.
            parameters.put("advertisingId", IDFA.get());
            // Latitude, longitude and accuracy are added together or not at all; a null location
            // leaves all three keys out.
            Location location = FMSDKUtils.getRecentKnownLocation(context);
            if (location != null) {
                parameters.put("latitude", location.getLatitude());
                parameters.put("longitude", location.getLongitude());
                parameters.put("locationAccuracy", location.getAccuracy());
            }
        } catch (JSONException e) {
            // A failing put discards the whole object, so callers get null rather than a partial
            // set of facts.
            AdZoneLogger.sharedLogger().error("CoreBootConfig", "Failed to create boot parameters " + e.getMessage());
            return null;
        }
        return parameters;
    }
}
