/*
 * Shows a floating window with one horizontal touch strip that sets the system screen brightness
 * from the finger's x position, and closes the window after a timeout. createAndAttachView builds
 * the view, registers a receiver for system-dialog closes and starts the countdown. The countdown
 * posts mRunnable after TIMEOUT_MS while a ProgressBarAnimation fills the bar from 0 to 100. A
 * touch down cancels the countdown, moves write the brightness, and lifting the finger restarts
 * the full countdown. The timer, close button, back key, home or recent-apps broadcasts and
 * unknown data requests all lead to closeFloatingSlider, whose isClosing flag lets only the first
 * of them issue the close.
 */
package apps.ipsofacto.swiftopen.Floating;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;

public class FullscreenSlidersWindow extends StandOutWindow implements View.OnClickListener, View.OnTouchListener{
	Context mContext;
	View rootView, touchView;
	ContextThemeWrapper theme;
	Button closeButton;
	/**
	 * Countdown length in milliseconds, used both for the delayed close and as the progress
	 * animation's duration, so a full bar lines up with the close.
	 */
	public static int TIMEOUT_MS = 4000;
	ProgressBar mProgressBar;
	Runnable mRunnable;
	Handler mHandler;
	KeysBroadcastReceiver mKeysReceiver;
	DisplayMetrics dm;
	/**
	 * Chooses window size and notification text: 34 means full display height, and any other value
	 * uses the height from Prefs.getScreenHeightP.
	 */
	int behaviour;

	/**
	 * Set once a close has started, either in closeFloatingSlider or in onClose. Being atomic lets
	 * the getAndSet there admit a single caller.
	 */
	AtomicBoolean isClosing;
	
	ProgressBarAnimation timerAnim;
	
	 private ContentResolver cResolver;
	    private Window window;
	
	
	@Override
	public String getAppName() {
		return getResources().getString(R.string.app_name);
	}
	
	@Override
	public int getAppIcon() {
		return R.drawable.ic_stat_gray;
	}

	@Override
	public void createAndAttachView(final int id, final FrameLayout frame) {
		mContext = this;
		dm = getResources().getDisplayMetrics();
		
		// A fresh flag per attach, so a newly shown window starts out not closing.
		isClosing = new AtomicBoolean(false);
		mHandler = new Handler();
		
		cResolver = getContentResolver();
		
		// Theme 0 picks the light style. The inflater is taken from this wrapper, so the layout
		// resolves its attributes against the chosen style.
		theme = new ContextThemeWrapper(mContext,
				(ThemeUtils.getTheme() == 0) ? R.style.SettingsThemeLight
						: R.style.SettingsThemeDark);
		final LayoutInflater inflater = (LayoutInflater) theme.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.floating_sliders_fullscreen, frame, true);
		rootView.findViewById(R.id.floating_sliders_rl).setOnTouchListener(this);
		final TextView textview = (TextView) rootView.findViewById(R.id.title_floating_sliders);
		closeButton = (Button) rootView.findViewById(R.id.close_floating_sliders);
		touchView = (View) rootView.findViewById(R.id.view_floating_sliders);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.slider_progressbar);

        textview.setText(R.string.toggle_brightness);
		closeButton.setOnClickListener(this);
		touchView.setOnTouchListener(this);
		
		IntentFilter mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// ACTION_CLOSE_SYSTEM_DIALOGS carries the reason extra that KeysBroadcastReceiver checks.
		mFilter.setPriority(1000);
		mKeysReceiver = new KeysBroadcastReceiver();
		mContext.registerReceiver(mKeysReceiver, mFilter);
		           
		mRunnable = new Runnable()
        {
            public void run() {
                closeFloatingSlider();
            }
        };
        
  		// The bar starts empty, and the animation object is built once and restarted by every
  		// delayedClose.
  		mProgressBar.setProgress(0);
		timerAnim = new ProgressBarAnimation(mProgressBar, 0, 100);
		timerAnim.setDuration(TIMEOUT_MS);
		
		delayedClose();
	}
	
	/**
	 * Arms the auto-close: posts mRunnable after TIMEOUT_MS and restarts the fill from 0, so each
	 * call gives a full new countdown.
	 */
	private void delayedClose()
    {
        mHandler.postDelayed(mRunnable, TIMEOUT_MS);
  		mProgressBar.startAnimation(timerAnim);
    }
	
	 /**
	  * Disarms the auto-close while a finger is down. It removes pending mRunnable posts and
	  * empties the bar, so the next delayedClose starts from zero.
	  */
	 private void cancelDelayedClose()
    {
        mHandler.removeCallbacks(mRunnable);
        mProgressBar.clearAnimation();
 		mProgressBar.setProgress(0);
    }
	
	@Override
	public StandOutLayoutParams getParams(final int id, final wei.mark.standout.ui.Window window) {
		DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
		
        // Case 34 spans the whole display; otherwise the window is full width but takes the height
        // stored in Prefs.
        switch (behaviour) {
			case 34:
				return new StandOutLayoutParams(id, dm.widthPixels, dm.heightPixels,
		         		Integer.MIN_VALUE, Integer.MIN_VALUE);
			default:
				return new StandOutLayoutParams(id, dm.widthPixels, Prefs.getScreenHeightP(this),
		         		Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
	}
	
	@Override
    public int getFlags(int id) {
        // Adds to the base flags: no focus indicator, the window kept within the screen edges, and
        // no added StandOut functionality.
        return super.getFlags(id) | StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE
        		| StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE
        		| StandOutFlags.FLAG_ADD_FUNCTIONALITY_ALL_DISABLE;
    }
	
	@Override
    public String getPersistentNotificationMessage(int id) {
		String name;
		switch (behaviour) {
			case 34:
				name = getString(R.string.toggle_brightness);
				break;
			default:
				name = getString(R.string.toggle_brightness);
		}
	    return name;
    }
	
	@Override
    public String getPersistentNotificationTitle(int id) {
		String name;
		switch (behaviour) {
			case 34:
				name = getString(R.string.toggle_brightness);
				break;
			default:
				name = getString(R.string.toggle_brightness);
		}
	    return name;
    }
	
	
	@Override
	public Intent getPersistentNotificationIntent(int id) {
		// Tapping the persistent notification sends the close intent for this window id.
		return StandOutWindow.getCloseIntent(this,
				FullscreenSlidersWindow.class, id);
	}

    @Override
    protected int getNotificationColor(int id) {
    	return getResources().getColor(R.color.primary_color);
    }
    
   
	@Override
	public void onClick(View v) {
		Log.d("apdra", "onClick!!");
		if (v.getId() == R.id.close_floating_sliders) {
			Log.d("apdra", "close button!!!");
			closeFloatingSlider();
		}
		
	}
	
	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		final int action = event.getAction();
        int brightness;

		switch (action) {
			// A touch down also sets the brightness under the finger, as a move does.
			case MotionEvent.ACTION_DOWN:
                        		cancelDelayedClose();
			case MotionEvent.ACTION_MOVE:
                        		// The slider spans the screen width minus a 40dp margin on each
                        		// side. Example: width 1080 px at density 3 gives sliderSize 840,
                        		// and rawX 460 gives (460-120)/840*255 = 103.2, stored as 103. The
                        		// offset is truncated to int before the float division.
                        		int sliderSize = (int) (dm.widthPixels - 80*dm.density);
					brightness = (int)((float)(int)(event.getRawX() - 40*dm.density)/sliderSize * 255);
					// Constraint brightness to values between 0 and 255
					brightness = (brightness > 255) ? 255:brightness;
					brightness = (brightness < 0) ? 0:brightness;
					Log.d("brsl", "brigh:" + brightness);
					// Written on every down and move event, so the setting follows the finger
					// continuously.
					Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
					break;
			// Lifting the finger or a cancelled gesture restarts the full countdown.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
					delayedClose();	
					break;
		}
		// Always consumes the event, which keeps move and up events arriving after the down.
		return true;
	}
	
	@Override
	public boolean onKeyEvent(int id, wei.mark.standout.ui.Window window, KeyEvent event) {
		// Acts only on the key release, so one back press closes once. Other keys return false and
		// pass on.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			closeFloatingSlider();
			return true;
		}
		return false;
	}
	
	@Override
	public void onReceiveData(final int id, final int requestCode, final Bundle data,
			Class<? extends StandOutWindow> fromCls, int fromId) {
		Log.d("brsl", "on receive data");
		// Request code 34 shows window id 0; any other code closes the slider.
		switch (requestCode) {
			case 34:
				show(0);
				break;
			default:
				closeFloatingSlider();
		}
	}
	
	@Override
	public boolean onFocusChange(int id, wei.mark.standout.ui.Window window, boolean focus) {
		return isClosing.get();
	}
	
	@Override
    public boolean onClose(final int id, final wei.mark.standout.ui.Window window) {
		// Unregisters the receiver from createAndAttachView and drops a pending auto-close.
		// Setting isClosing here stops later closeFloatingSlider calls from closing again when the
		// close came from elsewhere, such as the notification.
		mContext.unregisterReceiver(mKeysReceiver);
		mHandler.removeCallbacks(mRunnable);
		isClosing.set(true);
		return false;
    }
    
    private void closeFloatingSlider() {
    	// getAndSet returns the old value, so only the first call after attach reaches the close,
    	// even if the timer, button, back key and receiver all fire.
    	if (!isClosing.getAndSet(true)) {
			StandOutWindow.close(mContext, FullscreenSlidersWindow.class, 0);
			mHandler.removeCallbacks(mRunnable);
    	}
	}
	
	class KeysBroadcastReceiver extends BroadcastReceiver {
		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
		
		@Override
	    public void onReceive(Context context, Intent intent) {
			// Only the home-key and recent-apps reasons close the slider. A missing reason, or any
			// other reason, is ignored.
			if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);

				if (reason != null) {
					if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
						closeFloatingSlider();
					} else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
						closeFloatingSlider();
					}
				}
			}
		}
	} // [END] BroadcastReceiver
	
	/**
	 * Fills the progress bar over the timeout before the sliders close
	 *
	 */
	public class ProgressBarAnimation extends Animation {
	    private ProgressBar progressBar;
	    private float from;
	    private float  to;

	    public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
	        super();
	        this.progressBar = progressBar;
	        this.from = from;
	        this.to = to;
	    }

	    @Override
	    protected void applyTransformation(float interpolatedTime, Transformation t) {
	        super.applyTransformation(interpolatedTime, t);
	        // Linear mix of the endpoints: with from 0, to 100 and interpolatedTime 0.25, the bar
	        // is set to 25.
	        float value = from + (to - from) * interpolatedTime;
	        progressBar.setProgress((int) value);
	    }

	}

}
