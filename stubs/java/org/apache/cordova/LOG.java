// Stand-in for the modified Cordova library: thin wrapper over android.util.Log with printf-style
// messages.
package org.apache.cordova;

import android.util.Log;

public class LOG {

    public static void d(String tag, String s) {
        // Cordova's LOG drops messages below its log level; this always logs.
        Log.d(tag, s);
    }

    public static void d(String tag, String s, Object... args) {
        Log.d(tag, String.format(s, args));
    }

    public static void w(String tag, String s) {
        Log.w(tag, s);
    }

    public static void e(String tag, String s) {
        Log.e(tag, s);
    }

    public static void e(String tag, String s, Throwable e) {
        Log.e(tag, s, e);
    }
}
