/*
 * Builds the animators for a Visibility transition that grows a view out of a point given by
 * window and edit-text coordinates, and fades it out on exit. Only the seven-argument constructor
 * stores those coordinates; the other constructors leave them all 0, so every offset computed from
 * them is then 0. onAppear puts the view at scale 0, alpha 1 and a starting offset, then returns
 * createEnteringAnimator, which scales the view up while it translates back to 0. onDisappear
 * returns createExitingAnimator's alpha fade. Every offset is computed in int arithmetic before it
 * becomes a float, so halves, quarters and thirds truncate toward zero.
 */
package apps.ipsofacto.swiftopen.Transitions;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Build;
import com.transitionseverywhere.TransitionValues;
import com.transitionseverywhere.Visibility;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import apps.ipsofacto.swiftopen.utils.MyAnimationUtils;
import apps.ipsofacto.swiftopen.utils.MyFastOutSlowInInterpolator;

/**
 * Custom Transition to launch a window from the edit text
 */
public class ResizeWindowTransition extends Visibility {
    private Context mContext;
    /**
     * Set only by the seven-argument constructor. Each offset below is the edit position minus the
     * window origin minus half, three quarters or all of the window size.
     */
    int wLeft, wTop, wWidth, wHeight, eLeft, eTop;

    public ResizeWindowTransition(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public ResizeWindowTransition(Context context) {
        mContext = context;
    }

    public ResizeWindowTransition(Context context, int windowLeft, int windowTop, int windowWidth, int windowHeight, int editLeft, int editTop) {
        mContext = context;
        wLeft = windowLeft;
        wTop = windowTop;
        wWidth = windowWidth;
        wHeight = windowHeight;
        eLeft = editLeft;
        eTop = editTop;
    }

    @Override
    public Animator onAppear(final ViewGroup sceneRoot, final View view, TransitionValues startValues, TransitionValues endValues) {
            // These values match the first keyframes of createEnteringAnimator, so the view
            // already holds its starting state before the animator runs.
            view.setScaleX(0);
            view.setScaleY(0);
            view.setAlpha(1);
            // With eLeft 100, wLeft 40 and wWidth 301, wWidth / 2 truncates to 150, which gives
            // translationX -90.
            view.setTranslationX(eLeft - wLeft - wWidth / 2);
            view.setTranslationY(eTop - wTop - wHeight / 2);
            return createEnteringAnimator(view);
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
        return createExitingAnimator(view);
    }

    /**
     * Entry animation. Consists of scale and translate animations played together
     * @param view View to be transitioned
     * @return Animator
     */
    public Animator createEnteringAnimator(View view) {
        PropertyValuesHolder scaleHolderX = PropertyValuesHolder.ofFloat("scaleX", 0, 1);
        PropertyValuesHolder scaleHolderY = PropertyValuesHolder.ofFloat("scaleY", 0, 1);
        ObjectAnimator scale = ObjectAnimator.ofPropertyValuesHolder(view, scaleHolderX, scaleHolderY);

        //Translation animation in several steps back to the view's own position
        PropertyValuesHolder holderX = PropertyValuesHolder.ofFloat("translationX", eLeft - wLeft - wWidth / 2, (eLeft - wLeft - wWidth / 2) * 2 / 3 , (eLeft - wLeft - wWidth / 2) / 3, 0);
        // For the X case traced in onAppear, the X keyframes are -90, -60, -30 and 0, with each
        // 2/3 and 1/3 step truncated. For Y, with eTop 500, wTop 100 and wHeight 400, the
        // keyframes are 200, 100, 0 and then 0 again.
        PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat("translationY", eTop - wTop - wHeight / 2, eTop - wTop - (wHeight * 3 / 4), eTop - wTop - wHeight, 0);
        ObjectAnimator translate = ObjectAnimator.ofPropertyValuesHolder(view, holderX, holderY);

        // playTogether starts both animators at once. Scale reaches full size at 185 ms while
        // translation continues to 300 ms. The interpolator set on the AnimatorSet below applies
        // to both children.
        scale.setDuration(185);
        translate.setDuration(300);
        AnimatorSet entrySet = new AnimatorSet();
        entrySet.playTogether(scale, translate);

        // Lollipop and later load the platform linear_out_slow_in interpolator. Earlier versions
        // use the app's MyFastOutSlowInInterpolator instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            entrySet.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.interpolator.linear_out_slow_in));
        } else {
            entrySet.setInterpolator(new MyFastOutSlowInInterpolator());
        }
        return entrySet;
    }

    /**
     * Entry animation. Scale plus a first translation together, then a final translation
     * @param view View to be transitioned
     * @return Animator
     */
    public Animator createEnteringAnimator2(View view) {
        PropertyValuesHolder scaleHolderX = PropertyValuesHolder.ofFloat("scaleX", 0, 1);
        PropertyValuesHolder scaleHolderY = PropertyValuesHolder.ofFloat("scaleY", 0, 1);
        ObjectAnimator scale = ObjectAnimator.ofPropertyValuesHolder(view, scaleHolderX, scaleHolderY);

        // In the first phase the view moves from the half-size offset to the full-size offset. For
        // example, with eLeft - wLeft = 60 and wWidth 300, it moves from -90 to -240 while scale
        // grows from 0 to 1.
        PropertyValuesHolder holderX = PropertyValuesHolder.ofFloat("translationX", eLeft - wLeft - wWidth / 2, eLeft - wLeft - wWidth);
        PropertyValuesHolder holderY = PropertyValuesHolder.ofFloat("translationY", eTop - wTop - wHeight / 2, eTop - wTop - wHeight);
        ObjectAnimator scaleTranslate1 = ObjectAnimator.ofPropertyValuesHolder(view, holderX, holderY);

        // In the second phase the view moves from the full-size offset back to 0, so it only
        // starts after entrySet1 has finished.
        PropertyValuesHolder holderX2 = PropertyValuesHolder.ofFloat("translationX", eLeft - wLeft - wWidth , 0);
        PropertyValuesHolder holderY2 = PropertyValuesHolder.ofFloat("translationY", eTop - wTop - wHeight , 0);
        ObjectAnimator translate = ObjectAnimator.ofPropertyValuesHolder(view, holderX2, holderY2);

        //entrySet 1 : scale animations of expand plus translate x,y
        AnimatorSet entrySet1 = new AnimatorSet();
        entrySet1.playTogether(scale,scaleTranslate1);

        //entrySet 2 : scale expand animations of entrySet1 play sequentially with translate x,y
        AnimatorSet entrySet = new AnimatorSet();
        entrySet.playSequentially(entrySet1,translate);
        // setDuration on the outer set is passed down to each child. entrySet1 and translate
        // therefore each last 250 ms, so the whole sequence runs about 500 ms.
        entrySet.setDuration(250);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            entrySet.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.interpolator.linear_out_slow_in));
        } else {
            entrySet.setInterpolator(new MyFastOutSlowInInterpolator());
        }
        return entrySet;
    }

    /**
     * Exit animation plain and simple, fading the view out
     * @param view The view to be animated
     * @return Animator
     */
    public Animator createExitingAnimator(View view) {
        // Only alpha changes here; scale and translation keep whatever values they had. The
        // duration comes from MyAnimationUtils.getEnterDuration for the given context.
        Animator animator = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        animator.setDuration(MyAnimationUtils.getEnterDuration(mContext));
        return animator;
    }

    /**
     * Follows the same two-phase path as createEnteringAnimator2. entering only chooses the scale
     * direction (0 to 1 or 1 to 0) and the scale interpolator. Both translation phases still run
     * from the offset back to 0 in either case.
     */
    public Animator createScaleAnimator(final View view, final boolean entering) {
        PropertyValuesHolder holderX;
        PropertyValuesHolder holderY;
        if (entering) {
            holderX = PropertyValuesHolder.ofFloat("scaleX", 0, 1);
            holderY = PropertyValuesHolder.ofFloat("scaleY", 0, 1);
        } else {
            holderX = PropertyValuesHolder.ofFloat("scaleX", 1, 0);
            holderY = PropertyValuesHolder.ofFloat("scaleY", 1, 0);
        }
        ObjectAnimator scale = ObjectAnimator.ofPropertyValuesHolder(view, holderX, holderY);
        if (entering) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scale.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.interpolator.linear_out_slow_in));
            } else {
                scale.setInterpolator(new MyFastOutSlowInInterpolator());
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scale.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.interpolator.fast_out_slow_in));
            } else {
                scale.setInterpolator(new MyFastOutSlowInInterpolator());
            }
        }
        //Translation animations:-----------------------------------------------
        //First translation step
        PropertyValuesHolder holderX1 = PropertyValuesHolder.ofFloat("translationX", eLeft - wLeft - wWidth / 2, eLeft - wLeft - wWidth);
        PropertyValuesHolder holderY1 = PropertyValuesHolder.ofFloat("translationY", eTop - wTop - wHeight / 2, eTop - wTop - wHeight);
        ObjectAnimator scaleTranslate1 = ObjectAnimator.ofPropertyValuesHolder(view, holderX1, holderY1);
        //Final translation back to the view's own position
        PropertyValuesHolder holderX2 = PropertyValuesHolder.ofFloat("translationX", eLeft - wLeft - wWidth, 0);
        PropertyValuesHolder holderY2 = PropertyValuesHolder.ofFloat("translationY", eTop - wTop - wHeight, 0);
        ObjectAnimator scaleTranslate2 = ObjectAnimator.ofPropertyValuesHolder(view, holderX2, holderY2);

        //entrySet 1 : scale animations of expand plus translate x,y
        AnimatorSet entrySet1 = new AnimatorSet();
        entrySet1.playTogether(scale,scaleTranslate1);
        // The 300 ms applies to the scale and the first translation. scaleTranslate2 keeps its own
        // duration, and no interpolator is set on it or on scaleTranslate1 here.
        entrySet1.setDuration(300);

        //entrySet 2 : scale expand animations of entrySet1 play sequentially with translate x,y
        AnimatorSet entrySet = new AnimatorSet();
        entrySet.playSequentially(entrySet1,scaleTranslate2);

        return entrySet;
    }
}
