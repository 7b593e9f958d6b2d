/*
 * Hosts the general border-detector settings screen: the activity applies the theme, sets up the
 * toolbar and places GeneralBorderDetectorSettingsFragment in detector_frame. The fragment loads
 * the stored detectors from BorderDetectorsDBAccess and builds one BorderDetectorPreference per
 * detector under a portrait or a landscape category. It keeps per-orientation counts of enabled
 * detectors in step with switch clicks. Row clicks and the two add entries open
 * BorderDetectorConfigActivity, either to edit an existing detector or to create a new one. Enable
 * toggles are written straight to the database, after which user data is refreshed on a background
 * thread.
 */
package apps.ipsofacto.swiftopen.Settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.Models.BorderDetectorData;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.UserData.UserDataUtils;
import apps.ipsofacto.swiftopen.utils.CustomPreferenceFragment;
import apps.ipsofacto.swiftopen.utils.CustomOnPreferenceChangeListener;
import apps.ipsofacto.swiftopen.utils.HelpDialog;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.jenzz.materialpreference.PreferenceCategory;

public class BorderDetectorGeneralActivity extends AppCompatActivity {
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each lifecycle hook reports its timing to the Firebase Performance app-start trace under
        // this activity's class name before calling through to the framework.
        AppStartTrace.setLauncherActivityOnCreateTime("apps.ipsofacto.swiftopen.Settings.BorderDetectorGeneralActivity");
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout picks it up.
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.detector_general_layout);
        mContext = this;
        // Set up the action bar.
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_detector);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ThemeUtils.updateActivityTitleForLocale(this);

        GeneralBorderDetectorSettingsFragment settingsFragment = new GeneralBorderDetectorSettingsFragment();
        getFragmentManager().beginTransaction().replace(R.id.detector_frame, settingsFragment).commit();
    }


    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("apps.ipsofacto.swiftopen.Settings.BorderDetectorGeneralActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("apps.ipsofacto.swiftopen.Settings.BorderDetectorGeneralActivity");
        super.onStart();
    }

    public static class GeneralBorderDetectorSettingsFragment extends CustomPreferenceFragment implements Preference.OnPreferenceClickListener, AdapterView.OnItemLongClickListener {
        /**
         * Running counts of enabled detectors per orientation; their sum decides when the last
         * enabled switch is locked or unlocked.
         */
        protected int numEnabledP;
        protected int numEnabledL;
        /**
         * Holds the detector records as returned by getBorderDetectors. The lookups by detector id
         * in the click handlers, and the bdPreferences lookups by keyAt, only line up if these
         * keys are the detector ids.
         */
        SparseArray<BorderDetectorData> detectorDatas;
        /**
         * Total detectors per orientation, used to disable the matching add entry once an
         * orientation holds 10.
         */
        protected int numDetectorsP = 0;
        protected int numDetectorsL = 0;
        /**
         * The preference built for each detector, stored under its detector id so that the lock
         * and unlock passes can reach its switch.
         */
        SparseArray<BorderDetectorPreference> bdPreferences;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.general_border_detector_settings);
            // Per side and per orientation counters that number repeated names. The first portrait
            // detector on the left gets the plain left string, the second gets that string plus "
            // 1", and the third gets " 2". Landscape detectors are counted separately.
            int namePLeft = 0;
            int namePTop = 0;
            int namePRight = 0;
            int namePBottom = 0;
            int nameLLeft = 0;
            int nameLTop = 0;
            int nameLRight = 0;
            int nameLBottom = 0;
            PreferenceCategory detPrefPortrait = (PreferenceCategory) findPreference("detector_general_category_portrait");
            PreferenceCategory detPrefLandscape = (PreferenceCategory) findPreference("detector_general_category_landscape");
            BorderDetectorsDBAccess borderDetectorsDBAccess = new BorderDetectorsDBAccess(getActivity());
            detectorDatas = borderDetectorsDBAccess.getBorderDetectors(getActivity());

            bdPreferences = new SparseArray<>();
            // A single pass over the detectors counts the enabled ones, builds each preference,
            // names it and files it under its orientation category.
            for (int i = 0; i < detectorDatas.size(); i++) {
                boolean isP = detectorDatas.get(detectorDatas.keyAt(i)).isPortrait();
                boolean isEn = detectorDatas.get(detectorDatas.keyAt(i)).isEnabled();
                int id=detectorDatas.get(detectorDatas.keyAt(i)).getId();

                if (isP && isEn) {
                    numEnabledP++;
                } else if (!isP && isEn) {
                    numEnabledL++;
                }

                // The anonymous subclass supplies the two click handlers. Inside it, mContext
                // resolves to the preference's own context field, not the activity's.
                final BorderDetectorPreference pref = new BorderDetectorPreference(getActivity(), isEn, id) {
                    @Override
                    public void onPreferenceClick(int id) {

                        Intent i = new Intent(getActivity(), BorderDetectorConfigActivity.class);
                        i.putExtra("is_create_bd", false);
                        // The id is the one the preference was constructed with, so this lookup
                        // depends on detectorDatas being keyed by detector id.
                        final BorderDetectorData bdata = detectorDatas.get(id);
                        i.putExtra("orientation", bdata.isPortrait());
                        i.putExtra("id", bdata.getId());
                        startActivity(i);

                    }

                    @Override
                    public void onEnableClick(int id) {
                        // The preference has already flipped its own isEnabled before calling
                        // here, and negating the stored value keeps the record in step with it.
                        // For example, enabling a disabled portrait detector while P=1 and L=0
                        // makes P=2.
                        boolean isEn = detectorDatas.get(id).isEnabled();
                        isEn = !isEn;
                        boolean isP = detectorDatas.get(id).isPortrait();
                        if (isEn) {
                            if (isP) {
                                numEnabledP = numEnabledP + 1;
                            } else {
                                numEnabledL = numEnabledL + 1;
                            }
                        } else {
                            if (isP) {
                                numEnabledP = numEnabledP - 1;
                            } else {
                                numEnabledL = numEnabledL - 1;
                            }
                        }
                        Log.d("enfa", "numP:" + numEnabledP + " numL" + numEnabledL + " isEn:" + isEn + " isP:" + isP);


                        // Memory and the database are both updated before the passes below read
                        // isEnabled.
                        detectorDatas.get(id).setEnabled(isEn);
                        new BorderDetectorsDBAccess(mContext).updateBorderDetectorEnabled(isEn, id);

                        // Only one enabled detector left: it cannot be disabled, so its switch is locked
                        if (isEn == true && numEnabledP + numEnabledL == 2) {
                            // Reached when an enable brings the total to two, which means a single
                            // enabled detector may have had its switch locked; every enabled
                            // detector's switch is re-enabled.
                            for (int i = 0; i < detectorDatas.size(); i++) {

                                if (detectorDatas.get(detectorDatas.keyAt(i)).isEnabled()) {
                                    bdPreferences.get(detectorDatas.keyAt(i)).showButtons();
                                }

                            }

                        } else if (isEn == false && numEnabledP + numEnabledL == 1) {
                            // Reached when a disable leaves exactly one enabled detector; its
                            // switch is disabled so that the last detector cannot be turned off.
                            for (int i = 0; i < detectorDatas.size(); i++) {

                                if (detectorDatas.get(detectorDatas.keyAt(i)).isEnabled()) {
                                    bdPreferences.get(detectorDatas.keyAt(i)).hideButtons();
                                }

                            }

                        }

                        // The user-data refresh runs off the main thread, after the database write
                        // above, and uses the application context.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                UserDataUtils.updateMoreThanTwoDetectors(mContext.getApplicationContext());
                                UserDataUtils.updateMaxNumBDActions(mContext.getApplicationContext());
                            }
                        }).start();
                    }
                };
                bdPreferences.put(id, pref);

                // Side 0 takes the left string, 1 the top string and 2 the right string; any other
                // value falls through to bottom.
                String prefName = "";
                if (detectorDatas.get(detectorDatas.keyAt(i)).getSide() == 0) {
                    prefName = getResources().getString(R.string.wizard_bd_folders_position_left);
                    if (isP && namePLeft > 0) {
                        prefName = prefName + " " + namePLeft;
                    } else if (!isP && nameLLeft > 0) {
                        prefName = prefName + " " + nameLLeft;
                    }
                    if (isP) {
                        namePLeft++;
                    } else {
                        nameLLeft++;
                    }

                } else if (detectorDatas.get(detectorDatas.keyAt(i)).getSide() == 1) {
                    prefName = getResources().getString(R.string.wizard_bd_folders_position_top);
                    if (isP && namePTop > 0) {
                        prefName = prefName + " " + namePTop;
                    } else if (!isP && nameLTop > 0) {
                        prefName = prefName + " " + nameLTop;
                    }
                    if (isP) {
                        namePTop++;
                    } else {
                        nameLTop++;
                    }
                } else if (detectorDatas.get(detectorDatas.keyAt(i)).getSide() == 2) {
                    prefName = getResources().getString(R.string.wizard_bd_folders_position_right);
                    if (isP && namePRight > 0) {
                        prefName = prefName + " " + namePRight;
                    } else if (!isP && nameLRight > 0) {
                        prefName = prefName + " " + nameLRight;
                    }
                    if (isP) {
                        namePRight++;
                    } else {
                        nameLRight++;
                    }
                } else { // bottom
                    prefName = getResources().getString(R.string.wizard_bd_folders_position_bottom);
                    if (isP && namePBottom > 0) {
                        prefName = prefName + " " + namePBottom;
                    } else if (!isP && nameLBottom > 0) {
                        prefName = prefName + " " + nameLBottom;
                    }
                    if (isP) {
                        namePBottom++;
                    } else {
                        nameLBottom++;
                    }

                }

                pref.setTitle(prefName);

                // The key is the loop index, not the detector id; clicks reach the handlers by id
                // through the preference itself.
                pref.setKey(i + "");

                if (isP) {
                    detPrefPortrait.addPreference(pref);
                    numDetectorsP++;
                } else {
                    detPrefLandscape.addPreference(pref);
                    numDetectorsL++;
                }
            }

            Preference addPPref = (Preference) findPreference("add_bd_portrait");
            // The order is taken from the category's preference count after all detectors have
            // been added to it.
            addPPref.setOrder(detPrefPortrait.getPreferenceCount());
            addPPref.setOnPreferenceClickListener(this);

            Preference addLPref = (Preference) findPreference("add_bd_landscape");
            addLPref.setOrder(detPrefLandscape.getPreferenceCount());
            addLPref.setOnPreferenceClickListener(this);

            Preference ldzone = findPreference("borderDetectorDragTh");
            ldzone.setOnPreferenceChangeListener(new CustomOnPreferenceChangeListener(getActivity(), this));

            // Once an orientation has 10 detectors, its add entry is disabled.
            if (numDetectorsP == 10) {
                addPPref.setEnabled(false);
            }
            if (numDetectorsL == 10) {
                addLPref.setEnabled(false);
            }

            // If only one detector is enabled at load, its preference is marked not visible before
            // it is bound, so addButtons builds its switch already disabled.
            if (numEnabledP + numEnabledL == 1) {
                for (int i = 0; i < detectorDatas.size(); i++) {

                    if (detectorDatas.get(detectorDatas.keyAt(i)).isEnabled()) {
                        bdPreferences.get(detectorDatas.keyAt(i)).setVisible(false);
                    }
                }
           }

        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            Log.d("gfd", "on pref click");
            Intent i = new Intent(getActivity(), BorderDetectorConfigActivity.class);

            if (preference.getKey().equals("add_bd_portrait")) {
                i.putExtra("is_create_bd", true);
                i.putExtra("orientation", true);

            } else if (preference.getKey().equals("add_bd_landscape")) {
                i.putExtra("is_create_bd", true);
                i.putExtra("orientation", false);
            }

            startActivity(i);
            return false;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View v = super.onCreateView(inflater, container, savedInstanceState);
            float scale = getResources().getDisplayMetrics().density;
            if (v != null) {
                // The preference list receives this fragment's long-click handler and loses its
                // default padding.
                View lv = v.findViewById(android.R.id.list);
                if (lv != null && lv instanceof ListView) {
                    ListView listView = (ListView) lv;
                    listView.setOnItemLongClickListener(this);

                    lv.setPadding(0, 0, 0, 0);
                }
            }
            return v;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press on list positions 0 to 2 opens the matching help dialog. Any other
            // position shows nothing, but the press is still consumed by returning true.
            switch (position) {
                case 0:
                    new HelpDialog(getActivity(), R.string.help_detector_appearance);
                    break;

                case 1:
                    new HelpDialog(getActivity(), R.string.help_detector_haptic);
                    break;
                case 2:
                    new HelpDialog(getActivity(), R.string.help_detector_landscape);
                    break;
            }

            return true;
        }

    }
}
