package com.balysv.materialmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the material-menu library's MaterialMenuDrawable (library not served): a plain
 * 24dp drawable that strokes its icon state (arrow, X or check) in the given colour, without the
 * library's morphing animation.
 */
public class MaterialMenuDrawable extends Drawable {

    public enum IconState {
        ARROW, X, CHECK
    }

    public enum Stroke {
        // Line width in dp.
        THIN(2);

        final int mDp;

        Stroke(int dp) {
            mDp = dp;
        }
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final int mSize;
    private IconState mState = IconState.ARROW;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        float density = context.getResources().getDisplayMetrics().density;
        mSize = Math.round(24 * density);
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeWidth(stroke.mDp * density);
    }

    // Nothing is drawn on touch in this stand-in, so there is nothing to switch off.
    public void setNeverDrawTouch(boolean neverDrawTouch) {
    }

    public void setIconState(IconState state) {
        mState = state;
        invalidateSelf();
    }

    // The state is set at once; the stand-in does not animate.
    public void animateIconState(IconState state, boolean drawTouch) {
        setIconState(state);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The glyph is 2/3 of the box, centred, like the 16dp arrow in a 24dp Material icon.
        float side = Math.min(b.width(), b.height()) * 2f / 3f;
        float l = b.exactCenterX() - side / 2;
        float t = b.exactCenterY() - side / 2;
        float cy = b.exactCenterY();
        mPath.reset();
        switch (mState) {
            case ARROW:
                mPath.moveTo(l + side, cy);
                mPath.lineTo(l, cy);
                mPath.moveTo(l + side / 2, t);
                mPath.lineTo(l, cy);
                mPath.lineTo(l + side / 2, t + side);
                break;
            case X:
                mPath.moveTo(l, t);
                mPath.lineTo(l + side, t + side);
                mPath.moveTo(l + side, t);
                mPath.lineTo(l, t + side);
                break;
            case CHECK:
                mPath.moveTo(l, cy);
                mPath.lineTo(l + side * 0.35f, cy + side * 0.35f);
                mPath.lineTo(l + side, cy - side * 0.4f);
                break;
        }
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mSize;
    }

    @Override
    public int getIntrinsicHeight() {
        return mSize;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
