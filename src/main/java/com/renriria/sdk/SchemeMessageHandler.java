package com.renriria.sdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps lower-cased message names to their callbacks.
 */
public class SchemeMessageHandler {
    Map<String, UriMessageCallback> handlers = new HashMap<>();

    SchemeMessageHandler() {}

    /**
     * Register or override message handler with the given message callback
     * @param message The message, e.g. videodidload
     * @param callback The callback
     */
    void register(String message, UriMessageCallback callback) {
        // Empty messages and null callbacks are ignored. Registering a name again replaces the
        // earlier callback.
        if(!TextUtils.isEmpty(message) && callback != null) {
            this.handlers.put(message.toLowerCase(Locale.ROOT), callback);
        }
    }

    /**
     * Find message callback
     *
     * @param message The message
     * @return The associated web message callback
     */
    UriMessageCallback find(String message) {
        // Empty or null names return null without a lookup.
        return TextUtils.isEmpty(message) ? null : this.handlers.get(message.toLowerCase(Locale.ROOT));
    }
}
