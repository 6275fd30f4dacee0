/*
 * Gives fixed answers to the optional authenticator callbacks, so subclasses only need to add the
 * account-creation and token-retrieval methods that AbstractAccountAuthenticator requires. Token
 * labels come from the app's string resources, looked up by name through the Context passed in.
 */
package com.melvovel.aiqcore.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

/**
 * Base implementation of an Android Account Authenticator. Editing properties is unsupported, confirming and
 * updating credentials return null, no features are reported, and the token label is the authenticator label
 * when the token type is the account type.
 */
public abstract class AccountAuthenticatorBase extends AbstractAccountAuthenticator {
    /**
     * Kept so string resources can be looked up by name each time a label is requested.
     */
    private final Context context;

    public AccountAuthenticatorBase(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Every edit-properties request fails with this exception instead of returning a result
        // Bundle.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The resource id is found by name in the app package. If ACCOUNT_TYPE is missing,
        // getIdentifier returns 0 and getString throws.
        final String accountType = context.getString(
                context.getResources().getIdentifier(
                        "ACCOUNT_TYPE",
                        "string",
                        context.getPackageName()));

        // equals is called on the resource value, so a null token type gives a null label instead
        // of an exception.
        if (accountType.equals(authTokenType)) {
            return context.getString(context.getResources().getIdentifier(
                    "authenticator_label",
                    "string",
                    context.getPackageName()));
        } else {
            return null;
        }
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String authTokenType, Bundle bundle) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        final Bundle result = new Bundle();
        // Every feature query answers false, whatever features array is passed.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

}
