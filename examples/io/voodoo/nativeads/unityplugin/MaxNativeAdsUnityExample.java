/*
 * Plays Unity's part against MaxNativeAdsUnityPlugin in one Robolectric test. A MaxAd for unit
 * example-unit is registered with MaxNativeAdSource, and UnityPlayer.currentActivity is set before
 * any plug-in call. The callback given to initialize prints each JSON event. After loadAd, showAd
 * is called in its argument form and its JSON form, and print reads back the view each call added
 * to the content view: position, size, colours and texts.
 */
package io.voodoo.nativeads.unityplugin;

import android.app.Activity;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** As Unity: drives the native-ads plug-in and prints every JSON event it sends back. */
@RunWith(RobolectricTestRunner.class)
public class MaxNativeAdsUnityExample {

    @Test
    public void run() {
        MaxNativeAdSource.register(new MaxAd("example-unit", "ExampleNetwork", "placement-7", "creative-42",
                "home", 0.012, "exact", new MaxAdWaterfallInfo("Default Waterfall", "Control"),
                new MaxNativeAd("Tower Builder", "Example Games", "Stack blocks as high as you can.", "Install")));
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        final ViewGroup content = activity.findViewById(android.R.id.content);

        MaxNativeAdsUnityPlugin.initialize("example-unit", json -> System.out.println("event: " + json));
        // Set before loadAd; the next print reads it back from MaxNativeAdSource to show what the
        // request received.
        MaxNativeAdsUnityPlugin.setCustomData("{\"level\":3}");
        MaxNativeAdsUnityPlugin.loadAd();
        System.out.println("ready: " + MaxNativeAdsUnityPlugin.isAdReadyToShow()
                + ", custom data the request got: " + MaxNativeAdSource.getLastCustomData("example-unit"));

        MaxNativeAdsUnityPlugin.showAd("small", 10, 20, 300, 80);
        // The last child of content is taken as the view showAd just added.
        print(content.getChildAt(content.getChildCount() - 1));
        // Colours go in as #RRGGBB strings; an opaque #FFFFEE would print as ffffffee, since print
        // shows the alpha byte too.
        MaxNativeAdsUnityPlugin.showAd("{\"viewFormat\":\"medium\",\"posX\":0,\"posY\":400,\"width\":320,"
                + "\"height\":250,\"backgroundColor\":\"#FFFFEE\",\"titleColor\":\"#880000\","
                + "\"buttonBackgroundColor\":\"#008800\"}");
        final View view = content.getChildAt(content.getChildCount() - 1);
        print(view);
        view.performClick();
        MaxNativeAdsUnityPlugin.hideAd();
        System.out.println("views in content after hide: " + content.getChildCount());
        // Called after hideAd with the banner format; only the printed events show the outcome, as
        // no view is read back.
        MaxNativeAdsUnityPlugin.showAd("banner", 0, 0, 320, 50);
    }

    private static void print(final View view) {
        // Expects set layout params and ColorDrawable backgrounds; toHexString prints ARGB, e.g.
        // opaque white as ffffffff.
        System.out.println("view shown at (" + view.getX() + ", " + view.getY() + ") size "
                + view.getLayoutParams().width + "x" + view.getLayoutParams().height + ", background #"
                + Integer.toHexString(((ColorDrawable) view.getBackground()).getColor()));
        // The four text views are looked up inside the shown view by the SDK's R ids.
        for (final int id : new int[]{R.id.max_native_ad_title, R.id.max_native_ad_advertiser,
                R.id.max_native_ad_body, R.id.max_native_ad_call_to_action}) {
            final TextView text = view.findViewById(id);
            System.out.println("  " + view.getResources().getResourceEntryName(id) + ": " + text.getText()
                    + " (text #" + Integer.toHexString(text.getCurrentTextColor()) + ")");
        }
        System.out.println("  button background #" + Integer.toHexString(((ColorDrawable) view.findViewById(
                R.id.max_native_ad_call_to_action).getBackground()).getColor()));
    }
}
