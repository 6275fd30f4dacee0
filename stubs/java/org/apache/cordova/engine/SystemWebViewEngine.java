// Stand-in for the modified Cordova library: the engine over a real android.webkit.WebView. init
// enables JavaScript, installs the default Cordova clients and exposes the plugins to cordova.js
// as "_cordovaNative"; the other calls act on the WebView itself.
package org.apache.cordova.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;

public class SystemWebViewEngine implements CordovaWebViewEngine {
    protected final WebView webView;
    protected final CordovaPreferences preferences;
    protected CordovaWebView parentWebView;
    protected CordovaInterface cordova;
    protected PluginManager pluginManager;
    private boolean timersPaused;

    public SystemWebViewEngine(Context context, CordovaPreferences preferences) {
        this.webView = new WebView(context);
        this.preferences = preferences;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, PluginManager pluginManager) {
        this.parentWebView = parentWebView;
        this.cordova = cordova;
        this.pluginManager = pluginManager;

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new SystemWebViewClient(this));
        webView.setWebChromeClient(new SystemWebChromeClient(this));
        // The PluginManager itself is exposed here, whereas public Cordova exposes a
        // SystemExposedJsApi over its bridge, which checks a bridge secret on each call.
        webView.addJavascriptInterface(pluginManager, "_cordovaNative");
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void loadUrl(final String url) {
        // The WebView must be driven from the UI thread; bridges may call from other threads.
        Runnable load = new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        };
        if (cordova != null) {
            cordova.getActivity().runOnUiThread(load);
        } else {
            load.run();
        }
    }

    @Override
    public void clearCache() {
        webView.clearCache(true);
    }

    @Override
    public void pause(boolean keepRunning) {
        webView.onPause();
        if (!keepRunning) {
            webView.pauseTimers();
            timersPaused = true;
        }
    }

    @Override
    public void resume() {
        webView.onResume();
        if (timersPaused) {
            webView.resumeTimers();
            timersPaused = false;
        }
    }

    @Override
    public void destroy() {
        webView.destroy();
    }
}
