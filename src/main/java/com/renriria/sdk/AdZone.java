package com.renriria.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's entry to the AdZone SDK: Start boots the AdZone core, a web page run in a WebView of
 * its own, which answers through CoreWebViewClient.
 */
public class AdZone {
    /**
     * Listeners of Start calls made while the core boots; emptied once the boot is answered, so
     * each is called once.
     */
    private static final List<InitializationListener> startListeners = new ArrayList<>();
    private static WebView coreWebView;
    /**
     * Set on LOADSUCCESS and never cleared; from then on Start answers at once and boots nothing.
     */
    private static boolean coreBooted = false;

    private AdZone() {

    }

    public static String getVersion() {
        return FMSDKUtils.getVersion();
    }

    /**
     * Call on the UI thread. Applies the configurations, loads the saved consent and boots the core;
     * the listener is answered once. A Start while the core boots waits for that boot's answer, and
     * one after success is answered at once: neither boots a second core.
     */
    public static void Start(Application application, InitializationListener initializationListener, Map<String, Object> configurations) {
        // Configurations and consent are applied on every Start, even one that boots no core.
        AdZoneConfigurations.sharedConfigurations().applyStartConfigurations(configurations);
        AdZonePrivacyManager.getSharedInstance().loadSavedConsent(application);
        if (coreBooted) {
            AdZoneLogger.sharedLogger().debug("AdZone", "AdZone core already started");
            if (initializationListener != null) {
                initializationListener.onSuccess();
            }
            return;
        }
        if (initializationListener != null) {
            startListeners.add(initializationListener);
        }
        // A coreWebView that has not booted means a boot is under way; this call only waits for
        // its answer.
        if (coreWebView != null) {
            AdZoneLogger.sharedLogger().debug("AdZone", "AdZone core is already starting");
            return;
        }
        // The id is read on another thread; IDFA.get() returns an empty string until that read
        // finishes.
        IDFA.read(application);
        final WebView webView = new WebView(application);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The client is bound to this WebView so handleStartEvent can drop events of a core that
        // was replaced.
        webView.setWebViewClient(new CoreWebViewClient(new AdZoneCoreListener() {
            @Override
            public void onCoreEvent(AdZoneCoreEvent event, Map<String, Object> parameters) {
                handleStartEvent(webView, event, parameters);
            }
        }));
        // Set before loadUrl so events raised by the load match coreWebView.
        coreWebView = webView;
        AdZoneLogger.sharedLogger().info("AdZone", "Starting AdZone core " + getVersion());
        webView.loadUrl(CoreBootConfig.getInstance().getCoreUrl());
    }

    /**
     * The WebView of the core that Start booted or is booting; null when there is none.
     */
    static WebView getCoreWebView() {
        return coreWebView;
    }

    private static void handleStartEvent(WebView webView, AdZoneCoreEvent event, Map<String, Object> parameters) {
        // Events of a dropped core, or after the boot was answered, are ignored.
        if (webView != coreWebView || coreBooted) {
            return;
        }
        // Only LOADSUCCESS and LOADFAILURE answer the boot; other events return without touching
        // the listeners.
        boolean success = event == AdZoneCoreEvent.LOADSUCCESS;
        if (success) {
            coreBooted = true;
        } else if (event == AdZoneCoreEvent.LOADFAILURE) {
            // Cleared on failure so the next Start boots a new core.
            coreWebView = null;
            webView.destroy();
        } else {
            return;
        }
        AdZoneError error = success ? null : errorOf(parameters);
        AdZoneLogger.sharedLogger().info("AdZone", success ? "AdZone core started" : "AdZone core failed to start: " + error);
        // Copied and cleared before the calls, so a Start made from a listener is queued for a new
        // boot or answered directly, outside this loop.
        List<InitializationListener> listeners = new ArrayList<>(startListeners);
        startListeners.clear();
        for (InitializationListener listener : listeners) {
            if (success) {
                listener.onSuccess();
            } else {
                listener.onFailure(error);
            }
        }
    }

    /**
     * The error the core passed (an AdZoneError, or its exact name), else E_30105.
     */
    static AdZoneError errorOf(Map<String, Object> parameters) {
        Object error = parameters != null ? parameters.get("error") : null;
        if (error instanceof AdZoneError) {
            return (AdZoneError) error;
        }
        for (AdZoneError code : AdZoneError.values()) {
            // A String matches only the exact, case-sensitive name; values of other types never
            // match.
            if (code.name().equals(error)) {
                return code;
            }
        }
        return AdZoneError.E_30105;
    }

    /**
     * Requests an interstitial ad of adUnitID; listener hears OnLoaded or OnFailed, then the ad's events.
     */
    public static AdRequest Interstitial(Context context, String adUnitID, AdRequestListener listener) {
        AdRequest request = new AdRequest(context, adUnitID, AdRequest.AD_TYPE_INTERSTITIAL, listener);
        request.load();
        return request;
    }

    /**
     * Requests a rewarded ad of adUnitID; listener hears OnLoaded or OnFailed, then the ad's events
     * and the reward.
     */
    public static AdRequest Rewarded(Activity activity, String adUnitID, RewardedAdRequestListener listener) {
        AdRequest request = new AdRequest(activity, adUnitID, AdRequest.AD_TYPE_REWARDED, listener);
        request.load();
        return request;
    }

    /**
     * Stores the consent state, hands it to the running core, and answers the listener with the
     * stored state and whether GDPR applies.
     */
    public static void updateGDPRConsent(Context context, GDPRConsentState consentState, GDPRConsentChangeListener listener) {
        AdZonePrivacyManager privacyManager = AdZonePrivacyManager.getSharedInstance();
        privacyManager.updateConsentState(context, consentState);
        // The object the core gets, e.g. {"gdprConsentState":"<state>","gdprApplies":"<applies>"},
        // read back from the privacy manager.
        String consent = String.format("{\"gdprConsentState\":\"%s\",\"gdprApplies\":\"%s\"}",
                privacyManager.getGDPRConsentState().getConsentState(), privacyManager.getGDPRApplies().getConsentState());
        // Goes to the core that is booting or booted; the listener below is answered either way.
        FMSDKUtils.executeJavaScript("window.fm.updateGDPRConsent(" + consent + ")", getCoreWebView(), "AdZone", null);
        if (listener != null) {
            listener.onGDPRConsentChanged(privacyManager.getGDPRConsentState(), privacyManager.getGDPRApplies());
        }
    }
}
