/*
 * Robolectric tests of the floating app drawer, opened by swiping from a detector whose only
 * action is the drawer. setUp installs a home app and four launchable apps, then fills the
 * installed-apps database from the package manager. openDrawer creates the detector and starts the
 * launcher once per test, then replays a swipe on the detector's window. search types a query and
 * waits for the drawer's grid to change, and labels and cellNamed read the grid's visible
 * children. After each event the tests call Services.deliver and idle the main looper before
 * checking which windows exist.
 */
package apps.ipsofacto.swiftopen;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import apps.ipsofacto.swiftopen.Database.InstalledAppsDBAccess;
import apps.ipsofacto.swiftopen.Floating.AppDrawer;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import wei.mark.standout.ui.Window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The floating app drawer, opened by a detector whose single action is the drawer (7). */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * The application context used to install apps, send broadcasts and read started activities.
     */
    private Application mApp;
    private ComponentName mMail;
    /**
     * Stays 0 until the first openDrawer call, which uses it to create the detector and start the
     * launcher only once.
     */
    private int mDetectorId;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // A home app is installed alongside the apps the drawer should list.
        Device.installHome();
        Device.installApp("com.example.gmail", "Gmail");
        Device.installApp("com.example.maps", "Google Maps");
        mMail = Device.installApp("com.example.mail", "Mail");
        Device.installApp("com.example.camera", "Camera");
        // Runs after every install so the database holds all four apps plus this app.
        new InstalledAppsDBAccess(mApp).addAllAppsToDB(mApp);
    }

    @Test
    public void swipeOpensDrawerSearchFiltersAndTapStartsApp() throws Exception {
        // The drawer lists this app too, so five labels are expected, sorted case-insensitively as
        // the drawer shows them.
        openDrawer();
        // every launchable app, this one too, by label
        List<String> all = new ArrayList<>(Arrays.asList("Camera", "Gmail", "Google Maps", "Mail",
                mApp.getString(R.string.app_name)));
        Collections.sort(all, String.CASE_INSENSITIVE_ORDER);
        assertEquals(all, labels());

        // "Maps" and "Mail" begin a word with "ma", while "Gmail" only contains it, which gives
        // the order asserted below.
        search("ma");
        // Labels with a word starting with the query come first, then those that only contain it.
        assertEquals(Arrays.asList("Google Maps", "Mail", "Gmail"), labels());

        // Tapping a cell starts that app's component and closes the drawer window.
        cellNamed("Mail").performClick();
        Services.deliver();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(mMail, started.getComponent());
        assertNull(drawerWindow());
    }

    @Test
    public void widerQueryBringsBackHiddenApps() throws Exception {
        openDrawer();
        // "mai" leaves out Google Maps.
        search("mai");
        assertEquals(Arrays.asList("Mail", "Gmail"), labels());
        // Widening the query brings Google Maps back, so filtering starts from the full list and
        // not from the last result.
        search("ma");
        assertEquals(Arrays.asList("Google Maps", "Mail", "Gmail"), labels());
        // An empty query shows all five apps again.
        search("");
        assertEquals(5, labels().size());
    }

    @Test
    public void backKeyTapOutsideAndHomeKeyCloseTheDrawer() {
        // Each of the three ways to close is tried on a freshly opened drawer.
        Window window = openDrawer();
        // Only a key-up event is sent for the back key.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Services.deliver();
        assertNull(drawerWindow());

        window = openDrawer();
        // A tap on the area around the grid closes the drawer.
        window.findViewById(R.id.app_drawer_surroundings).performClick();
        Services.deliver();
        assertNull(drawerWindow());

        openDrawer();
        // The system sends this broadcast with reason "homekey" when the home key is pressed.
        mApp.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Services.deliver();
        assertNull(drawerWindow());
    }

    /** Starts the launcher with one detector whose action is the drawer and swipes from it. */
    private Window openDrawer() {
        // Later calls reuse the detector and the launcher that are already running.
        if (mDetectorId == 0) {
            mDetectorId = LauncherSetup.detectorWithAction(mApp, 7);
            LauncherSetup.start(mApp);
        }
        FloatingLauncherAndDetector launcher = Services.get(FloatingLauncherAndDetector.class);
        // The launcher keeps one window per detector, keyed by the detector's id.
        Window detector = launcher.getWindow(mDetectorId);
        long t = SystemClock.uptimeMillis();
        // The swipe runs 300 px to the left at a constant height, over 40 ms; with a single
        // action, the swipe angle cannot pick any other action.
        detector.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        detector.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, -290, 10, 0));
        detector.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, -290, 10, 0));
        Services.deliver();
        // Runs work the opening posts with delays of up to 300 ms before the drawer's window is
        // looked up.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return drawerWindow();
    }

    private Window drawerWindow() {
        AppDrawer drawer = Services.get(AppDrawer.class);
        // Null when the drawer service is not running, which is how the tests see that the drawer
        // closed; its window has id 0.
        return drawer == null ? null : drawer.getWindow(0);
    }

    /** Types into the search box; the adapter's filter runs on its own thread. */
    private void search(String text) throws InterruptedException {
        RecyclerView grid = drawerWindow().findViewById(R.id.recycler_grid);
        // The item count before typing is what the loop below waits to see change.
        int before = grid.getAdapter().getItemCount();
        ((EditText) drawerWindow().findViewById(R.id.search_et)).setText(text);
        // Polls for up to 100 x 10 ms; if a query leaves the count unchanged, the loop just runs
        // out after about a second.
        for (int i = 0; i < 100 && grid.getAdapter().getItemCount() == before; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // let the grid's item animations end
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Only attached children are read, so the labels are the visible rows in display order.
     */
    private List<String> labels() {
        RecyclerView grid = drawerWindow().findViewById(R.id.recycler_grid);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.name_tv)).getText().toString());
        return labels;
    }

    private View cellNamed(String label) {
        RecyclerView grid = drawerWindow().findViewById(R.id.recycler_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.name_tv)).getText().toString().equals(label))
                return cell;
        }
        // Fails the test when no visible cell has that label.
        throw new AssertionError("no cell " + label);
    }
}
