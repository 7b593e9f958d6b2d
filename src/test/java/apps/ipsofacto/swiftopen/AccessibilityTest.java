/*
 * Drives the accessibility service and the floating launcher together under Robolectric. setUp
 * stores a detector whose one action is back; each test then fakes the system enabling (or not
 * listing) the service, waits for the launcher it starts, and swipes on the detector or broadcasts
 * action numbers. Results come from the global actions recorded by the shadow of the connected
 * service, so switchOnInSystemSettings must run before swipe or any assertion on mService.
 */
package apps.ipsofacto.swiftopen;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

import apps.ipsofacto.swiftopen.Accessibility.MyAccessibilityService;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import wei.mark.standout.ui.Window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The accessibility service: it starts the launcher and runs the global actions sent to it. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityTest {

    private Application mApp;
    private int mDetectorId;
    private MyAccessibilityService mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Device.installHome();
        // a detector whose single action is "back" (40)
        mDetectorId = LauncherSetup.detectorWithAction(mApp, 40);
    }

    @Test
    public void connectingStartsTheLauncherWhoseBackActionReachesTheService() throws Exception {
        // the system reads the service's settings from the XML its manifest entry names
        ResolveInfo declared = mApp.getPackageManager().resolveService(new Intent(AccessibilityService.SERVICE_INTERFACE)
                .setPackage(mApp.getPackageName()), PackageManager.GET_META_DATA);
        // Built from the resolved manifest entry with its meta-data, so this fails if the manifest
        // stops naming the settings XML or the XML's feedback type changes.
        AccessibilityServiceInfo config = new AccessibilityServiceInfo(declared, mApp);
        assertEquals(AccessibilityServiceInfo.FEEDBACK_GENERIC, config.feedbackType);

        switchOnInSystemSettings(true);
        awaitLauncher();
        assertTrue(FloatingLauncherAndDetector.isRunning);

        swipe();
        // A singleton list: one swipe must give exactly one back action, not a repeat.
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK),
                shadowOf(mService).getGlobalActionsPerformed());
    }

    @Test
    public void actionsBroadcastMapToTheirGlobalActions() throws Exception {
        switchOnInSystemSettings(true);
        awaitLauncher();
        for (int action : new int[]{41, 42, 45, 46, 99})
            mApp.sendBroadcast(new Intent("accessibility_intent_filter").putExtra("action", action));
        ShadowLooper.idleMainLooper();
        // Five numbers are sent and four actions are expected in the same order, so 99 must give
        // no action at all.
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_RECENTS,
                AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN,
                AccessibilityService.GLOBAL_ACTION_POWER_DIALOG,
                AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS),
                shadowOf(mService).getGlobalActionsPerformed());
    }

    @Test
    public void launcherDropsTheActionWhileTheServiceIsOff() throws Exception {
        // The service is still created and connected, only missing from the enabled list; the
        // launcher must still come up, since swipe needs its window.
        switchOnInSystemSettings(false);
        awaitLauncher();
        swipe();
        assertTrue(shadowOf(mService).getGlobalActionsPerformed().isEmpty());
    }

    /** What the system does when the user switches the service on (or not) in its settings. */
    private void switchOnInSystemSettings(boolean listed) {
        // Accessibility is switched on in both cases; only the enabled services entry,
        // "package/class" or empty, differs.
        Settings.Secure.putInt(mApp.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                listed ? mApp.getPackageName() + "/" + MyAccessibilityService.class.getName() : "");
        // create() runs only onCreate, so onServiceConnected is called by hand, as the system does
        // once it binds an enabled service.
        ServiceController<MyAccessibilityService> controller = Robolectric.buildService(MyAccessibilityService.class).create();
        mService = controller.get();
        mService.onServiceConnected();
    }

    private void swipe() {
        Window detector = Services.get(FloatingLauncherAndDetector.class).getWindow(mDetectorId);
        long t = SystemClock.uptimeMillis();
        // Down at x 10, then a move and an up at x -290, 20 ms apart: a 300 px drag to the left in
        // the detector window's coordinates.
        detector.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        detector.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, -290, 10, 0));
        detector.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, -290, 10, 0));
        // Runs the work the gesture posted before callers read the recorded actions.
        ShadowLooper.idleMainLooper();
    }

    /** The service sends the launcher's start from a thread of its own. */
    private void awaitLauncher() throws InterruptedException {
        Services.deliver();
        // At most 200 polls of 10 ms, about two seconds. A timeout is not reported here; it shows
        // up as a NullPointerException in swipe or a failed isRunning check.
        for (int i = 0; i < 200 && Services.get(FloatingLauncherAndDetector.class) == null; i++) {
            Thread.sleep(10);
            Services.deliver();
        }
    }
}
