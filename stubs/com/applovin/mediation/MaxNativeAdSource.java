package com.applovin.mediation;

import com.applovin.impl.mediation.MaxErrorImpl;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AppLovin MAX mediation service (the SDK and its ad networks are not served here):
 * the host registers native ads for an ad unit, and each request for that unit is served the next
 * registered ad, once; a unit with no ad left fails with "no fill". It keeps each unit's last custom
 * data, where the host can read it.
 */
public final class MaxNativeAdSource {

    public static final int NO_FILL = 204;

    public interface Listener {
        void onAdLoaded(MaxAd ad);

        void onAdLoadFailed(String adUnitId, MaxError error);
    }

    private static final Map<String, Deque<MaxAd>> ADS = new HashMap<>();
    private static final Map<String, String> CUSTOM_DATA = new HashMap<>();

    private MaxNativeAdSource() {
    }

    public static synchronized void register(final MaxAd ad) {
        ADS.computeIfAbsent(ad.getAdUnitId(), unit -> new ArrayDeque<>()).add(ad);
    }

    public static void load(final String adUnitId, final String customData, final Listener listener) {
        final MaxAd ad;
        synchronized (MaxNativeAdSource.class) {
            CUSTOM_DATA.put(adUnitId, customData);
            final Deque<MaxAd> ads = ADS.get(adUnitId);
            ad = ads == null ? null : ads.poll();
        }
        if (ad != null) {
            listener.onAdLoaded(ad);
        } else {
            listener.onAdLoadFailed(adUnitId, new MaxErrorImpl(NO_FILL, "No ad to serve for ad unit " + adUnitId, null));
        }
    }

    public static synchronized String getLastCustomData(final String adUnitId) {
        return CUSTOM_DATA.get(adUnitId);
    }
}
