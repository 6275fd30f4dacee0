/*
 * Process-wide entry point the app uses to start, delay, cancel and reset syncs. Syncs are
 * requested through ContentResolver for the manager's account and the authority string resource.
 * Its running state and last result are not read from the adapter but from the adapter's local
 * broadcasts. initialize must come before the other methods, because it sets the context and the
 * connection monitor and registers the listeners. Changing accounts binds the sync service,
 * requests a sync and schedules periodic syncs. A successful sync triggers GcmRegistration, and
 * the "gcmRegistrationComplete" broadcast reschedules periodic syncs, picking the long interval
 * once registration is reported.
 */
package com.melvovel.aiqcore.sync;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.melvovel.aiqcore.R;
import com.melvovel.aiqcore.auth.AccountChangedListener;
import com.melvovel.aiqcore.auth.AiqAccount;
import com.melvovel.aiqcore.auth.AiqAccountManager;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;
import com.melvovel.aiqcore.managers.AttachmentManagerImpl;
import com.melvovel.aiqcore.managers.DocumentManagerImpl;
import com.melvovel.aiqcore.managers.SyncStatusStoreImpl;
import com.melvovel.aiqcore.networking.ConnectionMonitor;
import com.melvovel.aiqcore.push.GcmRegistration;

final public class SyncManagerImpl implements ServiceConnection, SyncManager {

    private static final String TAG = SyncManagerImpl.class.getSimpleName();
    /**
     * Created lazily by getInstance.
     */
    private static SyncManagerImpl instance;
    private final ConnectionStatusChangedListener connectionStatusChangedListener;
    /**
     * A no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * delayed runnables run on that thread.
     */
    private final Handler delayedSyncHandler = new Handler();
    private final Runnable delayedSyncRunnable = new DelayedSyncRunnable();
    private final SyncBroadcastReceiver syncBroadcastReceiver;
    private AiqAccountManager accountManager;
    private Context context;
    /**
     * Keeps at most one delayed sync pending; it is cleared when the runnable finally requests the
     * sync or when the sync is cancelled.
     */
    private boolean hasRequestedDelayedSync;
    /**
     * Set from SYNC_STARTED and SYNC_FINISHED broadcasts, not read from the adapter.
     */
    private boolean isSynchronizing;
    /**
     * Starts as success, so a connection change before any sync has run requests nothing.
     */
    private int lastSyncResult;
    private boolean boundToSyncService;
    private ConnectionMonitor connectionMonitor;
    /**
     * Both poll frequencies are in seconds, read in initialize and passed to addPeriodicSync.
     */
    private long shortPollFrequency;
    private long longPollFrequency;

    /**
     * Milliseconds: 5000 / 1000 gives the 5 seconds logged when the runnable reschedules.
     */
    private static final int DELAYED_SYNC_INTERVAL = 5000;

    private SyncManagerImpl() {
        this.connectionStatusChangedListener = new ConnectionStatusChangedListener();
        this.syncBroadcastReceiver = new SyncBroadcastReceiver();
        this.accountManager = AiqAccountManagerImpl.getInstance();
        this.isSynchronizing = false;
        this.lastSyncResult = SyncAdapter.RESULT_SUCCESS;
    }

    @Override
    public boolean canSync() {
        // connectionMonitor is set in initialize, so this needs initialize to have run.
        return accountManager.hasAccount() && connectionMonitor.getConnectionStatus();
    }

    @Override
    public void cancelSync() {
        Account account = accountManager.getAccountFromManager();
        // A pending delayed sync is dropped as well, so it cannot start a new pass right after the
        // cancel.
        delayedSyncHandler.removeCallbacks(delayedSyncRunnable);
        hasRequestedDelayedSync = false;
        if (account != null) {
            Log.i(TAG, "Cancelling sync...");
            // The framework passes this cancel on to the adapter's onSyncCanceled.
            ContentResolver.cancelSync(account, context.getString(R.string.CONTENT_AUTHORITY));
        }
        else {
            Log.w(TAG, "Couldn't cancel sync, no account found");
        }
    }

    @Override
    public void clearSyncLinks() {
        AiqAccount account = accountManager.getAccount();
        if (account != null) {
            new SyncStatusStoreImpl(context, account).clean();
        }
    }

    @Override
    public void forceSyncReset() {
        Log.d(TAG, "Forcing sync reset");
        // Cancels first, then clears sync links, deletes all documents and marks every attachment
        // undefined. The new pass then deletes those still undefined after its remote and local
        // updates.
        cancelSync();
        clearSyncLinks();
        new DocumentManagerImpl(context).removeAll();
        new AttachmentManagerImpl(context, null).setUndefinedStatusForAll();
        requestSync();
    }

    public static SyncManagerImpl getInstance() {
        if (instance == null) {
            instance = new SyncManagerImpl();
        }
        return instance;
    }

    public void initialize(final Context context) {
        this.context = context;

        // Each of the three actions is registered as its own filter on the same receiver.
        accountManager.addAccountChangedListener(new SyncManagerAccountChangedListener());

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.registerReceiver(syncBroadcastReceiver, new IntentFilter(AiqSyncAdapter.SYNC_STARTED));
        broadcastManager.registerReceiver(syncBroadcastReceiver, new IntentFilter(AiqSyncAdapter.SYNC_FINISHED));
        broadcastManager.registerReceiver(syncBroadcastReceiver, new IntentFilter("gcmRegistrationComplete"));

        connectionMonitor = new ConnectionMonitor(context);
        connectionMonitor.addListener(connectionStatusChangedListener);

        Resources res = context.getResources();
        // Looked up by resource name in the app's package, so the app must define both integer
        // resources.
        shortPollFrequency = res.getInteger(res.getIdentifier("SHORT_POLL_FREQUENCY_SEC", "integer", context.getPackageName()));
        longPollFrequency = res.getInteger(res.getIdentifier("LONG_POLL_FREQUENCY_SEC", "integer", context.getPackageName()));

        if (accountManager.hasAccount()) {
            requestSync();
        }
    }

    public boolean isSynchronizing() {
        return isSynchronizing;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.d(TAG, "Sync service connected.");
        boundToSyncService = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(TAG, "Sync service disconnected.");
        boundToSyncService = false;
    }

    @Override
    public synchronized void requestDelayedSync() {
        if (!hasRequestedDelayedSync) {
            hasRequestedDelayedSync = true;
            // The flag keeps later calls from queuing a second runnable while one is pending.
            delayedSyncHandler.postDelayed(delayedSyncRunnable, DELAYED_SYNC_INTERVAL);
        }
    }

    @Override
    public void requestSync() {
        Account account = accountManager.getAccountFromManager();
        if (account != null) {
            Log.i(TAG, "Requesting immediate sync...");
            Bundle b = new Bundle();
            // MANUAL and EXPEDITED ask the framework to run this sync right away rather than wait
            // for its usual scheduling.
            b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, context.getString(R.string.CONTENT_AUTHORITY), b);
        }
        else {
            Log.w(TAG, "Couldn't request sync, no account found");
        }
    }

    private void bindSyncService() {
        Intent intent = new Intent(context, AiqSyncService.class);
        // BIND_AUTO_CREATE creates the service if needed; a refused bind is only logged, and
        // boundToSyncService stays false.
        if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            Log.w(TAG, "Failed to bind to sync service");
        }
    }

    private void registerWithGCM() {
        GcmRegistration gcm = GcmRegistration.getInstance(context);
        if (!gcm.isRegistered()) {
            gcm.register();
        }
    }

    private void schedulePeriodicSync() {
        Account account = accountManager.getAccountFromManager();
        if (account != null) {
            // The long interval applies once push registration exists, otherwise the short one. A
            // positive session interval overrides both, e.g. long 3600 but session 900 gives 900.
            long interval = GcmRegistration.getInstance(context).isRegistered() ? longPollFrequency : shortPollFrequency;

            AiqAccount coreAccount = accountManager.getAccount();
            if (coreAccount != null && coreAccount.getSyncInterval() > 0) {
                Log.i(TAG, "Using session sync interval");
                interval = coreAccount.getSyncInterval();
            }

            Log.i(TAG, "Scheduling periodic sync every ~" + interval + " seconds");
            // The framework keeps one periodic sync per account, authority and extras, so calling
            // this again updates the period instead of adding another.
            ContentResolver.addPeriodicSync(
                    account,
                    context.getString(R.string.CONTENT_AUTHORITY),
                    Bundle.EMPTY,
                    interval);
        }
        else {
            Log.w(TAG, "Couldn't set up periodic sync, account returned by manager was null");
        }
    }

    private void unbindSyncService() {
        Log.d(TAG, "Unbinding from the sync service...");
        context.unbindService(this);
    }

    private final class ConnectionStatusChangedListener implements ConnectionMonitor.ConnectionStatusChangedListener {
        @Override
        public void onConnectionStatusChanged(boolean connected) {
            // Any non-success result, cancellation included, makes a reconnect request a fresh
            // sync.
            if (connected && lastSyncResult != SyncAdapter.RESULT_SUCCESS) {
                requestSync();
            }
        }
    }

    private final class SyncManagerAccountChangedListener extends AccountChangedListener {

        @Override
        public void onAccountChanged(AiqAccount account) {
            bindSyncService();
            requestSync();
            schedulePeriodicSync();
        }

        @Override
        public void onAccountRemoved() {
            // Drops a pending delayed sync and unbinds only if the service reported a connection.
            delayedSyncHandler.removeCallbacks(delayedSyncRunnable);
            hasRequestedDelayedSync = false;
            if (boundToSyncService) {
                unbindSyncService();
            }
            GcmRegistration.getInstance(context).unregister();
        }
    }

    private class DelayedSyncRunnable implements Runnable {
        @Override
        public void run() {
            // While a pass runs, the runnable reposts itself every 5 seconds.
            // hasRequestedDelayedSync stays true meanwhile, so new requests fold into this one.
            if (!isSynchronizing) {
                requestSync();
                hasRequestedDelayedSync = false;
            }
            else {
                Log.d(TAG, "Re-scheduling delayed sync in " + (DELAYED_SYNC_INTERVAL / DateUtils.SECOND_IN_MILLIS) + " seconds");
                delayedSyncHandler.postDelayed(delayedSyncRunnable, DELAYED_SYNC_INTERVAL);
            }
        }
    }

    private final class SyncBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Used as the result when a SYNC_FINISHED intent carries no EXTRA_RESULT.
            int result = AiqSyncAdapter.RESULT_FAILURE_PERMANENT;
            switch (intent.getAction()) {
            case AiqSyncAdapter.SYNC_STARTED:
                isSynchronizing = true;
                break;
            case AiqSyncAdapter.SYNC_FINISHED:
                result = intent.getIntExtra(AiqSyncAdapter.EXTRA_RESULT, result);
                lastSyncResult = result;
                if (result == AiqSyncAdapter.RESULT_SUCCESS) {
                    // Only a successful pass starts push registration, and only if not yet
                    // registered.
                    registerWithGCM();
                }

                isSynchronizing = false;
                break;
            case "gcmRegistrationComplete":
                schedulePeriodicSync();
                break;
            default:
                // SYNC_CANCELLED is not in the registered filters, so it never reaches this
                // receiver.
                Log.w(TAG, "Unrecognized sync event received: " + intent.getAction());
                break;
            }
        }
    }
}
