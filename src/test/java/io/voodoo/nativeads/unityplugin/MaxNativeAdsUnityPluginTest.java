/*
 * Tests MaxNativeAdsUnityPlugin, a static bridge that loads a native ad for one ad unit, shows it
 * as a view in the current activity's content and reports each step to a Unity callback as a JSON
 * string. setUp clears the plugin's static manager and installs a fresh activity as
 * UnityPlayer.currentActivity, so each test starts with the plugin uninitialized. register
 * supplies the ad that MaxNativeAdSource returns for a unit. Tests then call initialize, loadAd,
 * showAd and hideAd and read the recorded JSON events and the views added to the content.
 */
package io.voodoo.nativeads.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxNativeAdSource;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.unity3d.player.UnityPlayer;

import io.voodoo.ads.sdk.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MaxNativeAdsUnityPluginTest {

    private final List<JSONObject> events = new ArrayList<>();
    /**
     * Parses every event as JSON, so a malformed string fails the test and puts the raw text in
     * the message.
     */
    private final MaxNativeAdsUnityCallback callback = json -> {
        try {
            events.add(new JSONObject(json));
        } catch (Exception e) {
            throw new AssertionError(json, e);
        }
    };
    private ViewGroup content;

    @Before
    public void setUp() throws Exception {
        final Field manager = MaxNativeAdsUnityPlugin.class.getDeclaredField("unityManager");
        manager.setAccessible(true);
        // Setting the static field to null undoes the previous test's initialize; a later
        // initialize is ignored while one is in place.
        manager.set(null, null);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shown ad views end up in this activity's content view, which the tests inspect.
        UnityPlayer.currentActivity = activity;
        content = activity.findViewById(android.R.id.content);
    }

    private static void register(final String unit, final double revenue) {
        // Registers one ad for the unit; its texts reappear in the shown view and its network,
        // creative, revenue and waterfall reappear in the loaded event.
        MaxNativeAdSource.register(new MaxAd(unit, "Net", "net-placement", "creative-1", "menu", revenue, "exact",
                new MaxAdWaterfallInfo("Main", "Control"), new MaxNativeAd("Title", "Maker", "Body", "Play")));
    }

    private JSONObject lastEvent() {
        return events.get(events.size() - 1);
    }

    @Test
    public void loadSendsLoadedAndRevenueEventsWithTheAdAndWaterfall() throws Exception {
        register("unit-load", 0.5);
        MaxNativeAdsUnityPlugin.initialize("unit-load", callback);
        MaxNativeAdsUnityPlugin.setCustomData("{\"level\":2}");
        MaxNativeAdsUnityPlugin.loadAd();

        // A load sends two events, loaded and then revenue paid, and the loaded event carries the
        // unit, network, creative, revenue and waterfall name.
        assertEquals(2, events.size());
        final JSONObject loaded = events.get(0);
        assertEquals("onNativeAdLoaded", loaded.getString("name"));
        assertEquals("unit-load", loaded.getString("adUnitId"));
        assertEquals("Net", loaded.getString("networkName"));
        assertEquals("creative-1", loaded.getString("creativeId"));
        assertEquals(0.5, loaded.getDouble("revenue"), 0);
        assertEquals("Main", loaded.getJSONObject("waterfallInfo").getString("name"));
        assertEquals("onNativeAdRevenuePaid", events.get(1).getString("name"));
        assertTrue(MaxNativeAdsUnityPlugin.isAdReadyToShow());
        // Custom data set before loading reaches the source for this unit.
        assertEquals("{\"level\":2}", MaxNativeAdSource.getLastCustomData("unit-load"));
    }

    @Test
    public void failedLoadSendsErrorAndShowWithoutAdFails() throws Exception {
        // Nothing is registered for unit-empty, so the load fails with NO_FILL and the failure
        // event has no waterfall info.
        MaxNativeAdsUnityPlugin.initialize("unit-empty", callback);
        MaxNativeAdsUnityPlugin.loadAd();

        final JSONObject failed = lastEvent();
        assertEquals("onNativeAdLoadFailed", failed.getString("name"));
        assertEquals(MaxNativeAdSource.NO_FILL, failed.getInt("errorCode"));
        assertTrue(failed.getString("errorMessage").contains("unit-empty"));
        assertFalse(failed.has("waterfallInfo"));
        assertFalse(MaxNativeAdsUnityPlugin.isAdReadyToShow());

        // Showing with no loaded ad reports a show failure and adds no view.
        MaxNativeAdsUnityPlugin.showAd("small", 0, 0, 100, 50);
        assertEquals("onNativeAdShowFailed", lastEvent().getString("name"));
        assertTrue(lastEvent().getString("errorMessage").contains("No native ad loaded"));
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void showPlacesTheViewInTheOptionsColoursThenClickAndHide() throws Exception {
        register("unit-show", 0);
        MaxNativeAdsUnityPlugin.initialize("unit-show", callback);
        MaxNativeAdsUnityPlugin.loadAd();
        // The format name matches regardless of case, and the view is placed at the given x.
        MaxNativeAdsUnityPlugin.showAd("Small", 5, 6, 300, 60);
        assertEquals("onNativeAdShown", lastEvent().getString("name"));
        assertEquals(5f, content.getChildAt(0).getX(), 0);

        // The JSON form of showAd takes position, size and colours; it replaces the view already
        // shown, leaving one child.
        MaxNativeAdsUnityPlugin.showAd("{\"viewFormat\":\"medium\",\"posX\":12,\"posY\":34,\"width\":320,"
                + "\"height\":250,\"backgroundColor\":\"#112233\",\"titleColor\":\"#FF0000\","
                + "\"buttonBackgroundColor\":\"#00FF00\",\"buttonTextColor\":\"#0000FF\"}");
        assertEquals(1, content.getChildCount());
        final View view = content.getChildAt(0);
        assertEquals(12f, view.getX(), 0);
        assertEquals(34f, view.getY(), 0);
        assertEquals(320, view.getLayoutParams().width);
        assertEquals(250, view.getLayoutParams().height);
        // Each colour option lands on its own view: the background on the root view, the title
        // text colour, and the button's text colour and background.
        assertEquals(Color.parseColor("#112233"), ((ColorDrawable) view.getBackground()).getColor());
        final TextView title = view.findViewById(R.id.max_native_ad_title);
        assertEquals("Title", title.getText().toString());
        assertEquals(Color.RED, title.getCurrentTextColor());
        final TextView button = view.findViewById(R.id.max_native_ad_call_to_action);
        assertEquals("Play", button.getText().toString());
        assertEquals(Color.BLUE, button.getCurrentTextColor());
        assertEquals(Color.GREEN, ((ColorDrawable) button.getBackground()).getColor());
        assertEquals("Maker", ((TextView) view.findViewById(R.id.max_native_ad_advertiser)).getText().toString());
        assertEquals("onNativeAdShown", lastEvent().getString("name"));

        // Clicking the call-to-action button reports a click; hideAd then removes the view and
        // reports hidden.
        button.performClick();
        assertEquals("onNativeAdClicked", lastEvent().getString("name"));
        MaxNativeAdsUnityPlugin.hideAd();
        assertEquals(0, content.getChildCount());
        assertEquals("onNativeAdHidden", lastEvent().getString("name"));
    }

    @Test
    public void badShowOptionsFailTheShow() throws Exception {
        register("unit-options", 0);
        MaxNativeAdsUnityPlugin.initialize("unit-options", callback);
        MaxNativeAdsUnityPlugin.loadAd();

        // Only known view formats are accepted; banner fails with this exact message.
        MaxNativeAdsUnityPlugin.showAd("banner", 0, 0, 320, 50);
        assertEquals("Unknown native ad view format: banner", lastEvent().getString("errorMessage"));
        // The JSON options must include posY; without it the show fails and the message names that
        // field.
        MaxNativeAdsUnityPlugin.showAd("{\"viewFormat\":\"small\",\"posX\":0,\"width\":320,\"height\":50}");
        assertEquals("onNativeAdShowFailed", lastEvent().getString("name"));
        assertTrue(lastEvent().getString("errorMessage").contains("posY"));
        // Text that is not JSON also fails the show, and none of the three failures adds a view.
        MaxNativeAdsUnityPlugin.showAd("{not json");
        assertEquals("onNativeAdShowFailed", lastEvent().getString("name"));
        assertEquals(0, content.getChildCount());

        // An unparsable colour is ignored, so the title stays black, while a valid body colour
        // still applies.
        MaxNativeAdsUnityPlugin.showAd("{\"viewFormat\":\"small\",\"posX\":1,\"posY\":2,\"width\":3,\"height\":4,"
                + "\"titleColor\":\"red-ish\",\"bodyColor\":\"#123456\"}");
        final View view = content.getChildAt(0);
        assertEquals(Color.BLACK, ((TextView) view.findViewById(R.id.max_native_ad_title)).getCurrentTextColor());
        assertEquals(Color.parseColor("#123456"),
                ((TextView) view.findViewById(R.id.max_native_ad_body)).getCurrentTextColor());
    }

    @Test
    public void callsBeforeInitializeDoNothingAndOnlyTheFirstInitializeCounts() throws Exception {
        register("unit-first", 0);
        // Every call made before initialize is ignored: no view appears, no ad is ready, and the
        // custom data is not kept.
        MaxNativeAdsUnityPlugin.setCustomData("ignored");
        MaxNativeAdsUnityPlugin.loadAd();
        MaxNativeAdsUnityPlugin.showAd("small", 0, 0, 10, 10);
        MaxNativeAdsUnityPlugin.showAd("{}");
        MaxNativeAdsUnityPlugin.hideAd();
        assertFalse(MaxNativeAdsUnityPlugin.isAdReadyToShow());
        assertEquals(0, content.getChildCount());

        final List<String> otherEvents = new ArrayList<>();
        MaxNativeAdsUnityPlugin.initialize("unit-first", callback);
        // A second initialize is ignored: the ad loads for unit-first and its events go only to
        // the first callback.
        MaxNativeAdsUnityPlugin.initialize("unit-second", otherEvents::add);
        MaxNativeAdsUnityPlugin.loadAd();
        assertEquals("onNativeAdLoaded", lastEvent().getString("name"));
        assertEquals("unit-first", lastEvent().getString("adUnitId"));
        assertTrue(otherEvents.isEmpty());
        assertNotEquals("ignored", MaxNativeAdSource.getLastCustomData("unit-first"));
    }
}
