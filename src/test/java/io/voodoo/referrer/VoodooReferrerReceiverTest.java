/*
 * Sends an install-referrer broadcast to the app under Robolectric and checks that the Tenjin and
 * Adjust receivers each received the same referrer extra.
 */
package io.voodoo.referrer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.tenjin.android.TenjinReferrerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoodooReferrerReceiverTest {

    @Test
    public void installBroadcastThroughManifestReachesTenjinAndAdjust() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=test&utm_medium=cpi"));
        // Robolectric delivers broadcasts on the main looper, so it must be idled first; otherwise
        // neither receiver has run and both getters still return null.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("utm_source=test&utm_medium=cpi", TenjinReferrerReceiver.getLastReferrer());
        assertEquals("utm_source=test&utm_medium=cpi", AdjustReferrerReceiver.getLastReferrer());
    }
}
