/*
 * Runs the VoodooAds app flow in one Robolectric test against a local VoodooAdServer built from a
 * campaigns file, whose URL reaches SdkController before any SDK call. A request made before
 * initialize comes first. Then an interstitial is requested, awaited with waitFor, shown through
 * FullScreenAdActivity and closed; then come a rewarded request for zone no_such_zone and a
 * banner. Every callback prints through a PrintingCallback tagged with its case, and the server's
 * recorded ad requests and tracking hits show what reached it. The finally block stops the server
 * even when a step throws.
 */
package io.voodoo.ads.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import io.voodoo.ads.sdk.domain.model.VARequestError;
import io.voodoo.ads.sdk.service.asset.controller.AssetController;
import io.voodoo.ads.sdk.service.controller.SdkController;
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsBannerAd;
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsCallBack;
import io.voodoo.ads.sdk.service.interfaces.VoodooAdsFullScreenAd;
import io.voodoo.ads.sdk.service.manager.AssetControllerRegistry;
import io.voodoo.ads.sdk.ui.FullScreenAdActivity;
import io.voodoo.ads.server.VoodooAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/** The app's part: initialize VoodooAds against the ad server stand-in and request ads. */
@RunWith(RobolectricTestRunner.class)
public class VoodooAdsExample {

    private final Context context = RuntimeEnvironment.getApplication();
    private VoodooAdServer server;

    @Test
    public void run() throws Exception {
        // A relative path, so the test must run from the directory that holds examples.
        server = new VoodooAdServer(new File("examples/io/voodoo/ads/sdk/campaigns/campaigns.json"));
        SdkController.setServerUrl(server.url());
        try {
            VoodooAdsFullScreenAd early = VoodooAds.getInterstitialAdInstance(context, new PrintingCallback("before initialize"), "level_end");
            early.requestAd();
            // A condition that is never true waits the full 300 ms while idling the main looper,
            // giving the early request time to report.
            waitFor(() -> false, 300);

            VoodooAds.initialize(context, true, false, "example");
            VoodooAds.setVerbose(true);
            System.out.println("initialized: " + VoodooAds.isInitialized() + " " + VoodooAds.getName() + " " + VoodooAds.getVersion());

            VoodooAdsFullScreenAd interstitial = VoodooAds.getInterstitialAdInstance(context, new PrintingCallback("interstitial level_end"), "level_end");
            interstitial.requestAd();
            // Waits up to five seconds; if the ad never becomes available, the next line prints
            // false instead of failing.
            waitFor(interstitial::isAdAvailable, 5000);
            System.out.println("interstitial " + interstitial.getId() + " available: " + interstitial.isAdAvailable());
            // The ad instance is cast to AssetControllerRegistry, so this works only when its
            // class implements that interface too.
            for (AssetController controller : ((AssetControllerRegistry) interstitial).controllers().values()) {
                System.out.println("  asset " + controller.getKind() + " " + controller.getUrl() + " -> " + controller.getFile());
            }
            showInterstitial(interstitial);

            VoodooAdsFullScreenAd rewarded = VoodooAds.getRewardedAdInstance(context, new PrintingCallback("rewarded no_such_zone"), "no_such_zone");
            rewarded.requestAd();
            // Waits the full second whatever happens, then prints availability.
            waitFor(() -> false, 1000);
            System.out.println("rewarded available: " + rewarded.isAdAvailable());

            System.out.println("ad requests received by the server: " + server.adRequests());

            banner();
        } finally {
            server.stop();
        }
    }

    /** Shows the interstitial as the app does: the screen's main scene, a click, then close (skip) and close again. */
    private void showInterstitial(VoodooAdsFullScreenAd interstitial) throws Exception {
        interstitial.showAd();
        // showAd only records a started intent under Robolectric, so the activity is built from
        // that intent here.
        Activity activity = Robolectric.buildActivity(FullScreenAdActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ViewGroup main = activity.findViewById(R.id.va__fullScreenAdMainView);
        for (int i = 0; i < main.getChildCount(); i++) {
            System.out.println("  main scene view " + main.getChildAt(i).getClass().getSimpleName());
        }
        // A lone ACTION_UP at (0, 0) on the first child of the main scene acts as the click.
        main.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        System.out.println("  click opened " + shadowOf(activity).getNextStartedActivity().getData());
        View close = activity.findViewById(R.id.va__closeButton);
        // Moves the main looper's clock three seconds ahead, so tasks due in that time run before
        // the first close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        close.performClick();
        ViewGroup end = activity.findViewById(R.id.va__fullScreenAdEndView);
        System.out.println("  close (skip): end scene view " + end.getChildAt(0).getClass().getSimpleName() + ", finishing " + activity.isFinishing());
        close.performClick();
        System.out.println("  close: finishing " + activity.isFinishing() + ", ad available " + interstitial.isAdAvailable());
        // Waits for at least four tracking hits, for up to three seconds.
        waitFor(() -> server.trackingHits().size() >= 4, 3000);
        System.out.println("  tracking hits received by the server: " + server.trackingHits());
    }

    /** A banner: its view before and after the load, then two taps on it. */
    private void banner() throws InterruptedException {
        // The server's hit list only grows, so the banner's hits are those after this index.
        int hitsBefore = server.trackingHits().size();
        VoodooAdsBannerAd banner = VoodooAds.getBannerAdInstance(context, new PrintingCallback("banner menu_bottom"), "menu_bottom");
        // Read before requestAd, to show what the instance returns with no ad loaded.
        System.out.println("banner view before load: " + banner.getBannerView());
        banner.requestAd();
        waitFor(banner::isAdAvailable, 5000);
        ViewGroup view = (ViewGroup) banner.getBannerView();
        System.out.println("banner view after load: " + view.getClass().getSimpleName() + " holding " + view.getChildAt(0).getClass().getSimpleName());
        banner.showAd();
        for (int i = 0; i < 2; i++) {
            view.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            // Each call reads a separate started intent, so a tap that starts nothing makes
            // getData throw on null.
            System.out.println("tap " + (i + 1) + " opened " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        }
        // Expects two banner hits on top of hitsBefore, e.g. 4 before gives a target of 6.
        waitFor(() -> server.trackingHits().size() >= hitsBefore + 2, 2000);
        System.out.println("tracking hits: " + server.trackingHits().subList(hitsBefore, server.trackingHits().size()));
    }

    /** Runs the main looper until the condition holds or the time is up. */
    private static void waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The tag prefixes every line, so output from different ads can be told apart.
     */
    private static class PrintingCallback implements VoodooAdsCallBack {
        private final String name;

        PrintingCallback(String name) {
            this.name = name;
        }

        @Override public void onRequestAdSuccess() { System.out.println(name + ": onRequestAdSuccess"); }
        @Override public void onRequestAdFailed(VARequestError errorCode) { System.out.println(name + ": onRequestAdFailed " + errorCode); }
        @Override public void onAdDisplayed() { System.out.println(name + ": onAdDisplayed"); }
        @Override public void onAdClicked() { System.out.println(name + ": onAdClicked"); }
        @Override public void onAdDismissed() { System.out.println(name + ": onAdDismissed"); }
    }
}
