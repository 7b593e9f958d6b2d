package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (its servers can't be reached here): only remembers that with() was
 * called, which the app checks before logging to Crashlytics.
 */
public class Fabric {

    private static volatile Fabric sInstance;

    private Fabric() {
    }

    public static Fabric with(Context context, Object... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        return sInstance;
    }

    public static boolean isInitialized() {
        return sInstance != null;
    }
}
