/*
 * Keeps installed_apps as a cache of launcher activities, one row each with label, package name,
 * PNG icon bytes and a launch intent URI. addAllAppsToDB rebuilds the whole table from a
 * label-sorted PackageManager query, while addAppToDB, removeApp and updateApp update it one
 * package at a time. Every insert goes through addAppFromActivityInfo. getInstalledApps reads the
 * rows back into CellData objects and, when the table is empty, first asks
 * DatabaseHelper.initDatabase to fill it. All methods work on the writable database of the
 * DatabaseHelper singleton.
 */
package apps.ipsofacto.swiftopen.Database;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.IconPackManager;
import apps.ipsofacto.swiftopen.utils.Prefs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class InstalledAppsDBAccess {
    /**
     * Taken from the singleton, so every instance of this class uses the same open database.
     */
    DatabaseHelper db;

    public InstalledAppsDBAccess(Context mContext) {

        db = DatabaseHelper.getInstance(mContext.getApplicationContext());

    }

    /**
     * Returns false only when the table exists and holds at least one row; a missing table is
     * created and still counts as empty.
     */
    public boolean isDatabaseEmpty() {
        // detect if the installed apps table is empty; creates it if missing
        boolean isEmpty = true;
        SQLiteDatabase db = this.db.getWritableDatabase();
        if (!isTableExists(db)) {
            Log.d("adfa", "db did not exist");
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "installed_apps"
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, pack_name TEXT, label TEXT, icon TEXT, intent TEXT);");
        } else {
            Cursor mCursor = db.rawQuery("SELECT * FROM installed_apps", null);

            if (mCursor.moveToFirst()) {
                Log.d("adfa", "isEmpty, cursor size:" + mCursor.getCount());
                isEmpty = false;
                mCursor.close();
            } else {
                mCursor.close();
            }
        }
        return isEmpty;
    }

    /**
     * Check to see if installed apps table exists
     *
     * @param db the database to look in
     * @return true if it exists in the DB
     */
    public boolean isTableExists(SQLiteDatabase db) {
        // sqlite_master has one row per table, so any result row means installed_apps already
        // exists.
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'installed_apps'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Rows come back sorted by label, ignoring case. When the table is empty it is filled through
     * initDatabase, and the method calls itself again to read the new rows.
     */
    public ArrayList<CellData> getInstalledApps(Context ctx) {

        Log.d("adfa", "get installed apps");
        ArrayList<CellData> installedApps = new ArrayList<CellData>();

        SQLiteDatabase db = this.db.getWritableDatabase();

        Cursor cursor = db.query("installed_apps", new String[]{"label", "pack_name", "icon", "intent"}, null, null, null, null, "label COLLATE NOCASE", null);

        if (cursor.getCount() == 0) {
            cursor.close();
            DatabaseHelper.getInstance(ctx).initDatabase();
            installedApps = getInstalledApps(ctx);
        } else {
            while (cursor.moveToNext()) {
                CellData cellData = new CellData();
                // Cursor indices follow the projection: 0 label, 1 pack_name (stored as the cell's
                // action), 2 icon bytes, 3 intent URI.
                cellData.setName(cursor.getString(0));
                cellData.setAction(cursor.getString(1));

                cellData.setIconByteArray(cursor.getBlob(2));

                cellData.setLaunchIntent(cursor.getString(3));
                installedApps.add(cellData);
            }

            cursor.close();
        }

        return installedApps;
    }

    public void addAllAppsToDB(Context ctx) {

        SQLiteDatabase db = this.db.getWritableDatabase();
        // A table that already has rows is dropped and recreated, so the insert loop never adds to
        // old entries; a missing or empty table is left as isDatabaseEmpty made it.
        if (!isDatabaseEmpty()) {
            db.execSQL("DROP TABLE IF EXISTS installed_apps");
            db.execSQL("CREATE TABLE IF NOT EXISTS "
                    + "installed_apps"
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, pack_name TEXT, label TEXT, icon TEXT, intent TEXT);");
        }

        List<ActivityInfo> apps = obtainSortedApps(ctx);
        for (int i = 0; i < apps.size(); i++) {
            ActivityInfo appAI = apps.get(i);
            addAppFromActivityInfo(appAI, db, ctx);
        }

    }

    /**
     * Builds one row from the activity (label, package, icon, intent) and inserts it into the
     * given database.
     */
    private void addAppFromActivityInfo(ActivityInfo activityInfo, SQLiteDatabase db, Context ctx) {

        ContentValues values = new ContentValues();
        PackageManager mPackageManager = ctx.getPackageManager();
        values.put("label", activityInfo.loadLabel(mPackageManager) + "");
        values.put("pack_name", activityInfo.packageName);
        Drawable icon;
        String iconPackName = Prefs.getIconPack(ctx);
        // The value "system" selects the activity's own icon. Any other value names an icon pack,
        // whose drawable is used when that pack is available and has an entry for this package.
        if (iconPackName.equals("system")) {
             icon = activityInfo.loadIcon(mPackageManager);
        } else {
            HashMap<String, IconPackManager.IconPack> iconPacks = IconPackManager.getInstance(ctx).getAvailableIconPacks(false);
            IconPackManager.IconPack iconPack = iconPacks.get(iconPackName);
            if (iconPack == null) {
                icon = null;
            } else {
                icon = iconPack.getDrawableIconForPackage(activityInfo.packageName, null);
            }
            // fall back to the app's own icon
            if (icon == null) {
                icon = activityInfo.loadIcon(mPackageManager);
            }

        }

        Bitmap actIcon;
        // Drawables that are not bitmaps are drawn at their intrinsic size onto an ARGB_8888
        // bitmap, so every icon can be stored as PNG bytes.
        if (icon instanceof BitmapDrawable) {
            actIcon = ((BitmapDrawable) icon).getBitmap();

        } else {
            Bitmap bm = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
            actIcon = bm;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output; the resulting
        // bytes are stored in the icon column.
        actIcon.compress(Bitmap.CompressFormat.PNG, 100, stream);
        values.put("icon", stream.toByteArray());
        Intent appIntent = new Intent();
        // The intent targets this exact activity, with the launcher category and NEW_TASK so it
        // can be started from outside an activity. It is stored as an intent: URI string, which
        // Intent.parseUri turns back into an equal intent.
        appIntent.setComponent(new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name));
        appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        values.put("intent", appIntent.toUri(Intent.URI_INTENT_SCHEME));

        db.insert("installed_apps", null, values);
    }

    /**
     * Returns the activities that answer MAIN with LAUNCHER, ordered by label ignoring case.
     * Labels are loaded inside the comparator, so each comparison asks PackageManager for both
     * labels again.
     */
    public List<ActivityInfo> obtainSortedApps(final Context ctx) {
        List<ActivityInfo> apps = new ArrayList<ActivityInfo>();
        final PackageManager packageManager = ctx.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveApps = packageManager.queryIntentActivities(mainIntent, 0);


        Collections.sort(resolveApps, new Comparator<ResolveInfo>() {
            @Override
            public int compare(ResolveInfo app1, ResolveInfo app2) {
                String label1 = app1.loadLabel(packageManager).toString();
                String label2 = app2.loadLabel(packageManager).toString();
                return label1.compareToIgnoreCase(label2);
            }
        });



            for (ResolveInfo resolveApp : resolveApps) {

            apps.add(resolveApp.activityInfo);

        }

        return apps;
    }

    public void addAppToDB(String packageName, Context ctx) {
        SQLiteDatabase db = this.db.getWritableDatabase();
        PackageManager packageManager = ctx.getPackageManager();
        // getLaunchIntentForPackage returns null for a package without a launcher activity, and
        // then nothing is inserted; otherwise every activity matching that intent gets its own
        // row.
        Intent i = packageManager.getLaunchIntentForPackage(packageName);
        if (i != null) {
            i.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> resolveApps = packageManager.queryIntentActivities(i, 0);
            for (ResolveInfo resolveApp : resolveApps) {

                addAppFromActivityInfo(resolveApp.activityInfo, db, ctx);
            }
        }


    }

    public void removeApp(String packInstalled) {
        SQLiteDatabase db = this.db.getWritableDatabase();
        // Deletes every row for the package, so a package with several launcher activities loses
        // all of them.
        db.delete("installed_apps", "pack_name =? ", new String[]{packInstalled});
    }

    /**
     * Deleting first and then adding again leaves one set of rows per package after an update
     * instead of appending copies.
     */
    public void updateApp(String packReplaced, Context ctx) {
        removeApp(packReplaced);
        addAppToDB(packReplaced, ctx);
    }
}
