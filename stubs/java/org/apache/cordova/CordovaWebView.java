// Stand-in for the modified Cordova library: the web view the app builds its screen around (this
// build adds setAiqUserHash, which the app calls with the signed-in account's hash before init).
package org.apache.cordova;

import android.view.View;

import java.util.List;

public interface CordovaWebView {

    void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences);

    boolean isInitialized();

    View getView();

    CordovaWebViewEngine getEngine();

    void loadUrl(String url);

    void clearCache();

    void handlePause(boolean keepRunning);

    void handleResume(boolean keepRunning);

    void handleDestroy();

    void setAiqUserHash(String aiqUserHash);
}
