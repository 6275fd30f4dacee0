/*
 * Opens a map location in an external app from a JavaScript settings object. openMap runs a
 * SimpleRunnable asynchronously: it requires latitude and longitude, maps the API's 0–100 zoom
 * onto the map's 0–21 scale, and builds a Google Maps URL. It then starts an ACTION_VIEW intent
 * through the controller's context. Only missing coordinates are reported through the failure
 * callback. Other exceptions from tryExecute, such as malformed settings JSON, propagate to
 * SimpleRunnable.
 */
package com.melvovel.aiqcordova.jsapi;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvovel.aiqcordova.web.WebViewController;

import org.json.JSONObject;

public final class ExternalBridge extends Bridge {

    public static final String JS_NAMESPACE = "External";

    private static final String TAG = ExternalBridge.class.getSimpleName();

    public ExternalBridge(WebViewController controller, String solution) {
        super(controller, solution);
    }

    @JavascriptInterface
    public void openMap(String settings, String failure) {
        Log.d(TAG, "openMap called [settings, failure]: [" + settings + ", " + failure + "]");

        beginAsync(new SimpleRunnable("openMap", failure) {

            private static final String KEY_LATITUDE = "latitude";
            private static final String KEY_LONGITUDE = "longitude";
            private static final String KEY_LABEL = "label";
            private static final String KEY_ZOOM_LEVEL = "zoom";
            private static final int MAX_ZOOM_LEVEL = 21;

            @Override
            protected void tryExecute() throws Exception {
                JSONObject settingsObject = new JSONObject(settings);

                if (!hasRequiredParams(settingsObject)) {
                    Log.w(TAG, "openMap failed (latitude or longitude missing)");
                    invokeCallback(failure, "Latitude or longitude not specified");
                    return;
                }

                // getDouble throws JSONException when a coordinate is present but not numeric.
                double latitude = settingsObject.getDouble(KEY_LATITUDE);
                double longitude = settingsObject.getDouble(KEY_LONGITUDE);
                int zoomLevel = calculateZoomLevel(settingsObject);
                // With the null fallback, a missing label gives null and selects the plain ll form
                // of the URL.
                String label = settingsObject.optString(KEY_LABEL, null);

                launchMapActivity(latitude, longitude, zoomLevel, label);
            }

            /**
             * Map level value is between 0 (not zoomed at all) to 21 (zoomed in as much as possible), the Javascript API
             * defines a value between 0 and 100 which is mapped into a value between 1 and 21.
             */
            private int calculateZoomLevel(JSONObject jsonObject) {
                final int zoomLevel = jsonObject.optInt(KEY_ZOOM_LEVEL, 0);
                // A missing, non-numeric or non-positive zoom gives 0, which later means no z
                // parameter is added.
                if (zoomLevel <= 0) {
                    return 0;
                }
                if (zoomLevel >= 100) {
                    return MAX_ZOOM_LEVEL;
                }
                // Rounding up keeps every positive input at level 1 or above, e.g. 50 gives
                // ceil(10.5) = 11 and 1 gives ceil(0.21) = 1.
                return (int) Math.ceil((zoomLevel / 100D) * MAX_ZOOM_LEVEL);
            }


            private void launchMapActivity(double latitude, double longitude, int zoomLevel, String label) {
                final String url = buildMapIntentUrl(latitude, longitude, zoomLevel, label);
                Log.d(TAG, "Launching map intent [url]: [" + url + "]");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The view intent is started from the controller's context, so the map is shown by
                // whichever app handles the URL.
                controller.getContext().startActivity(intent);
            }

            private String buildMapIntentUrl(double latitude, double longitude, int zoomLevel, String label) {
                String url;
                if (!TextUtils.isEmpty(label)) {
                    label = Uri.encode(label) + "@" + latitude + "," + longitude;
                    url = "https://maps.google.com/maps?&q=" + label;
                } else {
                    url = "https://maps.google.com/maps?&ll=" + latitude + "," + longitude;
                }
                // Zoom 0 omits the z parameter, so the map app uses its own default zoom.
                if (zoomLevel != 0) {
                    url += "&z=" + zoomLevel;
                }
                return url;
            }


            private boolean hasRequiredParams(JSONObject settingsObject) {
                // Only the presence of both keys is checked here, and their values are validated
                // when read with getDouble.
                return settingsObject.has(KEY_LATITUDE) && settingsObject.has(KEY_LONGITUDE);
            }
        });
    }
}
