/*
 * Sends the Play Store install-referrer broadcast in one Robolectric test. It first prints the
 * receiver class the manifest registers for that action, then idles the main looper so the
 * broadcast is delivered, and finally prints the last referrer held by the Tenjin and Adjust
 * receivers.
 */
package io.voodoo.referrer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.tenjin.android.TenjinReferrerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** As Android: delivers the install-referrer broadcast to the receiver the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerExample {

    @Test
    public void run() {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=example&utm_campaign=launch");
        System.out.println("registered for the broadcast: "
                + app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
        app.sendBroadcast(intent);
        // Delivery runs on the main looper, so this idle carries it out before the referrers are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Tenjin received referrer: " + TenjinReferrerReceiver.getLastReferrer());
        System.out.println("Adjust received referrer: " + AdjustReferrerReceiver.getLastReferrer());
    }
}
