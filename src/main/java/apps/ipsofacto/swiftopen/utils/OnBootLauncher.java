/*
 * Starts the floating service from a broadcast. For the "RestartLauncher" action it sends message
 * code 2 after 750 ms, but only if the service is not already running by then. Any other action
 * sends code 3 when the launch_on_boot_checkbox_preference preference is on, and it defaults to
 * on.
 */
package apps.ipsofacto.swiftopen.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import apps.ipsofacto.swiftopen.FloatingLauncherAndDetector;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import wei.mark.standout.StandOutWindow;

public class OnBootLauncher extends BroadcastReceiver {

    @Override
    public void onReceive (Context context, Intent intent) {
        Context mContext = context;

        // Any other action, including the boot broadcast, takes the else branch.
        if (intent.getAction().equals("RestartLauncher")) {

            //start it with a delay
            ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    if (!FloatingLauncherAndDetector.isRunning)
                        FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 2, null, null, StandOutWindow.DISREGARD_ID);
                }
            }, 750, TimeUnit.MILLISECONDS);
            // Shutting down right away still lets the task already scheduled run, because a
            // scheduled pool keeps delayed tasks after shutdown by default; this releases the
            // thread once that task is done.
            scheduler.shutdown();
        } else {

            //launch on boot unless disabled in the preferences
            boolean onBoot = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("launch_on_boot_checkbox_preference", true);
            // A preference that was never set counts as true, so the service starts after boot
            // unless the user has turned it off.
            if (onBoot)
                FloatingLauncherAndDetector.sendData(context, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 3, null, null, StandOutWindow.DISREGARD_ID);
        }

    }
}
