package com.melvovel.aiqcore.push;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Service that gets invoked when the push registration ID changes. It is then
 * expected to obtain the new ID and register it with Appear IQ Core Backend.
 */
public final class GcmIdListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // Hands the refresh to the registration service so the new ID gets registered with the
        // backend.
        Intent intent = new Intent(this, GcmRegistrationIntentService.class);
        startService(intent);
    }
}
