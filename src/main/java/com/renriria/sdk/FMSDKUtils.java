/*
 * Static helpers that share no state. They check network connectivity and connection type (guarded
 * by permission checks), convert between pixels and dips, return a fixed SDK version and package
 * id, and run JavaScript in a WebView either now or after 175 ms. They also pick the newer of the
 * GPS and network last-known locations. The private constructor prevents instances.
 */
package com.renriria.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public class FMSDKUtils {
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Returns false when the connectivity service or an active network is missing, as it
            // does for a null context.
            if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
                return connectivityManager.getActiveNetworkInfo().isConnected();
            }
        }
        return false;
    }

    public static int convertToDips(int pixel, DisplayMetrics displayMetrics) {

        if (displayMetrics != null) {
            // Rounds to the nearest value: 100 px at density 3.0 gives 33.33 + 0.5, so 33, and 101
            // px at 2.0 gives 51. Null metrics return the input unchanged.
            return (int) ((pixel / displayMetrics.density) + 0.5f);
        }
        return pixel;
    }

    public static int convertToPixels(int dips, DisplayMetrics displayMetrics) {

        if (displayMetrics != null) {
            // Truncates instead of rounding: 10 dips at 1.5 gives 15, but 3 dips at 1.33 gives
            // 3.99, so 3.
            return (int) (dips * displayMetrics.density);

        }
        return dips;
    }

    public static String getVersion() {
        return "2.4.1";
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getApplicationBundleId() {
        // The SDK's own fixed package, not the host app's; getApplicationPackageName returns the
        // host app's.
        return "com.renriria.sdk";
    }

    public static String getApplicationPackageName(Context context) {
        if (context == null || TextUtils.isEmpty(context.getPackageName())) {
            return "";
        }
        return context.getPackageName();
    }

    // Helper to tell if a particular flag is set.
    public static boolean bitMaskHasFlag(int flags, int bitFlag) {
        // True when any bit overlaps. With flags 6 (0b110), a bitFlag of 4 gives true, and 5
        // (0b101) also gives true through bit 4, so a mask of several bits tests for "any", not
        // "all".
        return (flags & bitFlag) != 0;
    }

    // Runs the script on the WebView; without a callback the execution is only logged.
    @TargetApi(Build.VERSION_CODES.KITKAT)
    static boolean executeJavaScript(final String script, final WebView view, final String tag, ValueCallback<String> callback) {
        // Returns true once the script is handed to evaluateJavascript, without waiting for it to
        // run or for its result.
        if (!TextUtils.isEmpty(script) && view != null) {
            AdZoneLogger.sharedLogger().debug(tag, " executeJavaScriptOnWebview , script = " + script);
            if (callback == null) {
                view.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        logResult(s);
                    }

                    public void logResult(String s) {
                        AdZoneLogger.sharedLogger().debug(tag, "executed script: " + script);
                    }
                });
            } else {
                // The caller's callback receives the script's result as JSON-encoded text.
                view.evaluateJavascript(script, callback);
            }
            return true;
        } else {
            return false;
        }
    }

    static boolean executeJavaScriptWithDelay(final String script, final WebView view, final String tag, final ValueCallback<String> callback) {
        boolean success = false;
        if (!TextUtils.isEmpty(script) && view != null) {
            try {
                AdZoneLogger.sharedLogger().debug(tag, " executeJavaScriptWithDelay , script = " + script + " after a delay.");
                long delay = 175;
                // new Handler() binds to the calling thread's Looper, so the script later runs on
                // that thread. On a thread with no Looper the constructor throws, the catch logs
                // it, and false is returned. True only means the task was queued.
                success = new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        executeJavaScript(script, view, tag, callback);
                    }
                }, delay);
            } catch (Exception e) {
                Log.d(tag, "Failed to create notifier on page load " + e.getMessage());
            }
        }
        return success;
    }

    /**
     * Same as the variant above but with no callback, so the script's result is only logged.
     */
    static boolean executeJavaScriptWithDelay(final String script, final WebView view, final String tag) {
        boolean success = false;
        if (!TextUtils.isEmpty(script) && view != null) {
            try {
                AdZoneLogger.sharedLogger().debug(tag, " executeJavaScriptWithDelay , script = " + script + " after a delay.");
                long delay = 175;
                success = new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        executeJavaScript(script, view, tag, null);
                    }
                }, delay);
            } catch (Exception e) {
                Log.d(tag, "Failed to create notifier on page load " + e.getMessage());
            }
        }
        return success;
    }

    public static NetworkConnectionType getActiveNetworkType(Context context) {
        // With a null context or without ACCESS_NETWORK_STATE the answer is UNKNOWN, and the
        // connectivity service is not queried.
        if (context == null || !isAndroidPermissionGranted(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return NetworkConnectionType.UNKNOWN;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return NetworkConnectionType.fromConnectivityType(activeNetworkInfo);
        }
        return NetworkConnectionType.UNKNOWN;
    }

    public static boolean isAndroidPermissionGranted(Context context, String permission) {
        return !TextUtils.isEmpty(permission) && (context != null)
                && (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
    }

    public static Location getLastKnownGPSLocation(Context context) {

        // A GPS fix requires the fine location permission.
        if ((context == null) || !isAndroidPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return null;
        }

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public static Location getLastKnownNetworkLocation(Context context) {
        // A network fix is accepted with either the fine or the coarse location permission.
        if ((context == null) || (!isAndroidPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                && !isAndroidPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION))) {
            return null;
        }

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    public static Location getRecentKnownLocation(Context context) {

        // Each lookup checks its own permission and may return null; when both are null, the first
        // branch below returns null.
        Location gpsLocation = getLastKnownGPSLocation(context);
        Location networkLocation = getLastKnownNetworkLocation(context);

        if (networkLocation == null) {
            return gpsLocation;
        }

        if (gpsLocation == null) {
            return networkLocation;
        }

        // return last known, most recent of the two
        if (gpsLocation.getTime() > networkLocation.getTime()) {
            // The comparison is strict, so equal timestamps return the network location.
            return gpsLocation;
        } else {
            return networkLocation;
        }
    }

    private FMSDKUtils () {}

}
