/*
 * Runs MoPub's side of the AdZone banner custom event in one Robolectric test. Each load takes its
 * local extras from size, its server extras from zone, and a printer listener that writes every
 * MoPub callback to standard output. Core-page and ad messages go in through AdZoneCorePage.send
 * on the same instance, so they follow its loadBanner. The three scenarios use separate banner
 * instances and share only the activity and the personal-information manager.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.common.MoPub;
import com.renriria.sdk.AdZoneCorePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * As MoPub: loads the AdZone banner custom event at 320x50, does the AdZone core page's part
 * (fm://loadadsuccess, then the ad's ad:// messages), prints MoPub's events and whether the view holds
 * the ad; then an unsupported size and a core failure.
 */
@RunWith(RobolectricTestRunner.class)
public class MoPubAdZoneBannerExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set once, before any load, so every scenario below runs under the same MoPub
        // personal-information manager.
        MoPub.setPersonalInformationManager(new MoPub.PersonalInfoManager(false, true));

        System.out.println("== Banner 320x50, adZoneID zone-banner");
        AdZoneCustomBanner banner = new AdZoneCustomBanner();
        banner.loadBanner(activity, printer(), size(320, 50), zone("zone-banner"));
        System.out.println("core page: fm://loadadsuccess");
        AdZoneCorePage.send(banner, "fm://loadadsuccess");
        System.out.println("ad: ad://click, ad://expand, ad://collapse");
        AdZoneCorePage.send(banner, "ad://click");
        AdZoneCorePage.send(banner, "ad://expand");
        AdZoneCorePage.send(banner, "ad://collapse");
        // The parent is read before onInvalidate, while the ad's WebView is still inside it, so
        // the count printed afterwards shows what invalidation left there.
        ViewGroup view = (ViewGroup) AdZoneCorePage.webViewOf(banner).getParent();
        System.out.println("MoPub: onInvalidate()");
        banner.onInvalidate();
        System.out.println("the view holds " + view.getChildCount() + " child view(s)");

        System.out.println("== Banner 300x50 (unsupported size)");
        // Only the size differs from the first scenario, and no core message follows, so any
        // output here comes from loadBanner alone.
        new AdZoneCustomBanner().loadBanner(activity, printer(), size(300, 50), zone("zone-banner"));

        System.out.println("== Banner 320x50, core failure fm://loadadfailure?error=E_30600");
        AdZoneCustomBanner failing = new AdZoneCustomBanner();
        failing.loadBanner(activity, printer(), size(320, 50), zone("zone-banner"));
        AdZoneCorePage.send(failing, "fm://loadadfailure?error=E_30600");
    }

    private static Map<String, Object> size(int width, int height) {
        Map<String, Object> localExtras = new HashMap<>();
        // Width and height go in as Integer values under MoPub's size keys, e.g. 320 and 50 in the
        // first scenario.
        localExtras.put("com_mopub_ad_width", width);
        localExtras.put("com_mopub_ad_height", height);
        return localExtras;
    }

    private static Map<String, String> zone(String adZoneID) {
        Map<String, String> serverExtras = new HashMap<>();
        serverExtras.put(AdZoneUtility.ADZONE_ID, adZoneID);
        return serverExtras;
    }

    private static CustomEventBanner.CustomEventBannerListener printer() {
        return new CustomEventBanner.CustomEventBannerListener() {
            public void onBannerLoaded(View bannerView) {
                // Casts the view to ViewGroup and reads child 0, so a non-group view or an empty
                // one would throw here.
                System.out.println("MoPub heard onBannerLoaded(" + bannerView.getClass().getSimpleName() + " holding "
                        + ((ViewGroup) bannerView).getChildCount() + " child view(s): " + ((ViewGroup) bannerView).getChildAt(0).getClass().getSimpleName() + ")");
            }
            public void onBannerFailed(MoPubErrorCode errorCode) { System.out.println("MoPub heard onBannerFailed(" + errorCode + ")"); }
            public void onBannerClicked() { System.out.println("MoPub heard onBannerClicked"); }
            public void onBannerExpanded() { System.out.println("MoPub heard onBannerExpanded"); }
            public void onBannerCollapsed() { System.out.println("MoPub heard onBannerCollapsed"); }
        };
    }
}
