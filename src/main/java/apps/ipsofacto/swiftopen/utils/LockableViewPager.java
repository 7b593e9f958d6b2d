/*
 * A ViewPager whose touch handling can be switched off with setPagingLocked.
 */
package apps.ipsofacto.swiftopen.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LockableViewPager extends ViewPager {

	private boolean locked = false;

	public LockableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

  /*
    Swiping is disabled while paging is locked
   */

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When locked, false is returned before super is called, so the pager neither scrolls nor
		// intercepts touches, which then go to its children.
		return !locked && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !locked && super.onInterceptTouchEvent(ev);
	}

	public void setPagingLocked(boolean value) {
		locked = value;
	}
}
