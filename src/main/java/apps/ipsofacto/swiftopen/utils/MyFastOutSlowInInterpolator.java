/*
 * Eases input t through 6t^2-8t^3+3t^4, mapping 0 to 0, 0.5 to 0.6875 and 1 to 1.
 */
package apps.ipsofacto.swiftopen.utils;

import android.view.animation.Interpolator;

public class MyFastOutSlowInInterpolator implements Interpolator{
	@Override
	public float getInterpolation(float input) {
		return (float) ((6*Math.pow(input,2)) - (8*Math.pow(input,3)) + (3*Math.pow(input,4)));
	}
}
