package com.melvovel.aiqcore.auth;

/**
 * Use this listener to receive events when the account has changed or has been removed.
 */
public abstract class AccountChangedListener {

    protected AccountChangedListener() {
    }

    /**
     * Is called when the account has changed. Also invoked for the first account if there previously wasn't any.
     *
     * @param newAccount the new current account
     */
    public void onAccountChanged(final AiqAccount newAccount) {
    }

    /**
     * Is called when there is no current account anymore.
     */
    public void onAccountRemoved() {
    }
}
