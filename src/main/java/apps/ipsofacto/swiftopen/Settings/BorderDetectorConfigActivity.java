/*
 * Lets the user configure one edge gesture detector in two ways. The first is a list of preference
 * rows: sensitivity, appearance, haptic feedback, color, actions and delete. The second is an edit
 * mode that draws the detector's strip over a dimmed screen with draggable end selectors. onCreate
 * loads or inserts the detector record, copies its side, position and length into fields, and lays
 * the views out from them. The touch handler updates those fields while dragging, and leaving edit
 * mode writes them back on a background thread. List preferences stay in fields until the toolbar
 * save button, which checkIfPrefsChanged reveals, stores them.
 */
package apps.ipsofacto.swiftopen.Settings;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import com.transitionseverywhere.ChangeBounds;
import com.transitionseverywhere.Fade;
import com.transitionseverywhere.SidePropagation;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionInflater;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.TransitionSet;
import com.transitionseverywhere.Rotate;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import apps.ipsofacto.swiftopen.Animations.OutMoveInFabTransition;
import apps.ipsofacto.swiftopen.ColorPickerDialog;
import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.Floating.FloatingLauncherAndDetector;
import apps.ipsofacto.swiftopen.Models.BorderDetectorActions;
import apps.ipsofacto.swiftopen.Models.BorderDetectorData;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.Transitions.ScaleTransition;
import apps.ipsofacto.swiftopen.Transitions.SlideTransition;
import apps.ipsofacto.swiftopen.UserData.UserDataUtils;
import apps.ipsofacto.swiftopen.utils.MyAnimationUtils;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.melnykov.fab.FloatingActionButton;
import wei.mark.standout.StandOutWindow;

/*This is the class that does basic configuration of the Border Detector.
 */

public class BorderDetectorConfigActivity extends AppCompatActivity implements View.OnClickListener,View.OnTouchListener{

    //Activity specific
    Context mContext;
    /**
     * Read once in onCreate; its density turns dp sizes such as the 50dp minimum strip length and
     * the FAB margins into pixels.
     */
    DisplayMetrics metrics;
    TransitionInflater transitionInflater;
    /**
     * Cache of the views found in initViewElements; every layout and visibility change in edit
     * mode goes through it.
     */
    ViewHolder holder;
    /**
     * Main-thread handler used to delay the first FAB entrance and the icon swaps partway through
     * the edit FAB's spin.
     */
    Handler handler;

    //Views and parameters
    MaterialMenuDrawable materialMenu;
    Toolbar toolbar;
    TextView saveButton;
    ViewGroup sensitivityPref, appearancePref, hapticPref, colorPref, actionsPref,deletePref;
    TextView sensitivitySummary, appearanceSummary, hapticSummary;
    /**
     * LayoutParams objects captured once from the views and then mutated in place; a change only
     * takes effect after the object is passed back through setLayoutParams, which requests a new
     * layout.
     */
    RelativeLayout.LayoutParams editParams, cancelParams, changeSideParams, topSelParams, topLineParams, botSelParams,
            botLineParams, leftSelParams, leftLineParams, rightSelParams, rightLineParams, bDParamsV, bDParamsH, bDLineParams;

    //Border Detector Preference Data
    BorderDetectorData detectorData;
    /**
     * A freshly built actions object; checkIfPrefsChanged compares it against the record's stored
     * actions on every call.
     */
    BorderDetectorActions actions;
    /**
     * Row id of the detector being configured, passed on to the actions screen and used for
     * deletion.
     */
    int detectorID;
    /**
     * isPrefModified mirrors whether the save button is showing, so the toolbar only animates when
     * the changed or unchanged state flips.
     */
    boolean isCreate, isPrefModified = false;
    /**
     * Working copies of the list preferences; they hold list positions chosen in showPrefDialog
     * and may differ from detectorData until save is pressed.
     */
    int sensitivity, appearance, hapticFeedback;

    //Variables
    boolean moving = false, editing = false;
    /**
     * side is the edge code: in portrait 0 is left and anything else right; in landscape 0 is
     * left, 2 right and 3 bottom. pos and length are the strip's start offset and extent in pixels
     * along that edge. prevPos is the last raw touch coordinate, and screenWidth and screenHeight
     * hold the long and short display sides in either orientation.
     */
    int side,
            pos, prevPos, posDistInSelector,
            length,
            screenWidth, screenHeight;

    /**
     * editShown makes the first FAB entrance animation run once per activity instance.
     */
    boolean isPortrait = true,editShown = false;
    /**
     * bDLength is the strip length being dragged, -1 until a params method first sets it;
     * minHeight is the 50dp floor on it, e.g. 100 px at density 2.
     */
    int bDLength = -1, minHeight;

    int[] location = new int[2];
    /**
     * Codes telling showPrefDialog which preference's lists, current value and field to use.
     */
    private static final int APPEARANCE = 0, HAPTIC_FEEDBACK = 1, SENSITIVITY = 2;

    /**
     * Order matters here. The intent extras pick create or edit and lock the orientation before
     * layout, and the record is loaded or inserted before its values are read. initViewElements
     * must capture the LayoutParams before setFromSettings fills pos and length and portraitParams
     * or landscapeParams apply them. setCurrentSide runs once the listeners and params exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records this activity's onCreate time for the Firebase Performance app start trace,
        // keyed by the class name.
        AppStartTrace.setLauncherActivityOnCreateTime("apps.ipsofacto.swiftopen.Settings.BorderDetectorConfigActivity");
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // pick it up.
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);

        // A missing extra is treated as creation, so a new detector row is inserted.
        isCreate = getIntent().getBooleanExtra("is_create_bd",true);
        isPortrait = getIntent().getBooleanExtra("orientation",true);
        // The orientation is locked to what the caller passed. This is why later size math uses
        // the long and short screen sides rather than the current width and height.
        setRequestedOrientation(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.detector_config_layout);

        metrics = getResources().getDisplayMetrics();
        // 50dp in pixels: the shortest length a dragged strip may reach.
        minHeight = (int) (50 * metrics.density);

        mContext = this;
        transitionInflater = TransitionInflater.from(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar_detector);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        toolbar.setNavigationIcon(materialMenu);
        materialMenu.setNeverDrawTouch(true);
        // Starts as a back arrow; checkIfPrefsChanged animates it to an X while unsaved list
        // changes exist and back again when they are undone.
        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
        ThemeUtils.updateActivityTitleForLocale(this);
        saveButton = (TextView) toolbar.findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);

        if(isCreate){
            Log.d("asfa","detectorConfig detectors db empty? isCreate");
            // Inserts a new record on the UI thread and takes its generated id for everything that
            // follows.
            detectorData = new BorderDetectorsDBAccess(mContext).addNewDetector(isPortrait,mContext);

            detectorID = detectorData.getId();
            // User-data bookkeeping about how many detectors exist runs off the main thread, and
            // nothing here waits for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UserDataUtils.updateMoreThanTwoDetectors(mContext.getApplicationContext());
                }
            }).start();
        } else {
            // Falls back to id 0 when the extra is missing.
            detectorID = getIntent().getIntExtra("id",0);
            Log.d("defa","detID:"+detectorID);
            detectorData = new BorderDetectorsDBAccess(mContext).getBorderDetector(detectorID,mContext);
        }
        actions = new BorderDetectorActions();
        appearance = detectorData.getAppearance();
        hapticFeedback = detectorData.getHapticFeedback();
        // Sensitivity is kept in the record's width field, and the save button writes it back
        // there.
        sensitivity = detectorData.getWidth();

        sensitivityPref = (ViewGroup) findViewById(R.id.sensitivity_pref);
        appearancePref = (ViewGroup) findViewById(R.id.appearance_pref);
        hapticPref = (ViewGroup) findViewById(R.id.haptic_pref);
        actionsPref = (ViewGroup) findViewById(R.id.action_pref);
        deletePref = (ViewGroup) findViewById(R.id.delete_pref);
        colorPref = (ViewGroup) findViewById(R.id.color_pref);
        sensitivityPref.setOnClickListener(this);
        appearancePref.setOnClickListener(this);
        hapticPref.setOnClickListener(this);
        actionsPref.setOnClickListener(this);
        deletePref.setOnClickListener(this);
        colorPref.setOnClickListener(this);

        sensitivitySummary = (TextView) sensitivityPref.findViewById(R.id.sensitivity_summary);
        appearanceSummary = (TextView) sensitivityPref.findViewById(R.id.appearance_summary);
        hapticSummary = (TextView) sensitivityPref.findViewById(R.id.haptic_summary);

        ((ImageView)colorPref.findViewById(R.id.color_pref_iv)).setImageBitmap(getPreviewBitmap(detectorData.getColor()));

        holder = new ViewHolder();
        handler = new Handler();
        // initViewElements must run first, because setFromSettings is followed by params methods
        // that write into the LayoutParams it captured.
        initViewElements();
        setFromSettings();
        // Portrait places only the vertical strip. Landscape also places the horizontal one,
        // because the bottom edge is possible there.
        if(isPortrait){
            portraitParams();
        }else{
            landscapeParams();
        }
        holder.edit.setOnClickListener(this);
        holder.cancel.setOnClickListener(this);
        holder.changeSide.setOnClickListener(this);
        holder.topSelector.setOnTouchListener(this);
        holder.botSelector.setOnTouchListener(this);
        holder.leftSelector.setOnTouchListener(this);
        holder.rightSelector.setOnTouchListener(this);
        // The dimmed background gets the touch listener too, so onTouch can consume touches on it.
        holder.background.setOnTouchListener(this);

        // With editing still false, this only applies the parts used outside edit mode, such as
        // the FAB corner, the anchor edge and the change-side icon.
        setCurrentSide();
        int numEnabledBD = new BorderDetectorsDBAccess(mContext).getNumberEnabledDetectors();
        Log.d("345", "enabled BD:" + numEnabledBD);
        // The row and its first two children are all disabled, so they look inactive and the row
        // no longer performs clicks.
        if(numEnabledBD == 1 && detectorData.isEnabled()){//the only enabled detector can't be deleted
            Log.d("345", "set disabled");
            deletePref.setEnabled(false);
            deletePref.getChildAt(0).setEnabled(false);
            deletePref.getChildAt(1).setEnabled(false);
        }
        // Screen dimensions are initialised off the main thread, and the result is not awaited
        // here.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SettingsUtils.initScreenDimens(mContext);
            }
        });
        thread.start();

        // A newly created detector is announced to the running floating service with message code
        // 11 and its id in the bundle.
        if(isCreate && FloatingLauncherAndDetector.isRunning){
            Bundle data = new Bundle();
            data.putInt("id",detectorID);
            FloatingLauncherAndDetector.sendData(mContext,FloatingLauncherAndDetector.class,StandOutWindow.DISREGARD_ID,11,data,null,StandOutWindow.DISREGARD_ID);
        }


    }
    /**
     * Scales the edit FAB from 0 to full size 150 ms after the window first gains focus. editShown
     * keeps this to a single run as focus comes and goes, for example when dialogs open and close.
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus){
        if(hasFocus && !editShown){
            editShown = true;
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The animator runs from 0 to 1 and its value is applied to both scale axes on
                    // each frame.
                    ValueAnimator editAnim = ValueAnimator.ofFloat(0,1);
                    editAnim.setDuration(MyAnimationUtils.getEnterDuration(mContext));
                    editAnim.setInterpolator(MyAnimationUtils.getFastOutSlowInInterpolator(mContext));
                    editAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float animProgress = (Float) animation.getAnimatedValue();
                            holder.edit.setScaleX(animProgress);
                            holder.edit.setScaleY(animProgress);
                        }
                    });
                    editAnim.start();
                }
            },150);

        }
    }
    /**
     * Splits the display metrics into a long side (screenWidth) and a short side (screenHeight) so
     * conversions work in either orientation; for example, 1080x1920 gives screenWidth 1920 and
     * screenHeight 1080. It then copies side, pos and length from the record into the working
     * fields.
     */
    private void setFromSettings(){
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenHeight = dm.heightPixels>dm.widthPixels ? dm.widthPixels : dm.heightPixels;
        screenWidth = dm.heightPixels>dm.widthPixels ? dm.heightPixels : dm.widthPixels;
        side = detectorData.getSide();
        pos = detectorData.getPosition();
        length = detectorData.getLength();


    }
    /**
     * Finds each view once and keeps its existing RelativeLayout.LayoutParams object. Later
     * methods edit these same objects and push them back, so a field and its view stay linked only
     * while no new params instance is set on that view.
     */
    private void initViewElements(){
        holder.toolbar = (Toolbar) findViewById(R.id.toolbar_detector);
        new Toolbar.LayoutParams(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        holder.root = (View) findViewById(R.id.root_border_detector);
        holder.edit = (FloatingActionButton)findViewById(R.id.fab_edit);
        holder.cancel = (FloatingActionButton)findViewById(R.id.fab_cancel);
        holder.changeSide = (FloatingActionButton)findViewById(R.id.fab_change_side);
        holder.topSelector = (ImageView) findViewById(R.id.top_selector);
        holder.botSelector = (ImageView) findViewById(R.id.bottom_selector);
        holder.leftSelector = (ImageView) findViewById(R.id.left_selector);
        holder.rightSelector = (ImageView) findViewById(R.id.right_selector);
        holder.topLine = (View) findViewById(R.id.top_line);
        holder.botLine = (View) findViewById(R.id.bottom_line);
        holder.leftLine = (View) findViewById(R.id.left_line);
        holder.rightLine = (View) findViewById(R.id.right_line);
        holder.borderDetectorV = (View) findViewById(R.id.border_detector_v);
        holder.borderDetectorH = (View) findViewById(R.id.border_detector_h);
        holder.borderDetectorLine = (View) findViewById(R.id.line_detector_v);
        holder.background = (View) findViewById(R.id.dark_background);

        topSelParams = (RelativeLayout.LayoutParams) holder.topSelector.getLayoutParams();
        botSelParams = (RelativeLayout.LayoutParams) holder.botSelector.getLayoutParams();
        leftSelParams = (RelativeLayout.LayoutParams) holder.leftSelector.getLayoutParams();
        rightSelParams = (RelativeLayout.LayoutParams) holder.rightSelector.getLayoutParams();
        topLineParams = (RelativeLayout.LayoutParams) holder.topLine.getLayoutParams();
        botLineParams = (RelativeLayout.LayoutParams) holder.botLine.getLayoutParams();
        leftLineParams = (RelativeLayout.LayoutParams) holder.leftLine.getLayoutParams();
        rightLineParams = (RelativeLayout.LayoutParams) holder.rightLine.getLayoutParams();
        bDParamsV = (RelativeLayout.LayoutParams) holder.borderDetectorV.getLayoutParams();
        bDParamsH = (RelativeLayout.LayoutParams) holder.borderDetectorH.getLayoutParams();
        bDLineParams = (RelativeLayout.LayoutParams) holder.borderDetectorLine.getLayoutParams();

        editParams = (RelativeLayout.LayoutParams) holder.edit.getLayoutParams();
        cancelParams = (RelativeLayout.LayoutParams) holder.cancel.getLayoutParams();
        changeSideParams = (RelativeLayout.LayoutParams) holder.changeSide.getLayoutParams();


    }
    /**
     * Pushes the shared vertical-strip params back into their views so rule and margin edits take
     * effect.
     */
    private void setVerticalViewsLayoutParams(){
        holder.topSelector.setLayoutParams(topSelParams);
        holder.botSelector.setLayoutParams(botSelParams);
        holder.topLine.setLayoutParams(topLineParams);
        holder.botLine.setLayoutParams(botLineParams);
        holder.borderDetectorV.setLayoutParams(bDParamsV);
        holder.borderDetectorLine.setLayoutParams(bDLineParams);
    }
    /**
     * Pushes the shared horizontal-strip params back into their views; the strip line is shared
     * with the vertical set.
     */
    private void setHorizontalViewsLayoutParams(){
        holder.leftSelector.setLayoutParams(leftSelParams);
        holder.rightSelector.setLayoutParams(rightSelParams);
        holder.leftLine.setLayoutParams(leftLineParams);
        holder.rightLine.setLayoutParams(rightLineParams);
        holder.borderDetectorH.setLayoutParams(bDParamsH);
        holder.borderDetectorLine.setLayoutParams(bDLineParams);
    }
    /**
     * Anchors the vertical strip, its selectors and lines to the left edge. Each opposite rule is
     * removed by passing 0, because RelativeLayout keeps earlier rules and a view aligned to both
     * parent sides would be anchored to both. The selector images get rotations of 0 and 270 here,
     * against 90 and 180 on the right edge.
     */
    private void setLeftConfig(){
        holder.topSelector.setRotation(0);
        holder.botSelector.setRotation(270);
        topSelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        topSelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
        botSelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        botSelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
        topLineParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        topLineParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
        botLineParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        botLineParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
        bDLineParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bDLineParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
        bDParamsV.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        bDParamsV.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
        setVerticalViewsLayoutParams();
    }
    /**
     * Mirror of setLeftConfig for the right edge: right alignment is added, left alignment is
     * removed, and the selectors are rotated 90 and 180 degrees.
     */
    private void setRightConfig(){
        Log.d("setfa","setRight!!");

        holder.topSelector.setRotation(90);
        holder.botSelector.setRotation(180);
        topSelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        topSelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
        botSelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        botSelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
        topLineParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        topLineParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
        botLineParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        botLineParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
        bDLineParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bDLineParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
        bDParamsV.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bDParamsV.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
        setVerticalViewsLayoutParams();
    }
    /**
     * Swaps the visible set from the vertical strip to the horizontal one along the bottom and
     * reapplies the horizontal params.
     */
    private void setBottomConfig(){
        holder.topSelector.setVisibility(View.GONE);
        holder.botSelector.setVisibility(View.GONE);
        holder.leftSelector.setVisibility(View.VISIBLE);
        holder.rightSelector.setVisibility(View.VISIBLE);
        holder.topLine.setVisibility(View.GONE);
        holder.botLine.setVisibility(View.GONE);
        holder.leftLine.setVisibility(View.VISIBLE);
        holder.rightLine.setVisibility(View.VISIBLE);
        holder.borderDetectorV.setVisibility(View.GONE);
        holder.borderDetectorH.setVisibility(View.VISIBLE);

        setHorizontalViewsLayoutParams();
    }
    /**
     * Reverses setBottomConfig's visibility swap. It does not reapply params; setLeftConfig or
     * setRightConfig does that in the callers.
     */
    private void setSideConfig(){
        Log.d("asd","side config");
        holder.topSelector.setVisibility(View.VISIBLE);
        holder.botSelector.setVisibility(View.VISIBLE);
        holder.leftSelector.setVisibility(View.GONE);
        holder.rightSelector.setVisibility(View.GONE);
        holder.topLine.setVisibility(View.VISIBLE);
        holder.botLine.setVisibility(View.VISIBLE);
        holder.leftLine.setVisibility(View.GONE);
        holder.rightLine.setVisibility(View.GONE);
        holder.borderDetectorV.setVisibility(View.VISIBLE);
        holder.borderDetectorH.setVisibility(View.GONE);

    }

    /**
     * Applies the layout for the current side, plus the selectors and FAB placement while editing.
     * Callers must set editing first, since the edit-only steps are skipped when it is false.
     */
    private void setCurrentSide() {
        Log.d("setfa","switch: setCurrentSide");
        if(isPortrait){
            if(side==0){
                setLeftConfig();
                fabsToBottomRightConfig();
                // Portrait left edge: the change-side icon uses its unrotated orientation.
                holder.changeSide.setImageDrawable(getResources().getDrawable(R.drawable.ic_one_arrow_right_24dp));
                holder.changeSide.setRotation(0);
            }else{
                setRightConfig();
                // The FABs move to the bottom-left only while editing, so outside edit mode the
                // edit FAB stays where it is.
                if(editing)
                    fabsToBottomLeftConfig();
                holder.changeSide.setImageDrawable(getResources().getDrawable(R.drawable.ic_one_arrow_right_24dp));
                // The same icon as on the left edge, turned 180 degrees.
                holder.changeSide.setRotation(180);
            }

        }else{
            Log.d("setfa","switch: notPortrait. SideL:"+side);

            // Turns 1 into 2, e.g. after the change-side FAB steps from 0 to 1, so landscape
            // cycles through 0, 2 and 3.
            if(side==1){//this won't be used but just in case
                side++;
            }
            if(side==0){
                Log.d("setfa","switch: sideL0");
                setLeftConfig();
                if(editing)
                    setSideConfig();
                // Copies pos and length into the vertical selectors and strip; this happens even
                // outside edit mode.
                bottomToSideParams();
                fabsToBottomRightConfig();
                holder.changeSide.setImageDrawable(getResources().getDrawable(R.drawable.ic_three_arrows_right));
            }else if(side==2){
                Log.d("setfa","switch: sideL2");
                // The right edge uses the vertical set already shown, so only its anchoring and
                // the top-left FABs are applied while editing.
                if(editing) {
                    setRightConfig();
                    fabsToTopLeftConfig();
                }
                holder.changeSide.setImageDrawable(getResources().getDrawable(R.drawable.ic_three_arrows_down));

            }else{
                // Any other landscape value is the bottom edge (3): the horizontal set, with pos
                // and length copied into the left and right selectors.
                Log.d("setfa","switch: else");
                if(editing)
                    setBottomConfig();
                sideToBottomParams();
                if(editing)
                    fabsToTopLeftConfig();
                holder.changeSide.setImageDrawable(getResources().getDrawable(R.drawable.ic_three_arrows_left));

            }
        }
    }
    /**
     * Places the change-side FAB. In portrait it goes on the edge opposite the strip (right when
     * side is 0, left otherwise), with top alignment cleared. In landscape it is aligned to the
     * top and centered, after both horizontal alignments are cleared.
     */
    private void moveSwitch(){
        if(isPortrait){
            changeSideParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
            if(side==0){
                changeSideParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                changeSideParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
            }else{
                changeSideParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                changeSideParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
            }
        }else{
            changeSideParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            changeSideParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
            changeSideParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
            changeSideParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        holder.changeSide.setLayoutParams(changeSideParams);

    }
    /**
     * Scales a distance from the short side to the long side by screenWidth/screenHeight,
     * multiplying before the integer division. For example, 540 with sides 1920 and 1080 gives
     * 1036800/1080 = 960; the division truncates before Math.round sees the value.
     */
    private int convertLengthFromShortToLong(int shortSize){

        return Math.round(screenWidth * shortSize/screenHeight);
    }
    /**
     * Inverse scaling from the long side to the short side: 960 with the same sides gives
     * 1080*960/1920 = 540.
     */
    private int convertLengthFromLongToShort(int longSize){

        return Math.round(screenHeight * longSize/screenWidth);
    }
    /**
     * Lays the horizontal strip from pos to pos+length, with the right selector's margin chosen so
     * its far edge lands on the end. For example, pos 200, length 400 and selector width 48 give a
     * margin of 552, so the selector ends at 600.
     */
    private void sideToBottomParams(){
        leftSelParams.leftMargin = pos;
        rightSelParams.leftMargin = pos + length - rightSelParams.width;
        bDLength = length;
        bDParamsH.width = bDLength;
        holder.leftSelector.setLayoutParams(leftSelParams);
        holder.rightSelector.setLayoutParams(rightSelParams);
        holder.borderDetectorH.setLayoutParams(bDParamsH);
    }
    /**
     * Vertical counterpart of sideToBottomParams: the bottom selector's top margin is pos+length
     * minus its height, and the strip height becomes length.
     */
    private void bottomToSideParams(){

        topSelParams.topMargin = pos;
        botSelParams.topMargin = pos + length - botSelParams.height;
        bDLength = length;
        bDParamsV.height = bDLength;
        holder.topSelector.setLayoutParams(topSelParams);
        holder.botSelector.setLayoutParams(botSelParams);
        holder.borderDetectorV.setLayoutParams(bDParamsV);
    }
    /**
     * Places the vertical and horizontal strips from the same pos and length, since in landscape
     * either may be shown; the set for the other edge stays hidden.
     */
    private void landscapeParams(){
        topSelParams.topMargin = pos;
        botSelParams.topMargin = pos + length - botSelParams.height;
        leftSelParams.leftMargin = pos;
        rightSelParams.leftMargin = pos + length - rightSelParams.width;
        bDLength = length;
        bDParamsV.height = bDLength;
        bDParamsH.width = bDLength;

        holder.topSelector.setLayoutParams(topSelParams);
        holder.botSelector.setLayoutParams(botSelParams);
        holder.leftSelector.setLayoutParams(leftSelParams);
        holder.rightSelector.setLayoutParams(rightSelParams);
        holder.borderDetectorV.setLayoutParams(bDParamsV);
        holder.borderDetectorH.setLayoutParams(bDParamsH);
    }
    /**
     * Used when editing begins in landscape, after editing has been set true. It repositions both
     * strips, switches to the horizontal set for the bottom edge, then reapplies the side layout
     * and the change-side FAB.
     */
    private void portraitToLandscapeConfig(){
        landscapeParams();
        Log.d("setfa","por2land, before sideL=3 - setBottom");
        if(!isPortrait && side == 3 && editing){
            Log.d("setfa","por2land, sideL=3 - setBottom");
            setBottomConfig();
        }
        if(editing){
            setCurrentSide();
            moveSwitch();
        }
    }
    /**
     * Portrait only ever uses the vertical strip, so only its selectors and its height are set.
     */
    private void portraitParams(){
        topSelParams.topMargin = pos;
        botSelParams.topMargin = pos + length - botSelParams.height;
        bDLength = length;
        bDParamsV.height = bDLength;
        holder.topSelector.setLayoutParams(topSelParams);
        holder.botSelector.setLayoutParams(botSelParams);
        holder.borderDetectorV.setLayoutParams(bDParamsV);
    }

    /**
     * Used when editing begins in portrait. It repositions the vertical strip from pos and length,
     * makes the vertical set visible, then applies the side layout and moves the change-side FAB.
     */
    private void landscapeToPortraitConfig(){
        portraitParams();

        if(editing){
            setSideConfig();
            setCurrentSide();
            moveSwitch();
        }
    }

    /**
     * Stacks the cancel FAB above the edit FAB at the bottom-right. Every rule the top-left and
     * bottom-left configs may have added is removed first, since RelativeLayout keeps rules across
     * these calls. The edit FAB's 16dp top margin is applied only on API 21 and up.
     */
    private void fabsToBottomRightConfig(){
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
        editParams.addRule(RelativeLayout.BELOW,0);
        editParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
        editParams.addRule(RelativeLayout.RIGHT_OF,0);
        editParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
        editParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        editParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        cancelParams.addRule(RelativeLayout.ABOVE,R.id.fab_edit);
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cancelParams.rightMargin = Math.round(24 * metrics.density);
        cancelParams.bottomMargin = 0;
        if(Build.VERSION.SDK_INT>=21){
            editParams.topMargin = Math.round(16 * metrics.density);
        }else{
            editParams.topMargin = 0;
        }


        holder.edit.setLayoutParams(editParams);
        holder.cancel.setLayoutParams(cancelParams);
    }
    /**
     * Reuses the bottom-right stacking and only drops the right alignment, so both FABs fall to
     * the left by RelativeLayout's default. It therefore depends on the rules
     * fabsToBottomRightConfig set earlier.
     */
    private void fabsToBottomLeftConfig(){
        editParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
        editParams.leftMargin = Math.round(24 * metrics.density);

        holder.edit.setLayoutParams(editParams);
        holder.cancel.setLayoutParams(cancelParams);
    }
    /**
     * Puts the cancel FAB at the top-left. In portrait the edit FAB sits below it; in landscape it
     * sits to its right with a 24dp top margin. The 16dp gap next to the cancel FAB is added only
     * on API 21 and up.
     */
    private void fabsToTopLeftConfig(){
        editParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
        editParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
        cancelParams.addRule(RelativeLayout.ABOVE,0);
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        if(isPortrait){
            editParams.leftMargin = Math.round(24* metrics.density);
            cancelParams.bottomMargin = 0;
            if(Build.VERSION.SDK_INT>=21){
                editParams.topMargin = Math.round(16* metrics.density);
            }else{
                editParams.topMargin = 0;
            }
            editParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
            editParams.addRule(RelativeLayout.BELOW,R.id.fab_cancel);
            editParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }else{
            editParams.topMargin = Math.round(24* metrics.density);
            if(Build.VERSION.SDK_INT>=21){
                editParams.leftMargin = Math.round(16* metrics.density);
            }else{
                editParams.leftMargin = Math.round(0);
            }
            cancelParams.rightMargin = 0;
            editParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
            editParams.addRule(RelativeLayout.RIGHT_OF,R.id.fab_cancel);
            editParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }

        holder.edit.setLayoutParams(editParams);
        holder.cancel.setLayoutParams(cancelParams);
    }

    /**
     * A first back press (not an auto-repeat) navigates up to the parent instead of the default
     * back behaviour. List preference changes not saved with the toolbar button are dropped, while
     * a location saved by leaving edit mode stays stored.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            NavUtils.navigateUpFromSameTask(this);
            handled = true;
        }
        if (!handled)
            handled = super.onKeyDown(keyCode, event);
        return handled;
    }
    /**
     * Shows the save button and turns the arrow into an X when any working preference differs from
     * the record, or when compareBDDs returns true. It reverses this when all of them match again.
     * For example, picking a new sensitivity and then the original one shows the button once and
     * hides it once.
     */
    private void checkIfPrefsChanged(){
        Log.d("defa","checkIfPrefsChanged:"+ (pos!=detectorData.getPosition()) + " " +(length!=detectorData.getLength()) + " " +
                (sensitivity!=detectorData.getWidth()) + " " + (side!=detectorData.getSide())+ " " + (hapticFeedback!=detectorData.getHapticFeedback()) + " " + (appearance!=detectorData.getAppearance())+" "+actions.compareBDDs(detectorData.getActions()));
        if(sensitivity != detectorData.getWidth() || hapticFeedback!=detectorData.getHapticFeedback() || appearance!=detectorData.getAppearance() || actions.compareBDDs(detectorData.getActions())) {//position modifications are left out, they're saved separately
            if (!isPrefModified) {
                isPrefModified = true;
                TransitionManager.beginDelayedTransition(toolbar);
                saveButton.setVisibility(View.VISIBLE);
                materialMenu.animateIconState(MaterialMenuDrawable.IconState.X,false);
            }
        } else {
            if (isPrefModified) {
                isPrefModified = false;
                TransitionManager.beginDelayedTransition(toolbar);
                saveButton.setVisibility(View.GONE);
                materialMenu.animateIconState(MaterialMenuDrawable.IconState.ARROW,false);
            }
        }
    }

    /**
     * Opens a single-choice list for one preference, with the current value preselected as a list
     * position. A selection stores the chosen position itself rather than the matching entry of
     * the values array; for example, tapping the third item sets the value to 2. Unknown codes
     * fall through to the sensitivity lists.
     */
    private void showPrefDialog(final int whichPref) {
        CharSequence[] entries, entrieValues;
        int preselected;
        switch(whichPref){
            case APPEARANCE:
                entries = getResources().getStringArray(R.array.borderDetectorAppearance_entries);
                entrieValues = getResources().getStringArray(R.array.borderDetectorAppearance_values);
                preselected = appearance;
                break;
            case HAPTIC_FEEDBACK:
                entries = getResources().getStringArray(R.array.haptic_feedback_entries);
                entrieValues = getResources().getStringArray(R.array.haptic_feedback_values);
                preselected = hapticFeedback;
                break;
            default:
            case SENSITIVITY:
                entries = getResources().getStringArray(R.array.borderDetectorWidth_entries);
                entrieValues = getResources().getStringArray(R.array.borderDetectorWidth_values);
                preselected = sensitivity;
                break;
        }
        Log.d("defa","preselected: "+preselected);
        final CharSequence[] sequences = entrieValues;

        MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(mContext)
                .title(getTitle())
                .negativeText(R.string.negative_button_generic)
                .items(entries)
                .itemsCallbackSingleChoice(preselected, new MaterialDialog.ListCallbackSingleChoice() {

                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // A negative position or a null values array leaves every field untouched,
                        // and each accepted choice re-runs the change check.
                        if (which>=0 && sequences != null ) {
                            switch(whichPref){
                                case APPEARANCE:
                                    appearance = which;
                                    checkIfPrefsChanged();
                                    break;
                                case HAPTIC_FEEDBACK:
                                    hapticFeedback = which;
                                    checkIfPrefsChanged();
                                    break;
                                case SENSITIVITY:
                                    sensitivity = which;
                                    checkIfPrefsChanged();
                                    break;
                            }
                        }
                        return false;
                    }

                });
        mBuilder.show();
    }
    /**
     * Handles every click on the screen: toolbar save, the preference rows and the three edit-mode
     * FABs.
     */
    @Override
    public void onClick(View v) {
        Transition transition;
        switch (v.getId()) {
            case R.id.save_button:
                //Here we do more or less the reverse of initializing the values
                detectorData.setEnabled(true);
                // Only the enabled flag and the list preferences are written here; position,
                // length and side are saved when leaving edit mode.
                detectorData.setWidth(sensitivity);
                detectorData.setHapticFeedback(hapticFeedback);
                detectorData.setAppearance(appearance);
                // The database write runs on a background thread, and navigation does not wait for
                // it to finish.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new BorderDetectorsDBAccess(mContext).updateBorderDetector(detectorData);
                    }
                });
                thread.start();
                NavUtils.navigateUpFromSameTask(this);//Go back to the previous activity and clear the parent activities
                break;


            case R.id.action_pref:
                // The actions screen receives the id and the orientation; no result is read back
                // here.
                Intent intent = new Intent(this, BorderDetectorActionsActivity.class);
                intent.putExtra("id", detectorID);
                intent.putExtra("orientation",isPortrait);

                startActivity(intent);
                break;

            case R.id.color_pref:
                colorPref();
                break;
            case R.id.appearance_pref:
                showPrefDialog(APPEARANCE);
                break;

            case R.id.haptic_pref:
                showPrefDialog(HAPTIC_FEEDBACK);
                break;

            case R.id.sensitivity_pref:
                showPrefDialog(SENSITIVITY);
                break;

            case R.id.delete_pref:
                deletePref();
                break;

            // The transition is picked from the side before it changes. In landscape, the right
            // edge (2) animates to the bottom and the bottom (3) back to a side; anything else is
            // a side-to-side swap.
            case R.id.fab_change_side:
                if(!isPortrait && (side == 2 || side == 3)){
                    if(side == 2){
                        transition = getSideBottomTransition();
                    }else{
                        transition = getBottomSideTransition();
                    }
                }else{
                    transition = getSideTransition();
                }
                TransitionManager.beginDelayedTransition((ViewGroup) holder.root, transition);

                // Portrait toggles between 0 and 2. Landscape steps 0, 1, 2, 3 and wraps, and
                // setCurrentSide turns 1 into 2.
                if(isPortrait){
                    side = (side + 2) % 4;
                }else{
                    side = (side + 1) % 4;
                }
                Log.d("ausefa","change side, isP:"+isPortrait +" side:"+side);
                // pos and length are measured along the edge, so crossing between a short side and
                // the long bottom rescales them. For example, 540 on a side edge becomes 960 on
                // the bottom of a 1920x1080 screen.
                if(!isPortrait && side == 3){
                    Log.d("zxc","short to long!");
                    pos = convertLengthFromShortToLong(pos);
                    length = convertLengthFromShortToLong(length);
                }else if(!isPortrait && side == 0){
                    Log.d("zxc","long to short!");
                    pos = convertLengthFromLongToShort(pos);
                    length = convertLengthFromLongToShort(length);
                }
                // Runs after the side and its rescaled values are set; the delayed transition
                // started above animates the resulting layout changes.
                setCurrentSide();
                moveSwitch();

                break;
            case R.id.fab_edit:
                // editing is set before the config calls, because setCurrentSide and the
                // orientation helpers only apply the edit layout when it is true.
                if (!editing) {
                    editing = true;
                    TransitionManager.beginDelayedTransition((ViewGroup) holder.root, getEditTransition(true));
                    // Both helpers re-derive selector positions from pos and length, which also
                    // discards the positions left over from a cancelled drag.
                    if(isPortrait){
                        landscapeToPortraitConfig();
                    }else{
                        portraitToLandscapeConfig();
                    }
                    holder.background.setVisibility(View.VISIBLE);
                    holder.cancel.setVisibility(View.VISIBLE);
                    holder.changeSide.setVisibility(View.VISIBLE);
                    // Only the set for the current edge is shown; the other one stays hidden.
                    if(!isPortrait && side==3) { //bottom edge in landscape
                        holder.borderDetectorH.setVisibility(View.VISIBLE);
                        holder.leftSelector.setVisibility(View.VISIBLE);
                        holder.rightSelector.setVisibility(View.VISIBLE);
                        holder.leftLine.setVisibility(View.VISIBLE);
                        holder.rightLine.setVisibility(View.VISIBLE);
                    }else{
                        holder.borderDetectorV.setVisibility(View.VISIBLE);
                        holder.topSelector.setVisibility(View.VISIBLE);
                        holder.botSelector.setVisibility(View.VISIBLE);
                        holder.topLine.setVisibility(View.VISIBLE);
                        holder.botLine.setVisibility(View.VISIBLE);

                    }

                    // Spinning to 360 and resetting to 0 at the end keeps each later spin starting
                    // from 0.
                    Runnable endNoHome = new Runnable() {
                        @Override
                        public void run() {
                            holder.edit.setRotation(0);
                        }
                    };

                    // withEndAction needs API 16, so older devices just swap the icon. Newer ones
                    // swap it 100 ms into the spin.
                    if (Build.VERSION.SDK_INT >= 16) {
                        holder.edit.animate().rotation(360).setDuration(MyAnimationUtils.getEnterDuration(mContext)).withEndAction(endNoHome);
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                holder.edit.setImageDrawable(getResources().getDrawable(R.drawable.ic_done_white_24dp));
                            }
                        }, 100);
                    } else {
                        holder.edit.setImageDrawable(getResources().getDrawable(R.drawable.ic_done_white_24dp));
                    }

                    // Message code 15 is sent with an empty bundle to the running floating
                    // service.
                    if(FloatingLauncherAndDetector.isRunning){
                        Log.d("tmfa"," sending hide detectors!");
                        FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 15, new Bundle(), null, StandOutWindow.DISREGARD_ID);
                    }

                } else {
                    // Leaving edit mode hides every edit view, returns the FABs to the
                    // bottom-right and persists pos, length and side.
                    TransitionManager.beginDelayedTransition((ViewGroup) holder.root, getEditTransition(false));
                    holder.background.setVisibility(View.GONE);
                    holder.borderDetectorV.setVisibility(View.GONE);
                    holder.borderDetectorH.setVisibility(View.GONE);
                    holder.topSelector.setVisibility(View.GONE);
                    holder.botSelector.setVisibility(View.GONE);
                    holder.leftSelector.setVisibility(View.GONE);
                    holder.rightSelector.setVisibility(View.GONE);
                    holder.topLine.setVisibility(View.GONE);
                    holder.botLine.setVisibility(View.GONE);
                    holder.leftLine.setVisibility(View.GONE);
                    holder.rightLine.setVisibility(View.GONE);
                    holder.cancel.setVisibility(View.GONE);
                    holder.changeSide.setVisibility(View.GONE);

                    fabsToBottomRightConfig();

                    editing = false;
                    Runnable endNoHome = new Runnable() {
                        @Override
                        public void run() {
                            holder.edit.setRotation(0);
                        }
                    };

                    if (Build.VERSION.SDK_INT >= 16) {
                        holder.edit.animate().rotation(360).setDuration(200).withEndAction(endNoHome);
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                holder.edit.setImageDrawable(getResources().getDrawable(R.drawable.ic_mode_edit_white_24dp));
                            }
                        }, 100);
                    } else {
                        holder.edit.setImageDrawable(getResources().getDrawable(R.drawable.ic_mode_edit_white_24dp));
                    }
                    // detectorData is updated inside the background thread and then written.
                    // fab_cancel later restores from it, so it holds the last saved location.
                    thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            detectorData.setLength(length);
                            detectorData.setPosition(pos);
                            detectorData.setSide(side);
                            Log.d("ausefa","saving, side:"+detectorData.getSide());
                            new BorderDetectorsDBAccess(mContext).updateDetectorLocation(detectorData);
                            FirebaseAnalytics.getInstance(mContext).logEvent(getResources().getString(R.string.event_edited_bd_pos),null);
                        }
                    });
                    thread.start();//save the new location
                    // Message code 16 is sent with no bundle, both here and on cancel.
                    if(FloatingLauncherAndDetector.isRunning){
                        FloatingLauncherAndDetector.sendData(mContext,FloatingLauncherAndDetector.class,StandOutWindow.DISREGARD_ID,16,null,null,StandOutWindow.DISREGARD_ID);
                    }
                }
                break;
            case R.id.fab_cancel://We just undo modifications we may have done, and exit editing mode.
                // The hide sequence matches leaving edit mode, but nothing is written.
                TransitionManager.beginDelayedTransition((ViewGroup) holder.root, getEditTransition(false));
                holder.background.setVisibility(View.GONE);
                holder.borderDetectorV.setVisibility(View.GONE);
                holder.borderDetectorH.setVisibility(View.GONE);
                holder.topSelector.setVisibility(View.GONE);
                holder.botSelector.setVisibility(View.GONE);
                holder.leftSelector.setVisibility(View.GONE);
                holder.rightSelector.setVisibility(View.GONE);
                holder.topLine.setVisibility(View.GONE);
                holder.botLine.setVisibility(View.GONE);
                holder.leftLine.setVisibility(View.GONE);
                holder.rightLine.setVisibility(View.GONE);
                holder.cancel.setVisibility(View.GONE);
                holder.changeSide.setVisibility(View.GONE);

                fabsToBottomRightConfig();

                //Undo modifications to pos, length and side related to edit mode.
                pos = detectorData.getPosition();
                // Restoring from the record means the next edit session starts from the saved
                // location, since entering edit mode recomputes the selectors from these fields.
                length = detectorData.getLength();
                side = detectorData.getSide();

                editing = false;
                Runnable endNoHome = new Runnable() {
                    @Override
                    public void run() {
                        holder.edit.setRotation(0);
                    }
                };

                if (Build.VERSION.SDK_INT >= 16) {
                    holder.edit.animate().rotation(360).setDuration(200).withEndAction(endNoHome);
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            holder.edit.setImageDrawable(getResources().getDrawable(R.drawable.ic_mode_edit_white_24dp));
                        }
                    }, 100);
                } else {
                    holder.edit.setImageDrawable(getResources().getDrawable(R.drawable.ic_mode_edit_white_24dp));
                }
                if(FloatingLauncherAndDetector.isRunning) {
                    FloatingLauncherAndDetector.sendData(mContext, FloatingLauncherAndDetector.class, StandOutWindow.DISREGARD_ID, 16, null, null, StandOutWindow.DISREGARD_ID);
                }
                break;
        }
    }
    /**
     * Deletes the record on the UI thread, updates user-data counters in the background, then
     * opens the general detectors screen. FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an
     * existing instance of that screen in the task instead of stacking a new copy on top.
     */
    private void deletePref(){
        new BorderDetectorsDBAccess(mContext).deleteBorderDetector(detectorID);
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserDataUtils.updateMoreThanTwoDetectors(mContext.getApplicationContext());
                UserDataUtils.updateMaxNumBDActions(mContext.getApplicationContext());
            }
        }).start();
        Intent intent = new Intent(this,BorderDetectorGeneralActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    /**
     * Shows the color picker fragment with the current color, the detector id and flags marking
     * that it was opened from this screen.
     */
    private void colorPref(){
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt("color",detectorData.getColor());
        args.putString("pref_name", "bd_color");
        args.putInt("detector_id", detectorData.getId());
        args.putBoolean("from_bd_config",true);
        args.putBoolean("opening",true);
        colorPickerDialog.setArguments(args);
        colorPickerDialog.show(((Activity) mContext).getFragmentManager(), "detector_color");
    }
    /**
     * Updates only the in-memory record and redraws the preview circle; nothing here writes the
     * color to the database.
     */
    public void onColorChanged(int color){
        detectorData.setColor(color);
        ((ImageView)colorPref.findViewById(R.id.color_pref_iv)).setImageBitmap(getPreviewBitmap(detectorData.getColor()));
    }
    /**
     * Side-to-bottom swap: the vertical selectors, lines and strip scale out first, then the
     * horizontal ones scale in, one after the other.
     */
    private Transition getSideBottomTransition(){
        ScaleTransition scaleOut = new ScaleTransition(mContext), scaleIn = new ScaleTransition(mContext);
        scaleOut.addTarget(R.id.top_selector);
        scaleOut.addTarget(R.id.bottom_selector);
        scaleOut.addTarget(R.id.top_line);
        scaleOut.addTarget(R.id.bottom_line);
        scaleOut.addTarget(R.id.border_detector_v);
        scaleIn.addTarget(R.id.left_selector);
        scaleIn.addTarget(R.id.right_selector);
        scaleIn.addTarget(R.id.left_line);
        scaleIn.addTarget(R.id.right_line);
        scaleIn.addTarget(R.id.border_detector_h);
        scaleIn.setDuration(getResources().getInteger(R.integer.consecutive_anim_duration_enter));
        scaleOut.setDuration(getResources().getInteger(R.integer.consecutive_anim_duration_exit));
        return MyAnimationUtils.SequenceOfTransitions(scaleOut,scaleIn);
    }
    /**
     * Bottom-to-side swap: the horizontal set scales out while the FABs move, then the vertical
     * set scales in while its selectors rotate.
     */
    private Transition getBottomSideTransition(){
        ScaleTransition scaleIn = new ScaleTransition(mContext), scaleOut = new ScaleTransition(mContext);
        scaleIn.addTarget(R.id.top_selector);
        scaleIn.addTarget(R.id.bottom_selector);
        scaleIn.addTarget(R.id.top_line);
        scaleIn.addTarget(R.id.bottom_line);
        scaleIn.addTarget(R.id.border_detector_v);
        scaleOut.addTarget(R.id.left_selector);
        scaleOut.addTarget(R.id.right_selector);
        scaleOut.addTarget(R.id.left_line);
        scaleOut.addTarget(R.id.right_line);
        scaleOut.addTarget(R.id.border_detector_h);
        scaleOut.setDuration(getResources().getInteger(R.integer.consecutive_anim_duration_enter));
        scaleIn.setDuration(getResources().getInteger(R.integer.consecutive_anim_duration_exit));

        OutMoveInFabTransition fabsTransition = new OutMoveInFabTransition();
        Rotate rotation = new Rotate();
        rotation.addTarget(R.id.bottom_selector);
        rotation.addTarget(R.id.top_selector);
        // The two parallel groups run in sequence, so the vertical views only appear after the
        // horizontal ones are gone.
        return MyAnimationUtils.SequenceOfTransitions(MyAnimationUtils.ParallelTransitions(scaleOut,fabsTransition), MyAnimationUtils.ParallelTransitions(scaleIn,rotation));
    }
    /**
     * Side-to-side swap in which durations grow with the distance crossed, taken as the display
     * width minus each selector's side margin dimension. In portrait the selectors move and rotate
     * across the screen after a 100 ms delay while the FABs leave and return. In landscape the
     * strip views are handled by OutMoveInFabTransition without the bounds change.
     */
    private Transition getSideTransition() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int topDistance = Math.round(dm.widthPixels - getResources().getDimension(R.dimen.bd_top_selector_margin_side)), bottomDistance = Math.round(dm.widthPixels - getResources().getDimension(R.dimen.bd_bottom_selector_margin_side));

        Rotate rotationBottom = new Rotate(), rotationTop = new Rotate();
        rotationBottom.addTarget(R.id.bottom_selector);
        rotationBottom.setDuration(MyAnimationUtils.getMovementDuration(bottomDistance, mContext));
        rotationTop.addTarget(R.id.top_selector);
        rotationTop.setDuration(MyAnimationUtils.getMovementDuration(topDistance, mContext));

        Rotate rotationFAB = new Rotate();
        rotationFAB.addTarget(R.id.fab_change_side);

        ChangeBounds cbTop = new ChangeBounds(), cbBottom = new ChangeBounds();
        cbTop.addTarget(R.id.top_selector);
        cbTop.addTarget(R.id.top_line);
        cbTop.setDuration(MyAnimationUtils.getMovementDuration(topDistance, mContext));
        cbBottom.addTarget(R.id.bottom_selector);
        cbBottom.addTarget(R.id.bottom_line);
        cbBottom.setDuration(MyAnimationUtils.getMovementDuration(bottomDistance, mContext));

        OutMoveInFabTransition disappearAppear = new OutMoveInFabTransition();
        disappearAppear.addTarget(R.id.fab_change_side);
        disappearAppear.addTarget(R.id.fab_edit);
        disappearAppear.addTarget(R.id.fab_cancel);
        disappearAppear.addTarget(R.id.fab_cancel);
        disappearAppear.setInterpolator(MyAnimationUtils.getFastOutSlowInInterpolator(mContext));

        OutMoveInFabTransition bdTransition = new OutMoveInFabTransition();
        bdTransition.addTarget(R.id.border_detector_v);
        bdTransition.addTarget(R.id.line_detector_v);
        bdTransition.setInterpolator(MyAnimationUtils.getFastOutSlowInInterpolator(mContext));


        // Propagation orders the FAB animations by distance from one edge. It reads side before
        // the change: in landscape it is top when leaving the left edge and right otherwise.
        SidePropagation fabsPropagation = new SidePropagation();
        if(isPortrait){
            fabsPropagation.setSide(Gravity.BOTTOM);

        }else{
            fabsPropagation.setSide(side==0 ? Gravity.TOP : Gravity.RIGHT);
        }
        disappearAppear.setPropagation(fabsPropagation);

        disappearAppear.setDuration(getResources().getInteger(R.integer.edit_bd_fab_duration));
        if(!isPortrait){

            // In landscape the strip's whole set, both vertical and horizontal, goes through the
            // same transition.
            bdTransition.addTarget(R.id.left_selector);
            bdTransition.addTarget(R.id.right_selector);
            bdTransition.addTarget(R.id.top_selector);
            bdTransition.addTarget(R.id.bottom_selector);
            bdTransition.addTarget(R.id.border_detector_h);
            bdTransition.addTarget(R.id.line_detector_h);
            bdTransition.addTarget(R.id.top_line);
            bdTransition.addTarget(R.id.bottom_line);
            bdTransition.addTarget(R.id.left_line);
            bdTransition.addTarget(R.id.right_line);

        }

        TransitionSet editorsTransition = MyAnimationUtils.ParallelTransitions(rotationBottom, rotationTop, cbBottom, cbTop, bdTransition);
        // In portrait the selectors and strip start 100 ms after the FABs begin moving.
        editorsTransition.setStartDelay(100);
        return isPortrait ? MyAnimationUtils.ParallelTransitions(rotationFAB, disappearAppear,editorsTransition) : MyAnimationUtils.ParallelTransitions(rotationFAB, rotationBottom, rotationTop,  disappearAppear,bdTransition);
    }

    /**
     * Builds the enter or exit choreography for edit mode from parallel parts with staggered start
     * delays. Entering builds up the background, then the FABs (40 ms), the strip and selectors
     * (170 ms) and the lines (240 ms). Exiting plays this back in reverse, from the lines at 0 ms
     * to the background at 140 ms. SidePropagation at speed 2 further offsets views by their
     * distance from the top in portrait or the left in landscape.
     */
    private Transition getEditTransition(boolean entering) {
        SidePropagation propagation = new SidePropagation();
        propagation.setPropagationSpeed(2f);

        if(isPortrait){
            propagation.setSide(Gravity.TOP);
        }else{
            propagation.setSide(Gravity.LEFT);
        }
        int duration;
        if (entering) {
            duration = MyAnimationUtils.getEnterDuration(mContext);
        } else {
            duration = MyAnimationUtils.getExitDuration(mContext);
        }
        Fade backgroundFade = new Fade();
        backgroundFade.addTarget(R.id.dark_background);
        backgroundFade.setDuration(duration);

        ScaleTransition selectorsTransition = new ScaleTransition(mContext);
        selectorsTransition.setInterpolator(new AccelerateDecelerateInterpolator());
        selectorsTransition.addTarget(R.id.left_selector);
        selectorsTransition.addTarget(R.id.right_selector);
        selectorsTransition.addTarget(R.id.top_selector);
        selectorsTransition.addTarget(R.id.bottom_selector);
        selectorsTransition.setPropagation(propagation);
        selectorsTransition.setDuration(duration);

        // Strip transitions for the vertical and horizontal strips, each built with its own mode
        // argument and the shared duration.
        ScaleTransition sideDetectorTransition = new ScaleTransition(1,mContext);
        sideDetectorTransition.addTarget(R.id.border_detector_v);
        sideDetectorTransition.setDuration(duration);

        ScaleTransition bottomDetectorTransition = new ScaleTransition(2, mContext);
        bottomDetectorTransition.addTarget(R.id.border_detector_h);
        bottomDetectorTransition.setDuration(duration);

        Fade sideLinesTransition = new Fade();
        sideLinesTransition.addTarget(R.id.top_line);
        sideLinesTransition.addTarget(R.id.bottom_line);
        sideLinesTransition.setPropagation(propagation);
        sideLinesTransition.setDuration(duration);

        SlideTransition bottomLinesTransition = new SlideTransition(1, mContext);
        bottomLinesTransition.addTarget(R.id.left_line);
        bottomLinesTransition.addTarget(R.id.right_line);
        bottomLinesTransition.setPropagation(propagation);
        bottomLinesTransition.setDuration(duration);

        ScaleTransition fabsTransition = new ScaleTransition(mContext);
        fabsTransition.addTarget(R.id.fab_cancel);
        fabsTransition.addTarget(R.id.fab_change_side);
        fabsTransition.setPropagation(propagation);
        // The FABs finish 30 ms sooner than the other parts.
        fabsTransition.setDuration(duration - 30);

        // Animates the edit FAB between corners, since the FAB configs change its rules in the
        // same frame as the visibility changes.
        ChangeBounds cbEdit = new ChangeBounds();
        cbEdit.addTarget(R.id.fab_edit);
        cbEdit.setInterpolator(MyAnimationUtils.getFastOutSlowInInterpolator(mContext));



        TransitionSet set;
        if (entering) {
            backgroundFade.setStartDelay(0);
            fabsTransition.setStartDelay(40);
            sideDetectorTransition.setStartDelay(170);
            bottomDetectorTransition.setStartDelay(170);
            selectorsTransition.setStartDelay(170);
            sideLinesTransition.setStartDelay(240);
            bottomLinesTransition.setStartDelay(240);
            set = MyAnimationUtils.ParallelTransitions(backgroundFade, selectorsTransition, sideLinesTransition, sideDetectorTransition, bottomLinesTransition, bottomDetectorTransition, fabsTransition, cbEdit);

        } else {
            sideLinesTransition.setStartDelay(0);
            bottomLinesTransition.setStartDelay(0);
            sideDetectorTransition.setStartDelay(40);
            bottomDetectorTransition.setStartDelay(40);
            selectorsTransition.setStartDelay(60);
            fabsTransition.setStartDelay(120);
            backgroundFade.setStartDelay(140);
            set = MyAnimationUtils.ParallelTransitions(sideLinesTransition, bottomLinesTransition, sideDetectorTransition, bottomDetectorTransition, selectorsTransition, fabsTransition, backgroundFade, cbEdit);

        }
        return set;
    }
    /**
     * Drag handler for the four selectors. Each move shifts the selector by the raw-screen delta
     * since the last event, adjusts bDLength by the same amount and clamps it: the strip may not
     * leave the screen or shrink below minHeight, which pushes the opposite selector instead. pos
     * and length follow every move. Down, move and up return true so the gesture keeps arriving;
     * other actions return false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.top_selector:
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // Raw coordinates are used because the selector moves under the finger,
                        // which would shift view-relative ones.
                        prevPos=(int) event.getRawY();
                        posDistInSelector = v.getTop() - prevPos;
                        moving=true;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Dragging the top selector down by 40 px adds 40 to its margin and takes
                        // 40 from the length.
                        int movement = (int) event.getRawY()-prevPos;
                        topSelParams.topMargin +=movement;
                        prevPos = (int) event.getRawY();
                        bDLength-=movement;
                        // Past the top edge, the overshoot is given back to the length and the
                        // margin is pinned at 0.
                        if(topSelParams.topMargin<0){
                            bDLength+=topSelParams.topMargin;
                            topSelParams.topMargin = 0;

                        }else if(bDLength<minHeight){
                            // Too short: the bottom selector is pushed down by the shortfall. For
                            // example, a length of 120 dragged 40 shorter gives 80, so with a 100
                            // px floor the bottom selector moves down 20.
                            int correction = minHeight - bDLength;
                            bDLength = minHeight;
                            botSelParams.topMargin += correction;
                            int screenHeight;
                            // The vertical span is the long side in portrait and the short side in
                            // landscape; the local variable shadows the field.
                            if(isPortrait){
                                screenHeight = screenWidth;
                            }else{
                                screenHeight = this.screenHeight;
                            }
                            int [] toolbarLoc = new int[2];
                            toolbar.getLocationOnScreen(toolbarLoc);
                            // If the pushed bottom selector runs past the span, counting the
                            // toolbar's on-screen top as an offset, both selectors move back up by
                            // the overflow.
                            correction = botSelParams.topMargin + botSelParams.height - (screenHeight) +toolbarLoc[1];
                            if(correction>0){
                                botSelParams.topMargin -=  correction;
                                topSelParams.topMargin -= correction;
                            }
                        }
                        // Both orientations record the top margin as pos and the clamped length as
                        // length.
                        bDParamsV.height = bDLength;
                        if(isPortrait){
                            pos = topSelParams.topMargin;
                            length = bDLength;
                        }else{
                            pos = topSelParams.topMargin;//same as in portrait
                            length = bDLength;
                        }

                        v.setLayoutParams(topSelParams);
                        holder.botSelector.setLayoutParams(botSelParams);
                        break;

                    case MotionEvent.ACTION_UP:
                        moving=false;
                        break;

                    default:
                        return false;
                }
                break;
            case R.id.bottom_selector:
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        prevPos=(int) event.getRawY();
                        moving=true;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        Log.d("setfa","botSel principi , bDLength:"+bDLength);
                        // Dragging the bottom selector moves its margin and grows the length by
                        // the same delta.
                        int movement = (int) event.getRawY()-prevPos;
                        botSelParams.topMargin+=movement;
                        prevPos = (int) event.getRawY();
                        int screenHeight;
                        if(isPortrait){
                            screenHeight = screenWidth;
                        }else{
                            screenHeight = this.screenHeight;
                        }
                        bDLength+=movement;
                        // Any overflow past the vertical span is cut from both the margin and the
                        // length.
                        int correction = botSelParams.topMargin + botSelParams.height - (screenHeight)  ;
                        if(correction>0){
                            bDLength-=correction;
                            botSelParams.topMargin -= correction;
                        }else if(bDLength<minHeight){
                            // Too short: the top selector is pulled up by the shortfall, and if
                            // that takes it above 0, both selectors shift down by the overshoot.
                            correction = minHeight - bDLength;
                            bDLength = minHeight;
                            topSelParams.topMargin -= correction;
                            correction = topSelParams.topMargin;
                            if(correction<0){
                                botSelParams.topMargin -= correction;
                                topSelParams.topMargin -= correction;
                            }
                        }
                        bDParamsV.height = bDLength;
                        if(isPortrait){
                            pos = topSelParams.topMargin;
                            length = bDLength;
                        }else{
                            pos = topSelParams.topMargin;
                            length = bDLength;
                        }
                        holder.borderDetectorV.setLayoutParams(bDParamsV);
                        v.setLayoutParams(botSelParams);
                        Log.d("setfa","botSel final , bDLength:"+bDLength);

                        break;

                    case MotionEvent.ACTION_UP:
                        moving=false;
                        break;

                    default:
                        return false;
                }
                break;
            case R.id.left_selector:
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        prevPos=(int) event.getRawX();
                        posDistInSelector = v.getLeft() - prevPos;
                        moving=true;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Same clamping as the top selector, along x, with the horizontal span
                        // taken as the short side in portrait and the long side in landscape.
                        int movement = (int) event.getRawX()-prevPos;
                        leftSelParams.leftMargin +=movement;
                        prevPos = (int) event.getRawX();
                        bDLength-=movement;
                        if(leftSelParams.leftMargin<0){
                            bDLength+=leftSelParams.leftMargin;
                            leftSelParams.leftMargin = 0;
                        }else if(bDLength<minHeight){
                            int correction = minHeight - bDLength;
                            bDLength = minHeight;
                            rightSelParams.leftMargin+=correction;
                            int screenWidth;
                            if(isPortrait){
                                screenWidth = screenHeight;
                            }else{
                                screenWidth = this.screenWidth;
                            }
                            correction = rightSelParams.leftMargin + rightSelParams.width  - (screenWidth) ;
                            if(correction>0){
                                rightSelParams.leftMargin -= correction;
                                leftSelParams.leftMargin -= correction;
                            }
                        }
                        bDParamsH.width = bDLength;
                        // pos is always the left selector's margin, whichever end is dragged.
                        pos = leftSelParams.leftMargin;
                        length = bDLength;
                        v.setLayoutParams(leftSelParams);
                        holder.rightSelector.setLayoutParams(rightSelParams);
                        holder.borderDetectorH.setLayoutParams(bDParamsH);
                        break;

                    case MotionEvent.ACTION_UP:
                        moving=false;
                        break;

                    default:
                        return false;
                }
                break;
            case R.id.right_selector:
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        prevPos=(int) event.getRawX();
                        moving=true;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        Log.d("setfa","Rightsel principi, bDLength:"+bDLength);
                        // Dragging the right selector grows the length by the delta, cut back at
                        // the span's end or, when too short, pushing the left selector left and
                        // then both right if it passes 0.
                        int movement = (int) event.getRawX()-prevPos;
                        rightSelParams.leftMargin+=movement;
                        prevPos = (int) event.getRawX();
                        int screenWidth;
                        if(isPortrait){
                            screenWidth = screenHeight;
                        }else{
                            screenWidth = this.screenWidth;
                        }
                        bDLength+=movement;
                        Log.d("setfa","1 bDLength:"+bDLength);
                        int correction = rightSelParams.leftMargin + rightSelParams.width  - (screenWidth)  ;
                        if(correction>0){
                            bDLength-=correction;
                            rightSelParams.leftMargin -= correction;
                            Log.d("setfa","2 bDLength:"+bDLength);
                        }else if(bDLength<minHeight){
                            correction = minHeight - bDLength;
                            bDLength = minHeight;
                            leftSelParams.leftMargin-=correction;
                            correction = leftSelParams.leftMargin;
                            if(correction<0){
                                rightSelParams.leftMargin -= correction;
                                leftSelParams.leftMargin-=correction;
                            }
                        }
                        Log.d("setfa","3 bDLength:"+bDLength);
                        bDParamsH.width = bDLength;
                        pos = leftSelParams.leftMargin;
                        length = bDLength;
                        holder.borderDetectorH.setLayoutParams(bDParamsH);
                        holder.leftSelector.setLayoutParams(leftSelParams);
                        v.setLayoutParams(rightSelParams);
                        Log.d("setfa","Rightsel final, bDLength:"+bDLength);

                        break;

                    case MotionEvent.ACTION_UP:
                        moving=false;
                        break;

                    default:
                        return false;
                }
                break;
            // Touches on the dimmed background are consumed, so they stop there during edit mode.
            case R.id.dark_background:

                break;
            default:
                return false;
        }
        return true;

    }
    /**
     * Draws a 40dp circle swatch filled with the color and ringed by a 1dp outline in a darker
     * shade. The ring's radius is reduced by half the stroke width so the whole stroke stays
     * inside the bitmap. At density 2 this gives an 80 px bitmap, radius 40, and a ring at radius
     * 39 with a 2 px stroke.
     */
    private Bitmap getPreviewBitmap(int color) {
        float mDensity = mContext.getResources().getDisplayMetrics().density;
        int d = (int) (40 * mDensity);
        Bitmap bm = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bm);
        int width = bm.getWidth();
        float strokeWidth = 1 * mDensity;
        Paint paint = new Paint();
        Paint stroke = new Paint();

        paint.setAntiAlias(true);
        stroke.setAntiAlias(true);
        paint.setDither(true);
        stroke.setDither(true);

        paint.setColor(color);
        stroke.setColor(getDarkerColor(color));
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(strokeWidth);
        canvas.drawCircle(width / 2, width / 2, width / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawCircle(width / 2, width / 2, width / 2 - strokeWidth / 2, stroke);
        return bm;
    }
    /**
     * Darkens by scaling the HSV value to 80% while keeping hue and saturation. For example, pure
     * red FFFF0000 (value 1.0) drops to value 0.8, a red channel of 204, i.e. FFCC0000.
     */
    private int getDarkerColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    /**
     * Records the onResume time under this class name for the Firebase Performance app start
     * trace.
     */
    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("apps.ipsofacto.swiftopen.Settings.BorderDetectorConfigActivity");
        super.onResume();
    }

    /**
     * Records the onStart time, the third of the three lifecycle marks sent to the same trace.
     */
    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("apps.ipsofacto.swiftopen.Settings.BorderDetectorConfigActivity");
        super.onStart();
    }

    //Static classes.
    static class ViewHolder{
        /**
         * borderDetectorV and borderDetectorH are the vertical and horizontal strips, and edit
         * mode shows only one of them at a time; background is the dimmed overlay behind them.
         */
        View root, borderDetectorV,borderDetectorH, borderDetectorLine,background;
        ImageView topSelector, botSelector, leftSelector, rightSelector;
        Toolbar toolbar;
        View topLine, botLine, leftLine, rightLine;
        /**
         * edit toggles edit mode, cancel leaves it without saving, and changeSide moves the strip
         * to the next edge.
         */
        FloatingActionButton edit, cancel, changeSide;

    }

}
