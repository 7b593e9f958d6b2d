/*
 * Backs up and restores the app's data through a fixed backups folder on external storage, from a
 * settings screen whose activity only hosts the inner preference fragment. A click on either row
 * first checks the storage permission on API 23 and above. It may show a rationale dialog whose
 * dismissal asks for the permission, and the answer comes back through onRequestPermissionsResult
 * into the same backup or restore method. Backup copies the database file and one internal file,
 * then serializes two preference maps. Restore lets the user choose everything, grids or
 * preferences, runs on a worker thread, and posts its toasts through a Handler created on the main
 * thread.
 */
package apps.ipsofacto.swiftopen.settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import apps.ipsofacto.swiftopen.Database.DatabaseHelper;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.CustomPreferenceFragment;
import apps.ipsofacto.swiftopen.utils.HelpDialog;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;
import wei.mark.standout.StandOutWindow;

/**
 * Activity shell: it applies the theme, sets up the toolbar and puts a BackupSettings fragment in
 * the frame, which does all the backup work.
 */
public class BackupSettingsActivity extends AppCompatActivity implements Preference.OnPreferenceChangeListener {

    /**
     * Used both as the name given to getDatabasePath and as the copy's name in the backups folder,
     * so backup and restore find each other's file only while both use this constant.
     */
    static final String DATABASE_NAME = "apps_tables";
    /**
     * Name of the file in the app's internal files folder, and of its copy in the backups folder;
     * copied by the same raw byte transfer as the database.
     */
    static final String FILE_NAME = "tables_map";
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult; the
     * two must differ so the callback can tell a backup request from a restore request.
     */
    static final int WRITE_STORAGE_PERMISSION = 0;
    static final int READ_STORAGE_PERMISSION = 1;
    /**
     * Static, so every instance shares it; it is reassigned from the application context on each
     * onCreate.
     */
    static String packageName;
    Context mContext;

    /**
     * The theme is applied before super.onCreate and setContentView, because views inflated
     * afterwards take their styling from the theme in force at that moment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //Apply user defined theme
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_settings_layout);

        // initialize context
        mContext = this;

        // package name
        packageName = mContext.getApplicationContext().getPackageName();

        //inflate toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_backup_settings);
        // This call must come before getSupportActionBar below, which refers to this toolbar only
        // once it has been installed as the action bar.
        setSupportActionBar(toolbar);

        //Set Up Back Button on Toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Set Localized Title
        ThemeUtils.updateActivityTitleForLocale(this);

        //replace fragments with custom settings fragment
        BackupSettings settingsFragment = new BackupSettings();
        // A new fragment is committed on every onCreate, replacing whatever the frame held,
        // including a fragment restored from saved state.
        getFragmentManager().beginTransaction().replace(R.id.backup_settings_frame,
                settingsFragment).commit();
    }

    /**
     * Returning false tells the caller to reject the new value, so any preference wired to this
     * listener would never change.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }

    /**
     * Preference fragment behind the screen: it owns both click handlers, the permission callback,
     * the long-press help and the backup and restore routines.
     */
    public static class BackupSettings extends CustomPreferenceFragment
            implements AdapterView.OnItemLongClickListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            //Preference XML
            addPreferencesFromResource(R.xml.backup_settings);
            // Runs after addPreferencesFromResource, so the screen it receives already holds the
            // rows from the XML.
            initSummary(getPreferenceScreen());

            // The key must match the XML; if it is missing, findPreference returns null and the
            // next line throws.
            Preference backupToFile = findPreference("backup_to_file");
            // On API 23 and above, the backup runs at once only when write permission is already
            // held. Otherwise it runs later from onRequestPermissionsResult, and only if the user
            // grants the permission.
            backupToFile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Below API 23, storage permissions are granted at install time, so no runtime
                    // check is needed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                // Show an explanation to the user; the permission is requested
                                // once the explanation dialog is dismissed.
                                new MaterialDialog.Builder(getActivity())
                                        .title(R.string.permissions_write_storage_title)
                                        .content(R.string.permissions_write_storage_message)
                                        .positiveText(R.string.positive_button_generic)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // Dismiss dialog with delay
                                                Handler handler = new Handler();
                                                // The dialog closes 150 ms after the positive
                                                // button. Its dismiss listener then issues the
                                                // permission request, so the system prompt follows
                                                // the rationale rather than covering it.
                                                handler.postDelayed(new Runnable() {
                                                    public void run() {
                                                        dialog.dismiss();
                                                    }
                                                }, 150);
                                            }
                                        })
                                        .dismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            @TargetApi(23)
                                            public void onDismiss(DialogInterface dialog) {
                                                // The fragment's own requestPermissions is used, so
                                                // the result arrives in this fragment's
                                                // onRequestPermissionsResult and not the activity's.
                                                // It is an API 23 method, hence the annotation.
                                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        WRITE_STORAGE_PERMISSION);
                                            }
                                        })
                                        .show();

                            } else {
                                // No explanation needed, we can request the permission.
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        WRITE_STORAGE_PERMISSION);
                            }
                        } else {
                            backUpToFile();
                        }
                    } else
                        backUpToFile();

                    // Returning false reports the click as not handled, leaving any default
                    // handling of the row to the framework.
                    return false;
                }
            });


            // Key of the restore row; like the backup row it must exist in the XML or the next
            // line throws.
            Preference recoverFromFile = findPreference("backup_from_file");
            // Same permission flow as the backup row, but for read access. A granted or already
            // held permission leads to recoverBackup's choice dialog.
            recoverFromFile.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                                // Show an explanation to the user; the permission is requested
                                // once the explanation dialog is dismissed.
                                new MaterialDialog.Builder(getActivity())
                                        .title(R.string.permissions_read_storage_message)
                                        .content(R.string.permissions_read_storage_message)
                                        .positiveText(R.string.positive_button_generic)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // Dismiss dialog with delay
                                                Handler handler = new Handler();
                                                handler.postDelayed(new Runnable() {
                                                    public void run() {
                                                        dialog.dismiss();
                                                    }
                                                }, 150);
                                            }
                                        })
                                        .dismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            @TargetApi(23)
                                            public void onDismiss(DialogInterface dialog) {
                                                Log.d("perm", "rationale dismissed");
                                                // Request code READ_STORAGE_PERMISSION steers the
                                                // answer to the restore branch of
                                                // onRequestPermissionsResult.
                                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                                        READ_STORAGE_PERMISSION);
                                            }
                                        })
                                        .show();

                            } else {
                                // No explanation needed, we can request the permission.
                                Log.d("perm", "no rationale");
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        READ_STORAGE_PERMISSION);
                            }
                        } else {
                            recoverBackup();
                        }
                    } else
                        recoverBackup();

                    return false;
                }
            });
        }


        /**
         * Only grantResults[0] is read, because each request above asks for exactly one
         * permission. A denial or an empty, cancelled result ends the flow silently, with no
         * toast.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {

            switch (requestCode) {

                case WRITE_STORAGE_PERMISSION:
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted
                        Log.d("perm", "request result: writeStorage granted");
                        // Called here instead of from the click handler, because a user who was
                        // just asked for permission has not yet seen any backup run.
                        backUpToFile();
                    }
                    break;

                case READ_STORAGE_PERMISSION:
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // permission was granted
                        Log.d("perm", "request result: read Storage granted");
                        recoverBackup();
                    }
                    break;
                default:
                    // log
                    Log.d("perm", "request result: perm:" + permissions + " results:" + grantResults);
                    break;
            }

        }

        /**
         * Wraps the superclass view. When it contains a ListView with the standard list id, it
         * adds this fragment as the long-press listener and zeroes the list's padding.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View result = super.onCreateView(inflater, container, savedInstanceState);

            // Display metrics
            Resources appResources = getResources();
            DisplayMetrics displayMetrics = appResources.getDisplayMetrics();
            final float density = displayMetrics.density;

            // Set up listeners & add padding
            if (result != null) {
                View lv = result.findViewById(android.R.id.list);
                if (lv != null) {
                    // The instanceof check keeps a view with the list id but another type from
                    // breaking the cast; such a view gets no listener.
                    if (lv instanceof ListView) {
                        ListView givenList = (ListView) lv;
                        givenList.setOnItemLongClickListener(this);
                        // A workaround for vertical List view padding
                        lv.setPadding(0, 0, 0, 0);
                    }
                }
            }
            return result;
        }

        /**
         * Reached through the listener set in onCreateView, so it fires only when that ListView
         * was found.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Both rows (back up, restore) share the help the Advanced screen gives its backup
            // row. The long press is consumed because true is returned.
            new HelpDialog(getActivity(), R.string.help_advanced_backup);
            return true;

        }

        /**
         * Copies the database file, then the internal file, then writes two preference maps. A
         * missing source clears the success flag but later steps still run. For example, with no
         * database but an existing internal file, the file and both maps are still written, yet
         * the user sees the failure toast. An exception skips all steps after it.
         */
        private void backUpToFile() {

            // Writing on the file
            boolean backup = true;
            // Declared outside the try so the finally block can flush and close the last stream
            // opened.
            ObjectOutputStream outputShared = null;
            try {
                File sd = new File(Environment.getExternalStorageDirectory()
                        + "/SwiftOpen/backups/");

                // The return value is ignored because mkdirs returns false when the folders
                // already exist; canWrite below decides whether to go on.
                sd.mkdirs();

                if (sd.canWrite()) {

                    //copies database
                    String backupDBPath = DATABASE_NAME;
                    // The app's own databases folder, whichever user or profile the app runs in.
                    File currentDB = getActivity().getDatabasePath(DATABASE_NAME);
                    File backupDB = new File(sd, backupDBPath);
                    if (currentDB.exists()) {
                        // The nested try/finally blocks close the output channel, then the input
                        // channel, even when the transfer throws. Closing a channel also closes
                        // the stream it came from.
                        FileChannel src = new FileInputStream(currentDB)
                                .getChannel();
                        try {
                            FileChannel dst = new FileOutputStream(backupDB)
                                    .getChannel();
                            try {
                                // Copies src.size() bytes into dst from position 0. Opening the
                                // FileOutputStream has already truncated any older copy, so no
                                // bytes of a longer earlier backup remain.
                                dst.transferFrom(src, 0, src
                                        .size());
                            } finally {
                                dst.close();
                            }
                        } finally {
                            src.close();
                        }
                    } else {
                        Log.w("backup_failed", "Database does not exist.");
                        // A missing database is reported as a failure, but the internal file and
                        // preferences are still backed up.
                        backup = false;
                    }

                    //copies file
                    String backupFILEPath = FILE_NAME;
                    // Taken from the app's internal files folder, not from the backups folder, and
                    // copied the same way as the database.
                    File currentFILE = new File(getActivity().getFilesDir(), FILE_NAME);
                    File backupFILE = new File(sd, backupFILEPath);
                    if (currentFILE.exists()) {
                        FileChannel src = new FileInputStream(currentFILE)
                                .getChannel();
                        try {
                            FileChannel dst = new FileOutputStream(backupFILE)
                                    .getChannel();
                            try {
                                dst.transferFrom(src, 0, src
                                        .size());
                            } finally {
                                dst.close();
                            }
                        } finally {
                            src.close();
                        }
                    } else {
                        Log.w("backup_failed", "File does not exist.");
                        backup = false;
                    }

                    //backup default shared prefs into file
                    File sharedPrefsBackup = new File(sd, "shared_prefs_bkp");
                    // Reusing the variable is what lets the finally block close this stream if
                    // writeObject throws.
                    outputShared = new ObjectOutputStream(new FileOutputStream(sharedPrefsBackup));
                    SharedPreferences secondPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // The whole map from getAll is written as one serialized object. Restore reads
                    // it back only if every class in it is on the list in openPrefsBackup.
                    outputShared.writeObject(secondPrefs.getAll());
                    Log.d("bkp", "backup sharedPrefs: " + secondPrefs.getAll());
                    // Closed here because the variable is reassigned two lines below, after which
                    // the finally block could no longer reach this stream.
                    outputShared.close();

                    //backup "myprefs" shared prefs into file
                    File myPrefsBackup = new File(sd, "myprefs_bkp");
                    // This second stream is not closed inside the try; the flush and close in the
                    // finally block finish it on the success path.
                    outputShared = new ObjectOutputStream(new FileOutputStream(myPrefsBackup));
                    SharedPreferences prefs = getActivity().getSharedPreferences("myprefs", Context.MODE_PRIVATE);
                    outputShared.writeObject(prefs.getAll());
                    Log.d("bkp", "backup myprefs: " + prefs.getAll());
                } else {
                    Log.w("backup_failed", "Cannot write to external storage.");
                    backup = false;
                }
            } catch (Exception e) {
                // Catches any exception, including I/O errors from the copies or from
                // serialization, and skips every step that follows the failing one.
                Log.w("backup_failed", "Backup to file has failed: " + e);
                backup = false;
            } finally {
                // Release objects
                try {
                    if (outputShared != null) {
                        // Flush before close makes sure buffered serialized bytes reach the file.
                        // A failure here also turns the result into the failure toast.
                        outputShared.flush();
                        outputShared.close();
                    }
                } catch (IOException ex) {
                    Log.w("backup_failed", "Backup to file has failed: " + ex);
                    backup = false;
                }
            }

            // One toast sums up all steps, so a partial backup shows the same failure message as a
            // total one.
            if (backup)
                Toast.makeText(getActivity(), getString(R.string.toast_backup_successful),
                        Toast.LENGTH_LONG).show();
            else {
                Toast.makeText(getActivity(), getString(R.string.toast_backup_failed),
                        Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Shows a list of three restore choices. The picked index drives the switch in the worker
         * thread, so the order of the items array must match the case numbers 0, 1 and 2.
         */
        private void recoverBackup() {
            final CharSequence[] items = {
                    getResources().getString(R.string.backup_settings_recover_dialog_all),
                    getResources().getString(R.string.backup_settings_recover_dialog_grids),
                    getResources().getString(R.string.backup_settings_recover_dialog_preferences)};

            // Created on the calling main thread, since both callers run there, so the Runnables
            // posted from the worker thread show their toasts on the main thread.
            final Handler handler = new Handler();
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.backup_settings_recover_dialog_title)
                    .negativeText(R.string.backup_settings_recover_dialog_cancel)
                    .items(items)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, final int which, CharSequence charSequence) {

                            // Recovering operation may take some time.
                            final MaterialDialog recoveringDialog = new MaterialDialog.Builder(getActivity())
                                    .title(R.string.backup_settings_recover_wait_dialog)
                                    .customView(R.layout.progress_dialog, false)
                                    .show();

                            // Do the recovering in another thread
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    // Check which option is selected
                                    switch (which) {

                                        case 0: // Recover Everything
                                            // The && stops at the first failure: preferences are
                                            // restored first, and if that returns false the
                                            // database is not touched, though the preferences may
                                            // already be partly replaced.
                                            if (recoverSharedPrefsFromBackup() && recoverDatabaseFromBackup()) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getActivity(), getString(R.string.toast_restore_backup_successful),
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            } else {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getActivity(), getString(R.string.toast_restore_backup_failed),
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                            break;
                                        case 1: // Recover Grids
                                            // Only the database and internal file are restored;
                                            // that method sends its own notice to the floating
                                            // detector.
                                            if (recoverDatabaseFromBackup()) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getActivity(), getString(R.string.toast_restore_backup_successful),
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            } else {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getActivity(), getString(R.string.toast_restore_backup_failed),
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                            break;
                                        case 2: // Recover Preferences
                                            // Preferences alone. Unlike case 1, the detector
                                            // notice is sent from here, because
                                            // recoverSharedPrefsFromBackup sends none.
                                            if (recoverSharedPrefsFromBackup()) {

                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getActivity(), getString(R.string.toast_restore_backup_successful),
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                });

                                                //Notify Detector that Preferences have been restored.
                                                if (FloatingLauncherAndDetector.isRunning) {
                                                    // Sends message code 5 with no data, using
                                                    // DISREGARD_ID for both ids, and only while the
                                                    // class's isRunning flag is set.
                                                    FloatingLauncherAndDetector.sendData(getActivity(),
                                                            FloatingLauncherAndDetector.class,
                                                            StandOutWindow.DISREGARD_ID,
                                                            5, null, null,
                                                            StandOutWindow.DISREGARD_ID);
                                                }

                                            } else {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(getActivity(), getString(R.string.toast_restore_backup_failed),
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                            break;
                                    }
                                    // Runs once the chosen restore has finished, whatever its
                                    // outcome.
                                    recoveringDialog.cancel();
                                }
                            });
                            thread.start();

                        }
                    })
                    .show();

        }

        /**
         * Returns an ObjectInputStream whose resolveClass accepts only the listed map, set,
         * boxed-number and String classes. Any other class in the stream, for example
         * java.util.TreeMap, raises InvalidClassException before the object is built.
         */
        private static ObjectInputStream openPrefsBackup(File file) throws IOException {
            return new ObjectInputStream(new FileInputStream(file)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    // java.lang.Number must be listed because deserializing an Integer, Long or
                    // Float also resolves its superclass. HashSet covers string-set preference
                    // values.
                    if (!Arrays.asList("java.util.HashMap", "java.util.HashSet",
                            "java.lang.Boolean", "java.lang.Float", "java.lang.Integer",
                            "java.lang.Long", "java.lang.Number", "java.lang.String")
                            .contains(name)) {
                        // InvalidClassException is an IOException, so recoverSharedPrefsFromBackup
                        // catches it and reports failure.
                        throw new InvalidClassException(name, "Unexpected class in preferences backup");
                    }
                    return super.resolveClass(desc);
                }
            };
        }

        /**
         * Restores the default preferences from shared_prefs_bkp, then myprefs from myprefs_bkp,
         * each by clearing it and putting back the stored entries. A failure while reading the
         * first file leaves both untouched. A failure on the second comes after the first is
         * already committed. lastAppVersion is then updated whatever happened.
         */
        private boolean recoverSharedPrefsFromBackup() {
            boolean backup = true;
            ObjectInputStream inputShared = null;
            try {

                File backupShared = new File(Environment.getExternalStorageDirectory()
                        + "/SwiftOpen/backups/shared_prefs_bkp");
                // A missing file throws FileNotFoundException here, before any editor is made, so
                // nothing is changed.
                inputShared = openPrefsBackup(backupShared);

                //set default shared prefs
                SharedPreferences.Editor prefsEditor = PreferenceManager.
                        getDefaultSharedPreferences(getActivity()).edit();
                // The clear is held in the editor and takes effect only at commit, so if
                // readObject below throws, the current preferences stay as they were.
                prefsEditor.clear();

                @SuppressWarnings("unchecked")
                Map<String, ?> entries = (Map<String, ?>) inputShared.readObject();
                for (Map.Entry<String, ?> entry : entries.entrySet()) {
                    Object v = entry.getValue();
                    String key = entry.getKey();

                    // Only these five types are put back. A value of any other type, such as a
                    // string set, matches no branch and is dropped, and clear() has already
                    // removed it.
                    if (v instanceof Boolean)
                        prefsEditor.putBoolean(key, ((Boolean) v).booleanValue());
                    else if (v instanceof Float)
                        prefsEditor.putFloat(key, ((Float) v).floatValue());
                    else if (v instanceof Integer)
                        prefsEditor.putInt(key, ((Integer) v).intValue());
                    else if (v instanceof Long)
                        prefsEditor.putLong(key, ((Long) v).longValue());
                    else if (v instanceof String)
                        prefsEditor.putString(key, ((String) v));
                }

                // commit writes synchronously on this worker thread before the second file is
                // opened. Its boolean result is not checked.
                prefsEditor.commit();

                //set my shared prefs
                File backupSharedMine = new File(Environment.getExternalStorageDirectory()
                        + "/SwiftOpen/backups/myprefs_bkp");
                // The first stream is closed before the variable is reused; otherwise only the
                // second stream would be closed in the finally block.
                inputShared.close();
                inputShared = openPrefsBackup(backupSharedMine);

                //set shared prefs
                prefsEditor = getActivity().getSharedPreferences("myprefs", Context.MODE_PRIVATE).edit();
                prefsEditor.clear();

                @SuppressWarnings("unchecked")
                Map<String, ?> entriesMine = (Map<String, ?>) inputShared.readObject();
                for (Map.Entry<String, ?> entry : entriesMine.entrySet()) {
                    Object v = entry.getValue();
                    String key = entry.getKey();

                    if (v instanceof Boolean)
                        prefsEditor.putBoolean(key, ((Boolean) v).booleanValue());
                    else if (v instanceof Float)
                        prefsEditor.putFloat(key, ((Float) v).floatValue());
                    else if (v instanceof Integer)
                        prefsEditor.putInt(key, ((Integer) v).intValue());
                    else if (v instanceof Long)
                        prefsEditor.putLong(key, ((Long) v).longValue());
                    else if (v instanceof String)
                        prefsEditor.putString(key, ((String) v));
                }

                prefsEditor.commit();

            } catch (FileNotFoundException ex) {
                Log.w("backup_failed", "Recovering backup of SharedPrefs has failed: " + ex);
                backup = false;
            } catch (ClassNotFoundException ex) {
                Log.w("backup_failed", "Recovering backup of SharedPrefs has failed: " + ex);
                backup = false;
            } catch (OptionalDataException ex) {
                Log.w("backup_failed", "Recovering backup of SharedPrefs has failed: " + ex);
                backup = false;
            } catch (StreamCorruptedException ex) {
                Log.w("backup_failed", "Recovering backup of SharedPrefs has failed: " + ex);
                backup = false;
            } catch (IOException ex) {
                // Also catches InvalidClassException from the class filter in openPrefsBackup,
                // since it is an IOException.
                Log.w("backup_failed", "Recovering backup of SharedPrefs has failed: " + ex);
                backup = false;
            } finally {
                // Close the file
                try {
                    // Closes whichever stream was open last; a close error also reports failure.
                    if (inputShared != null)
                        inputShared.close();
                } catch (IOException ex) {
                    Log.w("backup_failed", "Recovering backup of SharedPrefs has failed: " + ex);
                    backup = false;
                }
            }

            // Store the current version code as the last app version
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Raises lastAppVersion to the installed versionCode only when the stored value is
            // lower. For example, a stored 3 with version 5 becomes 5, and a stored 7 is kept. A
            // missing key reads as -1, so it is always written.
            PackageManager manager = getActivity().getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(
                        getActivity().getPackageName(), 0);
                int version = info.versionCode;
                if (prefs.getInt("lastAppVersion", -1) < version)
                    prefs.edit().putInt("lastAppVersion", version).apply();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Failing to read the app's own package info counts as a failed restore.
                backup = false;
            }

            return backup;
        }

        /**
         * Copies the database backup over the live database, then the internal file backup over
         * its live copy. A missing backup or unwritable folder fails one step but not the other,
         * while an exception skips the rest. The upgrade call and the detector notice run after
         * both steps, even when they failed.
         */
        private boolean recoverDatabaseFromBackup() {
            boolean backup = true;
            try {
                File sd = new File(Environment.getExternalStorageDirectory()
                        + "/SwiftOpen/backups/");
                File destination;
                FileChannel src;
                FileChannel dst;

                // recover database
                destination = getActivity().getDatabasePath(DATABASE_NAME).getParentFile();

                destination.mkdirs();

                if (destination.canWrite()) {
                    String currentDBPath = DATABASE_NAME;
                    String backupDBPath = DATABASE_NAME;
                    // Parent folder plus DATABASE_NAME is the same path getDatabasePath returned,
                    // so the live file is overwritten in place.
                    File currentDB = new File(destination, currentDBPath);
                    File backupDB = new File(sd, backupDBPath);
                    if (backupDB.exists()) {
                        src = new FileInputStream(backupDB).getChannel();
                        try {
                            // Opening the FileOutputStream truncates the live database first, so a
                            // shorter backup leaves no trailing bytes of the old file.
                            dst = new FileOutputStream(currentDB).getChannel();
                            try {
                                dst.transferFrom(src, 0, src.size());
                            } finally {
                                dst.close();
                            }
                        } finally {
                            src.close();
                        }
                        // These DatabaseHelper calls run only after both channels are closed, so
                        // they see the fully copied file.
                        DatabaseHelper.getInstance(getActivity()).callDatabase();
                        // initializing new database
                        DatabaseHelper.getInstance(getActivity()).initDatabase();
                    } else {
                        Log.w("restore_failed", "Database does not exist.");
                        // With no database backup the live database is left as it was, and the
                        // file step still runs.
                        backup = false;
                    }
                } else {
                    Log.w("restore_failed", "Cannot write database.");
                    backup = false;
                }

                // recover file
                destination = getActivity().getFilesDir();

                // getFilesDir normally exists already; mkdirs is then a no-op and canWrite
                // decides.
                destination.mkdirs();

                if (destination.canWrite()) {

                    String currentFilePath = FILE_NAME;
                    String backupFilePath = FILE_NAME;
                    File currentFile = new File(destination, currentFilePath);
                    File backupFile = new File(sd, backupFilePath);
                    if (backupFile.exists()) {
                        src = new FileInputStream(backupFile).getChannel();
                        try {
                            dst = new FileOutputStream(currentFile).getChannel();
                            try {
                                // Same truncate-then-transfer copy as the database step, in the
                                // opposite direction from backUpToFile.
                                dst.transferFrom(src, 0, src.size());
                            } finally {
                                dst.close();
                            }
                        } finally {
                            src.close();
                        }
                    } else {
                        Log.w("restore_failed", "File backup does not exist.");
                        backup = false;
                    }
                } else {
                    Log.w("restore_failed", "Cannot write file.");
                    backup = false;
                }
            } catch (Exception e) {
                // Any exception, including one from the DatabaseHelper calls, ends both copy steps
                // here and reports failure. The code after this block still runs.
                Log.w("restore_failed", "Backup to file has failed: " + e);
                backup = false;
            }

            // Make sure version is correct
            DatabaseHelper.getInstance(getActivity()).callUpgrade();

            //Notify Detector that database has been restored.
            if (FloatingLauncherAndDetector.isRunning) {
                // Sends the same code 5 notice as the preferences-only restore, so the detector
                // hears about every restore that touches the database, successful or not.
                FloatingLauncherAndDetector.sendData(getActivity(),
                        FloatingLauncherAndDetector.class,
                        StandOutWindow.DISREGARD_ID,
                        5, null, null,
                        StandOutWindow.DISREGARD_ID);
            }
            // True only if both the database and the internal file were copied without error.
            return backup;
        }

    }

}
