/*
 * Drives FullScreenAdActivity under Robolectric against a local VoodooAdServer; setUp gives every
 * campaign the same click URL and tracking URLs. The show helper requests a zone, waits until the
 * ad is available and builds the activity from an intent that carries the ad id. Tests press the
 * close button, advance the main looper's clock to let close delays run out, feed player states
 * and page errors in through reflection and the WebView client, and then check scene switches,
 * close button visibility, the store modal and tracking hits.
 */
package io.voodoo.ads.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import io.voodoo.ads.sdk.R;
import io.voodoo.ads.sdk.VoodooAds;
import io.voodoo.ads.sdk.domain.model.AdType;
import io.voodoo.ads.sdk.service.controller.SdkController;
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsFullScreenAd;
import io.voodoo.ads.sdk.service.manager.AdIdFactory;
import io.voodoo.ads.sdk.ui.views.commun.BaseWebView;
import io.voodoo.ads.sdk.ui.views.commun.CloseButton;
import io.voodoo.ads.sdk.ui.views.commun.VideoPlayerView;
import io.voodoo.ads.sdk.ui.views.creative.CreativeView;
import io.voodoo.ads.sdk.ui.views.creative.ImageCreativeView;
import io.voodoo.ads.sdk.ui.views.creative.WebCreativeView;
import io.voodoo.ads.server.VoodooAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.exoplayer2.Player;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdActivityTest {

    // Zones: skip (skippable, html before image by priority), noskip, broken (a page to fail),
    // store (a store slot beside the image; the end scene enables the store with one slot only).
    static final String CAMPAIGNS = """
        [{"zone": "skip", "skippable": true, "close_delay": 2, "assets": {"image": "/assets/pic.png", "html": "/assets/page.html"},
          "scenes": {"main": {"slots": [{"kind": "image", "priority": 2}, {"kind": "html", "priority": 1}]},
                     "end": {"slots": [{"kind": "html"}]}}},
         {"zone": "video", "skippable": true, "close_delay": 30, "assets": {"video": "/assets/clip.mp4"},
          "scenes": {"main": {"slots": [{"kind": "video"}]}, "end": {"slots": [{"kind": "video"}]}}},
         {"zone": "noskip", "close_delay": 1, "assets": {"image": "/assets/pic.png"}, "scenes": {"main": {"slots": [{"kind": "image"}]}}},
         {"zone": "broken", "close_delay": 30, "assets": {"html": "/assets/page.html"}, "scenes": {"main": {"slots": [{"kind": "html"}]}}},
         {"zone": "store", "skippable": true, "close_delay": 2, "assets": {"image": "/assets/pic.png", "store": "/assets/page.html", "html": "/assets/page.html"},
          "scenes": {"main": {"store_enabled": true, "slots": [{"kind": "image"}, {"kind": "store"}]},
                     "end": {"store_enabled": true, "slots": [{"kind": "html"}]}}}]
        """;
    /**
     * setUp inserts this into every campaign, so each one tracks transition, close, click and
     * error at its own path, and clicks open /click.
     */
    static final String TRACKING = "\"click_url\": \"/click\", \"tracking\": {\"AD_TRANSITION\": \"/t/transition\","
            + " \"AD_CLOSE\": \"/t/close\", \"AD_CLICK\": \"/t/click\", \"AD_ERROR\": \"/t/error\"}, \"type\": \"interstitial\", \"id\": \"c\",";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    private VoodooAdServer server;

    @Before
    public void setUp() throws Exception {
        File campaigns = folder.newFile("campaigns.json");
        // Every campaign object begins with {"zone", so this replace puts TRACKING at the front of
        // all five.
        Files.writeString(campaigns.toPath(), CAMPAIGNS.replace("{\"zone\"", "{" + TRACKING + " \"zone\""));
        // A PNG drawable from the module's resources provides the image bytes for pic.png.
        Files.copy(Paths.get("src/main/res/drawable/va__ic_close.png"), new File(folder.getRoot(), "pic.png").toPath());
        Files.write(new File(folder.getRoot(), "clip.mp4").toPath(), new byte[] {0, 0, 0, 8});
        Files.writeString(new File(folder.getRoot(), "page.html").toPath(), "<html><body>ad</body></html>");
        server = new VoodooAdServer(campaigns);
        SdkController.setServerUrl(server.url());
        VoodooAds.initialize(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void skippableAdMovesToTheEndSceneThenCloses() throws Exception {
        VoodooAdsFullScreenAd ad = request("skip");
        ad.showAd();
        // showAd starts the activity through the application, so the test takes that started
        // intent and builds the activity from it itself.
        Activity activity = Robolectric.buildActivity(FullScreenAdActivity.class,
                shadowOf(context).getNextStartedActivity()).setup().get();
        ViewGroup main = activity.findViewById(R.id.va__fullScreenAdMainView);
        View close = activity.findViewById(R.id.va__closeButton);

        // Both main slots get a creative, the web one first with a layout weight of 0.56.
        assertEquals(2, main.getChildCount());
        assertTrue(main.getChildAt(0) instanceof WebCreativeView);
        assertTrue(main.getChildAt(1) instanceof ImageCreativeView);
        assertEquals(.56f, ((LinearLayout.LayoutParams) main.getChildAt(0).getLayoutParams()).weight, 0f);
        // Before the 2 s close delay has passed, the press does nothing and the first scene stays
        // displayed.
        close.performClick();
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.va__fullScreenAdView)).getDisplayedChild());

        // Advancing the clock by 2 s ends the close delay and shows the close picture.
        idle(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.va__closePicture).getVisibility());
        // For a skippable campaign with an end scene, close switches the flipper to the end scene
        // and empties the main container.
        close.performClick();
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.va__fullScreenAdView)).getDisplayedChild());
        assertEquals(0, main.getChildCount());
        assertTrue(((ViewGroup) activity.findViewById(R.id.va__fullScreenAdEndView)).getChildAt(0) instanceof WebCreativeView);
        assertFalse(activity.isFinishing());

        // On the end scene, close finishes the activity and the ad is no longer available; one
        // transition hit and one close hit follow.
        close.performClick();
        assertTrue(activity.isFinishing());
        assertFalse(ad.isAdAvailable());
        // Tracking hits are sent on a thread pool, so they may arrive in either order.
        assertEquals(List.of("/t/close", "/t/transition"), hits(2).stream().sorted().toList());
    }

    @Test
    public void videoEndActsLikeAClosePress() throws Exception {
        Activity activity = show("video");
        // Ending playback on the main scene switches to the end scene, as a close press would.
        playbackState(player(activity, R.id.va__fullScreenAdMainView), Player.STATE_ENDED);

        // The clip's bytes are no video, so the player may also report an error: that only reveals the close button.
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.va__fullScreenAdView)).getDisplayedChild());
        // On the end scene it closes the ad.
        playbackState(player(activity, R.id.va__fullScreenAdEndView), Player.STATE_ENDED);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skippingAPlayingVideoStopsItsPolling() throws Exception {
        Activity activity = show("video");
        // The clip's bytes are no video: the error reveals the close button and ends any polling.
        assertEquals(List.of("/t/error"), hits(1));
        View player = player(activity, R.id.va__fullScreenAdMainView);
        // Forcing the READY state starts polling the player through its handler.
        playbackState(player, Player.STATE_READY);
        Handler handler = (Handler) field(player, "handler");
        assertTrue(handler.hasCallbacks((Runnable) field(player, "pollRunnable")));

        // The close button can be pressed because of the earlier error; pressing it switches to
        // the end scene and removes the pending poll.
        activity.findViewById(R.id.va__closeButton).performClick();
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.va__fullScreenAdView)).getDisplayedChild());
        assertFalse(handler.hasCallbacks((Runnable) field(player, "pollRunnable")));
    }

    @Test
    public void nonSkippableAdClosesAtOnce() throws Exception {
        Activity activity = show("noskip");
        // Once the 1 s close delay is over, close on a campaign with no end scene finishes at once
        // and tracks a close but no transition.
        idle(Duration.ofSeconds(1));
        activity.findViewById(R.id.va__closeButton).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(List.of("/t/close"), hits(1));
    }

    @Test
    public void clickIsTrackedOnceButOpensTheUrlEachTime() throws Exception {
        Activity activity = show("noskip");
        View creative = ((ViewGroup) activity.findViewById(R.id.va__fullScreenAdMainView)).getChildAt(0);
        for (int i = 0; i < 2; i++) {
            // Each touch opens the click URL, but only one click hit is tracked.
            creative.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(server.url() + "/click", opened.getDataString());
        }

        assertEquals(List.of("/t/click"), hits(1));
    }

    @Test
    public void assetErrorRevealsTheCloseButton() throws Exception {
        Activity activity = show("broken");
        // With a 30 s close delay, the close picture starts hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.va__closePicture).getVisibility());
        fail(((ViewGroup) activity.findViewById(R.id.va__fullScreenAdMainView)).getChildAt(0));

        // The page error shows the close picture at once and hides the countdown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.va__closePicture).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.va__closeTimer).getVisibility());
        assertEquals(List.of("/t/error"), hits(1));
    }

    @Test
    public void storeModalShowsOnlyWhenItsRuleHolds() throws Exception {
        Activity activity = show("store");
        View modal = activity.findViewById(R.id.va__modalAdView);
        ViewGroup sheet = activity.findViewById(R.id.va_modal_view_ad_container);

        // The store modal starts visible, with the store page as its first creative.
        assertEquals(View.VISIBLE, modal.getVisibility());
        assertTrue(sheet.getChildAt(0) instanceof WebCreativeView);
        // The store page failing hides the modal.
        fail(sheet.getChildAt(0));
        assertEquals(View.INVISIBLE, modal.getVisibility());

        // The end scene enables the store but has a single slot.
        idle(Duration.ofSeconds(2));
        // After the close delay, close moves to the end scene, where the modal stays invisible and
        // the sheet still holds one creative.
        activity.findViewById(R.id.va__closeButton).performClick();
        idle(Duration.ZERO);
        assertEquals(View.INVISIBLE, modal.getVisibility());
        assertEquals(1, sheet.getChildCount());
    }

    @Test
    public void expandedStoreHoldsTheAdUntilCollapsed() throws Exception {
        Activity activity = show("store");
        View expand = activity.findViewById(R.id.va_modal_expand_button);
        View closePicture = activity.findViewById(R.id.va__closePicture);
        // Expanding the store keeps the close picture hidden past the 2 s delay; after the store
        // collapses, the delay can run out.
        expand.performClick();
        idle(Duration.ofSeconds(3));
        assertEquals(View.GONE, closePicture.getVisibility());

        expand.performClick();
        idle(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, closePicture.getVisibility());
    }

    @Test
    public void closeTimerResumesFromTheRemainingTimeAfterCancel() {
        List<String> events = new ArrayList<>();
        // A 5000 ms timer ticking every 100 ms that records the seconds reported by each tick and
        // its finish.
        CloseButton.CloseTimer timer = new CloseButton.CloseTimer(5000, 100) {
            @Override public void onFinish() { events.add("finish"); }
            @Override public void onTick(int seconds) { events.add(String.valueOf(seconds)); }
        };
        timer.start();
        idle(Duration.ofMillis(2950));
        // It is cancelled at 2950 ms; the last tick read 3, and no finish follows even 10 s later.
        timer.cancel();
        idle(Duration.ofSeconds(10));
        assertFalse(events.contains("finish"));
        assertEquals("3", events.get(events.size() - 1));

        // Restarting resumes from the roughly 2050 ms left, not from 5000: there is no finish at
        // 1900 ms and there is one by 2200 ms.
        timer.start();
        idle(Duration.ofMillis(1900));
        assertFalse(events.contains("finish"));
        idle(Duration.ofMillis(300));
        assertTrue(events.contains("finish"));
    }

    @Test
    public void unknownManagerIdFinishes() {
        // No manager has this id, so the activity finishes during create.
        Activity activity = Robolectric.buildActivity(FullScreenAdActivity.class,
                FullScreenAdActivity.Companion.createIntent(context, "no such id")).create().get();

        assertTrue(activity.isFinishing());
    }

    /**
     * Takes the scene container, then its first creative, then that creative's first child, which
     * is the player view.
     */
    private static View player(Activity activity, int scene) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(scene)).getChildAt(0)).getChildAt(0);
    }

    /**
     * Calls the private handlePlaybackState as the player would on a state change, then runs
     * whatever work this posted to the main looper.
     */
    private static void playbackState(View player, int state) throws Exception {
        Method handle = VideoPlayerView.class.getDeclaredMethod("handlePlaybackState", int.class);
        handle.setAccessible(true);
        handle.invoke(player, state);
        idle(Duration.ZERO);
    }

    /**
     * Looks only at fields declared by the object's own runtime class, not at inherited ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Reports a load error to the page's WebViewClient, as a failed load would, so that the
     * creative signals an asset error.
     */
    private static void fail(View webCreative) {
        BaseWebView page = ((WebCreativeView) webCreative).getWebView();
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "failed", "http://127.0.0.1/");
    }

    private Activity show(String zone) throws Exception {
        return Robolectric.buildActivity(FullScreenAdActivity.class,
                FullScreenAdActivity.Companion.createIntent(context, request(zone).getId())).setup().get();
    }

    /**
     * The instance is invalidated first so that the request starts fresh; no callback is set, so
     * availability is polled instead.
     */
    private VoodooAdsFullScreenAd request(String zone) throws InterruptedException {
        VoodooAds.invalidateAdInstance(AdIdFactory.createId(AdType.INTERSTITIAL, zone));
        VoodooAdsFullScreenAd ad = VoodooAds.getInterstitialAdInstance(context, null, zone);
        ad.requestAd();
        waitFor(ad::isAdAvailable);
        idle(Duration.ZERO);
        return ad;
    }

    /** The tracking hits, once the expected count has arrived. */
    private List<String> hits(int count) throws InterruptedException {
        waitFor(() -> server.trackingHits().size() >= count);
        return server.trackingHits();
    }

    /**
     * Advances the main looper's clock by the given duration and runs the tasks that come due,
     * which is how close delays and timers pass in these tests.
     */
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Works like VoodooAdsRequestTest.waitFor: up to 250 sleeps of 20 ms, idling the main looper
     * after each, returning quietly on timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
