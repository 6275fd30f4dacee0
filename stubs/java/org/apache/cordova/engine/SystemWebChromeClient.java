// Stand-in for the modified Cordova library: the WebChromeClient that SystemWebViewEngine installs
// and the app subclasses; it writes the page's console messages to the debug log.
package org.apache.cordova.engine;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import org.apache.cordova.LOG;

public class SystemWebChromeClient extends WebChromeClient {
    private static final String TAG = "SystemWebChromeClient";
    protected final SystemWebViewEngine parentEngine;

    public SystemWebChromeClient(SystemWebViewEngine parentEngine) {
        this.parentEngine = parentEngine;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (consoleMessage.message() != null) {
            LOG.d(TAG, "%s:%d %s", consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message());
        }
        return super.onConsoleMessage(consoleMessage);
    }
}
