/*
 * Runs interstitial ad requests end to end against a local VoodooAdServer built from a campaigns
 * file written into a temporary folder. Each test points SdkController at that server and
 * initializes VoodooAds. Requests go through the request helper, which records each callback
 * outcome as a string in events and pumps the main looper until one arrives. The tests then
 * compare these events, the cached asset, and the ad requests and tracking hits the server
 * recorded.
 */
package io.voodoo.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import io.voodoo.ads.sdk.domain.model.Ad;
import io.voodoo.ads.sdk.domain.model.AdType;
import io.voodoo.ads.sdk.domain.model.VARequestError;
import io.voodoo.ads.sdk.service.asset.controller.AssetController;
import io.voodoo.ads.sdk.service.controller.SdkController;
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsCallBack;
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsFullScreenAd;
import io.voodoo.ads.sdk.service.manager.AdIdFactory;
import io.voodoo.ads.sdk.service.manager.AssetControllerRegistry;
import io.voodoo.ads.sdk.service.tracking.EventTracker;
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
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VoodooAdsRequestTest {

    /**
     * z1 is complete, broken has only a type and a zone, and lost refers to an image that no test
     * writes into the folder.
     */
    static final String CAMPAIGNS = """
        [{"type": "interstitial", "zone": "z1", "click_url": "/click", "close_delay": 2,
          "assets": {"image": "/assets/pic.png"},
          "scenes": {"main": {"slots": [{"kind": "image"}]}},
          "tracking": {"AD_CLICK": "/track/click?c=c1"}},
         {"type": "interstitial", "zone": "broken"},
         {"type": "interstitial", "zone": "lost", "click_url": "/click",
          "assets": {"image": "/assets/missing.png"}, "scenes": {"main": {"slots": []}}}]
        """;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private VoodooAdServer server;

    @Before
    public void setUp() throws Exception {
        File campaigns = folder.newFile("campaigns.json");
        Files.writeString(campaigns.toPath(), CAMPAIGNS);
        // These three bytes are what the success test reads back from the cached copy of z1's
        // image.
        Files.write(new File(folder.getRoot(), "pic.png").toPath(), new byte[] {1, 2, 3});
        server = new VoodooAdServer(campaigns);
        SdkController.setServerUrl(server.url());
        VoodooAds.initialize(context, false, true, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void requestAdPreparesTheAssetAndSucceeds() throws Exception {
        VoodooAdsFullScreenAd ad = request("z1");

        assertEquals(List.of("success"), events);
        assertTrue(ad.isAdAvailable());
        // The image controller is looked up by the key of the image asset kind in the registry
        // that the ad exposes.
        AssetController image = ((AssetControllerRegistry) ad).controllers().get(Ad.Scene.AssetKind.IMAGE.key());
        assertEquals(3, Files.readAllBytes(image.getFile().toPath()).length);
        // The downloaded asset lies under the application's cache directory.
        assertTrue(image.getFile().getPath().startsWith(context.getCacheDir().getPath()));
        // The ad request carries the type, the zone and consent values as query parameters.
        assertTrue(server.adRequests().get(0).contains("type=interstitial&zone=z1&gdpr=0&consent=1"));
    }

    @Test
    public void failedRequestsTellTheirError() throws Exception {
        // no_fill has no campaign, so the ad stays unavailable and the callback reports VA_NO_ADS.
        assertTrue(!request("no_fill").isAdAvailable());
        request("broken");
        request("lost");
        // Once the campaigns file is deleted, even z1 fails, which gives the fourth event.
        new File(folder.getRoot(), "campaigns.json").delete();
        request("z1");

        assertEquals(List.of("failed VA_NO_ADS", "failed VA_REQUEST_ERROR", "failed VA_REQUEST_ERROR",
                "failed VA_REQUEST_ERROR"), events);
    }

    @Test
    public void requestBeforeInitializeFails() throws Exception {
        // Clears the static initialized flag, so requestAd behaves as if initialize had never been
        // called; it fails without sending any request to the server.
        Field initialized = SdkController.class.getDeclaredField("isInitialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);

        request("z1");

        assertEquals(List.of("failed VA_SDK_UNINITIALIZED"), events);
        assertTrue(server.adRequests().isEmpty());
    }

    @Test
    public void sameTypeAndZoneShareOneInstanceUntilInvalidated() {
        VoodooAdsFullScreenAd first = VoodooAds.getInterstitialAdInstance(context, null, "shared");

        // Interstitials for one zone share an instance, a rewarded ad for the same zone gets its
        // own, and invalidating by id makes the next call build a new instance.
        assertSame(first, VoodooAds.getInterstitialAdInstance(context, null, "shared"));
        assertNotSame(first, VoodooAds.getRewardedAdInstance(context, null, "shared"));
        VoodooAds.invalidateAdInstance(first.getId());
        assertNotSame(first, VoodooAds.getInterstitialAdInstance(context, null, "shared"));
    }

    @Test
    public void trackedEventHitsTheCampaignTrackingUrl() throws Exception {
        AssetControllerRegistry ad = (AssetControllerRegistry) request("z1");

        EventTracker.instance().track(context, Ad.AdEventType.AD_CLICK, ad.campaign(), ad, "test");
        // The hit arrives asynchronously, so the test polls until the server has recorded it.
        waitFor(() -> !server.trackingHits().isEmpty());

        assertEquals(List.of("/track/click?c=c1"), server.trackingHits());
    }

    private VoodooAdsFullScreenAd request(String zone) throws InterruptedException {
        // Instances outlive a test's application, so each test builds its own.
        VoodooAds.invalidateAdInstance(AdIdFactory.createId(AdType.INTERSTITIAL, zone));
        VoodooAdsFullScreenAd ad = VoodooAds.getInterstitialAdInstance(context, new VoodooAdsCallBack() {
            @Override public void onRequestAdSuccess() { events.add("success"); }
            @Override public void onRequestAdFailed(VARequestError errorCode) { events.add("failed " + errorCode); }
            @Override public void onAdDisplayed() { }
            @Override public void onAdClicked() { }
            @Override public void onAdDismissed() { }
        }, zone);
        // Counting the events before requestAd lets waitFor stop at this request's outcome and not
        // at an earlier one.
        int before = events.size();
        ad.requestAd();
        waitFor(() -> events.size() > before);
        return ad;
    }

    /**
     * Tries up to 250 times, sleeping 20 ms each time (about five seconds in all), and idles the
     * main looper after each sleep so that callbacks posted to it run. On timeout it returns
     * quietly, and the caller's next assertion reports the failure.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
