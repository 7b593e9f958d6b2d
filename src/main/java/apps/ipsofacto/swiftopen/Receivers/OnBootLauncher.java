/*
 * Starts the floating launcher from broadcasts, working on a new thread after it sets up crash
 * reporting. For the custom "RestartLauncher" action it sends command 2 after a 750 ms delay, but
 * only if the launcher is not already running. For every other action it sends command 3 only when
 * the launch-on-boot preference (true by default) is set, Prefs.shouldBeOn returns true and the
 * launcher is not running.
 */
package apps.ipsofacto.swiftopen.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.utils.Prefs;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import wei.mark.standout.StandOutWindow;

public class OnBootLauncher extends BroadcastReceiver {

    @Override
    public void onReceive(final Context mContext, final Intent intent) {
        // Work runs on a new thread instead of the receiver's thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                Fabric.with(mContext, new Crashlytics());
                Crashlytics.setUserIdentifier(Prefs.getUUIDCrash(mContext));

                if (intent.getAction().equals("RestartLauncher")) {
                    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

                    scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            if(!FloatingLauncherAndDetector.isRunning)
                                FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 2, null, null, StandOutWindow.DISREGARD_ID);

                        }
                    }, 750L, TimeUnit.MILLISECONDS);
                    // shutdown() refuses new tasks, but under the executor's default policy the
                    // delayed task already scheduled still runs, and the pool's thread ends after
                    // it.
                    scheduler.shutdown();
                } else {
                    // This branch handles every action other than "RestartLauncher", not only boot
                    // completion.
                    boolean checked = PreferenceManager.getDefaultSharedPreferences(mContext)
                            .getBoolean("launch_on_boot_checkbox_preference", true);

                    if (checked )
                        if(!FloatingLauncherAndDetector.isRunning && Prefs.shouldBeOn(mContext))
                            FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 3, null, null, StandOutWindow.DISREGARD_ID);
                }
            }
        }).start();
    }
}
