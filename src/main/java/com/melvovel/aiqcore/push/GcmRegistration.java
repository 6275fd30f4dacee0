package com.melvovel.aiqcore.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.melvovel.aiqcore.R;
import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.managers.SyncStatusStore;
import com.melvovel.aiqcore.managers.SyncStatusStoreImpl;
import com.melvovel.aiqcore.networking.ConnectionBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Class that holds all logic required for registering with GCM and Appear IQ Core Backend. Most
 * methods in this class are meant to be used on a background thread. That is already handled by
 * this class.
 */
public final class GcmRegistration {
    private static final String TAG = GcmRegistration.class.getSimpleName();

    //For LocalBroadcastManager
    public static final String REGISTRATION_COMPLETE_BROADCAST = "gcmRegistrationComplete";

    // For JSON body in request to register the GCM token.
    private static final String SERVICE_KEY = "service";
    private static final String TOKEN_KEY = "token";
    private static final String SERVICE_GCM = "gcm";

    private static final String PREF_REGISTRATION_ID = "GcmRegistrationId";

    /**
     * Single process-wide instance, created lazily under the class lock in getInstance.
     */
    private static GcmRegistration mInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    /**
     * Set before a task starts and cleared only in onPostExecute. While it is set, further
     * register/unregister calls are dropped, not queued.
     */
    private boolean mIsBusy;

    private Timer mTimer;
    private int mRetryDelay;
    private int mRetryMaxAttempts;
    private int mRetryMultiplier;
    private int mRetryCount;

    private GcmRegistration(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREF_REGISTRATION_ID, Context.MODE_PRIVATE);
    }

    public synchronized static GcmRegistration getInstance(Context context) {
        if (mInstance == null) {
            // Use application context to prevent leaking Activity/Service context
            mInstance = new GcmRegistration(context.getApplicationContext());
        }
        return mInstance;
    }

    public boolean isRegistered() {
        // The stored ID defaults to "", so empty means not registered.
        return !getGcmRegistrationId().isEmpty();
    }

    public void register() {
        if (mIsBusy) {
            Log.w(TAG, "Register called while another task is in progress. The call was dropped.");
            return;
        }

        mIsBusy = true;
        new RegisterTask().execute();
    }

    public void unregister() {
        if (mIsBusy) {
            Log.w(TAG, "Unregister called while another task is in progress. The call was dropped.");
            return;
        }

        mIsBusy = true;
        new UnregisterTask().execute();
    }

    private final class RegisterTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Check if Google Play Services is available and version up-to-date
            GoogleApiAvailability gsa = GoogleApiAvailability.getInstance();
            int statusCode = gsa.isGooglePlayServicesAvailable(mContext);
            if (statusCode != ConnectionResult.SUCCESS) {
                Log.e(TAG, "Failed to register with GCM, Google Play Services are not available.");
                return null;
            }

            // Delete existing GCM registration if any
            setGcmRegistrationId("");

            String token;
            try {
                token = getGcmTokenFromGoogle();
            } catch (Exception ex) {
                Log.e(TAG, "Failed to register with GCM.", ex);
                // Let the user retry; the stored registration ID stays cleared.
                return null;
            }

            // The token is stored before the backend call. A later backend failure does not clear
            // it, so isRegistered can be true while the backend lacks the token.
            setGcmRegistrationId(token);
            doRegisterTokenWithBackend(token);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Broadcast fires on success and on every early return. Receivers should check
            // isRegistered rather than assume success.
            broadcastRegistrationComplete();
            mIsBusy = false;
        }

    }

    private final class UnregisterTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Delete existing GCM registration if any
            setGcmRegistrationId("");

            try {
                InstanceID iid = InstanceID.getInstance(mContext);
                String senderId = mContext.getString(R.string.gcm_defaultSenderId);
                Log.i(TAG, "Unregistering from GCM, senderId = \"" + senderId + "\".");
                iid.deleteToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            } catch (Exception ex) {
                Log.e(TAG, "Failed to unregister from GCM.", ex);
                // Let the user retry; the stored registration ID stays cleared.
                return null;
            }

            Log.i(TAG, "Successfully unregistered from GCM.");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            broadcastRegistrationComplete();
            mIsBusy = false;
        }
    }

    private void broadcastRegistrationComplete() {
        Intent intent = new Intent(REGISTRATION_COMPLETE_BROADCAST);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void doRegisterTokenWithBackend(String token) {
        if (TextUtils.isEmpty(token)) {
            Log.e(TAG, "Failed to send GCM token to backend, no GCM token.");
            return;
        }

        // Get the current auth token and then the URL to send the GCM token to. TextUtils is
        // used on the auth token instead of '== null' because we should not even
        // try to send request to backend with null as auth token.
        AiqAccountManagerImpl accountManager = AiqAccountManagerImpl.getInstance();
        AiqAccount account = accountManager.getAccount();
        // A missing account and an empty auth token are both treated as not logged in.
        if (account == null || TextUtils.isEmpty(account.getToken())) {
            Log.e(TAG, "Failed to send GCM token to backend, no auth token (perhaps not logged in).");
            return;
        }

        // Without a push URL for this account there is nowhere to send the token.
        String url = getPushUrlForAccount(account);
        if (TextUtils.isEmpty(url)) {
            Log.e(TAG, "Failed to send GCM token to backend, no push URL for this account.");
            return;
        }

        try {
            JsonObject data = new JsonObject();
            data.addProperty(SERVICE_KEY, SERVICE_GCM);
            data.addProperty(TOKEN_KEY, token);

            ConnectionBuilder builder = new ConnectionBuilder();
            // The request runs asynchronously, and its outcome, including any retry, is handled in
            // BackendRegistrationResponseCallback.
            builder.put(url).body(data).executeAsync(new BackendRegistrationResponseCallback());
        } catch (Exception ex) {
            Log.e(TAG, "Failed to send GCM token to backend, exception while creating HTTP request.", ex);
            return;
        }
    }

    private String getGcmRegistrationId() {
        // Return empty string to make sure that we can avoid unnecessary null-check later.
        return mPrefs.getString(PREF_REGISTRATION_ID, "");
    }

    private void setGcmRegistrationId(String registrationId) {
        mPrefs.edit().putString(PREF_REGISTRATION_ID, registrationId).apply();
    }

    private String getGcmTokenFromGoogle() throws IOException {
        InstanceID iid = InstanceID.getInstance(mContext);
        String senderId = mContext.getString(R.string.gcm_defaultSenderId);
        Log.i(TAG, "Registering with GCM, senderId = \"" + senderId + "\".");
        String token = iid.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        Log.i(TAG, "Successfully registered with GCM for senderId = \"" + senderId + "\".");
        return token;
    }


    private String getPushUrlForAccount(AiqAccount account) {
        SyncStatusStore store = null;
        try {
            // The store is closed in finally even if getPushUrl throws. The null check covers a
            // constructor failure.
            store = new SyncStatusStoreImpl(mContext, account);
            return store.getPushUrl();
        } finally {
            if (store != null) {
                store.close();
            }
        }
    }

    private void initializeRetryTimerForBackendRegistration() {
        mTimer = new Timer(TAG);
        Resources res = mContext.getResources();
        // Limits come from resources, and the count restarts at 0 whenever the timer is recreated.
        mRetryMaxAttempts = res.getInteger(R.integer.SYNC_RETRY_MAX_ATTEMPTS);
        mRetryMultiplier = res.getInteger(R.integer.SYNC_RETRY_MULTIPLIER);
        mRetryDelay = res.getInteger(R.integer.SYNC_RETRY_SHORT_SEC);
        mRetryCount = 0;
    }

    private void scheduleRetryForBackendRegistration() {
        // The timer is created lazily and cleared once a registration request has finished.
        if (mTimer == null) {
            initializeRetryTimerForBackendRegistration();
        }

        // The check uses <=, so up to max attempts plus one retries are scheduled. The multiplier
        // is applied before the first schedule: delay 5 with multiplier 2 gives 10, 20, 40 seconds.
        if (mRetryCount <= mRetryMaxAttempts) {
            mRetryCount++;
            mRetryDelay = mRetryDelay * mRetryMultiplier;
            mTimer.schedule(new BackendRegistrationTimerTask(), mRetryDelay * DateUtils.SECOND_IN_MILLIS);
        }
    }

    /**
     * Stops the retry timer's thread and drops it, so a new sequence starts with a fresh timer.
     */
    private void clearRetryTimer() {
        Timer timer = mTimer;
        mTimer = null;
        if (timer != null) {
            timer.cancel();
        }
    }

    private final class BackendRegistrationTimerTask extends TimerTask {

        @Override
        public void run() {
            // Getting a GCM token may fail, e.g. when the network is not available.
            try {
                // Each retry fetches the token again and sends it, but does not store it in
                // preferences.
                String token = getGcmTokenFromGoogle();
                doRegisterTokenWithBackend(token);
            } catch (Exception ex) {
                Log.e(TAG, "Exception while trying to retry sending GCM token to backend.", ex);
            }
        }
    }

    private final class BackendRegistrationResponseCallback implements Callback {

        @Override
        public void onFailure(Call call, IOException exception) {
            Log.e(TAG, "Failed to send GCM token to backend, exception during HTTP request.", exception);
            // Clearing the timer means the next retry sequence starts with a fresh timer and count.
            clearRetryTimer();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            int httpStatusCode = response.code();
            // Only the status and message are used; the body is released at once.
            response.close();

            // 201 and 204 count as success. Only 5xx responses are retried. Every other status
            // gives up without retrying.
            if (httpStatusCode == HttpURLConnection.HTTP_CREATED ||
                    httpStatusCode == HttpURLConnection.HTTP_NO_CONTENT) {

                Log.i(TAG, "Push notification registration request was successful.");
                clearRetryTimer();
            } else if (httpStatusCode >= 500 && httpStatusCode <= 599) {
                Log.e(TAG, "Failed to send GCM token to backend, will retry. HTTP status code = " +
                        httpStatusCode + ", message = \"" + response.message() + "\".");
                scheduleRetryForBackendRegistration();
            } else {
                Log.e(TAG, "Failed to send GCM token to backend. HTTP status code = " +
                        httpStatusCode + ", message = \"" + response.message() + "\".");
                clearRetryTimer();
            }
        }
    }

}
