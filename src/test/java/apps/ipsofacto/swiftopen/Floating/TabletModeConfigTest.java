/*
 * Starts the launcher through LauncherSetup, opens tablet mode from main settings' list, switches
 * it on, then resizes and moves the window and saves it. The test checks the same values in
 * default shared preferences and in the running service's settings, so it covers both the write
 * and its delivery to the service. startLauncher must run before the assertions on
 * launcher.viewsManager, and openFromMain waits for main settings' background start-up before
 * tapping a row.
 */
package apps.ipsofacto.swiftopen.Floating;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.Device;
import apps.ipsofacto.swiftopen.LauncherSetup;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.Services;
import apps.ipsofacto.swiftopen.SettingsActivityMain;
import apps.ipsofacto.swiftopen.TabletModeConfigActivity;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tablet mode, reached from main settings' "Tablet mode" row, and the running launcher. */
@RunWith(RobolectricTestRunner.class)
public class TabletModeConfigTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void switchOnThenDragAndResizeTheWindowAndSaveIt() {
        FloatingLauncherAndDetector launcher = startLauncher();
        TabletModeConfigActivity screen = openFromMain();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // The starting values are remembered because the asserts check offsets from them, not
        // absolute numbers.
        int width = prefs.getInt("widthTablet", 0), height = prefs.getInt("heightTablet", 0);
        int x = prefs.getInt("xPosPTablet", 0), y = prefs.getInt("yPosPTablet", 0);

        screen.findViewById(R.id.master_switch_rl).performClick();
        // Services.deliver() passes the saved flag on to the running service.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // saved once the switch has moved
        Services.deliver();
        assertTrue(prefs.getBoolean("tablet_mode", false));
        assertTrue(launcher.viewsManager.mSettings.isTabletMode());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tablet_mode_frame).getVisibility());

        View edit = screen.findViewById(R.id.fab_edit);
        // The first click on the edit button starts editing; the second, after the drags, leads to
        // the saved values asserted below.
        edit.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Resize handle from (200, 300) to (180, 270): dx = -20 and dy = -30, giving width - 20
        // and height - 30.
        drag(screen.findViewById(R.id.resize), 200, 300, 180, 270); // 20 narrower, 30 lower
        // Window from (100, 100) to (90, 110): dx = -10 and dy = +10, giving x - 10 and y + 10.
        drag(screen.findViewById(R.id.resizable_window), 100, 100, 90, 110); // 10 left, 10 down
        edit.performClick();
        Services.deliver();

        assertEquals(width - 20, prefs.getInt("widthTablet", 0));
        assertEquals(height - 30, prefs.getInt("heightTablet", 0));
        assertEquals(x - 10, prefs.getInt("xPosPTablet", 0));
        assertEquals(y + 10, prefs.getInt("yPosPTablet", 0));
        SettingsFloatingWindow settings = launcher.viewsManager.mSettings;
        assertEquals(width - 20, settings.getWidthTablet());
        assertEquals(x - 10, settings.getxPosP());
        assertEquals(y + 10, settings.getyPosP());
    }

    // --- helpers ---

    private static void drag(View view, int fromX, int fromY, int toX, int toY) {
        // Event times 0, 10 and 20 keep the down, move and up in order as one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
        ShadowLooper.idleMainLooper();
    }

    private FloatingLauncherAndDetector startLauncher() {
        Device.installHome();
        SettingsUtils.initScreenDimens(mApp);
        StoreMapOfTables.putTable(0, "Main", mApp);
        // The should-be-on flag is set before LauncherSetup.start creates the service.
        Prefs.setShouldBeOn(mApp, true);
        return LauncherSetup.start(mApp);
    }

    /** Opens main settings, waits for its start-up thread and taps the "Tablet mode" row. */
    private TabletModeConfigActivity openFromMain() {
        SettingsActivityMain main = Robolectric.buildActivity(SettingsActivityMain.class).setup().get();
        // Polls up to 250 times, 20 ms apart, about 5 seconds, until the start-up thread has
        // stored "lastAppVersion".
        for (int i = 0; i < 250 && !PreferenceManager.getDefaultSharedPreferences(mApp).contains("lastAppVersion"); i++)
            LockSupport.parkNanos(20_000_000); // its start-up thread stores the version last
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) main.findViewById(R.id.list_of_settings);
        // Header views come first in the list, so header count + 2 is the third settings row.
        list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);
        // Robolectric does not start activities itself, so the intent main settings asked for is
        // built into the tablet mode screen here.
        return Robolectric.buildActivity(TabletModeConfigActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }
}
