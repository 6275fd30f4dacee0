/*
 * Hands the base service, through its createAuthenticator hook, a new AiqAccountAuthenticator
 * built with this service as its context.
 */
package com.melvovel.appeardev.authentication;

import android.accounts.AbstractAccountAuthenticator;

import com.melvovel.aiqcore.auth.AccountAuthenticatorServiceBase;

public final class AccountAuthenticatorService extends AccountAuthenticatorServiceBase {
    @Override
    protected AbstractAccountAuthenticator createAuthenticator() {
        return new AiqAccountAuthenticator(this);
    }
}
