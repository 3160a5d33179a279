package com.renriria.sdk;

/**
 * Log levels of the AdZone SDK, lowest first; AdZoneLogger writes messages at or above its level.
 */
public enum ELogLevel {
    /**
     * Priorities are android.util.Log's, so they order the levels and go straight to Log.println.
     */
    DEBUG(android.util.Log.DEBUG),
    INFO(android.util.Log.INFO),
    ERROR(android.util.Log.ERROR);

    private final int priority;

    ELogLevel(int priority) {
        this.priority = priority;
    }

    int getPriority() {
        return priority;
    }
}
