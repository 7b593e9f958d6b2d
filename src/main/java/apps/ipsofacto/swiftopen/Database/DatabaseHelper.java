/*
 * Owns the single SQLite database that holds launcher grid cells ("apps"), a cache of installed
 * launcher activities ("installed_apps") and border detector settings ("b_detector_table"), and
 * onCreate creates all three together. Callers get the shared instance through getInstance.
 * Opening the database with getWritableDatabase lets SQLiteOpenHelper run onCreate on a new file,
 * or onUpgrade when the stored version is below 6. onUpgrade applies every step whose threshold
 * the old version meets, in ascending order, so a version-1 database runs all five blocks in turn.
 * The delete and init methods drop or create tables directly and leave refilling installed_apps to
 * InstalledAppsDBAccess, which itself reaches the database through this helper.
 */
package apps.ipsofacto.swiftopen.Database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import apps.ipsofacto.swiftopen.Models.BorderDetectorData;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;

// This is our helper for sqlite database
public class DatabaseHelper extends SQLiteOpenHelper {
    private SQLiteDatabase myDataBase;
    private Context mContext;
    String DB_PATH = null;
    /**
     * Only getVersion and setVersion use this field; the version passed to the superclass stays 6
     * whatever it holds, so it does not decide when onUpgrade runs.
     */
    private int mVersion = 6;
    /**
     * Shared helper, created lazily on the first getInstance call and reused afterwards.
     */
    private static DatabaseHelper mInstance = null;

    /**
     * Private so that every instance comes from getInstance; the file name "apps_tables" and
     * version 6 decide whether SQLiteOpenHelper calls onCreate or onUpgrade when the file is first
     * opened.
     */
    private DatabaseHelper(Context context) {
        // create a new database if needed with a passed version
        super(context, "apps_tables", null, 6);
        mContext = context;
        // Builds the conventional app-private databases directory from the package name.
        DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
    }

    /**
     * Keeps the application context rather than the caller's, so the long-lived singleton does not
     * hold an activity or service; after the first call the context argument is ignored and the
     * same helper is returned.
     */
    public static DatabaseHelper getInstance(Context ctx) {

        if (mInstance == null) {
            mInstance = new DatabaseHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Runs only for a database file with no stored version. It builds the current schema directly,
     * so a fresh install never passes through onUpgrade, and b_detector_table already has the
     * bar_color column that the version-4 step adds to older databases.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {

        Log.d("adfa", "on create database");
        database.execSQL("CREATE TABLE IF NOT EXISTS "
                + "apps"
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_table INTEGER NOT NULL, app_row INTEGER NOT NULL, app_column INTEGER NOT NULL, app_type INTEGER NOT NULL, app_name TEXT, app_intent TEXT, app_action TEXT, app_icon TEXT);");

        database.execSQL("CREATE TABLE IF NOT EXISTS "
                + "installed_apps"
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, pack_name TEXT, label TEXT, icon TEXT, intent TEXT);");

        database.execSQL("CREATE TABLE IF NOT EXISTS "
                + "b_detector_table"
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, is_enabled INTEGER, is_portrait INTEGER, border INTEGER, width INTEGER, length INTEGER, position INTEGER, action TEXT, appearance INTEGER, haptic INTEGER, bar_color INTEGER);");


    }

    public int getVersion() {
        return mVersion;
    }

    /**
     * Writes the version into the open database's header as well as the field; SQLiteOpenHelper
     * compares that header with 6 when it opens the file, so a lower value makes onUpgrade run
     * from it on the next open.
     */
    public void setVersion(int version) {
        this.mVersion = version;
        SQLiteDatabase db = getWritableDatabase();
        db.setVersion(version);
    }

    /**
     * Closes and reopens the database if it still needs
     * an upgrade to version 6.
     */
    public void callUpgrade() {
        SQLiteDatabase db = getWritableDatabase();
        // needUpgrade(6) is true only when the stored version is below 6. Closing the handle is
        // required because getWritableDatabase hands back the cached open database; after close it
        // reopens the file and repeats the version check, which runs onUpgrade.
        if (db.isOpen() && db.needUpgrade(6)) {
            Log.d("asfa", " call close and getWritable");
            db.close();
            db = getWritableDatabase();
        }
    }

    /**
     * Called by SQLiteOpenHelper inside its own transaction when the stored version is below 6.
     * Every later block tests oldVersion with <=, so, for example, a version-3 database runs the
     * version-3, version-4 and version-5 steps in that order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(DatabaseHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion);
        Log.d("asfa", "on UPgrade database, from version:" + oldVersion + " to:" + newVersion + " db version:" + db.getVersion());
        // Version-1 migration: type-6 rows with action 0 become type 9 with action 12, and the
        // remaining type-6 rows have their action lowered by one, e.g. action 3 becomes 2. The
        // update must come before the loop; run afterwards, those action-0 rows would be lowered
        // to -1 instead of being moved.
        if (oldVersion == 1) {
            ContentValues values = new ContentValues();
            values.put("app_type", 9);
            values.put("app_action", 12);
            db.update("apps", values, "app_type=? AND app_action =?", new String[]{String.valueOf(6), String.valueOf(0)});
            Cursor cc = db.query("apps", new String[]{"_id", "app_action"}, "app_type=?", new String[]{String.valueOf(6)}, null, null, null, null);
            while (cc.moveToNext()) {
                ContentValues values1 = new ContentValues();
                // The lowered action is written back as text, the same form the later
                // Integer.parseInt(getString) reads expect.
                values1.put("app_action", String.valueOf(cc.getInt(1) - 1));
                db.update("apps", values1, "_id=?", new String[]{String.valueOf(cc.getInt(0))});
            }
            cc.close();
        }

        // Databases older than version 3 lack the installed-apps cache, so it is created here
        // empty and filled later by InstalledAppsDBAccess.
        if (oldVersion <= 2) {
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "installed_apps"
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, pack_name TEXT, label TEXT, icon TEXT, intent TEXT);");


        }
        // Creates the border detector table and seeds it from settings that shared preferences
        // held before this table existed: always a portrait detector, and a landscape one as well
        // unless "detector_landscape" is set. Absent keys fall back to density-based defaults,
        // e.g. at density 2.0 the portrait length becomes 400 px, the position 200 px, and the
        // side defaults to 2.
        if (oldVersion <= 3) {

            String CREATE_BORDER_TABLE = "CREATE TABLE IF NOT EXISTS "
                    + "b_detector_table"
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, is_enabled INTEGER, is_portrait INTEGER, border INTEGER, width INTEGER, length INTEGER, position INTEGER, action TEXT, appearance INTEGER, haptic INTEGER, bar_color INTEGER);";
            db.execSQL(CREATE_BORDER_TABLE);

            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            float dpi = dm.densityDpi;


            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

            BorderDetectorData borderDetectorData = new BorderDetectorData();
            borderDetectorData.setEnabled(true);

            borderDetectorData.setPortrait(true);

            borderDetectorData.setWidth(SettingsUtils.convertBDWidth(
                    sharedPref.getString("borderDetectorWidth",
                            mContext.getResources().getString(R.string.val_bd_width_default)),
                    dpi, mContext));
            borderDetectorData.setLength(sharedPref.getInt
                    ("bDLengthP", (int) (200 * dm.density)));
            borderDetectorData.setPosition(sharedPref.getInt
                    ("bDPosP", (int) (100 * dm.density)));

            Log.d("asfa", "upgrade, costat:" + sharedPref
                    .getInt("bDSideP", 2));
            borderDetectorData.setSide(sharedPref
                    .getInt("bDSideP", 2));
            Log.d("lanfa", "sideP: " + borderDetectorData.getSide() + "pos port:" + borderDetectorData.getPosition() + " lengthP:" + borderDetectorData.getLength()
                    + " defP:" + (int) (200 * dm.density));

            borderDetectorData.setHapticFeedback(SettingsUtils.convertHapticFeedback(
                    sharedPref.getString("haptic_feedback",
                            mContext.getResources().getString(R.string.val_haptic_feedback_default)), mContext));
            borderDetectorData.setAppearance(SettingsUtils.convertBDAppearance(
                    sharedPref.getString("borderDetectorAppearance",
                            mContext.getResources().getString(R.string.val_bd_appearance_default)),mContext));


            String stringRep = "1";
            borderDetectorData.setActions(stringRep);



            BorderDetectorsDBAccess borderDetectorsDBAccess = new
                    BorderDetectorsDBAccess(mContext);
            // The access objects work on the database being upgraded, because asking the helper
            // for it again while onUpgrade is still running is not allowed.
            borderDetectorsDBAccess.setSqLiteDatabase(db);
            borderDetectorsDBAccess.addBorderDetector(borderDetectorData);

            GridsDBAccess gridsDBAccess = new
                    GridsDBAccess(mContext);
            gridsDBAccess.setSqLiteDatabase(db);
            gridsDBAccess.getDefaultFolderForBD(1, -1, mContext);

            Log.d("lanfa", "detLandscape?? " + sharedPref.getBoolean("detector_landscape", false));
            // Add a second, landscape border detector unless "detector_landscape" is set
            if (!sharedPref.getBoolean("detector_landscape", false)) {
                // The table was created a few lines above, so with IF NOT EXISTS this statement
                // leaves it unchanged.
                db.execSQL(CREATE_BORDER_TABLE);

                dm = mContext.getResources().getDisplayMetrics();
                dpi = dm.densityDpi;

                BorderDetectorData borderDetectorDataL = new BorderDetectorData();


                sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                borderDetectorDataL.setEnabled(true);
                borderDetectorDataL.setPortrait(false);
                borderDetectorDataL.setWidth(SettingsUtils.convertBDWidth(
                        sharedPref.getString("borderDetectorWidth",
                                mContext.getResources().getString(R.string.val_bd_width_default)),
                        dpi, mContext));

                // The landscape side has its own key and defaults to 1, unlike the portrait
                // default of 2.
                borderDetectorDataL.setSide(sharedPref
                        .getInt("bDSideL", 1));

                int BDLengthL = sharedPref.getInt
                        ("bDLengthL", (int) (200 * dm.density));
                int BDPosL = sharedPref.getInt
                        ("bDPosL", (int) (100 * dm.density));

                // For sides 0 and 2, scale length and position by the ratio of the short to the long screen edge
                if (borderDetectorDataL.getSide() == 0 || borderDetectorDataL.getSide() == 2) {
                    int heightP = dm.heightPixels;
                    int widthP = dm.widthPixels;
                    // Worked example on a 1080x1920 screen with side 0 or 2: a stored length of
                    // 400 becomes 1080*400/1920 = 225 and a position of 200 becomes 112, because
                    // the integer division truncates before Math.round sees the value. For other
                    // sides the stored values are used as they are.
                    if (heightP > widthP) {
                        BDLengthL = Math.round(widthP * BDLengthL
                                / heightP);
                        BDPosL = Math.round(widthP * BDPosL
                                / heightP);
                    } else {
                        BDLengthL = Math.round(heightP * BDLengthL
                                / widthP);
                        BDPosL = Math.round(heightP * BDPosL
                                / widthP);
                    }

                }

                borderDetectorDataL.setLength(BDLengthL);
                borderDetectorDataL.setPosition(BDPosL);

                Log.d("lanfa", "sideL: " + borderDetectorDataL.getSide() + "pos lands:" + borderDetectorDataL.getPosition() + " lengthL:" + borderDetectorDataL.getLength()
                        + " defL:" + (int) (200 * dm.density));


                borderDetectorDataL.setHapticFeedback(SettingsUtils.convertHapticFeedback(
                        sharedPref.getString("haptic_feedback",
                                mContext.getResources().getString(R.string.val_haptic_feedback_default)), mContext));
                borderDetectorDataL.setAppearance(SettingsUtils.convertBDAppearance(
                        sharedPref.getString("borderDetectorAppearance",
                                mContext.getResources().getString(R.string.val_bd_appearance_default)), mContext));

                stringRep = "1";
                borderDetectorDataL.setActions(stringRep);

                borderDetectorsDBAccess = new
                        BorderDetectorsDBAccess(mContext);
                borderDetectorsDBAccess.setSqLiteDatabase(db);
                borderDetectorsDBAccess.addBorderDetector(borderDetectorDataL);

                gridsDBAccess = new
                        GridsDBAccess(mContext);
                gridsDBAccess.setSqLiteDatabase(db);
                gridsDBAccess.getDefaultFolderForBD(1, -1, mContext);
            }


            Log.d("nostart", "before getBorderDetectors");
            // Reads the detectors back through the same upgrade database after seeding; the
            // returned value is not kept.
            BorderDetectorsDBAccess borderDetectorsDBAccess2 = new BorderDetectorsDBAccess(mContext);
            borderDetectorsDBAccess2.setSqLiteDatabase(db);
            borderDetectorsDBAccess2.getBorderDetectors(mContext);
            Log.d("nostart", "after getBorderDetectors");

        }



        // Adds bar_color with a default taken from the "bd_color" preference, or the blue_line
        // colour when that key is unset. A database coming from version 3 or lower already
        // received bar_color in the CREATE statement above, so there the ALTER throws and the
        // catch lets the upgrade continue.
        if (oldVersion <= 4) {

            try {
                int colorDefault = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("bd_color", ContextCompat.getColor(mContext, R.color.blue_line));
                db.execSQL("ALTER TABLE b_detector_table ADD COLUMN bar_color INTEGER DEFAULT " + colorDefault);
            } catch (SQLiteException e) {
                Log.e("db upgrade", "Known, rare onUpgrade crash. Column that should not exist already exists.");
                // Do nothing. The table has already been upgraded.
            }

        }

        if (oldVersion <= 5) {
            // Move cells of type 9 and 6 to new types chosen by their app_action
            Cursor cc = db.query("apps", new String[]{"_id", "app_action"}, "app_type=?", new String[]{String.valueOf(9)}, null, null, null, null);
            while (cc.moveToNext()) {
                // Values are read as strings and parsed, so a non-numeric app_action would throw
                // NumberFormatException and stop the upgrade.
                int id = Integer.parseInt(cc.getString(0));
                int action = Integer.parseInt(cc.getString(1));
                int new_type = -1;
                // Type-9 actions 0, 2, 3 and 4 map to types 10, 12, 13 and 14. Any other action,
                // including the 12 that the version-1 step writes, leaves the row at type 9.
                switch (action) {

                    case 0:
                        new_type = 10;
                        break;
                    case 2:
                        new_type = 12;
                        break;
                    case 3:
                        new_type = 13;
                        break;
                    case 4:
                        new_type = 14;
                        break;

                }
                // -1 marks an action with no mapping, and such rows are skipped rather than
                // updated.
                if (new_type != -1) {

                    ContentValues values1 = new ContentValues();
                    values1.put("app_type", String.valueOf(new_type));

                    db.update("apps", values1, "_id=?", new String[]{String.valueOf(id)});
                }
            }
            cc.close();
            // Second pass over type 6: actions 0 to 6 map to types 26 to 32, i.e. 26 plus the
            // action. The order of the two passes does not matter, because neither one writes type
            // 6 or type 9.
            cc = db.query("apps", new String[]{"_id", "app_action"}, "app_type=?", new String[]{String.valueOf(6)}, null, null, null, null);
            while (cc.moveToNext()) {
                int id = Integer.parseInt(cc.getString(0));
                int action = Integer.parseInt(cc.getString(1));
                int new_type = -1;
                switch (action) {
                    case 0:
                        new_type = 26;
                        break;
                    case 1:
                        new_type = 27;
                        break;
                    case 2:
                        new_type = 28;
                        break;
                    case 3:
                        new_type = 29;
                        break;
                    case 4:
                        new_type = 30;
                        break;
                    case 5:
                        new_type = 31;
                        break;
                    case 6:
                        new_type = 32;
                        break;

                }
                if (new_type != -1) {

                    ContentValues values1 = new ContentValues();
                    values1.put("app_type", String.valueOf(new_type));

                    db.update("apps", values1, "_id=?", new String[]{String.valueOf(id)});
                }
            }
            cc.close();

        }
    }

    /**
     * Drops only the grid cells table. onCreate then recreates it empty, while IF NOT EXISTS
     * leaves installed_apps and b_detector_table and their rows in place.
     */
    public void deleteCellsDatabase() {
        Log.d("adfa", "on delete cells database");
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS apps");
        onCreate(getWritableDatabase());
    }

    /**
     * Drop all tables and recreate them empty
     */
    public void deleteDatabase() {
        Log.d("adfa", "on delete database");
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS apps");
        db.execSQL("DROP TABLE IF EXISTS installed_apps");
        db.execSQL("DROP TABLE IF EXISTS b_detector_table");

        // onCreate is called by hand because SQLiteOpenHelper calls it only for a new database
        // file; with all three tables dropped it recreates each of them empty.
        onCreate(getWritableDatabase());
    }

    /**
     * Opening the database is what makes SQLiteOpenHelper run onCreate or onUpgrade when needed,
     * so this method is called for that side effect; the handle itself is not used.
     */
    public void callDatabase() {
        Log.d("adfa", "on force upgrade database");
        SQLiteDatabase db = getWritableDatabase();
    }

    /**
     * Empties installed_apps and refills it from the package manager. Because the table is empty
     * by then, addAllAppsToDB skips its own drop and only inserts.
     */
    public void deleteAndRecreateInstalledApps(Context context) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS installed_apps");
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "installed_apps"
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, pack_name TEXT, label TEXT, icon TEXT, intent TEXT);");

        InstalledAppsDBAccess installedAppsDBAccess = new InstalledAppsDBAccess(context);
        installedAppsDBAccess.addAllAppsToDB(context);
    }

    /**
     * Makes sure the cells and installed-apps tables exist, then rebuilds the installed-apps
     * cache. getInstalledApps calls this when it finds no rows, and because addAllAppsToDB
     * replaces any existing rows, repeated calls do not add duplicates.
     */
    public void initDatabase() {
        Log.d("adfa", "on initBeforeAttach database");
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "installed_apps"
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, pack_name TEXT, label TEXT, icon TEXT, intent TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "apps"
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_table INTEGER NOT NULL, app_row INTEGER NOT NULL, app_column INTEGER NOT NULL, app_type INTEGER NOT NULL, app_name TEXT, app_intent TEXT, app_action TEXT, app_icon TEXT);");

        // Populate database with installed apps
        InstalledAppsDBAccess installedAppsDBAccess = new InstalledAppsDBAccess(mContext.getApplicationContext());
        installedAppsDBAccess.addAllAppsToDB(mContext.getApplicationContext());
    }
}
