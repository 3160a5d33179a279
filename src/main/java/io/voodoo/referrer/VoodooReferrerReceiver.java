/*
 * Forwards each received broadcast to the Tenjin referrer receiver and then to the Adjust one,
 * giving both the same context and intent.
 */
package io.voodoo.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.tenjin.android.TenjinReferrerReceiver;

public class VoodooReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new receiver is made on every broadcast, so nothing is kept between calls.
        TenjinReferrerReceiver tenjinReferrerReceiver = new TenjinReferrerReceiver();
        tenjinReferrerReceiver.onReceive(context, intent);

        // Adjust runs only after Tenjin's handler returns, so an exception thrown there keeps this
        // intent from reaching Adjust.
        AdjustReferrerReceiver adjustReferrerReceiver = new AdjustReferrerReceiver();
        adjustReferrerReceiver.onReceive(context, intent);

    }
}
