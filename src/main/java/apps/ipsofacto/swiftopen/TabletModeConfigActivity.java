/*
 * Lets the user turn tablet mode on or off and, in an edit mode, drag and resize a preview window
 * whose position and size are kept separately for portrait and landscape. Most state comes in P
 * and L pairs, and the small getters near the end pick the pair for the current isPortrait value,
 * so every drag, clamp and overlap check works on the current orientation only. Each drag on the
 * window or its resize handle updates the current pair and derives the other pair by scaling with
 * the stored screen sizes. The edit fab toggles edit mode: leaving it saves the values to shared
 * preferences and forwards them to FloatingLauncherAndDetector when that is running, while the
 * cancel fab restores the snapshot from the last save. While editing, handleOverlap moves both
 * fabs left whenever the resize handle covers their usual spot.
 */
package apps.ipsofacto.swiftopen;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import com.transitionseverywhere.ChangeBounds;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.Transitions.ResizeWindowTransition;
import apps.ipsofacto.swiftopen.Transitions.ScaleTransition;
import apps.ipsofacto.swiftopen.UserData.UserDataUtils;
import apps.ipsofacto.swiftopen.utils.CustomPreferenceFragment;
import apps.ipsofacto.swiftopen.utils.HelpDialog;
import apps.ipsofacto.swiftopen.utils.MyAnimationUtils;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.ResizeManager;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.melnykov.fab.FloatingActionButton;
import wei.mark.standout.StandOutWindow;

/**
 * Serves as its own touch listener for the background, the window and the resize handle, and as
 * click listener for both fabs and the switch row.
 */
public class TabletModeConfigActivity extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener {
    /**
     * Preference fragment placed in tablet_mode_frame; its preference screen is enabled and
     * disabled together with the master switch.
     */
    TabletModeSettings settingsFragment;

    ViewHolder holder;
    SharedPreferences settings;
    Context mContext;
    DisplayMetrics dm;
    /**
     * Fetched once in onCreate and then changed in place; each change only takes effect when
     * pushed back with setLayoutParams.
     */
    RelativeLayout.LayoutParams cancelParams, editParams, resizableWindowParams;
    /**
     * Last raw touch position during a resize-handle drag; each ACTION_MOVE adds only the
     * difference since the previous event.
     */
    int prevX;
    int prevY;
    int xDistInSelector, yDistInSelector;
    /**
     * Window size in pixels for portrait (P) and landscape (L); windowHL starts at -1, meaning the
     * landscape pair has not yet been derived by initMissingDimens.
     */
    int windowWP, windowHP;
    int windowHL = -1;
    int windowWL;
    /**
     * Window left and top margins per orientation; initDimens overwrites them from preferences
     * before any use.
     */
    int xPosP = -1;
    int xPosL;
    int yPosP;
    int yPosL;
    Handler handler;
    /**
     * Mirror of the tablet_mode preference; the switch listener toggles it, so it must match the
     * switch state before each change.
     */
    Boolean enabled;
    /**
     * editing is true while edit mode shows the window; editShown limits the edit fab's grow-in
     * animation to one run per activity instance.
     */
    Boolean moving = false, editing = false, editShown = false;

    /**
     * Usable screen size per orientation in pixels, loaded from Prefs; initScreenDimens treats a
     * height of -1 as not yet known.
     */
    int screenWidthP, screenHeightP;
    int screenWidthL, screenHeightL;
    /**
     * Set once this activity has measured or accepted each orientation's screen size; only when
     * both are true do conversions scale by screen ratio instead of swapping width and height.
     */
    Boolean screenDimensPChecked = false;
    Boolean screenDimensLChecked = false;
    /**
     * Snapshot of the last saved position and size; the cancel fab restores these.
     */
    int xPosLOld, xPosPOld, yPosLOld, yPosPOld;
    int windowHLOld, windowHPOld;
    int windowWLOld, windowWPOld;
    /**
     * minHeightL stays -1 until initMissingDimens derives the landscape minimums from the portrait
     * ones.
     */
    int minHeightL = -1;
    int minHeightP, minWidthP;
    int minWidthL;
    /**
     * Counts fab repositionings made by handleOverlap in one edit session; reaching exactly 5
     * changes the cancel fab's icon.
     */
    int dizzyCounter = 0;
    /**
     * Whether the fabs currently sit left of the resize handle instead of at their usual spot, per
     * orientation.
     */
    Boolean fabsMovedP = false, fabsMovedL = false;
    /**
     * fabsSpotRect is the usual area of both fabs, from the cancel fab's top to the edit fab's
     * bottom; fabsRect is their area after being moved. Both exist per orientation.
     */
    Rect fabsSpotRectP, fabsRectP, fabsSpotRectL, fabsRectL;

    /**
     * Set once the spot rectangle for that orientation has been captured; handleOverlap does
     * nothing before then.
     */
    Boolean rectsInitializedP = false, rectsInitializedL = false;
    /**
     * Created on each ACTION_DOWN on the window and fed every later event of that gesture.
     */
    ResizeManager resizeManager;
    /**
     * isPortrait is decided from display metrics in onCreate and toggled on every configuration
     * change; needHelperRect tells the next edit-mode entry to use specificHelperRect.
     */
    Boolean isPortrait, needHelperRect = false;
    /**
     * Bounds of the resize handle in the same coordinates as the fab rectangles;
     * specificHelperRect is where cancel predicts the handle will be after reverting.
     */
    Rect resizeRectP, resizeRectL, specificHelperRect;

    /**
     * Runs in this order: theme, stored dimensions, view lookups, settings fragment, enabled or
     * disabled layout, listeners, and finally a one-shot layout listener that captures the fab
     * spot once the cancel fab first shows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("apps.ipsofacto.swiftopen.TabletModeConfigActivity");
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // use it.
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tablet_mode_config_layout);
        dm = getResources().getDisplayMetrics();
        mContext = this;
        holder = new ViewHolder();

        settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        handler = new Handler();
        // A square display counts as portrait; e.g. 1080x1920 gives true and 1920x1080 gives
        // false.
        isPortrait = dm.widthPixels <= dm.heightPixels;
        // Needs settings and dm from above, and sets enabled, which the switch setup below reads.
        initDimens();

        holder.toolbar = (Toolbar) findViewById(R.id.toolbar_tablet_mode);
        setSupportActionBar(holder.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ThemeUtils.updateActivityTitleForLocale(this);
        holder.root = findViewById(R.id.root_tablet_mode);
        holder.edit = (FloatingActionButton) findViewById(R.id.fab_edit);
        holder.cancel = (FloatingActionButton) findViewById(R.id.fab_cancel);
        holder.resizableWindow = findViewById(R.id.resizable_window);
        holder.resize = findViewById(R.id.resize);
        holder.background = findViewById(R.id.dark_background);
        holder.progress = (ProgressBar) findViewById(R.id.progressBarResWin);
        holder.switchEnabled = (SwitchCompat) findViewById(R.id.master_switch);
        holder.textEnabled = (TextView) findViewById(R.id.master_switch_tv);
        holder.masterOnOff = findViewById(R.id.master_switch_rl);

        // These params objects are kept and edited in place by the drag, overlap and rotation
        // code.
        resizableWindowParams = (RelativeLayout.LayoutParams) holder.resizableWindow.getLayoutParams();
        editParams = (RelativeLayout.LayoutParams) holder.edit.getLayoutParams();
        cancelParams = (RelativeLayout.LayoutParams) holder.cancel.getLayoutParams();

        settingsFragment = new TabletModeSettings();
        getFragmentManager().beginTransaction().replace(R.id.tablet_mode_frame, settingsFragment).commit();

        if (ThemeUtils.getTheme() == 0) {
            holder.resizableWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.floating_rounded_background_light));
        } else {
            holder.resizableWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.floating_rounded_background_dark));
        }
        // setChecked runs before the listener is attached below, so it neither toggles enabled nor
        // writes preferences.
        holder.switchEnabled.setChecked(enabled);
        if(!enabled) {
            holder.textEnabled.setText(getString(R.string.tablet_mode_disabled));
            holder.root.findViewById(R.id.tablet_mode_frame).setVisibility(View.GONE);
            holder.root.findViewById(R.id.tablet_mode_help_tv).setVisibility(View.VISIBLE);

        }else{
            holder.root.findViewById(R.id.tablet_mode_frame).setVisibility(View.VISIBLE);
            holder.root.findViewById(R.id.tablet_mode_help_tv).setVisibility(View.GONE);
            holder.edit.setVisibility(View.VISIBLE);
            // When tablet mode is enabled, the edit fab starts at scale zero and
            // onWindowFocusChanged grows it in.
            holder.edit.setScaleX(0);
            holder.edit.setScaleY(0);
        }

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            // Converts 16 dp to pixels; e.g. density 3 gives a 48 px top margin.
            editParams.topMargin = Math.round(16 * dm.density);
            holder.edit.setLayoutParams(editParams);
        }
        if (ThemeUtils.getTheme() == 1) {
            // For theme 1, this replaces the dark rounded drawable set above with a flat colour.
            holder.resizableWindow.setBackgroundColor(getResources().getColor(R.color.dark_gray_background));
            ((TextView) holder.root.findViewById(R.id.tablet_mode_help_tv)).setTextColor(getResources().getColor(R.color.white54));
        }

        // All three touch targets go to onTouch below, which branches on the view id.
        holder.resize.setOnTouchListener(this);
        holder.resizableWindow.setOnTouchListener(this);
        holder.background.setOnTouchListener(this);
        holder.edit.setOnClickListener(this);
        holder.cancel.setOnClickListener(this);
        holder.masterOnOff.setOnClickListener(this);

        // A long press on the switch row shows help instead of toggling the switch.
        holder.masterOnOff.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                new HelpDialog(mContext, R.string.help_resize_window_enable);
                return true;
            }
        });

        holder.switchEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // The transition begins before the visibility changes so that TransitionManager
                // animates them.
                if(isChecked){
                    TransitionManager.beginDelayedTransition((ViewGroup) holder.root, getEnabledTransition(true));
                    holder.textEnabled.setText(getString(R.string.tablet_mode_enabled));
                    holder.edit.setVisibility(View.VISIBLE);
                    holder.root.findViewById(R.id.tablet_mode_frame).setVisibility(View.VISIBLE);
                    holder.root.findViewById(R.id.tablet_mode_help_tv).setVisibility(View.GONE);
                }else{
                    TransitionManager.beginDelayedTransition((ViewGroup) holder.root, getEnabledTransition(false));
                    holder.textEnabled.setText(getString(R.string.tablet_mode_disabled));
                    holder.edit.setVisibility(View.GONE);
                    holder.cancel.setVisibility(View.GONE);
                    holder.root.findViewById(R.id.tablet_mode_frame).setVisibility(View.GONE);
                    holder.root.findViewById(R.id.tablet_mode_help_tv).setVisibility(View.VISIBLE);
                }

                // Flipped rather than assigned from isChecked, so enabled stays equal to the
                // switch only if the two were equal before.
                enabled = !enabled;
                // Looks up the preference screen by the key tabletModePrefScreen in the settings
                // fragment and greys it out while tablet mode is off.
                settingsFragment.findPreference("tabletModePrefScreen").setEnabled(isChecked);

                // The preference write and the service notification wait for the switch animation
                // duration, read from resources.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        settings.edit().putBoolean("tablet_mode", isChecked).apply();
                        // Only a running floating service is told; the bundle carries the key and
                        // the new value, and user data is refreshed on a separate thread.
                        if (FloatingLauncherAndDetector.isRunning) {
                            Bundle bundle = new Bundle();
                            bundle.putString("key", "tablet_mode");
                            bundle.putBoolean("boolVal", enabled);
                            FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 1, bundle, null, StandOutWindow.DISREGARD_ID);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    UserDataUtils.updateResizeWindow(mContext);
                                }
                            }).start();
                        }
                    }
                }, getResources().getInteger(R.integer.resize_switch_animation_duration));
            }
        });

        // Waits for a layout pass in which the cancel fab is visible, which first happens after
        // edit mode is entered, and then captures geometry that needs laid-out views.
        ViewTreeObserver vto = holder.cancel.getViewTreeObserver();
        if(vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.d("dzzy", "onGlobalLayout");
                    if (holder.cancel.getVisibility() == View.VISIBLE) {
                        // Both orientation rectangles are allocated here and obtainResizeRect
                        // fills only the current one; later calls update these same objects in
                        // place.
                        resizeRectP = new Rect();
                        resizeRectL = new Rect();
                        obtainResizeRect();
                        fabsRectP = new Rect();
                        fabsRectL = new Rect();

                        if (isPortrait) {
                            // The spot spans the edit fab horizontally and runs from the cancel
                            // fab's top down to the edit fab's bottom.
                            fabsSpotRectP = new Rect(holder.edit.getLeft(), holder.cancel.getTop(), holder.edit.getRight(), holder.edit.getBottom());
                            rectsInitializedP = true;
                        } else {
                            fabsSpotRectL = new Rect(holder.edit.getLeft(), holder.cancel.getTop(), holder.edit.getRight(), holder.edit.getBottom());
                            rectsInitializedL = true;
                        }
                        handleOverlap();
                        // The listener removes itself after the first visible layout, so the spot
                        // is captured only once here.
                        holder.cancel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * On the first focus gain while tablet mode is enabled, waits 200 ms and animates the edit
     * fab's scale from 0 to 1; editShown keeps this to once per activity instance.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus && !editShown && enabled) {
            editShown = true;
            handler.postDelayed(new Runnable() {
                public void run() {
                    ValueAnimator editAnim = ValueAnimator.ofFloat(0.0f, 1.0f);
                    editAnim.setDuration(MyAnimationUtils.getEnterDuration(mContext));
                    // The fast_out_slow_in system interpolator is used only on API 21 and above.
                    if (android.os.Build.VERSION.SDK_INT >= 21)
                        editAnim.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.interpolator.fast_out_slow_in));
                    editAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float animProgress = (Float) animation.getAnimatedValue();
                            holder.edit.setScaleX(animProgress);
                            holder.edit.setScaleY(animProgress);
                        }
                    });
                    editAnim.start();
                }
            }, 200);
        }
    }

    /**
     * durationIn is the enter duration when enabling and the exit duration when disabling, and
     * durationOut is the reverse, so the settings frame and the help text swap speeds depending on
     * direction.
     */
    private Transition getEnabledTransition(boolean enabled) {
        int durationIn = enabled? MyAnimationUtils.getEnterDuration(mContext) : MyAnimationUtils.getExitDuration(mContext);
        int durationOut = !enabled ? MyAnimationUtils.getEnterDuration(mContext) : MyAnimationUtils.getExitDuration(mContext);
        ScaleTransition editTransition = new ScaleTransition(mContext);
        editTransition.addTarget(R.id.fab_edit);
        editTransition.setDuration(durationIn);

        Fade fadeIn = new Fade();
        Fade fadeOut = new Fade();
        fadeIn.addTarget(R.id.tablet_mode_frame);
        fadeOut.addTarget(R.id.tablet_mode_help_tv);
        fadeIn.setDuration(durationIn);
        fadeOut.setDuration(durationOut);

        // Enabling delays the edit fab's scale by 80 ms; disabling instead delays the settings
        // frame's fade by 70 ms.
        if (enabled) {
            editTransition.setStartDelay(80);
        }
        else {
            fadeIn.setStartDelay(70);
        }
        return MyAnimationUtils.ParallelTransitions(fadeIn, fadeOut, editTransition);
    }

    /**
     * Runs only when the activity handles a configuration change itself, so every field survives
     * it. Each call toggles isPortrait and so treats the change as a rotation: both orientations'
     * screen sizes are recorded, the window is laid out from the new orientation's values, and in
     * edit mode the fabs are reset and overlap is checked again after the next layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("setfa","Principi editLeft:"+holder.edit.getLeft());
        // This still runs under the old orientation, so the root's current size is recorded for it
        // before isPortrait flips.
        initScreenDimens(holder.root.getHeight(), holder.root.getWidth());
        isPortrait = !isPortrait;
        // The new orientation's size is converted from dp, e.g. 640 dp at density 3 becomes 1920
        // px; height comes first, matching initScreenDimens.
        initScreenDimens(Math.round(newConfig.screenHeightDp*dm.density), Math.round(newConfig.screenWidthDp*dm.density));
        // Must follow both initScreenDimens calls so that landscape values can be scaled by screen
        // ratio.
        initMissingDimens();
        setWindowParams();

        // Pushes the window back inside the new screen; e.g. width 700 with leftMargin 500 on a
        // 1080 px wide screen moves the margin to 380.
        if (resizableWindowParams.width+resizableWindowParams.leftMargin > getCurrentScreenWidth()){
            resizableWindowParams.leftMargin = getCurrentScreenWidth() - resizableWindowParams.width;
        }
        if (resizableWindowParams.height+resizableWindowParams.topMargin > getCurrentScreenHeight()){
            resizableWindowParams.topMargin = getCurrentScreenHeight() - resizableWindowParams.height;
        }
        // In edit mode the fabs are placed using the other orientation's spot, keeping its
        // distance from the right edge, and both moved flags are cleared so handleOverlap starts
        // fresh.
        if(editing){
            if(!isPortrait){
                editParams.rightMargin = screenWidthP - fabsSpotRectP.right;
                cancelParams.rightMargin = screenWidthP - fabsSpotRectP.right;
            }else if (fabsSpotRectL != null){
                editParams.rightMargin = screenWidthL - fabsSpotRectL.right;
                cancelParams.rightMargin = screenWidthL - fabsSpotRectL.right;
            }
            holder.edit.setLayoutParams(editParams);
            holder.cancel.setLayoutParams(cancelParams);
            fabsMovedP = fabsMovedL = false;
            // Takes back two counts, but only when at least two are there, so this step never
            // makes the counter negative.
            if(dizzyCounter > 1)
                dizzyCounter-=2;
        }
        if(editing) {
            ViewTreeObserver vto = holder.edit.getViewTreeObserver();
            if(vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(holder.edit.getVisibility() == View.VISIBLE){
                            Log.d("setfa","obs VISIBLE top:"+holder.resize.getTop());
                        }else{
                            Log.d("setfa","obs NOT VISIBLE top:"+holder.resize.getTop());
                        }

                        // A resize handle top of zero is taken to mean the window is not laid out
                        // yet, so the listener waits for a later pass.
                        if(holder.resize.getTop() > 0) {

                            obtainResizeRect();
                            if (isPortrait) {
                                // The portrait spot is read from the laid-out fabs the first time
                                // a portrait layout reaches this point.
                                if (!rectsInitializedP) {
                                    fabsSpotRectP = new Rect(holder.edit.getLeft(), holder.cancel.getTop(), holder.edit.getRight(), holder.edit.getBottom());
                                    rectsInitializedP = true;
                                }
                            } else {
                                if (!rectsInitializedL) {
                                    // The landscape spot keeps the portrait spot's size and is
                                    // anchored by the fab margins to the landscape screen's
                                    // bottom-right corner. For example, a 1920x1000 screen,
                                    // margins of 48 and a 168x336 portrait spot give left 1704,
                                    // top 616, right 1872 and bottom 952. The portrait spot must
                                    // already exist.
                                    fabsSpotRectL = new Rect(screenWidthL - editParams.rightMargin - fabsSpotRectP.right + fabsSpotRectP.left,
                                            screenHeightL - editParams.bottomMargin - fabsSpotRectP.bottom + fabsSpotRectP.top,
                                            screenWidthL - editParams.rightMargin,
                                            screenHeightL - editParams.bottomMargin);
                                    rectsInitializedL = true;
                                }
                            }
                            handleOverlap();
                            if (vto.isAlive()) {
                                vto.removeOnGlobalLayoutListener(this);
                            }
                        }
                    }
                });
            }
        }
        Log.d("setfa","Despres editLeft:"+holder.edit.getLeft());
    }

    /**
     * Handles the edit fab (enter or finish edit mode), the cancel fab (revert and leave edit
     * mode) and the switch row (flip the switch).
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.fab_edit:
                // Finishing edit mode hides the editor, returns the fabs to their spot, swaps the
                // icon back, saves the values and snapshots them.
                if (editing) {
                    TransitionManager.beginDelayedTransition((ViewGroup) holder.root, getEditTransition(false));
                    holder.background.setVisibility(View.GONE);
                    holder.resizableWindow.setVisibility(View.GONE);
                    holder.cancel.setVisibility(View.GONE);
                    holder.resize.setVisibility(View.GONE);

                    // Fabs that handleOverlap pushed aside are put back so their right edge lines
                    // up with the spot's right edge.
                    if (getFabsMoved()) {
                        Log.d("setfa", "fabsMoved: hauria de tornar a lloc");
                        editParams.rightMargin = getCurrentScreenWidth() - getFabsSpotRect().right;
                        cancelParams.rightMargin = getCurrentScreenWidth() - getFabsSpotRect().right;
                        holder.edit.setLayoutParams(editParams);
                        holder.cancel.setLayoutParams(cancelParams);
                        setFabsMoved(false);
                    } else {
                        Log.d("setfa", "fabsMoved: ELSE");
                    }


                    Runnable endNoHome = new Runnable() {
                        public void run() {
                            holder.edit.setRotation(0);
                        }
                    };
                    // On API 16 and above the fab spins a full turn in 200 ms and its icon swaps
                    // halfway, at 100 ms; the end action resets the rotation to 0 so the next spin
                    // starts from there. Older versions only swap the icon.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.edit.animate().rotation(360).setDuration(200).withEndAction(endNoHome);
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                holder.edit.setImageDrawable(getResources().getDrawable(R.drawable.ic_mode_edit_white_24dp));
                            }
                        }, 100);
                    }else{
                        holder.edit.setImageDrawable(getResources().getDrawable(R.drawable.ic_mode_edit_white_24dp));
                    }

                    // The anonymous Runnable is invoked with run() directly, so it executes at
                    // once on the calling thread and is not posted.
                    new Runnable(){
                        public void run() {
                            settings.edit().putInt("xPosPTablet", xPosP).apply();
                            settings.edit().putInt("xPosLTablet", xPosL).apply();
                            settings.edit().putInt("yPosPTablet", yPosP).apply();
                            settings.edit().putInt("yPosLTablet", yPosL).apply();
                            // heightTablet and widthTablet always hold portrait values; in
                            // landscape they are converted before storing.
                            if (isPortrait) {
                                settings.edit().putInt("heightTablet", windowHP).apply();
                                settings.edit().putInt("widthTablet", windowWP).apply();
                            } else {
                                // Landscape width becomes portrait height by the screen ratio;
                                // e.g. windowWL 960 with screenHeightP 1840 and screenWidthL 1920
                                // stores 920. Integer division truncates.
                                int val = windowWL * screenHeightP / screenWidthL;
                                Log.d("setfa", "store Tablet: scHP:" + screenHeightP + " scWP:" + screenWidthP + " scHL:" + screenHeightL + " scWL:" + screenWidthL + " heightTablet:" + val);
                                settings.edit().putInt("heightTablet", val).apply();
                                val = windowHL * screenWidthP / screenHeightL;
                                Log.d("setfa", "widthTablet:" + val);
                                settings.edit().putInt("widthTablet", val).apply();
                            }

                            // Obtain the FirebaseAnalytics instance.
                            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
                            mFirebaseAnalytics.logEvent(getResources().getString(R.string.event_edited_window_dimens), null);

                            // A running floating service receives the same portrait-based values
                            // that were just stored.
                            if (FloatingLauncherAndDetector.isRunning) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("xPosPTablet", xPosP);
                                bundle.putInt("xPosLTablet", xPosL);
                                bundle.putInt("yPosPTablet", yPosP);
                                bundle.putInt("yPosLTablet", yPosL);
                                if (isPortrait) {
                                    bundle.putInt("heightTablet", windowHP);
                                    bundle.putInt("widthTablet", windowWP);
                                } else {
                                    int val = windowWL * screenHeightP / screenWidthL;
                                    bundle.putInt("heightTablet", val);
                                    val = windowHL * screenWidthP / screenHeightL;
                                    bundle.putInt("widthTablet", val);
                                }
                                FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 6, bundle, null, StandOutWindow.DISREGARD_ID);
                            }
                        }
                    }.run();
                    // These become the values that a later cancel restores.
                    xPosPOld = xPosP;
                    xPosLOld = xPosL;
                    yPosPOld = yPosP;
                    yPosLOld = yPosL;
                    windowHPOld = windowHP;
                    windowWPOld = windowWP;
                    windowHLOld = windowHL;
                    windowWLOld = windowWL;
                    holder.cancel.setImageResource(R.drawable.ic_close_white_24dp);
                    // The counter and the cancel icon reset for the next edit session.
                    dizzyCounter = 0;
                    editing = false;
                }else{
                    // Entering edit mode starts the transition first, then shows the editor,
                    // measures the current orientation, fills in missing landscape values and
                    // places the window.
                    TransitionManager.beginDelayedTransition((ViewGroup) holder.root, getEditTransition(true));
                    holder.background.setVisibility(View.VISIBLE);
                    holder.resizableWindow.setVisibility(View.VISIBLE);
                    holder.cancel.setVisibility(View.VISIBLE);
                    holder.resize.setVisibility(View.VISIBLE);
                    // Passes root height and then width, matching the parameter order of
                    // initScreenDimens.
                    initScreenDimens(holder.root.getHeight(), holder.root.getWidth());
                    initMissingDimens();
                    setWindowParams();
                    editing = true; // Should be above setWindowsParams but is here to avoid handleOverlap() inside setWindowParams() being called
                    // Before the spot has been captured nothing is checked here; the onCreate
                    // layout listener handles that case once the cancel fab is laid out.
                    if (getRectsInitialized()) {
                        // After a cancel, the predicted handle position replaces this
                        // orientation's rectangle, so the check uses the reverted window rather
                        // than the last dragged one.
                        if (needHelperRect) {
                            setResizeRect(specificHelperRect);
                            needHelperRect = false;
                            Log.d("setfa", "Entra needHelper");
                        } else {
                            Log.d("setfa", "NO Entra needHelper");
                        }
                        handleOverlap();
                    }
                    Runnable endNoHome = new Runnable() {
                        public void run() {
                            holder.edit.setRotation(0);
                        }
                    };
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.edit.animate().rotation(360).setDuration(200).withEndAction(endNoHome);
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                holder.edit.setImageDrawable(getResources().getDrawable(R.drawable.ic_done_white_24dp));
                            }
                        }, 100);
                    }else{
                        holder.edit.setImageDrawable(getResources().getDrawable(R.drawable.ic_done_white_24dp));
                    }
                }
                Log.d("setfa","width:"+windowWP+" he:"+windowHP);
                break;
            // Cancel predicts where the handle will go, restores all eight snapshot values, hides
            // the editor, returns the fabs, and resets the icons and counter; nothing is written
            // to preferences.
            case R.id.fab_cancel:
                TransitionManager.beginDelayedTransition((ViewGroup) holder.root, getEditTransition(false));
                // Shifts the current handle box by the portrait position change; e.g. a handle at
                // left 900 with xPosP 300 and xPosPOld 100 becomes left 700.
                specificHelperRect = new Rect(getResizeRect().left + xPosPOld - xPosP, getResizeRect().top + yPosPOld - yPosP, getResizeRect().right + xPosPOld - xPosP, getResizeRect().bottom + yPosPOld - yPosP);
                needHelperRect = true;
                xPosP = xPosPOld;
                xPosL = xPosLOld;
                yPosP = yPosPOld;
                yPosL = yPosLOld;
                windowHP = windowHPOld;
                windowWP = windowWPOld;
                windowHL = windowHLOld;
                windowWL = windowWLOld;

                holder.background.setVisibility(View.GONE);
                holder.resizableWindow.setVisibility(View.GONE);
                holder.cancel.setVisibility(View.GONE);
                holder.resize.setVisibility(View.GONE);

                // Place back the edit fab
                if (getFabsMoved()) {
                    editParams.rightMargin = getCurrentScreenWidth() - getFabsSpotRect().right;
                    cancelParams.rightMargin = getCurrentScreenWidth() - getFabsSpotRect().right;
                    holder.edit.setLayoutParams(editParams);
                    holder.cancel.setLayoutParams(cancelParams);
                    setFabsMoved(false);
                }
                editing = false;

                Runnable endNoHome = new Runnable() {
                    public void run() {
                        holder.edit.setRotation(0);
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.edit.animate().rotation(360).setDuration(200).withEndAction(endNoHome);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            holder.edit.setImageDrawable(getResources().getDrawable(R.drawable.ic_mode_edit_white_24dp));
                        }
                    }, 100);
                }else{
                    holder.edit.setImageDrawable(getResources().getDrawable(R.drawable.ic_mode_edit_white_24dp));
                }
                holder.cancel.setImageResource(R.drawable.ic_close_white_24dp);
                dizzyCounter = 0;
                break;
            case R.id.master_switch_rl:
                // Goes through the switch's change listener, which updates state and preferences.
                holder.switchEnabled.setChecked(!enabled);
                break;
        }

    }

    /**
     * Builds the edit-mode transition for the background, window, resize handle, cancel fab and
     * edit fab, all sharing one duration except the window transition, which gets no duration
     * here. The window transition receives the current orientation's stored position and size
     * together with the edit fab's top-left corner.
     */
    private Transition getEditTransition(boolean entering) {
        int duration = entering? MyAnimationUtils.getEnterDuration(mContext) : MyAnimationUtils.getExitDuration(mContext);
        Fade backgroundFade = new Fade();
        backgroundFade.addTarget(R.id.dark_background);
        backgroundFade.setDuration(duration);
        ResizeWindowTransition windowTransition;
        if (isPortrait) {
            windowTransition = new ResizeWindowTransition(mContext, xPosP, yPosP, windowWP, windowHP, holder.edit.getLeft(), holder.edit.getTop());
        } else {
            windowTransition = new ResizeWindowTransition(mContext, xPosL, yPosL, windowWL, windowHL, holder.edit.getLeft(), holder.edit.getTop());
        }
        windowTransition.addTarget(R.id.resizable_window);
        Fade resizeButtonTransition = new Fade();
        resizeButtonTransition.addTarget(R.id.resize);
        resizeButtonTransition.setDuration(duration);
        ScaleTransition cancelButtonTransition =  new ScaleTransition(mContext);
        cancelButtonTransition.addTarget(R.id.fab_cancel);
        cancelButtonTransition.setDuration(duration);
        ChangeBounds editTransition = new ChangeBounds();
        editTransition.addTarget(R.id.fab_edit);
        editTransition.setDuration(duration);

        // Entering staggers the edit fab, cancel fab, window and resize handle at 30, 60, 90 and
        // 200 ms. Leaving starts the window at once, then the cancel fab at 50 ms and the edit fab
        // at 80 ms, and does not delay the background or the handle fade.
        if (entering) {
            editTransition.setStartDelay(30);
            cancelButtonTransition.setStartDelay(60);
            windowTransition.setStartDelay(90);
            resizeButtonTransition.setStartDelay(200);
        }
        else {
            windowTransition.setStartDelay(0);
            cancelButtonTransition.setStartDelay(50);
            editTransition.setStartDelay(80);
        }

        return MyAnimationUtils.ParallelTransitions(backgroundFade, windowTransition, resizeButtonTransition,
                cancelButtonTransition, editTransition);
    }

    /**
     * Handles three views by id: the background and the resize handle always consume their events,
     * and the window returns whatever ResizeManager returns.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean returnVal = false;
        int viewId = v.getId();
        switch(viewId){
            case R.id.dark_background:
                // Every touch on the dark background is consumed.
                return true;
            case R.id.resize:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Get x and y touch positions
                        prevY = (int) event.getRawY();
                        prevX = (int) event.getRawX();
                        // Get X and Y distance from top-left corner of the view
                        yDistInSelector = (int) v.getTop() - prevY;
                        xDistInSelector = (int) v.getLeft() - prevX;
                        moving = true;
                        return true;
                    case MotionEvent.ACTION_UP:
                        // On release, the handle's new box is read and the fabs move away from it
                        // if needed.
                        moving = false;
                        obtainResizeRect();
                        handleOverlap();
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        int deltaX = (int) event.getRawX() - prevX;
                        int deltaY =  (int) event.getRawY() - prevY;
                        // Width and height grow by the finger's movement since the last event.
                        resizableWindowParams.width += (deltaX);
                        resizableWindowParams.height += (deltaY);
                        prevX =  (int) event.getRawX();
                        prevY =  (int) event.getRawY();

                        // Each size is held at or above the orientation's minimum, and otherwise
                        // at or below the room left after the margin; e.g. width 600 with
                        // leftMargin 500 on a 1080 px screen becomes 580.
                        if (resizableWindowParams.width < getMinWidth()) {
                            resizableWindowParams.width = getMinWidth();
                        } else if (resizableWindowParams.width + resizableWindowParams.leftMargin > getCurrentScreenWidth()) {
                            resizableWindowParams.width = getCurrentScreenWidth() - resizableWindowParams.leftMargin;
                        }
                        if (resizableWindowParams.height < getMinHeight()) {
                            resizableWindowParams.height = getMinHeight();
                        } else if (resizableWindowParams.height + resizableWindowParams.topMargin > getCurrentScreenHeight()) {
                            resizableWindowParams.height = getCurrentScreenHeight() - resizableWindowParams.topMargin;
                        }

                        // The current orientation's size is stored and the other orientation's is
                        // derived. With both screen sizes known it scales crosswise, e.g. windowWP
                        // 540, screenHeightL 1000 and screenWidthP 1080 give windowHL 500;
                        // otherwise width and height simply swap.
                        if (isPortrait) {
                            windowHP = resizableWindowParams.height;
                            windowWP = resizableWindowParams.width;
                            if(screenDimensPChecked && screenDimensLChecked) {
                                windowHL = windowWP * screenHeightL / screenWidthP;
                                windowWL = windowHP * screenWidthL / screenHeightP;
                            }else{
                                windowHL = windowWP;
                                windowWL = windowHP;
                            }
                        } else {
                            windowHL = resizableWindowParams.height;
                            windowWL = resizableWindowParams.width;
                            if(screenDimensPChecked && screenDimensLChecked){
                                windowHP = windowWL*screenHeightP/screenWidthL;
                                windowWP = windowHL*screenWidthP/screenHeightL;
                            }else {
                                windowHP = windowWL;
                                windowWP = windowHL;
                            }
                        }
                        Log.d("setfa", "scHL:" + screenHeightL + " scWL:" + screenWidthL + " scHP:" + screenHeightP + " scWP:" + screenWidthP);
                        Log.d("setfa", "wiHL:" + windowHL + " wiWL:" + windowWL + " wiHP:" + windowHP + " wiWP:" + windowWP);

                        holder.resizableWindow.setLayoutParams(resizableWindowParams);
                        return true;
                    }
                    default:
                        return true;
                }
            case R.id.resizable_window:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A new ResizeManager for each gesture, bounded by the current minimums and a
                    // box from 0,0 to the current screen size, and working on the shared window
                    // params.
                    resizeManager = new ResizeManager(v, getMinWidth(), getMinHeight(), 0, 0, getCurrentScreenWidth(), getCurrentScreenHeight(), resizableWindowParams);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // On release or cancel, the margins and size are read from the params into
                    // this orientation's fields before the event reaches the manager, and the
                    // other orientation's size is then derived as in the handle drag.
                    if (isPortrait) {
                        xPosP = resizableWindowParams.leftMargin;
                        yPosP = resizableWindowParams.topMargin;
                    } else {
                        xPosL = resizableWindowParams.leftMargin;
                        yPosL = resizableWindowParams.topMargin;
                    }

                    if (isPortrait) {
                        windowHP = resizableWindowParams.height;
                        windowWP = resizableWindowParams.width;
                        if (screenDimensPChecked && screenDimensLChecked) {
                            windowHL = windowWP * screenHeightL / screenWidthP;
                            windowWL = windowHP * screenWidthL / screenHeightP;
                        } else {
                            windowHL = windowWP;
                            windowWL = windowHP;
                        }
                    } else {
                        windowHL = resizableWindowParams.height;
                        windowWL = resizableWindowParams.width;
                        if (screenDimensPChecked && screenDimensLChecked) {
                            windowHP = windowWL * screenHeightP / screenWidthL;
                            windowWP = windowHL * screenWidthP / screenHeightL;
                        } else {
                            windowHP = windowWL;
                            windowWP = windowHL;
                        }
                    }
                }
                // A preceding ACTION_DOWN must have created resizeManager.
                returnVal = resizeManager.onTouchEvent(event);
                break;
            default:
                break;
        }
        return returnVal;
    }

    /**
     * Copies the current orientation's stored position and size into the window's layout params
     * and applies them; handleOverlap here acts only if editing is already true.
     */
    private void setWindowParams(){
        if(isPortrait) {
            resizableWindowParams.leftMargin = xPosP;
            resizableWindowParams.topMargin = yPosP;
            resizableWindowParams.height = windowHP;
            resizableWindowParams.width = windowWP;
            Log.d("setfa", "will be portrait");
        }else {
            resizableWindowParams.leftMargin = xPosL;
            resizableWindowParams.topMargin = yPosL;
            resizableWindowParams.height = windowHL;
            resizableWindowParams.width = windowWL;
            Log.d("setfa", "will be landscape");
        }
        holder.resizableWindow.setLayoutParams(resizableWindowParams);
        handleOverlap();
        Log.d("setfa","handle desde setWindowParams");
    }

    // Loads the stored screen and window dimensions and positions
    private void initDimens() {
        // Reads the stored screen sizes; initScreenDimens later checks these heights against -1.
        screenHeightP = Prefs.getScreenHeightP(mContext);
        screenHeightL = Prefs.getScreenHeightL(mContext);
        screenWidthP = Prefs.getScreenWidthP(mContext);
        screenWidthL = Prefs.getScreenWidthL(mContext);

        // Defaults are 3.5 and 2.5 times the density in pixels, e.g. 10 and 7 at density 3, and
        // are raised to the minimum below.
        windowHP = settings.getInt("heightTablet", (int) (3.5 * dm.density));
        windowWP = settings.getInt("widthTablet", (int) (2.5 * dm.density));
        xPosP = settings.getInt("xPosPTablet", 0);
        yPosP = settings.getInt("yPosPTablet", 0);
        xPosL = settings.getInt("xPosLTablet", 0);
        yPosL = settings.getInt("yPosLTablet", 0);
        enabled = settings.getBoolean("tablet_mode", false);
        // Half an inch in pixels, e.g. 240 at 480 dpi; the width and height minimums are equal, so
        // both checks below compare with minHeightP.
        minHeightP = minWidthP = (int) (0.5 * dm.densityDpi);
        if (windowHP < minHeightP) windowHP = minHeightP;
        if (windowWP < minHeightP) windowWP = minHeightP;

        // Only the portrait snapshot is taken here; initMissingDimens takes the landscape one once
        // windowHL is derived.
        xPosPOld = xPosP;
        xPosLOld = xPosL;
        yPosPOld = yPosP;
        yPosLOld = yPosL;
        windowHPOld = windowHP;
        windowWPOld = windowWP;
    }

    // Init the dimensions needed for the Landscape mode
    private void initMissingDimens() {
        // windowHL will be either -1 (need to be calculated) or correct value since initScreenDimens() is always called before
        if (windowHL == -1) {
            // With both screen sizes known, portrait width maps to landscape height by
            // screenHeightL/screenWidthP and portrait height to landscape width by
            // screenWidthL/screenHeightP; e.g. 1080x1840 portrait and 1920x1000 landscape turn a
            // 540x920 window into 960x500.
            if(screenDimensPChecked && screenDimensLChecked) {
                windowHL = windowWP * screenHeightL / screenWidthP;
                windowWL = windowHP * screenWidthL / screenHeightP;
            }else{
                windowHL = windowWP;
                windowWL = windowHP;
            }
            // The landscape snapshot starts equal to the derived values so that cancel restores
            // them.
            windowHLOld = windowHL;
            windowWLOld = windowWL;
        }
        // minHeightL will be either -1 (need to be calculated) or correct value
        if (minHeightL == -1) {
            Log.d("setFa", "MIIIN si entra a initMissing");
            // The minimums convert the same way and are derived only once per activity instance.
            if(screenDimensPChecked && screenDimensLChecked) {
                minHeightL = minWidthP * screenHeightL / screenWidthP;
                minWidthL = minHeightP * screenWidthL / screenHeightP;
            }else{
                minHeightL = minWidthP;
                minWidthL = minHeightP;
            }
        } else {
            Log.d("setFa", "MIIIN no entra a initMissing");
        }
    }

    // Sets the screen dimensions if it wasn't before and saves them to calculate the others if needed
    private void initScreenDimens(int height, int width) {
        Log.d("setfa", "isPortrait:" + isPortrait + " he:" + height + " wi:" + width);
        // Handles only the current orientation, and only once per activity instance, because the
        // checked flag is set on the first call.
        if (isPortrait) {
            // Not yet checked or initiated, set and store
            if (screenHeightP == -1 || !screenDimensPChecked) {
                screenDimensPChecked = true;
                // Prefs is written only when the measured value differs from the stored one.
                if (screenHeightP != height) {
                    screenHeightP = height;
                    Prefs.setScreenHeightP(mContext, screenHeightP);
                }
                if (screenWidthP != width) {
                    screenWidthP = width;
                    Prefs.setScreenWidthP(mContext, screenWidthP);
                }
                // In case P check was before L, needed to calculate L
                if (!screenDimensLChecked && screenHeightL != -1) {
                    // A stored landscape height other than -1 is accepted as known, so conversions
                    // can use it without measuring landscape in this session.
                    screenDimensLChecked = true;
                }
            }
        } else {
            if (screenHeightL == -1 || !screenDimensLChecked) {
                screenDimensLChecked = true;
                if (screenHeightL != height) {
                    screenHeightL = height;
                    Prefs.setScreenHeightL(mContext, screenHeightL);
                }
                if (screenWidthL != width) {
                    screenWidthL = width;
                    Prefs.setScreenWidthL(mContext, screenWidthL);
                }
                // In case L check was before P, needed to calculate P
                if (!screenDimensPChecked && screenHeightP != -1) {
                    screenDimensPChecked = true;
                }
            }
        }
    }

    // When editing, checks that the resize handle of the selection window doesn't intersect with fab edit
    private void handleOverlap() {
        // Does nothing until the spot rectangle for this orientation exists and edit mode is on.
        if (getRectsInitialized() && editing) {
            if (!getFabsMoved()) {// The fabs are still in their original spot, checks if they intersect with the window
                // Tests overlap against the usual spot. On a hit the fabs' right margin becomes
                // the distance from the handle's left edge to the screen's right edge, e.g. 180
                // for a handle at left 900 on a 1080 px screen.
                if (Rect.intersects(getFabsSpotRect(), getResizeRect())) {// They're overlapping
                    editParams.rightMargin = getCurrentScreenWidth() - getResizeRect().left;
                    cancelParams.rightMargin = getCurrentScreenWidth() - getResizeRect().left;
                    holder.edit.setLayoutParams(editParams);
                    holder.cancel.setLayoutParams(cancelParams);
                    setFabsMoved(true);
                    // Sets the new fabRect in the moved position
                    getFabsRect().set(getResizeRect().left - editParams.width, getFabsSpotRect().top, getResizeRect().left, getFabsSpotRect().bottom);
                    dizzyCounter++;
                    Log.d("setfa", "1");
                } else {
                    Log.d("setfa", "2");
                }
            } else {
                // Already moved: while the handle still covers the spot the fabs follow its left
                // edge again, and both inner branches place them the same way.
                if (Rect.intersects(getFabsSpotRect(), getResizeRect())) {// They're overlapping
                    if (Rect.intersects(getFabsRect(), getResizeRect())) {
                        editParams.rightMargin = getCurrentScreenWidth() - getResizeRect().left;
                        cancelParams.rightMargin = getCurrentScreenWidth() - getResizeRect().left;
                        holder.edit.setLayoutParams(editParams);
                        holder.cancel.setLayoutParams(cancelParams);
                        // Sets the new fabRect in the moved position
                        getFabsRect().set(getResizeRect().left - editParams.width, getFabsSpotRect().top, getResizeRect().left, getFabsSpotRect().bottom);
                        dizzyCounter++;
                        Log.d("setfa", "3");
                    } else {
                        editParams.rightMargin = getCurrentScreenWidth() - getResizeRect().left;
                        cancelParams.rightMargin = getCurrentScreenWidth() - getResizeRect().left;
                        holder.edit.setLayoutParams(editParams);
                        holder.cancel.setLayoutParams(cancelParams);
                        getFabsRect().set(getResizeRect().left - editParams.width, getFabsSpotRect().top, getResizeRect().left, getFabsSpotRect().bottom);
                        dizzyCounter++;
                    }
                } else {
                    // Once the handle no longer covers the spot, the fabs return to it and the
                    // moved flag clears.
                    editParams.rightMargin = getCurrentScreenWidth() - getFabsSpotRect().right;
                    cancelParams.rightMargin = getCurrentScreenWidth() - getFabsSpotRect().right;
                    holder.edit.setLayoutParams(editParams);
                    holder.cancel.setLayoutParams(cancelParams);
                    setFabsMoved(false);
                    Log.d("setfa", "5");
                    dizzyCounter++;
                }
            }
            // Only a count of exactly 5 swaps the icon; the icon then stays until done or cancel
            // resets it.
            if(dizzyCounter == 5){
                holder.cancel.setImageResource(R.drawable.ic_mareig);
            }
        }
    }

    /**
     * Treats the handle's bounds as relative to the window and offsets them by the window's left
     * and top. The result is written into the current orientation's existing Rect, so that Rect
     * must already be allocated.
     */
    private void obtainResizeRect() {
        Log.d("setfa", "RESIZE RECT: top"+holder.resize.getTop() + " marginT:"+ resizableWindowParams.topMargin);
        getResizeRect().set(
                holder.resize.getLeft()+holder.resizableWindow.getLeft(),
                holder.resize.getTop()+holder.resizableWindow.getTop(),
                holder.resize.getRight()+holder.resizableWindow.getLeft(),
                holder.resize.getBottom()+holder.resizableWindow.getTop());
    }

    /**
     * Each getter and setter from here on picks the portrait or landscape field by isPortrait, so
     * its result changes after a rotation toggles that flag.
     */
    private boolean getFabsMoved() {
        return isPortrait? fabsMovedP : fabsMovedL;
    }

    private boolean getRectsInitialized() {
        return isPortrait? rectsInitializedP : rectsInitializedL;
    }

    private Rect getResizeRect() {
        return isPortrait? resizeRectP : resizeRectL;
    }

    private Rect getFabsRect() {
        return isPortrait? fabsRectP : fabsRectL;
    }

    private Rect getFabsSpotRect() {
        return isPortrait? fabsSpotRectP : fabsSpotRectL;
    }

    private void setFabsMoved(boolean fabsMoved) {
        if(isPortrait) {
            fabsMovedP = fabsMoved;
        }else{
            fabsMovedL = fabsMoved;
        }
    }

    /**
     * Replaces the Rect reference instead of copying values into the existing object.
     */
    private void setResizeRect(Rect resizeRect) {
        if(isPortrait) {
            resizeRectP = resizeRect;
        }else{
            resizeRectL = resizeRect;
        }
    }

    /**
     * These bounds are used by both drag paths and by the rotation clamp for the current
     * orientation.
     */
    public int getMinHeight(){
        return isPortrait? minHeightP : minHeightL;
    }

    public int getMinWidth(){
        return isPortrait? minWidthP : minWidthL;
    }

    public int getCurrentScreenHeight(){
        return isPortrait? screenHeightP : screenHeightL;
    }

    public int getCurrentScreenWidth(){
        return isPortrait? screenWidthP : screenWidthL;
    }

    @Override
    protected void onResume() {
        // Start-up timing is recorded with AppStartTrace before calling through to the superclass.
        AppStartTrace.setLauncherActivityOnResumeTime("apps.ipsofacto.swiftopen.TabletModeConfigActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("apps.ipsofacto.swiftopen.TabletModeConfigActivity");
        super.onStart();
    }

    /**
     * Views are looked up once in onCreate and cached here.
     */
    static class ViewHolder {
        View root, resizableWindow, background, resize;
        TextView textEnabled, instructions;
        FloatingActionButton edit, cancel;
        ProgressBar progress;
        SwitchCompat switchEnabled;
        View masterOnOff;
        Toolbar toolbar;
    }

    /**
     * Preference screen for the tablet mode options, shown inside tablet_mode_frame; long presses
     * on its list open help.
     */
    public static class TabletModeSettings extends CustomPreferenceFragment implements AdapterView.OnItemLongClickListener {
        Boolean enabled = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Loads the preferences from the tablet_mode_settings XML, then runs initSummary over
            // the whole screen.
            addPreferencesFromResource(R.xml.tablet_mode_settings);
            Log.d("setfa","onCreate"+enabled);
            initSummary(getPreferenceScreen());
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            Log.d("setfa","setEnabled"+enabled);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View result = super.onCreateView(inflater, container, savedInstanceState);

            float density = getResources().getDisplayMetrics().density;

            // Finds the list by android.R.id.list, routes its long clicks to this fragment and
            // clears its padding.
            if (result != null) {
                View lv = result.findViewById(android.R.id.list);

                if ((lv != null) && (lv instanceof ListView)) {
                    ((ListView) lv).setOnItemLongClickListener(this);
                    lv.setPadding(0, 0, 0, 0);
                }
            }

            return result;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos, long id) {

            // Only position 0 has help; every long press is reported as handled, so no normal
            // click follows it.
            switch (pos) {
                case 0:
                    new HelpDialog(getActivity(), R.string.help_resize_window_actionbar);
                    break;
                default:
                    break;
            }

            return (true);
        }
    }
}
