/*
 * Draws one launcher cell: an app icon scaled according to which size tier the cell falls into,
 * plus the name either below the icon or on a translucent band over its bottom when the cell is
 * too short. Setters store the icon and name, set the redrawing flag and post invalidate plus
 * requestLayout. Drawing redoes the label layout only when the text size, the cell size or that
 * flag changed. Highlighting works two ways: from API 21 a color animator on the background plus a
 * raise in scale and Z, and below it a bitmap snapshot drawn inside a growing shadow. The stored
 * delay feeds CellviewAnimController's staggered fade-in.
 */
package apps.ipsofacto.swiftopen.CustomViews;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.ImageUtils;

public class CellView extends View {

    Bitmap icon;
    CharSequence appName = "AppName";
    String textToDisplay = "AppName";
    private int shapeWidth = 100;
    private int shapeHeight = 100;
    /**
     * Start delay in milliseconds handed to CellviewAnimController when the layout animation runs.
     */
    int cellviewFadeInDelay = 0;
    private Paint textBackground;
    private TextPaint textPaint;
    private Paint iconPaint;
    private Paint grayBackground;
    private Paint shadowPaint;
    private Paint canvasPaint;
    /**
     * Both animators capture the colors when they are built, so initAnimators rebuilds them
     * whenever highlightColor or backgroundColor changes.
     */
    ObjectAnimator animatorHighlightIn;
    ObjectAnimator animatorHighlightOut;

    boolean isEmpty; // represents the uninitialized state, no app has been selected
    /**
     * Last size from onMeasure; the pre-21 highlight math divides by these.
     */
    private int mHeight;
    private int mWidth;
    /**
     * Baseline y of the label below the icon, recomputed on each draw that places the label there.
     */
    private int textYOffset = 14;
    private int textXOffset = 0;

    int maxIconSize;
    int iconSizePixels; // the base size of the icon

    private boolean wasTextOverIcon = false;

    private boolean noLabels = false; // are we in mode where we don't show labels?
    /**
     * Lets a label show even while noLabels is on; setRecentCall(false) clears it.
     */
    private boolean forceShowLabel = false;

    boolean textOverIcon = false; // is the text overlapping the app icon superimposed?

    float density; // for calculating the size in physical pixels.
    Context mContext;
    Matrix mMatrix;
    Bitmap cellBm;
    Canvas cellCanvas;

    int textSize;
    int textWidth;
    int textHeight;

    /**
     * Values from the last label layout pass; any difference in the current frame, or the
     * redrawing flag, triggers measuring and ellipsizing again, and -1 forces the first pass.
     */
    int previousTSize = -1;
    float previousCWidth = -1; // to keep record of the width of the cellview and avoid recomputing if it hasn't changed
    float previousCHeight = -1;
    float scale;
    /**
     * Size tiers derived from maxIconSize; a tier is chosen only when both width and height reach
     * its threshold.
     */
    int scaleTh1, scaleTh2, scaleTh3;
    int scalingIconThreshold;
    /**
     * Holds a side margin while the label is being fitted, then the x at which the centered label
     * starts.
     */
    int padding;

    Bitmap shadowBm;
    /**
     * Snapshot of the cell taken when a pre-21 highlight starts, drawn instead of the icon while
     * highlighted.
     */
    Bitmap contentForShadow;

    Rect mRect;
    float[] mValues;

    int textPaddingLeft;
    int textPaddingRight;

    float shadowScaleX;
    float shadowScaleY;

    // colors
    int highlightColor;
    int backgroundColor;

    int shadowSize;

    boolean isHighlighted = false;

    boolean growingShadow = false;
    boolean decreasingShadow = false;
    /**
     * Blur radius in dp for the pre-21 highlight shadow, stepped by 0.5 per frame.
     */
    float shadowRad = 0;
    int maxShadowRad = 6;

    /**
     * Forces the next draw to redo the label layout even when sizes are unchanged; cleared at the
     * end of every draw.
     */
    boolean redrawing = false;

    boolean isRecentCall = false;
    boolean isRecentApp = false;

    /**
     * Both colors stay 0 until setTheme or the color setters run.
     */
    public CellView(Context context, AttributeSet attrs) {
        super(context,attrs);
        mContext = context;
        // No icon is set yet, so the cell starts empty.
        isEmpty = true;
        initVars();
    }

    /**
     * A null icon leaves the cell empty and ignores the given name, so the default name text
     * stays.
     */
    public CellView(Context context, String appName, Bitmap appIcon){
        super(context);
        mContext = context;
        if(appIcon!=null) {
            this.appName = appName;
            textToDisplay = appName;
            this.icon = appIcon;
            isEmpty = false;
        }else {
            isEmpty = true;
        }

        initVars();
    }

    public CellView(Context context, String appName, Bitmap appIcon, int highlightColor, int backgroundColor){
        super(context);
        mContext = context;
        if(appIcon!=null) {
            this.appName = appName;
            textToDisplay = appName;
            this.icon = appIcon;
            isEmpty = false;
        }else {
            isEmpty = true;
        }

        // The colors are stored before initVars, so the first animators built there already use
        // them.
        this.highlightColor = highlightColor;
        this.backgroundColor = backgroundColor;

        initVars();
    }

    /**
     * setupPaint makes a fresh text paint and re-resolves the themed colors; redrawing makes the
     * next draw set that paint's text size and lay the label out again.
     */
    public void setTheme(int highlight, int background){

            this.highlightColor = highlight;
            this.backgroundColor = background;

            redrawing = true;
            initAnimators();
            setupPaint();

    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
        initAnimators();
    }

    /**
     * Only stores the color for the highlight animators; the view's own background is left as is.
     */
    public void mySetBackgroundColor(int backgroundColor_) {
        this.backgroundColor = backgroundColor_;
        initAnimators();
    }

    private void initAnimators(){

        int hColor = this.highlightColor;
        int bColor = this.backgroundColor;

        // The "backgroundColor" property makes the animator call View.setBackgroundColor on each
        // frame, and ArgbEvaluator blends each channel separately instead of interpolating the
        // packed int. This fade starts from the background color run through
        // addTransparencyToColor with 0 and ends at the highlight color.
        animatorHighlightIn = ObjectAnimator.ofInt(
                this, "backgroundColor",
                new int[]{ImageUtils.addTransparencyToColor(backgroundColor,0), hColor});
        animatorHighlightIn.setDuration(200);
        animatorHighlightIn.setEvaluator(new ArgbEvaluator());

        // Mirror of the fade-in, slower at 400 ms, returning to that adjusted background color.
        animatorHighlightOut = ObjectAnimator.ofInt(
                this, "backgroundColor",
                new int[]{hColor, ImageUtils.addTransparencyToColor(backgroundColor,0)});
        animatorHighlightOut.setDuration(400);
        animatorHighlightOut.setEvaluator(new ArgbEvaluator());
    }

    /**
     * Derives every pixel size from the screen density: at density 2 the base icon is 96 px, the
     * largest 144, the tiers 504, 288 and 144, and shadowSize 36.
     */
    private void initVars(){

        this.density = getResources().getDisplayMetrics().density;
        this.iconSizePixels = (int) (48*density);
        this.maxIconSize = (int) (1.5*iconSizePixels);
        scaleTh1 = (int) (3.5*maxIconSize);
        scaleTh2 = 2*maxIconSize;
        scaleTh3 = 1*maxIconSize;

        this.scalingIconThreshold = (int) (iconSizePixels/0.4);

        mMatrix = new Matrix();
        mRect = new Rect();
        mValues = new float[9];

        // setupPaint reads mContext, so each constructor sets it before calling initVars.
        setupPaint();
        initAnimators();

        this.shadowSize = (int) (18f*density);
    }


    public Bitmap getAppIcon(){
        return icon;
    }

    /**
     * A null bitmap marks the cell empty but keeps the previous icon object; a real one also
     * resets the icon sizes to their 48 dp defaults.
     */
    public void setAppIcon(Bitmap bm){
        if(bm==null){
            this.isEmpty = true;
        }else {
            isEmpty = false;
            this.icon = bm;
            this.iconSizePixels = (int) (48*density);
            this.maxIconSize = (int) (1.5*iconSizePixels);
        }

        redrawing = true;
        // post queues invalidate and requestLayout on the view's message queue, so the setter need
        // not run on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
                requestLayout();
            }
        });
    }

    /**
     * Returns an empty string rather than null.
     */
    public String getAppName(){
        return (appName == null)? "" : appName.toString();
    }

    public void setAppName(String name){
        this.appName = name;
        textToDisplay = name;
        redrawing = true;
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
                requestLayout();
            }
        });
    }

    /**
     * Does setAppIcon and setAppName in one step, with a single posted redraw.
     */
    public void setIconName(Bitmap bm, String name){
        Log.d("actfa3", "setIconName! old:" + appName + " new:" + name);
        if(bm==null){
            this.isEmpty = true;
        }else {
            isEmpty = false;
            this.icon = bm;
            this.iconSizePixels = (int) (48*density);
            this.maxIconSize = (int) (1.5*iconSizePixels);
        }

        this.appName = name;
        textToDisplay = name;

        redrawing = true;
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
                requestLayout();
            }
        });
    }

    private void setupPaint(){

        textBackground = new Paint();
        textBackground.setStyle(Paint.Style.FILL);

        TypedValue typedValue1 = new TypedValue();
        // The band color comes from a theme attribute and is made translucent at alpha 150 of 255.
        mContext.getTheme().resolveAttribute(R.attr.cellview_text_background, typedValue1, true);
        textBackground.setColor(typedValue1.data);
        textBackground.setAlpha(150);

        textPaint = new TextPaint();
        TypedValue typedValue2 = new TypedValue();
        mContext.getTheme().resolveAttribute(R.attr.cellview_text_color, typedValue2, true);

        textPaint.setColor(typedValue2.data);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        // paint the icon
        iconPaint = new Paint();
        // Filtering smooths the icon when the matrix scales it.
        iconPaint.setFilterBitmap(true);
        iconPaint.setAntiAlias(true);
        grayBackground = new Paint();
        grayBackground.setColor(0xffe0e0e0);

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(getResources().getColor(R.color.white));
        shadowPaint.setShadowLayer(4f*density, shadowSize, 2f*density, 0xff888888);

        canvasPaint = new Paint();
        canvasPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        drawCellOnCanvas(canvas);
    }

    /**
     * Before API 21, if the cellview is in highlighting mode we only draw the highlight.
     * @param canvas
     */
    private void drawCellOnCanvas(Canvas canvas){
        // The shorter side of the view bounds the icon in the smallest tier.
        float w = getWidth();  // Getting the measured width
        float h = getHeight(); // Getting the measured height
        float minWidthAndHeight;
        if(w < h) minWidthAndHeight = w;
        else minWidthAndHeight = h;

        // Highlighted frames before API 21 skip the icon and label and paint the snapshot; every
        // other case takes the normal path.
        if(Build.VERSION.SDK_INT<21 && isHighlighted) {

            // draw a bordered rectangle
            if(growingShadow){
                // Each growing frame adds 0.5, so reaching maxShadowRad of 6 takes twelve frames,
                // each requested by the invalidate below.
                shadowRad+=0.5f;
                if(shadowRad>=maxShadowRad){
                    shadowRad = maxShadowRad;
                    growingShadow = false;
                }
                shadowPaint.setShadowLayer(shadowRad*density, (float) 0, (float) 2*density, 0xff888888);
            }else if(decreasingShadow){
                shadowRad-=0.5f;
                if(shadowRad<=0){
                    shadowRad = 0;
                    decreasingShadow = false;
                }
                shadowPaint.setShadowLayer(shadowRad*density, (float) 0, (float) 2*density, 0xff888888);
            }

            // The white rectangle, inset 9 dp on every side, carries the shadow layer; the 18 dp
            // it loses per axis matches the factor used for the snapshot.
            canvas.drawRect(9f*density, 9f*density, w-9f*density, h-9f*density, shadowPaint);

            // reset the canvas and draw the bitmap on it
            Matrix mat = mMatrix;
            mat.reset();
            // The view itself is scaled up by this factor, so the snapshot is scaled down by its
            // inverse and shifted to stay centered: with mWidth 200 at density 2 the factor is
            // 236/200 = 1.18, the content shrinks to about 0.85 and moves 18 px right.
            float iShadowFactorX = (mWidth + 18f * density) / mWidth;
            float iShadowFactorY = (mHeight + 18f * density) / mHeight;
            mat.postScale(1f/iShadowFactorX,1f/iShadowFactorY);
            // undo the view scaling and center the content again
            mat.postTranslate( mWidth*(iShadowFactorX-1f)/2f, mHeight*(iShadowFactorY-1f)/2f );
            canvas.drawBitmap(contentForShadow, mat, new Paint());

            // only do the scaling if I actually need to
            if(growingShadow || decreasingShadow) {
                // The enlarged scale is applied and invalidate called only while the radius still
                // changes, which drives the shadow one frame at a time.
                setScaleX(0.03f + ((mWidth + 18f * density) / mWidth));
                setScaleY(0.03f + ((mHeight + 18f * density) / mHeight));
                invalidate();
            }
        }else{
            // An empty cell draws nothing, not even a label.
            if (!isEmpty) {

                Matrix matrix_ = mMatrix;
                matrix_.reset();

                float iHeight = icon.getHeight();
                float iWidth = icon.getWidth();
                float iMinWidthAndHeight;
                if(iWidth < iHeight) iMinWidthAndHeight = iWidth;
                else iMinWidthAndHeight = iHeight;

                // Reset each frame; only the smallest tier can set it again.
                textOverIcon = false;

                // Largest tier: the icon's short side is sized to twice the base icon, and text
                // grows with width; at density 2, w 576 gives (10 + 4·576/144)·2 = 52 px.
                if (h >= scaleTh1 && w >= scaleTh1) {
                    scale = 2*iconSizePixels / (float) iMinWidthAndHeight;
                    textSize = (int) (((10 + ((4 * w) / ((float) maxIconSize))) * density));

                    if(textSize!=previousTSize || w != previousCWidth || h != previousCHeight || redrawing) {
                        // This margin only bounds the room for the label while it is fitted; the
                        // layout step below replaces it with the centering x.
                        padding = (int) ((w - maxIconSize) / 4f);
                    }
                } else if (h >= (scaleTh2) && w >= scaleTh2) {
                    // Middle tier: scale rises linearly from 1 at scaleTh2 to 2 at scaleTh1 and
                    // multiplies the bitmap's own size; at density 2 a 396 px short side gives 1 +
                    // 108/216 = 1.5.
                    scale = 1 + (minWidthAndHeight-(scaleTh2))/(scaleTh1-(scaleTh2));
                    textSize = (int) (((12 + (2 * w * scale) / ((float) maxIconSize)) * density));

                    if(textSize!=previousTSize || w != previousCWidth || h != previousCHeight || redrawing) {
                        padding = (int) ((w - maxIconSize) / 4f);
                    }
                } else if (h >= (scaleTh3) && w >= (scaleTh3)) {
                    // Small tier: the icon's short side is fitted to the base size, so a 192 px
                    // icon gets 0.5; at density 2, w 192 gives text size (12 + 2·192/96)·2 = 32
                    // px.
                    scale = iconSizePixels / (float) iMinWidthAndHeight;
                    textSize = (int) (((12 + (2 * w) / ((float) iconSizePixels)) * density));

                    if(textSize!=previousTSize || w != previousCWidth || h != previousCHeight || redrawing) {
                        padding = (int) ((w - iconSizePixels) / 4f);
                    }
                } else {
                    // Below every tier: if the cell still exceeds the base icon on both sides the
                    // icon keeps the base size, otherwise its longer side is fitted into the
                    // cell's shorter side so the whole icon stays inside.
                    if (w > iconSizePixels && h > iconSizePixels) {
                        scale = iconSizePixels / (float) iMinWidthAndHeight;
                    } else {
                        if (iWidth > iHeight) {
                            iMinWidthAndHeight = iWidth;
                        } else {
                            iMinWidthAndHeight = iHeight;
                        }
                        scale = minWidthAndHeight / (float) iMinWidthAndHeight;
                    }

                    // text on icon when the cell is too small
                    if (h < scaleTh3) {
                        // Only height decides this: a tall cell too narrow for any tier reaches
                        // this branch but keeps its label below the icon.
                        textOverIcon = true;
                    }

                    textSize = (int) ((12) * density);

                    if(textSize!=previousTSize || w != previousCWidth || h != previousCHeight || redrawing) {
                        padding = (int) (2f*density);
                    }
                }

                // The matrix holds only the scale while the icon's size and offsets are computed;
                // the translation is added afterwards.
                matrix_.postScale(scale, scale);

                matrix_.getValues(mValues);
                float currentImageWidth = mValues[Matrix.MSCALE_X] * icon.getWidth();
                float currentImageHeight = mValues[Matrix.MSCALE_Y] * icon.getHeight();

                // The variable now holds the left offset that centers the scaled icon
                // horizontally.
                currentImageWidth = ((this.getWidth() - currentImageWidth) / 2f);

                Rect textRect = mRect;
                if (textToDisplay == null) {
                    textToDisplay = "";
                }
                // Only the height of these bounds is used, to leave room for a label below the
                // icon.
                textPaint.getTextBounds("" + textToDisplay, 0, textToDisplay.length(), textRect);
                textHeight = textRect.height();

                float ty; // to draw to position the icon in the middle
                // With the label over the icon or hidden, the icon is centered vertically.
                if (textOverIcon || (noLabels && !forceShowLabel)) {
                    ty = ((this.getHeight() - currentImageHeight) / 2f);
                } else {
                    // shift things up because text is about to fall below
                    float leftOverSpace = (h - currentImageHeight - textHeight);
                    // Otherwise 3/8 of the spare height goes above the icon, and the baseline sits
                    // 2.5/8 of the non-icon height up from the bottom: h 300 and icon 96 give 300
                    // − 204·0.3125 ≈ 236.
                    ty = 3 * leftOverSpace / 8f;
                    textYOffset = (int) (h-(h - (currentImageHeight)) * 2.5/8.0);
                }

                matrix_.postTranslate(currentImageWidth, ty);

                // actually draw in the icon
                canvas.drawBitmap(icon, matrix_, iconPaint);

                // recalculate the text layout when the size changed
                if (textSize != previousTSize || w != previousCWidth || h != previousCHeight || redrawing) {
                    // Storing these means later frames at the same size skip measuring and
                    // ellipsizing.
                    previousTSize = textSize;
                    previousCWidth = w;
                    previousCHeight = h;

                    textPaint.setTextSize(textSize);

                    textWidth = (int) textPaint.measureText("" + appName);
                    // A name as wide as the cell minus both margins, or wider, is cut with an
                    // ending ellipsis to that width; w 192 with margin 24 leaves 144 px.
                    if (textWidth >= w - padding * 2) {
                        textToDisplay = "" + TextUtils.ellipsize(appName, textPaint, (w - padding * 2),
                                TextUtils.TruncateAt.END);
                    } else {
                        // The whole name fits again, e.g. after the cell grew.
                        textToDisplay = appName == null ? "" : appName.toString();
                    }
                    // padding becomes the x that centers the shown text in the cell, reused by
                    // later unchanged frames.
                    padding = (int) ((w - textPaint.measureText("" + textToDisplay)) / 2f);
                }

                // draw the text
                if (textOverIcon && (!noLabels || forceShowLabel)) {
                    // The band runs from 20 dp above the bottom down to the bottom edge, behind a
                    // label whose baseline is 4 dp above the bottom.
                    canvas.drawRect(0, h - 12f * (density)
                            - (8f * density), getWidth(), canvas.getHeight(), textBackground);
                    wasTextOverIcon = true;

                    // text on icon
                    canvas.drawText(textToDisplay, padding, (getHeight() - (int) (4f * density)), textPaint);
                } else if (!noLabels || forceShowLabel) {
                    if (wasTextOverIcon) {
                        wasTextOverIcon = false;
                    }

                    // Labels hidden by noLabels without forceShowLabel are not drawn at all.
                    canvas.drawText(textToDisplay, padding, textYOffset, textPaint);
                }
            }
            }

        // The flag lasts exactly one draw pass.
        if(redrawing){
            redrawing = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 50 dp per side; resolveSizeAndState keeps an exact size from the parent and
        // caps the request to any at-most limit.
        final int minw = (int) (50*density);
        final int minh = (int) (50*density);

        int w = resolveSizeAndState(minw, widthMeasureSpec, 0);
        int h = resolveSizeAndState(minh, heightMeasureSpec, 0);

        mWidth = w;
        mHeight = h;

        setMeasuredDimension(w, h);
    }

    public void setNoLabels(boolean nolabels) {
        this.noLabels = nolabels;
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    public boolean isRecentApp() {
        return isRecentApp;
    }

    public boolean isRecentCall() {
        return isRecentCall;
    }

    public void setRecentApp(boolean isRecent) {
        this.isRecentApp = isRecent;
    }

    /**
     * Turning the recent-call mark off also drops a forced label.
     */
    public void setRecentCall(boolean isRecentCall_) {
        this.isRecentCall = isRecentCall_;

        if(!isRecentCall_){
            forceShowLabel = false;
        }
    }

    public void setForceShowLabel(boolean forceShowLabel) {
        this.forceShowLabel = forceShowLabel;
    }

    /**
     * Raises the cell. From API 21 it ends any fade-back, fades the background to the highlight
     * color and animates to 1.03 scale and 12 dp elevation. Below 21 it needs a laid-out view,
     * since both the snapshot and the size factor depend on the size, and then hands drawing over
     * to the shadow branch.
     */
    public void highlightAnimOut() {

        clearAnimation();

        if(Build.VERSION.SDK_INT>=21) {
            animatorHighlightOut.end();
            animatorHighlightIn.start();

            animate().setDuration(200)
                    .scaleX(1.03f)
                    .scaleY(1.03f)
                    .translationZ(12*density);
        }else{
            if(getWidth()>0) {
                setScaleX(0.03f + (mWidth + 18f * density) / mWidth);
                setScaleY(0.03f + (mHeight + 18f * density) / mHeight);

                // The cache is built, copied into a new bitmap and turned off again, so the
                // snapshot outlives the cache.
                setDrawingCacheEnabled(true);
                buildDrawingCache();
                contentForShadow = Bitmap.createBitmap(getDrawingCache());
                setDrawingCacheEnabled(false);
                isHighlighted = true;

                growingShadow = true;
                decreasingShadow = false;

                post(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                });
            }
        }
    }

    /**
     * Lowers the cell: from API 21 it fades back and returns scale and Z; below 21 the scale snaps
     * to 1 and the shadow is set to shrink. In both cases the snapshot is dropped and the
     * highlight flag cleared.
     */
    public void highlightAnimIn() {
        clearAnimation();

        if(Build.VERSION.SDK_INT>=21) {
            animatorHighlightOut.start();
            animate().setDuration(400)
                    .scaleX(1f)
                    .scaleY(1f)
                    .translationZ(0*density);
        }else{
            setScaleX(1f);
            setScaleY(1f);

            animate().setDuration(350)
                    .scaleX(1f)
                    .scaleY(1f);

            post(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
            shadowRad = 0;
            growingShadow = false;
            decreasingShadow = true;
        }
        contentForShadow = null;
        isHighlighted = false;
    }

    /**
     * Puts the cell back at rest at once, without the fade-back, and sets a fixed overlay
     * background color.
     */
    public void resetBackground(){

        clearAnimation();
        // The raising from highlightAnimOut is a property animation, which clearAnimation leaves
        // running.
        animate().cancel();

        // Cancelling both keeps a running color animator from overwriting the background set
        // below.
        animatorHighlightIn.cancel();
        animatorHighlightOut.cancel();

        setScaleX(1f);
        setScaleY(1f);
        if(Build.VERSION.SDK_INT>=21) setTranslationZ(0);

        setBackgroundColor(getResources().getColor(R.color.black_overlay_transition));

        isHighlighted = false;
    }

    /**
     * Read by CellviewAnimController for each cell during the layout animation; also logs the
     * value.
     */
    public int getCellviewFadeInDelay() {
        Log.d("fadean", "delay:" + cellviewFadeInDelay);
        return cellviewFadeInDelay;
    }

    public void setCellviewFadeInDelay(int fadeInDelay) {
        this.cellviewFadeInDelay = fadeInDelay;
    }
}
