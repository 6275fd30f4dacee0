package com.melvovel.aiqcore.push;

import android.app.IntentService;
import android.content.Intent;

/**
 * Started when the push registration ID has changed; registers anew with GCM and Appear IQ Core
 * Backend.
 */
public final class GcmRegistrationIntentService extends IntentService {
    private static final String TAG = GcmRegistrationIntentService.class.getSimpleName();

    public GcmRegistrationIntentService() {
        // The name given to the service's worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // register() runs its work on its own background task.
        GcmRegistration.getInstance(this).register();
    }
}
