/*
 * Shows a floating overlay window, hosted by the StandOut library, with either a brightness slider
 * and auto-mode toggle or three volume sliders (system, music, alarm). Which one appears depends
 * on isBrightness, which onReceiveData sets before calling show(0). createAndAttachView then reads
 * the current system values into the bars, registers a receiver for home and recent-apps presses,
 * and arms a timer that closes the window after TIMEOUT_MS without interaction. Touch listeners
 * write slider positions back to Settings.System or AudioManager and pause or restart that timer.
 * Every close path goes through closeFloatingSlider, which the shared isClosing flag limits to one
 * close request.
 */
package apps.ipsofacto.swiftopen.Floating;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.transition.TransitionManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;

public class SlidersWindow extends StandOutWindow implements View.OnClickListener, View.OnTouchListener {

    /**
     * Idle time in milliseconds before mRunnable closes the window; slider and row touches restart
     * it.
     */
    public static int TIMEOUT_MS = 4000;

    View rootView;
    /**
     * Becomes true once closing starts; closeFloatingSlider uses getAndSet on it so the timer,
     * back key, root tap and receiver together still issue one close, and onClose also sets it.
     */
    AtomicBoolean isClosing;
    Context mContext;
    KeysBroadcastReceiver mKeysReceiver;
    DisplayMetrics dm;
    ContextThemeWrapper theme;
    /**
     * Chooses the window size in getParams: 34 gives the full display height, any other value the
     * height from Prefs.
     */
    int behaviour;
    /**
     * Brightness bar view
     */
    LinearLayout briLL, autoLL;
    AppCompatSeekBar brightness;
    Drawable autoDrawable;
    /**
     * Volume bars views
     */
    LinearLayout volLL;
    AppCompatSeekBar volume, multimedia, alarm;
    ImageView volumeIV;
    /**
     * Miscellaneous widgets and views*/
    Button closeButton;
    AudioManager mAudioManager;
    private ContentResolver cResolver;
    private Window window;
    /**
     * isBrightness starts true, so the brightness section is built unless onReceiveData got
     * request 35 first; isAuto mirrors the system's automatic brightness mode.
     */
    boolean isAuto, isBrightness = true;

    Handler mHandler;
    /**
     * The same Runnable instance must be posted and removed, because removeCallbacks matches by
     * identity.
     */
    Runnable mRunnable;

    @Override
    public String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    @Override
    public int getAppIcon() {
        return R.drawable.ic_stat_gray;
    }

    @Override
    public void createAndAttachView(int id, FrameLayout frame) {
        mContext = this;
        dm = getResources().getDisplayMetrics();
        isClosing = new AtomicBoolean(false);
        mHandler = new Handler();

        cResolver = getContentResolver();
        // A theme value of 0 picks the light settings style; any other value picks the dark one.
        theme = new ContextThemeWrapper(mContext,
                (ThemeUtils.getTheme() == 0)
                        ? R.style.SettingsThemeLight : R.style.SettingsThemeDark);
        // inflate the sliders layout into the window frame
        rootView = ((LayoutInflater) theme.getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.floating_sliders, frame, true);

        // Only one section's views are looked up; the other section's fields stay null, which is
        // why onTouch compares views by identity.
        if (isBrightness) {
            briLL = (LinearLayout) rootView.findViewById(R.id.brightness_ll);
            brightness = (AppCompatSeekBar) rootView.findViewById(R.id.brightness_seekbar);
            autoLL = (LinearLayout) rootView.findViewById(R.id.auto_ll);

            brightness.setOnTouchListener(this);
            briLL.setOnTouchListener(this);
            autoLL.setOnClickListener(this);

            briLL.setVisibility(View.VISIBLE);

            // get brightness auto mode
            try {
                // If the mode setting is missing, the auto row is hidden and isAuto stays false.
                isAuto = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
                        == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
            } catch (Settings.SettingNotFoundException e) {
                autoLL.setVisibility(View.GONE);
            }
            //get brightness
            try {
                int brValue = Settings.System.getInt(cResolver,
                        Settings.System.SCREEN_BRIGHTNESS);
                // The bar is treated as a 0–100 scale, and the integer division truncates: a
                // system value of 128 gives 12800 / 255 = 50.
                brightness.setProgress(brValue * 100 / 255);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            //Colour auto button
            autoDrawable = getResources().getDrawable(R.drawable.ic_brightness_auto);
            // Wrapping lets DrawableCompat tint the icon on all API levels: red when auto is on,
            // gray when manual, the same mapping toggleAuto uses.
            autoDrawable = DrawableCompat.wrap(autoDrawable);
            rootView.findViewById(R.id.auto_iv).setBackground(autoDrawable);
            DrawableCompat.setTint(
                    autoDrawable,
                    isAuto ? getResources().getColor(R.color.red_accent) :
                            getResources().getColor(R.color.gray_dividers));
        } else {
            volLL = (LinearLayout) rootView.findViewById(R.id.volume_ll);
            volume = (AppCompatSeekBar) rootView.findViewById(R.id.volume_seekbar);
            multimedia = (AppCompatSeekBar) rootView.findViewById(R.id.multimedia_seekbar);
            alarm = (AppCompatSeekBar) rootView.findViewById(R.id.alarm_seekbar);
            volumeIV = (ImageView) rootView.findViewById(R.id.volume_iv);

            volLL.setVisibility(View.VISIBLE);

            volume.setOnTouchListener(this);
            volLL.setOnTouchListener(this);
            multimedia.setOnTouchListener(this);
            alarm.setOnTouchListener(this);

            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
            int mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
            // Shown as a percentage with integer division, so a system volume of 3 out of 7 shows
            // 300 / 7 = 42.
            volume.setProgress(mVolume * 100 / mMaxVolume);
            mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            multimedia.setProgress(mVolume * 100 / mMaxVolume);
            mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            alarm.setProgress(mVolume * 100 / mMaxVolume);

            // A silent system stream shows the vibration icon, matching the icon rule in onTouch.
            if (mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM) == 0) {
                volumeIV.setImageResource(R.drawable.ic_vibration);
            }
        }

        // Touches on the root outside the slider rows reach onTouch, which closes the window.
        rootView.setOnTouchListener(this);

        //close receiver
        IntentFilter mFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        mFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        mKeysReceiver = new KeysBroadcastReceiver();
        // This receiver is unregistered in onClose.
        mContext.registerReceiver(mKeysReceiver, mFilter);

        //close runnable
        mRunnable = new Runnable() {
            @Override
            public void run() {
                closeFloatingSlider();
            }
        };
        // Armed right away, so an untouched window closes after 4000 ms.
        delayedClose();

    }

    private void delayedClose() {
        // Each call posts another copy without removing the earlier one, so callers that restart
        // the timer call cancelDelayedClose first.
        mHandler.postDelayed(mRunnable, TIMEOUT_MS);
    }

    private void cancelDelayedClose() {
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public StandOutWindow.StandOutLayoutParams getParams(int id, wei.mark.standout.ui.Window window) {
        DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
        StandOutWindow.StandOutLayoutParams params;

        switch (behaviour) {

            case 34:

                // Case 34 fills the whole display; the default case keeps the full width but takes
                // the height from Prefs.
                params = new StandOutWindow.StandOutLayoutParams(id, dm.widthPixels, dm.heightPixels,
                        Integer.MIN_VALUE,
                        Integer.MIN_VALUE);
                break;
            default:
                params = new StandOutWindow.StandOutLayoutParams(id, dm.widthPixels, Prefs
                        .getScreenHeightP(this),
                        Integer.MIN_VALUE,
                        Integer.MIN_VALUE);
                break;
        }
        return params;
    }

    @Override
    public int getFlags(int id) {
        // Adds to the base flags: no focus indicator, the window is held inside the screen edges,
        // and the library's added window behaviour is turned off.
        return super.getFlags(id) | StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE
                | StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE
                | StandOutFlags.FLAG_ADD_FUNCTIONALITY_ALL_DISABLE;
    }

    @Override
    public String getPersistentNotificationMessage(int id) {

        switch (behaviour) {

            case 34:
                return getString(R.string.toggle_brightness);
            default:
                return getString(R.string.toggle_brightness);
        }

    }

    @Override
    public String getPersistentNotificationTitle(int id) {

        switch (behaviour) {

            case 34:
                return getString(R.string.toggle_brightness);
            default:
                return getString(R.string.toggle_brightness);
        }

    }

    @Override
    public Intent getPersistentNotificationIntent(int id) {
        // Tapping the persistent notification sends the library's close intent for this window id.
        return StandOutWindow.getCloseIntent(this, SlidersWindow.class, id);
    }

    @Override
    protected int getNotificationColor(int id) {
        return getResources().getColor(R.color.primary_color);
    }

    /**
     * Flips the local flag, animates the auto row, retints the icon and writes the matching mode
     * to the system setting, so the display and the system stay in step.
     */
    private void toggleAuto() {
        isAuto = !isAuto;
        TransitionManager.beginDelayedTransition(autoLL);
        DrawableCompat.setTint(
                autoDrawable,
                isAuto ? getResources().getColor(R.color.red_accent) :
                        getResources().getColor(R.color.gray_dividers));
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                isAuto ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                        : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.close_floating_sliders) {
            closeFloatingSlider();
        } else if (v.getId() == R.id.auto_ll) {
            // Tapping the auto row counts as activity, so the idle timer starts over.
            cancelDelayedClose();
            delayedClose();
            toggleAuto();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Pressing a slider pauses the idle timer and releasing it restarts the timer, so the
        // window stays open during a long drag.
        if (v == brightness || v == volume || v == multimedia || v == alarm) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                delayedClose();
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                cancelDelayedClose();
            }
            // This listener runs before the seek bar moves its thumb, so each event applies the
            // position of the one before it; the up event applies the last one (or a tap's).
            if (event.getAction() != MotionEvent.ACTION_CANCEL) {
                if (v == brightness) {
                    // Moving the brightness bar switches the system to manual mode, and updates
                    // the icon, before writing a level.
                    if (isAuto) toggleAuto();
                    // Converts the 0–100 position back to 0–255, e.g. 50 * 255 / 100 = 127.
                    int brValue = brightness.getProgress() * 255 / 100;
                    Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS,
                            brValue);
                } else if (v == volume) {
                    // Rounds rather than truncates: a position of 42 on a stream with max 7 gives
                    // 42 * 7 / 100f = 2.94, which becomes 3, and the flag keeps the change silent.
                    int volValue = Math.round(volume.getProgress()
                            * mAudioManager
                            .getStreamMaxVolume(AudioManager.STREAM_SYSTEM) / 100f);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
                            volValue,
                            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    // Level 0 shows the vibration icon and any other level the notification icon.
                    if (volValue == 0) {
                        volumeIV.setImageResource(R.drawable.ic_vibration);
                    } else {
                        volumeIV.setImageResource(R.drawable.ic_notifications);
                    }
                } else if (v == multimedia) {
                    int volValue = Math.round(multimedia.getProgress()
                            * mAudioManager
                            .getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100f);
                    Log.d("brsl", "multimedia volume:" + volValue);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            volValue,
                            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                } else if (v == alarm) {
                    int volValue = Math.round(alarm.getProgress()
                            * mAudioManager
                            .getStreamMaxVolume(AudioManager.STREAM_ALARM) / 100f);
                    Log.d("brsl", "alarm volume:" + volValue);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM,
                            volValue,
                            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                }
            }
            // let the seekbars handle the touch themselves
            return false;
        } else if (v == briLL || v == volLL) {
            // Touching a slider row outside its bar only restarts the idle timer.
            cancelDelayedClose();
            delayedClose();
        } else if (v == rootView) {
            // A touch on the background outside the rows dismisses the window.
            closeFloatingSlider();
        }
        // All non-slider touches are consumed.
        return true;
    }


    @Override
    public boolean onKeyEvent(int id, wei.mark.standout.ui.Window window, KeyEvent event) {
        // Only the release of Back closes the window; any other key returns false so it is not
        // consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            closeFloatingSlider();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onReceiveData(int id, int requestCode, Bundle data,
                              Class<? extends StandOutWindow> fromCls, int fromId) {
        Log.d("brsl", "on receive data");
        // Request 33 shows brightness and 35 shows volume; any other code closes. The flag must be
        // set before show(0), because createAndAttachView reads it while building the view, and id
        // 0 matches the id used by closeFloatingSlider.
        switch (requestCode) {

            case 33:
                isBrightness = true;
                show(0);
                break;
            case 35:
                isBrightness = false;
                Log.d("brsl", "toggle volume");
                show(0);
                break;
            default:
                closeFloatingSlider();
                break;
        }
    }

    @Override
    public boolean onFocusChange(int id, wei.mark.standout.ui.Window window, boolean focus) {
        // Reports true only after closing has begun.
        return isClosing.get();
    }

    @Override
    public boolean onClose(int id, wei.mark.standout.ui.Window window) {
        // Unregisters the receiver registered in createAndAttachView and marks the window as
        // closing; returning false lets the library go on closing.
        mContext.unregisterReceiver(mKeysReceiver);
        isClosing.set(true);
        return false;
    }

    private void closeFloatingSlider() {
        // Only the first caller passes the getAndSet check; it also drops the pending timer so
        // mRunnable cannot run after the close.
        if (!isClosing.getAndSet(true)) {
            StandOutWindow.close(mContext, SlidersWindow.class, 0);
            mHandler.removeCallbacks(mRunnable);
        }
    }

    /**
     * Watches the system-dialog close broadcast and dismisses the overlay when the reason is the
     * home key or recent apps.
     */
    class KeysBroadcastReceiver extends BroadcastReceiver {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // A missing reason extra, or any reason other than the two checked, leaves the
                // window open.
                if (reason != null) {
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                        closeFloatingSlider();
                    } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
                        closeFloatingSlider();
                    }
                }
            }
        }

    }
}
