/*
 * Runs a setup wizard in which the user picks the left or right screen edge for a border detector,
 * then builds a full default configuration from that choice. The user picks a side by tapping the
 * selector rows or the detector previews; changeToLeftBD and changeToRightBD keep the radio
 * buttons and preview colours in step. Done first checks usage access and, on Marshmallow and up,
 * the call-log permission, sending the user out to system settings and back through this
 * activity's intent when needed. executeAutoSetup then does the work on a worker thread: it wipes
 * the stored cells and table map, writes grid prefs, recreates four tables, reuses or creates a
 * detector, fills cells from recent app usage and call history, and opens either ShowcaseActivity
 * or ListOfApps. The isLeft field, addedApps and the two radio buttons are the state shared
 * between the UI callbacks and that worker thread.
 */
package apps.ipsofacto.swiftopen.wizard;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.Database.DatabaseHelper;
import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.Models.BorderDetectorData;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.Settings.ListOfApps;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.IconPackManager;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import wei.mark.standout.StandOutWindow;

public class WizardBDActivity extends AppCompatActivity {

    /**
     * Indeterminate, non-cancelable dialog created in executeAutoSetup and dismissed by the setup
     * worker thread once every write is done; it is null until Done starts setup.
     */
    MaterialDialog progressDialog;
    /**
     * onAutosetupEnd skips the manual picker only when more than this many apps were placed, so 13
     * or more lead to ShowcaseActivity.
     */
    public static final int MIN_APPS_SKIP_MANUAL_SETUP = 12;
    /**
     * Caps how many apps addAppsAndCalls places, matching the 16 entries in its slot arrays;
     * ListOfApps is told it may select this number minus the apps already placed.
     */
    public static final int MAX_APPS_TO_ADD = 16;

    Context mContext;
    SwitchCompat launcherEnabledSwitch;
    RadioButton leftRB;
    RadioButton rightRB;
    /**
     * Written by the setup worker thread (true unless the right radio button is checked, so also
     * when neither is) and read afterwards by the mirroring step and by onAutosetupEnd.
     */
    boolean isLeft;
    View leftDetector;
    View rightDetector;
    /**
     * Collects the labels of placed apps, not their package names; its size decides which screen
     * follows setup, and it is passed to ListOfApps as the preselection.
     */
    ArrayList<String> addedApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each lifecycle callback reports to the start trace before calling super, the same order
        // as in onStart and onResume.
        AppStartTrace.setLauncherActivityOnCreateTime(WizardBDActivity.class.getName());
        // The theme is set before super.onCreate and setContentView so the inflated views pick it
        // up.
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_bd_activity_layout);

        mContext = this;
        addedApps = new ArrayList<>();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_wizard_bd);
        setSupportActionBar(toolbar);

        ThemeUtils.updateActivityTitleForLocale(this);

        View leftSelectorLL = findViewById(R.id.left_selector_ll);
        View rightSelectorLL = findViewById(R.id.right_selector_ll);
        leftRB = (RadioButton) leftSelectorLL.findViewById(R.id.left_radiobutton);
        rightRB = (RadioButton) rightSelectorLL.findViewById(R.id.right_radiobutton);
        leftDetector = findViewById(R.id.left_detector_wizard);
        rightDetector = findViewById(R.id.right_detector_wizard);
        // The selector rows and the detector previews both route to the same two methods, so radio
        // state and preview colours cannot drift apart.
        leftSelectorLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToLeftBD();
            }
        });
        rightSelectorLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToRightBD();
            }
        });

        // Only ACTION_DOWN selects, so a drag over the preview selects once; returning false
        // leaves the touch unconsumed.
        leftDetector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    changeToLeftBD();
                }
                return false;
            }
        });
        rightDetector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    changeToRightBD();
                }
                return false;
            }
        });

        DisplayMetrics dm = getResources().getDisplayMetrics();

        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Both previews take the stored detector offset and length in pixels, defaulting to 200 dp
        // converted; with density 2.0 and no prefs saved, both the top margin and the height
        // become 400 px.
        RelativeLayout.LayoutParams paramsLeft = (RelativeLayout.LayoutParams) leftDetector.getLayoutParams();
        paramsLeft.setMargins(0, sPrefs.getInt("bDPosP", (int)(200 * dm.density)), 0, 0);
        paramsLeft.height = sPrefs.getInt("bDLengthP", (int) (200 * dm.density));
        leftDetector.setLayoutParams(paramsLeft);

        RelativeLayout.LayoutParams paramsright = (RelativeLayout.LayoutParams) rightDetector.getLayoutParams();
        paramsright.setMargins(0, sPrefs.getInt("bDPosP", (int)(200 * dm.density)), 0, 0);
        paramsright.height = sPrefs.getInt("bDLengthP", (int) (200 * dm.density));
        rightDetector.setLayoutParams(paramsright);

        findViewById(R.id.done_button_wizard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneClick();
            }
        });

        // This local int shadows the boolean field. usagePermissionDialog sets the extra to 0 for
        // left or 1 for right before opening usage-access settings; a plain launch has no extra
        // and gets -1, so neither branch runs. On return the side is restored and the check runs
        // again, which either proceeds toward setup or shows the dialog again.
        int isLeft = getIntent().getIntExtra("from_permissions", -1);
        if (isLeft == 0) {
            changeToLeftBD();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestAutosetupPermissionsM();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                requestAutosetupPermissionsL();
            }
        } else if (isLeft == 1) {
            changeToRightBD();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestAutosetupPermissionsM();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                requestAutosetupPermissionsL();
            }
        }

        // Sends message code 5 to the floating window service only while it is running;
        // onDoneClick sends the same message.
        if (FloatingLauncherAndDetector.isRunning) {
            FloatingLauncherAndDetector.sendData(mContext,
                    FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID,
                    5, null, null,
                    StandOutWindow.DISREGARD_ID);
        }
        // Screen dimensions are initialised on a separate thread so onCreate does not wait;
        // nothing joins this thread.
        Thread init = new Thread(new Runnable() {
            @Override
            public void run() {
                SettingsUtils.initScreenDimens(mContext);
            }
        });
        init.start();
    }

    /**
     * leftAnimation fades from red_transparency to wizard_divider and is applied to the right
     * preview, while rightAnimation fades from wizard_divider to red_transparency on the left one.
     * The chosen left preview therefore ends red_transparency and the other ends in the divider
     * colour.
     */
    private void changeToLeftBD() {
        ValueAnimator leftAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.red_transparency), getResources().getColor(R.color.wizard_divider));
        ValueAnimator rightAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.wizard_divider), getResources().getColor(R.color.red_transparency));
        leftAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                rightDetector.setBackgroundColor((Integer)animator.getAnimatedValue());            }

        });
        rightAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                leftDetector.setBackgroundColor((Integer)animator.getAnimatedValue());            }

        });
        // The fades run only when the selection actually changes; choosing the side that is
        // already checked just sets the radio states again.
        if (!leftRB.isChecked()) {
            rightAnimation.start();
            leftAnimation.start();
        }
        leftRB.setChecked(true);
        rightRB.setChecked(false);
    }

    /**
     * Mirror of changeToLeftBD, except that here each animation drives the preview it is named
     * after: the right preview ends red_transparency and the left one ends wizard_divider.
     */
    private void changeToRightBD() {
        ValueAnimator leftAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.red_transparency), getResources().getColor(R.color.wizard_divider));
        ValueAnimator rightAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), getResources().getColor(R.color.wizard_divider), getResources().getColor(R.color.red_transparency));
        leftAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                leftDetector.setBackgroundColor((Integer)animator.getAnimatedValue());            }

        });
        rightAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                rightDetector.setBackgroundColor((Integer)animator.getAnimatedValue());            }

        });
        if (!rightRB.isChecked()) {
            rightAnimation.start();
            leftAnimation.start();
        }
        leftRB.setChecked(false);
        rightRB.setChecked(true);
    }

    /**
     * Permission checks come first on Lollipop and above; below Lollipop there is no usage access
     * to ask for, so setup starts at once.
     */
    private void onDoneClick() {
        if (FloatingLauncherAndDetector.isRunning) {
            FloatingLauncherAndDetector.sendData(mContext,
                    FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID,
                    5, null, null,
                    StandOutWindow.DISREGARD_ID);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestAutosetupPermissionsM();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requestAutosetupPermissionsL();
        } else {
            executeAutoSetup();
        }
    }

    /**
     * Usage access is checked first, and the call-log permission is requested only once usage
     * access is allowed. A request with code 0 finishes in onRequestPermissionsResult, which
     * starts setup.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestAutosetupPermissionsM() {
        if (!usageStatsEnabled()) {
            usagePermissionDialog();
        } else {
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                // CALL_PHONE is requested together with READ_CALL_LOG, although only READ_CALL_LOG
                // is checked here.
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG}, 0);
            } else {
                executeAutoSetup();
            }
        }
    }

    /**
     * Below Marshmallow there is no runtime call-log request, so usage access is the only gate
     * before setup.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestAutosetupPermissionsL() {
        if (!usageStatsEnabled()) {
            usagePermissionDialog();
        } else {
            executeAutoSetup();
        }
    }

    /**
     * Request code 0 starts setup whatever grantResults says; addAppsAndCalls checks READ_CALL_LOG
     * again and falls back to an empty call map if it was denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 0:
                this.executeAutoSetup();
                break;
        }
    }

    /**
     * Reads this package's usage-stats app-op. Only MODE_ALLOWED counts as granted, so
     * MODE_DEFAULT, MODE_IGNORED or a NameNotFoundException all give false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean usageStatsEnabled(){
        boolean granted = false;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            granted = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return granted;
    }

    /**
     * With autoDismiss(false) and cancelable(false), the two buttons are the only way out; each
     * dismisses the dialog after a 150 ms delay posted on a Handler created on the main thread.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void usagePermissionDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.permissions_autosetup_title)
                .content(R.string.permissions_autosetup_message)
                .positiveText(R.string.permissions_autosetup_positive)
                .negativeText(R.string.permissions_autosetup_negative)
                .autoDismiss(false)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                // The return intent carries the chosen side (0 left, 1 right) so
                                // onCreate can restore it; FLAG_ACTIVITY_CLEAR_TOP removes
                                // activities above an existing instance of this activity in the
                                // task.
                                Intent intent = new Intent(mContext, WizardBDActivity.class);
                                intent.putExtra("from_permissions", leftRB.isChecked() ? 0 : 1);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                SettingsUtils.takeToAppsUsageSettings((Activity)mContext, intent);
                            }
                        }, 150);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                // Declining still leads to setup: on Marshmallow and up through
                                // the call-log request and onRequestPermissionsResult, otherwise
                                // directly. Without usage access, addAppsAndCalls finds no recent
                                // apps on Lollipop and up, so none get placed.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG}, 0);
                                } else {
                                    executeAutoSetup();
                                }
                            }
                        }, 150);
                    }
                })
                .show();
    }

    /**
     * Shows the progress dialog, then a new thread rebuilds everything in a fixed order: wipe,
     * grid prefs, tables, detector, folder, tab, toggle and app cells, and optional mirroring. The
     * dialog is dismissed and the next screen started from that same thread.
     */
    private void executeAutoSetup() {

        progressDialog = new MaterialDialog.Builder(this)
                .title(R.string.wizard_bd_loading_dialog)
                .cancelable(false)
                .progress(true, 0).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Delete any existing settings
                DatabaseHelper.getInstance(mContext).deleteCellsDatabase();
                // The cells database and the table map are both cleared before the four tables are
                // recreated below, so nothing from a previous configuration survives.
                StoreMapOfTables.deleteMap(mContext);

                //setup basic settings
                isLeft = false;
                SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor sEdit = sPrefs.edit();

                if (!rightRB.isChecked())
                    isLeft = true;

                // The grid size is stored as strings, 3 columns by 4 rows; every cell written
                // below uses columns 0 to 2 and rows 0 to 3.
                sEdit.putString("numberOfColumns", "3");
                sEdit.putString("numberOfRows", "4");
                sEdit.apply();

                //create tables
                StoreMapOfTables.putGenericTableWithName(mContext, getResources().getString(R.string.folder_swiftopen));
                // addAllGridFolders reuses these same four name strings, with launch-intent values
                // 1 to 4 in this same creation order.
                StoreMapOfTables.putGenericTableWithName(mContext, getResources().getString(R.string.folder_recents));
                StoreMapOfTables.putGenericTableWithName(mContext, getResources().getString(R.string.folder_apps));
                StoreMapOfTables.putGenericTableWithName(mContext, getResources().getString(R.string.folder_toggles));

                //create border detector
                BorderDetectorsDBAccess db = new BorderDetectorsDBAccess(mContext);
                BorderDetectorData bd;
                // When a detector already exists, the one with ID 1 is reused and moved instead of
                // a new one being added.
                if (db.isDatabaseEmpty()) {
                    Log.d("asfa", "wizard detectors db empty");
                    bd = db.addNewDetector(true, mContext);
                } else {
                    Log.d("asfa", "detectors db NOT empty");
                    bd = db.getBorderDetector(1, mContext);
                }
                // side 0 is left, 2 is right
                bd.setSide(isLeft ? 0 : 2);
                db.updateDetectorLocation(bd);

                GridsDBAccess gridsDB = new GridsDBAccess(mContext);
                CellData cData = gridsDB.getCellData(-1, bd.getId(), 0);
                // The cells table was dropped above, so a reused detector has lost its action: it is
                // written again, pointing at the first grid created above ("Main").
                if (cData.getType() == 4)
                    Log.d("asfa", "YES GRID_FOLDER, det ID:" + bd.getId());
                else {
                    Log.d("asfa", "NOT GRID_FOLDER");
                    gridsDB.getDefaultFolderForBD(bd.getId(), 0, mContext);
                }

                //add grid folders
                addAllGridFolders();

                //add alt tabs
                addAltTabsAndHomes();

                //add toggles
                addToggles();

                //add recent apps and calls
                addAppsAndCalls();

                // The layout written above puts the folder cells in column 0, which onAutosetupEnd
                // pairs with a right-side detector (foldersColumn 0). For a left detector, the
                // finished grids are passed through GridsDBAccess.swapLeftAndRight.
                if (isLeft) {
                    //swap left and right
                    ArrayList<Integer> defColumns = new ArrayList<>();
                    defColumns.add(1);
                    defColumns.add(2);
                    defColumns.add(3);
                    defColumns.add(4);
                    new GridsDBAccess(mContext).swapLeftAndRight(defColumns, 4, 3);
                }

                // This runs only after every database write in this thread has finished.
                progressDialog.dismiss();
                onAutosetupEnd();
            }
        }).start();
    }

    /**
     * For example, 14 placed apps lead to ShowcaseActivity, while 10 lead to ListOfApps with
     * maxSelected 6 and those 10 labels preselected.
     */
    private void onAutosetupEnd() {
        Log.d("orfa", "onautosetupend");
        Intent intent;
        if (addedApps.size() > MIN_APPS_SKIP_MANUAL_SETUP) {
            intent = new Intent(this, ShowcaseActivity.class);
            SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

            // showcase_folders_side is 1 for left and 0 for right, taken from the isLeft field;
            // foldersColumn below is 2 for left and 0 for right, taken from the radio button.
            if (isLeft)
                intent.putExtra("showcase_folders_side", 1);
            else intent.putExtra("showcase_folders_side", 0);
        } else {
            intent = new Intent(mContext, ListOfApps.class);
            Bundle extras = new Bundle();
            extras.putBoolean("fromSetup", true);
            extras.putInt("maxSelected", MAX_APPS_TO_ADD - addedApps.size());
            extras.putStringArrayList("preselectedApps", addedApps);
            extras.putInt("foldersColumn", (rightRB.isChecked()) ? 0 : 2);
            intent.putExtras(extras);
        }
        // NEW_TASK together with CLEAR_TASK starts the next screen in a fresh task with the
        // existing activities cleared; finish then closes this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        ((Activity) mContext).finish();
    }

    /**
     * Writes one type 8 folder cell per grid into table 0, column 0, rows 0 to 3, each with action
     * "0". The launch intent holds a grid number, ordered top to bottom as recents (2), swiftopen
     * (1), apps (3) and toggles (4).
     */
    private void addAllGridFolders() {
        //recents
        CellData grid2Cell = new CellData();
        grid2Cell.setName(getResources().getString(R.string.folder_recents));
        grid2Cell.setTable(0);
        grid2Cell.setRow(0);
        grid2Cell.setColumn(0);
        grid2Cell.setType(8);
        grid2Cell.setLaunchIntent(String.valueOf(2));
        grid2Cell.setAction(String.valueOf(0));

        // The same icon steps repeat for each folder: draw the drawable at its intrinsic size into
        // an ARGB_8888 bitmap, PNG-encode it (the quality value does not matter for lossless PNG),
        // and store the bytes in the cell.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap bm;
        Drawable d = getResources().getDrawable(R.drawable.fol_clock);
        bm = Bitmap.createBitmap(d.getIntrinsicWidth(),
                d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);

        bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] icon = stream.toByteArray();
        grid2Cell.setIconByteArray(icon);
        // One GridsDBAccess instance serves all four writes.
        GridsDBAccess gridsDB = new GridsDBAccess(mContext);
        gridsDB.updateCell(grid2Cell);
        Log.d("asfa", "added 1st all grid");

        //swiftopen
        CellData grid1Cell = new CellData();
        grid1Cell.setName(getResources().getString(R.string.folder_swiftopen));
        grid1Cell.setTable(0);
        grid1Cell.setRow(1);
        grid1Cell.setColumn(0);
        grid1Cell.setType(8);
        grid1Cell.setLaunchIntent(String.valueOf(1));
        grid1Cell.setAction(String.valueOf(0));

        stream = new ByteArrayOutputStream();
        d = getResources().getDrawable(R.drawable.ic_folder_border);
        bm = Bitmap.createBitmap(d.getIntrinsicWidth(),
                d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bm);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);

        bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
        icon = stream.toByteArray();
        grid1Cell.setIconByteArray(icon);
        gridsDB.updateCell(grid1Cell);


        //apps
        CellData grid3Cell = new CellData();
        grid3Cell.setName(getResources().getString(R.string.folder_apps));
        grid3Cell.setTable(0);
        grid3Cell.setRow(2);
        grid3Cell.setColumn(0);
        grid3Cell.setType(8);
        grid3Cell.setLaunchIntent(String.valueOf(3));
        grid3Cell.setAction(String.valueOf(0));

        stream = new ByteArrayOutputStream();
        d = getResources().getDrawable(R.drawable.fol_more);
        bm = Bitmap.createBitmap(d.getIntrinsicWidth(),
                d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bm);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);

        bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
        icon = stream.toByteArray();
        grid3Cell.setIconByteArray(icon);
        gridsDB.updateCell(grid3Cell);

        //toggles
        CellData grid4Cell = new CellData();
        grid4Cell.setName(getResources().getString(R.string.folder_toggles));
        grid4Cell.setTable(0);
        grid4Cell.setRow(3);
        grid4Cell.setColumn(0);
        grid4Cell.setType(8);
        grid4Cell.setLaunchIntent(String.valueOf(4));
        grid4Cell.setAction(String.valueOf(0));

        stream = new ByteArrayOutputStream();
        d = getResources().getDrawable(R.drawable.fol_settings);
        bm = Bitmap.createBitmap(d.getIntrinsicWidth(),
                d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bm);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);

        bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
        icon = stream.toByteArray();
        grid4Cell.setIconByteArray(icon);
        gridsDB.updateCell(grid4Cell);
    }

    /**
     * Gives each of tables 1 to 4 a column-0 cell in the same row as that table's folder cell in
     * table 0. Table 1 gets row 1 and table 2 gets row 0, both type 5; tables 3 and 4 get rows 2
     * and 3, type 12, named swiftactions[2].
     */
    private void addAltTabsAndHomes() {
        //tabs
        CellData alt1Cell = new CellData();
        alt1Cell.setColumn(0);
        alt1Cell.setRow(1);
        alt1Cell.setTable(1);
        alt1Cell.setType(5);

        GridsDBAccess gridsDB = new GridsDBAccess(mContext);
        gridsDB.updateCell(alt1Cell);

        CellData alt2Cell = new CellData();
        alt2Cell.setColumn(0);
        alt2Cell.setRow(0);
        alt2Cell.setTable(2);
        alt2Cell.setType(5);

        gridsDB.updateCell(alt2Cell);

        //home buttons
        CellData apps_home_button = new CellData();
        apps_home_button.setColumn(0);
        apps_home_button.setRow(2);
        apps_home_button.setTable(3);
        apps_home_button.setName(mContext.getResources().getStringArray(R.array.swiftactions)[2]);
        apps_home_button.setType(12);
        gridsDB.updateCell(apps_home_button);

        CellData toggle_home_button = new CellData();
        toggle_home_button.setColumn(0);
        toggle_home_button.setRow(3);
        toggle_home_button.setTable(4);
        toggle_home_button.setName(mContext.getResources().getStringArray(R.array.swiftactions)[2]);
        toggle_home_button.setType(12);
        gridsDB.updateCell(toggle_home_button);
    }

    /**
     * Fills table 4, columns 1 and 2, rows 2 and 3. Each type is 26 plus the toggles_strings index
     * used for its name: index 0 gives 26, 3 gives 29, 1 gives 27, 2 gives 28.
     */
    private void addToggles() {
        CellData cdTog1 = new CellData();
        cdTog1.setColumn(1);
        cdTog1.setRow(2);
        cdTog1.setName(mContext.getResources().getStringArray(R.array.toggles_strings)[0]);
        cdTog1.setTable(4);
        cdTog1.setType(26);
        GridsDBAccess gridsDB = new GridsDBAccess(mContext);
        gridsDB.updateCell(cdTog1);

        CellData cdTog2 = new CellData();
        cdTog2.setColumn(2);
        cdTog2.setRow(2);
        cdTog2.setName(mContext.getResources().getStringArray(R.array.toggles_strings)[3]);
        cdTog2.setTable(4);
        cdTog2.setType(29);
        gridsDB.updateCell(cdTog2);

        CellData cdTog3 = new CellData();
        cdTog3.setColumn(1);
        cdTog3.setRow(3);
        cdTog3.setName(mContext.getResources().getStringArray(R.array.toggles_strings)[1]);
        cdTog3.setTable(4);
        cdTog3.setType(27);
        gridsDB.updateCell(cdTog3);

        CellData cdTog4 = new CellData();
        cdTog4.setColumn(2);
        cdTog4.setRow(3);
        cdTog4.setName(mContext.getResources().getStringArray(R.array.toggles_strings)[2]);
        cdTog4.setTable(4);
        cdTog4.setType(28);
        gridsDB.updateCell(cdTog4);
    }

    /**
     * Works in stages: count recent calls per number, rank recently used apps, place up to 16 apps
     * into tables 1 and 3, then split table 2's eight slots between type 13 and type 14 cells
     * according to the call counts.
     */
    private void addAppsAndCalls() {
        GridsDBAccess gridsDB = new GridsDBAccess(mContext);

        HashMap<String, Integer> calledNumbers;
        // The call log is read only on Marshmallow and up with READ_CALL_LOG granted. Otherwise
        // the map stays empty, every callsRepeatedAbove result is 0, and table 2 gets eight type
        // 13 cells.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_CALL_LOG)
                        == PackageManager.PERMISSION_GRANTED)) {
            String strOrder = CallLog.Calls.DATE + " desc";

            Uri calls = Uri.parse("content://call_log/calls");
            Cursor c = mContext.getContentResolver()
                    .query(calls, null, null, null, strOrder);

            calledNumbers = new HashMap<>();
            if (c != null) {
                while (c.moveToNext()) {
                    String num = c.getString(
                            c.getColumnIndex(CallLog.Calls.NUMBER));// for  number
                    String duration = c.getString(
                            c.getColumnIndex(CallLog.Calls.DATE));// for  date
                    long curTime = System.currentTimeMillis();

                    // Rows come newest first, so the first call older than 30 days ends the loop.
                    // toDays truncates, so a call 30 days and 20 hours old still counts (30 is not
                    // greater than 30), while one 31 days old stops the loop.
                    if (TimeUnit.MILLISECONDS.toDays(curTime - Long.decode(duration)) > 30)
                        break;

                    // Each number maps to how many times it appears in the window; that count
                    // feeds callsRepeatedAbove.
                    if (calledNumbers.containsKey(num)) {
                        calledNumbers.put(num, calledNumbers.get(num) + 1);
                    } else calledNumbers.put(num, 1);
                }
                c.close();
            }
        } else calledNumbers = new HashMap<>();

        // The current home launcher's package is kept out of the ranking; the name stays empty if
        // the resolved entry has no activity info.
        String homeLauncherPackName = "";
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo res = mContext.getPackageManager().resolveActivity(homeIntent, 0);
        if (res.activityInfo != null) {
            homeLauncherPackName = res.activityInfo.packageName;
        }

        ArrayList<String> lastApps = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= 21) {
            if (usageStatsEnabled()) {
                long time = System.currentTimeMillis();
                final long[] initialTime = {time - TimeUnit.DAYS.toMillis(30)};
                final long[] endTime = {time};
                UsageStatsManager mUsageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
                // Usage is aggregated in monthly buckets over the last 30 days; one package can
                // appear in more than one bucket, which is why the contains check below is needed.
                List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_MONTHLY, initialTime[0], endTime[0]);

                // Keys are foreground time in descending order and must be unique, so equal times
                // are bumped by 1 ms until free. Two apps at 5000 ms become 5000 and 5001, and the
                // one inserted second then ranks first.
                SortedMap<Long, String> usedApps = new TreeMap<>(Collections.reverseOrder());
                for (UsageStats usageStats : stats) {
                    long usedTime = usageStats.getTotalTimeInForeground();
                    while (usedApps.containsKey(usedTime))
                        usedTime++;

                    usedApps.put(usedTime, usageStats.getPackageName());
                }

                // Walks from the highest usage down and stops after 25 distinct packages or at the
                // end; the launcher, com.android.systemui and android are skipped. The cap sits
                // above 16, so packages dropped later for having no launch intent can be replaced.
                for (Iterator<Map.Entry<Long, String>> it = usedApps.entrySet().iterator(); it.hasNext()
                        && // stop after certain number of apps are added
                        lastApps.size() < 25; ) {

                    String packName = it.next().getValue();
                    if (!packName.equals(homeLauncherPackName)
                            && !packName.equals("com.android.systemui")
                            && !packName.equals("android")
                            && !lastApps.contains(packName))
                        lastApps.add(packName);
                }
            }
        } else {
            // Before Lollipop, the recent-task list is used instead: index 0 is skipped, the same
            // three packages are excluded, and duplicates are not filtered.
            ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RecentTaskInfo> mList = mActivityManager.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_IGNORE_UNAVAILABLE);

            for (int i = 1; i < mList.size(); i++) {
                String packName = mList.get(i).baseIntent.getComponent().getPackageName();
                if (!packName.equals(homeLauncherPackName)
                        && !packName.equals("com.android.systemui")
                        && !packName.equals("android"))
                    lastApps.add(packName);
            }
        }

        PackageManager pm = getPackageManager();
        // One CellData is reused for every app; each field it carries is set again before every
        // updateCell.
        CellData appCellData = new CellData();
                /*
        Column order: 1, 2, 1, 2, 1, 1, 2, 2, 1, 2, 1, 2, 1, 2, 1, 2
        Row    order: 1, 1, 2, 2, 0, 3, 3, 0, 3, 3, 2, 2, 1, 1, 0, 0
         */
        int[] availColumns = {1, 2, 1, 2, 1, 1, 2, 2, 1, 2, 1, 2, 1, 2, 1, 2};
        int[] availRows = {1, 1, 2, 2, 0, 3, 3, 0, 3, 3, 2, 2, 1, 1, 0, 0};
        int[] availGrids = {1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 3, 3, 3};
        // i walks the candidate packages while iconc counts only placed apps, so a package that is
        // missing or has no launch intent does not use up a slot.
        for (int i = 0, iconc = 0; i < lastApps.size() && iconc < MAX_APPS_TO_ADD; i++) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(lastApps.get(i), 0);
                Intent launchIntent = pm.getLaunchIntentForPackage(lastApps.get(i));
                if (launchIntent != null) {
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appCellData.setLaunchIntent(launchIntent.toUri(Intent.URI_INTENT_SCHEME));
                    appCellData.setName("" + pm.getApplicationLabel(ai));

                    appCellData.setType(1);
                    appCellData.setColumn(availColumns[iconc]);
                    appCellData.setRow(availRows[iconc]);
                    appCellData.setTable(availGrids[iconc]);
                    iconc++;

                    Drawable appIcon;
                    // The icon-pack lookup falls back to the system icon when the selected pack is
                    // not found or has no icon for this package.
                    String iconPack = Prefs.getIconPack(mContext);
                    if (iconPack.equals("system")) {
                        appIcon = ai.loadIcon(pm);
                    } else {
                        Drawable themeDrawable = null;
                        IconPackManager manager = IconPackManager.getInstance(mContext);
                        HashMap<String, IconPackManager.IconPack> packs = manager.getAvailableIconPacks(false);
                        IconPackManager.IconPack pack = packs.get(iconPack);

                        if (pack != null) {
                            themeDrawable = pack.getDrawableIconForPackage(ai.packageName, null);
                        }

                        if (themeDrawable == null) {
                            appIcon = ai.loadIcon(pm);
                        } else {
                            appIcon = themeDrawable;
                        }
                    }
                    Bitmap bitmap;
                    // A BitmapDrawable's bitmap is used directly; any other drawable is rendered
                    // at its intrinsic size, as in addAllGridFolders.
                    if (appIcon instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) appIcon).getBitmap();
                    } else {
                        Bitmap bm;
                        Drawable d = appIcon;
                        bm = Bitmap.createBitmap(d.getIntrinsicWidth(),
                                d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

                        Canvas canvas = new Canvas(bm);
                        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        d.draw(canvas);
                        bitmap = bm;
                    }

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] icon = stream.toByteArray();
                    appCellData.setIconByteArray(icon);

                    addedApps.add("" + ai.loadLabel(pm));

                    gridsDB.updateCell(appCellData);
                }

            } catch (PackageManager.NameNotFoundException e) {
                // A package taken from usage or task history that cannot be found is logged and
                // skipped without taking a slot.
                Log.w("packname error", "Package name not found: " + lastApps.get(i));
            }
        }

        // By default all eight table-2 slots are type 13. If 5 numbers were each called 6 times,
        // callsRepeatedAbove(5) is 5, which is more than 4, giving 6 and 2. If 6 numbers were each
        // called 16 times, callsRepeatedAbove(15) is 6, more than 5, giving 4 and 4. The two
        // counts always add up to 8.
        int appsNum = 8;
        int callsNum = 0;
        if ((callsRepeatedAbove(15, calledNumbers) > 5)
                || (callsRepeatedAbove(7, calledNumbers) > 8)) {
            appsNum = 4;
            callsNum = 4;

        } else if (callsRepeatedAbove(5, calledNumbers) > 4) {
            appsNum = 6;
            callsNum = 2;
        }

        // The slots run row by row across columns 1 and 2; app cells take the first appsNum and
        // call cells (type 14) take the rest, so call cells end up in the lowest rows.
        int[] appsRecents_columns = {1, 2, 1, 2, 1, 2, 1, 2};
        int[] appsRecents_rows = {0, 0, 1, 1, 2, 2, 3, 3};

        for (int p = 0; p < appsNum; p++) {
            appCellData = new CellData();
            appCellData.setColumn(appsRecents_columns[p]);
            appCellData.setRow(appsRecents_rows[p]);

            appCellData.setName(mContext.getResources().getStringArray(R.array.swiftactions)[3]);
            appCellData.setTable(2);
            appCellData.setType(13);

            gridsDB.updateCell(appCellData);
        }

        for (int i = appsNum; i < appsNum + callsNum; i++) {
            appCellData = new CellData();

            appCellData.setColumn(appsRecents_columns[i]);
            appCellData.setRow(appsRecents_rows[i]);

            appCellData.setName(mContext.getResources().getStringArray(R.array.swiftactions)[3]);
            appCellData.setTable(2);
            appCellData.setType(14);

            gridsDB.updateCell(appCellData);
        }
    }

    /**
     * Counts the numbers whose call count is strictly greater than num; an empty map gives 0.
     */
    private int callsRepeatedAbove(int num, HashMap<String, Integer> calledNumbers) {
        int callsRepeated = 0;

        for (Map.Entry<String, Integer> pair: calledNumbers.entrySet()) {
            if (pair.getValue() > num)
                callsRepeated++;
        }

        return callsRepeated;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(WizardBDActivity.class.getName());
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Reports the start time to the trace before super.onStart, matching onCreate and
        // onResume.
        AppStartTrace.setLauncherActivityOnStartTime(WizardBDActivity.class.getName());
        super.onStart();
    }
}
