/*
 * Answers Android account manager requests for this app's accounts. Adding an account returns no
 * account but a bundle with an intent for LoginActivity, carrying the caller's response object so
 * the login screen can answer it. Token requests are only logged.
 */
package com.melvovel.appeardev.authentication;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.melvovel.aiqcore.auth.AccountAuthenticatorBase;
import com.melvovel.appeardev.activities.LoginActivity;

public final class AiqAccountAuthenticator extends AccountAuthenticatorBase {
	private final static String TAG = "AiqAccountAuthenticator";
	private Context context;
	
	public AiqAccountAuthenticator(final Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType, final String authTokenType, final String[] requiredFeatures, final Bundle options) throws NetworkErrorException {
		final Intent intent = new Intent(context, LoginActivity.class);
		// This key is the value of AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE.
		intent.putExtra("accountAuthenticatorResponse", response);
		final Bundle bundle = new Bundle();
		// "intent" is AccountManager.KEY_INTENT, so the account manager starts this activity
		// rather than taking an account from the bundle.
		bundle.putParcelable("intent", intent);
		return bundle;
	}

	@Override
	public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account, final String authTokenType, final Bundle options) throws NetworkErrorException {
		Log.d(TAG, "Getting authentication token for account [name]: [" + account.name + "]");
		
		return null;
	}
}
