/*
 * Keeps a single current AiqAccount, mirrored from the first system account of the app's account
 * type, and tells registered listeners when it changes or disappears. initialize must run before
 * anything else, because it sets the context, AccountManager and account type that the other
 * methods use. refresh reads the stored account, removes it if it is invalid, and passes it to
 * switchAccount, which fires the listener callbacks. A system accounts-updated listener calls
 * refresh again whenever stored accounts change. createAiqAccount writes a login bundle into the
 * AccountManager and then refreshes. removeAccount deletes the stored account asynchronously, then
 * clears the cached account and starts LogoutService.
 */
package com.melvovel.aiqcore.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.melvovel.aiqcore.managers.SyncStatusStore;
import com.melvovel.aiqcore.managers.SyncStatusStoreImpl;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class AiqAccountManagerImpl implements AiqAccountManager {
    private static final String TAG = AiqAccountManagerImpl.class.getSimpleName();

    /**
     * The keys below are user-data keys in the AccountManager and also bundle keys read by
     * createAiqAccount; AiqAccount reads the same keys back.
     */
    public static final String USER_ID_KEY = "id";
    public static final String USERNAME_KEY = "username";
    public static final String TOKEN_KEY = "authToken";
    public static final String FULL_NAME_KEY = "fullName";
    public static final String EMAIL_KEY = "email";
    public static final String ORGANIZATION_NAME_KEY = "orgName";
    public static final String DEVICE_URL_KEY = "deviceUrl";
    public static final String PROFILE_KEY = "profile";
    public static final String ROLES_KEY = "roles";
    public static final String GROUPS_KEY = "groups";
    public static final String PERMISSIONS_KEY = "permissions";
    public static final String PROTOCOL_VERSION_KEY = "protocolVersion";
    public static final String SYNC_INTERVAL_KEY = "syncInterval";
    public static final String START_DATA_SYNC_URL_KEY = "startdatasync";
    public static final String LOGOUT_URL_KEY = "logout";
    public static final String DIRECT_URL_KEY = "direct";
    public static final String CO_MESSAGE_URL_KEY = "comessage";
    /**
     * Names a string list in the login bundle whose entries are extra keys to copy into user data.
     */
    public static final String EXTRA_KEYS = "extraKeys";

    /**
     * Created on the first getInstance call; it has no Context until initialize is called.
     */
    private static AiqAccountManagerImpl instance;

    /**
     * ArrayList.add does not check for duplicates, so a listener added twice receives each event
     * twice.
     */
    private final ArrayList<AccountChangedListener> accountChangedListeners = new ArrayList<>();

    private Context context;
    private AccountManager accountManager;
    /**
     * The cached current account; null when no valid account is stored or after removal.
     */
    private AiqAccount aiqAccount;
    private String accountType;
    /**
     * Keeps the register and unregister calls paired. removeAccount also reads it to detect the
     * startup state, before the listener is first registered.
     */
    private boolean isAccountsUpdateListenerAdded;

    /**
     * With a null handler, AccountManager delivers these callbacks on the main thread. Each update
     * triggers a full refresh.
     */
    private OnAccountsUpdateListener onAccountsUpdateListener = new OnAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
            refresh();
        }
    };

    public static AiqAccountManagerImpl getInstance() {
        if (instance == null) {
            instance = new AiqAccountManagerImpl();
        }
        return instance;
    }

    private AiqAccountManagerImpl() {

    }

    @Override
    public void addAccountChangedListener(final AccountChangedListener listener) {
        accountChangedListeners.add(listener);
    }

    @Override
    public void removeAccountChangedListener(final AccountChangedListener listener) {
        accountChangedListeners.remove(listener);
    }

    /**
     * accountType must be set before refresh, which looks up accounts by it. refresh runs before
     * the listener is registered, so removeAccount's guard still lets an invalid stored account be
     * deleted.
     */
    public void initialize(final Context context) {
        this.context = context.getApplicationContext();
        accountManager = AccountManager.get(context);
        accountType = context.getString(context.getResources().getIdentifier("ACCOUNT_TYPE", "string", context.getPackageName()));
        refresh();
        addInternalAccountChangedListener();
    }

    @Override
    public boolean hasAccount() {
        return aiqAccount != null;
    }

    @Override
    public Account getAccountFromManager() {
        // Only the first account of the type is used; this returns null when none is stored.
        final Account[] accounts = accountManager.getAccountsByType(accountType);

        if (accounts.length == 0) {
            return null;
        } else {
            return accounts[0];
        }
    }

    @Override
    public AiqAccount getAccount() {
        return aiqAccount;
    }

    @Override
    public void removeAccount() {
        // At initialize, before the listener is added, an invalid stored account is removed even
        // though none is loaded; later a login's account is seen before its token is stored.
        if (hasAccount() || !isAccountsUpdateListenerAdded) {
            final Account account = getAccountFromManager();
            if (account != null) {
                String logoutUrl = null;
                // The token is read before removal because it cannot be peeked once the account is
                // gone; the callback captures it.
                final String token = accountManager.peekAuthToken(account, accountType);

                // The logout URL comes from the sync-status store of the loaded account; the store
                // is closed in finally even if reading fails. When no account is loaded, as at
                // startup, the URL stays null.
                if (aiqAccount != null) {
                    final SyncStatusStore syncStatusStore = new SyncStatusStoreImpl(context, aiqAccount);
                    try {
                        logoutUrl = syncStatusStore.getLogoutUrl();
                    } finally {
                        syncStatusStore.close();
                    }
                }

                // Unregistering first keeps the removal from reaching refresh, which would call
                // switchAccount(null) without skipLogout and start LogoutService a second time.
                // The listener is registered again by createAiqAccount.
                removeInternalAccountChangedListener();

                // API 22 and later use the removeAccount overload with an Activity and a Bundle
                // result; older versions use the Boolean variant. Both callbacks do the same work.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    final String finalLogoutUrl = logoutUrl;
                    accountManager.removeAccount(account, null, new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                // skipLogout is true because this callback starts LogoutService
                                // itself, using the logout URL taken from the store.
                                switchAccount(null, true);

                                final Intent intent = new Intent();
                                intent.putExtra("logoutUrl", finalLogoutUrl);
                                intent.putExtra("token", token);
                                intent.setClassName(context, LogoutService.class.getName());
                                context.startService(intent);
                            } catch (Exception e) {
                                Log.e(TAG, "Exception when removing account", e);
                            }
                        }
                    }, null);
                } else {
                    final String finalLogoutUrl = logoutUrl;
                    accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            try {
                                switchAccount(null, true);

                                final Intent intent = new Intent();
                                intent.putExtra("logoutUrl", finalLogoutUrl);
                                intent.putExtra("token", token);
                                intent.setClassName(context, LogoutService.class.getName());
                                context.startService(intent);
                            } catch (Exception e) {
                                Log.e(TAG, "Exception when removing account", e);
                            }
                        }
                    }, null);
                }
                // Returning here skips the warning. The warning is reached when nothing is stored,
                // or when no account is loaded after the listener is registered.
                return;
            }
        }
        Log.w(TAG, "Can't remove account - not found");
    }

    @Override
    public void createAiqAccount(final Bundle bundle) {
        // Name, token and type use the standard AccountManager bundle keys; any user-data key
        // missing from the bundle is stored as null.
        final String name = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
        final String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
        final Account account = new Account(name, bundle.getString(AccountManager.KEY_ACCOUNT_TYPE));

        Log.i(TAG, "The account was created [name]: [" + name + "]");

        accountManager.addAccountExplicitly(account, null, null);
        // The token type is the configured account type, which is what refresh and removeAccount
        // pass to peekAuthToken.
        accountManager.setAuthToken(account, accountType, token);
        accountManager.setUserData(account, PROTOCOL_VERSION_KEY, bundle.getString(PROTOCOL_VERSION_KEY));
        accountManager.setUserData(account, SYNC_INTERVAL_KEY, bundle.getString(SYNC_INTERVAL_KEY));
        accountManager.setUserData(account, USER_ID_KEY, bundle.getString(USER_ID_KEY));
        accountManager.setUserData(account, ORGANIZATION_NAME_KEY, bundle.getString(ORGANIZATION_NAME_KEY));
        accountManager.setUserData(account, FULL_NAME_KEY, bundle.getString(FULL_NAME_KEY));
        accountManager.setUserData(account, EMAIL_KEY, bundle.getString(EMAIL_KEY));
        accountManager.setUserData(account, DEVICE_URL_KEY, bundle.getString(DEVICE_URL_KEY));
        accountManager.setUserData(account, PROFILE_KEY, bundle.getString(PROFILE_KEY));
        accountManager.setUserData(account, ROLES_KEY, bundle.getString(ROLES_KEY));
        accountManager.setUserData(account, GROUPS_KEY, bundle.getString(GROUPS_KEY));
        accountManager.setUserData(account, PERMISSIONS_KEY, bundle.getString(PERMISSIONS_KEY));
        accountManager.setUserData(account, START_DATA_SYNC_URL_KEY, bundle.getString(START_DATA_SYNC_URL_KEY));
        accountManager.setUserData(account, LOGOUT_URL_KEY, bundle.getString(LOGOUT_URL_KEY));
        accountManager.setUserData(account, DIRECT_URL_KEY, bundle.getString(DIRECT_URL_KEY));
        accountManager.setUserData(account, CO_MESSAGE_URL_KEY, bundle.getString(CO_MESSAGE_URL_KEY));

        // Each listed key is copied with its string value from the same bundle, so the extra data
        // survives alongside the fixed fields.
        final ArrayList<String> keys = bundle.getStringArrayList(EXTRA_KEYS);
        if (keys != null) {
            for (final String key : keys) {
                accountManager.setUserData(account, key, bundle.getString(key));
            }
        }

        // Registered again here because removeAccount unregisters it. The update callbacks this
        // causes call refresh, and isSameAccountAndSession keeps them from repeating
        // onAccountChanged.
        addInternalAccountChangedListener();

        // Set user in Crashlytics
        if (Fabric.isInitialized()) {
            final CrashlyticsCore crashlyticsCore = CrashlyticsCore.getInstance();
            crashlyticsCore.setUserIdentifier(name);
            crashlyticsCore.setUserName(bundle.getString(FULL_NAME_KEY));
            crashlyticsCore.setUserEmail(bundle.getString(EMAIL_KEY));

            String baseUrl = "";
            final String deviceUrl = bundle.getString(DEVICE_URL_KEY);
            if (deviceUrl != null) {
                baseUrl = deviceUrl.split("api")[0];
            } else {
                Log.e(TAG, "Couldn't create base url for Crashlytics, deviceUrl is null!");
            }
            crashlyticsCore.setString("BASE URL", baseUrl);
            crashlyticsCore.setString("ORGANIZATION", bundle.getString(ORGANIZATION_NAME_KEY));
        }
        // Runs after all user data is written, so the loaded account can pass isValid and
        // onAccountChanged fires with the complete data.
        refresh();
        // Turns on automatic sync for the account, using the authority named by the
        // CONTENT_AUTHORITY string resource.
        ContentResolver.setSyncAutomatically(account, context.getString(context.getResources().getIdentifier("CONTENT_AUTHORITY", "string", context.getPackageName())), true);
    }

    /**
     * Does nothing if already registered, so repeated calls from initialize and createAiqAccount
     * register the listener once.
     */
    private void addInternalAccountChangedListener() {
        if (!isAccountsUpdateListenerAdded) {
            accountManager.addOnAccountsUpdatedListener(onAccountsUpdateListener, null, false);
            isAccountsUpdateListenerAdded = true;
        }
    }

    /**
     * Does nothing if the listener is not registered.
     */
    private void removeInternalAccountChangedListener() {
        if (isAccountsUpdateListenerAdded) {
            accountManager.removeOnAccountsUpdatedListener(onAccountsUpdateListener);
            isAccountsUpdateListenerAdded = false;
        }
    }

    private void invokeAccountChanged() {
        // Listeners are copied to an array first, so a callback can add or remove listeners
        // without a ConcurrentModificationException.
        final AccountChangedListener[] listeners = new AccountChangedListener[accountChangedListeners.size()];
        accountChangedListeners.toArray(listeners);
        for (final AccountChangedListener listener : listeners) {
            listener.onAccountChanged(aiqAccount);
        }
    }

    private void invokeAccountRemoved() {
        // Copied for the same reason as in invokeAccountChanged.
        final AccountChangedListener[] listeners = new AccountChangedListener[accountChangedListeners.size()];
        accountChangedListeners.toArray(listeners);
        for (final AccountChangedListener listener : listeners) {
            listener.onAccountRemoved();
        }
    }

    private void refresh() {
        final Account account = getAccountFromManager();

        if (account != null) {
            final String token = accountManager.peekAuthToken(account, accountType);
            final AiqAccount aiqAccount = AiqAccount.fromAccountManager(accountManager, account, token);

            // An incomplete stored account is deleted rather than loaded. After startup, with no
            // account loaded, removeAccount only logs a warning, and a later refresh loads the
            // account once its token is stored.
            if (!aiqAccount.isValid()) {
                Log.e(TAG, "The current account is invalid and will be removed");
                removeAccount();
                return;
            }
            switchAccount(aiqAccount);
        } else if (this.aiqAccount != null) {
            switchAccount(null);
        }
    }

    private void switchAccount(final AiqAccount newAccount) {
        switchAccount(newAccount, false);
    }

    /**
     * Both branches change aiqAccount before notifying, so listeners that call getAccount see the
     * new state.
     */
    private void switchAccount(final AiqAccount newAccount, final boolean skipLogout) {
        if (newAccount == null) {
            if (aiqAccount != null) {
                Log.i(TAG, "The account has been removed [name, hashCode]: [" + aiqAccount.getUsername() + ", " + aiqAccount.getHashCode() + "]");
                final AiqAccount oldAccount = aiqAccount;
                aiqAccount = null;
                invokeAccountRemoved();
                // When called from refresh, LogoutService gets the old account's logout URL and
                // token. The removeAccount callback passes true because it has already started the
                // service.
                if (!skipLogout) {
                    final Intent intent = new Intent();
                    intent.putExtra(LogoutService.EXTRA_LOGOUT_URL, oldAccount.getLogoutUrl());
                    intent.putExtra(LogoutService.EXTRA_AUTH_TOKEN, oldAccount.getToken());
                    intent.setClassName(context, LogoutService.class.getName());
                    context.startService(intent);
                }
            }
        } else if (!newAccount.isSameAccountAndSession(aiqAccount)) {
            Log.i(TAG, "The current account has changed [name, hashCode]: [" + newAccount.getUsername() + ", " + newAccount.getHashCode() + "]");
            aiqAccount = newAccount;
            invokeAccountChanged();
        }
    }
}
