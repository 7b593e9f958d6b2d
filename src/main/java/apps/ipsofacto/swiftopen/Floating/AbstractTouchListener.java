/*
 * Turns a chosen launcher item into an action. Subclasses implement onTouch and onStopGesture, and
 * pass the selected object to performAction, which checks its runtime type and opens a file,
 * launches an app, places a call, runs a numbered quick action or starts a plain Intent. Most
 * launches end in startActivitySafely, which adds NEW_TASK, applies the animation from
 * getAnimationBundle and bumps the launch counter in Prefs. Quick actions either change device
 * state directly, send numbered messages to the StandOut windows, or forward the code to the
 * accessibility service by broadcast. mViewsManager and nextApp are read but not assigned in this
 * class, so they must be set before the animated launches or the settings-based codes run.
 */
package apps.ipsofacto.swiftopen.Floating;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.UserData.UserDataUtils;
import apps.ipsofacto.swiftopen.utils.AppData;
import apps.ipsofacto.swiftopen.utils.FileData;
import apps.ipsofacto.swiftopen.utils.FolderData;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import wei.mark.standout.StandOutWindow;

public abstract class AbstractTouchListener implements View.OnTouchListener{
    private static final String LOG_TAG = "AbstractTouchListener";

    Context mContext;

    /**
     * Package of the default home app, or null when the HOME intent resolves to the "android"
     * package; both alt-tab methods skip apps from this package, and a null value never matches.
     */
    String homeLauncherPackName;

    /**
     * Read for launch animation, tablet mode and animation durations by performAction and
     * getAnimationBundle; it must be non-null before those paths run.
     */
    LauncherViewsManager mViewsManager;

    int currentRow = -2;
    int currentColumn = -2;
    float currentX;
    float currentY;

    /**
     * View the launch animation starts from for animation settings 2 and 6; getAnimationBundle
     * reads its position and size, so it must be set before such a launch.
     */
    View nextApp;

    int actionUpCounter = 0;

    public AbstractTouchListener(Context context) {
        this.mContext = context;

        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.HOME");
        ResolveInfo res = mContext.getPackageManager().resolveActivity(intent, 0);
        if (res.activityInfo == null) {
        }
        // A home activity owned by the "android" package is not stored as the launcher, so
        // homeLauncherPackName keeps its null default.
        if (!"android".equals(res.activityInfo.packageName)) {
            homeLauncherPackName = res.activityInfo.packageName;
        }
    }

    @Override
    public abstract boolean onTouch(View v, MotionEvent event);

    /**
     * Checks the runtime type of action in this order: FolderData does nothing, FileData opens the
     * file, AppData launches the app, a String is called as a phone number, an Integer selects a
     * quick action, and anything else is cast to Intent and started when non-null. Any other type
     * fails that cast, so callers pass only these kinds.
     */
    protected void performAction(Object action){
        if (action instanceof FolderData) {
            // nothing to do for folders
        } else if(action instanceof FileData){
            //open file
            Intent fileIntent = ((FileData) action).getIntent();
            // setFlags replaces any flags already on the file's intent and grants the receiving
            // app read and write access to the URI; NEW_TASK lets the start work from a
            // non-Activity context. This path bypasses startActivitySafely, so no launch animation
            // or launch counter applies.
            fileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                mContext.startActivity(fileIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mContext, R.string.link_activity_not_found, Toast.LENGTH_SHORT).show();
            }
        }
        //open app
        else if (action instanceof AppData) {
            launchApp((AppData)action);
        }
        //make call
        else if (action instanceof String) {
            // The number is appended to "tel:" unchanged, e.g. "5551234" becomes tel:5551234;
            // startActivitySafely refuses ACTION_CALL with a toast while CALL_PHONE is not
            // granted.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + action));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivitySafely(intent);
        }
        //custom actions
        else if (action instanceof Integer) {
            // The integer is the quick-action code. Codes without a case here do nothing inside
            // the switch, and codes 5 and 7 are also handled by the checks after it.
            switch ((int) action) {
                case 10:
                    doAltTab();
                    break;
                case 23:
                    // Sends message 21 to FloatingLauncherAndDetector with no window id or data.
                    FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 21, null, null, StandOutWindow.DISREGARD_ID);
                    break;
                // Sends message 5 to the service at once, then posts a notification whose tap
                // delivers message 3 to the same service through a PendingIntent.
                case 22:
                    //on pause
                    FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 5, null, null, StandOutWindow.DISREGARD_ID);

                    Intent resumeIntent = FloatingLauncherAndDetector.getSendDataIntent(mContext, FloatingLauncherAndDetector.class,
                            StandOutWindow.DISREGARD_ID, 3, null,
                            null, StandOutWindow.DISREGARD_ID);
                    // Request code 0 with FLAG_UPDATE_CURRENT makes repeated pauses reuse one
                    // PendingIntent and refresh its extras instead of creating another.
                    PendingIntent resumePendingIntent = PendingIntent.getService(mContext, 0,
                            resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Builder pausedBuilder =
                            new android.support.v4.app.NotificationCompat.Builder(mContext)
                                    .setSmallIcon(R.drawable.ic_swiftactions_24dp)
                                    .setAutoCancel(true)
                                    .setColor(mContext.getResources().getColor(R.color.primary_color))
                                    .setContentIntent(resumePendingIntent)
                                    .setContentTitle(mContext.getResources().getString(R.string.notification_title_paused));

                    NotificationManager mNotificationManager =
                            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Notification id 0 makes each new pause replace the previous notification,
                    // and auto-cancel removes it once tapped.
                    mNotificationManager.notify(0, pausedBuilder.build());
                    break;
                case 21:
                    // Clears the should-be-on preference and sends message 5 on a background
                    // thread, so the preference write stays off the calling thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Prefs.setShouldBeOn(mContext, false);
                            FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 5, null, null, StandOutWindow.DISREGARD_ID);
                        }
                    }).start();
                    break;
                case 24:
                    // Flips the theme. A current theme of 1 gives darkTheme false and sets theme
                    // 0; any other value gives darkTheme true and sets theme 1. The preference is
                    // updated first, then ThemeUtils, then the floating service if it is running.
                    boolean darkTheme = ThemeUtils.getTheme() != 1;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    editor.putBoolean("dark_theme", darkTheme).apply();
                    ThemeUtils.setTheme(darkTheme ? 1 : 0);
                    // The service is told only which key changed; no value is sent for the theme.
                    if(FloatingLauncherAndDetector.isRunning){
                        Bundle data = new Bundle();
                        data.putString("key","dark_theme");
                        FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 1, data, null, StandOutWindow.DISREGARD_ID);
                    }
                    // UserDataUtils.updateTheme runs on its own thread, after the local theme has
                    // already switched.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            UserDataUtils.updateTheme(mContext);
                        }
                    }).start();
                    break;
                case 25:
                    // Negates the current tablet-mode setting and stores it under "tablet_mode".
                    // User data is then updated in the background, and the running service
                    // receives the new value alongside the key.
                    boolean deviceTabletMode = !mViewsManager.mSettings.isTabletMode();
                    SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    sharedPreferencesEditor.putBoolean("tablet_mode", deviceTabletMode).apply();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            UserDataUtils.updateResizeWindow(mContext);
                        }
                    }).start();
                    if(FloatingLauncherAndDetector.isRunning){
                        Bundle data = new Bundle();
                        data.putString("key", "tablet_mode");
                        data.putBoolean("boolVal", deviceTabletMode);
                        FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 1, data, null, StandOutWindow.DISREGARD_ID);
                    }
                    break;
                case 7:
                    // Sends the current launch, show and hide animation settings to the AppDrawer
                    // window as message 3. The check after the switch then shows the drawer, so
                    // these settings arrive before it appears.
                    Bundle data = new Bundle();
                    data.putInt("launch_animation", mViewsManager.mSettings.getLaunchAnimation());
                    data.putInt("show_launcher_animation", mViewsManager.mSettings.getShowAnimation());
                    data.putInt("show_launcher_duration_animation", mViewsManager.mSettings.getShowAnimationDuration());
                    data.putInt("hide_launcher_animation", mViewsManager.mSettings.getHideAnimation());
                    data.putInt("hide_launcher_animation_duration", mViewsManager.mSettings.getHideAnimationDuration());
                    StandOutWindow.sendData(mContext, AppDrawer.class, StandOutWindow.DISREGARD_ID, 3, data, null, StandOutWindow.DISREGARD_ID);
                    break;
                case 12:
                    Intent startHome = new Intent(Intent.ACTION_MAIN);
                    startHome.addCategory(Intent.CATEGORY_HOME);
                    startHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Starts the home screen directly instead of through startActivitySafely, so
                    // no animation bundle or launch counter is used.
                    mContext.startActivity(startHome);
                    break;
                case 26:
                    // Gets WifiManager from the application context and writes the opposite of the
                    // current Wi-Fi state.
                    WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wm.setWifiEnabled(!wm.isWifiEnabled());
                    break;
                case 27:
                    toggleFlash();
                    break;
                case 28:
                    // Rotation is toggled only on API 23 and later with write-settings permission;
                    // otherwise nothing happens and no message is shown. A stored
                    // ACCELEROMETER_ROTATION of 1 is written as 0, any other value as 1, and 0 is
                    // assumed when unset.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.System.canWrite(mContext)) {
                            boolean isAutoRotateOn = (Settings.System.getInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
                            // Change the system setting
                            Settings.System.putInt(mContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION,
                                    !isAutoRotateOn ? 1 : 0);
                        }
                    }
                    break;
                case 29:
                    // Turns the default Bluetooth adapter off when it is enabled and on otherwise.
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter.isEnabled()) {
                        adapter.disable();
                    } else {
                        adapter.enable();
                    }
                    break;
                case 30:
                    toggleAirplane();
                    break;
                case 31:
                    toggleHotspot();
                    break;
                case 32:
                    toggleData();
                    break;

                case 33:
                    // On API 23 and later, missing write-settings permission shows a toast, and
                    // break leaves the switch before the slider window is asked. Below API 23 no
                    // check is made.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.System.canWrite(mContext)) {
                            Toast.makeText(mContext, mContext.getString(R.string.permissions_autorotate_title), Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                    // Codes 33 and 35 go to the SlidersWindow class and 34 to
                    // FullscreenSlidersWindow. Each uses window id 0 and carries its own code as
                    // the message.
                    FullscreenSlidersWindow.sendData(mContext, SlidersWindow.class, 0, 33, null, null, StandOutWindow.DISREGARD_ID);
                    break;
                case 34:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.System.canWrite(mContext)) {
                            Toast.makeText(mContext, mContext.getString(R.string.permissions_autorotate_title), Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                    FullscreenSlidersWindow.sendData(mContext, FullscreenSlidersWindow.class, 0, 34, null, null, StandOutWindow.DISREGARD_ID);
                    break;
                case 35:
                    FullscreenSlidersWindow.sendData(mContext, SlidersWindow.class, 0, 35, null, null, StandOutWindow.DISREGARD_ID);
                    break;

                // The brightness mode is read and the opposite written: automatic becomes manual
                // and any other value becomes automatic. A missing setting only prints a stack
                // trace, and a SecurityException shows the permission toast.
                case 39:
                    boolean isAuto;
                    //toggle automatic brightness, isAuto is true when automatic mode is on
                    try {
                        isAuto = (Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        Log.d("aufa", "toggle auto, isauto:" + isAuto);
                        Settings.System.putInt(mContext.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE,
                                isAuto ? Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                                        : Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        Toast.makeText(mContext, mContext.getString(R.string.permissions_autorotate_title), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 40:
                case 41:
                case 42:
                case 45:
                case 46:
                    // Codes 40, 41, 42, 45 and 46 are forwarded as a broadcast carrying the code
                    // under "action". They are sent only while SettingsUtils reports the
                    // accessibility service running; otherwise they are dropped without a message.
                    if (SettingsUtils.accessibilityRunning(mContext)) {
                        Intent intent = new Intent("accessibility_intent_filter");
                        Bundle bundle = new Bundle();
                        bundle.putInt("action", (int) action);
                        intent.putExtras(bundle);
                        mContext.sendBroadcast(intent);
                    }
                    break;
            }
            // Runs after the switch for every Integer code. Code 5 has no case above and is
            // handled only here; for 7, the AppDrawer is shown after case 7 has sent it the
            // animation data.
            if((int) action == 5){
                doAltTab();
            } else if((int) action == 7){
                StandOutWindow.show(mContext, AppDrawer.class, 0);
            }
        } else {
            //launch intent
            Intent intent = (Intent) action;
            // A null Intent is ignored here, so startActivitySafely's null-intent toast does not
            // appear for this branch.
            if(intent != null)
                startActivitySafely(intent);
        }
    }

    /**
     * Adds RESET_TASK_IF_NEEDED, NEW_TASK and the LAUNCHER category so the app starts like a
     * home-screen launch. A null intent from AppData is still passed on, so startActivitySafely
     * shows its null-intent toast.
     */
    protected void launchApp(AppData app) {
        Intent intent = app.getIntent();
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        startActivitySafely(intent);
    }

    /**
     * From Lollipop on, switching needs usage-access permission, checked by usageStatsEnabled;
     * without it a toast explains and nothing is launched. Earlier releases use the recent-task
     * list instead.
     */
    protected void doAltTab() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (usageStatsEnabled()) {
                altTabLollipop();
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.toast_usage_stats_not_allowed), Toast.LENGTH_LONG).show();
            }
        } else {
            altTabPreLollipop();
        }
    }

    /**
     * Launches the app used just before the current one. Usage stats are searched in two windows:
     * the last 10 minutes first, then 10 to 60 minutes ago. Entries are sorted by last-used time;
     * the newest in the first window is taken as the current app and dropped, then the home
     * launcher, com.android.systemui and the current app are skipped. E.g. A at t=100, launcher at
     * t=90 and B at t=80 makes A current, skips the launcher and launches B.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void altTabLollipop() {
        long endTime = System.currentTimeMillis();
        int numberOfIterations = 2;
        // Window 0 spans endTime-600000 ms to endTime; window 1 spans endTime-3600000 ms to
        // endTime-600000 ms.
        long[] startTimes = new long[]{endTime - 1000 * 60 * 10, endTime - 1000 * 60 * 60};
        long[] endTimes = new long[]{endTime, endTime - 1000 * 60 * 10};

        String currentAppPackageNAme = null;
        UsageStatsManager usageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
        for (int i = 0; i < numberOfIterations; i++) {
            List<UsageStats> queryUsageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, startTimes[i], endTimes[i]);
            if (queryUsageStats != null) {
                // Keyed by last-used time, so when two packages share a timestamp only the one
                // inserted later is kept.
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                for (UsageStats usageStats : queryUsageStats) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }

                while (!mySortedMap.isEmpty()) {
                    // The current app is fixed only from the first window; the second window keeps
                    // the value from the first, or the empty string.
                    if (i == 0 && currentAppPackageNAme == null) {
                        UsageStats currentAppUsageStats = mySortedMap.get(mySortedMap.lastKey());
                        currentAppPackageNAme = currentAppUsageStats.getPackageName();
                    }
                    // Drops the newest entry: first the current app, and on later passes of the
                    // loop a candidate that had no launch intent.
                    mySortedMap.remove(mySortedMap.lastKey());
                    if (!mySortedMap.isEmpty()) {
                        String appPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                        if (currentAppPackageNAme == null) currentAppPackageNAme = "";
                        // Walks from newer to older entries until one is not the launcher,
                        // systemui or the current app; if the map empties, nothing in this window
                        // qualifies.
                        while (appPackageName.equals(homeLauncherPackName) || appPackageName.equals("com.android.systemui")
                                || appPackageName.equals(currentAppPackageNAme)) {
                            mySortedMap.remove(mySortedMap.lastKey());
                            if (mySortedMap.isEmpty()) break;
                            appPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                        }
                        // A package with no launch intent is not started; the outer loop then
                        // drops it and tries the next older entry.
                        if (!mySortedMap.isEmpty() && appPackageName != null) {
                            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(appPackageName);
                            if (launchIntent != null) {


                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                intent.setComponent(launchIntent.getComponent());
                                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                // Packages listed in the recent_null_action_apps_entries resource
                                // get an empty action instead of ACTION_MAIN. The component, flags
                                // and LAUNCHER category still identify the target.
                                String[] exceptionApps = mContext.getResources().getStringArray(R.array.recent_null_action_apps_entries);
                                Log.d("excapp", "app:" + appPackageName);
                                boolean exception = false;
                                for (String aExceptionApps : exceptionApps) {
                                    if (appPackageName.equals(aExceptionApps)) {
                                        exception = true;
                                        break;
                                    }
                                }
                                if (exception) {
                                    intent.setAction("");
                                } else {
                                    intent.setAction(Intent.ACTION_MAIN);
                                }
                                // The first launch ends the search. If neither window yields a
                                // candidate, the method returns with no message.
                                startActivitySafely(intent);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean usageStatsEnabled() {
        boolean granted = false;
        // Get access status
        try {
            PackageManager packageManager = mContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            // Only MODE_ALLOWED counts as granted. Any other mode, or a failed lookup of this
            // app's own package, returns false.
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            if (mode == AppOpsManager.MODE_ALLOWED) granted = true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Return access status
        return granted;
    }

    /**
     * Index 0 of the recent tasks is taken as the current task and removed, and the next task is
     * switched to. If that task belongs to the home launcher, the one after it is used instead.
     * When too few tasks remain, a "No app to open" toast is shown.
     */
    private void altTabPreLollipop() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List< ActivityManager.RecentTaskInfo> tasks = am.getRecentTasks(Integer.MAX_VALUE,ActivityManager.RECENT_IGNORE_UNAVAILABLE);
        ActivityManager.RecentTaskInfo currentTask = tasks.remove(0);

        if(tasks.size()>0) {
            ActivityManager.RecentTaskInfo taskToLaunch = tasks.get(0);
            if(taskToLaunch.baseIntent.getComponent().getPackageName().equals(homeLauncherPackName)) {
                if (tasks.size() < 2) {
                    Toast.makeText(mContext, "No app to open", Toast.LENGTH_SHORT).show();
                    return;
                }
                taskToLaunch = tasks.get(1);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityOptions options = ActivityOptions.makeCustomAnimation(mContext,
                        R.anim.fadein_fast_activity, R.anim.fadeout_fast_activity);
                Bundle bundle = options.toBundle();
                // MOVE_TASK_WITH_HOME brings the task to the front with home behind it; from Jelly
                // Bean on, a fast fade animation is passed as options.
                am.moveTaskToFront(taskToLaunch.persistentId, ActivityManager.MOVE_TASK_WITH_HOME, bundle);
            } else {
                am.moveTaskToFront(taskToLaunch.persistentId, ActivityManager.MOVE_TASK_WITH_HOME);
            }
            try {
                // Re-reads recent tasks after the move and compares the application label of the
                // new top task with that of the task current before. When they match, the move had
                // no visible effect, so the target's base intent is started instead.
                List<ActivityManager.RecentTaskInfo> taskAferLaunchCompleted = am.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
                ActivityManager.RecentTaskInfo taskInfo = taskAferLaunchCompleted.get(0);

                String currentActivityName = "" + mContext.getPackageManager().getApplicationLabel
                        (mContext.getPackageManager().getApplicationInfo(currentTask.baseIntent.getComponent().getPackageName(),
                                PackageManager.GET_META_DATA));
                String taskToLaunchName = "" + mContext.getPackageManager().getApplicationLabel
                        (mContext.getPackageManager().getApplicationInfo(taskInfo.baseIntent.getComponent().getPackageName(),
                                PackageManager.GET_META_DATA));
                if (currentActivityName.equals(taskToLaunchName)) {
                    startActivitySafely(taskToLaunch.baseIntent);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        else{
            Toast.makeText(mContext, "No app to open", Toast.LENGTH_SHORT).show();
        }
    }

    private void toggleAirplane(){
        // Below API 17 the setting is written and ACTION_AIRPLANE_MODE_CHANGED is broadcast with
        // the new state. From API 17 on, only the airplane-mode settings screen is opened for the
        // user.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                boolean isEnabled = Settings.System.getInt(
                        mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
                Settings.System.putInt(mContext.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, isEnabled ? 0 : 1);
                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                intent.putExtra("state", !isEnabled);
                mContext.sendBroadcast(intent);
            } catch (Exception e) {
                Log.e("toggle data", "Can not toggle airplane mode. " + e);
            }
        } else {
            try {
                startActivitySafely(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                Log.e("toggle data", "Can not open airplane mode settings. " + e);
            }
        }
    }

    /**
     * Finds WifiManager's isWifiApEnabled and setWifiApEnabled by scanning its declared methods by
     * name, then calls the setter with a null configuration and the negated state. Exceptions from
     * either call are swallowed, leaving the state unchanged with no message.
     */
    private void toggleHotspot(){
        WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);

        boolean isEnabled = false;
        Method isWifiApEnabledmethod = null;
        Method setWifiApEnabledmethod = null;
        // The scan stops once both methods are found, or once the setter is found after the getter
        // reported enabled. isEnabled stays false if the getter is missing or throws.
        for(Method method: wifiManager.getClass().getDeclaredMethods()){
            if (method.getName().equals("isWifiApEnabled")){
                isWifiApEnabledmethod = method;
                try {
                    isEnabled = (boolean) isWifiApEnabledmethod.invoke(wifiManager);
                } catch (Exception e){
                }
                if(setWifiApEnabledmethod != null)
                    break;
            }
            if (method.getName().equals("setWifiApEnabled")) {
                setWifiApEnabledmethod = method;
                if(isEnabled)
                    break;
            }
        }

        if(setWifiApEnabledmethod != null) {
            try {
                setWifiApEnabledmethod.invoke(wifiManager, null, !isEnabled);
            } catch (Exception e){
            }
        }
    }

    /**
     * Reads ConnectivityManager's mService field by reflection and calls getMobileDataEnabled on
     * that object, then setMobileDataEnabled with the opposite value. The five listed reflective
     * failures are only logged; any other exception propagates to performAction.
     */
    private void toggleData(){
        try {
            ConnectivityManager conman = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            Class<?> conmanClass = Class.forName(conman.getClass().getName());
            Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            Object iConnectivityManager = iConnectivityManagerField.get(conman);
            Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
            Method getMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);
            Boolean currentState = (Boolean) getMobileDataEnabledMethod.invoke(iConnectivityManager);
            Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);
            setMobileDataEnabledMethod.invoke(iConnectivityManager, !currentState);
        } catch (ClassNotFoundException e) {
            Log.e("toggle data", "Can not toggle data. " + e);
        } catch (NoSuchMethodException e) {
            Log.e("toggle data", "Can not toggle data. " + e);
        } catch (IllegalAccessException e) {
            Log.e("toggle data", "Can not toggle data. " + e);
        } catch (NoSuchFieldException e) {
            Log.e("toggle data", "Can not toggle data. " + e);
        } catch (InvocationTargetException e) {
            Log.e("toggle data", "Can not toggle data. " + e);
        }
    }

    /**
     * Camera held for the torch. A non-null value means toggleFlashPreM opened it and the torch is
     * treated as on, so the next toggle releases it.
     */
    Camera mCamera = null;

    /**
     * Releases a camera still held by the torch path and clears the field; with no camera held, it
     * does nothing.
     */
    public void onDestroy(){
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * The API 23 branch is empty, so every API level uses toggleFlashPreM and its held Camera.
     */
    private void toggleFlash(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        }
        toggleFlashPreM();
    }

    /**
     * Sets the torch of every camera reporting a flash to the opposite of getFlashState through
     * CameraManager.setTorchMode; getFlashState is called again for each such camera.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void toggleFlashM(){
        Log.d("perm","M flash!");
        CameraManager mngr = (CameraManager) mContext.getSystemService(
                Context.CAMERA_SERVICE);

        try{
            String[] camerasList = mngr.getCameraIdList();
            for(int i=0; i<camerasList.length; i++) {
                CameraCharacteristics chars = mngr.getCameraCharacteristics(camerasList[i]);
                boolean hasFlash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (hasFlash) {
                    boolean isEnabled = getFlashState();
                    Log.d("perm","flash state:" + isEnabled);
                    mngr.setTorchMode(camerasList[i], !isEnabled);
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the legacy camera, requests torch mode and starts a preview, then stops and releases
     * the camera before returning when flash modes are listed, leaving mCamera null. It returns
     * true only when the parameters' flash mode is not torch after the preview starts, and false
     * when no flash modes are listed.
     */
    private boolean getFlashState() throws IOException {
        boolean isEnabled = false;
        mCamera = Camera.open();

        Camera.Parameters p = mCamera.getParameters();
        List<String> mFlashModes = p.getSupportedFlashModes();
        if (mFlashModes != null) {
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(p);

            SurfaceTexture mPreviewTexture = new SurfaceTexture(0);
            mCamera.setPreviewTexture(mPreviewTexture);

            mCamera.startPreview();

            if (!Camera.Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode())) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
                isEnabled = true;
            } else {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
                isEnabled = false;
            }
        }
        return isEnabled;
    }

    /**
     * The first call opens the camera, sets torch mode and starts a preview, keeping the camera in
     * mCamera so the light stays on. The next call finds mCamera set, then stops and releases it.
     * If an exception is thrown after Camera.open, mCamera stays set, so the following call takes
     * the release path.
     */
    private void toggleFlashPreM(){
        Log.d("perm","pre M flash!");
        try {
            if (mCamera == null){
                mCamera =  Camera.open();
                Camera.Parameters p = mCamera.getParameters();
                List<String> mFlashModes = p.getSupportedFlashModes();
                if (mFlashModes != null) {
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCamera.setParameters(p);

                    // The preview needs a surface; a SurfaceTexture on texture name 0 supplies one
                    // without drawing to the screen.
                    SurfaceTexture mPreviewTexture = new SurfaceTexture(0);
                    mCamera.setPreviewTexture(mPreviewTexture);

                    mCamera.startPreview();

                    // When the parameters do not read back torch mode, torch is set again if
                    // supported. Otherwise flash mode ON is used together with an autofocus call,
                    // whose callback does nothing.
                    if(!Camera.Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode())){
                        if (mFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            mCamera.setParameters(p);
                        } else {
                            p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                            mCamera.setParameters(p);
                            Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean success, Camera camera) {

                                }
                            };
                            mCamera.autoFocus(autoFocusCallback);
                        }
                    }
                }
            } else {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        } catch (Exception ex) {
            Log.e("Error in camera",ex+"");
        }
    }

    /**
     * Starts an intent with the launch animation and counts the launch. A null intent, or
     * ACTION_CALL without CALL_PHONE permission, only shows a toast. ACTION_VIEW starts without
     * the animation bundle and returns before the counter. Other intents get NEW_TASK and the
     * animation bundle. A missing activity, or a SecurityException with no component, also returns
     * before the counter; every other path reaches Prefs.incrementTimesLaunchedApp.
     */
    protected void startActivitySafely(Intent intent) {
        if (intent == null) {
            Toast.makeText(mContext, R.string.null_intent, Toast.LENGTH_SHORT).show();
        }
        else{
            if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_CALL)
                    && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Context context = mContext;
                Toast.makeText(context, R.string.permissions_call_message, Toast.LENGTH_SHORT).show();
            }
            else if(intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
                try{
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                    return;
                }
                catch (ActivityNotFoundException e){
                    Toast.makeText(mContext, R.string.link_activity_not_found, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // ActivityNotFoundException shows a toast and skips the launch counter.
                mContext.startActivity(intent, getAnimationBundle());
            } catch (ActivityNotFoundException e) {
                Toast.makeText(mContext, R.string.link_activity_not_found, Toast.LENGTH_SHORT).show();
                return;
            } catch (SecurityException e) {
                // A SecurityException is retried once with the package's launch intent, marked
                // with the "recall" extra. If that retry throws again, the extra is found and the
                // error is logged, which stops the recursion.
                if (intent.getExtras() != null && intent.getExtras().getBoolean("recall")) {
                    // Recall happened twice, the workaround did not work
                    Log.e(LOG_TAG, "Launcher does not have the permission to launch " + intent +
                            ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                            "or use the exported attribute for this activity.", e);
                } else {
                    // Without a component there is no package to look up, so the method returns
                    // with nothing launched and no counter increment.
                    if (intent.getComponent() == null) return;
                    Intent i = mContext.getPackageManager().getLaunchIntentForPackage(intent.getComponent().getPackageName());
                    Bundle extras = new Bundle();
                    extras.putBoolean("recall", true);
                    if (i != null) i.putExtras(extras);
                    // When the package has no launch intent, i is null and the recursive call
                    // shows the null-intent toast.
                    startActivitySafely(i);
                }
            }
        }
        //increment launched
        Prefs.incrementTimesLaunchedApp(mContext);
    }

    /**
     * Maps the launch-animation setting to ActivityOptions. 1 gives null, leaving the system
     * default; 2 gives a clip reveal from nextApp on API 23 and later; 3 a slow fade; 4 a slide
     * left; 5 a slide up; 6 a scale-up from nextApp; any other value a fast fade. E.g. setting 2
     * on API 22 matches none of the later checks and gets the fast fade.
     */
    Bundle getAnimationBundle(){
        ActivityOptions options = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mViewsManager.mSettings.getLaunchAnimation() == 2) {
            options = ActivityOptions.makeClipRevealAnimation(nextApp, nextApp.getLeft(), nextApp.getTop(), nextApp.getWidth(), nextApp.getHeight());
            return options.toBundle();
        }
        else if (mViewsManager.mSettings.getLaunchAnimation() == 3) {
            options = ActivityOptions.makeCustomAnimation(mContext, R.anim.fadein_slow_activity, R.anim.fadeout_slow_activity);
            return options.toBundle();
        }
        else if (mViewsManager.mSettings.getLaunchAnimation() == 6) {
            options = ActivityOptions.makeScaleUpAnimation(nextApp, nextApp.getLeft(), nextApp.getTop(), nextApp.getWidth(), nextApp.getHeight());
            return options.toBundle();
        }
        else if (mViewsManager.mSettings.getLaunchAnimation() == 4) {
            options = ActivityOptions.makeCustomAnimation(mContext, R.anim.slide_left, R.anim.fadeout_fast_activity);
            return options.toBundle();
        }
        else if (mViewsManager.mSettings.getLaunchAnimation() == 5) {
            options = ActivityOptions.makeCustomAnimation(mContext, R.anim.slide_up, R.anim.fadeout_fast_activity);
            return options.toBundle();
        }
        else if (mViewsManager.mSettings.getLaunchAnimation() == 1) {
            return null;
        }
        else {
            options = ActivityOptions.makeCustomAnimation(mContext, R.anim.fadein_fast_activity, R.anim.fadeout_fast_activity);
            return options.toBundle();
        }
    }

    public abstract void onStopGesture();
}
