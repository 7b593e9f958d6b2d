/*
 * Robolectric tests for the grids configuration: the tab screen and its menu, the content chooser,
 * the app and contact lists and the folder setup, each checked in the database, on the
 * configuration cells and in the running launcher's cells. setUp installs two apps, loads them
 * into the installed-apps table, stores grids 0 and 1 and starts the launcher service. Screens are
 * reached by taking the next recorded intent with next and building it with build, since
 * Robolectric records started activities rather than showing them. Cells are stored by table, row
 * and column and shown by index; the tests use three columns, so index 4 is row 1, column 1, and
 * index 9 is row 3, column 0.
 */
package apps.ipsofacto.swiftopen.Settings;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.astuetz.PagerSlidingTabStrip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import apps.ipsofacto.swiftopen.CustomViews.CellView;
import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Database.InstalledAppsDBAccess;
import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.Device;
import apps.ipsofacto.swiftopen.Floating.AppsGridManager;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.Services;
import apps.ipsofacto.swiftopen.SettingsActivityMain;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.FileData;
import apps.ipsofacto.swiftopen.utils.FolderData;
import apps.ipsofacto.swiftopen.utils.ImageUtils;
import apps.ipsofacto.swiftopen.utils.ListItemData;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;
import wei.mark.standout.StandOutWindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The grids configuration, reached from the main settings' "Grids" row, with the launcher
 * running: each job is checked on the configuration screen and in the launcher's grid.
 * Input: grid 0 "Main" and grid 1 "Work", the installed apps "Mail" and "Maps".
 */
@RunWith(RobolectricTestRunner.class)
public class GridsConfigTest {

    /**
     * The application of the running test, set anew in each setUp.
     */
    private Application mApp;
    /**
     * A grids accessor shared by every test for seeding cells and reading back what the screens
     * wrote.
     */
    private GridsDBAccess mDb;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mDb = new GridsDBAccess(mApp);
        Device.installHome();
        // Two launchable apps, later picked by their labels.
        Device.installApp("com.example.mail", "Mail");
        Device.installApp("com.example.maps", "Maps");
        // as the launcher activity does at the program's start
        new InstalledAppsDBAccess(mApp).addAllAppsToDB(mApp);
        SettingsUtils.initScreenDimens(mApp);
        // the user has seen the first-run hints
        Prefs.setShowDragDropDialog(mApp, false);
        Prefs.setShowAppsShortcutsShowcase(mApp, false);
        // The grid map holds ids 0 and 1, so a newly created grid is expected to take id 2.
        StoreMapOfTables.putTable(0, "Main", mApp);
        StoreMapOfTables.putTable(1, "Work", mApp);
        Prefs.setShouldBeOn(mApp, true); // the user switched the launcher on
        // Starts the launcher service; delivering at once lets every test read its grids by
        // reflection.
        StandOutWindow.sendData(mApp, FloatingLauncherAndDetector.class, -2, 3, null, null, -2);
        Services.deliver();
    }

    // Grids as tabs

    @Test
    public void tabsShowEachGridWithItsCells() {
        // A filled cell at row 0, column 1 of grid 1, which is index 1 on the second tab.
        mDb.updateCell(cell(1, 0, 1, 1, "Mail", "x"));
        GridsConfigTabsActivity tabs = openGrids();
        // The tab strip's first child holds one view per tab, so its child count is the number of
        // grids.
        ViewGroup strip = (ViewGroup) ((PagerSlidingTabStrip) tabs.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        assertEquals("Work", ((TextView) strip.getChildAt(1)).getText().toString());
        assertEquals("Mail", configCell(tabs, 1, 1).getAppName());
        assertNotNull(configCell(tabs, 1, 1).getAppIcon());
    }

    // Grid menu

    @Test
    public void gridSizeIsSavedAndSentToTheLauncher() {
        GridsConfigTabsActivity tabs = openGrids();
        shadowOf(tabs).clickMenuItem(R.id.action_grids_size);
        // Confirming the size dialog without a change just closes it.
        MaterialDialog unchanged = dialog(tabs);
        unchanged.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(unchanged.isShowing());
        shadowOf(tabs).clickMenuItem(R.id.action_grids_size);
        MaterialDialog dialog = dialog(tabs);
        // One added row takes the grid from 4 rows to 5, stored as the string "5".
        dialog.getCustomView().findViewById(R.id.ib_add_row).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("5", PreferenceManager.getDefaultSharedPreferences(mApp).getString("numberOfRows", null));
        // Confirming restarts the tabs screen, and after delivery the launcher's grid 0 has 5 rows
        // of 3, that is 15 cells.
        assertEquals(GridsConfigTabsActivity.class.getName(), next(tabs).getComponent().getClassName());
        Services.deliver();
        assertEquals(15, launcherGrids().getCells().get(0).size());
    }

    @Test
    public void newGridIsStoredAndSentToTheLauncher() {
        GridsConfigTabsActivity tabs = openGrids();
        shadowOf(tabs).clickMenuItem(R.id.action_new_grid);
        MaterialDialog dialog = dialog(tabs);
        EditText name = (EditText) dialog.getCustomView().findViewById(R.id.new_folder_name_et);
        name.setText("work"); // another grid's name, whatever the case: refused
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The refused name leaves two grids stored and the dialog still open for another try.
        assertEquals(2, StoreMapOfTables.getMapOfTables(mApp).size());
        assertTrue(dialog.isShowing());

        name.setText("Games");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The accepted name is stored under id 2, the first free one after 0 and 1.
        assertEquals("Games", StoreMapOfTables.getMapOfTables(mApp).get(2));
        Intent reload = next(tabs);
        // The reload intent carries the new grid's id, and after delivery the launcher has that
        // grid with 4 rows of 3, 12 cells.
        assertEquals(2, reload.getIntExtra("id", -1));
        Services.deliver();
        assertEquals(12, launcherGrids().getCells().get(2).size());
        GridsConfigTabsActivity reloaded = build(reload);
        assertEquals(3, ((ViewGroup) ((PagerSlidingTabStrip) reloaded.findViewById(R.id.tabs)).getChildAt(0)).getChildCount());
    }

    @Test
    public void renamedGridRenamesTheFoldersToIt() {
        // A folder in grid 0, row 0, column 0 that opens grid 1.
        mDb.updateCell(folder(0, 0, 0, 1, "Work"));
        GridsConfigTabsActivity tabs = openGrids();
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(1);
        // The menu's rename acts on the tab shown, here grid 1 after the pager moved to tab 1.
        shadowOf(tabs).clickMenuItem(R.id.action_grid_name);
        MaterialDialog dialog = dialog(tabs);
        ((EditText) dialog.getCustomView().findViewById(R.id.new_folder_name_et)).setText("Office");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Renaming updates both the grid map and the name of every folder cell pointing at the
        // grid, here the one in grid 0.
        assertEquals("Office", StoreMapOfTables.getMapOfTables(mApp).get(1));
        assertEquals("Office", mDb.getCellData(0, 0, 0).getName());
        assertEquals("Office", configCell(build(next(tabs)), 0, 0).getAppName());
        Services.deliver();
        assertEquals("Office", launcherCell(0, 0).getAppName());
    }

    @Test
    public void deleteGridRemovesItsCellsAndTheFoldersToIt() {
        // Grid 1 holds an app, and a folder in grid 0 points at grid 1.
        mDb.updateCell(cell(1, 0, 0, 1, "Mail", "x"));
        mDb.updateCell(folder(0, 0, 0, 1, "Work"));
        GridsConfigTabsActivity tabs = openGrids();
        shadowOf(tabs).clickMenuItem(R.id.action_delete); // tab 0 is the main grid: kept
        // No dialog fragment tagged "dialog" appears for the main grid.
        assertNull(tabs.getSupportFragmentManager().findFragmentByTag("dialog"));

        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(tabs).clickMenuItem(R.id.action_delete);
        dialog(tabs).getActionButton(DialogAction.POSITIVE).performClick();
        // Deleting grid 1 removes it from the map, empties its table and resets the folder that
        // pointed at it to type 0.
        assertFalse(StoreMapOfTables.getMapOfTables(mApp).containsKey(1));
        assertTrue(mDb.getAllFromTable(1).isEmpty());
        assertEquals(0, mDb.getCellData(0, 0, 0).getType());
        assertEquals(GridsConfigTabsActivity.class.getName(), next(tabs).getComponent().getClassName());
        Services.deliver();
        // After delivery the launcher's cells have no entry for grid 1.
        assertNull(launcherGrids().getCells().get(1));
    }

    @Test
    public void swapLeftRightMirrorsTheColumnsAndReloadsTheTabs() throws Exception {
        // An installed app: the launcher empties the cell of an app it cannot resolve.
        mDb.updateCell(cell(0, 1, 0, 1, "Mail", new Intent().setComponent(new ComponentName("com.example.mail",
                "com.example.mail.MainActivity")).addCategory(Intent.CATEGORY_LAUNCHER).toUri(Intent.URI_INTENT_SCHEME)));
        GridsConfigTabsActivity tabs = openGrids();
        shadowOf(tabs).clickMenuItem(R.id.swap_left_right);
        Intent restart = null;
        for (int i = 0; i < 500 && restart == null; i++) { // the swap runs on a thread of its own
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            restart = next(tabs);
        }
        assertNotNull(restart);
        // With 3 columns, column 0 mirrors to column 2, so the app at row 1 moves from index 3 to
        // index 5.
        assertEquals("Mail", mDb.getCellData(0, 1, 2).getName());
        assertEquals("Mail", configCell(build(restart), 0, 5).getAppName());
        Services.deliver();
        assertEquals("Mail", launcherCell(0, 5).getAppName());
    }

    // Edit cells

    @Test
    public void dragSwapsTwoCellsAndTheTrashEmptiesOne() throws Exception {
        mDb.updateCell(cell(0, 0, 0, 1, "Mail", "x"));
        GridsConfigTabsActivity tabs = openGrids();
        CellView mail = configCell(tabs, 0, 0);
        // A long click starts the drag, which shows the trash.
        mail.performLongClick();
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.trash_layout).getVisibility());
        // Dropping on index 4 (row 1, column 1) moves the app there and empties index 0 to type 0,
        // in the database, on screen and, after delivery, in the launcher.
        configCell(tabs, 0, 4).dispatchDragEvent(drag(DragEvent.ACTION_DROP));
        assertEquals("Mail", mDb.getCellData(0, 1, 1).getName());
        assertEquals(0, mDb.getCellData(0, 0, 0).getType());
        assertEquals("Mail", configCell(tabs, 0, 4).getAppName());
        Services.deliver();
        assertEquals("Mail", launcherCell(0, 4).getAppName());

        configCell(tabs, 0, 4).performLongClick();
        View trash = tabs.findViewById(R.id.trash_layout);
        trash.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED)); // as the system does
        trash.dispatchDragEvent(drag(DragEvent.ACTION_DROP));
        assertEquals(0, mDb.getCellData(0, 1, 1).getType());
        Services.deliver();
        // The launcher's emptied cell may carry a null or an empty name.
        assertTrue(launcherCell(0, 4).getAppName() == null || launcherCell(0, 4).getAppName().isEmpty());
    }

    // Choose a cell's content

    @Test
    public void simpleActionIsWrittenAtOnce() {
        ChooseCellContentActivity choose = chooseContent(0, 2);
        // A plain action is written as soon as it is tapped, with no dialog, as type 12 for this
        // entry.
        tapContent(choose, "home");
        assertEquals(12, mDb.getCellData(0, 0, 2).getType());
        Intent back = next(choose);
        // The way back to the tabs carries only FLAG_ACTIVITY_CLEAR_TOP.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        assertEquals(SettingsUtils.getActionName(12, mApp), configCell(build(back), 0, 2).getAppName());
        Services.deliver();
        // The launcher keeps the action code as the cell's tag.
        assertEquals(12, launcherCell(0, 2).getTag());
    }

    @Test
    public void websiteIsWrittenAndOpensItsAddressInTheLauncher() {
        ChooseCellContentActivity choose = chooseContent(0, 1);
        tapContent(choose, "website");
        MaterialDialog dialog = dialog(choose);
        EditText url = (EditText) dialog.getCustomView().findViewById(R.id.website_et);
        // An empty address is refused with an error on the address field, and the cell stays at
        // type 0.
        url.setText("");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertNotNull(((TextInputLayout) dialog.getCustomView()
                .findViewById(R.id.website_til)).getError());
        assertEquals(0, mDb.getCellData(0, 0, 1).getType());

        ((EditText) dialog.getCustomView().findViewById(R.id.label_et)).setText("Example");
        url.setText("https://example.com");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // With a label and an address the cell is written as type 16 and shown by its label.
        assertEquals(16, mDb.getCellData(0, 0, 1).getType());
        assertEquals("Example", configCell(build(next(choose)), 0, 1).getAppName());
        Services.deliver();
        // the launcher rebuilds its grids from the database
        StandOutWindow.sendData(mApp, FloatingLauncherAndDetector.class, -2, 14, null, null, -2);
        Services.deliver();
        assertEquals("Example", launcherCell(0, 1).getAppName());
        // The launcher's cell tag is an Intent whose data is the stored address.
        assertEquals("https://example.com", ((Intent) launcherCell(0, 1).getTag()).getDataString());
    }

    @Test
    public void shortcutFromCreateShortcutIsWritten() {
        ChooseCellContentActivity choose = chooseContent(0, 3);
        tapContent(choose, "shortcuts");
        // Tapping shortcuts first asks an activity picker for a result.
        Intent pick = shadowOf(choose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
        Intent provider = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName("com.example.mail", "Shortcuts");
        // Returning a create-shortcut provider makes the chooser start that provider's
        // ACTION_CREATE_SHORTCUT for a result.
        shadowOf(choose).receiveResult(pick, Activity.RESULT_OK, provider);
        Intent create = shadowOf(choose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, create.getAction());
        // The provider's result carries the name, an 8 by 8 icon and the intent the shortcut
        // launches.
        Intent result = new Intent().putExtra(Intent.EXTRA_SHORTCUT_NAME, "Inbox")
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent("com.example.mail.INBOX"));
        shadowOf(choose).receiveResult(create, Activity.RESULT_OK, result);
        // Index 3 is row 1, column 0; the stored launch intent is the text form of the shortcut's
        // intent, so it contains its action.
        CellData stored = mDb.getCellData(0, 1, 0);
        assertEquals(3, stored.getType());
        assertTrue(stored.getLaunchIntent().contains("com.example.mail.INBOX"));
        Services.deliver();
        assertEquals("Inbox", launcherCell(0, 3).getAppName());
    }

    @Test
    public void brightnessChoiceIsWritten() {
        ChooseCellContentActivity choose = chooseContent(0, 2);
        tapContent(choose, "brightness_slider");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Picking the slider writes type 33 straight away, with no further step.
        dialog.getRecyclerView().getChildAt(0).performClick(); // the slider
        assertEquals(33, mDb.getCellData(0, 0, 2).getType());
        Services.deliver();
        assertEquals(33, launcherCell(0, 2).getTag());
    }

    @Test
    public void fileIsWrittenWithItsFileProviderAddress() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        // An empty file at the top of external storage, where the file chooser starts listing.
        new File(root, "notes.txt").createNewFile();
        ChooseCellContentActivity choose = chooseContent(0, 4);
        tapContent(choose, "file");
        MaterialDialog files = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The entry is found by its name among the dialog's items, whatever its place in the
        // listing.
        int notes = files.getItems().indexOf("notes.txt");
        files.getRecyclerView().findViewHolderForAdapterPosition(notes).itemView.performClick();
        CellData stored = mDb.getCellData(0, 1, 1);
        assertEquals(17, stored.getType());
        assertEquals("notes.txt", configCell(build(next(choose)), 0, 4).getAppName());
        Services.deliver();
        assertEquals("notes.txt", launcherCell(0, 4).getAppName());
        // The launcher opens the file through a content URI from the app's file provider, under
        // its external_files path, rather than a file path.
        assertEquals("content://apps.ipsofacto.swiftopen.provider/external_files/notes.txt",
                ((FileData) launcherCell(0, 4).getTag()).getIntent().getDataString());
    }

    @Test
    public void systemFolderIsWrittenWithItsName() {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File root = Environment.getExternalStorageDirectory();
        ChooseCellContentActivity choose = chooseContent(0, 5);
        tapContent(choose, "system_folder");
        ((MaterialDialog) ShadowDialog.getLatestDialog())
                .getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the folder dialog at once stores the folder it shows, the external storage
        // root, as type 18 named after that directory.
        CellData stored = mDb.getCellData(0, 1, 2);
        assertEquals(18, stored.getType());
        assertEquals(root.getName(), stored.getName());
        Services.deliver();
        assertEquals(root.getName(), launcherCell(0, 5).getAppName());
    }

    // Choose an app

    @Test
    public void pickedAppIsWrittenWithItsIcon() throws Exception {
        ChooseCellContentActivity choose = chooseContent(0, 0);
        tapContent(choose, "apps");
        // The apps entry starts ListOfApps, which fills its list off the main thread, hence
        // waitForApps.
        ListOfApps list = (ListOfApps) build(next(choose));
        ListView apps = waitForApps(list);
        apps.performItemClick(null, position(apps, "Mail"), 0);
        CellData stored = mDb.getCellData(0, 0, 0);
        // A picked app is stored as type 1 with its icon bytes.
        assertEquals(1, stored.getType());
        assertNotNull(stored.getIconByteArray());
        assertEquals("Mail", configCell(build(next(list)), 0, 0).getAppName());
        Services.deliver();
        assertEquals("Mail", launcherCell(0, 0).getAppName());
    }

    @Test
    public void severalAppsArePlacedOneCellAtATime() throws Exception {
        ChooseCellContentActivity choose = chooseContent(0, 0);
        tapContent(choose, "apps");
        ListOfApps list = (ListOfApps) build(next(choose));
        ListView apps = waitForApps(list);
        // The bar switches the list into multiple selection.
        list.findViewById(R.id.multiple_select_bar).performClick();
        for (String label : new String[]{"Mail", "Maps"}) {
            int position = position(apps, label);
            // Unlike the single pick, each click passes a built row view rather than null.
            apps.performItemClick(apps.getAdapter().getView(position, null, apps), position, 0);
        }
        // Home ends the selection and returns to the tabs, which show the pending apps in the
        // multiple layout.
        shadowOf(list).clickMenuItem(android.R.id.home);
        GridsConfigTabsActivity tabs = build(next(list));
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.multiple_layout).getVisibility());
        RecyclerView pending = (RecyclerView) tabs.findViewById(R.id.recycler_apps);
        // After the return one app is listed as pending; tapping index 7 takes it from the list,
        // and tapping index 8 closes the layout.
        assertEquals(1, pending.getAdapter().getItemCount());
        configCell(tabs, 0, 7).performClick();
        assertEquals(0, pending.getAdapter().getItemCount());
        configCell(tabs, 0, 8).performClick();
        assertEquals(View.GONE, tabs.findViewById(R.id.multiple_layout).getVisibility());
        // Index 7 is row 2, column 1 and holds Mail; Maps lands in index 8.
        assertEquals("Mail", mDb.getCellData(0, 2, 1).getName());
        assertEquals("Maps", configCell(tabs, 0, 8).getAppName());
        Services.deliver();
        assertEquals("Maps", launcherCell(0, 8).getAppName());
    }

    @Test
    public void searchFiltersAndRefreshRebuildsTheApps() throws Exception {
        // Installed after setUp loaded the installed apps into the database, so it is listed only
        // once the refresh rebuilds them.
        Device.installApp("com.example.notes", "Notes");
        ChooseCellContentActivity choose = chooseContent(0, 0);
        tapContent(choose, "apps");
        ListOfApps list = (ListOfApps) build(next(choose));
        ListView apps = waitForApps(list);
        // Filtering on map keeps only the Maps row; the empty filter brings all rows back.
        list.adapter.getFilter().filter("map");
        ShadowLooper.idleMainLooper();
        assertEquals(1, apps.getAdapter().getCount());
        list.adapter.getFilter().filter("");
        ShadowLooper.idleMainLooper();
        int before = apps.getAdapter().getCount();
        // Cleared so waitForApps waits for the refresh instead of returning at once.
        list.listUpdated = false;
        shadowOf(list).clickMenuItem(R.id.action_refresh);
        waitForApps(list);
        assertEquals(before + 1, apps.getAdapter().getCount());
        // position throws if Notes is missing, so this line is the assertion.
        position(apps, "Notes");
    }

    // Choose a contact

    @Test
    public void contactActionIsWrittenAndShownWithTheContactsName() throws Exception {
        // Registers the Contacts provider below under the contacts authority, so the lists query
        // it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ChooseCellContentActivity choose = chooseContent(0, 6);
        tapContent(choose, "contacts"); // not allowed yet: Android asks first
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next(choose).getAction());
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The permission result is handed straight to the activity's callback, with request code 3
        // and a grant.
        choose.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ListOfContacts contacts = (ListOfContacts) build(next(choose));
        ListView list = (ListView) contacts.findViewById(R.id.list_of_contacts_lv);
        // The contacts list loads off the main thread; this polls up to 500 times 10 ms apart for
        // its first row.
        for (int i = 0; i < 500 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        list.performItemClick(null, 0, 0);
        MaterialDialog actions = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, actions.getItems().size()); // view, call, message
        ShadowLooper.idleMainLooper();
        actions.getRecyclerView().getChildAt(1).performClick(); // call
        // Index 6 is row 2, column 0; the call action is stored as type 15 with the contact's
        // lookup key as its launch intent.
        CellData stored = mDb.getCellData(0, 2, 0);
        assertEquals(15, stored.getType());
        assertEquals("ann", stored.getLaunchIntent());
        assertEquals("Ann", configCell(build(next(contacts)), 0, 6).getAppName());
        Services.deliver();
        assertEquals("Ann", launcherCell(0, 6).getAppName());
        // The launcher dials the number the provider returns, as a tel: URI.
        assertEquals("tel:5551234", ((Intent) launcherCell(0, 6).getTag()).getDataString());
    }

    // Folder

    @Test
    public void folderOpensTheChosenGrid() {
        ChooseCellContentActivity choose = chooseContent(0, 9);
        tapContent(choose, "folder");
        FolderSetupActivity setup = (FolderSetupActivity) build(next(choose));
        Spinner grids = (Spinner) setup.findViewById(R.id.spinner);
        assertEquals(2, grids.getCount()); // "create grid" and Work, not its own grid
        grids.setSelection(1);
        setup.findViewById(R.id.save_button).performClick();
        CellData stored = mDb.getCellData(0, 3, 0);
        // A folder is stored as type 4 with the target grid's id as its launch intent.
        assertEquals(4, stored.getType());
        assertEquals("1", stored.getLaunchIntent());
        GridsConfigTabsActivity tabs = build(next(setup));
        assertEquals("Work", configCell(tabs, 0, 9).getAppName());
        Services.deliver();
        // The launcher's folder cell is tagged with FolderData pointing at grid 1.
        assertEquals(1, ((FolderData) launcherCell(0, 9).getTag()).getTableId());

        // opened again from its cell, the folder keeps its grid
        configCell(tabs, 0, 9).performClick();
        ChooseCellContentActivity chooseAgain = build(next(tabs));
        tapContent(chooseAgain, "folder");
        FolderSetupActivity again = build(next(chooseAgain));
        assertEquals("Work", ((Spinner) again.findViewById(R.id.spinner)).getSelectedItem());
    }

    @Test
    public void folderForAllGridsIsCopiedToTheOtherGrids() {
        // A third grid, so the folder has another grid to be copied to.
        StoreMapOfTables.putTable(2, "Games", mApp);
        ChooseCellContentActivity choose = chooseContent(0, 9);
        tapContent(choose, "folder");
        FolderSetupActivity setup = (FolderSetupActivity) build(next(choose));
        ((Spinner) setup.findViewById(R.id.spinner)).setSelection(1);
        setup.findViewById(R.id.all_grids_checkbox).performClick();
        setup.findViewById(R.id.save_button).performClick();
        String target = mDb.getCellData(0, 3, 0).getLaunchIntent();
        // other is whichever of grids 1 and 2 the folder does not open: target "1" gives 2, target
        // "2" gives 1.
        int other = target.equals("1") ? 2 : 1;
        // The copy in the other grid has type 8, while the same cell of the target grid is left at
        // type 0.
        assertEquals(8, mDb.getCellData(other, 3, 0).getType());
        assertEquals(0, mDb.getCellData(Integer.parseInt(target), 3, 0).getType());
    }

    @Test
    public void folderCreatingAGridAsksItsName() {
        ChooseCellContentActivity choose = chooseContent(0, 9);
        tapContent(choose, "folder");
        FolderSetupActivity setup = (FolderSetupActivity) build(next(choose));
        setup.findViewById(R.id.save_button).performClick(); // "create grid" is preselected
        Intent back = next(setup);
        // Choosing to create a grid returns to the tabs with setGridName and the new grid's id,
        // and the folder already points at that id.
        assertTrue(back.getBooleanExtra("setGridName", false));
        int created = back.getIntExtra("id", -1);
        assertEquals(String.valueOf(created), mDb.getCellData(0, 3, 0).getLaunchIntent());
        GridsConfigTabsActivity tabs = build(back);
        // The rebuilt tabs screen opens the naming dialog; the given name is stored for the grid
        // and copied to the folder cell.
        MaterialDialog name = dialog(tabs);
        ((EditText) name.getCustomView().findViewById(R.id.new_folder_name_et)).setText("Games");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Games", StoreMapOfTables.getMapOfTables(mApp).get(created));
        assertEquals("Games", mDb.getCellData(0, 3, 0).getName());
    }

    // helpers

    /** Main settings, then its first row, "Grids". */
    private GridsConfigTabsActivity openGrids() {
        SettingsActivityMain main = Robolectric.buildActivity(SettingsActivityMain.class).setup().get();
        ListView rows = (ListView) main.findViewById(R.id.list_of_settings);
        // The first row after any headers is the grids entry.
        rows.performItemClick(null, rows.getHeaderViewsCount(), 0);
        return build(next(main));
    }

    /** A tap on a cell of the grid's tab opens the content chooser for it. */
    private ChooseCellContentActivity chooseContent(int grid, int index) {
        GridsConfigTabsActivity tabs = openGrids();
        // Each call opens the grids screen afresh from the main settings.
        configCell(tabs, grid, index).performClick();
        return build(next(tabs));
    }

    private void tapContent(ChooseCellContentActivity choose, String tag) {
        RecyclerView list = (RecyclerView) choose.findViewById(R.id.list_recyclerview);
        // The position comes from the adapter's list of tags; scrolling first lets the
        // RecyclerView create the holder for it.
        int position = choose.gridAdapter.listTags.indexOf(tag);
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    private ListView waitForApps(ListOfApps list) throws InterruptedException {
        // Polls listUpdated up to 500 times 10 ms apart, about five seconds, idling the main
        // looper between tries; the list view is returned even if loading never finished.
        for (int i = 0; i < 500 && !list.listUpdated; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return (ListView) list.findViewById(R.id.list_of_apps_lv);
    }

    private static int position(ListView apps, String label) {
        // Matches each row's cell name, as the apps table stores it; fails the test if none match.
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            if (label.equals(((ListItemData) apps.getAdapter().getItem(i)).getCellData().getName()))
                return i;
        }
        throw new AssertionError(label + " not listed");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T build(Intent intent) {
        try {
            // The class comes from the intent's component and is built through Robolectric's setup
            // lifecycle, then idled; the cast to T is unchecked, so a wrong expected type fails at
            // the caller.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            T activity = (T) Robolectric.buildActivity(cls, intent).setup().get();
            ShadowLooper.idleMainLooper();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Intent next(Activity activity) {
        // Idles first so startActivity calls posted to the main looper are recorded; returns null
        // when nothing was started.
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static MaterialDialog dialog(android.support.v4.app.FragmentActivity activity) {
        // Runs pending fragment transactions so a DialogFragment shown just before is found under
        // the tag "dialog".
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return (MaterialDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    /** The configuration screen's cell, by its index in the grid (row * columns + column). */
    private static CellView configCell(GridsConfigTabsActivity tabs, int grid, int index) {
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            // Grid fragments are matched by their grid id, and the cell is the child at that index
            // of the fragment's root view.
            if (f instanceof GridConfigFragment && ((GridConfigFragment) f).getGridId() == grid)
                return (CellView) ((ViewGroup) f.getView()).getChildAt(index);
        }
        throw new AssertionError("no tab for grid " + grid);
    }

    private AppsGridManager launcherGrids() {
        try {
            Object launcher = Services.get(FloatingLauncherAndDetector.class);
            // Reaches the launcher's grids through its private viewsManager and that object's
            // mGridManager.
            Object views = field(launcher, "viewsManager");
            return (AppsGridManager) field(views, "mGridManager");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private CellView launcherCell(int grid, int index) {
        // Cells are keyed by grid id, then listed by index.
        return launcherGrids().getCells().get(grid).get(index);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static CellData cell(int table, int row, int column, int type, String name, String intent) {
        CellData c = new CellData();
        c.setTable(table);
        c.setRow(row);
        c.setColumn(column);
        c.setType(type);
        c.setName(name);
        c.setLaunchIntent(intent);
        // Every seeded cell gets an 8 by 8 blank icon, stored as bytes.
        c.setIconByteArray(ImageUtils.bitmapToByteArray(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        return c;
    }

    private static CellData folder(int table, int row, int column, int target, String name) {
        // A folder is a type-4 cell whose launch intent is the target grid's id, with action "0".
        CellData c = cell(table, row, column, 4, name, String.valueOf(target));
        c.setAction("0");
        return c;
    }

    /** DragEvent has no public factory; the platform's hidden obtain() builds one. */
    private static DragEvent drag(int action) throws Exception {
        for (Method m : DragEvent.class.getDeclaredMethods()) {
            // The first obtain overload with more than six parameters is used: the action goes
            // first, then zero for ints and floats, false for booleans and null for every
            // reference.
            if (m.getName().equals("obtain") && m.getParameterTypes().length > 6) {
                Class<?>[] types = m.getParameterTypes();
                Object[] args = new Object[types.length];
                args[0] = action;
                for (int i = 1; i < types.length; i++) {
                    if (types[i] == int.class) args[i] = 0;
                    else if (types[i] == float.class) args[i] = 0f;
                    else if (types[i] == boolean.class) args[i] = false;
                }
                m.setAccessible(true);
                return (DragEvent) m.invoke(null, args);
            }
        }
        throw new IllegalStateException("no DragEvent.obtain");
    }

    /** The contacts provider of the phone, with one contact, Ann, who has a phone number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as ready; it keeps no state.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String[] columns = {ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1};
            Object[] ann = {1L, "ann", "Ann", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "5551234"};
            MatrixCursor cursor = new MatrixCursor(projection == null ? columns : projection);
            // A query with no selection args, or whose first arg is the lookup key, gets the
            // contact; photo URIs always get an empty cursor.
            boolean known = args == null || args.length == 0 || "ann".equals(args[0]);
            if (!known || uri.getPath().contains("photo"))
                return cursor;
            Object[] row = new Object[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                // Each requested column takes the fixed row's value, and unknown columns get null:
                // a projection of DISPLAY_NAME and _ID gives the name and 1.
                int at = Arrays.asList(columns).indexOf(cursor.getColumnName(i));
                row[i] = at < 0 ? null : ann[at];
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME types are given, and the write methods below change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
