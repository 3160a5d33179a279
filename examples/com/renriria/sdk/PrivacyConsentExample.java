/*
 * Exercises the shared AdZonePrivacyManager in one Robolectric test. press opens the consent
 * screen, builds PrivacyConsentActivity from the next started intent, clicks one button and prints
 * the manager's state beside the stored preference. Network callbacks land in answers, and await
 * idles the main looper until the expected count is reached or ten seconds pass. The GDPR check
 * goes to a local HttpServer because AdZonePrivacyManager.URL_GDPR_INFO is overwritten, a static
 * change that outlasts the test.
 */
package com.renriria.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's part: opens the consent screen through AdZonePrivacyManager and presses Accept, then
 * Reject; the null-context failure; isGDPRApplicable against a local GDPR info service (the ad
 * service's own address is not reachable here), then against a stopped one.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AdZonePrivacyManager manager = AdZonePrivacyManager.getSharedInstance();
    /**
     * Filled by the network and GDPR callbacks; await counts its size.
     */
    private final List<String> answers = new ArrayList<>();

    private final PrivacyUIListener listener = new PrivacyUIListener() {
        @Override
        public void onPrivacyUIClosed(GDPRConsentState consentState) {
            System.out.println("listener: onPrivacyUIClosed(" + consentState + ")");
        }

        @Override
        public void onPrivacyUIFailed(AdZoneError adZoneError) {
            System.out.println("listener: onPrivacyUIFailed(" + adZoneError + ")");
        }
    };

    private final GDPRListener gdprListener = new GDPRListener() {
        @Override
        public void onGDPRConsentRequired(GDPRApplies gdprApplies) {
            answers.add("onGDPRConsentRequired(" + gdprApplies + ")");
        }
    };

    @Test
    public void run() throws Exception {
        // Accept runs first, so Reject runs over a state already stored; each press opens a fresh
        // screen.
        press(R.id.accept, "Accept");
        press(R.id.reject, "Reject");
        System.out.println("showPrivacyConsentUI(null context):");
        // A null context; any report from the manager reaches listener's print lines.
        manager.showPrivacyConsentUI(null, listener);

        // Port 0 lets the system pick a free port, and the URL below is built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gdpr_info", exchange -> {
            byte[] body = "{\"applies\":true}".getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the body; here it equals the character count only
            // because the body is ASCII.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/gdpr_info";
        // NetworkConnector is called directly first, so the raw response is recorded before the
        // manager queries the same URL.
        NetworkConnector.getNetworkResponse(url, new NetworkConnector.NetworkResponseListener() {
            @Override
            public void onNetworkResponseReceived(boolean success, String response) {
                answers.add("NetworkConnector: success=" + success + " response=" + response);
            }
        });
        // One answer expected: the direct request's.
        await(1);
        // A static field, so the manager and any later caller in this process use the local
        // server.
        AdZonePrivacyManager.URL_GDPR_INFO = url;
        manager.isGDPRApplicable(app, gdprListener);
        await(2);
        // Stopped with no delay, so the next check finds nothing listening on that port.
        server.stop(0);
        manager.isGDPRApplicable(app, gdprListener);
        // A third answer is expected; if none comes, await gives up after ten seconds and the list
        // prints with two entries.
        await(3);
        System.out.println("GDPR info from " + url + " (served, then stopped):");
        for (String answer : answers) {
            System.out.println("  " + answer);
        }
    }

    private void press(int buttonId, String name) {
        manager.showPrivacyConsentUI(app, listener);
        PrivacyConsentActivity screen = Robolectric.buildActivity(PrivacyConsentActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        System.out.println("consent screen open, pressing " + name + ":");
        screen.findViewById(buttonId).performClick();
        System.out.println("  screen finishing: " + screen.isFinishing()
                + ", getGDPRConsentState: " + manager.getGDPRConsentState()
                + ", stored gdprconsentstate: " + app.getSharedPreferences("adZonePreferences", Context.MODE_PRIVATE).getInt("gdprconsentstate", -1));
    }

    /**
     * Polls every 10 ms and idles the main looper each time so posted callbacks run; it returns on
     * the count or the deadline, and never fails.
     */
    private void await(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (answers.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
