/*
 * Builds a grid of CellView cells for every table id and keeps each table's cells in one list, in
 * portrait row-major order. Each cell's name, icon and tag come from DatabaseHelper. Landscape
 * display reuses the same lists through portraitFromLandscapeIndex, and rotate, swapGridCells and
 * onShowGrid reattach the views to a GridLayout in the order the orientation needs. After layout,
 * getCellBorders records the cells' on-screen pixel borders for each orientation. A history list
 * tracks folder navigation, and cells flagged as recent app or recent call are filled from usage
 * stats, recent tasks or the call log; table ids, main table, rows, columns and cell sizes must be
 * set before initGrid.
 */
package apps.ipsofacto.swiftopen.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.Toast;

import apps.ipsofacto.swiftopen.CellView;
import apps.ipsofacto.swiftopen.R;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Handles stuff related to creating a new Grid<br>
 *     <ul><li>Initializes a grid depending on the orientation</li>
 *     <li>Takes care of rotating the cells to be shown</li>
 *     <li>Stores all currently created grids so it's easy to navigate through them when folder<br>
 *     levels increase</li></ul>
 */

public class AppsGridManager {

    /**
     * Context
     */
    Context mContext;

    /**
     * Created cells of every grid, by table id
     */
    SparseArray<ArrayList<View>> cells = new SparseArray<>();
    /**
     * Cell sizes in pixels for portrait (P) and landscape (L), used as layout params and as the
     * width a laid-out cell must reach before its borders are measured; rows and columns describe
     * the portrait layout, so every per-table list holds rows * columns cells.
     */
    int cellWidthP, cellHeightP, numberOfColumns, numberOfRows, cellWidthL, cellHeightL;
    /**
     * Screen-pixel border positions per orientation and axis, filled by getCellBorders: for n
     * cells along an axis the list ends up with n + 1 values, the two outer edges plus the
     * averaged gaps between neighbours.
     */
    List<Integer> bordersPX, bordersPY, bordersLX, bordersLY;
    /**
     * mainTable is the root table and always the first history entry; currentGrid is the table
     * whose cells are shown, measured and filled with recents.
     */
    int mainTable, currentGrid;
    //Arraylist to manage the order of folders
    ArrayList<Integer> tablesHistory;
    /**
     * Ids of every table to build; initGrid and rotate iterate it, so it must be set before either
     * runs.
     */
    Set<Integer> tablesIds;
    /**
     * Bound to the looper of the thread that constructs this manager; view changes from initGrid,
     * createGrid and swapGridCells are posted here and run in posting order.
     */
    Handler handler;
    /**
     * Built once by updateRecents and reused on every later call.
     */
    Runnable recentRunnable;
    /**
     * Orientation the recent-cell runnable maps indices with, stored by updateRecents before each
     * run.
     */
    boolean recentsPortrait;
    /**
     * Counts of recent-app and recent-call cells in the current grid; they decide whether recents
     * are looked up at all and how many entries getRecentCalls and getRecentAppsLollipop aim for.
     */
    int recentCalls = 0, recentApps = 0;
    /**
     * Copied into each CellView created by getCellView; cells built earlier keep the value they
     * got.
     */
    boolean noLabels = false;
    /**
     * wasPortrait is the orientation the attached cells are laid out for; the two measured flags
     * turn true once getCellBorders has run for that orientation and are reset by initGrid.
     */
    private boolean wasPortrait, isPortrMeas = false, isLandMeas = false;
    ArrayList<Integer> fromPortraitToLandscape = new ArrayList<>();
    /**
     * Package of the default home app, resolved lazily and cached; it stays empty when the home
     * intent resolves to the "android" package, so the lookup runs again on the next call.
     */
    String homeLauncherPackName = "";

    /**
     * The constructor for this class
     * @param context The context of the activity using it
     */
    public AppsGridManager(Context context) {
        mContext = context;
        handler = new Handler();
    }

    /**
     * Init properly a grid for both orientations
     * @param isPortrait The current orientation
     * @param appsGrid The grid to add all the cells to
     */
    @WorkerThread
    public void initGrid(final boolean isPortrait, final GridLayout appsGrid) {
        // Both orientations must be measured again for the rebuilt cells.
        isPortrMeas = false;
        isLandMeas = false;
        wasPortrait = isPortrait;
        // Drops the cell lists of every table; createGrid refills one list per id in tablesIds.
        cells.clear();
        // New lists because getCellBorders only appends, so borders from an earlier build would
        // otherwise come before the new ones.
        bordersPX = new ArrayList<>();
        bordersPY = new ArrayList<>();
        bordersLX = new ArrayList<>();
        bordersLY = new ArrayList<>();

        //Creating the cells of every table
        for (int table : tablesIds) {
            // For the main table this also posts the attachment of its views and a one-shot border
            // measurement.
            createGrid(isPortrait, appsGrid, table);
        }

        //This will add as children of grid the right ones depending on orientation
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Posted after the adds queued by createGrid, so on the handler's thread it runs
                // last, clears the grid and re-adds currentGrid's cells, counting recent cells on
                // the way.
                swapGridCells(isPortrait, appsGrid);
            }
        });

        //Init and add the main folder
        tablesHistory = new ArrayList<>();
        // History always starts with the main table; goBackOneGrid never pops below it.
        tablesHistory.add(mainTable);
    }

    /**
     * Runs each time the grid is shown: reattaches cells when the orientation changed or the grid
     * lost its children, resets folder history, schedules border measurement for an orientation
     * not yet measured, and refreshes recent cells.
     */
    public void onShowGrid(final GridLayout appsGrid, final boolean isPortrait) {
        //Rotate will remove and add views to the grid
        if (wasPortrait != isPortrait) {
            // rotate resizes the cells of every table and reattaches the main table's, so
            // wasPortrait is updated only after it.
            rotate(appsGrid, isPortrait);
            wasPortrait = isPortrait;
        } else if (appsGrid.getChildCount() <= 0) {
            //For some reason, cells have been removed
            //Add them manually
            for (int i = 0; i < numberOfRows * numberOfColumns; i++) {
                // Children are added in display order: in landscape, display position i holds the
                // portrait cell portraitFromLandscapeIndex(i).
                int correctIndex;
                if (isPortrait) {
                    correctIndex = i;
                } else {
                    correctIndex = portraitFromLandscapeIndex(i);
                }
                // A view that still has another parent cannot be added, so it is detached first.
                if (cells.get(mainTable).get(correctIndex).getParent() != null) {
                    ((ViewGroup) cells.get(mainTable).get(correctIndex).getParent()).
                            removeView(cells.get(mainTable).get(correctIndex));
                }
                appsGrid.addView(cells.get(mainTable).get(correctIndex));
            }
        }


        //Adding first table. Cleans history again and also there's
        //always main table so it makes sense.
        tablesHistory = new ArrayList<>();
        tablesHistory.add(mainTable);

        //Calculate the borders of every cell
        if ((isPortrait && !isPortrMeas || !isPortrait && !isLandMeas) &&
                (isPortrMeas || isLandMeas)) {
            // Measures only when the current orientation has no borders yet and the other one
            // does; the first measurement after initGrid is started by createGrid's listener
            // instead. Example: built in portrait, then shown in landscape: isPortrMeas is true
            // and isLandMeas false, so a listener is added.
            int correctIndex;
            if (isPortrait) {
                correctIndex = numberOfRows * numberOfColumns - 1;
            } else {
                correctIndex = portraitFromLandscapeIndex(numberOfRows * numberOfColumns - 1);
            }
            // Watches the cell that is added last in display order, taken from currentGrid's list.
            final View cell = cells.get(getCurrentGrid()).get(correctIndex);
            ViewTreeObserver vto = cell.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mContext.getResources().getDisplayMetrics();
                    // Global layout fires on every pass; borders are read only once this cell has
                    // the width set for the orientation, so passes with stale sizes are ignored
                    // and the listener stays.
                    if (cell.getWidth() != cellWidthP && isPortrait ||
                            cell.getWidth() != cellWidthL && !isPortrait)
                        return;
                    getCellBorders(isPortrait);
                    if (isPortrait)
                        isPortrMeas = true;
                    else
                        isLandMeas = true;
                    // removeOnGlobalLayoutListener exists from API 16; older releases use the
                    // deprecated name. Removing the listener makes the measurement run once.
                    if (Build.VERSION.SDK_INT < 16) {
                        cell.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        cell.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }

        if (recentApps == 0)
            Log.d("reca", "creant taula, receAp=0");
        if (recentCalls == 0)
            Log.d("reca", "creant taula, receCa=0");
        // Fills recent cells using the counts left by the last swapGridCells or
        // updateNumberOfRecents.
        updateRecents(isPortrait);
    }

    @MainThread
    public void onHideGrid(GridLayout appsGrid) {
        // Only a folder grid is detached; the main table's views stay attached, so the next
        // onShowGrid finds children and does not re-add them.
        if (currentGrid != mainTable) {
            appsGrid.removeAllViews();
            currentGrid = mainTable;
        }
    }

    /**
     * Removes all views from current grid, and adds them again but in the correct order.
     * @param isPortrait Current orientation
     * @param appsGrid The grid to work with
     */
    @MainThread
    public void swapGridCells(final boolean isPortrait, final GridLayout appsGrid) {
        // Detaches every child synchronously, so each cell that belonged to this grid has no
        // parent when the loop below checks it.
        appsGrid.removeAllViews();
        // The anonymous Runnable is invoked with run(), so its body executes right here on the
        // calling thread, not through the handler.
        new Runnable() {
            @Override
            public void run() {
                recentApps = 0;
                recentCalls = 0;
                // A currentGrid of -2 skips all reattaching and the recents refresh, leaving both
                // counters at zero.
                if (currentGrid != -2) {
                    for (int i = 0; i < numberOfRows * numberOfColumns; i++) {
                        final int index;
                        if (isPortrait) {
                            index = i;
                        } else {
                            index = portraitFromLandscapeIndex(i);
                        }
                        final View cell = cells.get(currentGrid).get(index);
                        // Each cell gets a fresh GridLayout.LayoutParams copied from the ones it
                        // has now.
                        cell.setLayoutParams(new GridLayout.LayoutParams(cells.get(currentGrid).get(index).getLayoutParams()));
                        // Counts recent cells while iterating, so updateRecents at the end knows
                        // how many to fill; a cell flagged as both counts only as a recent app.
                        if (((CellView) cell).isRecentApp()) {
                            recentApps++;
                        } else if (((CellView) cell).isRecentCall())
                            recentCalls++;
                        Log.d("recentapp", "SWAP: recentApps:" + recentApps);

                        // A cell still attached elsewhere gets only a posted removal in this pass;
                        // no add is queued for it, because the add below is queued only when the
                        // parent is null at this moment.
                        if ((cell).getParent() != null) {
                            Log.d("cosarara", "App name 1:" + ((CellView) cell).getAppName());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((ViewGroup) cell.getParent()).removeView(cells.get(currentGrid).get(index));
                                }
                            });

                            Log.d("Setfa", "parent not null!");
                        } else
                            Log.d("Setfa", "parent IS null!");
                        Log.d("cosarara", "App name 2:" + ((CellView) cell).getAppName());
                        if (cell.getParent() == null) {
                            Log.d("cosarara", "pare es null");
                            // The add is posted and rechecks the parent when it runs, so a cell
                            // attached in between is not added a second time.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (cell.getParent() == null)
                                        appsGrid.addView(cell);
                                }
                            });
                        } else
                            Log.d("cosarara", "pare NO es null");
                    }
                    // Runs after the loop has set both counts.
                    updateRecents(isPortrait);
                }
            }
        }.run();
    }

    /**
     * Recounts the recent-app and recent-call cells of currentGrid without touching any view,
     * visiting each display position once; a cell flagged as both counts only as a recent app.
     */
    public void updateNumberOfRecents(boolean isPortrait){
        int index;
        recentApps = 0;
        recentCalls = 0;
        for (int j = 0; j < numberOfRows * numberOfColumns; j++) {
            if (isPortrait) {
                index = j;
            } else {
                index = portraitFromLandscapeIndex(j);
            }
            final View cell = cells.get(currentGrid).get(index);
            if (((CellView) cell).isRecentApp())
                recentApps++;
            else if (((CellView) cell).isRecentCall())
                recentCalls++;
        }
    }

    private void updateRecents(final boolean isPortrait) {
        // Does nothing unless the current grid has recent cells; otherwise stores the orientation
        // for the runnable, builds the runnable once, and runs it.
        if (recentApps > 0 || recentCalls > 0) {
            recentsPortrait = isPortrait;
            Log.d("recentapp", "pre runnable. RecentApps=" + recentApps);
            //updating recent apps
            if (recentRunnable == null) {
                Log.d("recentapp", "runnable null");
                // Built once and then reused. The orientation, currentGrid, recentApps and
                // recentCalls are read at each run.
                recentRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> recentAppsList = null;
                        ArrayList<CellData> recentCallsList = null;
                        //getting info only if there's cells to set
                        if (recentApps > 0) {
                            // Usage stats are available from API 21; older releases read the
                            // recent task list instead.
                            if (Build.VERSION.SDK_INT >= 21) {
                                recentAppsList = getRecentAppsLollipop();
                            } else {
                                recentAppsList = getRecentAppsPreLollipop();
                            }
                        }
                        if (recentCalls > 0) {
                            recentCallsList = getRecentCalls();
                        }
                        // Both lists are null when recentCalls is 0 and the app lookup was skipped
                        // or returned null, so no cell changes.
                        if (recentAppsList == null && recentCallsList == null)
                            return;
                        int index = 0;
                        int correctIndex = -1;
                        int cellsChanged = 0;
                        // Walks display positions row by row; in landscape the position is a
                        // landscape-order index and is mapped to the stored portrait cell. Example
                        // with 2 rows and 3 columns in landscape: i=0, j=2 gives index 2, stored
                        // cell 1.
                        for (int i = 0; i < numberOfRows; i++) {
                            for (int j = 0; j < numberOfColumns; j++) {
                                if (recentsPortrait) {
                                    index = j + i * numberOfColumns;
                                    correctIndex = index;
                                } else {
                                    index = j + i * numberOfColumns;
                                    correctIndex = portraitFromLandscapeIndex(index);
                                }
                                final CellView cell = (CellView) cells.get(currentGrid).get(correctIndex);
                                Log.d("reca", "i:" + i + " j:" + j + " nuRo:" + numberOfRows + " nuCol:" + numberOfColumns);
                                if (cell.isRecentApp() && recentAppsList != null) {
                                    Log.d("recentapp", "is recent app");
                                    // Lists are consumed from the front, so cells in display order
                                    // take the entries in the order the lookup returned them.
                                    if (recentAppsList.size() >= 1) {
                                        String packName = recentAppsList.remove(0);
                                        PackageManager pm = mContext.getPackageManager();
                                        try {
                                            ApplicationInfo ai = pm.getApplicationInfo(packName, 0);
                                            cell.setAppName(pm.getApplicationLabel(ai) + "");
                                            String iconPackFrom = Prefs.getIconPack(mContext);
                                            Drawable drawable;
                                            // The preference value "system" means platform icons;
                                            // any other value names an icon pack, and a missing
                                            // pack or a pack without an icon for this package
                                            // falls back to the platform icon.
                                            if (iconPackFrom.equals("system")) {
                                                drawable = pm.getApplicationIcon(packName);
                                            } else {
                                                IconPackManager iconManager = IconPackManager.getInstance(mContext);
                                                HashMap<String, IconPackManager.IconPack> map = iconManager.getAvailableIconPacks(false);
                                                IconPackManager.IconPack iconpack = map.get(iconPackFrom);
                                                if (iconpack == null) {
                                                    drawable = null;
                                                } else {
                                                    drawable = iconpack.getDrawableIconForPackage(packName, null);
                                                }
                                                if (drawable == null) {
                                                    drawable = pm.getApplicationIcon(packName);
                                                }
                                            }
                                            // A BitmapDrawable already wraps a bitmap; other
                                            // drawables are rendered by drawableToBitmap.
                                            if (drawable instanceof BitmapDrawable) {
                                                cell.setAppIcon(((BitmapDrawable) drawable).getBitmap());
                                            } else {
                                                cell.setAppIcon(drawableToBitmap(drawable));
                                            }
                                            AppData aDTag = new AppData();
                                            // The launch intent comes from PackageManager and is
                                            // null for a package without a launcher activity.
                                            aDTag.setIntent(pm.getLaunchIntentForPackage(packName));
                                            cell.setTag(aDTag);
                                            Log.d("recentappn", "packname:" + packName);
                                        } catch (PackageManager.NameNotFoundException e) {
                                            Log.d("recentapp", "Recent app error: " + e);
                                        }
                                        // Counted even when the package lookup threw, so a missing
                                        // package still uses up one recent-app cell, which keeps
                                        // its previous content.
                                        cellsChanged++;
                                    }
                                }
                                // Calls are taken in the order getRecentCalls returns them, newest
                                // first.
                                if (cell.isRecentCall() && recentCallsList != null && recentCallsList.size() > 0) {
                                    CellData cd = recentCallsList.remove(0);
                                    Log.d("reca", "name:" + cd.getName() + " tag:" + cd.getLaunchIntent());
                                    // Unknown callers show their number, which getRecentCalls
                                    // stores as the launch intent.
                                    if (cd.getName() == null) {
                                        cell.setAppName(cd.getLaunchIntent());
                                    } else
                                        cell.setAppName(cd.getName());
                                    // getRecentCalls sets an action only for entries shown with
                                    // the default call icon, so those always show their label
                                    // whatever noLabels says.
                                    if (cd.getAction() != null) {
                                        cell.setForceShowLabel(true);
                                    } else
                                        cell.setForceShowLabel(false);
                                    cell.setAppIcon(cd.getIconBitmap());
                                    // For calls the tag is the plain number string, not an Intent.
                                    cell.setTag(cd.getLaunchIntent());
                                    cellsChanged++;
                                }
                                // Stops once as many cells have changed as there are recent cells.
                                if (cellsChanged >= recentApps + recentCalls) {
                                    break;
                                }
                            }
                            // The second check leaves the outer row loop too.
                            if (cellsChanged >= recentApps + recentCalls) {
                                break;
                            }
                        }
                    }
                };
            }
            // Calling run() on a Thread executes the runnable on the current thread without
            // starting a new one, so the recent cells are updated before updateRecents returns.
            new Thread(recentRunnable).run();
        }
    }

    /**
     * Get and return recent calls from Android's call log.
     * Will return the number of recent calls defined already in this class's object.
     */
    private ArrayList<CellData> getRecentCalls() {
        Log.d("reca", "called getRecentCalls");
        // Rows come sorted newest first, so the first occurrence of each number is its latest
        // call.
        Uri callUri = Uri.parse("content://call_log/calls");
        Cursor cursor = mContext.getContentResolver().query(callUri, null, null, null, CallLog.Calls.DATE + " desc");
        ArrayList<CellData> callsList = new ArrayList<>();
        HashSet<String> numbersAdded = new HashSet<>();
        while (cursor.moveToNext()) {
            CellData cellData = new CellData();
            String num = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));// for  number
            String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));// for name
            // Repeated numbers are skipped, so each number fills at most one cell.
            if (numbersAdded.contains(num))
                continue;
            numbersAdded.add(num);
            int photo_id = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
            Bitmap bm;
            // Without a cached contact name the default call icon is used and the action "force"
            // makes the label always show; the name stays null so updateRecents shows the number
            // instead.
            if (name == null) {
                cellData.setName(name);
                bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_recent_calls);
                cellData.setIconBitmap(bm);
                cellData.setLaunchIntent(num);
                cellData.setAction("force");
            } else {
                cellData.setName(name);
                // The photo is looked up by the id read from this call-log row; when none decodes,
                // the default icon is used and the label forced as for unknown numbers.
                bm = queryContactImage(photo_id);
                if (bm == null) {
                    bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_recent_calls);
                    cellData.setIconBitmap(bm);
                    cellData.setAction("force");
                } else
                    cellData.setIconBitmap(bm);
                cellData.setLaunchIntent(num);
            }
            Log.d("calls", "Num:" + num + ", name: " + name);
            callsList.add(cellData);
            // Stops as soon as there are enough entries for the recent-call cells; with fewer
            // distinct numbers in the log the whole cursor is read and a shorter list is returned.
            if (callsList.size() >= recentCalls) {
                Log.d("reca", "callsList size:" + callsList.size());
                cursor.close();
                return callsList;
            }

        }
        Log.d("reca", "callsList size:" + callsList.size());
        cursor.close();
        return callsList;

    }

    /**
     * Reads the photo blob of the contacts data row with this id and decodes it; returns null when
     * there is no cursor, no row or no blob, or when BitmapFactory cannot decode the bytes.
     */
    private Bitmap queryContactImage(int imageDataRow) {
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
                ContactsContract.Data._ID + "=?",
                new String[]{Integer.toString(imageDataRow)},
                null);
        byte[] imageBytes = null;
        if (c != null) {
            if (c.moveToFirst()) {
                imageBytes = c.getBlob(0);
            }
            c.close();
        }

        if (imageBytes != null) {
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        } else {
            return null;
        }
    }

    /**
     * Return the packages of the recent tasks.
     * ONLY SUPPORTS PRE LOLLIPOP!
     *
     * @return The list of recent apps
     */
    private ArrayList<String> getRecentAppsPreLollipop() {
        ArrayList<String> lastApps = new ArrayList<>();
        // The home package is resolved once and cached; a resolution to the "android" package is
        // not stored, so the lookup repeats on the next call.
        if (homeLauncherPackName.equals("")) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo res = mContext.getPackageManager().resolveActivity(intent, 0);
            if (res != null && res.activityInfo != null && !"android".equals(res.activityInfo.packageName)) {
                homeLauncherPackName = res.activityInfo.packageName;
            }
        }
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RecentTaskInfo> recentTasks;
        // Integer.MAX_VALUE asks for every recent task; tasks that are not available are left out
        // by the flag.
        recentTasks = activityManager.getRecentTasks(Integer.MAX_VALUE,
                ActivityManager.RECENT_IGNORE_UNAVAILABLE);
        for (int i = 1; i < recentTasks.size(); i++) {
            // Get all the recent activities except first, because it's the current app.
            ActivityManager.RecentTaskInfo app = recentTasks.get(i);
            String packName = app.baseIntent.getComponent().getPackageName();
            // The home app, the system UI and the "android" package are skipped, so they never
            // fill a recent-app cell.
            if (packName.equals(homeLauncherPackName)
                    || packName.equals("com.android.systemui") ||
                    packName.equals("android"))
                continue;
            lastApps.add(packName);
        }
        return lastApps;
    }

    /**
     * Return recent apps usage by implementing our own algorithm.
     * ONLY SUPPORTS LOLLIPOP!
     *
     * @return The list of recent apps
     */
    @TargetApi(21)
    private ArrayList<String> getRecentAppsLollipop() {
        if (homeLauncherPackName.equals("")) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo res = mContext.getPackageManager().resolveActivity(intent, 0);
            if (res.activityInfo == null) {
                // should not happen. A home is always installed, isn't it?
            }
            // Only a home package other than "android" is cached.
            if (!"android".equals(res.activityInfo.packageName)) {
                homeLauncherPackName = res.activityInfo.packageName;
            }
        }
        String currentAppPackageNAme = null;
        long time = System.currentTimeMillis();
        int numberOfIterations = 3;
        // Three disjoint windows, newest first: the last 20 minutes, from 4 hours to 20 minutes
        // ago, and from 14 hours to 4 hours ago. Only one window's results are ever returned; they
        // are not merged.
        long[] initialTimes = {time - 1000 * 60 * 20, time - 1000 * 60 * 60 * 4, time - 1000 * 60 * 60 * 14};
        long[] endTime = {time, time - 1000 * 60 * 20, time - 1000 * 60 * 60 * 4};
        UsageStatsManager usageStatsManager = (UsageStatsManager) mContext.getSystemService(mContext.USAGE_STATS_SERVICE);
        for (int i = 0; i < numberOfIterations; i++) {
            List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    initialTimes[i], endTime[i]);
            // Sort the stats by the last time used
            if (stats != null) {
                // Keyed by last-used time in reverse order, so firstKey is the most recently used
                // entry and lastKey the oldest. Packages sharing a last-used time overwrite each
                // other, keeping the one put last.
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>(Collections.reverseOrder());
                for (UsageStats usageStats : stats) {
                    mySortedMap.put(usageStats.getLastTimeUsed(),
                            usageStats);
                }
                while (!mySortedMap.isEmpty()) {
                    if (i == 0 && currentAppPackageNAme == null)
                        currentAppPackageNAme = mySortedMap.get(
                                mySortedMap.lastKey()).getPackageName();
                    if (!mySortedMap.isEmpty()) {
                        String leastRecent = mySortedMap.get(
                                mySortedMap.lastKey()).getPackageName();
                        if (currentAppPackageNAme == null) {
                            currentAppPackageNAme = "";
                        }
                        //remove the launcher and system entries
                        for (Iterator it = mySortedMap.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<Long, UsageStats> entry = (Map.Entry) it.next();
                            String usagePackName = entry.getValue().getPackageName();
                            if (usagePackName.equals(homeLauncherPackName)
                                    || usagePackName.equals("com.android.systemui") ||
                                    usagePackName.equals("android")) {
                                it.remove();
                            }
                        }
                        // Drops the most recently used entry left after filtering.
                        if (!mySortedMap.isEmpty())
                            mySortedMap.remove(mySortedMap.firstKey());
                        // Returns once this window holds at least recentApps entries, or in the
                        // last window whatever it holds, ordered most recent first. Otherwise the
                        // while loop repeats on the same map, dropping its newest entry each pass
                        // until it empties, and the next window is queried. Example with
                        // recentApps=3: a first window with 5 entries after filtering returns 4
                        // packages.
                        if (mySortedMap.size() >= recentApps || i == numberOfIterations - 1) {
                            Log.d("recentapp", "Returning size:" + mySortedMap.size());
                            ArrayList<String> returnList = new ArrayList<>();
                            for (Map.Entry<Long, UsageStats> entry : mySortedMap.entrySet()) {
                                returnList.add(entry.getValue().getPackageName());
                            }
                            return returnList;
                        }
                    }
                }
            }
        }
        // Reached when every window gave null or no stats; updateRecents then leaves the
        // recent-app cells unchanged.
        return null;
    }

    private void rotate(GridLayout appsGrid, boolean isPortrait) {
        CellView cell;
        // One template sized for the new orientation; each cell receives its own copy of it.
        GridLayout.LayoutParams frame = new GridLayout.LayoutParams();
        if (isPortrait) {
            frame.width = cellWidthP;
            frame.height = cellHeightP;
        } else {
            frame.width = cellWidthL;
            frame.height = cellHeightL;
        }


        // Cells of every table are resized, so a folder opened after rotating already has the
        // right size, but only main-table cells are reattached to the grid, in the new
        // orientation's order.
        for (int table : tablesIds) {
            int correctIndex;
            for (int i = 0; i < numberOfRows * numberOfColumns; i++) {
                if (isPortrait) {
                    correctIndex = i;
                } else {
                    correctIndex = portraitFromLandscapeIndex(i);
                }
                cell = (CellView) cells.get(table).get(correctIndex);
                cell.setLayoutParams(new GridLayout.LayoutParams(frame));
                if (table == mainTable) {
                    if (cell.getParent() != null)
                        ((GridLayout) cell.getParent()).removeView(cell);
                    appsGrid.addView(cell);
                }
            }
        }
    }

    /**
     * Creates a grid and adds it to the cells
     *
     * @param isPortrait Current orientation
     * @param appsGrid   The actual grid to use
     * @param currentId  Id of the table to create
     */
    private void createGrid(final boolean isPortrait, final GridLayout appsGrid, final int currentId) {
        CellView cell;
        GridLayout.LayoutParams frame;

        // Cells are created in portrait row-major order: position i is row i / columns and column
        // i % columns. Example with 4 columns: i=6 is row 1, column 2.
        ArrayList<View> appsList = new ArrayList<>();
        for (int i = 0; i < numberOfRows * numberOfColumns; i++) {
            cell = getCellView(i / numberOfColumns, i % numberOfColumns, currentId);
            frame = new GridLayout.LayoutParams();
            if (isPortrait) {
                frame.width = cellWidthP;
                frame.height = cellHeightP;
            } else {
                frame.width = cellWidthL;
                frame.height = cellHeightL;
            }
            cell.setLayoutParams(frame);

            appsList.add(cell);
        }
        // Replaces any list already stored for this id.
        cells.put(currentId, appsList);

        int index;
        // Only the main table's cells are attached here; other tables stay detached until they are
        // shown.
        if (currentId == mainTable) {
            for (int i = 0; i < numberOfRows * numberOfColumns; i++) {

                if (isPortrait) {
                    index = i;
                } else {
                    index = portraitFromLandscapeIndex(i);
                }
                final CellView cell2 = (CellView) cells.get(currentId).get(index);
                if (appsGrid != null) {
                    // initGrid is marked as a worker-thread method, so each view change is posted
                    // to the handler; the runnable detaches the cell from any old parent before
                    // adding it.
                    Runnable addCell = new Runnable() {
                        @Override
                        public void run() {
                            if (cell2.getParent() != null)
                                ((GridLayout) cell2.getParent()).removeView(cell2);
                            appsGrid.addView(cell2);
                        }
                    };
                    handler.post(addCell);
                    // A one-shot listener on the last cell queued waits for a layout in which that
                    // cell has the orientation's width, then records the borders and marks this
                    // orientation measured.
                    if (i == numberOfRows * numberOfColumns - 1) {
                        ViewTreeObserver vto = cell2.getViewTreeObserver();
                        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (cell2.getWidth() != cellWidthP && isPortrait ||
                                        cell2.getWidth() != cellWidthL && !isPortrait)
                                    return;

                                if (currentId == mainTable)
                                    getCellBorders(isPortrait);
                                if (isPortrait)
                                    isPortrMeas = true;
                                else
                                    isLandMeas = true;
                                if (Build.VERSION.SDK_INT < 16) {
                                    cell2.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                } else {
                                    cell2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            }
                        });
                    }
                }
            }
        }

    }

    /**
     * The cells array contains portrait cells by default, so landscape indexes have to be
     * translated to the portrait ones.
     *
     * @param indexLandscape The original landscape index we want to transform.
     * @return The index of the equivalent portrait cell.
     */
    public int portraitFromLandscapeIndex(int indexLandscape) {
        //IMAGINE 2x3 GRID AS AN EXAMPLE
        //Something like a transposed matrix:
        int xP = indexLandscape % numberOfRows; //0[0,0] 1[1,0] 0[0,1] 1[1,1] 0[0,2] 1[1,2]
        xP = xP + 1; // 1    2    1    2    1    2
        xP = numberOfColumns * xP; //3    6    3    6    3    6
        // Overall the portrait row is L % rows and the portrait column is columns - 1 - L / rows,
        // so each run of rows landscape positions is one portrait column, counted from the right
        // edge. Example with 3 rows and 4 columns: L=5 gives row 2, column 2, portrait index 10.
        xP = xP - indexLandscape / numberOfRows - 1;
        //2    5    1    4    0    3
        return xP;
    }

    public int swapGridsIds() {
        // Makes the last history entry current and returns it; goToGrid and goBackOneGrid only
        // edit the history, so this must follow them for the change to take effect.
        currentGrid = tablesHistory.get(tablesHistory.size() - 1);
        return currentGrid;
    }

    public void goToGrid(int newId) {
        // Duplicates are allowed; opening the same folder twice adds two entries.
        tablesHistory.add(newId);
    }

    public int goBackOneGrid() {
        // Returns the history size before popping, or 1 when only the main table is left and
        // nothing is removed. Popping the main table itself, reached again as a folder, resets the
        // history to just the main table. Example: [main, 7, 9] returns 3 and leaves [main, 7].
        int size = tablesHistory.size();
        if (size > 1) {
            int removed = tablesHistory.remove(size - 1);
            if (removed == mainTable) {
                tablesHistory.clear();
                tablesHistory.add(mainTable);
            }
        } else
            return 1;
        return size;
    }

    /**
     * Translate a row and a column of the grid to the index of the cell on that position
     *
     * @param x           The row
     * @param y           The column
     * @param isPortrait  Current orientation
     * @return If a cell exists it will return it's calculation of: <br /><ul>
     * <li><i>Portrait:</i> y + x * numberOfColumns</li>
     * <li><i>Landscape:</i> y + x * numberOfRows</li></ul>
     * Else -1 before the first line, -2 on the launch area and -3 otherwise.
     */
    private int getAppsIndexFromIntsOrientation(int x, int y, boolean isPortrait) {
        // In portrait x is a row from -1 to rows and y a column from -1 to columns; row -1 gives
        // -1, row equal to rows gives -2, and an out-of-range column gives -3. The row checks come
        // first, so x=-1, y=-1 returns -1. Example with 4 columns: x=1, y=2 returns 6.
        if (isPortrait) {//default formula: y + x * numberOfColumns
            if (x == -1) {
                return -1;
            }
            else if (x == numberOfRows) {
                return -2;
            } //Launch area
            else if (y == -1 || y == numberOfColumns) {
                return -3;
            }
            return y + x * numberOfColumns;
        }//The portrait case, by default
        else { //The landscape case, formula is y + x * numberOfRows
            // In landscape the roles swap: y is checked against rows and x against columns, and
            // the result y + x * rows is a landscape-order index, the form
            // portraitFromLandscapeIndex accepts.
            if (y == -1) {
                return -1;
            }
            else if (y == numberOfRows) {
                return -2;
            } //Launch area
            else if (x == -1 || x == numberOfColumns) {
                return -3;
            }
            return y + x * numberOfRows;
        }
    }

    /**
     * This is a simple function made to map correctly int values to
     * the App objects that Apps  are supposed to contain
     *
     * @param aux The data from database
     * @return The Object to put as TAG in the CellView
     */
    private Object getCellViewTag(CellData aux) {
        Object tag;
        Intent intent;
        PackageManager pm = mContext.getPackageManager();
        // The tag type follows the cell type: null for empty and unknown types, AppData for apps,
        // a parsed Intent or null for types 2 and 3, FolderData for 4 and 8, the Integer 5 for
        // type 5 and ToggleData for 6; type 9 falls to default and gets null.
        switch (aux.getType()) {
            case 0: { //Empty cell
                tag = null;
                break;
            }
            case 1: {
                AppData aDTag = new AppData();
                intent = null;
                try {
                    // The stored URI is parsed back into an Intent and its action blanked before
                    // resolving.
                    intent = Intent.parseUri(aux.getLaunchIntent(), Intent.URI_INTENT_SCHEME);
                    intent.setAction("");
                } catch (URISyntaxException e1) {
                }
                ResolveInfo resolveInfo = null;
                // An unparsable URI, or an intent no activity resolves for, makes the app count as
                // removed: a toast is posted, the cell's database row is deleted and the tag set
                // to null.
                if (intent != null) {
                    resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                } else {
                    showAppRemovedToast(aux.getName() + mContext.getString(R.string.app_removed_error));
                    DatabaseHelper db2 = DatabaseHelper.getInstance(mContext);
                    db2.deleteApp(aux.getTable(), aux.getRow(), aux.getColumn());
                    tag = null;
                    break;
                }
                aDTag.setIntent(intent);
                if (resolveInfo == null) {
                    showAppRemovedToast(aux.getName() + mContext.getString(R.string.app_removed_error));
                    DatabaseHelper db2 = DatabaseHelper.getInstance(mContext);
                    db2.deleteApp(aux.getTable(), aux.getRow(), aux.getColumn());
                    tag = null;
                    break;
                } else {
                    // The label comes from the resolved activity.
                    aDTag.setLabel("" + resolveInfo.activityInfo.loadLabel(pm));
                }
                tag = aDTag;
                break;
            }
            case 2: {
                intent = null;
                    try {
                        intent = Intent.parseUri(aux.getLaunchIntent(), Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                    }
                tag = intent;
                break;
            }
            case 3: {
                intent = null;
                try {
                    intent = Intent.parseUri(aux.getLaunchIntent(), Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                }
                tag = intent;
                break;
            }
            case 4: {
                FolderData fDTag = new FolderData();
                // Folder cells keep the child table id in the launch-intent field and a number in
                // the action field; a non-numeric value throws NumberFormatException.
                fDTag.setTableId(Integer.parseInt(aux.getLaunchIntent()));
                fDTag.setTime(Integer.parseInt(aux.getAction()));
                tag = fDTag;
                break;
            }
            case 5: {
                tag = 5;
                break;
            }
            case 6: {
                ToggleData tDTag = new ToggleData();
                // The toggle kind is stored as a number in the action field, the same value
                // getToggleResource maps to an icon.
                tDTag.setAction(Integer.parseInt(aux.getAction()));
                tag = tDTag;
                break;
            }
            case 8: {
                FolderData fDTag = new FolderData();
                fDTag.setTableId(Integer.parseInt(aux.getLaunchIntent()));
                fDTag.setTime(Integer.parseInt(aux.getAction()));
                tag = fDTag;
                break;
            }
            default: {
                tag = null;
                break;
            }
        }
        return tag;
    }

    /**
     * Get a cell for a position in the grid
     *
     * @param x     The row
     * @param y     The column
     * @param table The table  to which this cell belongs.
     * @return The corresponding CellView
     */
    private CellView getCellView(int x, int y, int table) {
        String name;
        Drawable icon;
        DatabaseHelper db = DatabaseHelper.getInstance(mContext);
        // One database row per table, row and column supplies the type, name, icon bytes and
        // action.
        CellData aux = db.getCellData(table, x, y);

        CellView frame;
        switch (aux.getType()) {
            case 0: { //Empty cell
                name = "";
                icon = null;
                break;
            }
            case 1: {
                name = aux.getName();
                byte[] iconByteArray = aux.getIconByteArray();
                // Stored icons are decoded from their byte arrays for types 1 to 4 and 8.
                Bitmap bitmap = BitmapFactory.decodeByteArray(iconByteArray, 0, iconByteArray.length);
                icon = new BitmapDrawable(mContext.getResources(), bitmap);
                break;
            }
            case 2: {
                name = aux.getName();
                byte[] iconByteArray = aux.getIconByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(iconByteArray, 0, iconByteArray.length);
                icon = new BitmapDrawable(mContext.getResources(), bitmap);
                break;
            }
            case 3: {
                name = aux.getName();
                byte[] iconByteArray = aux.getIconByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(iconByteArray, 0, iconByteArray.length);
                icon = new BitmapDrawable(mContext.getResources(), bitmap);
                break;
            }
            case 4: {
                name = aux.getName();
                byte[] iconByteArray = aux.getIconByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(iconByteArray, 0, iconByteArray.length);
                icon = new BitmapDrawable(mContext.getResources(), bitmap);
                break;
            }
            case 5: {
                name = "Alt + tab";
                icon = mContext.getResources().getDrawable(R.drawable.ic_alt_tab);
                break;
            }
            case 6: {
                name = aux.getName();
                int toggleType = Integer.parseInt(aux.getAction());
                icon = getToggleDrawable(toggleType);
                break;
            }
            case 8: {
                name = aux.getName();
                byte[] iconByteArray = aux.getIconByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(iconByteArray, 0, iconByteArray.length);
                icon = new BitmapDrawable(mContext.getResources(), bitmap);
                break;
            }
            case 9: {
                // Type 9 picks a fixed name and icon by the numeric action: 3 recent app, 4 recent
                // call, 2 home, 0 alt tab; any other action gives an empty cell.
                if (Integer.valueOf(aux.getAction()) == 3) {
                    name = "Recent App";
                    icon = mContext.getResources().getDrawable(R.drawable.ic_recent_apps);
                } else if (Integer.valueOf(aux.getAction()) == 4) {
                    name = "Recent Call";
                    icon = mContext.getResources().getDrawable(R.drawable.ic_recent_calls);
                } else if (Integer.valueOf(aux.getAction()) == 2) {
                    name = mContext.getResources().getString(R.string.swiftactions_home);
                    icon = mContext.getResources().getDrawable(R.drawable.ic_home_48dp);
                } else if (Integer.valueOf(aux.getAction()) == 0) {
                    name = mContext.getResources().getString(R.string.swiftactions_alttab);
                    icon = mContext.getResources().getDrawable(R.drawable.ic_alt_tab);
                } else if (Integer.valueOf(aux.getAction()) == 2) {
                    Log.d("home", "apgm HOME");
                    name = mContext.getResources().getString(R.string.swiftactions_home);
                    icon = mContext.getResources().getDrawable(R.drawable.ic_home_48dp);
                } else {
                    name = "";
                    icon = null;
                }
                break;
            }
            default: {
                name = null;
                icon = null;
            }
        }
        // Every icon goes through drawableToBitmap, so resource drawables that are not bitmaps are
        // rendered too.
        if (icon == null) {
            frame = new CellView(mContext, name, null, ThemeUtils.getTheme());
        } else {
            frame = new CellView(mContext, name, drawableToBitmap(icon),
                    ThemeUtils.getTheme());
        }
        // The recent flags are set by comparing the name, so they depend on the exact strings
        // assigned in case 9.
        if (name.equals("Recent App")) {
            Log.d("recentapp", "asigning Recent App to Frame");
            frame.setRecentApp(true);
        } else if (name.equals("Recent Call"))
            frame.setRecentCall(true);
        // Tags are resolved after the view exists; for an app that no longer resolves this also
        // deletes its database row.
        Object tag = getCellViewTag(aux);
        frame.setTag(tag);
        frame.setNoLabels(noLabels);
        return frame;
    }

    /**
     * Non-bitmap drawables are drawn onto a new ARGB_8888 bitmap of their intrinsic size.
     */
    private Bitmap drawableToBitmap(Drawable icon) {
        Bitmap bitmap;
        if (icon instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) icon).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(),
                    icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        }
        return bitmap;
    }

    private void showAppRemovedToast(final String text) {
        // Posted so the toast is shown on the handler's thread even when tags are resolved from a
        // worker thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void getCellBorders(boolean isPortrait) {
        //Border positions are in pixels, on screen
        List apps = cells.get(currentGrid);
        Rect outRect = new Rect();
        View appView;
        int[] location = new int[2];
        int previousNumber = -1;
        //Get the horizontal borders.
        for (int i = 0; i < numberOfColumns; i++) {
            int correctIndex;
            if (isPortrait) {
                correctIndex = i;
            } else {
                // In landscape a portrait column is shown as a row: landscape index i * rows maps
                // to portrait row 0, column columns - 1 - i, and its top and bottom give the
                // landscape Y borders.
                correctIndex = portraitFromLandscapeIndex(i * numberOfRows);
            }
            appView = (View) apps.get(correctIndex);
            appView.getDrawingRect(outRect);
            appView.getLocationOnScreen(location);
            // The drawing rect is in view coordinates; offsetting by the screen location gives
            // screen pixels.
            outRect.offset(location[0], location[1]);
            if (isPortrait) {
                // Averaged with the previous cell's far edge. Example with cells spanning 0-100
                // and 110-210: bordersPX becomes 0, 105, then 210 after the last column.
                previousNumber = averageAndAdd(bordersPX, outRect.left, outRect.right, previousNumber);
                //Add last one to not lose info
                if (i == numberOfColumns - 1)
                    bordersPX.add(outRect.right);
                //If this is the first column, there's the top and bottom
                if (i == 0) {
                    // Row 0's top and bottom; the bottom is replaced by an averaged border once
                    // row 1 is measured.
                    bordersPY.add(outRect.top);
                    bordersPY.add(outRect.bottom);
                }

            } else {
                previousNumber = averageAndAdd(bordersLY, outRect.top, outRect.bottom, previousNumber);
                //Add last one to not lose info
                if (i == numberOfColumns - 1)
                    bordersLY.add(outRect.bottom);
                //If this is the first column, there's the left and right
                if (i == 0) {
                    bordersLX.add(outRect.left);
                    bordersLX.add(outRect.right);
                }
            }
        }
        //Get the vertical borders
        for (int i = 1; i < numberOfRows; i++) { //[0,i] always exist
            // Starts at row 1 because row 0 was measured above; with a single row this loop is
            // skipped and the Y list keeps row 0's top and bottom.
            int correctIndex;
            if (isPortrait) {
                correctIndex = i * numberOfColumns;
            } else {
                // Landscape index i maps to portrait row i in the last column, which is shown in
                // landscape column i; its left and right give the X borders.
                correctIndex = portraitFromLandscapeIndex(i);
            }
            appView = (View) apps.get(correctIndex);
            appView.getDrawingRect(outRect);
            appView.getLocationOnScreen(location);
            outRect.offset(location[0], location[1]);
            if (isPortrait) {
                // Takes back row 0's bottom edge as the previous value, so the first inner border
                // is the average of row 0's bottom and row 1's top.
                if (i == 1)
                    previousNumber = bordersPY.remove(1);
                previousNumber = averageAndAdd(bordersPY, outRect.top, outRect.bottom, previousNumber);
                //Add last one to not lose info
                if (i == numberOfRows - 1)
                    bordersPY.add(outRect.bottom);

            } else {
                if (i == 1)
                    previousNumber = bordersLX.remove(1);
                previousNumber = averageAndAdd(bordersLX, outRect.left, outRect.right, previousNumber);
                //Add last one to not lose info
                if (i == numberOfRows - 1)
                    bordersLX.add(outRect.right);
            }
        }
    }

    private int averageAndAdd(List<Integer> targetArray, int value1, int value2, int prevNumber) {
        // Appends value1, or its average with prevNumber when that is not -1, and returns value2
        // as the next call's prevNumber. Example: prevNumber 100 and value1 110 append 105. An
        // actual edge at -1 would be treated as no previous edge.
        if (prevNumber == -1)
            targetArray.add(value1);
        else
            targetArray.add((value1 + prevNumber) / 2);
        return value2;
    }

    /**
     * Called by getCellView, to get toggle icons.
     *
     * @param which The toggle type
     * @return The resulting drawable to use
     */
    private Drawable getToggleDrawable(int which) {
        // Resolves the toggle number through getToggleResource.
        return mContext.getResources().getDrawable(getToggleResource(which));
    }

    /**
     * Get the resource id of the toggle icon
     */
    public int getToggleResource(int which) {
        int resource;
        // Toggle numbers 0 to 6 each have an icon; any other number falls back to the launcher
        // icon.
        switch (which) {
            case 0: {
                resource = R.drawable.ic_network_wifi_48dp;
                break;
            }
            case 1: {
                resource = R.drawable.ic_flashlight_48dp;
                break;
            }
            case 2: {
                resource = R.drawable.ic_screen_rotation_48dp;
                break;
            }
            case 3: {
                resource = R.drawable.ic_bluetooth_48dp;
                break;
            }
            case 4: {
                resource = R.drawable.ic_airplanemode_on_48dp;
                break;
            }
            case 5: {
                resource = R.drawable.ic_wifi_tethering_48dp;
                break;
            }
            case 6: {
                resource = R.drawable.ic_network_cell_48dp;
                break;
            }
            default: {
                resource = R.drawable.ic_launcher;
                break;
            }
        }
        return resource;
    }

    public void setMainTable(int mainTable) {
        this.mainTable = mainTable;
    }

    public void setTablesIds(Set<Integer> tablesIds) {
        // Stored by reference; initGrid and rotate iterate it.
        this.tablesIds = tablesIds;
    }

    public void setCurrentGrid(int currentGrid) {
        // A value of -2 makes swapGridCells skip its work.
        this.currentGrid = currentGrid;
    }

    public int getCurrentGrid() {
        return currentGrid;
    }

    public boolean isPortraitMeasured() {
        // Becomes true only after a layout pass has measured portrait borders.
        return isPortrMeas;
    }

    public boolean isLandscapeMeasured() {
        return isLandMeas;
    }

    public SparseArray<ArrayList<View>> getCells() {
        // Returns the live map; initGrid clears and refills this same SparseArray, so a held
        // reference sees rebuilds.
        return cells;
    }

    public boolean getWasPortrait() {
        return wasPortrait;
    }

    public List<Integer> getBordersPX() {
        // Returns the current list object; initGrid swaps in a new one, so a reference kept across
        // initGrid no longer sees new measurements.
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

    public void setCellWidthP(int cellWidthP) {
        this.cellWidthP = cellWidthP;
    }

    public void setCellHeightP(int cellHeightP) {
        this.cellHeightP = cellHeightP;
    }

    public void setCellWidthL(int cellWidthL) {
        this.cellWidthL = cellWidthL;
    }

    public void setCellHeightL(int cellHeightL) {
        this.cellHeightL = cellHeightL;
    }

    public void setNumberOfRows(int numberOfRows) {
        // Every index formula uses rows and columns, so changing them requires initGrid to rebuild
        // lists of rows * columns cells.
        this.numberOfRows = numberOfRows;
    }

    public void setNumberOfColumns(int numberOfColumns) {
        this.numberOfColumns = numberOfColumns;
    }

    public int getNumberOfRows() {
        return numberOfRows;
    }

    public int getNumberOfColumns() {
        return numberOfColumns;
    }

    public void setNoLabels(boolean noLabels) {
        // Affects only cells built afterwards by getCellView.
        this.noLabels = noLabels;
    }
}
