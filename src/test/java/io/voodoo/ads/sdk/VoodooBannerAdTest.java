/*
 * Tests banner ads against a local VoodooAdServer that serves a single campaign, b1, with click
 * and error tracking URLs. The load helper requests an ad and polls with
 * VoodooAdsRequestTest.waitFor until the manager holds one. Tests then inspect the rendered
 * BannerAdView, the activities started by simulated touches, the state after an asset error, and
 * the tracking hits the server received.
 */
package io.voodoo.ads.sdk;

import static io.voodoo.ads.sdk.VoodooAdsRequestTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.MotionEvent;
import android.view.ViewGroup;

import io.voodoo.ads.sdk.service.controller.SdkController;
import io.voodoo.ads.sdk.service.manager.AdManager;
import io.voodoo.ads.sdk.ui.views.BannerAdView;
import io.voodoo.ads.server.VoodooAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoodooBannerAdTest {

    static final String CAMPAIGNS = """
        [{"type": "banner", "zone": "b1", "click_url": "/click/b1",
          "assets": {"image": "/assets/banner.png"}, "scenes": {"main": {"slots": [{"kind": "image"}]}},
          "tracking": {"AD_CLICK": "/track/click", "AD_ERROR": "/track/error"}}]
        """;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private VoodooAdServer server;

    @Before
    public void setUp() throws Exception {
        File campaigns = folder.newFile("campaigns.json");
        Files.writeString(campaigns.toPath(), CAMPAIGNS);
        // This relative path resolves against the working directory, and the copied image is
        // served to the campaign as banner.png.
        Files.copy(new File("examples/io/voodoo/ads/sdk/campaigns/image.png").toPath(), new File(folder.getRoot(), "banner.png").toPath());
        server = new VoodooAdServer(campaigns);
        SdkController.setServerUrl(server.url());
        VoodooAds.initialize(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void requestedBannerGivesItsRenderedView() throws InterruptedException {
        AdManager banner = (AdManager) VoodooAds.getBannerAdInstance(context, null, "b1");
        // Unlike interstitials, each banner call returns a new manager, and a manager has no view
        // before it loads.
        assertNotSame(banner, VoodooAds.getBannerAdInstance(context, null, "b1"));
        assertNull(banner.getBannerView());

        load(banner);

        BannerAdView view = (BannerAdView) banner.getBannerView();
        assertEquals(1, view.getChildCount());
        assertTrue(banner.isAdAvailable());
    }

    @Test
    public void clickIsTrackedOnceButOpensTheUrlEachTime() throws InterruptedException {
        AdManager banner = load((AdManager) VoodooAds.getBannerAdInstance(context, null, "b1"));
        ViewGroup view = (ViewGroup) banner.getBannerView();

        for (int i = 0; i < 2; i++) {
            // An ACTION_UP on the creative counts as a click, and each click starts an activity on
            // the click URL resolved against the server.
            view.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            assertEquals(server.url() + "/click/b1", shadowOf(context).getNextStartedActivity().getDataString());
        }
        // The condition is always false, so this waits all 250 rounds, which gives any second
        // tracking hit time to arrive before the check that only one exists.
        waitFor(() -> false);

        assertTrue(banner.isClicked());
        assertEquals(List.of("/track/click"), server.trackingHits());
    }

    @Test
    public void assetErrorMarksTheManagerAndIsTracked() throws InterruptedException {
        AdManager banner = load((AdManager) VoodooAds.getBannerAdInstance(context, null, "b1"));

        // The creative reports that its asset failed.
        ((BannerAdView) banner.getBannerView()).onAssetError(banner.getAssetController().getSlot());
        waitFor(() -> !server.trackingHits().isEmpty());

        // The asset error sets hasError, makes the ad unavailable and hits the campaign's AD_ERROR
        // URL.
        assertTrue(banner.getHasError());
        assertFalse(banner.isAdAvailable());
        assertEquals(List.of("/track/error"), server.trackingHits());
    }

    private static AdManager load(AdManager banner) throws InterruptedException {
        banner.requestAd();
        // The load is done once the manager holds an ad; if the load fails, getAd stays null and
        // waitFor simply times out.
        waitFor(() -> banner.getAd() != null);
        return banner;
    }
}
