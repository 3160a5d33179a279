package melvilia.voodoo.io.melvilia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renriria.sdk.AdZone;
import com.renriria.sdk.CoreBootConfig;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Unity's part: MelviLia.Initialize(activity, true); then the AdZone core page's part (it runs in a
 * WebView from the ad service, which Robolectric does not run): page finished, fm://loadfailure,
 * and on a second Initialize fm://loadsuccess.
 */
@RunWith(RobolectricTestRunner.class)
public class MelviLiaExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        bootCore(activity, "fm://loadfailure?error=E_30106");
        bootCore(activity, "fm://loadsuccess");
    }

    private void bootCore(Activity activity, String coreAnswer) throws Exception {
        ShadowLog.clear();
        MelviLia.Initialize(activity, true);
        // getCoreWebView is not public, hence setAccessible; invoking it with a null receiver
        // shows that it is static.
        Method getCoreWebView = AdZone.class.getDeclaredMethod("getCoreWebView");
        getCoreWebView.setAccessible(true);
        WebView core = (WebView) getCoreWebView.invoke(null);
        WebViewClient client = shadowOf(core).getWebViewClient();
        System.out.println("core WebView loaded: " + shadowOf(core).getLastLoadedUrl());

        // Robolectric loads no page, so its finish is reported by hand with the URL the boot
        // config gives.
        client.onPageFinished(core, CoreBootConfig.getInstance().getCoreUrl());
        // Runs main-looper tasks due within 200 ms, so the boot script has been evaluated before
        // it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        System.out.println("boot script: " + shadowOf(core).getLastEvaluatedJavascript());

        System.out.println("core answers " + coreAnswer + ", handled: " + client.shouldOverrideUrlLoading(core, coreAnswer));
        Thread.sleep(200); // lets the advertising id read finish
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FRACTIONAL")) {
            System.out.println("listener log: " + item.msg);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IDFA")) {
            System.out.println("advertising id: " + item.msg);
        }
    }
}
