/*
 * Hosts an animations preference screen inside a themed toolbar activity. onCreate applies the
 * theme, adds a back arrow and swaps an AnimationSettings fragment into the frame. The fragment
 * loads its preferences from XML and fills their summaries. It enables the propagation preference
 * only while the grid opening animation converts to 3, and checks this again when created and when
 * that key changes. It listens for changes only between onResume and onPause. Each activity
 * lifecycle callback first records its time with AppStartTrace.
 */
package apps.ipsofacto.swiftopen.Settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.CustomPreferenceFragment;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.google.firebase.perf.metrics.AppStartTrace;

public class AnimationsSettingsActivity extends AppCompatActivity{

    Context mContext;
    AnimationSettings settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("apps.ipsofacto.swiftopen.Settings.AnimationsSettingsActivity");
        // The theme is set before super.onCreate so that the views inflated after it use that
        // theme.
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.colors_settings_layout);
        this.mContext = this;

        // Add the Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_colors_settings);
        setSupportActionBar(toolbar);

        // Display the back arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Update the Toolbar title to the current language
        ThemeUtils.updateActivityTitleForLocale(this);

        // Add the preference screen to the frame
        settingsFragment = new AnimationSettings();
        // replace, rather than add, swaps out any fragment the frame already holds, so only one
        // settings fragment is shown.
        getFragmentManager().beginTransaction()
                .replace(R.id.colors_settings_frame, settingsFragment)
                .commit();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("apps.ipsofacto.swiftopen.Settings.AnimationsSettingsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("apps.ipsofacto.swiftopen.Settings.AnimationsSettingsActivity");
        super.onStart();
    }

    /**
     * Static, so the framework can re-create the fragment by itself without an enclosing activity
     * instance.
     */
    public static class AnimationSettings extends CustomPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.animations_settings);

            // Init the summary preference view using the current value of the preference
            initSummary(getPreferenceScreen());

            // Control the enabled state of the Animation Propagation setting
            setEnableStatePropagation();
        }

        /**
         * Reads the stored grid animation string and falls back to the default resource string
         * when nothing is saved yet. SettingsUtils converts it to a number, and only 3 enables
         * propagation. For example, a converted value of 3 enables it and any other value greys it
         * out.
         */
        private void setEnableStatePropagation(){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // The animations_settings XML must declare this key, because p is used below without a
            // null check.
            Preference p = findPreference("open_grid_animation_propagation");

            int gridAnimation = SettingsUtils.convertLauncherAnimations(preferences.getString("open_grid_animation", getResources().getString(R.string.val_animation_grid_default)), getActivity());
            if(gridAnimation != 3){
                p.setEnabled(false);
            } else{
                p.setEnabled(true);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = super.onCreateView(inflater, container, savedInstanceState);

            float density = getResources().getDisplayMetrics().density;

            if (rootView != null) {
                // android.R.id.list is the fragment's preference list, and clearing its padding
                // lets the rows reach the screen edges.
                View lv = rootView.findViewById(android.R.id.list);
                if (lv != null && lv instanceof ListView) {
                    ((ListView) lv).setPadding(0, 0, 0, 0);
                }
            }

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Set up a listener whenever a key changes
            getPreferenceManager().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            // Unregistering here pairs with the registration in onResume, so no change callbacks
            // arrive while the fragment is paused.
            getPreferenceManager().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);

            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The setting Grid Opening Animation was changed
            if(key.equalsIgnoreCase("open_grid_animation")){
                setEnableStatePropagation();
            }
        }
    }
}
