// Stand-in for the modified Cordova library: the engine that owns the real view behind a
// CordovaWebView (here always engine.SystemWebViewEngine and its android.webkit.WebView).
package org.apache.cordova;

import android.view.View;

public interface CordovaWebViewEngine {

    void init(CordovaWebView parentWebView, CordovaInterface cordova, PluginManager pluginManager);

    View getView();

    void loadUrl(String url);

    void clearCache();

    /** The view goes off screen; unless keepRunning, the page's timers stop too. */
    void pause(boolean keepRunning);

    void resume();

    void destroy();
}
