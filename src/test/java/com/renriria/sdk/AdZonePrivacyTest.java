/*
 * Tests the consent screen and the privacy manager. It opens PrivacyConsentActivity from the
 * intent the manager starts, taps its buttons or presses back, and calls the screen's
 * WebViewClient by hand to drive the load timeout, the error dialogs and link handling. It also
 * checks how GDPR info responses are read, and makes a real HTTP round trip through
 * NetworkConnector to a local HttpServer. Answers from both listeners go into answers with a
 * prefix. Stored consent is read back from shared preferences.
 */
package com.renriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdZonePrivacyTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The shared singleton that the consent screen and the ad adapters also read.
     */
    private final AdZonePrivacyManager manager = AdZonePrivacyManager.getSharedInstance();
    private final List<String> answers = new ArrayList<>();

    /**
     * Records how the consent screen ended: "closed:" with the chosen state, or "failed:" with the
     * error.
     */
    private final PrivacyUIListener uiListener = new PrivacyUIListener() {
        @Override
        public void onPrivacyUIClosed(GDPRConsentState consentState) {
            answers.add("closed:" + consentState);
        }

        @Override
        public void onPrivacyUIFailed(AdZoneError adZoneError) {
            answers.add("failed:" + adZoneError);
        }
    };

    /**
     * Records each GDPR applicability answer as "applies:" followed by its value.
     */
    private final GDPRListener gdprListener = new GDPRListener() {
        @Override
        public void onGDPRConsentRequired(GDPRApplies gdprApplies) {
            answers.add("applies:" + gdprApplies);
        }
    };

    /** Opens the consent screen as the app does, through the manager. */
    private PrivacyConsentActivity openConsentScreen() {
        // Most tests only need the activity. closedScreenLeavesNoTimeoutOrDialog uses
        // consentScreen directly so it can drive the lifecycle.
        return consentScreen().get();
    }

    private ActivityController<PrivacyConsentActivity> consentScreen() {
        // Under Robolectric, starting an activity only records the intent. The test takes that
        // intent and builds the activity from it, so the screen gets exactly the extras the
        // manager sent.
        manager.showPrivacyConsentUI(application, uiListener);
        Intent started = shadowOf(application).getNextStartedActivity();
        return Robolectric.buildActivity(PrivacyConsentActivity.class, started).setup();
    }

    private int savedConsent() {
        // -1 is the default, meaning no consent has been stored yet.
        return application.getSharedPreferences("adZonePreferences", Context.MODE_PRIVATE).getInt("gdprconsentstate", -1);
    }

    @Test
    public void acceptAndRejectButtonsStoreTheChoiceAndCloseTheScreen() {
        PrivacyConsentActivity activity = openConsentScreen();
        activity.findViewById(R.id.accept).performClick();
        // isFinishing shows that the button closed the screen itself.
        assertTrue(activity.isFinishing());
        assertEquals(GDPRConsentState.ACCEPTED, manager.getGDPRConsentState());
        assertEquals(GDPRConsentState.ACCEPTED.getIntValue(), savedConsent());

        activity = openConsentScreen();
        activity.findViewById(R.id.reject).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(GDPRConsentState.DENIED, manager.getGDPRConsentState());
        assertEquals(GDPRConsentState.DENIED.getIntValue(), savedConsent());
        // Each button press reports exactly one close with its state in lowercase.
        assertEquals(List.of("closed:accepted", "closed:denied"), answers);
    }

    @Test
    public void backClosesTheScreenWithUnknown() {
        PrivacyConsentActivity activity = openConsentScreen();
        // Both the down and the up event are sent, so that back handling, which may act on either,
        // runs.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        // Leaving by back records UNKNOWN rather than keeping an earlier choice.
        assertEquals(GDPRConsentState.UNKNOWN, manager.getGDPRConsentState());
        assertEquals(List.of("closed:unknown"), answers);
    }

    @Test
    public void loadErrorsShowTheirDialogsAndCancelFailsWithE30107() {
        PrivacyConsentActivity activity = openConsentScreen();
        WebView webView = activity.findViewById(R.id.contentWebView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Starting the page load with no onPageFinished to follow. Idling the main looper for five
        // seconds lets the load timeout run and show the load-failed dialog.
        client.onPageStarted(webView, AdZonePrivacyManager.URL_GDPR_COMPLIANCE, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AlertDialog loadFailed = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Failed to load privacy Consent Policy, please provide consent at later time", shadowOf(loadFailed).getMessage());
        // The positive button retries the load, so a progress dialog is shown again.
        loadFailed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());

        client.onPageStarted(webView, AdZonePrivacyManager.URL_GDPR_COMPLIANCE, null);
        // An error on the policy page itself replaces the progress dialog with the unavailable
        // dialog.
        client.onReceivedError(webView, -2, "host lookup", AdZonePrivacyManager.URL_GDPR_COMPLIANCE);
        AlertDialog unavailable = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Privacy Consent Policy is unavailable at this time, please provide consent at later time", shadowOf(unavailable).getMessage());
        // The negative button gives up, and the listener gets E_30107.
        unavailable.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("failed:E_30107"), answers);
        // A null context fails at once with the same error, with no screen opened.
        manager.showPrivacyConsentUI(null, uiListener);
        assertEquals(List.of("failed:E_30107", "failed:E_30107"), answers);
    }

    @Test
    public void linksOpenOutsideTheAppAndOnlyThePageItselfFailsTheLoad() {
        PrivacyConsentActivity activity = openConsentScreen();
        WebView webView = activity.findViewById(R.id.contentWebView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String link = "https://example.com/privacy/partners";
        // A link passed as a plain string is taken from the WebView and opened by starting an
        // activity whose data is the link.
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
        // A navigation the user did not tap loads in the screen's WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, AdZoneCorePage.request(link, true)));
        // No activity is started for the untapped navigation.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Saved so the test can show that an error on a subresource leaves the dialogs as they
        // were.
        Dialog progress = ShadowAlertDialog.getLatestDialog();
        client.onPageStarted(webView, AdZonePrivacyManager.URL_GDPR_COMPLIANCE, null);
        // This request is not for the main frame, so its error is ignored and no dialog appears.
        client.onReceivedError(webView, AdZoneCorePage.request(link + "/logo.png", false), null);
        assertSame(progress, ShadowAlertDialog.getLatestDialog());
        // The same kind of error on the main-frame request fails the load and shows the
        // unavailable dialog.
        client.onReceivedError(webView, AdZoneCorePage.request(AdZonePrivacyManager.URL_GDPR_COMPLIANCE, true), null);
        assertEquals("Privacy Consent Policy is unavailable at this time, please provide consent at later time",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void closedScreenLeavesNoTimeoutOrDialog() {
        ActivityController<PrivacyConsentActivity> screen = consentScreen();
        WebView webView = screen.get().findViewById(R.id.contentWebView);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, AdZonePrivacyManager.URL_GDPR_COMPLIANCE, null);
        Dialog progress = ShadowAlertDialog.getLatestDialog();
        // Destroying the screen dismisses its progress dialog and stops the timeout. After five
        // idle seconds, no load-failed dialog has replaced it.
        screen.pause().stop().destroy();
        assertFalse(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertSame(progress, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void handleGDPRInfoAnswersFromApplies() {
        // true maps to yes. false, or a missing key, maps to no. Text that does not parse, or an
        // unsuccessful call, maps to unknown.
        manager.handleGDPRInfo(true, "{\"applies\":true}", gdprListener);
        manager.handleGDPRInfo(true, "{\"applies\":false}", gdprListener);
        manager.handleGDPRInfo(true, "{}", gdprListener);
        manager.handleGDPRInfo(true, "not json", gdprListener);
        manager.handleGDPRInfo(false, null, gdprListener);
        assertEquals(List.of("applies:yes", "applies:no", "applies:no", "applies:unknown", "applies:unknown"), answers);
    }

    @Test
    public void isGDPRApplicableAsksTheServiceThroughNetworkConnector() throws Exception {
        // Port 0 lets the system pick a free port. /gdpr_info answers 200 with applies true, and
        // any other path answers 404 with "missing".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean known = exchange.getRequestURI().getPath().equals("/gdpr_info");
            byte[] body = (known ? "{\"applies\":true}" : "missing").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // URL_GDPR_INFO is a mutable static, so it is saved here and restored in finally for the
        // tests that follow.
        String defaultUrl = AdZonePrivacyManager.URL_GDPR_INFO;
        try {
            AdZonePrivacyManager.URL_GDPR_INFO = base + "/gdpr_info";
            manager.isGDPRApplicable(application, gdprListener);
            // The answer comes back on the network path, not within this call, so the test waits
            // for it.
            awaitAnswers(1);
            NetworkConnector.getNetworkResponse(base + "/other", new NetworkConnector.NetworkResponseListener() {
                @Override
                public void onNetworkResponseReceived(boolean success, String response) {
                    // A 404 is reported as success false, with the response body passed through
                    // unchanged.
                    answers.add(success + ":" + response);
                }
            });
            awaitAnswers(2);
            // A null context answers unknown before returning, which is why no wait follows.
            manager.isGDPRApplicable(null, gdprListener);
            assertEquals(List.of("applies:yes", "false:missing", "applies:unknown"), answers);
        } finally {
            AdZonePrivacyManager.URL_GDPR_INFO = defaultUrl;
            server.stop(0);
        }
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each time so that callbacks posted
     * to it run. On timeout it just returns, and the next assertion fails.
     */
    private void awaitAnswers(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (answers.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
