/*
 * Runs a floating-window service that shows one launcher grid window with id 0 and several thin
 * detector windows, whose ids are the keys of viewsManager.mDetectors: positive keys are shown in
 * portrait and negative keys in landscape. Requests arrive in onReceiveData as numeric request
 * codes. Codes 2, 3, 19 and 20 build everything through startFLAD, code 5 closes everything, and
 * every other code goes to LauncherViewsManager as a settings update. startFLAD must create the
 * LauncherViewsManager before any window is shown, because getParams and createAndAttachView read
 * it. A broadcast receiver handles configuration changes and screen off; once the service is gone,
 * it unregisters itself and, unless the user closed it, sends request 3 to start again.
 */
package apps.ipsofacto.swiftopen.Floating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.Toast;

import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.OtherUtils;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.atomic.AtomicBoolean;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.constants.StandOutFlags;
import wei.mark.standout.ui.Window;

public class FloatingLauncherAndDetector extends StandOutWindow {

    //stand out window id
    public final static int gridWindowID = 0;

    /**
     * Name of the performance trace that is started when a start request arrives and stopped in
     * createAndAttachView once the grid view is inflated.
     */
    static final String OPEN_TRACE = "open_trace";
    static final String SHOW_LAUNCHER_TRACE = "show_launcher_trace";

    //broadcast actions
    private static final String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";
    /**
     * Both actions are registered in startFLAD and handled by mBroadcastReceiver.
     */
    private static final String BCAST_SCREEN_OFF = "android.intent.action.SCREEN_OFF";

    //main context
    Context mContext;
    /**
     * Built in startFLAD; createAndAttachView inflates through it, so layouts resolve attributes
     * from the light or dark style chosen there.
     */
    ContextThemeWrapper theme;

    //handler on the main thread and performance traces
    Handler mHandler;
    /**
     * Measures the time from a start request until the grid window's view is attached, where it is
     * stopped.
     */
    Trace openTrace;
    Trace showLauncherTrace;
    /**
     * Used only to report elapsed milliseconds in the diagnostic text of the default request
     * branch.
     */
    long timeOpened;

    //contains things like touch listener, that can be paused etc
    LauncherViewsManager viewsManager;
    //broadcast sent to restart the launcher when it wasn't closed by the user
    Intent restartIntent;

    //bool that tells if the user has closed the service
    protected boolean closedByUser = false;
    //bool that tells if the closing process has started
    protected AtomicBoolean isClosing;

    //tells if the launcher service is running
    public static boolean isRunning = false;
    /**
     * finishedSetup is set at the end of startFLAD, finishedShow after the posted show calls run,
     * and notifyShowcase by request 19; all three appear only in the diagnostic text.
     */
    protected boolean finishedSetup = false;
    protected boolean finishedShow = false;
    protected boolean notifyShowcase = false;


    //tells if the dettectors have been paused
    protected boolean areDetectorsPaused = false;

    //handles rotation and screen off, or unregisters itself and asks for a restart when the launcher is no longer running
    public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent myIntent) {
            // Acts only while running and while both the portrait and landscape root layouts
            // exist; any other state is treated as the service being gone.
            if (isRunning && viewsManager != null && viewsManager.mainRL != null && viewsManager.mainRLlands != null) {
                if (myIntent.getAction().equals(BCAST_CONFIGCHANGED)) {
                    // Read from the configuration: the broadcast comes for any configuration
                    // change (night mode, locale, font size), not only rotation.
                    viewsManager.isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

                    //show the detectors of the new orientation and hide the others
                    for (int i = 0; i < viewsManager.mDetectors.size(); i++) {
                        // The sign of a key tells the orientation of the detector. For example,
                        // after rotating to landscape, detector 2 is hidden and detector -2 is
                        // shown.
                        int key = viewsManager.mDetectors.keyAt(i);
                        if (viewsManager.isPortrait) {
                            if (key > 0) {
                                show(key);
                            } else if (getWindow(key) != null) {
                                // Hides only windows that already exist, since a detector of the
                                // other orientation may never have been shown.
                                hide(key);
                            }
                        } else if (key < 0) {
                            show(key);
                        } else if (getWindow(key) != null) {
                            hide(key);
                        }
                    }

                    // The grid recomputes its size for the new screen dimensions; the null check
                    // skips this before the grid has been shown.
                    if (getWindow(gridWindowID) != null) {
                        getWindow(gridWindowID).updateScreenSize(true);
                    }

                    viewsManager.onOrientationChange(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
                    FirebaseAnalytics.getInstance(mContext.getApplicationContext()).logEvent(mContext.getApplicationContext().getResources().getString(R.string.event_floating_rotate), null);
                    if (viewsManager.isDetector) {
                    }
                } else if (myIntent.getAction().equals(BCAST_SCREEN_OFF) && viewsManager != null && !viewsManager.isDetector) {
                    //when the screen turns off force the detection state
                    viewsManager.forceBecomeDetector();
                }
            } else {
                // The service stopped or its views are gone, so the receiver removes itself. If
                // the user did not close the service, request 3 reaches onReceiveData, which runs
                // startFLAD again.
                mContext.unregisterReceiver(mBroadcastReceiver);
                if (!closedByUser) {
                    StandOutWindow.sendData(context, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 3, null, null, StandOutWindow.DISREGARD_ID);
                }
            }
        }
    };

    /**
     * The grid is placed at 0,0 with the width and height from data[2] and data[3], as a system
     * overlay. Detectors use data[0..3] as x, y, width and height, as a phone-type window.
     */
    @Override
    public StandOutLayoutParams getParams(int id, Window window) {
        StandOutLayoutParams params;
        //launcher grid params
        if (id == 0){
            int[] data = viewsManager.getLauncherLayoutParams();
            params = new StandOutLayoutParams(id, 0, 0,
                    data[2], data[3], WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
        }
        else{

            //detector params
            int[] data = viewsManager.getDetectorLayoutParams(id);
            params = new StandOutLayoutParams(id, data[0], data[1], data[2], data[3],
                    WindowManager.LayoutParams.TYPE_PHONE);
        }

        return params;

    }

    /**
     * Called for the grid and for each detector, so isClosing is reset to false on every new view;
     * after a reopen, onFocusChange returns false again.
     */
    @Override
    public void createAndAttachView(int id, FrameLayout frame) {
        isClosing = new AtomicBoolean(false);
        LayoutInflater inflater = (LayoutInflater) theme.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (id == 0) {
            //////////////////////////////////////
            // The launcher is the big grid
            FrameLayout floatingLauncher = (FrameLayout) inflater.inflate(R.layout.floating_launcher_p, frame, true);
            viewsManager.createAndAttachGrid(floatingLauncher);
            // Assumes openTrace was started by a start request; it is stopped only once the grid
            // exists.
            openTrace.stop();

        } else {
            //////////////////////////////////////
            // The detector is the thin layout used to detect a touch event
            FrameLayout detector = (FrameLayout) inflater.inflate(R.layout.floating_detector, frame, true);
            // The window id is the detector's key in mDetectors, so the manager can find its
            // settings.
            viewsManager.createAndAttachBD(detector, id);
        }
    }

    /**
     * Hidden detectors have their view detached; the grid keeps its view. Returning false lets the
     * hide go ahead.
     */
    @Override
    public boolean onHide(int id, Window window) {
        //detach the view of a hidden detector
        if (id != 0) {
            viewsManager.mDetectors.get(id).dettachView();
        }

        return false;
    }

    @Override
    public void onReceiveData(int id, int requestCode, final Bundle data, Class<? extends StandOutWindow> fromCls, int fromId) {
        // Created lazily because request 5 posts to the handler and may arrive before startFLAD
        // has created one.
        if (mHandler == null)
            mHandler = new Handler(Looper.getMainLooper());

        // Cases fall through on purpose. Code 19 sets notifyShowcase and continues into 20. Code
        // 20 stops early only when setup is complete, with a grid manager and at least one
        // detector; otherwise it continues into 2/3 and starts the launcher. For example, code 20
        // with isRunning true but zero detectors still starts the launcher again.
        switch (requestCode){
            case (19):
                notifyShowcase = true;
            case (20):
                //If already running with the grid and detectors in place then do nothing
                if (requestCode == 20 && (isRunning || !Prefs.shouldBeOn(getApplicationContext()))
                        && viewsManager != null && viewsManager.mGridManager != null && viewsManager.mDetectors.size() > 0)
                    break;
            case (2):
            case (3): {
                openTrace = FirebasePerformance.getInstance().newTrace(OPEN_TRACE);
                openTrace.start();
                timeOpened = System.currentTimeMillis();

                // startFLAD uses mContext for the theme and for registering the receiver, so it
                // must be set first.
                mContext = this;

                //start the whole floating launcher
                startFLAD();
                break;
            }
            // User close. isClosing is set first so that focus changes during teardown return
            // true. closedByUser makes onCloseAll unregister the receiver and makes onDestroy skip
            // the restart broadcast.
            case (5): {
                //update isClosing boolean that can be accessed by the onFocusChange method
                if (isClosing != null) isClosing.set(true);

                closedByUser = true;

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        closeAll(mContext, FloatingLauncherAndDetector.class);
                        // Cleared only after closeAll has run on the main thread.
                        isRunning = false;
                    }
                });
            }
            break;
        // Every other code is a settings update. If it throws NullPointerException, for example
        // because viewsManager is still null, the launcher is started here and diagnostics are
        // logged.
        default: {
            try {
                viewsManager.onSettingsUpdate(requestCode, data);
            }catch(NullPointerException npe) {
                //try to start the launcher here
                boolean startFLADWorks = false;
                // Exceptions from this start attempt are swallowed; startFLADWorks records whether
                // it completed.
                try {
                    mContext = this;
                    openTrace = FirebasePerformance.getInstance().newTrace(OPEN_TRACE);
                    openTrace.start();
                    startFLAD();
                    startFLADWorks = true;
                }catch(Exception e){

                }

                // The diagnostics and the error toast are produced only when Fabric is
                // initialized.
                if (Fabric.isInitialized()) {
                    String requestText = ", {Not update settings, req code:"+requestCode+"}";
                    // Only request 1 carries a "key" string, naming the preference being updated.
                    if (requestCode == 1) {
                        String key = data.getString("key");
                        if (key != null) {
                            requestText = ", {update settings, key to update: "+key+"}";
                        }
                    }
                    Crashlytics.log("onReceiveData, null pointer with reqCode:" + requestCode);

                    String gridText;
                    String extraInfoDebugging = " Is running: " + isRunning + ", is closing: " +
                            isClosing + ", time millis since opened:" + (System.currentTimeMillis() - timeOpened)
                            + ", finishedSetup:" + finishedSetup + ", finishedShow:" + finishedShow + ", notifyShowcase: " + notifyShowcase + requestText + ", startFLADWorks:" + startFLADWorks;

                    String textBefore;


                    // textBefore describes the views manager and gridText describes its grid
                    // manager; both are appended to the same diagnostic message.
                    if (viewsManager == null) {
                        textBefore = ", ViewsManager is NULL! ";
                    } else
                        textBefore = ", GridManager not null! " + " isPortrait: " + viewsManager.isPortrait + ", gestureCancelled: " +
                                viewsManager.isGestureCancelled + ", mainRL null:" + (viewsManager.mainRL==null) + ", floatSettings null:" + (viewsManager.mSettings==null);

                        if (viewsManager == null || viewsManager.mGridManager == null) {
                            gridText = ", Can't access grid manager, views or grid manager is NULL! ";
                        } else {
                            gridText = ", GridManager not null! " +
                            ", isPortraitMeasured: " + viewsManager.mGridManager.isPortraitMeasured() + ", isLandscapeMeasured: " + viewsManager.mGridManager.isLandscapeMeasured() +
                            ", currentGrid: " + viewsManager.mGridManager.getCurrentGrid() + ", cells size: " + viewsManager.mGridManager.cells.size();
                        }

                    Log.d("strange_null_pointer","Text:\n" + extraInfoDebugging + textBefore + gridText);

                    // The diagnostic text is attached to the exception's stack trace before the
                    // exception is reported.
                    OtherUtils.addTextToStacktrace(npe, extraInfoDebugging + textBefore + gridText);
                    Crashlytics.logException(npe);
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.internal_error),Toast.LENGTH_SHORT).show();
                }
            }
        }
        }
    }

    /**
     * Sets up the whole launcher, in order: theme, restart intent, flags, handler, views manager,
     * the posted window shows, then the receiver. The views manager must exist before any show
     * call, because show ends up calling getParams and createAndAttachView.
     */
    private void startFLAD() {
        if (!ThemeUtils.isInitialized()) {
            ThemeUtils.initTheme(mContext);
        }
        // A ThemeUtils theme of 0 selects the light style; any other value selects the dark style.
        theme = new ContextThemeWrapper(mContext, ThemeUtils.getTheme() == 0 ?
                R.style.SettingsThemeLight : R.style.SettingsThemeDark);
                // Broadcast from onDestroy when the service ends without the user closing it.
                restartIntent = new Intent();
                restartIntent.setAction("RestartLauncher");

                // Reset so that a restarted launcher is again eligible for automatic restart.
                closedByUser = false;


                //Set running to be true
                isRunning = true;

                // The handler posts on the main thread
                mHandler = new Handler(Looper.getMainLooper());

                if (!ThemeUtils.isInitialized()) {
                    ThemeUtils.initTheme(getApplicationContext());
                }

                //create the manager
                viewsManager = new LauncherViewsManager(FloatingLauncherAndDetector.this);
                // The orientation comes from pixel sizes: 1080x1920 gives portrait, while
                // 1920x1080 or a square screen gives landscape.
                DisplayMetrics dm = getResources().getDisplayMetrics();
                //set the flag that indicates the current orientaion of the device
                viewsManager.isPortrait = dm.widthPixels < dm.heightPixels;

                // The posted runnable below reads mDetectors after this call, so the detectors
                // shown are whatever the manager holds at that point.
                viewsManager.initBeforeAttach(mHandler);

                // The show calls are posted to the main looper rather than run inline: detectors
                // of the current orientation first, then the grid.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //show the detectors of the current orientation
                        for (int i = 0; i < viewsManager.mDetectors.size(); i++) {
                            int key = viewsManager.mDetectors.keyAt(i);
                            if ((viewsManager.isPortrait && key > 0) || (!viewsManager.isPortrait && key < 0))
                                show(key);
                        }

                        show(gridWindowID);

                        //after showing all the windows set the flag to true which tells the service that the setup has finished
                        finishedShow = true;
                    }
                });

                //create and register broadcast receiver
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(BCAST_CONFIGCHANGED);
                intentFilter.addAction(BCAST_SCREEN_OFF);
                // Unregistered either by the receiver itself or by onCloseAll after a user close.
                mContext.registerReceiver(mBroadcastReceiver, intentFilter);

                finishedSetup = true;

    }


    @Override
    public int getAppIcon() {
        return R.drawable.ic_stat_gray;
    }

    @Override
    public String getAppName() {
        return getResources().getString(R.string.app_name);
    }

    /**
     * Windows cannot take focus, are kept inside the screen edges, and have the library's extra
     * window features disabled.
     */
    @Override
    public int getFlags(int id) {
        //FLAG_ADD_FUNCTIONALITY_ALL_DISABLE is set because the windows can't be hid by swiping, etc
        return super.getFlags(id) | StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE |
                StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE | StandOutFlags.FLAG_ADD_FUNCTIONALITY_ALL_DISABLE;
    }

    /**
     * The text switches to the resume message while the detectors are paused.
     */
    @Override
    public String getPersistentNotificationMessage(int id) {
            return areDetectorsPaused ? getString(R.string.notification_message_resume) : getString(R.string.notification_message);
    }

    @Override
    public String getPersistentNotificationTitle(int id) {
        return areDetectorsPaused ? getString(R.string.notification_title_paused) :
                getString(R.string.notification_title);
    }

    /**
     * Reads "hide_notification_icon", which defaults to true; it uses mContext, which startFLAD
     * sets.
     */
    @Override
    public boolean getSetPriorityMin(int id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getBoolean("hide_notification_icon", true);
    }

    @Override
    protected int getNotificationColor(int id) {
        return getResources().getColor(R.color.primary_color);
    }

    /**
     * Tapping the notification sends request 23 while paused and request 4 otherwise. Both reach
     * the default branch and go to onSettingsUpdate.
     */
    @Override
    public Intent getPersistentNotificationIntent(int id) {
        return areDetectorsPaused ?
                StandOutWindow.getSendDataIntent(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 23, null, null, StandOutWindow.DISREGARD_ID) :
                StandOutWindow.getSendDataIntent(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 4, null, null, StandOutWindow.DISREGARD_ID);

    }

    //return a null animation
    @Override
    public Animation getShowAnimation(int i) {
        return null;
    }

    @Override
    public Animation getCloseAnimation(int i) {
        return null;
    }

    /**
     * Acts only once a view has been created, since that is when isClosing is set. Returning false
     * lets the close proceed.
     */
    @Override
    public boolean onCloseAll() {
        //this should signify that the window is closing, which should guarantee that the onFocuschange won't be called mistakenly
        if (isClosing != null) {
            isClosing.set(true);

            isRunning = false;

            // Only a user close unregisters the receiver here and turns off the preference;
            // otherwise the receiver unregisters itself on its next broadcast.
            if (closedByUser) {
                //unregister service broadcast receiver
                unregisterReceiver(mBroadcastReceiver);

                isNotRunning();

                //pass the number of action ups that have been executed
                int actionsExec = viewsManager.mTouchListener.actionUpCounter;
                Bundle params = new Bundle();
                params.putInt(mContext.getApplicationContext().getResources().getString(R.string.event_extra_num_action_up), actionsExec);
                FirebaseAnalytics.getInstance(mContext.getApplicationContext()).logEvent(mContext.getApplicationContext().getResources().getString(R.string.event_floating_close), params);
            }
        }

        return false;
    }

    /**
     * Returns the closing flag, so focus changes are reported as handled only once closing has
     * begun.
     */
    @Override
    public boolean onFocusChange(int id, Window window, boolean hasFocus) {
        return isClosing.get();
    }

    /**
     * Without a user close, the restart broadcast is sent and the running state is cleared. In
     * both cases the action-up count is logged and the views manager is destroyed before the
     * service itself.
     */
    @Override
    public void onDestroy() {
        if (!closedByUser) {
            sendBroadcast(restartIntent);

            isNotRunning();
        }

        //pass the number of action ups that have been executed
        int actionsExec = viewsManager.mTouchListener.actionUpCounter;
        viewsManager.onDestroy();
        Bundle params = new Bundle();
        params.putInt(mContext.getApplicationContext().getResources().getString(R.string.event_extra_num_action_up), actionsExec);
        FirebaseAnalytics.getInstance(mContext.getApplicationContext()).logEvent(mContext.getApplicationContext().getResources().getString(R.string.event_floating_destroy), params);



        super.onDestroy();
    }

    /**
     * Clears the static flag at once, while the "ActivateLauncher" preference is written false on
     * a separate thread using apply.
     */
    private void isNotRunning() {
        isRunning = false;

        //after closing start a thread to turn off the preference
        new Thread(){
            @Override
            public void run(){
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("ActivateLauncher", false);
                editor.apply();
            }
        }.start();
    }

}
