/*
 * Handles incoming GCM messages by reading their "sync" flag and, when it is set, asking the
 * shared SyncManager for a delayed sync; the rest of the payload is ignored.
 */
package com.melvovel.aiqcore.push;

import android.os.Bundle;
import android.util.Log;

import com.melvovel.aiqcore.sync.SyncManager;
import com.melvovel.aiqcore.sync.SyncManagerImpl;

/**
 * Service that gets invoked when a GCM message is received.
 */
public final class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {
    private static final String TAG = GcmListenerService.class.getSimpleName();

    private final SyncManager mSyncManager;

    public GcmListenerService() {
        mSyncManager = SyncManagerImpl.getInstance();
    }

    @Override
    public void onMessageReceived(String senderId, Bundle data) {
        // Boolean.valueOf is true only for "true" in any letter case; a missing key yields null
        // and therefore false.
        boolean doSync = Boolean.valueOf(data.getString("sync"));
        Log.d(TAG, "Received a push notification with sync = " + doSync + ".");

        if (doSync) {
            mSyncManager.requestDelayedSync();
        }
    }

}
