/*
 * Switches one floating overlay between detector mode, where only the edge border-detector windows
 * show, and launcher mode, where window 0 shows an app grid. initBeforeAttach loads settings,
 * screen sizes and detectors and estimates cell sizes. createAndAttachGrid and createAndAttachBD
 * then bind the views, using runnables posted on the supplied handler. A touch on a detector goes
 * from onTouchDetector to its BorderDetector and comes back through performBorderDetectorAction,
 * which either opens a grid with becomeLauncher or passes the action to the touch listener.
 * becomeDetector reverses this, and onSettingsUpdate applies settings changes chosen by request
 * code. Portrait and landscape have separate views, picked by the shared isPortrait flag.
 */
package apps.ipsofacto.swiftopen.Floating;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.WorkerThread;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.ipsofacto.swiftopen.Animations.CellviewAnimController;
import apps.ipsofacto.swiftopen.CustomActionBar;
import apps.ipsofacto.swiftopen.CustomViews.CellView;
import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.Models.BorderDetectorActions;
import apps.ipsofacto.swiftopen.Models.BorderDetectorData;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.SettingsActivityMain;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.GridUtils;
import apps.ipsofacto.swiftopen.utils.ImageUtils;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import java.util.ArrayList;

import wei.mark.standout.ui.Window;

/**
 * Holds the views of both orientations side by side. Most public methods pick the portrait or
 * landscape member from isPortrait, so that flag must match the visible layout before they are
 * called.
 */
public class LauncherViewsManager {

    /**
     * Shared with every BorderDetector created here. Its currentX and currentY give the touch
     * point that centres the circular reveal animations.
     */
    AbstractTouchListener mTouchListener;

    /**
     * Replaced by a new instance in recreateGridsManager whenever a setting changes the grid
     * shape, so a reference to it must not be kept elsewhere.
     */
    AppsGridManager mGridManager;
    SettingsFloatingWindow mSettings;

    /**
     * The landscape grid is transposed. Its column count is the setting's number of rows, and
     * landscape cell heights are divided by the number of columns.
     */
    GridLayout gridLayout;
    GridLayout gridLayoutL;

    /**
     * Border detectors by their id. Landscape detectors are stored under the negated id.
     */
    SparseArray<BorderDetector> mDetectors;
    /**
     * True while only the detectors are shown. becomeLauncher clears it; becomeDetector and
     * initBorderDetectors set it.
     */
    boolean isDetector = false;
    /**
     * Starts true. getLauncherLayoutParams can only clear it, while onOrientationChange sets it
     * either way.
     */
    boolean isPortrait = true;
    boolean isGestureCancelled = true;
    /**
     * Chosen on ACTION_DOWN in onTouchDetector and reused for the rest of that gesture's events.
     */
    BorderDetector mCurrentDetector;

    /**
     * Stored screen sizes for each orientation, read from Prefs in initBeforeAttach. They size the
     * launcher window in getLauncherLayoutParams and the cells of the other orientation in
     * setCellsSize.
     */
    int screenHeightP, screenHeightL;
    int screenWidthP, screenWidthL;

    /**
     * Pixel thickness of the empty bar: the bottom bar in portrait and the side bar in landscape.
     * setEmptySpaceDimens computes them from settings given in 1/300ths of the long screen side.
     */
    int emptyP;
    int emptyL;

    /**
     * Found in the runnable posted by createAndAttachGrid. They stay null until that runnable
     * runs, which onOrientationChange checks for.
     */
    RelativeLayout mainRL;
    RelativeLayout mainRLlands;

    CustomActionBar actionBar;
    CustomActionBar actionBarL;

    View bottomBar;
    View bottomBarL;

    /**
     * mHandler comes from the caller of initBeforeAttach and carries view setup. animHandler runs
     * on the main looper and only holds the delayed window shrinks, so becomeDetector and
     * becomeLauncher can cancel all of them with removeCallbacksAndMessages(null).
     */
    Handler mHandler;
    Handler animHandler;

    /**
     * After each highlightCell call this holds at most one cell: the one currently shown
     * highlighted.
     */
    ArrayList<CellView> mHighlightedCells;

    /**
     * Toggle state for request code 21. It is true after the detectors were made invisible.
     */
    boolean madeInvisible = false;
    FrameLayout frame;
    /**
     * Assigned by getLauncherLayoutParams. The reveal radius in becomeDetector and becomeLauncher
     * reads this field, and becomeLauncher calls that method before it builds its reveal.
     */
    DisplayMetrics dm;

    Animation fadeIn;
    Animation fadeOut;

    private Interpolator accelerateSlowInterpolator;
    private Interpolator decelerateSlowInterpolator;

    /**
     * Set once sizes from the laid-out grid have replaced the estimates from setCellsSize. After
     * that, verifyCellsSize does no more work for that orientation.
     */
    boolean cellSizeVerifiedP;
    boolean cellSizeVerifiedL;

    FloatingLauncherAndDetector floatingLauncherAndDetector;

    /**
     * Only stores the context. Nothing else is usable until initBeforeAttach has run.
     */
    public LauncherViewsManager(FloatingLauncherAndDetector ctx){
        this.floatingLauncherAndDetector = ctx;
    }

    /**
     * Returns width, height, x and y for the launcher window, which is always placed at 0,0 and
     * sized to the stored screen size of the current orientation. The orientation comes from the
     * live display metrics: for example, 1920 by 1080 counts as landscape and uses screenWidthL
     * and screenHeightL. As side effects it stores the metrics in dm and, in landscape, clears
     * isPortrait.
     */
    public int[] getLauncherLayoutParams(){

        int width, height, xPos, yPos;
        xPos = 0;
        yPos = 0;
        dm = floatingLauncherAndDetector.getResources().getDisplayMetrics();
        if (dm.widthPixels > dm.heightPixels) {
            isPortrait = false;
            width = screenWidthL;
            height = screenHeightL;
        } else {
            width = screenWidthP;
            height = screenHeightP;
        }
        return new int[]{width, height, xPos, yPos};
    }
    /**
     * Returns border detector window parameters
     *
     * @return width, height, xPos, yPos
     */
    protected int[] getDetectorLayoutParams(int id) {

        // id is the signed key in mDetectors, negative for landscape. The detector must exist, or
        // the getters below fail.
        BorderDetector borderDetector = mDetectors.get(id);

        return new int[]{
                borderDetector.getBackgroundWidth(),
                borderDetector.getBackgroundHeight(),
                borderDetector.getBackgroundXPos(),
                borderDetector.getBackgroundYPos()};
    }


    /**
     * Attaches the view of a border detector to the given root view
     *
     * @param bdID id of border detector, whose view should be attached
     */
    public void createAndAttachBD(FrameLayout rootView, int bdID){
        // bdID must be a signed key in mDetectors. The detector builds its own view inside
        // rootView.
        mDetectors.get(bdID).attachBorderDetector(rootView);
    }

    /**
     * Creates a grid which is used for launching.
     */
    public void createAndAttachGrid(FrameLayout rootView){

        // Kept so that becomeDetector and becomeLauncher can hide and show the whole launcher
        // content.
        this.frame = rootView;

        // post it so it won't lag search activity for example
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // verify that our flag allows to create the grid
                if(floatingLauncherAndDetector.isClosing.get())
                    return;

                // The launcher starts hidden. Only becomeLauncher makes the frame visible again.
                frame.setVisibility(View.INVISIBLE);

                mainRL = (RelativeLayout) rootView.findViewById(R.id.main_relative_layout);
                mainRLlands = (RelativeLayout) rootView.findViewById(R.id.main_relative_layout_l);

                actionBar = (CustomActionBar) mainRL.findViewById(R.id.action_bar);
                actionBarL = (CustomActionBar) mainRLlands.findViewById(R.id.action_bar_l);

                gridLayout = (GridLayout) mainRL.findViewById(R.id.grid_for_launching);
                gridLayoutL = (GridLayout) mainRLlands.findViewById(R.id.grid_for_launching_l);

                gridLayout.setColumnCount(mSettings.getNumberOfColumns());
                // Example: with 4 columns and 6 rows, the portrait grid has 4 columns and the
                // landscape grid 6 columns, so 24 cells form 4 landscape rows.
                gridLayoutL.setColumnCount(mSettings.getNumberOfRows());

                gridLayout.setLayoutAnimation(new CellviewAnimController(mGridManager.fadeIn));
                gridLayoutL.setLayoutAnimation(new CellviewAnimController(mGridManager.fadeIn));

                // in landscape show the landscape view instead of the portrait one
                if (!isPortrait) {
                    // This covers starting in landscape. Later rotations swap the layouts in
                    // onOrientationChange.
                    mainRLlands.setVisibility(View.VISIBLE);
                    mainRL.setVisibility(View.INVISIBLE);
                }

                bottomBar = mainRL.findViewById(R.id.bottom_bar);
                bottomBarL = mainRLlands.findViewById(R.id.bottom_bar_l);

                // initViews posts again to mHandler, so its body runs after this runnable has
                // finished, including the colour and transparency steps below.
                initViews();

                // tablet mode works a little bit differently:
                // one of the views is invisible, depending on orientation
                if (mSettings.isTabletMode()) {
                    // Both orientations are set up now, so a rotation needs no further layout
                    // work. Each call sizes and positions one main layout from the tablet
                    // settings.
                    setViewsInTabletMode(true);
                    setViewsInTabletMode(false);
                }

                // Must follow setViewsInTabletMode. In tablet mode it recolours the rounded
                // drawables set there, and setTransparencies then applies the alpha to whichever
                // background is in place.
                setBackgroundColor(mSettings.isTabletMode());
                setTransparencies();


            }
        });
    }

    /**
     * Must run before createAndAttachGrid, which posts to mHandler. The order matters: settings
     * come first because every size depends on them, the touch listener must exist before
     * initBorderDetectors hands it to each BorderDetector, and the grid manager must exist before
     * setCellsSize stores sizes in it.
     */
    protected void initBeforeAttach(Handler handler) {

        mHandler = handler;
        animHandler = new Handler(Looper.getMainLooper());

        mSettings = new SettingsFloatingWindow(floatingLauncherAndDetector);
        mSettings.initSettings();

        mHighlightedCells = new ArrayList<>();
        mTouchListener = new DragTouchListener(this);


        screenHeightP = Prefs.getScreenHeightP(floatingLauncherAndDetector);
        screenHeightL = Prefs.getScreenHeightL(floatingLauncherAndDetector);
        screenWidthP = Prefs.getScreenWidthP(floatingLauncherAndDetector);
        screenWidthL = Prefs.getScreenWidthL(floatingLauncherAndDetector);

        initBorderDetectors();

        mGridManager = new AppsGridManager(floatingLauncherAndDetector, mSettings, this);

        // depending on the screen dimens and number of cols, calculates width and height of a cell
        setCellsSize();
        mGridManager.initGrid(isPortrait);

        initInterpolatorsAndAnimations();
    }

    /**
     * Replaces the estimated cell size with one taken from the real laid-out grid, once for each
     * orientation. While the grid still has zero width or height it returns early and leaves the
     * flag clear, so a later call tries again.
     */
    private void verifyCellsSize() {

        if (isPortrait && !cellSizeVerifiedP) {

            if (gridLayout.getWidth() == 0 || gridLayout.getHeight() == 0)
                return;

            int cellHeight;
            int parentHeight = ((ViewGroup) gridLayout.getParent()).getHeight();

            // as there is no bottom bar for tablet mode, divide without subtracting empty space
            if (mSettings.isTabletMode()) {
                if (mSettings.getRemoveActionbar())
                    cellHeight = parentHeight / mSettings.getNumberOfRows();
                else
                    cellHeight = (int) (parentHeight - actionBar.getHeight())
                            / mSettings.getNumberOfRows();
            } else {
                // Example: a parent 1800 px high, a 168 px action bar, emptyP of 192 px and 6 rows
                // give (1800 - 168 - 192) / 6 = 240 px per cell.
                cellHeight = (int) (parentHeight
                        - actionBar.getHeight() - emptyP)
                        / mSettings.getNumberOfRows();
            }

            mGridManager.setCellHeightP(cellHeight);

            // similary for the width
            mGridManager.setCellWidthP(gridLayout.getWidth() / mSettings.getNumberOfColumns());

            cellSizeVerifiedP = true;

        } else if (!isPortrait && !cellSizeVerifiedL){

            if (gridLayoutL.getWidth() == 0 || gridLayoutL.getHeight() == 0)
                return;

            // The landscape cell height is divided by the column count because the landscape grid
            // is transposed.
            mGridManager.setCellHeightL(gridLayoutL.getHeight() / mSettings.getNumberOfColumns());

            int leftRightWidth;

            int parentWidth = ((ViewGroup) gridLayoutL.getParent()).getWidth();

            if (mSettings.isTabletMode()) {
                if (mSettings.getRemoveActionbar())
                    leftRightWidth = parentWidth / mSettings.getNumberOfRows();
                else
                    leftRightWidth = (int) (parentWidth
                            - actionBarL.getWidth()) / mSettings.getNumberOfRows();

            } else
                leftRightWidth = (int) (parentWidth - emptyL
                        - actionBarL.getWidth()) / mSettings.getNumberOfRows();

            // Example outside tablet mode: a parent 1920 px wide, emptyL of 192 px, a 168 px wide
            // action bar and 6 rows give (1920 - 192 - 168) / 6 = 260 px per cell.
            mGridManager.setCellWidthL(leftRightWidth);

            cellSizeVerifiedL = true;
        }
    }

    /**
     * The settings values are in 1/300ths of the longer screen side, so both orientations scale
     * against the same side. The product is divided in integer math. Example: setting 30 on a 1920 px
     * long side gives 30 * 1920 / 300 = 192 px.
     */
    private void setEmptySpaceDimens(DisplayMetrics dm) {

        // Integer division truncates. For example, setting 7 on a 1920 px side gives 13440 / 300 =
        // 44 px, and 0 gives no empty space.
        if (dm.heightPixels > dm.widthPixels) {
            emptyP = mSettings.getEmptyP() * dm.heightPixels / 300;
            emptyL = mSettings.getEmptyL() * dm.heightPixels / 300;
        } else {
            emptyL = mSettings.getEmptyL() * dm.widthPixels / 300;
            emptyP = mSettings.getEmptyP() * dm.widthPixels / 300;
        }
    }

    /**
     * Estimates all four cell sizes before any view is laid out, from the display metrics, the
     * settings and the stored screen sizes. verifyCellsSize later corrects the current orientation
     * from the measured views. emptyP and emptyL are refreshed first because the formulas outside
     * tablet mode subtract them.
     */
    @WorkerThread
    private void setCellsSize() {

        int hP, hL, wP, wL;

        DisplayMetrics dm = floatingLauncherAndDetector.getResources().getDisplayMetrics();

        setEmptySpaceDimens(dm);

        int heightPixels = dm.heightPixels;
        int widthPixels = dm.widthPixels;

        if (mSettings.isTabletMode()) {

            // In tablet mode the portrait panel size comes from settings, and GridUtils derives
            // the landscape sizes from it using the stored screen sizes. Example: height 900 px,
            // density 3 and 4 rows give (900 - 168) / 4 = 183 px, where 168 px is the 56 dp action
            // bar.
            wP = (int) (mSettings.getWidthTablet() / mSettings.getNumberOfColumns());

            if(mSettings.getRemoveActionbar())
                hP = (int) mSettings.getHeightTablet() / mSettings.getNumberOfRows();
            else
                hP = (mSettings.getHeightTablet()
                        - (int) (56 * dm.density)) / mSettings.getNumberOfRows();

            // When the action bar is kept, its 56 dp is taken off the converted width in raw
            // pixels, and its own converted width is added back.
            if(mSettings.getRemoveActionbar())
                wL = GridUtils.convertTabletToWidthL(hP, screenWidthL, screenHeightP);
            else
                wL = (int) (GridUtils.convertTabletToWidthL(hP, screenWidthL, screenHeightP)
                        - Math.round(56 * dm.density) +
                        GridUtils.convertTabletToWidthL(Math.round(56 * dm.density), screenWidthL, screenHeightP));

            hL = GridUtils.convertTabletToHeightL(wP, screenWidthP, screenHeightL);
        }
        else {

            Log.d("szclc", "screen hei:" + dm.heightPixels);

            // The status bar height is taken as 24 dp from API 23 and as 25 dp before, rounded up.
            // Example: density 3 on API 23 gives ceil(72.0) = 72 px.
            int statusBarHeight = (int) Math.ceil((Build.VERSION.SDK_INT >= 23 ? 24 : 25)
                    * floatingLauncherAndDetector.getResources().getDisplayMetrics().density);

            // action bar is 56dp high
            if (dm.heightPixels > dm.widthPixels) {
                // The current orientation uses the live display metrics and the other uses the
                // stored screen sizes. Example, portrait 1080 by 1920 at density 3 with 5 columns,
                // 6 rows and emptyP 192: hP = (1920 - 168 - 72 - 192) / 6 = 248 and wP = 1080 / 5
                // = 216.
                hP = (dm.heightPixels
                        - (int) (56 * dm.density) - statusBarHeight - emptyP) / mSettings.getNumberOfRows();

                wP = dm.widthPixels / mSettings.getNumberOfColumns();

                hL = screenHeightL / mSettings.getNumberOfColumns();
                wL = (screenWidthL
                        - (int) (56 * dm.density) - emptyL) / mSettings.getNumberOfRows();
            } else {
                hP = (screenHeightP
                        - (int) (56 * dm.density) - emptyP) / mSettings.getNumberOfRows();

                wP = screenWidthP / mSettings.getNumberOfColumns();

                hL = (dm.heightPixels - statusBarHeight) / mSettings.getNumberOfColumns();
                wL = (dm.widthPixels
                        - (int) (56 * dm.density) - emptyL) / mSettings.getNumberOfRows();
            }
        }

        Log.d("grfa", "sizes: " + hP + " wp:" + wP);
        mGridManager.setCellHeightP(hP);
        mGridManager.setCellWidthP(wP);
        mGridManager.setCellHeightL(hL);
        mGridManager.setCellWidthL(wL);

    }

    /**
     * Inits mDetectors field
     */
    private void initBorderDetectors() {

        // Starts a fresh map filled only from the detectors the database reports as enabled.
        mDetectors = new SparseArray<>();


        SparseArray<BorderDetectorData> detectorDatas =
                new BorderDetectorsDBAccess(floatingLauncherAndDetector)
                        .getEnabledBorderDetectors(floatingLauncherAndDetector);

        for (int i = 0; i < detectorDatas.size(); i++) {

            Log.d("asfa", "init bd, i:" + i + " det action:" + detectorDatas.get(detectorDatas.keyAt(i)).getActions());

            BorderDetectorData detectorData = detectorDatas.get(detectorDatas.keyAt(i));

            // Landscape detectors go under the negated id so that both orientations can share one
            // SparseArray. Example: portrait detector 3 is stored at 3, landscape detector 3 at
            // -3.
            mDetectors.put(detectorData.isPortrait() ? detectorData.getId() : -detectorData.getId(), new BorderDetector(
                    floatingLauncherAndDetector, detectorData, mTouchListener, this));
        }

        // Leaves the manager in detector state, the same state becomeDetector sets first.
        firstGrid = -1;
        isDetector = true;
    }

    /**
     * Posts the work again onto mHandler, so these view changes run after whatever is already
     * queued there, including the createAndAttachGrid runnable that finds these views.
     */
    @WorkerThread
    private void initViews() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                actionBar.mySetBackgroundColor(mSettings.getActionBarColor());
                actionBarL.mySetBackgroundColor(mSettings.getActionBarColor());

                // for 21 android version even when trasparent, bottom bar will still create a shadow try to avoid it
                if (Build.VERSION.SDK_INT >= 21) {
                    // Above this transparency value the bottom bar is moved 2 dp down on the z
                    // axis; otherwise its translation is reset. Example: density 3 gives -6 px.
                    if (mSettings.getTransparency() > 0xE1) {
                        bottomBar.setTranslationZ(-2 * floatingLauncherAndDetector.getResources().getDisplayMetrics().density);
                        bottomBarL.setTranslationZ(-2 * floatingLauncherAndDetector.getResources().getDisplayMetrics().density);
                    } else {
                        bottomBar.setTranslationZ(0);
                        bottomBarL.setTranslationZ(0);
                    }
                }

                setEmptySpaceSize();
            }
        });
    }

    /**
     * Uses the configured colour, or the theme's default launcher background when none was set. In
     * tablet mode the main layouts carry rounded GradientDrawables, so the colour is set on the
     * drawable to keep its shape; any other background is replaced by a flat colour.
     */
    private void setBackgroundColor(boolean isTabletMode) {

        Log.d("colorfa", "isBg ch?" + mSettings.isBackgroundChanged() + " col:" + mSettings.getBackgroundColor());

        if (isTabletMode) {

            int color;

            if (mSettings.isBackgroundChanged())
                color = mSettings.getBackgroundColor();
            else {
                TypedValue typedValue = new TypedValue();
                floatingLauncherAndDetector.theme.getTheme().resolveAttribute(R.attr.launcher_default_background_color, typedValue, true);
                color = typedValue.data;
            }

            Drawable drawable = mainRL.getBackground();
            if (drawable instanceof GradientDrawable)
                ((GradientDrawable) drawable).setColor(color);
            else
                mainRL.setBackgroundColor(color);


            drawable = mainRLlands.getBackground();
            if (drawable instanceof GradientDrawable)
                ((GradientDrawable) drawable).setColor(color);
            else
                mainRLlands.setBackgroundColor(color);
        } else {
            if (mSettings.isBackgroundChanged()) {

                mainRL.setBackgroundColor(mSettings.getBackgroundColor());
                mainRLlands.setBackgroundColor(mSettings.getBackgroundColor());

            } else {
                TypedValue typedValue = new TypedValue();
                floatingLauncherAndDetector.theme.getTheme().resolveAttribute(R.attr.launcher_default_background_color, typedValue, true);
                mainRL.setBackgroundColor(typedValue.data);
                mainRLlands.setBackgroundColor(typedValue.data);
            }
        }
    }

    /**
     * Applies the single transparency setting, an alpha from 0 to 255, to both main layouts, both
     * bottom bars and both action bars (the action bars get it as a 0 to 1 fraction). Each of
     * those views must already have a background drawable.
     */
    private void setTransparencies() {
        mainRL.getBackground().setAlpha(mSettings.getTransparency());
        mainRLlands.getBackground().setAlpha(mSettings.getTransparency());

        actionBar.setBackgroundAlpha(mSettings.getTransparency() / 255f);
        actionBarL.setBackgroundAlpha(mSettings.getTransparency() / 255f);

        bottomBar.getBackground().setAlpha(mSettings.getTransparency());
        bottomBarL.getBackground().setAlpha(mSettings.getTransparency());

        // for 21 android version even when trasparent, bottom bar will still create a shadow try to avoid it
        if (Build.VERSION.SDK_INT >= 21) {
            if (mSettings.getTransparency() > 0xE1) {
                bottomBar.setTranslationZ(-2 * floatingLauncherAndDetector.getResources().getDisplayMetrics().density);
                bottomBarL.setTranslationZ(-2 * floatingLauncherAndDetector.getResources().getDisplayMetrics().density);
            } else {
                bottomBar.setTranslationZ(0);
                bottomBarL.setTranslationZ(0);
            }
        }
    }

    /**
     * Undoes setViewsInTabletMode. Both main layouts fill their parent again without margins, the
     * action bars get back their default background and visibility, and the dimmed parent
     * background is cleared.
     */
    private void setViewsNoTabletMode() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mainRL.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        mainRL.setLayoutParams(params);

        params = (FrameLayout.LayoutParams) mainRLlands.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        mainRLlands.setLayoutParams(params);

        actionBar.myResetBackgroundDrawable();
        actionBarL.myResetBackgroundDrawable();
        actionBar.setVisibility(View.VISIBLE);
        actionBarL.setVisibility(View.VISIBLE);
        ((View) mainRL.getParent()).setBackground(null);
        ((View) mainRLlands.getParent()).setBackground(null);
    }

    /**
     * Sizes, positions and styles one orientation's main layout as a floating panel from the
     * tablet settings. The parameter shadows the field, so either orientation can be set up
     * whatever the current one is.
     */
    private void setViewsInTabletMode(boolean isPortrait) {

        FrameLayout.LayoutParams params;
        DisplayMetrics dm = floatingLauncherAndDetector.getResources().getDisplayMetrics();

        if (isPortrait) {

            params = (FrameLayout.LayoutParams) mainRL.getLayoutParams();
            params.setMargins(mSettings.getxPosP(), mSettings.getyPosP(), 0, 0);
            params.width = mSettings.getWidthTablet();
            params.height = mSettings.getHeightTablet();

            Log.d("cofa", "set views tablet mode");

            // Theme 0 picks the light rounded background; any other value picks the dark one.
            if (ThemeUtils.getTheme() == 0)
                mainRL.setBackgroundDrawable(floatingLauncherAndDetector.getResources().getDrawable(R.drawable.floating_rounded_background_light));
            else
                mainRL.setBackgroundDrawable(floatingLauncherAndDetector.getResources().getDrawable(R.drawable.floating_rounded_background_dark));

            actionBar.mySetBackgroundDrawable(R.drawable.floating_rounded_toolbar_background);
            mainRL.setLayoutParams(params);

            if (mSettings.isTabletMode() && mSettings.getRemoveActionbar())
                actionBar.setVisibility(View.GONE);

            // The limit is 130 dp converted to pixels. With densityDpi 480, the title hides below
            // 130 * 480 / 160 = 390 px.
            if(mSettings.getWidthTablet() < 130 * dm.densityDpi/160)
                actionBar.hideTitle();

            ((View) mainRL.getParent()).setBackgroundColor(floatingLauncherAndDetector.getResources().getColor(R.color.black32));

        } else {
            params = (FrameLayout.LayoutParams) mainRLlands.getLayoutParams();
            params.setMargins(mSettings.getxPosL(), mSettings.getyPosL(), 0, 0);
            // The landscape panel size is derived from the portrait tablet size: its width from
            // the tablet height and its height from the tablet width.
            params.width = GridUtils.convertTabletToWidthL(mSettings.getHeightTablet(), screenWidthL, screenHeightP);
            params.height = GridUtils.convertTabletToHeightL(mSettings.getWidthTablet(), screenWidthP, screenHeightL);

            if (ThemeUtils.getTheme() == 0)
                mainRLlands.setBackgroundDrawable(floatingLauncherAndDetector.getResources().getDrawable(R.drawable.floating_rounded_background_light));
            else
                mainRLlands.setBackgroundDrawable(floatingLauncherAndDetector.getResources().getDrawable(R.drawable.floating_rounded_background_dark));

            actionBarL.mySetBackgroundDrawable(R.drawable.floating_rounded_toolbar_background_l);
            mainRLlands.setLayoutParams(params);

            if (mSettings.isTabletMode() && mSettings.getRemoveActionbar())
                actionBarL.setVisibility(View.GONE);

            if(mSettings.getWidthTablet() < 130 * dm.densityDpi/160)
                actionBarL.hideTitle();

            ((View) mainRLlands.getParent()).setBackgroundColor(floatingLauncherAndDetector.getResources().getColor(R.color.black32));
        }
    }


    /**
     * Sets the thickness of the current orientation's empty bar: emptyP + 2 px high in portrait,
     * emptyL + 2 px wide in landscape, and 0 in tablet mode. It edits the bar's existing layout
     * params object.
     */
    private void setEmptySpaceSize() {

        RelativeLayout.LayoutParams bottomBarParams;

        if (isPortrait) {
            bottomBarParams = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();

            if (mSettings.isTabletMode())
                bottomBarParams.height = 0;
            else {
                bottomBarParams.height = emptyP + 2;
                bottomBarParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            }
        } else {
            bottomBarParams = (RelativeLayout.LayoutParams) bottomBarL.getLayoutParams();

            if (mSettings.isTabletMode())
                bottomBarParams.width = 0;
            else {
                bottomBarParams.width = emptyL + 2;
                bottomBarParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            }
        }
    }


    @WorkerThread
    private void initInterpolatorsAndAnimations() {
    }

    /**
     * Id of the grid opened from a detector, or -1 in detector mode. changeGrid shows the home
     * icon whenever this grid is shown again.
     */
    int firstGrid = -1;
    /**
     * The running circular reveal and fade are kept so the next mode switch can cancel them before
     * starting its own.
     */
    Animator anim;
    Animation fade;

    /**
     * onTouchStopped ends any gesture in the touch listener before the switch, so no drag goes on
     * over a launcher that is being hidden.
     */
    public void forceBecomeDetector() {

        // become detector does a lot of checks and stuff, so become it without regarding
        // what is the current state
        onTouchStopped();
        becomeDetector();

    }

    /**
     * Switches to detector mode. It stops show and hide animations and pending window shrinks,
     * clears the grids, shows this orientation's detectors, hides the launcher and shrinks
     * launcher window 0 to 1 by 1 px. Hide animation 2 (API 21 and up) is a circular reveal and 3
     * is a fade; for these the shrink waits for the animation duration. Any other value hides and
     * shrinks at once.
     */
    public void becomeDetector() {

        firstGrid = -1;
        isDetector = true;

        if (anim != null)
            anim.cancel();

        if(fade != null)
            fade.cancel();

        // Clears shrinks still pending from an earlier call. If an animation is used, a new one is
        // posted below.
        animHandler.removeCallbacksAndMessages(null);

        mGridManager.onBecomeDetector();

        // The grids stay null until the createAndAttachGrid runnable has run. Returning to
        // detector mode after the launcher was laid out is when the real cell sizes get measured.
        if (gridLayout != null && gridLayoutL != null){

            if((isPortrait && !cellSizeVerifiedP) || (!isPortrait && !cellSizeVerifiedL))
                verifyCellsSize();

            gridLayout.removeAllViews();
            gridLayoutL.removeAllViews();
        }

        // show all border detectors of the current orientation
        for (int i = 0; i < mDetectors.size(); i++) {

            int key = mDetectors.keyAt(i);

            // if we are in portrait mode and key is of the portrait
            // or if we are in landscape as well
            if ((isPortrait && key > 0) || (!isPortrait && key < 0)) {
                // A detector with no window gets one through show; one that already has a window
                // is only made visible.
                if (floatingLauncherAndDetector.getWindow(key) == null)
                    floatingLauncherAndDetector.show(key);
                else
                    mDetectors.get(key).showDetector();
            }
        }

        removeAllHighlights();

        // here, instead of setting to detector mode, we will hide main layout first.
        // when done, we will set layout params to detector
        if (Build.VERSION.SDK_INT >= 21 && mSettings.getHideAnimation() == 2) {

            // circular reveal
            int[] frameLoc = new int[2];
            frame.getLocationOnScreen(frameLoc);

            (isPortrait ? mainRL : mainRLlands).clearAnimation();
            // The centre is the last touch point, and subtracting the frame's top on screen turns
            // the screen y into view coordinates. The radius shrinks from the display diagonal
            // down to 0; for example hypot(1080, 1920) is about 2203 px, which covers the view
            // from any centre.
            anim = ViewAnimationUtils.createCircularReveal(
                    isPortrait ? mainRL : mainRLlands,
                    (int) mTouchListener.currentX, (int) mTouchListener.currentY - frameLoc[1], (float) Math.hypot(dm.widthPixels, dm.heightPixels), 0);
            anim.setDuration(mSettings.getHideAnimationDuration());
            anim.setInterpolator(new FastOutSlowInInterpolator());
            anim.start();

            // after the animation is over, set it to detector mode
            animHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // The window is looked up again when the delay ends and is edited only if it
                    // still exists.
                    Window window = floatingLauncherAndDetector.getWindow(0);

                    if(window != null) {
                        Window.Editor editor = window.edit();
                        editor.setSize(1, 1);
                        editor.commit();
                    }

                }
            },
                    mSettings.getHideAnimationDuration());

        } else if (mSettings.getHideAnimation() == 3) {

            // fade out
            frame.clearAnimation();

            fade = new AlphaAnimation(1.0f, 0.0f);
            frame.setAnimation(fade);

            fade.setDuration(mSettings.getHideAnimationDuration());

            frame.setVisibility(View.INVISIBLE);

            // set the window dimens to min after the animation is over.
            animHandler.postDelayed(new Runnable() {
                @Override
                public void run() {


                    Window window = floatingLauncherAndDetector.getWindow(0);

                    if(window != null) {
                        Window.Editor editor = window.edit();
                        editor.setSize(1, 1);
                        editor.commit();
                    }

                }
            },
                    mSettings.getHideAnimationDuration());

        } else {

            // With no hide animation, the content hides and the window shrinks right away.
            frame.setVisibility(View.INVISIBLE);

            Window.Editor editor = floatingLauncherAndDetector.getWindow(0).edit();
            editor.setSize(1, 1);
            editor.commit();

        }
    }

    /**
     * Shows the detectors whose key sign matches isPortrait (positive for portrait, negative for
     * landscape) and hides the rest. It reads isPortrait, so that field must already hold the new
     * orientation.
     */
    public void rotateDetectors() {

        Log.d("drafa", "rotate detectors");

        for (int i = 0; i < mDetectors.size(); i++) {
            int key = mDetectors.keyAt(i);

            if (isPortrait) {
                if (key > 0) {
                    Log.d("drafa", "show " + key);
                    mDetectors.get(key).showDetector();
                } else{
                    Log.d("drafa", "hide " + key);
                    mDetectors.get(key).hideDetector();
                }
            } else {

                if (key < 0) {
                    Log.d("drafa", "show " + key);
                    mDetectors.get(key).showDetector();
                } else {
                    Log.d("drafa", "hide " + key);
                    mDetectors.get(key).hideDetector();
                }
            }

        }

    }

    /**
     * Only swaps which main layout is visible. Detector visibility is handled separately, in
     * rotateDetectors.
     */
    void onOrientationChange(boolean isPortrait) {

        this.isPortrait = isPortrait;

        // mainRL stays null until the grid has been attached
        if (mainRL != null) {
            if (isPortrait) {
                mainRL.setVisibility(View.VISIBLE);
                mainRLlands.setVisibility(View.INVISIBLE);
            } else {
                mainRL.setVisibility(View.INVISIBLE);
                mainRLlands.setVisibility(View.VISIBLE);
            }
            Log.d("nblfa", "after orient change is mainRl null?" + (mainRL == null));
        }

    }

    /**
     * Launches the grid with the received mainID
     *
     * @param mainID the grid ID which should be launched
     */
    private void becomeLauncher(int mainID) {

        // cancel hide animation because we will have to show this right away
        if (anim != null)
            anim.cancel();

        // same for fade
        if(fade != null)
            fade.cancel();
        // This also removes a pending 1 by 1 px shrink from becomeDetector, which would otherwise
        // collapse the window that is being opened.
        animHandler.removeCallbacksAndMessages(null);

        // Window 0 is the launcher. It grows to the full launcher size before the content becomes
        // visible, and getLauncherLayoutParams also refreshes the dm used for the reveal radius
        // below.
        Window.Editor editor = floatingLauncherAndDetector.getWindow(0).edit();
        int[] params = getLauncherLayoutParams();
        editor.setSize(params[0], params[1]);
        editor.setPosition(params[2], params[3]);
        editor.commit();



        // Remembered so that changeGrid can show the home icon again when the user returns to this
        // grid.
        firstGrid = mainID;
        isDetector = false;

        (isPortrait ? actionBar : actionBarL).setHome(true);

        // Show animation 2 (API 21 and up) is a circular reveal, 3 is a fade, and any other value
        // shows the content at once.
        if (Build.VERSION.SDK_INT >= 21 && mSettings.getShowAnimation() == 2) {

            // circular reveal from the touch point
            int[] coordGridOnScreen = new int[2];
            frame.getLocationOnScreen(coordGridOnScreen);

            (isPortrait ? mainRL : mainRLlands).clearAnimation();
            // Starts from a 20 px circle at the touch point and grows to the display diagonal, the
            // reverse of the hide reveal.
            anim = ViewAnimationUtils.createCircularReveal(
                    isPortrait ? mainRL : mainRLlands,
                    (int) mTouchListener.currentX, (int) mTouchListener.currentY - (int) coordGridOnScreen[1], 20, (float) Math.hypot(dm.widthPixels, dm.heightPixels));

            anim.setDuration(mSettings.getShowAnimationDuration());
            anim.setInterpolator(new DecelerateInterpolator());

            frame.setVisibility(View.VISIBLE);
            anim.start();

        } else if (mSettings.getShowAnimation() == 3) {

            // fade in
            frame.clearAnimation();
            fade = new AlphaAnimation(0.0f, 1.0f);

            frame.setAnimation(fade);
            fade.setDuration(mSettings.getShowAnimationDuration());

            frame.setVisibility(View.VISIBLE);

        }
        else
            frame.setVisibility(View.VISIBLE);

        // The grid is filled after the window and visibility changes, in the grid of the current
        // orientation.
        mGridManager.showGrid((isPortrait ? gridLayout : gridLayoutL), mainID, isPortrait);

        // handle showcase guide if the corresponding flag is
        // true
        if(floatingLauncherAndDetector.notifyShowcase)
            showGuide();
    }

    /**
     * Overlay made by showGuide. It is null before the first showGuide and after hideGuide has
     * removed it.
     */
    View showcaseGuide;

    /**
     * Shows the user a guide over the launcher, how to use it
     */
    void showGuide(){

        // Builds a full-size dark overlay holding a centred 18 sp message with 24 dp margins, and
        // adds it to the current orientation's main layout. It stays there until hideGuide removes
        // it.
        DisplayMetrics dm = floatingLauncherAndDetector.getResources().getDisplayMetrics();

        // create transparent gray layer over the launcher
        showcaseGuide = new RelativeLayout(floatingLauncherAndDetector);
        showcaseGuide.setBackground(floatingLauncherAndDetector.getResources().getDrawable(R.color.black77));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // set text:
        TextView tv = new TextView(floatingLauncherAndDetector);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setTextColor(floatingLauncherAndDetector.getResources().getColor(R.color.white));
        tv.setText(floatingLauncherAndDetector.getString(R.string.first_launcher));

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // set space from all sides
        lp.setMargins((int)(24 * dm.density), (int)(24 * dm.density), (int)(24 * dm.density), (int)(24 * dm.density));

        tv.setLayoutParams(lp);

        showcaseGuide.setLayoutParams(params);
        ((RelativeLayout) showcaseGuide).addView(tv);

        (isPortrait ? mainRL : mainRLlands).addView(showcaseGuide);
    }

    /**
     * Needs showGuide to have run first, because showcaseGuide is used directly. The field is
     * cleared only when the overlay was attached to a parent.
     */
    void hideGuide(){
        ViewGroup parent = (ViewGroup) showcaseGuide.getParent();
        if(parent != null) {
            parent.removeView(showcaseGuide);
            showcaseGuide = null;
        }
    }

    /**
     * Shows the grid with a specified ID
     *
     * @param gridID - id of the grid to be shown, -1 to go back one grid
     */
    public void changeGrid(int gridID) {

        Log.d("bafa", "change grid:" + gridID);

        // no need to change to the grid which is already shown
        if (gridID == mGridManager.currentGrid)
            return;

        // -1 is the back request. It goes to goBackOneGrid and leaves the home icon and the
        // highlights as they are.
        if (gridID == -1)
            goBackOneGrid();
        else{

            // The home icon state is shown only on the grid first opened from the detector; every
            // deeper grid gets the other state.
            if (gridID == firstGrid)
                (isPortrait ? actionBar : actionBarL).setHome(true);
            else
                (isPortrait ? actionBar : actionBarL).setHome(false);

            mGridManager.changeGrid((isPortrait ? gridLayout : gridLayoutL), gridID, isPortrait);
            // The highlights belonged to cells of the old grid, so they are dropped after the
            // switch.
            removeAllHighlights();
        }

    }

    public void goBackOneGrid(){
        mGridManager.goBackOneGrid((isPortrait ? gridLayout : gridLayoutL), isPortrait);
    }

    /**
     * Detect which border detector was touched
     *
     * @param detector - detector, which was touched
     */
    public void onTouchDetector(View detector, MotionEvent event) {

        // The detector is found by its view tag, which must be the Integer key it is stored under.
        // Only ACTION_DOWN chooses it, so later MOVE and UP events reach the same detector even if
        // they leave its view. An event that comes before any DOWN finds no detector.
        if(event.getAction() == MotionEvent.ACTION_DOWN)
            mCurrentDetector = mDetectors.get((int) detector.getTag());

        mCurrentDetector.onTouch(event);

    }

    /**
     * Should be called after the touch stopped to stop the current gesture
     */
    protected void onTouchStopped() {
        mTouchListener.onStopGesture();
    }

    /**
     * Opens the launcher for a grid action, otherwise performs the action
     *
     * @param action action which should be performed
     */
    protected void performBorderDetectorAction(CellData action) {
        // Type 4 is a grid action: its launch intent string holds the grid id as a decimal number,
        // so "3" opens grid 3, and a non-numeric string makes parseInt throw. firstGrid is stored
        // before the closing check. Any other action is turned into the grid manager's cell view
        // tag and run by the touch listener.
        if(action.getType() == 4) {

            firstGrid = Integer.parseInt(action.getLaunchIntent());
            if(floatingLauncherAndDetector.isClosing.get()){
                Log.d("ert", "cancel perform become launcher");
                return;
            }
            else
                becomeLauncher(firstGrid);

        } else {
            //else, perform action in whatever way
            mTouchListener.performAction(mGridManager.getCellViewTag(action));

        }
    }

    protected void onDestroy() {
        mTouchListener.onDestroy();
    }

    public void setTitle(String title) {
        (isPortrait ? actionBar : actionBarL).setTitle(title);
    }

    public void setMainGridIcon() {
        (isPortrait ? actionBar : actionBarL).setHome(true);
    }

    /**
     * x and y go unchanged to the current action bar, which decides whether they fall on its icon.
     */
    public boolean overIcon(int x, int y) {
        return (isPortrait ? actionBar : actionBarL).overIcon(x, y);
    }

    public View getIcon() {
        return (isPortrait ? actionBar : actionBarL).getIcon();
    }

    /**
     * Gets the cell view at the given position of the current grid
     *
     * @param position position of the cell on the grid
     * @return Cell view at the given position
     */
    public CellView getCurrentCell(int position) {
        return mGridManager.getCurrentCell(position);
    }

    /**
     * Keeps at most one highlighted cell. A null cell animates every entry back and empties the
     * list. Otherwise the cell moves to the front with highlightAnimOut, and every older entry is
     * animated back. Example: with [A], calling with B gives [B, A], then A is removed with
     * highlightAnimIn, leaving [B].
     */
    public void highlightCell(CellView cellView) {
        if (cellView == null) {
            while (mHighlightedCells.size() > 0) {
                mHighlightedCells.remove(0).highlightAnimIn();
            }
        } else {
            // Removing the cell first stops it from appearing twice when the same cell is
            // highlighted again.
            mHighlightedCells.remove(cellView);
            cellView.highlightAnimOut();
            mHighlightedCells.add(0, cellView);
        }

        // Trims the list to its first entry and animates each dropped cell back.
        while (mHighlightedCells.size() > 1)
            mHighlightedCells.remove(1).highlightAnimIn();

    }

    /**
     * Unlike highlightCell(null), this resets the backgrounds without the highlightAnimIn
     * animation.
     */
    public void removeAllHighlights(){
        while(mHighlightedCells.size() > 0)
            mHighlightedCells.remove(0).resetBackground();
    }

    /**
     * The grid manager tracks the measured state for each orientation; only the current one counts
     * here.
     */
    protected boolean isGridMeasured() {
        return (isPortrait && mGridManager.isPortraitMeasured()) || (!isPortrait && mGridManager.isLandscapeMeasured());
    }

    protected int[] findCell(int x, int y) {
        return mGridManager.findCell(x, y, isPortrait);
    }


    public void touchOverIcon(boolean touchedIcon) {
        (isPortrait ? actionBar : actionBarL).highlightIconBackground(touchedIcon);
    }



    /**
     * Starts the timer drawn on the progress bar of the top bar
     *
     * @param duration duration of the animation
     */
    protected void showTimer(int duration) {
        (isPortrait ? actionBar : actionBarL).animateProgressBar(duration);
    }

    /**
     * If the timer is set to run, call this function to hide it
     */
    protected void hideTimer() {
        (isPortrait ? actionBar : actionBarL).setInvisible();
    }

    public void setFolderName(String folderName) {
        (isPortrait ? actionBar : actionBarL).setTitle(folderName);
    }

    /**
     * Builds a new grid manager from the current settings. setCellsSize must come after the
     * construction because it stores the sizes in the new manager; it also refreshes emptyP and
     * emptyL.
     */
    private void recreateGridsManager(){

        mGridManager = new AppsGridManager(floatingLauncherAndDetector, mSettings, this);
        setCellsSize();
        mGridManager.initGrid(isPortrait);
    }

    /**
     * Applies a change from the settings screens: requestCode picks the kind of change, and args
     * carries its values. Codes not listed are ignored. Detector ids arrive unsigned, so each
     * detector case tries the portrait key first and then the negated landscape key.
     */
    protected void onSettingsUpdate(int requestCode, Bundle args) {
        Log.d("seup", "onsettings update, reqCode:" + requestCode);

        switch (requestCode) {
            case 0:

                // The cell is rebuilt from the bundle. Missing int keys default to 0, and missing
                // strings or a missing icon give null.
                CellData cellData = new CellData();
                cellData.setTable(args.getInt("table", 0));
                cellData.setRow(args.getInt("row", 0));
                cellData.setColumn(args.getInt("column", 0));
                cellData.setType(args.getInt("type", 0));
                cellData.setName(args.getString("name"));
                cellData.setLaunchIntent(args.getString("intent"));
                cellData.setAction(args.getString("action"));
                cellData.setIconByteArray(args.getByteArray("icon"));

                Log.d("actfa2", "update cell! table:" + cellData.getTable());

                // Table -1 marks a detector action: row then carries the detector id and column
                // the slot in its action list. Example: row 3, column 2 replaces slot 2 of the
                // detector stored at 3, or at -3 if no portrait one exists; if neither exists,
                // nothing changes.
                if (cellData.getTable() != -1) {
                    // update from grids table
                    mGridManager.updateCellView(cellData);
                } else {
                    // else update action
                    Log.d("actfa2", "update cell! its action. Row:" + cellData.getRow());

                    for (int i = 0; i < mDetectors.size(); i++){
                        int id = mDetectors.keyAt(i);
                        Log.d("actfa2", "mDetector id:" + id);
                        mDetectors.get(id);
                    }

                    BorderDetector detector = mDetectors.get(cellData.getRow());
                    if(detector == null)
                        detector = mDetectors.get(-cellData.getRow());

                    if(detector != null)
                        detector.getActions().getmActions().set(cellData.getColumn(), cellData);
                }
                break;

            case 1:
                // Case 1 carries a preference key plus a value under stringVal, intVal or boolVal,
                // depending on the key. A missing key ends the case.
                String key = args.getString("key");
                if (key == null)
                    break;
                if(key.equals("numberOfRows")){

                    // The new count arrives as a string, and Integer.valueOf throws on a
                    // non-numeric value. The grid manager is rebuilt because every cell size
                    // depends on the count.
                    mSettings.setNumberOfRows(Integer.valueOf(args.getString("stringVal")));

                    recreateGridsManager();
                } else if(key.equals("numberOfColumns")){

                    mSettings.setNumberOfColumns(Integer.valueOf(args.getString("stringVal")));

                    recreateGridsManager();
                }
                else if(key.equals("colsAndRows")){
                    // Both counts are reloaded by the settings object itself, not taken from args.
                    mSettings.updateNumberOfRows();
                    mSettings.updateNumberOfColumns();
                    recreateGridsManager();
                }
                else if(key.equals("tablet_mode")) {

                    // Switching tablet mode changes the grid sizes, the panel geometry and the
                    // backgrounds, so all of them are redone in the same order as in
                    // createAndAttachGrid: grid, views, tablet or full-screen layout, colour, then
                    // transparency.
                    mSettings.setTabletMode(args.getBoolean("boolVal"));

                    recreateGridsManager();
                    initViews();
                    if (mSettings.isTabletMode()) {
                        // tablet mode works a little bit differently:
                        // one of the views is invisible, depending on orientation
                        setViewsInTabletMode(true);
                        setViewsInTabletMode(false);
                    }
                    else
                        setViewsNoTabletMode();

                    setBackgroundColor(mSettings.isTabletMode());
                    setTransparencies();

                }
                else if(key.equals("actionbar_tablet_mode_checkbox_preference")) {
                    mSettings.setRemoveActionbar(args.getBoolean("boolVal"));

                    recreateGridsManager();

                    // The action bars are hidden only when tablet mode is on as well; outside
                    // tablet mode this setting leaves them visible.
                    if (mSettings.isTabletMode() && mSettings.getRemoveActionbar()) {
                        actionBar.setVisibility(View.GONE);
                        actionBarL.setVisibility(View.GONE);
                    } else {
                        actionBar.setVisibility(View.VISIBLE);
                        actionBarL.setVisibility(View.VISIBLE);
                    }
                }
                else if(key.equals("dark_theme")) {

                    // Theme 0 selects the light style and any other value the dark one. The
                    // colours below are then resolved from that theme.
                    floatingLauncherAndDetector.theme.setTheme(ThemeUtils.getTheme() == 0 ?
                                    R.style.SettingsThemeLight : R.style.SettingsThemeDark);

                        mGridManager.notifyThemeChange();

                    if (mSettings.isTabletMode()) {
                        // tablet mode works a little bit differently:
                        // one of the views is invisible, depending on orientation
                        setViewsInTabletMode(true);
                        setViewsInTabletMode(false);
                    } else {

                        TypedValue typedValue = new TypedValue();
                        floatingLauncherAndDetector.theme.getTheme().resolveAttribute(R.attr.launcher_default_background_color, typedValue, true);
                        // Outside tablet mode the color is set here without transparency.
                        // setTransparencies below then sets the background alpha.
                        int color = mSettings.isBackgroundChanged() ? mSettings.getBackgroundColor() : typedValue.data;
                        mainRL.setBackgroundColor(color);
                        mainRLlands.setBackgroundColor(color);
                    }

                    // The bottom bars get the theme's colour, and setTransparencies then puts back
                    // their alpha along with the other views'.
                    TypedValue typedValue = new TypedValue();
                    floatingLauncherAndDetector.theme.getTheme().resolveAttribute(R.attr.launcher_bottom_bar_color, typedValue, true);

                    bottomBar.setBackgroundColor(typedValue.data);
                    bottomBarL.setBackgroundColor(typedValue.data);

                    setTransparencies();

                    mGridManager.updateFolderIcons();

                }
                else if(key.equals("no_labels")){
                    mSettings.setNoLabels(args.getBoolean("boolVal"));
                    mGridManager.setNoLabels();
                }
                else if(key.equals("launcher_transparency")){
                    // The highlight colour is refreshed as well, through the grid manager.
                    mSettings.setTransparency(args.getInt("intVal"));
                    setTransparencies();
                    mGridManager.changeHighlightColor();
                }
                else if(key.equals("animation"))
                    mSettings.setLaunchAnimation(args.getString("stringVal"));
                else if(key.equals("show_launcher_animation"))
                    mSettings.setShowAnimation(args.getString("stringVal"));
                else if(key.equals("hide_launcher_animation"))
                    mSettings.setHideAnimation(args.getString("stringVal"));
                else if(key.equals("open_grid_animation"))
                    mSettings.setGridAnimation(args.getString("stringVal"));
                else if(key.equals("show_launcher_duration_animation")) {
                    mSettings.setShowAnimationDuration(args.getInt("intVal"));

                    Log.d("togpr", "received show dur:" + mSettings.getShowAnimationDuration());
                }
                else if(key.equals("hide_launcher_animation_duration"))
                    mSettings.setHideAnimationDuration(args.getInt("intVal"));
                else if(key.equals("open_grid_animation_duration"))
                    mSettings.setGridAnimationDuration(args.getInt("intVal"));
                else if(key.equals("open_grid_animation_propagation"))
                    mSettings.setGridAnimationPropagation(args.getInt("intVal"));
                else if(key.equals("folder_icon_background")){
                    mSettings.setFolderIconBackground(args.getString("stringVal"));
                    mGridManager.updateFolderIcons();
                }
                else if(key.equals("iconPack")){
                    // An icon pack change rebuilds the grid manager so that its cells are created
                    // again.
                    recreateGridsManager();
                }
                else if(key.equals("bd_color"))
                    break;
                else if(key.equals("cell_highlight_color")){
                    mSettings.updateIsCustomHighlightColor();
                    mSettings.updateHighlightColor();
                    mGridManager.changeHighlightColor();
                }
                else if(key.equals("folder_icon_background_color")){
                    mSettings.updateFolderIconBackgroundColor();
                    mSettings.updateIsCustomFolderIconBackgroundColor();
                    mGridManager.updateFolderIcons();
                }
                else if(key.equals("launcher_background")){
                    // The background setting is reloaded, then applied to the main layouts and to
                    // the cells.
                    mSettings.updateBackgroundChanged();
                    setBackgroundColor(mSettings.isTabletMode());
                    mGridManager.changeCellsBackgroundColor();
                }
                else if(key.equals("top_bar_background")){
                    mSettings.updateActionBarColor();
                    actionBar.mySetBackgroundColor(
                            mSettings.getActionBarColor());
                    actionBarL.mySetBackgroundColor(
                            mSettings.getActionBarColor());
                }
                else if(key.equals("emptyP")) {

                    // recreateGridsManager runs setCellsSize, which recomputes emptyP from the new
                    // setting, so the bar height below uses the new value. Example: setting 30 on
                    // a 1920 px long side gives 192 px, so the bar becomes 194 px high.
                    mSettings.setEmptyP(args.getInt("intVal"));

                    recreateGridsManager();

                    if (!mSettings.isTabletMode()) {
                        bottomBar.getLayoutParams().height = emptyP + 2;
                        bottomBar.requestLayout();
                    }

                }
                else if(key.equals("hide_notification_icon"))
                    // boolean value doesn't matter here. Restart notification regulary
                    floatingLauncherAndDetector.updateNotification(0);
                else if(key.equals("emptyL")) {

                    // Works like emptyP, but for the landscape side bar, whose width becomes
                    // emptyL + 2 px.
                    mSettings.setEmptyL(args.getInt("intVal"));

                    recreateGridsManager();

                    if (!mSettings.isTabletMode()) {
                        bottomBarL.getLayoutParams().width = emptyL + 2;
                        bottomBarL.requestLayout();
                    }

                } else if(key.equals("borderDetectorDragTh")){

                    Log.d("drfa", "drag th changed");

                    mSettings.updateMoveThreshold();
                }
                break;
            case 6:

                // Case 6 stores the tablet panel geometry. Cell sizes are recomputed into the
                // existing grid manager, and both panels are laid out again only while tablet mode
                // is on.
                mSettings.setWidthTablet(args.getInt("widthTablet"));
                mSettings.setHeightTablet(args.getInt("heightTablet"));

                mSettings.setxPosP(args.getInt("xPosPTablet"));
                mSettings.setyPosP(args.getInt("yPosPTablet"));
                mSettings.setxPosL(args.getInt("xPosLTablet"));
                mSettings.setyPosL(args.getInt("yPosLTablet"));

                setCellsSize();

                if (mSettings.isTabletMode()) {
                    setViewsInTabletMode(true);
                    setViewsInTabletMode(false);
                }
                break;
            case 7:

                // Case 7 changes a detector's width, appearance and haptic feedback. The id
                // arrives unsigned; the landscape key is used when no portrait detector has it,
                // and the detector must exist under one of the two.
                int detectorId = args.getInt("id");
                int width = args.getInt("width");
                int appearance = args.getInt("appearance");
                int hapticFeedback = args.getInt("haptic");

                BorderDetector detector = mDetectors.get(detectorId);
                if(detector == null) {
                    detectorId = -detectorId;
                    detector = mDetectors.get(detectorId);
                }

                detector.setWidth(width);
                detector.setAppearance(appearance);
                detector.setHapticFeedback(hapticFeedback);

                detector.setBackgroundColors();

                // update the window of the detector only if it is shown in the current orientation
                if ((isPortrait && detectorId > 0) || (!isPortrait && detectorId < 0)) {
                    // The window is resized and moved to the detector's recomputed background
                    // bounds, in two separate edits.
                    int[] paramsValues = getDetectorLayoutParams(detectorId);
                    floatingLauncherAndDetector.getWindow(detector.getID()).edit()
                            .setSize(paramsValues[0],
                                    paramsValues[1]).commit();

                    floatingLauncherAndDetector.getWindow(detector.getID()).edit()
                            .setPosition(paramsValues[2],
                                    paramsValues[3]).commit();
                }

                break;
            case 8:

                // Case 8 moves a detector to another side, length or position. Unlike case 7, it
                // stops quietly when no detector matches, and it updates the window whatever the
                // current orientation is.
                detectorId = args.getInt("id");
                int side = args.getInt("side");
                int length = args.getInt("length");
                int position = args.getInt("position");

                Log.d("kpsa", "update bd pos, id:" + detectorId);

                detector = mDetectors.get(detectorId);
                if(detector == null) {
                    detectorId = -detectorId;
                    detector = mDetectors.get(detectorId);
                    if(detector == null)
                        break;
                }

                detector.setPosition(position);
                detector.setSide(side);
                detector.setLength(length);

                int[] paramsValues = getDetectorLayoutParams(detectorId);
                floatingLauncherAndDetector.getWindow(detector.getID()).edit()
                        .setSize(paramsValues[0],
                                paramsValues[1]).commit();

                floatingLauncherAndDetector.getWindow(detector.getID()).edit()
                        .setPosition(paramsValues[2],
                                paramsValues[3]).commit();

                // The line is put back in place after the window already has its new bounds.
                detector.setLineInPlace();


                break;
            case 9:

                // Case 9 replaces a detector's actions with ones parsed from the serialized
                // string. If no detector matches, the parsed actions are dropped.
                detectorId = args.getInt("id");
                String serializedActions = args.getString("actions");

                detector = mDetectors.get(detectorId);
                if(detector == null) {
                    detectorId = -detectorId;
                    detector = mDetectors.get(detectorId);
                }

                // The actions' cells are stored under the unsigned detector id, as sent.
                BorderDetectorActions actions = new BorderDetectorActions(args.getInt("id"), serializedActions, floatingLauncherAndDetector);
                if (detector != null)
                    detector.setActions(actions);
                break;
            case 10:
                // Case 10 changes a detector's colour. The detector must exist under the id or its
                // negation.
                detectorId = args.getInt("id");
                int newColor = args.getInt("color");

                detector = mDetectors.get(detectorId);
                if (detector == null) {
                    detectorId = -detectorId;
                    detector = mDetectors.get(detectorId);
                }
                detector.onColorChange(newColor);
                break;
            case 11:

                Log.d("abd", "add bd laViMa, update settings");

                // Case 11 adds a detector from the database, keyed as in initBorderDetectors. Its
                // window opens only when it belongs to the current orientation, and the window
                // uses the same signed key.
                int id = args.getInt("id");
                BorderDetectorsDBAccess dbAccess = new BorderDetectorsDBAccess(floatingLauncherAndDetector);
                BorderDetectorData detectorData = dbAccess.getBorderDetector(id, floatingLauncherAndDetector);

                mDetectors.put(detectorData.isPortrait() ? detectorData.getId() : -detectorData.getId(),
                        new BorderDetector(floatingLauncherAndDetector, detectorData, mTouchListener, this));

                // show the new border detector if it belongs to the current orientation
                if (isPortrait && detectorData.isPortrait())
                    floatingLauncherAndDetector.show(id);
                else if (!isPortrait && !detectorData.isPortrait())
                    floatingLauncherAndDetector.show(-id);
                break;
            case 12:

                Log.d("nblfa", "before remove border det is mainRl null?" + (mainRL == null));

                // Case 12 removes a detector. Example: id 5 removes key 5 if present, otherwise
                // key -5, and closes that key's window only if one is open.
                int bdID = args.getInt("id");

                String s = "Detector id:" + bdID;

                for (int i = 0; i < mDetectors.size(); i++) {
                    int detectorKey = mDetectors.keyAt(i);
                    s += ". Det i:" + i + "=" + detectorKey;
                }

                Log.d("nblfa", s);

                // The portrait key is tried first. The detector's window is closed whenever it is
                // open, in either orientation.
                if (mDetectors.get(bdID) != null) {

                    mDetectors.remove(bdID);
                    if(floatingLauncherAndDetector.getWindow(bdID) != null)
                        floatingLauncherAndDetector.close(bdID);

                } else if (mDetectors.get(-bdID) != null) {

                    mDetectors.remove(-bdID);
                    if(floatingLauncherAndDetector.getWindow(-bdID) != null)
                        floatingLauncherAndDetector.close(-bdID);
                }

                Log.d("nblfa", "after remove border det is mainRl null?" + (mainRL == null));
                break;
            case 13:
                // Case 13 reloads every enabled detector into a new map before the grid manager is
                // rebuilt.
                initBorderDetectors();
                // falls through: the grids are recreated as well
            case 14:

                recreateGridsManager();
                break;
            case 15:


                Log.d("tmfa", " hide detectors!");

                // Case 15 temporarily hides, and case 16 temporarily shows, only the current
                // orientation's detectors, chosen by the sign of the key.
                for (int i = 0; i < mDetectors.size(); i++) {

                    int detectorKey = mDetectors.keyAt(i);

                    // if we are in portrait mode and key is of the portrait
                    // or if we are in landscape as well
                    if ((isPortrait && detectorKey > 0) || (!isPortrait && detectorKey < 0)) {

                        Log.d("tmfa", " temp hide det, key:" + detectorKey);
                        mDetectors.get(detectorKey).temporarilyHideDetector();
                    }
                }

                break;
            case 16:

                Log.d("tmfa", " show detectors!");

                for (int i = 0; i < mDetectors.size(); i++) {

                    int detectorKey = mDetectors.keyAt(i);

                    // if we are in portrait mode and key is of the portrait
                    // or if we are in landscape as well
                    if ((isPortrait && detectorKey > 0) || (!isPortrait && detectorKey < 0)) {

                        Log.d("tmfa", " show detector!");
                        mDetectors.get(detectorKey).temporarilyShowDetector();
                    }
                }
                break;
            case 17:

                // Case 17 swaps two cells of one grid. Missing values default to 0.
                mGridManager.swapCellViews(
                        args.getInt("grid", 0),
                        args.getInt("row1", 0),
                        args.getInt("col1", 0),
                        args.getInt("row2", 0),
                        args.getInt("col2", 0));

                break;
            case 18:

                recreateGridsManager();

                break;
            case 4:

                // Case 4 opens the main settings screen in a new task.
                Intent intent = new Intent(floatingLauncherAndDetector, SettingsActivityMain.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                floatingLauncherAndDetector.startActivity(intent);

                break;
            case 22:
            case 23:
                // Both codes flip the paused flag, so the flag stays in step only if 22 and 23
                // alternate. Code 22 closes the current orientation's detector windows and sizes
                // launcher window 0 to 0 by 0. Code 23 shows those detectors again and gives the
                // launcher window back its full size at 0,0.
                floatingLauncherAndDetector.areDetectorsPaused = !floatingLauncherAndDetector.areDetectorsPaused;
                floatingLauncherAndDetector.updateNotification(0);

                if (requestCode == 22) {
                    // pause: close the detectors and shrink the launcher window
                    for (int i = 0; i < mDetectors.size(); i++) {

                        int detectorKey = mDetectors.keyAt(i);

                        // if we are in portrait mode and key is of the portrait
                        // or if we are in landscape as well
                        if ((isPortrait && detectorKey > 0) || (!isPortrait && detectorKey < 0)) {

                            Log.d("tmfa", " temp hide det, key:" + detectorKey);

                            floatingLauncherAndDetector.close(detectorKey);
                        }
                    }
                    Window.Editor editor = floatingLauncherAndDetector.getWindow(0).edit();
                    editor.setSize(0, 0);
                    editor.commit();

                } else {

                    // resume: show the detectors and restore the launcher window
                    for (int i = 0; i < mDetectors.size(); i++) {

                        int detectorKey = mDetectors.keyAt(i);

                        // if we are in portrait mode and key is of the portrait
                        // or if we are in landscape as well
                        if ((isPortrait && detectorKey > 0) || (!isPortrait && detectorKey < 0)) {

                            Log.d("tmfa", " show detector!");

                            floatingLauncherAndDetector.show(detectorKey);
                        }
                    }

                    Window.Editor editor = floatingLauncherAndDetector.getWindow(0).edit();
                    int[] params = getLauncherLayoutParams();
                    editor.setSize(params[0], params[1]);
                    editor.setPosition(params[2], params[3]);
                    editor.commit();
                }
                break;
            case 21:
                // toggles the detectors between invisible and their stored appearance
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on mHandler. When hiding, each detector gets appearance 0; when
                        // showing, its stored appearance is read from the database by the unsigned
                        // id. Each colour refresh is posted again, so it runs after the whole
                        // loop.
                        for (int i = 0; i < mDetectors.size(); i++) {

                            int myId = mDetectors.keyAt(i);

                            BorderDetector myDetector = mDetectors.get(myId);
                            if (myDetector == null) {
                                myId = -myId;
                                myDetector = mDetectors.get(myId);
                            }

                            if (!madeInvisible)
                                myDetector.setAppearance(0);
                            else
                                myDetector.setAppearance(new BorderDetectorsDBAccess(floatingLauncherAndDetector).
                                        getDetectorAppearance(Math.abs(myId)));

                            final BorderDetector finalMyDetector = myDetector;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    finalMyDetector.setBackgroundColors();
                                }
                            });
                        }

                        // Flipped once per toggle, after every detector was changed.
                        madeInvisible = !madeInvisible;
                    }
                });

                break;
            default:
                break;
        }
    }

}
