/*
 * Shows a movable, resizable floating window in which the user picks one window size and a
 * separate position for portrait and landscape, then saves them to the default SharedPreferences.
 * getParams loads saved values, or centred defaults, and sets minimum sizes. Touches on the resize
 * image are routed to resizing while other drags move the window. A broadcast receiver, registered
 * when the view is created, swaps width, height and minimums on each rotation and jumps to the
 * position kept for the new orientation. Saved width and height are kept in portrait orientation,
 * so landscape code reads and writes them crosswise; OK saves and closes, cancel only closes.
 */
package apps.ipsofacto.swiftopen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class FloatingResizableWindow extends StandOutWindow
{

	/**
	 * xPosP/yPosP and xPosL/yPosL hold the portrait and landscape positions; the pair for the
	 * orientation not showing is only kept here until OK writes it.
	 */
	int width, height,xPosL,yPosL,xPosP,yPosP,xPosLandscape,xPosPortrait,yPosLandscape,yPosPortrait;
	/**
	 * Set from densityDpi, so a factor such as 2.5 means about 2.5 inches; at 320 dpi the default
	 * width is 800 px.
	 */
	float density;
	/**
	 * Orientation this code last applied: getParams sets it from the screen and the receiver flips
	 * it on each rotation.
	 */
	boolean isPortrait;

	private static final String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";
	/**
	 * Static, so okClicked and the receiver reach the context, window and id stored in
	 * createAndAttachView and getParams.
	 */
	private static Context mContext;
	private static Window window;
	private static int windowId;

	static class ViewHolder 
	{
		ImageButton ok;
		ImageButton cancel;
		TextView instructions;
		ImageView resize;
		ProgressBar progress; 
		View v;

	}

	ViewHolder holder;
	/**
	 * True from a DOWN on the resize image until UP; while set, body moves go to resizing and
	 * handle moves are ignored.
	 */
	boolean resizeTouched =false;

	public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, final Intent myIntent)
		{
			// On a rotation (any other change leaves the orientation as it was), swaps width and
			// height, stores the current position for the orientation being left, then moves to
			// the saved one for the new orientation.
			if (myIntent.getAction().equals(BCAST_CONFIGCHANGED)
					&& isPortrait != (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE))
			{
				// Looked up again from the stored id, since the window may have been closed and
				// the lookup can then give null.
				window=(Window) getWindow(windowId);

				if(window!=null)
				{

					window.updateScreenSize(true);
					int prevWidth =window.getWidth();
					int prevHeight=window.getHeight();

					StandOutLayoutParams params = (StandOutLayoutParams)window.getLayoutParams();

					// swap minimum dimensions for the new orientation
					int aux = params.minHeight;
					params.minHeight = params.minWidth;
					params.minWidth = aux;

					window.setLayoutParams(params);

					// isPortrait still holds the old orientation here: true means portrait is
					// being left, so its position is saved and the landscape one applied. Width
					// and height are swapped too, so a 600x900 window becomes 900x600.
					if(isPortrait)
					{
						xPosP=params.x;
						yPosP=params.y;
						window.edit().setSize(prevHeight, prevWidth).commit();
						window.edit().setPosition(xPosL, yPosL).commit();
					}
					else
					{
						xPosL=params.x;
						yPosL=params.y;
						window.edit().setSize(prevHeight, prevWidth).commit();
						window.edit().setPosition(xPosP, yPosP).commit();
					}
				}


				// Flipped even when the window is gone, so it tracks every rotation.
				isPortrait=!isPortrait;

			}

		}

	};


	@Override
	public String getAppName()
	{
		return "Dimensions' Settings";
	}

	@Override
	public int getAppIcon()
	{
		return android.R.drawable.ic_menu_close_clear_cancel;
	}



	@Override
	public void createAndAttachView(int id, FrameLayout frame)
	{
		// Stores context and id statically for okClicked and the receiver before the receiver is
		// registered.
		mContext=this;
		holder =new ViewHolder();
		windowId=id;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BCAST_CONFIGCHANGED);
		registerReceiver(mBroadcastReceiver, intentFilter);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		holder.v=inflater.inflate(R.layout.floating_resizable_window, frame, true);
		holder.ok=(ImageButton) holder.v.findViewById(R.id.ok_resize_window);
		holder.cancel=(ImageButton) holder.v.findViewById(R.id.cancel_resize_window);
		holder.instructions=(TextView) holder.v.findViewById(R.id.instructions_text);
		holder.resize=(ImageView)holder.v.findViewById(R.id.resize);
		holder.progress=(ProgressBar)holder.v.findViewById(R.id.progressBarResWin);

		holder.ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				okClicked();

			}
		});

		holder.cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancelClicked();

			}
		});
	}

	@Override
	public boolean onClose(int id, Window window)
	{
		// createAndAttachView registers the receiver again when the window is shown next.
		unregisterReceiver(mBroadcastReceiver);
		return false;
	}

	@Override
	public StandOutLayoutParams getParams(int id, Window window)
	{

		DisplayMetrics dm = getBaseContext().getResources().getDisplayMetrics();
		density=dm.densityDpi;

		FloatingResizableWindow.window=window;

		// A square screen counts as portrait.
		isPortrait=(dm.widthPixels<=dm.heightPixels);


		SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		StandOutWindow.StandOutLayoutParams params;

		if(isPortrait)
		{
			// Defaults are 2.5 by 3.5 inches, e.g. 800x1120 px at 320 dpi. The fallback landscape
			// position centres the window using the screen sides swapped, as they will be after
			// rotation.
			width=settings.getInt("widthTablet",(int)(2.5 *density));
			height=settings.getInt("heightTablet", (int)(3.5 *density));

			xPosP= settings.getInt("xPosPTablet", (dm.widthPixels-width)/2);
			yPosP= settings.getInt("yPosPTablet", (dm.heightPixels-height)/2);

			xPosL= settings.getInt("xPosLTablet", (dm.heightPixels-height)/2);
			yPosL= settings.getInt("yPosLTablet", (dm.widthPixels-width)/2);


			// Clamped to the screen so a size saved on a larger display still fits.
			if(width >dm.widthPixels)
				width=dm.widthPixels;

			if(height >dm.heightPixels)
				height=dm.heightPixels;

			params= new StandOutWindow.StandOutLayoutParams(id, width,height, xPosP, yPosP);

			// At 320 dpi the minimum is 128 px wide and 320 px tall; landscape uses the reverse
			// and the receiver swaps them on rotation.
			params.minHeight=(int)(density * 1.0);
			params.minWidth=(int)(density * 0.4);

		}
		else
		{
			// Saved sizes are portrait-oriented, so the width key becomes the height here and the
			// height key the width.
			height=settings.getInt("widthTablet",(int)(2.5 *density));
			width=settings.getInt("heightTablet",(int)(3.5*density));

			xPosL= settings.getInt("xPosLTablet", (dm.widthPixels-width)/2);
			yPosL= settings.getInt("yPosLTablet", (dm.heightPixels-height)/2);

			xPosP= settings.getInt("xPosPTablet", (dm.heightPixels-height)/2);
			yPosP= settings.getInt("yPosPTablet", (dm.widthPixels-width)/2);

			if(width >dm.widthPixels)
				width=dm.widthPixels;

			if(height >dm.heightPixels)
				height=dm.heightPixels;

			params= new StandOutWindow.StandOutLayoutParams(id, width,height, xPosL, yPosL);

			params.minWidth=(int) (density * 1.0);
			params.minHeight=(int) (density * 0.4);

		}

		return params;

	}

	@Override
	public int getFlags(int id)
	{
		// Adds dragging by the window body, no input focus and edge limits to the base flags.
		return super.getFlags(id)
				| StandOutFlags.FLAG_BODY_MOVE_ENABLE
				| StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE
				| StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE;
	}

	@Override
	public boolean onTouchHandleMove(int id, Window window, View view,
			MotionEvent event)
	{
		// Returning false while a resize is under way keeps the handle from also moving the
		// window.
		if(resizeTouched)
		{
			return false;
		}

		if(event.getAction()==MotionEvent.ACTION_UP)
			return super.onTouchHandleMove(id, window, view, event);

		return super.onTouchHandleMove(id, window, view, event);
	}

	@Override
	public String getPersistentNotificationMessage(int id)
	{
		return "Click to close the Position and Size preference";
	}

	@Override
	public Intent getPersistentNotificationIntent(int id)
	{
		return StandOutWindow.getCloseIntent(this, FloatingResizableWindow.class, id);
	}

	@Override
	public void onResize(int id, Window window, View view, MotionEvent event)
	{
		// Instructions show only when both sides reach 1.5 density units, e.g. 480 px at 320 dpi,
		// and hide when either falls below that; the visibility checks avoid repeated
		// setVisibility calls.
		if(holder.instructions.getVisibility()==View.GONE && window.getWidth() >= density*1.5  && window.getHeight()>= density*1.5)
		{
			holder.instructions.setVisibility(View.VISIBLE);
		}
		else if(holder.instructions.getVisibility()==View.VISIBLE && (window.getWidth() < density*1.5 ||  window.getHeight() < density*1.5))
		{
			holder.instructions.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onTouchBody(int id, Window window, View view,
			MotionEvent event)
	{

		boolean handled = false;

		// Only a DOWN on the resize image starts a resize; a DOWN elsewhere leaves handled false
		// and resizeTouched unchanged.
		if(event.getAction()==MotionEvent.ACTION_DOWN)
		{
			if(isEventOnResize(event))
			{
				handled=onTouchHandleResize(id, window, view, event);
				resizeTouched=true;
			}
		}
		else if(event.getAction()==MotionEvent.ACTION_MOVE)
		{
			if(resizeTouched)
			{
				handled=onTouchHandleResize(id, window, view, event);
			}
		}
		else if(event.getAction()==MotionEvent.ACTION_UP)
		{
			// UP is not passed to the resize handler; it only ends resize mode.
			resizeTouched=false;
		}

		return handled;

	}


	/**
	 * Hides the buttons and shows progress while saving. In landscape the window's height and
	 * width go to the width and height keys, so stored sizes stay portrait-oriented. The position
	 * of the orientation not showing comes from the fields kept by getParams or the receiver.
	 */
	private void okClicked()
	{
		holder.progress.setVisibility(View.VISIBLE);
		holder.cancel.setVisibility(View.GONE);
		holder.instructions.setVisibility(View.GONE);
		holder.ok.setVisibility(View.GONE);

		SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();

		StandOutLayoutParams params = (StandOutLayoutParams) window.getLayoutParams();

		if(isPortrait)
		{
			editor.putInt("xPosPTablet", params.x);
			editor.putInt("yPosPTablet", params.y);
			editor.putInt("xPosLTablet", xPosL);
			editor.putInt("yPosLTablet", yPosL);
			editor.putInt("widthTablet", params.width);
			editor.putInt("heightTablet", params.height);
		}
		else
		{
			editor.putInt("xPosPTablet", xPosP);
			editor.putInt("yPosPTablet", yPosP);
			editor.putInt("xPosLTablet", params.x);
			editor.putInt("yPosLTablet", params.y);
			editor.putInt("widthTablet", params.height);
			editor.putInt("heightTablet", params.width);
		}

		editor.apply();

		// apply writes to disk asynchronously, so closing right away does not wait for the write.
		closeAll(mContext,FloatingResizableWindow.class);

	}


	private void cancelClicked()
	{
		closeAll(mContext,FloatingResizableWindow.class);
	}

	private boolean isEventOnResize(MotionEvent ev) {

		int xTouch = (int) ev.getRawX();
		int yTouch = (int) ev.getRawY();

		return inViewBounds(holder.resize, xTouch, yTouch);
	}

	private boolean isOk(MotionEvent ev) {

		int xTouch = (int) ev.getRawX();
		int yTouch = (int) ev.getRawY();

		return inViewBounds(holder.ok, xTouch, yTouch);
	}


	private boolean isCancel(MotionEvent ev) {

		int xTouch = (int) ev.getRawX();
		int yTouch = (int) ev.getRawY();

		return inViewBounds(holder.cancel, xTouch, yTouch);
	}

	/**
	 * Same screen-rectangle test as in the action bar; x and y must be raw screen coordinates.
	 */
	private boolean inViewBounds(View view, int x, int y)
	{
		Rect outRect = new Rect();
		int[] location = new int[2];

		view.getDrawingRect(outRect);
		view.getLocationOnScreen(location);
		outRect.offset(location[0], location[1]);
		return outRect.contains(x, y);
	}



}
