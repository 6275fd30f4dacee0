// Stand-in for the crash-reporting service's Fabric: with() initialises the given kits once per
// process and keeps them.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {
    private static Fabric sInstance;

    private final List<Kit> mKits = new ArrayList<>();

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            Fabric fabric = new Fabric();
            Context appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            for (Kit kit : kits) {
                // Kits initialise here on the calling thread; the library initialises them in the
                // background.
                kit.onInitialize(appContext);
                fabric.mKits.add(kit);
            }
            sInstance = fabric;
        }
        return sInstance;
    }

    public static synchronized boolean isInitialized() {
        return sInstance != null;
    }

    /** Returns the initialised kit of the given class, or null. */
    public static synchronized <T extends Kit> T getKit(Class<T> kitClass) {
        if (sInstance != null) {
            for (Kit kit : sInstance.mKits) {
                if (kitClass.isInstance(kit)) {
                    return kitClass.cast(kit);
                }
            }
        }
        return null;
    }
}
