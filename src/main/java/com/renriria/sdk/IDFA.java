package com.renriria.sdk;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The device's advertising id, read from the advertising-id provider (Google Play services)
 * during AdZone.Start; empty when there is none.
 */
public class IDFA {
    /**
     * Volatile because the reader thread writes it while other threads read it; empty, never null.
     */
    private static volatile String advertisingId = "";

    private IDFA() {

    }

    public static String get() {
        return advertisingId;
    }

    /**
     * The provider must not be asked on the main thread, so the id is read on a thread of its own.
     */
    static void read(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // A null answer or id leaves the empty string, as does any exception below.
                    advertisingId = (info != null && info.getId() != null) ? info.getId() : "";
                } catch (Exception e) {
                    AdZoneLogger.sharedLogger().debug("IDFA", "No advertising id: " + e);
                    advertisingId = "";
                }
            }
        }, "AdZoneIDFA").start();
    }
}
