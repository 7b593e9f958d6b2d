/*
 * Shows a floating window of 5000 by 4500 pixels at the origin that never takes focus and has the
 * library's added window functions turned off. It is filled from an inflated layout. A touch
 * listener on one inner layout shows a toast on the first move of each gesture and resets when the
 * finger lifts; body touches report every event except a move as handled.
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

public class LaunchTable extends StandOutWindow
{
	View v;
	static Context mContext; 
	/**
	 * Static, so every instance shares it; set by the first MOVE of a gesture and cleared on UP,
	 * so the toast appears once per drag.
	 */
	static boolean move_detected = false;

	@Override
	public StandOutLayoutParams getParams(int id, Window window)
	{
		int width=5000,height=4500;

		return new StandOutLayoutParams(id,width , height , 0 ,0);
	}

	@Override
	public void createAndAttachView(int id, FrameLayout frame)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		v=inflater.inflate(R.layout.launch_table, frame, true);
		mContext=this;

		RelativeLayout layout= (RelativeLayout)v.findViewById(R.id.border_detector_v);

		layout.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent mv)
			{
               if(mv.getAction() == MotionEvent.ACTION_MOVE)
               {
            	   if(!move_detected)
            	   {
            		   move_detected =true;
            		   
            		   // Duration 1 is Toast.LENGTH_LONG.
            		   Toast.makeText(LaunchTable.this, "table moved", 1).show();
                	   
            	   }
            	   
               }
               
               else if(mv.getAction() == MotionEvent.ACTION_UP)
               {
            	   move_detected=false;
               }
               
               
				
				// Consumes every event, including DOWN, so the layout goes on receiving the MOVE
				// and UP events of the same gesture.
				return true;
			}
		});

	}

	@Override
	public int getAppIcon()
	{
		return R.drawable.ic_launcher;
	}

	@Override
	public String getAppName() {
		return "Fast Launcher";
	}

	@Override
	public int getFlags(int id)
	{
		return super.getFlags(id)
				| StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE
                | StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE
                | StandOutFlags.FLAG_ADD_FUNCTIONALITY_ALL_DISABLE;
	}

	@Override
	public String getPersistentNotificationMessage(int id)
	{
		return "Click to close the LaunchTable";
	}

	@Override
	public Intent getPersistentNotificationIntent(int id)
	{
		return StandOutWindow.getCloseIntent(this, LaunchTable.class, id);
	}
	
	@Override
	public boolean onTouchBody(int id, Window window, View view,
			MotionEvent event) 
	{
		return event.getAction() != MotionEvent.ACTION_MOVE;
	}
}
