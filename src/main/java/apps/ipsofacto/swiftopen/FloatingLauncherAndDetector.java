/*
 * Runs a floating overlay window that sits at a screen edge as a thin touch strip and grows into a
 * full launcher grid once a drag from the strip passes a distance threshold; lifting the finger
 * launches the cell under it and shrinks the window back to the strip. Touches go through onTouch:
 * in strip mode it measures drag distance, and in grid mode it maps raw coordinates to a row and
 * column by binary search over border lists kept by AppsGridManager, highlights the hovered cell,
 * and opens folders after a hover delay. On release, onTouch dispatches on the type of the cell's
 * tag. Setting changes arrive as numbered requests in onReceiveData, each handled on a fresh
 * thread that updates SettingsFloatingWindow and AppsGridManager and posts view work to the
 * main-thread handler. Portrait and landscape keep separate strip geometry, launcher sizes, empty
 * space and layouts, chosen by isPortrait, which the configuration receiver updates while forcing
 * the window back to strip mode.
 */
package apps.ipsofacto.swiftopen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityOptions;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import apps.ipsofacto.swiftopen.utils.AppData;
import apps.ipsofacto.swiftopen.utils.AppsGridManager;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.FloatingModel;
import apps.ipsofacto.swiftopen.utils.FolderData;
import apps.ipsofacto.swiftopen.utils.MyFastOutSlowInInterpolator;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.StoreMapOfTables;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;
import apps.ipsofacto.swiftopen.utils.ToggleData;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * Serves as both the StandOutWindow service and the frame's touch listener, so onTouch reads the
 * same fields that the setup code and the request handlers write.
 */
public class FloatingLauncherAndDetector extends StandOutWindow implements View.OnTouchListener {
    /**
     * The only action registered for mBroadcastReceiver in createAndAttachView; onReceive still
     * checks it before acting.
     */
    private static final String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";
    private static final String LOG_TAG = "intent_de_launcher";
    // True while the window shows only the border detector
    static boolean isDetector;
    /**
     * Set once a drag from the strip passes the threshold, so a single gesture calls
     * becomeLauncher only once; cleared on ACTION_UP in grid mode and when a rotation forces strip
     * mode.
     */
    static boolean moveDetected = false;
    /**
     * Set when the window is attached or when request 2 or 3 arrives; cleared only by
     * isNotRunning.
     */
    public static boolean isRunning = false;
    /**
     * Last Window passed to getParams or looked up by the configuration receiver; viewsToDetector
     * and the strip-width request resize the window through this reference.
     */
    private static Window window;
    /**
     * Both this and id receive the same StandOut window id in createAndAttachView; id stays -1
     * until then, and getId exposes it.
     */
    private static int windowId;
    private static int id = -1;
    /**
     * Set to this service in createAndAttachView; worker threads, the notification intent and
     * isNotRunning all use it, so it must be set before they run.
     */
    static Context mContext;
    /**
     * Strip position and size for portrait and landscape, rebuilt by setBDDimensions;
     * getBDDimensions picks one according to isPortrait.
     */
    BDDimensions bDDimensionsP;
    BDDimensions bDDimensionsL;
    /**
     * Full-screen launcher size for each orientation, where -1 means not measured yet;
     * initDimensions fills the current orientation, and the receiver and setCellsSize may fill the
     * landscape pair.
     */
    int launWidthP = -1;
    int launHeightP = -1;
    int launWidthL = -1;
    int launHeightL = -1;
    /**
     * True only when all four stored screen sizes are known (none is -1); it switches the length
     * conversions and setCellsSize from live DisplayMetrics to the stored sizes.
     */
    boolean correctScreenDimens = false;
    /**
     * Raw screen coordinates of the last ACTION_DOWN in strip mode, used as the origin of the drag
     * distance.
     */
    float firstX = 0;
    float firstY = 0;
    /**
     * Cell released over on the previous gesture; its background is reset on the next ACTION_DOWN.
     */
    CellView cellOfLaunchedApp;
    /**
     * When true, the next getParams calls initSettings again and then clears the flag; request 3
     * sets it.
     */
    Boolean resetSettings = false;
    /**
     * Set by request 5 before closing; onClose and onDestroy use it to tell a user close from a
     * system stop.
     */
    boolean closedByUser = false;
    private boolean justLaunchedP, justLaunchedL;
    /**
     * Orientation the window logic currently uses to choose P or L views and dimensions;
     * initDimensions sets it from width against height, and the configuration receiver sets it
     * from Configuration.
     */
    private boolean isPortrait;
    /**
     * Stored screen sizes read from Prefs by setScreenDimens; a value of -1 means unknown.
     */
    int screenWidthP;
    int screenHeightP;
    int screenWidthL;
    int screenHeightL;
    /**
     * Sizes that viewsToDetector applies to the layout params before getAndSetWindowDimens sets
     * the strip size from BDDimensions.
     */
    int detWidth;
    int detLength;
    /**
     * DisplayMetrics captured by initDimensions; the length conversions and setEmptySpace read it,
     * so initDimensions must run before them.
     */
    DisplayMetrics dm;
    int amountOfTables;
    /**
     * Table id to table name, loaded from StoreMapOfTables; supplies the action bar titles and the
     * table ids handed to gridManager.
     */
    Map<Integer, String> map;
    /**
     * Set to true under lock when the fade-in animation ends.
     */
    private Boolean animEnded = false;
    /**
     * Monitor shared by the fade-in listener, which notifies on it, and by the touch and
     * strip-switch code, which synchronize on it.
     */
    private final Object lock = new Object();
    /**
     * Set true at the end of the layout runnable posted in becomeLauncher, and cleared at the
     * start of becomeDetector.
     */
    private boolean becomeLauncherFinished = false;
    /**
     * Loaded on the setup worker thread: the show animation uses the decelerating one and the
     * close animation uses the accelerating one.
     */
    private Interpolator decelerateSlowInterpolator;
    private Interpolator accelerateSlowInterpolator;
    /**
     * Row and column under the finger as computed by findCell; -2 marks no cell and is restored
     * after each return to the strip.
     */
    private int currentRow = -2;
    private int currentColumn = -2;
    private boolean cellFound = false;
    /**
     * Count of request-12 swaps done so far; areAllCellsSwapped raises it and it resets to 0 once
     * the whole batch is done.
     */
    int swapedCells = 0;

    /**
     * Camera held open while the torch is on in toggleFlashPreM; a non-null value means the next
     * toggle turns the torch off. onDestroy also releases it when the close did not come from the
     * user.
     */
    Camera mCamera = null;
    /**
     * True while the finger rests on the action bar icon after it has already triggered a back
     * step, so hovering there fires only once until the finger leaves.
     */
    boolean wasPressed = false;
    /**
     * True while a delayed folder open is pending; cancelling it removes every pending callback
     * and message on handler.
     */
    boolean folderTimerOn = false;

    /**
     * Main-thread handler that receives every view change made from worker threads;
     * createAndAttachView creates it, or onReceiveData does if a request arrives first.
     */
    Handler handler;
    int shortLength;
    int longLength;
    int detYPos;
    /**
     * Border strip appearance code set by setBorderDetectorAppearance: 0 invisible, 1 background
     * only, 2 background and line, 3 line only. The receiver repositions the line only for 2 and
     * 3.
     */
    int bDAppearance;
    /**
     * Holds densityDpi rather than the density scale, so expressions like 10 * density / 160 turn
     * dp into pixels; at 480 dpi, 10 dp gives 30 px.
     */
    float density;
    int whiteColor;
    /**
     * Pixel size of the bottom empty space for each layout, derived by setEmptySpace from the
     * settings value divided by 300; for example, a value of 30 on a 1920 px long side gives 192
     * px.
     */
    int emptyP;
    int emptyL;
    /**
     * Set when a rotation forces strip mode while the grid was showing; the next move in strip
     * mode then reopens the grid whatever the drag distance.
     */
    Boolean rotatingWhenLauncher = false;
    /**
     * Broadcast with action "RestartLauncher" that onDestroy sends when the close was not
     * requested by the user.
     */
    Intent restartIntent;
    ViewHolder holder;
    /**
     * Cell last highlighted under the finger in grid mode; its background is reset when the finger
     * reaches the action bar icon.
     */
    CellView nextApp;
    /**
     * Alpha animations built during setup; when fadeOut ends it calls viewsToDetector, which
     * completes the switch back to the strip.
     */
    Animation fadeIn;
    Animation fadeOut;
    /**
     * Created lazily by the first getParams and kept for the service's life; almost every method
     * reads it.
     */
    SettingsFloatingWindow settings;
    String currentName;
    /**
     * Package of the default home activity, compared against in both alt-tab paths; it stays null
     * when the resolved package is "android".
     */
    String homeLauncherPackName;
    /**
     * Window models keyed by StandOut id; loadAllWindows stores a single entry for this window,
     * and its isDetector flag changes together with the static one.
     */
    SparseArray<FloatingModel> mWindows;
    AppsGridManager gridManager;
    /**
     * On API 21 and later, gives the bars a rectangular outline sized to their measured bounds so
     * that translationZ casts a shadow.
     */
    ViewOutlineProvider rectangleOutline;
    /**
     * Reacts to configuration changes: if the grid is showing it drops back to strip mode, fills
     * in missing landscape launcher sizes, then updates isPortrait, the line position and the
     * window size for the new orientation.
     */
    public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent myIntent) {
            // Only this action is registered, but the check keeps any other intent from resizing
            // the window.
            if (myIntent.getAction().equals(BCAST_CONFIGCHANGED)) {
                window = getWindow(windowId);
                if (window != null) {
                    window.updateScreenSize(true);
                    // isPortrait still holds the old orientation at this point, because it is
                    // updated further down, so it is the layout of the orientation being left that
                    // gets hidden.
                    if (!isDetector) {
                        if (isPortrait) {
                            holder.launcherP.setVisibility(View.GONE);
                        } else {
                            holder.launcherL.setVisibility(View.GONE);
                        }
                        // Shows the root view again only when the old orientation was landscape
                        // and the landscape strip is not disabled.
                        if (!settings.isDisabledBDLandscape() && !isPortrait)
                            holder.v.setVisibility(View.VISIBLE);
                        // Keeps the static flag and the window model's flag in step, as
                        // becomeLauncher and becomeDetector do.
                        isDetector = true;
                        moveDetected = false;
                        mWindows.get(id).isDetector = true;
                        rotatingWhenLauncher = true;
                    }
                    // Landscape launcher size is unknown, so it is measured now if the display is
                    // already wide; for example, 1920x1080 at density 3 gives width 1920 and
                    // height 1080 - 72 = 1008.
                    if (launWidthL == -1) {
                        DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
                        if (dm.heightPixels < dm.widthPixels) {
                            launHeightL = (int) (dm.heightPixels - 24 * dm.density);
                            launWidthL = dm.widthPixels;
                        }
                    } else {
                        // With the landscape size already known and the portrait size unknown,
                        // this branch also writes only the landscape pair, without the 24 dp
                        // reduction.
                        if (launWidthP == -1) {
                            DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
                            if (dm.heightPixels < dm.widthPixels) {
                                launHeightL = dm.heightPixels;
                                launWidthL = dm.widthPixels;
                            }
                        }

                    }
                }
                // The orientation is taken from Configuration here rather than from comparing
                // width and height, as initDimensions does.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    isPortrait = false;
                    if (window != null) {
                        // The line is repositioned only for the two appearances that show it.
                        if (bDAppearance == 3 || bDAppearance == 2)
                            setLinePosition(settings.getBDSideL(), holder.line);
                        // A disabled landscape strip hides the whole root view; otherwise the
                        // window moves to the landscape strip geometry.
                        if (settings.isDisabledBDLandscape()) {
                            holder.v.setVisibility(View.GONE);
                        } else getAndSetWindowDimens(window);
                    }
                } else {
                    isPortrait = true;
                    if (window != null ) {
                        setLinePosition(settings.getBDSideP(), holder.line);
                        getAndSetWindowDimens(window);
                        // Re-shows the root when returning to portrait, since it may have been
                        // hidden while in landscape.
                        if (settings.isDisabledBDLandscape()) {
                            holder.v.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }
        }
    };

    /**
     * Called by StandOutWindow to size the window: it stores the window, loads settings on first
     * use or when resetSettings is set, reads the screen sizes, computes strip geometry, and
     * returns params that place the window at the current orientation's strip.
     */
    @Override
    public StandOutWindow.StandOutLayoutParams getParams(int id, Window window) {

        restartIntent = new Intent();
        restartIntent.setAction("RestartLauncher");


        FloatingLauncherAndDetector.window = window;
        DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
        // densityDpi is stored, not the scale factor; every dp conversion in the class divides by
        // 160 for this reason.
        density = dm.densityDpi;
        if (settings == null) {
            settings = new SettingsFloatingWindow(getApplicationContext());
            settings.initSettings();
        } else {
            if (resetSettings) {
                settings.initSettings();
                resetSettings = false;
            }
        }
        settings.setDensity(density);
        // Must run before initDimensions, because setBDDimensions converts lengths according to
        // correctScreenDimens.
        setScreenDimens();
        initDimensions();
        BDDimensions dimens = getBDDimensions();
        return new StandOutWindow.StandOutLayoutParams(id, dimens.getxSize(), dimens.getySize(), dimens.getxPos(), dimens.getyPos());
    }

    /**
     * Loads the four stored screen sizes; correctScreenDimens becomes true only when none of them
     * is -1, and nothing here sets it back to false.
     */
    private void setScreenDimens() {
        screenHeightP = Prefs.getScreenHeightP(this);
        screenHeightL = Prefs.getScreenHeightL(this);
        screenWidthP = Prefs.getScreenWidthP(this);
        screenWidthL = Prefs.getScreenWidthL(this);
        if (screenHeightP != -1 && screenHeightL != -1 && screenWidthP != -1 && screenWidthL != -1)
            correctScreenDimens = true;
    }

    /**
     * Records the current orientation and that orientation's launcher size, then rebuilds the
     * strip geometry and both empty-space values, all of which depend on dm and isPortrait being
     * set first.
     */
    @WorkerThread
    private void initDimensions() {
        dm = getBaseContext().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        if (width > height)
        {
            isPortrait = false;
            launWidthL = width;
            // The landscape launcher is 24 dp shorter than the display; at density 3 that is 72
            // px.
            launHeightL = (int) (height - 24 * dm.density);
        } else {
            isPortrait = true;
            launWidthP = width;
            launHeightP = height;
        }
        setBDDimensions();
        setEmptySpace(true);
        setEmptySpace(false);
    }

    /**
     * Strip geometry for the orientation in isPortrait; it is null until setBDDimensions has run.
     */
    private BDDimensions getBDDimensions() {
        return isPortrait ? bDDimensionsP : bDDimensionsL;
    }

    /**
     * Builds both strips from settings: side, position and length, plus a shared thickness derived
     * from the width setting and densityDpi.
     */
    @WorkerThread
    private void setBDDimensions() {
        // Thickness formula: for a width setting of 40 at 480 dpi, (40 / 2 + 20) * 480 / 400 = 48
        // px.
        int bdWidth = (int) (((settings.getbDWidth() / 2) + 20) * density / 400);
        // Side 0 puts the strip at x 0; any other portrait side asks for x Integer.MAX_VALUE, the
        // far edge, and getFlags enables the window edge limits.
        if (settings.getBDSideP() == 0) {
            bDDimensionsP = new BDDimensions(0, settings.getBDPosP(), bdWidth, settings.getBDLengthP());
        } else {
            bDDimensionsP = new BDDimensions(Integer.MAX_VALUE, settings.getBDPosP(), bdWidth, settings.getBDLengthP());
        }
        // Landscape side strips reuse lengths stored on the long axis, scaled to the short axis;
        // any side other than 0 or 2 gives a horizontal strip whose position is x, whose length is
        // its width and whose thickness is its height.
        if (settings.getBDSideL() == 0) {
            bDDimensionsL = new BDDimensions(0, convertLengthFromLongToShort(settings.getBDPosL()), bdWidth, convertLengthFromLongToShort(settings.getBDLengthL()));
        } else
            if (settings.getBDSideL() == 2) {
                bDDimensionsL = new BDDimensions(Integer.MAX_VALUE, convertLengthFromLongToShort(settings.getBDPosL()), bdWidth, convertLengthFromLongToShort(settings.getBDLengthL()));
            } else {
                bDDimensionsL = new BDDimensions(settings.getBDPosL(), Integer.MAX_VALUE, settings.getBDLengthL(), bdWidth);
            }

    }

    /**
     * Scales a short-axis length to the long axis using the stored landscape sizes when known,
     * otherwise the live metrics in the matching order; for example, 540 with 1920x1080 stored
     * gives 1920 * 540 / 1080 = 960.
     */
    private int convertLengthFromShortToLong(int shortSize) {
        return correctScreenDimens ? screenWidthL * shortSize / screenHeightL : isPortrait ? dm.heightPixels * shortSize / dm.widthPixels : dm.widthPixels * shortSize / dm.heightPixels;
    }

    /**
     * Inverse of the conversion above; for example, 960 on 1920x1080 stored sizes gives 1080 * 960
     * / 1920 = 540. The integer arithmetic rounds down.
     */
    private int convertLengthFromLongToShort(int longSize) {
        return correctScreenDimens ? screenHeightL * longSize / screenWidthL : isPortrait ? dm.widthPixels * longSize / dm.heightPixels : dm.heightPixels * longSize / dm.widthPixels;
    }


    /**
     * Inflates the layout on the calling thread, then finishes setup on a worker thread: view
     * lookups, grid manager setup, interpolators, fade animations, the home launcher lookup and
     * the window model. Every direct view change is posted to handler. The static ids, handler and
     * mContext are set first because the worker and later callbacks read them.
     */
    @Override
    public void createAndAttachView(final int id, FrameLayout frame) {
        isRunning = true;
        justLaunchedP = true;
        justLaunchedL = true;
        handler = new Handler();
        holder = new ViewHolder();
        mContext = this;

        FloatingLauncherAndDetector.id = id;
        windowId = id;

        // Registered here so that rotations are tracked for as long as the window exists.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BCAST_CONFIGCHANGED);
        registerReceiver(mBroadcastReceiver, filter);

        // ViewOutlineProvider and translationZ exist only from API 21.
        if (Build.VERSION.SDK_INT >= 21)
            rectangleOutline = new ViewOutlineProvider() {
                @TargetApi(21)
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRect(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                }
            };

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns the root it was given, so holder.v is the
        // window's frame, which later code hides or shows as a whole.
        holder.v = inflater.inflate(R.layout.floating_launcher_detector, frame, true);

        // Lookups and grid setup run off the main thread; the steps inside that change how views
        // look are posted back to handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                holder.frameLayout = (FrameLayout) holder.v.findViewById(R.id.main_floating_window);
                holder.launcherP = (RelativeLayout) holder.v.findViewById(R.id.launching_relativelayoutP);
                holder.launcherL = (RelativeLayout) holder.v.findViewById(R.id.launching_relativelayoutL);
                holder.barP = (CustomActionBar) holder.v.findViewById(R.id.action_bar_P);
                holder.barL = (CustomActionBar) holder.v.findViewById(R.id.action_bar_L);
                holder.appDrawerP = (GridView) holder.v.findViewById(R.id.app_drawer_gridviewP);
                holder.topScroller = holder.v.findViewById(R.id.top_scroller_viewP);
                holder.bottomScroller = holder.v.findViewById(R.id.bottom_scroller_viewP);
                holder.gridP = (GridLayout) holder.v.findViewById(R.id.grid_for_launchingP);
                holder.gridL = (GridLayout) holder.v.findViewById(R.id.grid_for_launchingL);
                holder.detector = holder.v.findViewById(R.id.border_detector_v);
                holder.line = holder.v.findViewById(R.id.line_detector_v);
                // A custom strip line colour from preferences overrides the layout colour; the
                // blue_line resource is the fallback.
                if (Prefs.isBDColorChanged(mContext)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            holder.line.setBackgroundColor(PreferenceManager.getDefaultSharedPreferences(mContext).getInt("bd_color", getResources().getColor(R.color.blue_line)));
                        }
                    });
                }
                if (Build.VERSION.SDK_INT >= 21) {
                    holder.barP.setOutlineProvider(rectangleOutline);
                    holder.barL.setOutlineProvider(rectangleOutline);
                    // A 10 dp lift for both action bars: 10 * densityDpi / 160.
                    holder.barP.setTranslationZ(10 * density / 160);
                    holder.barL.setTranslationZ(10 * density / 160);
                    View bottomBarP = holder.v.findViewById(R.id.bottom_bar_P);
                    View bottomBarL = holder.v.findViewById(R.id.bottom_bar_L);
                    bottomBarP.setOutlineProvider(rectangleOutline);
                    bottomBarL.setOutlineProvider(rectangleOutline);
                    // Bottom bars get a shadow only when the transparency value, used elsewhere as
                    // a 0 to 255 alpha, is above 225; at or below that they are flat.
                    if (settings.getTransparency() > 225) {
                        bottomBarP.setTranslationZ(10 * density / 160);
                        bottomBarL.setTranslationZ(10 * density / 160);
                    } else {
                        bottomBarP.setTranslationZ(0);
                        bottomBarL.setTranslationZ(0);
                    }
                }
                // gridManager must exist before setCellsSize, which writes cell sizes into it, and
                // before any grid is built.
                gridManager = new AppsGridManager(mContext);
                gridManager.setMainTable(settings.getMainTable());
                setCellsSize();
                gridManager.setNumberOfRows(settings.getNumberOfRows());
                gridManager.setNumberOfColumns(settings.getNumberOfColumns());
                holder.gridP.setColumnCount(settings.getNumberOfColumns());
                // The landscape grid is transposed: its column count is the number of rows.
                holder.gridL.setColumnCount(settings.getNumberOfRows());
                if (Build.VERSION.SDK_INT >= 21) {
                    decelerateSlowInterpolator = AnimationUtils.loadInterpolator(mContext,
                            android.R.interpolator.linear_out_slow_in);
                } else {
                    decelerateSlowInterpolator = new MyFastOutSlowInInterpolator();
                }
                if (Build.VERSION.SDK_INT >= 21) {
                    accelerateSlowInterpolator = AnimationUtils.loadInterpolator(mContext,
                            android.R.interpolator.fast_out_slow_in);
                } else {
                    accelerateSlowInterpolator = new MyFastOutSlowInInterpolator();
                }
                // Browsing starts on the main table, and viewsToDetector returns to it after each
                // gesture.
                gridManager.setCurrentGrid(settings.getMainTable());
                map = StoreMapOfTables.getMapOfTables(mContext);
                // The table count and the ids passed to gridManager both come from the same map.
                amountOfTables = map.size();
                gridManager.setTablesIds(map.keySet());
                currentName = map.get(settings.getMainTable());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        holder.barP.setTitle(currentName);
                        holder.barL.setTitle(currentName);
                    }
                });
                // The fade-in takes 50 ms and the fade-out 100 ms; the fade-out's end drives the
                // return to the strip.
                fadeIn = new AlphaAnimation(0, 1);
                fadeOut = new AlphaAnimation(1, 0);
                fadeIn.setDuration(50);
                fadeOut.setDuration(100);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Sets the flag and wakes any thread waiting on lock in a single
                        // synchronized block, so the two steps cannot be seen apart.
                        synchronized (lock) {
                            animEnded = true;
                            lock.notify();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Runs once the launcher has faded out, finishing the work that
                        // becomeDetector started.
                        viewsToDetector();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });


                // Resolves the default home activity, so that alt-tab can skip the home launcher's
                // package.
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                ResolveInfo res = getPackageManager().resolveActivity(intent, 0);
                if (res.activityInfo == null) {
                }
                // When the resolved package is "android", homeLauncherPackName stays null and the
                // alt-tab comparisons never match it.
                if (!"android".equals(res.activityInfo.packageName)) {
                    homeLauncherPackName = res.activityInfo.packageName;
                }


                // The window always starts as a strip; the model is created on first attach, or
                // the existing one is reset.
                isDetector = true;
                if (mWindows == null)
                    loadAllWindows();

                else {
                    mWindows.get(id).isDetector = true;
                }

                // One listener covers the whole frame, so onTouch receives both strip drags and
                // grid moves.
                holder.frameLayout.setOnTouchListener(FloatingLauncherAndDetector.this);
                // Empty-space sizing and appearance change view layout, so they are posted to the
                // main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setViewEmptySpace(true);
                        setViewEmptySpace(false);
                    }
                });
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adjustAppearances();
                        setBorderDetectorAppearance(settings.getBDAppearance());
                    }
                });
                // In tablet mode the launcher views get their fixed size and margins instead of
                // filling the screen.
                if (settings.isTabletMode) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adjustTabletDimens(true);
                        }
                    });

                }
                gridManager.setNoLabels(settings.getNoLabels());

                // Only the grid of the current orientation is built now; becomeLauncher rebuilds
                // it after a change of orientation.
                if (isPortrait)
                    gridManager.initGrid(true, holder.gridP);
                else gridManager.initGrid(false, holder.gridL);

            }
        }).start();

    }

    /**
     * Pushes the label setting into gridManager and then into each CellView of the cell lists it
     * looks up by keys 0 up to size() - 1.
     */
    private void setNoLabels() {
        gridManager.setNoLabels(settings.getNoLabels());
        boolean noLabels = settings.getNoLabels();
        SparseArray<ArrayList<View>> grids = gridManager.getCells();
        for (int i = 0; i < grids.size(); i++) {
            for (View cell : grids.get(i)) {
                ((CellView) cell).setNoLabels(noLabels);
            }
        }
    }

    /**
     * Theme 1 gets the dark background and any other theme the gray one; the current orientation's
     * grid is then rebuilt.
     */
    private void onThemeChanged() {
        if (ThemeUtils.getTheme() == 1) {
            holder.launcherP.setBackgroundColor(getResources().getColor(R.color.dark_background));
            holder.launcherL.setBackgroundColor(getResources().getColor(R.color.dark_background));
        } else {
            holder.launcherP.setBackgroundColor(getResources().getColor(R.color.gray_background));
            holder.launcherL.setBackgroundColor(getResources().getColor(R.color.gray_background));
        }
        if (isPortrait)
            gridManager.initGrid(true, holder.gridP);
        else gridManager.initGrid(false, holder.gridL);
    }

    /**
     * Applies colours and transparency to both launcher layouts: a custom launcher background from
     * preferences wins over the theme colour, the bottom bars follow the theme, and the
     * transparency becomes the background alpha.
     */
    @MainThread
    private void adjustAppearances() {



        if (ThemeUtils.getTheme() == 1) {
            Log.d("thfa", "adjust app, dark");
            if (Prefs.isLBackgroundChanged(mContext)){
                holder.launcherP.setBackgroundColor(PreferenceManager.getDefaultSharedPreferences(mContext).getInt("launcher_background", getResources().getColor(R.color.blue_line)));
                holder.launcherL.setBackgroundColor(PreferenceManager.getDefaultSharedPreferences(mContext).getInt("launcher_background", getResources().getColor(R.color.blue_line)));
            }
            else {
                holder.launcherP.setBackgroundColor(getResources().getColor(R.color.cells_dark_background));
                holder.launcherL.setBackgroundColor(getResources().getColor(R.color.cells_dark_background));
            }
            holder.launcherP.findViewById(R.id.bottom_bar_P).setBackgroundColor(getResources().getColor(R.color.dark_theme_dark_grey));
            holder.launcherL.findViewById(R.id.bottom_bar_L).setBackgroundColor(getResources().getColor(R.color.dark_theme_dark_grey));

        } else {
            Log.d("thfa", "adjust app, light");
            if (Prefs.isLBackgroundChanged(mContext)) {
                Log.d("colfa", "back Changed");
                holder.launcherP.setBackgroundColor(PreferenceManager.getDefaultSharedPreferences(mContext).getInt("launcher_background", getResources().getColor(R.color.blue_line)));
                holder.launcherL.setBackgroundColor(PreferenceManager.getDefaultSharedPreferences(mContext).getInt("launcher_background", getResources().getColor(R.color.blue_line)));


            } else {
                Log.d("colfa", "back NOT Changed");
                holder.launcherP.setBackgroundColor(getResources().getColor(R.color.cells_light_background));
                holder.launcherL.setBackgroundColor(getResources().getColor(R.color.cells_light_background));
            }

            holder.launcherP.findViewById(R.id.bottom_bar_P).setBackgroundColor(getResources().getColor(R.color.light_theme_grey));
            holder.launcherL.findViewById(R.id.bottom_bar_L).setBackgroundColor(getResources().getColor(R.color.light_theme_grey));
        }
        // Alpha goes on the background drawables only, so cell icons stay opaque.
        holder.launcherP.getBackground().setAlpha(settings.getTransparency());
        holder.launcherL.getBackground().setAlpha(settings.getTransparency());
        View bottomBarP = holder.v.findViewById(R.id.bottom_bar_P);
        View bottomBarL = holder.v.findViewById(R.id.bottom_bar_L);
        bottomBarP.getBackground().setAlpha(settings.getTransparency());
        bottomBarL.getBackground().setAlpha(settings.getTransparency());
        Log.d("icfa", "transp:" + settings.getTransparency());
        // Same shadow rule as in setup, repeated here because transparency can change at run time.
        if (Build.VERSION.SDK_INT >= 21) {
            if (settings.getTransparency() > 225) {
                bottomBarP.setTranslationZ(10 * density / 160);
                bottomBarL.setTranslationZ(10 * density / 160);
            } else {
                bottomBarP.setTranslationZ(0);
                bottomBarL.setTranslationZ(0);
            }
        }
    }

    /**
     * Computes cell width and height for both grids, using the tablet window size, the stored
     * screen sizes, or the live metrics, in that order of preference. The landscape grid is
     * transposed, so its height divides by columns and its width by rows.
     */
    @WorkerThread
    private void setCellsSize() {


        int wP, wL;
        int hP, hL;


        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        // Tablet mode subtracts a 56 dp action bar unless it is removed; the landscape cell width
        // converts the portrait cell height, swapping the portrait bar height for its converted
        // landscape size.
        if (settings.isTabletMode()) {
            wP = settings.getWidthTablet() / settings.getNumberOfColumns();
            if (settings.removeActionBar)
                hP = (settings.getHeightTablet()) / settings.getNumberOfRows();
            else
                hP = (settings.getHeightTablet() - (int) (56 * dm.density)) / settings.getNumberOfRows();
            if (settings.removeActionBar)
                wL = convertTabletToWidthL(hP);
            else
                wL = convertTabletToWidthL(hP) - Math.round(56 * dm.density) + convertTabletToWidthL( Math.round(56 * dm.density));
            hL = convertTabletToHeightL(wP);
        } else if (correctScreenDimens) {
            // For example, with a stored portrait height of 1920 px, density 3, no empty space and
            // 5 rows: (1920 - 96) / 5 = 364 px per cell.
            hP = (screenHeightP - (int) (32 * dm.density) - emptyP) / settings.getNumberOfRows();
            wP = screenWidthP / settings.getNumberOfColumns();
            hL = screenHeightL / settings.getNumberOfColumns();
            wL = (screenWidthL - (int) (56 * dm.density) - emptyL) / settings.getNumberOfRows();
        } else
            if (isPortrait) {
                hP = (height - (int) (56 * dm.density) - emptyP) / settings.getNumberOfRows();
                wP = width / settings.getNumberOfColumns();
                hL = (int) (width - 24 * dm.density) / settings.getNumberOfColumns();
                wL = (height - (int) (56 * dm.density) - emptyL) / settings.getNumberOfRows();

            } else {
                hP = (int) ((width - 24 * dm.density - (int) (56 * dm.density) - emptyP) / settings.getNumberOfRows());
                wP = height / settings.getNumberOfColumns();
                hL = (int) ((height - 24 * dm.density) / settings.getNumberOfColumns());
                wL = (width - (int) (56 * dm.density) - emptyL) / settings.getNumberOfRows();
                if (dm.heightPixels < dm.widthPixels) {
                    launHeightL = (int) (dm.heightPixels - dm.density * 24);
                    launWidthL = dm.widthPixels;
                }
            }
        gridManager.setCellHeightP(hP);
        gridManager.setCellWidthP(wP);
        gridManager.setCellHeightL(hL);
        gridManager.setCellWidthL(wL);

    }

    /**
     * Landscape tablet width, derived from the portrait tablet height through the stored screen
     * ratio.
     */
    private int getTabletWidthL() {
        return convertTabletToWidthL(settings.getHeightTablet());
    }

    /**
     * Landscape tablet height, derived from the portrait tablet width through the stored screen
     * ratio.
     */
    private int getTabletHeightL() {
        return convertTabletToHeightL(settings.getWidthTablet());
    }

    private int convertTabletToWidthL(int heightP) {
        // Example: stored landscape width 1920 and portrait height 1920 keep a 1200 px tablet
        // height as 1200. Without stored dimensions the value passed is returned unscaled.
        return correctScreenDimens ? screenWidthL * heightP / screenHeightP : heightP;
    }

    /**
     * For example, with a stored landscape height of 1008 and portrait width of 1080, a 800 px
     * tablet width becomes 1008 * 800 / 1080 = 746; without stored sizes it is returned unchanged.
     */
    private int convertTabletToHeightL(int widthP) {
        return correctScreenDimens ? screenHeightL * widthP / screenWidthP : widthP;
    }

    /**
     * Tablet mode gives both launcher layouts a fixed size, top-left gravity, margins from
     * settings and a 15 dp elevation; otherwise they fill the window with no margins and no
     * elevation.
     */
    @MainThread
    private void adjustTabletDimens(boolean isTabletMode) {

        FrameLayout.LayoutParams paramsP = (FrameLayout.LayoutParams) holder.launcherP.getLayoutParams();
        FrameLayout.LayoutParams paramsL = (FrameLayout.LayoutParams) holder.launcherL.getLayoutParams();

        if (isTabletMode) {

            paramsP.width = settings.getWidthTablet();
            paramsP.height = settings.getHeightTablet();
            paramsL.height = getTabletHeightL();
            paramsL.width = getTabletWidthL();
            paramsL.gravity = Gravity.START | Gravity.TOP;
            paramsP.gravity = Gravity.START | Gravity.TOP;
            paramsP.setMargins(settings.getxPosP(), settings.getyPosP(), 0, 0);
            paramsL.setMargins(settings.getxPosL(), settings.getyPosL(), 0, 0);
            if (Build.VERSION.SDK_INT >= 21) {
                holder.launcherP.setElevation(15 * density / 160);
                holder.launcherL.setElevation(15 * density / 160);
            }
            // Hides the bar titles when the tablet width is below 130 dp, which is 390 px at 480
            // dpi.
            if (settings.getWidthTablet() < 130 * density / 160) {
                holder.barP.hideTitle();
                holder.barL.hideTitle();
            } else {
                holder.barP.showTitle();
                holder.barL.showTitle();
            }
        } else {
            paramsL.width = MATCH_PARENT;
            paramsP.width = MATCH_PARENT;
            paramsL.height = MATCH_PARENT;
            paramsP.height = MATCH_PARENT;
            paramsL.gravity = Gravity.START | Gravity.TOP;
            paramsP.gravity = Gravity.START | Gravity.TOP;
            paramsP.setMargins(0, 0, 0, 0);
            paramsL.setMargins(0, 0, 0, 0);
            if (Build.VERSION.SDK_INT >= 21) {
                holder.launcherP.setElevation(0);
                holder.launcherL.setElevation(0);
            }
        }
        if (holder.launcherP == null) Log.d("cosarara", "LauncherP null!!!!!!!!!");
        else if (paramsP == null) Log.d("cosarara", "paramsP null!!!!!!!!!");
        else {
            holder.launcherP.setLayoutParams(paramsP);
            holder.launcherL.setLayoutParams(paramsL);
        }
    }

    /**
     * Recomputes the empty size, then applies it: as the bottom bar's height in portrait and as
     * its width in landscape, where the bar sits at the side. Tablet mode collapses the bar to 0
     * and sets the action bar either to 0 or to its standard size.
     */
    @MainThread
    private void setViewEmptySpace(boolean isPortrait) {
        setEmptySpace(isPortrait);
        View emptySpace;
        if (isPortrait) {
            emptySpace = holder.launcherP.findViewById(R.id.bottom_bar_P);
        } else {
            emptySpace = holder.launcherL.findViewById(R.id.bottom_bar_L);
        }
        RelativeLayout.LayoutParams emptySpaceParams = (RelativeLayout.LayoutParams) emptySpace.getLayoutParams();
        if (isPortrait) {
            if (settings.isTabletMode()) {
                emptySpaceParams.height = 0;
                if (settings.removeActionBar) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.barP.getLayoutParams();
                    params.height = 0;
                    holder.barP.setLayoutParams(params);
                } else {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.barP.getLayoutParams();
                    params.height = (int) getResources().getDimension(R.dimen.action_bar_height);
                    holder.barP.setLayoutParams(params);
                }
            } else {
                holder.barP.setVisibility(View.VISIBLE);
                emptySpaceParams.height = emptyP;
            }
        } else {
            if (settings.isTabletMode()) {
                emptySpaceParams.width = 0;
                if (settings.removeActionBar) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.barL.getLayoutParams();
                    params.width = 0;
                    holder.barL.setLayoutParams(params);
                } else {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.barL.getLayoutParams();
                    params.width = (int) getResources().getDimension(R.dimen.action_bar_height);
                    holder.barL.setLayoutParams(params);
                }

            } else {
                holder.barL.setVisibility(View.VISIBLE);
                emptySpaceParams.width = emptyL;
            }
        }
        emptySpace.setLayoutParams(emptySpaceParams);

    }

    /**
     * Scales the settings value by a live display side divided by 300: the portrait value always
     * uses the long side and the landscape value always uses the short side, whichever orientation
     * is current. In portrait 1080x1920, a value of 30 gives emptyP 192 and emptyL 108.
     */
    private void setEmptySpace(boolean isPortrait) {
        if (this.isPortrait) {
            if (isPortrait) {
                emptyP = settings.getEmptyP() * dm.heightPixels / 300;
            } else {
                emptyL = settings.getEmptyL() * dm.widthPixels / 300;
            }
        } else {
            if (isPortrait) {
                emptyP = settings.getEmptyP() * dm.widthPixels / 300;
            } else {
                emptyL = settings.getEmptyL() * dm.heightPixels / 300;
            }
        }
    }

    /**
     * Shows the drawer grid and both scroller views; hideAppDrawer reverses this.
     */
    private void showAppDrawer() {
        holder.appDrawerP.setVisibility(View.VISIBLE);
        holder.topScroller.setVisibility(View.VISIBLE);
        holder.bottomScroller.setVisibility(View.VISIBLE);

    }

    private void hideAppDrawer() {
        holder.appDrawerP.setVisibility(View.GONE);
        holder.topScroller.setVisibility(View.GONE);
        holder.bottomScroller.setVisibility(View.GONE);
    }

    private void launcherToLandscape() {



    }

    private void launcherToPortrait() {



    }

    /**
     * Maps the appearance name, compared case-insensitively, to the visibility of the strip's
     * background and line and records its code; any unrecognised name falls into the line-only
     * case. The line is then repositioned on a worker thread.
     */
    @MainThread
    private void setBorderDetectorAppearance(String appearance) {

        final View line = holder.v.findViewById(R.id.line_detector_v);
        View background = holder.v.findViewById(R.id.background_detector_v);
        if (appearance.equalsIgnoreCase("invisible")) {
            background.setVisibility(View.INVISIBLE);
            line.setVisibility(View.INVISIBLE);
            bDAppearance = 0;
        } else if (appearance.equalsIgnoreCase("Semitransparent")) {
            background.setVisibility(View.VISIBLE);
            line.setVisibility(View.INVISIBLE);
            bDAppearance = 1;
        } else if (appearance.equalsIgnoreCase("Semitransparent with thin line")) {
            background.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            bDAppearance = 2;
        } else {
            background.setVisibility(View.INVISIBLE);
            line.setVisibility(View.VISIBLE);
            bDAppearance = 3;

        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int position;
                if (isPortrait) {
                    position = settings.getBDSideP();
                } else {
                    position = settings.getBDSideL();
                }
                setLinePosition(position, line);
            }
        }).start();
    }

    @WorkerThread
    private void setLinePosition(final int position, final View line) {

        final View v = line;
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        float density = dm.density;
        RelativeLayout.LayoutParams llParams;

        if (position == 0) {
            llParams = new RelativeLayout.LayoutParams((int) (2 * density), MATCH_PARENT);
        } else if ((position == 1 && isPortrait) || (position == 2 && !isPortrait)) {
            llParams = new RelativeLayout.LayoutParams((int) (2 * density), MATCH_PARENT);
            llParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            llParams = new RelativeLayout.LayoutParams(MATCH_PARENT, (int) (2 * density));
            llParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        final RelativeLayout.LayoutParams params = llParams;
        handler.post(new Runnable() {
            @Override
            public void run() {
                v.setLayoutParams(params);
            }
        });
    }

    /**
     * Handles numbered requests sent by other components, each on its own thread: 0 replaces a
     * cell, 1 applies a keyed setting, 2 and 3 show the window, 4 opens settings, 5 closes, 6 sets
     * tablet geometry, 7 sets strip geometry, 8 reloads the table list, 9 and 10 hide and show the
     * strip, and 11 and 12 swap cells.
     */
    @Override
    public void onReceiveData(final int id, final int requestCode, final Bundle data, Class<? extends StandOutWindow> fromCls, final int fromId) {
        // A request can arrive before the window is attached, so a handler is created here if none
        // exists yet.
        if (handler == null) handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch (requestCode) {
                    // Rebuilds a CellData from the bundle, with integer fields defaulting to 0,
                    // and passes it to updateCellView.
                    case 0:
                        CellData cellData = new CellData();
                        cellData.setTable(data.getInt("table", 0));
                        cellData.setRow(data.getInt("row", 0));
                        cellData.setColumn(data.getInt("column", 0));
                        cellData.setType(data.getInt("type", 0));
                        cellData.setName(data.getString("name"));
                        cellData.setLaunchIntent(data.getString("intent"));
                        cellData.setAction(data.getString("action"));
                        cellData.setIconByteArray(data.getByteArray("icon"));
                        updateCellView(cellData);
                        break;
                    case 1:
                        // Without settings or a grid manager the window has not been set up, so
                        // any keyed request just shows window 0 instead of being applied.
                        if (settings != null && gridManager != null) {
                            String key;
                            key = data.getString("key");

                            // Switching the main table also makes it the current grid and rebuilds
                            // it with the new title.
                            if (key.equals("tableToLaunch")) {
                                settings.setMainTable(data.getInt("intVal"));
                                gridManager.setMainTable(settings.getMainTable());
                                gridManager.setCurrentGrid(settings.getMainTable());
                                currentName = map.get(settings.getMainTable());
                                holder.barP.setTitle(currentName);
                                holder.barL.setTitle(currentName);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.gridP.removeAllViews();
                                        holder.gridL.removeAllViews();
                                    }
                                });
                                if (isPortrait) gridManager.initGrid(true, holder.gridP);
                                else gridManager.initGrid(false, holder.gridL);
                            } else if (key.equals("numberOfRows")) {
                                settings.setNumberOfRows(Integer.valueOf(data.getString("stringVal")));
                                setCellsSize();
                                gridManager.setNumberOfRows(settings.getNumberOfRows());
                                holder.gridL.setColumnCount(settings.getNumberOfRows());
                                if (isPortrait) gridManager.initGrid(true, holder.gridP);
                                else gridManager.initGrid(false, holder.gridL);
                            } else if (key.equals("numberOfColumns")) {
                                settings.setNumberOfColumns(Integer.valueOf(data.getString("stringVal")));
                                setCellsSize();
                                gridManager.setNumberOfColumns(settings.getNumberOfColumns());
                                holder.gridP.setColumnCount(settings.getNumberOfColumns());
                                if (isPortrait) gridManager.initGrid(true, holder.gridP);
                                else gridManager.initGrid(false, holder.gridL);
                            } else if (key.equals("colsAndRows")) {
                                settings.updateNumberOfRows();
                                settings.updateNumberOfColumns();
                                setCellsSize();
                                gridManager.setNumberOfColumns(settings.getNumberOfColumns());
                                gridManager.setNumberOfRows(settings.getNumberOfRows());
                                holder.gridP.setColumnCount(settings.getNumberOfColumns());
                                holder.gridL.setColumnCount(settings.getNumberOfRows());
                                if (isPortrait) gridManager.initGrid(true, holder.gridP);
                                else gridManager.initGrid(false, holder.gridL);
                            } else if (key.equals("borderDetectorAppearance")) {
                                // setBorderDetectorAppearance changes view visibility, so it is
                                // posted to the main thread.
                                settings.setBDAppearance(data.getString("stringVal"));
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setBorderDetectorAppearance(settings.getBDAppearance());
                                    }
                                });

                            } else if (key.equals("haptic_feedback")) {
                                settings.setHapticFeedback(data.getString("stringVal"));
                            } else if (key.equals("detector_landscape")) {
                                // Disabling the landscape strip while in landscape hides the root
                                // at once; enabling it is not handled here.
                                settings.setIsDisabledBDLandscape(data.getBoolean("boolVal"));
                                if (!isPortrait && settings.isDisabledBDLandscape())
                                    holder.v.setVisibility(View.GONE);
                            } else if (key.equals("tablet_mode")) {
                                // Layout changes are posted, cell sizes are recomputed, and the
                                // grid is cleared and rebuilt for the new mode.
                                settings.setTabletMode(data.getBoolean("boolVal"));
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adjustTabletDimens(settings.isTabletMode);
                                        setViewEmptySpace(true);
                                        setViewEmptySpace(false);
                                    }
                                });
                                setCellsSize();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.gridP.removeAllViews();
                                        holder.gridL.removeAllViews();
                                    }
                                });
                                if (isPortrait) gridManager.initGrid(true, holder.gridP);
                                else gridManager.initGrid(false, holder.gridL);

                            } else if (key.equals("actionbar_tablet_mode_checkbox_preference")) {
                                settings.setRemoveActionbar(data.getBoolean("boolVal"));
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adjustTabletDimens(settings.isTabletMode);
                                        setViewEmptySpace(true);
                                        setViewEmptySpace(false);
                                    }
                                });
                                setCellsSize();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.gridP.removeAllViews();
                                        holder.gridL.removeAllViews();
                                    }
                                });
                                if (isPortrait) gridManager.initGrid(true, holder.gridP);
                                else gridManager.initGrid(false, holder.gridL);

                            } else if (key.equals("dark_theme")) {
                                // adjustAppearances reads the theme from ThemeUtils, so the new
                                // colours apply before the grid is rebuilt.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adjustAppearances();
                                        holder.gridP.removeAllViews();
                                        holder.gridL.removeAllViews();
                                    }
                                });
                                if (isPortrait) gridManager.initGrid(true, holder.gridP);
                                else gridManager.initGrid(false, holder.gridL);
                            } else if (key.equals("no_labels")) {
                                settings.setNoLabels(data.getBoolean("boolVal"));
                                setNoLabels();
                            } else if (key.equals("launcher_transparency")) {
                                settings.setTransparency(data.getInt("intVal"));
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        adjustAppearances();
                                    }
                                });
                            } else if (key.equals("animation")) {
                                settings.setAnimation(data.getString("stringVal"));
                            } else if (key.equals("iconPack")) {
                                if (isPortrait) gridManager.initGrid(true, holder.gridP);
                                else gridManager.initGrid(false, holder.gridL);
                            } else if (key.equals("bd_color")) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.line.setBackgroundColor(data.getInt("intVal"));
                                    }
                                });
                            }else if (key.equals("cell_highlight_color")) {
                                // Passes -1 to gridManager when the highlight colour is not
                                // customised.
                                if (Prefs.isHighlightChanged(mContext))
                                    gridManager.changeHighlightColor(data.getInt("intVal"));
                                else gridManager.changeHighlightColor(-1);
                            } else if (key.equals("launcher_background")) {
                                // A custom background from the bundle goes to both launcher
                                // layouts; otherwise the portrait layout gets the theme's cell
                                // background.
                                if (Prefs.isLBackgroundChanged(mContext)){
                                    holder.launcherP.setBackgroundColor(data.getInt("intVal"));
                                    holder.launcherL.setBackgroundColor(data.getInt("intVal"));
                                }
                                else {
                                    if (ThemeUtils.getTheme() == 1) {
                                        holder.launcherP.setBackgroundColor(getResources().getColor(R.color.cells_dark_background));
                                    } else {
                                        holder.launcherP.setBackgroundColor(getResources().getColor(R.color.cells_light_background));
                                    }
                                }
                            } else if (key.equals("emptyP")) {

                                // Changing the empty space alters cell height, so the bar is
                                // resized, the sizes are recomputed and the grid is rebuilt.
                                settings.setEmptyP(data.getInt("intVal"));
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setViewEmptySpace(true);
                                    }
                                });
                                setCellsSize();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.gridP.removeAllViews();
                                        holder.gridL.removeAllViews();
                                    }
                                });
                                if (isPortrait) gridManager.initGrid(true, holder.gridP);
                                else gridManager.initGrid(false, holder.gridL);

                            } else if (key.equals("emptyL")) {

                                settings.setEmptyL(data.getInt("intVal"));
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setViewEmptySpace(false);
                                    }
                                });
                                setCellsSize();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.gridP.removeAllViews();
                                        holder.gridL.removeAllViews();
                                    }
                                });
                                if (isPortrait) gridManager.initGrid(true, holder.gridP);
                                else gridManager.initGrid(false, holder.gridL);

                            } else if (key.equals("borderDetectorWidth")) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setViewEmptySpace(true);
                                        setViewEmptySpace(false);
                                    }
                                });

                                // initDimensions recomputes the strip geometry with the new width;
                                // only the window size is then updated, not its position.
                                settings.setbDWidth(data.getString("stringVal"));
                                initDimensions();
                                final BDDimensions dimens = getBDDimensions();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        window.edit().setSize(dimens.getxSize(), dimens.getySize()).commit();
                                    }
                                });
                            } else if (key.equals("borderDetectorDragTh")) {
                                settings.setMoveThreshold(data.getString("stringVal"));
                            }
                        } else
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    show(0);
                                }
                            });
                        break;
                    case 2:
                        // Start request: marks the service running, initialises the theme if
                        // needed and shows window 0; settings are kept as they are.
                        restartIntent = new Intent();
                        restartIntent.setAction("RestartLauncher");
                        isRunning = true;
                        resetSettings = false;
                        if (!ThemeUtils.isInitialized())
                            ThemeUtils.initTheme(getApplicationContext());
                        // Windows are shown on the main thread, as in request 3.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                show(0);
                            }
                        });
                        break;
                    case 3:
                        // Same as request 2 except that resetSettings makes the next getParams
                        // reload all settings.
                        restartIntent = new Intent();
                        restartIntent.setAction("RestartLauncher");
                        isRunning = true;
                        resetSettings = true;
                        if (!ThemeUtils.isInitialized())
                            ThemeUtils.initTheme(getApplicationContext());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                show(0);
                            }
                        });

                        break;
                    case 4:
                        // Starting an activity from a service context requires
                        // FLAG_ACTIVITY_NEW_TASK.
                        Intent intent = new Intent(mContext, SettingsActivityMain.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    case 5:
                        // Set before closeAll, so onClose clears the running state and onDestroy
                        // does not broadcast a restart.
                        closedByUser = true;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                closeAll(mContext, FloatingLauncherAndDetector.class);
                            }
                        });
                        break;
                    case 6:


                        // Stores the tablet size and per-orientation positions, then recomputes
                        // cell sizes, reapplies the tablet layout and rebuilds the grid.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.gridP.removeAllViews();
                                holder.gridL.removeAllViews();
                            }
                        });

                        settings.setWidthTablet(data.getInt("widthTablet"));
                        settings.setHeightTablet(data.getInt("heightTablet"));
                        settings.setxPosP(data.getInt("xPosPTablet"));
                        settings.setyPosP(data.getInt("yPosPTablet"));
                        settings.setxPosL(data.getInt("xPosLTablet"));
                        settings.setyPosL(data.getInt("yPosLTablet"));
                        setCellsSize();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                adjustTabletDimens(settings.isTabletMode);
                            }
                        });
                        if (isPortrait) gridManager.initGrid(true, holder.gridP);
                        else gridManager.initGrid(false, holder.gridL);
                        break;


                    case 7:
                        // Stores the six strip values, rebuilds both BDDimensions, moves and
                        // resizes the window, repositions the line and makes the strip visible.
                        settings.setBDSideP(data.getInt("bDSideP"));
                        settings.setBDSideL(data.getInt("bDSideL"));
                        settings.setBDPosP(data.getInt("bDPosP"));
                        settings.setBDPosL(data.getInt("bDPosL"));
                        settings.setBDLengthP(data.getInt("bDLengthP"));
                        settings.setBDLengthL(data.getInt("bDLengthL"));
                        setBDDimensions();
                        if (window != null) {
                            getAndSetWindowDimens(window);
                        }
                        if (isPortrait) {
                            setLinePosition(settings.getBDSideP(), holder.line);
                        } else {
                            setLinePosition(settings.getBDSideL(), holder.line);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                View border = holder.v.findViewById(R.id.border_detector_v);
                                border.setVisibility(View.VISIBLE);
                            }
                        });
                        break;
                    case 8:
                        // Reloads the table map and passes its ids to gridManager before the grid
                        // is rebuilt with the main table's name.
                        int size = map.size();
                        map = StoreMapOfTables.getMapOfTables(mContext);
                        amountOfTables = map.size();

                        gridManager.setTablesIds(map.keySet());
                        currentName = map.get(settings.getMainTable());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                holder.gridP.removeAllViews();
                                holder.gridL.removeAllViews();
                            }
                        });

                        if (isPortrait) gridManager.initGrid(true, holder.gridP);
                        else gridManager.initGrid(false, holder.gridL);
                        break;
                    case 9:
                        // Requests 9 and 10 only hide or show the strip view; the window keeps its
                        // size and position.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                View border = holder.v.findViewById(R.id.border_detector_v);
                                border.setVisibility(View.INVISIBLE);
                            }
                        });
                        break;
                    case 10:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                View border = holder.v.findViewById(R.id.border_detector_v);
                                border.setVisibility(View.VISIBLE);
                            }
                        });
                        break;
                    case 11:
                    case 12:
                        // Both requests swap one pair of cells; request 11 rebuilds the grid after
                        // each swap, while request 12 counts swaps and rebuilds once the whole
                        // batch is done.
                        swapCellViews(data.getInt("grid", 0), data.getInt("row1", 0), data.getInt("col1", 0), data.getInt("row2", 0), data.getInt("col2", 0), requestCode == 11);
                        if (requestCode == 12) {
                            if (areAllCellsSwapped()) {
                                Log.d("swlr", "all cells swapped");
                                if (isPortrait) gridManager.initGrid(true, holder.gridP);
                                else gridManager.initGrid(false, holder.gridL);
                                // The completion signal uses an action prefixed with the package
                                // name, is restricted to this package, and is sent through
                                // LocalBroadcastManager; the counter then resets for the next
                                // batch.
                                Intent intentSwapLR = new Intent(getPackageName() + ".swap_lr_finished");
                                intentSwapLR.setPackage(getPackageName());
                                intentSwapLR.putExtra("swap_lr_finished", "swap_lr_finished");
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentSwapLR);
                                swapedCells = 0;
                            }
                        }

                        break;
                }
            }
        }).start();
    }

    /**
     * Counts one swap and reports whether the batch total has been reached: rows times half the
     * columns times the number of grids. For 5 rows, 4 columns and 3 grids that is 5 * 2 * 3 = 30;
     * with 5 columns the half rounds down to 2.
     */
    private synchronized boolean areAllCellsSwapped() {
        swapedCells++;
        Log.d("swlr", "swapedCells:" + swapedCells + " total:" + gridManager.getNumberOfRows() * (gridManager.getNumberOfColumns() / 2) * gridManager.getNumberOfGrids());
        return swapedCells >= gridManager.getNumberOfRows() * (gridManager.getNumberOfColumns() / 2) * gridManager.getNumberOfGrids();
    }

    // synchronized because each swap request runs on its own thread and moves views in the shared
    // cell lists.
    @WorkerThread
    private synchronized void swapCellViews(int grid, final int row1, final int col1, final int row2, final int col2, boolean shouldInitGrid) {
        Log.d("swlr", "flo swap cells: grid: " + grid + " ro1:" + row1 + " co1:" + col1);
        // Both positions are computed in portrait terms because the cell lists are kept in
        // portrait order.
        final int portraitLVPosition1 = getAppsIndexFromItsOrientation(row1, col1, true);
        final int portraitLVPosition2 = getAppsIndexFromItsOrientation(row2, col2, true);


        // The swap by remove and add keeps the list length: for [A,B,C] with positions 0 and 2, it
        // becomes [B,C], then [C,B,C], then [C,B], then [C,B,A].
        CellView appP2 = (CellView) gridManager.getCells().get(grid).get(portraitLVPosition2);
        CellView appP1 = (CellView) gridManager.getCells().get(grid).remove(portraitLVPosition1);
        gridManager.getCells().get(grid).add(portraitLVPosition1, appP2);
        gridManager.getCells().get(grid).remove(portraitLVPosition2);
        gridManager.getCells().get(grid).add(portraitLVPosition2, appP1);
        // Cell sizes and the tablet layout are reapplied after each swap, before any rebuild.
        setCellsSize();
        handler.post(new Runnable() {
            @Override
            public void run() {
                adjustTabletDimens(settings.isTabletMode);
            }
        });
        if (shouldInitGrid) {
            if (isPortrait) gridManager.initGrid(true, holder.gridP);
            else gridManager.initGrid(false, holder.gridL);
        }
    }


    /**
     * Decodes the new icon and builds the cell tag on the worker thread, then replaces the cell's
     * content on the main thread. The CellView is removed and added back at the same portrait
     * index, so list order is kept.
     */
    @WorkerThread
    private void updateCellView(final CellData app) {
        final int portraitLVPosition = getAppsIndexFromItsOrientation(app.getRow(), app.getColumn(), true);
        final Bitmap bitmap;
        // Type 6 takes its icon from the toggle resource chosen by the action number; every other
        // type decodes the bundled icon bytes.
        if (app.getType() == 6) {
            int resourceId;
            resourceId = gridManager.getToggleResource(Integer.parseInt(app.getAction()));
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), resourceId);
        } else {
            byte[] iconBytes = app.getIconByteArray();
            bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
        }

        final Object tag = getCellViewTag(app);

        handler.post(new Runnable() {
            @Override
            public void run() {
                CellView cellView = (CellView) gridManager.getCells().get(app.getTable()).remove(portraitLVPosition);
                // Type 9 with action 4 or 3 marks the cell as a recent call or a recent app with a
                // fixed icon and label; any other action or type clears both marks.
                if (app.getType() == 9) {
                    if (Integer.valueOf(app.getAction()) == 4) {
                        cellView.setRecentCall(true);
                        cellView.setRecentApp(false);
                        cellView.setIconName(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.fol_phone),"Recent Call");
                    } else if (Integer.valueOf(app.getAction()) == 3) {
                        cellView.setRecentCall(false);
                        cellView.setRecentApp(true);
                        cellView.setIconName(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher),"Recent App");
                    } else {
                        cellView.setRecentCall(false);
                        cellView.setRecentApp(false);
                    }
                } else {
                    cellView.setRecentCall(false);
                    cellView.setRecentApp(false);
                }
                // Type 5 and type 9 with action 2 get fixed names and icons; every other cell uses
                // the name and bitmap from the request.
                if (app.getType() == 5) {
                    cellView.setAppName(mContext.getResources().getString(R.string.swiftactions_alttab));
                    cellView.setAppIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_alt_tab));
                } else if (app.getType() == 9 && app.getAction().equals(String.valueOf(2))) {
                    cellView.setAppName(mContext.getResources().getString(R.string.swiftactions_home));
                    cellView.setAppIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_home_48dp));
                } else {
                    cellView.setAppName(app.getName());
                    cellView.setAppIcon(bitmap);
                }
                cellView.setTag(tag);
                gridManager.getCells().get(app.getTable()).add(portraitLVPosition, cellView);
                // The recents count is refreshed only when the edited table is the grid on screen.
                if (app.getTable() == gridManager.getCurrentGrid()) {
                    gridManager.updateNumberOfRecents(isPortrait);
                }
            }
        });


    }

    /**
     * Builds the tag that onTouch dispatches on: type 1 AppData with intent and label, 2 and 3 a
     * parsed Intent, 4 FolderData with table id and delay, 5 the Integer 5, 6 ToggleData, and 7
     * FolderData with table id -2. Any other type gives null, which the release code skips.
     */
    private Object getCellViewTag(CellData cellData) {
        AppData aDTag;
        FolderData fDTag;
        Intent iTag;
        PackageManager pm = mContext.getPackageManager();
        Object o = null;
        switch (cellData.getType()) {
            case 1:
                aDTag = new AppData();
                try {
                    iTag = Intent.parseUri(cellData.getLaunchIntent(), Intent.URI_INTENT_SCHEME);
                    iTag.setAction("");
                } catch (URISyntaxException e) {
                    iTag = null;
                }
                ResolveInfo resolveInfo = pm.resolveActivity(iTag, PackageManager.MATCH_DEFAULT_ONLY);
                aDTag.setIntent(iTag);
                // The label comes from the activity that the parsed intent resolves to, loaded
                // through the package manager.
                aDTag.setLabel("" + resolveInfo.activityInfo.loadLabel(pm));
                o = aDTag;
                break;
            case 2:
                try {
                    o = Intent.parseUri(cellData.getLaunchIntent(), Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                }
                break;
            case 3:
                try {
                    o = Intent.parseUri(cellData.getLaunchIntent(), Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                }
                break;
            case 4:
                fDTag = new FolderData();
                // For folders, the launch-intent string holds the target table id and the action
                // holds the hover delay in milliseconds.
                fDTag.setTableId(Integer.parseInt(cellData.getLaunchIntent()));
                fDTag.setTime(Integer.parseInt(cellData.getAction()));
                o = fDTag;
                break;
            case 5:

                o = 5;
                break;
            case 6:

                ToggleData tDTag = new ToggleData();
                tDTag.setAction(Integer.parseInt(cellData.getAction()));
                o = tDTag;
                break;
            case 7:

                fDTag = new FolderData();
                // Table id -2 is the same value goToGrid checks before hiding the app drawer
                // views.
                fDTag.setTableId(-2);
                fDTag.setTime(Integer.parseInt(cellData.getAction()));
                o = fDTag;
                break;
        }
        return o;

    }

    /**
     * Returns the existing bitmap of a BitmapDrawable; any other drawable is drawn into a new
     * ARGB_8888 bitmap at its intrinsic size.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Creates the single window model keyed by the current id, so id must already be set.
     */
    private void loadAllWindows() {
        mWindows = new SparseArray<>();
        FloatingModel window = new FloatingModel();
        window.id = id;
        mWindows.put(window.id, window);
    }

    @Override
    public int getAppIcon() {
        return R.drawable.ic_stat_gray;
    }

    @Override
    public String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    /**
     * Adds non-focusable, edge-limited behaviour to the base flags and turns off the library's
     * added window functions.
     */
    @Override
    public int getFlags(int id) {
        return super.getFlags(id)
                | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE
                | StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE
                | StandOutFlags.FLAG_ADD_FUNCTIONALITY_ALL_DISABLE
                ;
    }


    @Override
    public String getPersistentNotificationMessage(int id) {
        return "Click to go to settings";
    }

    @Override
    public boolean getSetPriorityMin(int id) {
        return true;
    }

    /**
     * Tapping the notification sends request 4 back to this class, which opens the settings
     * screen.
     */
    @Override
    public Intent getPersistentNotificationIntent(int id) {
        return getSendDataIntent(mContext, FloatingLauncherAndDetector.class, -2, 4, null, null, -2);
    }

    /**
     * Grows the strip out from its middle over 350 ms: a slide of half the portrait strip length
     * combined with a scale from 0, along x for the landscape bottom strip and along y otherwise.
     */
    @Override
    public Animation getShowAnimation(int id) {
        Animation a;
        Animation b;
        if (!isPortrait) {
            if (settings.getBDSideL() == 3) {
                a = new TranslateAnimation(bDDimensionsP.ySize / 2, 0, 0, 0);
                b = new ScaleAnimation(0, 1, 1, 1);
            } else {
                a = new TranslateAnimation(0, 0, bDDimensionsP.ySize / 2, 0);
                b = new ScaleAnimation(1, 1, 0, 1);
            }
        } else {
            a = new TranslateAnimation(0, 0, bDDimensionsP.ySize / 2, 0);
            b = new ScaleAnimation(1, 1, 0, 1);
        }
        AnimationSet anim = new AnimationSet(true);
        anim.addAnimation(a);
        anim.addAnimation(b);
        anim.setDuration(350);
        anim.setInterpolator(decelerateSlowInterpolator);
        return anim;
    }

    /**
     * Collapses the strip along its length over 350 ms, horizontally for the landscape bottom
     * strip and vertically otherwise.
     */
    @Override
    public Animation getCloseAnimation(int id) {
        Animation b;
        if (!isPortrait) {
            if (settings.getBDSideL() == 3) {
                b = new ScaleAnimation(1, 0, 1, 1);
            } else {
                b = new ScaleAnimation(1, 1, 1, 0);
            }
        } else {
            b = new ScaleAnimation(1, 1, 1, 0);
        }
        b.setDuration(350);
        b.setInterpolator(accelerateSlowInterpolator);
        return b;
    }

    /**
     * Clears the running state only for closes requested by the user.
     */
    @Override
    public boolean onClose(int id, Window window) {
        if (closedByUser) isNotRunning();
        return false;
    }

    /**
     * Unless the user closed the window, broadcasts the restart intent, clears the running state
     * and releases any camera still held.
     */
    @Override
    public void onDestroy() {
        if (!closedByUser) {
            sendBroadcast(restartIntent);
            isNotRunning();
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Clears the static flag at once and persists ActivateLauncher as false on a background thread
     * through apply().
     */
    private void isNotRunning() {
        isRunning = false;
        new Thread() {
            @Override
            public void run() {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FloatingLauncherAndDetector.mContext);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("ActivateLauncher", false);
                editor.apply();
            }
        }.start();


    }

    /**
     * Clears both grid views if the orientation changed since the grid was last shown, shows the
     * grid, and if still in strip mode moves the window to 0,0, then resizes it to the launcher
     * size in a runnable posted to the launcher view.
     */
    private void becomeLauncher(final Window window) {
        final FloatingModel model = mWindows.get(id);
        if (isPortrait != gridManager.getWasPortrait()) {
            holder.gridP.removeAllViews();
            holder.gridL.removeAllViews();
        }
        gridManager.onShowGrid(isPortrait ? holder.gridP : holder.gridL, isPortrait);
        if (model.isDetector) {
            model.isDetector = false;
            isDetector = false;

            final StandOutWindow.StandOutLayoutParams params = window.getLayoutParams();
            final View launcherView;
            if (isPortrait) {
                launcherView = holder.launcherP;
            } else {
                launcherView = holder.launcherL;
            }

            holder.detector.setVisibility(View.GONE);

            window.edit().setPosition(0, 0).commit();
            launcherView.post(new Runnable() {
                @Override
                public void run() {
                    params.width = getLaunWidth();
                    params.height = getLaunHeight();
                    updateViewLayout(id, params);
                    launcherView.setVisibility(View.VISIBLE);
                    if (settings.isTabletMode()) {
                        holder.frameLayout.setBackgroundColor(Color.BLACK);
                        // Tablet mode dims the area around the launcher: a transparency of 200
                        // gives alpha 200 * 56 / 100 = 112 in integer arithmetic.
                        holder.frameLayout.getBackground().setAlpha(Math.round(settings.getTransparency() * 56 / 100));
                    }
                    becomeLauncherFinished = true;
                }
            });
        }
    }

    /**
     * Starts the fade-out whose end calls viewsToDetector, hides the strip view and hides the
     * grid; when already in strip mode it only logs.
     */
    private void becomeDetector(final Window window) {
        becomeLauncherFinished = false;
        final FloatingModel model = mWindows.get(id);
        if (!model.isDetector) {
            model.isDetector = true;
            isDetector = true;
            final StandOutLayoutParams params = window.getLayoutParams();
            View launcherView;
            if (isPortrait) {
                launcherView = holder.launcherP;
            } else {
                launcherView = holder.launcherL;
            }
            launcherView.clearAnimation();
            launcherView.startAnimation(fadeOut);

            holder.detector.setVisibility(View.INVISIBLE);
            gridManager.onHideGrid(isPortrait ? holder.gridP : holder.gridL);
        } else {
            Log.d("fallo!", "Called becomeDetector when was detector");
        }
    }

    /**
     * Finishes the return to the strip: it hides the launcher, clears the tablet dimming, resizes
     * the window to the strip geometry, and shows the strip with its animation 300 ms later. It
     * then returns browsing to the main table and clears the hovered cell.
     */
    @SuppressWarnings("ConstantConditions")
    private void viewsToDetector() {
        View launcherView = getLauncherView();
        launcherView.setVisibility(View.GONE);
        if (settings.isTabletMode()) {
            holder.frameLayout.getBackground().setAlpha(0);
        }
        final StandOutLayoutParams params = window.getLayoutParams();
        synchronized (lock) {
            holder.detector.post(new Runnable() {
                @Override
                public void run() {
                        params.width = detWidth;
                    params.width = detWidth;
                    params.height = detLength;
                    updateViewLayout(id, params);
                    getAndSetWindowDimens(window);
                    holder.detector.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.detector.startAnimation(getShowAnimation(0));
                            holder.detector.setVisibility(View.VISIBLE);
                        }
                    }, 300);

                }
            });
            // The thread only posts the return to the main table and resets the row and column
            // markers, so these steps happen after the resize runnable posted above.
            new Thread() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            goToGrid(settings.getMainTable());
                        }
                    });
                    currentRow = -2;
                    currentColumn = -2;
                }
            }.start();
        }
    }

    private void resetAllBackgrounds() {
    }

    /**
     * Asks gridManager for the grid to switch to, marks the bar as home when that grid is the main
     * table, refills the grid view for the current orientation and sets the title from the map.
     */
    private void swapGrids() {
        int newGridId = gridManager.swapGridsIds();
        getBar().setHome(newGridId == settings.getMainTable());
        holder.gridP.removeAllViews();
        holder.gridL.removeAllViews();
        gridManager.swapGridCells(isPortrait, isPortrait ? holder.gridP : holder.gridL);
        currentName = map.get(newGridId);
        Log.d("setfa", "swapGRids, currentName:" + currentName);
        if (isPortrait) holder.barP.setTitle(currentName);
        else holder.barL.setTitle(currentName);
    }

    /**
     * A table id of -1 steps back one level; any other id opens that grid. The drawer views are
     * hidden first when the current grid is -2.
     */
    private void goToGrid(int newGridId) {
        if (gridManager.getCurrentGrid() == -2)
            hideAppDrawer();
        if (newGridId == -1)
            goBackOneGrid();
        else {
            gridManager.goToGrid(newGridId);
            swapGrids();
        }
    }

    /**
     * Redraws only when gridManager's goBackOneGrid returns more than 1.
     */
    private void goBackOneGrid() {
        if (gridManager.goBackOneGrid() > 1)
            swapGrids();
    }

    /**
     * Three paths: in strip mode it watches the drag distance to open the grid; in grid mode
     * ACTION_UP launches the cell under the finger; any other grid event tracks the hovered cell.
     * It always returns true, so the frame consumes every event.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onTouch(View v, MotionEvent event) {


        if (isDetector) {
            // Resets the highlight left on the previously launched cell and records the drag
            // origin.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (cellOfLaunchedApp != null) {
                    cellOfLaunchedApp.resetBackground();
                }
                firstX = event.getRawX();
                firstY = event.getRawY();
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float distance = getDistance(firstX, firstY, event.getRawX(), event.getRawY());
                // For a 3 px by 4 px drag the distance is 5; the grid opens once this passes the
                // threshold, or on the first move after a rotation.
                if (!moveDetected && (distance > settings.getMoveThreshold() || rotatingWhenLauncher)) {
                    rotatingWhenLauncher = false;
                    moveDetected = true;

                    becomeLauncher(getWindow(id));
                    // The haptic setting is used as the vibration length, and 0 turns vibration
                    // off.
                    if (settings.getHapticFeedback() != 0) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                                vibrator.vibrate(settings.getHapticFeedback());
                            }
                        } else {
                            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(settings.getHapticFeedback());
                        }
                    }
                }
            }
        }
 else if (event.getAction() == MotionEvent.ACTION_UP) {
            long startingTime = System.nanoTime();
            float x = event.getRawX();
            float y = event.getRawY();
            moveDetected = false;
            getBar().highlightIconBackground(false);
            // Uses the cell last found by the move handler. After a reset both markers are -2,
            // which gives -2 * columns - 2 (for example -10 with 4 columns); such values are
            // clamped to -3, so they launch nothing.
            int appIndex = getAppsListIndex();
            appIndex = appIndex < -3 ? -3 : appIndex;
            switch (appIndex) {
                case -3:
                case -2: {
                    break;
                }
                // Released over the action bar
                case -1: {
                    long uno = System.nanoTime();
                    if (isPortrait) {
                        if (holder.barP.overIcon((int) x, (int) y)) {
                            Intent intent = new Intent(this, SettingsActivityMain.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivitySafely(intent);
                        }
                    } else if (holder.barL.overIcon((int) x, (int) y)) {
                        Intent intent = new Intent(this, SettingsActivityMain.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivitySafely(intent);
                    }
                    long due = System.nanoTime();
                    break;
                }
                default: {
                    View nextApp;
                    // Folders do nothing on release, since they open on hover. Other tags go to
                    // app launch, toggles, alt-tab for 5, home for 2, a direct call for String
                    // phone numbers, and otherwise are started as an Intent when not null.
                    nextApp = gridManager.getCells().get(gridManager.getCurrentGrid()).get(appIndex);

                    Object tag = nextApp.getTag();
                    if (!(tag instanceof FolderData)) {
                        if (tag instanceof AppData) {
                            launchApp((AppData) tag);
                        } else if (tag instanceof ToggleData) {

                            launchSystemToggle((ToggleData) tag);
                        } else if (tag instanceof Integer) {
                            if ((Integer) tag == 5) {
                                doAltTab();
                            } else if ((Integer) tag == 2)
                            {
                                Intent startMain = new Intent(Intent.ACTION_MAIN);
                                startMain.addCategory(Intent.CATEGORY_HOME);
                                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(startMain);
                            }
                        } else if (tag instanceof String) {
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + tag));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        } else {
                            Intent intent = (Intent) tag;
                            if (intent != null) {
                                long due = System.nanoTime();
                                startActivitySafely(intent);
                                long end = System.nanoTime();
                            }
                        }

                    }
                    // Remembered so its background can be reset on the next ACTION_DOWN.
                    cellOfLaunchedApp = (CellView) nextApp;
                    ((CellView) nextApp).resetBackground();
                    break;
                }
            }
            // The strip switch runs while holding lock, the same monitor the fade-in listener
            // uses.
            synchronized (lock) {
                becomeDetector(getWindow(id));
            }
        } else {
            // Moves are tracked only once the grid for the current orientation has been measured,
            // since findCell needs its border lists.
            if (gridManager.getCells() != null) {
                ArrayList<View> grid = gridManager.getCells().get(gridManager.getCurrentGrid());
                if (grid != null && (isPortrait && gridManager.isPortraitMeasured() || !isPortrait && gridManager.isLandscapeMeasured())) {

                    int lastCol = currentColumn;
                    int lastRow = currentRow;
                    // findCell overwrites the current row and column; the saved previous values
                    // detect when the finger enters a new cell.
                    findCell((int) event.getRawX(), (int) event.getRawY());
                    if (gridManager.getCurrentGrid() != -2 ) {
                        // While on the same cell, the action bar area (row -1 in portrait, column
                        // -1 in landscape) steps back one grid the first time the finger reaches
                        // its icon, and clears the pressed state once it leaves.
                        if (lastCol == currentColumn && lastRow == currentRow) {
                            if ((isPortrait && currentRow == -1 || !isPortrait && currentColumn == -1) && !wasPressed) {
                                if (getBar().overIcon((int) event.getRawX(), (int) event.getRawY())) {
                                    if (this.nextApp != null) {
                                        this.nextApp.resetBackground();
                                    }
                                    if (gridManager.getCurrentGrid() != settings.getMainTable())
                                        goBackOneGrid();
                                    wasPressed = true;
                                    getBar().highlightIconBackground(true);
                                }
                            }
                            else if ((isPortrait && currentRow == -1 || !isPortrait && currentColumn == -1) && wasPressed && !getBar().overIcon((int) event.getRawX(), (int) event.getRawY())) {
                                wasPressed = false;
                                getBar().highlightIconBackground(false);

                            }
                        } else {
                            int currentIndex = getAppsListIndex();
                            // When the finger enters a real cell: clear the bar's pressed state
                            // and cancel any pending folder open, then start a folder timer or
                            // highlight the cell.
                            if (currentIndex >= 0) {
                                if (wasPressed) {
                                    wasPressed = false;
                                    getBar().highlightIconBackground(false);
                                }
                                this.nextApp = (CellView) gridManager.getCells().get(gridManager.getCurrentGrid()).get(currentIndex);
                                final Object tag = this.nextApp.getTag();
                                if (folderTimerOn) {
                                    // removeCallbacksAndMessages(null) drops every pending
                                    // runnable on handler, not just the folder timer.
                                    handler.removeCallbacksAndMessages(null);
                                    getBar().stopAnimation();
                                    folderTimerOn = false;
                                }


                                if (tag instanceof FolderData) {
                                    int timeBeforeLaunch = ((FolderData) tag).getTime();
                                    folderTimerOn = true;
                                    final CellView view;
                                    // A zero delay opens the folder on the next handler turn
                                    // without highlighting or a progress animation.
                                    if (timeBeforeLaunch > 0) {
                                        this.nextApp.highlightAnimOut();
                                        view = this.nextApp;
                                    } else view = null;
                                    // Open the folder after hovering over it for its delay
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (view != null)
                                                view.resetBackground();
                                            folderTimerOn = false;
                                            goToGrid(((FolderData) tag).getTableId());

                                            getBar().setInvisible();
                                            // After entering the folder, the cell now under the
                                            // finger in the new grid is highlighted, unless no
                                            // cell is tracked.
                                            if (gridManager.getCurrentGrid() != -2  && currentColumn != -2) {
                                                ((CellView) gridManager.getCells().get(gridManager.getCurrentGrid()).get(getAppsListIndex())).highlightAnimOut();
                                            }
                                        }
                                    }, timeBeforeLaunch);
                                    if (timeBeforeLaunch > 0) {
                                        getBar().animateProgressBar(timeBeforeLaunch);
                                    }
                                } else {

                                    this.nextApp.highlightAnimOut();
                                }
                            } else {
                                // Outside the cells: reaching the bar icon steps back once if not
                                // already on the main table, and any pending folder open is
                                // cancelled.
                                if (getBar().overIcon((int) event.getRawX(), (int) event.getRawY())) {
                                    if (!wasPressed && gridManager.getCurrentGrid() != settings.getMainTable()) {
                                        goBackOneGrid();
                                        wasPressed = true;
                                        getBar().highlightIconBackground(true);
                                    }
                                }
                                if (folderTimerOn) {
                                    handler.removeCallbacksAndMessages(null);
                                    getBar().stopAnimation();
                                    folderTimerOn = false;
                                }
                            }
                            // Removes the highlight from the cell the finger just left, if it was
                            // a real cell.
                            int lastIndex = getAppsIndexFromInts(lastRow, lastCol);
                            if (lastIndex >= 0 && lastCol != -2)
                                ((CellView) gridManager.getCells().get(gridManager.getCurrentGrid()).get(lastIndex)).highlightAnimIn();
                        }
                    } else {
                        getBar().highlightIconBackground(false);

                    }
                }
            }
        }
        return true;
    }

    /**
     * On API 21 and later it starts the intent directly. Earlier, it looks through the recent
     * tasks other than the front one for a task whose app label matches, brings it to the front,
     * and starts the intent anyway if the front task's label did not change; with no match it
     * starts the intent.
     */
    private void launchApp(AppData aDData) {
        if (Build.VERSION.SDK_INT >= 21) {
            startActivitySafely(aDData.getIntent());
        } else {
            Boolean found = false;
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<RecentTaskInfo> recents = activityManager.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_IGNORE_UNAVAILABLE);

            if (recents.size() > 0) {
                // The first recent task is taken as the app in front, kept aside for the later
                // comparison and excluded from the search.
                RecentTaskInfo first = recents.remove(0);
                for (RecentTaskInfo recent : recents) {
                    String packName = recent.baseIntent.getComponent().getPackageName();
                    try {
                        String label = "" + getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(packName, PackageManager.GET_META_DATA));
                        if (label.equals(aDData.getLabel()) ) {
                            if (Build.VERSION.SDK_INT >= 16) {
                                Bundle bundle = ActivityOptions
                                        .makeCustomAnimation(getApplicationContext(), R.anim.fadein_activity, R.anim.fadeout_activity).toBundle();
                                activityManager.moveTaskToFront(recent.persistentId, ActivityManager.MOVE_TASK_WITH_HOME, bundle);
                            } else {
                                activityManager.moveTaskToFront(recent.persistentId, ActivityManager.MOVE_TASK_WITH_HOME);
                            }
                            RecentTaskInfo second = activityManager.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_IGNORE_UNAVAILABLE).get(0);
                            try {
                                if ((getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(first.baseIntent.getComponent().getPackageName(), PackageManager.GET_META_DATA)) + "").equals(
                                        "" + getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(second.baseIntent.getComponent().getPackageName(), PackageManager.GET_META_DATA)))) {
                                    startActivitySafely(aDData.getIntent());
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            found = true;
                            break;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (!found) {
                startActivitySafely(aDData.getIntent());
            }
        }
    }

    /**
     * From API 21 alt-tab needs usage-stats access; without it a toast explains this and nothing
     * is launched.
     */
    private void doAltTab() {
        if (Build.VERSION.SDK_INT >= 21) {
            if (usageStatsEnabled()) {
                altTabLollipop();
            } else {
                Toast.makeText(mContext, getString(R.string.toast_usage_stats_not_allowed), Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            altTabPreLollipop();
        }
    }

    /**
     * Searches usage stats first from the last 10 minutes and then from the 50 minutes before
     * that, newest first. It skips the app in front, the home launcher and the system UI, and
     * launches the first remaining package that has a launch intent.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void altTabLollipop() {

        long currentTimeInMillis = System.currentTimeMillis();
        long[] firstTime = {currentTimeInMillis - 1000 * 60 * 10, currentTimeInMillis - 1000 * 60 * 60};
        long[] secondTime = {currentTimeInMillis, currentTimeInMillis - 1000 * 60 * 10};
        String currentAppPackageNAme = null;
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        for (int i = 0; i < 2; i++) {
            List<UsageStats> appList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    firstTime[i], secondTime[i]);

            if (appList != null) {
                // The TreeMap is keyed by last-used time, so the newest entry is lastKey();
                // entries sharing a timestamp replace each other.
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                for (UsageStats usageStats : appList) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }

                while (!mySortedMap.isEmpty()) {
                    // In the first window the newest entry is taken as the app currently in front.
                    if (i == 0 && currentAppPackageNAme == null)
                        currentAppPackageNAme = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                    mySortedMap.remove(mySortedMap.lastKey());
                    if (!mySortedMap.isEmpty()) {
                        String appPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();

                        if (currentAppPackageNAme == null) currentAppPackageNAme = "";
                        // Skip the home launcher, the system UI and the app currently in front
                        while (appPackageName.equals(homeLauncherPackName)
                                || appPackageName.equals("com.android.systemui")
                                || appPackageName.equals(currentAppPackageNAme)) {
                            mySortedMap.remove(mySortedMap.lastKey());
                            if (!mySortedMap.isEmpty())
                                appPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                            else break;
                        }

                        if (appPackageName != null) {
                            Intent intent = getPackageManager().getLaunchIntentForPackage(appPackageName);
                            if (intent != null) {
                                startActivitySafely(intent);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when the GET_USAGE_STATS app-op mode for this package is MODE_ALLOWED; a missing
     * package gives false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean usageStatsEnabled() {
        boolean granted = false;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);

            granted = mode == AppOpsManager.MODE_ALLOWED;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return granted;
    }

    /**
     * Takes the first recent task as the one in front and switches to the next one, or to the one
     * after when the next is the home launcher; a toast is shown when nothing is left. If the
     * front task's label did not change, the target's base intent is started directly.
     */
    private void altTabPreLollipop() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<RecentTaskInfo> recents = activityManager.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
        RecentTaskInfo first = recents.remove(0);

        if (recents.size() > 0) {
            RecentTaskInfo appToLaunch = recents.get(0);
            if (appToLaunch.baseIntent.getComponent().getPackageName().equals(homeLauncherPackName)) {
                if (recents.size() < 2) {
                    Toast.makeText(this, "No app to open", Toast.LENGTH_SHORT).show();
                    return;
                }
                appToLaunch = recents.get(1);
            }
            if (Build.VERSION.SDK_INT >= 16) {
                Bundle bundle = ActivityOptions
                        .makeCustomAnimation(getApplicationContext(), R.anim.fadein_activity, R.anim.fadeout_activity).toBundle();
                activityManager.moveTaskToFront(appToLaunch.persistentId, ActivityManager.MOVE_TASK_WITH_HOME, bundle);
            } else {
                activityManager.moveTaskToFront(appToLaunch.persistentId, ActivityManager.MOVE_TASK_WITH_HOME);
            }
            try {
                RecentTaskInfo second = activityManager.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_IGNORE_UNAVAILABLE).get(0);

                if (("" + getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(first.baseIntent.getComponent().getPackageName(), PackageManager.GET_META_DATA))).equals(
                        "" + getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(second.baseIntent.getComponent().getPackageName(), PackageManager.GET_META_DATA)))) {
                    startActivitySafely(appToLaunch.baseIntent);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "No app to open", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs the toggle on its own thread: 0 Wi-Fi, 1 flash, 2 auto-rotation, 3 Bluetooth, 4
     * airplane mode, 5 hotspot, 6 mobile data; other codes do nothing.
     */
    private void launchSystemToggle(final ToggleData toggleData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch (toggleData.getAction()) {
                    case 0:
                        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                        wifiManager.setWifiEnabled(!wifiManager.isWifiEnabled());
                        break;
                    case 3:
                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (bluetoothAdapter.isEnabled()) {
                            bluetoothAdapter.disable();
                        } else {
                            bluetoothAdapter.enable();
                        }
                        break;
                    case 4:
                        toggleAirplane();
                        break;
                    case 6:
                        toggleData();
                        break;
                    case 5:
                        toggleHotspot();
                        break;
                    case 2:
                        // Flips the accelerometer rotation setting between 1 and 0, reading a
                        // missing value as 0.
                        boolean autoRotation = Settings.System.getInt(getContentResolver(),
                                Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
                        Settings.System.putInt(mContext.getContentResolver(),
                                Settings.System.ACCELEROMETER_ROTATION, autoRotation ? 0 : 1);
                        break;
                    case 1:
                        toggleFlash();
                        break;
                }
            }
        }).start();
    }

    /**
     * Below API 17 it flips the airplane setting and broadcasts the change with the new state;
     * from 17 it opens the airplane mode settings screen instead.
     */
    private void toggleAirplane() {
        if (Build.VERSION.SDK_INT < 17) {
            try {
                boolean isEnabled = Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
                Settings.System.putInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, isEnabled ? 0 : 1);
                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                intent.putExtra("state", !isEnabled);
                sendBroadcast(intent);
            } catch (Exception e) {
                Log.e("toggle data", "Can not toggle airplane mode. " + e);
            }

        } else {
            try {
                startActivitySafely(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
            } catch (Exception e) {
                Log.e("toggle data", "Can not open airplane mode settings. " + e);
            }
        }
    }

    /**
     * Looks up the hotspot methods by name among WifiManager's declared methods, reads the current
     * state and calls the setter with the opposite value; the loop stops once both are handled,
     * and invocation errors are swallowed.
     */
    private void toggleHotspot() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        Method[] methods = wifiManager.getClass().getDeclaredMethods();
        boolean isWifiAPEnabled = false;
        Method setWifiApMethod = null;
        for (Method method : methods) {
            if (method.getName().equals("isWifiApEnabled")) {
                try {
                    isWifiAPEnabled = (Boolean) method.invoke(wifiManager);
                } catch (Exception e) {
                }
                if (setWifiApMethod != null)
                    break;
            }
            if (method.getName().equals("setWifiApEnabled")) {
                setWifiApMethod = method;
                if (isWifiAPEnabled) {
                    break;
                }
            }
        }
        if (setWifiApMethod != null) {
            try {
                setWifiApMethod.invoke(wifiManager, null, !isWifiAPEnabled);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reaches the service object behind ConnectivityManager through its mService field, reads
     * whether mobile data is on and sets the opposite; every reflection failure is logged.
     */
    private void toggleData() {
        try {

            final ConnectivityManager conman = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            final Class conmanClass = Class.forName(conman.getClass().getName());
            final Field iConnectivityManagerField = conmanClass.getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            final Object iConnectivityManager = iConnectivityManagerField.get(conman);
            final Class iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
            final Method getMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);

            boolean mobileDataEnabled = (Boolean) getMobileDataEnabledMethod.invoke(iConnectivityManager);
            final Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);

            setMobileDataEnabledMethod.invoke(iConnectivityManager, !mobileDataEnabled);
        } catch (ClassNotFoundException e) {
            Log.e("toggle data", "Can not toggle data. " + e);
        } catch (NoSuchMethodException e) {
            Log.e("toggle data", "Can not toggle data. " + e);
        } catch (IllegalAccessException e) {
            Log.e("toggle data", "Can not toggle data. " + e);
        } catch (NoSuchFieldException e) {
            Log.e("toggle data", "Can not toggle data. " + e);
        } catch (InvocationTargetException e) {
            Log.e("toggle data", "Can not toggle data. " + e);
        }
    }

    private void toggleFlash() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        }
            toggleFlashPreM();
    }

    /**
     * Sets the torch on each camera that reports a flash unit to the opposite of the state from
     * getFlashState.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void toggleFlashM() {
        Log.d("perm", "M flash!");
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameras = manager.getCameraIdList();
            for (int i = 0; i < cameras.length; i++) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameras[i]);
                boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flashAvailable) {
                    boolean flashState = getFlashState();
                    Log.d("perm", "flash state:" + flashState);
                    manager.setTorchMode(cameras[i], !flashState);
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the camera, asks for torch mode, starts a preview on a SurfaceTexture, and reports
     * true when the parameters read back show a mode other than torch. The camera is released
     * before returning, and a camera without flash modes gives false.
     */
    private boolean getFlashState() throws IOException {
        mCamera = Camera.open();
        Camera.Parameters p = mCamera.getParameters();
        List<String> flashModes = p.getSupportedFlashModes();
        if (flashModes != null) {
            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(p);
            SurfaceTexture mPreviewTexture = new SurfaceTexture(0);
            mCamera.setPreviewTexture(mPreviewTexture);
            mCamera.startPreview();
            if (!Camera.Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode())) {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
                return true;
            } else {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
                return false;
            }
        }
        return false;
    }

    /**
     * A null mCamera means the torch is off: it opens the camera, sets torch mode and starts a
     * preview that stays running, falling back to FLASH_MODE_ON with an autofocus call. A non-null
     * mCamera is stopped and released, turning the torch off. Errors are only logged.
     */
    private void toggleFlashPreM() {
        Log.d("perm", "pre M flash!");
        try {
            if (mCamera == null) {
                mCamera = Camera.open();
                Camera.Parameters p = mCamera.getParameters();
                List<String> flashModes = p.getSupportedFlashModes();
                if (flashModes != null) {
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCamera.setParameters(p);
                    SurfaceTexture mPreviewTexture = new SurfaceTexture(0);
                    mCamera.setPreviewTexture(mPreviewTexture);
                    mCamera.startPreview();


                    if (!Camera.Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode())) {
                        if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            mCamera.setParameters(p);
                        } else {
                            p.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                            mCamera.setParameters(p);
                            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean b, Camera camera) {
                                }
                            });
                        }
                    }
                }
            } else {
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }

        } catch (Exception e) {
            Log.e("Error in camera", "" + e);
        }
    }

    /**
     * Shows a toast for a null intent; otherwise it adds FLAG_ACTIVITY_NEW_TASK, which a service
     * context needs, and uses the fade animations on API 16 and later when the animation setting
     * is 0. The Prefs launch counter increments on every call, including the toast path and each
     * retry.
     */
    private void startActivitySafely(Intent baseIntent) {
        if (baseIntent == null) {
            Toast.makeText(this, R.string.null_intent, Toast.LENGTH_SHORT).show();
        } else {
            baseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                if (Build.VERSION.SDK_INT >= 16) {
                    if (settings.getAnimation() == 0) {
                        Bundle bundle = ActivityOptions
                                .makeCustomAnimation(getApplicationContext(), R.anim.fadein_activity, R.anim.fadeout_activity).toBundle();
                        startActivity(baseIntent, bundle);
                    } else startActivity(baseIntent);
                } else startActivity(baseIntent);
            } catch (ActivityNotFoundException ignored) {
            } catch (SecurityException e) {
                // The "recall" extra marks a retry, so a second SecurityException is logged
                // instead of retried again.
                if (baseIntent.getExtras() != null && baseIntent.getExtras().getBoolean("recall")) {
                    Log.e(LOG_TAG, "Launcher does not have the permission to launch " + baseIntent +
                                    ". Make sure to create a MAIN intent-filter for the corresponding activity " +
                                    "or use the exported attribute for this activity.",
                            e);
                } else {
                    // Retry once with the package's launch intent
                    Intent launchAgain = getPackageManager().getLaunchIntentForPackage(baseIntent.getComponent().getPackageName());
                    Bundle extras = new Bundle();
                    extras.putBoolean("recall", true);
                    if (launchAgain != null)
                        launchAgain.putExtras(extras);
                    startActivitySafely(launchAgain);
                }
            }


        }
        Prefs.incrementTimesLaunchedApp(mContext);
    }

    // Returns the cell index, -1 for the action bar, -2 for the bottom bar, -3 outside the grid
    private int getAppsIndexFromItsOrientation(int row, int column, boolean isPortrait) {
        // Starts at -1, which is what a row of -1 in portrait or a column of -1 in landscape (the
        // action bar) returns.
        int returnPosition = -1;
        int temp;
        int numberOfRows = gridManager.getNumberOfRows();
        int numberOfColumns = gridManager.getNumberOfColumns();
        if (isPortrait) {
            // In portrait, row == numberOfRows is the bottom bar, a column outside the grid gives
            // -3, and otherwise the index is row-major; with 4 columns, row 2 column 1 gives 2 * 4
            // + 1 = 9.
            if (row != -1)
                if (row == numberOfRows) returnPosition = -2;
                else if (column != -1 && column != numberOfColumns)
                    returnPosition = row * numberOfColumns + column;
                else
                    returnPosition = -3;
        } else {
            // The landscape grid is transposed, so its columns count up to numberOfRows; the
            // landscape index row * numberOfRows + column (row 1 column 2 with 5 rows gives 7) is
            // converted to the portrait list index by gridManager.
            if (column != -1)
                if (column == numberOfRows) returnPosition = -2;
                else if (row != -1 && row != numberOfColumns) {
                    returnPosition = row * numberOfRows + column;
                    temp = gridManager.portraitFromLandscapeIndex(returnPosition);
                    returnPosition = temp;
                } else
                    returnPosition = -3;
        }
        return returnPosition;
    }

    /**
     * Uses the current orientation.
     */
    private int getAppsIndexFromInts(int row, int column) {
        return getAppsIndexFromItsOrientation(row, column, isPortrait);
    }

    /**
     * Index of the cell at the current row and column from findCell.
     */
    private int getAppsListIndex() {
        return getAppsIndexFromInts(currentRow, currentColumn);
    }

    /**
     * Appends firstValue, or its average with previousNumber unless that is -1, and returns
     * secondValue: first 100 with previous 80 appends 90.
     */
    private int averageAndAdd(List<Integer> list, int firstValue, int secondValue, int previousNumber) {
        if (previousNumber == -1) list.add(firstValue);
        else list.add((firstValue + previousNumber) / 2);
        return secondValue;
    }

    /**
     * Row comes from the vertical borders and column from the horizontal borders of the current
     * orientation's grid.
     */
    private void findCell(int x, int y) {
        List<Integer> listX, listY;

        if (isPortrait) {
            listY = gridManager.getBordersPY();
            listX = gridManager.getBordersPX();
        } else {
            listY = gridManager.getBordersLY();
            listX = gridManager.getBordersLX();
        }




        currentRow = findPositionInList(listY, y);
        currentColumn = findPositionInList(listX, x);


    }

    // Index of the last border not greater than the value, -1 if before the first
    private int findPositionInList(List<Integer> list, int value ) {
        // Needs the list sorted ascending. For borders [0,200,400]: 250 gives -3 from binarySearch
        // and then 1, 200 gives 1 directly, and -5 gives -1.
        int result = Collections.binarySearch(list, value);
        result = result < 0 ? -result - 2 : result;
        return result;
    }


    /**
     * Straight-line distance between the two points: a move of 3 and 4 px gives 5.
     */
    private float getDistance(float firstX, float firstY, float lastX, float lastY) {
        float xDif = lastX - firstX;
        float yDif = lastY - firstY;
        return (float) Math.sqrt(Math.pow(xDif, 2) + Math.pow(yDif, 2));
    }

    /**
     * Shifts the view's drawing rectangle to screen coordinates, then tests whether it contains
     * the point.
     */
    private boolean inViewBounds(View view, int x, int y) {
        Rect outRect = new Rect();
        int[] location = new int[2];
        view.getDrawingRect(outRect);
        view.getLocationOnScreen(location);
        outRect.offset(location[0], location[1]);
        return outRect.contains(x, y);
    }

    public static int getId() {
        return id;
    }

    /**
     * Reads the geometry on the calling thread and posts a size change followed by a position
     * change, so it can be called from worker threads.
     */
    @WorkerThread
    private void getAndSetWindowDimens(final Window window) {
        final BDDimensions dimens = getBDDimensions();
        handler.post(new Runnable() {
            @Override
            public void run() {
                window.edit().setSize(dimens.getxSize(), dimens.getySize()).commit();
                window.edit().setPosition(dimens.getxPos(), dimens.getyPos()).commit();
            }
        });
    }

    /**
     * These four helpers pick the bar, launcher view or launcher size for the orientation in
     * isPortrait.
     */
    private CustomActionBar getBar() {
        return isPortrait ? holder.barP : holder.barL;
    }

    private View getLauncherView() {
        return isPortrait ? holder.launcherP : holder.launcherL;
    }

    private int getLaunWidth() {
        return isPortrait ? launWidthP : launWidthL;
    }

    private int getLaunHeight() {
        return isPortrait ? launHeightP : launHeightL;
    }

    /**
     * Position and size of the strip window. For side strips xSize is the thickness and ySize the
     * length; the landscape bottom strip swaps them, and a position of Integer.MAX_VALUE asks for
     * the far edge.
     */
    public class BDDimensions {
        private int xPos, yPos, xSize, ySize;

        public BDDimensions(int xPos, int yPos, int xSize, int ySize) {
            this.xPos = xPos;
            this.yPos = yPos;
            this.xSize = xSize;
            this.ySize = ySize;
        }

        public int getxPos() {
            return xPos;
        }

        public int getyPos() {
            return yPos;
        }

        public int getxSize() {
            return xSize;
        }

        public int getySize() {
            return ySize;
        }
    }


    /**
     * Views looked up once on the setup worker thread in createAndAttachView; every field is null
     * until then.
     */
    static class ViewHolder {
        GridView appDrawerP;
        CustomActionBar barL, barP;
        View bottomScroller, line, detector, topScroller;
        GridLayout gridL, gridP;
        RelativeLayout launcherL, launcherP;
        FrameLayout frameLayout;
        View v;
    }

}
