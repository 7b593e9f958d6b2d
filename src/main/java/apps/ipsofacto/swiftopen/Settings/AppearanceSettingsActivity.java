package apps.ipsofacto.swiftopen.Settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.SettingsActivityMain;
import apps.ipsofacto.swiftopen.UserData.UserDataUtils;
import apps.ipsofacto.swiftopen.utils.CustomPreferenceFragment;
import apps.ipsofacto.swiftopen.utils.HelpDialog;
import apps.ipsofacto.swiftopen.utils.IconPackManager;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import wei.mark.standout.StandOutWindow;

/**
 * Hosts AppearanceSettings. The back key also reopens SettingsActivityMain.
 */
public class AppearanceSettingsActivity extends AppCompatActivity implements Preference.OnPreferenceChangeListener{

    Context mContext;

    AppearanceSettings settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("apps.ipsofacto.swiftopen.Settings.AppearanceSettingsActivity");

        // This stays ahead of super.onCreate and setContentView, because a theme applied after the
        // views are inflated does not reach them.
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appearance_settings_layout);
        this.mContext = this;

        // Add the Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_appearance_settings);
        setSupportActionBar(toolbar);

        // Display the back arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Update the Toolbar title to the current language
        ThemeUtils.updateActivityTitleForLocale(this);

        // Add the preference screen to the frame
        settingsFragment = new AppearanceSettings();
        getFragmentManager().beginTransaction()
                .replace(R.id.appearance_settings_frame, settingsFragment)
                .commit();
    }

    /**
     * Manages key events
     * @param keyCode Key
     * @param event Event info
     * @return If the key was handled or not
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is not consumed here. After the main settings screen is started, super still
        // handles back and finishes this activity. CLEAR_TOP brings an existing
        // SettingsActivityMain to the front instead of stacking a new one.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(mContext, SettingsActivityMain.class);
            // set the new task and clear top flags
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if(preference.getKey().equals("dark_theme")){
            Log.d("prova", "Dark theme desde appearance");
        } else{
            Log.d("prova", "No dark theem");
        }
        return false;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("apps.ipsofacto.swiftopen.Settings.AppearanceSettingsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("apps.ipsofacto.swiftopen.Settings.AppearanceSettingsActivity");
        super.onStart();
    }

    /**
     * Appearance preference screen. Long-pressing a row opens its help, and the dark theme and
     * icon pack rows have their own click handling.
     */
    public static class AppearanceSettings extends CustomPreferenceFragment implements AdapterView.OnItemLongClickListener{

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.appearance_settings);
            // Init the summary preference view using the current value of the preference
            initSummary(getPreferenceScreen());

            // In order to change the theme in real time the activity will be recreated
            findPreference("dark_theme").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The checkbox toggles before this listener runs, so isChecked already holds
                    // the new state: checked selects theme 1, unchecked theme 0.
                    boolean darkThemeStatus = ((CheckBoxPreference) preference).isChecked();
                    if(darkThemeStatus){
                        ThemeUtils.setTheme(1);
                    }else{
                        ThemeUtils.setTheme(0);
                    }

                    // Update the stored user data
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            UserDataUtils.updateTheme(getActivity().getApplicationContext());
                        }
                    }).start();

                    // The theme update waits switch_animation_duration milliseconds so the switch
                    // can finish animating before the screen changes.
                    final ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
                    exec.schedule(new Runnable(){
                        @Override
                        public void run() {
                            ThemeUtils.updateActivityTheme(getActivity());
                        }
                    }, getResources().getInteger(R.integer.switch_animation_duration), TimeUnit.MILLISECONDS);
                    exec.shutdown();
                    // Returning false does not consume the click, so the preference's own handling
                    // still runs.
                    return false;
                }
            });

            // In order to create the icon pack dialog
            findPreference("icon_pack").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    iconPackDialog();
                    // Returning true consumes the click, since showing the dialog is the whole
                    // action.
                    return true;
                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = super.onCreateView(inflater, container, savedInstanceState);

            float density = getResources().getDisplayMetrics().density;

            if (rootView != null) {
                View lv = rootView.findViewById(android.R.id.list);
                if (lv != null && lv instanceof ListView) {
                    ((ListView) lv).setOnItemLongClickListener(this);
                    ((ListView) lv).setPadding(0, 0, 0, 0);
                }
            }

            return rootView;
        }

        /**
         * If a category is long pressed, the corresponding help dialog is show
         * @param parent The parent view
         * @param view The view clicked
         * @param position The position of the view in the adapter.
         * @param id The row id of the item that was clicked.
         * @return Always true, the long click is consumed
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions count list rows in the order of appearance_settings, so reordering that
            // file changes which help text each row shows. Position 0 and any other unlisted row
            // get no dialog but still consume the long press.
            switch (position){
                case 1: // Icons labels show
                    // A dialog is shown explaining the function of the preference
                    HelpDialog dialog = new HelpDialog(getActivity(), R.string.help_appearance_labels);break;
                case 2: // Transparency
                    // A dialog is shown explaining the function of the preference
                    HelpDialog dialog1 = new HelpDialog(getActivity(), R.string.help_appearance_transparency);break;
                case 3: // Animation
                    // A dialog is shown explaining the function of the preference
                    HelpDialog dialog2 = new HelpDialog(getActivity(), R.string.help_appearance_animaiton);break;
                case 4: // Icon pack
                    // A dialog is shown explaining the function of the preference
                    new HelpDialog(getActivity(), R.string.help_appearance_icon_pack);
                    break;
            }
            // true will say the event was handled and false will say its a regular event and indicate a click is coming as well
            return true;
        }

        /**
         * Shows a dialog with the icon packs available to choose one of them
         */
        private void iconPackDialog(){
            HashMap<String, IconPackManager.IconPack> iconPacks = IconPackManager.getInstance(getActivity()).getAvailableIconPacks(true);
            final ArrayList<String> iconPacksNames = new ArrayList<>();
            // Index 0 is always the system entry. Pack names follow in keySet order, the same
            // order in which the loop below adds adapter items, so a selected index maps to the
            // same pack in both lists. Adding or reordering entries in only one of them breaks
            // this match.
            iconPacksNames.add("system");

            for(String key: iconPacks.keySet()){
                iconPacksNames.add(key);
            }

            MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
                @Override
                public void onMaterialListItemSelected(MaterialDialog dialog, int index, final MaterialSimpleListItem item) {
                    switch (index){
                        case 0: // System
                            Log.d("icpa", "case 0, preference: " + Prefs.getIconPack(getActivity()));

                            // Picking the pack that is already stored only dismisses the dialog.
                            // Icons are rewritten only when the choice changes.
                            if(!Prefs.getIconPack(getActivity()).equals("system")){
                                // The pack was different than the one selected
                                Prefs.setIconPack(getActivity(), "system");
                                Log.d("icpa", "system iconpack chosen");
                                dialog.dismiss(); // Dismiss the current dialog
                                final MaterialDialog progressDialog = new MaterialDialog.Builder(getActivity())
                                        .title(R.string.appearance_icon_pack_progress_title)
                                        .cancelable(false)
                                        .progress(true, 0)
                                        .show();

                                // All of this is in a new thread to avoid to interrupt UI interaction
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Passing null makes onIconPackChosen store each app's own
                                        // icon.
                                        onIconPackChosen(null);
                                        // Send a message to Detector and Launcher services
                                        // if they are listening the icon pack was changed
                                        if(FloatingLauncherAndDetector.isRunning){
                                            Bundle message = new Bundle();
                                            message.putString("key", "iconPack");
                                            // The services are told only after every icon has been
                                            // rewritten, so they reload the finished set.
                                            FloatingLauncherAndDetector.sendData(getActivity(), FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 1, message, null, StandOutWindow.DISREGARD_ID);
                                        }

                                        progressDialog.dismiss();
                                    }
                                }).start();
                            } else dialog.dismiss(); // The same pack, so just dismiss the current dialog
                            break;
                        default:
                            Log.d("icpa", "case NO 0, preference: " + Prefs.getIconPack(getActivity()));
                            String iconPackName = "" + iconPacksNames.get(index);

                            Log.d("icpa", "position: " + index + " iconPackName: " + iconPackName + "; alt iconPackName:" + iconPacksNames.get(index));
                            // Choosing the stored pack again only dismisses the dialog. A
                            // different pack is saved first, then icons are rebuilt on a worker
                            // thread.
                            if(!Prefs.getIconPack(getActivity()).equals(iconPackName)){
                                // The pack was different than the one selected
                                Prefs.setIconPack(getActivity(), iconPackName);
                                final IconPackManager.IconPack iconPack = iconPacks.get(iconPackName);
                                dialog.dismiss(); // Dismiss the current dialog

                                // Show a loading dialog
                                final MaterialDialog progressDialog = new MaterialDialog.Builder(getActivity())
                                        .title(R.string.appearance_icon_pack_progress_title)
                                        .cancelable(false)
                                        .progress(true, 0)
                                        .show();
                                // Start time used below to hold the progress dialog for a minimum
                                // time.
                                final long startTime = System.currentTimeMillis();

                                // All of this is in another thread to avoid to interrupt UI interaction
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onIconPackChosen(iconPack);
                                        // Send a message to Detector and Launcher services
                                        // if they are listening the icon pack was changed
                                        if(FloatingLauncherAndDetector.isRunning){
                                            Bundle message = new Bundle();
                                            message.putString("key", "iconPack");
                                            FloatingLauncherAndDetector.sendData(getActivity(), FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 1, message, null, StandOutWindow.DISREGARD_ID);
                                        }

                                        long difTime = System.currentTimeMillis() - startTime;

                                        // This keeps the dialog up for about a second. If the work
                                        // took 300 ms, the dismiss is posted 750 ms later, about
                                        // 1050 ms in all.
                                        if(difTime < 1000){ // The progress dialog will be shown for at least 1 second
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressDialog.dismiss();
                                                }
                                            }, 1050 - difTime);
                                        } else progressDialog.dismiss();
                                    }
                                }).start();
                            } else dialog.dismiss(); // The same pack, so just dismiss the current dialog
                            break;
                    }
                    dialog.cancel();
                }
            });

            // Get the theme background color of the current theme
            TypedValue typedValue = new TypedValue();
            // The current theme's window background is reused as each row's background colour, so
            // the list follows light and dark themes.
            getActivity().getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);

            adapter.add(new MaterialSimpleListItem.Builder(getActivity())
                    .content(getResources().getString(R.string.appearance_icon_pack_system))
                    .icon(R.drawable.ic_apps_24dp)
                    .backgroundColor(typedValue.data)
                    .build());

            for(String key: iconPacks.keySet()){
                PackageManager pm = getActivity().getPackageManager();
                String packName = "";
                Drawable icon = null;
                ApplicationInfo ai = null;
                // If the package is not found, icon ends up null and ai may stay null. The row
                // then falls back to the package name as title and ic_block_48dp as icon.
                try {
                    packName = iconPacks.get(key).packageName;
                    icon = pm.getApplicationIcon(packName);
                    ai = pm.getApplicationInfo(packName, 0);

                } catch (PackageManager.NameNotFoundException e) {
                    icon = null;
                }

                final String title = ai != null ? (String) pm.getApplicationLabel(ai) : packName;
                MaterialSimpleListItem.Builder builder = new MaterialSimpleListItem.Builder(getActivity())
                        .content(title);
                if(icon == null){
                    icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_block_48dp);
                }

                adapter.add(
                        builder
                        .icon(icon)
                        .backgroundColor(typedValue.data)
                        .build());
            }

            new MaterialDialog.Builder(getActivity())
                    .title(R.string.appearance_icon_pack_dialog_title)
                    .adapter(adapter, null)
                    .show();
        }

        /**
         * User has chosen a new icon pack, so the appearances should be updated
         * @param iconPack The selected icon pack
         */
        private void onIconPackChosen(IconPackManager.IconPack iconPack){
            // Get the launcher apps and store each icon into the database
            HashMap<Integer, String> apps = (new GridsDBAccess(getActivity())).getAppsForIconpack();
            // Each stored app gets a new icon blob keyed by its database id. An app whose package
            // is no longer installed throws NameNotFoundException and keeps its previous icon, and
            // the loop moves on.
            for(Map.Entry<Integer, String> app: apps.entrySet()){
                try {
                    Context context = getActivity();
                    Drawable defIcon = context.getPackageManager().getApplicationIcon(app.getValue());

                    if(iconPack != null){
                        Drawable icon = iconPack.getDrawableIconForPackage(app.getValue(), defIcon);
                        Log.d("icpa", "iconPack not null");
                        // When the pack has no icon for the app, the app's own icon is stored
                        // instead.
                        if(icon == null && defIcon != null){
                            new GridsDBAccess(context).replaceIcon(app.getKey(), getByteArrayFromDrawable(defIcon));
                            Log.d("icpa", "icon null, defIcon not null");
                        } else{
                            new GridsDBAccess(context).replaceIcon(app.getKey(), getByteArrayFromDrawable(icon));
                            Log.d("icpa", "defIcon null");
                        }
                    } else {
                        new GridsDBAccess(context).replaceIcon(app.getKey(), getByteArrayFromDrawable(defIcon));
                        Log.d("icpa", "iconPack null");
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Converts a drawable to byte array
         * @param drawable The drawable to be converted
         * @return The drawable as a byte array
         */
        private byte[] getByteArrayFromDrawable(Drawable drawable){
            // Bitmap drawables are encoded as they are. Other drawables are drawn at their
            // intrinsic size onto a new ARGB_8888 bitmap, which keeps transparency.
            Bitmap actIcon;
            if (drawable instanceof BitmapDrawable) {
                actIcon = ((BitmapDrawable) drawable).getBitmap();
            } else {
                //NOTE: if intrinsic width and height are zero you may get an exception here
                //you might have to add checks at runtime
                Bitmap bm = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bm);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                actIcon = bm;
            }

            // Compress the bitmap into PNG bytes
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument does not change the output.
            actIcon.compress(Bitmap.CompressFormat.PNG, 100, stream); //100 is the best quality possible
            return stream.toByteArray();
        }
    }
}
