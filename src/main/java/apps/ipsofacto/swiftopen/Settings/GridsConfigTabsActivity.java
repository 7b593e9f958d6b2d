/*
 * Hosts the grid settings screen, where a tab strip and a lockable view pager show one
 * configuration page for each stored grid. The pages are built from the id-to-name map that
 * StoreMapOfTables returns, and tab positions follow that map's iteration order. onCreate reads
 * the launch intent, which may select a grid, reopen the naming dialog, request a permission or
 * start a multiple-apps placement mode; in that mode onCellClicked hands out the queued apps one
 * at a time while paging stays locked. Toolbar actions open dialog fragments for size, name,
 * creation and deletion, or swap left and right on a worker thread whose completion broadcast
 * restarts the activity.
 */
package apps.ipsofacto.swiftopen.Settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import apps.ipsofacto.swiftopen.Adapters.MultipleAppsRecyclerAdapter;
import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.ImageUtils;
import apps.ipsofacto.swiftopen.utils.LockableViewPager;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.astuetz.PagerSlidingTabStrip;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class GridsConfigTabsActivity extends AppCompatActivity {
	
	Toolbar toolbar;
	PagerSlidingTabStrip tabs;
	LockableViewPager pager;
	private MyPagerAdapter adapter;
	SharedPreferences settings;
	/**
	 * Maps grid id to grid name. onCreate reloads it from StoreMapOfTables, and so do both
	 * position lookups; the pager adapter builds its titles from it when constructed, so tab order
	 * is this map's iteration order.
	 */
	HashMap<Integer, String> gridsMap; 
	/**
	 * Restarts the activity by finishing it and starting its own launch intent again. It is
	 * registered only by the swap action and unregistered in onStop.
	 */
	BroadcastReceiver swapLRReceiver;
	
	Context mContext;
	
	/**
	 * Drop target shown while a cell is dragged; its image switches between a white and a red icon
	 * as a dragged view moves over it or leaves it.
	 */
	View trashLayout;
	/**
	 * Placeholder view that onCreate sizes and that the showcase uses as its first target.
	 */
	private View cellForShowcase;

    /**
     * True while queued apps from the launch intent are being placed; onCellClicked returns an app
     * only in this mode.
     */
    private boolean isMultipleApps = false;

    ImageView multipleSelIcon;
    ViewGroup multipleSelLayout;
    RecyclerView multipleAppsList;
    MultipleAppsRecyclerAdapter multipleAppsAdapter;
    /**
     * Apps still waiting after the current one; the horizontal adapter is constructed with this
     * list.
     */
    ArrayList<CellData> multipleApps;
    /**
     * App that the next cell click receives, shown in the selection bar icon; it becomes null when
     * the selection ends.
     */
    CellData currentApp;

	/**
	 * Values accepted in the launch intent's permission extra and dispatched by
	 * askForPermission(int). They are not the request codes passed to requestPermissions, which
	 * that method picks itself, although the value 0 here also matches request code 0 in
	 * onRequestPermissionsResult.
	 */
	private static final int  USAGE_PERMISSION = 0;
	private static final int READ_CALL_CONTACTS_PERMISSION = 1;
	private static final int READ_CALL_LOG_PERMISSION = 2;
	private static final int READ_CONTACTS_PERMISSION = 3;
	private static final int RW_WIFI_PERMISSION = 4;
	private static final int READ_WIFI_PERMISSION = 5;
	private static final int WRITE_WIFI_PERMISSION = 6;
	private static final int FLASHLIGHT_PERMISSION = 7;
	private static final int AUTOROTATE_PERMISSION = 8;
    private static final int BLUETOOTH_PERMISSION = 9;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Passes this activity's class name to the Firebase Performance start trace; onStart and
        // onResume do the same for their own stages.
        AppStartTrace.setLauncherActivityOnCreateTime("apps.ipsofacto.swiftopen.Settings.GridsConfigTabsActivity");
		// The theme is applied before super.onCreate and setContentView, so the views inflated
		// below pick it up.
		ThemeUtils.onActivityCreateSetTheme(this);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.grids_config_tabs);

		mContext = this;

		//Get intent 		
		Intent startIntent = getIntent();
		// The value is -1 when the extra is absent, and only ids of 0 or more select a tab below.
		int currentTableId = startIntent.getIntExtra("id", -1);

        // Holds one of the permission constants above; -1 lets onCreate fall through to the
        // first-run dialog and showcase checks.
        int permissionRequest = startIntent.getIntExtra("permission", -1);
		
		Log.d("g2o", "received grid open:"+currentTableId);
		
		// When true, the folder naming dialog is reopened with the gridName extra for the selected
		// id, but only if that id is 0 or more.
		boolean onFixErrorCrash = startIntent.getBooleanExtra("setGridName", false);

        isMultipleApps = startIntent.getBooleanExtra("is_multiple_apps", false);
		
		String gridName = startIntent.getStringExtra("gridName");
		
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar_grids_config);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setTabBackground(R.drawable.ripple);
		
		pager = (LockableViewPager) findViewById(R.id.pager);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ThemeUtils.updateActivityTitleForLocale(this);
		
		trashLayout = findViewById(R.id.trash_layout);
		cellForShowcase = findViewById(R.id.cell_showcase);

		//Force the showcase cell to a fixed fraction of the screen size
        DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
        // The params object is changed in place. Example: a 1080 by 1920 pixel screen gives a 360
        // by 384 pixel showcase cell.
        RelativeLayout.LayoutParams cellParams = (RelativeLayout.LayoutParams) cellForShowcase.getLayoutParams();
        cellParams.width = dm.widthPixels/3;
        cellParams.height = dm.heightPixels/5;

		SwitchCompat switchCompat = new SwitchCompat(this);
		
		Toolbar.LayoutParams params = new Toolbar.LayoutParams(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		switchCompat.setLayoutParams(params);
		
		// Loads the grid map before the adapter is built, because MyPagerAdapter reads gridsMap in
		// its constructor.
		if(gridsMap == null){
			gridsMap = StoreMapOfTables.getMapOfTables(this);
		}

		//Add default grid if number of grids = 0
		if (gridsMap.size() == 0){
			// Creates grid 0 named SwiftOpen and reloads the map so that at least one tab exists;
			// id 0 is also the default of the tableToLaunch preference that onDeleteGrid refuses
			// to delete.
			StoreMapOfTables.putTable(0, "SwiftOpen", this);
			gridsMap = StoreMapOfTables.getMapOfTables(this);
		}

		// Must come after gridsMap is loaded, because the constructor copies its names into the
		// tab titles at this point.
		adapter = new MyPagerAdapter(getSupportFragmentManager());

		pager.setAdapter(adapter);
		//returns -1 when user wants "add a folder"
		if(currentTableId >= 0){
			// getPositionFromId falls back to position 0 for an id that is missing from the map,
			// so an unknown id opens the first tab.
			pager.setCurrentItem(getPositionFromId(currentTableId));
			//if started from folder add error
			if(onFixErrorCrash){
				createGrid(gridName, currentTableId);
			}
		}
		// Binds the tab strip to the pager after the pager has its adapter; the strip labels its
		// tabs from getPageTitle.
		tabs.setViewPager(pager);

		// Converts 4 dp to pixels for the current screen density; for example, a density of 2.0
		// gives a margin of 8 px.
		int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
				.getDisplayMetrics());
		pager.setPageMargin(pageMargin);

        //If came from a permission apps, ask immediately for it
        if(permissionRequest != -1){
            // On this path, neither the first-run dialog nor the showcase below is shown.
            askForPermission(permissionRequest);
        //If the first ever opening of the grids mode ask if the user wants to add apps, and show the
        //drag and drop dialog
        }else if(Prefs.isShowDragDropDialog(mContext) && !Prefs.isShowAppsShortcutsShowcase(mContext)){
            View mLayout = getLayoutInflater().inflate(R.layout.do_not_show_dialog, null);
            final CheckBox doNotShowAgainCB = (CheckBox) mLayout.findViewById(R.id.do_not_show_checkbox);
            TextView mTextView = (TextView) mLayout.findViewById(R.id.content_tv);
            mTextView.setText(R.string.grids_settings_drag_drop_dialog_message);
            // The box starts checked, so pressing the button stops the dialog from appearing on
            // later launches unless the user unchecks it first.
            doNotShowAgainCB.setChecked(true);
            new MaterialDialog.Builder(mContext)
                    .title(R.string.grids_settings_drag_drop_dialog_title)
                    .positiveText(R.string.grids_settings_drag_drop_dialog_positive_button)
                    .customView(mLayout, false)
                    .callback(new MaterialDialog.ButtonCallback(){
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            if(doNotShowAgainCB.isChecked()){
                                Prefs.setShowDragDropDialog(mContext, false);
                            }
                        }
                    })
                    .build()
                    .show();
        //Show apps / shortcuts showcase
        //Added a short delay to ensure that everything has been properly inflated
        }else if(Prefs.isShowAppsShortcutsShowcase(mContext)) {
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    runShowcase();
                }
            };
            handler.postDelayed(r, 200);
        }

		// Finishing and then starting the same intent rebuilds every page from the database after
		// the swap, and the restarted activity keeps the original extras.
		swapLRReceiver = new BroadcastReceiver(){
			@Override
	         public void onReceive(Context context, Intent intent) {
				((Activity)mContext).finish();
				((Activity)mContext).startActivity(((Activity) mContext).getIntent());
		     }
		};

        // onAddMultipleApps removes the first entry of the list extra, so it needs the list to
        // hold at least one app; an empty list throws IndexOutOfBoundsException.
        if(isMultipleApps){
            multipleApps = startIntent.getParcelableArrayListExtra("multiple_apps");
            onAddMultipleApps();
        }
		
	}


    /**
     * Shows the selection bar, locks paging until finishMultipleSelection unlocks it, takes the
     * first queued app as current and gives the rest to a horizontal MultipleAppsRecyclerAdapter.
     * Example: a list of A, B and C makes A current and leaves B and C in the strip.
     */
    private void onAddMultipleApps(){
        multipleSelLayout = (ViewGroup) findViewById(R.id.multiple_layout);
        multipleSelIcon = (ImageView) multipleSelLayout.findViewById(R.id.current_app);
        multipleAppsList = (RecyclerView) multipleSelLayout.findViewById(R.id.recycler_apps);

        View cancelButton = multipleSelLayout.findViewById(R.id.multiple_cancel_imagebutton);
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finishMultipleSelection();
            }
        });

        View trashButton = multipleSelLayout.findViewById(R.id.multiple_trash_imagebutton);
        trashButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The trash button skips the current app without placing it; when nothing is left
                // in the queue, it ends the mode.
                multiSelDeleteOne();
            }
        });

        setPagingLocked(true);

        multipleSelLayout.setVisibility(View.VISIBLE);
        currentApp = multipleApps.remove(0);
        multipleSelIcon.setImageDrawable(ImageUtils.byteArrayToDrawable(currentApp.getIconByteArray(), mContext, 0));

        multipleAppsList.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        multipleAppsList.setLayoutManager(layoutManager);

        //Assign adapter to RecyclerView
        multipleAppsAdapter = new MultipleAppsRecyclerAdapter(multipleApps, mContext);
        multipleAppsList.setAdapter(multipleAppsAdapter);
    }

    /*
    Moves on to the next pending app, or ends the multiple selection when none are left.
    */
    private void multiSelDeleteOne(){
        // The check uses the adapter's count rather than multipleApps, and the app that removeItem
        // returns becomes current.
        if(multipleAppsAdapter.getItemCount() > 0){
            currentApp = multipleAppsAdapter.removeItem();
            multipleSelIcon.setImageDrawable(ImageUtils.byteArrayToDrawable(currentApp.getIconByteArray(), mContext, 0));
        }else{
            finishMultipleSelection();
        }
    }

    /**
     * Clears the mode flag and the current app, hides the bar and unlocks paging. The cancel
     * button calls it, and so does multiSelDeleteOne once the queue is empty.
     */
    private void finishMultipleSelection(){
        isMultipleApps = false;
        currentApp = null;
        multipleSelLayout.setVisibility(View.GONE);
        setPagingLocked(false);
    }

    /*
    Called each time a cell is selected. In multiple apps mode returns the current app and
    advances to the next one, otherwise returns null.
    */
    protected CellData onCellClicked(){
        // Example with A current and B queued: the first click returns A and makes B current. The
        // second click returns B and, because the adapter is now empty, ends the mode, so every
        // later click returns null.
        CellData cell = null;
        if(isMultipleApps){
            cell = currentApp;
            multiSelDeleteOne();
        }
        return cell;
    }
	
	/**
	 * Builds a two-step showcase: first the sized placeholder cell, then the toolbar's third
	 * child. Only dismissing the second step clears the preference, so if the screen closes before
	 * that step, the sequence runs again on the next launch.
	 */
	private void runShowcase(){

        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(150); // 150 ms between each showcase view

        Log.d("shc", "toolbar childs: "+toolbar.getChildCount());

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence((Activity)mContext);

        sequence.setConfig(config);

        sequence.addSequenceItem(new MaterialShowcaseView.Builder((Activity)mContext)
                    .setTarget(cellForShowcase)
                    .setContentText(getString(R.string.first_grid_content))
                    .setDismissOnTouch(true)
                .setDismissTextColor(getResources().getColor(R.color.red_accent))
                    .build()
        );

        // Kept in a final variable so that the dismiss listener can recognise the last step by
        // identity.
        final MaterialShowcaseView lastShowcase = new MaterialShowcaseView.Builder((Activity)mContext)
                .setTarget(toolbar.getChildAt(2))
                .setContentText(getString(R.string.first_grid_menu))
                .setDismissOnTouch(true)
                .setDismissTextColor(getResources().getColor(R.color.primary_color))
                .build();

        sequence.addSequenceItem(lastShowcase);

        sequence.start();

        sequence.setOnItemDismissedListener(new MaterialShowcaseSequence.OnSequenceItemDismissedListener() {
            @Override
            public void onDismiss(MaterialShowcaseView itemView, int position) {

                //If user has dismissed last showcase, don't show it again
                if(itemView == lastShowcase){
                    Prefs.setShowAppsShortcutsShowcase(mContext, false);
                }
            }
        });
    }
	
	@Override
	protected void onStop(){
		// Unregistering here pairs with the registration in the swap action, so the restart
		// broadcast only reaches an activity that has not stopped.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(swapLRReceiver);
		super.onStop();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.grids_config_tabs_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// All grid actions work on the pager's current item, which the adapter resolves to a grid
		// id through its title lookup.
		switch (item.getItemId()) {
		case R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		case R.id.action_grids_size:
			openGridsSize();
			return true;
		case R.id.action_grid_name:
			openGridName(adapter.getNameFromPosition(pager.getCurrentItem()), adapter.getIdFromPosition(pager.getCurrentItem()));
			return true;
		case R.id.action_new_grid:
			// Passes an empty name and the id -2 to the folder naming dialog for a new grid.
			createGrid("", -2);
			return true;
		case R.id.action_delete:
			onDeleteGrid();
			return true;
		case R.id.swap_left_right:
			
			// Reloads the map, so the swap covers every stored grid id in the database's map
			// rather than only the tabs the adapter was built with.
			final HashMap<Integer, String> tablesMap = StoreMapOfTables.getMapOfTables(mContext);
			final ArrayList<Integer> listOfIds = new ArrayList<Integer>();
			
			// Grid dimensions are stored as strings in the default preferences, with defaults of 3
			// columns by 4 rows; a non-numeric value throws NumberFormatException here.
			final int numberOfColumns = Integer.parseInt(settings.getString("numberOfColumns", "3"));
			final int numberOfRows = Integer.parseInt(settings.getString("numberOfRows", "4"));
			
			for(Map.Entry<Integer,String> entry : tablesMap.entrySet()) {
				int tableId = entry.getKey();
				
				listOfIds.add(tableId);
			}
			
			// Registered once, before the worker thread starts, so the completion broadcast sent
			// after the swap reaches this activity. The receiver is unregistered in onStop.
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(swapLRReceiver);
			LocalBroadcastManager.getInstance(mContext).registerReceiver(swapLRReceiver, new IntentFilter(getPackageName()+".swap_lr_finished"));
			// The database swap runs off the main thread. Only the broadcast it sends afterwards
			// reaches the activity, through the receiver registered just above.
			new Thread(
					new Runnable(){
						@Override
						public void run(){
							GridsDBAccess gridsDBAccess = new GridsDBAccess(mContext);
							gridsDBAccess.swapLeftAndRight(listOfIds, numberOfRows, numberOfColumns);  
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(getPackageName()+".swap_lr_finished"));
						}
					}
			).start();
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Refuses to delete the grid named by the tableToLaunch preference (default 0) and shows a
	 * toast instead; for any other grid, DeleteGridDialogFragment receives the current name and
	 * id.
	 */
	private void onDeleteGrid(){
		int id = adapter.getIdFromPosition(pager.getCurrentItem());
		String name = adapter.getNameFromPosition(pager.getCurrentItem());
		
		String mainTab = settings.getString("tableToLaunch", "0");
		
		//Don't delete main table
		if(id == Integer.valueOf(mainTab)){
			Toast.makeText(this, getString(R.string.cannot_delete_grid), Toast.LENGTH_LONG).show();
		}else{
			Bundle bundle = new Bundle();
			bundle.putString("gridName", name);
			bundle.putInt("gridId", id);
			
			DialogFragment newFragment = DeleteGridDialogFragment.newInstance(bundle);
		    newFragment.show(getSupportFragmentManager(), "dialog");
		}
	}
	
	/**
	 * Creating a grid and renaming one both open FolderNameDialog under the same dialog tag;
	 * openGridName differs only by also passing renaming as true.
	 */
	private void createGrid(String gridName, int id){
		Bundle bundle = new Bundle();
		bundle.putString("gridName", gridName);
		bundle.putInt("gridId", id);
		
		DialogFragment newFragment = FolderNameDialog.newInstance(bundle);
	    newFragment.show(getSupportFragmentManager(), "dialog");
	}
	
	private void openGridName(String gridName, int id){
		Bundle bundle = new Bundle();
		bundle.putString("gridName", gridName);
		bundle.putInt("gridId", id);
		bundle.putBoolean("renaming", true);
		
		DialogFragment newFragment = FolderNameDialog.newInstance(bundle);
	    newFragment.show(getSupportFragmentManager(), "dialog");
	}
	
	/**
	 * Sends only the current grid id to GridsSettingsDialog.
	 */
	private void openGridsSize(){
		int id = adapter.getIdFromPosition(pager.getCurrentItem());
		
		Bundle bundle = new Bundle();
		bundle.putInt("gridId", id);
		
		DialogFragment newFragment = GridsSettingsDialog.newInstance(bundle);
	    newFragment.show(getSupportFragmentManager(), "dialog");
	}
	

	/**
	 * Counts entries of the freshly loaded map in iteration order, the same kind of walk the
	 * adapter used for its titles, until the key matches. Example: with entries 0 then 5, id 5
	 * gives position 1, and an unknown id gives 0.
	 */
	private int getPositionFromId(int id){
		int position = 0;
		gridsMap = StoreMapOfTables.getMapOfTables(this);
    	for(Map.Entry<Integer,String> entry : gridsMap.entrySet()) {
    	    if (entry.getKey() == id){
    	    	return position;
    	    }
    	    position++;
    	}
    	return 0;
	}
	
	/**
	 * Reverse of getPositionFromId: returns the key at the given position in iteration order, or 0
	 * when the position is past the end. askForSettingsPermission uses it to put the current grid
	 * in the return intent.
	 */
	private int getIdFromPosition(int position){
		int currPosition = 0;
		gridsMap = StoreMapOfTables.getMapOfTables(this);
    	for(Map.Entry<Integer,String> entry : gridsMap.entrySet()) {
    	    if (currPosition == position){
    	    	return entry.getKey();
    	    }
    	    currPosition++;
    	}
    	return 0;
	}
	
	public void showTrash(){
		trashLayout.setVisibility(View.VISIBLE);
	}
	
	public void hideTrash(){
		// The visibility is set only when the trash is not already gone.
		if(trashLayout.getVisibility() != View.GONE){
			trashLayout.setVisibility(View.GONE);
		}
	}
	
	public void setPagingLocked(Boolean value){
		pager.setPagingLocked(value);
	}
	
	//FOR DRAG & DROP DELETE CUSTOM AND APP CELLS
	public void setDragListenerToTrash(View.OnDragListener dragListener){
		// Installing a new listener also resets the trash icon to its white idle state.
		trashLayout.setOnDragListener(dragListener);
		viewLeftTrash();
	}
	
	public void viewOverTrash(){
		// Shows the red icon while a dragged view is over the trash; viewLeftTrash restores the
		// white one.
		ImageView imageView = (ImageView) trashLayout.findViewById(R.id.trash_imageview);
		imageView.setImageResource(R.drawable.ic_delete_red_48dp);
	}
	
	public void viewLeftTrash(){
		ImageView imageView = (ImageView) trashLayout.findViewById(R.id.trash_imageview);
		imageView.setImageResource(R.drawable.ic_delete_white_48dp);
	}

	/**
	 * Maps a permission constant from the launch intent to a settings dialog, a runtime request,
	 * or both. Request code 0 covers the call and contact sets; codes 1 to 6 cover the wifi,
	 * camera, write settings and bluetooth requests. Values that match no case do nothing.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void askForPermission(final int permission){

		switch (permission){
			case USAGE_PERMISSION:
				askForSettingsPermission(0);
				break;
			case AUTOROTATE_PERMISSION:
				// The autorotate case opens the system settings dialog and, right away, also
				// requests WRITE_SETTINGS with code 5.
				askForSettingsPermission(8);
				String[] writeSettingsPermission = {Manifest.permission.WRITE_SETTINGS};
				askForPermission(writeSettingsPermission, R.string.permissions_autorotate_title, R.string.permissions_autorotate_message2, 5);
				break;
            case FLASHLIGHT_PERMISSION:
                String[] cameraPermission = {Manifest.permission.CAMERA};
                askForPermission(cameraPermission, R.string.permissions_flashlight_title, R.string.permissions_flashlight_message, 4);
                break;
            case BLUETOOTH_PERMISSION:
                String[] bluetoothPermission = {Manifest.permission.BLUETOOTH_ADMIN};
                askForPermission(bluetoothPermission, R.string.permissions_bluetooth_title, R.string.permissions_bluetooth_message, 6);
                break;
            case READ_WIFI_PERMISSION:
				String[] readPermission = {Manifest.permission.ACCESS_WIFI_STATE};
                askForPermission(readPermission, R.string.permissions_wifi_title, R.string.permissions_wifi_message, 2);
                break;
            case WRITE_WIFI_PERMISSION:
                String[] writePermission = {Manifest.permission.CHANGE_WIFI_STATE};
                askForPermission(writePermission, R.string.permissions_wifi_title, R.string.permissions_wifi_message, 3);
                break;
			case RW_WIFI_PERMISSION:
				String[] wifiPermissions = {Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE};
				askForPermission(wifiPermissions, R.string.permissions_wifi_title, R.string.permissions_wifi_message, 1);
				break;
			case READ_CALL_CONTACTS_PERMISSION:
				String[] callsPermissions = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG,
						Manifest.permission.READ_CONTACTS};
				askForPermission(callsPermissions, R.string.permissions_call_logs_title, R.string.permissions_call_contacts_message, 0);
				break;
			case READ_CALL_LOG_PERMISSION:
				String[] logPermissions = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG};
				askForPermission(logPermissions, R.string.permissions_call_logs_title, R.string.permissions_call_logs_message, 0);
				break;
			case READ_CONTACTS_PERMISSION:
				String[] contactsPermissions = {Manifest.permission.READ_CONTACTS};
				askForPermission(contactsPermissions, R.string.permissions_call_logs_title, R.string.permissions_contacts_message, 0);
				break;
		}

	}

	/**
	 * Shows the rationale dialog only when the platform asks for one for the first permission in
	 * the array; the rest of the set always goes into the same request.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void askForPermission(final String[] permission, final int title, final int content, final int permCode) {

		//Explain why the permission is needed
		if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission[0])){
            new MaterialDialog.Builder(mContext)
                    .title(title)
                    .content(getResources().getString(content))
                    .positiveText(R.string.positive_button_generic)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The button dismisses the dialog after 150 ms, and the dismiss
                            // listener then sends the request, so closing the dialog in any way
                            // also starts the request.
                            final MaterialDialog finalDialog = dialog;

                            Handler handler = new Handler();
                            Runnable r = new Runnable() {
                                public void run() {
                                    finalDialog.dismiss();
                                }
                            };
                            handler.postDelayed(r, 150);

                        }
                    })
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            requestPermissions(permission, permCode);
                        }
                    })
                    .show();
		//No explanation, just ask for permission
		}else{
			Log.d("perm", "Request permissions, perm:"+permission[0]+" permCode:"+permCode);
			// Without a rationale, the request goes out at once with the same code.
			requestPermissions(permission, permCode);
        }

	}

	@TargetApi(Build.VERSION_CODES.M)
	private void askForSettingsPermission(final int which){
        Log.d("dialfa", "ask for settings permission");

        View mLayout = View.inflate(mContext, R.layout.do_not_show_dialog, null);

        final CheckBox doNotShowAgainCB = (CheckBox) mLayout.findViewById(R.id.do_not_show_checkbox);
        TextView mTextView = (TextView) mLayout.findViewById(R.id.content_tv);

        int content, title, positive,negative;

        if(which == 0){
            content = R.string.permission_apps_usage_features;
            title = R.string.permissions_usage_title;
            positive = R.string.permissions_usage_positive_button;
            negative = R.string.permissions_usage_negative_button;
        }else{
            content = R.string.permissions_autorotate_message2;
            title = R.string.permissions_autorotate_title;
            positive = R.string.permissions_usage_positive_button;
            negative = R.string.permissions_usage_negative_button;
        }

        mTextView.setText(content);

        new MaterialDialog.Builder(mContext)
                .title(title)
                .customView(mLayout, false)
                .negativeText(negative)
                .positiveText(positive)
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Log.d("dialfa", "dont show checkd:"+doNotShowAgainCB.isChecked());
                        // Both buttons store the do-not-show choice under the preference for this
                        // kind of dialog.
                        if(doNotShowAgainCB.isChecked()){
                            if(which == 0){
                                Prefs.setShowUsageDialog(mContext, false);
                            }else{
                                Prefs.setShowAutorotate(mContext, false);
                            }
                        }

                        Intent redirectToPermission;
                        Log.d("perm", "intent correcte");
                        //Open Apps Usage settings
                        if(which == 0){
                            // Return intent that reopens this activity on the current grid.
                            // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing
                            // instance of it, and the intent is handed to SettingsUtils together
                            // with this activity.
                            redirectToPermission = new Intent(mContext, GridsConfigTabsActivity.class);
                            redirectToPermission.putExtra("id", getIdFromPosition(pager.getCurrentItem()));
                            redirectToPermission.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            SettingsUtils.takeToAppsUsageSettings((Activity) mContext, redirectToPermission);
                        //Modify Android System settings
                        }else{
                            redirectToPermission = new Intent(mContext,GridsConfigTabsActivity.class);
                            redirectToPermission.putExtra("id", getIdFromPosition(pager.getCurrentItem()));
                            redirectToPermission.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            SettingsUtils.takeToModify((Activity) mContext, redirectToPermission);
                        }
                    }
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        if(doNotShowAgainCB.isChecked()){
                            if(which == 0){
                                Prefs.setShowUsageDialog(mContext, false);
                            }else{
                                Prefs.setShowAutorotate(mContext, false);
                            }
                        }
                    }
                }
        ).build().show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean usageStatsEnabled(){

        try {
            PackageManager packageManager = mContext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    applicationInfo.uid, applicationInfo.packageName);
            if(mode == AppOpsManager.MODE_ALLOWED){
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {

        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Request code 0 is the code askForPermission uses for the call log and contacts sets;
            // this result is only logged, as are all other results.
            case USAGE_PERMISSION: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Log.d("perm", "Read call log denied");

                }
                break;
            }
            default:
                Log.d("perm", "request result: perm:"+permissions+" results:"+grantResults);
        }
    }

    @Override
	protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("apps.ipsofacto.swiftopen.Settings.GridsConfigTabsActivity");
		super.onResume();
	}
    @Override
    protected void onStart(){
        AppStartTrace.setLauncherActivityOnStartTime("apps.ipsofacto.swiftopen.Settings.GridsConfigTabsActivity");
        super.onStart();
    }

	/**
	 * Serves one GridConfigFragment per grid. The titles array is a snapshot of gridsMap taken in
	 * the constructor, so the count and the titles stay fixed for this adapter even when the field
	 * is reloaded later.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter{
		private String titles[];
		ArrayList<String> gridTitles;
	
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
			
			setTitles();
		}
		
		private void setTitles(){
			titles = new String[gridsMap.size()];
			int c = 0;
			for(Map.Entry<Integer,String> entry : gridsMap.entrySet()) {
			    titles[c] = entry.getValue();
			    c++;
			}
		}
		
		/**
		 * Finds the id by comparing each map value with the title at this position, and returns 0
		 * when no value matches.
		 */
		public int getIdFromPosition(int position){
			for(Map.Entry<Integer,String> entry : gridsMap.entrySet()) {
			    if(entry.getValue().equals(titles[position])){
			    	return entry.getKey();
			    }
			}
			return 0;
		}
		public String getNameFromPosition(int position){
			return titles[position];
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Each page is created from a grid id rather than a position; FragmentPagerAdapter
			// calls this only when it has no fragment stored for that position yet.
			return GridConfigFragment.newInstance(getIdFromPosition(position));
		}

	}

}
