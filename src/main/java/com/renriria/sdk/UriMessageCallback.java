package com.renriria.sdk;

/**
 * Callback for one message of a scheme, e.g. vast://videodidload, with the view that sent it.
 */
interface UriMessageCallback<V, D> {
    /**
     * MessageRouter calls it with the WebView and the message Uri, unchecked.
     */
    void onMessage(V view, D data);
}
