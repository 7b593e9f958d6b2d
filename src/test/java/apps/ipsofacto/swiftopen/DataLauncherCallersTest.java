/*
 * Checks two launcher paths end to end under Robolectric. A swipe on a detector whose stored cell
 * holds a serialized view intent must start that intent with URI grants. A colour update for a
 * disabled detector must log a throwable whose top frame carries the service state. setUp gives
 * each test the generic grid table and one enabled detector, and each test starts the launcher
 * itself through LauncherSetup.
 */
package apps.ipsofacto.swiftopen;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;


import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.Database.StoreMapOfTables;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.Models.BorderDetectorData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data the floating launcher builds from cells and errors: the intent a file cell opens
 * (FileData) and the service state added to a caught error's stack trace (OtherUtils).
 */
@RunWith(RobolectricTestRunner.class)
public class DataLauncherCallersTest {

    private Application mApp;
    private BorderDetectorData mDetector;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Device.installHome();
        StoreMapOfTables.putGenericTable(mApp);
        mDetector = new BorderDetectorsDBAccess(mApp).addNewDetector(true, mApp);
    }

    @Test
    public void swipeOnADetectorOpensItsFileWithUriGrants() {
        // the detector's one action is a file, as ChooseCellContentActivity stores it
        Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("content://apps.ipsofacto.swiftopen.fileprovider/files/notes.txt"), "text/plain");
        // The intent is stored as its toUri(0) string, so the assertions below also check that
        // data and type survive the round trip through the database.
        new GridsDBAccess(mApp).updateCell(LauncherSetup.cell(-1, mDetector.getId(), 0, 17, "notes.txt", open.toUri(0)));
        FloatingLauncherAndDetector service = LauncherSetup.start(mApp);

        View strip = detectorView(service.getWindow(mDetector.getId()));
        touch(strip, MotionEvent.ACTION_DOWN, 700, 600);
        // No ACTION_UP is sent: the activity must already be started once the 400 px leftward move
        // arrives.
        touch(strip, MotionEvent.ACTION_MOVE, 300, 600);

        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(open.getData(), started.getData());
        assertEquals("text/plain", started.getType());
        // Exact equality, so any flag beyond the two grants and NEW_TASK fails the test; NEW_TASK
        // is needed because the start comes from a service, not an activity.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test
    public void updateForADetectorNotShownIsLoggedWithTheServiceState() {
        io.fabric.sdk.android.Fabric.with(mApp); // as SwiftOpenActivity starts crash reporting
        LauncherSetup.start(mApp);
        // a colour change for a detector the launcher does not show (disabled) reaches the service
        BorderDetectorsDBAccess db = new BorderDetectorsDBAccess(mApp);
        db.updateBorderDetectorEnabled(false, mDetector.getId());
        mDetector.setColor(0xFF00FF00);
        db.updateBorderDetectorColor(mDetector);
        // Delivers what the two database calls sent to the service, so the log is written before
        // it is read below.
        Services.deliver();

        Throwable logged = null;
        // The last logged item with a throwable wins; Crashlytics entries without one are skipped.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics"))
            if (item.throwable != null)
                logged = item.throwable;
        assertNotNull(logged);
        StackTraceElement top = logged.getStackTrace()[0];
        assertEquals("Info", top.getClassName());
        // The method name is passed as the failure message, so a mismatch shows the whole text
        // that was added.
        assertTrue(top.getMethodName(), top.getMethodName().contains("req code:10"));
        assertTrue(top.getMethodName().contains("Is running: true"));
    }

    /** The strip BorderDetector listens on: the view tagged with the detector's id. */
    private View detectorView(View root) {
        // Integer.equals returns false for a view with no tag, so untagged views are passed over.
        if (Integer.valueOf(mDetector.getId()).equals(root.getTag()))
            return root;
        // Depth first, and the first match wins. Null when nothing carries the tag, which makes
        // touch throw a NullPointerException.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = detectorView(((ViewGroup) root).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and the meta state is 0. The event is recycled
        // after dispatch, which returns it to the pool MotionEvent.obtain draws from.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
