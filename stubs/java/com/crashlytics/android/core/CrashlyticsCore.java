// Stand-in for the crash-reporting service's CrashlyticsCore: keeps the user identifier, name,
// e-mail and string keys set on it, and logs them with any uncaught exception before handing the
// exception on.
package com.crashlytics.android.core;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.LinkedHashMap;
import java.util.Map;

public class CrashlyticsCore {
    private static final String TAG = "CrashlyticsCore";

    private final Map<String, String> mStrings = new LinkedHashMap<>();
    private String mUserIdentifier;
    private String mUserName;
    private String mUserEmail;

    public CrashlyticsCore() {
    }

    /** Returns the core of the Crashlytics kit given to Fabric.with, or null before that. */
    public static CrashlyticsCore getInstance() {
        Crashlytics kit = Fabric.getKit(Crashlytics.class);
        return kit != null ? kit.core : null;
    }

    public synchronized void setUserIdentifier(String identifier) {
        mUserIdentifier = identifier;
    }

    public synchronized void setUserName(String name) {
        mUserName = name;
    }

    public synchronized void setUserEmail(String email) {
        mUserEmail = email;
    }

    public synchronized void setString(String key, String value) {
        mStrings.put(key, value);
    }

    /** Installs the handler that reports uncaught exceptions; called when the kit is initialised. */
    public void start() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Only logs here, unlike Crashlytics, which sends the crash with user and keys to
                // its service.
                Log.e(TAG, "Crash in thread " + thread.getName() + ", " + describe(), throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    private synchronized String describe() {
        return "user: " + mUserIdentifier + " (" + mUserName + ", " + mUserEmail + "), keys: " + mStrings;
    }
}
