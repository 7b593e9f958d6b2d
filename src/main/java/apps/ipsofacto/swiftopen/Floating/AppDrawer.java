/*
 * Floating app-drawer window built on the StandOut library. createAndAttachView inflates a themed
 * layout with a grid of apps that a search field filters, opens the keyboard and registers a
 * receiver for system-dialog-close broadcasts. The close button, an outside tap, the back key,
 * home or recents, the notification and request code 5 all close the window through StandOut.
 * Closing goes through closeAppDrawer except from the notification, which uses a StandOut close
 * intent. onClose unregisters the receiver and sets isClosing so later focus changes are consumed.
 * Request code 3 stores a launch animation and shows window 0.
 */
package apps.ipsofacto.swiftopen.Floating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import apps.ipsofacto.swiftopen.Adapters.AppDrawerGridAdapter;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.atomic.AtomicBoolean;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

/**
 * Floating App Drawer service
 */

public class AppDrawer extends StandOutWindow implements View.OnClickListener {

	AppDrawerGridAdapter mAdapter;
	Context mContext;
	KeysBroadcastReceiver mKeysReceiver;
	View rootView;
	EditText mSearchET;
	/**
	 * Recreated with each view build and set only by onClose, after which onFocusChange consumes
	 * focus events.
	 */
	AtomicBoolean isClosing;
	/**
	 * Set from the show request's bundle; stays 0 if no show request has set it.
	 */
	int launchAnimation;
	ContextThemeWrapper theme;

	/**
	 * Neither flag is assigned anywhere else in this class, so both stay true.
	 */
	boolean isShowKeyboard = true;
	boolean dismissOnTouchOut = true;

	@Override
	public String getAppName() {
		return getResources().getString(R.string.app_name);
	}

	@Override
	public int getAppIcon() {
		return R.drawable.ic_stat_gray;
	}

	@Override
	public void createAndAttachView(final int id, FrameLayout frame) {

		mContext = this;
		isClosing = new AtomicBoolean(false);

		// get layout
		theme = new  ContextThemeWrapper(mContext, (ThemeUtils.getTheme() == 0 ? R.style.SettingsThemeLight :  R.style.SettingsThemeDark));
		LayoutInflater inflater = (LayoutInflater) theme.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns frame itself, so rootView is the frame holding
		// the layout.
		rootView = inflater.inflate(R.layout.floating_app_drawer, frame, true);

		ImageButton closeButton = (ImageButton) rootView.findViewById(R.id.close_button);
		closeButton.setOnClickListener(this);
		View mAppDrawerBackground = rootView.findViewById(R.id.app_drawer_surroundings);
		// Taps on the surrounding area reach the outside-tap branch of onClick.
		mAppDrawerBackground.setOnClickListener(this);

		// Recyclerview for grid
		RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_grid);
		mRecyclerView.setHasFixedSize(true);
		// launchAnimation must already be set, as onReceiveData does before show(0).
		mAdapter = new AppDrawerGridAdapter(mContext, launchAnimation);
		// The column count comes from the adapter, so grid and adapter agree.
		RecyclerView.LayoutManager layoutManager = new GridLayoutManager(mContext, mAdapter.getmNumberColumns());
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setAdapter(mAdapter);

		// Search Editext
		mSearchET = (EditText) rootView.findViewById(R.id.search_et);
		mSearchET.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Refilters on every text change, including deletions down to empty text.
				mAdapter.getFilter().filter(s);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Whether we should show the keyboard at opening
		if (isShowKeyboard) {
			// simulate a tap on the search field so the keyboard opens
			Handler handler = new Handler();
			// The posted task runs 200 ms later on this thread's looper, after this method has
			// returned.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mSearchET.requestFocus();
					// A down then up event at (0, 0) imitates a tap on the field.
					mSearchET.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
					mSearchET.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
				}
			}, 200);
		}

		// set up keysbroadcastreceiver
		IntentFilter mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// High priority lets this receiver get the broadcast before lower-priority receivers.
		mFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		mKeysReceiver = new KeysBroadcastReceiver();
		// Registered on every view build and unregistered in onClose; the two calls must stay
		// paired.
		mContext.registerReceiver(mKeysReceiver, mFilter);

		FirebaseAnalytics.getInstance(mContext.getApplicationContext()).logEvent(mContext.getApplicationContext().getResources().getString(R.string.event_open_app_drawer), null);

	}

	@Override
    public StandOutLayoutParams getParams(int id, Window window) {
        DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
        int densityDpi = dm.densityDpi;
		// Full display width, with the height taken from Prefs.
		return new StandOutLayoutParams(id, dm.widthPixels, Prefs.getScreenHeightP(this), 
                Integer.MIN_VALUE, Integer.MIN_VALUE);
    }


	// Change the flags that come by default
	@Override
	public int getFlags(int id) {
		// Keeps StandOut's default flags and adds three more with bitwise OR.
		return super.getFlags(id) | StandOutFlags.FLAG_WINDOW_FOCUS_INDICATOR_DISABLE
				| StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE
				| StandOutFlags.FLAG_ADD_FUNCTIONALITY_ALL_DISABLE;
	}

	/**
	 * Persistent status bar
	 */

    @Override
    public String getPersistentNotificationMessage(int id) {
        // return the notification text here
    	return getString(R.string.cell_item_app_drawer);
    }

    @Override
    public String getPersistentNotificationTitle(int id) {
        // return the notification title here
    	return getString(R.string.cell_item_app_drawer);
    }

    @Override
    public Intent getPersistentNotificationIntent(int id) {
    	// this is the intent that is launched when the persistent
        // notification is clicked; it closes the window
    	return StandOutWindow.getCloseIntent(this, AppDrawer.class, id);
    }

	 // The button icon color
	 @Override
	 protected int getNotificationColor(int id) {
	   return getResources().getColor(R.color.primary_color);
	 }

	@Override
	public void onClick (View v){
		Log.d("apdra", "onClick!!");
		// To close the app drawer by the icon
		if (v.getId() == R.id.close_button){
			Log.d("apdra", "close button!!!");
			closeAppDrawer();
		} else { // Click outside
			Log.d("apdra", "click outside!!!");
			if (dismissOnTouchOut) {
				closeAppDrawer();
			}
		}
	}

	@Override
	public boolean onKeyEvent(int id, Window window, KeyEvent event) {
		// Only the key release closes, so one press does not close twice; returning true consumes
		// it.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP){
			closeAppDrawer();
			return true;
		}
		return false;
	}


	/**
	 * Show and close
	 */

	// responsible for reacting to show and close commands
	@Override
	public void onReceiveData(int id, int requestCode, Bundle data,
							  Class<? extends StandOutWindow> fromCls, int fromId) {
		Log.d("apdra", "onReceiveData!!");
		// Request code 5 closes the window and request code 3 shows it; other codes are ignored.
		if (requestCode == 5) {
			// stop the existing window directly
			closeAppDrawer();
		} else if (requestCode == 3) {
			// get from data the animation to be played
			launchAnimation = data.getInt("launch_animation");
			show(0);
		}
	}

	// consume focus changes once the window is closing
	@Override
	public boolean onFocusChange(int id, Window window, boolean focus) {
		// Returns true only once closing has started, which consumes the focus change.
		return isClosing.get();
	}


	/**
	 * Closing and some periphery
	 */

	// Closing
	@Override
	public boolean onClose(int id, Window window) {
		// unregister bradcast receiver
		mContext.unregisterReceiver(mKeysReceiver);
		isClosing.set(true);
		// Returning false does not cancel the close.
		return false;
	}

	class KeysBroadcastReceiver extends BroadcastReceiver {
		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
		
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
		        String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
		        // Broadcasts without a reason, or with reasons other than these two, are ignored.
		        if (reason != null) {
		            if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
		                // home key pressed
		            	closeAppDrawer();
		            } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS)) {
		                // long press on the home key or the recent apps button
		            	closeAppDrawer();
		            }
		        }
		    }
		}
	}

	private void closeAppDrawer(){
		// Always window id 0, the same id show(0) uses.
		StandOutWindow.close(mContext, AppDrawer.class, 0);
	}

}
