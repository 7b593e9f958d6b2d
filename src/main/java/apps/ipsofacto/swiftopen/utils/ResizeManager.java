/*
 * Moves a view by dragging with one finger and resizes it with two, by editing the given
 * RelativeLayout.LayoutParams and reapplying them to the view. The owner passes each MotionEvent
 * to onTouchEvent, which refreshes the view's screen location and sends each move to the drag or
 * the resize path according to pointer count. Both paths share the last pointer positions and
 * clamp margins and size to the four limits; resize also enforces the minimum size. ACTION_DOWN
 * must arrive first, since it records the main pointer id and its start position.
 */
package apps.ipsofacto.swiftopen.utils;

import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class ResizeManager {

    RelativeLayout.LayoutParams mParams;
    /**
     * Last screen positions of the main pointer (lastX, lastY) and second pointer (lastXsec,
     * lastYsec), from which each move's delta is measured.
     */
    float lastX,lastXsec,lastY,lastYsec;
    int mainPointer, secondPointer;
    View mView;
    int mMinWidth,mMinHeight;
    boolean stopListening = false;
    /**
     * Bounds the view's edges are kept within: mLimL and mLimT are compared with the margins, and
     * mLimR and mLimB with margin plus size.
     */
    int mLimL, mLimT, mLimR, mLimB;
    /**
     * Reused buffer for the view's screen location, refreshed on every event because moving the
     * view changes it.
     */
    int[] vLoc = {0, 0};
    /**
     * Set when a finger lifts, so the next one-finger move only resyncs the last position instead
     * of applying a delta measured from a position that may belong to another finger.
     */
    boolean pointerUp = false;

    private static final int ANGLE_MARGIN = 10;

    public ResizeManager(View view, int minWidth, int minHeight,int limL,int limT,int limR,int limB, RelativeLayout.LayoutParams p){
        this.mView = view;
        this.mMinWidth = minWidth;
        this.mMinHeight = minHeight;
        this.mLimL = limL;
        this.mLimT = limT;
        this.mLimR = limR;
        this.mLimB = limB;
        mParams = p;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int index;
        // Once a third finger has touched, events are consumed with no effect.
        if (stopListening) return true;
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                mView.getLocationOnScreen(vLoc);
                lastX = event.getRawX();
                lastY = event.getRawY();
                mainPointer = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_UP:
                mView.getLocationOnScreen(vLoc);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mView.getLocationOnScreen(vLoc);
                if (event.getPointerCount() == 2) {
                    // Pulls the index of the finger that just went down out of the action bits.
                    index = ((event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                    secondPointer = event.getPointerId(index);
                    float x = event.getX(index);
                    // getX is relative to the view, so adding its screen location gives a screen
                    // coordinate comparable with the raw coordinates.
                    lastXsec = x + vLoc[0];
                    lastYsec = event.getY(index) + vLoc[1];
                } else {
                    // More than two fingers: ignore this gesture from now on
                    stopListening = true;
                    return false;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mView.getLocationOnScreen(vLoc);
                pointerUp = true;
                break;

            case MotionEvent.ACTION_MOVE:
                mView.getLocationOnScreen(vLoc);
                if (event.getPointerCount() == 2) {
                    manageMove2(event);
                } else {
                    manageMoveGeneral(event);
                }
                break;

        }
        return true;
    }

    private void manageMoveGeneral(MotionEvent event) {
        int dX, dY;
        dX = (int) ((int)event.getRawX() - lastX);
        dY = (int) ((int)event.getRawY() - lastY);

        if (pointerUp) {
            pointerUp = false;
        } else {
            mParams.leftMargin += dX;
            mParams.topMargin += dY;
            // Shifts the view back inside the limits without changing its size; e.g. with mLimR
            // 1000 and width 300, a left margin of 750 becomes 700.
            if (mParams.leftMargin < mLimL) {
                mParams.leftMargin = mLimL;
            } else if(mParams.width + mParams.leftMargin > mLimR) {
                mParams.leftMargin = mLimR - mParams.width;
            }

            if(mParams.topMargin < mLimT){
                mParams.topMargin =mLimT;
            } else if(mParams.height + mParams.topMargin > mLimB){
                mParams.topMargin =mLimB - mParams.height;
            }
        }
        lastX = (int) event.getRawX();
        lastY = (int) event.getRawY();
        mView.setLayoutParams(mParams);
    }

    // Resizes the view with two fingers, each edge following the finger closest to it
    private void manageMove2(MotionEvent event){
        int dXtop, dXbottom, dYleft, dYright;
        int indexMainPointer = event.findPointerIndex(mainPointer);
        int indexSecondPointer = event.findPointerIndex(secondPointer);
        float xM = event.getX(indexMainPointer) + vLoc[0];
        float yM = event.getY(indexMainPointer) + vLoc[1];
        float xS = event.getX(indexSecondPointer) + vLoc[0];
        float yS = event.getY(indexSecondPointer) + vLoc[1];

        float angle = (float) (Math.atan2(yM - yS, xM - xS) * 180 / Math.PI);

        // Each edge follows the finger nearest it: top takes the higher finger's vertical delta
        // and bottom the lower one's, with left and right chosen the same way by x. E.g. left
        // finger 10 left and right finger 20 right give leftMargin minus 10 and width plus 30.
        dXtop = (int) (yM < yS ? (yM - lastY) : yS - lastYsec);
        dXbottom = (int) (yM > yS ? (yM - lastY) : yS - lastYsec);
        dYleft = (int) (xM < xS ? xM - lastX : xS - lastXsec);
        dYright = (int) (xM > xS ? xM - lastX : xS - lastXsec);

        mParams.leftMargin += dYleft;
        mParams.width += (dYright - dYleft);
        mParams.topMargin += dXtop;
        mParams.height += (dXbottom - dXtop);

        // Overshooting a limit trims the size rather than shifting the view, so the opposite edge
        // stays put; a left margin 15 below mLimL cuts 15 from the width.
        if (mParams.leftMargin < mLimL) {
            mParams.width += mParams.leftMargin - mLimL;
            mParams.leftMargin = mLimL;
        } else if (mParams.width + mParams.leftMargin > mLimR) {
            mParams.width = mLimR - mParams.leftMargin;
        }

        if(mParams.topMargin < mLimT){
            mParams.height += mParams.topMargin - mLimT;
            mParams.topMargin = mLimT;
        } else if(mParams.height + mParams.topMargin > mLimB){
            mParams.height = mLimB - mParams.topMargin;
        }

        // Minimum size takes priority over the size clamp; if growing would cross the right limit
        // the view moves left, e.g. minWidth 100 at left 950 with mLimR 1000 gives left 900.
        if (mParams.width < mMinWidth) {
            if (mParams.leftMargin + mMinWidth > mLimR) mParams.leftMargin = mLimR - mMinWidth;
            mParams.width = mMinWidth;
        }

        if (mParams.height < mMinHeight) {
            if (mParams.topMargin + mMinHeight > mLimB) {
                mParams.topMargin = mLimB - mMinHeight;
            }
            mParams.height += (mMinHeight - mParams.height);
        }

        // Stores this event's positions so the next move's deltas are measured from here.
        lastX = event.getRawX();
        lastY = event.getRawY();
        lastXsec = event.getX(indexSecondPointer) + vLoc[0];
        lastYsec = event.getY(indexSecondPointer) + vLoc[1];

        mView.setLayoutParams(mParams);
    }
}
