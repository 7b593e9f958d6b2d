/*
 * Relays preference edits from a settings screen to the floating launcher service. When a
 * preference changes, the listener first asks the owning fragment to refresh that preference's
 * summary. It then checks the key against a fixed set of recognised keys. For a recognised key, it
 * packs the key and the new value into a Bundle and sends it to FloatingLauncherAndDetector, but
 * only while that service's static isRunning flag is set.
 */
package apps.ipsofacto.swiftopen.utils;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;

import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import wei.mark.standout.StandOutWindow;

public class CustomOnPreferenceChangeListener implements Preference.OnPreferenceChangeListener {

    /**
     * Context used as the sender when forwarding data to the floating service.
     */
    Context mContext;
    /**
     * Fragment whose summary display is refreshed on every change, before any key filtering.
     */
    CustomPreferenceFragment customPreferenceFragment;

    public CustomOnPreferenceChangeListener(Context ctx, CustomPreferenceFragment customPrefFrag){

        customPreferenceFragment = customPrefFrag;
        mContext = ctx;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Runs for every preference, including ones whose keys are not forwarded below.
        customPreferenceFragment.updatePrefSummaryWithValue(preference, newValue);
        Log.d("setfa", "On preference change");
        Log.d("drfa", "onPrefChange!!");
        // Stays null for any key not matched below, and a null key skips the Bundle and the send
        // entirely.
        String key = null;

        // Each branch sets key to the same string it matched, so "dark_theme" forwards as
        // "dark_theme", while an unlisted key such as "foo" leaves key null.
        if(preference.getKey().equals("borderDetectorAppearance")){
            key = "borderDetectorAppearance";
        }
        else if(preference.getKey().equals("haptic_feedback")){
            key = "haptic_feedback";
        }
        else if(preference.getKey().equals("detector_landscape")){
            key = "detector_landscape";
        }
        else if(preference.getKey().equals("tabletModePrefScreen")){
            key = "tabletModePrefScreen";
        }
        else if(preference.getKey().equals("actionbar_tablet_mode_checkbox_preference")){
            key = "actionbar_tablet_mode_checkbox_preference";
        }
        else if(preference.getKey().equals("dark_theme")){
            key = "dark_theme";
        }
        else if(preference.getKey().equals("no_labels")) {
            key = "no_labels";
        }
        else if(preference.getKey().equals("launcher_transparency")){
            key = "launcher_transparency";
        }
        else if(preference.getKey().equals("animation")) {
            key = "animation";
        }
        else if(preference.getKey().equals("bd_color")) {
            key = "bd_color";
        }
        else if(preference.getKey().equals("cell_highlight_color")) {
            key = "cell_highlight_color";
        }
        else if(preference.getKey().equals("launcher_background")) {
            key = "launcher_background";
        }
        else if(preference.getKey().equals("top_bar_background")) {
            key = "top_bar_background";
        }
        else if(preference.getKey().equals("hide_notification_icon")) {
            key = "hide_notification_icon";
        }
        else if(preference.getKey().equals("emptyP")) {
            key = "emptyP";
        }
        else if(preference.getKey().equals("emptyL")) {
            key = "emptyL";
        }
        else if(preference.getKey().equals("borderDetectorWidth")) {
            key = "borderDetectorWidth";
        }
        else if(preference.getKey().equals("borderDetectorDragTh")) {
            Log.d("drfa", "custPrefChngList drag th change");
            key = "borderDetectorDragTh";
        }
        // The launcher's onSettingsUpdate reads these keys under their own names as well.
        else if(preference.getKey().equals("folder_icon_background")
                || preference.getKey().equals("folder_icon_background_color")
                || preference.getKey().equals("show_launcher_animation")
                || preference.getKey().equals("hide_launcher_animation")
                || preference.getKey().equals("open_grid_animation")
                || preference.getKey().equals("show_launcher_duration_animation")
                || preference.getKey().equals("hide_launcher_animation_duration")
                || preference.getKey().equals("open_grid_animation_duration")
                || preference.getKey().equals("open_grid_animation_propagation")) {
            // Copies the matched key directly, which gives the same result as the single-key
            // branches above.
            key = preference.getKey();
        }




        if(key != null) {
            // Holds the key plus exactly one value entry, under a name that depends on the value's
            // runtime type.
            Bundle data = new Bundle();

            data.putString("key", key);

            // An Integer goes under "intVal" and a Boolean under "boolVal". Every other value is
            // cast to String and stored under "stringVal", and a null newValue is stored there as
            // a null string.
            if(newValue instanceof Integer){
                data.putInt("intVal", (Integer) newValue);
            }
            else if(newValue instanceof Boolean){
                data.putBoolean("boolVal", (Boolean) newValue);
            }
            else{
                data.putString("stringVal", (String) newValue);
            }

            // Forward the changed value to the floating service when it is running
            if (FloatingLauncherAndDetector.isRunning) {

                // Uses request code 1, with DISREGARD_ID as both source and target window id.
                FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class,
                        StandOutWindow.DISREGARD_ID, 1,
                        data, null, StandOutWindow.DISREGARD_ID);
            }
        }

        // Always returns true, so every change is accepted and persisted whether or not it was
        // forwarded.
        return true;
    }

}
