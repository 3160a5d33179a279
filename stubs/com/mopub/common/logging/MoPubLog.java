// Stand-in for MoPub's logger (com.mopub.common.logging.MoPubLog), the host's outside code:
// only the call the AdZone adapters make, written to the Android log.
package com.mopub.common.logging;

import android.util.Log;

public class MoPubLog {
    public static void d(String message) {
        Log.d("MoPub", message);
    }
}
