package com.renriria.sdk;

import java.util.Map;

/**
 * The SDK's settings: the core's manifest URL and the configuration given to AdZone.Start.
 */
public class AdZoneConfigurations {
    public static final String URL_CORE_MANIFEST = "https://sdk.adservice.example/core/manifest.json";

    /**
     * Keys of the Start configuration map; the log level value must be an ELogLevel, the pause
     * value a Boolean.
     */
    static final String KEY_LOG_LEVEL = "logging.globalLogLevel";
    static final String KEY_PAUSE_WEBVIEW_TIMERS = "optimization.shouldPauseWebViewTimersOnAdClose";

    private static final AdZoneConfigurations sharedConfigurations = new AdZoneConfigurations();

    /**
     * False until a Start configuration sets it; a later Start without the key keeps the earlier
     * value.
     */
    private boolean shouldPauseWebViewTimersOnAdClose = false;

    private AdZoneConfigurations() {

    }

    public static AdZoneConfigurations sharedConfigurations() {
        return sharedConfigurations;
    }

    public String getManifestUrl() {
        return URL_CORE_MANIFEST;
    }

    /**
     * Whether an ad's WebView timers are paused when the ad closes (read by the ads).
     */
    public boolean shouldPauseWebViewTimersOnAdClose() {
        return shouldPauseWebViewTimersOnAdClose;
    }

    /**
     * Applies the configuration given to AdZone.Start; keys that are missing or of another type
     * leave their setting as it is.
     */
    void applyStartConfigurations(Map<String, Object> configurations) {
        // A null map changes nothing, like an empty one.
        if (configurations == null) {
            return;
        }
        Object logLevel = configurations.get(KEY_LOG_LEVEL);
        if (logLevel instanceof ELogLevel) {
            AdZoneLogger.sharedLogger().setLogLevel((ELogLevel) logLevel);
        }
        Object pauseTimers = configurations.get(KEY_PAUSE_WEBVIEW_TIMERS);
        if (pauseTimers instanceof Boolean) {
            shouldPauseWebViewTimersOnAdClose = (Boolean) pauseTimers;
        }
        AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "Applied start configurations " + configurations);
    }
}
