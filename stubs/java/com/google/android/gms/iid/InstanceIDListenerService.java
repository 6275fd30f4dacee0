// Stand-in for the push service's InstanceIDListenerService (play-services-iid is not served): a
// started Service; an intent with action "com.google.android.gms.iid.InstanceID" drops the tokens
// kept on the device (the next InstanceID.getToken makes new ones) and calls onTokenRefresh.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class InstanceIDListenerService extends Service {
    private static final String TAG = "InstanceIDListenerSvc";

    /** Action of the intent telling the app that its tokens were refreshed. */
    private static final String ACTION_TOKEN_REFRESH = "com.google.android.gms.iid.InstanceID";

    /** Called when the tokens were refreshed; the app should fetch and register a new one. */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction())) {
            InstanceID.getInstance(this).dropTokens();
            onTokenRefresh();
        } else {
            Log.w(TAG, "Ignoring intent without a token refresh: " + intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
