/*
 * Robolectric tests of the advanced settings screen, the backup screen reached from it, and the
 * way their choices reach the running launcher service. openFromMain opens main settings, waits
 * for its start-up thread, clicks a row by position and launches the recorded intent;
 * openFromPreference does the same from a preference key. Work the screens start on other threads
 * is awaited with waitFor, which calls Services.deliver between checks. The backup test writes
 * files to external storage, changes grids and preferences, restores, and checks that the restore
 * replaced the later changes and restarted the launcher from main settings.
 */
package apps.ipsofacto.swiftopen.Floating;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.concurrent.locks.LockSupport;

import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.Device;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.Receivers.OnBootLauncher;
import apps.ipsofacto.swiftopen.Services;
import apps.ipsofacto.swiftopen.SettingsActivityMain;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;
import wei.mark.standout.StandOutWindow;

import static apps.ipsofacto.swiftopen.Floating.SettingsScreens.click;
import static apps.ipsofacto.swiftopen.Floating.SettingsScreens.position;
import static apps.ipsofacto.swiftopen.Floating.SettingsScreens.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The advanced screen, reached from main settings' "Advanced" row, the backup screen reached from
 * its "Backup" row, and the running launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {

    /**
     * Position of the advanced row after the list's header rows.
     */
    private static final int ROW_ADVANCED = 4;
    /**
     * In the same order as the rows list in the first test, which pairs each row with its screen
     * by index.
     */
    private static final String[] SETTINGS_SCREENS = {Settings.ACTION_ACCESSIBILITY_SETTINGS,
            Settings.ACTION_USAGE_ACCESS_SETTINGS, Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Settings.ACTION_MANAGE_WRITE_SETTINGS};
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void permissionRowsOpenTheirSystemScreens() throws Exception {
        // Registers filters for the four settings actions so their intents resolve to an installed
        // activity.
        installSettingsApp();
        Activity screen = openFromMain(ROW_ADVANCED);
        String[] rows = {"accessibility_settings", "usage_stats_settings", "draw_overlay_settings", "write_settings"};
        for (int i = 0; i < rows.length; i++) {
            click(screen, rows[i]);
            // Each click records one started intent, which is taken before the next row is
            // clicked.
            assertEquals(SETTINGS_SCREENS[i], shadowOf(screen).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void languageRecreatesTheScreenInThatLocale() throws Exception {
        Activity screen = openFromMain(ROW_ADVANCED);
        // Entry index 1 is English without a country, as the locale check below expects.
        pickEntry(screen, "language_preference", 1); // English, without a country
        // The recreate intent is started from an executor, so it has to be polled for.
        assertTrue(waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null)); // from an executor
        assertTrue(screen.isFinishing());
        Activity recreated = start(shadowOf(screen).getNextStartedActivity());
        // The new screen's configuration carries the locale that was picked.
        assertEquals(new Locale("en"), recreated.getResources().getConfiguration().locale);
    }

    @Test
    public void launchOnBootHideIconAndEmptyZonesReachTheLauncher() throws Exception {
        // The launcher needs a home app, grid 0 and the screen dimensions before it can be started
        // on boot.
        Device.installHome();
        StoreMapOfTables.putTable(0, "Main", mApp);
        SettingsUtils.initScreenDimens(mApp);
        Activity screen = openFromMain(ROW_ADVANCED);
        Services.deliver();
        // Marks the launcher as on before each simulated boot.
        Prefs.setShouldBeOn(mApp, true);

        click(screen, "launch_on_boot_checkbox_preference"); // off
        boot();
        // Nothing should start, so there is no state to poll for; a fixed 300 ms wait gives the
        // receiver's thread time to act.
        LockSupport.parkNanos(300_000_000); // the receiver works on a thread of its own
        Services.deliver();
        assertNull(Services.get(FloatingLauncherAndDetector.class));
        click(screen, "launch_on_boot_checkbox_preference"); // on again
        boot();
        // With the box ticked again, boot starts the launcher, and the test polls until the
        // service exists.
        assertTrue(waitFor(() -> Services.get(FloatingLauncherAndDetector.class) != null));
        FloatingLauncherAndDetector launcher = Services.get(FloatingLauncherAndDetector.class);

        // The hidden icon is the starting state here, giving the notification minimum priority;
        // unticking raises it to default.
        assertEquals(Notification.PRIORITY_MIN, lastNotification().priority);
        click(screen, "hide_notification_icon"); // off: the icon shows
        Services.deliver();
        assertEquals(Notification.PRIORITY_DEFAULT, lastNotification().priority);

        click(screen, "emptyP");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.getCustomView().findViewById(R.id.slider)).setProgress(20);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Services.deliver();
        assertEquals(20, launcher.viewsManager.mSettings.getEmptyP());
        // The bottom bar's height is the empty-zone size plus 2.
        assertEquals(launcher.viewsManager.emptyP + 2, launcher.viewsManager.bottomBar.getLayoutParams().height);

        // Entry index 3 stores "extra" as the border detector width.
        pickEntry(screen, "borderDetectorWidth", 3);
        assertEquals("extra", PreferenceManager.getDefaultSharedPreferences(mApp).getString("borderDetectorWidth", null));
    }

    @Test
    public void backupWrittenThenReadBackRestoresGridsAndPreferences() throws Exception {
        // The backup writes to, and reads from, external storage.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Device.installHome();
        StoreMapOfTables.putTable(0, "Main", mApp);
        putCell("Mail");
        Prefs.setShouldBeOn(mApp, true);
        // Data is sent to the launcher service, which handles it when Services.deliver runs.
        StandOutWindow.sendData(mApp, FloatingLauncherAndDetector.class, -2, 3, null, null, -2);
        Services.deliver();
        Activity advanced = openFromMain(ROW_ADVANCED);
        Activity backup = openFromPreference(advanced, "backup");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // commit writes synchronously, so the backup sees the new value.
        prefs.edit().putBoolean("no_labels", true).commit();
        Prefs.setIconPack(mApp, "com.example.pack");

        click(backup, "backup_to_file");
        assertEquals(mApp.getString(R.string.toast_backup_successful), ShadowToast.getTextOfLatestToast());
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "SwiftOpen/backups");
        // The backup writes four files, each checked by name.
        for (String name : new String[]{"apps_tables", "tables_map", "shared_prefs_bkp", "myprefs_bkp"})
            assertTrue(name, new File(folder, name).isFile());

        // The grids and settings change after the backup ...
        putCell("Maps");
        // A grid added after the backup should not survive the restore.
        StoreMapOfTables.putTable(1, "Other", mApp);
        prefs.edit().putBoolean("no_labels", false).commit();
        Prefs.setIconPack(mApp, "system");

        // ... and the import of everything brings the backup's back.
        click(backup, "backup_from_file");
        MaterialDialog choice = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog's list has to be laid out before it has view holders; without this the next
        // lookup returns null.
        choice.getRecyclerView().layout(0, 0, 500, 1000);
        choice.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        String restored = mApp.getString(R.string.toast_restore_backup_successful);
        // The restore runs on a thread, so its toast is polled for.
        assertTrue(waitFor(() -> restored.equals(ShadowToast.getTextOfLatestToast()))); // on a thread
        assertEquals("Mail", new GridsDBAccess(mApp).getCellData(0, 0, 0).getName());
        // The grid map was replaced by the backup's, not merged with it.
        assertFalse(StoreMapOfTables.getMapOfTables(mApp).containsKey(1));
        assertTrue(prefs.getBoolean("no_labels", false));
        assertEquals("com.example.pack", Prefs.getIconPack(mApp));

        // The import closes the launcher; main settings, where back leads, starts it again.
        assertFalse(FloatingLauncherAndDetector.isRunning);
        // Back on the advanced screen starts main settings, which is then launched from that
        // intent.
        advanced.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        start(shadowOf(advanced).getNextStartedActivity());
        assertTrue(waitFor(() -> FloatingLauncherAndDetector.isRunning));
        // The restored no-labels setting reaches the restarted launcher.
        assertTrue(Services.get(FloatingLauncherAndDetector.class).viewsManager.mSettings.getNoLabels());
    }

    @Test
    public void longPressOnABackupRowShowsTheBackupHelp() throws Exception {
        Activity backup = openFromPreference(openFromMain(ROW_ADVANCED), "backup");
        ListView rows = backup.findViewById(android.R.id.list);
        // Long press on the first row, called directly on the listener.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        MaterialDialog help = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.help_advanced_backup), help.getContentView().getText().toString());
    }

    /** Waits up to 3 s for work done on threads, running what it posts and starts meanwhile. */
    private static boolean waitFor(BooleanSupplier done) {
        // Polls up to 150 times, letting posted and started work run between checks.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(20_000_000);
            Services.deliver();
        }
        // The last check is returned so the caller can assert on it.
        return done.getAsBoolean();
    }

    private void putCell(String name) {
        // Row and column are left unset, so each call writes the same place and the second
        // replaces the first, which the restore check at row 0, column 0 relies on.
        CellData cell = new CellData();
        cell.setTable(0);
        cell.setType(1);
        cell.setName(name);
        // Installs an app named after the cell and stores its component as an intent URI, so the
        // launch intent resolves.
        cell.setLaunchIntent(new Intent().setComponent(Device.installApp("com.example." + name.toLowerCase(), name))
                .toUri(Intent.URI_INTENT_SCHEME));
        new GridsDBAccess(mApp).updateCell(cell);
    }

    private void boot() {
        // The receiver is called directly instead of through a real broadcast.
        new OnBootLauncher().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    private Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The newest notification is last; an empty list throws here.
        return all.get(all.size() - 1);
    }

    /** The system settings app every phone has, answering the screens the permission rows open. */
    private void installSettingsApp() {
        ComponentName settings = Device.installApp("com.android.settings", "Settings");
        for (String action : SETTINGS_SCREENS) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The overlay permission intent carries package data, so its filter needs the
            // "package" scheme to match.
            if (action.equals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
                filter.addDataScheme("package");
            shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(settings, filter);
        }
    }

    private static void pickEntry(Activity screen, String key, int index) {
        click(screen, key);
        // Picks the list dialog's entry by position, then runs what the choice posts.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    private Activity openFromPreference(Activity screen, String key) throws Exception {
        click(screen, key);
        return start(shadowOf(screen).getNextStartedActivity());
    }

    /** Opens main settings, waits for its start-up thread, clicks the row, starts what it starts. */
    private Activity openFromMain(int row) throws Exception {
        SettingsActivityMain main = Robolectric.buildActivity(SettingsActivityMain.class).setup().get();
        // Waits for the value main settings' start-up thread stores last before clicking.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(mApp).contains("lastAppVersion"));
        ListView list = (ListView) main.findViewById(R.id.list_of_settings);
        // The row position is offset by the list's header count.
        list.performItemClick(null, list.getHeaderViewsCount() + row, 0);
        return start(shadowOf(main).getNextStartedActivity());
    }
}
