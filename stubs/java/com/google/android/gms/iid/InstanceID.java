// Stand-in for the push service's InstanceID (play-services-iid is not served): tokens are made
// on the device (random) and kept in SharedPreferences per sender and scope until deleted.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {
    private static final String PREFS_NAME = "com.google.android.gms.iid.InstanceID";
    private static final String KEY_ID = "id";
    private static final String KEY_TOKEN_PREFIX = "token|";

    private static InstanceID sInstance;

    private final SharedPreferences mPrefs;
    private final SecureRandom mRandom = new SecureRandom();

    private InstanceID(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceID(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Returns the token kept for this sender and scope, making and keeping a new one if there is
     * none.
     */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras)
            throws IOException {
        String key = KEY_TOKEN_PREFIX + authorizedEntity + "|" + scope;
        String token = mPrefs.getString(key, null);
        if (token == null) {
            // Unlike the library's getToken, this does no network I/O and never throws
            // IOException, and the extras are ignored.
            token = getId() + ":" + randomString(105);
            mPrefs.edit().putString(key, token).apply();
        }
        return token;
    }

    /** Deletes the token kept for this sender and scope; getToken then makes a new one. */
    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        mPrefs.edit().remove(KEY_TOKEN_PREFIX + authorizedEntity + "|" + scope).apply();
    }

    /** Drops every kept token; used when the tokens are refreshed. */
    synchronized void dropTokens() {
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : mPrefs.getAll().keySet()) {
            if (key.startsWith(KEY_TOKEN_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    private String getId() {
        String id = mPrefs.getString(KEY_ID, null);
        if (id == null) {
            id = randomString(11);
            mPrefs.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }

    private String randomString(int length) {
        byte[] bytes = new byte[length];
        mRandom.nextBytes(bytes);
        String s = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return s.substring(0, length);
    }
}
