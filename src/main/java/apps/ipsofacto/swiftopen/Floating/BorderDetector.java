/*
 * Turns one screen edge into a touch strip that fires configured actions when the finger swipes
 * away from it. The constructor copies a BorderDetectorData into fields and builds two views: a
 * full-size RelativeLayout background that receives touches through the given
 * AbstractTouchListener, and a thin line along the chosen edge. The listener passes events back
 * into onTouch, which records the down point, waits until the finger moves past the settings
 * threshold, then picks one action (by swipe angle when there are several) and hands it to
 * LauncherViewsManager. The appearance code and color decide how both views are painted, and the
 * orientation the detector was built for decides whether it is shown.
 */
package apps.ipsofacto.swiftopen.Floating;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import apps.ipsofacto.swiftopen.Models.BorderDetectorActions;
import apps.ipsofacto.swiftopen.Models.BorderDetectorData;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.GridUtils;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;

import com.google.firebase.perf.FirebasePerformance;

public class BorderDetector{

    // side: 0 = left, 1 = top, 2 = right, 3 = bottom
    int side;
    /**
     * Index into the borderDetectorWidth_dimens resource array, not a pixel size;
     * getWidthDimension turns it into pixels.
     */
    int width;
    /**
     * Extent of the strip along its edge: the background's height for left/right sides and its
     * width for top/bottom.
     */
    int length;
    /**
     * Offset along the edge; getBackgroundYPos reports it for left/right sides and
     * getBackgroundXPos for top/bottom.
     */
    int position; //point to manage tradeoff of centralization
    BorderDetectorActions actions;
    int color; // eventual color
    /**
     * Paint mode read by setBackgroundColors: 0 shows nothing, 1 a tinted area, 2 a tinted area
     * plus the line, 3 the line only.
     */
    int appearance;
    /**
     * Level handed to SettingsUtils.convertHapticFeedback; 0 turns vibration off.
     */
    int hapticFeedback;
    /**
     * Orientation the detector was configured for; compared with mViewsManager.isPortrait so the
     * detector only shows in that orientation.
     */
    boolean isBDPortrait;
    /**
     * Raw screen coordinates of the ACTION_DOWN that began the current gesture.
     */
    float firstX, firstY;
    /**
     * Cleared on ACTION_DOWN; while true no action fires, and it is set again by showDetector and
     * after a multi-action launch.
     */
    boolean isFirstTouch = true;
    /**
     * Keeps one gesture from firing more than once: later moves of the same touch are ignored
     * until the next ACTION_DOWN resets it.
     */
    boolean actionPerformed = false;

    Context mContext;
    LauncherViewsManager mViewsManager;

    //Background also handles touches, its tag holds the detector ID.
    RelativeLayout mBackgroundView;
    View mLineView;

    /**
     * Copies every setting from data, then builds the views tagged with the detector id, negated
     * for landscape detectors so a portrait and a landscape detector sharing an id get different
     * tags; for example id 5 in landscape becomes tag -5, which getID returns.
     */
    public BorderDetector(Context context, BorderDetectorData data, AbstractTouchListener touchListener, LauncherViewsManager viewsManager)
    {
        mContext = context;
        side = data.getSide();
        width = data.getWidth();
        color = data.getColor();
        length = data.getLength();
        position = data.getPosition();
        appearance = data.getAppearance();
        mViewsManager = viewsManager;
        isBDPortrait = data.isPortrait();
        hapticFeedback = data.getHapticFeedback();
        Log.d("detfa","detector id:"+data.getId()+"appearance:"+appearance);
        actions = new BorderDetectorActions(data.getId(), data.getActions(), mContext);
        initViews(data.isPortrait()? data.getId(): -data.getId(), touchListener);
    }

    /**
     * Receives events forwarded for this detector's background view. A gesture needs an
     * ACTION_DOWN first; each later non-UP event measures the straight-line distance from the down
     * point and, once it exceeds the move threshold, fires one action.
     */
    public void onTouch(MotionEvent event) {

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            firstX = event.getRawX();
            firstY = event.getRawY();
            isFirstTouch = false;
            actionPerformed=false;

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Release ends the gesture in the views manager whether or not an action fired.
            mViewsManager.onTouchStopped();

        }else {
            float distance = GridUtils.getDistance(firstX, firstY, event.getRawX(), event.getRawY());

            if(!isFirstTouch && !actionPerformed && distance > mViewsManager.mSettings.getMoveThreshold()) {
                //inject here the show trace
                mViewsManager.floatingLauncherAndDetector.showLauncherTrace = FirebasePerformance.getInstance().newTrace("show_launcher_trace");
                mViewsManager.floatingLauncherAndDetector.showLauncherTrace.start();
                //until here.
                manageHapticFeedback();
                // With a single action the direction does not matter: any swipe past the threshold
                // runs it.
                if(actions.getmNumberOfActions() == 1) {
                    CellData tmpCell = actions.getmActions().get(0);
                    // A type 4 cell without a launch intent stops here with a toast and a
                    // RuntimeException whose cause lists the service's state flags.
                    if(tmpCell.getType() == 4 && (tmpCell.getLaunchIntent() == null || tmpCell.getLaunchIntent().equals("")) ) {
                        //Intercepting
                        Toast.makeText(mContext,"Important bug, report please",Toast.LENGTH_SHORT).show();
                        throw new RuntimeException("no grid ID error", new Throwable("onTouch BD,"+" numAct:"+actions.getmNumberOfActions()+
                                " isRun:"+FloatingLauncherAndDetector.isRunning+
                                " isSetupFinished:"+((FloatingLauncherAndDetector) mContext).finishedSetup+
                                " isShowFinished:"+((FloatingLauncherAndDetector) mContext).finishedShow+
                                " closedByUser:"+((FloatingLauncherAndDetector) mContext).closedByUser) );
                    }
                    mViewsManager.performBorderDetectorAction(actions.getmActions().get(0));
                    actionPerformed = true;
                }
                else {
                    // Several actions: the swipe direction becomes an angle in degrees that is
                    // matched against the action dividers.
                    int angle;
                    if (side != 3) {
                        // Horizontal travel is measured away from the edge: the right side is
                        // mirrored so leftward motion counts as positive, and motion back toward
                        // the edge is clamped to 0 so the angle stays within 0..180.
                        int diffx = (int) (event.getRawX() - firstX);
                        if (side == 2)
                            //changing direction
                            diffx = -diffx;

                        if (diffx < 0)
                            // crosses -X axis
                            diffx = 0;



                        // Here atan2 gives -90..90, and (450 - a) % 360 rotates it so 0 is
                        // straight up, 90 straight inward and 180 straight down. Example: 100 px
                        // up with no sideways move gives 90, then (360 - 90 + 90) % 360 = 0; 100
                        // px inward and level gives 0, then 450 % 360 = 90.
                        angle = (int) Math.toDegrees(Math.atan2(firstY - event.getRawY(), diffx));
                        angle = (360 - angle + 90) % 360;

                    } else {
                        // The bottom edge is the portrait left side turned to landscape: 0 is
                        // leftward along the edge, 90 straight up and 180 rightward.
                        angle = (int) Math.toDegrees(Math.atan2(Math.abs(event.getRawY() - firstY), firstX - event.getRawX()));
                    }
                    // The slot GridUtils.findPositionInList returns for the angle among the
                    // dividers is shifted by one to index the action list.
                    CellData tmpCell = actions.getmActions().get(GridUtils.findPositionInList(actions.getmActionDividers(),angle)+1);
                    if(tmpCell.getType() == 4 && (tmpCell.getLaunchIntent() == null || tmpCell.getLaunchIntent().equals("")) ) {
                        //Intercepting
                        Toast.makeText(mContext,"Important bug, report please",Toast.LENGTH_SHORT).show();
                        throw new RuntimeException("no grid ID error", new Throwable("onTouch BD,"+" numAct:"+actions.getmNumberOfActions()+
                                " isRun:"+FloatingLauncherAndDetector.isRunning+
                                " isSetupFinished:"+((FloatingLauncherAndDetector) mContext).finishedSetup+
                                " isShowFinished:"+((FloatingLauncherAndDetector) mContext).finishedShow+
                                " closedByUser:"+((FloatingLauncherAndDetector) mContext).closedByUser) );
                    }
                    // Demands a fresh ACTION_DOWN before another action can fire, in addition to
                    // actionPerformed.
                    isFirstTouch = true; // maybe move to separated method..
                    mViewsManager.performBorderDetectorAction(tmpCell);
                    actionPerformed=true;
                }
                //inject here the show trace
                mViewsManager.floatingLauncherAndDetector.showLauncherTrace.stop();
                //until here.
            }
        }
    }

    /**
     * Re-arms the gate so moves arriving before a new ACTION_DOWN cannot fire an action.
     */
    public void showDetector(){
        isFirstTouch=true;
    }

    public void hideDetector(){
    }

    /**
     * Vibrates once per fired action. From API 23 the VIBRATE permission is checked first and the
     * pulse is skipped when it is not granted; older versions vibrate directly. The converted
     * level is passed to Vibrator.vibrate(long) as a duration in milliseconds.
     */
    private void manageHapticFeedback() {
        if(hapticFeedback != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                    Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(SettingsUtils.convertHapticFeedback(hapticFeedback));
                }
            } else {
                Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(SettingsUtils.convertHapticFeedback(hapticFeedback));
            }
        }

    }

    /**
     * Identity check against the background view, the view that receives this detector's touches.
     */
    protected boolean isThisDetector(View v) {
        return v == mBackgroundView;
    }

    /**
     * Stores the new color and repaints at once with the current appearance.
     */
    public void onColorChange(int colorPicked) {
        color = colorPicked;
        setBackgroundColors();

    }

    /**
     * INVISIBLE keeps both views in the layout, unlike the GONE used when the orientation does not
     * match.
     */
    public void temporarilyHideDetector() {
        mBackgroundView.setVisibility(View.INVISIBLE);
        mLineView.setVisibility(View.INVISIBLE);
    }

    public void temporarilyShowDetector() {
        mBackgroundView.setVisibility(View.VISIBLE);
        mLineView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the parent's message queue. The background is first removed from any previous
     * parent, since a view that already has a parent cannot be added to another; a detector built
     * for the other orientation is still attached but set GONE.
     */
    protected void attachBorderDetector(final FrameLayout parent) {
        parent.post(new Runnable() {
            @Override
            public void run() {
                if(isBDPortrait != mViewsManager.isPortrait) {
                    //If orientation is not the one in which the Bd has been created hide it.
                    mBackgroundView.setVisibility(View.GONE);
                }
                if(mBackgroundView.getParent()!= null){
                    ((ViewGroup) mBackgroundView.getParent()).removeView(mBackgroundView);}
                parent.addView(mBackgroundView);

            }
        });
    }

    /**
     * Removes the background, and the line inside it, from whatever container holds it; does
     * nothing when it is not attached.
     */
    protected void dettachView() {
        ViewGroup container = (ViewGroup) mBackgroundView.getParent();
        if(container != null) {
            container.removeView(mBackgroundView);
        }
    }

    /**
     * Swaps the listener on the background view, the only view here that takes touches.
     */
    public void resetTouchListener(AbstractTouchListener touchListener){
        mBackgroundView.setOnTouchListener(touchListener);
    }

    /**
     * The background fills its FrameLayout parent; the line is sized by getLineWidth and
     * getLineHeight, where -1 equals MATCH_PARENT, so it spans the edge and is thin across it.
     */
    private void initViews(int id, AbstractTouchListener listener) {
        mBackgroundView = new RelativeLayout(mContext);
        mLineView = new View(mContext);
        mBackgroundView.setTag(id);
        mBackgroundView.setOnTouchListener(listener);
        Log.d("drafa","init BD with touch: "+id);
        setBackgroundColors();

        FrameLayout.LayoutParams backgroundParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        mBackgroundView.setLayoutParams(backgroundParams);

        final RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(getLineWidth(), getLineHeight());
        setLineRules(lineParams);

        // Adding the line is deferred to the background's queue; visibility is only set VISIBLE
        // when orientations match, so a GONE set by attachBorderDetector is kept for the other
        // orientation.
        mBackgroundView.post(new Runnable() {
            @Override
            public void run() {
                // Add the line once the background view is ready.
                mBackgroundView.addView(mLineView, lineParams);
                if(isBDPortrait == mViewsManager.isPortrait)
                    mBackgroundView.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Realigns the line after the side changes: all four ALIGN_PARENT rules are cleared (a verb of
     * 0 removes a rule) before setLineRules adds the one for the current side, otherwise the old
     * rule would stay beside the new one.
     */
    public void setLineInPlace(){
        RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams) mLineView.getLayoutParams();
        lineParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
        lineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,0);
        lineParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
        lineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
        setLineRules(lineParams);

        mLineView.setLayoutParams(lineParams);
    }

    /**
     * Left and right strips are one width dimension across and length along; top and bottom swap
     * the two. Unknown sides fall back to the width dimension.
     */
    protected int getBackgroundWidth() {

        int backgroundWidth;
        switch(side) {
            case 0:
                backgroundWidth = getWidthDimension();
                break;
            case 1:
                backgroundWidth = length;
                break;
            case 2:
                backgroundWidth = getWidthDimension();
                break;
            case 3:
                backgroundWidth = length;
                break;

            default:
                backgroundWidth = getWidthDimension();
                break;
        }

        return backgroundWidth;
    }

    /**
     * Mirror of getBackgroundWidth: length for left/right, the width dimension for top/bottom and
     * unknown sides.
     */
    protected int getBackgroundHeight() {
        int backgroundHeight;
        switch(side) {
            case 0:
                backgroundHeight = length;
                break;
            case 1:
                backgroundHeight = getWidthDimension();
                break;
            case 2:
                backgroundHeight = length;
                break;
            case 3:
                backgroundHeight = getWidthDimension();
                break;

            default:
                backgroundHeight = getWidthDimension();
                break;
        }

        return backgroundHeight;
    }

    /**
     * Top and bottom strips take position on this axis; left gives 0 and right Integer.MAX_VALUE.
     * Unknown sides return the raw width index.
     */
    protected int getBackgroundXPos() {
        int backgroundXPos;
        switch(side) {
            case 0:
                backgroundXPos = 0;
                break;
            case 1:
                backgroundXPos = position;
                break;
            case 2:
                backgroundXPos = Integer.MAX_VALUE;
                break;
            case 3:
                backgroundXPos = position;
                break;

            default:
                backgroundXPos = width;
                break;
        }

        return backgroundXPos;
    }

    /**
     * Left and right strips take position on this axis; top gives 0 and bottom Integer.MAX_VALUE.
     * Unknown sides return the raw width index.
     */
    protected int getBackgroundYPos() {
        int backgroundYPos;
        switch(side) {
            case 0:
                backgroundYPos = position;
                break;
            case 1:
                backgroundYPos = 0;
                break;
            case 2:
                backgroundYPos = position;
                break;
            case 3:
                backgroundYPos = Integer.MAX_VALUE;
                break;

            default:
                backgroundYPos = width;
                break;
        }

        return backgroundYPos;
    }

    /**
     * The entry's resource id is read and the TypedArray recycled before the dimension is resolved
     * to pixels and truncated to int; width 1 picks the second entry. An index with no resource
     * yields -1, and getDimension then throws Resources.NotFoundException.
     */
    private int getWidthDimension() {
        TypedArray dimens = mContext.getResources().obtainTypedArray(R.array.borderDetectorWidth_dimens);
        int resId = dimens.getResourceId(width, -1);
        dimens.recycle();
        return (int) mContext.getResources().getDimension(resId);
    }

    /**
     * Top and bottom lines are one line thickness tall; left and right lines use -1 (MATCH_PARENT)
     * to span the edge.
     */
    private int getLineHeight() {
        int lineHeight;
        switch(side) {
            case 0:
                lineHeight = -1;
                break;
            case 1:
                lineHeight = Math.round(mContext.getResources()
                        .getDimension(R.dimen.borderdetector_line_thickness));
                break;
            case 2:
                lineHeight = -1;
                break;
            case 3:
                lineHeight = Math.round(mContext.getResources()
                        .getDimension(R.dimen.borderdetector_line_thickness));
                break;

            default:
                lineHeight = width;
                break;
        }

        return lineHeight;
    }

    /**
     * Left and right lines are one line thickness wide; top and bottom lines use -1 (MATCH_PARENT)
     * to span the edge.
     */
    private int getLineWidth() {

        int lineWidth;
        switch(side) {
            case 0:
                lineWidth = Math.round(mContext.getResources()
                        .getDimension(R.dimen.borderdetector_line_thickness));
                break;
            case 1:
                lineWidth = -1;
                break;
            case 2:
                lineWidth = Math.round(mContext.getResources()
                        .getDimension(R.dimen.borderdetector_line_thickness));
                break;
            case 3:
                lineWidth = -1;
                break;

            default:
                lineWidth = width;
                break;
        }

        return lineWidth;
    }

    private void setBackgroundRulesAndMargin(RelativeLayout.LayoutParams backgroundParams) {
        //All rules should be deleted.
        switch(side) {
            case 0:
                backgroundParams.setMargins(0, position, 0, 0);
                backgroundParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                backgroundParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;
            case 1:
                backgroundParams.setMargins(position, 0, 0, 0);
                backgroundParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                backgroundParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;
            case 2:
                backgroundParams.setMargins(0, position, 0, 0);
                backgroundParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                backgroundParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;
            case 3:
                backgroundParams.setMargins(position, 0, 0, 0);
                backgroundParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                backgroundParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;

        }

        backgroundParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    }

    /**
     * Only adds the alignment for the current side and never removes rules, so on reused params
     * callers must clear old rules first, as setLineInPlace does.
     */
    private void setLineRules(RelativeLayout.LayoutParams lineParams) {
        //All rules should be deleted.
        switch(side) {
            case 0:
                lineParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case 1:
                lineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;
            case 2:
                lineParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case 3:
                lineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;


        }

    }

    /**
     * Tinted backgrounds use the color at alpha 40 of 255, about 16% opacity. The ColorDrawable
     * set by setBackgroundColor is copied through its constant state and mutated so the alpha
     * change stays on this copy. An appearance outside 0..3 leaves the current colors.
     */
    public void setBackgroundColors() {

        int baseColor = color;
        switch(appearance){
            case 0:
                mBackgroundView.setBackgroundColor(Color.TRANSPARENT);
                mLineView.setBackgroundColor(Color.TRANSPARENT);
                break;
            case 1:
                mLineView.setBackgroundColor(Color.TRANSPARENT);
                mBackgroundView.setBackgroundColor(baseColor);
                Drawable slightBackground = mBackgroundView.getBackground().getConstantState().newDrawable().mutate();
                slightBackground.setAlpha(40);
                mBackgroundView.setBackground(slightBackground);
                break;
            case 2:
                Log.d("detfa", "stline");
                mLineView.setBackgroundColor(baseColor);
                mBackgroundView.setBackgroundColor(baseColor);
                Drawable solidBackground = mBackgroundView.getBackground().getConstantState().newDrawable().mutate();
                solidBackground.setAlpha(40);
                mBackgroundView.setBackground(solidBackground);
                break;
            case 3:
                mLineView.setBackgroundColor(baseColor);
                mBackgroundView.setBackgroundColor(Color.TRANSPARENT);
                break;
        }
    }

    /**
     * Setters only store the value and rebuild no views: a new side reaches the line through
     * setLineInPlace, a new appearance through setBackgroundColors.
     */
    public void setSide(int side) {
        this.side = side;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setAppearance(int appearance) {
        this.appearance = appearance;
    }


    public void setHapticFeedback(int hapticFeedback) {
        this.hapticFeedback = hapticFeedback;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setActions(BorderDetectorActions actions) {
        this.actions = actions;
    }

    public int getSide() {
        return side;
    }


    public int getWidth() {
        return width;
    }

    public int getLength() {
        return length;
    }

    public int getPosition() {
        return position;
    }

    public BorderDetectorActions getActions() {
        return actions;
    }

    /**
     * The tag set in initViews, signed by orientation and unboxed from Integer.
     */
    public int getID() {
        return (int) mBackgroundView.getTag();
    }


}
