/*
 * Turns broadcasts sent within the app into Android global actions such as back, recents, split
 * screen, power dialog and quick settings. When the system connects the service, it first starts
 * the floating launcher if it is not already running. It then registers a private receiver for the
 * "accessibility_intent_filter" action, and onDestroy unregisters it. onAccessibilityEvent does
 * nothing, so the service reacts only to those broadcasts.
 */
package apps.ipsofacto.swiftopen.Accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import wei.mark.standout.StandOutWindow;

public class MyAccessibilityService extends AccessibilityService
{

    MyCustomListener listener;
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event)
    {

    }

    @Override
    public void onInterrupt()
    {
        Log.d("accse","On interrupt");
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        Log.d("accse","On service connected");

        // The start request goes out on a new thread so that onServiceConnected returns without
        // waiting for sendData.
        if(!FloatingLauncherAndDetector.isRunning) {
            Runnable runnable=new Runnable() {
                @Override
                public void run() {
                    FloatingLauncherAndDetector.sendData(getApplicationContext(), FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID,
                            20, null, null, StandOutWindow.DISREGARD_ID);
                }
            };
            new Thread(runnable).start();
        }

        // On Android 13 and later the receiver is registered as not exported, so only this app's
        // broadcasts reach it; older versions take the two-argument overload.
        listener=new MyCustomListener();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver( listener, new IntentFilter("accessibility_intent_filter"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver( listener, new IntentFilter("accessibility_intent_filter"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(listener);
    }

    /**
     * Reads an int "action" extra and maps it to a global action: 40 is back, 41 recents, 42 split
     * screen, 45 power dialog and 46 quick settings.
     */
    private class MyCustomListener extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // A broadcast with no extras is ignored. When the "action" key is absent, getInt
            // returns 0, which falls to the default case and also does nothing.
            Bundle extras=intent.getExtras();
            if (extras!=null){
                int action=extras.getInt("action");
                switch (action){
                    case 40: {
                        performGlobalAction(GLOBAL_ACTION_BACK); break;
                    }
                    case 41: {
                        performGlobalAction(GLOBAL_ACTION_RECENTS); break;
                    }
                    case 42: {
                        // Each version check matches the API level that introduced that global
                        // action; on older devices the request is dropped silently.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN);
                        break;
                    }
                    case 45: {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
                        break;
                    }
                    case 46: {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                            performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
