package com.melvovel.aiqcore.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.melvovel.aiqcore.auth.AccountChangedListener;
import com.melvovel.aiqcore.auth.AiqAccountManagerImpl;

/**
 * A service that handles synchronization requests using a {@link android.content.ContentProvider}.
 */
public class AiqSyncService extends Service {

    private static final String TAG = AiqSyncService.class.getSimpleName();
    /**
     * Guards adapter creation and the one-time listener registration in onCreate.
     */
    private static final Object syncAdapterLock = new Object();
    /**
     * Static, so the listener is registered once while a service lives; onDestroy removes it and
     * clears this flag, so a service created again registers its own.
     */
    private static boolean accountRemovedListenerAdded;
    private AiqSyncAdapter syncAdapter;
    private SyncServiceAccountListener accountListener;

    @Override
    public void onCreate() {
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new AiqSyncAdapter(getApplicationContext(), true);
            }
            else if (syncAdapter.isCancelled()) {
                // make sure that any previously cancelled adapter instance can be reused
                syncAdapter.resetCancellation();
            }

            if (!accountRemovedListenerAdded) {
                accountListener = new SyncServiceAccountListener();
                AiqAccountManagerImpl.getInstance().addAccountChangedListener(accountListener);
                accountRemovedListenerAdded = true;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onDestroy() {
        AiqAccountManagerImpl.getInstance().removeAccountChangedListener(accountListener);
        accountListener = null;
        accountRemovedListenerAdded = false;
        syncAdapter = null;
    }

    /**
     * When the account is removed, any running sync is cancelled and the service stops itself.
     */
    private class SyncServiceAccountListener extends AccountChangedListener {
        @Override
        public void onAccountRemoved() {
            Log.d(TAG, "Account removed, stopping sync service");
            syncAdapter.onSyncCanceled();
            stopSelf();
        }
    }
}
