/*
 * Drives the app's start path under Robolectric and checks what each step leaves in the databases,
 * the preferences and the queue of started activities. Each test sets up fake installed apps and
 * their usage through installApps. It then goes through launch, which builds the launcher activity
 * and waits for its tables to be filled, and often through runWizard, which picks a side, presses
 * Done and refuses the requested permissions. nextActivity is the shared wait: it idles the main
 * looper and polls the application's started-activity queue, dropping intents without an app
 * component, so the order in which activities start matters.
 */
package apps.ipsofacto.swiftopen;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import apps.ipsofacto.swiftopen.CustomViews.CellView;
import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Database.InstalledAppsDBAccess;
import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.Settings.ListOfApps;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.CustomExceptionHandler;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.wizard.ShowcaseActivity;
import apps.ipsofacto.swiftopen.wizard.WizardBDActivity;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher activity, the setup wizard, choosing apps, the tutorial and the crash log. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    /**
     * Application context for the test, taken again in setUp because each test gets a new
     * application.
     */
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Device.installHome();
    }


    @Test
    public void firstStartFillsTablesAndOpensWizard() throws Exception {
        // Three apps with no usage time: the assertions expect App 0 and App 2 in the table
        // anyway, so unused apps are listed too.
        installApps(3, 0);
        Intent next = launch();
        // On a first start the launcher activity goes to the wizard, not to settings.
        assertEquals(WizardBDActivity.class.getName(), next.getComponent().getClassName());
        List<String> labels = new ArrayList<>();
        for (CellData app : new InstalledAppsDBAccess(mContext).getInstalledApps(mContext))
            labels.add(app.getName());
        assertTrue(labels.toString(), labels.contains("App 0") && labels.contains("App 2"));
        // keyAt(0) is the lowest key of the detector map, so 1 means the first start created
        // detector 1, the id that runWizard and later tests read.
        assertEquals(1, new BorderDetectorsDBAccess(mContext).getBorderDetectors(mContext).keyAt(0));
    }

    @Test
    public void secondStartOpensMainSettingsAndKeepsTheDetector() throws Exception {
        launch();
        // With lastAppVersion stored, the second launch is expected to open the main settings
        // instead of the wizard.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("lastAppVersion", 13).commit();
        Intent next = launch();
        assertEquals(SettingsActivityMain.class.getName(), next.getComponent().getClassName());
        // Size 1: launching again adds no second detector.
        assertEquals(1, new BorderDetectorsDBAccess(mContext).getBorderDetectors(mContext).size());
    }

    @Test
    public void wizardOnTheLeftSetsUpGridsAndGoesToListOfApps() throws Exception {
        // Five apps, all with usage time, so all five come through as preselected apps.
        installApps(5, 5);
        Intent next = runWizard(true);
        assertEquals(ListOfApps.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromSetup", false));
        assertEquals(5, next.getStringArrayListExtra("preselectedApps").size());
        // foldersColumn 2 is the last of the three columns that the numberOfColumns value "3"
        // below gives (0..2).
        assertEquals(2, next.getIntExtra("foldersColumn", -1));

        assertEquals("3", PreferenceManager.getDefaultSharedPreferences(mContext).getString("numberOfColumns", ""));
        HashMap<Integer, String> grids = StoreMapOfTables.getMapOfTables(mContext);
        assertEquals(mContext.getString(R.string.folder_toggles), grids.get(4));
        // Side 0 for the left choice; the right choice gives side 2 in
        // wizardWithManyUsedAppsGoesStraightToTutorial.
        assertEquals(0, new BorderDetectorsDBAccess(mContext).getBorderDetector(1, mContext).getSide());
        // Mirrored for the left side: folders and alt-tab in column 2, apps in columns 0 and 1.
        GridsDBAccess cells = new GridsDBAccess(mContext);
        assertEquals(5, cells.getCellData(1, 1, 2).getType());
        assertEquals(8, cells.getCellData(2, 3, 2).getType());
        assertEquals(12, cells.getCellData(4, 3, 2).getType());
        assertEquals(26, cells.getCellData(4, 2, 1).getType());
        assertEquals(13, cells.getCellData(2, 0, 0).getType());
        // App 4 has the most foreground time from installApps (5 × 1000 ms), and the test expects
        // it in this cell.
        assertEquals("App 4", cells.getCellData(1, 1, 1).getName());
    }

    @Test
    public void afterTheWizardASwipeFromTheChosenEdgeOpensMain() throws Exception {
        installApps(3, 3);
        for (boolean left : new boolean[]{false, true}) {
            runWizard(left);
            FloatingLauncherAndDetector launcher = LauncherSetup.start(mContext);
            Window detector = launcher.getWindow(1);
            // The touch starts 2 px inside the chosen edge: x = 2 on the left, display width − 2
            // on the right.
            int edge = left ? 2 : mContext.getResources().getDisplayMetrics().widthPixels - 2;
            // 10 px below the detector window's top, so the touch falls inside that window.
            int y = detector.getLayoutParams().y + 10;
            // A down at the edge, then a move 120 px toward the middle forms the swipe; on a 1080
            // px wide display the right side goes from 1078 to 958.
            for (int[] at : new int[][]{{MotionEvent.ACTION_DOWN, edge}, {MotionEvent.ACTION_MOVE, left ? 120 : edge - 120}}) {
                MotionEvent event = MotionEvent.obtain(0, 0, at[0], at[1], y, 0);
                // The event is built in screen coordinates and shifted by the window's position,
                // since dispatchTouchEvent takes coordinates local to the window.
                event.offsetLocation(-detector.getLayoutParams().x, -detector.getLayoutParams().y);
                detector.dispatchTouchEvent(event);
            }
            // Lets the work posted by the swipe run before window 0 is read.
            ShadowLooper.idleMainLooper();
            Window grid = launcher.getWindow(0);
            // The grid window opened by the swipe spans the full display width.
            assertEquals(mContext.getResources().getDisplayMetrics().widthPixels, grid.getLayoutParams().width);
            ArrayList<View> title = new ArrayList<>();
            grid.findViewsWithText(title, mContext.getString(R.string.folder_swiftopen), View.FIND_VIEWS_WITH_TEXT);
            assertFalse(title.isEmpty());
            // showsCell walks the window's views; App 2 has the most usage of the three apps and
            // is expected among the cells.
            assertTrue(showsCell(grid, "App 2"));
            StandOutWindow.sendData(mContext, FloatingLauncherAndDetector.class, -2, 5, null, null, -2);
            Services.deliver();
        }
    }

    @Test
    public void wizardWithManyUsedAppsGoesStraightToTutorial() throws Exception {
        // Thirteen used apps: with this many, the wizard skips the app list and opens the
        // tutorial.
        installApps(13, 13);
        Intent next = runWizard(false);
        assertEquals(ShowcaseActivity.class.getName(), next.getComponent().getClassName());
        // showcase_folders_side is 0 after the right-side choice, while the left choice in
        // chosenAppsFillEmptyCellsOnceAndTutorialFollows gives 1.
        assertEquals(0, next.getIntExtra("showcase_folders_side", -1));
        assertEquals(2, new BorderDetectorsDBAccess(mContext).getBorderDetector(1, mContext).getSide());
    }

    @Test
    public void wizardAsksForUsageAccessAndComesBackWithTheSide() throws Exception {
        installApps(2, 2);
        // Registers a settings screen for the usage-access action so the wizard's intent resolves.
        resolveSettings(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        AppOpsManager appOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
        int uid = mContext.getApplicationInfo().uid;
        // MODE_IGNORED makes usage access look denied, so Done brings up the dialog that asks for
        // it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, mContext.getPackageName(), AppOpsManager.MODE_IGNORED);
        Activity wizard = Robolectric.buildActivity(WizardBDActivity.class, launch()).setup().get();
        wizard.findViewById(R.id.left_selector_ll).performClick();
        wizard.findViewById(R.id.done_button_wizard).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Positive answer: the wizard is expected to open the usage-access settings.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Advances the looper 200 ms so the work the click posted with a delay also runs.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // This intent carries only an action, and nextActivity passes over intents without an app
        // component, so it is read here directly.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(wizard).getNextStartedActivity().getAction());

        // The user allows usage access in the system screen: the wizard is brought back.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, mContext.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The returning intent carries from_permissions 0, and the wizard built from it has the
        // left side checked again, as chosen before settings opened.
        Intent back = nextActivity();
        assertEquals(0, back.getIntExtra("from_permissions", -1));
        WizardBDActivity again = Robolectric.buildActivity(WizardBDActivity.class, back).setup().get();
        assertTrue(((android.widget.RadioButton) again.findViewById(R.id.left_radiobutton)).isChecked());
        // Once back, the wizard goes on to request runtime permissions.
        assertNotNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void wizardDecliningUsageAccessStillSetsUpWithoutUsedApps() throws Exception {
        installApps(2, 2);
        AppOpsManager appOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, mContext.getApplicationInfo().uid,
                mContext.getPackageName(), AppOpsManager.MODE_IGNORED);
        WizardBDActivity wizard = Robolectric.buildActivity(WizardBDActivity.class, launch()).setup().get();
        // Done with no side clicked, then the dialog is declined and both runtime permissions are
        // refused with -1 each: setup still finishes.
        wizard.findViewById(R.id.done_button_wizard).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        wizard.onRequestPermissionsResult(0, shadowOf(wizard).getLastRequestedPermission().requestedPermissions, new int[]{-1, -1});
        Intent next = nextActivity();
        assertEquals(ListOfApps.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getStringArrayListExtra("preselectedApps").size());
        // foldersColumn 0 here, where no side was clicked, against 2 for the left choice in
        // wizardOnTheLeftSetsUpGridsAndGoesToListOfApps.
        assertEquals(0, next.getIntExtra("foldersColumn", -1));
    }

    @Test
    public void wizardWithoutDetectorOneUsesTheDetectorItCreates() throws Exception {
        launch();
        BorderDetectorsDBAccess detectors = new BorderDetectorsDBAccess(mContext);
        // Adds a second detector, then deletes detector 1, so the wizard finds no detector with id
        // 1.
        int other = detectors.addNewDetector(true, mContext).getId();
        detectors.deleteBorderDetector(1);
        Intent next = runWizard(true);
        assertEquals(ListOfApps.class.getName(), next.getComponent().getClassName());
        // The detector the wizard creates is expected at id other + 1, on the left side (0).
        assertEquals(0, detectors.getBorderDetector(other + 1, mContext).getSide());
        assertEquals("1", detectors.getBorderDetectorActions(1, mContext));
    }

    @Test
    public void chosenAppsFillEmptyCellsOnceAndTutorialFollows() throws Exception {
        // Six apps with five used: App 5 has no usage, so it is not preselected and has to be
        // picked by hand.
        installApps(6, 5);
        Intent intent = runWizard(true);
        ListOfApps list = Robolectric.buildActivity(ListOfApps.class, intent).setup().get();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ListView apps = list.findViewById(R.id.list_of_apps_lv);
        // Waits up to 200 × 10 ms for all six apps to load, idling the looper each round so the
        // loaded rows reach the list.
        for (int i = 0; i < 200 && apps.getCount() < 6; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        int row = 0;
        // Finds the row of App 5, since the test does not fix the list's order.
        while (!"App 5".equals(((apps.ipsofacto.swiftopen.utils.ListItemData) apps.getItemAtPosition(row)).getCellData().getName()))
            row++;
        apps.performItemClick(apps.getAdapter().getView(row, null, apps), row, row);
        // Pressing Up (home) finishes the list and moves on to the tutorial.
        shadowOf(list).clickMenuItem(android.R.id.home);

        Intent next = shadowOf(list).getNextStartedActivity();
        assertTrue(list.isFinishing());
        assertEquals(ShowcaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("showcase_folders_side", -1));
        List<String> names = new ArrayList<>();
        // Collects the names of type-1 cells from grids 1 and 3 only; grid steps by 2.
        for (int grid = 1; grid <= 3; grid += 2)
            for (CellData cell : new GridsDBAccess(mContext).getAllFromTable(grid))
                if (cell.getType() == 1)
                    names.add(cell.getName());
        // Six names: the five preselected apps plus App 5, each placed once.
        assertEquals(names.toString(), 6, names.size());
        assertTrue(names.contains("App 5"));
        // The app-choosing step is marked as done in Prefs.
        assertFalse(Prefs.isShowAutoconfigChooseApps(mContext));
    }

    @Test
    public void tutorialShowsGridOffersOverlayAndStartsTheLauncher() throws Exception {
        installApps(13, 13);
        // Overlay settings must resolve so the positive button can start them.
        resolveSettings(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        ShowcaseActivity tutorial = Robolectric.buildActivity(ShowcaseActivity.class, runWizard(false)).setup().get();
        // The tutorial's grid has 12 child views.
        assertEquals(12, ((GridLayout) tutorial.findViewById(R.id.grid_for_showcase)).getChildCount());
        for (int step = 0; step < 3; step++) {
            // Each of the three showcase steps is added to the decor view after a delay; one
            // second of looper time lets it show up as the top child.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            ViewGroup decor = (ViewGroup) tutorial.getWindow().getDecorView();
            View showcase = decor.getChildAt(decor.getChildCount() - 1);
            assertTrue(showcase instanceof MaterialShowcaseView);
            long now = android.os.SystemClock.uptimeMillis();
            // A touch up on that showcase dismisses it so the next step can appear.
            showcase.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.permission_request_layout).getVisibility());
        // After the last step the overlay request panel shows and the tutorial is marked as seen.
        assertFalse(Prefs.isShowAutoconfigShowcase(mContext));

        tutorial.findViewById(R.id.positive_button).performClick();
        Intent settings = shadowOf(tutorial).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // Grants the overlay permission before the result comes back, as the system screen would.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(tutorial).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.ready_textview).getVisibility());
        // Waits up to 200 × 10 ms for shouldBeOn to be set, then runs the queued service work.
        for (int i = 0; i < 200 && !Prefs.shouldBeOn(mContext); i++)
            Thread.sleep(10);
        Services.deliver();
        assertTrue(Prefs.shouldBeOn(mContext));
        assertTrue(FloatingLauncherAndDetector.isRunning);
    }

    @Test
    public void crashOffersTheLogByEmail() throws Exception {
        // The launch below installs the app's own default handler, so the runner's handler is
        // restored in finally.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> passedOn = new ArrayList<>();
        // Records what reaches the handler set before launch; CustomExceptionHandler is expected
        // to pass the crash on to it, as passedOn shows.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                passedOn.add(e);
            }
        });
        try {
            // An app answering SENDTO with mailto, so the crash report's mail intent resolves.
            IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
            mail.addCategory(Intent.CATEGORY_DEFAULT);
            mail.addDataScheme("mailto");
            ComponentName mailApp = Device.installApp("com.example.mail", "Mail");
            shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(mailApp, mail);
            launch();
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(handler instanceof CustomExceptionHandler);
            RuntimeException crash = new RuntimeException("boom");
            // Calls the handler directly on this thread instead of throwing, so the test goes on
            // to check the result.
            handler.uncaughtException(Thread.currentThread(), crash);

            // The mail intent is read from the application's queue.
            Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, email.getAction());
            assertEquals(mContext.getString(R.string.contact_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
            // The crash also reaches the handler that was the default before launch.
            assertEquals(crash, passedOn.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /** Installs apps "App 0".. and gives the first `used` of them usage time, most to the last. */
    private void installApps(int count, int used) {
        // Monthly usage from one day back to one second ago; foreground time grows 1000 ms per
        // index, so with five used App 0 has 1000 ms and App 4 has 5000 ms.
        UsageStatsManager usage = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            Device.installApp("com.example.app" + i, "App " + i);
            if (i < used)
                shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_MONTHLY,
                        ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.app" + i)
                                .setFirstTimeStamp(now - TimeUnit.DAYS.toMillis(1)).setLastTimeStamp(now - 1000)
                                .setTotalTimeInForeground(1000 * (i + 1)).build());
        }
    }

    /**
     * Depth-first search for a CellView showing name; the loop's instanceof check guards the cast,
     * so a leaf that is neither CellView nor ViewGroup returns false.
     */
    private static boolean showsCell(View view, String name) {
        if (view instanceof CellView)
            return name.equals(((CellView) view).getAppName());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (showsCell(((ViewGroup) view).getChildAt(i), name))
                return true;
        return false;
    }

    /** A system settings screen that answers the action, as every phone has. */
    private void resolveSettings(String action) {
        // The class name only has to differ per action, so the action's hash code is used.
        ComponentName screen = new ComponentName("com.android.settings", "com.android.settings." + action.hashCode());
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(screen);
        // Two filters, one with the package scheme and one without, so both package: URIs and
        // plain intents for the action resolve.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(screen, filter);
        filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(screen, filter);
    }

    /** Starts the launcher activity as the home screen does; returns the activity it opens. */
    private Intent launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(mContext, SwiftOpenActivity.class);
        // setup creates, starts and resumes the activity; the intent it starts is picked up by
        // nextActivity.
        Robolectric.buildActivity(SwiftOpenActivity.class, intent).setup();
        // The next activity is read first, then the loop waits up to 300 × 10 ms for the border
        // detector table to fill, so callers do not read an empty database.
        Intent next = nextActivity();
        // The launcher fills its tables on a thread of its own.
        for (int i = 0; i < 300 && new BorderDetectorsDBAccess(mContext).isDatabaseEmpty(); i++)
            Thread.sleep(10);
        return next;
    }

    /** From the launcher through the wizard's Done (call log refused); returns the next screen. */
    private Intent runWizard(boolean left) throws Exception {
        WizardBDActivity wizard = Robolectric.buildActivity(WizardBDActivity.class, launch()).setup().get();
        wizard.findViewById(left ? R.id.left_selector_ll : R.id.right_selector_ll).performClick();
        wizard.findViewById(R.id.done_button_wizard).performClick();
        String[] asked = shadowOf(wizard).getLastRequestedPermission().requestedPermissions;
        // -1 is PERMISSION_DENIED, given for each of the two permissions asked.
        wizard.onRequestPermissionsResult(0, asked, new int[]{-1, -1});
        return nextActivity();
    }

    /** Waits for the next activity started (the setup runs on threads), past permission requests. */
    private Intent nextActivity() throws Exception {
        // Up to 500 rounds, sleeping 10 ms only when nothing was started, about 5 s in all; an
        // intent for another package or without a component is dropped and the next is read at
        // once.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(mContext.getPackageName()))
                return next;
            if (next == null)
                Thread.sleep(10);
        }
        // Fails the test when no activity of the app was started in time.
        throw new AssertionError("no activity started");
    }
}
