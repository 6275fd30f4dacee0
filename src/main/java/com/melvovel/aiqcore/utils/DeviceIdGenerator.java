package com.melvovel.aiqcore.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

public class DeviceIdGenerator {

    private static final String TAG = DeviceIdGenerator.class.getSimpleName();
    private static final String PREF_DEVICE_ID = "PREF_DEVICE_ID";

    /**
     * This known ANDROID_ID value is shared by many devices, so it is treated as unusable and
     * replaced by a UUID.
     */
    private static final String BROKEN_DEVICE_ID = "9774d56d682e549c";

    /**
     * Static cache shared by all instances for the process lifetime. Calling clean() does not
     * reset it, so the old id is still returned until restart.
     */
    private static String deviceId;

    private final Context context;

    public DeviceIdGenerator(Context context) {
        this.context = context;
    }
    /**
     * Retrieve the device ID. Will be stable across app restarts.
     *
     * @return device id in String format
     */
    public String getDeviceId() {
        // Not synchronized, so concurrent first calls may generate twice. The stored preference
        // settles on the last write.
        if (deviceId == null) {
            generateDeviceId();
        }
        return deviceId;
    }

    /**
     * Removes the stored device id from shared preferences
     */
    public void clean() {
        SharedPreferences prefs = context.getSharedPreferences(PREF_DEVICE_ID, Context.MODE_PRIVATE);
        prefs.edit().remove(PREF_DEVICE_ID).apply();
    }

    /**
     * Generate the device id.
     * If not already set - will try to get ANDROID_ID and if that's not available - use java.util.UUID
     * Once enerated the value has been saved in shared preferences and will be kept throughout app restarts
     */
    private void generateDeviceId() {
        SharedPreferences prefs = context.getSharedPreferences(PREF_DEVICE_ID, Context.MODE_PRIVATE);
        deviceId = prefs.getString(PREF_DEVICE_ID, null);
        if (!TextUtils.isEmpty(deviceId)) {
            Log.d(TAG, "Device ID loaded from preferences [deviceId]: ["+deviceId+"]");
        } else {
            // Try to generate the deviceId from Android system ID (ANDROID_ID)
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            // As a last resort, generate a unique ID that is stable across app-restarts
            if (TextUtils.isEmpty(deviceId) || BROKEN_DEVICE_ID.equals(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                Log.d(TAG, "Device ID generated from UUID [deviceId]: [" + deviceId + "]");
            } else {
                Log.d(TAG, "Device ID loaded from ANDROID_ID [deviceId]: [" + deviceId + "]");
            }
            // Persisted so that a random UUID stays stable across restarts.
            prefs.edit().putString(PREF_DEVICE_ID, deviceId).apply();
        }
    }

}
