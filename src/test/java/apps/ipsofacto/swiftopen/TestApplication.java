package apps.ipsofacto.swiftopen;

import android.app.Application;

import org.robolectric.util.ReflectionHelpers;

import apps.ipsofacto.swiftopen.Database.DatabaseHelper;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.utils.IconPackManager;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

/**
 * Robolectric keeps the app's classes loaded from one test to the next, where a device starts a
 * new process: each test's application waits for the plain threads the last test's screens left
 * (start-up, usage counters), so that none reaches the new database, then clears the statics
 * that live as long as the process.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        long end = System.currentTimeMillis() + 5000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-") && thread != Thread.currentThread() && !looping(thread)) {
                try {
                    thread.join(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(IconPackManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(ThemeUtils.class, "cTheme", -1);
        FloatingLauncherAndDetector.isRunning = false;
    }

    /**
     * A thread in its own Looper.loop (the crash handler's toast) never ends: on a device the
     * crash ends the process. Waiting for it would spend the whole wait on it.
     */
    private static boolean looping(Thread thread) {
        for (StackTraceElement frame : thread.getStackTrace())
            if (frame.getClassName().equals("android.os.Looper") && frame.getMethodName().equals("loop"))
                return true;
        return false;
    }
}
