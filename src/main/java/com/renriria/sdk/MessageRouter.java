package com.renriria.sdk;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes a name://message?... URL from an ad's WebView to the SchemeMessageHandler registered under
 * name, and there to the callback registered for message.
 */
public class MessageRouter {
    private final Map<String, SchemeMessageHandler> handlers = new HashMap<>();

    /**
     * Register or replace the handler of a scheme name, e.g. vast
     */
    void register(String name, SchemeMessageHandler handler) {
        // Empty names and null handlers are ignored.
        if (!TextUtils.isEmpty(name) && handler != null) {
            // Names are stored lower-case and route lower-cases the scheme, so matching ignores
            // case.
            handlers.put(name.toLowerCase(), handler);
        }
    }

    /**
     * @return true if a callback took the message, false for an unknown name or message
     */
    @SuppressWarnings("unchecked")
    boolean route(WebView view, Uri url) {
        // A URL without a scheme is never taken.
        if (url == null || url.getScheme() == null) return false;
        SchemeMessageHandler handler = handlers.get(url.getScheme().toLowerCase());
        if (handler == null) {
            AdZoneLogger.sharedLogger().debug("MessageRouter", "No handler for " + url.getScheme());
            return false;
        }
        UriMessageCallback callback = handler.find(url.getHost());
        if (callback == null) {
            AdZoneLogger.sharedLogger().debug("MessageRouter", "No handler for message " + url);
            return false;
        }
        callback.onMessage(view, url);
        return true;
    }
}
