/*
 * Drives the main settings screen under Robolectric, reaching it the way a user does: launch()
 * starts SwiftOpenActivity from a MAIN/LAUNCHER intent, waits until the detectors table has rows,
 * and returns the activity it started next. openMainSettings then builds SettingsActivityMain from
 * that intent, after seeding the stored version so the run counts as a later start. Much of the
 * work finishes off the main thread or after delays, so the tests poll with waitFor, which sleeps
 * and drains the main looper until a condition holds. Each test then clicks rows, switches, menus
 * or dialog buttons and checks stored preferences, started intents, shown dialogs or, through
 * Services, whether the floating launcher runs.
 */
package apps.ipsofacto.swiftopen;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.Settings.AboutSettingsActivity;
import apps.ipsofacto.swiftopen.Settings.AdvancedSettingsActivity;
import apps.ipsofacto.swiftopen.Settings.AppearanceSettingsActivity;
import apps.ipsofacto.swiftopen.Settings.BorderDetectorGeneralActivity;
import apps.ipsofacto.swiftopen.Settings.GridsConfigTabsActivity;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.Prefs;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SettingsActivityMain, reached from the launcher activity once setup is done. */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsTest {

    /**
     * The Robolectric application, fresh for each test.
     */
    private Context mContext;
    /**
     * Default preferences that the activities read and write; tests seed values such as
     * lastAppVersion and numberOfRows through it before launching.
     */
    private SharedPreferences mDefaults;

    /**
     * Runs before every test on a new Robolectric application, so preferences and databases start
     * empty each time.
     */
    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mDefaults = PreferenceManager.getDefaultSharedPreferences(mContext);
        Device.installHome();
    }


    /**
     * The settings rows must open these six screens in this order, one started activity per click.
     */
    @Test
    public void rowsOpenTheirScreens() throws Exception {
        Activity main = openMainSettings();
        ListView list = main.findViewById(R.id.list_of_settings);
        Class<?>[] screens = {GridsConfigTabsActivity.class, BorderDetectorGeneralActivity.class,
                TabletModeConfigActivity.class, AppearanceSettingsActivity.class,
                AdvancedSettingsActivity.class, AboutSettingsActivity.class};
        for (int row = 0; row < screens.length; row++) {
            // ListView positions count header views first, so with one suggestion header row 2
            // sits at position 3 and still must open TabletModeConfigActivity.
            int position = row + list.getHeaderViewsCount();
            // The row's view comes from the adapter rather than from a laid-out child of the list.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            // getNextStartedActivity removes the intent it returns, so each turn of the loop sees
            // only the intent its own click started.
            assertEquals(screens[row].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void headerShowsAccessibilitySuggestionAndLongClickOpensThatRowsHelp() throws Exception {
        Prefs.setShowAccessibilitySuggestion(mContext, true);
        Activity main = openMainSettings();
        final ListView list = main.findViewById(R.id.list_of_settings);
        // The header is added after the screen is set up, so the test polls until exactly one
        // header is present.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getHeaderViewsCount() == 1;
            }
        });
        // Position 0 is the suggestion header itself.
        View header = list.getAdapter().getView(0, null, list);
        assertTrue(hasText(header, mContext.getString(R.string.suggestion_accessibility_title)));
        // The remote config defaults name this version: no new-version card.
        assertFalse(hasText(header, mContext.getString(R.string.suggestion_version_summary)));

        // The first settings row sits right below the headers, so its position equals the header
        // count.
        int grids = list.getHeaderViewsCount();
        // A long click passes a null view; the handler works from the position alone and shows a
        // help dialog for that row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, grids, grids);
        MaterialDialog help = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(mContext.getString(R.string.help_apps_shortcuts), help.getContentView().getText().toString());
    }

    @Test
    public void tourBeginsAtTheGridsRowBelowASuggestion() throws Exception {
        Prefs.setShowAccessibilitySuggestion(mContext, true);
        final Activity main = openMainSettings();
        final ListView list = main.findViewById(R.id.list_of_settings);
        final ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The tour shows up as a MaterialShowcaseView added as the top child of the decor view,
        // after the list is built.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return decor.getChildAt(decor.getChildCount() - 1) instanceof MaterialShowcaseView;
            }
        });
        // The showcase keeps its target in the private field mTarget; with one header its list
        // position must be 1, the grids row.
        View target = ReflectionHelpers.getField(decor.getChildAt(decor.getChildCount() - 1), "mTarget");
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(list.getHeaderViewsCount(), list.getPositionForView(target));
    }

    @Test
    public void snoozingTheOnlySuggestionTakesItsHeaderAway() throws Exception {
        Prefs.setShowAccessibilitySuggestion(mContext, true);
        // The tour is turned off so that no showcase overlay is added during this test.
        Prefs.setShowSettingsShowcase(mContext, false);
        Activity main = openMainSettings();
        final View header = main.findViewById(R.id.suggestions_rl);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return header.isShown();
            }
        });
        // The suggestion's menu button opens a popup in a window of its own, which the shadow
        // window manager records among its added views.
        main.findViewById(R.id.suggestions_list).findViewById(R.id.menu).performClick();
        ShadowLooper.idleMainLooper();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        List<View> popups = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The popup's window: its background view holds the menu's list.
        ViewGroup popup = (ViewGroup) popups.get(popups.size() - 1);
        ListView menu = (ListView) ((ViewGroup) popup.getChildAt(0)).getChildAt(0);
        // The menu's items are MenuItems; only the one with the snooze id is clicked.
        for (int i = 0; i < menu.getCount(); i++)
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == R.id.action_snooze)
                menu.performItemClick(menu.getChildAt(i), i, i);
        ShadowLooper.idleMainLooper();
        // With the only suggestion snoozed, the list has no cards left and the whole header is
        // hidden.
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.suggestions_list)).getChildCount());
        assertFalse(header.isShown());
    }

    @Test
    public void switchStoresShouldBeOnAndStartsAndStopsTheLauncher() throws Exception {
        // With the overlay permission granted the switch starts enabled.
        ShadowSettings.setCanDrawOverlays(true);
        Activity main = openMainSettings();
        final SwitchCompat onOff = main.findViewById(R.id.enabled_switch_main);
        assertTrue(onOff.isEnabled());

        onOff.performClick();
        // Runs main-thread work due within the next 300 ms, including anything the switch posts
        // with a delay.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(Prefs.shouldBeOn(mContext));
        // The switch only records a service start; Services.deliver runs it, and the launcher's
        // static isRunning flag then shows the result.
        Services.deliver();
        assertTrue(FloatingLauncherAndDetector.isRunning);

        // The second click must both clear the stored wish and stop the service, which deliver
        // turns into a destroy.
        onOff.performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse(Prefs.shouldBeOn(mContext));
        Services.deliver();
        assertFalse(FloatingLauncherAndDetector.isRunning);
    }

    @Test
    public void permissionsBarWalksTheSystemScreens() throws Exception {
        resolveSettings(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        resolveSettings(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        AppOpsManager appOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
        int uid = mContext.getApplicationInfo().uid;
        // The usage-stats app op is set to ignored, so usage access counts as missing.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, mContext.getPackageName(), AppOpsManager.MODE_IGNORED);
        launch();
        // A recent-apps cell needs usage access.
        CellData recents = new CellData();
        // The cell is written after launch() so it lands in tables that already exist.
        recents.setTable(1);
        recents.setType(13);
        new GridsDBAccess(mContext).updateCell(recents);

        Activity main = Robolectric.buildActivity(SettingsActivityMain.class,
                new Intent(mContext, SettingsActivityMain.class)).setup().get();
        // Lets delayed checks on the main thread run for two seconds before the bar and switch are
        // read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Without the overlay permission the launcher cannot be switched on.
        assertFalse(main.findViewById(R.id.enabled_switch_main).isEnabled());
        View bar = main.findViewById(R.id.missing_permissions_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Of the two missing permissions the overlay one is named first.
        assertEquals(mContext.getString(R.string.permissions_missing_draw_others),
                ((TextView) bar.findViewById(R.id.permissions_textview)).getText().toString());

        // The bar opens a confirmation dialog; its positive button starts the overlay page for a
        // result.
        bar.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent overlay = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());

        // Granted in the system screen: the app op watcher brings the settings back at stage 0.
        ShadowSettings.setCanDrawOverlays(true);
        // Changing this app op is what the settings screen watches for, and it answers with a new
        // start of itself.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uid, mContext.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Intent back = shadowOf(main).getNextStartedActivity();
        // The default -1 makes the check fail when the stage extra is missing.
        assertEquals(0, back.getIntExtra("stage", -1));
        // A new settings activity is built from that intent; it then asks for the next missing
        // permission, usage access, in a dialog.
        final Activity again = Robolectric.buildActivity(SettingsActivityMain.class, back).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && mContext.getString(R.string.permissions_usage_title).equals(dialog.getTitleView().getText().toString());
            }
        });
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent usage = shadowOf(again).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, usage.getAction());
    }

    /**
     * No lastAppVersion is stored before launch, so the settings see a fresh install.
     */
    @Test
    public void freshInstallWritesDefaultsOnceAndShowsPrivacy() throws Exception {
        launch();
        Robolectric.buildActivity(SettingsActivityMain.class, new Intent(mContext, SettingsActivityMain.class)).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogTitled(R.string.privacy_title);
            }
        });
        // First-run work has cleared firstTimeRan, stored version 13 and written the default row
        // count "4".
        assertFalse(mDefaults.getBoolean("firstTimeRan", true));
        assertEquals(13, mDefaults.getInt("lastAppVersion", -1));
        assertEquals("4", mDefaults.getString("numberOfRows", ""));

        // A value the user changed must survive a later start: the defaults are written only on
        // the first run.
        mDefaults.edit().putString("numberOfRows", "5").commit();
        openMainSettings();
        assertEquals("5", mDefaults.getString("numberOfRows", ""));
    }

    @Test
    public void updateShowsPrivacyThenChangelog() throws Exception {
        // launch() runs before the old version is stored; the settings are then built with 12
        // stored, an older version than the 13 the fresh install stores.
        launch();
        mDefaults.edit().putInt("lastAppVersion", 12).commit();
        Robolectric.buildActivity(SettingsActivityMain.class, new Intent(mContext, SettingsActivityMain.class)).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogTitled(R.string.privacy_title);
            }
        });
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Accepting the privacy dialog leads straight to the changelog.
        assertTrue(dialogTitled(R.string.changelog_title));
    }

    /** The launcher activity on a second start, once the settings stored the version. */
    private Activity openMainSettings() throws Exception {
        // Storing the current version before launch makes this look like a start after the first
        // one.
        mDefaults.edit().putInt("lastAppVersion", 13).commit();
        Intent intent = launch();
        assertEquals(SettingsActivityMain.class.getName(), intent.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(SettingsActivityMain.class, intent).setup().get();
        // The first-run work runs on a thread of its own.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !mDefaults.getBoolean("firstTimeRan", true);
            }
        });
        // One more second of main-thread time for work posted after the first run ends.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main;
    }

    /**
     * Starts the launcher activity and returns the intent it forwarded to, which callers that only
     * need the first-run work ignore.
     */
    private Intent launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(mContext, SwiftOpenActivity.class);
        Activity launcher = Robolectric.buildActivity(SwiftOpenActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The launcher fills the detectors table off the main thread; a non-empty table
                // means that work is done.
                return !new BorderDetectorsDBAccess(mContext).isDatabaseEmpty();
            }
        });
        return shadowOf(launcher).getNextStartedActivity();
    }

    /**
     * False when no dialog has been shown or the latest one is closed, so it can drive waitFor.
     */
    private boolean dialogTitled(int title) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && mContext.getString(title).equals(dialog.getTitleView().getText().toString());
    }

    /**
     * Depth-first search through the view tree for a TextView whose whole text equals the given
     * string.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView)
            return text.equals(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (hasText(((android.view.ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /** A system settings screen that answers the action, as every phone has. */
    private void resolveSettings(String action) {
        ComponentName screen = new ComponentName("com.android.settings", "com.android.settings." + action.hashCode());
        shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(screen);
        // Two filters per action, one without data and one with a package: scheme, so the intent
        // resolves whether or not it carries a package URI.
        for (int withData = 0; withData < 2; withData++) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (withData == 1)
                filter.addDataScheme("package");
            shadowOf(mContext.getPackageManager()).addIntentFilterForActivity(screen, filter);
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 300 rounds of a 10 ms sleep, giving background threads time, each followed by
        // draining the main looper, about three seconds in all.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The last check makes a condition that never held fail with "timed out".
        assertTrue("timed out", condition.call());
    }
}
