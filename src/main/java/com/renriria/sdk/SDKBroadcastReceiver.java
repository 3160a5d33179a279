/*
 * Logs each broadcast it receives and forwards it, with its context and intent, to the listener
 * given at construction. With a null listener the broadcast is only logged.
 */
package com.renriria.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SDKBroadcastReceiver extends BroadcastReceiver {
    private final ReceiveListener listener;

    public SDKBroadcastReceiver(final ReceiveListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(final Context context,
                          final Intent intent) {
        AdZoneLogger.sharedLogger().debug("SDKBroadcastReceiver", "SDKBroadcastReceiver received... ");
        if (listener != null) {
            listener.onReceive(context, intent);
        }
    }

    /**
     * Callers implement this to handle each forwarded broadcast.
     */
    interface ReceiveListener {
        void onReceive(Context context, Intent intent);
    }
}
