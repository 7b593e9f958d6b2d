/*
 * Turns a bounds change into two scale animations played one after the other: the view captured at
 * the start shrinks to nothing on both axes, then the view captured at the end widens from zero
 * width at full height. createAnimator builds that pair from the captured values and does not read
 * mode. Mode reaches an animation only through createScaleAnimator, whose four scale getters
 * decide which axes grow from 0 to 1 or shrink back. The context passed to the constructors is
 * used only to load the platform interpolators on Lollipop and later.
 */
package apps.ipsofacto.swiftopen.Animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import com.transitionseverywhere.ChangeBounds;
import com.transitionseverywhere.TransitionValues;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;

import apps.ipsofacto.swiftopen.utils.MyFastOutSlowInInterpolator;

/**
 * Custom ChangeBounds transition built from scale animations
 */
public class OutMoveInFabTransition extends ChangeBounds {
    /**
     * The mode values match ScaleTransition: 0 scales both axes, 1 only Y and 2 only X.
     */
    public final static int BOTH = 0;
    public final static int VERTICAL = 1;
    public final static int HORIZONTAL = 2;
    /**
     * Starts at BOTH unless a constructor that takes a mode sets it.
     */
    private int mode = 0;
    private Context mContext;

    /**
     * This constructor leaves mContext null and mode at BOTH. On Lollipop and later,
     * createScaleAnimator needs a context to load its interpolator.
     */
    public OutMoveInFabTransition() {}

    public OutMoveInFabTransition(int mode, Context context) {
        this.mode = mode;
        mContext = context;
    }

    /**
     * Used when the transition is inflated from attributes; mode stays at BOTH here.
     */
    public OutMoveInFabTransition(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public OutMoveInFabTransition(Context context, AttributeSet attrs, int mode) {
        super(context, attrs);
        this.mode = mode;
        mContext = context;
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        // With either side uncaptured there is nothing to animate between, so no animator is
        // returned and the change is applied without animation.
        if (startValues == null || endValues == null) {
            return null;
        }

        // Shrinks both axes from 1 to 0.
        PropertyValuesHolder holderX = PropertyValuesHolder.ofFloat("scaleX", 1, 0);
        PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat("scaleY", 1, 0);
        // The shrink runs on the view captured before the change.
        ValueAnimator disappear = ObjectAnimator.ofPropertyValuesHolder(startValues.view, holderX, holderY);

        // Widens from zero width only; scaleY stays at 1 for the whole run.
        holderX = PropertyValuesHolder.ofFloat("scaleX", 0, 1);
        holderY = PropertyValuesHolder.ofFloat("scaleY", 1, 1);
        // The grow runs on the view captured after the change, which may be a different view from
        // the one that shrank.
        ValueAnimator appear = ObjectAnimator.ofPropertyValuesHolder(endValues.view, holderX, holderY);

        AnimatorSet animatorSet = new AnimatorSet();
        // Played in sequence, so the new view starts widening only once the old one has reached
        // scale 0.
        animatorSet.playSequentially(disappear, appear);
        return animatorSet;
    }

    /**
     * Same scale ranges and interpolators as ScaleTransition. It has no listener, so the view's
     * visibility is never changed here.
     */
    public Animator createScaleAnimator(final View view, final boolean entering) {
        PropertyValuesHolder holderX;
        PropertyValuesHolder holderY;
        // Example in VERTICAL mode: when entering, X runs 1 to 1 and Y runs 0 to 1, so the view
        // only gains height; when leaving, each pair is swapped and Y runs 1 to 0.
        if (entering) {
            holderX = PropertyValuesHolder.ofFloat("scaleX", this.getStartScaleX(), this.getEndScaleX());
            holderY = PropertyValuesHolder.ofFloat("scaleY", this.getStartScaleY(), this.getEndScaleY());
        } else {
            holderX = PropertyValuesHolder.ofFloat("scaleX", this.getEndScaleX(), this.getStartScaleX());
            holderY = PropertyValuesHolder.ofFloat("scaleY", this.getEndScaleY(), this.getStartScaleY());
        }
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, holderX, holderY);

        // On Lollipop and later, entering loads linear_out_slow_in and leaving loads
        // fast_out_slow_in from mContext; on older versions both directions use
        // MyFastOutSlowInInterpolator.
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

        return animator;
    }

    /**
     * A mode outside 0 to 2 keeps both start scales at 1. The end scales are 1 in every mode.
     */
    private float getStartScaleX() {
        // HORIZONTAL and BOTH start the width at 0; VERTICAL starts it at 1, so the width never
        // changes in that mode.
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
     * The mirror of getStartScaleX: VERTICAL and BOTH start the height at 0, while HORIZONTAL
     * keeps it at full height throughout.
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
