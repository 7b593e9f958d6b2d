package apps.ipsofacto.swiftopen.Floating;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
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
import static org.robolectric.Shadows.shadowOf;

/** The colours screen, reached from main settings, Appearance, Colours; and the running launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the swatches are drawn into bitmaps
public class ColorsSettingsTest {

    private static final int ROW_APPEARANCE = 3;
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void twoNewColoursAreSavedShownSentOnAndKeptAsRecent() {
        FloatingLauncherAndDetector launcher = startLauncher();
        Activity appearance = openFromMain(ROW_APPEARANCE);
        Activity colors = openFromPreference(appearance, "colors");
        assertEquals(mApp.getColor(R.color.cells_light_background), swatch(colors, "launcher_background"));
        assertEquals(mApp.getColor(R.color.primary_color), swatch(colors, "top_bar_background"));

        pickColour(colors, "launcher_background", 0xFF123456);
        pickColour(colors, "top_bar_background", 0xFF654321);
        Services.deliver();
        assertEquals(0xFF123456, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("launcher_background", 0));
        assertEquals(0xFF123456, swatch(colors, "launcher_background"));
        assertEquals(0xFF123456, launcher.viewsManager.mSettings.getBackgroundColor());
        assertEquals(0xFF654321, launcher.viewsManager.mSettings.getActionBarColor());
        assertEquals(0xFF654321, Prefs.getRecentColor1(mApp));
        assertEquals(0xFF123456, Prefs.getRecentColor2(mApp));

        // Coming back to the screen later shows the stored colours, and the picker offers them.
        Activity again = openFromPreference(appearance, "colors");
        assertEquals(0xFF123456, swatch(again, "launcher_background"));
        assertEquals(0xFF654321, swatch(again, "top_bar_background"));
        ViewGroup recent = (ViewGroup) openPicker(again, "cell_highlight_color").findViewById(R.id.colors_ll);
        assertEquals(0xFF654321, (int) (Integer) recent.getChildAt(5).getTag());
    }

    // --- helpers ---

    private android.app.Dialog openPicker(Activity colors, String key) {
        click(colors, key);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the opening animation of the sliders
        return ((DialogFragment) colors.getFragmentManager().findFragmentByTag(key)).getDialog();
    }

    /** Opens the key's picker, sets the sliders to the colour and confirms. */
    private void pickColour(Activity colors, String key, int color) {
        android.app.Dialog dialog = openPicker(colors, key);
        ((SeekBar) dialog.findViewById(R.id.red_slider)).setProgress((color >> 16) & 0xFF);
        ((SeekBar) dialog.findViewById(R.id.green_slider)).setProgress((color >> 8) & 0xFF);
        ((SeekBar) dialog.findViewById(R.id.blue_slider)).setProgress(color & 0xFF);
        dialog.findViewById(R.id.positive_button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The colour in the middle of the round swatch the key's row shows. */
    private int swatch(Activity screen, String key) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        View row = list.getAdapter().getView(position(screen, key), null, list);
        ImageView image = (ImageView) ((ViewGroup) row.findViewById(android.R.id.widget_frame)).getChildAt(0);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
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
        Preference p = null;
        for (Fragment f : screen.getFragmentManager().getFragments())
            if (f instanceof PreferenceFragment && ((PreferenceFragment) f).findPreference(key) != null)
                p = ((PreferenceFragment) f).findPreference(key);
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
