/*
 * Reads and writes the cells of the launcher's grids, stored as rows of the "apps" table keyed by
 * app_table, app_row and app_column, with the cell kind in app_type. Callers read cells into
 * CellData objects, write them back through updateCell, move them with swapCells, and delete
 * grids, folders or actions. When the floating launcher service is running, writes also send it a
 * Bundle so its on-screen grid can follow the database. Folder rows of type 8 are copied across
 * every grid through StoreMapOfTables and onNewGrid. Rows with app_table -1 reuse app_row for a
 * bdID and app_column for an action index.
 */
package apps.ipsofacto.swiftopen.Database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.utils.CellData;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import wei.mark.standout.StandOutWindow;

public class GridsDBAccess {

    /**
     * Helper obtained through DatabaseHelper.getInstance; most methods call getWritableDatabase on
     * it directly rather than going through getSQLDB.
     */
    DatabaseHelper db ;
    Context mContext;

    /**
     * Cached handle used only by getSQLDB, so only getCellData, updateCell, getKeyId and the
     * insert in getDefaultFolderForBD read it; it can be supplied by setSqLiteDatabase.
     */
    SQLiteDatabase sqLiteDatabase;
    /**
     * Keeps the application context rather than the caller's, so the instance never holds on to an
     * Activity, and the same context is used for sendData and preferences.
     */
    public GridsDBAccess(Context context) {
        mContext=context.getApplicationContext();
        db=DatabaseHelper.getInstance(mContext);
    }

    /**
     * Returns this so the call can be chained onto the constructor; a closed handle passed here is
     * replaced on the next getSQLDB call.
     */
    public GridsDBAccess setSqLiteDatabase(SQLiteDatabase sqLiteDatabase){
        this.sqLiteDatabase=sqLiteDatabase;
        return this;
    }

    //method to get db
    private SQLiteDatabase getSQLDB() {
        // Reuses the cached handle while it is non-null and open; otherwise fetches a writable one
        // and caches it for later calls.
        if(sqLiteDatabase!=null && sqLiteDatabase.isOpen()){
        }
        else {
            sqLiteDatabase=db.getWritableDatabase();
        }
        return sqLiteDatabase;
    }


    /*
       General methods for icons DB
    */

    public boolean isDatabaseEmpty(){
        boolean isEmpty;
        // Only the presence of a first row is checked, so any row in any grid, including table -1,
        // makes the database count as non-empty.
        String query="SELECT * FROM apps";
        Cursor mCursor=db.getWritableDatabase().rawQuery(query,null);
        if (mCursor.moveToFirst()){
            isEmpty=false;
            mCursor.close();
        } else {
            isEmpty =true;
            mCursor.close();
        }
        return isEmpty;
    }


    public CellData getCellData(int table,int row, int column) {
        SQLiteDatabase d = getSQLDB();
        
        CellData cd = new CellData();
        cd.setTable(table);
        cd.setRow(row);
        cd.setColumn(column);
        //we want to get type, name, uri
        Cursor c=d.query("apps",new String[]{"app_type","app_name","app_intent","app_action","app_icon"},"app_table=? AND app_row=? AND app_column=?", new String[] {String.valueOf(table),String.valueOf(row),String.valueOf(column)},null,null,null,null);
        // When no row matches, only table, row, column and type 0 are set, so callers test
        // getType()==0 for an empty cell.
        if(c.getCount()>0) {
            c.moveToFirst();
            // app_type is read as a string and parsed, so a non-numeric value there throws
            // NumberFormatException.
            int type = Integer.parseInt(c.getString(0));
            if (table==-1)
                Log.d("grfa", "getCellData found type:"+type+" action:"+c.getString(3));
            cd.setType(type);
            // Which fields are filled depends on the type: names for all but 5, intent for the
            // listed types, and action and icon only for some; other fields keep CellData's
            // defaults.
            if (type != 5) //for type 5 name is never initialized
                cd.setName(c.getString(1));
            if (type == 1) {
                cd.setLaunchIntent(c.getString(2));
                cd.setIconByteArray(c.getBlob(4));
            }
            if (type == 18 || type == 17 || type == 16) {
                cd.setLaunchIntent(c.getString(2));
            }
            if (type == 2 || type == 3 || type == 4 || type == 8 || type==7 || type==47 || type==15 || type==48 || type==50 || type==49) {
                cd.setLaunchIntent(c.getString(2));
                cd.setAction(c.getString(3));
                cd.setIconByteArray(c.getBlob(4));
            }
        } else {
            if (table==-1)
                Log.d("grfa","getCellData cursor = 0!!");
            cd.setType(0);
        }
        c.close();

        if(table==-1)
            Log.d("dbaccess", "getCellData row:"+row+" col:"+column+" intent:"+cd.getLaunchIntent());
        return cd;
    }

    /**
     * Collects type 4 and 8 rows from real grids only (app_table>=0), with position and icon but
     * no name or intent; returns null rather than an empty list when there are none.
     */
    public ArrayList<CellData> getFoldersIcons(){
        SQLiteDatabase d=db.getWritableDatabase();
        ArrayList<CellData> foldersList = null;
        Cursor c = d.query("apps",new String[]{"app_table","app_row","app_column","app_icon"},"( app_type=? OR app_type=? ) AND app_table>=0",new String[]{String.valueOf(4),String.valueOf(8)},null,null,null,null);
        if(c.getCount() ==0) {
            c.close();
        } else {
            foldersList = new ArrayList<>();
            while (c.moveToNext()) {
                CellData folder = new CellData();
                folder.setTable(c.getInt(0));
                folder.setRow(c.getInt(1));
                folder.setColumn(c.getInt(2));
                folder.setIconByteArray(c.getBlob(3));
                foldersList.add(folder);
            }
            c.close();
        }
        return foldersList;
    }

    /**
     * Writes one cell at its table, row and column, inserting a row when none exists there and
     * updating it otherwise. It returns 0 after an insert and the update count after an update.
     * The launcher is told first, with message code 14 for type 4 or 8 cells outside table -1 and
     * code 0 for the rest, so it gets the message even though the write follows.
     */
    public int updateCell(CellData app){
        if (FloatingLauncherAndDetector.isRunning) { //bundle for launcher
            Bundle b = new Bundle();
            b.putInt("table", app.getTable());
            b.putInt("row", app.getRow());
            b.putInt("column", app.getColumn());
            b.putInt("type", app.getType());
            b.putString("name", app.getName());
            b.putString("intent", app.getLaunchIntent());
            b.putString("action", app.getAction());
            b.putByteArray("icon", app.getIconByteArray());

            //change main grid dependant on whether there was a folder instead of icon on a cell
            if ((app.getType() == 4 || app.getType() == 8) && app.getTable()!=-1) {
                FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 14, b, null, StandOutWindow.DISREGARD_ID);
            } else {
                FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 0, b, null, StandOutWindow.DISREGARD_ID);
            }
        }

        // getKeyId below may also delete a duplicate row at this position, so n is the id left
        // standing after that cleanup.
        SQLiteDatabase d=getSQLDB();
        if(app.getTable()==-1)
            Log.d("db","dbAccess, storing row:"+app.getRow()+" col:"+app.getColumn() + " intent:"+app.getLaunchIntent());
        int res=0;
        int table = app.getTable();
        int row = app.getRow();
        int column = app.getColumn();
        int n = getKeyId(table,row,column);
        int type = app.getType();
        ContentValues values = new ContentValues();
        values.put("app_row",row);
        values.put("app_column",column);
        values.put("app_type", type);
        values.put("app_table",app.getTable());

        // Type 8 writes the same folder into this cell position on every grid. Rows that already
        // exist are updated by id, and each grid they cover is removed from the map. The grids
        // left in the map, apart from this cell's own grid which is written below, then get new
        // rows, except the grid whose id equals the folder's launch intent. The intent must parse
        // as an integer or Integer.valueOf throws.
        if (type==8){
            Log.d("ptab","update cell allgrid, : "+type);
            ArrayList<Integer> list = getCellsForAllGridsFolder(row,column);
            HashMap<Integer, String> tables = StoreMapOfTables.getMapOfTables(mContext);
            tables.remove(table);
            values.put("app_intent", app.getLaunchIntent());
            values.put("app_name", app.getName());
            values.put("app_action", app.getAction());
            values.put("app_icon", app.getIconByteArray());
            Log.d("ptab","map of tables size: "+tables.size());

            // list holds pairs of _id and app_table for every row at this row and column, whatever
            // its type. Pairs from table -1 are skipped, because there app_row and app_column mean
            // a bdID and an action, not a grid position.
            if(list!=null) {
                for (int i=0;i<list.size();i=i+2){ //it goes over list with app keys and table
                    ContentValues v = new ContentValues(values);
                    if(list.get(i+1)!=-1) {
                        v.put("app_table",list.get(i+1));
                        tables.remove(list.get(i+1));
                        Log.d("ptab","update from list");
                        d.update("apps",v,"_id=?", new String[] {String.valueOf(list.get(i))});
                    }
                }
                if(!tables.isEmpty()){
                    for (Map.Entry<Integer,String> e:tables.entrySet()) {
                        Log.d("ptab","table:"+String.valueOf(e.getKey()));
                        if (!e.getKey().equals(Integer.valueOf(app.getLaunchIntent()))){
                            ContentValues v = new ContentValues(values);
                            v.put("app_table",e.getKey());
                            d.insert("apps",null,v);
                            Log.d("ptab","insert from map. table:"+String.valueOf(e.getKey())+" row:"+row+" col:"+column);
                        }
                    }
                }
            } else {
                for (Map.Entry<Integer,String> e:tables.entrySet()) {
                    if (!e.getKey().equals(Integer.valueOf(app.getLaunchIntent()))){
                        ContentValues v = new ContentValues(values);
                        v.put("app_table",e.getKey());
                        d.insert("apps",null,v);
                    }
                }
            }

        } else {
            // For any type but 8, if the cell being replaced was a type 8 copy whose grid differs
            // from its intent, every type 8 row at this position becomes type 4, so the
            // replacement stops the folder from being shared across grids. cell.getTable() equals
            // table here, since getCellData copies its argument.
            values.put("app_table",table);

            CellData cell = getCellData(table,row,column);
            if (cell.getType()==8 && cell.getTable()!=Integer.valueOf(cell.getLaunchIntent())) { // at the path checking table doesnt equal intent
                changeAllGridsFoldersToFolders(row,column);
            }
        }

        // Types outside this list, other than 8, put only position, type and table, so updating an
        // existing row leaves its old name, intent, action and icon in place.
        if (type==1 || type==2 || type==3 || type==4 || type==7 || type==18 || type==17  || type==16 || type==47 || type==15 || type==48 || type==49 || type==50){
            Log.d("namefa?", "update app name:"+app.getName());
            Log.d("filefalla", "update grid");
            values.put("app_name", app.getName());
            values.put("app_intent", app.getLaunchIntent());
            values.put("app_action", app.getAction());
            values.put("app_icon", app.getIconByteArray());
        }
        Log.d("bdfa", "updatecell laIntent:"+values.get("app_intent") + "row:"+values.get("app_row")+" col:"+values.get("app_column") + " grid:"+values.get("app_table"));

        // Type 8 writes have already handled the other grids above; this step writes the cell's
        // own grid, and it runs for every type.
        if(n==-1){
            values.put("app_table",table);
            d.insert("apps",null,values);
            res = 0;
        } else {
            res = d.update("apps",values,"_id=?", new String[] {String.valueOf(n)});
        }
        return res;
    }

    /**
     * Fills up to 16 fixed slots, given by getCellFromAppNumber, with the given apps as type 1
     * cells, starting at slot numberOfAddedApps. A slot is used when it has no row, which gets an
     * insert, or when its row is not type 1, which gets an update. A slot holding a type 1 row is
     * skipped. Apps left over once slot 16 is reached are dropped.
     */
    public void addAppsToEmptyCells(List<CellData> packNames, int foldersColumn, int numberOfAddedApps){

        int appsHourglass=numberOfAddedApps; //here I get very explicit about the fact that start location doesn't need to be set to 0
        SQLiteDatabase d=db.getWritableDatabase();
        ContentValues values;
        mContext.getPackageManager();
        for(int i=0;i<packNames.size() && appsHourglass<16;i++){
            Log.d("msgfa", "add apps, iteration:"+i);
            values = new ContentValues();
            CellData app = packNames.get(i);
            values.put("app_type", 1);
            values.put("app_name", app.getName());
            values.put("app_intent", app.getLaunchIntent());
            values.put("app_icon",app.getIconByteArray());
            boolean foundEmpty = false;
            // appsHourglass moves on after every probe, including a successful one, so the next
            // app starts at the slot after the one just filled. Example: start 3, slot 3 holds
            // type 1 and slot 4 is free; the app goes to slot 4 and the next app starts at 5.
            while(foundEmpty==false && appsHourglass<16) {
                Log.d("colfa", "fol Col:"+foldersColumn);
                int gridColAfterStartCol = getCellFromAppNumber(appsHourglass,foldersColumn)[0];
                int gridRowAfterStartRow = getCellFromAppNumber(appsHourglass,foldersColumn)[1];
                int gridTableAfterStartTable = getCellFromAppNumber(appsHourglass,foldersColumn)[2];
                Cursor c=d.query("apps",new String[]{"_id","app_type"},"app_table=? AND app_row=? AND app_column=?",new String[]{String.valueOf(gridTableAfterStartTable),String.valueOf(gridRowAfterStartRow),String.valueOf(gridColAfterStartCol)},null,null,null,null);
                if(c.getCount()>0) {
                    c.moveToFirst();
                    int type = Integer.parseInt(c.getString(1));
                    if(type!=1) {
                        values.put("app_column",gridColAfterStartCol);
                        values.put("app_row",gridRowAfterStartRow);
                        values.put("app_table",gridTableAfterStartTable);
                        d.update("apps",values,"_id=?", new String[] {c.getString(0)});
                        foundEmpty = true;
                    }
                }else{
                    values.put("app_column", gridColAfterStartCol);
                    values.put("app_row", gridRowAfterStartRow);
                    values.put("app_table",gridTableAfterStartTable);
                    d.insert("apps", null, values);
                    Log.d("msgfa", "col:"+gridColAfterStartCol+" row:"+gridRowAfterStartRow+" table:"+gridTableAfterStartTable);
                    foundEmpty = true;
                }
                c.close();
                appsHourglass++;
            }
        }
    }

    //this is created only for this method above
    private int[] getCellFromAppNumber(int hourglass, int column){
        // hourglass must be 0 to 15, the length of the three tables; addAppsToEmptyCells keeps it
        // below 16. It returns {column, row, grid}.
        int[] cols = new int[] {1,2,1,2,1,1,2,2,1,2,1,2,1,2,1,2};
        int[] rows = new int[] {1,1,2,2,0,3,3,0,3,3,2,2,1,1,0,0};
        int[] grids = new int[] {1,1,1,1,1,1,1,1,3,3,3,3,3,3,3,3};
        // When column is 2, the column is taken mod 2, so 1 stays 1 and 2 becomes 0. Example:
        // hourglass 1 gives {0,1,1} with column 2 and {2,1,1} otherwise.
        if (column==2){
            return new int[] {cols[hourglass]%2, rows[hourglass], grids[hourglass]};
        } else
            return new int[] {cols[hourglass], rows[hourglass], grids[hourglass]};
    }

    /**
     * Returns a flat list of pairs [_id, app_table, _id, app_table, ...] for every row at this row
     * and column across all tables, or null when there are none; readers step through it two at a
     * time.
     */
    public ArrayList<Integer> getCellsForAllGridsFolder(int row, int column){
        SQLiteDatabase d=db.getWritableDatabase();
        ArrayList<Integer> foldersList = null;
        Cursor c =d.query("apps",new String[]{"_id","app_table"},"app_row=? AND app_column=?",new String[]{String.valueOf(row),String.valueOf(column)},null,null,null,null);
        if(c.getCount() ==0)
            c.close();
        else {
            foldersList = new ArrayList<>();
            while (c.moveToNext()){
                    if(c.getInt(0)!=-1) {
                    foldersList.add(c.getInt(0));
                    foldersList.add(c.getInt(1));}
            }
            c.close();
        }; //the list holds pairs of key and table
        return foldersList;
    }

    /**
     * Same pair layout as getCellsForAllGridsFolder but leaves out the given table, compared as
     * the string passed in, and keeps every _id; returns null when nothing matches.
     */
    public ArrayList<Integer> getCellsForAllGridsFolderExceptPointed(int row, int column, String table1Longs){
        SQLiteDatabase d=db.getWritableDatabase();
        ArrayList<Integer> foldersList = null;
        Cursor c =d.query("apps",new String[]{"_id","app_table"},"app_row=? AND app_column=? AND app_table!=?",new String[]{String.valueOf(row),String.valueOf(column),table1Longs},null,null,null,null);
        if(c.getCount() ==0)
            c.close();
        else{
            foldersList = new ArrayList<>();
            while (c.moveToNext()){
                foldersList.add(c.getInt(0));
                foldersList.add(c.getInt(1));
            }
            c.close();

        }
        return foldersList;
    }

    /**
     * True as soon as any row of type 13 or 10 exists, in any table.
     */
    public boolean getRequiredUsagePermission(){
        Log.d("asd","getReq...");
        boolean needed;
        SQLiteDatabase d=db.getWritableDatabase();
        Cursor c=d.query("apps",new String[]{"_id"},"app_type=? OR app_type=?",new String[]{String.valueOf(13),String.valueOf(10)},null,null,null,null);
        if(c.getCount() ==0) {
            needed = false;
        }
        else {
            needed = true;
        }
        c.close();
        return needed;
    }
    /**
     * Each index from 1 to 8 is set when at least one row of its listed types exists, and index 0
     * is set along with any of them. Indexes 1 and 2 are always set together.
     */
    public boolean[] getRequiredPermissions(){

        boolean[] neededPermissions;
        SQLiteDatabase d = db.getWritableDatabase();
        Cursor c;
        neededPermissions = new boolean[9]; //index 0 is set whenever any other entry is needed
        neededPermissions[0]=false;
        //CALL PERMISSION
        c= d.query("apps",new String[]{"_id"},"app_type=? OR app_type=? OR app_type=? OR app_type=? OR app_type=? OR app_type=? ",new String[]{String.valueOf(14),String.valueOf(47),String.valueOf(15),String.valueOf(48),String.valueOf(49),String.valueOf(50)},null,null,null,null);
        // When the fixed type list finds nothing, the type 2 rows are scanned instead, and their
        // intent strings decide whether indexes 1 and 2 are needed.
        if(c.getCount()!=0){ neededPermissions[2]=true; neededPermissions[1]=true;  neededPermissions[0]=true;}
        else{
            c.close();
            c = d.query("apps", new String[]{"app_intent"}, "app_type=?", new String[]{String.valueOf(2)}, null, null, null, null);
            while(c.moveToNext()){
                String intent = c.getString(0);
                Intent i;
                try {
                    // An intent string that fails to parse is logged, and the scan moves on to the
                    // next row.
                    i = Intent.parseUri(intent,0);
                    if(i!=null && Intent.ACTION_CALL.equals(i.getAction())){
                        Log.d("fhg","there is a call shortcut");
                        neededPermissions[2]=true; neededPermissions[1]=true;  neededPermissions[0]=true;
                        // Moving to the last row makes the next moveToNext return false, so the
                        // scan stops after the first call intent found.
                        c.moveToLast();
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

            }
        }


        // Closes whichever cursor is current: the type list query when it matched, or the type 2
        // scan otherwise.
        c.close();
        c=d.query("apps",new String[]{"_id"},"app_type=? OR app_type=?",new String[]{String.valueOf(13),String.valueOf(5)},null,null,null,null);
        if(c.getCount() !=0) {
            neededPermissions[3]=true;

            neededPermissions[0] = true;
        }
        c.close();
        c = d.query("apps", new String[]{"_id"}, "app_type=?", new String[]{String.valueOf(27)}, null, null, null, null);
        if (c.getCount() != 0) {
            neededPermissions[4] = true;
            neededPermissions[0] = true;
        }
        c.close();
        c=d.query("apps",new String[]{"_id"},"app_type=?",new String[]{String.valueOf(26)},null,null,null,null);
        if(c.getCount() !=0) {
            neededPermissions[5]=true;
            neededPermissions[0]=true;
        }
        c.close();
        c=d.query("apps",new String[]{"_id"},"app_type=? OR app_type=? OR app_type=? OR app_type=? OR app_type=?",new String[]{String.valueOf(28),String.valueOf(34),String.valueOf(38),String.valueOf(33),String.valueOf(39)},null,null,null,null);
        if(c.getCount() !=0) {
            neededPermissions[6]=true;
            neededPermissions[0]=true;
        }
        c.close();
        c=d.query("apps",new String[]{"_id"},"app_type=?",new String[]{String.valueOf(29)},null,null,null,null);
        if(c.getCount() !=0) {
            neededPermissions[7]=true;
            neededPermissions[0]=true;
        }

        c.close();
        c=d.query("apps",new String[]{"_id"},"app_type=? OR app_type=? OR app_type=?",new String[]{String.valueOf(40), String.valueOf(41), String.valueOf(45)},null,null,null,null);
        if(c.getCount() !=0) {
            neededPermissions[8]=true;
            neededPermissions[0]=true;
        }

        c.close();
        return neededPermissions;
    }

    /**
     * Turns every type 8 row at this row and column, in every table, into type 4; other columns of
     * those rows are not changed.
     */
    public void changeAllGridsFoldersToFolders(int row, int column){

            SQLiteDatabase d = db.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("app_type", 4);
            d.update("apps", values, "app_row=? AND app_column=? AND app_type=?", new String[]{String.valueOf(row), String.valueOf(column), String.valueOf(8)});
    }

    /**
     * Gives a newly created grid a copy of each type 8 folder, one per row and column position,
     * skipping folders whose intent is the new grid's own id.
     */
    public void onNewGrid(int newTable){

        List<CellData> cellData = new ArrayList<>();
        List<Integer> cellsPresent = new ArrayList<>();
        SQLiteDatabase d = db.getWritableDatabase();
        Cursor c = d.query("apps",new String[]{"app_row","app_column", "app_name", "app_intent", "app_action", "app_icon"},"app_type=? AND app_intent!=?",new String[]{String.valueOf(8),String.valueOf(newTable)},null,null,null,null);
        while (c.moveToNext()){
            // Positions are deduplicated by the key row*1000+column, e.g. row 2 column 3 gives
            // 2003, which stays unique while column is below 1000. The first row returned for each
            // position supplies the copied data.
            if(!cellsPresent.contains(c.getInt(0)*1000+c.getInt(1))) {
                CellData cell = new CellData();
                cell.setRow(c.getInt(0));
                cell.setColumn(c.getInt(1));
                cell.setName(c.getString(2));
                cell.setLaunchIntent(c.getString(3));
                cell.setAction(c.getString(4));
                cell.setIconByteArray(c.getBlob(5));
                cellData.add(cell);
                cellsPresent.add(cell.getRow() * 1000 + cell.getColumn());
            }
        }
        c.close();


        for(int i =0;i<cellData.size();i++){ //copy each all grids folder onto the new grid
            ContentValues values = new ContentValues();
            values.put("app_table", newTable);
            values.put("app_row", cellData.get(i).getRow());
            values.put("app_column", cellData.get(i).getColumn());
            values.put("app_type", 8);
            values.put("app_name",cellData.get(i).getName());
            values.put("app_intent", cellData.get(i).getLaunchIntent());
            values.put("app_action",cellData.get(i).getAction());

            values.put("app_icon",cellData.get(i).getIconByteArray());
            d.insert("apps", null, values);
        }
    }

        /**
         * Swaps two cells of one grid by rewriting their row and column, found by id beforehand.
         * If a position is empty, its key is -1 and that update matches no row, so the occupied
         * cell simply moves. Example: swapping (0,0) holding an app with an empty (0,1) leaves the
         * app at (0,1).
         */
        public void swapCells(int table, int row1, int column1, int row2, int column2, boolean multipleSwaps){
        SQLiteDatabase d=db.getWritableDatabase();
        int key1 = getKeyId(table, row1, column1);
        int key2 = getKeyId(table, row2, column2);

        ContentValues values1 = new ContentValues();
        ContentValues values2 = new ContentValues();
        values1.put("app_row", row2);
        values1.put("app_column", column2);
        values2.put("app_row",row1);
        values2.put("app_column",column1);
        // Both ids are looked up before either update, so the first update cannot cause the second
        // lookup to find the moved row.
        d.update("apps", values1, "_id=?", new String[] {String.valueOf(key1)});
        d.update("apps", values2, "_id=?", new String[] {String.valueOf(key2)});

        // Batch callers pass multipleSwaps=true so the launcher is not sent a message per pair;
        // they send a single message code themselves.
        if (!multipleSwaps && FloatingLauncherAndDetector.isRunning) { //bundle for launcher
            Bundle b = new Bundle();
            b.putInt("grid", table);
            b.putInt("row1", row1);
            b.putInt("col1", column1);
            b.putInt("row2", row2);
            b.putInt("col2", column2);

            FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 17, b,null,StandOutWindow.DISREGARD_ID);
        }
    }

    /**
     * Mirrors every listed grid left to right by swapping column c with columns-c-1 for each c
     * below columns/2. With 3 columns, 0 and 2 swap and column 1 stays. Message code 18 is sent
     * once, after all the swaps.
     */
    public void swapLeftAndRight(ArrayList<Integer> allgrids, int rows, int columns) {
        for (int table=0;table<allgrids.size();table++) {
            for (int col = 0; col < (columns/2); col++) {
                for (int row = 0; row < rows; row++) {
                    swapCells(allgrids.get(table), row, col, row, (columns-col-1), true);
                }
            }
        }
        Log.d("orfa", "swaping left right end");

        if (FloatingLauncherAndDetector.isRunning) { //bundle for launcher
            FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 18, null,null,StandOutWindow.DISREGARD_ID);
        }
    }


    /**
     * Returns the _id at this position, or -1 when there is none. With two or more matching rows,
     * it deletes the first one returned and gives the id of the second, so each call removes one
     * extra row; with three matches, the third row stays.
     */
    public int getKeyId(int table, int row, int column){
        SQLiteDatabase d = getSQLDB();

        Cursor c=d.query("apps",new String[]{"_id"},"app_table=? AND app_row=? AND app_column=?", new String[] {String.valueOf(table),String.valueOf(row),String.valueOf(column)},null,null,null,null);
        int n;
        if(c.getCount()>1){
            c.moveToFirst();
            d.delete("apps","_id = ?",new String[]{String.valueOf(c.getInt(0))});
            c.moveToNext();
            n=c.getInt(0);
            c.close();
        } else
            if (c.getCount()==0){
                n=-1;
                c.close();
            }
            else {
                c.moveToFirst();
                n = c.getInt(0);
                c.close();
        }
        return n;
    }

    /**
     * Returns the ids of all type 4 and 8 rows whose intent equals key as a string, across every
     * table, or null when there are none.
     */
    public ArrayList<Integer> getKeyIdListToFolder(int key){
        ArrayList<Integer> keySetList = null;
        SQLiteDatabase d = db.getWritableDatabase();
        Cursor c = d.query("apps",new String[]{"_id"},"( app_type=? OR app_type =?  )  AND app_intent=?",new String[]{String.valueOf(4),String.valueOf(8), String.valueOf(key)},null,null,null,null);
        if(c.getCount() ==0)
            c.close();
        else {
            keySetList = new ArrayList<>();
            while (c.moveToNext()){
                keySetList.add(c.getInt(0));
            }
            c.close();
        };
        return keySetList;
    }

    /**
     * Finds or creates the type 4 row in table -1 at row bdID and column action, where an action
     * of -1 means column 0, then reads it back through getCellData.
     */
    public CellData getDefaultFolderForBD(int bdID, int action, Context context){
        int keyId = getKeyId(-1, bdID, action == -1 ? 0 : action);

        if (keyId == -1) {
            ContentValues values = new ContentValues();
            values.put("app_table", -1);
            values.put("app_row", bdID);
            values.put("app_name","");
            values.put("app_type",4);
            if (action == -1){
                Log.d("asfa","getDefaultFolder, action = -1");
                values.put("app_column", 0);
                // The preference defaults to "0" when missing, so the lowest grid id from
                // StoreMapOfTables is used only when the stored value is blank or null.
                String tableToLaunch = PreferenceManager.getDefaultSharedPreferences(mContext).getString("tableToLaunch", "0");
                if (tableToLaunch==null || tableToLaunch.equals("")) {
                    values.put("app_intent", StoreMapOfTables.getLowestId(context));
                    Log.d("dsa","get default folder,1 intent:"+values.get("app_intent"));
                } else {
                    values.put("app_intent", tableToLaunch);
                    Log.d("dsa","get default folder,2 intent:"+values.get("app_intent"));
                }
            } else {
                Log.d("asfa","getDefaultFolder, action != -1");
                values.put("app_column", action);
                // Entries for an explicit action always point to the lowest grid id, whatever the
                // preference holds.
                values.put("app_intent", StoreMapOfTables.getLowestId(context));
                Log.d("dsa","get default folder,3 intent:"+values.get("app_intent"));
            }
            Log.d("dsa","get default folder, intent:"+values.get("app_intent"));
            getSQLDB().insert("apps", null, values);
        }

        // The row is re-read even after an insert, so the returned cell has the stored type 4
        // fields, including the intent just written.
        return getCellData(-1,bdID,action == -1 ? 0 : action);
    }

    /**
     * Removes only the grid's own rows; folders elsewhere that point at it are handled by
     * deleteEmptyFolder.
     */
    public void deleteTable(int tableId) {
        SQLiteDatabase d = db.getWritableDatabase();
        d.delete("apps","app_table = ?",new String[]{String.valueOf(tableId)});
    }

    /**
     * Folder rows of type 4 and 8 whose intent is the deleted grid are removed from every table
     * except -1. The type 4 rows in table -1 are then pointed at the current lowest grid id.
     */
    public void deleteEmptyFolder(int gridDeletedId) {
        SQLiteDatabase d = db.getWritableDatabase();
        d.delete("apps","app_type = ? AND app_intent = ?  AND app_table != ? ",new String[]{String.valueOf(4), String.valueOf(gridDeletedId), "-1"});
        d.delete("apps","app_type = ? AND app_intent = ?  AND app_table != ? ",new String[]{String.valueOf(8), String.valueOf(gridDeletedId), "-1"});
        //folders of the table -1 are pointed to the lowest grid instead of being deleted
        ContentValues values = new ContentValues();
        values.put("app_intent", StoreMapOfTables.getLowestId(mContext));
        d.update("apps",values,"app_type = ? AND app_intent = ?  AND app_table = ? ",new String[]{String.valueOf(4), String.valueOf(gridDeletedId), "-1"});
    }


    /**
     * Renames every folder row, of type 4 or 8, that points at grid key, so the copies in all
     * tables keep the same name; nothing happens when none exist.
     */
    public void updateFolderName(int key,String name) {
        Log.d("setfa","update Folder name (db)");
        SQLiteDatabase d=db.getWritableDatabase();
        ArrayList<Integer> applicKeys = getKeyIdListToFolder(key);
        if(applicKeys!=null){
        for (int i=0;i<applicKeys.size();i++){
            Log.d("setfa","update "+i);
            ContentValues values=new ContentValues();
            values.put("app_name", name);
            d.update("apps",values,"_id=?", new String[] {String.valueOf(applicKeys.get(i))});}
        };
    }

    /**
     * When nothing is at this position, getKeyId returns -1, so the delete matches no row.
     */
    public void deleteApp(int table,int row,int column) {
        SQLiteDatabase d = db.getWritableDatabase();
        d.delete("apps","_id = ?",new String[]{String.valueOf(getKeyId(table,row,column))});
    }
    /**
     * Deletes one action of a table -1 entry and shifts each later action down a column, keeping
     * the columns contiguous. Example: actions at columns 0 to 3 with action 1 deleted leave the
     * former 2 and 3 at 1 and 2.
     */
    public void deleteBDAction(int bokid, int action) {
        SQLiteDatabase d = db.getWritableDatabase();
        d.delete("apps","_id = ?",new String[]{String.valueOf(getKeyId(-1,bokid,action))});
        Cursor c = d.query("apps", new String[]{"_id","app_column"},"app_table=? AND app_row=? AND app_column>? ",new String[]{String.valueOf(-1), String.valueOf(bokid), String.valueOf(action)},null,null,null,null);
        while (c.moveToNext()) {
            if(c.getInt(1)>action){
                ContentValues values =new ContentValues();
                values.put("app_column", c.getInt(1)-1);
                d.update("apps",values,"_id=?",new String[]{String.valueOf(c.getInt(0))});
            }
        }
        c.close();
    }


    /**
     * Returns position, type, name and intent for each row of the grid, without icon or action,
     * and an empty list when the grid has no rows.
     */
    public List<CellData> getAllFromTable(int table) {
        List<CellData> allApps = new ArrayList<>();
        SQLiteDatabase db1 = this.db.getWritableDatabase();
            Cursor c = db1.query("apps", new String[]{"app_row","app_column","app_type","app_name","app_intent"}, "app_table=?", new String[]{String.valueOf(table)}, null, null, null,null);
            if (c.moveToFirst()) {
                do {
                    CellData app = new CellData();
                    app.setRow(Integer.parseInt(c.getString(0)));
                    app.setColumn(Integer.parseInt(c.getString(1)));
                    app.setType(Integer.parseInt(c.getString(2)));
                    app.setName(c.getString(3));
                    app.setLaunchIntent(c.getString(4));
                    allApps.add(app);
                } while (c.moveToNext());
            }
            c.close();
        return allApps;
    }

    /**
     * Maps the _id of each type 1 row to the package part of its component, taken from the
     * intent's string form. A row whose intent fails to parse is left out of the map.
     */
    public HashMap<Integer, String> getAppsForIconpack() {
        SQLiteDatabase d = db.getWritableDatabase();
        Cursor c = d.query("apps", new String[]{"_id", "app_intent"}, "app_type=?", new String[]{String.valueOf(1)}, null, null, null, null);


        HashMap<Integer, String> apps = new HashMap<>();
        while (c.moveToNext()) {
            int id = Integer.parseInt(c.getString(0));
            try {
                Intent in = Intent.parseUri(c.getString(1), Intent.URI_INTENT_SCHEME);
                String intent = in.toString();
                // Intent.toString writes the component as "cmp=package/class", so the text after
                // "cmp=" and before the first "/" is the package; e.g. "cmp=com.example.app/.Main"
                // yields "com.example.app".
                String[] temp1 = intent.split("cmp=");
                String[] temp2 = temp1[1].split("/");
                String pack = temp2[0];

                apps.put(id, pack);


            } catch (URISyntaxException e) {
            }
        }
        c.close();
        return apps;
    }


    /**
     * Replaces only the icon blob of the row with this _id, leaving its other columns unchanged;
     * the launcher is not sent a message.
     */
    public void replaceIcon(int id, byte[] icon) {
        SQLiteDatabase d = db.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("app_icon",icon);
        d.update("apps",values,"_id=?", new String[] {String.valueOf(id)});
    }
}
