/*
 * Decides whether the app counts as online by combining the system's connectivity broadcast with
 * the result of the most recent data sync, and tells listeners only when that combined flag flips.
 * The constructor registers this object for connectivity changes and an inner receiver for local
 * "sync-finished" broadcasts, then runs refresh once. Both receivers feed refresh, which reads the
 * last sync result and the live network state, stores the new flag and notifies listeners. destroy
 * unregisters both receivers and drops all listeners, so it must be called with the same context
 * before the monitor is discarded.
 */
package com.melvovel.aiqcore.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melvovel.aiqcore.sync.SyncAdapter;

import java.util.ArrayList;

/**
 * Monitors network connectivity and datasync results. Handles sending
 * notifications to listeners.
 */
public class ConnectionMonitor extends BroadcastReceiver {
    private static final String TAG = ConnectionMonitor.class.getSimpleName();

    public interface ConnectionStatusChangedListener {
        void onConnectionStatusChanged(boolean isOnline);
    }

    private final SyncFinishedReceiver syncFinishedReceiver = new SyncFinishedReceiver();
    private final ArrayList<ConnectionStatusChangedListener> listeners = new ArrayList<ConnectionStatusChangedListener>();
    /**
     * Starts as success, so the first refresh depends on the network alone.
     */
    private int lastSyncResult = SyncAdapter.RESULT_SUCCESS;
    /**
     * Starts true, so the constructor's refresh flips it only when there is no network, and at
     * that point no listener can be registered yet.
     */
    private boolean isConnected = true;
    private Context context;

    public ConnectionMonitor(Context context) {
        this.context = context;

        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        LocalBroadcastManager.getInstance(context).registerReceiver(syncFinishedReceiver,
                new IntentFilter("sync-finished"));

        // Sets the flag from the current network at once instead of waiting for the first
        // broadcast.
        refresh();
    }

    public void destroy() {
        if (context != null) {
            listeners.clear();
            context.unregisterReceiver(this);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(syncFinishedReceiver);
        }
    }

    /**
     * A listener added twice is called twice per change, and removeListener drops one occurrence
     * at a time.
     */
    public void addListener(ConnectionStatusChangedListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnectionStatusChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns the cached flag from the last refresh; it does not query the network.
     */
    public boolean getConnectionStatus() {
        return isConnected;
    }

    /**
     * Called when network connectivity changes. Refreshes the current connection status.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "Received a network status change broadcast");
        refresh();
    }

    private void refresh() {
        if (context == null) {
            Log.w(TAG, "Couldn't refresh, context is null");
            return;
        }

        // For example, with the network up and the last sync a permanent failure the result is
        // connected, while a transient failure gives offline even when the network is up.
        boolean isNetworkConnected = isNetworkConnectedOrConnecting(context);
        // Only sync results 0 and 2 count as connected
        boolean connected = (lastSyncResult == SyncAdapter.RESULT_SUCCESS ||
                lastSyncResult == SyncAdapter.RESULT_FAILURE_PERMANENT)
                && isNetworkConnected;

        // If status has changed, invoke listeners (if any).
        if (connected != isConnected) {
            isConnected = connected;
            Log.i(TAG, "The connection status was changed [isConnected, lastSyncResult, isNetworkConnected]: [" +
                    isConnected + ", " + lastSyncResult + ", " + isNetworkConnected + "]");
            invokeConnectionStatusChanged(isConnected);
        }
    }

    private void invokeConnectionStatusChanged(boolean isOnline) {
        // Listeners must not add or remove listeners from inside the callback, because the
        // iterator would throw outside the per-listener try.
        for (ConnectionStatusChangedListener listener : listeners) {
            try {
                // Each call is wrapped on its own, so one listener that throws does not stop the
                // later ones from being told.
                listener.onConnectionStatusChanged(isOnline);
            } catch (Exception e) {
                Log.e(TAG, "Exception when calling connection status changed listener", e);
            }
        }
    }

    /**
     * Broadcast receiver that handles the "sync-finished" event. This event is used to get notified
     * about the latest sync result.
     */
    private final class SyncFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            // A broadcast without a "result" extra is treated as a permanent failure, which still
            // counts as connected when the network is up.
            lastSyncResult = intent.getIntExtra("result", SyncAdapter.RESULT_FAILURE_PERMANENT);

            refresh();
        }
    }

    /**
     * A missing active network gives false, and a network that is only connecting already counts
     * as connected.
     */
    public static boolean isNetworkConnectedOrConnecting(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        return mNetworkInfo != null && mNetworkInfo.isConnectedOrConnecting();
    }
}
