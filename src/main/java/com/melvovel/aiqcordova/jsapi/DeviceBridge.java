/*
 * Gives JavaScript in the WebView three device services: the current connection status through a
 * callback, the OS name and release as a JSON string, and a pushed event whenever connectivity
 * changes. The constructor registers an inner listener with the shared ConnectionMonitor, and
 * cleanup removes it before the superclass cleanup runs. That listener forwards each status change
 * to invokeConnectionStatusChangedCallbacks, which raises the JavaScript event.
 */
package com.melvovel.aiqcordova.jsapi;

import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.melvovel.aiqcordova.web.WebViewController;
import com.melvovel.aiqcore.networking.ConnectionMonitor;
import com.melvovel.aiqcore.sync.notification.SyncEvent;
import com.google.gson.JsonArray;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceBridge extends Bridge {

    public static final String JS_NAMESPACE = "Device";
    private static final String TAG = DeviceBridge.class.getSimpleName();

    private final ConnectionStatusChangedListener connectionStatusChangedListener = new ConnectionStatusChangedListener();
    private final ConnectionMonitor connectionMonitor;

    public DeviceBridge(WebViewController controller, String solution, ConnectionMonitor connectionMonitor) {
        super(controller, solution);

        // The listener is an inner class and holds this bridge, so the monitor keeps the bridge
        // reachable until cleanup unregisters it.
        connectionMonitor.addListener(connectionStatusChangedListener);
        this.connectionMonitor = connectionMonitor;
    }

    @Override
    public void cleanup() {
        // Unregistering first stops connection events from being dispatched through a bridge whose
        // superclass state has already been torn down.
        connectionMonitor.removeListener(connectionStatusChangedListener);

        super.cleanup();
    }

    @JavascriptInterface
    public void getNetworkInfo(String callback) {
        Log.d(TAG, "getNetworkInfo called [callback]: [" + callback + "]");

        // The status reaches the callback as the text "true" or "false", produced by
        // Boolean.toString.
        invokeCallback(callback, Boolean.toString(connectionMonitor.getConnectionStatus()), true, false);

        Log.i(TAG, "getNetworkInfo succeeded");
    }

    @JavascriptInterface
    public String getInfo() {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("os", "Android");
            deviceInfo.put("version", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            // Impossible to fail
        }
        return deviceInfo.toString();
    }


    private void invokeConnectionStatusChangedCallbacks(final boolean connected) {
        // The event carries one parameter, the new status, wrapped in a single-element Gson array
        // and sent to the "all" target.
        final JsonArray paramList = new JsonArray();
        paramList.add(connected);
        triggerJavascriptEvent(WellKnownKeys.EVENT_TYPE_CONNECTION_STATUS_CHANGED, "all", paramList, false, false);
    }

    private class ConnectionStatusChangedListener implements ConnectionMonitor.ConnectionStatusChangedListener {

        @Override
        public void onConnectionStatusChanged(boolean connected) {
            Log.d(TAG, "Processing connection status change event [type]: [" + SyncEvent.format(SyncEvent.ConnectionStatusChanged) + "]");

            // Any exception from dispatching the event is caught and logged here, so it does not
            // leave the monitor's listener call.
            try {
                invokeConnectionStatusChangedCallbacks(connected);
            } catch (Exception e) {
                Log.e(TAG, "Error while processing callbacks for sync event [type]: [" + SyncEvent.format(SyncEvent.ConnectionStatusChanged) + "]");
            }
        }
    }
}
