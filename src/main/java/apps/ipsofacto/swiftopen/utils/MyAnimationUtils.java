/*
 * Animation helpers: a distance-scaled movement duration, duration values from integer resources,
 * a fast-out-slow-in interpolator chosen by API level, and builders for sequential or parallel
 * TransitionSets.
 */
package apps.ipsofacto.swiftopen.utils;

import android.content.Context;
import android.os.Build;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import apps.ipsofacto.swiftopen.R;

public class MyAnimationUtils {

	public static int getMovementDuration(int pixelLength, Context mContext) {
		// Pixels become density-independent units first, so the same physical distance gets the
		// same duration on every screen density.
		float dpLength = pixelLength / mContext.getResources().getDisplayMetrics().density;
		int movementDuration;

		// Piecewise: short moves get a flat 150, mid-range moves grow by 0.732 per dp around 225
		// at 120dp, and long ones grow slowly from 350; e.g. 240px at density 2 is 120dp, giving
		// 225.
		if (dpLength < 20) {
			movementDuration = 150;

		} else if (dpLength < 260) {
			movementDuration = (int) (225 + (dpLength - 120) * 0.732);

		} else {
			movementDuration = (int) (350 + (dpLength - 260) * 0.0484);

		}

		return movementDuration;
	}

	public static int getEnterDuration(Context mContext) {
		return mContext.getResources().getInteger(R.integer.general_anim_duration_enter);
	}

	public static int getExitDuration(Context mContext) {
		return mContext.getResources().getInteger(R.integer.general_anim_duration_exit);
	}

	public static Interpolator getFastOutSlowInInterpolator(Context mContext) {
		Interpolator interpolator;

		// API 21 and up load the platform interpolator; older versions use the polynomial
		// MyFastOutSlowInInterpolator.
		if (Build.VERSION.SDK_INT >= 21) {
			interpolator = AnimationUtils.loadInterpolator(mContext, android.R.interpolator.fast_out_slow_in);
		} else {
			interpolator = new MyFastOutSlowInInterpolator();
		}

		return interpolator;
	}

	public static TransitionSet SequenceOfTransitions(Transition... groupTransitions) {
		TransitionSet transitionSet = new TransitionSet();
		// Transitions play one after another in argument order; with no arguments the set is
		// empty.
		transitionSet.setOrdering(TransitionSet.ORDERING_SEQUENTIAL);
		for(Transition w : groupTransitions){
			transitionSet.addTransition(w);
		}
		return transitionSet;
	}

	public static TransitionSet ParallelTransitions(Transition... groupTransitions) {
		TransitionSet transitionSet = new TransitionSet();
		transitionSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
		for(Transition w : groupTransitions){
			transitionSet.addTransition(w);
		}
		return transitionSet;
	}
}
