// Stand-in for the crash-reporting service's Crashlytics kit: holds the CrashlyticsCore that keeps
// the user and keys and reports uncaught exceptions with them.
package com.crashlytics.android;

import android.content.Context;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public final CrashlyticsCore core = new CrashlyticsCore();

    public Crashlytics() {
    }

    @Override
    protected void onInitialize(Context context) {
        core.start();
    }
}
