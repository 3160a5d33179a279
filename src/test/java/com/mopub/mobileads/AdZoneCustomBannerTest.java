/*
 * Tests the banner custom event under Robolectric by playing the ad page's part. Each test loads a
 * banner with local extras that carry a width and height and server extras that carry a zone id.
 * It then sends page URLs through AdZoneCorePage.send, so that the WebView client installed by the
 * banner reacts to them. Every listener call is recorded in heard, and views passed to
 * onBannerLoaded go into loaded. The assertions check both the order of callbacks and the
 * resulting view tree.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.MoPub;
import com.renriria.sdk.AdZoneCorePage;
import com.renriria.sdk.AdZoneExpandableType;
import com.renriria.sdk.AdZoneView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdZoneCustomBannerTest {
    /**
     * One entry per listener call, in call order. Failures carry their error code, e.g.
     * "onBannerFailed(SERVER_ERROR)". JUnit builds a new test instance per method, so the list
     * starts empty in each test.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Views handed to onBannerLoaded, kept so the test can inspect the container the banner built.
     */
    private final List<View> loaded = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Installs a consent manager before each load, so the adapter reads a known state rather
        // than one left by an earlier test.
        MoPub.setPersonalInformationManager(new MoPub.PersonalInfoManager(false, true));
    }

    @Test
    public void bannerLoadsIntoItsViewAndForwardsTheAdsEvents() throws Exception {
        AdZoneCustomBanner banner = new AdZoneCustomBanner();
        // Loading only starts the ad page. Nothing reaches the listener until the page reports
        // back, so loaded stays empty here.
        banner.loadBanner(activity, listener(), size(320, 50), zone());
        assertTrue(loaded.isEmpty());
        // The page's load-success message is what makes the banner call onBannerLoaded with its
        // view.
        AdZoneCorePage.send(banner, "fm://loadadsuccess");
        assertEquals(1, loaded.size());
        ViewGroup view = (ViewGroup) loaded.get(0);
        assertTrue(view instanceof AdZoneView);
        // webViewOf finds the ad's WebView through the banner's fields. It must be the first child
        // of the AdZoneView that was handed to the listener.
        assertSame(AdZoneCorePage.webViewOf(banner), view.getChildAt(0));
        for (String url : new String[]{"ad://click", "ad://expand", "ad://collapse"}) {
            AdZoneCorePage.send(banner, url);
        }
        assertEquals(Arrays.asList("onBannerLoaded", "onBannerClicked", "onBannerExpanded", "onBannerCollapsed"), heard);
        // Expanding and collapsing leave the WebView inside the same container.
        assertEquals(1, view.getChildCount());
        // Invalidation detaches the WebView from its container, which leaves zero children.
        banner.onInvalidate();
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void coreFailureReachesMoPubWithItsMappedCode() throws Exception {
        AdZoneCustomBanner banner = new AdZoneCustomBanner();
        banner.loadBanner(activity, listener(), size(300, 250), zone());
        // The error query parameter names an AdZoneError. E_30403 must reach the listener as
        // SERVER_ERROR, the same mapping that getMoPubError is tested for in the other test class.
        AdZoneCorePage.send(banner, "fm://loadadfailure?error=E_30403");
        // A singleton list proves that no onBannerLoaded came before the failure.
        assertEquals(Collections.singletonList("onBannerFailed(SERVER_ERROR)"), heard);
    }

    @Test
    public void sizesAreCheckedAndMapped() {
        AdZoneCustomBanner banner = new AdZoneCustomBanner();
        // The width is a String while the height is an Integer. Validation needs both to be
        // Integers, so one wrong type is enough to reject the map.
        Map<String, Object> notInteger = new HashMap<>();
        notInteger.put("com_mopub_ad_width", "320");
        notInteger.put("com_mopub_ad_height", 50);
        // Only a map holding both size keys as Integers passes. A map of the wrong type, an empty
        // map and null are each rejected.
        assertTrue(banner.validateLocalExtras(size(320, 50)));
        assertFalse(banner.validateLocalExtras(notInteger));
        assertFalse(banner.validateLocalExtras(new HashMap<String, Object>()));
        assertFalse(banner.validateLocalExtras(null));
        // Sizes map by exact width and height pairs. The swapped pair 50x320 gives null, so
        // orientation matters.
        assertEquals(AdZoneExpandableType.BANNER, AdZoneExpandableType.expandableFromSize(320, 50));
        assertEquals(AdZoneExpandableType.MEDIUM_RECTANGLE, AdZoneExpandableType.expandableFromSize(300, 250));
        assertEquals(AdZoneExpandableType.LEADERBOARD, AdZoneExpandableType.expandableFromSize(728, 90));
        assertNull(AdZoneExpandableType.expandableFromSize(50, 320));
        // Neither load needs a page message. Invalid extras and the unsupported 300x50 size each
        // fail at once with ADAPTER_CONFIGURATION_ERROR, giving two identical entries.
        banner.loadBanner(activity, listener(), notInteger, zone());
        banner.loadBanner(activity, listener(), size(300, 50), zone());
        assertEquals(Arrays.asList("onBannerFailed(ADAPTER_CONFIGURATION_ERROR)", "onBannerFailed(ADAPTER_CONFIGURATION_ERROR)"), heard);
    }

    /**
     * Builds local extras under the size keys that validateLocalExtras reads.
     */
    private static Map<String, Object> size(int width, int height) {
        Map<String, Object> localExtras = new HashMap<>();
        localExtras.put("com_mopub_ad_width", width);
        localExtras.put("com_mopub_ad_height", height);
        return localExtras;
    }

    /**
     * Builds server extras that carry only the zone id.
     */
    private static Map<String, String> zone() {
        Map<String, String> serverExtras = new HashMap<>();
        serverExtras.put(AdZoneUtility.ADZONE_ID, "zone");
        return serverExtras;
    }

    /**
     * The anonymous listener turns each callback into a string in heard, so one list assertion
     * checks both which calls happened and their order.
     */
    private CustomEventBanner.CustomEventBannerListener listener() {
        return new CustomEventBanner.CustomEventBannerListener() {
            public void onBannerLoaded(View bannerView) { heard.add("onBannerLoaded"); loaded.add(bannerView); }
            public void onBannerFailed(MoPubErrorCode errorCode) { heard.add("onBannerFailed(" + errorCode + ")"); }
            public void onBannerClicked() { heard.add("onBannerClicked"); }
            public void onBannerExpanded() { heard.add("onBannerExpanded"); }
            public void onBannerCollapsed() { heard.add("onBannerCollapsed"); }
        };
    }
}
