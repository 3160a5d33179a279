/*
 * Tests small pure rules. Stored int values map back to enums, with UNKNOWN as the fallback.
 * Network types follow the connectivity type and the mobile subtype. Scheme handlers are looked up
 * without regard to case. It also covers dip and pixel conversion and the bitmask check.
 */
package com.renriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AdZoneRulesTest {

    @Test
    public void storedValuesMapBackAndUnknownValuesGiveUnknown() {
        assertEquals(GDPRApplies.YES, GDPRApplies.fromInt(GDPRApplies.YES.getIntValue()));
        // -1 is no value's int form, so the lookup falls back to UNKNOWN. The same goes for 7 with
        // the consent state.
        assertEquals(GDPRApplies.UNKNOWN, GDPRApplies.fromInt(-1));
        assertEquals(GDPRConsentState.ACCEPTED, GDPRConsentState.fromInt(GDPRConsentState.ACCEPTED.getIntValue()));
        assertEquals(GDPRConsentState.UNKNOWN, GDPRConsentState.fromInt(7));
    }

    @Test
    public void networkTypeFollowsConnectivityTypeAndMobileSubtype() {
        assertEquals(NetworkConnectionType.WIFI, NetworkConnectionType.fromConnectivityType(network(ConnectivityManager.TYPE_WIFI, 0)));
        // For mobile connections the subtype decides the generation: HSPA is classed as 3G.
        assertEquals(NetworkConnectionType.MOBILE_3G, NetworkConnectionType.fromConnectivityType(
                network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA)));
        // A connectivity type with no mapping gives UNKNOWN.
        assertEquals(NetworkConnectionType.UNKNOWN, NetworkConnectionType.fromConnectivityType(network(ConnectivityManager.TYPE_BLUETOOTH, 0)));
    }

    private static NetworkInfo network(int type, int subtype) {
        // Builds a connected NetworkInfo with the given type and subtype, since the platform class
        // has no public constructor.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void schemeMessagesAreFoundWhateverTheirCase() {
        SchemeMessageHandler handler = new SchemeMessageHandler();
        UriMessageCallback<Object, Object> callback = (view, data) -> { };
        handler.register("VideoDidLoad", callback);
        // A handler registered under an empty name is not kept, which is why handlers holds only
        // one entry.
        handler.register("", (view, data) -> { });

        // Lookup ignores case, so a mixed-case query finds the handler registered as
        // "VideoDidLoad".
        assertSame(callback, handler.find("videodidLOAD"));
        assertNull(handler.find(""));
        assertEquals(1, handler.handlers.size());
    }

    @Test
    public void dipsRoundAndPixelsTruncate() {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 1.5f;
        // 301 / 1.5 = 200.67, which rounds to 201.
        assertEquals(201, FMSDKUtils.convertToDips(301, metrics));
        // 3 * 1.5 = 4.5, which truncates to 4. With null metrics the value comes back unchanged.
        assertEquals(4, FMSDKUtils.convertToPixels(3, metrics));
        assertEquals(3, FMSDKUtils.convertToPixels(3, null));

        // The check is true when the two share any bit: 0110 & 1100 = 0100 is non-zero, while 0110
        // & 1001 = 0.
        assertTrue(FMSDKUtils.bitMaskHasFlag(0b0110, 0b0010));
        assertTrue(FMSDKUtils.bitMaskHasFlag(0b0110, 0b1100));
        assertFalse(FMSDKUtils.bitMaskHasFlag(0b0110, 0b1001));
    }
}
