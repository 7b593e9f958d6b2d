/*
 * Hosts the app's main settings screen. It lists the settings sections, reconciles the floating
 * launcher service with the stored on/off preference, and walks the user through missing
 * permissions. onCreate builds the list and the launcher switch, then starts a worker thread. That
 * thread seeds first-run defaults, handles install or update events, and decides whether the
 * service must be started or stopped, posting UI work back through mHandler. Each onResume
 * re-checks the overlay and other permissions and fetches remote config. Permission requests run
 * as a chain of stages: each system-settings dialog relaunches this activity with a "stage" extra,
 * so the next onResume continues where the chain stopped.
 */
package apps.ipsofacto.swiftopen;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.ipsofacto.swiftopen.Database.DatabaseHelper;
import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.Floating.SettingsFloatingWindow;
import apps.ipsofacto.swiftopen.Settings.AboutSettingsActivity;
import apps.ipsofacto.swiftopen.Settings.AdvancedSettingsActivity;
import apps.ipsofacto.swiftopen.Settings.AppearanceSettingsActivity;
import apps.ipsofacto.swiftopen.Settings.BorderDetectorGeneralActivity;
import apps.ipsofacto.swiftopen.Settings.GridsConfigTabsActivity;
import apps.ipsofacto.swiftopen.Settings.SuggestionsViewManager;
import apps.ipsofacto.swiftopen.UserData.SuggestionsManager;
import apps.ipsofacto.swiftopen.UserData.UserDataUtils;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.CustomExceptionHandler;
import apps.ipsofacto.swiftopen.utils.HelpDialog;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import wei.mark.standout.StandOutWindow;

/**
 * Implements Preference.OnPreferenceChangeListener only through the stub below. All real
 * interaction goes through the list, the switch and the permissions bar.
 */
public class SettingsActivityMain extends AppCompatActivity
        implements Preference.OnPreferenceChangeListener {

    /**
     * Request code passed to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private static final int UPDATE_PERMISSIONS = 1;
    /**
     * The stage constants are ordered 0 < 1 < 2 < 3, and requestNeededPermissions compares them
     * with <=. A stage value means "everything up to this step has already been offered", so a
     * larger stage skips the earlier dialogs.
     */
    private static final int STAGE_NONE_ASKED = 0; // we start with zero to distinguish
    //from an absent extra of the activity
    private static final int STAGE_USAGE_ASKED = 1;
    private static final int STAGE_AUTOROTATE_ASKED = 2;
    private static final int STAGE_ACCESSIBILITY_ASKED = 3;

    HashMap<Integer, String> map;
    @SuppressWarnings("deprecation")
    SharedPreferences settings;
    /**
     * Created on the main thread in onCreate, so every Runnable posted to it runs on the UI
     * thread, including those posted from the worker threads.
     */
    Handler mHandler;
    // Set when Settings runs for the first time after an installation or an update.
    boolean updateOrInstall = false;
    /**
     * Shared by several methods: the overlay check hides or shows it, and the other permission
     * checks set its text, background and click action.
     */
    RelativeLayout permissionsBar;
    SettingsAdapter adapter;
    /**
     * Receives suggestions such as the accessibility hint and the newer-version notice. It is
     * called from worker threads as well as the UI thread.
     */
    SuggestionsManager mSuggestionsManager;
    ListView listOfSettings;
    SettingsFloatingWindow settingsFW;
    Context mContext;
    /**
     * Enabled only while the overlay permission is granted on Android M and above. Its listener
     * starts or stops the floating launcher.
     */
    SwitchCompat launcherEnabledSwitch;
    /**
     * Request code compared in onActivityResult to re-enable the launcher switch after returning
     * from the overlay permission screen.
     */
    public static final int OVERLAY_PERMISSION_REQ_CODE = 0;


    // deals with the initial run of the activity (or after orientation change), initializing various
    // elements and choosing actions based on the previous-saved state
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records the onCreate moment for Firebase Performance's app-start trace. onResume and
        // onStart make the matching calls.
        AppStartTrace.setLauncherActivityOnCreateTime("apps.ipsofacto.swiftopen.SettingsActivityMain");
        // The theme has to be applied before super.onCreate and setContentView, or the inflated
        // views would keep the default theme.
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.settings_activity);

        // Default shared preferences, read by initAllSettings for the "firstTimeRan" flag and the
        // first-run defaults.
        settings = PreferenceManager.getDefaultSharedPreferences(mContext);


        mHandler = new Handler();
        listOfSettings = (ListView) findViewById(R.id.list_of_settings);
        listOfSettings.setDivider(null);

        // The suggestions header is inflated without a parent. It is handed both to the
        // suggestions view manager and to the adapter, while the list itself goes to the
        // suggestions manager.
        LinearLayout header = (LinearLayout) getLayoutInflater().inflate(R.layout.suggestions_layout, null);
        SuggestionsViewManager suggestionsViewManager = new SuggestionsViewManager(header,
                mContext);
        mSuggestionsManager = new SuggestionsManager(suggestionsViewManager, mContext,
                listOfSettings);


        Toolbar toolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_launcher_32dp);
        ThemeUtils.updateActivityTitleForLocale(this);

        GridsDBAccess dba = new GridsDBAccess(mContext);
        // Reads one cell from the grids database at startup; only its type is logged.
        CellData celldata = dba.getCellData(-1, 1, 0);
        Log.d("asfa", "celldata type:" + celldata.getType());


        launcherEnabledSwitch = (SwitchCompat) findViewById(R.id.enabled_switch_main);
        Log.d("isru", "main setting, isrunning:" + FloatingLauncherAndDetector.isRunning);

        // the button in the bar displyed in unusual state :
        // e.g. absent draw other aps permission
        permissionsBar = (RelativeLayout) findViewById(R.id.missing_permissions_bar);

        // Install the custom exception handler only once
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            // Wraps the default handler once per process. Later activity recreations find a
            // CustomExceptionHandler already installed and skip this step.
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(
                    getResources().getString(R.string.contact_email),
                    getApplicationContext()));
        }

        // The service is only started or stopped when its running flag disagrees with the new
        // switch state. That makes the programmatic setChecked at the end of startup a no-op once
        // the service already matches.
        launcherEnabledSwitch.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 final boolean isChecked) {
                        // Delays the action by the switch_animation_duration resource, so the
                        // start or stop happens after the toggle animation.
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Stores the desired state with Prefs.setShouldBeOn before sending
                                // the command. The startup reconciliation reads that preference to
                                // decide whether to restart or close the service.
                                if (isChecked) {


                                    // Command 3 is the same one the startup thread sends to start
                                    // the service; command 5 below is the one it sends to close
                                    // it.
                                    if (!FloatingLauncherAndDetector.isRunning) {
                                        Prefs.setShouldBeOn(mContext, true);
                                        // start the launcher
                                        FloatingLauncherAndDetector.sendData(mContext,
                                                FloatingLauncherAndDetector.class,
                                                StandOutWindow.DISREGARD_ID,
                                                3,
                                                null,
                                                null,
                                                StandOutWindow.DISREGARD_ID);
                                    }
                                } else {
                                    if (FloatingLauncherAndDetector.isRunning) {

                                        Prefs.setShouldBeOn(mContext, false);
                                        // close the launcher
                                        FloatingLauncherAndDetector.sendData(mContext,
                                                FloatingLauncherAndDetector.class,
                                                StandOutWindow.DISREGARD_ID,
                                                5,
                                                null,
                                                null,
                                                StandOutWindow.DISREGARD_ID);
                                    }
                                }
                            }
                        }, getResources().getInteger(R.integer.switch_animation_duration)
                        );
                    }

                });

        // Keeps preference I/O, package lookups and service commands off the UI thread. Anything
        // that touches views is posted back through mHandler.
        Thread t = new Thread() {
            @Override
            public void run() {
                // Runs synchronously on this thread, so the first-run defaults are written before
                // the later reads of Prefs in this method.
                initAllSettings();
                Prefs.incrementTimesOpenedSettings(mContext);

                // we store the values of the screen dimension
                SettingsUtils.initScreenDimens(mContext);
                // At most one of the two first-run aids is shown. The long-click help dialog
                // appears only once the showcase has already been completed; otherwise the
                // showcase runs.
                if (Prefs.isShowSettingsLongclick(mContext) &&
                        !Prefs.isShowSettingsShowcase(mContext)) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            View mLayout = getLayoutInflater().inflate(R.layout.do_not_show_dialog,
                                    null);
                            final CheckBox doNotShowAgainCB = (CheckBox) mLayout.findViewById(
                                    R.id.do_not_show_checkbox);
                            TextView contentTV = (TextView) mLayout.findViewById(R.id.content_tv);
                            contentTV.setText(R.string.first_longclick_for_help);
                            // The "do not show again" box starts checked, so one tap on the
                            // positive button turns the long-click hint off for good unless the
                            // user unticks it.
                            doNotShowAgainCB.setChecked(true);
                            new MaterialDialog.Builder(mContext)
                                    .title(R.string.help_dialog_title)
                                    .positiveText(R.string.positive_button_generic)
                                    .customView(mLayout, false)
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            if (doNotShowAgainCB.isChecked()) {
                                                Prefs.setShowSettingsLongclick(mContext, false);
                                            }
                                        }
                                    }).build().show();
                        }
                    };
                    mHandler.post(r);
                } else if (Prefs.isShowSettingsShowcase(mContext)) {

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            runShowcase();
                        }
                    };

                    // The showcase is posted 200 ms later on the UI thread. runShowcase targets
                    // rows by child index, so those rows must already be laid out.
                    mHandler.postDelayed(r, 200);
                }
                // If accessibility is already running, the suggestion flag is cleared so the hint
                // does not return. Otherwise the hint is added only while its preference is still
                // set.
                final boolean accessibilityPermitted = SettingsUtils.accessibilityRunning(mContext);
                if (Prefs.isShowAccessibilitySuggestion(mContext) &&
                        !accessibilityPermitted) {
                    Log.d("accf", "show Acces pref true");
                    mSuggestionsManager.addAccessibilitySuggestion();
                } else if (accessibilityPermitted) {
                    Prefs.setShowAccessibilitySuggestion(mContext, false);
                }

                PackageManager manager = getPackageManager();
                try {
                    SharedPreferences settings = PreferenceManager
                            .getDefaultSharedPreferences(mContext);
                    PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                    int version = info.versionCode;
                    int last = settings.getInt("lastAppVersion", -1);
                    // With no stored version, last is -1, so a fresh install also counts as an
                    // update. The stored code is then raised to the current one, so this runs once
                    // per version. Example: stored 24, installed 26 gives onAppUpdated(24, 26).
                    if (last < version) {
                        onAppUpdated(settings.getInt("lastAppVersion", -1), version);
                        settings.edit().putInt("lastAppVersion", version).apply();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // turns the launcher off when the app crashed within the last 5 seconds
                if (System.currentTimeMillis() - Prefs.getLastCrash(mContext) < 5000) {
                    // Forces the desired state to off when the last recorded crash is less than
                    // 5000 ms old. The reconciliation below will then close a running service
                    // instead of restarting it.
                    Prefs.setShouldBeOn(mContext, false);
                }

                // Reconciles the service with the preference. Wanted but not running: start it.
                // Running but not wanted: close it. When both agree, nothing is sent.
                final boolean serviceShouldBeOn = Prefs.shouldBeOn(mContext);
                if (FloatingLauncherAndDetector.isRunning && serviceShouldBeOn) {
                    Log.d("klld", "SETTINGS is running");

                }
                if (!FloatingLauncherAndDetector.isRunning && serviceShouldBeOn) {
                    FloatingLauncherAndDetector.sendData(getApplicationContext(),
                            FloatingLauncherAndDetector.class,
                            StandOutWindow.DISREGARD_ID,
                            3,
                            null,
                            null,
                            StandOutWindow.DISREGARD_ID);
                    // Counts a system kill only on ordinary launches. After an install or update,
                    // and while accessibility is running, a stopped service is not treated as
                    // killed by the system.
                    if (!updateOrInstall && !accessibilityPermitted) {

                        // the service should be running but is not: it was closed by the system
                        Prefs.incrementTimesClosedSystem(mContext);
                        Log.d("accf", "app killed, show acc");
                        // Adds the accessibility suggestion and turns its preference back on, even
                        // if the user dismissed it earlier.
                        mSuggestionsManager.addAccessibilitySuggestion();
                        Prefs.setShowAccessibilitySuggestion(mContext, true);
                    }
                } else if (FloatingLauncherAndDetector.isRunning && !serviceShouldBeOn) {
                    // Command 5 closes the running service, matching the switch listener's off
                    // branch.
                    FloatingLauncherAndDetector.sendData(getApplicationContext(),
                            FloatingLauncherAndDetector.class,
                            StandOutWindow.DISREGARD_ID,
                            5,
                            null,
                            null,
                            StandOutWindow.DISREGARD_ID);
                }
                // The switch is updated on the UI thread to reflect the final desired state. This
                // may fire the switch listener, which the running-state guard turns into a no-op.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        launcherEnabledSwitch.setChecked(serviceShouldBeOn);
                    }
                });

                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Only portrait readings are stored, so the "Abs" height is always the longer
                // side. Example: a 1080x1920 portrait reading is stored, while a 1920x1080
                // landscape reading is ignored.
                if (dm.widthPixels < dm.heightPixels) {

                    // User data is refreshed through UserDataUtils only when the stored dimensions
                    // differ from the current ones.
                    if (Prefs.getScreenHeightAbs(mContext) != dm.heightPixels ||
                            Prefs.getScreenWidthAbs(mContext) != dm.widthPixels) {
                        Prefs.setScreenHeightAbs(mContext, dm.heightPixels);
                        Prefs.setScreenWidthAbs(mContext, dm.widthPixels);

                        UserDataUtils.updateScreenSize(mContext);


                    }
                }
            }
        };
        t.start();


        listOfSettings.setClickable(true);

        // The order of these six titles must match the index cases of the click, long-click and
        // icon switches below.
        ArrayList<String> settingsList = new ArrayList<>();
        settingsList.add(getResources().getString(R.string.grids_config_pref_title));
        settingsList.add(getResources().getString(R.string.border_detector_pref_title));
        settingsList.add(getResources().getString(R.string.tablet_mode_pref_title));
        settingsList.add(getResources().getString(R.string.appearance_pref_title));
        settingsList.add(getResources().getString(R.string.advanced_pref_title));
        settingsList.add(getResources().getString(R.string.about_pref_title));

        // Rows are bound by SettingsAdapter, which uses R.layout.settings_row for every title.
        adapter = new SettingsAdapter(this, R.layout.settings_row, settingsList, header);
        listOfSettings.setAdapter(adapter);

        listOfSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i;
                // ListView positions include header views, so the header count is subtracted to
                // map the first settings row to 0. Example: with one header, position 3 becomes 2
                // and opens TabletModeConfigActivity.
                switch (position - listOfSettings.getHeaderViewsCount()) {
                    case 0:
                        i = new Intent(SettingsActivityMain.this, GridsConfigTabsActivity
                                .class);
                        break;
                    case 1:
                        i = new Intent(SettingsActivityMain.this, BorderDetectorGeneralActivity
                                .class);
                        break;
                    case 2:
                        i = new Intent(SettingsActivityMain.this, TabletModeConfigActivity
                                .class);
                        break;
                    case 3:
                        i = new Intent(SettingsActivityMain.this, AppearanceSettingsActivity
                                .class);
                        break;
                    case 4:
                        i = new Intent(SettingsActivityMain.this, AdvancedSettingsActivity
                                .class);
                        break;
                    // Index 5, the last title, falls into default and opens the about screen. A
                    // header row yields a negative index and lands here as well.
                    default:
                        i = new Intent(SettingsActivityMain.this, AboutSettingsActivity
                                .class);
                }
                startActivity(i);
            }
        });

        // Indexes 0 to 4 open a help dialog for the matching section. The about row and any other
        // index show nothing.
        listOfSettings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                // Takes off the header views, as the click above does.
                switch (position - listOfSettings.getHeaderViewsCount()) {
                    case 0:
                        new HelpDialog(mContext, R.string.help_apps_shortcuts);

                        break;
                    case 1:
                        new HelpDialog(mContext, R.string.help_detector);
                        break;
                    case 2:
                        new HelpDialog(mContext, R.string.help_resize_window);
                        break;
                    case 3:
                        new HelpDialog(mContext, R.string.help_appearance);
                        break;
                    case 4:
                        new HelpDialog(mContext, R.string.help_advanced);
                        break;
                    default:
                        break;
                }
                // Returning true consumes the long press, so the normal click handler does not
                // also fire.
                return true;
            }
        });

    }

    // Config values gathering
    private void fetchFirebaseRemoteConfig() {

        // Developer mode follows BuildConfig.DEBUG, so only debug builds get developer-mode
        // fetching.
        final FirebaseRemoteConfigSettings configSettings =
                new FirebaseRemoteConfigSettings.Builder()
                        .setDeveloperModeEnabled(BuildConfig.DEBUG)
                        .build();
        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Values from a previous fetch are activated before defaults are set, so getString can
        // already return them before the new fetch completes.
        firebaseRemoteConfig.activateFetched();
        firebaseRemoteConfig.setConfigSettings(configSettings);
        firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        // The expiration is in seconds (one hour). Within that window the fetch may be served from
        // cache.
        long cacheExpiration = 3600;
        // The completion listener is registered with the activity, and the Tasks API removes it
        // when the activity stops.
        firebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener((Activity) mContext,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Newly fetched values are activated before checkVersionName reads
                            // them.
                            FirebaseRemoteConfig.getInstance().activateFetched();
                            checkVersionName();
                        }
                    }
                });

    }

    // compares the most recent version name obtained from firebase with the installed one
    final void checkVersionName() {
        // Reads remote config on a separate thread and forwards any newer-version notice to the
        // suggestions manager.
        Thread t = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();


                        String versionName = firebaseRemoteConfig.getString(
                                getString(R.string.firebase_defaults_last_version));
                        // A notice goes out only when the remote value is non-empty and, ignoring
                        // case, differs from the version name written in this literal. Empty or
                        // null values count as "equal".
                        if (versionName != null && !versionName.equalsIgnoreCase("") &&
                                !versionName.equalsIgnoreCase("0.9.3")) {

                            // Both the version name and its URL come from remote config keys whose
                            // names are string resources.
                            mSuggestionsManager.onDifferentAppVersion(versionName,
                                    firebaseRemoteConfig.getString(getString(
                                            R.string.firebase_defaults_last_version_url)));
                            Log.d("ftch", "check version name different: " + versionName);
                        } else {
                            Log.d("ftch", "check version name equal: " + versionName);
                        }
                    }
                }
        );
        t.start();
    }

    /**
     * Shows a three-step tutorial over the first three settings rows. The preference that disables
     * it is cleared only when the third step is dismissed.
     */
    final void runShowcase() {

        ShowcaseConfig config = new ShowcaseConfig();
        // Each step appears 400 ms after the previous one is dismissed.
        config.setDelay(400);

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(
                (Activity) mContext);
        sequence.setConfig(config);

        // getChildAt indexes the rows that are currently laid out, header views first. Header
        // count plus 0, 1 and 2 are therefore the grids, detector and tablet rows while the list
        // is scrolled to the top.
        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder((Activity) mContext)
                        .setTarget(listOfSettings.getChildAt(listOfSettings.getHeaderViewsCount()))
                        .setDismissOnTouch(true)
                        .setContentText(getString(R.string.first_apps_shortcuts))
                        .withRectangleShape()
                        .build());

        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder((Activity) mContext)
                        .setTarget(listOfSettings.getChildAt(listOfSettings.getHeaderViewsCount() + 1))
                        .setDismissOnTouch(true)
                        .setContentText(getString(R.string.first_detector))
                        .withRectangleShape()
                        .build());


        // Kept in a local so the dismiss listener can recognise the final step by identity.
        final MaterialShowcaseView lastShowcase = new MaterialShowcaseView.Builder((Activity)
                mContext)
                .setTarget(listOfSettings.getChildAt(listOfSettings.getHeaderViewsCount() + 2))
                .setDismissOnTouch(true)
                .setContentText(getString(R.string.first_tablet))
                .withRectangleShape()
                .build();
        sequence.addSequenceItem(lastShowcase);


        // The dismiss listener is attached after start. It compares each dismissed view against
        // lastShowcase to end the tutorial.
        sequence.start();
        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence
                .OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                // Dismissing an earlier step does not clear the preference. A tutorial left
                // unfinished will run again on the next launch.
                if (itemView == lastShowcase) {
                    Prefs.setShowSettingsShowcase(mContext, false);
                }

            }
        });

    }

    // dialog shown after app update with the changelog

    private void showChangelog() {

        // Uses the static changelog layout; the positive button only closes the dialog.
        new MaterialDialog.Builder(mContext)
                .title(R.string.changelog_title)
                .positiveText(R.string.changelog_positive_button)
                .customView(R.layout.changelog_fragment_material, false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {

                    }
                })
                .build().show();
    }

    /**
     * Returning false rejects every preference change passed to this listener.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }

    /**
     * Permission path for Lollipop up to, but not including, M (see onResume). Only the
     * usage-access permission is checked there.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final void manageUsagePermission() {

        GridsDBAccess dba = new GridsDBAccess(mContext);
        // The grids database reports whether any configured feature needs usage access.
        boolean res = dba.getRequiredUsagePermission();


        // The bar is shown only when usage access is both required and missing. Tapping it offers
        // the usage dialog at the start of the chain.
        if (res && !usageStatsEnabled()) {
            permissionsBar.setVisibility(View.VISIBLE);
            permissionsBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // apps usage permission
                    permissionInSettingsDialog(3, STAGE_NONE_ASKED);

                }
            });
            ((TextView) permissionsBar.findViewById(R.id.permissions_textview))
                    .setText(R.string.permissions_missing_others);
            permissionsBar.setBackground(
                    getResources().getDrawable(R.drawable.ripple_light_primary));
        }


    }

    /**
     * Refreshes the permissions bar on M and above: visibility from the overlay check, text from
     * the other permissions, and a click that starts the permission chain.
     */
    @TargetApi(Build.VERSION_CODES.M)
    final void managePermissions() {
        manageDrawOverlaysPermission();
        // The array is computed once here and captured by the click listener. Later tapping uses
        // this snapshot until managePermissions runs again.
        final boolean[] missingPermissions = manageOtherPermissions();

        permissionsBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int stageNoAsked =
                        SettingsActivityMain.STAGE_NONE_ASKED;
                requestNeededPermissions(stageNoAsked, missingPermissions);

            }
        });

        // Picks the bar text. Overlay and others missing gives the combined message; overlay only
        // gives the draw message; others only makes the bar visible with the primary ripple. When
        // nothing is missing, the bar stays as manageDrawOverlaysPermission left it, which is
        // hidden.
        if (!Settings.canDrawOverlays(mContext) && missingPermissions[0]) {
            ((TextView) permissionsBar.findViewById(R.id.permissions_textview))
                    .setText(R.string.permissions_missing_draw_others);

        } else if (!Settings.canDrawOverlays(mContext)) {
            ((TextView) permissionsBar.findViewById(R.id.permissions_textview))
                    .setText(R.string.permissions_missing_draw);

        } else if (missingPermissions[0]) {
            permissionsBar.setVisibility(View.VISIBLE);
            ((TextView) permissionsBar.findViewById(R.id.permissions_textview))
                    .setText(R.string.permissions_missing_others);
            permissionsBar.setBackground(
                    getResources().getDrawable(R.drawable.ripple_light_primary));


        }
    }

    /**
     * Offers exactly one step per call, in a fixed order: overlay, usage access, write settings,
     * accessibility, then runtime permissions. Each system-settings dialog passes the next stage
     * back through the relaunch intent, and onResume calls this again with that stage.
     */
    @TargetApi(Build.VERSION_CODES.M)
    final void requestNeededPermissions(int stage, boolean[] missingPermissions) {
        // While overlays are not allowed, that dialog always comes first, whatever the stage.
        if (!Settings.canDrawOverlays(mContext)) {


            drawOverlaysDialog();

        } else if (stage == STAGE_NONE_ASKED && missingPermissions[3]) {
            // Usage access is offered only when starting from stage 0. The dialog carries stage 1,
            // so the next call skips this branch.
            final int stageAppsUsageAsked = SettingsActivityMain.STAGE_USAGE_ASKED;
            // apps usage permission
            permissionInSettingsDialog(3, stageAppsUsageAsked);
        } else if (stage <= STAGE_USAGE_ASKED && missingPermissions[6]) {
            // Example: returning with stage 1 and write settings missing offers that dialog with
            // stage 2. Returning with stage 2 then moves on to accessibility.
            final int stageAutorotateAsked = SettingsActivityMain.STAGE_AUTOROTATE_ASKED;
            // write settings permission
            permissionInSettingsDialog(6, stageAutorotateAsked);
        } else if (stage <= STAGE_AUTOROTATE_ASKED && missingPermissions[8]) {
            final int stageAccessibilityAsked = SettingsActivityMain.STAGE_ACCESSIBILITY_ASKED;
            // accessibility service
            permissionInSettingsDialog(8, stageAccessibilityAsked);
        } else {
            Log.d("perm", "last else");
            // Reached when no system-settings step is pending. Any stage up to 3 requests the
            // runtime permissions still missing.
            if (stage <= STAGE_ACCESSIBILITY_ASKED) {
                Log.d("perm", "stage auto asked");
                List<String> permList = new ArrayList<>();

                // Calls need both READ_CALL_LOG and CALL_PHONE, matching the two checks that clear
                // index 1 in manageOtherPermissions.
                if (missingPermissions[1]) {
                    permList.add(Manifest.permission.READ_CALL_LOG);
                    permList.add(Manifest.permission.CALL_PHONE);
                }
                if (missingPermissions[2]) {
                    permList.add(Manifest.permission.READ_CONTACTS);
                }
                if (missingPermissions[4]) {
                    permList.add(Manifest.permission.CAMERA);
                }
                Log.d("perm", "permList size:" + permList.size());


                // With an empty list no request is made and the chain ends silently.
                if (permList.size() > 0) {
                    String[] permissionsArray = permList
                            .toArray(new String[permList.size()]);
                    // The result comes back to onRequestPermissionsResult under
                    // UPDATE_PERMISSIONS.
                    ActivityCompat.requestPermissions((Activity) mContext, permissionsArray,
                            UPDATE_PERMISSIONS);
                }
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void manageDrawOverlaysPermission() {
        // The switch is disabled while overlays are not allowed, because the floating launcher
        // needs them. The bar is shown with the accent ripple.
        if (!Settings.canDrawOverlays(mContext)) {

            launcherEnabledSwitch.setEnabled(false);
            permissionsBar.setVisibility(View.VISIBLE);
            permissionsBar.setBackground(getResources().getDrawable(R.drawable.ripple_accent));
        } else {
            permissionsBar.setVisibility(View.GONE);
        }
    }

    /**
     * @return the required permissions that are still missing;
     * the first element tells whether any
     * of the following is required and missing
     * 1:Call log and phone calls
     * 2:Contacts
     * 3:Apps usage
     * 4:CAMERA
     * 5:Change_Wifi_state
     * 6:Write settings
     * 7:Bluetooth
     * 8: Accessibility
     */
    @TargetApi(Build.VERSION_CODES.M)
    final boolean[] manageOtherPermissions() {

        // Indexes follow the javadoc table: slot 0 is the "any missing" flag, slots 1 to 8 are
        // individual features. Each required slot is cleared once its permission is granted.
        GridsDBAccess dba = new GridsDBAccess(mContext);
        boolean[] res = dba.getRequiredPermissions();

        // clear the required permissions that are already granted
        if (res[1] && ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mContext,
                        Manifest.permission.CALL_PHONE)
                        == PackageManager.PERMISSION_GRANTED) {
            // Slot 1 is cleared only when both call permissions are granted. One missing keeps the
            // slot set.
            res[1] = false;
        }

        if (res[2] && ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            res[2] = false;
        }

        // Usage access is an app-op, not a runtime permission, so it is checked through
        // usageStatsEnabled.
        if (res[3] && usageStatsEnabled()) {

            Log.d("perm", "usage ENABLED");
            res[3] = false;
        } else {
            Log.d("perm", "usage NOT ENABLED");
        }

        if (res[4] && ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            res[4] = false;
        }


        if (res[5] && ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.CHANGE_WIFI_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            res[5] = false;
        }

        // Write settings is a special permission checked with Settings.System.canWrite, not
        // checkSelfPermission.
        if (res[6] && Settings.System.canWrite(mContext)) {
            res[6] = false;
        }


        if (res[7] && ActivityCompat.checkSelfPermission(mContext, Manifest.permission
                .BLUETOOTH_ADMIN) ==
                PackageManager.PERMISSION_GRANTED) {
            res[7] = false;
        }

        // The accessibility slot is cleared when the app's accessibility service is already
        // running.
        if (res[8] && SettingsUtils.accessibilityRunning(mContext)) {
            res[8] = false;
        }


        Log.d("perm", "requestedPerm: any:" + res[0] + " calls:" + res[1] +
                " contacts:" + res[2] +
                " appsUsage:" + res[3] +
                " torch:" + res[4] + " wifi:" + res[5] +
                " rotate:" + res[6] + " bluet:" + res[7]);

        // only leave true if others are true
        if (res[0]) {
            // The "any" flag is recomputed as the OR of the remaining slots. Example: contacts was
            // the only requirement and is now granted, so slot 0 becomes false and the bar shows
            // no "others" message. A flag that was false from the database stays false.
            res[0] = false;
            for (int i = 1; i < res.length; i++) {
                if (res[i]) {
                    res[0] = true;
                    break;
                }
            }
        }

        return res;
    }

    /**
     * Asks AppOpsManager whether this app's own uid may read usage stats.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean usageStatsEnabled() {
        boolean granted;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    mContext.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) mContext.getSystemService(Context
                    .APP_OPS_SERVICE);
            // checkOpNoThrow returns a mode instead of throwing when the op is denied.
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            // Only MODE_ALLOWED counts as granted. MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all
            // report false.
            granted = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package entry for this app is treated as not granted.
            granted = false;
        }
        return granted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case UPDATE_PERMISSIONS: {
                // Only the first result is checked. If it was granted, the bar and its click
                // snapshot are rebuilt by managePermissions.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    managePermissions();
                }

            }
        }
    }

    // type is the index of the permission in the array returned by manageOtherPermissions:
    // 3 apps usage, 6 write settings, 8 accessibility
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void permissionInSettingsDialog(final int type, final int stage) {
        // Reuses the "do not show again" layout. Only the dialog content text differs per type.
        final View eulaLayout = View.inflate(mContext,
                R.layout.do_not_show_dialog, null);
        final CheckBox dontShowAgain = (CheckBox) eulaLayout.findViewById(R.id.do_not_show_checkbox);
        TextView content = (TextView) eulaLayout.findViewById(R.id.content_tv);
        int message;
        int title;
        int positive;
        int negative;
        // Any type other than 3 and 6 falls into the accessibility texts, matching the default
        // branch of onNegative.
        switch (type) {
            case 3:
                message = R.string.permission_apps_usage_features;
                title = R.string.permissions_usage_title;
                positive = R.string.permissions_usage_positive_button;
                negative = R.string.permissions_usage_negative_button;
                break;
            case 6:
                message = R.string.permissions_autorotate_message2;
                title = R.string.permissions_autorotate_title;
                positive = R.string.permissions_usage_positive_button;
                negative = R.string.permissions_usage_negative_button;
                break;
            default:
                message = R.string.permissions_accessibility_actions_message;
                title = R.string.permissions_accessibility;
                positive = R.string.permissions_usage_positive_button;
                negative = R.string.permissions_usage_negative_button;
                break;
        }

        content.setText(message);
        final int titleRes = title;
        final int negativeRes = negative;
        final int positiveRes = positive;
        // Posts to the main looper so the dialog can be built from any thread, including the
        // worker thread reached through onNegative.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {

                new MaterialDialog.Builder(mContext)
                        .title(titleRes)
                        .customView(eulaLayout, false)
                        .negativeText(negativeRes)
                        .positiveText(positiveRes)
                        .cancelable(false)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // The checkbox only affects the positive path. The negative path
                                // below always clears the matching preference.
                                if (dontShowAgain.isChecked()) {
                                    switch (type) {
                                        case 3:
                                            Prefs.setShowUsageDialog(mContext, false);
                                            break;
                                        case 6:
                                            Prefs.setShowAutorotate(mContext, false);
                                            break;
                                        case 8:
                                            Prefs.setShowAccessibilityPermissionDialog(mContext,
                                                    false);
                                            break;
                                        default:
                                            break;
                                    }

                                }

                                // The return intent reopens this activity with CLEAR_TOP, so the
                                // existing instance is reused. The "stage" extra is what lets
                                // onResume continue the chain.
                                Intent i = new Intent(mContext, SettingsActivityMain.class);

                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.putExtra("stage", stage);
                                // The intent is handed to the SettingsUtils helper for the system
                                // screen of that permission type.
                                switch (type) {
                                    case 3:
                                        SettingsUtils.takeToAppsUsageSettings(
                                                (Activity) mContext, i);
                                        break;
                                    case 6:
                                        SettingsUtils.takeToModify(
                                                (Activity) mContext, i);
                                        break;
                                    case 8:
                                        SettingsUtils.takeToAccessibilitySettings(
                                                (Activity) mContext, i);
                                        break;
                                    default:
                                        break;
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                switch (type) {
                                    case 3:
                                        Prefs.setShowUsageDialog(mContext, false);
                                        // Usage access follows the chain only on M and above,
                                        // where requestNeededPermissions's overlay check exists.
                                        if (stage < STAGE_AUTOROTATE_ASKED
                                                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            boolean[] missingPermissions = manageOtherPermissions();
                                            requestNeededPermissions(STAGE_USAGE_ASKED,
                                                    missingPermissions);
                                        }
                                        break;
                                    case 6:
                                        Prefs.setShowAutorotate(mContext, false);
                                        // Declining write settings continues at stage 2, so the
                                        // next offer is accessibility or the runtime permissions.
                                        if (stage <= STAGE_AUTOROTATE_ASKED) {
                                            boolean[] missingPermissions = manageOtherPermissions();
                                            requestNeededPermissions(STAGE_AUTOROTATE_ASKED,
                                                    missingPermissions);
                                        }
                                        break;
                                    default:
                                        Prefs.setShowAccessibilityPermissionDialog(mContext, false);
                                        // Declining accessibility continues at stage 3, which
                                        // leaves only the runtime permission request.
                                        if (stage <= STAGE_ACCESSIBILITY_ASKED) {
                                            boolean[] missingPermissions = manageOtherPermissions();
                                            requestNeededPermissions(STAGE_ACCESSIBILITY_ASKED,
                                                    missingPermissions);
                                        }
                                }

                            }
                        }).build().show();
            }
        });
    }

    /**
     * Shown by requestNeededPermissions whenever overlays are not allowed.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void drawOverlaysDialog() {
        View eulaLayout = getLayoutInflater().inflate(R.layout.do_not_show_dialog,
                null);
        final CheckBox dontShowAgain = (CheckBox) eulaLayout.findViewById(R.id
                .do_not_show_checkbox);
        TextView content = (TextView) eulaLayout.findViewById(R.id.content_tv);
        content.setText(getString(R.string.permissions_draw_overlays_message));
        new MaterialDialog.Builder(this)
                .title(getString(R.string.permissions_draw_overlays_title))
                .negativeText(R.string.permissions_usage_negative_button)
                .positiveText(R.string.permissions_usage_positive_button)
                .cancelable(false)
                .customView(eulaLayout, false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        if (dontShowAgain.isChecked()) {
                            Prefs.setShowDrawOverlaysDialog(mContext, false);
                        }

                        Intent i = new Intent(mContext,
                                SettingsActivityMain.class);


                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Stage 0 is sent back, so after returning from the overlay screen the
                        // chain restarts from usage access.
                        i.putExtra("stage", STAGE_NONE_ASKED);
                        SettingsUtils.takeToOverlaySettings(
                                (Activity) mContext, i);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // Unlike the other permission dialogs, the negative button honours the
                        // checkbox here.
                        if (dontShowAgain.isChecked()) {
                            Prefs.setShowDrawOverlaysDialog(mContext, false);
                        }


                        // Declining keeps the bar visible with the accent ripple, so the user can
                        // tap it again later.
                        permissionsBar.setVisibility(View.VISIBLE);
                        permissionsBar.setBackground(
                                getResources().getDrawable(R.drawable.ripple_accent));

                    }
                }).build().show();

    }

    /**
     * Settings to assume on every call to the Activity either is starting
     * or returning, doesn't change with configuration
     */
    @Override
    public void onResume() {
        // Records the onResume moment for the app-start trace, paired with the onCreate and
        // onStart calls.
        AppStartTrace.setLauncherActivityOnResumeTime("apps.ipsofacto.swiftopen.SettingsActivityMain");
        super.onResume();

        // Re-checks overlays on every resume, because the user may have changed the permission in
        // system settings while away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {


                launcherEnabledSwitch.setEnabled(true);
            } else {
                launcherEnabledSwitch.setEnabled(false);
            }
        }

        // Remote config is fetched on every resume; the hour-long cache expiration limits the
        // network fetches.
        fetchFirebaseRemoteConfig();

        // Reads the intent and checks permissions off the UI thread, posting every view change
        // back through mHandler.
        Thread t = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


                            // we check if an non null extra was passed (only in the instance where
                            // the activity is launched from a dialog)
                            final int stageFromIntent = getIntent().getIntExtra("stage", -1);

                            // Fallback creation on the main looper, so posts always reach the UI
                            // thread.
                            if (mHandler == null) {
                                mHandler = new Handler(getMainLooper());
                            }
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    managePermissions();
                                }
                            });

                            // Only a relaunch from one of the permission dialogs carries a stage.
                            // In that case the next step of the chain is offered at once.
                            if (stageFromIntent != -1) {

                                // The missing-permission array is computed on this thread, and
                                // only the dialog display is posted.
                                final boolean[] missingPermissions = manageOtherPermissions();

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestNeededPermissions(stageFromIntent, missingPermissions);
                                    }
                                });

                            }


                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                            // On Lollipop up to M, only the usage-access bar is managed and no
                            // stage chain runs.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // there should be no asking for stage
                                    manageUsagePermission();
                                }
                            });


                        }


                        // Posted after the permission checks, so it sees the bar visibility they
                        // set.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                        if (permissionsBar.getVisibility() == View.VISIBLE) {
                            Log.d("rip", "perm bar visible");
                            // Flashes the bar's ripple to draw attention: 400 ms after resume it
                            // shows the pressed state, and 600 ms later it returns to normal.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("rip", "handler ran");
                                    // Setting pressed and enabled on the background drawable draws
                                    // the ripple without a real touch.
                                    permissionsBar.getBackground().setState(
                                            new int[]{android.R.attr.state_pressed,
                                                    android.R.attr.state_enabled});
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // back to the unpressed state
                                            permissionsBar.getBackground().setState(new int[0]);
                                        }
                                    }, 600);
                                }
                            }, 400);
                        }
                            }
                        });
                    }
                });
        t.start();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent
            data) {
        // Only the overlay request code is handled, and the switch is re-enabled only when
        // overlays are now allowed.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (Settings.canDrawOverlays(this)) {
                launcherEnabledSwitch.setEnabled(true);
            }
        }
    }

    /**
     * Writes default values for every setting the first time the app runs. It is called from the
     * startup worker thread.
     */
    private void initAllSettings() {

        // "firstTimeRan" defaults to true when absent, so only the very first run writes defaults.
        // It is set to false in the same apply at the end.
        if (settings.getBoolean("firstTimeRan", true)) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("numberOfRows", "4");
                    editor.putString("numberOfColumns", "3");


                    Log.d("setfa", "Map size:" + StoreMapOfTables.getMapOfTables(mContext).size());

                    // An existing portrait side value is kept, while the landscape side is always
                    // reset to 3.
                    if (settings.getInt("bDSideP", -1) == -1) {
                        editor.putInt("bDSideP", 1);
                    }
                    editor.putInt("bDSideL", 3);
                    // Positions and lengths are stored in pixels scaled by density. Example: at
                    // density 2.625, 100 becomes 262 and 200 becomes 525 after the int cast.
                    editor.putInt("bDPosP", (int) (100 * metrics.density));
                    editor.putInt("bDPosL", (int) (100 * metrics.density));

                    editor.putInt("bDLengthP", (int) (200 * metrics.density));
                    editor.putInt("bDLengthL", (int) (200 * metrics.density));

                    editor.putString("borderDetectorAppearance",
                            mContext.getResources().getString(R.string
                                    .val_bd_appearance_default));
                    editor.putString("haptic_feedback", mContext.getResources().getString(R.string
                            .val_haptic_feedback_default));
                    Log.d("settings", "Phablet?" +
                            (metrics.widthPixels / (metrics.densityDpi)));
                    // Integer division gives the screen width in whole inches. Example: 1080 px at
                    // 420 dpi gives 2, so tablet mode is off; 1600 px at 160 dpi gives 10, so
                    // tablet mode is on.
                    if ((metrics.widthPixels / (metrics.densityDpi)) >= 5) {
                        editor.putBoolean("tablet_mode", true);

                    } else {
                        editor.putBoolean("tablet_mode", false);
                    }

                    // The tablet-mode window defaults to two thirds of the screen, offset by one
                    // third of the width and one sixth of the height. Example: on 1080x1920 it is
                    // 720x1280 at x 360, y 320.
                    editor.putInt("widthTablet", (metrics.widthPixels * 2) / 3);

                    editor.putInt("heightTablet", (metrics.heightPixels * 2) / 3);

                    editor.putInt("xPosPTablet", (metrics.widthPixels) / 3);

                    editor.putInt("yPosPTablet", (metrics.heightPixels) / 6);

                    editor.putInt("xPosLTablet", 0);

                    editor.putInt("yPosLTablet", 0);

                    editor.putInt("launcher_transparency", 0);

                    editor.putString("animation", getResources().getString(R.string
                            .val_animation_none));

                    editor.putInt("bd_color",
                            getResources().getColor(R.color.primary_color));
                    editor.putInt("cell_highlight_color",
                            getResources().getColor(R.color
                                    .cells_light_background_highlighted));
                    editor.putInt("launcher_background",
                            getResources().getColor(
                                    R.color.cells_light_background));

                    editor.putBoolean("launch_on_boot_checkbox_preference", true);

                    // btn_free_space_pref_default
                    editor.putInt("emptyP", 50);
                    editor.putInt("emptyL", 50);

                    editor.putString("borderDetectorWidth", getResources().getString(R.string
                            .val_bd_width_default));

                    editor.putString("borderDetectorDragTh", getResources().getString(R.string
                            .val_bd_drag_th_default));


                    HashMap<Integer, String> map = StoreMapOfTables.getMapOfTables(mContext);
                    // A default table with id 0 is created only when no table exists yet. An
                    // existing map is left unchanged.
                    if (map.size() == 0) {

                        StoreMapOfTables.putTable(0, "SwiftOpen", mContext);

                    }

                    // All defaults and the first-run flag are written in one asynchronous apply.
                    editor.putBoolean("firstTimeRan", false).apply();
                }
            };

            // Run directly, not posted, so the defaults are written on the calling worker thread
            // before it continues.
            r.run();


        }
    }

    // deals with the update or install events
    @WorkerThread
    private void onAppUpdated(final int previousVersionCode, int newVersionCode) {
        // Runs on the startup worker thread, which is why the dialogs are posted to mHandler.
        // previousVersionCode is -1 on a fresh install.
        updateOrInstall = true;
        // -1 also satisfies <= 20. A fresh install therefore gets the privacy dialog with false,
        // and an update from version 20 or lower gets it with true. Updates from 21 or higher show
        // the changelog instead.
        if (previousVersionCode <= 20) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("kpsa", "app update, show privacy:" + (previousVersionCode != -1));
                    SettingsUtils.showPrivacyDialog(mContext, previousVersionCode != -1);

                }
            });
        } else if (previousVersionCode != -1) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showChangelog();
                }
            });
        }

        // update of values that were not sent to analytics
        if (previousVersionCode <= 25) {
            // For previous codes up to 25, including fresh installs, the analytics collection flag
            // is set from the Crashlytics preference, and all user properties are pushed on
            // another thread.
            if (Prefs.isCrashlyticsEnabled(mContext)) {
                FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
                Log.d("analytics", "analytics enabled!");
            } else {
                FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);
                Log.d("analytics", "analytics disabled!!");
            }

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    UserDataUtils.updateAllUserProperties(mContext.getApplicationContext());
                }
            });
            t.start();

        }
        // Resets the per-version crash counter on every install or update.
        Prefs.resetTimesCrashedLastVersion(getApplicationContext());

        // Opens the writable database once on a background thread, so any database upgrade tied to
        // the new version runs here.
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper.getInstance(mContext).getWritableDatabase();
            }
        });
        th.start();
    }

    /**
     * Records the onStart moment for the app-start trace; the lifecycle is otherwise untouched.
     */
    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("apps.ipsofacto.swiftopen.SettingsActivityMain");
        super.onStart();

    }


    // extended adapter to track each row's position and show appropriate data

    public class SettingsAdapter extends ArrayAdapter {
        /**
         * Holds the same list passed to ArrayAdapter, so getView reads titles by adapter position.
         */
        ArrayList<String> prefNames;
        LayoutInflater mInflater;
        int mTextViewResourceId;
        View header;


        /**
         * textViewResourceId is used as the layout for every row, not as a text view id.
         */
        public SettingsAdapter(Context context, int textViewResourceId,
                               ArrayList<String> objects,
                               View header) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
            mTextViewResourceId = textViewResourceId;
            prefNames = objects;
            this.header = header;
        }

        /**
         * Positions here are adapter positions. ListView strips headers before calling the
         * adapter, so 0 is always the grids row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unnecessary calls
            // to findViewById() on each row.
            ViewHolder holder;
            String preference = prefNames.get(position);


            // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                // Inflated with the parent but not attached, so the row's layout params come from
                // the list.
                convertView = mInflater.inflate(mTextViewResourceId, parent, false);

                // Creates a ViewHolder and store references to the two children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                // The title text view in the row layout has the id permissions_textview.
                holder.name = (TextView) convertView.findViewById(R.id.permissions_textview);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            holder.position = position;
            holder.name.setText(preference);
            // Icons are chosen by the same index order as settingsList and the click switch.
            holder.icon.setImageDrawable(getPreferenceDrawable(position));
            return convertView;
        }

        // the Drawable that is displayed depending on the selection
        private Drawable getPreferenceDrawable(int position) {
            Drawable d;
            // Index 5 and any larger index get the about icon, matching the click handler's
            // default.
            switch (position) {
                case 0:
                    d = getResources().getDrawable(
                            R.drawable.ic_grids_settins_24dp);
                    break;
                case 1:
                    d = getResources().getDrawable(
                            R.drawable.ic_borderdetector_settings_24dp);
                    break;
                case 2:
                    d = getResources().getDrawable(
                            R.drawable.ic_tablet_settings_24dp);
                    break;
                case 3:
                    d = getResources().getDrawable(
                            R.drawable.ic_appearence_settings_24dp);
                    break;
                case 4:
                    d = getResources().getDrawable(
                            R.drawable.ic_advanced_settings_24dp);
                    break;
                default:
                    d = getResources().getDrawable(
                            R.drawable.ic_about_24dp);
                    break;

            }
            return d;
        }

        /**
         * Caches a row's child views in the row's tag, together with the last position it was
         * bound to.
         */
        class ViewHolder {
            TextView name;
            ImageView icon;
            int position;
        }

    }
}
