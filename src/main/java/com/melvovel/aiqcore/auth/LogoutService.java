/*
 * Handles logout intents one at a time on the IntentService worker thread. Each intent first
 * triggers a local ACTION_LOGOUT broadcast. Then, if the intent carries both an auth token and a
 * logout URL, it sends a POST containing the device id to that URL. Server errors and I/O failures
 * are only logged.
 */
package com.melvovel.aiqcore.auth;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.melvovel.aiqcore.networking.ConnectionBuilder;
import com.melvovel.aiqcore.utils.DeviceIdGenerator;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Response;

/**
 * Performs a logout: broadcasts the {@see ACTION_LOGOUT} intent locally, then sends a POST
 * with the device id to the logoutUrl supplied in the intent.
 */
public class LogoutService extends IntentService {
	public static final String ACTION_LOGOUT = "com.melvovel.intent.action.LOGOUT";
	private static final String TAG = LogoutService.class.getSimpleName();
	private static final String DEVICE_ID_KEY = "deviceId";
	public static final String EXTRA_LOGOUT_URL = "logoutUrl";
	public static final String EXTRA_AUTH_TOKEN = "token";

	public LogoutService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Sent before the extras are checked, so local receivers learn of the logout even when no
		// server request follows.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_LOGOUT));

		String logoutUrl = intent.getStringExtra(EXTRA_LOGOUT_URL);

		String authToken = intent.getStringExtra(EXTRA_AUTH_TOKEN);
		// The token is checked before the URL, so an intent missing both logs only the token
		// error.
		if (TextUtils.isEmpty(authToken)) {
			Log.e(TAG, "Can't logout - no authentication token was passed to the intent");
			return;
		}

		if (TextUtils.isEmpty(logoutUrl)) {
			Log.w(TAG, "Can't logout - logoutUrl is empty");
			return;
		}

		Log.d(TAG, "Sending logout request to backend");
		requestLogout(logoutUrl, authToken);
	}

	/**
	 * Best effort: failures are logged and not retried, and the caller gets no result.
	 */
	private void requestLogout(String logoutUrl, String authToken) {
		Response response = null;
		try {
			DeviceIdGenerator deviceIdGenerator = new DeviceIdGenerator(this);
			// The body is a one-member JSON object holding an id from the same DeviceIdGenerator
			// class that supplies x-deviceId at login.
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty(DEVICE_ID_KEY, deviceIdGenerator.getDeviceId());

			response = new ConnectionBuilder()
					.post(logoutUrl)
					.header("Authorization", "BEARER " + authToken)
					.body(jsonObject)
					.execute();
		} catch (IOException e) {
			Log.w(TAG, "Error when logging out [logoutUrl]: [" + logoutUrl + "]: " + e.getMessage());
		}

		// response stays null after an IOException, which skips both the status logging and the
		// close below.
		if (response != null && !response.isSuccessful()) {
			if (response.code() == HttpURLConnection.HTTP_UNAVAILABLE) {
				// don't log to w level if service is unavailable
				Log.d(TAG, "Service unavailable error when logging out [logoutUrl]: [" + logoutUrl + "]");
			} else {
				Log.w(TAG, "Error when logging out [logoutUrl]: [" + logoutUrl + "]: " + response.message());
			}
		}
		if (response != null) {
			// Closing releases the connection; the response body is never read.
			response.close();
		}
	}
}
