package com.renriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdZoneStartTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    @Before
    public void dropStartedCore() throws Exception {
        // coreWebView and coreBooted are statics that outlive a test. Resetting them to null and
        // false makes every test start with no core.
        for (String name : new String[]{"coreWebView", "coreBooted"}) {
            Field field = AdZone.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("coreBooted") ? false : null);
        }
    }

    private InitializationListener listener(final String name) {
        return new InitializationListener() {
            @Override
            public void onSuccess() {
                answers.add(name + ":success");
            }

            @Override
            public void onFailure(AdZoneError adZoneError) {
                answers.add(name + ":" + adZoneError);
            }
        };
    }

    private WebViewClient coreClient() {
        return shadowOf(AdZone.getCoreWebView()).getWebViewClient();
    }

    @Test
    public void startBootsOneCoreAndAnswersEachListenerOnce() throws Exception {
        // Stored DENIED consent must show up in the boot script as "denied".
        application.getSharedPreferences("adZonePreferences", Context.MODE_PRIVATE).edit()
                .putInt("gdprconsentstate", GDPRConsentState.DENIED.getIntValue()).commit();
        Map<String, Object> configurations = new HashMap<>();
        configurations.put("logging.globalLogLevel", ELogLevel.INFO);
        // Configurations passed to Start are applied at once, which the next assertion reads back
        // from the shared configurations.
        configurations.put("optimization.shouldPauseWebViewTimersOnAdClose", true);

        AdZone.Start(application, listener("first"), configurations);
        assertTrue(AdZoneConfigurations.sharedConfigurations().shouldPauseWebViewTimersOnAdClose());
        WebView core = AdZone.getCoreWebView();
        assertEquals(CoreBootConfig.getInstance().getCoreUrl(), shadowOf(core).getLastLoadedUrl());

        // Finishing the core page leads to the boot script. Idling the main looper for 200 ms lets
        // any posted step run before the script is read.
        coreClient().onPageFinished(core, CoreBootConfig.getInstance().getCoreUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        String script = shadowOf(core).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("window.fm.boot("));
        // Drops the "window.fm.boot(" prefix and the closing parenthesis, leaving the JSON
        // argument to parse.
        JSONObject boot = new JSONObject(script.substring("window.fm.boot(".length(), script.length() - 1));
        assertEquals("denied", boot.getString("gdprConsentState"));
        assertEquals(FMSDKUtils.getVersion(), boot.getString("sdkVersion"));

        // A Start call made while the boot is still pending reuses the same core and waits with
        // its own listener.
        AdZone.Start(application, listener("second"), null);
        assertSame(core, AdZone.getCoreWebView());
        WebViewClient client = coreClient();
        // One failure answers both waiting listeners with E_30106 and drops the core. The second
        // loadfailure adds nothing, because each listener is answered only once.
        assertTrue(client.shouldOverrideUrlLoading(core, "fm://loadfailure?error=E_30106"));
        client.shouldOverrideUrlLoading(core, "fm://loadfailure");
        assertEquals(List.of("first:E_30106", "second:E_30106"), answers);
        assertNull(AdZone.getCoreWebView());

        answers.clear();
        // With the failed core dropped, Start builds a new WebView.
        AdZone.Start(application, listener("third"), null);
        WebView secondCore = AdZone.getCoreWebView();
        assertNotSame(core, secondCore);
        client = coreClient();
        client.shouldOverrideUrlLoading(secondCore, "fm://loadsuccess");
        // A failure after success changes nothing. A later Start reuses the booted core and
        // answers success at once.
        client.shouldOverrideUrlLoading(secondCore, "fm://loadfailure");
        AdZone.Start(application, listener("fourth"), null);
        assertSame(secondCore, AdZone.getCoreWebView());
        assertEquals(List.of("third:success", "fourth:success"), answers);
    }

    @Test
    public void handleCoreUrlReportsTheFourCoreNotificationsOnly() {
        final List<String> events = new ArrayList<>();
        CoreWebViewClient client = new CoreWebViewClient(new AdZoneCoreListener() {
            @Override
            public void onCoreEvent(AdZoneCoreEvent event, Map<String, Object> parameters) {
                events.add(event + " " + parameters);
            }
        });
        WebView webView = new WebView(application);
        // Hosts are matched regardless of case ("LoadAdFailure" arrives as loadadfailure), and the
        // query parameters become the event's map.
        for (String host : new String[]{"loadsuccess", "loadfailure", "loadadsuccess", "LoadAdFailure"}) {
            assertTrue(host, client.shouldOverrideUrlLoading(webView, "fm://" + host + "?error=E_30400"));
        }
        // Unknown fm hosts, other schemes and "fm:" without "//" are not taken, so the WebView
        // loads them as usual.
        assertFalse(client.shouldOverrideUrlLoading(webView, "fm://somethingelse"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://sdk.adservice.example/fm"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "fm:loadsuccess"));
        // The bootloader failing is a core load failure, even with no error description.
        client.onReceivedError(webView, AdZoneCorePage.request("https://sdk.adservice.example/bootloader.min.js", false), new WebResourceError() {
            // Error code -2 with a null description still becomes loadfailure, with E_30105 as its
            // error.
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return null; }
        });
        assertEquals(List.of("loadsuccess {error=E_30400}", "loadfailure {error=E_30400}",
                "loadadsuccess {error=E_30400}", "loadadfailure {error=E_30400}", "loadfailure {error=E_30105}"), events);
    }
}
