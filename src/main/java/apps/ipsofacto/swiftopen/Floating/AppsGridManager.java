/*
 * Builds and keeps the cell views of every grid (table) of the floating launcher, and swaps them
 * into a GridLayout when a grid is shown, navigated to or popped from history. initGrid reads the
 * table map and, through createGrid and getCellView, makes one CellView per slot from database
 * cell data, with a tag from getCellViewTag that holds what the cell launches. Cells are stored
 * per table in portrait row-major order, and landscape positions are mapped with
 * portraitFromLandscapeIndex. onShowGrid is reached from showGrid, changeGrid and goBackOneGrid;
 * it applies pending size or orientation changes, runs the chosen show animation, measures cell
 * borders on screen once per orientation for findCell, and fills recent-app and recent-call cells
 * from usage stats or recent tasks and the call log. initGrid must run before the other methods,
 * because it creates the cell map, border lists and history they rely on.
 */
package apps.ipsofacto.swiftopen.Floating;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.GridLayout;
import android.widget.Toast;

import apps.ipsofacto.swiftopen.Animations.CellviewAnimController;
import apps.ipsofacto.swiftopen.CustomViews.CellView;
import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.AppData;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.FileData;
import apps.ipsofacto.swiftopen.utils.FolderData;
import apps.ipsofacto.swiftopen.utils.GridUtils;
import apps.ipsofacto.swiftopen.utils.IconPackManager;
import apps.ipsofacto.swiftopen.utils.ImageUtils;
import apps.ipsofacto.swiftopen.utils.IntentUtils;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class AppsGridManager {

    /**
     * Cell views keyed by table id. Each list holds rows × columns cells in portrait row-major
     * order (index = column + columns × row), whatever the current orientation.
     */
    SparseArray<ArrayList<CellView>> cells = new SparseArray<>();
    /**
     * Table id whose cells are in the layout. It is set by onShowGrid, swapGridsIds and
     * setCurrentGrid, and read by cell lookups, recent filling and border measuring.
     */
    int currentGrid;
    /**
     * Stack of table ids visited since the last showGrid. The last entry is the grid on screen,
     * and goBackOneGrid pops it.
     */
    ArrayList<Integer> tablesHistory;
    /**
     * Screen-coordinate cell boundaries for portrait (P) and landscape (L), along X and Y. Once
     * measured, each list has one more entry than there are cells along that axis, and findCell
     * searches them. They stay empty until getCellBorders fills them and are cleared when cell
     * sizes change.
     */
    List<Integer> bordersPX, bordersPY, bordersLX, bordersLY;

    /**
     * Frame's top on screen at the moment portrait or landscape borders were measured.
     */
    int topWhenMeasuredP = 0;
    int topWhenMeasuredL = 0;

    /**
     * Whether borders for each orientation have been measured. initGrid and a cell size change
     * reset them; the global-layout listener in onShowGrid sets them.
     */
    private boolean isPortraitMeasured = false;
    private boolean isLandscapeMeasured = false;

    ArrayList<Integer> fromPortraitToLandscape = new ArrayList<>();
    /**
     * Cell sizes in pixels for each orientation. Each setter also marks cellsSizeChanged, so the
     * next onShowGrid re-lays out all cells.
     */
    int cellWidthP, cellHeightP, cellWidthL, cellHeightL;
    /**
     * Number of recent-call and recent-app cells in the grid being shown, counted in onShowGrid or
     * updateNumberOfRecents. They also cap how many entries the recent queries collect.
     */
    int recentCalls = 0;
    int recentApps = 0;
  /**
   * Package of the default home app, resolved once and then left out of recent-app lists. It stays
   * empty while no default home is set, so it is resolved again on the next query.
   */
  String homeLauncherPackName = "";
    boolean cellsSizeChanged = false;
    /**
     * Orientation the cells were last laid out for. onShowGrid compares it with the requested
     * orientation to decide whether to resize cells.
     */
    private boolean wasPortrait;
    /**
     * Table id → title map from StoreMapOfTables. Titles are shown through setTitle, and its keys
     * drive every loop that touches all grids.
     */
    HashMap<Integer, String> mapOfGrids;
    /**
     * Fade-in animation shared by all cells of a shown grid. It is replaced on each show with
     * animation type 3 and cancelled before a grid is changed or left.
     */
    Animation fadeIn;
    Context mContext;
    /**
     * Handler on the main looper, used to post toasts and the recent recount from whatever thread
     * calls in.
     */
    Handler handler;
    LauncherViewsManager viewsManager;
    SettingsFloatingWindow settings;
    /**
     * Last recent-filling job built by updateRecents.
     */
    Runnable recentRunnable;


    /**
     * Constructor
     *
     * @param context             context to hold
     * @param settings            settings for updating UI cells
     * @param viewsManager      manager to hold
     */
  public AppsGridManager(Context context, SettingsFloatingWindow settings,
                         LauncherViewsManager viewsManager) {
        this.mContext = context;
        this.handler = new Handler(Looper.getMainLooper());
        this.settings = settings;
        this.viewsManager = viewsManager;
        // Starts as a plain animation so the cancel calls in cancelCellsAnimations and
        // goBackOneGrid have an object before any type-3 show has replaced it.
        fadeIn = new AlphaAnimation(0, 1);
    }


    /**
     * Inits grids - creates cells for every table stored in the map of tables.
     *
     * @param isPortrait is portrait
     */
    @WorkerThread
    public void initGrid(boolean isPortrait) {
        // Measured flags and borders are reset because the cells are recreated below and must be
        // measured again after their first layout.
        isPortraitMeasured = false;
        isLandscapeMeasured = false;
        wasPortrait = isPortrait;
        cells.clear();
        bordersPX = new ArrayList<>();
        bordersPY = new ArrayList<>();
        bordersLX = new ArrayList<>();
        bordersLY = new ArrayList<>();
        // Every key of this map gets a grid. The all-grid loops in the color, label and theme
        // methods iterate these same keys, so they rely on each key having a cell list.
        mapOfGrids = StoreMapOfTables.getMapOfTables(mContext);

      // Each grid is sized with the current cellWidth/Height values for the given orientation, so
      // those setters should have run first. A later size change is applied by onShowGrid through
      // cellsSizeChanged.
      for (int tableId : mapOfGrids.keySet()) {
            createGrid(isPortrait, tableId);
        }
        // History starts empty; showGrid seeds it with the first grid shown.
        tablesHistory = new ArrayList<>();

    }


    /**
     * shows grid and resets grid history
     *
     * @param grid       grid on top of empty grid that is added
     * @param gridId     table/grid id
     * @param isPortrait is portrait
     * @see AppsGridManager#onShowGrid(GridLayout, int, boolean, boolean)
     */
    public void showGrid(GridLayout grid, int gridId, boolean isPortrait) {
        // Showing a grid from scratch starts a new history holding only this grid, so
        // goBackOneGrid cannot go back past it.
        tablesHistory.clear();
        tablesHistory.add(gridId);
        viewsManager.setTitle(mapOfGrids.get(gridId));
        recentApps = 0;
        recentCalls = 0;
        onShowGrid(grid, gridId, isPortrait, true);
    }


    /**
     * change grid
     *
     * @param grid       grid into which hide this grid
     * @param gridId     grid to show
     * @param isPortrait is portrait
     */

    public void changeGrid(GridLayout grid, int gridId, boolean isPortrait) {

        // adds grid to history - from history it is popped when going back
        tablesHistory.add(gridId);

        viewsManager.setTitle(mapOfGrids.get(gridId));
        // Running fade-ins of the old grid's cells are stopped before their views are removed and
        // replaced.
        cancelCellsAnimations();

        onShowGrid(grid, gridId, isPortrait, false);
    }


    /**
     * Clears the animation of rows × columns cells of the current grid, by portrait index. Nothing
     * happens when the current grid has no cell list, apart from cancelling the shared fade-in.
     */
    private void cancelCellsAnimations() {
        fadeIn.cancel();
        if (cells.get(currentGrid) != null)
            for (int i = 0; i < (settings.getNumberOfRows() * settings.getNumberOfColumns()); i++) {
                cells.get(currentGrid).get(i).clearAnimation();
            }

    }


    /**
     * become detector - cancels all running cell animations
     */
    public void onBecomeDetector() {
        // Stops the shared fade-in and each cell animation in the current grid.
        fadeIn.cancel();
        cancelCellsAnimations();
    }


    /**
     * Goes back a grid - pops last grid from history and shows the previous one. If there is
     * nothing to go back to, history is reset to the current grid.
     *
     * @param grid       grid to change on
     * @param isPortrait is portrait?
     */
    public void goBackOneGrid(GridLayout grid, boolean isPortrait) {
        // Going back needs a previous history entry and a current grid other than the first grid.
        // Example: history [A, B, C] with C shown removes C and shows B, and if B is the first
        // grid its main icon is restored too. Otherwise, for example when already at the first
        // grid, history collapses to the current grid alone.
        if (currentGrid != viewsManager.firstGrid
                && tablesHistory.size() > 1) {
            tablesHistory.remove(tablesHistory.size() - 1);
            int gridId = tablesHistory.get(tablesHistory.size() - 1);
            viewsManager.setTitle(mapOfGrids.get(gridId));

            if (gridId == viewsManager.firstGrid) {
                viewsManager.setMainGridIcon();
            }
            fadeIn.cancel();

            onShowGrid(grid, gridId, isPortrait, false);
        } else {
            tablesHistory.clear();
            tablesHistory.add(currentGrid);
        }

    }


    /**
     * Find cell in current grid with given position
     *
     * @param position position of cell
     * @return cellVIew
     */
    public CellView getCurrentCell(int position) {
        // Position must be a portrait index from 0 to rows × columns − 1, and the current grid
        // must have a cell list.
        return cells.get(currentGrid).get(position);
    }


    /**
     * Finds cell under touch position
     *
     * @param x          Touch Event X
     * @param y          Touch Event Y
     * @param isPortrait isPortrait
     * @return array od two integers row and column
     */
    protected int[] findCell(int x, int y, boolean isPortrait) {
        // In landscape the screen rows and columns come from the L lists, which were measured in
        // landscape screen coordinates.
        List<Integer> row;
        List<Integer> column;

        if (isPortrait) {
            row = getBordersPY();
            column = getBordersPX();
        } else {
            row = getBordersLY();
            column = getBordersLX();
        }

        // The row is found from y among the horizontal borders and the column from x among the
        // vertical borders. The pair is in screen rows and columns of the given orientation, not a
        // portrait index.
        int currentRow = GridUtils.findPositionInList(row, y);
        int currentColumn = GridUtils.findPositionInList(column, x);
        int[] rowsColumns = {currentRow, currentColumn};
        return rowsColumns;
    }


    /**
     * Shows grid - this method does many things - changes current grid, looks for recent apps,
     * animates single cells etc.
     *
     * @param grid       grid in which cells are to be changed
     * @param gridId     id of grid to show
     * @param isPortrait is portrait
     * @param isShow     is shown on Service creation
     */
    private void onShowGrid(GridLayout grid, int gridId, boolean isPortrait, boolean isShow) {

        // Skips everything, including the switch of currentGrid, when the touch gesture has been
        // cancelled.
        if (!viewsManager.isGestureCancelled) {
            Log.d("ausfa", " onShowGrid, gridID:" + gridId);

            currentGrid = gridId;

            // An orientation change without a size change only re-lays out cells for the new
            // orientation. Each orientation's borders are kept because they were measured
            // separately.
            if (wasPortrait != isPortrait && !cellsSizeChanged) {
                rotate(isPortrait);

            } else if (cellsSizeChanged) {
                // A size change re-lays out all cells and discards both orientations' borders,
                // because the old boundaries no longer match the cells. They are measured again
                // after the next layout below.
                rotate(isPortrait);

                bordersPX.clear();
                bordersPY.clear();
                bordersLX.clear();
                bordersLY.clear();
                isPortraitMeasured = false;
                isLandscapeMeasured = false;
            }

            // The grid is emptied and hidden while the new cells are added. It becomes visible
            // again through the reveal or directly below.
            grid.removeAllViews();
            grid.setVisibility(View.INVISIBLE);


            // Animation type 3 is a per-cell fade-in. A fresh AlphaAnimation becomes the layout
            // animation of the portrait or landscape layout, and each cell gets its own delay from
            // getCellviewAnimDelay.
            if (settings.getGridAnimation() == 3) {
                fadeIn = new AlphaAnimation(0, 1);
                if (isPortrait) {
                    viewsManager.gridLayout.setLayoutAnimation(new CellviewAnimController(fadeIn));
                } else {
                    viewsManager.gridLayoutL.setLayoutAnimation(new CellviewAnimController(fadeIn));
                }

                fadeIn.setDuration(settings.getGridAnimationDuration());

            }

            // Counts are rebuilt from the cells as they are added, for updateRecents at the end.
            recentApps = 0;
            recentCalls = 0;

            for (int i = 0; i < (settings.getNumberOfRows() * settings.getNumberOfColumns()); i++) {

                // cells are stored in portrait order - convert index for landscape
                int index;
                if (isPortrait) {
                    index = i;
                } else {
                    index = portraitFromLandscapeIndex(i);
                }

                // A missing grid or cell raises NullPointerException here. It is logged and that
                // slot is skipped so the rest of the grid still shows.
                try {
                    CellView cell = cells.get(gridId).get(index);
                    grid.addView(cell);

                    if (settings.getGridAnimation() == 3) {
                        // The delay uses the display index i, not the portrait index, so it
                        // matches the cell's place on screen.
                        cell.setCellviewFadeInDelay(getCellviewAnimDelay(i, isPortrait));
                        cell.setAnimation(fadeIn);
                    }

                    //recent apps
                    if (cell.isRecentApp()) {
                        recentApps++;
                    }

                    //recent calls
                    if (cell.isRecentCall()) {
                        recentCalls++;

                    }
                } catch (NullPointerException e) {
                    Log.d("null crash", "null onShowGrid, gridID:" + gridId);
                }
            }


            // Animation type 2 is a circular reveal, which needs Lollipop. On older versions, or
            // with other types, the grid simply becomes visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && settings.getGridAnimation() == 2) {
                int[] frameLoc = new int[2];
                viewsManager.frame.getLocationOnScreen(frameLoc);
                // get the center for the clipping circle
                int cx = (int) viewsManager.mTouchListener.currentX;
                int cy = (int) viewsManager.mTouchListener.currentY;
                // Touch y is moved into the frame's coordinates by subtracting the frame's top on
                // screen; x is used unchanged.
                cy = cy - frameLoc[1];

                // get the final radius for the clipping circle
                float finalRadius = (float) Math.hypot(viewsManager.dm.widthPixels, viewsManager.dm.heightPixels);

                // create the animator for this view (the start radius is 20)
                Animator anim =
                        ViewAnimationUtils.createCircularReveal(grid, cx, cy, 20, finalRadius);
                // The final radius is the screen diagonal, for example about 2203 px for 1080 ×
                // 1920. That reaches every corner from any center on screen, so the reveal ends
                // with the whole grid showing.
                anim.setDuration(settings.getGridAnimationDuration());

                anim.setInterpolator(new DecelerateInterpolator());
                grid.setVisibility(View.VISIBLE);

                // start the animation
                anim.start();
            } else {
                grid.setVisibility(View.VISIBLE);

            }


            //get borders if not already measured for current orientation

            if (((isPortrait && !isPortraitMeasured) || (!isPortrait && !isLandscapeMeasured))) {
                // Borders are measured at most once per orientation. The last cell of the grid is
                // watched for layout: bottom-right in portrait, or its converted index in
                // landscape.
                int lastIndex;

                if (isPortrait) {
                    lastIndex = (settings.getNumberOfRows() * settings.getNumberOfColumns()) - 1;
                } else {
                    // In landscape the last display index maps to a portrait index. For example,
                    // with 4 rows × 3 columns, display 11 → 3 × (11 % 4 + 1) − 11 / 4 − 1 = 12 − 2
                    // − 1 = 9.
                    lastIndex = portraitFromLandscapeIndex((settings.getNumberOfRows() * settings.getNumberOfColumns()) - 1);
                }
                Log.d("ausbu", "cells size:" + cells.size() + " current Grid:" + getCurrentGrid());


                final CellView cell = cells.get(getCurrentGrid()).get(lastIndex);
                // measure once layout is done
                final ViewTreeObserver vto = cell.getViewTreeObserver();
                if (vto.isAlive()) {
                    // The listener can fire several times. It measures only once the cell has its
                    // expected width for the current orientation, and it stays registered until
                    // then.
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
                            boolean isPortrait;

                            // Orientation is taken from the display at layout time, not from the
                            // onShowGrid argument, so a rotation before layout is measured into
                            // the matching lists.
                            if (dm.widthPixels < dm.heightPixels) {
                                isPortrait = true;
                            } else {
                                isPortrait = false;
                            }

                            // No measuring happens in detector mode, or while the cell's width
                            // differs from the expected cell width, because borders taken then
                            // would not match the shown grid.
                            if (!viewsManager.isDetector &&
                                    ((cell.getWidth() == cellWidthP && isPortrait) || (cell.getWidth() == cellWidthL && !isPortrait))) {


                                getCellBorders(isPortrait);

                                if (isPortrait) {
                                    isPortraitMeasured = true;
                                } else {
                                    isLandscapeMeasured = true;
                                }

                                // The observer may no longer be alive by now, so removal is
                                // attempted only on a live one.
                                if (vto.isAlive()) {
                                    vto.removeOnGlobalLayoutListener(this);
                                }
                            }
                        }
                    });
                }
            }


            // get recent calls and apps (but only if there are any - check method)
            updateRecents(isPortrait);


        }
    }

    /**
     * The fade-in delay grows with distance from the touched cell: propagation × Euclidean
     * distance in cells, truncated to int. Example: portrait with 3 columns, touch at row 0 column
     * 0, i = 4 → row 1 column 1, distance √2 ≈ 1.41, so propagation 100 gives 141. When the touch
     * listener reports −2 for both row and column, the delay is 0.
     */
    private int getCellviewAnimDelay(int index, boolean isPortrait) {
        int delay = 0;
        int currColumn;
        int currRow;

        if (viewsManager.mTouchListener.currentRow != -2 || viewsManager.mTouchListener.currentColumn != -2) {
            if (isPortrait) {
                currColumn = index % (settings.getNumberOfColumns());
                currRow = index / settings.getNumberOfColumns();
            } else {
                // A landscape screen row holds numberOfRows cells, so division and modulus use
                // numberOfRows here.
                currColumn = index % (settings.getNumberOfRows());
                currRow = index / settings.getNumberOfRows();
            }

            delay = (int) (settings.getGridAnimationPropagation() * Math.hypot(Math.abs(viewsManager.mTouchListener.currentRow - currRow),
                    Math.abs(viewsManager.mTouchListener.currentColumn - currColumn)));
        }

        return delay;
    }


    /**
     * Hides Grid (in preparation for new one) by removing all its views.
     *
     * @param grid grid to remove all views from
     */
    @MainThread
    public void onHideGrid(GridLayout grid) {
        // Views removed here stay in the cells map, and the next onShowGrid adds them again.
        grid.removeAllViews();
    }


    /**
     * Counts recent app and recent call cells in the current grid
     *
     * @param isPortrait is portrait
     */
    public void updateNumberOfRecents(boolean isPortrait) {
        // Walks the cells in display order. A cell counts as a recent app, or otherwise as a
        // recent call, so no cell is counted twice. updateCellView posts this method to the main
        // thread.
        recentApps = 0;
        recentCalls = 0;
        for (int i = 0; i < (settings.getNumberOfRows() * settings.getNumberOfColumns()); i++) {
            int index;
            if (isPortrait) {
                index = i;
            } else {
                index = portraitFromLandscapeIndex(i);
            }
            View cell = cells.get(currentGrid).get(index);
            if (((CellView) cell).isRecentApp()) {
                recentApps++;
            } else if (((CellView) cell).isRecentCall()) {
                recentCalls++;
            }
        }
    }

    /**
     * Fills recent app and recent call cells with current content. This is lengthy operation -
     * and is done only when there is at least one recent cell.
     *
     * @param isPortrait is portrait
     */
    private void updateRecents(final boolean isPortrait) {
        // The queries run only when the shown grid has at least one recent cell. The runnable
        // reads recentApps, recentCalls and currentGrid at the moment it runs.
        if (recentApps > 0 || recentCalls > 0) {
                recentRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> recentAppsList = null;
                        ArrayList<CellData> recentCallsList = null;

                        // Lollipop and later read usage stats; older versions read recent tasks.
                        if (recentApps > 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                recentAppsList = getRecentAppsLollipop();
                            } else {
                                recentAppsList = getRecentAppsPreLollipop();
                            }
                        }

                        if (recentCalls > 0) {
                            recentCallsList = getRecentCalls();
                        }

                        // If both queries returned null, for example because a permission is
                        // missing, the cells keep their previous content.
                        if (recentAppsList != null || recentCallsList != null) {
                            int cellsChanged = 0;


                            // Cells are filled in display order, row by row. In portrait the index
                            // is j + columns × i; in landscape the same display index is converted
                            // to a portrait index.
                            for (int i = 0; i < settings.getNumberOfRows(); i++) {
                                for (int j = 0; j < settings.getNumberOfColumns(); j++) {

                                    int index;
                                    if (isPortrait) {
                                        index = j + settings.getNumberOfColumns() * i;
                                    } else {
                                        index = portraitFromLandscapeIndex(settings.getNumberOfColumns() * i + j);
                                    }

                                    CellView cell = cells.get(currentGrid).get(index);


                                    // recent app cell - set label, icon (with recent badge) and launch intent
                                    if (cell.isRecentApp() && recentAppsList != null
                                            && recentAppsList.size() >= 1) {
                                        // Recent-app cells take package names from the front of
                                        // the list, so the newest entry goes to the first recent
                                        // cell on screen. Once the list runs out, the remaining
                                        // recent cells stay unchanged.
                                        String appPackageName = recentAppsList.remove(0);
                                        PackageManager pm = mContext.getPackageManager();
                                        try {
                                            ApplicationInfo ai = pm.getApplicationInfo(appPackageName, 0);
                                            final String appName = pm.getApplicationLabel(ai) + "";
                                            cell.setAppName(appName);


                                            Drawable icon;
                                            // With an icon pack other than system, the pack's icon
                                            // is used. The package's own icon is the fallback when
                                            // the pack is not available or has no icon for it.
                                            String iconPackName = Prefs.getIconPack(mContext);
                                            if (iconPackName.equals("system")) {

                                                icon = pm.getApplicationIcon(appPackageName);
                                            } else {
                                                HashMap<String, IconPackManager.IconPack> iconPacks = IconPackManager.getInstance(mContext).getAvailableIconPacks(false);
                                                IconPackManager.IconPack iconPack = iconPacks.get(iconPackName);
                                                if (iconPack == null) {
                                                    icon = null;
                                                } else {
                                                    icon = iconPack.getDrawableIconForPackage(appPackageName, null);
                                                }
                                                if (icon == null) {
                                                    icon = pm.getApplicationIcon(appPackageName);
                                                }

                                            }
                                            // Bitmap icons are used directly, and other drawables
                                            // are first drawn to a bitmap. Either way the
                                            // recent-apps badge is added with 0.5f as the size
                                            // argument.
                                            if (icon instanceof BitmapDrawable) {
                                                Bitmap bitmap =
                                                        ImageUtils.addSmallImageToBitmap(((BitmapDrawable) icon).getBitmap(),
                                                                mContext.getResources().getDrawable(R.drawable.ic_recent_apps), 0.5f);
                                                cell.setAppIcon(bitmap);
                                            } else {
                                                Bitmap bitmap = ImageUtils.drawableToBitmap(icon);
                                                bitmap = ImageUtils.addSmallImageToBitmap(bitmap,
                                                        mContext.getResources().getDrawable(R.drawable.ic_recent_apps), 0.5f);
                                                cell.setAppIcon(bitmap);
                                            }

                                            // The tag is an AppData holding the package's launch
                                            // intent, the same tag type app cells use.
                                            AppData appData = new AppData();
                                            appData.setIntent(pm.getLaunchIntentForPackage(appPackageName));
                                            cell.setTag(appData);
                                        } catch (PackageManager.NameNotFoundException e) {
                                            Log.d("recentapp", "Recent app error: " + e);
                                        }
                                        // Counted even when the package lookup failed, so a failed
                                        // package still uses up one recent cell.
                                        cellsChanged++;
                                    }


                                    // recent call cell - set name (or number), icon and number as tag
                                    if (cell.isRecentCall() && recentCallsList != null
                                            && recentCallsList.size() > 0) {
                                        // The name falls back to the number stored as launch
                                        // intent. CellData from getRecentCalls always has its
                                        // action set, so these cells always force the label on.
                                        CellData cellData = recentCallsList.remove(0);

                                        if (cellData.getName() == null) {
                                            cell.setAppName(cellData.getLaunchIntent());
                                        } else {
                                            cell.setAppName(cellData.getName());
                                        }

                                        if (cellData.getAction() != null) {
                                            cell.setForceShowLabel(true);
                                        } else {
                                            cell.setForceShowLabel(false);
                                        }

                                        cell.setAppIcon(cellData.getIconBitmap());

                                        // The tag is the phone number string itself.
                                        cell.setTag(cellData.getLaunchIntent());
                                        cellsChanged++;

                                    }

                                    // Both loops stop once as many cells have been filled as there
                                    // are recent cells. For example, 2 recent apps + 1 recent call
                                    // stop after the third fill.
                                    if (cellsChanged >= recentApps + recentCalls) {
                                        break;
                                    }

                                }

                                if (cellsChanged >= recentApps + recentCalls) {
                                    break;
                                }
                            }


                        }
                    }
                };

            // Calling run() on the Thread executes the runnable on the current thread, so the
            // recent cells are filled before updateRecents returns.
            new Thread(recentRunnable).run();
        }
    }


    /**
     * Creates list of cell data for recent calls cells - one entry per distinct number, newest
     * first.
     *
     * @return list of recent calls, or null if permissions are missing
     */
    private ArrayList<CellData> getRecentCalls() {
        Log.d("reca", "called getRecentCalls");
        // Both the call-log and contacts permissions are needed. Without them a toast is posted to
        // the main thread and null is returned, leaving recent-call cells unchanged.
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            String[] strFields = {
                    CallLog.Calls._ID,
                    CallLog.Calls.NUMBER,
                    CallLog.Calls.CACHED_NAME,
                    ContactsContract.Contacts._ID};

            // Newest calls come first, so the list fills with the most recently called numbers.
            String strOrder = CallLog.Calls.DATE + " DESC";
            Cursor mCallCursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, strFields, null, null, strOrder);

            ArrayList<CellData> callsList = new ArrayList<>();
            HashSet<String> numbersAdded = new HashSet<>();


            if (mCallCursor != null) {
                while (mCallCursor.moveToNext()) {
                    CellData cellData = new CellData();
                    String num = mCallCursor.getString(mCallCursor.getColumnIndex(CallLog.Calls.NUMBER));
                    String name = mCallCursor.getString(mCallCursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    int contactId = getContactIdForNumber(num);

                    Log.d("cnts", "caller name:" + name);

                    // Each number is added once, at its newest call; for example, calls to X, Y, X
                    // give X then Y. A null number is kept once as well, since HashSet accepts
                    // null.
                    if (!numbersAdded.contains(num)) {
                        numbersAdded.add(num);

                        Bitmap bitmap = null;
                        try {
                            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(),
                                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
                            if (inputStream != null) {
                                bitmap = BitmapFactory.decodeStream(inputStream);
                                inputStream.close();
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Icon choice: the contact photo with the recent-calls badge; else, for a
                        // caller with a cached name, an avatar generated from its first letter (a
                        // space when the name is empty) with the badge; else the badge image
                        // alone.
                        if (bitmap != null) {
                            bitmap = ImageUtils.addSmallImageToBitmap(bitmap,
                                    mContext.getResources().getDrawable(R.drawable.ic_recent_calls), 0.6f);

                        } else if (name != null) {
                            char firstChar = ' ';
                            if (name.length() > 0) {
                                firstChar = name.charAt(0);
                            }
                            bitmap = ImageUtils.generateContactImage(mContext,
                                    String.valueOf(contactId), firstChar, false);
                            bitmap = ImageUtils.addSmallImageToBitmap(bitmap,
                                    mContext.getResources().getDrawable(R.drawable.ic_recent_calls), 0.6f);
                        } else {
                            bitmap = BitmapFactory.decodeResource(mContext.getResources(),
                                    R.drawable.ic_recent_calls);
                        }

                        cellData.setName(name);
                        cellData.setIconBitmap(bitmap);
                        cellData.setLaunchIntent(num);
                        // A non-null action makes updateRecents force the label on for this cell.
                        cellData.setAction("force");
                        callsList.add(cellData);
                        // Reading stops once there is one entry per recent-call cell. The cursor
                        // is closed on this early return and on the fall-through below.
                        if (callsList.size() >= recentCalls) {

                            Log.d("reca", "callsList size:" + callsList.size());

                            mCallCursor.close();
                            return callsList;

                        }
                    }
                }
            }

            if (mCallCursor != null) {
                mCallCursor.close();
            }

            return callsList;

        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.permissions_call_logs_toast), Toast.LENGTH_SHORT).show();
                }
            });

        }


        return null;
    }

    /**
     * Finds the contact id for a phone number, or 0 when no contact matches.
     */
    private int getContactIdForNumber(String number) {
        // Looks the number up with PhoneLookup and returns the first matching _ID. A null, empty
        // or unmatched number gives 0.
        int contactId = 0;
        if (number == null || number.length() == 0) {
            return contactId;
        }
        Cursor c = mContext.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                contactId = c.getInt(0);
            }
            c.close();
        }
        return contactId;
    }

    /**
     * Queries photo by data row id of contact
     *
     * @param imageDataRow search parameter
     * @return resulting photo
     */
    private Bitmap queryContactImage(int imageDataRow) {
        // Reads the photo blob from the Data row with the given _ID and decodes it. Returns null
        // without READ_CONTACTS (after posting a toast), when no row matches, or when the row has
        // no photo bytes.
        Bitmap photo = null;
        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.permissions_call_logs_toast), Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            byte[] imageBytes;

            Cursor c = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
                    ContactsContract.Data._ID + "=?",
                    new String[]{Integer.toString(imageDataRow)}, null);
            imageBytes = null;
            if (c != null) {
                if (c.moveToFirst()) {
                    imageBytes = c.getBlob(0);
                }
                c.close();
            }

            if (imageBytes != null) {
                photo = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            }
        }
        return photo;
    }

    /**
     * Queries recent apps from recent tasks (pre Lollipop)
     *
     * @return arraylist of recently used apps package names
     */
    @SuppressWarnings("deprecation")
    private ArrayList<String> getRecentAppsPreLollipop() {

        ArrayList<String> lastApps = new ArrayList<>();
        // The default home package is resolved only while the cache is empty. A result of android,
        // meaning no default chosen, is not cached.
        if (homeLauncherPackName.equals("")) {
            ResolveInfo res = mContext.getPackageManager().resolveActivity(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
            if (res != null && res.activityInfo != null && !"android".equals(res.activityInfo.packageName)) {
                homeLauncherPackName = res.activityInfo.packageName;
            }
        }
        ActivityManager mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Recent tasks are returned newest first.
        List<ActivityManager.RecentTaskInfo> recents = mActivityManager.getRecentTasks(Integer.MAX_VALUE, 2);


        // Index 0, the most recent task, is skipped, and so are the home launcher and system
        // packages.
        for (int i = 1; i < recents.size(); i++) {
            ActivityManager.RecentTaskInfo app = recents.get(i);

            String packName = app.baseIntent.getComponent().getPackageName();
            // Home, system UI and the android package are dropped; the rest keep their task order.
            if (!packName.equals(homeLauncherPackName) && !packName.equals("com.android.systemui") && !packName.equals("android")) {
                lastApps.add(packName);
            }
        }
        return lastApps;

    }


    /**
     * Gets last pkgnames of recently opened apps from usage stats (Lollipop and later).
     *
     * @return arraylist of package names in order of recency usage
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ArrayList<String> getRecentAppsLollipop() {

        // Same caching of the home package as in the pre-Lollipop path.
        if (homeLauncherPackName.equals("")) {

            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            final PackageManager mPackageManager = mContext.getPackageManager();
            final ResolveInfo res = mPackageManager.resolveActivity(intent, 0);
            if (res.activityInfo == null) {
                // should not happen. A home is always installed, isn't it?
            }
            if ("android".equals(res.activityInfo.packageName)) {
                // No default selected
            } else {
                homeLauncherPackName = res.activityInfo.packageName;
            }
        }

        final long hour = 3600 * 1000; // in milli-seconds.
        String topPackageName;
        long time = System.currentTimeMillis();
        // Three disjoint windows, newest first: the last 20 minutes (hour / 3 = 1,200,000 ms),
        // from 4 hours ago to 20 minutes ago, and from 14 hours ago to 4 hours ago. A later window
        // is queried only when the earlier one did not return a list.
        long[] initialTime = {time - hour / 3, time - hour * ((long) 4), time - hour * ((long) 14)};
        long[] endTime = {time, time - hour / 3, time - hour * ((long) 4)};

        int numberOfIterations = 3;


        topPackageName = null;

        final UsageStatsManager mUsageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);

        for (int i = 0; i < numberOfIterations; i++) {

            // Daily-interval stats are requested for each window.
            List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, initialTime[i], endTime[i]);
            if (stats != null) {
                // The map is ordered by last-used time, newest first. Apps with the same last-used
                // time share a key, so only the last one read is kept.
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>(Collections.<Long>reverseOrder());
                for (UsageStats usageStats : stats) {
                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                }

                // Each pass drops home, system UI and android entries, then removes the newest
                // remaining entry. If at least recentApps entries are left, or this is the third
                // window, their package names are returned newest first. Otherwise the loop
                // repeats, removing one more entry each time until the map is empty, and the next
                // window is tried.
                while (!mySortedMap.isEmpty()) {
                    if (i == 0 && topPackageName == null) {
                        topPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();

                    }
                    if (!mySortedMap.isEmpty()) {
                        String recentPackName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();

                        if (topPackageName == null) {
                            topPackageName = "";
                        }

                        Iterator<Map.Entry<Long, UsageStats>> it = mySortedMap.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<Long, UsageStats> data = it.next();
                            String entryPN = data.getValue().getPackageName();
                            if (entryPN.equals(homeLauncherPackName) || entryPN.equals("com.android.systemui")
                                    || entryPN.equals("android")) {
                                it.remove();
                            }
                        }
                        if (mySortedMap.size() > 0) {
                            mySortedMap.remove(mySortedMap.firstKey());
                        }

                        // Example: recentApps 2 and the window holds P, Q, R and the launcher,
                        // newest first. The launcher is filtered out and P, the newest, is
                        // removed, leaving Q and R; size 2 ≥ 2 returns [Q, R].
                        if (mySortedMap.size() >= recentApps || i == 2) {

                            Log.d("recentapp", "Returning size:" + mySortedMap.size());


                            ArrayList<String> entriesList = new ArrayList<>();
                            for (Map.Entry<Long, UsageStats> entry : mySortedMap.entrySet()) {
                                entriesList.add(entry.getValue().getPackageName());
                            }

                            return entriesList;

                        }

                    }
                }
            }
        }


        // Null when every window gave no stats, or every map emptied without a return.
        return null;
    }


    /**
     * Changes cells overlay (highlight) color - either when theme changed or when custom color
     * setup is done
     */
    public void changeHighlightColor() {
        int color;
        // A custom highlight color wins; otherwise the theme's default highlight attribute is
        // used.
        if (!settings.getIsCustomHighlightColor()) {
            // get the color
            TypedValue standardTypedValue = new TypedValue();
            viewsManager.floatingLauncherAndDetector.theme.getTheme().
                    resolveAttribute(R.attr.launcher_default_highlight_color,
                            standardTypedValue, true);
            color = standardTypedValue.data;
        } else {
            color = settings.getHighlightColor();
        }

        // add transparency
        color = ImageUtils.addTransparencyToColor(color, settings.getTransparency());
        Log.d("colorfa", "change high, transp:" + settings.getTransparency());

      // Applied to rows × columns cells of every grid in the table map, by portrait index. Each
      // grid must have a cell list.
      for (int tableId : mapOfGrids.keySet())  {
        for (int i = 0; i < (settings.getNumberOfRows() * settings.getNumberOfColumns()); i++) {
            CellView cell = cells.get(tableId).get(i);

            cell.setHighlightColor(color);

            }
        }

    }

    /**
     * Changes cells background color - either when theme changed or when custom color
     * setup is done
     */
    public void changeCellsBackgroundColor() {
        int color;

        // A changed background setting wins; otherwise the theme's default background attribute is
        // used.
        if (settings.isBackgroundChanged()) {
            color = settings.getBackgroundColor();

        } else {
            // get the color
            TypedValue standardTypedValue = new TypedValue();
            viewsManager.floatingLauncherAndDetector.theme.getTheme().
                    resolveAttribute(R.attr.launcher_default_background_color,
                            standardTypedValue, true);
            color = standardTypedValue.data;
        }

        // set transp
        color = ImageUtils.addTransparencyToColor(color, settings.getTransparency());

      for (int tableId : mapOfGrids.keySet()) {
        for (int i = 0; i < (settings.getNumberOfRows() * settings.getNumberOfColumns()); i++) {
            CellView cell = cells.get(tableId).get(i);
            cell.mySetBackgroundColor(color);
        }
        }

    }


    /**
     * Re-lays out all cells for the orientation and records it, so the next onShowGrid in the same
     * orientation skips this step.
     */
    private void rotate(boolean isPortrait) {
        updateCellsSize(isPortrait);
        wasPortrait = isPortrait;

    }


    /**
     * Updates views with new cell size - after measuring
     *
     * @param isPortrait is portrait
     */
    private void updateCellsSize(boolean isPortrait) {
        // Every grid gets new LayoutParams, not only the shown one, so later shows of other grids
        // already have the right size.
        for (int i = 0; i < cells.size(); i++) {
            ArrayList<CellView> gridCells = cells.get(cells.keyAt(i));

            for (CellView cell : gridCells) {

                GridLayout.LayoutParams cellParams = new GridLayout.LayoutParams();
                if (isPortrait) {
                    cellParams.width = cellWidthP;
                    cellParams.height = cellHeightP;

                } else {
                    cellParams.width = cellWidthL;
                    cellParams.height = cellHeightL;
                }

                cell.setLayoutParams(cellParams);
            }

        }
        // onShowGrid reads the flag before calling rotate, so it still clears the borders for the
        // size change that triggered this call.
        cellsSizeChanged = false;
    }


    /**
     * Creates grid array list
     *
     * @param isPortrait is portrait
     * @param gridId     grid id - table id
     */
    private void createGrid(boolean isPortrait, int gridId) {
        ArrayList<CellView> appsList = new ArrayList<>();

        for (int i = 0; i < (settings.getNumberOfRows() * settings.getNumberOfColumns()); i++) {
            // Portrait index i maps to row i / columns and column i % columns; for example, with 3
            // columns, i = 7 → row 2, column 1. Each cell's data is read from the database.
            CellView cell = getCellView((i / settings.getNumberOfColumns()), (i % settings.getNumberOfColumns()), gridId);

            GridLayout.LayoutParams cellParams = new GridLayout.LayoutParams();
            if (isPortrait) {
                cellParams.width = cellWidthP;
                cellParams.height = cellHeightP;

            } else {
                cellParams.width = cellWidthL;
                cellParams.height = cellHeightL;
            }
            cell.setLayoutParams(cellParams);


            appsList.add(cell);
        }
        cells.put(gridId, appsList);
    }

    /**
     * Converts given landscape grid index into portrait index.
     *
     * @param landscapeIndex current index
     * @return portrait index
     */
    public int portraitFromLandscapeIndex(int landscapeIndex) {
        // Landscape shows the portrait grid rotated. Landscape column (index % rows) is the
        // portrait row, and landscape row (index / rows) counts portrait columns from the right.
        // Example with 4 rows × 3 columns: landscape 0 → 3 × 1 − 0 − 1 = 2 (portrait row 0, last
        // column); landscape 5 → 3 × 2 − 1 − 1 = 4 (row 1, column 1).
        return (settings.getNumberOfColumns() * (landscapeIndex % settings.getNumberOfRows() + 1)) - (landscapeIndex / settings.getNumberOfRows()) - 1;
    }

    /**
     * Sets current grid to the last grid in history.
     * @return new grid
     */
    public int swapGridsIds() {
        // History must not be empty; its last entry becomes the current grid.
        currentGrid = tablesHistory.get(tablesHistory.size() - 1);
        return currentGrid;
    }

    /**
     * Updates single view - gets data and sets.
     *
     * @param cellData cellData to pull data from
     */
    protected void updateCellView(CellData cellData) {

        boolean shouldUpdateRecents = false;

        // Only cells of grids that have a cell list are updated. The row and column are converted
        // as portrait coordinates.
        if (cells.get(cellData.getTable()) != null) {
            CellView cellView = cells.get(cellData.getTable())
                    .get(getAppsIndexFromItsOrientation(cellData.getRow(), cellData.getColumn(), true));

            // Recent flags are cleared first, so a cell that changes from recent to another type
            // is no longer filled by updateRecents. The default branch sets them again for types
            // 13 and 14.
            if (cellView.isRecentCall()) {
                cellView.setRecentCall(false);
                shouldUpdateRecents = true;
            } else if (cellView.isRecentApp()) {
                cellView.setRecentApp(false);
                shouldUpdateRecents = true;
            }

            switch (cellData.getType()) {

                case 1:
                case 2:
                case 3:
                    String appName = cellData.getName();
                    byte[] iconBytes = cellData.getIconByteArray();

                    // Types 1–3 show the stored name and icon. A missing name or missing icon
                    // bytes leaves the cell without icon and label.
                    if (appName == null || iconBytes == null) {
                        cellView.setIconName(null, null);
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                        cellView.setIconName(bitmap, appName);
                    }
                    break;
                case 15:
                case 47:
                case 48:
                case 49:
                case 50:

                    // For contact types the launch intent holds the contact lookup key, and the
                    // display name comes from the first matching Data row.
                    String lookupKey = cellData.getLaunchIntent();

                    String mSelectionClause = ContactsContract.Contacts.LOOKUP_KEY + " = ?";
                    String[] mSelectionArgs = {lookupKey};
                    String[] columns = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

                    Cursor dataCursor = mContext.getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            columns,                       // Columns to return
                            mSelectionClause,              // Columns to check for condition
                            mSelectionArgs,                // Values for the column
                            null                        // Sort order
                    );
                    // if user deleted contact - fall back to action name and icon
                    Drawable icon;
                    String name;
                    if (dataCursor != null && dataCursor.moveToFirst()) {

                        String contactName = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        // A null or empty display name becomes empty, and the avatar letter
                        // becomes a space.
                        if (contactName == null || contactName.length() <= 0) {
                            contactName = "";
                        }

                        char firstChar = ' ';
                        if (contactName.length() > 0) {
                            firstChar = contactName.charAt(0);
                        }
                        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, cellData.getLaunchIntent());
                        icon = ImageUtils.contactIDtoDrawable(String.valueOf(contactUri), mContext, lookupKey, firstChar, cellData.getType(), false);
                        name = contactName;
                    } else {
                        name = SettingsUtils.getActionName(cellData.getType(), mContext);
                        icon = SettingsUtils.getActionIcon(cellData.getType(), mContext);
                    }

                    if (dataCursor != null) {
                        dataCursor.close();
                    }
                    cellView.setIconName(ImageUtils.drawableToBitmap(icon), name);
                    break;

                case 16:
                    String website = cellData.getName();
                    // Website cells use their stored name, or the action's name when the stored
                    // name is null or empty.
                    if (website == null || website.length() == 0) {
                        website = SettingsUtils.getActionName(cellData.getType(), mContext);
                    }
                    name = website;
                    icon = SettingsUtils.getActionIcon(cellData.getType(), mContext);

                    if (icon == null || name == null) {
                        cellView.setIconName(null, null);
                    } else {
                        cellView.setIconName(ImageUtils.drawableToBitmap(icon), name);
                    }

                    break;

                case 17:
                case 18:
                    name = cellData.getName();
                    icon = SettingsUtils.getActionIcon(cellData.getType(), mContext);
                    cellView.setIconName(ImageUtils.drawableToBitmap(icon), name);
                    break;


                default:

                    // Types 13 and 14 mark recent-app and recent-call cells. updateRecents fills
                    // in their content later; until then they show the action's name and icon.
                    if (cellData.getType() == 13) {
                        cellView.setRecentApp(true);
                        shouldUpdateRecents = true;
                    } else if (cellData.getType() == 14) {
                        cellView.setRecentCall(true);
                        shouldUpdateRecents = true;
                    }
                    name = SettingsUtils.getActionName(cellData.getType(), mContext);
                    icon = SettingsUtils.getActionIcon(cellData.getType(), mContext);

                    if (name == null || icon == null) {
                        cellView.setIconName(null, null);
                    } else {
                        cellView.setIconName(ImageUtils.drawableToBitmap(icon), name);

                    }
                    break;

            }


            // The tag is rebuilt for the new data. For an app that no longer resolves, this also
            // deletes the cell from the database.
            cellView.setTag(getCellViewTag(cellData));


            // recount recents only if a recent cell was added or removed
            if (shouldUpdateRecents) {
                // Counts are rebuilt on the main thread, using the orientation the views
                // manager reports at that time.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateNumberOfRecents(viewsManager.isPortrait);
                    }

                });
            }


        }

    }


    /**
     * Swaps app views (cell views) content - used by drag and drop
     *
     * @param gridId    grid id
     * @param row1      row of cell one
     * @param col1      col of cell one
     * @param row2      row of cell two
     * @param col2      col of cell two
     */
    void swapCellViews(int gridId, int row1, int col1, int row2, int col2) {
        // Both positions are portrait indexes. Only tag, name and icon move between the two views;
        // their recent flags and places in the list stay.
        int positionCell1 = getAppsIndexFromItsOrientation(row1, col1, true);
        int positionCell2 = getAppsIndexFromItsOrientation(row2, col2, true);

        CellView cell1 = cells.get(gridId).get(positionCell1);
        CellView cell2 = cells.get(gridId).get(positionCell2);

        // Cell one's values are saved before cell two's overwrite them.
        Object tag1 = cell1.getTag();
        String name1 = cell1.getAppName();
        Bitmap icon1 = cell1.getAppIcon();

        cell1.setTag(cell2.getTag());
        cell1.setAppName(cell2.getAppName());
        cell1.setAppIcon(cell2.getAppIcon());

        cell2.setTag(tag1);
        cell2.setAppName(name1);
        cell2.setAppIcon(icon1);
    }


    /**
     * Converts row and column to array list index
     *
     * @param row        actually row or column - depending whether portrait - gets checked
     * @param column     actually column or row - depending whether portrait - gets checked
     * @param isPortrait is portrait
     * @return index of the cell, or -1, -2, -3 when outside of the grid
     */
    private int getAppsIndexFromItsOrientation(int row, int column, boolean isPortrait) {
        // Portrait: row −1 gives −1, row == rows gives −2, column −1 or column == columns gives
        // −3, else column + columns × row; for example, with 4 rows × 3 columns, row 2 column 1 →
        // 7. Landscape swaps the roles: column is checked against −1 and rows, row against −1 and
        // columns, and the index is column + rows × row.
        int index;
        if (isPortrait) {
            if (row == -1) {
                index = -1;
            } else if (row == settings.getNumberOfRows()) {
                index = -2;
            } else {
                if (column == -1 || column == settings.getNumberOfColumns()) {
                    index = -3;
                } else {
                    index = (column) + (settings.getNumberOfColumns() * row);
                }
            }

        } else {
            if (column == -1) {
                index = -1;
            } else if (column == settings.getNumberOfRows()) {
                index = -2;
            } else {
                if (row == -1 || row == settings.getNumberOfColumns()) {
                    index = -3;
                } else {
                    index = (column) + (settings.getNumberOfRows() * row);
                }
            }

        }

        return index;
    }


    /**
     * @param cellData CellData to get tag for (tag is object put in cell view - and used as a
     *                 proxy)
     * @return cell view tag
     */
    protected Object getCellViewTag(final CellData cellData) {
        Object tag;
        AppData appData;
        Intent intent;
        PackageManager pm = mContext.getPackageManager();
        // The tag type depends on the cell type: null for empty, AppData, Intent, FolderData or
        // FileData, or the boxed type number for every other action.
        switch (cellData.getType()) {

            case 0:
                tag = null;
                break;


            case 1:
                appData = new AppData();
                intent = null;

                try {
                    // The type-1 intent comes from IntentUtils; a parse failure leaves it null.
                    intent = IntentUtils.appIntentFromUri(cellData.getLaunchIntent(), mContext);
                } catch (URISyntaxException e) {
                    // intent stays null and the cell gets removed below
                }
                ResolveInfo resolveInfo = null;

                // An unparsable intent, or one that resolves to no default activity, counts as a
                // removed app: a toast is posted and the cell is deleted from the database. The
                // two branches exclude each other, so each missing app is deleted once.
                if (intent != null) {
                    resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                } else {
                    // remove cell in case null returned
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, cellData.getName() + " " +
                                    mContext.getString(R.string.app_removed_error), Toast.LENGTH_LONG).show();
                        }
                    });
                    new GridsDBAccess(mContext).deleteApp(cellData.getTable(), cellData.getRow(), cellData.getColumn());
                }


                appData.setIntent(intent);
                if (resolveInfo == null) {
                    // remove cell in case null returned
                    if (intent != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, cellData.getName() + " "
                                        + mContext.getString(R.string.app_removed_error), Toast.LENGTH_LONG).show();
                            }
                        });
                        new GridsDBAccess(mContext).deleteApp(cellData.getTable(), cellData.getRow(), cellData.getColumn());
                    }

                    tag = null;
                } else {
                    // The label is the resolved activity's label, and the tag is set only when the
                    // app resolves.
                    appData.setLabel(resolveInfo.activityInfo.loadLabel(pm) + "");
                    tag = appData;
                }
                break;


            case 2:
                try {
                    // Type 2 parses the stored URI with no flags, while type 3 below uses
                    // URI_INTENT_SCHEME. A parse error gives a null tag.
                    tag = Intent.parseUri(cellData.getLaunchIntent(), 0);
                } catch (URISyntaxException e) {
                    tag = null;
                }
                break;


            case 3:
                try {
                    tag = Intent.parseUri(cellData.getLaunchIntent(), Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                    tag = null;
                }
                break;


            case 4:
            case 8:
                FolderData folderData = new FolderData();
                // Folder cells store the folder's table id in the launch intent and a time in the
                // action. Both must be integer strings, or parseInt throws NumberFormatException.
                folderData.setTableId(Integer.parseInt(cellData.getLaunchIntent()));
                folderData.setTime(Integer.parseInt(cellData.getAction()));
                tag = folderData;
                break;


            case 15:
                // Contact-based types take their data from the action: a phone number for call and
                // SMS, a lookup URI to view, a destination for maps and an address for e-mail. The
                // launch intent holds only the lookup key used for display.
                Uri num = Uri.parse("tel:" + cellData.getAction());
                Intent callIntent = new Intent(Intent.ACTION_CALL, num);

                tag = callIntent;
                break;


            case 16:
                Log.d("web!", "website: " + cellData.getLaunchIntent());
                Intent openWebPageIntent = new Intent(Intent.ACTION_VIEW);
                openWebPageIntent.setData(Uri.parse(cellData.getLaunchIntent()));
                tag = openWebPageIntent;
                break;


            case 17:
            case 18:

                FileData fileData = new FileData();

                try {
                    // File cells keep the parsed intent inside a FileData.
                    fileData.setIntent(Intent.parseUri(cellData.getLaunchIntent(), 0));
                    tag = fileData;

                } catch (URISyntaxException e) {
                    tag = null;
                }
                break;

            case 47:
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                Uri contactLookupUri = Uri.parse(cellData.getAction());
                viewIntent.setData(contactLookupUri);
                tag = viewIntent;
                break;

            case 48:
                Uri number = Uri.parse("sms:" + cellData.getAction());
                tag = new Intent(Intent.ACTION_VIEW, number);
                break;

            case 49:

                Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr=" + cellData.getAction());
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                tag = mapIntent;

                break;

            case 50:
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", cellData.getAction(), null));
                tag = emailIntent;

                break;


            default:
                // Any other type, including the recent types 13 and 14, is tagged with its type
                // number as an Integer.
                tag = cellData.getType();
                break;


        }

        return tag;
    }


    /**
     * gets cell view with cellData pulled from database
     *
     * @param row     row
     * @param column  column
     * @param tableId table id
     * @return cellVIew with required properties
     * @see CellData
     */
    private CellView getCellView(int row, int column, int tableId) {
        // Reads the cell's data from the database, picks a name and icon by type, then builds the
        // view with theme or custom colors and attaches its tag.
        CellData cellData = new GridsDBAccess(mContext).getCellData(tableId, row, column);

        String name;
        Drawable icon;
        byte[] iconBytes;
        Bitmap bitmap;


        switch (cellData.getType()) {

            // Type 0 is an empty slot, with an empty name and no icon.
            case 0:
                name = "";
                icon = null;
                break;


            case 1:
            case 2:
                name = cellData.getName();
                iconBytes = cellData.getIconByteArray();
                // Apps and shortcuts without stored icon bytes show the block icon.
                if (iconBytes == null) {
                    icon = mContext.getResources().getDrawable(R.drawable.ic_block_48dp);
                } else {
                    bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                    icon = new BitmapDrawable(mContext.getResources(), bitmap);
                }
                break;

            case 3:
                name = cellData.getName();
                iconBytes = cellData.getIconByteArray();

                bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                icon = new BitmapDrawable(mContext.getResources(), bitmap);

                break;

            case 4:
            case 8:
                name = cellData.getName();

                iconBytes = cellData.getIconByteArray();

                // Folder icons are drawn on the custom folder background color when one is set,
                // otherwise on the theme's folder background attribute.
                int folderIconBackgroundColor = 0;
                if (settings.getIsCustomFolderIconBackgroundColor()) {
                    Log.d("cnts", "is custom");
                    folderIconBackgroundColor = settings.getFolderIconBackgroundColor();
                } else {
                    Log.d("cnts", "is noot custom");

                    TypedValue typedValue = new TypedValue();
                    viewsManager.floatingLauncherAndDetector.theme.getTheme().
                            resolveAttribute(R.attr.folder_icon_background_color, typedValue, true);
                    folderIconBackgroundColor = typedValue.data;
                }

                bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                bitmap = ImageUtils.generateFolderIcon(bitmap, mContext,
                        folderIconBackgroundColor, settings.getFolderIconBackground());

                icon = new BitmapDrawable(mContext.getResources(), bitmap);


                break;

            case 5:
                name = "Alt + tab";
                icon = mContext.getResources().getDrawable(R.drawable.ic_alt_tab);
                break;

            case 7:
                name = cellData.getName();
                icon = mContext.getResources().getDrawable(R.drawable.ic_grids_settins_24dp);
                break;

            case 15:
            case 47:
            case 48:
            case 49:
            case 50:

                // Contact types need READ_CONTACTS. Without it the cell is left empty and a toast
                // is posted to the main thread.
                if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

                    Log.d("cnts", "lookup key:" + cellData.getLaunchIntent());
                    String lookupKey = cellData.getLaunchIntent();

                    String mSelectionClause = ContactsContract.Contacts.LOOKUP_KEY + " = ?";
                    String[] mSelectionArgs = {lookupKey};
                    String[] columns = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

                    Cursor dataCursor = mContext.getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            columns,                       // Columns to return
                            mSelectionClause,    // Columns to check for condition
                            mSelectionArgs,
                            null                        // Sort order
                    );
                    // if user deleted contact - fall back to action name and icon
                    if (dataCursor != null && dataCursor.moveToFirst()) {
                        String contactName = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        if (contactName == null || contactName.length() <= 0) {
                            contactName = "";
                        } else {
                            Log.d("cnts", "contact name:" + contactName);
                        }

                        char firstChar = ' ';
                        if (contactName.length() > 0) {
                            firstChar = contactName.charAt(0);
                        }

                        Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, cellData.getLaunchIntent());
                        icon = ImageUtils.contactIDtoDrawable(String.valueOf(contactUri), mContext, lookupKey, firstChar, cellData.getType(), false);

                        name = contactName;

                    } else {
                        name = SettingsUtils.getActionName(cellData.getType(), mContext);

                        icon = SettingsUtils.getActionIcon(cellData.getType(), mContext);
                    }

                    if (dataCursor != null) {
                        dataCursor.close();
                    }
                } else {
                    name = "";
                    icon = null;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.permissions_read_contacts_toast2), Toast.LENGTH_SHORT).show();
                        }
                    });
                }


                break;

            case 16:
                name = cellData.getName();
                if (name == null || name.length() == 0) {
                    name = SettingsUtils.getActionName(cellData.getType(), mContext);
                }

                icon = SettingsUtils.getActionIcon(cellData.getType(), mContext);
                break;

            case 17:
            case 18:
                name = cellData.getName();
                icon = SettingsUtils.getActionIcon(cellData.getType(), mContext);
                break;

            default:
                name = SettingsUtils.getActionName(cellData.getType(), mContext);
                icon = SettingsUtils.getActionIcon(cellData.getType(), mContext);
                break;

        }

        CellView frame;

        //get custom or default highlight color
        TypedValue standardHighlightTypedValue = new TypedValue();
        // Theme defaults for the highlight and non-highlight colors are resolved first, then
        // replaced by any custom settings, and both get the transparency setting.
        TypedValue standardNonHighlightTypedValue = new TypedValue();

        viewsManager.floatingLauncherAndDetector.theme.getTheme().
                resolveAttribute(R.attr.launcher_default_highlight_color, standardHighlightTypedValue, true);
        viewsManager.floatingLauncherAndDetector.theme.getTheme().
                resolveAttribute(R.attr.launcher_default_non_highlight_color, standardNonHighlightTypedValue, true);
        int highlightColor = standardHighlightTypedValue.data;
        int backgroundColor = standardNonHighlightTypedValue.data;


        if (settings.isBackgroundChanged()) {
            backgroundColor = settings.getBackgroundColor();
        }
        if (settings.getIsCustomHighlightColor()) {
            highlightColor = settings.getHighlightColor();
        }

        backgroundColor = ImageUtils.addTransparencyToColor(backgroundColor, settings.getTransparency());
        highlightColor = ImageUtils.addTransparencyToColor(highlightColor, settings.getTransparency());



        // A null icon is passed on as a null bitmap rather than being converted.
        if (icon == null) {
            frame = new CellView(viewsManager.floatingLauncherAndDetector.theme, name,
                    null,
                    highlightColor, backgroundColor);
        } else {
            frame = new CellView(viewsManager.floatingLauncherAndDetector.theme, name,
                    ImageUtils.drawableToBitmap(icon), highlightColor, backgroundColor);
        }

        // Recent flags set here make onShowGrid count these cells and updateRecents fill them.
        if (cellData.getType() == 13) {
            frame.setRecentApp(true);
        } else if (cellData.getType() == 14) {
            frame.setRecentCall(true);
        }

        frame.setTag(getCellViewTag(cellData));
        // getCellViewTag emptied a removed app's cell in the database: it shows empty too.
        if (cellData.getType() == 1 && frame.getTag() == null)
            frame.setIconName(null, null);
        frame.setNoLabels(settings.getNoLabels());


        return frame;
    }


    /**
     * Updates folder icons - when changed by user in folder settings.
     */
    void updateFolderIcons() {

        // Rebuilds folder icons from the database's folder list, with the same color choice as
        // getCellView. Folders whose grid has no cell list are skipped.
        ArrayList<CellData> list = new GridsDBAccess(mContext).getFoldersIcons();
        if (list != null) {
            int totalRows = settings.getNumberOfRows();
            int totalCols = settings.getNumberOfColumns();
            int index;

            for (int i = 0; i < list.size(); i++) {
                CellData cellData = list.get(i);
                // GridUtils' version of the index conversion is used, with portrait coordinates.
                index = GridUtils.getAppsIndexFromItsOrientation(cellData.getRow(), cellData.getColumn(), true, totalRows, totalCols);

                int folderIconBackgroundColor = 0;
                if (settings.getIsCustomFolderIconBackgroundColor()) {
                    folderIconBackgroundColor = settings.getFolderIconBackgroundColor();
                } else {
                    TypedValue typedValue = new TypedValue();
                    viewsManager.floatingLauncherAndDetector.theme.getTheme().
                            resolveAttribute(R.attr.folder_icon_background_color, typedValue, true);
                    folderIconBackgroundColor = typedValue.data;
                }
                byte[] iconBytes = cellData.getIconByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                bitmap = ImageUtils.generateFolderIcon(bitmap, mContext,
                        folderIconBackgroundColor, settings.getFolderIconBackground());

                if (cells.get(cellData.getTable()) != null) {
                    cells.get(cellData.getTable()).get(index).setAppIcon(bitmap);
                }
            }

        }

    }


    /**
     * Applies no labels setting to all cells
     *
     * @see apps.ipsofacto.swiftopen.CustomViews.CellView#setNoLabels(boolean)
     */
    void setNoLabels() {
  // Each cell of every grid in the table map gets the current no-labels setting.
  for (int tableId : mapOfGrids.keySet()) {
        for (int i = 0; i < cells.get(tableId).size(); i++) {
          cells.get(tableId).get(i).setNoLabels(settings.getNoLabels());
        }
      }
    }


    /**
     * Applies theme highlight and background colors to all cells
     */
    void notifyThemeChange() {

        // Colors are chosen as in getCellView (theme defaults, then custom overrides, then
        // transparency) and applied to every cell of every grid.
        TypedValue standardHighlightTypedValue = new TypedValue();
        TypedValue standardNonHighlightTypedValue = new TypedValue();

        viewsManager.floatingLauncherAndDetector.theme.getTheme().
                resolveAttribute(R.attr.launcher_default_highlight_color, standardHighlightTypedValue, true);
        viewsManager.floatingLauncherAndDetector.theme.getTheme().
                resolveAttribute(R.attr.launcher_default_non_highlight_color, standardNonHighlightTypedValue, true);
        int highlightColor = standardHighlightTypedValue.data;
        int backgroundColor = standardNonHighlightTypedValue.data;


        if (settings.isBackgroundChanged()) {
            backgroundColor = settings.getBackgroundColor();
        }
        if (settings.getIsCustomHighlightColor()) {
            highlightColor = settings.getHighlightColor();
        }

        highlightColor = ImageUtils.addTransparencyToColor(highlightColor, settings.getTransparency());
        backgroundColor = ImageUtils.addTransparencyToColor(backgroundColor, settings.getTransparency());

        for (int tableId : mapOfGrids.keySet())  {

        for (int i = 0; i < cells.get(tableId).size(); i++) {
            cells.get(tableId).get(i).setTheme(highlightColor, backgroundColor);
        }
      }
    }


    /**
     * Gets all cells borders on screen for the given orientation, if not measured yet.
     */
    private void getCellBorders(boolean isPortrait) {

        // The frame's top is stored for the orientation being measured.
        int[] frameLoc = new int[2];
        viewsManager.frame.getLocationOnScreen(frameLoc);
        if (isPortrait) {
            topWhenMeasuredP = frameLoc[1];

        } else {
            topWhenMeasuredL = frameLoc[1];
        }


        // if not already measured
        if (!(isPortrait && bordersPX.size() > 0) &&
                !(!isPortrait && bordersLX.size() > 0)) {
            // Borders are taken only while that orientation's X list is empty, so a second call
            // does nothing.
            List<CellView> gridCells = cells.get(currentGrid);
            int[] location = new int[2];
            int previousNumber = -1;

            int index;
            // get X borders - average bordering borders and remove double topmost borders
            for (int i = 0; i < settings.getNumberOfColumns(); i++) {

                // The first loop walks one axis. In portrait it walks the top row (index i) and
                // gives X borders; in landscape it walks the leftmost column (landscape row i,
                // column 0) and gives Y borders. The first cell also gives the two edges of the
                // other axis.
                if (isPortrait) {
                    index = i;
                } else {
                    index = portraitFromLandscapeIndex(i * settings.getNumberOfRows());
                }

                if (gridCells == null) {
                    return;
                }
                View nextApp = gridCells.get(index);
                Rect outRect = new Rect();

                nextApp.getDrawingRect(outRect);

                Log.d("rawy", "rect before left:" + outRect.left + " rectTOp:" + outRect.top);

                // The drawing rect is moved to screen coordinates by the view's on-screen
                // location.
                nextApp.getLocationOnScreen(location);
                outRect.offset(location[0], location[1]);

                Log.d("rawy", "cell loc1:" + location[1] + " loc0:" + location[0]);
                Log.d("rawy", "rect after left:" + outRect.left + " rectTOp:" + outRect.top);

                if (isPortrait) {
                    // Each border between neighbours is the midpoint of one cell's far edge and
                    // the next cell's near edge; for example, right 100 then left 110 gives 105.
                    // The first cell adds its near edge unchanged.
                    previousNumber = averageAndAdd(bordersPX, outRect.left, outRect.right,
                            previousNumber);

                    // add last border
                    if (i == settings.getNumberOfColumns() - 1) {
                        // The last cell's far edge closes the list, giving columns + 1 X borders.
                        bordersPX.add(outRect.right);
                    }

                    // The top and bottom of the first cell seed the Y list; the bottom is later
                    // replaced by a midpoint.
                    if (i == 0) {
                        bordersPY.add(outRect.top);
                        bordersPY.add(outRect.bottom);
                    }

                } else {
                    previousNumber = averageAndAdd(bordersLY, outRect.top, outRect.bottom,
                            previousNumber);

                    // add last border
                    if (i == settings.getNumberOfColumns() - 1) {
                        bordersLY.add(outRect.bottom);
                    }

                    // add top borders
                    if (i == 0) {
                        bordersLX.add(outRect.left);
                        bordersLX.add(outRect.right);

                    }

                }
            }

            //get Y borders - average and remove doubles
            for (int i = 1; i < settings.getNumberOfRows(); i++) {
                // The second loop walks the other axis from its second cell: in portrait, column 0
                // of rows 1 onward; in landscape, row 0 of landscape columns 1 onward.
                if (isPortrait) {
                    index = i * settings.getNumberOfColumns();
                } else {
                    index = portraitFromLandscapeIndex(i);
                }
                View nextApp = gridCells.get(index);
                Rect outRect = new Rect();

                nextApp.getDrawingRect(outRect);

                nextApp.getLocationOnScreen(location);
                outRect.offset(location[0], location[1]);

                if (isPortrait) {
                    if (i == 1) {
                        // The first cell's far edge, added earlier, is taken back out and used as
                        // previousNumber, so it turns into the midpoint with this cell's near
                        // edge; for example, bottom 300 and next top 310 give 305.
                        previousNumber = bordersPY.remove(1);
                    }
                    previousNumber = averageAndAdd(bordersPY, outRect.top, outRect.bottom,
                            previousNumber);

                    //add last border
                    if (i == settings.getNumberOfRows() - 1) {
                        // The last far edge closes the list, giving rows + 1 Y borders in
                        // portrait, and the matching count of X borders in landscape below.
                        bordersPY.add(outRect.bottom);
                    }


                } else {
                    if (i == 1) {
                        previousNumber = bordersLX.remove(1);
                    }
                    previousNumber = averageAndAdd(bordersLX, outRect.left, outRect.right,
                            previousNumber);

                    //add last border
                    if (i == settings.getNumberOfRows() - 1) {
                        bordersLX.add(outRect.right);
                    }

                }
            }

        }
    }

    /**
     * Adds border to list - averaged with previous cell's far edge if there is one
     *
     * @param borders        list to add to
     * @param firstToCheck   first one to check
     * @param secondToCheck  second one to check
     * @param previousNumber previoud value added to list
     * @return value to be used as previous number next time
     */
    private int averageAndAdd(List<Integer> borders, int firstToCheck,
                              int secondToCheck, int previousNumber) {
        // With previousNumber −1 (no earlier cell) the near edge is added as is; otherwise the
        // integer mean is added, for example (110 + 100) / 2 = 105. The returned far edge becomes
        // previousNumber for the next cell.
        if (previousNumber == -1) {
            borders.add(firstToCheck);

        } else {
            borders.add((firstToCheck + previousNumber) / 2);
        }
        return secondToCheck;
    }

    /**
     * Gets toggle icon
     * @param type Action constant
     * @return drawable of that icon
     */
    private Drawable getToggleDrawable(int type) {
        // Loads the drawable for the resource id chosen by getToggleResource.
        int resource = getToggleResource(type);
        return mContext.getResources().getDrawable(resource);
    }

    /**
     * Gets toggle icon resource id
     * @param type Action constant
     * @return resource id of that icon
     */
    public int getToggleResource(int type) {
        int resource;
        // Types 26–32 have their own icons; any other type gets the launcher icon.
        switch (type) {


            case 26:
                resource = R.drawable.ic_network_wifi_48dp;
                break;

            case 27:
                resource = R.drawable.ic_flashlight_48dp;
                break;

            case 28:
                resource = R.drawable.ic_screen_rotation_48dp;
                break;

            case 29:
                resource = R.drawable.ic_bluetooth_48dp;
                break;

            case 30:
                resource = R.drawable.ic_airplanemode_on_48dp;
                break;

            case 31:
                resource = R.drawable.ic_wifi_tethering_48dp;
                break;

            case 32:
                resource = R.drawable.ic_network_cell_48dp;
                break;

            default:
                resource = R.drawable.ic_launcher;
                break;
        }
        return resource;
    }


    /**
     * Gets toggle name
     *
     * @param type Action constant
     * @return toggle name
     */
    public String getToggleName(int type) {
        String name;

        // Type 32, and any type not listed, falls to the toggle_data string in the default branch.
        switch (type) {

            case 27:
                name = mContext.getResources().getString(R.string.toggle_torch);
                break;

            case 26:
                name = mContext.getResources().getString(R.string.toggle_wifi);
                break;


            case 28:
                name = mContext.getResources().getString(R.string.toggle_autorotate);
                break;


            case 29:
                name = mContext.getResources().getString(R.string.toggle_bluetooth);
                break;


            case 30:
                name = mContext.getResources().getString(R.string.toggle_airplane);
                break;


            case 31:
                name = mContext.getResources().getString(R.string.toggle_hotspot);
                break;


            default: {
                name = mContext.getResources().getString(R.string.toggle_data);
                break;
            }
        }

        return name;
    }

    public void setCurrentGrid(int currentGrid) {
        this.currentGrid = currentGrid;
    }

    public int getCurrentGrid() {
        return currentGrid;
    }

    public boolean isPortraitMeasured() {
        return isPortraitMeasured;
    }

    public boolean isLandscapeMeasured() {
        return isLandscapeMeasured;
    }

    /**
     * Returns the live map, so callers see and change the same lists this class uses.
     */
    public SparseArray<ArrayList<CellView>> getCells() {
        return cells;
    }

    public boolean getWasPortrait() {
        return wasPortrait;
    }

    public List<Integer> getBordersPX() {
        return bordersPX;
    }

    public List<Integer> getBordersPY() {
        return bordersPY;
    }

    public List<Integer> getBordersLX() {
        return bordersLX;
    }

    public List<Integer> getBordersLY() {
        return bordersLY;
    }

    public ArrayList<Integer> getFromPortraitToLandscape() {
        return fromPortraitToLandscape;
    }

    public int getCellWidthP() {
        return cellWidthP;
    }

    public int getCellHeightP() {
        return cellHeightP;
    }

    public int getCellWidthL() {
        return cellWidthL;
    }

    public int getCellHeightL() {
        return cellHeightL;
    }

    /**
     * Each size setter marks cellsSizeChanged, so the next onShowGrid re-lays out every grid and
     * measures the borders again.
     */
    public void setCellWidthP(int cellWidthP) {
        this.cellWidthP = cellWidthP;
        cellsSizeChanged = true;
    }

    public void setCellHeightP(int cellHeightP) {
        this.cellHeightP = cellHeightP;
        cellsSizeChanged = true;
    }

    public void setCellWidthL(int cellWidthL) {
        this.cellWidthL = cellWidthL;
        cellsSizeChanged = true;
    }

    public void setCellHeightL(int cellHeightL) {
        this.cellHeightL = cellHeightL;
        cellsSizeChanged = true;
    }

    /**
     * Counts the grids that have a cell list; after initGrid that equals the number of tables in
     * the map.
     */
    public int getNumberOfGrids() {
        return cells.size();
    }
}
