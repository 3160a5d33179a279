package com.applovin.mediation.nativeAds;

/**
 * Stand-in for the AppLovin MAX SDK's native ad assets (the SDK is not served here): the texts a
 * native ad view shows.
 */
public class MaxNativeAd {

    private final String title;
    private final String advertiser;
    private final String body;
    private final String callToAction;

    public MaxNativeAd(final String title, final String advertiser, final String body, final String callToAction) {
        this.title = title;
        this.advertiser = advertiser;
        this.body = body;
        this.callToAction = callToAction;
    }

    public String getTitle() {
        return title;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }
}
