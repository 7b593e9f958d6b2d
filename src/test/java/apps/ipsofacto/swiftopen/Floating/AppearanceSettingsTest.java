/*
 * Drives the appearance, colours and animations settings screens the way a user does, starting
 * from the main settings list, and checks that each choice is stored and reaches a running
 * floating launcher. Each test first starts the launcher with startLauncher, then opens screens
 * through openFromMain and openFromPreference, which click a row and start the activity that the
 * click recorded. Dialog helpers open a preference's dialog, set it and confirm, then idle the
 * main looper so posted work runs. Services.deliver() is called before the launcher's settings are
 * read, and work done on other threads is awaited by bounded polling loops.
 */
package apps.ipsofacto.swiftopen.Floating;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.Device;
import apps.ipsofacto.swiftopen.LauncherSetup;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.Services;
import apps.ipsofacto.swiftopen.SettingsActivityMain;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;

import static apps.ipsofacto.swiftopen.Floating.SettingsScreens.click;
import static apps.ipsofacto.swiftopen.Floating.SettingsScreens.position;
import static apps.ipsofacto.swiftopen.Floating.SettingsScreens.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The appearance screen, reached from main settings' "Appearance" row, the colours and animations
 * screens reached from its rows, and the running launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the colour swatches are drawn into bitmaps
public class AppearanceSettingsTest {

    /**
     * Positions in the main settings list, counted after its header views; openFromMain adds the
     * header count before clicking.
     */
    private static final int ROW_DETECTORS = 1;
    private static final int ROW_APPEARANCE = 3;
    /**
     * Shared by every test and helper for preferences, database access and resource lookups.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void labelsTransparencyAndFolderBackgroundReachTheLauncher() throws Exception {
        // The launcher is started before the screen is opened so that the later changes have a
        // running instance to reach.
        FloatingLauncherAndDetector launcher = startLauncher();
        Activity screen = openFromMain(ROW_APPEARANCE);

        click(screen, "no_labels");
        Services.deliver();
        assertTrue(launcher.viewsManager.mSettings.getNoLabels());

        click(screen, "launcher_transparency");
        // The transparency dialog is the latest one shown; its slider is set directly and the
        // positive button confirms the value.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.getCustomView().findViewById(R.id.slider)).setProgress(40);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Services.deliver();
        // The launcher holds the converted value, while the row summary keeps the raw slider
        // progress, here 40.
        assertEquals(SettingsUtils.convertTransparency(40), launcher.viewsManager.mSettings.getTransparency());
        assertEquals("40", pref(screen, "launcher_transparency").getSummary().toString());

        pickEntry(screen, "folder_icon_background", 2); // circle
        Services.deliver();
        assertEquals(SettingsUtils.convertFolderIconBackground("circle", mApp),
                launcher.viewsManager.mSettings.getFolderIconBackground());
    }

    @Test
    public void darkThemeRecreatesTheScreenDarkAndReachesTheLauncher() throws Exception {
        FloatingLauncherAndDetector launcher = startLauncher();
        Activity screen = openFromMain(ROW_APPEARANCE);

        click(screen, "dark_theme");
        Services.deliver();
        // Polls up to 100 times at 20 ms, about two seconds, because the restart intent is
        // recorded only once the other thread gets to it; the loop stops as soon as an intent
        // appears.
        Intent again = null;
        for (int i = 0; i < 100 && again == null; i++) { // the screen is restarted from an executor thread
            Thread.sleep(20);
            again = shadowOf(screen).getNextStartedActivity();
        }
        assertTrue(screen.isFinishing());
        // The expected value is the launcher background attribute resolved under the dark settings
        // theme; the restarted screen and the launcher's own theme must resolve the same one.
        int dark = attr(new ContextThemeWrapper(mApp, R.style.SettingsThemeDark));
        assertEquals(dark, attr(start(again)));
        assertEquals(dark, attr(launcher.theme));
    }

    @Test
    public void iconPackDialogListsPacksStoresTheChoiceAndRewritesIcons() throws Exception {
        FloatingLauncherAndDetector launcher = startLauncher();
        // Installed before the screen opens, so the icon pack dialog can find the pack when it
        // lists them.
        installIconPack("com.example.pack", Color.RED);
        Activity screen = openFromMain(ROW_APPEARANCE);
        // Kept to check at the end that the launcher built a new grid manager after the icons
        // changed.
        AppsGridManager gridBefore = launcher.viewsManager.mGridManager;

        click(screen, "icon_pack");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.getRecyclerView();
        // Laying the list out creates its view holders; without a layout,
        // findViewHolderForAdapterPosition would have nothing to return.
        list.layout(0, 0, 500, 1000);
        assertEquals(2, list.getAdapter().getItemCount()); // "system" and the pack
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("com.example.pack", Prefs.getIconPack(mApp));

        // Each pass decodes the icon stored for table 0, row 0, column 0 and reads its corner
        // pixel; the mail app's own icon is blue, so red there shows the pack's drawable was
        // written.
        int color = 0;
        for (int i = 0; i < 100 && color != Color.RED; i++) { // the icons are rewritten on a thread
            Thread.sleep(20);
            byte[] icon = new GridsDBAccess(mApp).getCellData(0, 0, 0).getIconByteArray();
            Bitmap stored = icon == null ? null : BitmapFactory.decodeByteArray(icon, 0, icon.length);
            color = stored == null ? 0 : stored.getPixel(0, 0);
        }
        assertEquals(Color.RED, color);
        Services.deliver();
        assertNotSame(gridBefore, launcher.viewsManager.mGridManager);
    }

    @Test
    public void colorsScreenSavesShowsAndSendsTwoColoursAndKeepsThemAsRecent() throws Exception {
        FloatingLauncherAndDetector launcher = startLauncher();
        Activity appearance = openFromMain(ROW_APPEARANCE);
        Activity colors = openFromPreference(appearance, "colors");
        // Before any choice, the swatches show the default colours from resources.
        assertEquals(mApp.getColor(R.color.cells_light_background), swatch(colors, "launcher_background"));
        assertEquals(mApp.getColor(R.color.primary_color), swatch(colors, "top_bar_background"));

        // Picked in this order, the top bar colour becomes the most recent and the launcher
        // background the one before it, as the recent colour assertions show.
        pickColour(colors, "launcher_background", 0xFF123456);
        pickColour(colors, "top_bar_background", 0xFF654321);
        Services.deliver();
        assertEquals(0xFF123456, swatch(colors, "launcher_background"));
        assertEquals(0xFF123456, launcher.viewsManager.mSettings.getBackgroundColor());
        assertEquals(0xFF654321, launcher.viewsManager.mSettings.getActionBarColor());
        assertEquals(0xFF654321, Prefs.getRecentColor1(mApp));
        assertEquals(0xFF123456, Prefs.getRecentColor2(mApp));

        // Coming back to the screen later shows the stored colours, and the picker offers them.
        Activity again = openFromPreference(appearance, "colors");
        assertEquals(0xFF123456, swatch(again, "launcher_background"));
        assertEquals(0xFF654321, swatch(again, "top_bar_background"));
        // The picker of another row offers the recent colours; child 5 of its colour row carries
        // the latest one as its tag.
        ViewGroup recent = (ViewGroup) openPicker(again, "cell_highlight_color").findViewById(R.id.colors_ll);
        assertEquals(0xFF654321, (int) (Integer) recent.getChildAt(5).getTag());
    }

    @Test
    public void colorsScreenColoursOnlyTheDetectorOfItsRow() throws Exception {
        FloatingLauncherAndDetector launcher = startLauncher();
        // A second detector on the right, added in the detector list as a user does.
        openFromPreference(openFromMain(ROW_DETECTORS), "add_bd_portrait");
        // Delivery lets the launcher take in the new detector before the colours screen lists it.
        Services.deliver();
        Activity colors = openFromPreference(openFromMain(ROW_APPEARANCE), "colors");
        // The added detector has id 2, so its row is keyed bd_color2 and titled after its place on
        // the right edge.
        assertEquals(mApp.getString(R.string.colors_settings_bd_color_title, "Right 1"),
                pref(colors, "bd_color2").getTitle().toString());

        pickColour(colors, "bd_color2", 0xFFFF0000);
        Services.deliver();
        BorderDetectorsDBAccess detectors = new BorderDetectorsDBAccess(mApp);
        // Only detector 2 takes the colour; detector 1 keeps the default line colour, both in the
        // database and in the launcher's line views.
        assertEquals(0xFFFF0000, detectors.getBorderDetector(2, mApp).getColor());
        assertEquals(mApp.getColor(R.color.blue_line), detectors.getBorderDetector(1, mApp).getColor());
        assertEquals(0xFFFF0000, swatch(colors, "bd_color2"));
        // The colour change must neither replace nor stop the running launcher, nor show the
        // internal error toast.
        assertSame(launcher, Services.get(FloatingLauncherAndDetector.class));
        assertFalse(ShadowToast.showedToast(mApp.getString(R.string.internal_error)));
        assertEquals(0xFFFF0000, ((ColorDrawable) launcher.viewsManager.mDetectors.get(2).mLineView.getBackground()).getColor());
        assertEquals(mApp.getColor(R.color.blue_line), ((ColorDrawable) launcher.viewsManager.mDetectors.get(1).mLineView.getBackground()).getColor());
    }

    @Test
    public void animationsScreenSavesAnimationsDurationsAndPropagationForTheLauncher() throws Exception {
        FloatingLauncherAndDetector launcher = startLauncher();
        Activity screen = openFromPreference(openFromMain(ROW_APPEARANCE), "animations");
        SettingsFloatingWindow settings = launcher.viewsManager.mSettings;

        pickEntry(screen, "show_launcher_animation", 2); // fade
        pickEntry(screen, "hide_launcher_animation", 0); // none
        // The assertions below show the long preset stored as 700 ms for the show and grid
        // animations, the short one as 150 ms for hiding, and the long propagation preset as 80.
        pickDuration(screen, "show_launcher_duration_animation", R.id.long_tv);
        pickDuration(screen, "hide_launcher_animation_duration", R.id.short_tv);
        pickDuration(screen, "open_grid_animation_duration", R.id.long_tv);
        assertTrue(pref(screen, "open_grid_animation_propagation").isEnabled()); // the grid fades by default
        pickDuration(screen, "open_grid_animation_propagation", R.id.long_tv);
        // The grid animation is set to none last, after its propagation was chosen, so this step
        // alone disables the propagation row, as the final assertion checks.
        pickEntry(screen, "open_grid_animation", 0); // none
        Services.deliver();

        assertEquals(3, settings.getShowAnimation());
        assertEquals(0, settings.getHideAnimation());
        assertEquals(0, settings.getGridAnimation());
        assertEquals(700, settings.getShowAnimationDuration());
        assertEquals(150, settings.getHideAnimationDuration());
        assertEquals(700, settings.getGridAnimationDuration());
        assertEquals(80, settings.getGridAnimationPropagation());
        assertEquals("Long", pref(screen, "show_launcher_duration_animation").getSummary().toString());
        assertFalse(pref(screen, "open_grid_animation_propagation").isEnabled());
    }

    /**
     * Colour pickers are dialog fragments tagged with their preference key, so the dialog is found
     * by that tag after the click.
     */
    private Dialog openPicker(Activity colors, String key) {
        click(colors, key);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the opening animation of the sliders
        return ((DialogFragment) colors.getFragmentManager().findFragmentByTag(key)).getDialog();
    }

    /** Opens the key's picker, sets the sliders to the colour and confirms. */
    private void pickColour(Activity colors, String key, int color) {
        // For 0xFF123456 the sliders get red 0x12 (18), green 0x34 (52) and blue 0x56 (86); the
        // alpha byte has no slider here.
        Dialog dialog = openPicker(colors, key);
        ((SeekBar) dialog.findViewById(R.id.red_slider)).setProgress((color >> 16) & 0xFF);
        ((SeekBar) dialog.findViewById(R.id.green_slider)).setProgress((color >> 8) & 0xFF);
        ((SeekBar) dialog.findViewById(R.id.blue_slider)).setProgress(color & 0xFF);
        dialog.findViewById(R.id.positive_button).performClick();
        // Idling lets the dialog's dismissal and the updates from the saved colour run before the
        // caller asserts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The colour in the middle of the round swatch the key's row shows. */
    private int swatch(Activity screen, String key) {
        // The row view is built fresh from the adapter with no recycled view, and the colour is
        // read at the bitmap's centre, which lies inside the round swatch.
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        ViewGroup frame = (ViewGroup) list.getAdapter().getView(position(screen, key), null, list)
                .findViewById(android.R.id.widget_frame);
        ImageView image = (ImageView) frame.getChildAt(0);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void pickEntry(Activity screen, String key, int index) {
        click(screen, key);
        // Clicking the item at index in the latest alert dialog's list chooses that entry; the
        // index is passed as both position and id.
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

    private Activity openFromPreference(Activity screen, String key) throws Exception {
        click(screen, key);
        // The click only records the started intent; start turns it into a running activity, which
        // is returned.
        return start(shadowOf(screen).getNextStartedActivity());
    }

    private FloatingLauncherAndDetector startLauncher() {
        // Sets up a home app, the screen dimensions and a main table 0, and marks the launcher as
        // wanted on, before LauncherSetup starts it and returns the service.
        Device.installHome();
        SettingsUtils.initScreenDimens(mApp);
        StoreMapOfTables.putTable(0, "Main", mApp);
        Prefs.setShouldBeOn(mApp, true);
        return LauncherSetup.start(mApp);
    }

    /** Opens main settings, waits for its start-up thread, clicks the row, starts what it starts. */
    private Activity openFromMain(int row) throws Exception {
        SettingsActivityMain main = Robolectric.buildActivity(SettingsActivityMain.class).setup().get();
        // Waits up to 250 times 20 ms, five seconds, for lastAppVersion to appear, so the start-up
        // thread has finished before the test clicks.
        for (int i = 0; i < 250 && !PreferenceManager.getDefaultSharedPreferences(mApp).contains("lastAppVersion"); i++)
            LockSupport.parkNanos(20_000_000); // its start-up thread stores the version last
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) main.findViewById(R.id.list_of_settings);
        // Header views take the first list positions, so the row index is shifted by their count.
        list.performItemClick(null, list.getHeaderViewsCount() + row, 0);
        return start(shadowOf(main).getNextStartedActivity());
    }

    private static int attr(Context context) {
        TypedValue value = new TypedValue();
        // Resolves the launcher background colour attribute in the given context's theme and
        // returns its data, so two themes can be compared as one number.
        context.getTheme().resolveAttribute(R.attr.launcher_default_background_color, value, true);
        return value.data;
    }

    /**
     * An icon pack as launchers find it: an app answering the pack intent, whose res/xml/appfilter
     * gives the mail app (in the grid) a drawable of one colour.
     */
    private void installIconPack(String pkg, int color) throws Exception {
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        ComponentName mail = Device.installApp("com.example.mail", "Mail");
        // The mail app's own icon is blue, so a red icon later can only have come from the pack.
        pm.setApplicationIcon(mail.getPackageName(), new ColorDrawable(Color.BLUE));
        // The grid cell gets type 1 and a launch intent naming the mail component, the same
        // component the appfilter entry below names.
        CellData cell = new CellData();
        cell.setType(1);
        cell.setLaunchIntent(new Intent().setComponent(mail).toUri(Intent.URI_INTENT_SCHEME));
        new GridsDBAccess(mApp).updateCell(cell);
        // The pack is an activity answering the org.adw.launcher.THEMES action, which the icon
        // pack dialog looks for.
        pm.addIntentFilterForActivity(Device.installApp(pkg, "Pack"), new IntentFilter("org.adw.launcher.THEMES"));

        final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader("<resources><item component=\"ComponentInfo{"
                + mail.flattenToString() + "}\" drawable=\"mail_icon\"/></resources>"));
        // XmlResourceParser is an interface, so a proxy forwards each call to the plain pull
        // parser, except close, which does nothing and returns null.
        final XmlResourceParser appfilter = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{XmlResourceParser.class}, (proxy, method, args) -> method.getName().equals("close") ? null : method.invoke(parser, args));
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        final Drawable icon = new BitmapDrawable(mApp.getResources(), bitmap);
        Resources own = mApp.getResources();
        // The pack's resources report id 1 for appfilter and mail_icon and 0, not found, for any
        // other name; every XML request gets the appfilter parser and every drawable request the
        // solid-colour icon.
        ShadowPackageManager.resources.put(pkg, new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String packageName) {
                return name.equals("appfilter") || name.equals("mail_icon") ? 1 : 0;
            }

            @Override
            public XmlResourceParser getXml(int id) {
                return appfilter;
            }

            @Override
            public Drawable getDrawable(int id) {
                return icon;
            }
        });
    }

    private static Preference pref(Activity screen, String key) {
        // The Preference is the list item at the key's position, as position works it out on that
        // screen.
        return (Preference) ((ListView) screen.findViewById(android.R.id.list)).getItemAtPosition(position(screen, key));
    }
}
