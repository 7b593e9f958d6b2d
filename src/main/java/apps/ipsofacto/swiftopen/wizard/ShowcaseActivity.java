/*
 * Walks the user through the app once the grid is set up. onCreate reads the row and column counts
 * from preferences and fills a GridLayout with CellViews built from the stored cells of grid 1. It
 * then waits for the first layout pass that has a nonzero width, sizes the cells from the measured
 * grid and picks one of two paths. A normal launch runs a three-step showcase sequence. A relaunch
 * carrying the draw-permission extra goes straight to the ready screen. Dismissing the last
 * showcase item either shows the overlay-permission panel or calls onSwiftOpenReady.
 * onSwiftOpenReady starts the floating service on a worker thread and loops a hand animation at
 * the border detector's position; onDestroy cancels that shared valueAnimator.
 */
package apps.ipsofacto.swiftopen.wizard;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import com.transitionseverywhere.TransitionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.ipsofacto.swiftopen.CustomViews.CellView;
import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.Models.BorderDetectorData;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.SettingsActivityMain;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.FolderData;
import apps.ipsofacto.swiftopen.utils.ImageUtils;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.google.firebase.perf.metrics.AppStartTrace;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import wei.mark.standout.StandOutWindow;

// Wizard activity that shows the user how to use the app after the initial configuration.
public class ShowcaseActivity extends Activity {

    /**
     * Holds this activity; listeners and helpers use it as a Context and also cast it back to
     * Activity.
     */
    Context mContext;
    /**
     * onActivityResult only checks the overlay permission again when the result arrives with this
     * request code.
     */
    private static final int OVERLAY_PERMISSION_REQ_CODE = 0;
    GridLayout mGrid;
    TextView readyTV;
    /**
     * Views resized in initShowcase so the second and third showcase items outline columns of the
     * grid.
     */
    View highlight1, highlight2;
    TextView contentTV;
    LinearLayout permissionsLayout;
    ImageView handIV;
    DisplayMetrics dm;
    /**
     * cellWidth and cellHeight are set only in updateSizes once the grid is measured; the row and
     * column counts come from preferences.
     */
    int cellWidth, cellHeight, numberOfRows, numberOfColumns;
    /**
     * Primary folders side from the launch extras. 0 puts the narrow highlight on the left and 1
     * puts it on the right; any other value leaves both highlight layouts as inflated.
     */
    int side = 0;
    /**
     * Set when the launch extras contain the draw-permission string; it makes the layout callback
     * skip the showcase.
     */
    Boolean fromPermission = false;
    /**
     * Guards the global layout listener so its work runs at most once, even if more layout passes
     * fire before it is removed.
     */
    boolean vtoExecuted = false;
    /**
     * Created in onSwiftOpenReady and cancelled there and in onDestroy; it loops forever once
     * started.
     */
    ValueAnimator valueAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("apps.ipsofacto.swiftopen.wizard.ShowcaseActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.showcase_layout);
        mContext = this;
        Log.d("orfa" , "on create showcase");
        // Extras can be null on a plain launch; side then stays 0, fromPermission stays false and
        // the full showcase runs.
        Bundle bundle= getIntent().getExtras();
        if (bundle != null) {
            side = bundle.getInt("showcase_folders_side");
            if (bundle.getString("extra_showcase_after_draw_permission") != null) {
                fromPermission = true;
            }
        }
        mGrid = (GridLayout) findViewById(R.id.grid_for_showcase);
        highlight1 = findViewById(R.id.highlight1);
        highlight2 = findViewById(R.id.highlight2);
        contentTV = (TextView) findViewById(R.id.content_tv);
        permissionsLayout = (LinearLayout) findViewById(R.id.permission_request_layout);
        handIV = (ImageView) findViewById(R.id.hand_imageview);
        readyTV = (TextView) findViewById(R.id.ready_textview);
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Get number of columns and rows from user preferences
        numberOfColumns = Integer.parseInt(mPrefs.getString("numberOfColumns", "3"));
        numberOfRows = Integer.parseInt(mPrefs.getString("numberOfRows", "4"));
        dm = getBaseContext().getResources().getDisplayMetrics();
        // Width and height are 0 until the grid is measured, so cell sizing and the highlights
        // wait for a layout callback instead of running here.
        ViewTreeObserver vto = mGrid.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Passes that report zero width are ignored and the listener stays registered
                    // until one reports a real width.
                    if (mGrid.getWidth() > 0) {
                        if (!vtoExecuted) {
                            // The flag is set before updateSizes because resizing the children
                            // triggers further layout passes that would otherwise repeat this
                            // block.
                            vtoExecuted = true;
                            updateSizes(mGrid.getWidth(), mGrid.getHeight());
                            if (!fromPermission) {
                                initShowcase();
                            }
                            else {
                                // On the permission path the grid is hidden at once and the ready
                                // screen replaces the showcase.
                                mGrid.setVisibility(View.GONE);
                                onSwiftOpenReady();
                            }
                            // The vto reference was captured in onCreate, and removing a listener
                            // from a ViewTreeObserver that is no longer alive throws
                            // IllegalStateException. vtoExecuted still stops a rerun if removal is
                            // skipped.
                            if (vto.isAlive()) {
                                vto.removeOnGlobalLayoutListener(this);
                                Log.d("shcafa" ,"remove viewtree");
                            }
                            else Log.d("shcafa" ,"not alive");
                        }
                        else
                            Log.d("shcafa" ,"vto executed");
                    }
                }
            });
        }
        // Runs before any layout callback, so every cell exists, still INVISIBLE, by the time
        // updateSizes sizes it and shows it.
        createGrid(mGrid);
    }

    /**
     * Both highlights are four cells tall whatever numberOfRows is. With a grid 900 px wide and 3
     * columns, cellWidth is 300, so highlight1 is 300 px wide and highlight2 is 600 px wide on the
     * opposite edge.
     */
    private void initShowcase() {
        RelativeLayout.LayoutParams h1Params = (RelativeLayout.LayoutParams)highlight1.getLayoutParams();
        RelativeLayout.LayoutParams h2Params = (RelativeLayout.LayoutParams)highlight2.getLayoutParams();
        Log.d("shcafa" ,"init showcase");
        String item2String = "";
        // Set layout params according to primary folders side chosen in previous step (if any)
        if (side == 0) {
            h1Params.height = cellHeight * 4;
            h1Params.width = cellWidth;
            h1Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            h2Params.height = cellHeight * 4;
            h2Params.width = cellWidth * 2;
            h2Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            item2String = getString(R.string.first_folders_right);
        }
        else if (side == 1) {
            h1Params.height = cellHeight * 4;
            h1Params.width = cellWidth;
            h1Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            h2Params.height = cellHeight * 4;
            h2Params.width = cellWidth * 2;
            h2Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            item2String = getString(R.string.first_folders_left);
        }
        // Configure delay between showcase items
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(300L);

        // Items are shown in insertion order: the outside view first, then highlight1, then
        // highlight2.
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence((Activity)mContext);
        // Assign delay to sequence
        sequence.setConfig(config);
        // Add showcase items
        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder((Activity) mContext)
                        .setTarget(findViewById(R.id.outside_view))
                        .setContentText(getString(R.string.first_touch_to))
                        .withRectangleShape()
                        .setDismissOnTouch(true)
                        .build()
        );
        sequence.addSequenceItem(
                new MaterialShowcaseView.Builder((Activity) mContext)
                        .setTarget(highlight1)
                        .setContentText(item2String)
                        .withRectangleShape()
                        .setDismissOnTouch(true)
                        .build()
        );
        // Kept in a final local so the dismiss listener can recognise the last item by reference.
        final MaterialShowcaseView lastShowcase = new MaterialShowcaseView.Builder((Activity) mContext)
                .setTarget(highlight2)
                .setContentText(getString(R.string.first_content))
                .setDismissOnTouch(true)
                .withRectangleShape()
                .build();
        sequence.addSequenceItem(lastShowcase);
        sequence.start();
        // If there's an overlay permission needed, request it after the last showcase
        // was dismissed
        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {
                Log.d("shcafa" ,"onDismiss. i:" + position);
                // Dismissals of the first two items are only logged; only the last item decides
                // between the permission panel and the ready screen.
                if (lastShowcase == itemView) {
                    // The SDK check short-circuits, so canDrawOverlays, which exists from API 23,
                    // is never called on older releases; those go straight to the ready screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                            !Settings.canDrawOverlays(mContext)) {
                        TransitionManager.beginDelayedTransition((RelativeLayout)findViewById(R.id.showcase_activity));
                        mGrid.setVisibility(View.GONE);
                        permissionsLayout.setVisibility(View.VISIBLE);
                        Button proceedButton = (Button) findViewById(R.id.positive_button);
                        proceedButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Relaunches this activity with the permission extra, so onCreate
                                // sets fromPermission and shows the ready screen instead of the
                                // showcase. SettingsUtils receives this intent together with the
                                // activity.
                                Intent intent = new Intent(mContext, ShowcaseActivity.class);
                                // Set intent flag to make sure multiple instances of this activity
                                // don't coexist
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("extra_showcase_after_draw_permission", "from_permission");
                                SettingsUtils.takeToOverlaySettings((Activity)mContext, intent);
                            }
                        });
                        Button skipButton = (Button) findViewById(R.id.negative_button);
                        skipButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Proceed to app settings
                                Intent intent = new Intent(mContext, SettingsActivityMain.class);
                                // Skipping opens the main settings screen and finishes the wizard
                                // without the overlay permission.
                                intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
                                                 Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                // Finish this wizard
                                ShowcaseActivity.this.finish();
                            }
                        });
                    }
                    else {
                        onSwiftOpenReady();
                    }
                    // Runs on both branches, so the showcase is switched off once its last item is
                    // dismissed, whether or not the permission is granted later.
                    Prefs.setShowAutoconfigShowcase(mContext, false);
                }
            }
        });
    }

    /**
     * On returning from overlay settings check whether permission has been granted.
     *
     * @param requestCode The original request code.
     * @param resultCode  The returned result, either RESULT_OK or RESULT_CANCELED
     * @param data        The returned intent.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the permission is still missing, nothing changes and the permission panel stays on
        // screen.
        switch (requestCode) {
            case OVERLAY_PERMISSION_REQ_CODE:
                if (Settings.canDrawOverlays(this)) {
                    onSwiftOpenReady();
                }
        }
    }

    /**
     * Shows the user that SWIFT-OPEN has been set up successfully.
     * It also starts the service if it is not running.
     */
    private void onSwiftOpenReady() {
        // Start the service off the UI thread
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Signal service to start if it's not running already
                if (!FloatingLauncherAndDetector.isRunning) {
                    // Sends request code 19 with no payload only while the running flag is false,
                    // then records that the service should be on. Because this runs on a separate
                    // thread, the UI work below does not wait for it.
                    FloatingLauncherAndDetector.sendData(mContext,
                            FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID,
                            19, null, null, StandOutWindow.DISREGARD_ID);
                    Prefs.setShouldBeOn(mContext, true);
                }
            }
        })).start();

        // Get number of columns from user preferences
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Columns are read again because this method can run on the permission path before any
        // showcase work.
        numberOfColumns = Integer.parseInt(mPrefs.getString("numberOfColumns", "3"));
        // The border detector determines where the hand is shown
        BorderDetectorsDBAccess bdAccess = new BorderDetectorsDBAccess(mContext);
        // Reads border detector 1 and places the hand from its side, position and length.
        BorderDetectorData bd = bdAccess.getBorderDetector(
                1, mContext);

        // Move the hand depending on the detector side
        int sideMultiplier = 1;
        // posY is the detector's vertical midpoint: a position of 400 and a length of 300 give a
        // top margin of 550 px. Side 0 aligns the hand to the left edge; any other side aligns it
        // right and sets the multiplier to -1 to mirror the motion.
        if (bd.getSide() == 0) {
            int posY = bd.getPosition() + bd.getLength() / 2;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) handIV.getLayoutParams();
            params.setMargins(0, posY, 0, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            int posY = bd.getPosition() + bd.getLength() / 2;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) handIV.getLayoutParams();
            params.setMargins(0, posY, 0, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            sideMultiplier = -1;
        }

        // Lets the visibility changes below animate instead of switching at once.
        TransitionManager.beginDelayedTransition((RelativeLayout) findViewById(R.id.showcase_activity));
        // Hide grid and permissions layout and make hand and textview visible
        mGrid.setVisibility(View.GONE);
        permissionsLayout.setVisibility(View.GONE);
        handIV.setVisibility(View.VISIBLE);
        readyTV.setVisibility(View.VISIBLE);

        // Move the hand across screen
        if (valueAnimator != null) {
            // This method can be reached from the dismiss listener, onActivityResult or the
            // relaunch path, so an earlier animator is stopped before it is replaced.
            valueAnimator.cancel();
        }
        // Translation runs from -30 dp to 150 dp, times the multiplier. At density 2.0 that is -60
        // to 300 px for a left detector, or 60 to -300 px for a right one, so the hand always
        // moves toward the screen centre.
        valueAnimator = ValueAnimator.ofInt(sideMultiplier * (int) (-30 * dm.density), sideMultiplier * (int) (150 * dm.density));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                handIV.setTranslationX((int) animation.getAnimatedValue());
            }
        });
        valueAnimator.setDuration(1000);
        // Loops until the activity is destroyed, jumping back to the start value each cycle
        // instead of reversing.
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimator.setRepeatMode(ValueAnimator.RESTART);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.start();
    }

    /**
     * Sets width and height to the grid cells
     * based on the grid's measured width and height.
     * @param rootWidth
     * @param rootHeight
     */
    private void updateSizes(int rootWidth, int rootHeight) {

        // Integer division drops the remainder: a 1000 px wide grid with 3 columns gives 333 px
        // cells and 1 px is left unused. A column or row count of 0 would throw
        // ArithmeticException here.
        cellWidth = (int) (rootWidth / numberOfColumns);
        cellHeight = (int) (rootHeight / numberOfRows);

        for (int i = 0; i < mGrid.getChildCount(); i++) {
            // A fresh LayoutParams per child fixes each cell to exactly one computed cell size,
            // and each cell becomes visible here for the first time.
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = cellWidth;
            params.height = cellHeight;

            CellView cellView = (CellView) mGrid.getChildAt(i);
            cellView.setLayoutParams(params);
            cellView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Initializes grid
     * @param grid
     */
    private void createGrid(GridLayout grid) {
        // Setting the column count makes the row-major addViews below wrap into rows.
        grid.setColumnCount(numberOfColumns);

        // Index i maps to row i / columns and column i % columns; with 3 columns, i = 7 is row 2,
        // column 1. The tag set here equals the id set in getCellView.
        for (int i = 0; i < numberOfRows * numberOfColumns; i++) {
            CellView cell = getCellView(i / numberOfColumns, i % numberOfColumns);
            cell.setVisibility(View.INVISIBLE);
            cell.setTag(i);
            grid.addView(cell);
        }
    }

    /**
     * Returns a cellview styled according to the type of the stored cell
     * @param row
     * @param column
     * @return
     */
    private CellView getCellView(int row, int column) {
        // Same row-major index as in createGrid: column 1 of row 2 with 3 columns gives 7.
        int id = column + numberOfColumns * row;
        // Each cell opens its own database access and reads grid 1 at the given row and column.
        CellData cellData = (new GridsDBAccess(mContext)).getCellData(1, row, column);
        String name = "";
        Drawable icon = null;
        // The stored type decides the label and icon. Type 0 shows an add icon with no name; types
        // 1, 2 and 3 decode the stored icon bytes; types 4 and 8 build folder data; type 5 gets a
        // fixed label and icon; other types ask SettingsUtils for the action name and icon.
        switch (cellData.getType()) {
            case 0:
                name = "";
                icon = getResources().getDrawable(R.drawable.ic_add);
                break;
            case 1:
                name = cellData.getName();
                byte[] icBytes = cellData.getIconByteArray();
                // A type 1 cell without icon bytes keeps its name and gets a CellView with a null
                // bitmap.
                if (icBytes == null) Log.d("sufa" ,"icBytes null. app:" + name);
                else {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(icBytes, 0, icBytes.length);
                    icon = new BitmapDrawable(mContext.getResources(), bitmap);
                }
                break;
            case 2:
                name = cellData.getName();
                byte[] icBytes3 = cellData.getIconByteArray();
                Bitmap bitmap3 = BitmapFactory.decodeByteArray(icBytes3, 0, icBytes3.length);
                icon = new BitmapDrawable(mContext.getResources(), bitmap3);
                break;
            case 3:
                name = cellData.getName();
                byte[] icBytes4 = cellData.getIconByteArray();
                Bitmap bitmap4 = BitmapFactory.decodeByteArray(icBytes4, 0, icBytes4.length);
                icon = new BitmapDrawable(mContext.getResources(), bitmap4);
                break;
            case 4:
            case 8:
                name = cellData.getName();
                byte[] icBytes8 = cellData.getIconByteArray();
                if (icBytes8 != null) {
                    Bitmap bitmap8 = BitmapFactory.decodeByteArray(icBytes8, 0, icBytes8.length);
                    icon = new BitmapDrawable(getResources(), bitmap8);
                }
                FolderData folderData = new FolderData();
                // The launch intent string is parsed as the folder table id and the action string
                // as its time, so non-numeric values throw NumberFormatException. Type 8 marks the
                // folder as belonging to all grids.
                folderData.setTableId(Integer.parseInt(cellData.getLaunchIntent()));
                folderData.setTime(Integer.parseInt(cellData.getAction()));
                folderData.setIconByteArray(icBytes8);
                name = cellData.getName();
                if (cellData.getType() == 8) {
                    folderData.setAllGrids(true);
                } else folderData.setAllGrids(false);
                break;
            case 5:
                name = "Alt + tab";
                icon = mContext.getResources().getDrawable(R.drawable.ic_alt_tab);
                break;
            case 16:
                // A custom name that is null or empty falls back to the action's default name.
                String customName = cellData.getName();
                if (customName == null || customName.length() == 0)
                    customName = SettingsUtils.getActionName(cellData.getType(), mContext);
                name = customName;
                icon = SettingsUtils.getActionIcon(cellData.getType(), mContext);
                break;
            default:
                name = SettingsUtils.getActionName(cellData.getType(), mContext);
                icon = SettingsUtils.getActionIcon(cellData.getType(), mContext);
                break;
        }

        // Dont clear the colors of the icon by passing a color parameter
        if (ThemeUtils.getTheme() == ThemeUtils.DARK) {}

        CellView frame;
        // A null icon passes a null bitmap to CellView; otherwise the drawable is converted to a
        // bitmap first.
        if (icon == null) frame = new CellView(mContext, name, null, 0, 0);
        else frame = new CellView(mContext, name, ImageUtils.drawableToBitmap(icon), 0, 0);

        frame.setTag(id);
        // Every cell gets the same ripple background, whatever its type.
        frame.setBackgroundDrawable(getResources().getDrawable(R.drawable.ripple_cellview_config));
        return frame;
    }

    /**
     * Returns icon for toggle button
     * @param which
     * @return
     */
    private Drawable getToggleDrawable(int which) {
        // Codes 26 to 32 each map to one fixed 48dp drawable; any other value falls back to the
        // launcher icon.
        Drawable icon;
        switch (which) {
            case 29:
                icon = mContext.getResources().getDrawable(R.drawable.ic_bluetooth_48dp);
                break;

            case 26:
                icon = mContext.getResources().getDrawable(R.drawable.ic_network_wifi_48dp);
                break;

            case 32:
                icon = mContext.getResources().getDrawable(R.drawable.ic_network_cell_48dp);
                break;

            case 28:
                icon = mContext.getResources().getDrawable(R.drawable.ic_screen_rotation_48dp);
                break;

            case 31:
                icon = mContext.getResources().getDrawable(R.drawable.ic_wifi_tethering_48dp);
                break;

            case 30:
                icon = mContext.getResources().getDrawable(R.drawable.ic_airplanemode_on_48dp);
                break;

            case 27:
                icon = mContext.getResources().getDrawable(R.drawable.ic_flashlight_48dp);
                break;

            default:
                icon = mContext.getResources().getDrawable(R.drawable.ic_launcher);
        }
        return icon;
    }

    @Override
    protected void onResume() {
        // Records the resume time for the Firebase performance start trace before the normal
        // resume work.
        AppStartTrace.setLauncherActivityOnResumeTime("apps.ipsofacto.swiftopen.wizard.ShowcaseActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Records the start time for the same trace, keyed by this activity's class name.
        AppStartTrace.setLauncherActivityOnStartTime("apps.ipsofacto.swiftopen.wizard.ShowcaseActivity");
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // The animator repeats forever, so cancelling it stops updates to handIV once the activity
        // is destroyed.
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        super.onDestroy();
    }
}
