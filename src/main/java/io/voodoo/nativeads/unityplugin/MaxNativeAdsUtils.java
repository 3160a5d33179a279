/*
 * Converts between native ad data and JSON for the Unity bridge. Ad and error events are flattened
 * into JSON strings for the Unity callback, with the waterfall name and test name added when a
 * waterfall is present. In the other direction, a JSON options string becomes view options: view
 * format, position and size are required, and the six colours fall back to defaults.
 * parseViewFormat turns an unknown format name into an exception, which the show methods report as
 * a failure.
 */
package io.voodoo.nativeads.unityplugin;

import android.graphics.Color;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;

import io.voodoo.nativeads.sdk.service.MaxNativeAdViewFormat;
import io.voodoo.nativeads.sdk.service.MaxNativeAdViewOptions;

import org.json.JSONObject;

public class MaxNativeAdsUtils {
    /**
     * Any exception while reading the ad, including a null ad, yields the literal empty object {}
     * rather than a partial event.
     */
    static String adEventToJson(final String name, final MaxAd ad){
        final JSONObject eventJson = new JSONObject();
        try {
            eventJson.put("name", name);

            // Ad info(for load and show events)
            eventJson.put("adUnitId", ad.getAdUnitId());
            // The format is fixed to Native whatever the ad itself reports.
            eventJson.put("adFormat", "Native");
            eventJson.put("networkName", ad.getNetworkName());
            eventJson.put("networkPlacement", ad.getNetworkPlacement());
            eventJson.put("creativeId", ad.getCreativeId());
            eventJson.put("placement", ad.getPlacement());

            // Ad info (for revenue event)
            eventJson.put("revenue", ad.getRevenue());
            eventJson.put("revenuePrecision", ad.getRevenuePrecision());

            // Waterfall info
            final JSONObject waterfallInfo = waterfallInfoToJsonObject(ad.getWaterfall());
            // The waterfallInfo key is left out entirely when the ad has no waterfall.
            if (waterfallInfo != null) {
                eventJson.put("waterfallInfo", waterfallInfo);
            }

            // JSON stringify
            return eventJson.toString();

        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * If building the JSON fails, it falls back to a hand-built string that still carries the
     * event name, with errorCode -1.
     */
    static String adEventToJson(final String name, final MaxError error) {

        final JSONObject eventJson = new JSONObject();
        try {
            eventJson.put("name", name);
            eventJson.put("errorCode", error.getCode());
            eventJson.put("errorMessage", error.getMessage());

            // Waterfall info
            final JSONObject waterfallInfo = waterfallInfoToJsonObject(error.getWaterfall());
            if (waterfallInfo != null) {
                eventJson.put("waterfallInfo", waterfallInfo);
            }

            // JSON stringify
            return eventJson.toString();
        } catch (Exception e) {
            return "{\"name\":\"" + name + "\" , \"errorCode\": -1 , \"errorMessage\": \"Unknown error\"}";
        }
    }


    /**
     * Returns null for a missing waterfall so callers can skip the key; put failures propagate to
     * the caller's catch.
     */
    private static JSONObject waterfallInfoToJsonObject(final MaxAdWaterfallInfo waterfallInfo) throws Exception {

        if (waterfallInfo == null) {
            return null;
        }

        final JSONObject eventJson = new JSONObject();
        eventJson.put("name", waterfallInfo.getName());
        eventJson.put("testName", waterfallInfo.getTestName());
        return eventJson;
    }

    static MaxNativeAdViewOptions jsonToAdOptions(final String jsonString)
            throws Exception {

        final JSONObject json = new JSONObject(jsonString);

        // getString and getDouble throw when a required key is missing or not convertible, so a
        // missing posX aborts parsing and the caller sends onNativeAdShowFailed.
        final MaxNativeAdViewFormat format = parseViewFormat(json.getString("viewFormat"));
        final float posX = (float) json.getDouble("posX");
        final float posY = (float) json.getDouble("posY");
        final float width = (float) json.getDouble("width");
        final float height = (float) json.getDouble("height");
        // Colour keys are optional. For example, titleColor "#FF0000" gives red, while an absent
        // or unparseable value such as "foo" gives the default black.
        final int backgroundColor = parseColor(json, "backgroundColor", Color.TRANSPARENT);
        final int titleColor = parseColor(json, "titleColor", Color.BLACK);
        final int bodyColor = parseColor(json, "bodyColor", Color.DKGRAY);
        final int buttonBackgroundColor = parseColor(json, "buttonBackgroundColor", Color.BLUE);
        final int buttonTextColor = parseColor(json, "buttonTextColor", Color.WHITE);
        final int advertiserColor = parseColor(json, "advertiserColor", Color.BLACK);

        return new MaxNativeAdViewOptions(format,
                posX , posY , width , height ,
                backgroundColor, titleColor, bodyColor, buttonBackgroundColor, buttonTextColor, advertiserColor);
    }

    private static int parseColor(final JSONObject json, final String property, final int defaultValue) {
        try {
            // has() covers absence; Color.parseColor throws IllegalArgumentException on text it
            // cannot read, which the catch also turns into the default.
            if (json.has(property)) {
                return Color.parseColor(json.getString(property));
            }
        } catch (Exception e) {
            // ignore
        }
        return defaultValue;
    }

    public static MaxNativeAdViewFormat parseViewFormat(final String viewFormat) throws Exception {
        final MaxNativeAdViewFormat result = MaxNativeAdViewFormat.from(viewFormat);
        // from returning null for an unrecognised name is turned into an exception naming the
        // input.
        if (result == null) {
            throw new Exception("Unknown native ad view format: " + viewFormat);
        }

        return result;
    }
}
