/*
 * Drives the interstitial and rewarded custom events, and the shared utility, through the same
 * fake ad page used for banners. Interstitial callbacks are captured by a dynamic proxy into
 * heard. Rewarded events are read from the list that MoPubRewardedVideoManager.getEvents returns,
 * which setUp clears. Further tests check how groups of AdZoneError codes map to MoPub error
 * codes, and how consent from MoPub's personal information manager reaches the privacy manager and
 * the stored preference.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.mopub.common.MoPub;
import com.renriria.sdk.AdZoneCorePage;
import com.renriria.sdk.AdZoneError;
import com.renriria.sdk.AdZonePrivacyManager;
import com.renriria.sdk.GDPRConsentState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdZoneCustomEventsTest {
    private final List<String> heard = new ArrayList<>();
    /**
     * Rewarded events are recorded in this list rather than on a listener. setUp clears it, so
     * each test sees only its own events.
     */
    private final List<String> manager = MoPubRewardedVideoManager.getEvents();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Per gdprConsentStateFromMoPubReachesAdZone, this pair of flags yields DENIED.
        MoPub.setPersonalInformationManager(new MoPub.PersonalInfoManager(true, false));
        manager.clear();
    }

    @Test
    public void interstitialLoadsShowsClicksAndIsDismissed() throws Exception {
        AdZoneCustomInterstitial interstitial = new AdZoneCustomInterstitial();
        // Interstitials are validated without any size, so empty local extras are enough.
        interstitial.loadInterstitial(activity, listener(), new HashMap<String, Object>(), zone("zone"));
        // Loading pushes the MoPub consent into the privacy manager's shared instance, so the
        // DENIED state from setUp shows up there.
        assertEquals(GDPRConsentState.DENIED, AdZonePrivacyManager.getSharedInstance().getGDPRConsentState());
        // send returns true only when the ad's WebView client takes the URL.
        assertTrue(AdZoneCorePage.send(interstitial, "fm://loadadsuccess"));
        // Showing adds exactly one view to the activity's content root. Closing must remove it
        // again.
        interstitial.showInterstitial();
        ViewGroup screen = activity.findViewById(android.R.id.content);
        assertEquals(1, screen.getChildCount());
        AdZoneCorePage.send(interstitial, "ad://click");
        AdZoneCorePage.send(interstitial, "ad://close");
        assertEquals(0, screen.getChildCount());
        // One entry per listener call, in order, so any repeated callback must appear in the
        // expected list too.
        assertEquals(Arrays.asList("onInterstitialLoaded", "onInterstitialShown", "onInterstitialShown",
                "onInterstitialClicked", "onInterstitialDismissed"), heard);
    }

    @Test
    public void interstitialFailures() throws Exception {
        // An empty zone id fails the load at once with ADAPTER_CONFIGURATION_ERROR, before any
        // page message.
        new AdZoneCustomInterstitial().loadInterstitial(activity, listener(), new HashMap<String, Object>(), zone(""));
        AdZoneCustomInterstitial notReady = new AdZoneCustomInterstitial();
        notReady.loadInterstitial(activity, listener(), new HashMap<String, Object>(), zone("zone"));
        // Showing before any load result reports a failure with UNSPECIFIED, the second expected
        // entry.
        notReady.showInterstitial();
        // E_30600 belongs to the group that getMoPubError maps to NO_CONNECTION.
        AdZoneCorePage.send(notReady, "fm://loadadfailure?error=E_30600");
        // A load failure with no error parameter maps a null error to UNSPECIFIED.
        AdZoneCorePage.send(notReady, "fm://loadfailure");
        assertEquals(Arrays.asList("onInterstitialFailed(ADAPTER_CONFIGURATION_ERROR)", "onInterstitialFailed(UNSPECIFIED)",
                "onInterstitialFailed(NO_CONNECTION)", "onInterstitialFailed(UNSPECIFIED)"), heard);
    }

    @Test
    public void rewardedLoadVideoEventsAndRewardReachMoPub() throws Exception {
        AdZoneCustomRewardedVideo rewarded = new AdZoneCustomRewardedVideo();
        Map<String, Object> localExtras = new HashMap<>();
        // The check returns false here, so the test starts the load itself through
        // loadWithSdkInitialized.
        assertFalse(rewarded.checkAndInitializeSdk(activity, localExtras, zone("zone")));
        rewarded.loadWithSdkInitialized(activity, localExtras, zone("zone"));
        rewarded.showVideo();
        AdZoneCorePage.send(rewarded, "fm://loadadsuccess");
        assertFalse(rewarded.hasVideoAvailable());
        assertTrue(AdZoneCorePage.send(rewarded, "vast://videodidload"));
        rewarded.showVideo();
        ViewGroup screen = activity.findViewById(android.R.id.content);
        assertEquals(1, screen.getChildCount());
        // Each of these messages must be taken by the client. The URL is the assertion message, so
        // a failure names the message that was not handled.
        for (String url : new String[]{"vast://videodidfailplay", "vast://videodidfinish", "ad://reward", "ad://close"}) {
            assertTrue(url, AdZoneCorePage.send(rewarded, url));
        }
        assertEquals(0, screen.getChildCount());
        // Closing the ad leaves no video available, so it cannot be shown twice.
        assertFalse(rewarded.hasVideoAvailable());
        // The reward recorded by the manager: success with an empty label and an amount of zero.
        String reward = ", MoPubReward(success=true, label=\"\", amount=0))";
        assertEquals(Arrays.asList(
                "onRewardedVideoLoadFailure(AdZoneCustomRewardedVideo, zone, VIDEO_NOT_AVAILABLE)",
                "onRewardedVideoLoadSuccess(AdZoneCustomRewardedVideo, zone)",
                "onRewardedVideoStarted(AdZoneCustomRewardedVideo, zone)",
                "onRewardedVideoStarted(AdZoneCustomRewardedVideo, zone)",
                "onRewardedVideoPlaybackError(AdZoneCustomRewardedVideo, zone, UNSPECIFIED)",
                "onRewardedVideoCompleted(AdZoneCustomRewardedVideo, zone" + reward,
                "onRewardedVideoCompleted(AdZoneCustomRewardedVideo, zone" + reward,
                "onRewardedVideoClosed(AdZoneCustomRewardedVideo, zone)"), manager);
    }

    @Test
    public void moPubErrorOfEachGroupOfCodes() {
        // A null error falls back to UNSPECIFIED, the same result as codes outside the mapped
        // groups.
        assertEquals(MoPubErrorCode.UNSPECIFIED, AdZoneUtility.getMoPubError(null));
        assertEquals(MoPubErrorCode.UNSPECIFIED, AdZoneUtility.getMoPubError(AdZoneError.E_30500));
        assertEquals(MoPubErrorCode.UNSPECIFIED, AdZoneUtility.getMoPubError(AdZoneError.E_30105));
        assertEquals(MoPubErrorCode.INTERNAL_ERROR, AdZoneUtility.getMoPubError(AdZoneError.E_30601));
        assertEquals(MoPubErrorCode.SERVER_ERROR, AdZoneUtility.getMoPubError(AdZoneError.E_30403));
        assertEquals(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR, AdZoneUtility.getMoPubError(AdZoneError.E_30400));
        assertEquals(MoPubErrorCode.NO_CONNECTION, AdZoneUtility.getMoPubError(AdZoneError.E_30600));
    }

    @Test
    public void gdprConsentStateFromMoPubReachesAdZone() {
        // With no personal information manager at all, consent is treated as DENIED.
        MoPub.setPersonalInformationManager(null);
        assertEquals(GDPRConsentState.DENIED, AdZoneUtility.getGDPRConsentState());
        MoPub.setPersonalInformationManager(new MoPub.PersonalInfoManager(true, false));
        assertEquals(GDPRConsentState.DENIED, AdZoneUtility.getGDPRConsentState());
        MoPub.setPersonalInformationManager(new MoPub.PersonalInfoManager(true, true));
        assertEquals(GDPRConsentState.ACCEPTED, AdZoneUtility.getGDPRConsentState());
        // handleGDPR answers with lowercase state and applies values. It also stores the consent
        // state as an int under gdprconsentstate in adZonePreferences.
        AdZoneUtility.handleGDPR(activity, (state, applies) -> heard.add(state + " " + applies));
        assertEquals(Collections.singletonList("accepted unknown"), heard);
        assertEquals(GDPRConsentState.ACCEPTED.getIntValue(),
                activity.getSharedPreferences("adZonePreferences", 0).getInt("gdprconsentstate", -1));
    }

    /**
     * Server extras with the given zone id. An empty id exercises the configuration failure path.
     */
    private static Map<String, String> zone(String adZoneID) {
        Map<String, String> serverExtras = new HashMap<>();
        serverExtras.put(AdZoneUtility.ADZONE_ID, adZoneID);
        return serverExtras;
    }

    private CustomEventInterstitial.CustomEventInterstitialListener listener() {
        // A proxy implements every listener method without naming each one. Each call becomes the
        // method name, plus the first argument in parentheses when there is one.
        return (CustomEventInterstitial.CustomEventInterstitialListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CustomEventInterstitial.CustomEventInterstitialListener.class},
                (proxy, method, args) -> {
                    // Java passes null args for methods that take no parameters. That gives
                    // entries such as "onInterstitialLoaded" with no parentheses.
                    heard.add(method.getName() + (args == null ? "" : "(" + args[0] + ")"));
                    return null;
                });
    }
}
