package com.melvovel.aiqcore.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the service that hands the system account manager the app's authenticator. Subclasses
 * create the authenticator; it is made once per service instance.
 */
public abstract class AccountAuthenticatorServiceBase extends Service {
    /**
     * Set in onCreate, so it is in place before the system can bind.
     */
    private AbstractAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = createAuthenticator();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the account manager's authenticator action gets the binder; any other bind gets
        // null and is refused.
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            return authenticator.getIBinder();
        }
        return null;
    }

    /**
     * Creates the authenticator the system account manager talks to.
     */
    protected abstract AbstractAccountAuthenticator createAuthenticator();
}
