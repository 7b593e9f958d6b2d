/*
 * Stores launcher grid cells in one SQLite table, addressed by (table, row, column), through a
 * single process-wide instance built on the application context. Callers read cells as CellData,
 * write them through updateCell, and move or remove them by the primary key that getKeyId looks
 * up. When FloatingLauncherAndDetector is running, updateCell and swapCells also send it the
 * change. updateCell copies a type 8 cell to the same position in every other grid that
 * StoreMapOfTables lists, except the grid its launch intent names; onNewGrid and
 * changeAllGridsFoldersToFolders keep those copies in step. getKeyId deletes duplicate rows as a
 * side effect, so any method that calls it may remove a row.
 */
package apps.ipsofacto.swiftopen.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import apps.ipsofacto.swiftopen.FloatingLauncherAndDetector;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import wei.mark.standout.StandOutWindow;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "SQLiteOpenHelper";
	/**
	 * Raising this runs onUpgrade on existing installs, and onUpgrade only migrates data from
	 * version 1.
	 */
	private static final int DB_VERSION = 2;
	private static final String DB_NAME = "apps_tables";

	// Apps table
	private static final String DB_TABLE = "apps", KEY_ID = "_id",
			KEY_TABLE = "app_table", KEY_ROW = "app_row",
			KEY_COLUMN = "app_column", KEY_TYPE = "app_type",
			KEY_NAME = "app_name", KEY_INTENT = "app_intent",
			KEY_ACTION = "app_action", KEY_ICON = "app_icon";

	private SQLiteDatabase myDataBase;
	/**
	 * Always the application context, because the only constructor call is in getInstance; it is
	 * used for sendData and StoreMapOfTables.
	 */
	private Context mContext;
	String DB_PATH;

	/**
	 * Shared by every caller in the process, so all of them use the same open helper and
	 * connection.
	 */
	private static DatabaseHelper mInstance = null;

	// Creating Tables
	private static final String DB_CREATE = "CREATE TABLE " + DB_TABLE + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_TABLE
			+ " INTEGER NOT NULL, " + KEY_ROW + " INTEGER NOT NULL, "
			+ KEY_COLUMN + " INTEGER NOT NULL, " + KEY_TYPE
			+ " INTEGER NOT NULL, " + KEY_NAME + " TEXT, " + KEY_INTENT
			+ " TEXT, " + KEY_ACTION + " TEXT, " + KEY_ICON + " TEXT);";

	private DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.mContext = context;
		DB_PATH = "/data/data/" + context.getPackageName() + "/" + "databases/";

	}

	/**
	 * The instance is created on first call and reused afterwards. Wrapping the context in the
	 * application context keeps the long-lived instance from holding the caller's activity or
	 * service.
	 */
	public static DatabaseHelper getInstance(Context ctx) {

		if (mInstance == null) {
			mInstance = new DatabaseHelper(ctx.getApplicationContext());
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs when no database file exists yet; deleteDatabase also calls it to rebuild the table
		// after dropping it.
		db.execSQL(DB_CREATE);
	}

	/**
	 * Empties every grid at once by dropping and recreating the table; the database file and its
	 * version stay as they are.
	 */
	public void deleteDatabase () {
        this.getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
        this.onCreate(this.getWritableDatabase());
	}

	/**
	 * Returns true only when the table has no rows in any grid; reading the first row is enough to
	 * decide.
	 */
	public boolean isDatabaseEmpty () {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor mCursor = db.rawQuery("SELECT * FROM "+ DB_TABLE,null);

		boolean hasRows = mCursor.moveToFirst();
		mCursor.close();
		if (hasRows) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int i, int i1) {

		Log.w(DatabaseHelper.class.getName(),
				"Upgrading database from version " + i + " to " + i1
						+ ", which will destroy all old data");

		// Only version 1 is migrated; upgrades from any other version leave the rows untouched.
		if (i == 1) {


			//cells of type 6 with action 0 become type 9 with action 2
			ContentValues values = new ContentValues();
			values.put(KEY_TYPE, 9);
			values.put(KEY_ACTION, 2);
			// This must run before the loop below: once type 6 action 0 rows become type 9, the
			// decrement no longer sees them, so their action cannot drop to -1.
			db.update(DB_TABLE, values, KEY_TYPE + "=? AND " + KEY_ACTION
					+ " =?",
					new String[]{String.valueOf(6),
							String.valueOf(0)});


			//decrement the action of the remaining type 6 cells
			String[] columns = new String[]{KEY_ID, KEY_ACTION};

			String selection = KEY_TYPE + "=?";
			String[] selectionArgs = new String[]{String.valueOf(6)};

			Cursor mCursor = db.query(DB_TABLE, columns, selection,
					selectionArgs, null, null, null, null);

			while (mCursor.moveToNext()) {
				values = new ContentValues();
				// The action is stored as text. For example, a stored "3" is read as 3 and written
				// back as "2".
				values.put(KEY_ACTION, String.valueOf(mCursor.getInt(1) - 1));
				db.update(DB_TABLE, values, KEY_ID + "=?",
						new String[]{String.valueOf(mCursor.getInt(0))});

			}
			mCursor.close();

		}


	}


	/**
	 * Always returns a CellData with its position set; the type is 0 when no row matches, and the
	 * other fields it fills depend on the stored type.
	 */
	public CellData getCellData (int table, int row, int column) {
		SQLiteDatabase db = this.getWritableDatabase();
		CellData app = new CellData();

		//get the table
		app.setTable(table);
		app.setRow(row);
		app.setColumn(column);

		String[] columns, selectionArgs;
		String selection;

		columns = new String[]{KEY_TYPE, KEY_NAME, KEY_INTENT, KEY_ACTION, KEY_ICON};
		selection = KEY_TABLE + "=? AND " + KEY_ROW + "=? AND " + KEY_COLUMN + "=?";
		selectionArgs = new String[]{String.valueOf(table), String.valueOf(row), String.valueOf(column)};

		Cursor mCursor = db.query(DB_TABLE, columns, selection,
				selectionArgs, null, null, null, null);


		//if there's a cell in position (row, column)
		if (mCursor.getCount() > 0) {
			// If duplicates exist at this position, only the first row in cursor order is used.
			mCursor.moveToFirst();

			//get the type
			int type = Integer.parseInt(mCursor.getString(0));
			app.setType(type);

			//get the label
			if (type != 5) {
				app.setName(mCursor.getString(1));
			}

			//if icons are in the database
			if (type == 2 ||
					type == 3 ||
					type == 4 ||
					type == 8 ||
					type == 6 ||
					type == 9) {
				app.setLaunchIntent(mCursor.getString(2));
				app.setAction(mCursor.getString(3));
				// The icon column is declared TEXT, but updateCell writes byte arrays there, which
				// SQLite keeps as blobs.
				app.setIconByteArray(mCursor.getBlob(4));
			}
			if (type == 1) {
				app.setLaunchIntent(mCursor.getString(2));
				app.setIconByteArray(mCursor.getBlob(4));
			}

		} else {
			//there's no cell in position (row, column)
			app.setType(0);
		}
		mCursor.close();


		return app;

	}

	/**
	 * Returns the _id of the cell at this position, or -1 when the position is empty.
	 */
	public int getKeyId (int table, int row, int column) {

		SQLiteDatabase db = this.getWritableDatabase();

		String[] columns, selectionArgs;
		String selection;

		columns = new String[]{KEY_ID};
		selection = KEY_TABLE + "=? AND " + KEY_ROW + "=? AND " + KEY_COLUMN + "=?";
		selectionArgs = new String[]{String.valueOf(table), String.valueOf(row), String.valueOf(column)};

		Cursor mCursor = db.query(DB_TABLE, columns, selection,
				selectionArgs, null, null, null, null);

		int result;

		/* if there are more entries in (table, row, column) delete the first one
		 * and use the next one; this is done here because the query is already made
		 */
		if (mCursor.getCount() > 1) {
			mCursor.moveToFirst();
			db.delete(DB_TABLE, KEY_ID + " = ?", new String[]{String.valueOf(mCursor.getInt(0))});

			mCursor.moveToNext();
			result = mCursor.getInt(0);
		} else if (mCursor.getCount() == 0) {
			result = -1;
		} else {
			mCursor.moveToFirst();
			result = mCursor.getInt(0);
		}
		mCursor.close();
		return result;
	}

	/**
	 * Collects the ids of type 4 and type 8 rows whose intent equals the grid number as text,
	 * across all grids. Returns null, not an empty list, when there are none.
	 */
	public ArrayList<Integer> getKeyIdListToFolder (int grid) {
		SQLiteDatabase db = this.getWritableDatabase();

		String[] columns, selectionArgs;
		String selection;

		columns = new String[]{KEY_ID};
		selection = "(" + KEY_TYPE + "=? OR " + KEY_TYPE + " =?)  AND " + KEY_INTENT+ "=?" ;
		selectionArgs = new String[]{String.valueOf(4),
				String.valueOf(8),
										String.valueOf(grid)};

		Cursor mCursor = db.query(DB_TABLE, columns, selection,
				selectionArgs, null, null, null, null);

		ArrayList<Integer> keyIdList;
		//there are no folders
		if (mCursor.getCount() == 0) {
			keyIdList = null;
		} else {
			keyIdList = new ArrayList<Integer>();
			while (mCursor.moveToNext()) {
				keyIdList.add(mCursor.getInt(0));
			}
		}

		mCursor.close();
		return keyIdList;
	}

	/**
	 * Returns the number of rows updated, or 0 when a new row was inserted.
	 */
	public int updateCell (CellData app) {

		//send the cell to the running service to change the icon live
		if (FloatingLauncherAndDetector.isRunning) {
			Bundle iconsData = new Bundle();
			iconsData.putInt("table", app.getTable());
			iconsData.putInt("row", app.getRow());
			iconsData.putInt("column", app.getColumn());
			iconsData.putInt("type", app.getType());
			iconsData.putString("name", app.getName());
			iconsData.putString("intent", app.getLaunchIntent());
			iconsData.putString("action", app.getAction());
			iconsData.putByteArray("icon", app.getIconByteArray());

			if (app.getType() == 8 ||
					app.getType() == 4 ) {
				FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 8, iconsData, null, StandOutWindow.DISREGARD_ID);
			} else {
				FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 0, iconsData, null, StandOutWindow.DISREGARD_ID);
			}
		}

		SQLiteDatabase db = this.getWritableDatabase();


		int table = app.getTable();
		int row = app.getRow();
		int column = app.getColumn();

		// May delete a duplicate row at this position as a side effect.
		int appId = getKeyId(table, row, column);

		int type = app.getType();

		ContentValues values = new ContentValues();
		values.put(KEY_ROW, row);
		values.put(KEY_COLUMN, column);
		values.put(KEY_TYPE, type);

		//if the cell is a grid folder
		if (type == 8) {

			//get the cells position of all GridsFolders in the other grids
			ArrayList<Integer> cellsInAllTables = getCellsForAllGridsFolder(row, column, app.getLaunchIntent());

			//get the list of grids
			HashMap<Integer, String> grids = StoreMapOfTables.getMapOfTables(mContext);
			// The current grid's own row is written by the insert or update at the end.
			grids.remove(table);

			// KEY_TABLE is left out of these shared values. Each copy adds its own grid, and the
			// current grid's row keeps or gets its table at the end.
			values.put(KEY_INTENT, app.getLaunchIntent());
			values.put(KEY_NAME, app.getName());
			values.put(KEY_ACTION, app.getAction());
			values.put(KEY_ICON, app.getIconByteArray());

			if (cellsInAllTables  != null) {
				// The list holds flat pairs of id and table. For example, [12, 0, 15, 2] rewrites
				// row 12 in grid 0 and row 15 in grid 2.
				for (int i=0; i < cellsInAllTables.size(); i+= 2) {
					ContentValues valuesGrid = new ContentValues(values);
					valuesGrid.put(KEY_TABLE, cellsInAllTables.get(i+1));

					// Grids that already have a row at this position are taken out of the map, so
					// the insert loop below does not add a second row there.
					grids.remove(cellsInAllTables.get(i+1));

					db.update(DB_TABLE, valuesGrid, KEY_ID + "=?",
							new String[]{String.valueOf(cellsInAllTables.get(i))});
				}
				if (!grids.isEmpty())
					for (Map.Entry<Integer, String> entry : grids.entrySet()) {

						//if the key is not the selected grid table
						if (!entry.getKey().equals(Integer.valueOf(app.getLaunchIntent()))) {
							// Integer.valueOf requires a type 8 cell's launch intent to be a
							// decimal grid number. The grid it names gets no copy, which matches
							// the exclusion in getCellsForAllGridsFolder.
							ContentValues valuesGrid = new ContentValues(values);
							valuesGrid.put(KEY_TABLE, entry.getKey());
							db.insert(DB_TABLE, null, valuesGrid);
						}
					}
			} else {

					// No other grid has a row at this position, so each grid in the map except the
					// target gets a new row.
					for (Map.Entry<Integer, String> entry : grids.entrySet()) {

						//if the key is not the selected grid table
						if (!entry.getKey().equals(Integer.valueOf(app.getLaunchIntent()))) {
							ContentValues valuesGrid = new ContentValues(values);
							valuesGrid.put(KEY_TABLE, entry.getKey());
							db.insert(DB_TABLE, null, valuesGrid);
						}
				}
			}

		} else {
			// A cell of any type other than 8 lives only in its own grid.
			values.put(KEY_TABLE, table);

			//if currently there's a gridFolder in position row column and it's being changed to something else
			CellData cellOldData = getCellData(table, row, column);
			// The old type has to be read before the write below overwrites it. Every type 8 copy
			// at this position, in all grids, is turned into type 4.
			if (cellOldData.getType() == 8) {
				changeAllGridsFoldersToFolders(row, column);
			}
		}

		// For an update, any column not put here keeps its stored value. For example, a type 5
		// cell keeps its old name and intent.
		if (type == 1 ||
				type == 2 ||
				type == 3 ||
				type == 4 ||
				type == 6 ||
				type == 9) {


			values.put(KEY_NAME, app.getName());
			values.put(KEY_INTENT, app.getLaunchIntent());
			values.put(KEY_ACTION, app.getAction());
			values.put(KEY_ICON, app.getIconByteArray());
		}
		if (appId == -1) {

			// The insert path always needs the grid; for type 8 it was not put above.
			values.put(KEY_TABLE, table);

			db.insert(DB_TABLE, null, values);
			db.close();
			return 0;

		} else {
			return db.update(DB_TABLE, values, KEY_ID + "=?", new String[]{String.valueOf(appId)});
		}
	}

	/**
	 * Matches rows of any type at this position in every table except the one named by
	 * launchIntent, including the caller's own grid. Returns flat id/table pairs, or null when
	 * nothing matches.
	 */
	public ArrayList<Integer> getCellsForAllGridsFolder (int row, int column, String launchIntent) {

		SQLiteDatabase db = this.getWritableDatabase();
		String[] columns, selectionArgs;
		String selection;

		columns = new String[]{KEY_ID, KEY_TABLE};

		selection = KEY_ROW + "=? AND " + KEY_COLUMN + "=? AND " + KEY_TABLE + "!=?";
		selectionArgs = new String[]{String.valueOf(row), String.valueOf(column),
										launchIntent};

		Cursor mCursor = db.query(DB_TABLE, columns, selection,
				selectionArgs, null, null, null, null);

		ArrayList<Integer> cellList;

		if (mCursor.getCount() == 0) {
			cellList = null;
		} else {
			cellList = new ArrayList<Integer>();

			while (mCursor.moveToNext()) {
				cellList.add(mCursor.getInt(0));
				cellList.add(mCursor.getInt(1));
			}

		}
		mCursor.close();
		return cellList;
	}

	/**
	 * Only the type changes, so each former grid-folder copy keeps its name, intent and icon as a
	 * type 4 cell.
	 */
	public void changeAllGridsFoldersToFolders (int row, int column) {

		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_TYPE, 4);

		db.update(DB_TABLE, values, KEY_ROW + "=? AND " + KEY_COLUMN + "=? AND " + KEY_TYPE + "=?",
				new String[]{String.valueOf(row), String.valueOf(column), String.valueOf(8)});
	}

	/**
	 * Gives a newly added grid one copy of each type 8 cell, one per distinct position. Cells
	 * whose intent names the new grid itself are skipped.
	 */
	public void onNewGrid (int newGrid) {

		//get a list of all cells with Grids folders
		List<CellData> cellDataList = new ArrayList<CellData>();
		List<Integer> cellCoordinates = new ArrayList<Integer>();
		SQLiteDatabase db = this.getWritableDatabase();
		String selection;
		String[] selectionArgs, columns;

		columns = new String[] {KEY_ROW, KEY_COLUMN, KEY_NAME, KEY_INTENT, KEY_ACTION, KEY_ICON};
		selection = KEY_TYPE + "=? AND " + KEY_INTENT + "!=?";
		selectionArgs = new String[] {String.valueOf(8), String.valueOf(newGrid)};

		Cursor mCursor = db.query(DB_TABLE, columns, selection,
				selectionArgs, null, null, null, null);


		while (mCursor.moveToNext()) {
			// Packs a position into one number, for example row 2, column 5 becomes 2005. This
			// stays distinct as long as column is below 1000.
			int code = 1000 * mCursor.getInt(0) + mCursor.getInt(1);
			// The first row found for a position wins, and later rows at that position are
			// ignored.
			if (!cellCoordinates.contains(code)) {
				//add info to CellData List
				CellData app = new CellData();
				app.setRow(mCursor.getInt(0));
				app.setColumn(mCursor.getInt(1));
				app.setName(mCursor.getString(2));
				app.setLaunchIntent(mCursor.getString(3));
				app.setAction(mCursor.getString(4));
				app.setIconByteArray(mCursor.getBlob(5));

				cellDataList.add(app);

				//add the coordinates to coordinates list
				cellCoordinates.add(1000 * app.getRow() + app.getColumn());
			}
		}
		mCursor.close();

		//there's a list with all the different
		// (row, column) pairs of grid folders catalogued.
		//put all of them into the new grid table

		for (int i = 0; i < cellDataList.size(); i++) {
			ContentValues values = new ContentValues();
			values.put(KEY_TABLE, newGrid);
			values.put(KEY_ROW, cellDataList.get(i).getRow());
			values.put(KEY_COLUMN, cellDataList.get(i).getColumn());
			values.put(KEY_TYPE, 8);
			values.put(KEY_NAME, cellDataList.get(i).getName());
			values.put(KEY_INTENT, cellDataList.get(i).getLaunchIntent());
			values.put(KEY_ACTION, cellDataList.get(i).getAction());
			values.put(KEY_ICON, cellDataList.get(i).getIconByteArray());

			db.insert(DB_TABLE, null, values);
		}

	}

	/**
	 * Exchanges two cells in one grid by id and then tells the running service with message code
	 * 11.
	 */
	public void swapCells (int table, int row1, int col1, int row2, int col2) {

		SQLiteDatabase db = this.getWritableDatabase();

		int id1 = getKeyId(table, row1, col1);
		// Both ids are looked up before either update. Looking one up after the first update would
		// find two rows at the same position. An empty position gives -1, which matches no row, so
		// the other cell simply moves.
		int id2 = getKeyId(table, row2, col2);

		ContentValues value1 = new ContentValues();
		ContentValues value2 = new ContentValues();

		value1.put(KEY_ROW, row2);
		value1.put(KEY_COLUMN, col2);

		value2.put(KEY_ROW, row1);
		value2.put(KEY_COLUMN, col1);

		db.update(DB_TABLE, value1, KEY_ID + "=?",
						new String[] {String.valueOf(id1)});
		db.update(DB_TABLE, value2, KEY_ID + "=?",
						new String[] {String.valueOf(id2)});

		//tell the running service about the swap
		if (FloatingLauncherAndDetector.isRunning) {
			Bundle swapCellsData = new Bundle();
			swapCellsData.putInt("grid", table);
			swapCellsData.putInt("row1", row1);
			swapCellsData.putInt("col1", col1);
			swapCellsData.putInt("row2", row2);
			swapCellsData.putInt("col2", col2);

			FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 11, swapCellsData, null, StandOutWindow.DISREGARD_ID);
		}
	}

	/**
	 * Mirrors each grid horizontally. With 5 columns, j runs 0 and 1, swapping column 0 with 4 and
	 * 1 with 3, and the middle column 2 stays put. Each swap also notifies the service.
	 */
	public void swapLeftAndRight (ArrayList<Integer> allGrids, int rowCount, int columnCount) {

		for (int i=0; i < allGrids.size(); i++) {
			int table = allGrids.get(i);
			for (int j=0; j < columnCount/2; j++) {
				for (int k=0; k < rowCount; k++) {
					swapCells(table, k, j, k, columnCount-j-1);
				}
			}
		}
	}

	/**
	 * Removes every cell stored under this grid number. Rows in other grids whose intent names
	 * this grid are left unchanged.
	 */
	public void deleteTable (int taggedTable) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(DB_TABLE, KEY_TABLE + " = ?",
				new String[] {String.valueOf(taggedTable)});
		db.close();
	}

	/**
	 * Deletes, in every grid, the type 4 rows whose intent names this grid.
	 */
	public void deleteEmptyFolder (int grid) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(DB_TABLE, KEY_TYPE + " = ? AND " + KEY_INTENT + " = ? ",
				new String[] {String.valueOf(4), String.valueOf(grid)});
		db.close();
	}

	/**
	 * Renames each type 4 and type 8 row pointing at this grid, in every grid; nothing happens
	 * when getKeyIdListToFolder returns null.
	 */
	public void updateFolderName (int grid, String newName) {

		Log.d("setfa", "update Folder name (db)");
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<Integer> cellsToUpdate = getKeyIdListToFolder(grid);

		if (cellsToUpdate != null) {
			for (int i = 0; i < cellsToUpdate.size(); i++) {
				Log.d("setfa", "update " + i);
				ContentValues value = new ContentValues();
				value.put(KEY_NAME, newName);

				db.update(DB_TABLE, value, KEY_ID + "=?",
						new String[]{String.valueOf(cellsToUpdate.get(i))});
			}
		}

	}

	/**
	 * The id comes from getKeyId, so an empty position gives -1 and the delete matches no row.
	 */
	public void deleteApp(int table, int row, int column) {
		SQLiteDatabase db = this.getWritableDatabase();
		int appId = getKeyId(table, row, column);
		db.delete(DB_TABLE, KEY_ID + " = ?",
				new String[]{String.valueOf(appId)});
		db.close();
	}

	/**
	 * Returns only position, type, name and intent, not action or icon. The list is empty when the
	 * grid has no cells.
	 */
	public List<CellData> getAllFromTable(int table) {

		List<CellData> cellDataList = new ArrayList<CellData>();
		SQLiteDatabase db = this.getWritableDatabase();

		String[] columns = {KEY_ROW, KEY_COLUMN, KEY_TYPE, KEY_NAME, KEY_INTENT};
		String[] selectionArgs = new String[] {String.valueOf(table) } ;
		Cursor mCursor = db.query(DB_TABLE, columns, KEY_TABLE + "=?",
				selectionArgs, null, null, null, null);

		if (mCursor.moveToFirst()) {
			do {
				CellData app = new CellData();
				app.setRow(Integer.parseInt(mCursor.getString(0)));
				app.setColumn(Integer.parseInt(mCursor.getString(1)));
				app.setType (Integer.parseInt(mCursor.getString(2)));
				app.setName(mCursor.getString(3));
				app.setLaunchIntent(mCursor.getString(4));
				cellDataList.add(app);
			} while (mCursor.moveToNext());
		}

		mCursor.close();
		return cellDataList;
	}

	/**
	 * Maps each type 1 row's _id to the package part of its launch intent's component.
	 */
	public HashMap<Integer, String> getAppsForIconpack () {

		SQLiteDatabase db = this.getWritableDatabase();

		String[] columns = new String[] {KEY_ID, KEY_INTENT };

		String selection = KEY_TYPE + "=? ";
		String[] selectionArgs = {String.valueOf(1)};

		Cursor mCursor = db.query(DB_TABLE, columns, selection,
				selectionArgs, null, null, null, null);

		HashMap<Integer, String> allAppsComponenet = new HashMap<Integer, String>();
		while (mCursor.moveToNext()) {
			int id = Integer.parseInt(mCursor.getString(0));
			Intent temp;
			try {
				temp = Intent.parseUri(mCursor.getString(1),
						Intent.URI_INTENT_SCHEME);

				String temp1 = temp.toString();
				// The text after "cmp=" up to the first "/" is kept. For example,
				// "cmp=pkg.name/.Main" gives "pkg.name".
				String[] temp2 = temp1.split("cmp=");
				String[] temp3 = temp2[1].split("/");
				allAppsComponenet.put(id, temp3[0]);
			} catch (URISyntaxException e) {
				// Rows whose intent string cannot be parsed are left out of the map.
				continue;
			}
		}
		mCursor.close();
		return allAppsComponenet;
	}

	/**
	 * Overwrites the icon of one row chosen by _id and leaves its other columns unchanged.
	 */
	public void replaceIcon (int id, byte[] icon) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues value = new ContentValues();
		value.put(KEY_ICON, icon);

		db.update(DB_TABLE, value, KEY_ID + "=?",
				new String[]{String.valueOf(id)});
	}
}
