/*
 * Lets the user edit one stored grid of cells. Each cell's content is read from GridsDBAccess by
 * table id, row and column, shown as a CellView in a GridLayout, and every edit is written back.
 * Cells are built invisible in onCreateView and shown once a one-shot layout listener knows the
 * grid's size. A tap either opens ChooseCellContentActivity for that position or places a CellData
 * handed over by the host activity, and shortcut choices return through onActivityResult to the
 * last tapped row and column. A long-press drags a cell to swap it with another cell or to empty
 * it on the host's trash view; each cell's tag, row × columns + column, serves as both its child
 * index and its database position, and the edits keep the two equal.
 */
package apps.ipsofacto.swiftopen.Settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apps.ipsofacto.swiftopen.CustomViews.CellView;
import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.FolderData;
import apps.ipsofacto.swiftopen.utils.ImageUtils;
import apps.ipsofacto.swiftopen.utils.MyFastOutSlowInInterpolator;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Fragment for one grid, identified by the id given to newInstance. The host must be a
 * GridsConfigTabsActivity, because the click, drag and trash code casts getActivity() to that
 * class.
 */
public class GridConfigFragment extends Fragment {

    private static final String GRID_ID = "grid_id";
    /**
     * Grid table id read from the arguments in onCreate; it is passed to every database call and
     * to the screens this fragment opens.
     */
    int gridId;

    /**
     * Column and row counts come from the default SharedPreferences as strings and are read in
     * onCreateView; the column count is the divisor that turns a tag into a row and a column.
     */
    int numberOfColumns;
    int numberOfRows;
    /**
     * Tags of cells that played the slide-back animation on ACTION_DRAG_EXITED. ACTION_DRAG_ENDED
     * makes these cells visible again and clears their animation, and the list is emptied at each
     * new long-press.
     */
    ArrayList<Integer> animatedViews;
    //REQUEST CODES & PERMISSIONS
    private static final int READ_CALL_CONTACTS_PERMISSION = 1;
    private static final int READ_CALL_LOG_PERMISSION = 2;
    private static final int READ_CONTACTS_PERMISSION = 3;
    private static final int RW_WIFI_PERMISSION = 4;
    private static final int READ_WIFI_PERMISSION = 5;
    private static final int WRITE_WIFI_PERMISSION = 6;
    private static final int FLASHLIGHT_PERMISSION = 7;
    private static final int AUTOROTATE_PERMISSION = 8;
    private static final int BLUETOOTH_PERMISSION = 9;
    /**
     * USAGE_PERMISSION and AUTOROTATE_PERMISSION lead to askForSettingsPermission instead of a
     * runtime request; askForPermission(int) maps the other codes to permission arrays.
     */
    private static final int USAGE_PERMISSION = 0;


    /**
     * Activity captured in onCreateView; most methods use it as their context, so they rely on
     * onCreateView having run first.
     */
    private Activity mContext;
    GridLayout gridLayout;
    Interpolator decelerateSlowInterpolator;
    /**
     * Cell size in pixels, -1 until the first layout pass gives the grid a width. updateSizes sets
     * both values, and reloadCell reuses them for replacement cells.
     */
    int cellWidth = -1;
    int cellHeight = -1;
    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult. They share values
     * with the permission codes above, but those results come back through
     * onRequestPermissionsResult instead.
     */
    private final static int REQUEST_PICK_SHORTCUT = 1;
    private final static int REQUEST_CREATE_SHORTCUT = 2;
    private final static int REQUEST_ALL_APPLICATION = 3;
    private final static int PICK_APPLICATION = 4;
    private static String TAG = "AddShortActivity";
    private PackageManager pm = null;
    /**
     * Position of the last tapped cell, set by the click listener. Steps that run later without a
     * view, such as completeAddShortcut, addAltTabCell and addAppDrawerCell, write to this row and
     * column.
     */
    int rowClicked;
    int columnClicked;
    /**
     * Pixel offsets from the cell under the drag to the dragged cell, computed on
     * ACTION_DRAG_ENTERED and reused as the starting point of the slide-back on
     * ACTION_DRAG_EXITED.
     */
    int deltaY;
    int deltaX;

    int movedLeftPos;
    int movedTopPos;
    /**
     * Cell picked up by the last long-press; the drag handlers on other cells and on the trash
     * read it to know what moves or what gets emptied.
     */
    View draggedView;
    Boolean shouldDelete = false;
    int provaa = 0;

    /**
     * Factory that stores the id in the arguments bundle, so the fragment system keeps it across
     * recreation; onCreate reads it back.
     */
    public static GridConfigFragment newInstance(int id) {
        GridConfigFragment gridConfig = new GridConfigFragment();
        Bundle b = new Bundle();
        b.putInt(GRID_ID, id);
        gridConfig.setArguments(b);
        return gridConfig;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only when the fragment was built through newInstance, so a
        // fragment created another way fails on this line.
        gridId = getArguments().getInt(GRID_ID);
        animatedViews = new ArrayList<>();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.grid_config, container, false);
        mContext = getActivity();
        pm = mContext.getPackageManager();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The preferences hold the counts as strings, so parseInt throws NumberFormatException on
        // a non-numeric value; the defaults give a grid of 3 columns and 4 rows, 12 cells.
        numberOfColumns = Integer.parseInt(settings.getString("numberOfColumns", "3"));
        numberOfRows = Integer.parseInt(settings.getString("numberOfRows", "4"));
        // On API 21 and later the platform fast_out_slow_in interpolator is loaded; older versions
        // use the bundled MyFastOutSlowInInterpolator. Either one drives the drag slide
        // animations.
        if (Build.VERSION.SDK_INT >= 21) {
            AnimationUtils animationUtils = new AnimationUtils();
            decelerateSlowInterpolator = AnimationUtils.loadInterpolator(mContext,
                    android.R.interpolator.fast_out_slow_in);
        } else {
            decelerateSlowInterpolator = new MyFastOutSlowInInterpolator();
        }
        gridLayout = (GridLayout) rootView.findViewById(R.id.grid_for_configP);
        // Cell sizes depend on the grid's measured size, which is unknown until layout, so a
        // global layout listener waits for it.
        final ViewTreeObserver vto = gridLayout.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // A layout pass can report width 0 before the grid is measured. Only a
                            // positive width sizes the cells, and the listener then removes itself
                            // so resizing happens once.
                            if (gridLayout.getWidth() > 0) {
                                updateSizes(gridLayout.getWidth(), gridLayout.getHeight());
                                // The view's observer, not vto: once attached, vto is merged
                                // into the window's and no longer alive.
                                gridLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    });
        }
        // Cells are added at once but invisible; updateSizes makes them visible only after giving
        // them their final size.
        createGrid(gridLayout);
        return rootView;
    }

    /**
     * Splits the grid evenly with integer division and drops any remainder: a 1080×1600 grid with
     * 3 columns and 4 rows gives 360×400 cells. Every child gets fresh LayoutParams and is made
     * visible, and every child is cast to CellView, as createGrid adds only CellViews.
     */
    private void updateSizes(int totalWidth, int totalHeight) {
        cellWidth = (int) totalWidth / numberOfColumns;
        cellHeight = (int) totalHeight / numberOfRows;
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = cellWidth;
            params.height = cellHeight;
            CellView cell = (CellView) gridLayout.getChildAt(i);
            cell.setLayoutParams(params);
            cell.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds cells in row-major order, so child i sits at row i / columns and column i % columns,
     * and its tag i equals its child index. reloadCell, the click handler and the drop handler
     * rely on that equality; with 3 columns, i = 7 is row 2, column 1.
     */
    private void createGrid(GridLayout grid) {
        grid.setColumnCount(numberOfColumns);
        for (int i = 0; i < numberOfRows * numberOfColumns; i++) {
            CellView cell = getCellView(i / numberOfColumns, i % numberOfColumns);
            cell.setVisibility(View.INVISIBLE);
            cell.setTag(i);
            grid.addView(cell);
        }
    }

    /**
     * Rebuilds one cell from the database and puts it back at the same child index, row × columns
     * + column, using the sizes from the last updateSizes. Removing and then adding at the same
     * index leaves every other child's index unchanged.
     */
    private void reloadCell(int row, int column) {
        CellView newView = getCellView(row, column);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = cellWidth;
        params.height = cellHeight;
        newView.setLayoutParams(params);
        gridLayout.removeViewAt(numberOfColumns * row + column);
        gridLayout.addView(newView, numberOfColumns * row + column);
    }

    /**
     * Builds the view for one cell. It loads the cell's CellData, chooses a label, an icon and,
     * for folder types, a FolderData according to the stored type, and wraps them in a themed
     * CellView with click, long-click and drag listeners. Each call opens its own GridsDBAccess,
     * so building the grid makes one database read per cell.
     */
    private CellView getCellView(int row, int column) {
        // Row-major child index; with 3 columns, row 1 and column 2 give tag 5.
        int tag = column + numberOfColumns * row;
        CellData cellData = (new GridsDBAccess(mContext)).getCellData(gridId, row, column);
        String appName;
        Drawable icon;
        final FolderData folderData;
        final String folderName;
        switch (cellData.getType()) {
            // Type 0 shows the ic_add icon with no label.
            case 0:
                appName = "";
                icon = getResources().getDrawable(R.drawable.ic_add);
                folderData = null;
                folderName = null;
                break;
            case 7:
                appName = mContext.getResources().getString(R.string.cell_item_app_drawer);
                icon = mContext.getResources().getDrawable(R.drawable.ic_grids_settins_24dp);
                folderData = null;
                folderName = null;
                break;
            // Type 1 accepts a missing icon byte array and leaves icon null, which later builds a
            // CellView without a bitmap; types 2 and 3 decode their bytes without that check.
            case 1:
                appName = cellData.getName();

                byte[] iconBytes = cellData.getIconByteArray();
                if (iconBytes != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
                    icon = new BitmapDrawable(mContext.getResources(), bitmap);
                } else {
                    icon = null;
                }
                folderData = null;
                folderName = null;
                break;
            case 2:
                appName = cellData.getName();

                byte[] iconBytes2 = cellData.getIconByteArray();
                Bitmap bitmap2 = BitmapFactory.decodeByteArray(iconBytes2, 0, iconBytes2.length);
                icon = new BitmapDrawable(mContext.getResources(), bitmap2);
                folderData = null;
                folderName = null;
                break;
            case 3:
                appName = cellData.getName();

                byte[] iconBytes3 = cellData.getIconByteArray();
                Bitmap bitmap3 = BitmapFactory.decodeByteArray(iconBytes3, 0, iconBytes3.length);
                icon = new BitmapDrawable(mContext.getResources(), bitmap3);
                folderData = null;
                folderName = null;
                break;
            // Types 4 and 8 share the folder path and differ only in the allGrids flag set below.
            case 4:
            case 8:
                appName = cellData.getName();
                byte[] iconBytesFolder = cellData.getIconByteArray();

                // The folder background color comes from the current theme's
                // folder_icon_background_color attribute. Passing true to resolveAttribute follows
                // references, so data holds the final color value.
                TypedValue typedValue = new TypedValue();
                mContext.getTheme().resolveAttribute(R.attr.folder_icon_background_color, typedValue, true);
                int bkgColor = typedValue.data;
                Log.d("bkfl", "bkg color:" + typedValue.data);
                Bitmap bitMapFolderIcon = ImageUtils.generateFolderIcon(BitmapFactory.decodeByteArray(iconBytesFolder,
                        0, iconBytesFolder.length),
                        mContext, bkgColor, 1);
                icon = new BitmapDrawable(mContext.getResources(), bitMapFolderIcon);
                folderData = new FolderData();

                // For folders, the launch-intent column holds the linked table id and the action
                // column holds a time, both parsed as integers; a non-numeric value throws
                // NumberFormatException here.
                folderData.setTableId(Integer.parseInt(cellData.getLaunchIntent()));
                folderData.setTime(Integer.parseInt(cellData.getAction()));
                folderData.setIconByteArray(iconBytesFolder);
                folderName = cellData.getName();
                if (cellData.getType() == 8) {
                    folderData.setAllGrids(true);
                } else {
                    folderData.setAllGrids(false);
                }
                break;
            // These contact-based types read a display name by lookup key, which needs
            // READ_CONTACTS. Without that permission the cell shows the permission string and the
            // contacts icon instead of contact data.
            case 15:
            case 47:
            case 48:
            case 49:
            case 50:
                folderData = null;
                folderName = null;
                if (ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) {
                    String key = cellData.getLaunchIntent();
                    // Queries the Data table for rows whose LOOKUP_KEY equals the stored key and
                    // reads DISPLAY_NAME from the first row only; any further rows are ignored.
                    String selection = ContactsContract.Data.LOOKUP_KEY + " = ?";
                    String[] mSelectionArgs = {key};
                    String[] projection = {ContactsContract.Contacts.DISPLAY_NAME};
                    Cursor cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                            projection,
                            selection,
                            mSelectionArgs, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                        String contactName = cursor.getString(columnIndex);
                        if (contactName != null && contactName.length() > 0) {
                            appName = contactName;
                        } else {
                            appName = "";
                        }
                        // The first letter of the name, or a space when the name is empty, goes to
                        // contactIDtoDrawable together with a lookup URI built from the same key.
                        char firstLetter;
                        if ((appName.length() > 0)) {
                            firstLetter = appName.charAt(0);
                        } else {
                            firstLetter = ' ';
                        }
                        icon = ImageUtils.contactIDtoDrawable(String.valueOf
                                        (Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                                                cellData.getLaunchIntent())),
                                mContext, key, firstLetter, cellData.getType(),
                                false);
                    } else {
                        // No row carries the key, so the cell falls back to the generic name and
                        // icon for its type from SettingsUtils.
                        appName = SettingsUtils.getActionName(cellData.getType(), mContext);
                        icon = SettingsUtils.getActionIcon(cellData.getType(), mContext);
                    }
                    // The cursor is closed on both branches, including when moveToFirst found
                    // nothing.
                    if (cursor != null) {
                        cursor.close();
                    }
                } else {
                    appName = getResources().getString(R.string.permission);
                    icon = getResources().getDrawable(R.drawable.ic_contacts);
                }
                break;
            case 5:
                folderData = null;
                folderName = null;
                appName = "Alt + tab";
                icon = mContext.getResources().getDrawable(R.drawable.ic_alt_tab);
                break;
            // Type 16 keeps a stored name when there is one and uses the generic action name only
            // for a null or empty name; its icon is the generic one in both cases.
            case 16:
                appName = cellData.getName();
                if (appName == null || appName.length() == 0) {
                    appName = SettingsUtils.getActionName(cellData.getType(), mContext);
                }
                icon = SettingsUtils.getActionIcon(cellData.getType(), mContext);
                folderData = null;
                folderName = null;
                break;
            // Types 17 and 18 show the stored name as it is, even when it is empty, together with
            // the generic icon.
            case 17:
            case 18:
                appName = cellData.getName();
                icon = SettingsUtils.getActionIcon(cellData.getType(), mContext);
                folderData = null;
                folderName = null;
                break;
            // Every other type takes both its name and its icon from SettingsUtils.
            default:
                appName = SettingsUtils.getActionName(cellData.getType(), mContext);
                icon = SettingsUtils.getActionIcon(cellData.getType(), mContext);
                folderData = null;
                folderName = null;
                break;
        }
        final ContextThemeWrapper theme;
        // Theme 0 selects the light settings style; any other value selects the dark one.
        if (ThemeUtils.getTheme() == 0) {
            theme = new ContextThemeWrapper(mContext, R.style.SettingsThemeLight);
        } else {
            theme = new ContextThemeWrapper(mContext, R.style.SettingsThemeDark);
        }
        CellView frame;
        // A null icon is passed as a null bitmap instead of going through drawableToBitmap.
        if (icon == null) {
            frame = new CellView(theme, appName, null, 0, 0);
        } else {
            frame = new CellView(theme, appName, ImageUtils.drawableToBitmap(icon), 0, 0);
        }
        frame.setTag(tag);
        frame.setBackgroundDrawable(getResources().getDrawable(R.drawable.ripple_cellview_config));
        frame.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View view) {
                                         // The host's onCellClicked returns either null or a
                                         // CellData to place in this cell; null leads to the
                                         // chooser screen.
                                         CellData appToAdd = ((GridsConfigTabsActivity) getActivity()).onCellClicked();
                                         if (appToAdd == null) {
                                             // The help toast appears only while the preference is
                                             // true, and the preference is cleared right after, so
                                             // it shows once.
                                             if (Prefs.isShowAppsShortcutsLongclick(mContext)) {
                                                 Toast.makeText(getActivity(), getString(R.string.first_longclick_for_help_frame), Toast.LENGTH_LONG).show();
                                                 Prefs.setShowAppsShortcutsLongclick(mContext, false);
                                             }

                                             // Row and column come from the view's tag at click
                                             // time, not from the tag captured when the cell was
                                             // built, because a drop swaps tags. With 3 columns,
                                             // tag 7 gives row 2, column 1.
                                             rowClicked = (Integer) view.getTag() / numberOfColumns;
                                             columnClicked = (Integer) view.getTag() % numberOfColumns;
                                             Intent intent = new Intent(getActivity(), ChooseCellContentActivity.class);
                                             Bundle b = new Bundle();
                                             b.putBoolean("forBorderDetector", false);
                                             b.putInt("table", gridId);
                                             b.putInt("row", rowClicked);
                                             b.putInt("column", columnClicked);
                                             // Folder cells pass their linked table and time, and
                                             // add the title, allGrids and icon only when a table
                                             // is linked (id other than -1). Non-folder cells send
                                             // -1 for both.
                                             if (folderData != null) {
                                                 b.putInt("tableToLink", folderData.getTableId());
                                                 b.putInt("folderTime", folderData.getTime());
                                                 if (folderData.getTableId() != -1) {
                                                     b.putString("title", folderName);
                                                     b.putBoolean("allGrids", folderData.isAllGrids());
                                                     b.putByteArray("icon", folderData.getIconByteArray());
                                                 }
                                             } else {
                                                 Log.d("spifa", "is not folder");
                                                 b.putInt("tableToLink", -1);
                                                 b.putInt("folderTime", -1);
                                             }
                                             intent.putExtras(b);
                                             startActivity(intent);

                                         } else {
                                             // Places the host's pending app directly in this cell
                                             // instead of opening the chooser.
                                             rowClicked = (Integer) view.getTag() / numberOfColumns;
                                             columnClicked = (Integer) view.getTag() % numberOfColumns;
                                             multiSelCellClick(appToAdd, view, rowClicked, columnClicked);
                                         }
                                     }

                                 }

        );
        // The same drag listener class is attached to every cell, so each cell reacts when a drag
        // enters it, leaves it or drops on it.
        frame.setOnLongClickListener(new MyLongClickListener());
        frame.setOnDragListener(new MyDragListener());
        return frame;
    }

    /**
     * Writes a type 0 record for the position, then rebuilds the view from the database so the
     * cell shows the empty state. The parameters come in the order column, then row.
     */
    private void addEmptyCell(int column, int row, int gridId) {
        CellData cellD = new CellData();
        cellD.setColumn(column);
        cellD.setRow(row);
        cellD.setTable(gridId);
        cellD.setType(0);
        (new GridsDBAccess(mContext)).updateCell(cellD);
        reloadCell(row, column);
    }

    /**
     * Stores a type 5 cell at the last clicked position and reloads that cell from the database.
     */
    private void addAltTabCell() {
        CellData cellD = new CellData();
        cellD.setColumn(columnClicked);
        cellD.setRow(rowClicked);
        cellD.setTable(gridId);
        cellD.setType(5);
        (new GridsDBAccess(mContext)).updateCell(cellD);
        reloadCell(rowClicked, columnClicked);
        // The prompt needs both conditions: AppOps does not allow usage access, and the preference
        // is still true. The dialog's negative button, or its ticked checkbox, sets that
        // preference to false.
        if (Build.VERSION.SDK_INT >= 21) {
            //Just one time dialog, if permission are granted it won't show dialog anymore
            if (!usageStatsEnabled() && Prefs.isShowUsageDialog(mContext)) {
                askForPermission(USAGE_PERMISSION);
            }
            return;
        }
    }

    /**
     * Works like addAltTabCell but stores type 7, with the localized app-drawer string as its
     * name; getCellView reads the label from resources again for this type.
     */
    private void addAppDrawerCell() {
        CellData cellD = new CellData();
        cellD.setColumn(columnClicked);
        cellD.setRow(rowClicked);
        cellD.setTable(gridId);
        cellD.setType(7);
        cellD.setName(getString(R.string.cell_item_app_drawer));
        (new GridsDBAccess(mContext)).updateCell(cellD);
        reloadCell(rowClicked, columnClicked);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Activity mContext = this.mContext;

        // resultCode 0 is Activity.RESULT_CANCELED, so a cancelled picker changes nothing.
        if (resultCode == 0) {
            return;
        }
        switch (requestCode) {
            // A picked shortcut entry first comes back as REQUEST_PICK_SHORTCUT. processShortcut
            // then starts a second activity, whose result arrives as REQUEST_CREATE_SHORTCUT or
            // REQUEST_ALL_APPLICATION.
            case REQUEST_PICK_SHORTCUT:
                Log.d("prova", "PICK_SHORTCUT, intent: " + data);
                Log.d("prova", "data TITLE:" + data.getStringExtra(Intent.EXTRA_TITLE));
                processShortcut(data);
                break;
            case REQUEST_CREATE_SHORTCUT:
                Log.d("prova", "CREATE_SHORTCUT, intent: " + data);
                completeAddShortcut(data);
                break;
            case REQUEST_ALL_APPLICATION:
                Log.d("prova", "ALL_APPLICATIONS, intent: " + data);
                completeAddApplication(data);
                break;
        }
    }

    /**
     * Sets position, table and type 1 on the host's CellData and writes it. The existing
     * CellView's name and icon are then updated in place instead of reloading the cell, and the
     * object passed in is modified.
     */
    private void multiSelCellClick(CellData currentApp, View cell, int rowClicked, int columnClicked) {
        //adds current App to data row as soon as it gets clicked
        currentApp.setColumn(columnClicked);
        currentApp.setRow(rowClicked);
        currentApp.setTable(gridId);
        currentApp.setType(1);
        (new GridsDBAccess(mContext)).updateCell(currentApp);
        ((CellView) cell).setAppName(currentApp.getName());
        ((CellView) cell).setAppIcon(ImageUtils.byteArrayToBitmap(currentApp.getIconByteArray(), mContext,
                0));
    }

    /**
     * Resolves the chosen component's ActivityInfo and loads its label and icon; these are only
     * logged, and a missing package is logged and otherwise ignored.
     */
    private void completeAddApplication(Intent data) {
        Log.i(TAG, "Application intent info ---->" + data);
        ComponentName componentName = data.getComponent();
        Log.i(TAG, "ComponentName Info ---->  " + componentName);
        try {
            ActivityInfo activityInfo = pm.getActivityInfo(componentName, 0);
            CharSequence applabel = activityInfo.loadLabel(pm);
            Drawable applicationIcon = activityInfo.loadIcon(pm);
            Log.d("priva", "completeAddApp, componentName: " + componentName + ", appLabel: " + applabel);

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException  at completeAddApplication method");
        }
    }

    /**
     * A non-null EXTRA_SHORTCUT_NAME takes the applications route: an ACTION_PICK_ACTIVITY chooser
     * over launcher activities, answered as REQUEST_ALL_APPLICATION. Without a name, the returned
     * intent is itself launched to create the shortcut, answered as REQUEST_CREATE_SHORTCUT.
     */
    private void processShortcut(Intent intent) {
        // Handle case where user selected "Applications"
        String s = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        Log.d("prova", "pickIntent TITLE:" + intent.getStringExtra(Intent.EXTRA_TITLE));
        Log.d("prova", "processShortcut, label: " + s);
        if (s != null) {
            Log.d("prova", "processShortcut, b4 new intents");
            Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
            Intent mainIntent = new Intent();
            mainIntent.setAction(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            Log.d("prova", "processShortcut, after new intents. pickIntent: " + pickIntent + "\nmainintent" + mainIntent);
            pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
            pickIntent.putExtra(Intent.EXTRA_TITLE, "");
            Log.d("prova", "processShortcut, after putExtra");
            Log.d("prova", "processShortcut, if. Intent: " + pickIntent);
            startActivityForResult(pickIntent, REQUEST_ALL_APPLICATION);
        } else {
            Log.d("prova", "processShortcut, else. Intent: " + intent);
            startActivityForResult(intent, REQUEST_CREATE_SHORTCUT);
        }
        Log.d("prova", "Finished processShortcut");
    }

    /**
     * Needs a label, an icon and a shortcut intent from the result. Missing any of them shows the
     * shortcut_not_added toast and stores nothing.
     */
    private void completeAddShortcut(Intent data) {
        String shortcutLabel = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        if (shortcutLabel == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.shortcut_not_added),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Drawable shortcutIcon;

        // The first choice is an inline Bitmap extra; the icon-resource route below is used only
        // when that extra is not a Bitmap.
        Object bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        Bitmap shortcutIconBitmap = null;
        if (bitmap != null && bitmap instanceof Bitmap) {
            shortcutIconBitmap = (Bitmap) bitmap;
        } else {
            // Some intents will use a resource to get the shortcut
            // icon. In this case, we will have to use the PackageManager
            // to load the icon. First, let's try to extract the
            // appropriate resource from the intent.
            final Parcelable iconParcel = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            // Without a bitmap, the icon must arrive as a ShortcutIconResource that names a
            // package and a resource; that package's Resources are loaded through PackageManager
            // to resolve it.
            if (iconParcel instanceof Intent.ShortcutIconResource) {
                final Intent.ShortcutIconResource iconResource = (Intent.ShortcutIconResource) iconParcel;
                // We did manage to get a resource, let's now ask the
                // PackageManager to give us the corresponding Drawable
                try {
                    final Resources resources = pm.getResourcesForApplication(
                            iconResource.packageName);
                    // getIdentifier with null type and null package expects a fully qualified
                    // package:type/entry name, which is the form the resource name is looked up in
                    // here.
                    final int id = resources.getIdentifier(iconResource.resourceName, null, null);
                    shortcutIcon = resources.getDrawable(id);
                    if (shortcutIcon instanceof BitmapDrawable) {
                        shortcutIconBitmap = ((BitmapDrawable) shortcutIcon).getBitmap();
                    } else if (shortcutIcon != null) {
                        // A drawable that is not a BitmapDrawable is drawn onto an ARGB_8888
                        // bitmap of its intrinsic width and height, so every icon ends up as a
                        // Bitmap for PNG storage.
                        Bitmap bm = Bitmap.createBitmap(
                                shortcutIcon.getIntrinsicWidth(),
                                shortcutIcon.getIntrinsicHeight(),
                                Bitmap.Config.ARGB_8888);

                        Canvas canvas = new Canvas(bm);
                        shortcutIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        shortcutIcon.draw(canvas);
                        shortcutIconBitmap = bm;
                    } else {
                        Toast.makeText(getActivity(), getResources().getString(R.string.shortcut_not_added),
                                Toast.LENGTH_SHORT).show();
                        return;

                    }
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "NanmeNotFoundException when adding shortcut");
                    Toast.makeText(getActivity(), getResources().getString(R.string.shortcut_not_added),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.shortcut_not_added),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // FLAG_ACTIVITY_NEW_TASK is set before the intent is serialized, so the flag is part of
        // the stored URI.
        final Intent shortcutIntent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        if (shortcutIntent != null) {
            shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            CellData cellD = new CellData();
            cellD.setColumn(columnClicked);
            cellD.setRow(rowClicked);
            cellD.setTable(gridId);
            cellD.setType(2);
            cellD.setName(shortcutLabel);
            // The intent's data URI decides the stored type: with data the cell stays type 2,
            // without data it becomes type 3. Both branches store the PNG icon and the intent as a
            // URI string from toUri(URI_INTENT_SCHEME).
            Uri result = shortcutIntent.getData();
            if (result == null) {
                cellD.setType(3);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 100 does not change the output.
                shortcutIconBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                cellD.setIconByteArray(stream.toByteArray());
                cellD.setLaunchIntent(shortcutIntent.toUri(Intent.URI_INTENT_SCHEME));
                (new GridsDBAccess(mContext)).updateCell(cellD);
            } else {
                cellD.setLaunchIntent(shortcutIntent.toUri(Intent.URI_INTENT_SCHEME));
                Log.d("shct", "result NOT null. Intent to Uri:" + cellD.getLaunchIntent());
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                shortcutIconBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                cellD.setIconByteArray(stream.toByteArray());
                (new GridsDBAccess(mContext)).updateCell(cellD);
            }
            // Reloads after the write so the cell shows the stored label and icon.
            reloadCell(rowClicked, columnClicked);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.shortcut_not_added),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public int getGridId() {
        return gridId;
    }

    /**
     * Caches a row's title and icon views in the row's tag so that recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        private TextView title;
        private ImageView icon;
    }

    /**
     * Adapter over options from a string-array resource; each position gets its text plus a fixed
     * icon from getImageId. The public constructor resolves the resource, and the private one
     * takes the items directly.
     */
    private class MyAdapter extends BaseAdapter {
        private final CharSequence[] mItems;
        private final Context mContext;

        public MyAdapter(Context context, @ArrayRes int arrayResId) {
            this(context, context.getResources().getTextArray(arrayResId));
        }

        private MyAdapter(Context context, CharSequence[] items) {
            mContext = context;
            mItems = items;
        }

        public int getCount() {
            return mItems.length;
        }

        public Object getItem(int position) {
            return mItems[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            if (convertView == null) {
                mViewHolder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.cell_option_row, null);
                mViewHolder.title = (TextView) convertView.findViewById(R.id.permissions_textview);
                mViewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            // Only the light theme sets black text; the dark theme keeps the layout's color.
            if (ThemeUtils.getTheme() == 0) {
                mViewHolder.title.setTextColor(Color.BLACK);
            }
            mViewHolder.title.setText(mItems[position]);
            mViewHolder.icon.setImageResource(getImageId(position));

            return convertView;

        }

        /**
         * Icons are fixed per position 0 to 5, so they match only if the array lists its options
         * in that order; any later position gets the launcher icon.
         */
        private int getImageId(int which) {
            int rawId;
            switch (which) {

                case 0:
                    rawId = R.drawable.ic_apps_24dp;
                    break;
                case 1:
                    rawId = R.drawable.ic_shortcuts_24dp;
                    break;
                case 2:
                    rawId = R.drawable.ic_swiftactions_24dp;
                    break;
                case 3:
                    rawId = R.drawable.ic_folder_border;
                    break;

                case 4:
                    rawId = R.drawable.ic_settings_toggle_48dp;
                    break;
                case 5:
                    rawId = R.drawable.ic_block_48dp;
                    break;
                default:
                    rawId = R.drawable.ic_launcher;
                    break;
            }
            return rawId;
        }
    }

    /**
     * Starts a drag of the pressed cell, with the cell itself as local state and as the source of
     * the drag shadow. The original is hidden and made fully transparent, and ACTION_DROP restores
     * its alpha and visibility.
     */
    private final class MyLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            view.clearAnimation();
            view.setVisibility(View.INVISIBLE);
            view.setAlpha(0);
            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadow_builder = new View.DragShadowBuilder(view);
            view.startDrag(data, shadow_builder, view, 0);
            view.setTranslationX(15);
            // Each drag starts with an empty animated list and records the dragged view for the
            // drag listeners. The trash is shown and gets its own listener, so a drop on it
            // reaches the trash branch of ACTION_DROP.
            animatedViews.clear();
            draggedView = view;
            ((GridsConfigTabsActivity) getActivity()).showTrash();
            ((GridsConfigTabsActivity) getActivity()).setDragListenerToTrash(new MyDragListener());
            // Returning true consumes the long-press, so no click follows it.
            return true;
        }
    }

    /**
     * Serves both the cells and the trash view, branching on instanceof CellView. Returning true
     * for every event, ACTION_DRAG_STARTED included, keeps the view receiving the rest of the
     * drag's events.
     */
    private class MyDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(final View v, DragEvent event) {
            switch (event.getAction()) {
                // The cell under the finger slides toward the dragged cell's slot. The
                // four-argument TranslateAnimation takes pixel deltas, from 1 to deltaX and from 1
                // to deltaY: with the dragged cell at left 0 and this one at left 360, deltaX is
                // -360 and the cell moves one column left. Fill-after keeps it there once the 200
                // ms run ends.
                case DragEvent.ACTION_DRAG_ENTERED:
                    if (v instanceof CellView) {
                        v.setVisibility(View.INVISIBLE);
                        Log.d("ddfa", "setting view invisible");
                        deltaX = draggedView.getLeft() - v.getLeft();
                        deltaY = draggedView.getTop() - v.getTop();

                        TranslateAnimation translateAnimation = new TranslateAnimation(1, draggedView.getLeft() - v.getLeft(),
                                1, draggedView.getTop() - v.getTop());
                        translateAnimation.setDuration(200);
                        translateAnimation.setFillEnabled(true);
                        translateAnimation.setFillBefore(true);
                        translateAnimation.setFillAfter(true);
                        translateAnimation.setInterpolator(decelerateSlowInterpolator);
                        v.clearAnimation();
                        v.startAnimation(translateAnimation);

                    } else {
                        ((GridsConfigTabsActivity) getActivity()).viewOverTrash();
                    }
                break;
                // Leaving a cell reverses the move: the ABSOLUTE animation runs from (deltaX,
                // deltaY) back to (0, 0), using the offsets saved on entry. The cell's tag is
                // recorded once, so ACTION_DRAG_ENDED can reset this cell.
                case DragEvent.ACTION_DRAG_EXITED:
                    if (v instanceof CellView) {
                        shouldDelete = true;
                        Log.d("setfa", "ACTION DRAG EXITED, delete to true");
                        Log.d("setfa", "EXIT before: dragLeft:" + draggedView.getLeft() + " draTop" + draggedView.getTop() + ", vLeft" + v.getLeft() +
                                " vTop:" + v.getTop());
                        Log.d("setfa", "EXIT: deltaX:" + deltaX + " deY:" + deltaY);
                        v.setVisibility(View.INVISIBLE);

                        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, deltaX, Animation.ABSOLUTE, 0,
                                Animation.ABSOLUTE, deltaY,
                                Animation.ABSOLUTE, 0);
                        translateAnimation.setDuration(200);
                        translateAnimation.setFillEnabled(true);
                        translateAnimation.setFillBefore(true);
                        translateAnimation.setInterpolator(decelerateSlowInterpolator);
                        translateAnimation.setFillAfter(true);
                        v.clearAnimation();
                        v.startAnimation(translateAnimation);
                        if (!animatedViews.contains((Integer) v.getTag())) {
                            animatedViews.add((Integer) v.getTag());
                        }
                        Log.d("setfa", "ACTION EXITED");
                    } else {
                        ((GridsConfigTabsActivity) getActivity()).viewLeftTrash();
                    }
                break;
                // ACTION_DRAG_ENDED reaches every cell that took part in the drag. Restoring the
                // dragged cell and resetting the slid cells are both posted, so they run after the
                // current event dispatch; hideTrash can therefore run several times, once per
                // posted runnable.
                case DragEvent.ACTION_DRAG_ENDED:
                if (v instanceof CellView) {
                    if (draggedView != null) {
                        draggedView.post(new Runnable() {
                            @Override
                            public void run() {

                                draggedView.setVisibility(View.VISIBLE);
                                ((GridsConfigTabsActivity) getActivity()).hideTrash();
                                Log.d("setfa", "ACTION DRAG ENDED in post 1");
                            }
                        });

                    }
                    if (animatedViews.contains((Integer) v.getTag())) {
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("setfa", "FIXING:" + ((CellView)v).getAppName());
                                v.setVisibility(View.VISIBLE);
                                v.clearAnimation();
                                ((GridsConfigTabsActivity) getActivity()).hideTrash();
                                Log.d("setfa", "ACTION DRAG ENDED in post 2");
                            }
                        });
                    }
                }
                break;

                // Dropping on a cell makes the two cells trade places, while dropping on the trash
                // empties the dragged cell. shouldDelete is reset first in both cases.
                case DragEvent.ACTION_DROP:
                shouldDelete = false;
                if (v instanceof CellView) {
                    Log.d("setfa", "ACTION DRAG DROP, delete to false");
                    v.clearAnimation();
                    draggedView.clearAnimation();
                    // A cell dropped on itself only gets its visibility and alpha back; nothing is
                    // written to the database.
                    if (v == draggedView) {
                        v.setVisibility(View.VISIBLE);
                        draggedView.setVisibility(View.VISIBLE);
                        draggedView.setAlpha(1);
                        break;
                    } else {

                        // Tags are swapped first, so each tag names the slot its view is about to
                        // move to; the layout params are swapped along with them.
                        int aux = (Integer) v.getTag();
                        v.setTag(draggedView.getTag());
                        draggedView.setTag(aux);
                        Log.d("setfa", "swap: vTag:" + v.getTag() + " draVTag:" + draggedView.getTag());
                        Log.d("setfa", "swap: v:" + ((CellView) v).getAppName() + " draVName:" + ((CellView) draggedView).getAppName());
                        GridLayout.LayoutParams params = (GridLayout.LayoutParams) v.getLayoutParams();
                        GridLayout.LayoutParams draggedParams = (GridLayout.LayoutParams) draggedView.getLayoutParams();

                        // Both views are removed and then re-added in increasing index order, so
                        // inserting the lower index first leaves the higher index pointing where
                        // intended. With 12 cells and tags 2 and 7, 10 children remain: adding at
                        // 2 and then at 7 works, but adding at 7 first and then at 2 would push
                        // the first view to index 8.
                        gridLayout.removeView(v);
                        gridLayout.removeView(draggedView);
                        if (((Integer) v.getTag() < (Integer) draggedView.getTag())) {

                            gridLayout.addView(v, (Integer) v.getTag(), draggedParams);
                            gridLayout.addView(draggedView, (Integer) draggedView.getTag(), params);
                        } else {
                            gridLayout.addView(draggedView, (Integer) draggedView.getTag(), params);
                            gridLayout.addView(v, (Integer) v.getTag(), draggedParams);
                        }
                        v.setVisibility(View.VISIBLE);
                        draggedView.setVisibility(View.VISIBLE);
                        draggedView.setAlpha(1);

                        // remove is called with an Object, so it deletes the tag by value, not by
                        // list index. Both views now sit in place, and the database then swaps the
                        // same two positions, turning each new tag into a row and column with the
                        // column count.
                        if (animatedViews.contains((Integer) draggedView.getTag())) {
                            animatedViews.remove(draggedView.getTag());
                        }
                        if (animatedViews.contains((Integer) v.getTag())) {
                            animatedViews.remove(v.getTag());
                        }

                        (new GridsDBAccess(mContext)).swapCells(gridId, (int) v.getTag() / numberOfColumns, (int) v.getTag() % numberOfColumns,
                                (int) draggedView.getTag() / numberOfColumns, (int) draggedView.getTag() % numberOfColumns, false);
                        Log.d("setfa", "ACTION DROP");
                        break;
                    }
                } else {
                    //dropped outside the grid cells (on the trash): clear the cell in view and DB
                    Log.d("setfa", "about to delete:" + draggedView.getTag());
                    // Trash branch: the dragged cell's tag gives its position; with 3 columns, tag
                    // 7 becomes column 1, row 2, and addEmptyCell stores type 0 there and rebuilds
                    // the view.
                    int position = (Integer) draggedView.getTag();
                    addEmptyCell(position % numberOfColumns, position / numberOfColumns, gridId);

                    break;
                }
            }
            return true;
        }
    }

    /**
     * Maps an internal permission code to the runtime permissions and the dialog strings; the last
     * argument becomes the request code that onRequestPermissionsResult sees. Usage and autorotate
     * go to the settings-screen dialog instead.
     */
    @TargetApi(21)
    private void askForPermission(int permission) {
        switch (permission) {

            case USAGE_PERMISSION:
                askForSettingsPermission(USAGE_PERMISSION);
                break;
            case READ_CALL_CONTACTS_PERMISSION:
                askForPermission(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.READ_CONTACTS}, R.string.permissions_call_logs_title,
                        R.string.permissions_call_contacts_message, 0);
                break;
            case READ_CALL_LOG_PERMISSION:
                askForPermission(new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG},
                        R.string.permissions_call_logs_title,
                        R.string.permissions_call_logs_message, 0);
                break;
            case READ_CONTACTS_PERMISSION:
                askForPermission(new String[]{Manifest.permission.READ_CONTACTS}, R.string.permissions_call_logs_title,
                        R.string.permissions_contacts_message, 0);
                break;
            case RW_WIFI_PERMISSION:
                askForPermission(new String[]{Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE},
                        R.string.permissions_wifi_title,
                        R.string.permissions_wifi_message, 1);
                break;
            case READ_WIFI_PERMISSION:
                askForPermission(new String[]{Manifest.permission.ACCESS_WIFI_STATE}, R.string.permissions_wifi_title,
                        R.string.permissions_wifi_message, 2);
                break;
            case WRITE_WIFI_PERMISSION:
                askForPermission(new String[]{Manifest.permission.CHANGE_WIFI_STATE}, R.string.permissions_wifi_title,
                        R.string.permissions_wifi_message, 3);
                break;
            case FLASHLIGHT_PERMISSION:
                askForPermission(new String[]{Manifest.permission.CAMERA}, R.string.permissions_flashlight_title,
                        R.string.permissions_flashlight_message, 4);
                break;
            case BLUETOOTH_PERMISSION:
                askForPermission(new String[]{Manifest.permission.BLUETOOTH_ADMIN}, R.string.permissions_bluetooth_title,
                        R.string.permissions_bluetooth_message, 6);
                break;
            case AUTOROTATE_PERMISSION:
                askForSettingsPermission(AUTOROTATE_PERMISSION);
                break;
        }
    }


    /**
     * Shows a rationale dialog first only when the system says one is due for the first permission
     * in the array; otherwise it requests right away. The request is made from the dismiss
     * listener, so it fires however the dialog closes, and autoDismiss(false) keeps the dialog up
     * until the positive button dismisses it after 150 ms. Fragment.requestPermissions sends the
     * result to this fragment's onRequestPermissionsResult.
     */
    private void askForPermission(final String[] permission, int title, int message, final int permissionCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(), permission[0])) {
            Log.d("diafa", "before crete");
            new MaterialDialog.Builder(mContext)
                    .title(title)
                    .autoDismiss(false)
                    .content(getResources().getString(message))
                    .positiveText(R.string.positive_button_generic)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction dialogAction) {
                            Log.d("diafa", "on click dialog ");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            }, 150);
                        }
                    })
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Log.d("diafa", "on dismiss dialog ");
                            requestPermissions(permission, permissionCode);
                        }
                    })
                    .show();

        } else {
            Log.d("perm", "Request permissions, perm:" + permission[0] + " permCode:" + permissionCode);
            requestPermissions(permission, permissionCode);
        }
    }

    /**
     * Explains a special access that a runtime request cannot grant and offers to open its
     * settings screen. The dialog cannot be cancelled, so one of its two buttons has to close it.
     */
    @TargetApi(23)
    private void askForSettingsPermission(final int which) {
        View eulaLayout = View.inflate(mContext, R.layout.do_not_show_dialog, null);
        final CheckBox dontShowAgain = (CheckBox) eulaLayout.findViewById(R.id.do_not_show_checkbox);
        TextView content = (TextView) eulaLayout.findViewById(R.id.content_tv);
        int message;
        int title;
        int positive;
        int negative;
        // Usage gets its own message and title, and any other value uses the autorotate texts;
        // both share the same button labels.
        if (which == USAGE_PERMISSION) {
            message = R.string.permission_apps_usage_features;
            title = R.string.permissions_usage_title;
            positive = R.string.permissions_usage_positive_button;
            negative = R.string.permissions_usage_negative_button;
        } else {
            message = R.string.permissions_autorotate_message2;
            title = R.string.permissions_autorotate_title;
            positive = R.string.permissions_usage_positive_button;
            negative = R.string.permissions_usage_negative_button;
        }
        content.setText(message);
        new MaterialDialog.Builder(mContext)
                .title(title)
                .customView(eulaLayout, false)
                .negativeText(negative)
                .positiveText(positive)
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Positive turns the prompt off only when the checkbox is ticked. It then
                        // opens the matching settings screen through SettingsUtils, handing over
                        // an intent back to GridsConfigTabsActivity for this grid with the
                        // CLEAR_TOP flag.
                        if (dontShowAgain.isChecked()) {
                            if (which == USAGE_PERMISSION) {
                                Prefs.setShowUsageDialog(mContext, false);
                            } else {
                                Prefs.setShowAutorotate(mContext, false);
                            }
                        }
                        Log.d("perm", "intent correcte");
                        if (which == USAGE_PERMISSION) {
                            Intent intent = new Intent(mContext, GridsConfigTabsActivity.class);
                            intent.putExtra("id", gridId);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            SettingsUtils.takeToAppsUsageSettings(mContext, intent);
                        } else {
                            Intent intent = new Intent(mContext, GridsConfigTabsActivity.class);
                            intent.putExtra("id", gridId);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            SettingsUtils.takeToModify(mContext, intent);
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // Negative turns the prompt off whether or not the checkbox is ticked.
                        if (which == USAGE_PERMISSION) {
                            Prefs.setShowUsageDialog(mContext, false);
                        } else {
                            Prefs.setShowAutorotate(mContext, false);
                        }
                    }
                }).build().show();
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean usageStatsEnabled() {
        boolean granted = false;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            granted = (mode == AppOpsManager.MODE_ALLOWED);

        } catch (PackageManager.NameNotFoundException e) {
            //Do nothing
        }
        return granted;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Log.d("perm", "Read call log denied");
                }
                break;
            default:
                Log.d("perm", "request result: perm:" + permissions + " results:" + grantResults);
        }
    }

    /**
     * Maps toggle types 26 to 32 to their icons; any other value gets the launcher icon.
     */
    private Drawable getToggleDrawable(int which) {
        Drawable drawable;
        switch (which) {
            case 26:
                drawable = mContext.getResources().getDrawable(R.drawable.ic_network_wifi_48dp);
                break;
            case 29:
                drawable = mContext.getResources().getDrawable(R.drawable.ic_bluetooth_48dp);
                break;
            case 28:
                drawable = mContext.getResources().getDrawable(R.drawable.ic_screen_rotation_48dp);
                break;
            case 27:
                drawable = mContext.getResources().getDrawable(R.drawable.ic_flashlight_48dp);
                break;
            case 30:
                drawable = mContext.getResources().getDrawable(R.drawable.ic_airplanemode_on_48dp);
                break;
            case 31:
                drawable = mContext.getResources().getDrawable(R.drawable.ic_wifi_tethering_48dp);
                break;
            case 32:
                drawable = mContext.getResources().getDrawable(R.drawable.ic_network_cell_48dp);
                break;
            default:
                drawable = mContext.getResources().getDrawable(R.drawable.ic_launcher);
                break;
        }
        return drawable;
    }
}
