/*
 * Delivers a messaging intent with app_version and an optional download_url to
 * MyFirebaseMessagingService and checks the notifications it posts. push builds that intent,
 * starts the service, runs the queued service work and idles the main looper, so the checks right
 * after it see the outcome. The third test first puts a paused launcher's notification in place,
 * to show the update notification is added beside it.
 */
package apps.ipsofacto.swiftopen;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import apps.ipsofacto.swiftopen.UserData.MyFirebaseMessagingService;
import wei.mark.standout.ui.Window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update message from the messaging service and the notification it posts. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePushTest {

    private Application mApp;
    private NotificationManager mNotifications;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mNotifications = (NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    @Test
    public void versionMessagePostsTheUpdateNotification() throws Exception {
        push("2.0", "https://example.com/app.apk");
        List<Notification> posted = shadowOf(mNotifications).getAllNotifications();
        // Exactly one notification for a message with both fields.
        assertEquals(1, posted.size());
        Notification update = posted.get(0);
        assertEquals(mApp.getString(R.string.update_available_title), update.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(update.extras.getString(Notification.EXTRA_TEXT).contains("2.0"));

        // The first action's pending intent opens the download address with ACTION_VIEW.
        update.actions[0].actionIntent.send();
        Intent download = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://example.com/app.apk", download.getDataString());
    }

    @Test
    public void messageWithoutTheDownloadAddressPostsNothing() {
        // Without download_url nothing is posted, even with a version.
        push("2.0", null);
        assertTrue(shadowOf(mNotifications).getAllNotifications().isEmpty());
    }

    @Test
    public void updateLeavesThePausedLaunchersNotification() {
        // a detector whose single action is "pause" (22), swiped
        Device.installHome();
        int id = LauncherSetup.detectorWithAction(mApp, 22);
        Window detector = LauncherSetup.start(mApp).getWindow(id);
        long t = SystemClock.uptimeMillis();
        // Down at x 10, then a move to x −290 20 ms later: a 300 px swipe to the left that runs
        // the pause action.
        detector.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        detector.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, -290, 10, 0));
        Services.deliver();
        // The paused launcher has posted one notification.
        assertEquals(1, shadowOf(mNotifications).getAllNotifications().size());

        push("2.0", "https://example.com/app.apk");
        // The update adds a second notification instead of replacing the first.
        assertEquals(2, shadowOf(mNotifications).getAllNotifications().size());
    }

    /** A message as the messaging stand-in hands it on: its data as the start intent's extras. */
    private void push(String version, String url) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(mApp.getPackageName())
                .putExtra("app_version", version);
        // For null the extra is left out entirely, so the service sees no download_url at all.
        if (url != null)
            message.putExtra("download_url", url);
        message.setClass(mApp, MyFirebaseMessagingService.class);
        mApp.startService(message);
        Services.deliver();
        ShadowLooper.idleMainLooper();
    }
}
