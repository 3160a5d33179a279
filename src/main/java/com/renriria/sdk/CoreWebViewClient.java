/*
 * Watches the WebView that loads the ad core and turns its page callbacks into AdZoneCoreEvent
 * notifications for a single listener. When the core URL finishes loading, handlePageFinished
 * builds boot parameters and runs window.fm.boot with them after a short delay. The core then
 * reports back by navigating to URLs whose scheme contains "fm"; handleCoreUrl intercepts these,
 * maps the host to an event and forwards the query parameters. A load error on the core or
 * bootloader script, or an HTTP error on the manifest URL, is reported as LOADFAILURE with an
 * AdZoneError under the key "error".
 */
package com.renriria.sdk;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Monitor core initiated javascript notifications, set the configuration for
 * the first time, to fetch the core
 */

public class CoreWebViewClient extends WebViewClient {
    /**
     * May be null; every dispatch checks for that, and the event is then dropped without any
     * notice.
     */
    private AdZoneCoreListener coreListener;

    CoreWebViewClient(AdZoneCoreListener listener) {
        this.coreListener = listener;
    }

    /**
     * Does not need to be implemented, but is here to match the shouldOverrideUrlLoading()
     * methods available in Android API 21 and greater.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlObject) {
        // Returning false lets the WebView load the URL itself.
        if (urlObject == null) return false;
        Uri url = Uri.parse(urlObject);
        AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "URL Loading A: " + urlObject);
        // True only for a recognised fm notification, which stops the WebView from navigating to
        // it; all other URLs load as usual.
        return handleCoreUrl(view, url);
    }

    /**
     * Handles URL loading on Android API 21 and greater.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request == null) return false;

        Uri url = request.getUrl();
        AdZoneLogger.sharedLogger().
                debug("CoreWebViewClient", "URL Loading B: for request " + request.getUrl() + " : " + request.getMethod() + " : " + "MainFrame: " + request.isForMainFrame() + " : " + "Gesture: " + request.hasGesture());
        return handleCoreUrl(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String urlObject) {
        // A missing view or URL is treated as a failed core load, reported with null parameters.
        if (view != null && urlObject != null) {
            Uri url = Uri.parse(urlObject);
            AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "Finished loading page " + url);
            handlePageFinished(view, url);
        } else {
            if (this.coreListener != null) {
                this.coreListener.onCoreEvent(AdZoneCoreEvent.LOADFAILURE, null);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (error != null) {
            // getDescription can be null on some devices, so it is not dereferenced.
            AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "onReceivedError for error: " + error.getDescription());
        }
        if (request != null && request.getUrl() != null) {
            AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "onReceivedError for request " + request.getUrl() + " : " + request.getMethod() + " : " + request.isForMainFrame());
            // A substring match, so the core URL still matches with a query string attached.
            // Errors on unrelated subresources are only logged.
            if (request.getUrl().toString().contains(CoreBootConfig.getInstance().getCoreUrl()) || request.getUrl().toString().contains("bootloader.min.js")) {
                Map<String, Object> map = new HashMap<>();
                map.put("error", AdZoneError.E_30105);
                if (coreListener != null) {
                    coreListener.onCoreEvent(AdZoneCoreEvent.LOADFAILURE, map);
                }
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
        super.onReceivedHttpError(view, request, error);
        AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "onReceivedHttpError ");
        if (error != null) {
            AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "onReceivedHttpError for error: " + error.getReasonPhrase().toString());
        }
        if (request != null && request.getUrl() != null) {
            AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "onReceivedHttpError for request " + request.getUrl() + " : " + request.getMethod() + " : " + request.isForMainFrame());
            // An exact comparison that ignores case. HTTP errors on any resource other than the
            // manifest are only logged.
            if (AdZoneConfigurations.sharedConfigurations().getManifestUrl().equalsIgnoreCase(request.getUrl().toString())) {
                Map<String, Object> map = new HashMap<>();
                map.put("error", AdZoneError.E_30106);
                if (coreListener != null) {
                    coreListener.onCoreEvent(AdZoneCoreEvent.LOADFAILURE, map);
                }
            }
        }
    }

    /**
     * This is the entry point for our core communication
     */
    void handlePageFinished(WebView webView, Uri url) {
        if (webView == null || url == null) return;
        AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "fm: handleOnPageFinished , uri = " + url.toString());
        // Only the core page starts the boot; other pages that finish loading are ignored.
        if (url.toString().contains(CoreBootConfig.getInstance().getCoreUrl())) {
            JSONObject jsonPostData = CoreBootConfig.createBootParameters(webView.getContext());
            // Null or empty boot parameters end in LOADFAILURE instead of booting the core with no
            // configuration.
            if (jsonPostData != null && jsonPostData.length() != 0) {
                // The JSON text is inserted directly as a JavaScript object literal. For example,
                // parameters {"a":1} give window.fm.boot({"a":1}).
                String jsCommand = String.format("window.fm.boot(%s)", jsonPostData.toString());
                FMSDKUtils.executeJavaScriptWithDelay(jsCommand, webView, "CoreWebViewClient");
            } else {
                if (this.coreListener != null) {
                    AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "fm: failed to create input json for adzone boot , uri = ");
                    this.coreListener.onCoreEvent(AdZoneCoreEvent.LOADFAILURE, null);
                }
            }
        }
    }

    /**
     * Returns true only for the four known hosts under a scheme that contains "fm".
     */
    boolean handleCoreUrl(WebView webView, Uri url) {
        if (webView == null || url == null) return false;
        boolean urlHandled = false;
        AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "fm: " + "didHandleURL " + ' ' + url.toString() + " : Scheme " + url.getScheme());
        // contains rather than equals, so any scheme holding "fm" is taken; getScheme can be null
        // for a relative URL, which would throw. A URL with no host goes to the default branch.
        if (url.getScheme().contains("fm")) {
            // populate the map
            String host = url.getHost() == null ? "" : url.getHost().toLowerCase(Locale.ROOT);
            Map<String, Object> parameters = parseQueryParameters(url);
            switch (host) {
                case "loadsuccess":
                    AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "fm: load succcess");
                    if (this.coreListener != null) {
                        this.coreListener.onCoreEvent(AdZoneCoreEvent.LOADSUCCESS, parameters);
                    }
                    urlHandled = true;
                    break;
                case "loadfailure":
                    AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "fm: load failure");
                    if (this.coreListener != null) {
                        this.coreListener.onCoreEvent(AdZoneCoreEvent.LOADFAILURE, parameters);
                    }
                    urlHandled = true;
                    break;
                case "loadadsuccess":
                    AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "fm: load ad succcess");
                    if (this.coreListener != null) {
                        this.coreListener.onCoreEvent(AdZoneCoreEvent.LOADADSUCCESS, parameters);
                    }
                    urlHandled = true;
                    break;
                case "loadadfailure":
                    AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "fm: load ad failure");
                    if (this.coreListener != null) {
                        this.coreListener.onCoreEvent(AdZoneCoreEvent.LOADADFAILURE, parameters);
                    }
                    urlHandled = true;
                    break;
                // An unknown host returns false, so the WebView then tries to load the URL itself.
                default:
                    AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "fm: " + "AdZone Core encountered unexpected notification " + url.toString());
                    break;
            }
        } else {
            AdZoneLogger.sharedLogger().debug("CoreWebViewClient", "fm: " + "Unknown scheme for AdZone Core handler" + url.getScheme());
        }
        return urlHandled;
    }


    /**
     * Returns null, not an empty map, when there are no query parameters (as for a URL with no
     * authority such as fm:loadsuccess); listeners must accept null. Only the first value of a
     * repeated key is kept.
     */
    Map<String, Object> parseQueryParameters(Uri url) {
        Map<String, Object> parameter = null;
        // The isHierarchical check comes first because getQueryParameterNames throws
        // UnsupportedOperationException on an opaque URI.
        if (url != null && url.isHierarchical() && url.getQueryParameterNames().size() != 0) {
            Set<String> keys = url.getQueryParameterNames();
            if (keys != null) {
                parameter = new HashMap<String, Object>();
                for (String key : keys) {
                    // getQueryParameter returns the decoded value, so every value in the map is a
                    // String.
                    parameter.put(key, url.getQueryParameter(key));
                }
            }
        }
        return parameter;
    }
}
