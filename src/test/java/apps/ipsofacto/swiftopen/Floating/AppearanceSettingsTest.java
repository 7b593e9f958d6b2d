package apps.ipsofacto.swiftopen.Floating;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowPackageManager;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.lang.reflect.Proxy;

import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.Device;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.Services;
import apps.ipsofacto.swiftopen.SettingsActivityMain;
import apps.ipsofacto.swiftopen.Settings.AppearanceSettingsActivity;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;
import wei.mark.standout.StandOutWindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The appearance screen, reached from main settings' "Appearance" row, and the running launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppearanceSettingsTest {

    private static final int ROW_APPEARANCE = 3;
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void labelsTransparencyAndFolderBackgroundReachTheLauncher() {
        FloatingLauncherAndDetector launcher = startLauncher();
        Activity screen = openFromMain(ROW_APPEARANCE);

        click(screen, "no_labels");
        Services.deliver();
        assertTrue(launcher.viewsManager.mSettings.getNoLabels());

        click(screen, "launcher_transparency");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.getCustomView().findViewById(R.id.slider)).setProgress(40);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Services.deliver();
        assertEquals(40, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("launcher_transparency", 0));
        assertEquals(SettingsUtils.convertTransparency(40), launcher.viewsManager.mSettings.getTransparency());
        assertEquals("40", pref(screen, "launcher_transparency").getSummary().toString());

        click(screen, "folder_icon_background");
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 0);
        ShadowLooper.idleMainLooper();
        Services.deliver();
        assertEquals("circle", PreferenceManager.getDefaultSharedPreferences(mApp).getString("folder_icon_background", null));
        assertEquals(SettingsUtils.convertFolderIconBackground("circle", mApp),
                launcher.viewsManager.mSettings.getFolderIconBackground());
    }

    @Test
    public void darkThemeRecreatesTheScreenDarkAndReachesTheLauncher() throws Exception {
        FloatingLauncherAndDetector launcher = startLauncher();
        Activity screen = openFromMain(ROW_APPEARANCE);

        click(screen, "dark_theme");
        Services.deliver();
        Intent again = null;
        for (int i = 0; i < 100 && again == null; i++) { // the screen is restarted from an executor thread
            Thread.sleep(20);
            again = shadowOf(screen).getNextStartedActivity();
        }
        assertNotNull(again);
        assertTrue(screen.isFinishing());
        Activity dark = Robolectric.buildActivity(AppearanceSettingsActivity.class, again).setup().get();
        assertEquals(darkColor(), attr(dark, R.attr.launcher_default_background_color));
        assertEquals(darkColor(), attr(launcher.theme, R.attr.launcher_default_background_color));
        ThemeUtils.setTheme(ThemeUtils.LIGHT);
    }

    @Test
    public void iconPackDialogListsPacksStoresTheChoiceAndRewritesIcons() throws Exception {
        FloatingLauncherAndDetector launcher = startLauncher();
        installIconPack("com.example.pack", "Pack", Color.RED);
        Activity screen = openFromMain(ROW_APPEARANCE);
        AppsGridManager gridBefore = launcher.viewsManager.mGridManager;

        click(screen, "icon_pack");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.getRecyclerView();
        list.measure(0, 0);
        list.layout(0, 0, 500, 1000);
        assertEquals(2, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("com.example.pack", Prefs.getIconPack(mApp));

        int color = 0;
        for (int i = 0; i < 100 && color != Color.RED; i++) { // the icons are rewritten on a thread
            Thread.sleep(20);
            byte[] icon = new GridsDBAccess(mApp).getCellData(0, 0, 0).getIconByteArray();
            color = BitmapFactory.decodeByteArray(icon, 0, icon.length).getPixel(0, 0);
        }
        assertEquals(Color.RED, color);
        Services.deliver();
        assertNotSame(gridBefore, launcher.viewsManager.mGridManager);
    }

    // --- helpers ---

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
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) main.findViewById(R.id.list_of_settings);
        list.performItemClick(null, list.getHeaderViewsCount() + row, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Preference pref(Activity screen, String key) {
        for (Fragment f : screen.getFragmentManager().getFragments())
            if (f instanceof PreferenceFragment && ((PreferenceFragment) f).findPreference(key) != null)
                return ((PreferenceFragment) f).findPreference(key);
        throw new AssertionError(key);
    }

    /** Taps the preference's row in the screen's list, as a user does. */
    private void click(Activity screen, String key) {
        Preference p = pref(screen, key);
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == p) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(key);
    }

    private int darkColor() {
        return attr(new android.view.ContextThemeWrapper(mApp, R.style.SettingsThemeDark), R.attr.launcher_default_background_color);
    }

    private static int attr(android.content.Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * An icon pack as launchers find it: an app answering the pack intent, whose res/xml/appfilter
     * gives the mail app a drawable of one colour.
     */
    private void installIconPack(String pkg, String label, int color) throws Exception {
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        android.content.ComponentName mail = Device.installApp("com.example.mail", "Mail");
        pm.setApplicationIcon(mail.getPackageName(), new android.graphics.drawable.ColorDrawable(Color.BLUE));
        CellData cell = new CellData();
        cell.setTable(0);
        cell.setType(1);
        cell.setName("Mail");
        cell.setLaunchIntent(new Intent().setComponent(mail).toUri(Intent.URI_INTENT_SCHEME));
        new GridsDBAccess(mApp).updateCell(cell);

        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        pm.installPackage(info);
        android.content.ComponentName component = new android.content.ComponentName(pkg, pkg + ".Themes");
        ActivityInfo activity = pm.addActivityIfNotPresent(component);
        activity.applicationInfo = app;
        pm.addIntentFilterForActivity(component, new IntentFilter("org.adw.launcher.THEMES"));

        final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader("<resources><item component=\"ComponentInfo{"
                + mail.flattenToString() + "}\" drawable=\"mail_icon\"/></resources>"));
        final XmlResourceParser appfilter = (XmlResourceParser) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{XmlResourceParser.class},
                (proxy, method, args) -> "close".equals(method.getName()) ? null : method.invoke(parser, args));
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        final Drawable icon = new BitmapDrawable(mApp.getResources(), bitmap);
        Resources own = mApp.getResources();
        ShadowPackageManager.resources.put(pkg, new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String packageName) {
                return "appfilter".equals(name) ? 1 : "mail_icon".equals(name) ? 2 : 0;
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
}
