/*
 * Shows the advanced settings screen and its preference fragment. The activity applies its theme
 * before super.onCreate, sets up a toolbar with an up arrow, places AdvancedSettings into its
 * frame and sends the Back key to the main settings screen. The fragment loads the
 * advanced_settings XML and links the permission rows to system settings screens through
 * SettingsUtils. It removes rows whose system screen needs a newer Android release, re-themes the
 * activity shortly after a language change, and opens a help dialog when some list rows are
 * long-pressed. The lifecycle overrides record timing for Firebase Performance.
 */
package apps.ipsofacto.swiftopen.Settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.SettingsActivityMain;
import apps.ipsofacto.swiftopen.utils.CustomPreferenceFragment;
import apps.ipsofacto.swiftopen.utils.HelpDialog;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AdvancedSettingsActivity extends AppCompatActivity {

    private final static int OVERLAY_PERMISSION_REQ_CODE = 0;
    private final static int AUTOROTATE_PERMISSION_REQ_CODE = 1;

    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window is created with it.
        AppStartTrace.setLauncherActivityOnCreateTime("apps.ipsofacto.swiftopen.Settings.AdvancedSettingsActivity");
        ThemeUtils.onActivityCreateSetTheme(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_settings_layout);

        mContext = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_advanced_settings);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ThemeUtils.updateActivityTitleForLocale(this);

        AdvancedSettings settingsFragment = new AdvancedSettings();

        getFragmentManager().beginTransaction().replace(R.id.advanced_settings_frame, settingsFragment).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back starts SettingsActivityMain with CLEAR_TOP and NEW_TASK, which clears any
        // activities above an existing instance of it. The key is still passed to super, so the
        // normal Back handling follows.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(mContext, SettingsActivityMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("apps.ipsofacto.swiftopen.Settings.AdvancedSettingsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("apps.ipsofacto.swiftopen.Settings.AdvancedSettingsActivity");
        super.onStart();
    }

    /**
     * Preference fragment for the advanced options; it also listens for long presses on its list
     * rows so it can show help.
     */
    public static class AdvancedSettings extends CustomPreferenceFragment implements AdapterView.OnItemLongClickListener{
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.advanced_settings);
            initSummary(getPreferenceScreen());

            // Each key looked up below must exist in advanced_settings, or setting its listener or
            // removing it throws.
            Preference goToAccessibilityPreference = findPreference("accessibility_settings");
            goToAccessibilityPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    SettingsUtils.takeToAccessibilitySettings(getActivity(), null);
                    return true;
                }
            });

            Preference goToUsagePreference = findPreference("usage_stats_settings");
            // The usage stats row is kept only on Lollipop (API 21) and later; on older releases
            // it is removed from advanced_permissions_category.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                goToUsagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // SettingsUtils receives an intent for this same activity with CLEAR_TOP,
                        // which reuses an existing instance instead of stacking a new one if it is
                        // started.
                        Intent intent = new Intent(getActivity(), AdvancedSettingsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        SettingsUtils.takeToAppsUsageSettings(getActivity(), intent);
                        return true;
                    }
                });
            } else {
                PreferenceCategory generalCategory = (PreferenceCategory) findPreference("advanced_permissions_category");
                generalCategory.removePreference(goToUsagePreference);
            }


            Preference goToDrawOverlayPreference = findPreference("draw_overlay_settings");
            // The overlay row needs Android M (API 23); below that it is removed, just as the
            // usage row is.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                goToDrawOverlayPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), AdvancedSettingsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        SettingsUtils.takeToOverlaySettings(getActivity(), intent);
                        return true;
                    }
                });
            } else {
                PreferenceCategory generalCategory = (PreferenceCategory) findPreference("advanced_permissions_category");
                generalCategory.removePreference(goToDrawOverlayPreference);
            }

            Preference goToWriteSettingsPreference = findPreference("write_settings");
            // The write-settings row follows the same M gate and is removed the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                goToWriteSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), AdvancedSettingsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        SettingsUtils.takeToModify(getActivity(), intent);
                        return true;
                    }
                });
            } else {
                PreferenceCategory generalCategory = (PreferenceCategory) findPreference("advanced_permissions_category");
                generalCategory.removePreference(goToWriteSettingsPreference);
            }

            Preference languagePreference = findPreference("language_preference");
            languagePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // The theme refresh waits 150 ms on a one-thread executor, so it runs after
                    // this listener has returned true, which is when the preference saves the new
                    // value. shutdown() still lets the scheduled task run.
                    ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
                    scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            ThemeUtils.updateActivityTheme(getActivity());
                        }
                    }, 150L, TimeUnit.MILLISECONDS);
                    scheduler.shutdown();

                    // Returning true accepts the change, so the preference saves it.
                    return true;
                }
            });
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View result = super.onCreateView(inflater, container, savedInstanceState);
            float scale = getResources().getDisplayMetrics().density;

            if (result != null) {
                View lv = result.findViewById(android.R.id.list);

                // The fragment registers itself as the long-click listener and removes the list
                // padding; if the list is missing, neither happens.
                if (lv != null && lv instanceof ListView) {
                    ((ListView) lv).setOnItemLongClickListener(this);
                    ((ListView) lv).setPadding(0, 0, 0, 0);
                }
            }

            return result;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

            // Positions are list row indexes, so they follow the order of entries in
            // advanced_settings. Rows 6 and 7 share the bottom-bar help, and rows 0, 5, 8 and any
            // position past 10 show nothing.
            switch (position)
            {
                case 1:
                    // Constructing a HelpDialog is the only call made in each case; the local
                    // variable is not used afterwards.
                    HelpDialog helpDialog = new HelpDialog(getActivity(),R.string.help_advanced_boot);
                    break;
                case 2:
                    HelpDialog helpDialog2 = new HelpDialog(getActivity(),R.string.help_advanced_hide_icon);
                    break;
                case 3:
                    HelpDialog helpDialog3 = new HelpDialog(getActivity(),R.string.help_advanced_backup);
                    break;
                case 4:
                    HelpDialog helpDialog4 = new HelpDialog(getActivity(),R.string.help_advanced_usage);
                    break;
                case 6:
                case 7:
                    HelpDialog helpDialog6 = new HelpDialog(getActivity(),R.string.help_advanced_bottom_bar);
                    break;
                case 9:
                    HelpDialog helpDialog9 = new HelpDialog(getActivity(),R.string.help_advanced_sensitivity);
                    break;
                case 10:
                    HelpDialog helpDialog10 = new HelpDialog(getActivity(),R.string.help_advanced_drag);
                    break;
                default:
                    break;
            }

            // Returning true consumes every long press, including those on positions with no help,
            // so no normal click follows it.
            return true;
        }
    }
}
