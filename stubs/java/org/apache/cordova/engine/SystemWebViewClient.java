// Stand-in for the modified Cordova library: the WebViewClient that SystemWebViewEngine installs
// and the app subclasses; it keeps its engine for subclasses and leaves loading to the WebView.
package org.apache.cordova.engine;

import android.webkit.WebViewClient;

public class SystemWebViewClient extends WebViewClient {
    protected final SystemWebViewEngine parentEngine;

    public SystemWebViewClient(SystemWebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }
}
