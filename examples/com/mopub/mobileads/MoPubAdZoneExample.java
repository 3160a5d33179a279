package com.mopub.mobileads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import com.mopub.common.MoPub;
import com.renriria.sdk.AdZoneCorePage;
import com.renriria.sdk.AdZonePrivacyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * As MoPub: loads the AdZone interstitial and rewarded custom events, does the AdZone core page's
 * part (fm://loadadsuccess, then the ad's own ad:// and vast:// messages), shows, clicks, closes,
 * and prints every event MoPub received.
 */
@RunWith(RobolectricTestRunner.class)
public class MoPubAdZoneExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // AdRequest.Show attaches its WebView to this same android.R.id.content view, so its child
        // count is the measure printed after each show and close.
        ViewGroup screen = activity.findViewById(android.R.id.content);
        // The flags are the reverse of the banner example's; the line after the load prints
        // AdZone's consent state under them.
        MoPub.setPersonalInformationManager(new MoPub.PersonalInfoManager(true, false));

        System.out.println("== Interstitial, adZoneID zone-interstitial");
        AdZoneCustomInterstitial interstitial = new AdZoneCustomInterstitial();
        interstitial.loadInterstitial(activity, printer(), new HashMap<String, Object>(), zone("zone-interstitial"));
        System.out.println("AdZone consent after the load: " + AdZonePrivacyManager.getSharedInstance().getGDPRConsentState());
        // AdRequest.load points a request's WebView at CoreBootConfig's core URL; this prints the
        // URL the ad's WebView was last asked to load.
        System.out.println("the ad's WebView loaded " + shadowOf(AdZoneCorePage.webViewOf(interstitial)).getLastLoadedUrl());
        System.out.println("core page: fm://loadadsuccess");
        AdZoneCorePage.send(interstitial, "fm://loadadsuccess");
        System.out.println("MoPub: showInterstitial()");
        interstitial.showInterstitial();
        System.out.println("views over the activity: " + screen.getChildCount());
        System.out.println("ad: ad://click, then ad://close");
        AdZoneCorePage.send(interstitial, "ad://click");
        AdZoneCorePage.send(interstitial, "ad://close");
        System.out.println("views over the activity: " + screen.getChildCount());

        System.out.println("== Interstitial, core load failure fm://loadadfailure?error=E_30403");
        AdZoneCustomInterstitial failing = new AdZoneCustomInterstitial();
        failing.loadInterstitial(activity, printer(), new HashMap<String, Object>(), zone("zone-interstitial"));
        // In AdRequest, a failure that carries an error parameter is reported with that error
        // instead of the default one.
        AdZoneCorePage.send(failing, "fm://loadadfailure?error=E_30403");
        System.out.println("MoPub: showInterstitial() on the failed ad");
        // The request never reached LOADED, so AdRequest.isReadyToShow is false for it; this
        // prints what MoPub hears when showing anyway.
        failing.showInterstitial();

        System.out.println("== Interstitial, empty adZoneID");
        new AdZoneCustomInterstitial().loadInterstitial(activity, printer(), new HashMap<String, Object>(), zone(""));

        System.out.println("== Rewarded, adZoneID zone-rewarded");
        AdZoneCustomRewardedVideo rewarded = new AdZoneCustomRewardedVideo();
        // Initialization and load get the same server extras; the rewarded path takes no listener,
        // so its events are read from MoPubRewardedVideoManager at the end.
        rewarded.checkAndInitializeSdk(activity, new HashMap<String, Object>(), zone("zone-rewarded"));
        rewarded.loadWithSdkInitialized(activity, new HashMap<String, Object>(), zone("zone-rewarded"));
        // Checked before any core message has been sent for this instance.
        System.out.println("hasVideoAvailable before the load: " + rewarded.hasVideoAvailable());
        System.out.println("core page: fm://loadadsuccess, vast://videodidload");
        AdZoneCorePage.send(rewarded, "fm://loadadsuccess");
        // Both messages are needed: AdRequest.isReadyToShow wants LOADED state and, for a rewarded
        // ad, the video-loaded flag as well.
        AdZoneCorePage.send(rewarded, "vast://videodidload");
        System.out.println("hasVideoAvailable: " + rewarded.hasVideoAvailable());
        rewarded.showVideo();
        System.out.println("views over the activity: " + screen.getChildCount());
        System.out.println("ad: vast://videodidplay, vast://companiondidshow, ad://click, vast://videodidfinish, ad://reward, ad://close");
        for (String url : new String[]{"vast://videodidplay", "vast://companiondidshow", "ad://click", "vast://videodidfinish", "ad://reward", "ad://close"}) {
            AdZoneCorePage.send(rewarded, url);
        }
        System.out.println("views over the activity: " + screen.getChildCount());

        System.out.println("== Rewarded, empty adZoneID, then showVideo()");
        AdZoneCustomRewardedVideo empty = new AdZoneCustomRewardedVideo();
        empty.loadWithSdkInitialized(activity, new HashMap<String, Object>(), zone(""));
        // showVideo with no core message sent, so nothing was loaded for this instance.
        empty.showVideo();

        System.out.println("MoPubRewardedVideoManager received:");
        for (String event : MoPubRewardedVideoManager.getEvents()) {
            System.out.println("  " + event);
        }
    }

    private static Map<String, String> zone(String adZoneID) {
        Map<String, String> serverExtras = new HashMap<>();
        serverExtras.put(AdZoneUtility.ADZONE_ID, adZoneID);
        return serverExtras;
    }

    private static CustomEventInterstitial.CustomEventInterstitialListener printer() {
        return new CustomEventInterstitial.CustomEventInterstitialListener() {
            public void onInterstitialLoaded() { System.out.println("MoPub heard onInterstitialLoaded"); }
            public void onInterstitialFailed(MoPubErrorCode errorCode) { System.out.println("MoPub heard onInterstitialFailed(" + errorCode + ")"); }
            public void onInterstitialShown() { System.out.println("MoPub heard onInterstitialShown"); }
            public void onInterstitialClicked() { System.out.println("MoPub heard onInterstitialClicked"); }
            public void onInterstitialDismissed() { System.out.println("MoPub heard onInterstitialDismissed"); }
        };
    }
}
