/*
 * Drives the floating launcher service with synthetic touch events on its edge detector window,
 * and checks what a release over each kind of grid cell does: starting apps and intents, opening
 * folders, switching settings, pausing or stopping the launcher. setUp installs a home app and a
 * mail app and writes the mail app into table 0, row 0, column 0. Each test may write more cells
 * with cell before calling start, which brings the service up and keeps it in mService.
 * releaseOver chains swipeIn, moveOver and a lift, then returns the next activity started, or
 * null; grid coordinates exist only after swipeIn lays the grid out.
 */
package apps.ipsofacto.swiftopen.Floating;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import apps.ipsofacto.swiftopen.CustomViews.CellView;
import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.Device;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.Services;
import apps.ipsofacto.swiftopen.SettingsActivityMain;
import apps.ipsofacto.swiftopen.UserData.MyFirebaseMessagingService;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;
import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Swipes from the edge detector and releases over grid cells, as a finger on the phone does. */
@RunWith(RobolectricTestRunner.class)
public class LauncherCellActionsTest {

    private Application mApp;
    /**
     * Set only by start, so every touch helper needs start to have run first.
     */
    private FloatingLauncherAndDetector mService;
    /**
     * The mail component written into cell (0, 0, 0) of table 0; tests compare started components
     * against it.
     */
    private ComponentName mMail;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Device.installHome();
        mMail = Device.installApp("com.example.mail", "Mail");
        SettingsUtils.initScreenDimens(mApp);
        StoreMapOfTables.putTable(0, "Main", mApp);
        cell(0, 0, 0, 1, "Mail", new Intent().setComponent(mMail)
                .addCategory(Intent.CATEGORY_LAUNCHER).toUri(Intent.URI_INTENT_SCHEME), null);
    }

    @Test
    public void releaseOverAppCellStartsIt() {
        start();
        // The service is back in detector mode after the app starts, so the grid has closed.
        Intent started = releaseOver(0, 0);
        assertEquals(mMail, started.getComponent());
        assertTrue(mService.viewsManager.isDetector);
    }

    @Test
    public void cellLabelShortenedWhileNarrowIsWholeWhenTheCellGrows() throws Exception {
        start();
        swipeIn();
        CellView mail = mService.viewsManager.getCurrentCell(0);
        // The displayed label is private, so it is read by reflection, and only after each draw.
        Field label = CellView.class.getDeclaredField("textToDisplay");
        label.setAccessible(true);
        int width = mail.getWidth(), height = mail.getHeight();
        Canvas canvas = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        mail.layout(0, 0, 6, height); // too narrow for the whole name
        mail.draw(canvas);
        assertEquals("Ma", label.get(mail));
        // Laying the cell out at its full width again must restore the whole name rather than keep
        // the shortened one.
        mail.layout(0, 0, width, height);
        mail.draw(canvas);
        assertEquals("Mail", label.get(mail));
    }

    @Test
    public void removedAppsCellIsEmptiedWhenTheLauncherStarts() {
        // The mail package is removed before start, so on start-up the launcher finds the cell's
        // app missing, empties the cell in view and database, and toasts the app name with the
        // removed message.
        shadowOf(mApp.getPackageManager()).removePackage(mMail.getPackageName());
        start();
        swipeIn();
        assertEquals("", mService.viewsManager.getCurrentCell(0).getAppName());
        assertEquals(0, new GridsDBAccess(mApp).getCellData(0, 0, 0).getType());
        assertTrue(ShadowToast.showedToast("Mail " + mApp.getString(R.string.app_removed_error)));
    }

    @Test
    public void swipeOpensTheGridOnlyPastTheDragThreshold() {
        // A permission every phone grants at install; Robolectric grants none by itself.
        shadowOf(mApp).grantPermissions(Manifest.permission.VIBRATE);
        start();
        // With the finger down at x 315, a move of exactly threshold pixels leaves the detector
        // closed and one pixel more opens the grid; with a threshold of 20, x 295 keeps the
        // detector and 294 opens it.
        int threshold = mService.viewsManager.mSettings.getMoveThreshold();
        touch(MotionEvent.ACTION_DOWN, 315, 200);
        touch(MotionEvent.ACTION_MOVE, 315 - threshold, 200);
        ShadowLooper.idleMainLooper();
        assertTrue(mService.viewsManager.isDetector);
        assertEquals(0, mService.getWindow(0).getLayoutParams().width);

        touch(MotionEvent.ACTION_MOVE, 314 - threshold, 200);
        ShadowLooper.idleMainLooper();
        assertFalse(mService.viewsManager.isDetector);
        DisplayMetrics dm = mApp.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels, mService.getWindow(0).getLayoutParams().width);
        assertEquals(dm.heightPixels, mService.getWindow(0).getLayoutParams().height);
        // Opening the grid vibrates, which needs the VIBRATE permission granted above.
        assertTrue(shadowOf((Vibrator) mService.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() > 0);

        // Lifting the finger over an empty cell closes the grid once the hide animation is over.
        touch(MotionEvent.ACTION_UP, 314 - threshold, 200);
        // Idling for the hide animation's duration lets the close finish, after which the detector
        // window is 1 pixel wide.
        ShadowLooper.idleMainLooper(mService.viewsManager.mSettings.getHideAnimationDuration(), TimeUnit.MILLISECONDS);
        assertTrue(mService.viewsManager.isDetector);
        assertEquals(1, mService.getWindow(0).getLayoutParams().width);
    }

    @Test
    public void swipeRunsTheDetectorsSingleActionInsteadOfTheGrid() {
        // The detector actions screen writes the action into table -1, row = detector id.
        int detectorId = new BorderDetectorsDBAccess(mApp).getEnabledBorderDetectors(mApp).keyAt(0);
        cell(-1, detectorId, 0, 12, "", null, null);
        start();
        swipeIn();
        Intent home = shadowOf(mApp).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(mService.viewsManager.isDetector);
    }

    @Test
    public void landscapeGridRunsTheCellsOfThePortraitGrid() {
        // The settings screens record each orientation's screen size when opened in it.
        RuntimeEnvironment.setQualifiers("+land");
        // Screen sizes are recorded in landscape first, then in portrait, so both orientations
        // have sizes before the detectors are added.
        SettingsUtils.initScreenDimens(mApp);
        RuntimeEnvironment.setQualifiers("+port");
        BorderDetectorsDBAccess detectors = new BorderDetectorsDBAccess(mApp);
        detectors.addNewDetector(true, mApp);
        int landscapeId = detectors.addNewDetector(false, mApp).getId();
        start();
        RuntimeEnvironment.setQualifiers("+land");
        // The broadcast and the idle let the running service react to the switch to landscape
        // before its window is fetched.
        mApp.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        ShadowLooper.idleMainLooper();

        // The landscape detector sits on the left edge. The grid turns with the screen, so the
        // portrait grid's top-left cell is the landscape grid's bottom-left one.
        Window window = mService.getWindow(-landscapeId);
        touch(window, MotionEvent.ACTION_DOWN, 5, window.getLayoutParams().y + 50);
        // The inward move from x 5 to 150 opens the grid, so the landscape borders are measured
        // before they are read.
        touch(window, MotionEvent.ACTION_MOVE, 150, window.getLayoutParams().y + 50);
        ShadowLooper.idleMainLooper();
        AppsGridManager grid = mService.viewsManager.mGridManager;
        float x = grid.getBordersLX().get(0) + 10;
        // Column 0 and row 2 of the landscape borders, 10 pixels in, land on the cell the portrait
        // grid holds at row 0, column 0, the mail app.
        float y = grid.getBordersLY().get(2) + 10;
        touch(window, MotionEvent.ACTION_MOVE, x, y);
        touch(window, MotionEvent.ACTION_MOVE, x + 1, y + 1);
        touch(window, MotionEvent.ACTION_UP, x + 1, y + 1);
        ShadowLooper.idleMainLooper();
        assertEquals(mMail, shadowOf(mApp).getNextStartedActivity().getComponent());
    }

    @Test
    public void releaseOverIntentCellsStartsTheirIntents() {
        Intent shortcut = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName("com.example.mail", "com.example.mail.Compose"));
        cell(0, 0, 1, 3, "Compose", shortcut.toUri(Intent.URI_INTENT_SCHEME), null);
        cell(0, 0, 2, 16, "Example", "https://example.com", null);
        Uri file = Uri.parse("content://apps.ipsofacto.swiftopen.provider/files/notes.txt");
        cell(0, 1, 0, 17, "notes.txt", new Intent(Intent.ACTION_VIEW).setDataAndType(file, "text/plain")
                .toUri(Intent.URI_INTENT_SCHEME), null);
        String contact = "content://com.android.contacts/contacts/lookup/ann/1";
        // The contact cells carry the name ann in the launch intent slot and their data in the
        // action slot; codes 47 to 50 and 15 differ in what the release does with that data, as
        // the assertions trace.
        cell(0, 1, 1, 47, "Ann", "ann", contact);
        cell(0, 1, 2, 48, "Ann", "ann", "5551234");
        cell(0, 2, 0, 49, "Ann", "ann", "Main Street 1");
        cell(0, 2, 1, 50, "Ann", "ann", "ann@example.com");
        cell(0, 2, 2, 15, "Ann", "ann", "5551234");
        // Granting CALL_PHONE lets the last cell start a call instead of toasting, the case
        // callCellWithoutPhonePermissionToasts covers.
        shadowOf(mApp).grantPermissions(Manifest.permission.CALL_PHONE);
        start();

        assertEquals(shortcut.getComponent(), releaseOver(0, 1).getComponent());
        assertView("https://example.com", releaseOver(0, 2));
        Intent opened = releaseOver(1, 0);
        assertView(file.toString(), opened);
        assertEquals("text/plain", opened.getType());
        // The file intent must grant read access to its content URI so the app that opens it can
        // read it.
        assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertView(contact, releaseOver(1, 1));
        assertView("sms:5551234", releaseOver(1, 2));
        assertView("http://maps.google.com/maps?daddr=Main Street 1", releaseOver(2, 0));
        Intent mail = releaseOver(2, 1);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("ann@example.com", mail.getData().getSchemeSpecificPart());
        Intent call = releaseOver(2, 2);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getData().toString());
    }

    @Test
    public void callCellWithoutPhonePermissionToasts() {
        cell(0, 0, 1, 15, "Ann", "ann", "5551234");
        start();
        // The system itself refuses the call that follows; Robolectric only records it.
        releaseOver(0, 1);
        assertEquals(mApp.getString(R.string.permissions_call_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileCellWithNoAppToOpenItToasts() {
        cell(0, 0, 1, 17, "notes.txt", new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("content://apps.ipsofacto.swiftopen.provider/files/notes.txt"), "text/plain")
                .toUri(Intent.URI_INTENT_SCHEME), null);
        start();
        // With activity checking on, starting an intent that no app resolves fails, so the
        // launcher shows its not-found toast.
        shadowOf(mApp).checkActivities(true);
        releaseOver(0, 1);
        assertEquals(mApp.getString(R.string.link_activity_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void folderOpensItsGridAfterItsDelayAndTheTopBarIconGoesBackOrOpensSettings() {
        ComponentName chess = Device.installApp("com.example.chess", "Chess");
        StoreMapOfTables.putTable(1, "Games", mApp);
        // The folder cell names table 1 in its launch intent slot and holds 500 in its action
        // slot, the delay the test idles before the folder's grid shows.
        cell(0, 1, 0, 4, "Games", "1", "500");
        cell(1, 0, 0, 1, "Chess", new Intent().setComponent(chess)
                .addCategory(Intent.CATEGORY_LAUNCHER).toUri(Intent.URI_INTENT_SCHEME), null);
        start();
        AppsGridManager grid = mService.viewsManager.mGridManager;

        swipeIn();
        // Hovering over the folder does not switch grids at once; the grid stays 0 until the delay
        // passes.
        moveOver(1, 0);
        assertEquals(0, grid.getCurrentGrid());
        // The folder's highlighted cell is kept to check that it goes flat after the switch.
        CellView folder = mService.viewsManager.mHighlightedCells.get(0);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1, grid.getCurrentGrid());
        // the folder's cell went back flat when its grid opened
        assertEquals(0, folder.getTranslationZ(), 0);
        // Cell (0, 0) is now read from the folder's grid, table 1, where Chess sits.
        float[] p = cellPoint(0, 0);
        touch(MotionEvent.ACTION_MOVE, p[0], p[1]);
        touch(MotionEvent.ACTION_UP, p[0], p[1]);
        ShadowLooper.idleMainLooper();
        assertEquals(chess, shadowOf(mApp).getNextStartedActivity().getComponent());

        // Second round: the folder opens again and the finger moves onto the top bar icon, located
        // by getLocationOnScreen; hovering there returns to grid 0, and releasing there starts
        // main settings.
        swipeIn();
        moveOver(1, 0);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int[] icon = new int[2];
        mService.viewsManager.getIcon().getLocationOnScreen(icon);
        touch(MotionEvent.ACTION_MOVE, icon[0] + 2, icon[1] + 2);
        touch(MotionEvent.ACTION_MOVE, icon[0] + 3, icon[1] + 3);
        assertEquals(0, grid.getCurrentGrid());
        touch(MotionEvent.ACTION_UP, icon[0] + 3, icon[1] + 3);
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(mApp).getNextStartedActivity();
        assertEquals(SettingsActivityMain.class.getName(), settings.getComponent().getClassName());
        assertTrue(mService.viewsManager.isDetector);
    }

    @Test
    public void toggleCellsSwitchTheirSetting() {
        // Placing toggle i at row (i + 1) / 3, column (i + 1) % 3 lays the seven codes row by row
        // after the mail cell: i 0 goes to (0, 1), i 2 to (1, 0), i 6 to (2, 1). The releases
        // below visit them in that order.
        int[] toggles = {26, 27, 28, 29, 30, 24, 25};
        for (int i = 0; i < toggles.length; i++)
            cell(0, (i + 1) / 3, (i + 1) % 3, toggles[i], "", null, null);
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi's starting state is read first, so the check holds whichever way it starts.
        boolean wifiOn = wifi.isWifiEnabled();
        start();

        releaseOver(0, 1);
        assertEquals(!wifiOn, wifi.isWifiEnabled());
        releaseOver(0, 2);
        assertTrue(mService.viewsManager.mTouchListener.mCamera != null);
        releaseOver(1, 0);
        assertEquals(1, Settings.System.getInt(mApp.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
        releaseOver(1, 1);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // This cell toggles nothing directly; it starts the airplane mode settings screen.
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, releaseOver(1, 2).getAction());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        releaseOver(2, 0);
        assertTrue(prefs.getBoolean("dark_theme", false));
        assertEquals(1, ThemeUtils.getTheme());
        releaseOver(2, 1);
        // The tablet mode change reaches the launcher only after delivery, while the dark theme
        // one is checked at once.
        Services.deliver();
        assertTrue(prefs.getBoolean("tablet_mode", false));
        assertTrue(mService.viewsManager.mSettings.isTabletMode());
    }

    @Test
    public void homeAndAltTabCells() {
        cell(0, 0, 1, 12, "", null, null);
        cell(0, 0, 2, 10, "", null, null);
        ComponentName chess = Device.installApp("com.example.chess", "Chess");
        // Chess was used most recently, one second ago, and mail five seconds ago, so mail is the
        // app before the current one.
        long now = System.currentTimeMillis();
        UsageStatsManager usage = (UsageStatsManager) mApp.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, used("com.example.mail", now - 60000, now - 5000));
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, used(chess.getPackageName(), now - 60000, now - 1000));
        start();
        Intent home = releaseOver(0, 1);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertNull(shadowOf(mApp).getNextStartedActivity()); // home is started once

        // The app used before the current one (chess) comes back.
        assertEquals(mMail, releaseOver(0, 2).getComponent());
        AppOpsManager appOps = (AppOpsManager) mApp.getSystemService(Context.APP_OPS_SERVICE);
        // With usage access set to ignored, the same cell starts nothing and toasts instead.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, mApp.getApplicationInfo().uid,
                mApp.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertNull(releaseOver(0, 2));
        assertEquals(mApp.getString(R.string.toast_usage_stats_not_allowed), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a usage record whose last time used equals its last time stamp.
     */
    private static UsageStats used(String packageName, long first, long last) {
        return ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                .setFirstTimeStamp(first).setLastTimeStamp(last).setLastTimeUsed(last).build();
    }

    @Test
    public void invisibleCellHidesTheDetectorsAndShowsThemAgain() {
        cell(0, 0, 1, 23, "", null, null);
        start();
        // The first detector's line colour is watched: the first release should make it
        // transparent and the second restore the detector's own colour.
        BorderDetector detector = mService.viewsManager.mDetectors.valueAt(0);
        releaseOver(0, 1);
        Services.deliver();
        awaitBackground(detector, Color.TRANSPARENT);
        releaseOver(0, 1);
        Services.deliver();
        awaitBackground(detector, detector.color);
    }

    @Test
    public void offCellClosesTheLauncherForGood() {
        cell(0, 0, 1, 21, "", null, null);
        Prefs.setShouldBeOn(mApp, true);
        start();
        releaseOver(0, 1);
        // The cell writes the preference and sends code 5 from a thread of its own.
        for (int i = 0; i < 200 && shadowOf(mApp).peekNextStartedService() == null; i++)
            sleep(10);
        // The loop polls up to 200 times at 10 ms for the service start the thread sends; once it
        // is delivered, no instance is registered and the on preference is false.
        Services.deliver();
        assertFalse(FloatingLauncherAndDetector.isRunning);
        assertNull(Services.get(FloatingLauncherAndDetector.class));
        assertFalse(Prefs.shouldBeOn(mApp));
    }

    @Test
    public void pauseCellClosesTheLauncherUntilItsNotificationIsTapped() throws Exception {
        cell(0, 0, 1, 22, "", null, null);
        start();
        releaseOver(0, 1);
        Services.deliver();
        assertNull(Services.get(FloatingLauncherAndDetector.class));
        // An update message while paused must not take the resume notification's place.
        mApp.startService(new Intent(mApp, MyFirebaseMessagingService.class)
                .putExtra("app_version", "2.0").putExtra("download_url", "https://example.com/app.apk"));
        Services.deliver();
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification paused = null;
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (mApp.getString(R.string.notification_title_paused).equals(notification.extras.getString(Notification.EXTRA_TITLE)))
                paused = notification;
        }
        // Two notifications remain, the paused one and the update one; the loop above kept the one
        // with the paused title.
        assertEquals(2, shadowOf(manager).size());

        // Sending the paused notification's intent and delivering it brings the launcher back,
        // with window 0 present again.
        paused.contentIntent.send();
        Services.deliver();
        assertTrue(FloatingLauncherAndDetector.isRunning);
        assertTrue(Services.get(FloatingLauncherAndDetector.class).getWindow(0) != null);
    }

    /** The detector line's colour is set from a thread of the service, then posted. */
    private void awaitBackground(BorderDetector detector, int color) {
        // Polls up to 200 times at 10 ms, idling the looper before each check so posted changes
        // run, and fails with the expected colour in hex if it never appears.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            Drawable background = detector.mLineView.getBackground();
            if (background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == color)
                return;
            sleep(10);
        }
        throw new AssertionError("detector background never became " + Integer.toHexString(color));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt is turned into an unchecked exception, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    private static void assertView(String data, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(data, intent.getData().toString());
    }

    private void start() {
        // Sends data to the service through StandOutWindow, delivers it and keeps the registered
        // instance; tests call this before any touch helper.
        StandOutWindow.sendData(mApp, FloatingLauncherAndDetector.class, -2, 3, null, null, -2);
        Services.deliver();
        mService = Services.get(FloatingLauncherAndDetector.class);
    }

    /** The portrait detector's window: the default detector sits on the right edge. */
    private Window detector() {
        return mService.getWindow(mService.viewsManager.mDetectors.keyAt(0));
    }

    private void touch(int action, float x, float y) {
        touch(detector(), action, x, y);
    }

    private void touch(Window window, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        // Raw coordinates stay on the screen; the window sees them from its own corner.
        event.offsetLocation(-window.getLayoutParams().x, -window.getLayoutParams().y);
        window.dispatchTouchEvent(event);
    }

    private void swipeIn() {
        // The finger goes down at x 315 and moves to 200, 115 pixels inward, which opens the grid.
        touch(MotionEvent.ACTION_DOWN, 315, 200);
        touch(MotionEvent.ACTION_MOVE, 200, 200);
        // Lays the grid out, which measures the cell borders.
        ShadowLooper.idleMainLooper();
    }

    /** Screen point inside the cell; the borders are measured once the grid was laid out. */
    private float[] cellPoint(int row, int column) {
        AppsGridManager grid = mService.viewsManager.mGridManager;
        // The column picks the x border and the row the y border; 10 pixels in from the top-left
        // corner keeps the point inside the cell.
        return new float[]{grid.getBordersPX().get(column) + 10, grid.getBordersPY().get(row) + 10};
    }

    private void moveOver(int row, int column) {
        float[] p = cellPoint(row, column);
        touch(MotionEvent.ACTION_MOVE, p[0], p[1]);
        // The second move is one pixel further, and releaseOver lifts the finger at that same
        // point.
        touch(MotionEvent.ACTION_MOVE, p[0] + 1, p[1] + 1);
    }

    private Intent releaseOver(int row, int column) {
        swipeIn();
        moveOver(row, column);
        float[] p = cellPoint(row, column);
        touch(MotionEvent.ACTION_UP, p[0] + 1, p[1] + 1);
        ShadowLooper.idleMainLooper();
        // Returns null when the release started no activity, which homeAndAltTabCells relies on.
        return shadowOf(mApp).getNextStartedActivity();
    }

    private void cell(int table, int row, int column, int type, String name, String intent, String action) {
        CellData cell = new CellData();
        cell.setTable(table);
        cell.setRow(row);
        cell.setColumn(column);
        cell.setType(type);
        cell.setName(name);
        cell.setLaunchIntent(intent);
        cell.setAction(action);
        // Only types 3 and 4 get an icon, an 8×8 blank PNG; other cells are stored without one.
        if (type == 3 || type == 4)
            cell.setIconByteArray(icon());
        new GridsDBAccess(mApp).updateCell(cell);
    }

    private static byte[] icon() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the bytes.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
