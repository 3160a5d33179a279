/*
 * Turns VAST messages that arrive through a MessageRouter into calls on one AdRequest's video
 * listener. register builds a SchemeMessageHandler that maps each message name to a callback on a
 * new VastMessageHandler, then attaches it to the router under "vast". Each callback logs the
 * message's Uri. Load, play, finish and companion events also call the matching listener method
 * with the request, and failures add an AdZoneError code. Iframe navigation and the fallback only
 * log, and listener calls are skipped when the request has no video listener.
 */
package com.renriria.sdk;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.webkit.WebView;

/**
 * Helper class to parse incoming vast messages and publish them to the attached ad request.
 */
public class VastMessageHandler {
    /**
     * Set once at construction; every handler method reports on this request.
     */
    private AdRequest request;

    /**
     * Setup VastMessageHandler with the AdRequest
     * @param request The AdRequest
     */
    VastMessageHandler(@NonNull AdRequest request) {
        this.request = request;
    }

    /**
     * Register VAST handler to the message router
     * @param messageRouter The message router
     * @param request The ad request
     * @return true if the handler was registered
     */
    static boolean register(MessageRouter messageRouter, AdRequest request) {
        // false is returned only for a null router or a null request, and nothing is registered
        // then.
        boolean registered = false;
        AdZoneLogger.sharedLogger().info("vast", "Register vast handler");

        if (messageRouter == null) {
            AdZoneLogger.sharedLogger().info("vast", "Failed to register vast handler, empty message handler.");
        } else if (request == null) {
            AdZoneLogger.sharedLogger().info("vast", "Failed to register Fractional handler, empty ad request.");
        } else {
            // Each call builds a new handler object, so the callbacks of each registration are
            // bound to the request passed in here.
            final VastMessageHandler vastHandler = new VastMessageHandler(request);
            SchemeMessageHandler handler = new SchemeMessageHandler();

            // SchemeMessageHandler.register lower-cases names, so a message sent as videoDidLoad
            // also finds this callback.
            handler.register("videodidload", new UriMessageCallback<WebView, Uri>() {
                @Override
                public void onMessage(WebView view, Uri data) {
                    vastHandler.onVideoLoaded(data);
                }
            });

            handler.register("videodidfailload", new UriMessageCallback<WebView, Uri>() {
                @Override
                public void onMessage(WebView view, Uri data) {
                    vastHandler.onVideoLoadFailed(data);
                }
            });
            handler.register("videodidplay", new UriMessageCallback<WebView, Uri>() {
                @Override
                public void onMessage(WebView view, Uri data) {
                    vastHandler.onVideoDidPlay(data);
                }
            });
            handler.register("videodidfailplay", new UriMessageCallback<WebView, Uri>() {
                @Override
                public void onMessage(WebView view, Uri data) {
                    vastHandler.onVideoPlaybackFailed(data);
                }
            });
            handler.register("videodidfinish", new UriMessageCallback<WebView, Uri>() {
                @Override
                public void onMessage(WebView view, Uri data) {
                    vastHandler.onVideoFinished(data);
                }
            });
            handler.register("allowiframenavigation", new UriMessageCallback<WebView, Uri>() {
                @Override
                public void onMessage(WebView view, Uri data) {
                    vastHandler.onIframeNavigation(data);
                }
            });
            handler.register("companiondidshow", new UriMessageCallback<WebView, Uri>() {
                @Override
                public void onMessage(WebView view, Uri data) {
                    vastHandler.onCompanionShown(data);
                }
            });
            handler.register("companiondidfail", new UriMessageCallback<WebView, Uri>() {
                @Override
                public void onMessage(WebView view, Uri data) {
                    vastHandler.onCompanionFailed(data);
                }
            });
            // The "*" entry is stored as an ordinary key. SchemeMessageHandler.find returns it
            // only for the message "*" itself, so any wider fallback use rests with the router.
            handler.register("*", new UriMessageCallback<WebView, Uri>() {
                @Override
                public void onMessage(WebView view, Uri data) {
                    vastHandler.onFallbackMessage(data);
                }
            });

            AdZoneLogger.sharedLogger().debug("vast", "Adding Handler for vast ");

            // The whole handler is attached to the router under the scheme name "vast".
            messageRouter.register("vast", handler);
            registered = true;
        }

        return registered;
    }

    private void onVideoLoaded(Uri data) {
        // The Uri is only logged, with nothing after the label when it is null. It does not affect
        // what is reported.
        if (data == null) {
            AdZoneLogger.sharedLogger().debug("vast", "videodidload handler ");
        } else {
            AdZoneLogger.sharedLogger().debug("vast", "videodidload handler " + data.toString());
        }

        if (request != null) {
            // The request is marked as loaded before its listener is called.
            request.markVideoLoaded();
            if (request.getVideoRequestListener() != null) {
                request.getVideoRequestListener().onVideoLoaded(request);
            }
        }
    }

    private void onVideoLoadFailed(Uri data) {
        if (data == null) {
            AdZoneLogger.sharedLogger().debug("vast", "videodidfailload handler ");
        } else {
            AdZoneLogger.sharedLogger().debug("vast", "videodidfailload handler " + data.toString());
        }

        // Unlike onVideoLoaded, this and the handlers below do not check request for null. They
        // rely on the @NonNull constructor argument.
        if (this.request.getVideoRequestListener() != null) {
            // Load failures are reported with E_30409. The Uri is logged but not passed on.
            this.request.getVideoRequestListener().onVideoLoadFailed(this.request, AdZoneError.E_30409);
        }
    }

    private void onVideoDidPlay(Uri data) {
        if (data == null) {
            AdZoneLogger.sharedLogger().debug("vast", "onVideoDidPlay handler ");
        } else {
            AdZoneLogger.sharedLogger().debug("vast", "onVideoDidPlay handler " + data.toString());
        }

        if (this.request.getVideoRequestListener() != null) {
            this.request.getVideoRequestListener().onVideoDidPlay(this.request);
        }
    }

    private void onVideoPlaybackFailed(Uri data) {
        if (data == null) {
            AdZoneLogger.sharedLogger().debug("vast", "videodidfailplay handler ");
        } else {
            AdZoneLogger.sharedLogger().debug("vast", "videodidfailplay handler " + data.toString());
        }

        if (this.request.getVideoRequestListener() != null) {
            // Playback failures use E_30505, a different code from the one for load failures.
            this.request.getVideoRequestListener().onVideoPlaybackError(this.request, AdZoneError.E_30505);
        }
    }

    private void onVideoFinished(Uri data) {
        if (data == null) {
            AdZoneLogger.sharedLogger().debug("vast", "videodidfinish handler ");
        } else {
            AdZoneLogger.sharedLogger().debug("vast", "videodidfinish handler " + data.toString());
        }
        if (this.request.getVideoRequestListener() != null) {
            // The finish message is reported to the listener as completion through
            // onVideoCompleted.
            this.request.getVideoRequestListener().onVideoCompleted(this.request);
        }
    }

    private void onCompanionShown(Uri data) {
        if (data == null) {
            AdZoneLogger.sharedLogger().debug("vast", "companionDidShow handler ");
        } else {
            AdZoneLogger.sharedLogger().debug("vast", "companionDidShow handler " + data.toString());
        }

        if (this.request.getVideoRequestListener() != null) {
            this.request.getVideoRequestListener().onVideoCompanionAdShown(this.request);
        }
    }

    private void onIframeNavigation(Uri data) {
        // This only logs; no listener method is called for iframe navigation.
        if (data == null) {
            AdZoneLogger.sharedLogger().debug("vast", "allowiFrameNavigation handler ");
        } else {
            AdZoneLogger.sharedLogger().debug("vast", "allowiFrameNavigation handler " + data.toString());
        }
    }

    private void onCompanionFailed(Uri data) {
        if (data == null) {
            AdZoneLogger.sharedLogger().debug("vast", "companiondidfail handler ");
        } else {
            AdZoneLogger.sharedLogger().debug("vast", "companiondidfail handler " + data.toString());
        }

        if (this.request.getVideoRequestListener() != null) {
            // Companion failures are reported with E_30506.
            this.request.getVideoRequestListener().onVideoCompanionAdFailed(this.request, AdZoneError.E_30506);
        }
    }

    private void onFallbackMessage(Uri data) {
        // Messages that reach the fallback are only logged.
        if (data == null) {
            AdZoneLogger.sharedLogger().debug("vast", "onFallbackMessage handler ");
        } else {
            AdZoneLogger.sharedLogger().debug("vast", "onFallbackMessage handler " + data.toString());
        }
    }
}
