package com.renriria.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Map;
import java.util.UUID;

/**
 * One ad, run by the AdZone core in a WebView of its own: the core reports the load through fm://
 * messages, the ad reports its video through vast:// and its own events (click, expand, collapse or
 * close, reward) through ad:// messages. Interstitial and rewarded requests show full screen over
 * their activity; AdZoneView shows a banner request inside itself.
 */
public class AdRequest implements AdZoneCoreListener {
    /**
     * The states of a request, from its load to the close of its ad.
     */
    public enum AdRequestState {
        /**
         * LOADING moves to LOADED or FAILED. attachTo moves to SHOWING. A full-screen close or
         * destroy moves to CLOSED. A banner collapse leaves the state unchanged.
         */
        LOADING, LOADED, FAILED, SHOWING, CLOSED
    }

    /**
     * Any other type value is handled as a banner: no video is needed, and a close only collapses.
     */
    static final int AD_TYPE_INTERSTITIAL = 1;
    static final int AD_TYPE_REWARDED = 2;
    /**
     * The name under which the core page reads the request's CoreJavascriptInterface.
     */
    static final String JAVASCRIPT_INTERFACE_NAME = "fmAdRequest";
    /**
     * The scheme of the ad's own messages, e.g. ad://click.
     */
    static final String AD_MESSAGE_SCHEME = "ad";

    private final Context context;
    private final String adUnitID;
    private final int adType;
    private final AdRequestListener listener;
    private final WebView webView;
    private VideoRequestListener videoRequestListener;
    private boolean videoLoaded;
    private AdRequestState state = AdRequestState.LOADING;

    AdRequest(Context context, String adUnitID, int adType, AdRequestListener listener) {
        this.context = context;
        this.adUnitID = adUnitID;
        this.adType = adType;
        this.listener = listener;

        // The router is filled before the WebView client gets it. Vast schemes are registered
        // before the ad scheme.
        MessageRouter messageRouter = new MessageRouter();
        VastMessageHandler.register(messageRouter, this);
        messageRouter.register(AD_MESSAGE_SCHEME, createAdMessageHandler());

        webView = new WebView(context);
        // The core page needs JavaScript, including to reach the interface added below.
        webView.getSettings().setJavaScriptEnabled(true);
        // A fresh random ID per request, so two requests for the same ad unit stay distinct.
        webView.addJavascriptInterface(new CoreJavascriptInterface(UUID.randomUUID().toString(), adUnitID, adType), JAVASCRIPT_INTERFACE_NAME);
        webView.setWebViewClient(new AdWebViewClient(this, messageRouter));
    }

    /**
     * Loads the core page; the core boots and loads the ad of adUnitID.
     */
    void load() {
        AdZoneLogger.sharedLogger().info("AdRequest", "Load ad " + adUnitID + " of type " + adType);
        // WebView timers are process-wide and may have been paused by an earlier ad's close, so
        // they are resumed before each load.
        webView.resumeTimers();
        webView.loadUrl(CoreBootConfig.getInstance().getCoreUrl());
    }

    public boolean isReadyToShow() {
        // A rewarded ad is a video: it is ready once the video has loaded as well.
        return state == AdRequestState.LOADED && (adType != AD_TYPE_REWARDED || videoLoaded);
    }

    /**
     * Shows the ad full screen over the request's activity.
     *
     * @return false, after OnShowFailed, when the ad is not ready or there is no activity to show it over
     */
    public boolean Show() {
        // Only an Activity context has a content view to show over. A request made with another
        // context never shows.
        if (!isReadyToShow() || !(context instanceof Activity)) {
            AdZoneLogger.sharedLogger().error("AdRequest", "Cannot show ad " + adUnitID + " in state " + state);
            if (listener != null) listener.OnShowFailed(this, AdZoneError.E_30500);
            return false;
        }
        // attachTo sets SHOWING, so a later Show fails until a new load.
        attachTo(((Activity) context).findViewById(android.R.id.content));
        if (listener != null) listener.OnShown(this);
        return true;
    }

    public AdRequestState getAdRequestState() {
        return state;
    }

    public String getAdUnitID() {
        return adUnitID;
    }

    public VideoRequestListener getVideoRequestListener() {
        return videoRequestListener;
    }

    public void setVideoRequestListener(VideoRequestListener videoRequestListener) {
        this.videoRequestListener = videoRequestListener;
    }

    /**
     * Never reset, so a later LOADED state counts the video as loaded.
     */
    public void markVideoLoaded() {
        videoLoaded = true;
    }

    /**
     * Puts the ad's WebView on screen inside parent.
     */
    void attachTo(ViewGroup parent) {
        // A view with a parent cannot be added again, so any earlier placement is removed first.
        detach();
        parent.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        state = AdRequestState.SHOWING;
    }

    /**
     * Takes the ad off screen and frees its WebView.
     */
    void destroy() {
        // Taken off screen before destroy. After this the WebView cannot load again.
        detach();
        webView.destroy();
        state = AdRequestState.CLOSED;
    }

    private void detach() {
        // The instanceof test also covers a null parent.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
    }

    @Override
    public void onCoreEvent(AdZoneCoreEvent event, Map<String, Object> parameters) {
        AdZoneLogger.sharedLogger().debug("AdRequest", "Core event " + event + " for ad " + adUnitID);
        switch (event) {
            // Sets LOADED from any state, including after a failure.
            case LOADADSUCCESS:
                state = AdRequestState.LOADED;
                if (listener != null) listener.OnLoaded(this);
                break;
            case LOADADFAILURE:
                fail(parameters, AdZoneError.E_30401);
                break;
            case LOADFAILURE:
                fail(parameters, AdZoneError.E_30105);
                break;
            // Other core events leave the request unchanged.
            default:
                break;
        }
    }

    private void fail(Map<String, Object> parameters, AdZoneError fallback) {
        // The state is set before the listener runs, so the listener already sees FAILED.
        state = AdRequestState.FAILED;
        // The error the core passed, as AdZone.Start reads it; fallback when it passed none.
        boolean passed = parameters != null && parameters.get("error") != null;
        if (listener != null) listener.OnFailed(this, passed ? AdZone.errorOf(parameters) : fallback);
    }

    /**
     * The ad closes: a full screen ad leaves the screen, a banner collapses.
     */
    private void onAdClosed() {
        // A banner stays on screen and keeps its state, and only the listener hears the collapse.
        if (adType == AD_TYPE_INTERSTITIAL || adType == AD_TYPE_REWARDED) {
            detach();
            state = AdRequestState.CLOSED;
            // pauseTimers stops timers for every WebView in the process, so it is left to
            // configuration. load resumes them.
            if (AdZoneConfigurations.sharedConfigurations().shouldPauseWebViewTimersOnAdClose()) {
                webView.pauseTimers();
            }
        }
        // Both close and collapse reach here, for every ad type.
        if (listener != null) listener.OnCollapsed(this);
    }

    private SchemeMessageHandler createAdMessageHandler() {
        SchemeMessageHandler handler = new SchemeMessageHandler();
        handler.register("click", new UriMessageCallback<WebView, Uri>() {
            @Override
            public void onMessage(WebView view, Uri data) {
                if (listener != null) listener.OnClicked(AdRequest.this);
            }
        });
        handler.register("expand", new UriMessageCallback<WebView, Uri>() {
            @Override
            public void onMessage(WebView view, Uri data) {
                if (listener != null) listener.OnExpanded(AdRequest.this);
            }
        });
        // One callback serves both collapse and close.
        UriMessageCallback<WebView, Uri> close = new UriMessageCallback<WebView, Uri>() {
            @Override
            public void onMessage(WebView view, Uri data) {
                onAdClosed();
            }
        };
        handler.register("collapse", close);
        handler.register("close", close);
        handler.register("reward", new UriMessageCallback<WebView, Uri>() {
            @Override
            public void onMessage(WebView view, Uri data) {
                // A reward is dropped unless the listener is a RewardedAdRequestListener.
                if (listener instanceof RewardedAdRequestListener) {
                    ((RewardedAdRequestListener) listener).shouldRewardUser();
                }
            }
        });
        return handler;
    }

    /**
     * Takes fm:// messages as CoreWebViewClient does, and hands every other scheme to the request's
     * MessageRouter.
     */
    private static class AdWebViewClient extends CoreWebViewClient {
        private final MessageRouter messageRouter;

        AdWebViewClient(AdZoneCoreListener listener, MessageRouter messageRouter) {
            super(listener);
            this.messageRouter = messageRouter;
        }

        @Override
        boolean handleCoreUrl(WebView webView, Uri url) {
            // Returning false leaves a null or schemeless URL unhandled by this client.
            if (webView == null || url == null || url.getScheme() == null) return false;
            return url.getScheme().contains("fm") ? super.handleCoreUrl(webView, url) : messageRouter.route(webView, url);
        }
    }
}
