/*
 * Robolectric tests that drive the border detector settings screens with taps, touches and dialog
 * picks, then check both the stored detectors through BorderDetectorsDBAccess and the windows of a
 * running FloatingLauncherAndDetector. Robolectric records started activities instead of showing
 * them, so open drains the recorded intents and builds the wanted screen itself, and
 * openDetectorList reaches the list from the main settings the same way. Tests call
 * Services.deliver after each step that should reach the launcher and before reading its windows.
 * They poll with waitFor where the editor saves off the main thread, and setUp stores the
 * preferences and main grid that keep first-run dialogs away.
 */
package apps.ipsofacto.swiftopen.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.Device;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.Models.BorderDetectorData;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.Services;
import apps.ipsofacto.swiftopen.SettingsActivityMain;
import apps.ipsofacto.swiftopen.utils.Prefs;
import wei.mark.standout.ui.Window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The border detector screens (list, editor, colour, actions), reached from the main settings'
 * "Border detector" row, with the launcher service running so that its detector windows follow
 * what the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class BorderDetectorScreensTest {

    /**
     * The Robolectric application of the running test, fetched again in each setUp and used for
     * every database accessor, preference and broadcast below.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // Both live on from the last test in this JVM: the service flag and the database helper
        // bound to the last test's files.
        mApp = RuntimeEnvironment.getApplication();
        Device.installHome();
        // A returning user with the launcher switched on and its main grid: no first-run dialogs
        // over the screens.
        StoreMapOfTables.putTable(0, "SwiftOpen", mApp);
        // commit writes synchronously, so the stored version is in place before
        // SettingsActivityMain is built in a test.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putInt("lastAppVersion", 13).commit();
        Prefs.setShowSettingsLongclick(mApp, false);
        Prefs.setShowSettingsShowcase(mApp, false);
        Prefs.setShouldBeOn(mApp, true);
    }

    @Test
    public void listShowsDetectorsLocksTheLastEnabledAndAddsNewOnes() {
        // The launcher is started before any screen opens, so that detector changes sent by the
        // screens have windows to reach.
        FloatingLauncherAndDetector launcher = startLauncher();
        Activity list = openDetectorList();
        ListView rows = list.findViewById(android.R.id.list);
        // The first run's detector: portrait, right side, its switch locked on.
        SwitchCompat first = detectorSwitch(rows, "Right");
        assertTrue(first.isChecked());
        assertFalse(first.isEnabled());

        // Tapping the portrait add row is expected to store a new enabled detector at once and
        // start the editor with is_create_bd set.
        clickPreference(rows, "add_bd_portrait");
        Activity editor = open(list, BorderDetectorConfigActivity.class);
        assertTrue(editor.getIntent().getBooleanExtra("is_create_bd", false));
        // After delivery both the database and the launcher must count two enabled detectors, the
        // first-run one plus the new one.
        Services.deliver();
        assertEquals(2, new BorderDetectorsDBAccess(mApp).getNumberEnabledDetectors());
        assertEquals(2, windowCount(launcher));

        // Back on a fresh list both switches can turn off; turning one off locks the other.
        list = openDetectorList();
        // Rows are looked up again in the new list, since the old ListView belongs to the earlier
        // activity.
        rows = list.findViewById(android.R.id.list);
        // The added detector is titled with a counter after its side, and with two enabled neither
        // switch is locked.
        SwitchCompat second = detectorSwitch(rows, "Right 1");
        assertTrue(detectorSwitch(rows, "Right").isEnabled());
        // Turning the new one off leaves one enabled detector, so its window goes and the first
        // switch must lock again.
        second.performClick();
        Services.deliver();
        assertEquals(1, new BorderDetectorsDBAccess(mApp).getNumberEnabledDetectors());
        assertEquals(1, windowCount(launcher));
        assertFalse(detectorSwitch(rows, "Right").isEnabled());
        // Turning it back on restores two windows and unlocks the first switch.
        detectorSwitch(rows, "Right 1").performClick();
        Services.deliver();
        assertEquals(2, windowCount(launcher));
        assertTrue(detectorSwitch(rows, "Right").isEnabled());

        // The drag threshold reaches the running detectors.
        int threshold = launcherThreshold(launcher);
        clickPreference(rows, "borderDetectorDragTh");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position and id 3 pick the fourth entry of the threshold list, which the assertion
        // expects to give more than the launcher's current move threshold.
        dialog.getListView().performItemClick(null, 3, 3);
        Services.deliver();
        assertTrue(launcherThreshold(launcher) > threshold);
    }

    @Test
    public void editorMovesTheDetectorToTheOtherSideAndSavesItsSettings() {
        FloatingLauncherAndDetector launcher = startLauncher();
        Activity list = openDetectorList();
        clickPreference(list.<ListView>findViewById(android.R.id.list), "add_bd_portrait");
        BorderDetectorConfigActivity editor = open(list, BorderDetectorConfigActivity.class);
        Services.deliver();
        // keyAt(1) takes the second stored key, which the test treats as the detector it has just
        // added.
        int id = new BorderDetectorsDBAccess(mApp).getBorderDetectors(mApp).keyAt(1);
        // Portrait detector windows are looked up by the detector id; the landscape test uses the
        // negated id.
        Window window = launcher.getWindow(id);
        // A positive x places the new detector's window away from the left edge, on the right like
        // the first-run one.
        assertTrue(window.getLayoutParams().x > 0);

        View edit = editor.findViewById(R.id.fab_edit);
        // Entering edit mode is expected to hide the detector's own view in the launcher while the
        // editor is open.
        edit.performClick();
        Services.deliver();
        // Advancing the paused main looper by a second lets the editor's animations run to their
        // end before positions are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, window.findViewWithTag(id).getVisibility());
        int middle = editor.findViewById(R.id.root_border_detector).getWidth() / 2;
        assertTrue(edit.getLeft() < middle); // away from the detector on the right
        // The buttons cross over to the right through the caller of OutMoveInFabTransition.
        editor.findViewById(R.id.fab_change_side).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(edit.getLeft() > middle);
        // The scale is back to 1 once the buttons' transition has finished.
        assertEquals(1f, edit.getScaleX(), 0f);
        View top = editor.findViewById(R.id.top_selector);
        // Drags the top selector down by 100 pixels, from y 300 to 400, at the fixed x that touch
        // uses.
        touch(top, MotionEvent.ACTION_DOWN, 300);
        touch(top, MotionEvent.ACTION_MOVE, 400);
        touch(top, MotionEvent.ACTION_UP, 400);
        // The second tap on the edit button leaves edit mode and saves; the save runs off the main
        // thread, hence waitFor on the new side.
        editor.findViewById(R.id.fab_edit).performClick();
        BorderDetectorData saved = waitFor(id, d -> d.getSide() == 0);
        Services.deliver();
        // Side 0 is expected to put the window at x 0 with its y at the stored position, and to
        // show the detector view again.
        assertEquals(0, window.getLayoutParams().x);
        assertEquals(saved.getPosition(), window.getLayoutParams().y);
        assertEquals(View.VISIBLE, window.findViewWithTag(id).getVisibility());

        // Sensitivity, appearance and haptic feedback are kept on Save only.
        chooseInDialog(editor, R.id.sensitivity_pref, 3);
        chooseInDialog(editor, R.id.appearance_pref, 1);
        chooseInDialog(editor, R.id.haptic_pref, 0);
        View save = editor.findViewById(R.id.save_button);
        // Any of the three picks makes the Save button show.
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // The appearance change marks that the save has landed; the sensitivity pick at index 3 is
        // stored as width 3 and the haptic pick at index 0 as 0.
        saved = waitFor(id, d -> d.getAppearance() == 1);
        assertEquals(3, saved.getWidth());
        assertEquals(0, saved.getHapticFeedback());
        Services.deliver();
        // The window width is 28 dp in pixels, rounded: at density 1.5 that is 42, at density 2 it
        // is 56.
        assertEquals(Math.round(28 * mApp.getResources().getDisplayMetrics().density), window.getLayoutParams().width);
    }

    @Test
    public void deleteRemovesADetectorButNotTheOnlyEnabledOne() {
        FloatingLauncherAndDetector launcher = startLauncher();
        Activity list = openDetectorList();
        ListView rows = list.findViewById(android.R.id.list);
        // With only the first-run detector stored, its editor must offer no delete.
        detectorRow(rows, "Right").performClick();
        BorderDetectorConfigActivity only = open(list, BorderDetectorConfigActivity.class);
        assertFalse(only.findViewById(R.id.delete_pref).isEnabled());

        clickPreference(rows, "add_bd_portrait");
        BorderDetectorConfigActivity added = open(list, BorderDetectorConfigActivity.class);
        Services.deliver();
        int id = new BorderDetectorsDBAccess(mApp).getBorderDetectors(mApp).keyAt(1);
        assertNotNull(launcher.getWindow(id));
        // Deleting the added detector returns to the list screen, leaves one stored detector and,
        // after delivery, removes its launcher window.
        added.findViewById(R.id.delete_pref).performClick();
        Intent back = shadowOf(added).getNextStartedActivity();
        assertEquals(BorderDetectorGeneralActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(1, new BorderDetectorsDBAccess(mApp).getBorderDetectors(mApp).size());
        Services.deliver();
        assertNull(launcher.getWindow(id));
        assertEquals(1, windowCount(launcher));
    }

    @Test
    public void landscapeDetectorGoesToTheBottomEdgeAndKeepsItsActions() {
        FloatingLauncherAndDetector launcher = startLauncher();
        Activity list = openDetectorList();
        clickPreference(list.<ListView>findViewById(android.R.id.list), "add_bd_landscape");
        // The editor locks the screen to landscape; the launcher hears of the turn.
        RuntimeEnvironment.setQualifiers("+land");
        // setQualifiers switches resources to landscape, and the broadcast reaches receivers
        // registered for configuration changes, as the launcher's would be on a device.
        mApp.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        BorderDetectorConfigActivity editor = open(list, BorderDetectorConfigActivity.class);
        Services.deliver();
        int id = new BorderDetectorsDBAccess(mApp).getBorderDetectors(mApp).keyAt(1);
        // Landscape detectors are looked up under the negated id, so this window is distinct from
        // any portrait one with the same id.
        Window window = launcher.getWindow(-id);
        assertEquals(0, window.getLayoutParams().x);

        // Left, right, then bottom: the pieces turn from the sides to the bottom edge.
        editor.findViewById(R.id.fab_edit).performClick();
        // Each change-side tap moves to the next side; two taps from the left reach the bottom,
        // where the horizontal piece replaces the vertical one.
        editor.findViewById(R.id.fab_change_side).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        editor.findViewById(R.id.fab_change_side).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.border_detector_h).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.border_detector_v).getVisibility());
        editor.findViewById(R.id.fab_edit).performClick();
        // Side 3 is what the editor stores for the bottom edge here; the window then spans the
        // detector's length and its lower edge meets the screen height.
        BorderDetectorData saved = waitFor(id, d -> d.getSide() == 3);
        Services.deliver();
        assertEquals(saved.getLength(), window.getLayoutParams().width);
        assertEquals(mApp.getResources().getDisplayMetrics().heightPixels,
                window.getLayoutParams().y + window.getLayoutParams().height);

        // A second action, Home, takes up and right; the first, the default grid, still opens
        // when swiped up and left.
        editor.findViewById(R.id.action_pref).performClick();
        BorderDetectorActionsActivity actions = open(editor, BorderDetectorActionsActivity.class);
        // The actions screen gets 200 ms on the paused clock before its add button is tapped, as
        // in the other semicircle tests.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        actions.findViewById(R.id.fab_add_action).performClick();
        View semicircle = actions.findViewById(R.id.semicircle);
        // 150 degrees lies in the lower slice, which after the add belongs to the new second
        // action.
        touchAt(semicircle, MotionEvent.ACTION_DOWN, pointOn(semicircle, 150));
        touchAt(semicircle, MotionEvent.ACTION_UP, pointOn(semicircle, 150));
        RecyclerView choices = open(actions, ChooseCellContentActivity.class).findViewById(R.id.list_recyclerview);
        choices.findViewHolderForAdapterPosition(5).itemView.performClick(); // "Home"
        ShadowLooper.idleMainLooper();
        Services.deliver();
        // Clears the intents started so far, so the next one read is the swipe's.
        shadowOf(mApp).clearNextStartedActivities();
        View detector = window.findViewWithTag(-id);
        // The launcher's window 0 holds the grid; its first child is what the first action shows
        // or hides.
        View grid = launcher.getWindow(0).getChildAt(0);
        // From (400, 300) to (600, 100) the finger moves up and right, which must start the home
        // intent and leave the grid hidden.
        touchAt(detector, MotionEvent.ACTION_DOWN, new float[]{400, 300});
        touchAt(detector, MotionEvent.ACTION_MOVE, new float[]{600, 100});
        assertTrue(shadowOf(mApp).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(View.INVISIBLE, grid.getVisibility());
        touchAt(detector, MotionEvent.ACTION_UP, new float[]{600, 100});
        // A new swipe up and left, to (200, 100), must show the grid again.
        touchAt(detector, MotionEvent.ACTION_DOWN, new float[]{400, 300});
        touchAt(detector, MotionEvent.ACTION_MOVE, new float[]{200, 100});
        assertEquals(View.VISIBLE, grid.getVisibility());
    }

    @Test
    public void addRowsStopAtTenDetectorsPerOrientation() {
        // Ten detectors are added straight through the database with true, which the assertions
        // treat as portrait, so the list opens at the limit.
        BorderDetectorsDBAccess db = new BorderDetectorsDBAccess(mApp);
        for (int i = 0; i < 10; i++)
            db.addNewDetector(true, mApp);
        ListView rows = openDetectorList().findViewById(android.R.id.list);
        assertFalse(preference(rows, "add_bd_portrait").isEnabled());
        assertTrue(preference(rows, "add_bd_landscape").isEnabled());
    }

    @Test
    public void semicircleTakesUpToFiveActionsAndDeletesThem() {
        Activity list = openDetectorList();
        detectorRow(list.<ListView>findViewById(android.R.id.list), "Right").performClick();
        BorderDetectorConfigActivity editor = open(list, BorderDetectorConfigActivity.class);
        // The detector id comes from the editor's own intent, as the list put it there.
        int id = editor.getIntent().getIntExtra("id", 0);
        editor.findViewById(R.id.action_pref).performClick();
        BorderDetectorActionsActivity actions = open(editor, BorderDetectorActionsActivity.class);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        View add = actions.findViewById(R.id.fab_add_action);
        // Four more taps on top of the stored single action reach five, where the add button
        // hides.
        for (int i = 0; i < 4; i++)
            add.performClick();
        assertEquals(View.GONE, add.getVisibility());
        // The stored string is the action count followed by the dividers in degrees: five actions
        // split 180 degrees into 36-degree slices, giving dividers at 36, 72, 108 and 144.
        assertEquals("5;36;72;108;144", new BorderDetectorsDBAccess(mApp).getBorderDetectorActions(id, mApp));

        // The delete button of the middle action, inside the semicircle's frame.
        ((ViewGroup) actions.findViewById(R.id.parent_rl)).findViewWithTag(2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, add.getVisibility());
        // The dividers spread evenly again and the later actions move down one column.
        assertEquals("4;45;90;135", new BorderDetectorsDBAccess(mApp).getBorderDetectorActions(id, mApp));
        // With four actions the dividers move to multiples of 180 / 4 = 45; actions live in the
        // cells table under table -1, row the detector id and column the action index, and column
        // 4 is left at type 0.
        assertEquals(4, new GridsDBAccess(mApp).getCellData(-1, id, 3).getType());
        assertEquals(0, new GridsDBAccess(mApp).getCellData(-1, id, 4).getType());
    }

    @Test
    public void colourPickedInTheEditorIsStoredShownAndDrawnByTheDetector() {
        FloatingLauncherAndDetector launcher = startLauncher();
        Activity list = openDetectorList();
        detectorRow(list.<ListView>findViewById(android.R.id.list), "Right").performClick();
        BorderDetectorConfigActivity editor = open(list, BorderDetectorConfigActivity.class);
        int id = editor.getIntent().getIntExtra("id", 0);
        ImageView preview = editor.findViewById(R.id.color_pref_iv);
        // Kept to check by identity that the preview gets a new drawable.
        Drawable before = preview.getDrawable();

        editor.findViewById(R.id.color_pref).performClick();
        ShadowLooper.idleMainLooper();
        // The picker is a DialogFragment found by its tag; its dialog holds the swatches, sliders
        // and buttons.
        Dialog picker = ((DialogFragment) editor.getFragmentManager().findFragmentByTag("detector_color")).getDialog();
        // The red swatch, then more blue on its slider.
        ViewGroup swatches = picker.findViewById(R.id.colors_ll);
        swatches.getChildAt(3).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((SeekBar) picker.findViewById(R.id.blue_slider)).setProgress(255);
        int red = mApp.getResources().getColor(R.color.red_accent);
        // The expected colour keeps the red and green of the red accent and sets blue to 255,
        // matching the slider moved to its end.
        int colour = Color.rgb(Color.red(red), Color.green(red), 255);
        picker.findViewById(R.id.positive_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(picker.isShowing());

        assertEquals(colour, new BorderDetectorsDBAccess(mApp).getBorderDetector(id, mApp).getColor());
        // assertNotSame compares references, so any new drawable object passes.
        assertNotSame(before, preview.getDrawable());
        Services.deliver();
        // The detector view's first child is the drawn line, whose background must be a
        // ColorDrawable of the picked colour.
        View line = ((ViewGroup) launcher.getWindow(id).findViewWithTag(id)).getChildAt(0);
        assertEquals(colour, ((ColorDrawable) line.getBackground()).getColor());
    }

    @Test
    public void actionChosenOnTheSemicircleRunsWhenTheDetectorIsSwipedThatWay() {
        FloatingLauncherAndDetector launcher = startLauncher();
        Activity list = openDetectorList();
        detectorRow(list.<ListView>findViewById(android.R.id.list), "Right").performClick();
        BorderDetectorConfigActivity editor = open(list, BorderDetectorConfigActivity.class);
        int id = editor.getIntent().getIntExtra("id", 0);
        editor.findViewById(R.id.action_pref).performClick();
        BorderDetectorActionsActivity actions = open(editor, BorderDetectorActionsActivity.class);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        // A second action, then its divider dragged from 90 down to 120 degrees.
        actions.findViewById(R.id.fab_add_action).performClick();
        // Two actions share the semicircle with a single divider at 90 degrees.
        assertEquals("2;90", new BorderDetectorsDBAccess(mApp).getBorderDetectorActions(id, mApp));
        ViewGroup root = actions.findViewById(R.id.root_border_detector);
        View divider = null; // the selectors sit on the root, the delete buttons inside the semicircle's frame
        // Picks the root child tagged with Integer 0, the first divider's selector; if several
        // matched, the last would win.
        for (int i = 0; i < root.getChildCount(); i++)
            if (Integer.valueOf(0).equals(root.getChildAt(i).getTag()))
                divider = root.getChildAt(i);
        View semicircle = actions.findViewById(R.id.semicircle);
        // The drag goes through touchAt, which idles the looper after each event so the divider's
        // handlers run in between.
        touchAt(divider, MotionEvent.ACTION_DOWN, pointOn(semicircle, 90));
        touchAt(divider, MotionEvent.ACTION_MOVE, pointOn(semicircle, 120));
        touchAt(divider, MotionEvent.ACTION_UP, pointOn(semicircle, 120));
        String stored = new BorderDetectorsDBAccess(mApp).getBorderDetectorActions(id, mApp);
        // The angle is rebuilt from pixel positions, so up to 2 degrees either way is accepted.
        assertEquals(120, Integer.parseInt(stored.split(";")[1]), 2); // pixels round the angle

        // Tapping the lower slice opens the chooser for action 1 of this detector.
        touchAt(semicircle, MotionEvent.ACTION_DOWN, pointOn(semicircle, 150));
        touchAt(semicircle, MotionEvent.ACTION_UP, pointOn(semicircle, 150));
        ChooseCellContentActivity chooser = open(actions, ChooseCellContentActivity.class);
        // The chooser is addressed like a grid cell: table -1, the detector id as row and the
        // action index as column.
        assertEquals(-1, chooser.getIntent().getIntExtra("table", 0));
        assertEquals(id, chooser.getIntent().getIntExtra("row", 0));
        assertEquals(1, chooser.getIntent().getIntExtra("column", 0));
        RecyclerView choices = chooser.findViewById(R.id.list_recyclerview);
        choices.findViewHolderForAdapterPosition(5).itemView.performClick(); // "Home"
        ShadowLooper.idleMainLooper();
        Services.deliver();

        // A swipe inward and down from the right edge runs the lower action.
        shadowOf(mApp).clearNextStartedActivities();
        View detector = launcher.getWindow(id).findViewWithTag(id);
        // From (300, 300) to (200, 400) the finger moves left, away from the right edge, and down,
        // which must start the home intent chosen for the lower action.
        touchAt(detector, MotionEvent.ACTION_DOWN, new float[]{300, 300});
        touchAt(detector, MotionEvent.ACTION_MOVE, new float[]{200, 400});
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(started);
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
    }

    /**
     * Sends the launcher its start data through the static sendData, delivers it, runs posted
     * main-thread work and returns the instance from Services, failing the test if none is
     * running.
     */
    private FloatingLauncherAndDetector startLauncher() {
        FloatingLauncherAndDetector.sendData(mApp, FloatingLauncherAndDetector.class, -2, 3, null, null, -2);
        Services.deliver();
        ShadowLooper.idleMainLooper();
        FloatingLauncherAndDetector launcher = Services.get(FloatingLauncherAndDetector.class);
        assertNotNull(launcher);
        return launcher;
    }

    /** Main settings, then its "Border detector" row. */
    private Activity openDetectorList() {
        Activity main = Robolectric.buildActivity(SettingsActivityMain.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = main.findViewById(R.id.list_of_settings);
        // Row 1 after any header rows is the "Border detector" entry.
        list.performItemClick(null, 1 + list.getHeaderViewsCount(), 0);
        return open(main, BorderDetectorGeneralActivity.class);
    }

    /** Builds the activity of cls that from started last. */
    private <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        Intent found = null;
        // Drains every started intent and keeps the last one for cls, so no earlier intent is left
        // to be mistaken for a later screen.
        while (next != null) {
            if (next.getComponent().getClassName().equals(cls.getName()))
                found = next;
            next = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull(cls.getSimpleName() + " started", found);
        // On a device the new screen's window also gets the focus.
        T activity = Robolectric.buildActivity(cls, found).setup().windowFocusChanged(true).get();
        // Idles after building so work posted during creation has run before the caller looks at
        // views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private void clickPreference(ListView rows, String key) {
        // Walks the adapter's items rather than child views, so rows scrolled out of view are
        // found too; the click passes no view and the position as id.
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                rows.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Scrolls the detector's row into view, as a user would. */
    private View detectorRow(ListView rows, String title) {
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItemAtPosition(i);
            if (item instanceof BorderDetectorPreference && title.equals(((Preference) item).getTitle().toString())) {
                rows.setSelection(i);
                ShadowLooper.idleMainLooper();
                // ListView only has child views for visible rows, so the child index is the
                // position minus the first visible position.
                return rows.getChildAt(i - rows.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no detector row " + title);
    }

    private SwitchCompat detectorSwitch(ListView rows, String title) {
        // The switch is the first child in the row's widget frame.
        return (SwitchCompat) ((ViewGroup) detectorRow(rows, title).findViewById(android.R.id.widget_frame)).getChildAt(0);
    }

    private Preference preference(ListView rows, String key) {
        // Like clickPreference, but returns the preference for checking its state without clicking
        // it.
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey()))
                return (Preference) item;
        }
        throw new AssertionError("no row " + key);
    }

    private int windowCount(FloatingLauncherAndDetector launcher) {
        int n = 0;
        // Counts windows with ids 1 to 19, so the grid window 0 and landscape windows under
        // negative ids are left out.
        for (int id = 1; id < 20; id++)
            if (launcher.getWindow(id) != null)
                n++;
        return n;
    }

    private int launcherThreshold(FloatingLauncherAndDetector launcher) {
        try {
            // Reads the launcher's private viewsManager and then its mSettings by reflection; a
            // renamed field turns into an AssertionError.
            Field manager = FloatingLauncherAndDetector.class.getDeclaredField("viewsManager");
            manager.setAccessible(true);
            Object views = manager.get(launcher);
            Field settings = views.getClass().getDeclaredField("mSettings");
            settings.setAccessible(true);
            return ((apps.ipsofacto.swiftopen.Floating.SettingsFloatingWindow) settings.get(views)).getMoveThreshold();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void touch(View v, int action, float y) {
        // Builds an event at the current uptime at x 10 and the given y, dispatches it and
        // recycles it; unlike touchAt, the looper is not idled afterwards.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Raw coordinates of the point at the given angle (0 up, 180 down) on the semicircle's rim. */
    private float[] pointOn(View semicircle, int degrees) {
        int[] at = new int[2];
        semicircle.getLocationInWindow(at);
        // The radius is 0.8 of the view's width, measured from the point at its left edge and half
        // height: with width 500 and height 1000 at (0, 0), 90 degrees gives (400, 500) and 0
        // degrees gives (0, 100).
        float r = semicircle.getWidth() * 0.8f;
        double a = Math.toRadians(degrees);
        return new float[]{(float) (at[0] + r * Math.sin(a)), (float) (at[1] + semicircle.getHeight() / 2 - r * Math.cos(a))};
    }

    private void touchAt(View v, int action, float[] point) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, point[0], point[1], 0);
        v.dispatchTouchEvent(event);
        event.recycle();
        // Idles after each event so work the touch posts has run before the next event or check.
        ShadowLooper.idleMainLooper();
    }

    /** Taps an editor row and picks an entry of the list dialog it opens. */
    private void chooseInDialog(Activity editor, int row, int index) {
        editor.findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView items = dialog.getRecyclerView();
        // RecyclerView creates view holders only during layout, so the list is measured and laid
        // out at 400 by 800 before a holder is requested.
        items.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 400, 800);
        items.findViewHolderForAdapterPosition(index).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The editor saves on threads of its own. */
    private BorderDetectorData waitFor(int id, Predicate<BorderDetectorData> saved) {
        // Polls up to 100 times 20 ms apart, about two seconds, reading through a new accessor
        // each time; the test fails if the predicate never holds.
        for (int i = 0; i < 100; i++) {
            BorderDetectorData data = new BorderDetectorsDBAccess(mApp).getBorderDetector(id, mApp);
            if (saved.test(data))
                return data;
            SystemClock.sleep(20);
        }
        throw new AssertionError("detector " + id + " not saved");
    }
}
