// Stand-in for the modified Cordova library: reads the app's res/xml/config.xml. Each
// <feature name><param name="android-package" value/></feature> becomes a PluginEntry, each
// <preference name value> goes into CordovaPreferences, and <content src> is the start page.
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

public class ConfigXmlParser {
    private static final String TAG = "ConfigXmlParser";

    private final CordovaPreferences prefs = new CordovaPreferences();
    private final ArrayList<PluginEntry> pluginEntries = new ArrayList<>();
    private String launchUrl = Config.DEFAULT_START_URL;

    public CordovaPreferences getPreferences() {
        return prefs;
    }

    public ArrayList<PluginEntry> getPluginEntries() {
        return pluginEntries;
    }

    public String getLaunchUrl() {
        return launchUrl;
    }

    public void parse(Context context) {
        int id = context.getResources().getIdentifier("config", "xml", context.getPackageName());
        if (id == 0) {
            LOG.e(TAG, "res/xml/config.xml is missing!");
            return;
        }
        XmlResourceParser xml = context.getResources().getXml(id);
        try {
            parse(xml);
        } catch (XmlPullParserException | IOException e) {
            LOG.e(TAG, "Could not read res/xml/config.xml", e);
        } finally {
            xml.close();
        }
        Config.setStartUrl(launchUrl);
    }

    private void parse(XmlResourceParser xml) throws XmlPullParserException, IOException {
        String service = null;
        String pluginClass = null;
        for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event == XmlPullParser.START_TAG) {
                switch (xml.getName()) {
                    case "feature":
                        service = xml.getAttributeValue(null, "name");
                        pluginClass = null;
                        break;
                    case "param":
                        if (service != null && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                            pluginClass = xml.getAttributeValue(null, "value");
                        }
                        break;
                    case "preference":
                        String name = xml.getAttributeValue(null, "name");
                        if (name != null) {
                            prefs.set(name, xml.getAttributeValue(null, "value"));
                        }
                        break;
                    case "content":
                        String src = xml.getAttributeValue(null, "src");
                        if (src != null) {
                            launchUrl = src;
                        }
                        break;
                }
            } else if (event == XmlPullParser.END_TAG && "feature".equals(xml.getName())) {
                if (service != null && pluginClass != null) {
                    pluginEntries.add(new PluginEntry(service, pluginClass));
                } else {
                    LOG.w(TAG, "Feature without android-package ignored: " + service);
                }
                service = null;
                pluginClass = null;
            }
        }
    }
}
