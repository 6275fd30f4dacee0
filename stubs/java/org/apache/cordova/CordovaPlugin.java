// Stand-in for the modified Cordova library: base class of the native plugins that config.xml lists.
// PluginManager creates one per <feature>, hands it the host and the web view, calls its lifecycle
// methods, and runs the page's cordova.exec calls through execute().
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    public CordovaInterface cordova;
    public CordovaWebView webView;
    protected CordovaPreferences preferences;
    private String serviceName;

    final void privateInitialize(String serviceName, CordovaInterface cordova, CordovaWebView webView,
            CordovaPreferences preferences) {
        this.serviceName = serviceName;
        this.cordova = cordova;
        this.webView = webView;
        this.preferences = preferences;
        initialize(cordova, webView);
    }

    /** Called once the plugin has its host and web view. */
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Runs an action the page asked for with cordova.exec, on the web view's bridge thread. The
     * returned value (a JSONObject, JSONArray, String, Number, Boolean or null) reaches the page's
     * success callback; a thrown exception reaches its failure callback with the exception's message.
     */
    public Object execute(String action, JSONArray args) throws JSONException {
        // Cordova's execute takes a CallbackContext and returns false for an unknown action; this
        // stub throws instead.
        throw new UnsupportedOperationException("Unknown action " + action + " of " + serviceName);
    }

    public void onPause(boolean multitasking) {
    }

    public void onResume(boolean multitasking) {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
