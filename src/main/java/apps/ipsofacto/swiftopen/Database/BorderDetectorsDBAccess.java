/*
 * Reads and writes the rows of the border detector table and keeps a running floating detector
 * window in step with each change. Reads go either through a cached database handle or straight
 * through the shared helper. Most full-row reads map cursor columns by their position in the
 * projection into BorderDetectorData objects keyed by id. Four readers handle an empty result by
 * inserting a default detector through initTable and then querying again. Every update method and
 * the delete first send a Bundle to FloatingLauncherAndDetector when its isRunning flag is set,
 * then write the database.
 */
package apps.ipsofacto.swiftopen.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.Models.BorderDetectorActions;
import apps.ipsofacto.swiftopen.Models.BorderDetectorData;
import apps.ipsofacto.swiftopen.R;
import wei.mark.standout.StandOutWindow;

public class BorderDetectorsDBAccess {
    /**
     * Shared helper singleton, fetched with the application context; several reads open its
     * writable database directly instead of using the cached handle.
     */
    DatabaseHelper db;
    /**
     * Application context, used as the sender context for every message to the floating window.
     */
    Context mContext;

    /**
     * Cached handle that getSQLDB fills lazily and setSqLiteDatabase can preset; initTable passes
     * it on to GridsDBAccess so both classes work on one handle.
     */
    SQLiteDatabase sqLiteDatabase;

    public BorderDetectorsDBAccess(Context context){
        // Holding the application context rather than the caller's means this object never keeps a
        // shorter-lived context, such as an activity, alive.
        mContext = context.getApplicationContext();
        db = DatabaseHelper.getInstance(context.getApplicationContext());
    }

    /**
     * Lets a caller supply an open handle to reuse; returning this allows chaining, as initTable
     * does on a GridsDBAccess. A null or closed handle is replaced on the next getSQLDB call.
     */
    public BorderDetectorsDBAccess setSqLiteDatabase(SQLiteDatabase db){
        sqLiteDatabase = db;
        return this;
    }

    private SQLiteDatabase getSQLDB(){
        // Reuses the cached handle only while it is open; otherwise it asks the helper for a
        // writable database and stores it in the field, so later calls share it.
        return (sqLiteDatabase != null && sqLiteDatabase.isOpen()) ? sqLiteDatabase :
                (sqLiteDatabase = db.getWritableDatabase());
    }

    public boolean isDatabaseEmpty(){
        boolean isEmpty = true;

        // Returns true in two cases: the table was missing and is created here, or the table holds
        // no rows. This uses the helper's database directly, not the cached handle.
        SQLiteDatabase db = this.db.getWritableDatabase();
        //check if table exists
        if(isTableExists(db)){
            //check if contains any content
            Cursor mCursor = db.rawQuery("SELECT * FROM " + DBContract.DetectorColumns.TABLE_NAME, null);
            // moveToFirst succeeds only when at least one row exists, so the result set is never
            // walked.
            if (mCursor.moveToFirst()) {
                Log.d("adfa", "isEmpty, cursor size:" + mCursor.getCount());
                mCursor.close();
                isEmpty = false;
                Log.d("asfa", "detectors db not empty");
            } else {
                Log.d("asfa", "detectors db yes empty");
                mCursor.close();
            }
        } else {
            Log.d("adfa", "db did not exist");
            //create table
            db.execSQL(DBContract.DetectorColumns.DB_CREATE);
        }

        return isEmpty;
    }

    private boolean isTableExists(SQLiteDatabase db) {
        // Looks the table up in sqlite_master; any returned row means the table exists.
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + DBContract.DetectorColumns.TABLE_NAME + "'", null);
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * @return added id
     */
    private long initTable(boolean isPortrait, Context context){
        Log.d("asfa", "init table");
        // Builds a default detector, inserts it, sets up its default folder through GridsDBAccess
        // and returns the new row id. Sizes scale with screen density, and in landscape also by
        // the width-to-height ratio of the current display metrics.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        BorderDetectorData bdData = new BorderDetectorData();

        bdData.setWidth(2);
        // Portrait with density 2.0 gives 200 * 2.0 = 400. Landscape with density 2.0 and metrics
        // 1920 x 1080 gives 200 * 2.0 * 1920 / 1080 = 711.1, cast down to 711. The float density
        // makes the whole product a float, so the division is not integer division.
        bdData.setLength((int) (((isPortrait) ? ((200) * dm.density) : ((200) * dm.density * dm.widthPixels/dm.heightPixels))));
        // Same scaling as the length: density 2.0 gives 250 in portrait, and 125 * 2.0 * 1920 /
        // 1080 = 444.4, cast to 444, in landscape.
        bdData.setPosition((int) (((isPortrait) ? ((125) * dm.density) : ((125) * dm.density * dm.widthPixels/dm.heightPixels))));
        // Side is 2 for a portrait default and 0 otherwise; these integers are what the border
        // column stores.
        bdData.setSide((isPortrait) ? 2 : 0);
        bdData.setPortrait(isPortrait);
        bdData.setHapticFeedback(1);//true
        bdData.setEnabled(true);
        bdData.setAppearance(3);
        // getMaxActionsAnyDetector reads the first ';' field of this string as the action count,
        // so "1" counts as one action.
        bdData.setActions("1");
        bdData.setColor((ContextCompat.getColor(context, R.color.blue_line)));
        Log.d("asfa", "init table, set actions:" + bdData.getActions());
        //add table
        int id = (int) addBorderDetector(bdData);
        // addBorderDetector has already called getSQLDB, so the cached handle passed here is set.
        // If the insert failed, id is -1, and that value is still passed on and returned.
        new GridsDBAccess(context).setSqLiteDatabase(sqLiteDatabase).getDefaultFolderForBD(id, 0, context);

        return id;
    }

    public BorderDetectorData addNewDetector(boolean isPortrait, Context context){
        // Inserts a default detector and reads it back by id, so the returned object carries the
        // database-assigned id.
        Log.d("asfa", "addNewDetector");
        int id = (int) initTable(isPortrait, context);

        //get border detector, add it and return it
        return getBorderDetector(id, context);
    }

    /**
     *
     * @return all border detectors
     */
    public SparseArray<BorderDetectorData> getBorderDetectors(Context ctx){
        SparseArray<BorderDetectorData> borderDetectorDatas = new SparseArray<>();

        // Reads every row. The column indexes used below follow the order of this projection, so
        // adding or moving a column means updating both.
        SQLiteDatabase db = getSQLDB();
        Cursor cursor = db.query(DBContract.DetectorColumns.TABLE_NAME,
                new String[]{
                        DBContract.DetectorColumns.KEY_ID,
                        DBContract.DetectorColumns.KEY_IS_PORTRAIT,
                        DBContract.DetectorColumns.KEY_BORDER,
                        DBContract.DetectorColumns.KEY_WIDTH,
                        DBContract.DetectorColumns.KEY_LENGTH,
                        DBContract.DetectorColumns.KEY_POSITION,
                        DBContract.DetectorColumns.KEY_ACTION,
                        DBContract.DetectorColumns.KEY_APPEARANCE,
                        DBContract.DetectorColumns.KEY_HAPTIC_FEEDBACK,
                        DBContract.DetectorColumns.KEY_IS_ENABLED,
                        DBContract.DetectorColumns.KEY_BAR_COLOR,
                }, null, null, null, null, null, null);

        // An empty table gets one default portrait detector, and the method calls itself once
        // more; the second pass finds that row and takes the else branch.
        if(cursor.getCount() == 0) {
            initTable(true, ctx);

            // Closed before the recursive call, which opens its own cursor.
            cursor.close();
            borderDetectorDatas = getBorderDetectors(ctx);
        } else { //contains at least 1, maybe more
            // moveToNext from the initial before-first position visits every row, including the
            // first.
            while (cursor.moveToNext()) {
                BorderDetectorData borderDetectorData = new BorderDetectorData();
                borderDetectorData.setId(cursor.getInt(0));
                borderDetectorData.setPortrait(cursor.getInt(1) != 0);
                borderDetectorData.setSide(cursor.getInt(2));
                borderDetectorData.setWidth(cursor.getInt(3));
                borderDetectorData.setLength(cursor.getInt(4));
                borderDetectorData.setPosition(cursor.getInt(5));
                borderDetectorData.setActions(cursor.getString(6));
                borderDetectorData.setAppearance(cursor.getInt(7));
                borderDetectorData.setHapticFeedback(cursor.getInt(8));
                borderDetectorData.setEnabled(cursor.getInt(9) != 0);
                borderDetectorData.setColor(cursor.getInt(10));

                Log.d("enfa", "getBD, en:" + borderDetectorData.isEnabled());

                // Keyed by row id, which is unique as the primary key, so no entry is overwritten.
                borderDetectorDatas.put(borderDetectorData.getId(), borderDetectorData);
            }

            cursor.close();
        }

        return borderDetectorDatas;
    }

    /**
     *
     * @return number of enabled detectors
     */
    public int getNumberEnabledDetectors(){
        // Counts rows whose enabled flag is 1; only getCount is used, so the projected columns are
        // never read. Booleans written through ContentValues are stored as 1 or 0, which is what
        // the "1" argument matches.
        int size;

        SQLiteDatabase db = getSQLDB();
        Cursor cursor = db.query(DBContract.DetectorColumns.TABLE_NAME, new String[]
                        {
                                DBContract.DetectorColumns.KEY_ID,
                                DBContract.DetectorColumns.KEY_IS_PORTRAIT,
                                DBContract.DetectorColumns.KEY_BORDER,
                                DBContract.DetectorColumns.KEY_WIDTH,
                                DBContract.DetectorColumns.KEY_LENGTH,
                                DBContract.DetectorColumns.KEY_POSITION,
                                DBContract.DetectorColumns.KEY_ACTION,
                                DBContract.DetectorColumns.KEY_APPEARANCE,
                                DBContract.DetectorColumns.KEY_HAPTIC_FEEDBACK
                        },

                DBContract.DetectorColumns.KEY_IS_ENABLED + "=?",
                new String[]{
                        String.valueOf(1)
                }, null, null, null, null);

        size = cursor.getCount();
        cursor.close();

        return size;
    }

    /**
     *
     * @return number of enabled portrait detectors
     */
    public int getNumberEnabledDetectorsPortrait(){
        // Counts rows that are both enabled and portrait, matching both flags against 1.
        int size;

        SQLiteDatabase db = getSQLDB();
        Cursor cursor = db.query(DBContract.DetectorColumns.TABLE_NAME, new String[]
                        {
                                DBContract.DetectorColumns.KEY_ID,
                        },

                DBContract.DetectorColumns.KEY_IS_ENABLED + "=? AND " +
                        DBContract.DetectorColumns.KEY_IS_PORTRAIT + "=?",
                new String[]{
                        String.valueOf(1),
                        String.valueOf(1)
                }, null, null, null, null);

        size = cursor.getCount();
        cursor.close();

        return size;
    }

    /**
     *
     * @return number of enabled landscape detectors
     */
    public int getNumberEnabledDetectorsLandscape(){
        // Same count as the portrait one, but with the portrait flag matched against 0, which
        // counts enabled landscape detectors.
        int size;

        SQLiteDatabase db = getSQLDB();
        Cursor cursor = db.query(DBContract.DetectorColumns.TABLE_NAME, new String[]
                        {
                                DBContract.DetectorColumns.KEY_ID,
                        },

                DBContract.DetectorColumns.KEY_IS_ENABLED + "=? AND " +
                        DBContract.DetectorColumns.KEY_IS_PORTRAIT + "=?",
                new String[]{
                        String.valueOf(1),
                        String.valueOf(0)
                }, null, null, null, null);

        size = cursor.getCount();
        cursor.close();

        return size;
    }

    /**
     *
     * @return highest number of actions among enabled detectors
     */
    public int getMaxActionsAnyDetector(Context ctx){
        SparseArray<BorderDetectorData> borderDetectorDatas = new SparseArray<>();
        // Returns 0 when no detector is enabled; unlike the other readers, an empty result inserts
        // nothing here.
        int max = 0;

        SQLiteDatabase db = getSQLDB();
        Cursor cursor = db.query(DBContract.DetectorColumns.TABLE_NAME, new String[]
                        {
                                DBContract.DetectorColumns.KEY_ID,
                                DBContract.DetectorColumns.KEY_ACTION
                        },

                DBContract.DetectorColumns.KEY_IS_ENABLED + "=?",
                new String[]{
                        String.valueOf(1)
                }, null, null, null, null);

        if(cursor.getCount() == 0) {
            max = 0;
            cursor.close();
        } else {
            // Each actions string starts with its count before the first ';': "3;..." yields 3,
            // and the default "1" has no ';', so split returns it whole and it yields 1. A first
            // field that is not an integer throws NumberFormatException.
            while(cursor.moveToNext()){
                //get actions string
                String actions = cursor.getString(1);
                //split by ;
                //num actions is first field
                int numActions = Integer.parseInt(actions.split(";")[0]);
                if(numActions > max)
                    max = numActions;
            }

            cursor.close();
        }

        return max;
    }

    /**
     *
     * @return enabled border detectors
     */
    public SparseArray<BorderDetectorData> getEnabledBorderDetectors(Context ctx){
        SparseArray<BorderDetectorData> borderDetectorDatas = new SparseArray<>();

        SQLiteDatabase db = getSQLDB();
        // The projection leaves out the enabled column, so the bar color sits at index 9 here
        // rather than at 10 as in the other full-row reads.
        Cursor cursor = db.query(DBContract.DetectorColumns.TABLE_NAME, new String[]
                        {
                                DBContract.DetectorColumns.KEY_ID,
                                DBContract.DetectorColumns.KEY_IS_PORTRAIT,
                                DBContract.DetectorColumns.KEY_BORDER,
                                DBContract.DetectorColumns.KEY_WIDTH,
                                DBContract.DetectorColumns.KEY_LENGTH,
                                DBContract.DetectorColumns.KEY_POSITION,
                                DBContract.DetectorColumns.KEY_ACTION,
                                DBContract.DetectorColumns.KEY_APPEARANCE,
                                DBContract.DetectorColumns.KEY_HAPTIC_FEEDBACK,
                                DBContract.DetectorColumns.KEY_BAR_COLOR
                        },

                DBContract.DetectorColumns.KEY_IS_ENABLED + "=?",
                new String[]{
                        String.valueOf(1)
                }, null, null, null, null);

        // With no enabled rows, a default enabled detector is inserted and the query is rerun, so
        // the result holds only that new detector.
        if(cursor.getCount() == 0) {

            initTable(true, ctx);

            cursor.close();
            borderDetectorDatas = getEnabledBorderDetectors(ctx);
        } else { //contains at least 1, maybe more
            while(cursor.moveToNext()){
                BorderDetectorData borderDetectorData = new BorderDetectorData();
                borderDetectorData.setId(cursor.getInt(0));
                borderDetectorData.setPortrait(cursor.getInt(1) != 0);
                borderDetectorData.setSide(cursor.getInt(2));
                borderDetectorData.setWidth(cursor.getInt(3));
                borderDetectorData.setLength(cursor.getInt(4));
                borderDetectorData.setPosition(cursor.getInt(5));
                borderDetectorData.setActions(cursor.getString(6));
                borderDetectorData.setAppearance(cursor.getInt(7));
                borderDetectorData.setHapticFeedback(cursor.getInt(8));
                // Every returned row passed the enabled filter, so enabled is set to true without
                // being read.
                borderDetectorData.setEnabled(true);
                borderDetectorData.setColor(cursor.getInt(9));

                borderDetectorDatas.put(borderDetectorData.getId(), borderDetectorData);
            }

            cursor.close();
        }

        return borderDetectorDatas;
    }

    public BorderDetectorData getBorderDetector(int id, Context context){
        BorderDetectorData borderDetectorData;

        // Reads through the helper directly rather than the cached handle; the id is the primary
        // key, so at most one row comes back.
        SQLiteDatabase sqlDb = this.db.getWritableDatabase();

        Cursor cursor = sqlDb.query(DBContract.DetectorColumns.TABLE_NAME, new String[]
                {
                        DBContract.DetectorColumns.KEY_ID,
                        DBContract.DetectorColumns.KEY_IS_PORTRAIT,
                        DBContract.DetectorColumns.KEY_BORDER,
                        DBContract.DetectorColumns.KEY_WIDTH,
                        DBContract.DetectorColumns.KEY_LENGTH,
                        DBContract.DetectorColumns.KEY_POSITION,
                        DBContract.DetectorColumns.KEY_ACTION,
                        DBContract.DetectorColumns.KEY_APPEARANCE,
                        DBContract.DetectorColumns.KEY_HAPTIC_FEEDBACK,
                        DBContract.DetectorColumns.KEY_IS_ENABLED,
                        DBContract.DetectorColumns.KEY_BAR_COLOR

                }, DBContract.DetectorColumns.KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);

        // When no row has this id, a default detector is inserted and returned; the table
        // autoincrements, so the new row never takes the missing id.
        if(cursor.getCount() == 0) {
            int newId = (int) initTable(true, context);

            cursor.close();
            borderDetectorData = getBorderDetector(newId, context);
        } else {
            // Positions on the single matching row. The indexes below follow the projection, with
            // enabled at 9 and color at 10.
            cursor.moveToFirst();
            borderDetectorData = new BorderDetectorData();
            borderDetectorData.setId(cursor.getInt(0));
            borderDetectorData.setPortrait(cursor.getInt(1) != 0);
            borderDetectorData.setSide(cursor.getInt(2));
            borderDetectorData.setWidth(cursor.getInt(3));
            borderDetectorData.setLength(cursor.getInt(4));
            borderDetectorData.setPosition(cursor.getInt(5));
            borderDetectorData.setActions(cursor.getString(6));
            borderDetectorData.setAppearance(cursor.getInt(7));
            borderDetectorData.setHapticFeedback(cursor.getInt(8));
            borderDetectorData.setEnabled(cursor.getInt(9) != 0);
            borderDetectorData.setColor(cursor.getInt(10));

            cursor.close();
        }

        return borderDetectorData;
    }

    public boolean isBorderDetectorPortrait(int id){
        boolean isPortrait;

        // Unlike getBorderDetector, there is no fallback here: the id must exist, because on an
        // empty cursor moveToFirst returns false and getInt throws.
        SQLiteDatabase sqlDb = this.db.getWritableDatabase();

        Cursor cursor = sqlDb.query(DBContract.DetectorColumns.TABLE_NAME, new String[]
                        {
                               DBContract.DetectorColumns.KEY_IS_PORTRAIT
                        }, DBContract.DetectorColumns.KEY_ID + "=?",
                 new String[] { String.valueOf(id) }, null, null, null, null);

        cursor.moveToFirst();
        // Any nonzero stored value reads as portrait.
        isPortrait = !(cursor.getInt(0) == 0);
        cursor.close();

        return isPortrait;
    }

    public int getDetectorAppearance(int id){
        int appearance;

        // Same precondition as isBorderDetectorPortrait: an unknown id makes getInt throw.
        SQLiteDatabase sqlDb = this.db.getWritableDatabase();

        Cursor cursor = sqlDb.query(DBContract.DetectorColumns.TABLE_NAME, new String[]
                        {
                              DBContract.DetectorColumns.KEY_APPEARANCE
                        }, DBContract.DetectorColumns.KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);

        cursor.moveToFirst();
        appearance = cursor.getInt(0);
        cursor.close();

        return appearance;
    }

    public String getBorderDetectorActions(int id, Context context){
        String actions;

        SQLiteDatabase sqlDb = this.db.getWritableDatabase();

        Cursor cursor = sqlDb.query(DBContract.DetectorColumns.TABLE_NAME, new String[]{DBContract.DetectorColumns.KEY_ACTION}, DBContract.DetectorColumns.KEY_ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null, null);

        // An unknown id inserts a default detector and returns that detector's actions, which are
        // "1" as set in initTable.
        if(cursor.getCount() == 0) {
            int newId = (int) initTable(true, context);

            cursor.close();
            actions = getBorderDetectorActions(newId, context);
        } else {
            cursor.moveToFirst();
            actions = cursor.getString(0);

            cursor.close();

            Log.d("dbaccess", "getBDActions id:"+id + " action:"+actions);
        }


        return actions;
    }


    public long addBorderDetector(BorderDetectorData borderDetectorData){
        Log.d("bddbfa", "add border detector!");
        long id;
        Log.d("asfa", "add border detector");
        //use guaranteed not null
        SQLiteDatabase db = getSQLDB();

        Log.d("asfa", "add bd action:" + borderDetectorData.getActions());
        // The id column is left out so SQLite assigns it; AUTOINCREMENT means a deleted detector's
        // id is never handed out again.
        ContentValues values = new ContentValues();

        // Booleans go in as Boolean values and are stored as 1 or 0, which the enabled and
        // portrait filters compare against.
        values.put(DBContract.DetectorColumns.KEY_IS_PORTRAIT, borderDetectorData.isPortrait());
        values.put(DBContract.DetectorColumns.KEY_IS_ENABLED, borderDetectorData.isEnabled());
        values.put(DBContract.DetectorColumns.KEY_BORDER, borderDetectorData.getSide());
        values.put(DBContract.DetectorColumns.KEY_WIDTH, borderDetectorData.getWidth());
        values.put(DBContract.DetectorColumns.KEY_LENGTH, borderDetectorData.getLength());
        values.put(DBContract.DetectorColumns.KEY_POSITION, borderDetectorData.getPosition());
        values.put(DBContract.DetectorColumns.KEY_ACTION, borderDetectorData.getActions());
        values.put(DBContract.DetectorColumns.KEY_APPEARANCE, borderDetectorData.getAppearance());
        values.put(DBContract.DetectorColumns.KEY_HAPTIC_FEEDBACK, borderDetectorData.getHapticFeedback());
        values.put(DBContract.DetectorColumns.KEY_BAR_COLOR, borderDetectorData.getColor());
        // insert returns the new row id, or -1 if the row could not be written.
        id = db.insert(DBContract.DetectorColumns.TABLE_NAME, null, values);

        return id;
    }


    public void updateBorderDetector(BorderDetectorData borderDetectorData){
        // The live window is told about the change before the row is written. The Bundle carries
        // only id, width, appearance and haptic, not the actions or the enabled and portrait
        // flags, and each update method sends its own message code.
        if(FloatingLauncherAndDetector.isRunning) {
            Bundle b  = new Bundle();
            b.putInt("id", borderDetectorData.getId());
            b.putInt("width", borderDetectorData.getWidth());
            b.putInt("appearance", borderDetectorData.getAppearance());
            b.putInt("haptic", borderDetectorData.getHapticFeedback());

            FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 7,
                                                b, null, StandOutWindow.DISREGARD_ID);
        }


        //use guaranteed not null
        SQLiteDatabase db = getSQLDB();

        Log.d("defa", "update. appear:" + borderDetectorData.getAppearance());
        ContentValues values = new ContentValues();

        // Side, length, position and color are not written here; updateDetectorLocation and
        // updateBorderDetectorColor write those columns.
        values.put(DBContract.DetectorColumns.KEY_IS_PORTRAIT, borderDetectorData.isPortrait());
        values.put(DBContract.DetectorColumns.KEY_IS_ENABLED, borderDetectorData.isEnabled());
        values.put(DBContract.DetectorColumns.KEY_WIDTH, borderDetectorData.getWidth());
        values.put(DBContract.DetectorColumns.KEY_ACTION, borderDetectorData.getActions());
        values.put(DBContract.DetectorColumns.KEY_APPEARANCE, borderDetectorData.getAppearance());
        values.put(DBContract.DetectorColumns.KEY_HAPTIC_FEEDBACK, borderDetectorData.getHapticFeedback());

        // Matches by primary key, so at most one row changes, and an unknown id changes nothing.
        db.update(DBContract.DetectorColumns.TABLE_NAME, values, DBContract.DetectorColumns.KEY_ID + "=?",
                new String[] { String.valueOf(borderDetectorData.getId()) });
    }
    public void updateBorderDetectorColor(BorderDetectorData borderDetectorData){
        // Only the color travels to the window and to the database.
        if(FloatingLauncherAndDetector.isRunning) {
            Bundle b  = new Bundle();
            b.putInt("id", borderDetectorData.getId());
            b.putInt("color", borderDetectorData.getColor());

            FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 10,
                    b, null, StandOutWindow.DISREGARD_ID);
        }

        //use guaranteed not null
        SQLiteDatabase db = getSQLDB();

        Log.d("defa", "update. appear:" + borderDetectorData.getAppearance());
        ContentValues values = new ContentValues();

        values.put(DBContract.DetectorColumns.KEY_BAR_COLOR, borderDetectorData.getColor());

        db.update(DBContract.DetectorColumns.TABLE_NAME, values, DBContract.DetectorColumns.KEY_ID + "=?",
                new String[] { String.valueOf(borderDetectorData.getId()) });
    }

    public void updateDetectorLocation(BorderDetectorData borderDetectorData) {
        // Sends and writes only the placement fields: side, length and position.
        if(FloatingLauncherAndDetector.isRunning) {
            Bundle b  = new Bundle();
            b.putInt("id", borderDetectorData.getId());
            b.putInt("side", borderDetectorData.getSide());
            b.putInt("length", borderDetectorData.getLength());
            b.putInt("position", borderDetectorData.getPosition());

            FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 8,
                    b, null, StandOutWindow.DISREGARD_ID);
        }

        //use guaranteed not null
        SQLiteDatabase db = getSQLDB();

        Log.d("defa", "update. appear:" + borderDetectorData.getAppearance());
        ContentValues values = new ContentValues();

        values.put(DBContract.DetectorColumns.KEY_BORDER, borderDetectorData.getSide());
        values.put(DBContract.DetectorColumns.KEY_LENGTH, borderDetectorData.getLength());
        values.put(DBContract.DetectorColumns.KEY_POSITION, borderDetectorData.getPosition());

        db.update(DBContract.DetectorColumns.TABLE_NAME, values, DBContract.DetectorColumns.KEY_ID + "=?",
                new String[] { String.valueOf(borderDetectorData.getId()) });
    }

    public void updateBorderDetectorActions(BorderDetectorActions actions, int bdId){
        // Serialized once, so the window message and the stored text are the same string.
        String actionsStr = actions.serialize();

        if(FloatingLauncherAndDetector.isRunning) {
            Bundle b  = new Bundle();
            b.putInt("id", bdId);
            b.putString("actions", actionsStr);

            FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 9,
                    b, null, StandOutWindow.DISREGARD_ID);
        }

        SQLiteDatabase db = getSQLDB();
        ContentValues values = new ContentValues();

        values.put(DBContract.DetectorColumns.KEY_ACTION, actionsStr);

        db.update(DBContract.DetectorColumns.TABLE_NAME, values, DBContract.DetectorColumns.KEY_ID + "=?",
                new String[] { String.valueOf(bdId) });
    }

    public void updateBorderDetectorEnabled(boolean enabled, int bdId){
        // Enabling and disabling send different message codes, and the Bundle carries only the id.
        if(FloatingLauncherAndDetector.isRunning) {
            Bundle b  = new Bundle();
            b.putInt("id", bdId);

            FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID,
                    (enabled ? 11 : 12),
                    b, null, StandOutWindow.DISREGARD_ID);
        }

        SQLiteDatabase db = getSQLDB();
        ContentValues values = new ContentValues();

        // Stored as 1 or 0, the values the enabled-flag queries match against.
        values.put(DBContract.DetectorColumns.KEY_IS_ENABLED, (enabled) ? 1 : 0);

        db.update(DBContract.DetectorColumns.TABLE_NAME, values, DBContract.DetectorColumns.KEY_ID + "=?",
                new String[] { String.valueOf(bdId) });
    }

    public void deleteBorderDetector(int id){
        // The window gets the same message code that updateBorderDetectorEnabled sends for
        // disabling, and it is sent before the row is removed.
        if(FloatingLauncherAndDetector.isRunning) {
            Bundle b  = new Bundle();
            b.putInt("id", id);

            FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 12,
                    b, null, StandOutWindow.DISREGARD_ID);
        }

        SQLiteDatabase db = getSQLDB();
        // Matches by primary key, so at most one row is removed.
        db.delete(DBContract.DetectorColumns.TABLE_NAME, DBContract.DetectorColumns.KEY_ID + " = ?",
                new String[] { String.valueOf(id) });
    }

}
