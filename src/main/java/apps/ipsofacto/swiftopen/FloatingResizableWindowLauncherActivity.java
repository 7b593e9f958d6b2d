/*
 * A launcher activity with no screen of its own: it closes any open resizable window, opens a new
 * one with the default id and finishes at once. Each lifecycle step is timed for Firebase
 * Performance app-start tracing.
 */
package apps.ipsofacto.swiftopen;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;

import wei.mark.standout.StandOutWindow;

public class FloatingResizableWindowLauncherActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		AppStartTrace.setLauncherActivityOnCreateTime("apps.ipsofacto.swiftopen.FloatingResizableWindowLauncherActivity");
		super.onCreate(savedInstanceState);

	    // Closing first means show opens a new window, and getParams reads the saved settings
	    // again.
	    StandOutWindow.closeAll(this,FloatingResizableWindow.class);

		StandOutWindow.show(this, FloatingResizableWindow.class, StandOutWindow.DEFAULT_ID);


		finish();

	}
	   
    @Override
  	protected void onResume()
  	{
		  AppStartTrace.setLauncherActivityOnResumeTime("apps.ipsofacto.swiftopen.FloatingResizableWindowLauncherActivity");
		  super.onResume();
  	}

    @Override
  	protected void onStart()
  	{
		  AppStartTrace.setLauncherActivityOnStartTime("apps.ipsofacto.swiftopen.FloatingResizableWindowLauncherActivity");
		  super.onStart();
  	}
	
}
