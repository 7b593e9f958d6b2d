/*
 * Edits one launcher grid. Row and column counts come from the default shared preferences, and the
 * grid's id and name come from the starting intent. A TableLayout of cell views is built from
 * GridsDBAccess records. Tapping a cell opens a chooser: empty and alt+tab entries are written
 * directly, applications and folders are passed to ListOfApps and SetupFolderDialog, and shortcuts
 * go through a chain of startActivityForResult steps that ends in completeAddShortcut. After each
 * write, reloadConfigTable restarts the activity so the grid is rebuilt from the database. The
 * rename fields set by the text watcher are saved by storeName on onStop and on back press, and a
 * running FloatingLauncherAndDetector is told about changes.
 */
package apps.ipsofacto.swiftopen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import apps.ipsofacto.swiftopen.Database.DatabaseHelper;
import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.Settings.ListOfApps;
import apps.ipsofacto.swiftopen.Settings.SetupFolderDialog;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.FolderData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;
import wei.mark.standout.StandOutWindow;

public class ConfigTable extends Activity {
	TableLayout table;
	ArrayList list_cells;
	
	boolean listInitialized = false;
	
	boolean[] modifiedList;
	
	/**
	 * Both are parsed in onCreate with defaults of 5 and 3. They bound the layout loops and the
	 * row and column asked of the database, so a 5 by 3 grid means 15 cell views and 15 cell
	 * reads.
	 */
	int numberOfRows;
	int numberOfColumns;
	/**
	 * These request codes tell apart the three picker steps that onActivityResult routes to
	 * processShortcut, completeAddShortcut and completeAddApplication.
	 */
	private static final int REQUEST_PICK_SHORTCUT = 1;
	private static final int REQUEST_CREATE_SHORTCUT = 2;
	private static final int REQUEST_ALL_APPLICATION = 3;

	/**
	 * Both are -1 until a cell is tapped. They are then filled from the row and cell view tags.
	 * The shortcut result chain and the folder, app and cell writers all read these fields later,
	 * so they must still name the tapped cell when a result comes back.
	 */
	int rowClicked = -1;
	int columnClicked = -1;
	private static String TAG = "AddShortActivity";
	private PackageManager pm = null;
	int tableId;
	String tableName;
	/**
	 * Stays null until the text watcher accepts an edit, and it is only meaningful while validName
	 * is true.
	 */
	String newTableName;
	boolean validName;
	/**
	 * Seeded from the "restartSettings" extra. It is overwritten by the text watcher and decides
	 * whether onBackPressed stores the name before leaving.
	 */
	boolean restartSettings= false;
	
	Context mContext;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnCreateTime("apps.ipsofacto.swiftopen.ConfigTable");
		super.onCreate(savedInstanceState);
		mContext = this;
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ConfigTable.this);
		// The preferences hold these counts as strings, so a non-numeric value throws
		// NumberFormatException here.
		numberOfRows = Integer.parseInt(settings.getString("numberOfRows", "5"));; 
		numberOfColumns = Integer.parseInt(settings.getString("numberOfColumns", "3"));
		
		
		Intent intent = getIntent();
		// These extras are the same ones reloadConfigTable writes before restarting, so a restart
		// reopens the same grid with the edited name.
		tableId  = intent.getIntExtra("id", 0);
		tableName = intent.getStringExtra("name");
		Log.d("map", "tableid:" + tableId + " tableName: "+ tableName);
		restartSettings = intent.getBooleanExtra("restartSettings", false);
		Log.d("settFal", "tableId: "+ tableId);
		Log.d("settFal", "restartSet: "+ restartSettings);
		
		setContentView(R.layout.config_table);
		
		//Table layout
		table = (TableLayout)findViewById(R.id.tableLayout1);
		table.setStretchAllColumns(true);
		// getCellView fetches its own PackageManager, so building the grid does not depend on the
		// pm field assigned just below.
		createAppSquareTable(table);
		
		//Packagemanager
		pm = getPackageManager();
		
		Button delete = (Button) findViewById(R.id.delete);
		Button setMain = (Button) findViewById(R.id.set_main);
		
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteTable();
			}
		});
		
		setMain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				//Change default table for launcher
				Log.d("stfa", "table before button:"+Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString("tableToLaunch", "0")));
				

				// The id is stored as a string because every reader of "tableToLaunch" in this
				// class uses getString and parses it.
				SharedPreferences.Editor editor = settings.edit();
                editor.putString("tableToLaunch", String.valueOf(tableId));
                editor.apply();
                Log.d("stfa", "table after button:"+Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString("tableToLaunch", "0")));
                
				// The floating window is only notified while its static isRunning flag is set. The
				// bundle carries the changed preference key and its new integer value.
				if(FloatingLauncherAndDetector.isRunning){
					Bundle bun = new Bundle();
                	bun.putString("key", "tableToLaunch");
                	bun.putInt("intVal", tableId);
					FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 1, bun, null, StandOutWindow.DISREGARD_ID);
				}
			}
		});
		final ValidatableEditText tableNameET = (ValidatableEditText) findViewById(R.id.table_name_config_v_et);
		// getWrongTableNames supplies the rejected names: the empty string and the name of every
		// other grid, so a grid may keep its own name.
		tableNameET.setWrongStrings(getWrongTableNames());
		tableNameET.setText(tableName);
		

		// The watcher is added after setText, so the initial name never fires it. newTableName
		// stays null and validName false until the user edits the field.
		tableNameET.addTextChangedListener(new TextWatcher() {


			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// A valid name is recorded and only raises restartSettings when it differs from
				// the stored name. For example, typing "Work" over "Main" sets the flag. Invalid
				// text clears both flags, so storeName never saves it.
				if(tableNameET.isTextValid()) {

					newTableName = tableNameET.getText().toString();
					validName = true;
					if (!newTableName.equals(tableName)) {
						restartSettings = true;
					}

				}
				else {
					validName = false;
					restartSettings = false;
				}
			}



		});
	
		
	}
	@Override
	public void onBackPressed() {
		// Returns to the settings screen opened at "appsTablePrefScreen". A pending rename is
		// stored first only when restartSettings is set.
		finish();
		Intent intent = new Intent(this, SettingsActivityMain.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("PREFERENCE_SCREEN_KEY", "appsTablePrefScreen");
		if(restartSettings) {
			storeName();
		}
		startActivity(intent);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// onStop also runs when a picker or another screen comes to the front, so a valid rename
		// is saved then. After it succeeds, tableName equals newTableName and later calls do
		// nothing.
		storeName();
	}
	private void storeName() {
		Log.d("map", "on STOP");
			// validName is checked first because it is only true once newTableName has been
			// assigned, so equals is never called on null.
			if(validName && !newTableName.equals(tableName)) {
				StoreMapOfTables.putTable(tableId, newTableName, this);
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ConfigTable.this);
				String mainTab = settings.getString("tableToLaunch", "0");
				int mainTableId = Integer.valueOf(mainTab);
				if (tableId == mainTableId) {
					SharedPreferences.Editor editor = settings.edit(); 
					editor.putString("tableToLaunch", String.valueOf(tableId));
					editor.apply();
				}
				Log.d("map", "name updated");
				// Taking over the new name makes repeated calls from onStop and onBackPressed
				// no-ops until the user edits again.
				tableName = newTableName;
				
				// The same message (code 14, no bundle) is sent after deleteTable removes a grid,
				// that is, after the stored map of grids changes.
				if(FloatingLauncherAndDetector.isRunning){
		    		FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 14, null, null, StandOutWindow.DISREGARD_ID);
		    	}
			}
		
		
	}
	/**
	 * Builds the names the name field must reject. With the stored map {0: "Main", 1: "Work"} and
	 * tableId 1, the result is ["", "Main"].
	 */
	private ArrayList<String> getWrongTableNames() {
		
		ArrayList<String> wrongNames = new ArrayList<>();
		//We don't want the table name to be empty
		wrongNames.add("");
		
		Map<Integer,String> map = StoreMapOfTables.getMapOfTables(this);
		//We don't want the table to be called as another one
		for (Map.Entry<Integer, String> entry : map.entrySet() ) {
			if(entry.getKey() != tableId) {
				wrongNames.add(entry.getValue());
			}
			
		}
	
		return wrongNames;
	
	}
	/**
	 * The launch grid cannot be deleted. When the preference was never written, it reads as "0",
	 * so grid 0 counts as the launch grid.
	 */
	private void deleteTable() {
		String mainTab = PreferenceManager.getDefaultSharedPreferences(ConfigTable.this).getString("tableToLaunch", "0");
		int mainTableId = Integer.valueOf(mainTab);
		if( tableId == mainTableId) {
			Toast.makeText(this, "You can't delete the main table", Toast.LENGTH_LONG).show();
		}
		else {
			StoreMapOfTables.removeTable(tableId, this);
			// Clearing validName keeps the onStop that follows finish from storing a name again
			// for the grid just removed.
			validName = false;
			finish();	

			if(FloatingLauncherAndDetector.isRunning){
				FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 14, null, null, StandOutWindow.DISREGARD_ID);
			}
			
			Intent intent = new Intent(this, SettingsActivityMain.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("PREFERENCE_SCREEN_KEY", "appsTablePrefScreen");
			startActivity(intent);
		}
		
	}
	public void initList() {
		listInitialized = true;
		
		
	}
	/**
	 * Fills the table with numberOfRows rows, each holding numberOfColumns centred "Column"
	 * labels. Each row has layout weight 1 so the rows share the height equally.
	 */
	public void createTextTable(TableLayout table) {
		for(int i = 0; i < numberOfRows; i++) {
			TableRow tr = new TableRow(this);
			tr.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			tr.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT, 1));
			
			for(int j = 0; j < numberOfColumns; j++) {
				TextView tv = new TextView(this);
				tv.setText("Column");
				tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				tr.addView(tv);
			}
			
			table.addView(tr);
		}
		
	}
	/**
	 * The row tag i and the cell tag j are what the click listener reads back to find the tapped
	 * position. Changing either tag or the row-and-cell nesting breaks rowClicked and
	 * columnClicked.
	 */
	public void createAppSquareTable(TableLayout table) {
		
		for(int i =0 ; i < numberOfRows; i++) {
			TableRow tr = new TableRow(this);
			tr.setTag(i);
			tr.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			tr.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT, 1));
			for(int j = 0; j < numberOfColumns; j++) {
				View appSquare = getCellView(i , j);
				appSquare.setTag(j);
				// A width of 0 with weight 1 gives every column an equal share of the row's width.
				appSquare.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1));
				tr.addView(appSquare);
			}
			
			table.addView(tr);
			
		}
	}
	/**
	 * Inflates one cell and fills its label and icon from the database record for (tableId, row,
	 * column). It then attaches the chooser that edits that cell.
	 */
	@SuppressWarnings("deprecation")
	private View getCellView(final int row, final int column) {
		
		View cellView = LayoutInflater.from(this).inflate(R.layout.app_square,null );
		
		PackageManager pm = mContext.getPackageManager();
		GridsDBAccess tableGrid = new GridsDBAccess(mContext);

		String text = null;
		Drawable icon = null;
		FolderData fData = null;
		String fName = null;
		CellData cellData = tableGrid.getCellData(tableId, row, column);
		// Cell types: 0 empty, 1 app, 2 shortcut, 3 activity, 4 folder, 5 alt+tab
		switch(cellData.getType()) {
		case 0: {
			text = "";
			// An empty cell shows the add icon and no label.
			icon = getResources().getDrawable(R.drawable.ic_add);
			break;
		}
		case 1: {
			
			
			text = cellData.getName();
			
		
			byte[] bitmapdata = cellData.getIconByteArray();
			// Stored icon bytes are decoded into a bitmap drawable. completeAddShortcut writes
			// these bytes as PNG for shortcut and activity cells.
			Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
			//Set Icon
			icon =  new BitmapDrawable(getResources(), bitmap);
		
			
			break;
		}
		case 2: {
			
			
			text = cellData.getName();
		
			
			byte[] bitmapdata = cellData.getIconByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
			//Set Icon
			icon =  new BitmapDrawable(getResources(), bitmap);
			break;
		}
		case 3: {
			Log.d("nullPointer","ACTVITY");
			//Load text
				text = cellData.getName();
				
				byte[] bitmapdata = cellData.getIconByteArray();
				Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
				//Set Icon
				icon =  new BitmapDrawable(getResources(), bitmap);
				break;
		}
		case 4: {
			
			//Get folderData
			text = cellData.getName();
			byte[] bitmapdata = cellData.getIconByteArray();
			// Folder icon bytes are decoded only when present. Otherwise the icon from the layout
			// stays.
			if (bitmapdata != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
				icon =  new BitmapDrawable(getResources(), bitmap);
			}
			// For folders, the launch-intent column holds the linked grid id and the action column
			// holds a time, both parsed as ints. A non-numeric value throws. This data prefills
			// the folder dialog on the next tap.
			fData = new FolderData();
			fData.setTableId(Integer.parseInt(cellData.getLaunchIntent()));
			fData.setTime(Integer.parseInt(cellData.getAction()));
			fData.setIconByteArray(bitmapdata);
			
			fName = cellData.getName();
			
			break;
		}
		case 5: {
			// Alt+tab uses a fixed label and a bundled icon rather than stored data.
			text = "Alt + tab";
			icon = getResources().getDrawable(R.drawable.ic_alt_tab);
			break;
		}
		default:
			// An unknown type leaves both text and icon null, so the label is blank and the
			// layout's own icon shows.
			Log.d("nullPointer","DEFAULT");
			break;
		}
		
		TextView cellName = (TextView) cellView.findViewById(R.id.permissions_textview);
		cellName.setText(text);
					
		if (icon != null) {
			ImageView cellIcon = (ImageView) cellView.findViewById(R.id.icon);
			cellIcon.setImageDrawable(icon);
		}
		// Folder data is captured per cell at build time, while the row and column are read from
		// the view tags at click time.
		final  FolderData capturedFolderData = fData;
		final String capturedFolderName = fName;
		
		cellView.setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				rowClicked = (int)((TableRow)v.getParent()).getTag();
				columnClicked = (int)v.getTag();
				// The positions in these arrays are the "which" values handled in the switch
				// below, so reordering one requires reordering the other.
				CharSequence[]  itemsBefore= new CharSequence[] {"Empty", "Applications", "Shortcuts", "Folder", "Back", "Alt+tab"};
				CharSequence[] itemsL = new CharSequence[] {"Empty", "Applications", "Shortcuts", "Folder", "Back"};
				CharSequence[] items;
				int currentapiVersion = android.os.Build.VERSION.SDK_INT;
				Log.d("fLand", "api version: "+currentapiVersion);
				// From KITKAT_WATCH onward, the "Alt+tab" entry is dropped, so which == 5 can only
				// happen on older versions.
				if (currentapiVersion >= android.os.Build.VERSION_CODES.KITKAT_WATCH){
					items = itemsL;
					Log.d("fLand","Versió L");
				} else{
					Log.d("fLand","NO L");
					items = itemsBefore;
				}
				
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			    builder.setTitle("Choose what to put in the Cell:");
			    builder.setItems(items, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	
			        	switch (which) {
			        		case 0: {
			        			addEmptyCell();
			        			break;
			        		}
			        		
			        		
			        		case 1: {
			        			
			        			// ListOfApps receives the tapped position, the grid id and the
			        			// current name, including an unsaved valid edit.
			        			final Intent int_app = new Intent(ConfigTable.this, ListOfApps.class);
			        			
			        			Bundle dataMap = new Bundle();
			        			dataMap.putInt("row", rowClicked);
			        			dataMap.putInt("column", columnClicked);
			        			dataMap.putInt("table", tableId);
			        			dataMap.putString("tableName", getTableNameForReload());
			        			int_app.putExtras(dataMap);
			        			startActivity(int_app);
			        			break;
			        		}
			        		case 2: {
			        			createShortcutDialog();
			        			break;
			        		}
			        		case 3: {
			        			
			        			// A new folder opens with an empty name and -1 for both time and
			        			// linked grid. An existing folder opens prefilled with its stored
			        			// values.
			        			if(capturedFolderData == null) {
			        				
			        				createFolderDialog("", -1, -1, null);
			        			}
			        			else {
			        				
			        				createFolderDialog(capturedFolderName, capturedFolderData.getTime(), capturedFolderData.getTableId(), capturedFolderData.getIconByteArray());
			        			}

			        			break;
			        		}
			        		case 4: {
			        			// "Back" always uses that name, no linked grid and no icon. It
			        			// keeps the earlier time only when the cell already held a folder.
			        			if(capturedFolderData == null) {
			        				createFolderDialog("Back", -1, -1, null);
			        			}
			        			else {
			        				createFolderDialog("Back", capturedFolderData.getTime(), -1, null);
			        			}
			        			break;
			        		}
			        		case 5: {
			        			addAltTabCell();
			        			break;
			        		}
			        	}
			            
			        }
			    });

			    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    	@Override
			        public void onClick(DialogInterface dialog, int which) {
			    		
			    	}
			    });

			    AlertDialog dialog = builder.create();
			    dialog.show();
			
			}
		});
			
		
		
		return cellView;
	}

	/**
	 * Writes a type 0 record for the tapped cell and reloads so the view matches the database.
	 */
	private void addEmptyCell() {
		CellData cellD = new CellData();
		cellD.setColumn(columnClicked);
		cellD.setRow(rowClicked);
		cellD.setTable(tableId);
		cellD.setType(0);
		
		GridsDBAccess tableGrid = new GridsDBAccess(mContext);
		tableGrid.updateCell(cellD);
		reloadConfigTable(false);

	}
	private void addAltTabCell() {
		CellData cellD = new CellData();
		cellD.setColumn(columnClicked);
		cellD.setRow(rowClicked);
		cellD.setTable(tableId);
		cellD.setType(5);

		DatabaseHelper.getInstance(mContext);
		GridsDBAccess tableGrid = new GridsDBAccess(mContext);
		tableGrid.updateCell(cellD);
		reloadConfigTable(false);
	}
	/**
	 * Example: with stored name "Main", a valid edit "Games" returns "Games", while an invalid
	 * empty edit returns "Main".
	 */
	private String getTableNameForReload() {

		String ret = "";
		if(validName && newTableName!=null) {
			ret = newTableName;
		}
		else{
			ret = tableName;
		}
		return ret;
	}
	/**
	 * Reuses this activity's own intent, overwrites its extras, then finishes and restarts. The
	 * new instance re-reads the preferences and every cell. Every caller in this class passes
	 * false, which seeds restartSettings in the new instance.
	 */
	public void reloadConfigTable(boolean restartSet) {
		Log.d("map", "reloadConfig called");
		Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	intent.putExtra("id", tableId);
    	intent.putExtra("name", getTableNameForReload());
		finish();
		intent.putExtra("restartSettings", restartSet);
		startActivity(intent);
		
	}
	/**
	 * Packs the tapped position, the grid id and the prefill values into the bundle
	 * SetupFolderDialog is created from. Callers pass -1 and null when there is nothing to
	 * prefill.
	 */
	private void createFolderDialog(String fName, int fTime, int gridToLink, byte[] icon) {
		
		Bundle dataMap = new Bundle();
		dataMap.putInt("row", rowClicked);
		dataMap.putInt("column", columnClicked);
		dataMap.putInt("table", tableId);
		dataMap.putString("name", fName);
		dataMap.putInt("time", fTime);
		dataMap.putInt("tableToLink", gridToLink);
		dataMap.putByteArray("icon", icon);
		
		
		DialogFragment dialog = SetupFolderDialog.newInstance(dataMap);
	    dialog.show(getFragmentManager(), "dialog");
	}
	/**
	 * Opens the system activity picker over the handlers of ACTION_CREATE_SHORTCUT, with an empty
	 * title. The choice comes back to onActivityResult as REQUEST_PICK_SHORTCUT.
	 */
	private void createShortcutDialog() {
		
		Bundle bundle = new Bundle();
		
		ArrayList<String> shortcutNames = new ArrayList<String>();
		shortcutNames.add("");
		bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);

		ArrayList<Intent.ShortcutIconResource> shrortcutIconRes = new ArrayList<Intent.ShortcutIconResource>();
		shrortcutIconRes.add(Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher));
		
		Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
		Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
		pickIntent.putExtra(Intent.EXTRA_INTENT, shortcutIntent);
		pickIntent.putExtra(Intent.EXTRA_TITLE, "");
		pickIntent.putExtras(bundle);
		Log.d("prova", "pickIntent SC NAME:" + pickIntent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Log.d("prova", "pickIntent TITLE:" + pickIntent.getStringExtra(Intent.EXTRA_TITLE));
		startActivityForResult(pickIntent, REQUEST_PICK_SHORTCUT );
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, so backing out of any picker leaves the cell unchanged.
		if (resultCode != RESULT_CANCELED)
	        switch (requestCode) {
	        case REQUEST_PICK_SHORTCUT:
	        	Log.d("prova", "PICK_SHORTCUT, intent: "+data);
	        	Log.d("prova", "data TITLE:" + data.getStringExtra(Intent.EXTRA_TITLE));
	        	processShortcut(data);
	            break;
	        case REQUEST_CREATE_SHORTCUT:
	        	Log.d("prova", "CREATE_SHORTCUT, intent: "+data);
	            completeAddShortcut(data);
	            break;
			case REQUEST_ALL_APPLICATION:
				 Log.d("prova", "ALL_APPLICATIONS, intent: "+data);
				 completeAddApplication(data);
				break;
	        }
	
	}
	
	/**
	 * Resolves the chosen component's label and icon through the PackageManager and logs them.
	 * Nothing is written to the grid. A missing component is only logged.
	 */
	private void completeAddApplication(Intent data) {
		Log.i(TAG,"Application intent info ---->"+data);
		ComponentName componentName = data.getComponent();
		Log.i(TAG, "ComponentName Info ----> "+" "+componentName);
		try {
			ActivityInfo activityInfo = pm.getActivityInfo(componentName, 0);
			CharSequence applabel = activityInfo.loadLabel(pm);
			Drawable appIcon = activityInfo.loadIcon(pm);
			
			Log.d("priva","completeAddApp, componentName: "+componentName +", appLabel: "+applabel);
			
		} catch (PackageManager.NameNotFoundException e) {
			
			Log.e(TAG, "NameNotFoundException "+" at completeAddApplication method");
		}
	}

	/**
	 * The picked intent names the chosen shortcut creator. With EXTRA_SHORTCUT_NAME present, a
	 * second picker over launcher activities starts as REQUEST_ALL_APPLICATION. Otherwise the
	 * picked intent is launched so that app builds the shortcut, and the result arrives as
	 * REQUEST_CREATE_SHORTCUT.
	 */
	private void processShortcut(Intent intent) {
		//Get label of shortcut

		String label  = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		Log.d("prova", "pickIntent TITLE:" + intent.getStringExtra(Intent.EXTRA_TITLE));
		Log.d("prova", "processShortcut, label: "+ label);
		
		if (label != null) {
			Log.d("prova", "processShortcut, b4 new intents");
			Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
			Intent mainIntent = new Intent();
			mainIntent.setAction(Intent.ACTION_MAIN);
		    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		    Log.d("prova", "processShortcut, after new intents. pickIntent: "+pickIntent+ "\nmainintent" +mainIntent );
			pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);
			pickIntent.putExtra(Intent.EXTRA_TITLE, "");
			
			Log.d("prova", "processShortcut, after putExtra");
			Log.d("prova", "processShortcut, if. Intent: "+pickIntent);
			startActivityForResult(pickIntent, REQUEST_ALL_APPLICATION);
		
			
		}else {
			Log.d("prova", "processShortcut, else. Intent: "+intent);
			startActivityForResult(intent, REQUEST_CREATE_SHORTCUT);
			
		}
		Log.d("prova", "Finished processShortcut");
		
	}

	
	/**
	 * Looks for the icon in a fixed order: first an EXTRA_SHORTCUT_ICON bitmap, then an
	 * EXTRA_SHORTCUT_ICON_RESOURCE resolved through the owning package's resources. Without an
	 * icon or EXTRA_SHORTCUT_INTENT, nothing is stored and no reload happens.
	 */
	private void completeAddShortcut(Intent data) {
		Drawable icon = null;
		String shortName = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
		Log.d("shwa", "shortcut name: " + shortName);
		
		//Get the icon
		Parcelable bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);

		if ((bitmap != null) && (bitmap instanceof Bitmap)){
			//Create the shortcut icon with the provided bitmap
			bitmap = (Bitmap)bitmap;
			icon = new BitmapDrawable( (Bitmap)bitmap );
						
		}
		else {
			
			//Get icon resource
			Parcelable iconParcel = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
			if((iconParcel != null) && (iconParcel instanceof Intent.ShortcutIconResource)) {
				//Get resource
				Intent.ShortcutIconResource iconRes = (Intent.ShortcutIconResource)iconParcel;
				try {
					Resources resources = pm.getResourcesForApplication(iconRes.packageName);
					// A ShortcutIconResource holds the full "package:type/name" resource name, so
					// the type and package arguments can be null.
					int id = resources.getIdentifier(iconRes.resourceName, null, null);
					icon = resources.getDrawable(id);
				}catch(PackageManager.NameNotFoundException e) {
					Log.e(TAG, "NanmeNotFoundException when adding shortcut");
				}
			}
		}
		if (icon != null) {
			//Intent
			Intent shortcutIntent = (Intent)(data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
			
			if (shortcutIntent != null) {
			Log.d("shwa", "intent: "+ shortcutIntent);

                // setFlags replaces any flags the shortcut carried with FLAG_ACTIVITY_NEW_TASK
                // only, and the stored URI keeps that flag.
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
	        DatabaseHelper.getInstance(this);
			CellData cellD = new CellData();
			cellD.setColumn(columnClicked);
			cellD.setRow(rowClicked);
			cellD.setTable(tableId);
			cellD.setType(2);
			cellD.setName(shortName);
			
			Log.d("prova", "ConfigTable: AppName: "+ data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
			//It is an app shortcut
			if (shortcutIntent.getData() == null && shortcutIntent.getComponent() != null) {
				Log.d("prova", "Component: " + shortcutIntent.getComponent());
				Log.d("prova", "Class Name: " + shortcutIntent.getComponent().getClassName());
				Log.d("prova", "Package name: " + shortcutIntent.getComponent().getPackageName());
				PackageManager pm = mContext.getPackageManager();
				try {

					ActivityInfo actInfo = pm.getActivityInfo(shortcutIntent.getComponent(),  PackageManager.GET_META_DATA);
					cellD.setType(3);
					Bitmap actIcon;
					// Any drawable becomes a bitmap: a BitmapDrawable is used as is, and anything
					// else is drawn onto an ARGB_8888 canvas of its intrinsic size.
					if(icon instanceof BitmapDrawable) {
						BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
						actIcon = bitmapDrawable.getBitmap();
					}
					else {
						Bitmap bm = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bm);
						icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
						icon.draw(canvas);
						actIcon = bm;
					}
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 100 has no effect on the output. These
					// bytes are what getCellView decodes later.
					actIcon.compress(Bitmap.CompressFormat.PNG, 100, stream);
					byte[] byteArray = stream.toByteArray();
					cellD.setIconByteArray(byteArray);
					
					//Put it in the cell
					
					cellD.setLaunchIntent(shortcutIntent.toUri(Intent.URI_INTENT_SCHEME));
					
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					return;
				}
				GridsDBAccess  tableGrid = new GridsDBAccess(mContext);
				tableGrid.updateCell(cellD);
				
			}
			//It is a URL
			else {
				cellD.setLaunchIntent(shortcutIntent.toUri(Intent.URI_INTENT_SCHEME));
				Bitmap iconBitmap;
				if (icon instanceof BitmapDrawable) {
					iconBitmap = ((BitmapDrawable) icon).getBitmap();
				}
				else {
					iconBitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(iconBitmap);
					icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					icon.draw(canvas);
				}
		        ByteArrayOutputStream stream = new ByteArrayOutputStream();
		        iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream); 
		        byte[] byteArray = stream.toByteArray();
		        cellD.setIconByteArray(byteArray);
		        GridsDBAccess  tableGrid = new GridsDBAccess(mContext);

				tableGrid.updateCell(cellD);


			}
			
            // The reload happens only after the cell was written, so the rebuilt grid shows the
            // new shortcut.
            reloadConfigTable(false);
		}
		}
		
	}
	public void createTable() {
		
		
		for(int i = 0; i < numberOfRows; i++) {
			TableRow table_row = new TableRow(this);
			table_row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));
			table_row.setGravity(Gravity.CENTER_HORIZONTAL);
			
			for(int j = 0; j < numberOfColumns; j++) {
				table_row.addView(getView(i,j));
			}
		}
		
		
	}
	
	/**
	 * Returns a new blank View whatever the row and column.
	 */
	public View getView(int row, int column) {
		
		//Layouts
		View v = new View(this);
		return v;
	}
	/**
	 * Pairs a cell view with a package name. Both fields are set only through these setters.
	 */
	public class CellInfo {
		View cellView;
		String packName;
		public void setPackName(String pName) {
			packName = pName;
		}
		public void setCellView(View v) {
			cellView = v;
		}
	}
	@Override
	protected void onResume() {
		// Records the activity's resume time for the Firebase Performance app-start trace before
		// calling super.
		com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnResumeTime("apps.ipsofacto.swiftopen.ConfigTable");
		super.onResume();
	}
	@Override
	protected void onStart() {
		com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnStartTime("apps.ipsofacto.swiftopen.ConfigTable");
		super.onStart();
	}
	
}
