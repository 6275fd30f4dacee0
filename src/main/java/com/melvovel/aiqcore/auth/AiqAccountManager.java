package com.melvovel.aiqcore.auth;

import android.accounts.Account;
import android.os.Bundle;

/**
 * The interface for handling Aiq accounts. It is able to handle one account and is used to retrieve the current
 * account and access it or get notified when the account has changed.
 */
public interface AiqAccountManager {
    /**
     * Adds an account changed listener
     *
     * @param listener listener to add
     */
    void addAccountChangedListener(AccountChangedListener listener);

    /**
     * Removes a specific account changed listener
     *
     * @param listener listener to remove
     */
    void removeAccountChangedListener(AccountChangedListener listener);

    /**
     * Returns the current account with tokens and data
     *
     * @return The current account in use
     */
    AiqAccount getAccount();

    /**
     * Returns an account object from the account manager
     *
     * @return Returns an account object from the account manager
     */
    Account getAccountFromManager();

    /**
     * Does the AccountManagerImpl have an account stored?
     *
     * @return if AIQ has account or not
     */
    boolean hasAccount();

    /**
     * Removes the current AIQ account
     */
    void removeAccount();

    /**
     * Creates a new AIQ account based on the data in the given bundle
     *
     * @param bundle The account data to parse
     */
    void createAiqAccount(Bundle bundle);

}
