// Stand-in for the modified Cordova library: one <feature> of config.xml, the service name the page
// uses in cordova.exec and the plugin class named by its "android-package" param.
package org.apache.cordova;

public class PluginEntry {
    public final String service;
    public final String pluginClass;

    public PluginEntry(String service, String pluginClass) {
        this.service = service;
        this.pluginClass = pluginClass;
    }
}
