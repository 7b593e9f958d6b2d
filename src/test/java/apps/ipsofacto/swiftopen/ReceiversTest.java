/*
 * Checks the manifest's broadcast receivers through their effects: a boot broadcast starts the
 * floating launcher only while it should be on and start-on-boot is not unchecked, a stop the user
 * did not ask for leads to a new launcher instance, and package added, changed and removed
 * broadcasts keep the installed-apps table in step. setUp writes the generic table and one
 * detector so the launcher has data to show. Starts made on other threads are polled for with
 * awaitStartedService, and Services.deliver then runs them as Android would.
 */
package apps.ipsofacto.swiftopen;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.Database.InstalledAppsDBAccess;
import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.Prefs;
import wei.mark.standout.StandOutWindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The manifest's receivers: start on boot, restart after an unasked stop, installed-apps table. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * The Robolectric application, fresh for each test.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Device.installHome();
        // A generic table and one detector give the launcher the data it reads when it starts.
        StoreMapOfTables.putGenericTable(mApp);
        new BorderDetectorsDBAccess(mApp).addNewDetector(true, mApp);
    }

    @Test
    public void bootStartsTheLauncherThatShouldBeOn() throws Exception {
        // The launcher must be marked as wanted on; boot alone does not start it.
        Prefs.setShouldBeOn(mApp, true);
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        awaitStartedService(2000);
        Services.deliver();
        assertTrue(FloatingLauncherAndDetector.isRunning);
        // Window 0 present shows the launcher both started and opened its window.
        assertNotNull(Services.get(FloatingLauncherAndDetector.class).getWindow(0));
    }

    @Test
    public void bootLeavesTheLauncherOffWhenStartOnBootIsUnchecked() throws Exception {
        Prefs.setShouldBeOn(mApp, true);
        // Only this preference is changed, so the missing start comes from the checkbox and not
        // from shouldBeOn.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean("launch_on_boot_checkbox_preference", false).commit();
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A full second with no recorded start counts as the launcher staying off.
        assertNull(awaitStartedService(1000));
    }

    @Test
    public void launcherStoppedWithoutTheUserStartsAgain() throws Exception {
        // Starts the launcher directly through StandOutWindow; Services then creates it and keeps
        // the instance.
        StandOutWindow.sendData(mApp, FloatingLauncherAndDetector.class, -2, 3, null, null, -2);
        Services.deliver();
        FloatingLauncherAndDetector first = Services.get(FloatingLauncherAndDetector.class);

        // e.g. the system stops the service: its onDestroy broadcasts "RestartLauncher"
        mApp.stopService(new Intent(mApp, FloatingLauncherAndDetector.class));
        Services.deliver();
        assertFalse(FloatingLauncherAndDetector.isRunning);
        // The restart comes back as a new start intent, waited for up to three seconds.
        awaitStartedService(3000);
        Services.deliver();
        assertTrue(FloatingLauncherAndDetector.isRunning);
        // A reference check: the running service is a new object, not the destroyed one.
        assertTrue(first != Services.get(FloatingLauncherAndDetector.class));
        assertNotNull(Services.get(FloatingLauncherAndDetector.class).getWindow(0));
    }

    @Test
    public void packageBroadcastsKeepTheInstalledAppsTable() throws Exception {
        // Fills the table from the installed packages before any broadcast.
        new InstalledAppsDBAccess(mApp).addAllAppsToDB(mApp);
        Device.installApp("com.example.notes", "Notes");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes");
        assertTrue(installedLabels().contains("Notes"));

        // Same package, new label: the changed broadcast must replace the old row, not add a
        // second.
        Device.installApp("com.example.notes", "Notebook");
        packageBroadcast(Intent.ACTION_PACKAGE_CHANGED, "com.example.notes");
        assertTrue(installedLabels().contains("Notebook"));
        assertFalse(installedLabels().contains("Notes"));

        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes");
        assertFalse(installedLabels().contains("Notebook"));

        // the app's own removal is not written
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, mApp.getPackageName());
        // The app's own row is still in the table after its removal broadcast.
        assertTrue(installedLabels().contains(mApp.getString(R.string.app_name)));
    }

    /**
     * Robolectric registers the manifest's receivers by their actions only, which no intent with
     * a package: URI matches; the package manager resolves the whole manifest filter instead.
     */
    private void packageBroadcast(String action, String packageName) throws Exception {
        // The package name goes in the data URI, for example package:com.example.notes.
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        List<ResolveInfo> receivers = mApp.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must match, so the test breaks if the manifest filter stops
        // matching or another receiver starts to.
        assertEquals(1, receivers.size());
        // The receiver is created by name through its no-argument constructor and called directly
        // on the test thread.
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
                .getDeclaredConstructor().newInstance();
        receiver.onReceive(mApp, intent);
    }

    /**
     * The names of every row now in the installed-apps table.
     */
    private List<String> installedLabels() {
        List<String> labels = new ArrayList<>();
        for (CellData app : new InstalledAppsDBAccess(mApp).getInstalledApps(mApp))
            labels.add(app.getName());
        return labels;
    }

    /** OnBootLauncher works on a thread of its own; waits up to the given time for its start. */
    private Intent awaitStartedService(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Drains the main looper and checks for a started service every 10 ms until the deadline,
        // returning null if none came.
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // peek leaves the intent in place, so a later Services.deliver still receives it.
            Intent started = shadowOf(mApp).peekNextStartedService();
            if (started != null)
                return started;
            Thread.sleep(10);
        }
        return null;
    }
}
