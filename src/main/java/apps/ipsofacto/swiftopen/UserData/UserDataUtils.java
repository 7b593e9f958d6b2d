/*
 * Static helpers that feed Firebase Analytics. One switches collection on or off. Each update
 * method derives a single user property from the theme, the border-detector database, default
 * shared preferences, the Prefs color flags or the display metrics. It sets that property as a
 * string under a key read from resources and logs it under the tag "uspr". updateAllUserProperties
 * runs all six updaters in turn, each fetching the analytics instance from the context it is
 * given.
 */
package apps.ipsofacto.swiftopen.UserData;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

public class UserDataUtils {

    /**
     * Passing false turns analytics collection off; passing true turns it back on.
     */
    public static void onPrivacySettingsChange(boolean allowSendData, Context mContext) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(allowSendData);
    }

    //***************************** USER PROPERTIES FUNCTIONS ***************************************//

    public static void updateTheme(Context mContext) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        // Appending "" turns the boolean into "true" or "false"; the value is "true" only when
        // ThemeUtils reports theme 1, and any other theme reads as "false".
        mFirebaseAnalytics.setUserProperty(mContext.getString(R.string.user_properties_theme), (ThemeUtils.getTheme() == 1)+"");
        Log.d("uspr", "upd Theme: " + ThemeUtils.getTheme());
    }

    public static void updateMoreThanTwoDetectors (Context mContext) {
        BorderDetectorsDBAccess manager = new BorderDetectorsDBAccess(mContext);
        // Takes the larger enabled count of the two orientations, so the property is "true" once
        // either has two or more: portrait 2 and landscape 0 give max 2 and "true", while 1 and 1
        // give "false".
        int max = Math.max(manager.getNumberEnabledDetectorsPortrait(), manager.getNumberEnabledDetectorsLandscape());
        boolean more = (max > 1);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        mFirebaseAnalytics.setUserProperty(mContext.getString(R.string.user_properties_more_two_detectors), more+"");
        Log.d("uspr", "upd moreTwoDet: " + more);
    }

    // Reports whether the tablet mode (resized window) setting is enabled
    public static void updateResizeWindow (Context mContext) {
        // An unset "tablet_mode" preference counts as false.
        boolean resizeWindow = PreferenceManager.getDefaultSharedPreferences(mContext).
                getBoolean("tablet_mode", false);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        mFirebaseAnalytics.setUserProperty(mContext.getString(R.string.user_properties_resized_window), resizeWindow+"");
        Log.d("uspr", "upd isResize: " + resizeWindow);
    }

    public static void updateColorsChanged (Context mContext) {
        // Counts how many of the four color settings Prefs reports as changed, so the value runs
        // from "0" to "4"; a changed highlight and top bar give "2".
        int counter = 0;
        if (Prefs.isHighlightChanged(mContext)) {
            counter++;
        }
        if (Prefs.isLBackgroundChanged(mContext)) {
            counter++;
        }
        if (Prefs.isTopBarChanged(mContext)) {
            counter++;
        }
        if (Prefs.isFolderBackgroundChanged(mContext)) {
            counter++;
        }
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        mFirebaseAnalytics.setUserProperty(mContext.getString(R.string.user_properties_colors_changed), counter+"");
        Log.d("uspr", "upd colorsChg: " + counter);
    }

    // Max number of actions of any border detector
    public static void updateMaxNumBDActions(Context mContext) {
        BorderDetectorsDBAccess borderDetectorsDBAccess = new BorderDetectorsDBAccess(mContext);
        int numberActions = borderDetectorsDBAccess.getMaxActionsAnyDetector(mContext);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        mFirebaseAnalytics.setUserProperty(mContext.getString(R.string.user_properties_max_actions_bd), numberActions+"");
        Log.d("uspr", "upd maxNumActions: " + numberActions);
    }

    // Calculates the screen diagonal in dp and extracts user properties accordingly
    public static void updateScreenSize(Context mContext) {
        // Pixels divided by density give dp. For example, 1080 by 1920 pixels at density 3 is 360
        // by 640 dp, a diagonal of about 734 dp, which is "small"; 800 by 1280 dp gives about 1509
        // dp and "large". Diagonals from 740 up to but not including 1100 are "medium".
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        float screenWidthDp = metrics.widthPixels / metrics.density;
        float screenHeightDp = metrics.heightPixels / metrics.density;
        float screenDiagonalDp = (float) Math.sqrt(screenWidthDp * screenWidthDp + screenHeightDp * screenHeightDp);
        String size;
        if (screenDiagonalDp < 740.0F) {
            size = "small";
        } else if (740.0F <= screenDiagonalDp && screenDiagonalDp < 1100.0F) {
            size = "medium";
        } else {
            size = "large";
        }
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
        mFirebaseAnalytics.setUserProperty(mContext.getString(R.string.user_properties_screen_size), size);
        Log.d("uspr", "upd screenSize: " + size + ", diagonal:" + screenDiagonalDp);
    }

    //********************** All user properties ********************//

    public static void updateAllUserProperties(Context mContext) {
        // Refreshes every user property
        updateTheme(mContext);
        updateMoreThanTwoDetectors(mContext);
        updateResizeWindow(mContext);
        updateColorsChanged(mContext);
        updateMaxNumBDActions(mContext);
        updateScreenSize(mContext);
    }
}
