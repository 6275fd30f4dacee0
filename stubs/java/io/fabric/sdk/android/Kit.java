// Stand-in for the crash-reporting service's Kit: a part that Fabric.with initialises.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    /** Called once by Fabric.with with the application context. */
    protected void onInitialize(Context context) {
    }
}
