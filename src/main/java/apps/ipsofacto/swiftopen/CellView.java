/*
 * Draws one launcher grid cell: an app icon scaled to the cell, with its name below it or on a
 * strip over it, cut short with an ellipsis when too wide. The constructors and setters store the
 * name and icon, set redrawing, and post invalidate and requestLayout. onMeasure records the size,
 * and onDraw picks one of four size tiers from density-based thresholds to size the icon and text.
 * Highlighting fades backgroundColor between theme colours. On API 21 and up it also raises the
 * view with scale and translationZ. Below 21 it draws a cached snapshot over a growing shadow
 * instead.
 */
package apps.ipsofacto.swiftopen;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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

public class CellView extends View {

    /**
     * The label actually drawn, possibly ellipsized; appName keeps the full name used for
     * measuring.
     */
    String textToDisplay = "AppName";

    CharSequence appName = "AppName";

    /**
     * When true, onDraw draws neither icon nor label, unless the pre-21 highlighted path is
     * active.
     */
    boolean isEmpty;

    /**
     * Last sizes from onMeasure; the pre-21 highlight scaling divides by them, so they must be
     * non-zero before a highlight.
     */
    private int mWidth;
    private int mHeight;

    float scale;

    int textHeight;
    int textWidth;
    int textSize;
    int padding;

    private int shapeWidth = 100;
    private int shapeHeight = 100;
    private Paint canvasPaint;
    private TextPaint textPaint;
    private Paint iconPaint;
    private Paint grayBackground;
    private Paint textBackground;

    private int textXOffset = 0;
    /**
     * Baseline y of a label drawn below the icon, recomputed in onDraw on each draw that places
     * the label there.
     */
    private int textYOffset = 14;

    private boolean wasTextOverIcon = false;

    /**
     * noLabels hides the label unless forceShowLabel is set.
     */
    private boolean noLabels = false;
    private boolean forceShowLabel = false;

    Bitmap icon;

    /**
     * 48dp in pixels, the base icon size; maxIconSize is 1.5 times it.
     */
    int iconSizePixels;
    int maxIconSize;
    int scalingIconThreshold;

    /**
     * Size tiers for onDraw, each a multiple of maxIconSize: at density 2, maxIconSize is 144, so
     * the thresholds are 504, 288 and 144.
     */
    int scaleTh1;
    int scaleTh2;
    int scaleTh3;

    float density;

    Context mContext;

    Matrix mMatrix;
    Rect mRect;
    /**
     * Reused buffer for reading the matrix scale back, so onDraw allocates no array per frame.
     */
    float[] mValues;

    boolean textOverIcon = false;

    /**
     * Size and text-size values from the last label layout; the label is re-measured only when one
     * of them changes or redrawing is set.
     */
    int previousTSize = -1;
    float previousCWidth = -1;
    float previousCHeight = -1;

    ObjectAnimator animatorHighlightIn;
    ObjectAnimator animatorHighlightOut;

    /**
     * -1 means no custom colour. As an ARGB int, -1 is also opaque white, so passing white falls
     * back to the theme colour.
     */
    int customHighlightColor = -1;
    boolean isHighlighted = false;

    Canvas cellCanvas;
    Bitmap cellBm;
    private Paint shadowPaint;
    float shadowScaleX;
    float shadowScaleY;
    Bitmap shadowBm;
    /**
     * Pre-21 shadow animation state: shadowRad steps by 0.5 per frame up to maxShadowRad, so a
     * full grow from 0 takes 12 frames.
     */
    boolean growingShadow = false;
    boolean decreasingShadow = false;
    float shadowRad = 0;
    int maxShadowRad = 6;
    /**
     * Snapshot of the cell taken by highlightAnimOut and drawn instead of the live content while
     * highlighted below API 21.
     */
    Bitmap contentForShadow;

    /**
     * 18dp in pixels, matching the 18dp inset used by the pre-21 highlight drawing.
     */
    int shadowSize;

    /**
     * Used for inflation from a layout; the label keeps its default text until setAppName or
     * setIconName is called.
     */
    public CellView(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;
        // No icon is set yet, so the cell starts empty.
        isEmpty = true;

        initVars();
    }

    public CellView(Context context, String appName, Bitmap appIcon) {
        super(context);
        mContext = context;

        // A null icon leaves the name at its default and marks the cell empty.
        if(appIcon!=null) {
            this.appName = appName;
            textToDisplay = appName;
            icon = appIcon;
            isEmpty = false;
        } else {
            isEmpty = true;
        }
        initVars();
    }

    /**
     * Behaves like the previous constructor; colours are resolved from the context's theme in
     * initVars.
     */
    public CellView(Context context, String appName, Bitmap appIcon, int theme) {
        super(context);
        mContext = context;

        if (appIcon != null) {
            this.appName = appName;
            textToDisplay = appName;
            icon = appIcon;
            isEmpty = false;
        } else {
            isEmpty = true;
        }
        initVars();

    }

    /**
     * Rebuilds both animators so the new colour takes effect on the next highlight.
     */
    public void setCustomHighlightColor(int customHighlightColor) {
        this.customHighlightColor = customHighlightColor;
        initAnimators();
    }

    /**
     * density must be read first, because every size below and the paints depend on it.
     */
    private void initVars() {

        density = getResources().getDisplayMetrics().density;

        iconSizePixels = (int) (48 * density);

        maxIconSize = (int)(1.5 * iconSizePixels);

        scaleTh1 = (int)(maxIconSize * 3.5);
        scaleTh2 = maxIconSize * 2;
        scaleTh3 = maxIconSize * 1;

        // At density 2 this gives 96 / 0.4 = 240.
        scalingIconThreshold = (int) (iconSizePixels / 0.4);

        mMatrix = new Matrix();
        mRect = new Rect();
        mValues = new float[9];

        setupPaint();
        initAnimators();
        shadowSize = (int)(18 * density);
    }

    /**
     * The "backgroundColor" property makes the animators call setBackgroundColor on each frame.
     * ArgbEvaluator interpolates each colour channel rather than the raw int. Fading in takes
     * 200ms and fading out 400ms.
     */
    private void initAnimators() {

        TypedValue higlightTypedValue = new TypedValue();
        TypedValue standardTypedValue = new TypedValue();

        mContext.getTheme().resolveAttribute(R.attr.launcher_default_highlight_color, higlightTypedValue, true);
        mContext.getTheme().resolveAttribute(R.attr.launcher_default_non_highlight_color, standardTypedValue, true);

        // A colour from setCustomHighlightColor takes the place of the theme's highlight.
        int highlightColor = customHighlightColor != -1 ? customHighlightColor : higlightTypedValue.data;
        int standardColor = standardTypedValue.data;

        Log.d("colfa", "highCol:"+highlightColor+" stanCol:"+standardColor);

        //colors

        animatorHighlightIn = ObjectAnimator.ofInt(this, "backgroundColor", standardColor, highlightColor);
        animatorHighlightIn.setDuration(200);
        animatorHighlightIn.setEvaluator(new ArgbEvaluator());

        animatorHighlightOut = ObjectAnimator.ofInt(this, "backgroundColor", highlightColor, standardColor);
        animatorHighlightOut.setDuration(400);
        animatorHighlightOut.setEvaluator(new ArgbEvaluator());

    }

    public Bitmap getAppIcon() {
        return icon;
    }

    /**
     * A null bitmap marks the cell empty but keeps the old bitmap reference. The posted runnable
     * runs invalidate and requestLayout on the UI thread, and redrawing forces the label to be
     * re-measured.
     */
    public void setAppIcon(Bitmap bm) {

        if(bm == null) {
            isEmpty = true;
        } else {

            isEmpty = false;
            icon = bm;

            iconSizePixels = (int) (48 * density);

            maxIconSize = (int)(1.5 * iconSizePixels);
        }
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
     * setupPaint creates a fresh TextPaint without a text size; setting redrawing makes the next
     * onDraw call setTextSize and re-measure the label.
     */
    public void setTheme() {
        redrawing=true;
        initAnimators();
        setupPaint();
    }

    /**
     * Throws NullPointerException if setAppName was given null, since toString is called on the
     * stored name.
     */
    public String getAppName(){
        return appName.toString();
    }

    public void setAppName(String name) {
        appName = name;
        textToDisplay = name;
        redrawing=true;
        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
                requestLayout();
            }
        });
    }

    /**
     * Sets icon and name together, with the same null-icon rule as setAppIcon, so only one
     * re-layout is posted.
     */
    public void setIconName(Bitmap bm, String name) {

        if(bm == null) {
            isEmpty = true;
        } else {
            isEmpty = false;
            icon = bm;

            iconSizePixels = (int) (48 * density);

            maxIconSize = (int)(1.5 * iconSizePixels);
        }

        appName = name;
        textToDisplay = name;
        redrawing=true;

        post(new Runnable() {
            @Override
            public void run() {
                invalidate();
                requestLayout();
            }
        });
    }

    /**
     * Colours come from the current theme's attributes. The text background gets alpha 150 of 255,
     * so icon pixels show through the strip behind a label drawn over the icon.
     */
    private void setupPaint() {
        textBackground = new Paint();
        textBackground.setStyle(Paint.Style.FILL);

        TypedValue typedValue = new TypedValue();

        mContext.getTheme().resolveAttribute(R.attr.cellview_text_background, typedValue, true);

        textBackground.setColor(typedValue.data);
        textBackground.setAlpha(150);


        textPaint = new TextPaint();

        TypedValue typedValue1 = new TypedValue();

        mContext.getTheme().resolveAttribute(R.attr.cellview_text_color, typedValue1, true);

        textPaint.setColor(typedValue1.data);
        textPaint.setAntiAlias(true);

        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        iconPaint = new Paint();
        iconPaint.setFilterBitmap(true);

        grayBackground = new Paint();
        grayBackground.setColor(0xffe0e0e0);

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(getResources().getColor(R.color.white));
        // Shadow blur is 4dp, x offset is shadowSize, and y offset is 2dp; the pre-21 highlight
        // later replaces this layer on each frame.
        shadowPaint.setShadowLayer(4 * density, shadowSize, 2 * density, Color.GRAY);

        canvasPaint = new Paint();
        canvasPaint.setAntiAlias(true);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawCellOnCanvas(canvas);
    }

    private void drawCellOnCanvas(Canvas canvas) {
        float viewW = getWidth();
        float viewH = getHeight();

        // Length of the shorter side, used to fit the icon in small cells and to interpolate the
        // middle tier.
        float viewSize = (viewW < viewH)? viewW : viewH;

        // The snapshot path is used only below API 21 once highlightAnimOut has set isHighlighted;
        // otherwise the live icon and label are drawn.
        if(Build.VERSION.SDK_INT < 21 && isHighlighted) {

            // Each frame moves the radius by 0.5; the invalidate further down keeps frames coming
            // until the radius reaches maxShadowRad or 0.
            if(growingShadow) {
                shadowRad+=0.5f;
                if(shadowRad >= maxShadowRad) {
                    shadowRad = maxShadowRad;
                    growingShadow = false;
                }
                Log.d("grosh","shadowRad:" +shadowRad);
                shadowPaint.setShadowLayer(shadowRad * density, 0, 2 * density, Color.GRAY);
            } else if(decreasingShadow) {
                shadowRad-=0.5f;
                if(shadowRad <= 0) {
                    shadowRad = 0;
                    decreasingShadow = false;
                }
                shadowPaint.setShadowLayer(shadowRad * density, 0, 2 * density, Color.GRAY);
            }
            // The rectangle is inset 9dp on each side, 18dp in total, matching the 18dp added in
            // widthScale and heightScale.
            canvas.drawRect(9*density, 9*density, viewW-9*density, viewH-9*density, shadowPaint);

            Matrix matrix = mMatrix;
            matrix.reset();

            // Example: density 2 and mWidth 200 give widthScale (36 + 200) / 200 = 1.18. The
            // snapshot is shrunk by 1/1.18 and shifted by 0.18 * 200 / 2 = 18px (9dp), so it fits
            // the inset rectangle. The view scaled by 1.21 then shows it at about 1.03 times its
            // normal size.
            final float widthScale = (18*density + mWidth) / mWidth;
            final float heightScale = (18*density + mHeight) / mHeight;

            // Shrink the cached content so it fits inside the shadow rectangle
            matrix.postScale(1 / widthScale, 1 / heightScale);
            matrix.postTranslate((widthScale-1)*mWidth/2, (heightScale-1)*mHeight/2);
            // Translate and draw the bitmap.
            canvas.drawBitmap(contentForShadow, matrix, new Paint());

            // The scale is set again and another frame is requested while the shadow radius is
            // still changing.
            if(growingShadow || decreasingShadow) {
                setScaleX(widthScale+0.03f);
                setScaleY(heightScale+0.03f);
                invalidate();
            }

        } else {

            // Tiers, using the density-2 thresholds 504, 288 and 144, are tested from largest to
            // smallest; both sides must reach a threshold for its tier to apply.
            if (!isEmpty) {

                Matrix matrix = mMatrix;
                matrix.reset();

                float bitmapW = icon.getWidth();
                float bitmapH = icon.getHeight();
                float bitmapSize = (bitmapW < bitmapH) ? bitmapW : bitmapH;

                textOverIcon = false;

                if (redrawing)
                    Log.d("redrfa", "viewH:" + viewH + " viewW:" + viewW + "scaleTh1:" + scaleTh1);

                if (viewH >= scaleTh1 && viewW >= scaleTh1) {

                    // Example for a 600x600 view at density 2: scale = 192 / bitmapSize, textSize
                    // = (10 + 4 * 600 / 144) * 2, truncated to 53, and padding = (600 - 144) / 4 =
                    // 114.
                    scale = (iconSizePixels*2) / bitmapSize;
                    textSize = (int) ((10 + 4 * viewW / (maxIconSize)) * density);

                    if (textSize != previousTSize || viewW != previousCWidth || viewH != previousCHeight || redrawing) {
                        padding = (int) ((viewW - maxIconSize) / 4);
                    }
                } else if (viewH >= scaleTh2 && viewW >= scaleTh2) {
                    // In this tier scale multiplies the bitmap's own pixel size and runs linearly
                    // from 1 to 2 across the tier. Example: viewSize 396 gives 1 + 108 / 216 =
                    // 1.5.
                    scale = 1 + ((viewSize - scaleTh2) / (scaleTh1 - scaleTh2));
                    textSize = (int) ((12 + 2 * (viewW * scale) / (maxIconSize)) * density);

                    if (textSize != previousTSize || viewW != previousCWidth || viewH != previousCHeight || redrawing) {
                        padding = (int) ((viewW - maxIconSize) / 4);
                    }
                } else if (viewH >= scaleTh3 && viewW >= scaleTh3) {
                    // Scales the shorter bitmap side to 48dp.
                    scale = iconSizePixels / bitmapSize;
                    textSize = (int) ((12 + 2 * (viewW) / (iconSizePixels)) * density);
                    if (textSize != previousTSize || viewW != previousCWidth || viewH != previousCHeight || redrawing) {
                        padding = (int) ((viewW - iconSizePixels) / 4);
                    }
                } else {
                    // Smallest tier: the icon stays at 48dp only if both sides exceed it.
                    if (viewW > iconSizePixels && viewH > iconSizePixels) {
                        scale = iconSizePixels / bitmapSize;
                    } else {
                        // Fit the longer bitmap side into the view
                        bitmapSize = (bitmapW > bitmapH) ? bitmapW : bitmapH;
                        scale = viewSize / bitmapSize;
                    }
                    // Only a short cell puts the label on a strip over the icon; a cell that is
                    // only narrow keeps the label below.
                    if (viewH < scaleTh3) {
                        textOverIcon = true;
                    }
                    textSize = (int) (12 * density);
                    if (textSize != previousTSize || viewW != previousCWidth || viewH != previousCHeight || redrawing) {
                        padding = (int) (2 * density);
                    }
                }

                matrix.postScale(scale, scale);
                matrix.getValues(mValues);

                // With a reset matrix, these equal scale times the bitmap sides.
                float matrixWidth = mValues[Matrix.MSCALE_X] * icon.getWidth();
                float matrixHeight = mValues[Matrix.MSCALE_Y] * icon.getHeight();
                float iconOffsetX = (getWidth() - matrixWidth) / 2;

                Rect r = mRect;
                // Guards the length call and measuring against a null name.
                if (textToDisplay == null) textToDisplay = "";
                textPaint.getTextBounds("" + textToDisplay, 0, textToDisplay.length(), r);
                textHeight = r.height();

                float iconOffsetY;
                // The icon gets 3/8 of the free height above it. Example: viewH 300, icon 96 and
                // text 20 give iconOffsetY 69, and the baseline 300 - 204 * 2.5 / 8 truncates to
                // 236.
                if (!textOverIcon && (!noLabels || forceShowLabel)) {
                    float freeSpace = (viewH - matrixHeight - textHeight);
                    iconOffsetY = (freeSpace * 3) / 8;
                    textYOffset = (int) (viewH - (viewH - matrixHeight) * 2.5 / 8);
                } else {
                    // With no label, or a label over the icon, the icon is centred vertically.
                    iconOffsetY = (getHeight() - matrixHeight) / 2;
                }

                matrix.postTranslate(iconOffsetX, iconOffsetY);

                canvas.drawBitmap(icon, matrix, iconPaint);

                // padding first serves as the side margin for the ellipsize width. It is then
                // replaced by the x that centres the chosen text, and later frames reuse it until
                // size or text changes.
                if (textSize != previousTSize || viewW != previousCWidth || viewH != previousCHeight || redrawing) {
                    previousTSize = textSize;
                    previousCWidth = viewW;
                    previousCHeight = viewH;

                    textPaint.setTextSize(textSize);
                    textWidth = (int) textPaint.measureText("" + appName);
                    if (textWidth >= viewW - padding * 2) {
                        Log.d("redrfa", "appName:" + appName);

                        textToDisplay = "" + TextUtils.ellipsize(appName, textPaint, viewW - padding * 2, TextUtils.TruncateAt.END);
                    } else {
                        // The whole name fits again, e.g. after the cell grew.
                        textToDisplay = appName == null ? "" : appName.toString();
                    }
                    padding = (int) ((viewW - textPaint.measureText("" + textToDisplay)) / 2);
                }

                if (redrawing) Log.d("redrfa", "textOverIcon:" + textOverIcon);
                // TEXT SECTION
                if (textOverIcon && (!noLabels || forceShowLabel)) {
                    // The strip covers the bottom 20dp of the cell; the text baseline sits 4dp
                    // above the bottom edge.
                    canvas.drawRect(0, viewH - 12 * density - 8 * density, getWidth(), canvas.getHeight(), textBackground);

                    wasTextOverIcon = true;
                    canvas.drawText(textToDisplay, padding, getHeight() - (int) (4 * density), textPaint);
                } else if (!noLabels || forceShowLabel) {
                    if (wasTextOverIcon)
                        wasTextOverIcon = false;
                    canvas.drawText(textToDisplay, padding, textYOffset, textPaint);
                }
            }

        }

        // Cleared after a full draw, so the forced re-measure happens only once per setter call.
        if (redrawing) redrawing = false;
    }

    /**
     * Set by the name, icon and theme setters so the next draw recomputes the label even if sizes
     * are unchanged.
     */
    boolean redrawing = false;
    /**
     * Flags stored for callers; turning off the recent-call flag also clears forceShowLabel.
     */
    boolean isRecentCall=false;
    boolean isRecentApp=false;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // 50dp is the size the cell asks for when the parent leaves room.
        int minw = (int)(50 * density);
        int minh = (int)(50 * density);

        mWidth = resolveSizeAndState(minw, widthMeasureSpec, 0);
        mHeight = resolveSizeAndState(minh, heightMeasureSpec, 0);

        setMeasuredDimension(mWidth, mHeight);

    }

    /**
     * Only the label's visibility changes, so the cell is redrawn without a new layout.
     */
    public void setNoLabels(boolean noLabels) {
        this.noLabels = noLabels;

        post(new Runnable() {
            @Override
            public void run() {
                invalidate(); }
        });

    }

    public boolean isRecentApp() {
        return isRecentApp;
    }

    public boolean isRecentCall() {
        return isRecentCall;
    }

    public void setRecentApp(boolean isRecentApp) {
        this.isRecentApp=isRecentApp;
    }

    public void setRecentCall(boolean isRecentCall) {
        this.isRecentCall=isRecentCall;
        if(!isRecentCall) forceShowLabel = false;
    }

    public void setForceShowLabel(boolean forceShowLabel) {
        this.forceShowLabel = forceShowLabel;
    }


    /**
     * Starts the highlight. On API 21 and up it stops any fade-back, fades to the highlight
     * colour, scales to 1.03 and lifts the view by 12dp over 200ms. Below 21 it runs only once the
     * view has a width.
     */
    public void highlightAnimOut() {

        clearAnimation();

        if(Build.VERSION.SDK_INT >= 21) {

            animatorHighlightOut.end();
            animatorHighlightIn.start();

            animate().setDuration(200)
                    .scaleX(1.03f)
                    .scaleY(1.03f)
                    .translationZ(12 * density);

        } else if(getWidth()>0){
            // Same scale as in drawCellOnCanvas, so the shrunk snapshot appears at about 1.03
            // times normal size.
            setScaleX((18*density + mWidth) / mWidth + 0.03f);
            setScaleY((18*density + mHeight) / mHeight + 0.03f);

            // The snapshot is taken before isHighlighted is set, so the cache holds the normal
            // icon and label, not the shadow path.
            setDrawingCacheEnabled(true);

            buildDrawingCache();
            // Copied because disabling the drawing cache destroys the cached bitmap.
            contentForShadow = Bitmap.createBitmap(getDrawingCache());
            setDrawingCacheEnabled(false);

            isHighlighted = true;

            growingShadow = true;
            decreasingShadow = false;

            post(new Runnable() {
                @Override
                public void run() {
                    invalidate();}
            });
        }
    }

    /**
     * Ends the highlight: on API 21 and up it fades back to the standard colour and lowers the
     * view over 400ms. Below 21 it restores scale 1 at once. Clearing isHighlighted makes the next
     * draw show the live content.
     */
    public void highlightAnimIn() {

        clearAnimation();

        if(Build.VERSION.SDK_INT >= 21) {
            animatorHighlightOut.start();

            animate().setDuration(400)
                    .scaleX(1)
                    .scaleY(1)
                    .translationZ(0 * density);
        } else {
            setScaleX(1);
            setScaleY(1);
            animate().setDuration(350)
                    .scaleX(1)
                    .scaleY(1);

            post(new Runnable() {
                @Override
                public void run() {
                    invalidate();}
            });

            shadowRad = 0;

            growingShadow = false;
            decreasingShadow = true;
        }
        contentForShadow = null;
        isHighlighted = false;
    }

    /**
     * Stops every highlight animation and restores scale and elevation at once, then sets a fixed
     * overlay colour rather than the theme's standard colour.
     */
    public void resetBackground() {

        Log.d("refa", "reset background. name:" + getAppName());
        clearAnimation();
        // The raising from highlightAnimOut is a property animation, which clearAnimation leaves
        // running.
        animate().cancel();
        animatorHighlightIn.cancel();
        animatorHighlightOut.cancel();
        setScaleX(1);
        setScaleY(1);
        if(Build.VERSION.SDK_INT >= 21) setTranslationZ(0);

        setBackgroundColor(getResources().getColor(R.color.black_overlay_transition));
        isHighlighted = false;
    }

}
