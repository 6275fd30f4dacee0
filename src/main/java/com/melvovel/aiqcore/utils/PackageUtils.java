package com.melvovel.aiqcore.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class PackageUtils {

    private static final String TAG = PackageUtils.class.getSimpleName();

    /**
     * Returns the version name of the app's package, or null if it can't be read.
     */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 are enough, because only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Couldn't read the version name of the package", e);
            // Callers must handle a null version name.
            return null;
        }
    }
}
