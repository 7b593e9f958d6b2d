package apps.ipsofacto.swiftopen;

import android.content.Context;

import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.utils.CellData;
import wei.mark.standout.StandOutWindow;

/** The launcher's data as the settings screens write it, and its start as the main switch sends it. */
public final class LauncherSetup {

    private LauncherSetup() {
    }

    /** A cell as the settings screens build it. */
    public static CellData cell(int table, int row, int column, int type, String name, String intent) {
        CellData cell = new CellData();
        cell.setTable(table);
        cell.setRow(row);
        cell.setColumn(column);
        cell.setType(type);
        cell.setName(name);
        cell.setLaunchIntent(intent);
        return cell;
    }

    /**
     * A grid and a detector whose single action is the given cell type, written as the detector
     * actions screen writes it (table -1, row = detector id, column 0); returns the detector's id.
     */
    public static int detectorWithAction(Context context, int type) {
        StoreMapOfTables.putGenericTable(context);
        int id = new BorderDetectorsDBAccess(context).addNewDetector(true, context).getId();
        new GridsDBAccess(context).updateCell(cell(-1, id, 0, type, null, null));
        return id;
    }

    /** Starts the floating launcher with request code 3, as the main switch does. */
    public static FloatingLauncherAndDetector start(Context context) {
        StandOutWindow.sendData(context, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 3,
                null, null, StandOutWindow.DISREGARD_ID);
        Services.deliver();
        return Services.get(FloatingLauncherAndDetector.class);
    }
}
