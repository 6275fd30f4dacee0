// Stand-in for the modified Cordova library: creates one CordovaPlugin per config.xml plugin entry,
// passes the web view's pause, resume and destroy on to them, and runs the page's cordova.exec
// calls (exposed to the page as the "_cordovaNative" object by SystemWebViewEngine).
package org.apache.cordova;

import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class PluginManager {
    private static final String TAG = "PluginManager";

    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<>();

    PluginManager(CordovaWebView webView, CordovaInterface cordova, Collection<PluginEntry> entries,
            CordovaPreferences preferences) {
        // Every plugin is created here at once; Cordova creates a plugin on first use unless its
        // feature has an onload param.
        for (PluginEntry entry : entries) {
            try {
                CordovaPlugin plugin = (CordovaPlugin) Class.forName(entry.pluginClass)
                    .getDeclaredConstructor().newInstance();
                plugin.privateInitialize(entry.service, cordova, webView, preferences);
                plugins.put(entry.service, plugin);
            } catch (ReflectiveOperationException | ClassCastException e) {
                LOG.e(TAG, "Could not create plugin " + entry.service + " (" + entry.pluginClass + ")", e);
            }
        }
    }

    public CordovaPlugin getPlugin(String service) {
        return plugins.get(service);
    }

    /**
     * Called by the page's cordova.exec. Answers a JSON object: {"status":"ok","message":result}
     * or {"status":"error","message":reason}.
     */
    @JavascriptInterface
    public String exec(String service, String action, String argsJson) {
        JSONObject answer = new JSONObject();
        try {
            CordovaPlugin plugin = plugins.get(service);
            if (plugin == null) {
                return answer.put("status", "error").put("message", "No plugin for service " + service).toString();
            }
            JSONArray args = argsJson != null ? new JSONArray(argsJson) : new JSONArray();
            try {
                Object result = plugin.execute(action, args);
                answer.put("status", "ok").put("message", result != null ? result : JSONObject.NULL);
            } catch (Exception e) {
                LOG.e(TAG, "Plugin " + service + " failed on " + action, e);
                answer.put("status", "error").put("message", String.valueOf(e.getMessage()));
            }
            return answer.toString();
        } catch (JSONException e) {
            return "{\"status\":\"error\",\"message\":\"Bad arguments\"}";
        }
    }

    void onPause(boolean multitasking) {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onPause(multitasking);
        }
    }

    void onResume(boolean multitasking) {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onResume(multitasking);
        }
    }

    void onDestroy() {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onDestroy();
        }
    }
}
