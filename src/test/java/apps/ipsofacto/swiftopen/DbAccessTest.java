package apps.ipsofacto.swiftopen;

import android.content.Context;
import android.util.SparseArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.Models.BorderDetectorData;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.TableData;

import static apps.ipsofacto.swiftopen.LauncherSetup.cell;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The database the screens write and the launcher reads: grid cells, border detectors and the
 * map of grids.
 */
@RunWith(RobolectricTestRunner.class)
public class DbAccessTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void cellWrittenAndReadBack() {
        GridsDBAccess db = new GridsDBAccess(mContext);
        CellData app = cell(1, 2, 3, 1, "Mail", "#Intent;component=com.example.mail/.Main;end");
        app.setIconByteArray(new byte[]{9, 8, 7});
        db.updateCell(app);

        CellData read = db.getCellData(1, 2, 3);
        assertEquals(Arrays.asList(1, "Mail", app.getLaunchIntent()),
                Arrays.asList(read.getType(), read.getName(), read.getLaunchIntent()));
        assertArrayEquals(new byte[]{9, 8, 7}, read.getIconByteArray());

        // writing the same place again replaces the cell: a contact call cell keeps its number
        CellData call = cell(1, 2, 3, 15, "Ann", "content://com.android.contacts/contacts/lookup/k/4");
        call.setAction("555 0101");
        db.updateCell(call);
        assertEquals(1, db.getAllFromTable(1).size());
        read = db.getCellData(1, 2, 3);
        assertEquals(Arrays.asList(15, "Ann", "555 0101"), Arrays.asList(read.getType(), read.getName(), read.getAction()));
        // an empty place reads as type 0
        assertEquals(0, db.getCellData(1, 0, 0).getType());
    }

    @Test
    public void folderOnAllGridsIsWrittenToEveryOtherGrid() {
        StoreMapOfTables.putGenericTable(mContext);
        StoreMapOfTables.putGenericTable(mContext);
        StoreMapOfTables.putGenericTable(mContext);
        GridsDBAccess db = new GridsDBAccess(mContext);
        // a type 8 folder opening grid 3, placed on grid 1
        CellData folder = cell(1, 0, 0, 8, "Tools", "3");
        folder.setAction("300");
        db.updateCell(folder);

        assertEquals(8, db.getCellData(1, 0, 0).getType());
        assertEquals(8, db.getCellData(2, 0, 0).getType());
        assertEquals("3", db.getCellData(2, 0, 0).getLaunchIntent());
        assertEquals(0, db.getCellData(3, 0, 0).getType()); // not inside the grid it opens

        // replacing one copy by an app turns the other copies into plain folders
        db.updateCell(cell(2, 0, 0, 1, "Mail", "#Intent;component=com.example.mail/.Main;end"));
        assertEquals(4, db.getCellData(1, 0, 0).getType());
    }

    @Test
    public void borderDetectorAddedAndReadBack() {
        StoreMapOfTables.putGenericTable(mContext);
        BorderDetectorsDBAccess db = new BorderDetectorsDBAccess(mContext);
        BorderDetectorData added = db.addNewDetector(true, mContext);

        BorderDetectorData read = db.getBorderDetector(added.getId(), mContext);
        assertTrue(read.isPortrait());
        assertTrue(read.isEnabled());
        assertEquals(Arrays.asList(2, 2, 3, 1, "1"), Arrays.asList(read.getSide(), read.getWidth(),
                read.getAppearance(), read.getHapticFeedback(), read.getActions()));
        assertEquals(mContext.getResources().getColor(R.color.blue_line), read.getColor());
        // its one action opens the first grid
        CellData action = new GridsDBAccess(mContext).getCellData(-1, added.getId(), 0);
        assertEquals(Arrays.asList(4, "1"), Arrays.asList(action.getType(), action.getLaunchIntent()));

        // the launcher reads the enabled detectors with their own colour
        read.setColor(0xFF123456);
        db.updateBorderDetectorColor(read);
        assertEquals(0xFF123456, db.getEnabledBorderDetectors(mContext).get(added.getId()).getColor());
        db.updateBorderDetectorEnabled(false, added.getId());
        assertEquals(0, db.getNumberEnabledDetectors());
        assertFalse(db.getBorderDetectors(mContext).get(added.getId()).isEnabled());
        // with none enabled, the launcher gets one new default detector and not the disabled one
        SparseArray<BorderDetectorData> enabled = db.getEnabledBorderDetectors(mContext);
        assertEquals(1, enabled.size());
        assertNotEquals(added.getId(), enabled.keyAt(0));
    }

    @Test
    public void gridsCreatedNamedAndRemoved() {
        TableData first = StoreMapOfTables.putGenericTable(mContext);
        TableData second = StoreMapOfTables.putGenericTable(mContext);
        TableData named = StoreMapOfTables.putGenericTableWithName(mContext, "Work");
        assertEquals(Arrays.asList(1, "NewTable", 2, "NewTable1", 3, "Work"), Arrays.asList(
                first.getId(), first.getName(), second.getId(), second.getName(), named.getId(), named.getName()));
        assertEquals("Work", StoreMapOfTables.getMapOfTables(mContext).get(3));

        GridsDBAccess db = new GridsDBAccess(mContext);
        db.updateCell(cell(1, 0, 0, 1, "Mail", "#Intent;component=com.example.mail/.Main;end"));
        CellData folder = cell(2, 0, 1, 4, "Mine", "1");
        folder.setAction("300");
        db.updateCell(folder);
        BorderDetectorData detector = new BorderDetectorsDBAccess(mContext).addNewDetector(true, mContext);

        StoreMapOfTables.removeTable(1, mContext);
        assertFalse(StoreMapOfTables.getMapOfTables(mContext).containsKey(1));
        assertEquals(0, db.getAllFromTable(1).size());
        assertEquals(0, db.getCellData(2, 0, 1).getType()); // the folder to it is gone
        // the detector's grid action now opens the lowest grid left
        assertEquals("2", db.getCellData(-1, detector.getId(), 0).getLaunchIntent());
        // the freed id and name are handed out again
        TableData again = StoreMapOfTables.putGenericTable(mContext);
        assertEquals(Arrays.asList(1, "NewTable"), Arrays.asList(again.getId(), again.getName()));
    }
}
