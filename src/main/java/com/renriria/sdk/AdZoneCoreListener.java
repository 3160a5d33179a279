package com.renriria.sdk;

import java.util.Map;

/**
 * Receives what the AdZone core reports through CoreWebViewClient (the fm:// notifications and
 * load errors); parameters are the notification's query parameters and may be null.
 */
public interface AdZoneCoreListener {
    /**
     * AdZone's boot handler acts only on LOADSUCCESS and LOADFAILURE.
     */
    void onCoreEvent(AdZoneCoreEvent event, Map<String, Object> parameters);
}
