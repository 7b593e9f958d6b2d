/*
 * Robolectric tests for the brightness and volume slider windows. Each test opens a slider window
 * through swipeDetectorWithAction, which swipes a launcher detector and returns window 0 of the
 * requested window class. The test then drives seek bars or the fullscreen strip with synthetic
 * down, move and up events. It checks the system brightness value and mode, the music stream
 * volume, and that the window is gone after its timeout or a back key. Reads of windows follow a
 * Services.deliver() call.
 */
package apps.ipsofacto.swiftopen;

import android.app.Application;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import apps.ipsofacto.swiftopen.Floating.FullscreenSlidersWindow;
import apps.ipsofacto.swiftopen.Floating.SlidersWindow;
import wei.mark.standout.StandOutWindow;
import wei.mark.standout.ui.Window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The brightness and volume sliders, opened by a detector whose single action is 33, 34 or 35. */
@RunWith(RobolectricTestRunner.class)
public class SlidersTest {

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        Device.installHome();
    }

    @Test
    public void brightnessSliderSetsBrightnessAndClosesAfterTimeout() {
        // Brightness starts at 0, so a reading near the middle can only come from the drag.
        Settings.System.putInt(mApp.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
        Window window = swipeDetectorWithAction(33, SlidersWindow.class);
        View seekBar = window.findViewById(R.id.brightness_seekbar);
        drag(seekBar, seekBar.getWidth() / 2);
        int brightness = Settings.System.getInt(mApp.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
        // 127 is half of 255. The delta of 30 accepts 97 to 157, because half the view's width
        // need not map exactly to half the seek bar's range.
        assertEquals(127, brightness, 30);

        // Idling exactly TIMEOUT_MS moves the paused clock far enough for the delayed close to
        // run.
        ShadowLooper.idleMainLooper(SlidersWindow.TIMEOUT_MS, TimeUnit.MILLISECONDS);
        Services.deliver();
        // A null window 0 means the slider window no longer exists.
        assertNull(Services.get(SlidersWindow.class).getWindow(0));
    }

    @Test
    public void brightnessDragEndsAutoModeAndBackClosesTheSliders() {
        // Automatic mode is set first, so the check below shows that the drag itself switched to
        // manual.
        Settings.System.putInt(mApp.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Window window = swipeDetectorWithAction(33, SlidersWindow.class);
        View seekBar = window.findViewById(R.id.brightness_seekbar);
        drag(seekBar, seekBar.getWidth());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(mApp.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        // Clicking the auto row must put automatic mode back after the drag turned it off.
        window.findViewById(R.id.auto_ll).performClick();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(mApp.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));

        // Only an ACTION_UP back key is sent, and that alone is expected to close the window.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Services.deliver();
        assertNull(Services.get(SlidersWindow.class).getWindow(0));
    }

    @Test
    public void volumeSlidersSetTheStreams() {
        Window window = swipeDetectorWithAction(35, SlidersWindow.class);
        // With action 35 the brightness row is hidden, leaving only the volume sliders.
        assertEquals(View.GONE, window.findViewById(R.id.brightness_ll).getVisibility());
        View media = window.findViewById(R.id.multimedia_seekbar);
        // Dragging to the full width should push the music stream to its maximum.
        drag(media, media.getWidth());
        AudioManager audio = (AudioManager) mApp.getSystemService(AudioManager.class);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void fullscreenBrightnessFollowsTheFingerAndClosesAfterTimeout() {
        Window window = swipeDetectorWithAction(34, FullscreenSlidersWindow.class);
        View strip = window.findViewById(R.id.view_floating_sliders);
        int middle = strip.getWidth() / 2;
        long t = SystemClock.uptimeMillis();
        // A tap in the middle of the strip sets half brightness.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, middle, 10, 0));
        // 127 with a delta of 5 accepts 122 to 132.
        assertEquals(127, Settings.System.getInt(mApp.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1), 5);
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, strip.getWidth(), 10, 0));
        // At the strip's right edge the value is exactly the top of the 0 to 255 range, with no
        // tolerance.
        assertEquals(255, Settings.System.getInt(mApp.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, strip.getWidth(), 10, 0));

        // lifting the finger starts the timeout again
        ShadowLooper.idleMainLooper(FullscreenSlidersWindow.TIMEOUT_MS - 100, TimeUnit.MILLISECONDS);
        Services.deliver();
        // Measured from the lift, 100 ms remain, so the window must still be open.
        assertNotNull(Services.get(FullscreenSlidersWindow.class).getWindow(0));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Services.deliver();
        // The further 200 ms puts the clock 100 ms past the timeout, so the window must now be
        // closed.
        assertNull(Services.get(FullscreenSlidersWindow.class).getWindow(0));
    }

    /** Starts the launcher with one detector whose action is the given one and swipes from it. */
    private Window swipeDetectorWithAction(int type, Class<? extends StandOutWindow> windowClass) {
        // The returned id is the detector's window id, used to fetch it from the started launcher.
        int id = LauncherSetup.detectorWithAction(mApp, type);
        Window detector = LauncherSetup.start(mApp).getWindow(id);
        long t = SystemClock.uptimeMillis();
        // The swipe runs from x 10 to x -290, a 300-pixel leftward move at a fixed y, over 40 ms.
        detector.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        detector.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, -290, 10, 0));
        detector.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, -290, 10, 0));
        // From here frames follow the clock as on a device, so the fullscreen timer bar's
        // animation does not run the clock on to the timeout while the test idles.
        ShadowChoreographer.setPaused(true);
        // The 50 ms idle after delivery lets the slider window appear before window 0 is read.
        Services.deliver();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        return Services.get(windowClass).getWindow(0);
    }

    /** Drags a seek bar from its start to x. */
    private static void drag(View seekBar, int x) {
        long t = SystemClock.uptimeMillis();
        // Half the height keeps every event inside the bar vertically, and the down at x 0 starts
        // on its left edge.
        int y = seekBar.getHeight() / 2;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y, 0));
        // The up lands at the same x as the move, so the value set by the move is the one that
        // remains.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }
}
