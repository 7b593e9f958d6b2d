/*
 * Keeps the app's persistent settings, counters and flags in one private SharedPreferences file.
 * Each value is reached through a static getter and setter pair keyed by the string constants
 * below. Every accessor reopens the store through getPrefs, so the methods share state only
 * through that file and need just a Context, never an instance. Getter defaults decide what a
 * fresh install sees before anything is written. Nearly every setter commits synchronously;
 * addRecentColor instead batches a shift of a five-slot recent-color list, located by
 * isColorRecent, and applies it asynchronously.
 */
package apps.ipsofacto.swiftopen.utils;

import android.content.Context;
import android.content.SharedPreferences;

import apps.ipsofacto.swiftopen.R;

import java.util.UUID;

public class Prefs {
    /**
     * The key strings, not the constant names, are what is written to disk. Changing a string
     * leaves values already stored under the old key unreachable, so getters fall back to their
     * defaults.
     */
    private static String UUID_CRASH = "uuid_crash";
    private static String CRASHLYTICS_ENABLED = "crashlytics_enabled";
    private static String CRASH_EMAIL_ENABLED = "crashl_email_enabled";
    private static String SHOULD_BE_ON = "should_be_on";
    private static String LAST_CRASH = "last_crash";
    private static String IS_PORTRAIT = "is_portrait";
    private static String SCREEN_HEIGHT_PORTRAIT = "screen_height_portrait";
    private static String SCREEN_WIDTH_PORTRAIT = "screen_width_portrait";
    private static String SCREEN_HEIGHT_LANDSCAPE = "screen_height_landscape";
    private static String SCREEN_WIDTH_LANDSCAPE = "screen_width_landscape";
    private static String SCREEN_HEIGHT_ABSOLUTE = "screen_height_absolute";
    private static String SCREEN_WIDTH_ABSOLUTE = "screen_width_absolute";
    private static String SHOW_USAGE_DIALOG = "show_usage_dialog";
    private static String SHOW_ACCESSIBILITY_PERMISSION_DIALOG = "show_accessibility_permission_dialog";
    private static String SHOW_ACCESSIBILITY_SUGGESTION = "show_accessibility_suggestion";
    private static String SHOW_DRAW_OVERLAY_DIALOG = "show_draw_overlay_dialog";
    private static String SHOW_AUTOROTATE_DIALOG = "show_autorotate_dialog";
    private static String SHOW_DRAG_DROP_DIALOG = "show_drag_drop_dialog";
    private static String SHOW_ACCESSIBILITY_DIALOG = "show_accessibilty_dialog";
    private static String SHOW_AUTOCONFIG_SHOWCASE = "show_autoconfig_showcase";
    private static String SHOW_AUTOCONFIG_CHOOSE_APPS = "show_autoconfig_choose_apps";
    private static String SHOW_SETTINGS_SHOWCASE = "show_settings_showcase";
    private static String SHOW_SETTINGS_LONGCLICK = "show_settings_longclick";
    private static String SHOW_APPS_SHORTCUTS_SHOWCASE = "show_apps_shortcuts_showcase";
    private static String SHOW_APPS_SHORTCUTS_LONGCLICK = "show_apps_shortcuts_longclick";
    private static String ICON_PACK = "icon_pack";
    private static String ACCESSIBILITY_CONCEDED = "accessibility_conceded";
    private static String GUIDE_ACCESSIBILITY_SHOWN = "guide_accessibility_shown";
    private static String GUIDE_USAGE_SHOWN = "guide_usage_shown";
    private static String GUIDE_OVERLAY_SHOWN = "guide_overlay_shown";
    private static String GUIDE_MODIFY_SHOWN = "guide_modify_shown";

    /**
     * Counter keys: each is read with a default of 0 and only ever raised by one or reset to 0 by
     * the methods further down.
     */
    private static String TIMES_OPENED_SETTINGS = "times_opened_settings";
    private static String TIMES_LAUNCHED_APP = "times_launched_app";
    private static String TIMES_APP_CRASHED = "times_app_crashed";
    private static String TIMES_CRASHED_LAST_VERSION = "times_crashed_last_version";
    private static String TIMES_CLOSED_SYSTEM = "tymes_closed_system";

    /**
     * Boolean "changed" flags; all but the folder-background flag read as true until explicitly
     * set false.
     */
    private static String BD_COLOR_CHANGED = "bd_color_changed";
    private static String CELL_HIGHLIGHT_CHANGED = "cell_highlight_changed";
    private static String FOLDER_ICON_BACKGROUND_CHANGED = "folder_icon_background_changed";
    private static String LAUNCHER_BACKGROUND_CHANGED = "launcher_background_changed";
    private static String TOP_BAR_CHANGED = "top_bar_changed";

    /**
     * Five recent-color slots with slot 1 the newest; addRecentColor moves values from lower
     * numbers to higher ones.
     */
    private static String RECENT_COLOR_1 = "recent_color_1";
    private static String RECENT_COLOR_2 = "recent_color_2";
    private static String RECENT_COLOR_3 = "recent_color_3";
    private static String RECENT_COLOR_4 = "recent_color_4";
    private static String RECENT_COLOR_5 = "recent_color_5";



    /**
     * Every accessor opens the same named file in private mode, so a value written by one method
     * is visible to every other method that uses the same key.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("myprefs" , Context.MODE_PRIVATE);
    }


    public static void setShouldBeOn(Context context, boolean shouldBeOn) {
        // commit() writes to disk before returning; its boolean success result is discarded here
        // and in the other setters.
        getPrefs(context).edit().putBoolean(SHOULD_BE_ON, shouldBeOn).commit();
    }

    public static boolean shouldBeOn(Context context) {
        // Defaults to false, so nothing reads as needing to be on until setShouldBeOn(true) has
        // been called.
        return getPrefs(context).getBoolean(SHOULD_BE_ON, false);
    }


    public static void setLastCrash(Context context, long lastCrash) {
        getPrefs(context).edit().putLong(LAST_CRASH, lastCrash).commit();
    }


    public static long getLastCrash(Context context) {
        // Returns 0 when no crash time has ever been stored, so callers can tell "never" from a
        // real timestamp.
        return getPrefs(context).getLong(LAST_CRASH , 0);
    }


    public static void setIsPortrait(Context context, boolean isPortrait) {
        getPrefs(context).edit().putBoolean(IS_PORTRAIT, isPortrait).commit();
    }


    public static boolean isPortrait(Context context) {
        // Defaults to true, so the first read reports portrait before any orientation has been
        // recorded.
        return getPrefs(context).getBoolean(IS_PORTRAIT, true);
    }


    public static int getScreenHeightP(Context context) {
        // -1 marks a dimension that was never stored, and the same holds for the five getters
        // below; callers must check for it before using the value as a size.
        return getPrefs(context).getInt(SCREEN_HEIGHT_PORTRAIT, -1);
    }


    public static int getScreenWidthP(Context context) {
        return getPrefs(context).getInt(SCREEN_WIDTH_PORTRAIT, -1);
    }

    public static int getScreenHeightL(Context context) {
        return getPrefs(context).getInt(SCREEN_HEIGHT_LANDSCAPE, -1);
    }

    public static int getScreenWidthL(Context context) {
        return getPrefs(context).getInt(SCREEN_WIDTH_LANDSCAPE, -1);
    }

    public static int getScreenHeightAbs(Context context) {
        return getPrefs(context).getInt(SCREEN_HEIGHT_ABSOLUTE, -1);
    }

    public static int getScreenWidthAbs(Context context) {
        return getPrefs(context).getInt(SCREEN_WIDTH_ABSOLUTE, -1);
    }


    /**
     * Each setter writes one dimension under its own key; portrait, landscape and absolute values
     * are independent and nothing here keeps them consistent.
     */
    public static void setScreenHeightP(Context context, int hPortrait) {
        getPrefs(context).edit().putInt(SCREEN_HEIGHT_PORTRAIT, hPortrait).commit();
    }

    public static void setScreenWidthP(Context context, int hPortrait) {
        getPrefs(context).edit().putInt(SCREEN_WIDTH_PORTRAIT, hPortrait).commit();
    }


    public static void setScreenHeightL(Context context, int hLandscape) {
        getPrefs(context).edit().putInt(SCREEN_HEIGHT_LANDSCAPE, hLandscape).commit();
    }

    public static void setScreenWidthL(Context context, int hLandscape) {
        getPrefs(context).edit().putInt(SCREEN_WIDTH_LANDSCAPE, hLandscape).commit();
    }

    public static void setScreenHeightAbs(Context context, int hLandscape) {
        getPrefs(context).edit().putInt(SCREEN_HEIGHT_ABSOLUTE, hLandscape).commit();
    }

    public static void setScreenWidthAbs(Context context, int hLandscape) {
        getPrefs(context).edit().putInt(SCREEN_WIDTH_ABSOLUTE, hLandscape).commit();
    }





    public static void setShowUsageDialog(Context context, boolean show) {
        getPrefs(context).edit().putBoolean(SHOW_USAGE_DIALOG, show).commit();
    }

    public static boolean isShowUsageDialog(Context context) {
        // Show-dialog flags default to true, so each dialog is offered until its setter stores
        // false.
        return getPrefs(context).getBoolean(SHOW_USAGE_DIALOG, true);
    }



    public static void setShowAccessibilityPermissionDialog(Context context, boolean show) {
        getPrefs(context).edit().putBoolean(SHOW_ACCESSIBILITY_PERMISSION_DIALOG, show).commit();
    }

    public static void setShowAccessibilitySuggestion(Context context, boolean show) {
        getPrefs(context).edit().putBoolean(SHOW_ACCESSIBILITY_SUGGESTION, show).commit();
    }

    public static boolean isShowAccessibilityPermissionDialog(Context context) {
        return getPrefs(context).getBoolean(SHOW_ACCESSIBILITY_PERMISSION_DIALOG, true);
    }

    public static boolean isShowAccessibilitySuggestion(Context context) {
        // Unlike the other show flags this defaults to false, so the suggestion stays hidden until
        // it is switched on.
        return getPrefs(context).getBoolean(SHOW_ACCESSIBILITY_SUGGESTION, false);
    }



    public static void setShowDrawOverlaysDialog(Context context, boolean show) {
        getPrefs(context).edit().putBoolean(SHOW_DRAW_OVERLAY_DIALOG, show).commit();
    }

    public static boolean isShowDrawOverlaysDialog(Context context) {
        return getPrefs(context).getBoolean(SHOW_DRAW_OVERLAY_DIALOG, true);
    }



    public static void setShowAutorotate(Context context, boolean show) {
        getPrefs(context).edit().putBoolean(SHOW_AUTOROTATE_DIALOG, show).commit();
    }

    public static boolean isShowAutorotate(Context context) {
        return getPrefs(context).getBoolean(SHOW_AUTOROTATE_DIALOG, true);
    }



    public static void setShowDragDropDialog(Context context, boolean show) {
        getPrefs(context).edit().putBoolean(SHOW_DRAG_DROP_DIALOG, show).commit();
    }

    public static boolean isShowDragDropDialog(Context context) {
        return getPrefs(context).getBoolean(SHOW_DRAG_DROP_DIALOG, true);
    }




    public static void setShowAccessibilityDialog(Context context, boolean show) {
        getPrefs(context).edit().putBoolean(SHOW_ACCESSIBILITY_DIALOG, show).commit();
    }

    public static boolean isShowAccessibilityDialog(Context context) {
        return getPrefs(context).getBoolean(SHOW_ACCESSIBILITY_DIALOG, true);
    }



    public static void setShowAutoconfigShowcase(Context context, boolean show) {
        getPrefs(context).edit().putBoolean(SHOW_AUTOCONFIG_SHOWCASE, show).commit();
    }

    public static boolean isShowAutoconfigShowcase(Context context) {
        return getPrefs(context).getBoolean(SHOW_AUTOCONFIG_SHOWCASE, true);
    }





    public static void setShowAutoconfigChooseApps(Context context, boolean show) {
        getPrefs(context).edit().putBoolean(SHOW_AUTOCONFIG_CHOOSE_APPS, show).commit();
    }

    public static boolean isShowAutoconfigChooseApps(Context context) {
        return getPrefs(context).getBoolean(SHOW_AUTOCONFIG_CHOOSE_APPS, true);
    }



    public static void setShowSettingsShowcase(Context context, boolean show) {
        getPrefs(context).edit().putBoolean(SHOW_SETTINGS_SHOWCASE, show).commit();
    }

    public static boolean isShowSettingsShowcase(Context context) {
        return getPrefs(context).getBoolean(SHOW_SETTINGS_SHOWCASE, true);
    }



    public static void setShowSettingsLongclick(Context context, boolean show) {
        getPrefs(context).edit().putBoolean(SHOW_SETTINGS_LONGCLICK, show).commit();
    }

    public static boolean isShowSettingsLongclick(Context context) {
        return getPrefs(context).getBoolean(SHOW_SETTINGS_LONGCLICK, true);
    }



    public static void setShowAppsShortcutsShowcase(Context context, boolean show) {
        getPrefs(context).edit().putBoolean(SHOW_APPS_SHORTCUTS_SHOWCASE, show).commit();
    }

    public static boolean isShowAppsShortcutsShowcase(Context context) {
        return getPrefs(context).getBoolean(SHOW_APPS_SHORTCUTS_SHOWCASE, true);
    }



    public static void setShowAppsShortcutsLongclick(Context context, boolean show) {
        getPrefs(context).edit().putBoolean(SHOW_APPS_SHORTCUTS_LONGCLICK, show).commit();
    }

    public static boolean isShowAppsShortcutsLongclick(Context context) {
        return getPrefs(context).getBoolean(SHOW_APPS_SHORTCUTS_LONGCLICK, true);
    }






    public static void setAccessibilityConceded(Context context, boolean conceded) {
        getPrefs(context).edit().putBoolean(ACCESSIBILITY_CONCEDED, conceded).commit();
    }

    public static boolean isAccessibilityConceded(Context context) {
        // Defaults to false until setAccessibilityConceded(true) is stored.
        return getPrefs(context).getBoolean(ACCESSIBILITY_CONCEDED, false);
    }


    public static String getIconPack(Context context) {
        // Returns "system" when no pack has been chosen; any string passed to setIconPack is
        // stored as given.
        return getPrefs(context).getString(ICON_PACK , "system");
    }

    public static void setIconPack(Context context , String iconPack) {
        getPrefs(context).edit().putString(ICON_PACK , iconPack).commit();
    }


    /**
     * Creates the identifier lazily: the first call finds no stored value, generates a random
     * UUID, commits it and returns it, and later calls return that same string. A stored empty
     * string is treated as missing and replaced.
     */
    public static String getUUIDCrash(Context context) {
        String uuid = getPrefs(context).getString(UUID_CRASH , "");
        if (uuid.equals("")) {
            uuid = UUID.randomUUID().toString();
            getPrefs(context).edit().putString(UUID_CRASH , uuid).commit();
        }
        return uuid;
    }


    public static void setCrashlyticsEnabled(Context context , boolean enabled) {
        getPrefs(context).edit().putBoolean(CRASHLYTICS_ENABLED , enabled).commit();
    }

    public static boolean isCrashlyticsEnabled(Context context) {
        // Defaults to true, so this reporting is on until turned off.
        return getPrefs(context).getBoolean(CRASHLYTICS_ENABLED , true);
    }

    public static void setCrashEmailEnabled(Context context , boolean enabled) {
        getPrefs(context).edit().putBoolean(CRASH_EMAIL_ENABLED , enabled).commit();
    }

    public static boolean isCrashEmailEnabled(Context context) {
        // The default compares two different literals, so it is always true; crash email therefore
        // reads as enabled until a value is stored.
        return getPrefs(context).getBoolean(CRASH_EMAIL_ENABLED, !"xda".equals("play"));
    }

    public static int getTimesOpenedSettings(Context context) {
        return getPrefs(context).getInt(TIMES_OPENED_SETTINGS, 0);
    }

    /**
     * Reads the current count (0 if absent), adds one and commits. Past Integer.MAX_VALUE the int
     * addition wraps to a negative number, as in every increment method here.
     */
    public static void incrementTimesOpenedSettings(Context context) {
        getPrefs(context).edit()
                .putInt(TIMES_OPENED_SETTINGS, getPrefs(context).getInt(TIMES_OPENED_SETTINGS, 0) + 1)
                .commit();
    }

    public static int getTimesLaunchedApp(Context context) {
        return getPrefs(context).getInt(TIMES_LAUNCHED_APP, 0);
    }

    public static void incrementTimesLaunchedApp(Context context) {
        getPrefs(context).edit()
                .putInt(TIMES_LAUNCHED_APP, getPrefs(context).getInt(TIMES_LAUNCHED_APP, 0) + 1)
                .commit();
    }

    public static int getTimesAppCrashed(Context context) {
        return getPrefs(context).getInt(TIMES_APP_CRASHED, 0);
    }

    public static void incrementTimesAppCrashed(Context context) {
        getPrefs(context).edit()
                .putInt(TIMES_APP_CRASHED, getPrefs(context).getInt(TIMES_APP_CRASHED, 0) + 1)
                .commit();
    }

    public static int getTimesCrashedLastVersion(Context context) {
        return getPrefs(context).getInt(TIMES_CRASHED_LAST_VERSION, 0);
    }

    public static void incrementTimesCrashedLastVersion(Context context) {
        getPrefs(context).edit()
                .putInt(TIMES_CRASHED_LAST_VERSION, getPrefs(context).getInt(TIMES_CRASHED_LAST_VERSION, 0) + 1)
                .commit();
    }

    /**
     * Writes 0 rather than removing the key; the getter returns 0 in both cases.
     */
    public static void resetTimesCrashedLastVersion(Context context) {
        getPrefs(context).edit()
                .putInt(TIMES_CRASHED_LAST_VERSION, 0)
                .commit();
    }

    public static int getTimesClosedSystem(Context context) {
        return getPrefs(context).getInt(TIMES_CLOSED_SYSTEM, 0);
    }

    public static void incrementTimesClosedSystem(Context context) {
        getPrefs(context).edit()
                .putInt(TIMES_CLOSED_SYSTEM, getPrefs(context).getInt(TIMES_CLOSED_SYSTEM, 0) + 1)
                .commit();
    }


    public static void setIsBDColorChanged(Context context, boolean is) {
        getPrefs(context).edit().putBoolean(BD_COLOR_CHANGED, is).commit();
    }


    public static boolean isBDColorChanged(Context context) {
        // Defaults to true, so the first read reports the color as changed before any flag has
        // been stored.
        return getPrefs(context).getBoolean(BD_COLOR_CHANGED, true);
    }


    public static void setIsHighlightChanged(Context context, boolean is) {
        getPrefs(context).edit().putBoolean(CELL_HIGHLIGHT_CHANGED, is).commit();
    }

    public static boolean isHighlightChanged(Context context) {
        return getPrefs(context).getBoolean(CELL_HIGHLIGHT_CHANGED, true);
    }

    public static void setIsLBackgroundChanged(Context context, boolean is) {
        getPrefs(context).edit().putBoolean(LAUNCHER_BACKGROUND_CHANGED, is).commit();
    }


    public static void setIsFolderBackgroundChanged(Context context, boolean is) {
        getPrefs(context).edit().putBoolean(FOLDER_ICON_BACKGROUND_CHANGED, is).commit();
    }


    public static boolean isFolderBackgroundChanged(Context context) {
        // Unlike the other "changed" flags this defaults to false.
        return getPrefs(context).getBoolean(FOLDER_ICON_BACKGROUND_CHANGED, false);
    }


    public static boolean isLBackgroundChanged(Context context) {
        return getPrefs(context).getBoolean(LAUNCHER_BACKGROUND_CHANGED, true);
    }

    public static void setIsTopBarChanged(Context context, boolean is) {
        getPrefs(context).edit().putBoolean(TOP_BAR_CHANGED, is).commit();
    }

    public static boolean isTopBarChanged(Context context) {
        return getPrefs(context).getBoolean(TOP_BAR_CHANGED, true);
    }



    public static void setIsGuideAccessibilityShown(Context context, boolean is) {
        getPrefs(context).edit().putBoolean(GUIDE_ACCESSIBILITY_SHOWN, is).commit();
    }


    public static boolean isGuideAccessibilityShown(Context context) {
        // Guide flags default to false, meaning the guide has not been shown until its setter
        // stores true.
        return getPrefs(context).getBoolean(GUIDE_ACCESSIBILITY_SHOWN, false);
    }



    public static void setIsGuideModifyShown(Context context, boolean is) {
        getPrefs(context).edit().putBoolean(GUIDE_MODIFY_SHOWN, is).commit();
    }


    public static boolean isGuideModifyShown(Context context) {
        return getPrefs(context).getBoolean(GUIDE_MODIFY_SHOWN, false);
    }








    public static void setIsGuideOverlayShown(Context context, boolean is) {
        getPrefs(context).edit().putBoolean(GUIDE_OVERLAY_SHOWN, is).commit();
    }


    public static boolean isGuideOverlayShown(Context context) {
        return getPrefs(context).getBoolean(GUIDE_OVERLAY_SHOWN, false);
    }



    public static void setIsGuideUsageShown(Context context, boolean is) {
        getPrefs(context).edit().putBoolean(GUIDE_USAGE_SHOWN, is).commit();
    }


    public static boolean isGuideUsageShown(Context context) {
        return getPrefs(context).getBoolean(GUIDE_USAGE_SHOWN, false);
    }






    /**
     * Until slot 1 is written, the default comes from a color resource; each slot has its own
     * resource default, so a fresh install already shows five colors.
     */
    public static int getRecentColor1(Context context) {
        return getPrefs(context).getInt(RECENT_COLOR_1, context.getResources().getColor(R.color.light_primary_color));
    }

    public static int getRecentColor2(Context context) {
        return getPrefs(context).getInt(RECENT_COLOR_2, context.getResources().getColor(R.color.dark_primary_color));
    }

    public static int getRecentColor3(Context context) {
        return getPrefs(context).getInt(RECENT_COLOR_3, context.getResources().getColor(R.color.dark_theme_grey));
    }

    public static int getRecentColor4(Context context) {
        return getPrefs(context).getInt(RECENT_COLOR_4, context.getResources().getColor(R.color.light_theme_light_grey));
    }

    public static int getRecentColor5(Context context) {
        return getPrefs(context).getInt(RECENT_COLOR_5, context.getResources().getColor(R.color.red_accent_lighter));
    }

    /**
     * Moves color to slot 1 and pushes older entries down one slot. Example with slots A,B,C,D,E:
     * adding C returns position 3, giving C,A,B,D,E; adding a new X returns 5, giving X,A,B,C,D,
     * and E is dropped.
     */
    public static void addRecentColor(Context context, int color) {
        SharedPreferences.Editor edit = getPrefs(context).edit();
        // Taken before any put, and the getRecentColorN reads below also see only the stored
        // values, because editor changes are invisible until apply(); so the order of the puts
        // doesn't matter.
        int colorContained = isColorRecent(context, color);

        // The cascading ifs rewrite every slot from the found position up to slot 1, each taking
        // its neighbour's old value. For position 2 only slots 2 and 1 change, swapping them. A
        // position of 0 writes nothing.
        if (colorContained == 5) edit.putInt(RECENT_COLOR_5, getRecentColor4(context));
        if (colorContained >= 4) edit.putInt(RECENT_COLOR_4, getRecentColor3(context));
        if (colorContained >= 3) edit.putInt(RECENT_COLOR_3, getRecentColor2(context));
        if (colorContained >= 2) edit.putInt(RECENT_COLOR_2, getRecentColor1(context));
        if (colorContained >= 1) edit.putInt(RECENT_COLOR_1, color);

        // apply() updates the in-memory store at once and writes to disk in the background, unlike
        // the commit() used by the other setters.
        edit.apply();
    }

    /**
     * Returns the 1-based slot holding color and checks slots in order, so if two slots hold the
     * same color the lower number wins. Returns 5 both when the color sits in slot 5 and when it
     * is absent; either way addRecentColor shifts every slot. A color in slot 5 thus becomes
     * C,1,2,3,4 with no duplicate.
     */
    private static int isColorRecent(Context context, int color) {
        // These two resource colors return 0, so addRecentColor never stores them in the recent
        // list.
        if (color == context.getResources().getColor(R.color.primary_color) || color == context.getResources().getColor(R.color.red_accent)) {
            return 0;
        }
        else if (getRecentColor1(context) == color) {
            return 1;
        }
        else if (getRecentColor2(context) == color) {
            return 2;
        }
        else if (getRecentColor3(context) == color) {
            return 3;
        }
        else if (getRecentColor4(context) == color) {
            return 4;
        }
        else {
            // Reached when no slot from 1 to 4 matches, whether or not slot 5 holds the color.
            return 5;
        }
    }
}
