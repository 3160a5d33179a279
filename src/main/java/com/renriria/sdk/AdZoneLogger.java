/*
 * Filters the SDK's log messages by one shared level, which starts at ERROR, so debug and info
 * output stays silent until setLogLevel lowers it; debug, info and error all go through log.
 */
package com.renriria.sdk;

import android.util.Log;

/**
 * The SDK's logger: writes through android.util.Log the messages at or above its level.
 */
public class AdZoneLogger {
    private static final AdZoneLogger sharedLogger = new AdZoneLogger();

    private ELogLevel logLevel = ELogLevel.ERROR;

    private AdZoneLogger() {}

    public static AdZoneLogger sharedLogger() {
        return sharedLogger;
    }

    public void setLogLevel(ELogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void debug(String tag, String message) {
        log(ELogLevel.DEBUG, tag, message);
    }

    public void info(String tag, String message) {
        log(ELogLevel.INFO, tag, message);
    }

    public void error(String tag, String message) {
        log(ELogLevel.ERROR, tag, message);
    }

    private void log(ELogLevel level, String tag, String message) {
        // Compares android.util.Log priorities: at level INFO, info and error messages pass and
        // debug ones do not.
        if (level.getPriority() >= logLevel.getPriority()) {
            Log.println(level.getPriority(), tag, message);
        }
    }
}
