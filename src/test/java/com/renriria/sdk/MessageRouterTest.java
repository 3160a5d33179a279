/*
 * Checks that MessageRouter passes a URI to the SchemeMessageHandler registered for its scheme,
 * and that this handler calls the callback registered for the URI's host with the view and the
 * URI. Of the four URIs only the first reaches the callback; an unknown scheme or an unknown host
 * makes route return false.
 */
package com.renriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageRouterTest {
    @Test
    public void routesToTheCallbackOfNameAndMessage() {
        final List<String> received = new ArrayList<>();
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        SchemeMessageHandler handler = new SchemeMessageHandler();
        handler.register("videoDidLoad", new UriMessageCallback<WebView, Uri>() {
            @Override
            public void onMessage(WebView view, Uri data) {
                received.add(data.getQueryParameter("id"));
            }
        });
        MessageRouter router = new MessageRouter();
        router.register("vast", handler);

        // The scheme and the host differ from their registrations only in letter case, yet the
        // route succeeds, so both matches ignore case.
        assertTrue(router.route(webView, Uri.parse("VAST://videodidload?id=7")));
        assertFalse(router.route(webView, Uri.parse("mraid://videodidload?id=8")));
        assertFalse(router.route(webView, Uri.parse("vast://videodidplay?id=9")));
        // With no scheme there is no handler to choose, so route returns false.
        assertFalse(router.route(webView, Uri.parse("videodidload")));
        assertEquals(Collections.singletonList("7"), received);
    }
}
