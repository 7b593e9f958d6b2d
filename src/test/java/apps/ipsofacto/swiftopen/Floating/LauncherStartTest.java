/*
 * Drives the floating launcher service through the intents and database writes the app's screens
 * use, then checks its windows, notification and settings through Robolectric shadows. setUp
 * installs a home app, initialises screen dimensions, registers table 0 and adds one portrait and
 * one landscape detector. Every test calls start() first, which sends code 3 and fetches the
 * running instance from Services. send() wraps StandOutWindow.sendData and calls
 * Services.deliver() so later asserts see the command's effect. touch() and swipeIn() dispatch
 * events to the portrait detector's window, so they only work after start().
 */
package apps.ipsofacto.swiftopen.Floating;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.Device;
import apps.ipsofacto.swiftopen.Models.BorderDetectorData;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.Services;
import apps.ipsofacto.swiftopen.Settings.AnimationsSettingsActivity;
import apps.ipsofacto.swiftopen.SettingsActivityMain;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;
import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts and stops the floating launcher and changes it while it runs, as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    private Application mApp;
    private FloatingLauncherAndDetector mService;
    /**
     * Ids returned by the database; the portrait detector's window is looked up under its id and
     * the landscape one under the negated id.
     */
    private int mPortraitId;
    private int mLandscapeId;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Device.installHome();
        SettingsUtils.initScreenDimens(mApp);
        // The grid window for this table is later found under window id 0.
        StoreMapOfTables.putTable(0, "Main", mApp);
        // One detector per orientation, as the detector settings screen adds them.
        BorderDetectorsDBAccess detectors = new BorderDetectorsDBAccess(mApp);
        mPortraitId = detectors.addNewDetector(true, mApp).getId();
        mLandscapeId = detectors.addNewDetector(false, mApp).getId();
    }

    @Test
    public void code3ShowsTheWindowsAndNotificationAndCode5ClosesThem() {
        start();
        assertTrue(FloatingLauncherAndDetector.isRunning);
        // While the configuration is portrait, the landscape detector has no window.
        assertNull(mService.getWindow(-mLandscapeId));
        Window detector = mService.getWindow(mPortraitId);
        Window grid = mService.getWindow(0);
        assertTrue(windows().contains(detector));
        assertTrue(windows().contains(grid));
        Notification notification = shadowOf(mService).getLastForegroundNotification();
        // The foreground notification is read from the service shadow and matched on its title
        // extra only.
        assertEquals(mApp.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));

        // Code 5 must clear the running flag, take both views out of the window manager and drop
        // the instance from Services.
        send(5, null);
        assertFalse(FloatingLauncherAndDetector.isRunning);
        assertFalse(windows().contains(detector));
        assertFalse(windows().contains(grid));
        assertNull(Services.get(FloatingLauncherAndDetector.class));
    }

    @Test
    public void notificationTapOpensSettings() throws Exception {
        start();
        // The pending intent is fired directly; Services.deliver() runs before the started
        // activity is read.
        shadowOf(mService).getLastForegroundNotification().contentIntent.send();
        Services.deliver();
        Intent settings = shadowOf(mApp).getNextStartedActivity();
        assertEquals(SettingsActivityMain.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void rotationSwapsTheDetectorWindows() {
        start();
        // Changing the qualifiers alone does nothing visible; the broadcast is what the service
        // reacts to, and idling the looper runs its receiver.
        RuntimeEnvironment.setQualifiers("+land");
        mApp.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        ShadowLooper.idleMainLooper();
        assertFalse(mService.viewsManager.isPortrait);
        assertNull(mService.getWindow(mPortraitId));
        assertTrue(windows().contains(mService.getWindow(-mLandscapeId)));

        // Back to portrait: the landscape window goes and the portrait one returns under the
        // positive id.
        RuntimeEnvironment.setQualifiers("+port");
        mApp.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        ShadowLooper.idleMainLooper();
        assertTrue(mService.viewsManager.isPortrait);
        assertNull(mService.getWindow(-mLandscapeId));
        assertTrue(windows().contains(mService.getWindow(mPortraitId)));

        // Android sends the same broadcast for any other change, such as night mode.
        RuntimeEnvironment.setQualifiers("+night");
        mApp.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        ShadowLooper.idleMainLooper();
        // With orientation unchanged, the portrait state and windows must stay as they were.
        assertTrue(mService.viewsManager.isPortrait);
        assertNull(mService.getWindow(-mLandscapeId));
        assertTrue(windows().contains(mService.getWindow(mPortraitId)));
    }

    @Test
    public void screenOffCollapsesTheOpenLauncher() {
        start();
        swipeIn();
        assertFalse(mService.viewsManager.isDetector);
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling for exactly the hide animation's duration lets the collapse finish before the
        // checks.
        ShadowLooper.idleMainLooper(mService.viewsManager.mSettings.getHideAnimationDuration(), TimeUnit.MILLISECONDS);
        assertTrue(mService.viewsManager.isDetector);
        // The collapsed grid window is left 1 pixel wide.
        assertEquals(1, mService.getWindow(0).getLayoutParams().width);
    }

    @Test
    public void cellAndGridSizeChangesReachTheRunningGrid() {
        ComponentName chess = Device.installApp("com.example.chess", "Chess");
        start();
        // What the grid size dialog sends when the grid gets a fifth row.
        Bundle rows = new Bundle();
        // The row count is both committed to preferences and sent as code 1 with key and string
        // value.
        rows.putString("key", "numberOfRows");
        rows.putString("stringVal", "5");
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("numberOfRows", "5").commit();
        send(1, rows);

        // What the app list screen writes when a cell gets an app.
        CellData cell = new CellData();
        cell.setTable(0);
        cell.setRow(4);
        cell.setColumn(0);
        cell.setType(1);
        cell.setName("Chess");
        cell.setLaunchIntent(new Intent().setComponent(chess).addCategory(Intent.CATEGORY_LAUNCHER)
                .toUri(Intent.URI_INTENT_SCHEME));
        new GridsDBAccess(mApp).updateCell(cell);
        Services.deliver();

        swipeIn();
        List<Integer> top = mService.viewsManager.mGridManager.getBordersPY();
        // Five rows give six horizontal borders; top.get(4) is the top of row index 4, where the
        // chess cell sits.
        assertEquals(6, top.size());
        // y = top.get(4) + 10 lies inside the fifth row and x = 20 in column 0; the UP there
        // launches the cell's app.
        touch(MotionEvent.ACTION_MOVE, 20, top.get(4) + 10);
        touch(MotionEvent.ACTION_MOVE, 21, top.get(4) + 11);
        touch(MotionEvent.ACTION_UP, 21, top.get(4) + 11);
        ShadowLooper.idleMainLooper();
        assertEquals(chess, shadowOf(mApp).getNextStartedActivity().getComponent());
    }

    @Test
    public void detectorChangesReachItsWindow() {
        // With the permission granted, a zero vibration reading shows haptic feedback was turned
        // off by the setting.
        shadowOf(mApp).grantPermissions(android.Manifest.permission.VIBRATE);
        start();
        BorderDetectorsDBAccess detectors = new BorderDetectorsDBAccess(mApp);
        BorderDetectorData data = detectors.getBorderDetector(mPortraitId, mApp);
        data.setPosition(40);
        // Position goes through updateDetectorLocation and width and haptics through
        // updateBorderDetector, so both update paths are checked.
        detectors.updateDetectorLocation(data);
        data.setWidth(3);
        data.setHapticFeedback(0);
        detectors.updateBorderDetector(data);
        Services.deliver();

        Window window = mService.getWindow(mPortraitId);
        BorderDetector detector = mService.viewsManager.mDetectors.get(mPortraitId);
        assertEquals(40, window.getLayoutParams().y);
        assertEquals(detector.getBackgroundWidth(), window.getLayoutParams().width);
        // The window width follows the detector's background width, which here exceeds 20 for
        // width setting 3.
        assertTrue(window.getLayoutParams().width > 20);
        // A leftward drag from x 315 to 200 opens the launcher, as in swipeIn, here at y 100.
        touch(MotionEvent.ACTION_DOWN, 315, 100);
        touch(MotionEvent.ACTION_MOVE, 200, 100);
        assertFalse(mService.viewsManager.isDetector);
        assertEquals(0, shadowOf((Vibrator) mService.getSystemService(Application.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void launchAnimationChosenInSettingsReachesTheServiceAndOutlastsARestart() {
        start();
        AnimationsSettingsActivity activity = Robolectric.buildActivity(AnimationsSettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.colors_settings_frame);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListPreference launch = (ListPreference) screen.getPreference(0);
        assertEquals(mApp.getString(R.string.pref_launch_animation_title), launch.getTitle());
        // Clicking row 0 of the screen opens the list preference's choice dialog.
        screen.onItemClick(null, null, 0, 0);
        // The fifth choice is "slide up", code 5 in the service.
        ListView choices = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // Position 4, counted from zero, is the fifth choice.
        choices.performItemClick(null, 4, 4);
        // The choice posts the dismiss to the dialog's view, which Robolectric never attaches.
        launch.getDialog().dismiss();
        ShadowLooper.idleMainLooper();
        Services.deliver();
        assertEquals(5, mService.viewsManager.mSettings.getLaunchAnimation());

        // Stopping and restarting builds new settings, so the second check shows the value was
        // stored, not just held in memory.
        send(5, null);
        start();
        assertEquals(5, mService.viewsManager.mSettings.getLaunchAnimation());
    }

    private void start() {
        // Code 3 starts the service and shows its windows; Services.get then returns the new
        // instance.
        send(3, null);
        mService = Services.get(FloatingLauncherAndDetector.class);
    }

    private void send(int code, Bundle data) {
        StandOutWindow.sendData(mApp, FloatingLauncherAndDetector.class, -2, code, data, null, -2);
        Services.deliver();
    }

    private List<View> windows() {
        WindowManager wm = (WindowManager) mApp.getSystemService(Application.WINDOW_SERVICE);
        // The shadow lists every view currently added to the window manager, so membership means
        // the window is shown.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private void touch(int action, float x, float y) {
        Window window = mService.getWindow(mPortraitId);
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        // Raw coordinates stay on the screen; the window sees them from its own corner.
        event.offsetLocation(-window.getLayoutParams().x, -window.getLayoutParams().y);
        window.dispatchTouchEvent(event);
    }

    private void swipeIn() {
        // A leftward drag from x 315 to 200 on the portrait detector opens the grid.
        touch(MotionEvent.ACTION_DOWN, 315, 200);
        touch(MotionEvent.ACTION_MOVE, 200, 200);
        // Lays the grid out, which measures the cell borders.
        ShadowLooper.idleMainLooper();
    }
}
