// Stand-in for the customer-messaging service's Intercom client: keeps the registered user, the
// attributes set on it and the events logged for it until logout().
package io.intercom.android.sdk;

import android.app.Application;
import android.util.Log;

import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the user, its attributes and its events only in memory and in the log, and ignores the API
 * key and the application, whereas the SDK sends them to Intercom's servers.
 */
public class Intercom {
    private static final String TAG = "Intercom";

    private static Intercom sClient;

    private final String mAppId;
    private String mUserId;
    private final Map<String, Object> mUserAttributes = new LinkedHashMap<>();
    private final List<String> mEvents = new ArrayList<>();

    private Intercom(String appId) {
        mAppId = appId;
    }

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        sClient = new Intercom(appId);
    }

    public static synchronized Intercom client() {
        if (sClient == null) {
            Log.w(TAG, "client() called before initialize()");
            sClient = new Intercom(null);
        }
        return sClient;
    }

    public synchronized void registerIdentifiedUser(Registration registration) {
        mUserId = registration.getUserId();
        Log.i(TAG, "Registered user " + mUserId + " for app " + mAppId);
    }

    public synchronized void updateUser(UserAttributes attributes) {
        mUserAttributes.putAll(attributes.mAttributes);
        Log.i(TAG, "Updated user " + mUserId + ": " + mUserAttributes);
    }

    public synchronized void logEvent(String eventName) {
        mEvents.add(eventName);
        Log.i(TAG, "Logged event " + eventName + " for user " + mUserId);
    }

    public synchronized void logout() {
        Log.i(TAG, "Logged out user " + mUserId);
        clearUser();
    }

    private void clearUser() {
        mUserId = null;
        mUserAttributes.clear();
        mEvents.clear();
    }
}
