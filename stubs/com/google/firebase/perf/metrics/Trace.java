package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

/**
 * Stand-in for Firebase Performance's Trace (Google's servers can't be reached here): stop()
 * logs the time since start() instead of sending it.
 */
public class Trace {

    private final String mName;
    private long mStart = -1;

    public Trace(String name) {
        mName = name;
    }

    public void start() {
        mStart = SystemClock.elapsedRealtime();
    }

    public void stop() {
        // A trace stopped without a start has nothing to report.
        if (mStart >= 0) {
            Log.d("FirebasePerformance", "trace " + mName + ": " + (SystemClock.elapsedRealtime() - mStart) + " ms");
            mStart = -1;
        }
    }
}
