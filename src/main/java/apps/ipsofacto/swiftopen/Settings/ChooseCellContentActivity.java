/*
 * Lets the user choose what one grid cell, or one border detector action, should hold. It shows a
 * sectioned grid of options and acts on the tag of the option tapped. onCreate copies the target
 * cell (table, row, column) and any folder extras from the launching intent into fields that every
 * later handler reuses. The inner adapter builds parallel lists of titles, tags and icons, with
 * header rows between sections, and its cell holders report taps to the ClickInterface made by
 * getClickListener. Each tag either writes a CellData through GridsDBAccess and returns to the
 * caller screen, opens a setup activity or dialog, or starts the system shortcut flow whose
 * results arrive in onActivityResult.
 */
package apps.ipsofacto.swiftopen.Settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * Implements the material-dialogs chooser callbacks, so FolderChooserDialog and FileChooserDialog,
 * when built with this activity, deliver their picks to onFolderSelection and onFileSelection.
 */
public class ChooseCellContentActivity extends AppCompatActivity implements FolderChooserDialog.FolderCallback,
        FileChooserDialog.FileCallback {
    private static final int AUTOROTATE_PERMISSION = 8;
    private static final int BLUETOOTH_PERMISSION = 9;
    private static final int FLASHLIGHT_PERMISSION = 7;
    /**
     * Permission request codes. onRequestPermissionsResult acts only on READ_CONTACTS_PERMISSION,
     * which is the one the contacts option requests. Values may repeat the activity request codes
     * below, because permission results and activity results come back through separate callbacks.
     */
    private static final int READ_CALL_CONTACTS_PERMISSION = 1, READ_CALL_LOG_PERMISSION = 2, READ_CONTACTS_PERMISSION =
            3, RW_WIFI_PERMISSION = 4, READ_WIFI_PERMISSION = 5, WRITE_WIFI_PERMISSION = 6;
    /**
     * startActivityForResult codes for the shortcut flow: the activity picker, the chosen shortcut
     * creator, and the launcher-activity picker that processShortcut opens when a label comes
     * back.
     */
    private static final int REQUEST_PICK_SHORTCUT = 1, REQUEST_CREATE_SHORTCUT = 2, REQUEST_ALL_APPLICATION = 3;
    private static final int USAGE_PERMISSION = 0;
    protected static final int SWIFTACTIONS = 1, MAIN_LIST = 0, TOGGLES = 2;
    /**
     * Tags given to the file and folder chooser dialogs.
     */
    static final String CHOOSE_FILE = "choose_file", CHOOSE_FOLDER = "choose_folder";
    /**
     * Minimum width in dp of one option cell; onCreate uses it to work out how many grid columns
     * fit.
     */
    static final int minDPWidthCell = 80;
    Context mContext;
    /**
     * Set from the forBorderDetector extra. It picks the first section's arrays, filters some
     * entries in initLists, and decides which screen each finished choice returns to.
     */
    boolean isForBorderDetector = false;
    /**
     * Orientation flag read from the extras and passed on to every screen this activity opens.
     */
    boolean isPortrait;
    /**
     * Target cell coordinates and link table, copied from the launching intent. Every stored cell
     * and every forwarded bundle uses them. In border detector mode, row also serves as the id
     * handed back to BorderDetectorActionsActivity.
     */
    int row, column, table, tableToLink;
    /**
     * Folder time extra. A value of -1 means allGrids and icon are neither read in onCreate nor
     * forwarded to FolderSetupActivity. Bundle.getInt returns 0 when the key is absent, and 0
     * counts as a given time here.
     */
    int folderTime;
    /**
     * Folder icon bytes, passed on to FolderSetupActivity together with the folder time.
     */
    byte[] icon;
    RecyclerView list;
    ChooseContentGridAdapter gridAdapter;

    DisplayMetrics dm;
    boolean allGrids;
    Toolbar toolbar;
    MaterialMenuDrawable materialMenu;
    int shouldAskPermission = -1;
    RecyclerView.LayoutManager gridLayoutManager;
    /**
     * Column count, computed once in onCreate. The span lookup returns it for header rows, so each
     * header fills a whole row.
     */
    int numColumns;

    /**
     * Receives the tag string of a tapped option from the adapter's cell holders. Tags come from
     * the *_tags resource arrays and are matched in getClickListener.
     */
    public interface ClickInterface {
        void onItemClick(String clickedTag);

        void onItemLongClick(String clickedTag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Reports this activity's onCreate to Firebase Performance's AppStartTrace; onStart and
        // onResume report their own steps the same way.
        AppStartTrace.setLauncherActivityOnCreateTime("apps.ipsofacto.swiftopen.Settings.ChooseCellContentActivity");

        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        ThemeUtils.onActivityCreateSetTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.choose_cell_content_layout);

        mContext = this;

        dm = getResources().getDisplayMetrics();

        // The extras say which cell is being edited. With the getBoolean defaults, a missing
        // forBorderDetector means grid mode and a missing orientation counts as portrait.
        Bundle bundle = getIntent().getExtras();
        table = bundle.getInt("table");
        row = bundle.getInt("row");
        column = bundle.getInt("column");
        tableToLink = bundle.getInt("tableToLink");
        Log.d("aac", "choose... taToLink:" + tableToLink);
        isForBorderDetector = bundle.getBoolean("forBorderDetector", false);
        isPortrait = bundle.getBoolean("orientation", true);
        folderTime = bundle.getInt("folderTime");

        // allGrids and icon are read only when a folder time was passed; otherwise they keep their
        // field defaults, false and null.
        if (folderTime != -1) {
            allGrids = bundle.getBoolean("allGrids");
            icon = bundle.getByteArray("icon");
        }

        // Add Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_cell_content);
        setSupportActionBar(toolbar);

        Log.d("chofa", "toolbar null?" + (toolbar == null));

        // The home button is handled in onOptionsItemSelected, which returns to the screen that
        // matches the current mode.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (!isForBorderDetector)
            getSupportActionBar().setTitle(getString(R.string.cell_items_title));
        else
            getSupportActionBar().setTitle(getString(R.string.detector_settings_actions_title));
        ThemeUtils.updateActivityTitleForLocale(this);

        // A white, thin-stroke drawable fixed in its arrow state, used as the toolbar navigation
        // icon.
        materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        toolbar.setNavigationIcon(materialMenu);
        materialMenu.setNeverDrawTouch(true);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);

        // Number of columns that fit after 24 dp of padding on each side, at minDPWidthCell dp per
        // column, truncated. Example: 1080 px wide at density 3 gives (1080 - 144) / 240 = 3.9, so
        // 3 columns.
        numColumns = (int) ((dm.widthPixels - 2 * dm.density * 24) / (dm.density * minDPWidthCell));
        list = (RecyclerView) findViewById(R.id.list_recyclerview);
        // Fixed size lets RecyclerView skip measuring itself again on adapter changes; the option
        // list does not change after the adapter is built.
        list.setHasFixedSize(true);
        // The adapter builds its lists in its constructor, so isForBorderDetector must already be
        // read from the extras at this point.
        gridAdapter = new ChooseContentGridAdapter(getClickListener(), isForBorderDetector);
        gridLayoutManager = new GridLayoutManager(mContext, numColumns, LinearLayoutManager.VERTICAL, false);
        ((GridLayoutManager) gridLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (gridAdapter.getItemViewType(position) == ChooseContentGridAdapter.HEADER) ? numColumns : 1;
            }
        });
        list.setLayoutManager(gridLayoutManager);
        list.setAdapter(gridAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Back navigation. Border detector mode reopens BorderDetectorActionsActivity for detector
        // row, with CLEAR_TOP. Grid mode opens GridsConfigTabsActivity for table, with the
        // orientation and without CLEAR_TOP. The event is still passed to super afterwards.
        if (item.getItemId() == android.R.id.home) { //back
            if (isForBorderDetector) {
                Intent intent = new Intent(this, BorderDetectorActionsActivity.class);
                intent.putExtra("orientation", isPortrait);
                intent.putExtra("id", row);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, GridsConfigTabsActivity.class);
                intent.putExtra("id", table);
                intent.putExtra("orientation", isPortrait);
                startActivity(intent);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private int getConvertedPosition(int position) {
        if (!isForBorderDetector)
            switch (position) {
                case 0:
                    position = 1;
                    break;
                case 1:
                    position = 2;
                    break;
                case 2:
                    position = 3;
                    break;
                case 3:
                    position = 0;
                    break;
            }
        return position;
    }

    /**
     * Titles of the first option section for the current mode. initLists reads the same arrays
     * directly.
     */
    public String[] getCurrentListTitles() {
        return isForBorderDetector ? getResources().getStringArray(R.array.cell_items_add_borderdetector) : getResources().getStringArray(R.array.cell_items_add_lollipop);
    }

    /**
     * The caller owns the returned TypedArray and should recycle it once done, as initLists does
     * with its own.
     */
    public TypedArray getCurrentListIconIDs() {
        return isForBorderDetector ? getResources().obtainTypedArray(R.array.cell_items_add_borderdetector_drawables) : getResources().obtainTypedArray(R.array.cell_items_add_lollipop_drawables);
    }

    /**
     * Tags parallel to getCurrentListTitles, index for index.
     */
    public String[] getCurrentListTags() {
        return isForBorderDetector ? getResources().getStringArray(R.array.cell_items_add_borderdetector_tags)
                : getResources().getStringArray(R.array.cell_items_add_lollipop_tags);
    }

    /**
     * @return <code>ClickInterface</code> for handling clicks on the called 'choose app type' list
     */
    public ClickInterface getClickListener() {
        // Returns a new anonymous listener on each call. It reads the activity fields at click
        // time, so it sees the cell that onCreate set up.
        return new ClickInterface() {
            @Override
            public void onItemClick(String clickedTag) {
                Log.d("grfa", "clicked tag:" + clickedTag);
                // Tags with no case here, including the header tag, are ignored. Direct actions
                // pass a fixed type value to addSimpleAction, which stores the cell and leaves
                // this screen. The other tags open an activity, picker or dialog that finishes the
                // choice.
                switch (clickedTag) {
                    // The braces scope this case's intent and bundle. The folder time extras are
                    // forwarded only in grid mode, and only when a folder time was given.
                    case "folder": {
                        Intent intent = new Intent(mContext, FolderSetupActivity.class);
                        Bundle bundle = new Bundle();
                        Log.d("aac", "chooose row:" + row);
                        bundle.putBoolean("orientation", isPortrait);
                        bundle.putInt("row", row);
                        bundle.putInt("column", column);
                        bundle.putInt("table", table);
                        bundle.putInt("tableToLink", tableToLink);
                        bundle.putBoolean("forBorderDetector", isForBorderDetector);
                        if (!isForBorderDetector && folderTime != -1) {
                            bundle.putInt("time", folderTime);
                            bundle.putBoolean("allGrids", allGrids);
                            bundle.putByteArray("icon", icon);
                        }
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    }
                    // The intent and bundle declared here are shared with the later cases, because
                    // all cases of a switch form one scope. The contacts and empty cases assign
                    // them without declaring them again.
                    case "apps":
                        Intent intent = new Intent(mContext, ListOfApps.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("orientation", isPortrait);
                        bundle.putInt("row", row);
                        bundle.putInt("column", column);
                        bundle.putInt("table", table);
                        bundle.putBoolean("forBorderDetector", isForBorderDetector);
                        bundle.putInt("tableToLink", tableToLink);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    // Starts the system shortcut flow, whose results come back through
                    // onActivityResult.
                    case "shortcuts":
                        createShortcut();
                        break;
                    case "contacts":
                        // Opens the contacts list at once when READ_CONTACTS is already held.
                        // Otherwise it asks for the permission, and onRequestPermissionsResult
                        // opens the same list with the same extras once it is granted.
                        if (ContextCompat.checkSelfPermission(mContext,
                                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                            intent = new Intent(mContext, ListOfContacts.class);
                            bundle = new Bundle();
                            bundle.putBoolean("orientation", isPortrait);
                            bundle.putInt("row", row);
                            bundle.putInt("column", column);
                            bundle.putInt("table", table);
                            bundle.putBoolean("forBorderDetector", isForBorderDetector);
                            bundle.putInt("tableToLink", tableToLink);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else {
                            ActivityCompat.requestPermissions((Activity) mContext,
                                    new String[]{Manifest.permission.READ_CONTACTS},
                                    READ_CONTACTS_PERMISSION); //ask for the permission here and address it in onRequestPermissionResult
                        }
                        break;
                    // addEmptyCell only stores the cell, so this case does the return navigation
                    // itself.
                    case "empty":
                        addEmptyCell(column, row, table);
                        if (isForBorderDetector) {
                            intent = new Intent(ChooseCellContentActivity.this, BorderDetectorActionsActivity.class);
                            intent.putExtra("id", row);
                            intent.putExtra("orientation", isPortrait);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        } else {
                            intent = new Intent(ChooseCellContentActivity.this, GridsConfigTabsActivity.class);
                            intent.putExtra("id", table);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }

                        break;
                    case "app_drawer":
                        addSimpleAction(7);
                        break;
                    case "home":
                        addSimpleAction(12);
                        break;
                    case "back":
                        addSimpleAction(40);
                        break;
                    case "recents":
                        addSimpleAction(41);
                        break;
                    case "lock_screen":
                        addSimpleAction(43);
                        break;
                    case "split_window":
                        addSimpleAction(42);
                        break;
                    case "toggle_notifications":
                        addSimpleAction(44);
                        break;
                    case "quick_settings":
                        addSimpleAction(46);
                        break;
                    case "power_dialog":
                        addSimpleAction(45);
                        break;
                    case "alt_tab":
                        addSimpleAction(10);
                        break;
                    case "direct_call":
                        addSimpleAction(15);
                        break;
                    case "recent_app":
                        addSimpleAction(13);
                        break;
                    case "recent_call":
                        addSimpleAction(14);
                        break;
                    // Hands the cell coordinates to WebsiteDialog instead of storing anything
                    // here.
                    case "website":
                        websiteDialog();
                        break;
                    // The file and system_folder options open chooser dialogs whose picks come
                    // back through the FileCallback and FolderCallback methods.
                    case "file":
                        onAddFile();
                        break;
                    case "system_folder":
                        onAddSystemFolder();
                        break;
                    case "dual_apps":
                        addSimpleAction(19);
                        break;
                    case "instant_photo":
                        addSimpleAction(20);
                        break;
                    case "wifi":
                        addSimpleAction(26);
                        break;
                    case "torch":
                        addSimpleAction(27);
                        break;
                    case "autorotate":
                        addSimpleAction(28);
                        break;
                    case "bluetooth":
                        addSimpleAction(29);
                        break;
                    case "airplane":
                        addSimpleAction(30);
                        break;
                    case "hotspot":
                        addSimpleAction(31);
                        break;
                    case "data":
                        addSimpleAction(32);
                        break;
                    // Opens a two-item dialog instead of storing directly. brightness_fullscreen
                    // below stores the same type as the dialog's second item.
                    case "brightness_slider":
                        brightnessDialog();
                        break;
                    case "brightness_fullscreen":
                        addSimpleAction(34);
                        break;
                    case "brightness_auto":
                        addSimpleAction(39);
                        break;
                    case "volume_general":
                        addSimpleAction(35);
                        break;
                    case "volume_multimedia":
                        addSimpleAction(36);
                        break;
                    case "volume_alarms":
                        addSimpleAction(37);
                        break;
                    // Opens folder setup for a back entry, with the link table forced to -1.
                    case "folder_back":
                        onAddBackFolder();
                        break;
                    case "swiftopen_off":
                        addSimpleAction(21);
                        break;
                    case "pause_detectors":
                        addSimpleAction(22);
                        break;
                    case "invisible_detectors":
                        addSimpleAction(23);
                        break;
                    case "toggle_theme":
                        addSimpleAction(24);
                        break;
                    case "toggle_resize":
                        addSimpleAction(25);
                        break;
                }
            }

            // Long clicks are delivered here but have no effect.
            @Override
            public void onItemLongClick(String clickedTag) {

            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the contacts request is acted on. A denial, or an empty grantResults, which Android
        // passes when the request is interrupted, leaves the user on this screen.
        switch (requestCode) {
            case READ_CONTACTS_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(mContext, ListOfContacts.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("orientation", isPortrait);
                    bundle.putInt("row", row);
                    bundle.putInt("column", column);
                    bundle.putInt("table", table);
                    bundle.putBoolean("forBorderDetector", isForBorderDetector);
                    bundle.putInt("tableToLink", tableToLink);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker does nothing. Any other result code, not just RESULT_OK, goes on to
        // the switch.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                // The picker returns the intent of the chosen shortcut-creating activity, and
                // processShortcut then starts it.
                case REQUEST_PICK_SHORTCUT:
                    Log.d("prova", "PICK_SHORTCUT, intent: " + data);
                    Log.d("prova", "data TITLE:" + data.getStringExtra(Intent.EXTRA_TITLE));
                    processShortcut(data);
                    break;
                case REQUEST_CREATE_SHORTCUT:
                    Log.d("prova", "CREATE_SHORTCUT, intent: " + data);
                    // Returns to the calling screen after completeAddShortcut whether or not a
                    // cell was stored; on failure the user only sees its toast.
                    completeAddShortcut(data);
                    if (isForBorderDetector) {
                        Intent intent = new Intent(this, BorderDetectorActionsActivity.class);
                        intent.putExtra("id", row);
                        intent.putExtra("orientation", isPortrait);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, GridsConfigTabsActivity.class);
                        intent.putExtra("id", table);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * First step of the shortcut flow. The system activity picker lists the activities that answer
     * ACTION_CREATE_SHORTCUT and returns the chosen one's intent under REQUEST_PICK_SHORTCUT.
     */
    private void createShortcut() {
        Bundle shortcutFilter = new Bundle();
        ArrayList<String> shortcutNames = new ArrayList<>();
        shortcutNames.add("");
        shortcutFilter.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);
        ArrayList<Intent.ShortcutIconResource> shrortcutIconRes = new ArrayList<>();
        shrortcutIconRes.add(Intent.ShortcutIconResource.fromContext(mContext, R.drawable.ic_launcher));
        Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);

        // Wrapped as EXTRA_INTENT, this intent is the query the picker resolves to build its list.
        Intent createActionIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        pickIntent.putExtra(Intent.EXTRA_INTENT, createActionIntent);
        pickIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.cell_item_choose_shortcut));
        pickIntent.putExtras(shortcutFilter);
        Log.d("prova", "pickIntent SC NAME:" + pickIntent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Log.d("prova", "pickIntent TITLE:" + pickIntent.getStringExtra(Intent.EXTRA_TITLE));
        startActivityForResult(pickIntent, REQUEST_PICK_SHORTCUT);
    }

    /**
     * Second step. If the picked intent already carries a shortcut name, another picker over
     * launcher activities starts for REQUEST_ALL_APPLICATION. Otherwise the picked shortcut
     * creator itself starts for REQUEST_CREATE_SHORTCUT, and its reply reaches
     * completeAddShortcut.
     */
    private void processShortcut(Intent intent) {
        String label = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        Log.d("prova", "pickIntent TITLE:" + intent.getStringExtra(Intent.EXTRA_TITLE));
        Log.d("prova", "processShortcut, label: " + label);
        if (label != null) {
            Log.d("prova", "processShortcut, b4 new intents");
            // These action and category strings are the values of Intent.ACTION_PICK_ACTIVITY,
            // ACTION_MAIN and CATEGORY_LAUNCHER written out.
            Intent pickIntent = new Intent("android.intent.action.PICK_ACTIVITY");
            Intent mainIntent = new Intent();
            mainIntent.setAction("android.intent.action.MAIN");
            mainIntent.addCategory("android.intent.category.LAUNCHER");
            Log.d("prova", "processShortcut, after new intents. pickIntent: " + pickIntent
                    + "\nmainintent" + mainIntent);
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
     * Last step: turns the creator's reply into a stored cell. It needs a name, an icon and a
     * launch intent; if any of them is missing, a toast is shown and nothing is stored.
     */
    private void completeAddShortcut(Intent data) {
        String label = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        if (label == null)
            Toast.makeText(mContext, getResources().getString(R.string.shortcut_not_added), Toast.LENGTH_SHORT).show();
        else {
            // Get icon
            Parcelable bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
            // The icon comes from EXTRA_SHORTCUT_ICON when that is a Bitmap. Otherwise it comes
            // from EXTRA_SHORTCUT_ICON_RESOURCE, loaded from the creating app's resources.
            // instanceof is already false for null, so the null checks add no extra case.
            if (bitmap == null || !(bitmap instanceof Bitmap)) {
                Parcelable iconParcel = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                if (iconParcel == null || !(iconParcel instanceof Intent.ShortcutIconResource)) {
                    Toast.makeText(mContext, getResources().getString(R.string.shortcut_not_added), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                Intent.ShortcutIconResource iconRes = (Intent.ShortcutIconResource) iconParcel;
                // Load icon from resources
                try {
                    Resources resources = mContext.getPackageManager().getResourcesForApplication(iconRes.packageName);
                    // With null type and package, getIdentifier expects a fully qualified name of
                    // the form package:type/name, which is the form a ShortcutIconResource
                    // resource name takes.
                    int iconId = resources.getIdentifier(iconRes.resourceName, null, null);
                    Drawable shortcutIcon = resources.getDrawable(iconId);
                    // A drawable that is not a BitmapDrawable is drawn into an ARGB_8888 bitmap at
                    // its intrinsic size, so every successful path ends with a Bitmap to compress.
                    if (shortcutIcon instanceof BitmapDrawable)
                        bitmap = ((BitmapDrawable) shortcutIcon).getBitmap();
                    else if (shortcutIcon != null) {
                        Bitmap bm = Bitmap.createBitmap(shortcutIcon.getIntrinsicWidth(),
                                shortcutIcon.getIntrinsicHeight(),
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bm);
                        shortcutIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        shortcutIcon.draw(canvas);
                        bitmap = bm;
                    } else {
                        Toast.makeText(mContext, getResources().getString(R.string.shortcut_not_added), Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Reached when the package named by the icon resource cannot be found; the
                    // shortcut is dropped.
                    Log.e("AddShortActivity", "NanmeNotFoundException when adding shortcut");
                    Toast.makeText(mContext, getResources().getString(R.string.shortcut_not_added), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }

            // Create the intent
            Intent shortcutIntent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            // The stored intent carries FLAG_ACTIVITY_NEW_TASK, which Android requires when an
            // activity is started from a non-activity context.
            if (shortcutIntent != null) {
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                CellData cellD = new CellData();
                cellD.setColumn(column);
                cellD.setRow(row);
                cellD.setTable(table);
                // Type 2 is kept when the shortcut intent has a data URI; the branch below
                // switches to 3 when it has none. Both branches store the launch intent as an
                // intent: URI string and the icon as PNG bytes.
                cellD.setType(2);
                cellD.setName(label);
                Uri result = shortcutIntent.getData();
                if (result == null) {
                    //no data in the shortcut intent: stored with its own type
                    cellD.setType(3);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    ((Bitmap) bitmap).compress(Bitmap.CompressFormat.PNG, 100, stream);
                    // PNG is lossless and ignores the quality argument, so 100 changes nothing.
                    // The resulting bytes become the cell icon.
                    cellD.setIconByteArray(stream.toByteArray());
                    // URI_INTENT_SCHEME produces an intent: string that Intent.parseUri can turn
                    // back into an equivalent intent.
                    cellD.setLaunchIntent(shortcutIntent.toUri(Intent.URI_INTENT_SCHEME));
                    GridsDBAccess gridsDB = new GridsDBAccess(mContext);
                    gridsDB.updateCell(cellD);
                } else {
                    //specific shortcut intent
                    cellD.setLaunchIntent(shortcutIntent.toUri(Intent.URI_INTENT_SCHEME));
                    Log.d("shct", "result NOT null. Intent to Uri:" + cellD.getLaunchIntent());
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    ((Bitmap) bitmap).compress(Bitmap.CompressFormat.PNG, 100, stream);
                    cellD.setIconByteArray(stream.toByteArray());
                    GridsDBAccess gridsDB = new GridsDBAccess(mContext);
                    gridsDB.updateCell(cellD);
                }
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.shortcut_not_added), Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    @Override
    public void onFolderSelection(@NonNull FolderChooserDialog dialog, @NonNull File folder) {
        // The URI is the bare absolute path, with no file scheme, and the MIME type is
        // resource/folder; completeAddFileFolder stores it as a folder cell.
        Uri selectedUri = Uri.parse(folder.getAbsolutePath());
        String[] splittedPath = folder.getAbsolutePath().split("/");
        // The name is the last path segment: /storage/emulated/0/Download gives Download.
        String folderName = splittedPath[splittedPath.length - 1];

        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        newIntent.setDataAndType(selectedUri, "resource/folder");

        completeAddFileFolder(newIntent, folderName, true);

    }

    @Override
    public void onFileSelection(@NonNull FileChooserDialog dialog, @NonNull File file) {
        // The MIME type comes from the file's extension and is null when MimeTypeMap has no
        // mapping for it.
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
        String mimeType = myMime.getMimeTypeFromExtension(SettingsUtils.fileExt(file.getAbsolutePath()));
        Uri selectedUri = Uri.parse(file.getAbsolutePath());
        // The data is a content URI from the app's FileProvider, whose authority is the package
        // name plus .provider, so other apps can open the file. getUriForFile throws unless a
        // provider with that authority is declared and covers the chosen path.
        newIntent.setDataAndType(
                FileProvider.getUriForFile(mContext, mContext.getApplicationContext().getPackageName() + ".provider", file),
                mimeType);

        String[] splittedPath = file.getAbsolutePath().split("/");
        // Example: /sdcard/Docs/report.pdf stores the name report.pdf.
        String fileName = splittedPath[splittedPath.length - 1];
        completeAddFileFolder(newIntent, fileName, false);
    }

    /**
     * Stores a file cell (type 17) or a folder cell (type 18), with the intent as an intent: URI
     * and a non-null name. It then returns to the calling screen the same way addSimpleAction
     * does.
     */
    public void completeAddFileFolder(Intent newIntent, String name, boolean isFolder) {
        CellData cellD = new CellData();
        cellD.setColumn(column);
        cellD.setRow(row);
        cellD.setTable(table);
        cellD.setType(isFolder ? 18 : 17);
        cellD.setLaunchIntent(newIntent.toUri(Intent.URI_INTENT_SCHEME));
        Log.d("filefalla", "store intent ?" + newIntent.toString());
        cellD.setName(name == null ? "" : name);

        GridsDBAccess gridsDB = new GridsDBAccess(mContext);
        gridsDB.updateCell(cellD);
        if (isForBorderDetector) {
            Intent intent = new Intent(this, BorderDetectorActionsActivity.class);
            intent.putExtra("id", row);
            intent.putExtra("orientation", isPortrait);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
        } else {
            Intent intent = new Intent(this, GridsConfigTabsActivity.class);
            intent.putExtra("id", table);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    private void onAddSystemFolder() {
        // mkdirs on the external storage root does nothing when the folder already exists; its
        // result is ignored, and the chooser opens there either way.
        File sd = new File(Environment.getExternalStorageDirectory() + "");
        //noinspection ResultOfMethodCallIgnored
        sd.mkdirs();
        // Creating folders inside the chooser is disabled; the pick returns through
        // onFolderSelection.
        new FolderChooserDialog.Builder((ChooseCellContentActivity) mContext)
                .chooseButton(R.string.choose_folder_button)
                .initialPath(sd.getAbsolutePath())
                .tag(CHOOSE_FOLDER)
                .allowNewFolder(false, 0)
                .show();
    }

    private void onAddFile() {
        new FileChooserDialog.Builder(this)
                .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())  // changes initial path, defaults to external storage directory
                .mimeType("*/*") // Optional MIME type filter
                .tag(CHOOSE_FILE)
                .show();
    }

    private void websiteDialog() {
        // WebsiteDialog gets its own key names (isForBorderDetector, isPortrait, gridId) instead
        // of the forBorderDetector, orientation and table keys the activities use, so both sides
        // must change together.
        Bundle bundle = new Bundle();
        bundle.putBoolean("isForBorderDetector", isForBorderDetector);
        bundle.putBoolean("isPortrait", isPortrait);
        bundle.putInt("gridId", table);
        bundle.putInt("row", row);
        bundle.putInt("column", column);
        DialogFragment settingsDialog = WebsiteDialog.newInstance(bundle);
        settingsDialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Item order fixes the mapping: index 0 stores type 33 and index 1 stores type 34. The
     * negative button closes the dialog without storing anything.
     */
    private void brightnessDialog() {
        ArrayList<String> items = new ArrayList<String>();

        items.add(getResources().getString(R.string.toggle_brightness_slider));

        items.add(getResources().getString(R.string.toggle_brightness_fullscreen));

        new MaterialDialog.Builder(this)
                .title(R.string.toggle_brightness).items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        switch (which) {
                            case 0:
                                addSimpleAction(33);
                                break;
                            case 1:
                                addSimpleAction(34);
                                break;
                            default:
                                addSimpleAction(38);
                                break;
                        }

                    }
                }).negativeText(R.string.negative_button_generic).show();
    }

    /**
     * Stores the cell as just a type with an empty name, then leaves. Border detector mode reopens
     * BorderDetectorActionsActivity with row as the id plus the orientation; grid mode reopens
     * GridsConfigTabsActivity with table as the id. When that screen is already in the task,
     * CLEAR_TOP finishes this chooser along with everything above it.
     */
    private void addSimpleAction(int value) {
        CellData cellD = new CellData();
        cellD.setColumn(column);
        cellD.setRow(row);
        cellD.setName("");
        cellD.setTable(table);
        cellD.setType(value);
        GridsDBAccess gridsDB = new GridsDBAccess(mContext);
        gridsDB.updateCell(cellD);
        if (isForBorderDetector) {
            Intent intent = new Intent(this, BorderDetectorActionsActivity.class);
            intent.putExtra("id", row);
            intent.putExtra("orientation", isPortrait);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, GridsConfigTabsActivity.class);
            intent.putExtra("id", table);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Same launch as the folder option, plus a title extra, with tableToLink fixed at -1 instead
     * of the received value.
     */
    private void onAddBackFolder() {
        Intent intent = new Intent(mContext, FolderSetupActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("orientation", isPortrait);
        bundle.putString("title", getResources().getString(
                R.string.grids_settings_back_dialog_name));
        bundle.putInt("row", row);
        bundle.putInt("column", column);
        bundle.putInt("table", table);
        bundle.putInt("tableToLink", -1);
        bundle.putBoolean("forBorderDetector", isForBorderDetector);
        if (!isForBorderDetector && folderTime != -1) {
            bundle.putInt("time", folderTime);
            bundle.putBoolean("allGrids", allGrids);
            bundle.putByteArray("icon", icon);
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void addAltTabCell() {

        CellData cellD = new CellData();
        cellD.setColumn(column);
        cellD.setRow(row);
        cellD.setTable(table);
        cellD.setType(5);
        GridsDBAccess gridsDB = new GridsDBAccess(mContext);
        gridsDB.updateCell(cellD);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!usageStatsEnabled() && Prefs.isShowUsageDialog(mContext)) {
                askForPermission(USAGE_PERMISSION);
            }
        }
    }

    /**
     * Stores type 0 with no name. The one caller passes the field values and handles navigation
     * itself.
     */
    private void addEmptyCell(int column, int row, int table) {
        CellData cellD = new CellData();
        cellD.setColumn(column);
        cellD.setRow(row);
        cellD.setTable(table);
        cellD.setType(0);
        GridsDBAccess gridsDB = new GridsDBAccess(mContext);
        gridsDB.updateCell(cellD);
    }

    private void addAppDrawerCell() {

        CellData cellD = new CellData();
        cellD.setColumn(column);
        cellD.setRow(row);
        cellD.setTable(table);
        cellD.setType(7);
        cellD.setName(getString(R.string.cell_item_app_drawer));
        GridsDBAccess gridsDB = new GridsDBAccess(mContext);
        gridsDB.updateCell(cellD);
    }

    private void askForPermission(int permission) {
        shouldAskPermission = permission;
    }

    @TargetApi(21)
    private boolean usageStatsEnabled() {
        boolean granted = false;

        try {
            PackageManager packageManager = mContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow("android:get_usage_stats", applicationInfo.uid, applicationInfo.packageName);

            granted = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return granted;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("apps.ipsofacto.swiftopen.Settings.ChooseCellContentActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("apps.ipsofacto.swiftopen.Settings.ChooseCellContentActivity");
        super.onStart();
    }

    /**
     * An inner, non-static adapter, so initLists can call the activity's getResources. Titles,
     * tags and icon ids share indexes, and headerPositions marks the five indexes that are section
     * headers.
     */
    public class ChooseContentGridAdapter extends RecyclerView.Adapter<ChooseContentGridAdapter.GeneralViewHolder> {
        /**
         * View type constants; the span lookup in onCreate also compares against HEADER.
         */
        public static final int HEADER = 0;
        protected static final int CELL = 1;
        ClickInterface listener;
        ArrayList<String> listItems, listTags;
        boolean isForBD;
        ArrayList<Integer> listIcons;
        int[] headerPositions;

        public ChooseContentGridAdapter(ClickInterface listener, boolean isForBorderDetector) {
            this.listener = listener;
            isForBD = isForBorderDetector;
            initLists();
        }

        @Override
        public GeneralViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            GeneralViewHolder holder;
            View foot;
            // Only HEADER gets the header layout; any other type, in practice CELL, gets a
            // clickable cell holder wired to the listener.
            switch (viewType) {
                case HEADER:
                    foot = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.choose_content_header, parent, false);
                    holder = new ViewHolderHeader(foot);
                    break;
                default:
                    foot = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.choose_content_cell, parent, false);
                    holder = new ViewHolderCell(foot, listener);
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(GeneralViewHolder holder, final int position) {
            // Headers also receive their -1 icon here, which ViewHolderHeader.setIcon ignores.
            holder.setTitle(listItems.get(position));
            holder.setIcon(listIcons.get(position));
        }

        @Override
        public int getItemCount() {
            return listItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A linear scan of the five header indexes; any position not listed is an option cell.
            int result = CELL;//default
            for (int i = 0; i < headerPositions.length; i++)
                if (position == headerPositions[i]) {
                    result = HEADER;
                    break;
                }
            return result;
        }

        /**
         * Appends five sections in a fixed order. Each is a header (tag header, icon -1) followed
         * by entries taken index for index from a string array, a tag array and a drawable array,
         * so a section's three arrays must line up. A missing drawable index yields -1.
         */
        private void initLists() {
            listItems = new ArrayList<>();
            listTags = new ArrayList<>();
            listIcons = new ArrayList<>();
            // Sized for exactly five sections; adding a section means enlarging this array as
            // well.
            headerPositions = new int[5];
            headerPositions[0] = 0;
            listItems.add(getResources().getString(R.string.cell_item_header_main));
            listTags.add("header");
            listIcons.add(-1);//header
            // Actions
            String[] stringArray = getResources().getStringArray(isForBD ? R.array.cell_items_add_borderdetector : R.array.cell_items_add_lollipop);
            String[] stringArrayTags = getResources().getStringArray(isForBD ? R.array.cell_items_add_borderdetector_tags : R.array.cell_items_add_lollipop_tags);
            TypedArray tArray = getResources().obtainTypedArray(isForBD ? R.array.cell_items_add_borderdetector_drawables : R.array.cell_items_add_lollipop_drawables);

            for (int i = 0; i < stringArray.length; i++) {
                listItems.add(stringArray[i]);
                listTags.add(stringArrayTags[i]);
                listIcons.add(tArray.getResourceId(i, -1));
            }
            // Each TypedArray is recycled once its ids are copied, before the next one is
            // obtained.
            tArray.recycle();

            // A header's index equals the list size just before the header is added. Example: with
            // a first-section array of 6 entries the list holds 7 items, so the second header sits
            // at 7.
            headerPositions[1] = listItems.size();
            listItems.add(getResources().getString(R.string.cell_item_header_system_actions));
            listTags.add("header");
            listIcons.add(-1);//header
            stringArray = getResources().getStringArray(R.array.system_full_string);
            stringArrayTags = getResources().getStringArray(R.array.system_full_tags);
            tArray = getResources().obtainTypedArray(R.array.system_full_drawables);

            // Indexes 4, 6 and 7 of the system arrays are never shown. Indexes 5, 8 and 9 are
            // dropped below API N, JELLY_BEAN_MR1 and LOLLIPOP respectively.
            for (int i = 0; i < stringArray.length; i++) {
                switch (i) {
                    case 4:
                    case 6:
                    case 7:
                        break;
                    default:
                        // some entries need a minimum API level
                        if (i == 5 && Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                                || i == 8 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                                || i == 9 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            break;
                        listItems.add(stringArray[i]);
                        listTags.add(stringArrayTags[i]);
                        listIcons.add(tArray.getResourceId(i, -1));
                        Log.d("grfa", "added at pos:" + (listIcons.size() - 1) + " id:" + listIcons.get(listIcons.size() - 1));
                        break;
                }
            }
            tArray.recycle();

            //LAUNCH
            headerPositions[2] = listItems.size();
            listItems.add(getResources().getString(R.string.cell_item_header_launch));
            listTags.add("header");
            listIcons.add(-1);//header
            stringArray = getResources().getStringArray(R.array.launch_full_string);
            stringArrayTags = getResources().getStringArray(R.array.launch_full_tags);
            tArray = getResources().obtainTypedArray(R.array.launch_full_drawables);

            // Launch entries 1, 7 and 8 are never shown. Cases 2 and 3 break only in border
            // detector mode; otherwise they fall through to default and are added.
            for (int i = 0; i < stringArray.length; i++) {
                switch (i) {
                    case 1:
                    case 7:
                    case 8:
                        break;
                    case 2:
                    case 3:
                        if (isForBD) break;
                    default:
                        listItems.add(stringArray[i]);
                        listTags.add(stringArrayTags[i]);
                        listIcons.add(tArray.getResourceId(i, -1));
                        break;
                }
            }
            tArray.recycle();

            //TOGGLES
            headerPositions[3] = listItems.size();
            listItems.add(getResources().getString(R.string.cell_item_before_toggles));
            listTags.add("header");
            listIcons.add(-1);//header
            stringArray = getResources().getStringArray(R.array.toggles_strings);
            stringArrayTags = getResources().getStringArray(R.array.toggles_tags);
            tArray = getResources().obtainTypedArray(R.array.toggle_drawables);

            // Toggle entries 5 and 6 are left out.
            for (int i = 0; i < stringArray.length; i++) {
                switch (i) {
                    case 5:
                    case 6:
                        break;
                    default:
                        listItems.add(stringArray[i]);
                        listTags.add(stringArrayTags[i]);
                        listIcons.add(tArray.getResourceId(i, -1));
                        break;
                }
            }
            tArray.recycle();
            //SWIFTOPEN
            headerPositions[4] = listItems.size();
            listItems.add(getResources().getString(R.string.app_name));
            listTags.add("header");
            listIcons.add(-1);//header
            stringArray = getResources().getStringArray(R.array.swiftopen_full_string);
            stringArrayTags = getResources().getStringArray(R.array.swiftopen_full_tags);
            tArray = getResources().obtainTypedArray(R.array.swiftopen_full_drawables);

            // Entry 0 falls through to default in grid mode and is left out in border detector
            // mode.
            for (int i = 0; i < stringArray.length; i++) {
                switch (i) {
                    case 0:
                        if (isForBD) break;
                    default:
                        listItems.add(stringArray[i]);
                        listTags.add(stringArrayTags[i]);
                        listIcons.add(tArray.getResourceId(i, -1));
                        break;
                }
            }
            tArray.recycle();
        }

        /**
         * An option cell: clicks and long clicks look up the tag at the holder's current layout
         * position and pass it to the listener.
         */
        class ViewHolderCell extends GeneralViewHolder implements View.OnClickListener, View.OnLongClickListener {
            ClickInterface listener;
            ImageView icon;
            TextView title;

            ViewHolderCell(View itemView, ClickInterface listener) {
                super(itemView);
                this.listener = listener;
                icon = (ImageView) itemView.findViewById(R.id.icon);
                title = (TextView) itemView.findViewById(R.id.title);
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

            @Override
            void setTitle(String title) {
                this.title.setText(title);
            }

            @Override
            void setIcon(int imageResource) {
                this.icon.setImageResource(imageResource);
            }

            @Override
            public void onClick(View v) {
                // getLayoutPosition indexes the same list used for binding, so the tag matches the
                // title shown at that position.
                listener.onItemClick(listTags.get(getLayoutPosition()));

            }

            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(listTags.get(getLayoutPosition()));
                // Returning true marks the long click as consumed, so no plain click follows it.
                return true;
            }
        }

        /**
         * Header rows set no click listener, so the header tag never reaches onItemClick.
         */
        class ViewHolderHeader extends GeneralViewHolder {
            TextView title;

            ViewHolderHeader(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.title);
            }

            @Override
            void setTitle(String title) {
                this.title.setText(title);

            }

            @Override
            void setIcon(int imageResource) {

            }

        }

        /**
         * A common base, so the adapter binds every row with setTitle and setIcon whatever its
         * type.
         */
        abstract class GeneralViewHolder extends RecyclerView.ViewHolder {

            ImageView icon;
            TextView title;
            ClickInterface listener;

            GeneralViewHolder(View itemView) {
                super(itemView);
            }

            abstract void setTitle(String title);

            abstract void setIcon(int imageResource);

        }
    }
}
