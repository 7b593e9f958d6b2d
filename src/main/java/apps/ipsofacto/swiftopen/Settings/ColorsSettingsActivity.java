package apps.ipsofacto.swiftopen.Settings;

import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.Models.BorderDetectorData;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.CustomPreferenceFragment;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

/**
 * The colours screen: one ColorPickerPreference per colour setting, under a toolbar with a back
 * arrow. ColorPickerDialog reports the picked colour here, through onColorChanged.
 */
public class ColorsSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate and setContentView, or the inflated views miss the theme.
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.colors_settings_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_colors_settings);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ThemeUtils.updateActivityTitleForLocale(this);

        getFragmentManager().beginTransaction()
                .replace(R.id.colors_settings_frame, new ColorsSettings())
                .commit();
    }

    /**
     * Called by ColorPickerDialog when the user confirms a colour. The preference stores it,
     * redraws its swatch and tells its change listener, which passes the keys it knows on to the
     * running launcher.
     *
     * @param key the key of the preference the dialog was opened from
     */
    public void onColorChanged(String key, int color) {
        // Looked up each time rather than kept: after a rotation the dialog reports to the new
        // activity, whose fragment is a new one.
        ColorsSettings settings = (ColorsSettings) getFragmentManager().findFragmentById(R.id.colors_settings_frame);
        if (settings == null) {
            return;
        }
        Preference preference = settings.findPreference(key);
        if (preference instanceof ColorPickerPreference) {
            ((ColorPickerPreference) preference).onColorChanged(color);
        }
    }

    public static class ColorsSettings extends CustomPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.colors_settings);
            // One row per detector, keyed "bd_color" plus its id, the detector ColorPickerDialog
            // colours. Titles follow the detector list: the side, numbered from the second
            // detector on that side in the same orientation.
            int[] sideNames = {R.string.wizard_bd_folders_position_left, R.string.wizard_bd_folders_position_top,
                    R.string.wizard_bd_folders_position_right, R.string.wizard_bd_folders_position_bottom};
            int[] named = new int[8];
            SparseArray<BorderDetectorData> detectors = new BorderDetectorsDBAccess(getActivity()).getBorderDetectors(getActivity());
            for (int i = 0; i < detectors.size(); i++) {
                BorderDetectorData detector = detectors.valueAt(i);
                ColorPickerPreference pref = new ColorPickerPreference(getActivity(), detector.getId(), detector.getColor());
                pref.setKey("bd_color" + detector.getId());
                int side = Math.min(detector.getSide(), 3);
                int count = named[side + (detector.isPortrait() ? 0 : 4)]++;
                pref.setTitle(getString(R.string.colors_settings_bd_color_title,
                        getString(sideNames[side]) + (count > 0 ? " " + count : "")));
                pref.setSummary(detector.isPortrait() ? R.string.pref_category_portrait : R.string.pref_category_landscape);
                pref.setOrder(i - detectors.size());
                getPreferenceScreen().addPreference(pref);
            }
            // Also sets the change listener that forwards each colour to the launcher.
            initSummary(getPreferenceScreen());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = super.onCreateView(inflater, container, savedInstanceState);
            if (rootView != null) {
                // Without the list's default padding the rows reach the edges of the frame, as
                // on the other settings screens.
                View lv = rootView.findViewById(android.R.id.list);
                if (lv instanceof ListView) {
                    lv.setPadding(0, 0, 0, 0);
                }
            }
            return rootView;
        }
    }
}
