// Stand-in for the push service's GcmListenerService (play-services-gcm is not served): a started
// Service that takes a push message as an intent with action "com.google.android.c2dm.intent.RECEIVE",
// the sender in the "from" extra and the message's data as the other extras, and hands it to
// onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class GcmListenerService extends Service {
    private static final String TAG = "GcmListenerService";

    /** Action of the intent that carries a push message. */
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /** Extra holding the sender of the message; all other extras are the message's data. */
    private static final String EXTRA_FROM = "from";

    /**
     * Called for every push message that reaches this service.
     *
     * @param from the sender of the message
     * @param data the message's data, without the sender
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString(EXTRA_FROM);
            data.remove(EXTRA_FROM);
            // This stub calls onMessageReceived on the main thread, unlike the library, which
            // calls it on a background thread.
            onMessageReceived(from, data);
        } else {
            Log.w(TAG, "Ignoring intent without a push message: " + intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
