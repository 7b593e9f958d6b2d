package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for MaterialShowcaseView (library not served): a dim overlay over the activity with a
 * hole around the target (a circle, or a rectangle) and the content text above or below it.
 * A touch dismisses it when dismissOnTouch is set; other touches are swallowed.
 */
public class MaterialShowcaseView extends FrameLayout {

    private final TextView mContentView;
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMaskPath = new Path();
    private final int mPadding;
    private View mTarget;
    private boolean mRectangle;
    private boolean mDismissOnTouch;
    // Set by MaterialShowcaseSequence; run once this view has been dismissed.
    Runnable mOnDismiss;

    MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        mPadding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        mMaskPaint.setColor(0xDD000000);
        mMaskPath.setFillType(Path.FillType.EVEN_ODD);
        mContentView = new TextView(context);
        mContentView.setTextColor(Color.WHITE);
        mContentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mContentView.setPadding(mPadding, 0, mPadding, 0);
        addView(mContentView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    void show(Activity activity) {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Placed once laid out, when both the overlay and the target have their positions.
        post(new Runnable() {
            @Override
            public void run() {
                placeContent();
            }
        });
    }

    private RectF getTargetRect() {
        if (mTarget == null || !mTarget.isShown()) {
            return null;
        }
        int[] target = new int[2];
        int[] self = new int[2];
        mTarget.getLocationInWindow(target);
        getLocationInWindow(self);
        float left = target[0] - self[0];
        float top = target[1] - self[1];
        RectF rect = new RectF(left, top, left + mTarget.getWidth(), top + mTarget.getHeight());
        rect.inset(-mPadding / 2f, -mPadding / 2f);
        return rect;
    }

    private void placeContent() {
        RectF rect = getTargetRect();
        LayoutParams params = (LayoutParams) mContentView.getLayoutParams();
        if (rect == null) {
            params.gravity = Gravity.CENTER;
        } else if (rect.centerY() < getHeight() / 2f) {
            // Target in the upper half: text below it.
            params.gravity = Gravity.TOP;
            params.topMargin = Math.round(rect.bottom) + mPadding;
        } else {
            params.gravity = Gravity.BOTTOM;
            params.bottomMargin = getHeight() - Math.round(rect.top) + mPadding;
        }
        mContentView.setLayoutParams(params);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mMaskPath.reset();
        mMaskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        RectF rect = getTargetRect();
        if (rect != null) {
            if (mRectangle) {
                mMaskPath.addRect(rect, Path.Direction.CW);
            } else {
                mMaskPath.addCircle(rect.centerX(), rect.centerY(),
                        Math.max(rect.width(), rect.height()) / 2f, Path.Direction.CW);
            }
        }
        // Even-odd filling leaves the target's shape uncovered.
        canvas.drawPath(mMaskPath, mMaskPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) {
            dismiss();
        }
        return true;
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent == null) {
            return;
        }
        parent.removeView(this);
        if (mOnDismiss != null) {
            mOnDismiss.run();
        }
    }

    public static class Builder {

        private final MaterialShowcaseView mView;

        public Builder(Activity activity) {
            mView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            mView.mTarget = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mView.mContentView.setText(text);
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            mView.mDismissOnTouch = dismissOnTouch;
            return this;
        }

        // The library colours its dismiss button with this; the code sets no dismiss text, so
        // there is no button here to colour.
        public Builder setDismissTextColor(int color) {
            return this;
        }

        public Builder withRectangleShape() {
            mView.mRectangle = true;
            return this;
        }

        public MaterialShowcaseView build() {
            return mView;
        }
    }
}
