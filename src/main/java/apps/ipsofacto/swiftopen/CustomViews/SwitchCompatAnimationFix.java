package apps.ipsofacto.swiftopen.CustomViews;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.util.Log;

public class SwitchCompatAnimationFix extends SwitchCompat {
	/**
	 * This initializer runs only after super() returns. A setChecked call made by the
	 * CompoundButton constructor therefore sees false and goes straight to SwitchCompat.
	 */
	private boolean mIsCheckedFromOutside = true;

	public SwitchCompatAnimationFix(Context context) {
		super(context);
	}

	public SwitchCompatAnimationFix(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Reports the view as shown while a check change comes from outside, even if it is not actually
	 * shown yet, so that the switch does not skip the change.
	 */
	@Override
	public boolean isShown() {
		return mIsCheckedFromOutside || super.isShown();
	}

	@Override
	public void toggle() {
		toggleFromOutside();
	}

	public void toggleFromOutside() {
		mIsCheckedFromOutside = true;
		setChecked(!isChecked());
	}

	@Override
	public void setChecked(final boolean checked) {
		Log.d("anfa","setChecked:"+checked+" outside:"+mIsCheckedFromOutside+" view:"+this);
		if (mIsCheckedFromOutside) {
			// The posted call re-enters this method, so the state is applied only once the flag
			// has been cleared.
			post(new Runnable() {
				@Override
				public void run() {
					mIsCheckedFromOutside = false;
					setChecked(checked);
				}
			});
		} else {
			super.setChecked(checked);
		}
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		// While the flag is set, the thumb is not snapped to its end position.
		if (!mIsCheckedFromOutside) {
			super.jumpDrawablesToCurrentState();
		}
	}

	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		// From here on, setChecked calls apply directly.
		mIsCheckedFromOutside = false;
	}
}
