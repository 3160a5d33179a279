/*
 * Runs each HTTP GET on a new thread named AdZoneNetwork and posts the outcome to the main looper
 * through NetworkResponseListener. Success is judged by status code, the body is read by readBody,
 * and the listener is posted after an exception as well.
 */
package com.renriria.sdk;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET for the SDK's service calls: runs off the main thread and answers on it.
 */
class NetworkConnector {
    interface NetworkResponseListener {
        void onNetworkResponseReceived(boolean success, String response);
    }

    private NetworkConnector() {

    }

    /**
     * Success only for a 2xx reply; the response is the reply's body (null when there is none).
     */
    static void getNetworkResponse(final String url, final NetworkResponseListener listener) {
        // Bound to the main looper rather than the caller's, so the answer lands on the main
        // thread whichever thread called.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String response = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Connect and read each time out after 10 seconds; a timeout lands in the
                    // catch and reports failure.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    int status = connection.getResponseCode();
                    success = status >= 200 && status < 300;
                    // A non-2xx reply still hands back its error body, e.g. a 404 page arrives
                    // with success false; a null error stream becomes a null response in readBody.
                    response = readBody(success ? connection.getInputStream() : connection.getErrorStream());
                } catch (Exception e) {
                    AdZoneLogger.sharedLogger().debug("NetworkConnector", "Request to " + url + " failed: " + e);
                    // An exception at any step leaves response null, since it is only assigned
                    // once readBody returns.
                    success = false;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final boolean requestSucceeded = success;
                final String body = response;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onNetworkResponseReceived(requestSucceeded, body);
                        }
                    }
                });
            }
        }, "AdZoneNetwork").start();
    }

    private static String readBody(InputStream stream) throws java.io.IOException {
        if (stream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return body.toString("UTF-8");
        } finally {
            stream.close();
        }
    }
}
