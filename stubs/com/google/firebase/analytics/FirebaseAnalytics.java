package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics (Google's servers can't be reached here): events and user
 * properties are written to the log instead of being sent.
 */
public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    private volatile boolean mEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        if (mEnabled) {
            Log.d(TAG, "event " + name + (params != null ? " " + params : ""));
        }
    }

    public void setUserProperty(String name, String value) {
        if (mEnabled) {
            Log.d(TAG, "user property " + name + "=" + value);
        }
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
