/*
 * Shows the installed apps in a list and writes the user's choice into a grid cell, a
 * border-detector action or a batch of cells for automatic setup, chosen by the "fromSetup" and
 * "forBorderDetector" extras. onCreate reads the extras, wires the multiple-select switch and the
 * item clicks, then starts a worker thread running addAppsToList, which loads the apps from
 * InstalledAppsDBAccess and posts them back to the list's thread. A tap with multiple selection
 * off saves the cell through GridsDBAccess and returns to the calling screen. With it on, taps
 * toggle entries in selectedApps up to maxSelected, and the home button hands them on. The search
 * view filters the adapter, and the refresh action rebuilds the installed-apps table before
 * reloading.
 */
package apps.ipsofacto.swiftopen.Settings;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import apps.ipsofacto.swiftopen.Adapters.AppAdapter;
import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Database.InstalledAppsDBAccess;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.SettingsActivityMain;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.IconPackManager;
import apps.ipsofacto.swiftopen.utils.ImageUtils;
import apps.ipsofacto.swiftopen.utils.ListItemData;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;
import apps.ipsofacto.swiftopen.wizard.ShowcaseActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists installed apps on the settings activity
 * Its function can also be determined by fromSetup and forBorderDetector extras
 */
public class ListOfApps extends AppCompatActivity {

    PackageManager mPackageManager;
    /**
     * Set to this activity in onCreate and used for dialogs, preferences and database helpers,
     * including from the worker threads.
     */
    Context mContext;

    //used when configuring a cell
    int row, column, table, tableToLink;
    String tableName;

    //used when configuring the borderDetector
    boolean forBorderDetector = false;
    /**
     * Read from the "orientation" extra (default true) only for the border detector, and passed
     * back unchanged to whichever screen is opened next.
     */
    boolean isPortrait; //for borderDetector actions activity

    /**
     * Backing list of the adapter, so it is final and only cleared and refilled in place, on the
     * list's thread, by the runnable that addAppsToList posts.
     */
    final List<ListItemData> apps = new ArrayList<>();
    ListView listView;
    /**
     * Read by the delayed check at the end of onCreate and written only on the list's thread.
     */
    Boolean listUpdated = false; //set once the installed apps have been loaded
    ProgressBar progressBar;
    AppAdapter adapter;
    /**
     * App names supplied by the setup wizard; it stays null outside setup, which addAppsToList
     * checks before matching.
     */
    ArrayList<String> preselectedApps;
    TextView multipleTv;
    /**
     * Count of preselected apps, passed to addAppsToEmptyCells so the new apps are placed after
     * them.
     */
    int numberOfAddedApps;

    /**
     * Mirrors the switch, but the listener flips it rather than copying isChecked, so every change
     * must go through the switch to keep the two in step.
     */
    Boolean multipleSelect = false;
    /**
     * CellData of the apps picked in multiple mode; its size drives the counter label, the menu
     * icon and the cap at maxSelected.
     */
    ArrayList<CellData> selectedApps = new ArrayList<>();
    boolean fromSetup;
    /**
     * maxSelected is one full grid: columns times rows from preferences.
     */
    int foldersColumn, maxSelected;
    /**
     * Toolbar navigation icon, an arrow while nothing is selected and a check once the first app
     * is picked.
     */
    MaterialMenuDrawable materialMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the creation time for performance tracing under this class name; onStart and
        // onResume do the same.
        AppStartTrace.setLauncherActivityOnCreateTime("apps.ipsofacto.swiftopen.Settings.ListOfApps");
        // The theme must be applied before super.onCreate and setContentView so the inflated views
        // pick it up.
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_of_apps);
        mContext = this;

        // Every branch below reads from this bundle, so the activity expects to be started with
        // extras.
        Bundle bundleInfo = getIntent().getExtras();
        fromSetup = bundleInfo.getBoolean("fromSetup", false);

        forBorderDetector = bundleInfo.getBoolean("forBorderDetector", false);
        Log.d("asd", "forBD:" + forBorderDetector);

        if (fromSetup) { //auto config case
            preselectedApps = bundleInfo.getStringArrayList("preselectedApps");
            multipleSelect = true;
            foldersColumn = bundleInfo.getInt("foldersColumn");
            // The preselected apps are already in the grids, so their count is the offset for
            // later placement.
            numberOfAddedApps = preselectedApps.size();

            // Help dialog for the setup flow; the box starts ticked, so pressing the button turns
            // the hint off unless the user unticks it.
            if (Prefs.isShowAutoconfigChooseApps(mContext)) {
                View mLayout = getLayoutInflater().inflate(R.layout.do_not_show_dialog, null);
                final CheckBox doNotShowAgainCB = (CheckBox) mLayout.findViewById(R.id.do_not_show_checkbox);
                TextView contentTv = (TextView) mLayout.findViewById(R.id.content_tv);
                contentTv.setText(R.string.first_autoconfig_choose_apps);
                doNotShowAgainCB.setChecked(true);
                new MaterialDialog.Builder(mContext)
                        .title(R.string.help_dialog_title)
                        .positiveText(R.string.positive_button_generic)
                        .customView(mLayout, false)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                if (doNotShowAgainCB.isChecked()) {
                                    Prefs.setShowAutoconfigChooseApps(mContext, false);
                                }
                            }
                        })
                        .build().show();
            }
        } else {
            // Coordinates of the cell being configured; for the border detector, row is also
            // passed on as its "id".
            row = bundleInfo.getInt("row");
            column = bundleInfo.getInt("column");
            table = bundleInfo.getInt("table");
            tableName = bundleInfo.getString("tableName");
            tableToLink = bundleInfo.getInt("tableToLink");
            if (forBorderDetector) {
                isPortrait = bundleInfo.getBoolean("orientation", true);
            }
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Sizes are stored as strings, so the defaults "3" and "4" give 12; a non-numeric stored
        // value makes parseInt throw.
        maxSelected = Integer.parseInt(settings.getString("numberOfColumns", "3")) * Integer.parseInt(settings.getString("numberOfRows", "4"));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_changelog_activity);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ThemeUtils.updateActivityTitleForLocale(this);

        // White thin-stroke drawable that animates between arrow and check; touch feedback drawing
        // is turned off.
        materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        toolbar.setNavigationIcon(materialMenu);
        materialMenu.setNeverDrawTouch(true);
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        mPackageManager = getPackageManager();
        listView = (ListView) findViewById(R.id.list_of_apps_lv);
        listView.setClickable(true);
        // The adapter gets the preselected names only in setup, so it can mark them before the
        // full list loads.
        adapter = new AppAdapter(this, R.layout.app_row, apps, fromSetup ? preselectedApps : null);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);

        View multipleSelectBar = findViewById(R.id.multiple_select_bar);
        final SwitchCompat multipleCb = (SwitchCompat) multipleSelectBar.findViewById(R.id.multiple_select_cb);
        multipleTv = (TextView) multipleSelectBar.findViewById(R.id.multiple_select_tv);

        // Tapping anywhere on the bar toggles the switch, which runs the listener below.
        multipleSelectBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multipleCb.setChecked(!multipleSelect);
            }
        });
        multipleCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The adapter is told of the mode change and redrawn so rows show or hide their
                // selection state.
                multipleSelect = !multipleSelect;
                adapter.setMultipleSelection(multipleSelect);
                adapter.notifyDataSetChanged();
                if (isChecked) {
                    // Label reads like "name: 3/12", the current selection against the grid size.
                    multipleTv.setText(getResources().getString(R.string.grids_settings_list_apps_multiple_select) + ": " + selectedApps.size() + "/" + maxSelected);
                } else {
                    multipleTv.setText(getResources().getString(R.string.grids_settings_list_apps_multiple_select));
                    materialMenu.animateIconState(MaterialMenuDrawable.IconState.ARROW, false);
                }
            }
        });
        // In setup multipleSelect is already true; inverting it first lets the listener's flip
        // land back on true while it also updates the adapter and label.
        if (multipleSelect) {
            multipleSelect = !multipleSelect;
            multipleCb.setChecked(true);
        }
        // The border detector takes exactly one app, so the multiple-select bar is hidden.
        if (forBorderDetector) {
            multipleSelectBar.setVisibility(View.GONE);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PackageManager pm = getPackageManager();
                if (!multipleSelect) { //single app case

                    // The clicked app's CellData is stamped with the target cell's position and
                    // type 1 before it is saved.
                    CellData cellD = ((ListItemData) parent.getItemAtPosition(position)).getCellData();
                    cellD.setColumn(column);
                    cellD.setRow(row);
                    cellD.setTable(table);
                    cellD.setType(1);

                    // With the "system" pack or a pack name that is no longer available, icon
                    // stays null and no icon bytes are set on the cell.
                    String iconPackName = Prefs.getIconPack(mContext);
                    Drawable icon;
                    if (iconPackName.equals("system")) {
                        icon = null;
                    } else {
                        HashMap<String, IconPackManager.IconPack> iconPacks = IconPackManager.getInstance(mContext).getAvailableIconPacks(false);
                        IconPackManager.IconPack iconPack = iconPacks.get(iconPackName);
                        if (iconPack == null) {
                            icon = null;
                        } else {
                            // The pack is asked for the icon matching the app's action, which is
                            // stored as a byte array on the cell.
                            icon = iconPack.getDrawableIconForPackage(cellD.getAction(), null);
                        }
                    }
                    if (icon != null) {
                        Bitmap actIcon = ImageUtils.drawableToBitmap(icon);
                        cellD.setIconByteArray(ImageUtils.bitmapToByteArray(actIcon));
                    }
                    Log.d("namefa?", "list of apps app title:" + cellD.getName());

                    // The cell is written before navigating, so the screen opened next reads the
                    // updated cell.
                    new GridsDBAccess(mContext).updateCell(cellD);

                    Intent intent;
                    // Border detector gets orientation and row as its "id"; the grid editor gets
                    // the table as its "id".
                    if (forBorderDetector) {
                        intent = new Intent(ListOfApps.this, BorderDetectorActionsActivity.class);
                        intent.putExtra("orientation", isPortrait);
                        intent.putExtra("id", row);
                    } else {
                        intent = new Intent(ListOfApps.this, GridsConfigTabsActivity.class);
                        intent.putExtra("id", table);
                    }

                    // CLEAR_TOP returns to the existing instance of the target and drops the
                    // activities above it, including this list.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if (multipleCb.isEnabled()) { //multiple apps case
                    Log.d("musfa", "multiselect click");
                    ListItemData item = (ListItemData) parent.getItemAtPosition(position);
                    CellData app = item.getCellData();
                    // A selected row is deselected and repainted with the theme's background
                    // color; an unselected one is added and painted gray.
                    if (item.isSelected()) { //remove
                        adapter.checkPosition(app.getAction(), false);
                        selectedApps.remove(app);
                        // When the last selection is removed the icon goes back to the arrow.
                        if (selectedApps.size() == 0) {
                            materialMenu.animateIconState(MaterialMenuDrawable.IconState.ARROW, false);
                        }
                        item.setSelected(false);
                        TypedValue typedValue = new TypedValue();
                        Resources.Theme theme = mContext.getTheme();
                        theme.resolveAttribute(R.attr.launcher_default_background_color, typedValue, true);
                        view.setBackgroundColor(typedValue.data);
                    } else { //add
                        selectedApps.add(app);
                        adapter.checkPosition(app.getAction(), true);
                        item.setSelected(true);
                        // Reaching the cap, e.g. the 12th pick on a 3 by 4 grid, tells the adapter
                        // the grid is full.
                        if (selectedApps.size() == maxSelected) {
                            adapter.setFull();
                        }
                        // The first pick turns the arrow into a check.
                        if (selectedApps.size() == 1) {
                            materialMenu.animateIconState(MaterialMenuDrawable.IconState.CHECK, false);
                        }
                        view.setBackgroundColor(mContext.getResources().getColor(R.color.gray_background));
                    }
                    multipleTv.setText(getResources().getString(R.string.grids_settings_list_apps_multiple_select) + " " + selectedApps.size() + "/" + maxSelected);
                } else {
                    Log.d("list", "not enabled!");
                }
            }
        });

        // Loading runs off the main thread; the results reach the UI only through the runnable
        // addAppsToList posts.
        Thread t = new Thread(new Runnable() {
            public void run() {
                addAppsToList();
            }
        });
        t.start();

        // Two seconds later, if the load has not posted yet, the spinner is hidden and the list
        // redrawn anyway.
        listView.postDelayed(new Runnable() {
            public void run() {
                if (!listUpdated) {
                    progressBar.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
            }
        }, 2000); //hide the progress bar if the list hasn't loaded within 2s
    }

    /**
     * Runs on a worker thread: it reads the installed apps from the database and marks those named
     * in preselectedApps as selected. Replacing apps and selectedApps, and the UI refresh, are
     * posted back to the list's thread.
     */
    void addAppsToList() {
        // Records whether any preselected name matched, so the counter label is refreshed after
        // the load.
        boolean addedPreselectedApp = false;
        InstalledAppsDBAccess db = new InstalledAppsDBAccess(mContext);
        ArrayList<CellData> cdList = db.getInstalledApps(mContext);
        final ArrayList<ListItemData> loadedApps = new ArrayList<>();
        final ArrayList<CellData> loadedSelectedApps = new ArrayList<>();
        for (int i = 0; i < cdList.size(); i++) {
            ListItemData listItemData = new ListItemData(cdList.get(i));
            // Apps are matched to the wizard's list by name; outside setup preselectedApps is null
            // and nothing is preselected.
            if (preselectedApps != null && preselectedApps.contains(cdList.get(i).getName())) {
                listItemData.setSelected(true);
                loadedSelectedApps.add(listItemData.getCellData());
                addedPreselectedApp = true;
            }
            loadedApps.add(listItemData);
        }
        final boolean finalAddedPreselectedApp = addedPreselectedApp;
        // The shared lists are replaced on the list's thread, where the adapter and click handler
        // read them; selectedApps is reset to the preselected matches, so after a refresh the
        // selection returns to those.
        listView.post(new Runnable() {
            @Override
            public void run() {
                apps.clear();
                apps.addAll(loadedApps);
                selectedApps.clear();
                selectedApps.addAll(loadedSelectedApps);
                progressBar.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                listUpdated = true;
                if (finalAddedPreselectedApp) {
                    multipleTv.setText(getResources().getString(R.string.grids_settings_list_apps_multiple_select) + ": " + selectedApps.size() + "/" + maxSelected);
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true when the home button is handled here; other items take the result of the
        // superclass.
        boolean returned = true;
        int id = item.getItemId();
        if (id == android.R.id.home) { //back button
            Log.d("msgfa", "on home pressed");
            /*****************   auto config case  ******************************/
            if (fromSetup) {
                Log.d("msgfa", "selAp size:" + selectedApps.size());
                // The preselected apps are already in the grids (the wizard placed them), so only
                // the others are written into empty cells before leaving the setup flow.
                ArrayList<CellData> newApps = new ArrayList<>();
                // Only apps not already placed by the wizard are added; matching is by name, as in
                // addAppsToList.
                for (CellData app : selectedApps)
                    if (!preselectedApps.contains(app.getName())) newApps.add(app);
                // New apps fill empty cells, using the folders column and the count of preselected
                // apps to decide where they go.
                new GridsDBAccess(mContext).addAppsToEmptyCells(newApps, foldersColumn, numberOfAddedApps);
                Intent intent;
                // The showcase runs first if it has not been turned off; otherwise setup ends at
                // the main settings screen.
                if (Prefs.isShowAutoconfigShowcase(mContext)) {
                    intent = new Intent(mContext, ShowcaseActivity.class);
                } else {
                    intent = new Intent(mContext, SettingsActivityMain.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The wizard mirrors the grids for a left detector, putting the folders in column
                // 2; the showcase then highlights them on the right (side 1), else on the left (0).
                if (foldersColumn == 2) {
                    intent.putExtra("showcase_folders_side", 1);
                } else {
                    intent.putExtra("showcase_folders_side", 0);
                }
                startActivity(intent);
                // Closes this list so back does not return to the setup step.
                finish();
                /************  border detector case  ****************************/
            } else if (forBorderDetector) {
                // Returns to ChooseCellContentActivity with the same cell, orientation and link
                // extras it sent, clearing the activities above it.
                Intent bdIntent = new Intent(this, ChooseCellContentActivity.class);
                Bundle borderDetectorBundle = new Bundle();
                borderDetectorBundle.putBoolean("forBorderDetector", true);
                borderDetectorBundle.putBoolean("orientation", isPortrait);
                borderDetectorBundle.putInt("table", table);
                borderDetectorBundle.putInt("row", row);
                borderDetectorBundle.putInt("column", column);
                borderDetectorBundle.putInt("tableToLink", tableToLink);
                bdIntent.putExtras(borderDetectorBundle);
                bdIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(bdIntent);
            } else { /** grids configuration case **/
                // A batch is handed to the grid editor only when multiple mode is on and at least
                // one app is picked; either way this screen finishes.
                if (multipleSelect && selectedApps.size() != 0) {
                    Intent intent = new Intent(this, GridsConfigTabsActivity.class);
                    intent.putExtra("id", table);
                    intent.putExtra("is_multiple_apps", true);
                    intent.putParcelableArrayListExtra("multiple_apps", selectedApps);
                    startActivity(intent);
                }
                finish();
            }
        } else {
            if (id == R.id.action_refresh) {
                // A modal progress dialog covers the list while the installed apps are rebuilt.
                final MaterialDialog dialogBuilder = new MaterialDialog.Builder(mContext)
                        .title(R.string.grids_settings_list_apps_refreshing)
                        .customView(R.layout.progress_dialog, false)
                        .show();
                // The table is rebuilt on a worker thread, then addAppsToList reloads the list,
                // and the dialog is dismissed on the UI thread.
                Thread refreshApps = new Thread(new Runnable() {
                    public void run() {
                        // The application context is handed to the database helper rather than
                        // this activity.
                        InstalledAppsDBAccess db = new InstalledAppsDBAccess(mContext.getApplicationContext());
                        db.addAllAppsToDB(mContext.getApplicationContext());
                        addAppsToList();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dialogBuilder.dismiss();
                            }
                        });
                    }
                });
                refreshApps.start();
            }
            // Other items, including the refresh action after it starts, also go to the
            // superclass.
            returned = super.onOptionsItemSelected(item);
        }
        return returned;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.list_of_apps_menu, menu);

        Log.d("setfa", "menu size:" + menu.size());
        // Links the search view to this activity's searchable configuration.
        SearchManager searchManager = (SearchManager)
                getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.list_apps_menu_search_hint));

        // Before API 21 the search view's icons and hint are restyled by hand.
        if (Build.VERSION.SDK_INT < 21) {
            styleSearchViews(searchView);
        }

        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // The adapter's filter is applied on each keystroke and again on submit, using the
                // list's text filtering.
                adapter.getFilter().filter(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.getFilter().filter(query);
                return true;
            }
        };
        searchView.setOnQueryTextListener(textChangeListener);
        return super.onCreateOptionsMenu(menu);
    }

    private void styleSearchViews(SearchView searchView) {
        //Set up close button icon
        int close_button_id = getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView close_icon = (ImageView) searchView.findViewById(close_button_id);
        close_icon.setImageResource(R.drawable.ic_close_white_24dp);
        //Set up search button icon - only needed for pre android 5.0.
        int search_button_id = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView search_icon = (ImageView) searchView.findViewById(search_button_id);
        search_icon.setImageResource(R.drawable.ic_search_white_24dp);
        // Set up Query textview
        int search_id = getResources().getIdentifier("android:id/search_src_text", null, null);
        View search_text_view = searchView.findViewById(search_id);
        try {
            // SearchAutoComplete is reached by reflection to read its text size and set a hint
            // that contains an image.
            Class<?> searchClass = Class.forName("android.widget.SearchView$SearchAutoComplete");
            //Set the hint text.
            SpannableStringBuilder stopHint = new SpannableStringBuilder("   ");
            stopHint.append(getString(R.string.list_apps_menu_search_hint));
            Drawable searchIcon = getResources().getDrawable(R.drawable.ic_search_white_24dp);
            Method method = searchClass.getMethod("getTextSize");
            Float rawTextSize = (Float)method.invoke(search_text_view);
            // The icon is scaled to 1.25 times the text size, e.g. a 40 px text size gives a 50 px
            // square icon.
            int textSize = (int) (rawTextSize * 1.25);
            searchIcon.setBounds(0, 0, textSize, textSize);
            stopHint.setSpan(new ImageSpan(searchIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            method = searchClass.getMethod("setHint", CharSequence.class);
            method.invoke(search_text_view,
                    stopHint);
        } catch (ClassNotFoundException e) {
            // Any reflection failure is only logged, leaving the hint as set earlier in
            // onCreateOptionsMenu.
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("apps.ipsofacto.swiftopen.Settings.ListOfApps");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("apps.ipsofacto.swiftopen.Settings.ListOfApps");
        super.onStart();
    }
}
