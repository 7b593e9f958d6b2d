/*
 * Implements a Visibility transition that grows a view from zero along X, Y or both when it
 * appears, and shrinks it back when it disappears. The mode field, BOTH by default, selects the
 * start scales through the private getters; the end scale is 1 on both axes in every mode.
 * onAppear sets the view to its start scale and hides it. createScaleAnimator then builds one
 * ObjectAnimator whose listener shows the view when entry starts and, after an exit, restores full
 * scale and sets the view GONE. An unknown mode gives start and end scales of 1, so the view
 * appears or disappears with no visible scaling.
 */
package apps.ipsofacto.swiftopen.Transitions;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Build;
import com.transitionseverywhere.TransitionValues;
import com.transitionseverywhere.Visibility;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;

import apps.ipsofacto.swiftopen.utils.MyFastOutSlowInInterpolator;

/**
 * Custom Transition class that scales vertically, horizontally or both
 */
public class ScaleTransition extends Visibility {
    public final static int BOTH = 0;
    public final static int VERTICAL = 1;
    public final static int HORIZONTAL = 2;
    /**
     * Stays BOTH (0) when a constructor without a mode argument is used.
     */
    private int mode = 0;
    private Context mContext;

    public ScaleTransition(int mode, Context context)
    {
        this.mode = mode;
        mContext = context;
    }

    public ScaleTransition(Context context) {
        mContext = context;
    }

    public ScaleTransition(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
    }

    public ScaleTransition(Context context, AttributeSet attrs, int mode)
    {
        super(context, attrs);
        this.mode = mode;
        mContext = context;
    }

    @Override
    public Animator onAppear(final ViewGroup sceneRoot, final View view, TransitionValues startValues, TransitionValues endValues)
    {
        // The view is held at its start scale and kept INVISIBLE until the listener's
        // onAnimationStart runs, so it is not drawn at full size before the animation begins.
        view.setScaleX(getStartScaleX());
        view.setScaleY(getStartScaleY());
        view.setVisibility(View.INVISIBLE);
        //Create scale animator on entry
        return createScaleAnimator(view, true);
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues)
    {
        //Create scale animator on exit
        return createScaleAnimator(view, false);
    }

    public Animator createScaleAnimator(final View view, final boolean entering) {
        PropertyValuesHolder holderX;
        PropertyValuesHolder holderY;
        if (entering) {
            // Entering runs from start to end scale; for VERTICAL, scaleX goes from 1 to 1 and
            // scaleY from 0 to 1. Exiting swaps the endpoints, so in VERTICAL mode scaleY goes
            // from 1 to 0.
            holderX = PropertyValuesHolder.ofFloat("scaleX", this.getStartScaleX(), this.getEndScaleX());
            holderY = PropertyValuesHolder.ofFloat("scaleY", this.getStartScaleY(), this.getEndScaleY());
        } else {
            holderX = PropertyValuesHolder.ofFloat("scaleX", this.getEndScaleX(), this.getStartScaleX());
            holderY = PropertyValuesHolder.ofFloat("scaleY", this.getEndScaleY(), this.getStartScaleY());
        }
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, holderX, holderY);

        if (entering) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                animator.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.interpolator.linear_out_slow_in));
            } else {
                animator.setInterpolator(new MyFastOutSlowInInterpolator());
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                animator.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.interpolator.fast_out_slow_in));
            } else {
                animator.setInterpolator(new MyFastOutSlowInInterpolator());
            }
        }

        animator.setInterpolator(new AccelerateDecelerateInterpolator());

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // onAppear left the view INVISIBLE. It is shown only once the entering
                // animation actually starts, already at its start scale.
                if (entering) {
                    view.setScaleX(getStartScaleX());
                    view.setScaleY(getStartScaleY());
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After an exit, the scale is set back to the end value of 1 before the view is
                // hidden with GONE. A later onAppear or direct show therefore starts from full
                // scale rather than from 0.
                if (!entering) {
                    view.setScaleX(getEndScaleX());
                    view.setScaleY(getEndScaleY());
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        return animator;
    }

    /**
     * HORIZONTAL and BOTH start at scaleX 0. VERTICAL and any unknown mode keep scaleX at 1, so X
     * does not animate in those modes.
     */
    private float getStartScaleX() {
        switch (mode) {
            case VERTICAL:
                return 1f;
            case HORIZONTAL:
            case BOTH:
                return 0f;
            default:
                return 1f;
        }
    }

    /**
     * Every case returns 1, including the default for unknown modes, so each animation grows to or
     * shrinks from full size.
     */
    private float getEndScaleX() {
        switch (mode) {
            case VERTICAL:
                return 1f;
            case HORIZONTAL:
                return 1f;
            case BOTH:
            default:
                return 1f;
        }
    }

    /**
     * Mirrors getStartScaleX on the other axis: VERTICAL and BOTH start at scaleY 0, while
     * HORIZONTAL and unknown modes keep scaleY at 1.
     */
    private float getStartScaleY() {
        switch (mode) {
            case HORIZONTAL:
                return 1f;
            case VERTICAL:
            case BOTH:
                return 0f;
            default:
                return 1f;
        }
    }

    /**
     * Every case returns 1, so scaleY always ends at, or exits from, full size.
     */
    private float getEndScaleY() {
        switch (mode) {
            case HORIZONTAL:
                return 1f;
            case VERTICAL:
                return 1f;
            case BOTH:
            default:
                return 1f;
        }
    }

}
