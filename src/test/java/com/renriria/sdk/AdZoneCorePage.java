package com.renriria.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

/**
 * Does the AdZone core page's part for an ad, which Robolectric's WebView cannot run: finds the ad's
 * WebView inside its owner (a custom event, an AdZoneView or an AdRequest; no host API hands it out)
 * and sends URLs to the client installed on it, as the page would.
 */
public final class AdZoneCorePage {
    private AdZoneCorePage() {
    }

    public static WebView webViewOf(Object owner) throws IllegalAccessException {
        // Walks up the superclasses, since the field may be declared in a base class.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // The first field of one of these types wins; AdRequest and AdZoneView are
                // searched again, recursively, until a WebView turns up.
                if (field.getType() == AdRequest.class || field.getType() == AdZoneView.class || field.getType() == WebView.class) {
                    field.setAccessible(true);
                    Object value = field.get(owner);
                    // A field holding null gives null, with no search of the other fields.
                    return value instanceof WebView ? (WebView) value : value == null ? null : webViewOf(value);
                }
            }
        }
        return null;
    }

    /** The WebView's request for url, as the page makes it: not tapped, main frame or not. */
    public static WebResourceRequest request(String url, boolean mainFrame) {
        // Methods not handled below return null, for example getMethod and getRequestHeaders.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getUrl" -> Uri.parse(url);
                    case "isForMainFrame" -> mainFrame;
                    case "hasGesture", "isRedirect" -> false;
                    default -> null;
                });
    }

    /** Sends url, e.g. fm://loadadsuccess or ad://click, from the ad's page; true if the client took it. */
    public static boolean send(Object owner, String url) throws IllegalAccessException {
        WebView webView = webViewOf(owner);
        // Uses the String overload, which the core and ad clients handle.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }
}
