package com.renriria.sdk;

/**
 * Events that AdZone Core reports while it or an ad is being loaded.
 */

public enum AdZoneCoreEvent {
    /**
     * The lowercase names match the hosts of the fm: URLs that CoreWebViewClient switches on.
     */
    LOADSUCCESS("loadsuccess"),
    LOADFAILURE("loadfailure"),
    LOADADSUCCESS("loadadsuccess"),
    LOADADFAILURE("loadadfailure")
    ;

    private final String eventName;

    AdZoneCoreEvent(String coreEventName) {
        this.eventName = coreEventName;
    }

    /**
     * Returns the lowercase event name, not the constant name.
     */
    @Override
    public String toString(){
        return this.eventName;
    }
}
