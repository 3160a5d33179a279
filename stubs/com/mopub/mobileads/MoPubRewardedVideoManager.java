// Stand-in for MoPub's rewarded video manager (com.mopub.mobileads.MoPubRewardedVideoManager): the
// rewarded custom events report here; each event is logged and kept in order for the host to read.
package com.mopub.mobileads;

import com.mopub.common.MoPubReward;
import com.mopub.common.logging.MoPubLog;

import java.util.ArrayList;
import java.util.List;

public class MoPubRewardedVideoManager {
    private static final List<String> events = new ArrayList<>();

    /** The events received so far, e.g. "onRewardedVideoLoadSuccess(AdZoneCustomRewardedVideo, zone)". */
    public static List<String> getEvents() {
        return events;
    }

    public static void onRewardedVideoLoadSuccess(Class<? extends CustomEventRewardedVideo> customClass, String id) {
        keep("onRewardedVideoLoadSuccess", customClass, id, null);
    }

    public static void onRewardedVideoLoadFailure(Class<? extends CustomEventRewardedVideo> customClass, String id, MoPubErrorCode errorCode) {
        keep("onRewardedVideoLoadFailure", customClass, id, errorCode);
    }

    public static void onRewardedVideoStarted(Class<? extends CustomEventRewardedVideo> customClass, String id) {
        keep("onRewardedVideoStarted", customClass, id, null);
    }

    public static void onRewardedVideoPlaybackError(Class<? extends CustomEventRewardedVideo> customClass, String id, MoPubErrorCode errorCode) {
        keep("onRewardedVideoPlaybackError", customClass, id, errorCode);
    }

    public static void onRewardedVideoClicked(Class<? extends CustomEventRewardedVideo> customClass, String id) {
        keep("onRewardedVideoClicked", customClass, id, null);
    }

    public static void onRewardedVideoClosed(Class<? extends CustomEventRewardedVideo> customClass, String id) {
        keep("onRewardedVideoClosed", customClass, id, null);
    }

    public static void onRewardedVideoCompleted(Class<? extends CustomEventRewardedVideo> customClass, String id, MoPubReward reward) {
        keep("onRewardedVideoCompleted", customClass, id, reward);
    }

    /**
     * MoPub's manager passes each event on to the app's rewarded video listener. This stub only
     * logs the event and appends it to the list. For example, a reward gives
     * "onRewardedVideoCompleted(AdZoneCustomRewardedVideo, zone, MoPubReward(success=true,
     * label="coins", amount=5))".
     */
    private static void keep(String name, Class<?> customClass, String id, Object detail) {
        String event = name + "(" + customClass.getSimpleName() + ", " + id + (detail != null ? ", " + detail : "") + ")";
        MoPubLog.d("Rewarded video manager: " + event);
        events.add(event);
    }
}
