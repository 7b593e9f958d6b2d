package apps.ipsofacto.swiftopen.Floating;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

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

import java.util.concurrent.TimeUnit;

import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.Device;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.Services;
import apps.ipsofacto.swiftopen.SettingsActivityMain;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;
import wei.mark.standout.StandOutWindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The animations screen, reached from main settings, Appearance, Animations; and the running launcher. */
@RunWith(RobolectricTestRunner.class)
public class AnimationsSettingsTest {

    private static final int ROW_APPEARANCE = 3;
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void animationsDurationsAndPropagationAreSavedAndReachTheLauncher() {
        FloatingLauncherAndDetector launcher = startLauncher();
        Activity screen = openFromPreference(openFromMain(ROW_APPEARANCE), "animations");
        SettingsFloatingWindow settings = launcher.viewsManager.mSettings;

        pickEntry(screen, "show_launcher_animation", 2); // fade
        pickEntry(screen, "hide_launcher_animation", 0); // none
        pickDuration(screen, "show_launcher_duration_animation", R.id.long_tv);
        pickDuration(screen, "hide_launcher_animation_duration", R.id.short_tv);
        pickDuration(screen, "open_grid_animation_duration", R.id.long_tv);
        assertTrue(pref(screen, "open_grid_animation_propagation").isEnabled()); // the grid fades by default
        pickDuration(screen, "open_grid_animation_propagation", R.id.long_tv);
        pickEntry(screen, "open_grid_animation", 0); // none
        Services.deliver();

        assertEquals(3, settings.getShowAnimation());
        assertEquals(0, settings.getHideAnimation());
        assertEquals(0, settings.getGridAnimation());
        assertEquals(700, settings.getShowAnimationDuration());
        assertEquals(150, settings.getHideAnimationDuration());
        assertEquals(700, settings.getGridAnimationDuration());
        assertEquals(80, settings.getGridAnimationPropagation());
        assertEquals(700, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("show_launcher_duration_animation", 0));
        assertEquals("Long", pref(screen, "show_launcher_duration_animation").getSummary().toString());
        assertFalse(pref(screen, "open_grid_animation_propagation").isEnabled());
    }

    // --- helpers ---

    private static void pickEntry(Activity screen, String key, int index) {
        click(screen, key);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    /** Opens the key's duration dialog, taps the preset and confirms. */
    private static void pickDuration(Activity screen, String key, int preset) {
        click(screen, key);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getCustomView().findViewById(preset).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static Preference pref(Activity screen, String key) {
        for (Fragment f : screen.getFragmentManager().getFragments())
            if (f instanceof PreferenceFragment && ((PreferenceFragment) f).findPreference(key) != null)
                return ((PreferenceFragment) f).findPreference(key);
        throw new AssertionError(key);
    }

    private Activity openFromPreference(Activity screen, String key) {
        click(screen, key);
        return start(shadowOf(screen).getNextStartedActivity());
    }

    private FloatingLauncherAndDetector startLauncher() {
        Device.installHome();
        SettingsUtils.initScreenDimens(mApp);
        StoreMapOfTables.putTable(0, "Main", mApp);
        Prefs.setShouldBeOn(mApp, true);
        StandOutWindow.sendData(mApp, FloatingLauncherAndDetector.class, -2, 3, null, null, -2);
        Services.deliver();
        return Services.get(FloatingLauncherAndDetector.class);
    }

    /** Opens main settings, waits for its start-up thread, clicks the row, starts what it starts. */
    private Activity openFromMain(int row) {
        SettingsActivityMain main = Robolectric.buildActivity(SettingsActivityMain.class).setup().get();
        for (int i = 0; i < 250 && !PreferenceManager.getDefaultSharedPreferences(mApp).contains("lastAppVersion"); i++)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) main.findViewById(R.id.list_of_settings);
        list.performItemClick(null, list.getHeaderViewsCount() + row, 0);
        return start(shadowOf(main).getNextStartedActivity());
    }

    private static Activity start(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int position(Activity screen, String key) {
        Preference p = pref(screen, key);
        ListAdapter adapter = ((ListView) screen.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == p)
                return i;
        throw new AssertionError(key);
    }

    /** Taps the preference's row in the screen's list, as a user does. */
    private static void click(Activity screen, String key) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        int i = position(screen, key);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        ShadowLooper.idleMainLooper();
    }
}
