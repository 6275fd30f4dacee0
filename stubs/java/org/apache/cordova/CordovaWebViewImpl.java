// Stand-in for the modified Cordova library: the CordovaWebView the app creates. init creates the
// plugins of config.xml and sets up the engine; loading, cache, pause, resume and destroy go to the
// engine's WebView, to the plugins and, as "pause"/"resume" document events, to the page.
package org.apache.cordova;

import android.content.Context;
import android.view.View;

import org.apache.cordova.engine.SystemWebViewEngine;

import java.util.List;

public class CordovaWebViewImpl implements CordovaWebView {
    private final CordovaWebViewEngine engine;
    private CordovaInterface cordova;
    private PluginManager pluginManager;
    private String aiqUserHash;

    public static CordovaWebViewEngine createEngine(Context context, CordovaPreferences preferences) {
        return new SystemWebViewEngine(context, preferences);
    }

    public CordovaWebViewImpl(CordovaWebViewEngine engine) {
        this.engine = engine;
    }

    @Override
    public void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences) {
        if (this.cordova != null) {
            throw new IllegalStateException("CordovaWebView is already initialized");
        }
        this.cordova = cordova;
        pluginManager = new PluginManager(this, cordova, pluginEntries, preferences);
        engine.init(this, cordova, pluginManager);
    }

    @Override
    public boolean isInitialized() {
        return cordova != null;
    }

    @Override
    public View getView() {
        return engine.getView();
    }

    @Override
    public CordovaWebViewEngine getEngine() {
        return engine;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void loadUrl(String url) {
        engine.loadUrl(url);
    }

    @Override
    public void clearCache() {
        engine.clearCache();
    }

    @Override
    public void handlePause(boolean keepRunning) {
        if (!isInitialized()) {
            return;
        }
        pluginManager.onPause(keepRunning);
        fireDocumentEvent("pause");
        engine.pause(keepRunning);
    }

    @Override
    public void handleResume(boolean keepRunning) {
        if (!isInitialized()) {
            return;
        }
        engine.resume();
        pluginManager.onResume(keepRunning);
        fireDocumentEvent("resume");
    }

    @Override
    public void handleDestroy() {
        if (isInitialized()) {
            pluginManager.onDestroy();
        }
        engine.destroy();
    }

    @Override
    public void setAiqUserHash(String aiqUserHash) {
        this.aiqUserHash = aiqUserHash;
    }

    /** The signed-in account's hash the app set, or null if none was set. */
    public String getAiqUserHash() {
        return aiqUserHash;
    }

    private void fireDocumentEvent(String type) {
        // Pages without cordova.js (for example before it was unpacked) just skip the event.
        engine.loadUrl("javascript:window.cordova&&cordova.fireDocumentEvent('" + type + "');");
    }
}
