/*
 * Keeps preference summaries in step with their current values. initSummary walks a preference
 * tree depth first; for each leaf it writes the summary once and attaches a
 * CustomOnPreferenceChangeListener bound to the activity and this fragment. updatePrefSummary
 * reads the stored value by preference type. updatePrefSummaryWithValue turns a value into display
 * text, using list entry labels, named duration labels or a plain number.
 */
package apps.ipsofacto.swiftopen.utils;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import apps.ipsofacto.swiftopen.CustomViews.CustomListSliderPreference;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.SeekBarPreference;
import apps.ipsofacto.swiftopen.utils.CustomOnPreferenceChangeListener;

public class CustomPreferenceFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void initSummary(Preference preference) {

		// Groups get no summary or listener of their own; only their leaves, at any depth, are
		// handled.
		if (preference instanceof PreferenceGroup) {
			PreferenceGroup pGroup = (PreferenceGroup) preference;
			for (int i = 0; i < pGroup.getPreferenceCount(); i++) {
				initSummary(pGroup.getPreference(i));
			}
		} else {
			updatePrefSummary(preference);
			preference.setOnPreferenceChangeListener(new CustomOnPreferenceChangeListener(getActivity(), this));
		}

	}

	protected void updatePrefSummary(Preference preference) {
		// For any other type, including SeekBarPreference, value stays null; the SeekBarPreference
		// branch below reads progress instead, so it never uses that null.
		Object value = null;
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			// The "" + prefix turns a null value into the text "null" rather than null.
			value = "" + listPreference.getValue();
		} else if (preference instanceof CustomListSliderPreference) {
			CustomListSliderPreference listPreference = (CustomListSliderPreference) preference;
			value = listPreference.getMValue();
		}
		updatePrefSummaryWithValue(preference, value);
	}

	/**
	 * A null value reaches toString in the list and slider branches and throws
	 * NullPointerException; preferences outside the three handled types are left unchanged.
	 */
	public void updatePrefSummaryWithValue(Preference preference, Object value) {
		if (preference instanceof ListPreference) {

			String newValue = "" + value.toString();
			ListPreference listPref = (ListPreference) preference;
			// Maps the stored value to its human label; when the value is not among the entry
			// values (index -1) or there are no entries, the raw value is shown.
			int index = listPref.findIndexOfValue(newValue);
			if (index >= 0 && listPref.getEntries() != null) {
				newValue = "" + listPref.getEntries()[index];
			}

			switch(preference.getKey()) {
				case "borderDetectorWidth":

					preference.setSummary(
							getString(R.string.advanced_settings_bd_width_summary)
									+ ": " + newValue);

					break;
				default:
					preference.setSummary(newValue);
			}

		} else if (preference instanceof CustomListSliderPreference) {

			// The fallback text is the number with an ms suffix, e.g. 450 becomes 450ms, and it is
			// kept when no named duration matches.
			String newValue = value.toString() + "ms";

			switch(preference.getKey()) {
				case "open_grid_animation_duration":
				case "hide_launcher_animation_duration":
				case "show_launcher_duration_animation":

					// The cast unboxes value, so it must be an Integer here and the comparison is
					// numeric against the integer resources.
					if (((Integer) value) == getResources().getInteger(R.integer.duration_short)) { newValue =  getResources().getString(R.string.appearance_animations_dialog_duration_short); }
					else if (((Integer) value) == getResources().getInteger(R.integer.duration_medium)) { newValue =  getResources().getString(R.string.appearance_animations_dialog_duration_medium); }
					else if (((Integer) value) == getResources().getInteger(R.integer.duration_long)) { newValue =  getResources().getString(R.string.appearance_animations_dialog_duration_long); }

					preference.setSummary(newValue);

					break;

				case "open_grid_animation_propagation":

					// Propagation uses its own integer resources but shares the short, medium and
					// long labels with the durations.
					if (((Integer) value) == getResources().getInteger(R.integer.duration_propagation_short)) { newValue =  getResources().getString(R.string.appearance_animations_dialog_duration_short); }
					else if (((Integer) value) == getResources().getInteger(R.integer.duration_propagation_medium)) { newValue =  getResources().getString(R.string.appearance_animations_dialog_duration_medium); }
					else if (((Integer) value) == getResources().getInteger(R.integer.duration_propagation_long)) { newValue =  getResources().getString(R.string.appearance_animations_dialog_duration_long); }

					preference.setSummary(newValue);

					break;

				default:

					preference.setSummary(newValue);

			}

		} else if (preference instanceof SeekBarPreference) {
			SeekBarPreference seekBarPref = (SeekBarPreference) preference;

			preference.setSummary("" + seekBarPref.getProgress());
		}
	}
}
