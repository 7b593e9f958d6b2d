package apps.ipsofacto.swiftopen.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;

import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.Settings.GridsConfigTabsActivity;

import java.util.Locale;

/**
 * Methods for handling app themes.
 */
public class ThemeUtils {
    /**
     * -1 means not yet read from preferences. onActivityCreateSetTheme loads it lazily and
     * isInitialized reports it.
     */
    private static int cTheme = -1;
    public final static int LIGHT = 0;
    public final static int DARK = 1;

    /**
     * Sets the theme which has to be one of
     * {@link apps.ipsofacto.swiftopen.utils.ThemeUtils#LIGHT}
     * or
     * {@link apps.ipsofacto.swiftopen.utils.ThemeUtils#DARK}
     * @param theme
     */
    public static void setTheme(int theme) {
        cTheme = theme;
    }

    /**
     * (Re)starts the given activity. Useful for forcing activities to update their appearance.
     * @param activity
     */
    public static void updateActivityTheme(Activity activity) {
        activity.finish();
        // The new instance runs onCreate again, so it picks up the current theme and locale.
        activity.startActivity(new Intent(activity, activity.getClass()));
    }

    /**
     * Should be called at an Activity's onCreate() to handle theme specifics.
     * It sets the activity theme according to the current theme and applies the
     * language preference.
     * @param activity
     */
    public static void onActivityCreateSetTheme(Activity activity) {
        if (cTheme == -1) {
            // Initialize theme
            initTheme(activity);
        }
        // Handle theming
        switch (cTheme) {
            case LIGHT:
                // Exact class match, so subclasses of GridsConfigTabsActivity get the settings
                // style.
                if (activity.getClass() == GridsConfigTabsActivity.class) {
                    activity.setTheme(R.style.TabsThemeLight);
                } else {
                    activity.setTheme(R.style.SettingsThemeLight);
                }
                break;

            case DARK:
                if (activity.getClass() == GridsConfigTabsActivity.class) {
                    activity.setTheme(R.style.TabsThemeDark);
                } else {
                    activity.setTheme(R.style.SettingsThemeDark);
                }
                break;
        }
        // Handle localization for stringfiles
        setLocale(activity);
    }

    public static void initTheme(Context context) {
        // A missing preference means LIGHT. This overwrites any value given to setTheme.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dark_theme", false)) {
            cTheme = DARK;
        } else cTheme = LIGHT;
    }

    public static int getTheme() {
        return cTheme;
    }

    public static boolean isInitialized() {
        return !(cTheme == -1);
    }

    /**
     * Gets the language preference and sets it.
     * activity The activity whose locale is about to be set
     */
    private static void setLocale(Activity activity) {
        Locale myLocale;
        // "default", in any letter case, keeps the device locale.
        String lang = PreferenceManager.getDefaultSharedPreferences(activity).getString("language_preference","default");
        Log.d("lang" , "lang:" + lang);
        // Handle default language
        if (lang.toLowerCase().equals("default")) {
            Log.d("lang" , "is default: " + lang);
            myLocale = Locale.getDefault();
        } else {
            // Handle language strings with country and variant codes (ex. "el_GR")
            String[] localeParams = lang.split("_");
            // "el_GR" splits into two parts and "en_US_POSIX" into three. Four or more parts leave
            // the configuration untouched.
            switch (localeParams.length) {
                // Language only
                case 1:
                    myLocale = new Locale(localeParams[0]);
                    break;
                // Language and country
                case 2:
                    myLocale = new Locale(localeParams[0], localeParams[1]);
                    break;
                case 3:
                    // Language, country and variant
                    myLocale = new Locale(localeParams[0], localeParams[1], localeParams[2]);
                    break;
                default:
                    // Failed to recognize the string. Locale is not set.
                    return;
            }
        }
        Resources res = activity.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        // Strings resolved through these Resources after this call use the chosen locale, so it
        // must run before the activity loads its texts.
        res.updateConfiguration(conf, dm);
    }

    /**
     * Sets given activity's title according to the app's language.
     * @param activity
     */
    public static void updateActivityTitleForLocale(Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            ActivityInfo info = pm.getActivityInfo(activity.getComponentName(), 0);
            int labelRes = info.labelRes;
            // labelRes is 0 when no label resource is declared. Reloading it here applies the app
            // locale set by setLocale. Activities that are not AppCompat keep their title.
            if (labelRes > 0 && activity instanceof AppCompatActivity) {
                ((AppCompatActivity) activity).getSupportActionBar().setTitle(labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("set_activity_title", "Activity title could not be set. " + e);
        }
    }

}
