/*
 * Shows the About screen: a toolbar with an up arrow, a version label and a preference fragment
 * inflated from the about_settings XML. onCreate applies the theme before super.onCreate and
 * setContentView so the window is built with it. It then wires up the toolbar and swaps the
 * fragment into its frame. The lifecycle overrides record start-up timing for Firebase Performance
 * before they call through to super.
 */
package apps.ipsofacto.swiftopen.Settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.CustomPreferenceFragment;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.google.firebase.perf.metrics.AppStartTrace;

public class AboutSettingsActivity extends AppCompatActivity {

    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("apps.ipsofacto.swiftopen.Settings.AboutSettingsActivity");
        ThemeUtils.onActivityCreateSetTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_settings_layout);

        mContext = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_changelog_activity);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ThemeUtils.updateActivityTitleForLocale(this);

        AboutSettings settingsFragment = new AboutSettings();
        getFragmentManager().beginTransaction().replace(R.id.changelog_activity_frame, settingsFragment).commit();

        // Theme value 1 gets the white54 text colour for the version label; other themes keep the
        // layout's colour.
        if(ThemeUtils.getTheme() == 1)
            ((TextView) findViewById(R.id.about_version_tv)).setTextColor(getResources().getColor(R.color.white54));

        ((TextView) findViewById(R.id.about_version_tv)).setText(getString(R.string.app_name_version,"0.9.3"));
    }


    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("apps.ipsofacto.swiftopen.Settings.AboutSettingsActivity");

        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("apps.ipsofacto.swiftopen.Settings.AboutSettingsActivity");

        super.onStart();
    }

    /**
     * Preference fragment for the About entries; its only action opens the privacy dialog.
     */
    public static class AboutSettings extends CustomPreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.about_settings);

            // The XML must define a preference keyed "privacy", or setting the listener below
            // throws.
            Preference privacyPreference = findPreference("privacy");
            privacyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsUtils.showPrivacyDialog(getActivity(), false);
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View result = super.onCreateView(inflater, container, savedInstanceState);
            float scale = getResources().getDisplayMetrics().density;

            if (result != null) {
                // Clears the padding on the fragment's list so the rows run edge to edge. When the
                // view or the list is absent, the view is returned unchanged.
                View lv = result.findViewById(android.R.id.list);

                if (lv != null && lv instanceof ListView) {
                    ((ListView) lv).setPadding(0, 0, 0, 0);
                }
            }

            return result;
        }
    }
}
