/*
 * Holds the database name and version and, for each of three tables, its name, its column names
 * and the SQL to create and drop it, as string constants shared by the access classes. Each nested
 * class implements BaseColumns, and each KEY_ID uses "_id".
 */
package apps.ipsofacto.swiftopen.Database;

import android.provider.BaseColumns;

public final class DBContract {
    public static final String DB_NAME = "apps_tables";
    public static final int DB_VERSION = 6;

    public static abstract class GridsContent implements BaseColumns {
        public static final String TABLE_NAME = "apps";

        /**
         * Matches BaseColumns._ID, the column name Android cursor adapters require.
         */
        public static final String KEY_ID = "_id";

        public static final String KEY_TABLE = "app_table";
        public static final String KEY_ROW = "app_row";
        public static final String KEY_COLUMN = "app_column";
        public static final String KEY_TYPE = "app_type";
        public static final String KEY_NAME = "app_name";
        public static final String KEY_INTENT = "app_intent";
        public static final String KEY_ACTION = "app_action";
        public static final String KEY_ICON = "app_icon";

        /**
         * IF NOT EXISTS lets this run without failing on a database that already has the table;
         * the table, row, column and type columns must be non-null on insert.
         */
        public static final String DB_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                KEY_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_TABLE + " INTEGER NOT NULL, "+
                KEY_ROW + " INTEGER NOT NULL, "+
                KEY_COLUMN + " INTEGER NOT NULL, "+
                KEY_TYPE + " INTEGER NOT NULL, "+
                KEY_NAME + " TEXT, "+
                KEY_INTENT + " TEXT, " +
                KEY_ACTION + " TEXT, " +
                KEY_ICON + " TEXT);";

        /**
         * Drops the table and all its rows; IF EXISTS keeps it from failing when the table is
         * absent.
         */
        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public static abstract class InstalledApps implements BaseColumns {
        public static final String TABLE_NAME = "installed_apps";

        public static final String KEY_ID = "_id";

        public static final String KEY_PACK_NAME = "pack_name";
        public static final String KEY_LABEL = "label";
        public static final String KEY_INTENT = "intent";
        public static final String KEY_ICON = "icon";

        /**
         * Same pattern as the grid table, but every column other than the id may be null.
         */
        public static final String DB_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                KEY_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_PACK_NAME + " TEXT, "+
                KEY_LABEL + " TEXT, "+
                KEY_ICON + " TEXT, "+
                KEY_INTENT + " TEXT);";

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }

    public static abstract class DetectorColumns implements BaseColumns {
        public static final String TABLE_NAME = "b_detector_table";

        public static final String KEY_ID = "_id";

        public static final String KEY_IS_ENABLED = "is_enabled";
        public static final String KEY_IS_PORTRAIT = "is_portrait";
        public static final String KEY_BORDER = "border";
        public static final String KEY_WIDTH = "width";
        public static final String KEY_LENGTH = "length";
        public static final String KEY_POSITION = "position";
        public static final String KEY_ACTION = "action";
        public static final String KEY_APPEARANCE = "appearance";
        public static final String KEY_HAPTIC_FEEDBACK = "haptic";
        public static final String KEY_BAR_COLOR = "bar_color";

        /**
         * isDatabaseEmpty runs this when sqlite_master does not list the table. AUTOINCREMENT
         * keeps ids of deleted detectors from being reused. No column is NOT NULL, so a row may
         * lack any value.
         */
        public static final String DB_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                KEY_ID +" INTEGER PRIMARY KEY AUTOINCREMENT, " +
                KEY_IS_ENABLED + " INTEGER, " +
                KEY_IS_PORTRAIT + " INTEGER, "+
                KEY_BORDER + " INTEGER, "+
                KEY_WIDTH + " INTEGER, "+
                KEY_LENGTH + " INTEGER, "+
                KEY_POSITION + " INTEGER, " +
                KEY_ACTION + " TEXT, "+
                KEY_APPEARANCE + " INTEGER, "+
                KEY_HAPTIC_FEEDBACK + " INTEGER, "+
                KEY_BAR_COLOR + " INTEGER);";

        public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
}
