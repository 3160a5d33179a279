package com.renriria.sdk;

import android.webkit.JavascriptInterface;

/**
 * CoreJavascriptInterface to pass identifier and ad zone ID to a WebView used by
 * AdZone core.
 */

public class CoreJavascriptInterface {
    /**
     * Values are fixed at construction; the WebView script reads them through the annotated
     * getters.
     */
    private String identifier;
    private String adzoneId;
    private int adType;

    CoreJavascriptInterface(String identifier, String adUnitID, int adType)
    {
        this.identifier = identifier;
        this.adzoneId = adUnitID;
        this.adType = adType;
    }

    /**
     * Only methods with this annotation are callable from JavaScript.
     */
    @JavascriptInterface
    public String identifier() {
        return identifier;
    }

    @JavascriptInterface
    public String adzoneId() {
        return adzoneId;
    }

    @JavascriptInterface
    public int adType() {
        return adType;
    }
}
