package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics (its servers can't be reached here): crash notes and caught
 * exceptions are written to the log instead of being sent. An instance is the kit handed to
 * Fabric.with.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void setUserIdentifier(String identifier) {
        Log.d(TAG, "user " + identifier);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "caught exception", throwable);
    }
}
