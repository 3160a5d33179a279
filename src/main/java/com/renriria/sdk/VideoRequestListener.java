package com.renriria.sdk;

/**
 * Video events of an ad request, as VastMessageHandler receives them from the ad.
 */
public interface VideoRequestListener {
    /**
     * Separate from AdRequestListener; every event names the AdRequest, and failures carry an
     * AdZoneError.
     */
    void onVideoLoaded(AdRequest adRequest);

    void onVideoLoadFailed(AdRequest adRequest, AdZoneError adZoneError);

    void onVideoDidPlay(AdRequest adRequest);

    void onVideoPlaybackError(AdRequest adRequest, AdZoneError adZoneError);

    void onVideoCompleted(AdRequest adRequest);

    void onVideoCompanionAdShown(AdRequest adRequest);

    void onVideoCompanionAdFailed(AdRequest adRequest, AdZoneError adZoneError);
}
