/*
 * Robolectric tests of the plain data rules the screens and launcher rely on: a CellData that
 * survives a parcel round trip inside a Bundle, GridUtils mapping grid positions between portrait
 * and landscape, GridUtils turning a swipe angle into an action index, BorderDetectorActions
 * serializing and parsing, and the Prefs list of recent colours. Each test uses the application
 * context taken in setUp. The detector-action test first writes cells to the grids database,
 * because parsing a detector's actions loads their cells from there.
 */
package apps.ipsofacto.swiftopen;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Models.BorderDetectorActions;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.GridUtils;
import apps.ipsofacto.swiftopen.utils.Prefs;

import static apps.ipsofacto.swiftopen.LauncherSetup.cell;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the data classes the screens and the launcher pass cells, grids and detector
 * actions through.
 */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * The Robolectric application, used by the database classes and Prefs.
     */
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void cellSurvivesParcelAsTheScreensPassIt() {
        // The assertion below shows the argument order of cell: table 3, row 2, column 1, type 1,
        // then name and launch intent.
        CellData cell = cell(3, 2, 1, 1, "Mail", "#Intent;component=com.example.mail/.Main;end");
        cell.setAction("act");
        cell.setIconByteArray(new byte[]{1, 2, 3});
        Bundle extras = new Bundle();
        extras.putParcelable("cell", cell);
        Parcel parcel = Parcel.obtain();
        // The whole Bundle is flattened, as when it travels between components, not just the cell.
        extras.writeToParcel(parcel, 0);
        // Reading starts from the parcel's current position, which after writing is its end;
        // rewinding to 0 makes createFromParcel read what was written.
        parcel.setDataPosition(0);
        Bundle read = Bundle.CREATOR.createFromParcel(parcel);
        // The Bundle needs a class loader that can find the app's CellData class before
        // getParcelable can rebuild it.
        read.setClassLoader(CellData.class.getClassLoader());
        CellData back = read.getParcelable("cell");
        // The parcel is returned to the pool only after the cell has been read out of it.
        parcel.recycle();

        // Comparing the fields as one list reports every mismatch in a single message; the intent
        // is compared with what the original cell returns, not with the raw string.
        assertEquals(Arrays.asList(3, 2, 1, 1, "Mail", cell.getLaunchIntent(), "act"), Arrays.asList(
                back.getTable(), back.getRow(), back.getColumn(), back.getType(), back.getName(),
                back.getLaunchIntent(), back.getAction()));
        // Arrays are compared by content, so the icon bytes must come back equal in value and
        // order.
        assertArrayEquals(new byte[]{1, 2, 3}, back.getIconByteArray());
    }

    @Test
    public void portraitAndLandscapeIndexesNameEveryCellOnce() {
        // 3 rows x 4 columns in portrait: row 2, column 1 is cell 9
        assertEquals(9, GridUtils.getAppsIndexFromItsOrientation(2, 1, true, 3, 4));
        // the edge codes: no row, one past the last row, off the side
        assertEquals(-1, GridUtils.getAppsIndexFromItsOrientation(-1, 0, true, 3, 4));
        // Portrait index is row times columns plus column; row 2, column 1 with 4 columns gives
        // 2*4+1 = 9, as asserted above.
        assertEquals(-2, GridUtils.getAppsIndexFromItsOrientation(3, 0, true, 3, 4));
        assertEquals(-3, GridUtils.getAppsIndexFromItsOrientation(0, 4, true, 3, 4));
        // In landscape the edge codes swap axes: a column past the third gives -2, and a row past
        // the fourth gives -3, matching the turned grid.
        assertEquals(-2, GridUtils.getAppsIndexFromItsOrientation(0, 3, false, 3, 4));
        assertEquals(-3, GridUtils.getAppsIndexFromItsOrientation(4, 0, false, 3, 4));
        // landscape shows the same grid turned: 4 rows x 3 columns, each cell a distinct portrait cell
        Set<Integer> seen = new HashSet<>();
        // Visits all 4 x 3 landscape positions; 12 distinct results covering 0..11 show the
        // mapping neither repeats nor skips a portrait cell.
        for (int row = 0; row < 4; row++)
            for (int column = 0; column < 3; column++)
                seen.add(GridUtils.getAppsIndexFromItsOrientation(row, column, false, 3, 4));
        assertEquals(12, seen.size());
        for (int i = 0; i < 12; i++)
            assertTrue(seen.contains(i));
        // Converts a landscape index back to its portrait index for a 3-row, 4-column grid.
        assertEquals(10, GridUtils.portraitFromLandscapeIndex(5, 3, 4));
    }

    @Test
    public void detectorDividersPickTheActionOfTheSwipeAngle() {
        // BorderDetector uses findPositionInList(dividers, angle) + 1 as the action index
        java.util.List<Integer> dividers = Arrays.asList(60, 120);
        // Two dividers split the angles into three actions; an angle below the first divider gives
        // position -1, hence action 0.
        assertEquals(0, GridUtils.findPositionInList(dividers, 10) + 1);
        // An angle equal to a divider already belongs to the range above it: 60 gives action 1, as
        // does 119.
        assertEquals(1, GridUtils.findPositionInList(dividers, 60) + 1);
        assertEquals(1, GridUtils.findPositionInList(dividers, 119) + 1);
        assertEquals(2, GridUtils.findPositionInList(dividers, 180) + 1);
    }

    @Test
    public void detectorActionsWrittenAndParsedBack() {
        // Table -1 holds detector actions, with the detector id as row and the action index as
        // column, so these are detector 7's actions 0 to 2.
        GridsDBAccess db = new GridsDBAccess(mContext);
        for (int i = 0; i < 3; i++)
            db.updateCell(cell(-1, 7, i, 1, "App" + i, "#Intent;component=com.example.a" + i + "/.Main;end"));
        BorderDetectorActions actions = new BorderDetectorActions();
        actions.setmNumberOfActions(3);
        actions.setmActionDividers(Arrays.asList(40, 70));
        String serialized = actions.serialize();
        // The format is the action count followed by each divider, all separated by ';'.
        assertEquals("3;40;70", serialized);

        // Parsing with detector id 7 loads that detector's action cells, which is why they were
        // written first.
        BorderDetectorActions parsed = new BorderDetectorActions(7, serialized, mContext);
        assertEquals(3, parsed.getmNumberOfActions());
        assertEquals(Arrays.asList(40, 70), parsed.getmActionDividers());
        assertEquals("App2", parsed.getmActions().get(2).getName());
        // Serializing the parsed object gives the same string back.
        assertEquals(serialized, parsed.serialize());
        // one action has no dividers
        assertEquals("1", new BorderDetectorActions(7, "1", mContext).serialize());
    }

    @Test
    public void recentColoursKeepTheLastFiveInOrder() {
        // Five distinct opaque colours; e is added first and a last, so a ends up newest.
        int a = 0xFF000001, b = 0xFF000002, c = 0xFF000003, d = 0xFF000004, e = 0xFF000005;
        for (int color : new int[]{e, d, c, b, a})
            Prefs.addRecentColor(mContext, color);
        // The five slots hold the newest colour first.
        assertEquals(Arrays.asList(a, b, c, d, e), recentColors());

        Prefs.addRecentColor(mContext, c); // a colour already there moves to the front
        // Re-adding c moves it to the front without a duplicate, and the others keep their order.
        assertEquals(Arrays.asList(c, a, b, d, e), recentColors());
        Prefs.addRecentColor(mContext, 0xFF000006); // a new one pushes the oldest out
        // The sixth colour drops e, the oldest, from the end.
        assertEquals(Arrays.asList(0xFF000006, c, a, b, d), recentColors());
        // the theme's own colours are never listed
        Prefs.addRecentColor(mContext, mContext.getResources().getColor(R.color.primary_color));
        assertEquals(Arrays.asList(0xFF000006, c, a, b, d), recentColors());
    }

    /**
     * Reads the five stored slots in order, slot 1 being the newest.
     */
    private java.util.List<Integer> recentColors() {
        return Arrays.asList(Prefs.getRecentColor1(mContext), Prefs.getRecentColor2(mContext),
                Prefs.getRecentColor3(mContext), Prefs.getRecentColor4(mContext), Prefs.getRecentColor5(mContext));
    }
}
