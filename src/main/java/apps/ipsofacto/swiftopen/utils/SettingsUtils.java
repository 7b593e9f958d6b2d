/*
 * Static helpers that turn localized preference strings into the integer codes stored in
 * SharedPreferences, map action and toggle codes to labels and icons, show the privacy dialog, and
 * send the user to system permission screens. Most converters compare the input, ignoring case,
 * against string resources in a fixed order, so the first match wins and any unmatched string
 * falls to the last branch. The settings path runs through takeToSettings. It uses one static
 * app-op watcher across calls, and that watcher reopens the caller's intent and restarts the
 * floating service once the watched permission changes.
 */
package apps.ipsofacto.swiftopen.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import apps.ipsofacto.swiftopen.Accessibility.MyAccessibilityService;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.Settings.FloatingPermissionsGuide;
import apps.ipsofacto.swiftopen.UserData.UserDataUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import wei.mark.standout.StandOutWindow;

/**
 * All members are static; sOpWatcher is the only mutable state, and every call to takeToSettings
 * reads and replaces it.
 */
public class SettingsUtils {

    /**
     * Selectors passed from the public takeTo methods to takeToSettings; there, any value other
     * than the first three falls into the default branch and behaves as MODIFY_SETTING.
     */
    static final int USAGE_SETTING = 1;
    static final int ACCESSIBILITY_SETTING = 2;
    static final int OVERLAY_SETTING = 3;
    static final int MODIFY_SETTING = 4;

    /** Watcher registered by the last trip to settings, if it has not fired yet. */
    private static AppOpsManager.OnOpChangedListener sOpWatcher;

    /**
     * Converts button width string to its actual value to be saved in SharedPreferences
     */
    public static int convertBDWidth(String BDWidthString, float density, Context mContext) {
        // Gives a level index, not a pixel width: little 0, some 1, a lot 2, and every other
        // string 3; a null string throws NullPointerException because equalsIgnoreCase is called
        // on it.
        int x;
        if (BDWidthString.equalsIgnoreCase(mContext.getResources().getString(R.string.val_quantities_little))) {
            x = 0;
        } else if (BDWidthString.equalsIgnoreCase(mContext.getResources().getString(R.string.val_quantities_some))) {
            x = 1;
        } else if (BDWidthString.equalsIgnoreCase(mContext.getResources().getString(R.string.val_quantities_alot))) {
            x = 2;
        } else {
            x = 3;
        }
        return x;
    }


    /** Converts button drag string to its actual value to be saved in SharedPreferences */
    public static int convertBDDrag(String BDDragString, float density, Context mContext) {
        Log.d("setfa", "convertDrag:"+BDDragString);
        // Drag threshold is density times a factor, truncated toward zero by the int cast; with
        // density 3.0, none gives 0, little gives (int)0.12 = 0, some gives (int)1.2 = 1, and any
        // other string gives (int)2.1 = 2.
        int x;
        if (BDDragString.equalsIgnoreCase(mContext.getResources().getString(R.string.val_quantities_none))) {
            x = 0;
        } else if (BDDragString.equalsIgnoreCase(mContext.getResources().getString(R.string.val_quantities_little))) {
            x = (int) (.04 * density);
        } else if (BDDragString.equalsIgnoreCase(mContext.getResources().getString(R.string.val_quantities_some))) {
            x = (int) (.4 * density);
        } else {
            x = (int) (density * .7);
        }
        return x;
    }


    /** Converts Button appearance string to actual button appearance no. */
    public static int convertBDAppearance(String BDAppearanceString, Context mContext) {
        int x;
        if (BDAppearanceString.equalsIgnoreCase(mContext.getResources().getString(R.string.val_bd_appearance_invisible))) {
            x = 0;
        } else if (BDAppearanceString.equalsIgnoreCase(mContext.getResources().getString(R.string.val_bd_appearance_semitransparent))) {
            x = 1;
        } else if (BDAppearanceString.equalsIgnoreCase(mContext.getResources().getString(R.string.val_bd_appearance_semi_line))) {
            x = 2;
        } else {
            x = 3;
        }
        return x;
    }

    /**
     * Converts Button haptic feedback String to vibrate time
     *
     * @param intensity : String as it came before converting
     * @return : vibrate time
     */
    public static int convertHapticFeedback(String intensity, Context mContext) {
        Log.d("setfa","convertHapFe:"+intensity);
        // Returns 0 for none, 10 for little, 80 for some, and 150 for every other string, so an
        // unrecognized value gets the strongest vibration.
        if (intensity.equalsIgnoreCase(mContext.getResources().getString(R.string.val_quantities_none))) {
            return 0;
        } else if (intensity.equalsIgnoreCase(mContext.getResources().getString(R.string.val_quantities_little))) {
            return 10;
        } else if (intensity.equalsIgnoreCase(mContext.getResources().getString(R.string.val_quantities_some))) {
            return 80;
        } else {
            return 150;
        }
    }


    /**
     * Converts a transparency percentage to an alpha value
     *
     * @param opacity : Transparency Percentage i.e. 0-100
     * @return : alpha value for that transparency
     */
    public static int convertTransparency(int opacity) {
        // The product is divided as ints before Math.round sees it, so opacity 50 gives 12750 /
        // 100 = 127 and a result of 255 - 127 = 128; opacity 0 gives fully opaque 255 and 100
        // gives 0.
        return 255 - (Math.round(opacity * 255 / 100));
        //255 int-alpha value =  100 % percent.
    }

    /**
     * Converts animation
     *
     * @param animation : String selected by user
     * @return : Int corresponding to that string
     */
    public static int convertAnimation(String animation, Context mContext) {
        // Codes don't follow the order of the checks: stock 1, reveal 2, fade 3, slide left 4,
        // slide up 5, scale up 6, and any other string 7.
        if (animation.equalsIgnoreCase(mContext.getResources().getString(R.string.val_animation_fade))) {
            return 3;
        } else if (animation.equalsIgnoreCase(mContext.getResources().getString(R.string.val_animation_stock))) {
            return 1;
        } else if (animation.equalsIgnoreCase(mContext.getResources().getString(R.string.val_animation_slide_left))) {
            return 4;
        } else if (animation.equalsIgnoreCase(mContext.getResources().getString(R.string.val_animation_slide_up))) {
            return 5;
        } else if (animation.equalsIgnoreCase(mContext.getResources().getString(R.string.val_animation_scale_up))) {
            return 6;
        } else if (animation.equalsIgnoreCase(mContext.getResources().getString(R.string.val_animation_reveal))) {
            return 2;
        } else {
            return 7;
        }
    }

    /**
     * Converts Launcher animation
     *
     * @param animation : String selected by user
     * @return: Int corresponding to that string
     */
    public static int convertLauncherAnimations(String animation, Context mContext) {
        // Only none (0) and reveal (2) are matched here; every other string, fade included,
        // becomes 3.
        if (animation.equalsIgnoreCase(mContext.getResources().getString(R.string.val_animation_none))) {
            return 0;
        } else if (animation.equalsIgnoreCase(mContext.getResources().getString(R.string.val_animation_reveal))) {
            return 2;
        } else {
            return 3;
        }
    }

    /** Converts folder icon background string to its int value */
    public static int convertFolderIconBackground(String background, Context mContext) {

        Log.d("cnts","convert, back:"+background);
        // None gives 0, circle 2 and square 3; any other string gets 1, so the fallback sits
        // between none and circle in the numbering.
        if(background.equalsIgnoreCase(mContext.getResources().
                getString(R.string.val_background_folder_icon_none))){
            return 0;
        }else if(background.equalsIgnoreCase(mContext.getResources().
                getString(R.string.val_background_folder_icon_circle))) {
            return 2;
        }else if(background.equalsIgnoreCase(mContext.getResources().
                getString(R.string.val_background_folder_icon_square))){
            return 3;
        }else{
            return 1;
        }
    }

    /**
     * Converts Button haptic feedback value to vibrate time
     *
     * @param intensity as arrived from preference
     * @return : vibrate time
     */
    public static int convertHapticFeedback(int intensity) {
        // Same vibrate-time table as the String overload, keyed by the stored level index: 0, 1
        // and 2 give 0, 10 and 80, and any other value, negatives included, gives 150.
        switch (intensity) {
            case 0:
                return 0;
            case 1:
                return 10;
            case 2:
                return 80;
            default:
                return 150;
        }
    }

    /** If screen params has not been initialized, do so else ignore */
    public static void initScreenDimens(Context context){
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        int heightPixels = dm.heightPixels;
        int widthPixels = dm.widthPixels;

        // Height greater than width counts as portrait, so a 1080x1920 display stores height 1920
        // and width 1080 in the portrait slots, while a square display goes to the landscape
        // slots. Each pair is written only while its stored height is still -1, so later calls
        // never overwrite it and each orientation is captured the first time it is seen.
        if(heightPixels>widthPixels){
            if(Prefs.getScreenHeightP(context) == -1){
                Prefs.setScreenHeightP(context, heightPixels);
                Prefs.setScreenWidthP(context, widthPixels);
            }
        }else{
            if(Prefs.getScreenHeightL(context) == -1){
                Prefs.setScreenHeightL(context, heightPixels);
                Prefs.setScreenWidthL(context, widthPixels);
            }
        }
    }

    /** Shows privacy and opt out dialog to user */
    public static void showPrivacyDialog(final Context mContext, final boolean showChangelog) {

        // autoDismiss(false) keeps the dialog open after the positive button is pressed, so the
        // callback has to dismiss it itself.
        MaterialDialog dialog = new MaterialDialog.Builder(mContext)
                .title(R.string.privacy_title)
                .customView(R.layout.privacy_dialog , true)
                .positiveText(R.string.positive_button_generic)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        View root = dialog.getCustomView();
                        // Checkbox states are read on the UI thread while the dialog still exists;
                        // only the two final booleans are handed to the worker thread.
                        final boolean email = ((CheckBox) root.findViewById(R.id.email_checkbox)).isChecked();
                        final boolean background = ((CheckBox) root.findViewById(R.id.background_checkbox)).isChecked();
                        // Preference writes and the privacy-change hook run on a new background
                        // thread, so they may still be running when the changelog dialog opens.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Prefs.setCrashEmailEnabled(mContext, email);
                                Prefs.setCrashlyticsEnabled(mContext, background);
                                UserDataUtils.onPrivacySettingsChange(background, mContext.getApplicationContext());
                            }
                        }).start();

                        dialog.dismiss();

                        // The changelog appears only after the privacy dialog is dismissed, so the
                        // two dialogs show one after the other rather than stacked.
                        if(showChangelog){
                            new MaterialDialog.Builder(mContext)
                                    .title(R.string.changelog_title)
                                    .positiveText(R.string.changelog_positive_button)
                                    .customView(R.layout.changelog_fragment_material, false)
                                    .build().show();
                        }
                    }
                })
                .show();
        // The custom view is fetched after show(), and the checkboxes are seeded from the stored
        // prefs, so the dialog reflects the saved choices each time it opens.
        View root = dialog.getCustomView();

        final CheckBox emailCheckbox = (CheckBox) root.findViewById(R.id.email_checkbox);
        final CheckBox backgroundCheckbox = (CheckBox) root.findViewById(R.id.background_checkbox);

        emailCheckbox.setChecked(Prefs.isCrashEmailEnabled(mContext));
        backgroundCheckbox.setChecked(Prefs.isCrashlyticsEnabled(mContext));
        // The email option can be changed only while the background option is checked.
        emailCheckbox.setEnabled(backgroundCheckbox.isChecked());
        backgroundCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Unchecking background forces email back to checked before disabling it; for
                // example, background on with email off, then background unchecked, leaves email
                // checked and greyed out.
                if (!isChecked) {
                    emailCheckbox.setChecked(true);
                }
                emailCheckbox.setEnabled(isChecked);
            }
        });
    }

    /**
     * Unknown tags share airplane's code 4; a null tag throws NullPointerException because a
     * String switch calls hashCode on it.
     */
    public static int getIntForToggleTag(String tag) {
        switch (tag) {
            case "wifi": {
                return 0;
            } case "torch": {
                return 1;
            } case "autorotate": {
                return 2;
            } case "bluetooth": {
                return 3;
            } case "airplane": {
                return 4;
            } default: {
                return 4;
            }
        }
    }

    /**
     * Unknown tags share recent_call's code 5, the same fallback pattern as getIntForToggleTag.
     */
    public static int getIntForSwiftActionTag(String tag) {
        switch (tag) {
            case "altab": {
                return 0;
            } case "app_drawer": {
                return 1;
            } case "folder_back": {
                return 2;
            } case "home": {
                return 3;
            } case "recent_app": {
                return 4;
            } case "recent_call": {
                return 5;
            } default: {
                return 5;
            }
        }
    }

    /**
     * Codes 33, 34 and 38 share one brightness label. Any code not listed, such as 17 or 18, which
     * do have icons in getActionIcon, returns null, so callers must handle a null label.
     */
    public static String getActionName(int which, Context mContext) {
        switch (which) {
            case 13:
                return mContext.getResources().getString(R.string.swiftactions_recent_app);
            case 14:
                return mContext.getResources().getString(R.string.swiftactions_recent_call);
            case 12:
                return mContext.getResources().getString(R.string.swiftactions_home);
            case 7:
                return mContext.getResources().getString(R.string.cell_item_app_drawer);
            case 21:
                return mContext.getResources().getString(R.string.swiftactions_off);
            case 22:
                return mContext.getResources().getString(R.string.swiftactions_pause);
            case 23:
                return mContext.getResources().getString(R.string.swiftactions_invisible);
            case 33:
            case 34:
            case 38:
                return mContext.getResources().getString(R.string.toggle_brightness);
            case 39:
                return mContext.getResources().getString(R.string.toggle_brightness_auto);
            case 35:
                return mContext.getResources().getString(R.string.toggle_volume);
            case 40:
                return mContext.getResources().getString(R.string.swiftactions_back_button);
            case 41:
                return mContext.getResources().getString(R.string.swiftactions_recents_button);
            case 16:
                return mContext.getResources().getString(R.string.swiftactions_website);
            case 26:
                return mContext.getResources().getString(R.string.toggle_wifi);
            case 29:
                return mContext.getResources().getString(R.string.toggle_bluetooth);
            case 27:
                return mContext.getResources().getString(R.string.toggle_torch);
            case 30:
                return mContext.getResources().getString(R.string.toggle_airplane);
            case 28:
                return mContext.getResources().getString(R.string.toggle_autorotate);
            case 31:
                return mContext.getResources().getString(R.string.toggle_hotspot);
            case 32:
                return mContext.getResources().getString(R.string.toggle_data);
            case 45:
                return mContext.getResources().getString(R.string.swiftactions_power_dialog);
            case 46:
                return mContext.getResources().getString(R.string.swiftactions_quick_settings);
            case 10:
                return mContext.getResources().getString(R.string.swiftactions_alttab);
            case 24:
                return mContext.getResources().getString(R.string.swiftactions_toggle_theme);
            case 25:
                return mContext.getResources().getString(R.string.swiftactions_resize);
            case 42:
                return mContext.getResources().getString(R.string.swiftactions_split_window);
        }
        return null;
    }

    /**
     * Covers the same codes as getActionName plus 17 and 18; codes 21, 22, 23, 24 and 46 share one
     * icon, and unlisted codes return null. Each call loads the drawable from resources.
     */
    public static Drawable getActionIcon(int which, Context mContext) {
        switch (which) {
            case 10:
                return mContext.getResources().getDrawable(R.drawable.ic_alt_tab);
            case 13:
                return mContext.getResources().getDrawable(R.drawable.ic_recent_apps);
            case 14:
                return mContext.getResources().getDrawable(R.drawable.ic_recent_calls);
            case 12:
                return mContext.getResources().getDrawable(R.drawable.ic_home_48dp);
            case 7:
                return mContext.getResources().getDrawable(R.drawable.ic_grids_settins_24dp);
            case 17:
                return mContext.getResources().getDrawable(R.drawable.fol_documents);
            case 18:
                return mContext.getResources().getDrawable(R.drawable.ic_folder_border);
            case 21:
                return mContext.getResources().getDrawable(R.drawable.ic_swiftactions_24dp);
            case 22:
                return mContext.getResources().getDrawable(R.drawable.ic_swiftactions_24dp);
            case 23:
                return mContext.getResources().getDrawable(R.drawable.ic_swiftactions_24dp);
            case 33:
            case 34:
            case 38:
                return mContext.getResources().getDrawable(R.drawable.ic_brightness_medium_48dp);
            case 39:
                return mContext.getResources().getDrawable(R.drawable.ic_brightness_auto);
            case 35:
                return mContext.getResources().getDrawable(R.drawable.ic_notifications);
            case 40:
                return mContext.getResources().getDrawable(R.drawable.ic_back_folder);
            case 41:
                return mContext.getResources().getDrawable(R.drawable.ic_recents);
            case 16:
                return mContext.getResources().getDrawable(R.drawable.ic_link);
            case 26:
                return mContext.getResources().getDrawable(R.drawable.ic_network_wifi_48dp);
            case 29:
                return mContext.getResources().getDrawable(R.drawable.ic_bluetooth_48dp);
            case 27:
                return mContext.getResources().getDrawable(R.drawable.ic_flashlight_48dp);
            case 30:
                return mContext.getResources().getDrawable(R.drawable.ic_airplanemode_on_48dp);
            case 31:
                return mContext.getResources().getDrawable(R.drawable.ic_wifi_tethering_48dp);
            case 28:
                return mContext.getResources().getDrawable(R.drawable.ic_screen_rotation_48dp);
            case 24:
                return mContext.getResources().getDrawable(R.drawable.ic_swiftactions_24dp);
            case 32:
                return mContext.getResources().getDrawable(R.drawable.ic_network_cell_48dp);
            case 25:
                return mContext.getResources().getDrawable(R.drawable.ic_tablet_settings_24dp);
            case 45:
                return mContext.getResources().getDrawable(R.drawable.ic_power);
            case 46:
                return mContext.getResources().getDrawable(R.drawable.ic_swiftactions_24dp);
            case 42:
                return mContext.getResources().getDrawable(R.drawable.ic_split);
        }
        return null;
    }

    public static String fileExt(String url) {
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            // A percent-encoded tail is cut off, so "file.mp3%20copy" yields "mp3".
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();
        }
    }




    /* Sending user to settings */

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void takeToAppsUsageSettings(Activity mContext, Intent onResultIntent){
        // Opens the usage-access screen; the watcher listens on the usage-stats app op.
        takeToSettings(USAGE_SETTING, mContext, onResultIntent);
    }

    /**
     * No app op is watched for accessibility, so onResultIntent is never started on this path.
     */
    public static void takeToAccessibilitySettings(Activity mContext, Intent onResultIntent){
        takeToSettings(ACCESSIBILITY_SETTING, mContext, onResultIntent);
    }

    /**
     * Opens this app's overlay permission screen; it is the only setting launched with
     * startActivityForResult.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void takeToOverlaySettings(Activity mContext, Intent onResultIntent){
        takeToSettings(OVERLAY_SETTING, mContext, onResultIntent);
    }

    /**
     * Opens the write-settings screen and watches the write-settings app op.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void takeToModify(Activity mContext, Intent onResultIntent){
        takeToSettings(MODIFY_SETTING, mContext, onResultIntent);
    }

    /**
     * Picks the settings intent and app-op name from which, registers a one-shot app-op watcher,
     * closes the floating windows, launches settings and, the first time for each setting, shows a
     * guide. If no activity handles the intent, a dialog says the screen was not found instead.
     */
    private static void takeToSettings(int which, final Activity mContext, final Intent onResultIntent) {
        Intent settingsIntent;
        boolean shouldShowGuide = false;
        // Left unset for accessibility, which never reaches startWatchingMode.
        String appOpsWatcher = "";
        switch (which){
            case USAGE_SETTING:{
                settingsIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                appOpsWatcher = AppOpsManager.OPSTR_GET_USAGE_STATS;
                // The guide is marked as shown as soon as the setting is chosen, before the intent
                // is resolved, so a screen that fails to resolve still uses up its one-time guide.
                if(!Prefs.isGuideUsageShown(mContext)) {
                    shouldShowGuide = true;
                    Prefs.setIsGuideUsageShown(mContext, true);
                }
                break;
            }
            case ACCESSIBILITY_SETTING:{
                settingsIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                if(!Prefs.isGuideAccessibilityShown(mContext)) {
                    shouldShowGuide = true;
                    Prefs.setIsGuideAccessibilityShown(mContext, true);
                }
                break;
            }case OVERLAY_SETTING:{
                // The package: URI points the overlay screen at this app's own entry.
                settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + mContext.getPackageName()));
                appOpsWatcher = AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW;
                if(!Prefs.isGuideOverlayShown(mContext)) {
                    shouldShowGuide = true;
                    Prefs.setIsGuideOverlayShown(mContext, true);
                }
                break;
            }default:{
                settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                appOpsWatcher = AppOpsManager.OPSTR_WRITE_SETTINGS;
                if(!Prefs.isGuideModifyShown(mContext)) {
                    shouldShowGuide = true;
                    Prefs.setIsGuideModifyShown(mContext, true);
                }
                break;
            }
        }

        if (settingsIntent.resolveActivity(mContext.getPackageManager()) != null) {
            // Accessibility is skipped because no app op is passed for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && which!=ACCESSIBILITY_SETTING) {
                final AppOpsManager appOpsManager = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
                // Stopping the previous watcher first keeps at most one registered through this
                // class, so repeated trips don't stack listeners that would each reopen
                // onResultIntent.
                if (sOpWatcher != null) {
                    appOpsManager.stopWatchingMode(sOpWatcher);
                }
                sOpWatcher = new AppOpsManager.OnOpChangedListener() {
                    @TargetApi(Build.VERSION_CODES.KITKAT)
                    @Override
                    public void onOpChanged(String op, String packageName) {
                        // Any change to the watched op for this package brings the caller's screen
                        // back from settings; the new mode is not checked, so revoking the
                        // permission triggers it too.
                        mContext.startActivity(onResultIntent);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs off the UI thread and restarts the floating service only
                                // when it is not running and the stored prefs want it on.
                                if (!FloatingLauncherAndDetector.isRunning &&
                                        Prefs.shouldBeOn(mContext)) {
                                    // relaunch the floating service
                                    FloatingLauncherAndDetector.sendData(mContext,
                                            FloatingLauncherAndDetector.class,
                                            StandOutWindow.DISREGARD_ID,
                                            3,
                                            null, null,
                                            StandOutWindow.DISREGARD_ID);
                                }
                            }
                        }).start();
                        // Unregistering itself makes the watcher one-shot; the static field is
                        // cleared only if a newer trip has not already replaced it.
                        appOpsManager.stopWatchingMode(this);
                        if (sOpWatcher == this) {
                            sOpWatcher = null;
                        }
                    }
                };
                // The watcher is registered before settings opens, so a change made there is not
                // missed.
                appOpsManager.startWatchingMode(appOpsWatcher, mContext.getPackageName(), sOpWatcher);
            }
            if (settingsIntent.resolveActivity(mContext.getPackageManager()) != null) {
                if (FloatingLauncherAndDetector.isRunning) {
                    // close the floating windows while the user is in settings
                    FloatingLauncherAndDetector.sendData(mContext,
                            FloatingLauncherAndDetector.class,
                            StandOutWindow.DISREGARD_ID,
                            5,
                            null, null,
                            StandOutWindow.DISREGARD_ID);
                }
                // Launching for a result lets the calling Activity receive onActivityResult for
                // the overlay screen.
                if(which == OVERLAY_SETTING) {
                    mContext.startActivityForResult(settingsIntent, 0);
                    //0 : request code is 0
                }else {
                    mContext.startActivity(settingsIntent);
                }
                if (shouldShowGuide) {
                    // On Android 6.0 and later, without overlay permission, a long toast takes the
                    // place of the floating guide.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(mContext)) {
                        Toast.makeText(mContext, mContext.getString(R.string.first_permission_settings_accessibility), Toast.LENGTH_LONG).show();
                    } else {
                        FloatingPermissionsGuide.sendData(mContext,
                                FloatingPermissionsGuide.class,
                                StandOutWindow.DISREGARD_ID,
                                20,
                                null,
                                null,
                                StandOutWindow.DISREGARD_ID);
                    }
                }
            }else{
                Toast.makeText(mContext, mContext.getString(R.string.system_activity_not_found), Toast.LENGTH_LONG).show();
            }
        } else {
            // Shown when no activity on the device handles the settings intent.
            new MaterialDialog.Builder(mContext)
                    .title(mContext.getString(R.string.usage_error_title))
                    .content(mContext.getString(R.string.system_activity_not_found))
                    .positiveText(mContext.getString(R.string.usage_error_positive_button))
                    .build().show();
        }
    }

    /**
     * Returns true only when accessibility is enabled system-wide and this app's service is in the
     * enabled list; every other path returns false.
     */
    public static boolean accessibilityRunning(Context mContext) {
        int accessibilityEnabled = 0;
        // Entries are compared against "package/fully.qualified.ClassName", ignoring case.
        final String service = mContext.getPackageName() + "/" + MyAccessibilityService.class.getCanonicalName();
        try {
            // If ACCESSIBILITY_ENABLED is missing, the error is logged and the value stays 0,
            // which yields false.
            accessibilityEnabled = Settings.Secure.getInt(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            Log.e("accessibility", "Error finding setting, default accessibility to not found: "
                    + e.getMessage());
        }
        // ENABLED_ACCESSIBILITY_SERVICES holds component names separated by colons, so each piece
        // from the splitter is one service.
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // A null list means no services are enabled, so the method falls through to false.
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();

                    if (accessibilityService.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        } else {
            return false;
        }
        return false;
    }

}
