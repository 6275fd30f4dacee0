/*
 * Checks whether Google Play services is usable for one activity and keeps the result for later
 * questions. available() must run first. It stores the status code, whether the user can fix the
 * problem, and an error message. isUserRecoverable, getUserRecoverDialog and getErrorReason only
 * read that stored state, so before the first check they report false, null and null.
 */
package com.melvovel.aiqcore.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.melvovel.aiqcore.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GMSUtils {

    private static final String TAG = GMSUtils.class.getSimpleName();

    private int gmsStatusCode;
    private boolean isUserRecoverable;
    private String errorMessage;
    private Context context;
    private Activity activity;
    private AppCompatActivity appCompatActivity;

    /**
     * Only one of the two activity fields is set by each constructor. available and
     * getUserRecoverDialog use appCompatActivity whenever it is non-null.
     */
    public GMSUtils(AppCompatActivity activity) {
        this.appCompatActivity = activity;
        this.context = activity.getBaseContext();
    }

    public GMSUtils(Activity activity) {
        this.activity = activity;
        this.context = activity.getBaseContext();
    }

    public boolean available() {
        if (appCompatActivity != null)
            gmsStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(appCompatActivity);
        else
            gmsStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        switch (gmsStatusCode) {
            case ConnectionResult.SUCCESS:
                isUserRecoverable = false;
                errorMessage = null;
                // A successful check clears any error left by an earlier call.
                return true;
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
                Log.w(TAG, "GMS unavailable [statusCode]: [" + gmsStatusCode + "]");
                // Even within these three codes, only a code the library reports as
                // user-recoverable makes a dialog available. Other codes get a localized message
                // instead.
                if (GooglePlayServicesUtil.isUserRecoverableError(gmsStatusCode)) {
                    Log.i(TAG, "GMS installation issues are user-recoverable!");
                    isUserRecoverable = true;
                } else {
                    Log.w(TAG, "GMS installation is either outdated or disabled, but isn't user-recoverable");
                    isUserRecoverable = false;
                    errorMessage = context.getString(R.string.gms_error_unavailable);
                }
                break;
            // Any status not listed above counts as a broken install and can't be recovered by the
            // user.
            default:
                Log.w(TAG, "GMS returned bad status code");
                isUserRecoverable = false;
                errorMessage = context.getString(R.string.gms_error_invalid_install);
        }
        return false;
    }

    public boolean isUserRecoverable() {
        return isUserRecoverable;
    }

    /**
     * Returns a dialog only if the last available() call found a user-recoverable problem, passing
     * request code 0. Otherwise it returns null.
     */
    public Dialog getUserRecoverDialog() {
        if (isUserRecoverable) {
            if (appCompatActivity != null)
                return GooglePlayServicesUtil.getErrorDialog(gmsStatusCode, appCompatActivity, 0);
            else
                return GooglePlayServicesUtil.getErrorDialog(gmsStatusCode, activity, 0);
        } else {
            Log.w(TAG, "Calling getUserRecoverDialog without GMS-error that is user-recoverable!");
            return null;
        }
    }

    /**
     * Null after a successful check or before any check has run.
     */
    public String getErrorReason() {
        return errorMessage;
    }
}
