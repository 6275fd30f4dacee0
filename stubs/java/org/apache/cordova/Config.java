// Stand-in for the modified Cordova library: static access to the start page named by the
// <content src> of the config.xml that ConfigXmlParser read last (a bare file name such as
// "index.html", as the app compares it with the file name of a console message's source).
package org.apache.cordova;

public class Config {
    static final String DEFAULT_START_URL = "index.html";
    private static String startUrl = DEFAULT_START_URL;

    static void setStartUrl(String url) {
        startUrl = url;
    }

    public static String getStartUrl() {
        return startUrl;
    }
}
