/*
 * Starts the AdZone SDK from an activity on the UI thread, using a fixed configuration map, and
 * logs the result under the "FRACTIONAL" tag.
 */
package melvilia.voodoo.io.melvilia;

import android.app.Activity;
import android.util.Log;

import com.renriria.sdk.AdZone;
import com.renriria.sdk.AdZoneError;
import com.renriria.sdk.ELogLevel;
import com.renriria.sdk.IDFA;
import com.renriria.sdk.InitializationListener;

import java.util.HashMap;
import java.util.Map;

public class MelviLia {

    public static void Initialize(final Activity activity, final boolean debugLog) {
        Log.d("FRACTIONAL", "Initialize");
        // The map is built and Start is called on the main thread, whatever thread Initialize was
        // called from.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> configurations = new HashMap<>();
                configurations.put("optimization.shouldPauseWebViewTimersOnAdClose", true);
                if (debugLog) {
                    // The log level is added only when debugLog is true; otherwise the key is
                    // absent from the map.
                    configurations.put("logging.globalLogLevel", ELogLevel.DEBUG);
                }

                Log.d("FRACTIONAL", "Initializing AdZone SDK");
                // The application, not the activity, is passed to Start.
                AdZone.Start(activity.getApplication(), new InitializationListener() {
                    @Override
                    public void onSuccess() {
                        Log.d("FRACTIONAL", "AdZone SDK Version" + AdZone.getVersion() + " initialized on device " + IDFA.get());
                    }

                    @Override
                    public void onFailure(AdZoneError adZoneError) {
                        Log.d("FRACTIONAL", "AdZone SDK failed to initialize");
                    }
                }, configurations);
            }
        });
    }
}
