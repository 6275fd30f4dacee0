/*
 * Runs a login off the main thread and, when it succeeds, saves the result as a device account.
 * startLogin launches a LoginAsyncTask. Its doInBackground calls login, which wraps
 * AuthenticationClient.authenticate, then packs the AuthResult into a Bundle for
 * AiqAccountManagerImpl. The registered LoginResultListener hears the outcome on the main thread,
 * through onPostExecute or, after cancelLogin, through onCancelled. The listener is read only when
 * a task finishes, so it may be set or replaced after startLogin.
 */
package com.melvovel.aiqcore.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.melvovel.aiqcore.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class LoginHelper {
	private static final String TAG = LoginHelper.class.getSimpleName();

	private Context context;
	/**
	 * Replaced on every startLogin call; an older task keeps running, still reports to the
	 * listener, and can no longer be cancelled here.
	 */
	private LoginAsyncTask loginTask;
	private LoginResultListener loginResultListener;

	public LoginHelper(Context context) {
		this.context = context;
	}

	/**
	 * Starts a new login task and registers it as an AIQ account on the Android device.
	 *
	 * @param userName   full username
	 * @param password   plaintext password
	 * @param apiRootUrl API root URL of the platform
	 * @param orgName    organization name
	 */
	public void startLogin(String userName, String password, String apiRootUrl, String orgName) {
		// With an empty map, no extra form fields are sent, and the account still gets an empty
		// "extraKeys" list.
		startLogin(userName, password, apiRootUrl, orgName, Collections.<String, String>emptyMap());
	}

	/**
	 * Starts a new login task and registers it as an AIQ account on the Android device.
	 *
	 * @param userName   full username
	 * @param password   plaintext password
	 * @param apiRootUrl API root URL of the platform
	 * @param orgName    organization name
	 * @param extras     extra form fields added to the auth token request and stored with the account
	 */
	public void startLogin(String userName, String password, String apiRootUrl, String orgName, Map<String, String> extras) {

		// An AsyncTask instance can be executed only once, so each call builds a new task.
		loginTask = new LoginAsyncTask(userName, password, apiRootUrl, orgName, extras);
		loginTask.execute();
	}

	public void cancelLogin() {
		if (loginTask != null) {
			// cancel(true) also interrupts the worker thread. doInBackground still checks
			// isCancelled between its steps, and AsyncTask then calls onCancelled instead of
			// onPostExecute.
			loginTask.cancel(true);
		}
	}

	public void setLoginResultListener(LoginResultListener listener) {
		this.loginResultListener = listener;
	}

	/**
	 * Runs on the background thread with a fresh AuthenticationClient per call; it only logs the
	 * outcome, and the password is never written to the log.
	 */
	private AuthResult login(final String userName, final String password, String apiRootUrl, String orgName, final Map<String, String> extras) {
		AuthenticationClient client = new AuthenticationClient(context);
		AuthResult result = client.authenticate(userName, password, orgName, apiRootUrl, extras);

		if (result.hasError()) {
			Log.i(TAG, "Authentication error: " + result.getErrorMessage());
		} else {
			Log.i(TAG, "Successfully authenticated user " + userName
					+ " to " + orgName
					+ " on protocol version " + result.getProtocolVersion()
					+ " with a sync interval of " + result.getSyncInterval() + " seconds");
		}
		return result;
	}

	private final class LoginAsyncTask extends AsyncTask<Void, Void, AuthResult> {
		private final String apiRootUrl;
		private final String username;
		private final String password;
		private final Map<String, String> extras;
		private final String orgName;

		private LoginAsyncTask(String username, String password, String apiRootUrl, String orgName, Map<String, String> extras) {
			this.username = username;
			this.password = password;
			this.apiRootUrl = apiRootUrl;
			this.orgName = orgName;
			this.extras = extras;
		}

		@Override
		protected AuthResult doInBackground(Void... params) {
			AuthResult authResult = login(username, password, apiRootUrl, orgName, extras);
			if (authResult.hasError()) {
				return authResult;
			}

			// Cancellation is checked before the bundle is built, before the account is created,
			// and once more afterwards; only that last check has work to undo.
			if (isCancelled()) {
				return authResult;
			}

			String accountType = context.getString(R.string.ACCOUNT_TYPE);
			Bundle userData = new Bundle();
			userData.putString(AccountManager.KEY_ACCOUNT_NAME, authResult.getUsername());
			userData.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
			userData.putString(AccountManager.KEY_AUTHTOKEN, authResult.getAuthToken());
			userData.putString("orgName", authResult.getOrganization());
			userData.putString("fullName", authResult.getFullname());
			userData.putString("email", authResult.getEmail());
			userData.putString("deviceUrl", authResult.getDeviceUrl());
			userData.putString("profile", authResult.getProfile());
			userData.putString("roles", authResult.getRoles());
			userData.putString("groups", authResult.getGroups());
			userData.putString("permissions", authResult.getPermissions());
			userData.putString("id", authResult.getUserId());
			userData.putString("protocolVersion", authResult.getProtocolVersion());
			userData.putString("syncInterval", authResult.getSyncInterval());
			// The four link URLs are stored under the same names the server used in its links
			// object.
			userData.putString("startdatasync", authResult.getStartDataSyncUrl());
			userData.putString("logout", authResult.getLogoutUrl());
			userData.putString("direct", authResult.getDirectUrl());
			userData.putString("comessage", authResult.getCoMessageUrl());

			// Extras are written into the same bundle after the fixed keys, so an extra sharing a
			// key such as "email" overwrites that value. "extraKeys" records which keys came from
			// extras; for example, extras {tenant=x} add "tenant" and extraKeys ["tenant"].
			if (authResult.getExtras() != null) {
				final ArrayList<String> extraKeys = new ArrayList<>(authResult.getExtras().size());
				for (Map.Entry<String, String> extra : authResult.getExtras().entrySet()) {
					userData.putString(extra.getKey(), extra.getValue());
					extraKeys.add(extra.getKey());
				}
				userData.putStringArrayList("extraKeys", extraKeys);
			}

			if (isCancelled()) {
				return authResult;
			}

			final AiqAccountManager accountManager = AiqAccountManagerImpl.getInstance();
			accountManager.createAiqAccount(userData);

			// A cancel that arrives while the account is being created is undone by removing the
			// account; the result is still returned, and onCancelled then runs.
			if (isCancelled()) {
				accountManager.removeAccount();
			}
			return authResult;
		}

		@Override
		protected void onPostExecute(AuthResult authResult) {
			// AsyncTask does not call onPostExecute for a cancelled task, so this is a second
			// guard.
			if (isCancelled()) {
				return;
			}
			if (authResult.hasError()) {
				if (loginResultListener != null) {
					// The username comes from the task fields because error results never carry
					// one.
					loginResultListener.onError(username, authResult.getErrorMessage());
				}
			} else {
				if (loginResultListener != null) {
					loginResultListener.onSuccess(authResult);
				}
			}
		}

		@Override
		protected void onCancelled(AuthResult authResult) {
			Log.i(TAG, "Cancelled");
			if (loginResultListener != null) {
				loginResultListener.onCancelled();
			}
		}
	}

	public interface LoginResultListener {
		public void onSuccess(AuthResult result);

		public void onError(String username, String errorMessage);

		public void onCancelled();
	}
}
