/*
 * Runs a small, unfocusable floating window at the screen edge whose touch area, when dragged,
 * replaces any open LaunchTable window with a fresh one at the default id. The static
 * move_detected flag makes only the first ACTION_MOVE of a gesture do this, and ACTION_UP or
 * ACTION_CANCEL rearms it. The persistent notification closes this window when tapped.
 */
package apps.ipsofacto.swiftopen;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class BorderDetector extends StandOutWindow{
	View v;
	static Context mContext;
	/**
	 * Static, so every window of this service shares it; only ACTION_UP or ACTION_CANCEL clears it.
	 */
	static boolean move_detected=false;
	@Override
	public StandOutLayoutParams getParams(int id, Window window){
		int detector_width=200;
		int detector_height=450;
		
		// An x of Integer.MAX_VALUE, together with the edge-limits flag from getFlags, pushes the
		// window as far right as the screen allows.
		int surface_x=Integer.MAX_VALUE;
		int surface_y=550;
		return new StandOutLayoutParams(id,detector_width, detector_height,
				surface_x, surface_y);
	}
	
	@Override
	public void createAndAttachView(final int id, FrameLayout frame){
		
	    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.border1, frame, true);
		v=inflater.inflate(R.layout.border1, frame, true);
		
		// Kept in a static field so the touch listener can pass it to closeAll and show.
		mContext = this;
		
		RelativeLayout layout =(RelativeLayout) v.findViewById(R.id.border_detector_v);;
		
		layout.setOnTouchListener(new View.OnTouchListener(){
			@Override
            public boolean onTouch(View view, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_MOVE){
					// Open the launch table once per gesture
					if(!move_detected){
						move_detected=true;
						
						Toast.makeText(BorderDetector.this, "move", 1).show();
						// Closing every LaunchTable window first leaves only the one shown next.
						StandOutWindow.closeAll(mContext, LaunchTable.class);
						StandOutWindow.show(mContext, LaunchTable.class, StandOutWindow.DEFAULT_ID);
					}
				}
				else if(event.getAction()==MotionEvent.ACTION_UP
						|| event.getAction()==MotionEvent.ACTION_CANCEL){
					move_detected=false;
					
				}
				// Consuming every event, ACTION_DOWN included, keeps the later MOVE and UP events
				// of the gesture coming to this listener.
				return true;
            }
		});
	}
	@Override
	public int getAppIcon() {
		return R.drawable.ic_launcher;
	}
	@Override
	public String getAppName() {
		return "Fast Launcher";
	}
	@Override
	public int getFlags(int id) {
		// Keeps the base flags and adds no-focus, edge limits and no extra window functions.
		return super.getFlags(id)
				| StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE
				| StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE
				| StandOutFlags.FLAG_ADD_FUNCTIONALITY_ALL_DISABLE;
	}

	@Override
	public String getPersistentNotificationMessage(int id) {
		return "Click to close the BorderDetector";
	}
	@Override
	public Intent getPersistentNotificationIntent(int id) {
		return StandOutWindow.getCloseIntent(this, BorderDetector.class, id);
	}
	
}
