package com.google.firebase.perf.metrics;

/**
 * Stand-in for Firebase Performance's AppStartTrace (Google's servers can't be reached here).
 * The real plugin inserts these calls to time app start; here they record nothing.
 */
public final class AppStartTrace {

    private AppStartTrace() {
    }

    public static void setLauncherActivityOnCreateTime(String activity) {
    }

    public static void setLauncherActivityOnStartTime(String activity) {
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
    }
}
