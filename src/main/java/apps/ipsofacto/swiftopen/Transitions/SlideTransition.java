package apps.ipsofacto.swiftopen.Transitions;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import com.transitionseverywhere.TransitionValues;
import com.transitionseverywhere.Visibility;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import apps.ipsofacto.swiftopen.utils.MyFastOutSlowInInterpolator;

/**
 * Custom Transition class that reveals a view by it's top, bottom, left or right border.
 */
public class SlideTransition extends Visibility {
    /**
     * Which edge moves. Mode 0, the default when no mode is given, matches no case in initValues.
     */
    public final static int VERTICAL_TOP_TO_BOTTOM = 1;
    public final static int VERTICAL_BOTTOM_TO_TOP = 2;
    public final static int HORIZONTAL_LEFT_TO_RIGHT = 3;
    public final static int HORIZONTAL_RIGHT_TO_LEFT = 4;

    private int mode = 0;
    /**
     * start, end and property are rewritten by initValues on every appear and disappear.
     * createSlideAnimator reads them straight after. With no matching mode they keep their earlier
     * values, initially 0, 0 and null.
     */
    private int start;
    private int end;
    private String property;
    Context mContext;

    public SlideTransition(int mode, Context context)
    {
        this.mode = mode;
        mContext = context;
    }

    public SlideTransition(Context context)
    {
        mContext = context;
    }

    public SlideTransition(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
    }

    public SlideTransition(Context context, AttributeSet attrs, int mode)
    {
        super(context, attrs);
        this.mode = mode;
        mContext = context;
    }

    @Override
    public Animator onAppear(final ViewGroup sceneRoot, final View view, TransitionValues startValues, TransitionValues endValues) {
        initValues(view);
        Log.d("tranfa", "onAppear: start(end):" + end + " end(start):" + start);
        return createSlideAnimator(view, true);
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        initValues(view);
        Log.d("tranfa", "onDisappear: start(end):" + end + " end(start):" + start);
        return createSlideAnimator(view, false);
    }

    /**
     * Method that creates animation
     * @param view View to be animated
     * @param entering Entering or exiting animation
     * @return Animator
     */
    public Animator createSlideAnimator(final View view, final boolean entering) {
        ObjectAnimator animator;
        if (property == null) {
            return null;
        }
        if (entering) {
            // The edge is animated through the View setter named by property, such as setBottom.
            // Exiting plays the same range from end back to start.
            animator = ObjectAnimator.ofInt(view, property, start, end);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                animator.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.interpolator.linear_out_slow_in));
            } else {
                animator.setInterpolator(new MyFastOutSlowInInterpolator());
            }
        } else {
            Log.d("tranfa", "start(end):" + end + " end(start):" + start);
            animator = ObjectAnimator.ofInt(view, property, end, start);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                animator.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.interpolator.fast_out_slow_in));
            } else {
                animator.setInterpolator(new MyFastOutSlowInInterpolator());
            }
        }

        return animator;
    }

    /**
     * For example, top 100 and measured height 50 give start 100 and end 150, so bottom animates
     * from 100 to 150. The return value is always 1 and no caller here reads it.
     */
    private int initValues(View view) {
        switch (mode) {
            case VERTICAL_TOP_TO_BOTTOM:
                start = view.getTop();
                end = view.getTop() + view.getMeasuredHeight();
                property = "bottom";
                // The moving edge is placed on the fixed one, collapsing the view to zero size
                // before the first frame.
                view.setBottom(start);
                break;
            case VERTICAL_BOTTOM_TO_TOP:
                start = view.getTop() + view.getMeasuredHeight() - 1;
                end = view.getTop();
                property = "top";
                view.setTop(start);
                break;
            case HORIZONTAL_LEFT_TO_RIGHT:
                start = view.getLeft();
                end = view.getLeft() + view.getMeasuredWidth();
                property = "right";
                view.setRight(start);
                break;
            case HORIZONTAL_RIGHT_TO_LEFT:
                start = view.getLeft() + view.getMeasuredWidth() - 1;
                property = "left";
                end = view.getLeft();
                view.setLeft(start);
                break;
        }
        return 1;
    }
}
