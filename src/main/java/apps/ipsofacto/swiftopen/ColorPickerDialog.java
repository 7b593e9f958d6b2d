/*
 * Implements a color picker dialog with three RGB sliders, a preview swatch and a row of tappable
 * color circles. Arguments from the hosting fragment are copied into an inner MyDialog, which
 * keeps the current color in mColor. The sliders and circles both feed mColor, since circle taps
 * animate the sliders and each slider change rebuilds mColor. On confirm, the color goes either to
 * a border detector row in the database or to the settings activity, plus per-preference "changed"
 * flags and an analytics event.
 */
package apps.ipsofacto.swiftopen;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import apps.ipsofacto.swiftopen.Database.BorderDetectorsDBAccess;
import apps.ipsofacto.swiftopen.Models.BorderDetectorData;
import apps.ipsofacto.swiftopen.Settings.BorderDetectorConfigActivity;
import apps.ipsofacto.swiftopen.Settings.ColorsSettingsActivity;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Hosts the picker as a fragment. The arguments bundle carries the starting color, the preference
 * key, the "opening" flag and, for keys starting with "bd_color", a detector id and whether the
 * caller is the detector config screen.
 */
public class ColorPickerDialog extends DialogFragment {

    /**
     * Length in milliseconds of the opening animations, both the slider sweep and the circle row
     * scroll.
     */
    private static final int LOAD_ANIM_DURATION = 700;
    /**
     * Length in milliseconds of the slider animation after a color circle is tapped.
     */
    private static final int CHANGE_COLOR_DURATION = 300;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int mColor = getArguments().getInt("color");
        String prefName = getArguments().getString("pref_name");
        // Keep 0 and false unless the key has the "bd_color" prefix; only that branch reads them
        // back in onClick.
        int detectorID = 0;
        boolean fromBDConfig = false;
        Log.d("cofa", "before if, prefname" + prefName);
        if (prefName != null && prefName.startsWith("bd_color")) {
            detectorID = getArguments().getInt("detector_id");
            fromBDConfig = getArguments().getBoolean("from_bd_config");
            Log.d("cofa", "onCreatedialog, detID:" + detectorID + " fromConfig:" + fromBDConfig);
        }
        boolean opening = getArguments().getBoolean("opening");
        MyDialog dialog = new MyDialog(getActivity(), mColor, prefName, opening, detectorID, fromBDConfig);
        Log.d("asd", "color given to dialog:" + mColor);
        // Clears "opening" in the stored arguments after the dialog is built, so any later
        // onCreateDialog on the same bundle makes a dialog whose show() skips the intro animation.
        getArguments().putBoolean("opening", false);
        return dialog;
    }

    /**
     * Inner, non-static dialog, so its getResources() calls resolve to the enclosing fragment's
     * method. The Context passed in is cast to Activity, BorderDetectorConfigActivity or
     * ColorsSettingsActivity, so it must be the hosting activity.
     */
    public class MyDialog extends Dialog implements DiscreteSeekBar.OnProgressChangeListener,
            View.OnDragListener, View.OnClickListener {

        /**
         * Current picked color. After any slider change it is rebuilt from the three slider
         * values, so its alpha is always opaque from then on.
         */
        int mColor = Color.BLACK;
        String preferenceName = null;
        boolean isDarkMode = false;
        /**
         * True only until the first show(). It gates the one-time intro animation.
         */
        boolean isOpening = false;
        /**
         * Set only by tapping the first (default) circle. Any user slider move, drag event or
         * other circle clears it. onClick uses it to record whether the preference still holds its
         * default.
         */
        boolean isDefaultColor = false;

        Context mContext;
        LinearLayout colorsLL;
        DiscreteSeekBar redSlider, greenSlider, blueSlider;
        View colorView;
        Button positiveButton, negativeButton;
        int detectorID;
        boolean fromBDConfig;

        public MyDialog(Context context, int color, String prefName, boolean opening, int detectorID, boolean fromBDConfig) {
            super(context);
            mContext = context;
            mColor = color;
            preferenceName = prefName;
            isOpening = opening;
            this.detectorID = detectorID;
            this.fromBDConfig = fromBDConfig;
        }

        /**
         * Rebuilds the color from all three sliders rather than from the one that moved. This
         * keeps mColor consistent while setColorAnimatedly updates the sliders one at a time.
         * Animated updates arrive with fromUser false, so they keep isDefaultColor as it was.
         */
        @Override
        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            mColor = Color.rgb(redSlider.getProgress(), greenSlider.getProgress(), blueSlider.getProgress());
            colorView.setBackgroundColor(mColor);
            if (fromUser) isDefaultColor = false;
            Log.d("colfa", "default set to false");
        }

        @Override
        public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            Log.d("asd", "dialog onCreate");
            // Must come before content is set. Window features cannot be requested once the
            // content view exists.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.color_picker_dialog);


            // Theme value 1 is treated as the dark theme here and in getCircleColor.
            if (ThemeUtils.getTheme() == 1) {
                isDarkMode = true;
            }

            colorView = findViewById(R.id.picked_color_view);
            redSlider = (DiscreteSeekBar) findViewById(R.id.red_slider);
            greenSlider = (DiscreteSeekBar) findViewById(R.id.green_slider);
            blueSlider = (DiscreteSeekBar) findViewById(R.id.blue_slider);
            positiveButton = (Button) findViewById(R.id.positive_button);
            negativeButton = (Button) findViewById(R.id.negative_button);

            colorsLL = (LinearLayout) findViewById(R.id.colors_ll);

            colorView.setBackgroundColor(mColor);

            // Splits the packed ARGB int into channels and drops alpha. For example, 0xFF3366CC
            // gives r=51, g=102 and b=204.
            int r = (mColor >> 16) & 0xFF;
            int g = (mColor >> 8) & 0xFF;
            int b = (mColor >> 0) & 0xFF;

            // Sliders are set before the listeners are attached, so these calls do not run
            // onProgressChanged or alter mColor.
            redSlider.setProgress(r);
            greenSlider.setProgress(g);
            blueSlider.setProgress(b);

            redSlider.setOnProgressChangeListener(this);
            greenSlider.setOnProgressChangeListener(this);
            blueSlider.setOnProgressChangeListener(this);

            redSlider.setOnDragListener(this);
            greenSlider.setOnDragListener(this);
            blueSlider.setOnDragListener(this);

            positiveButton.setOnClickListener(this);
            negativeButton.setOnClickListener(this);

            // Screen size is in pixels. Dividing by density below turns it into dp for the size
            // thresholds.
            Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            float density = mContext.getResources().getDisplayMetrics().density;
            boolean isPortrait = false;

            if (size.y > size.x) {
                isPortrait = true;
            }

            // Shrinks the swatch height on short portrait screens. For example, 480x800 px at
            // density 2 is 400 dp tall, which fails "< 400" but passes "< 500", so the height
            // becomes 130 dp, or 260 px.
            if (isPortrait && size.y / density < 400) {

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) colorView.getLayoutParams();
                params.height = (int) (80 * density);
            } else if (isPortrait && size.y / density < 500) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) colorView.getLayoutParams();
                params.height = (int) (130 * density);
            }

            // In landscape, the swatch height and width are adjusted separately. For example,
            // 800x480 px at density 2 is 240 dp tall, giving a 232 dp height, and 400 dp wide,
            // giving a 130 dp width.
            if (!isPortrait && size.y / density < 300) {
                ViewGroup.LayoutParams params = colorView.getLayoutParams();
                params.height = (int) (232 * density);
            } else if (!isPortrait && size.y / density < 400) {
                ViewGroup.LayoutParams params = colorView.getLayoutParams();
                params.height = (int) (288 * density);
            }

            if (!isPortrait && size.x / density < 400) {

                ViewGroup.LayoutParams params = colorView.getLayoutParams();
                params.width = (int) (80 * density);
            } else if (!isPortrait && size.x / density < 500) {
                ViewGroup.LayoutParams params = colorView.getLayoutParams();
                params.width = (int) (130 * density);
            }

            addColorCircles();
        }

        /**
         * Builds eight circles: a default for this preference, the primary color, the red accent,
         * then five recent colors from Prefs. A vertical divider follows circles 0 and 2, which
         * splits the row into three groups.
         */
        private void addColorCircles() {
            float mDensity = getContext().getResources().getDisplayMetrics().density;
            for (int i = 0; i < 8; i++) {
                ImageView circle = new ImageView(getContext());
                // Added to the parent first so that getLayoutParams() below returns LinearLayout
                // params to cast and change. Before addView it would be null.
                colorsLL.addView(circle);
                // On Lollipop and later, the bitmap is wrapped in a ripple whose tint comes from
                // getRippleColor, giving touch feedback that contrasts with the circle. Earlier
                // versions show the plain bitmap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(getRippleColor(getCircleColor(i))), new BitmapDrawable(getResources(), getPreviewBitmap(getCircleColor(i))), null);
                    circle.setImageDrawable(ripple);
                } else {
                    circle.setImageBitmap(getPreviewBitmap(getCircleColor(i)));
                }

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) circle.getLayoutParams();
                params.setMargins((int) (4 * mDensity), (int) (4 * mDensity), (int) (4 * mDensity), (int) (4 * mDensity));

                // The default circle is tagged -1 rather than with a color, so onClick re-resolves
                // it through getCircleColor(0). The other circles carry their color value as the
                // tag.
                if (i == 0) {
                    circle.setTag(-1);
                } else circle.setTag(getCircleColor(i));

                circle.setOnClickListener(this);

                if (i == 0 || i == 2) {
                    View divider = new View(mContext);
                    colorsLL.addView(divider);
                    LinearLayout.LayoutParams divParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
                    divParams.width = (int) (1 * mDensity);
                    divParams.height = (int) (32 * mDensity);
                    divParams.gravity = Gravity.CENTER_VERTICAL;
                    divParams.setMargins((int) (4 * mDensity), (int) (0 * mDensity), (int) (4 * mDensity), (int) (0 * mDensity));
                    divider.setBackgroundColor(getResources().getColor(R.color.divider_color));
                }


            }
        }

        /**
         * Maps a circle index to its color. Index 0 depends on preferenceName and the theme.
         * Indices 1 and 2 are fixed resources, and 3 to 7 read the five stored recent colors. Any
         * other index falls back to the primary color.
         */
        private int getCircleColor(int i) {
            int color = 0;
            switch (i) {
                case 0:
                    // Switching on a String calls hashCode on it, so preferenceName must be
                    // non-null here.
                    switch (preferenceName) {
                        case "folder_icon_background_color":
                            TypedValue typedValue = new TypedValue();
                            // The folder default comes from the current theme's attribute, not a
                            // fixed color resource.
                            mContext.getTheme().resolveAttribute(R.attr.folder_icon_background_color, typedValue, true);
                            color = typedValue.data;
                            break;
                        case "cell_highlight_color":
                            if (ThemeUtils.getTheme() == 1)
                                color = getResources().getColor(R.color.cells_dark_background_highlighted);
                            else
                                color = getResources().getColor(R.color.cells_light_background_highlighted);
                            break;
                        case "bd_color":
                            color = getResources().getColor(R.color.blue_line);
                            break;
                        case "launcher_background":
                            if (ThemeUtils.getTheme() == 1)
                                color = getResources().getColor(R.color.cells_dark_background);
                            else
                                color = getResources().getColor(R.color.cells_light_background);
                            break;
                        // Any other key with the "bd_color" prefix, such as a per-detector key,
                        // also defaults to the blue line color. All remaining keys use the primary
                        // color.
                        default:
                            if (preferenceName.startsWith("bd_color"))
                                color = getResources().getColor(R.color.blue_line);
                            else color = getResources().getColor(R.color.primary_color);
                    }
                    break;
                case 1:
                    color = getResources().getColor(R.color.primary_color);
                    break;
                case 2:
                    color = getResources().getColor(R.color.red_accent);
                    break;
                case 3:
                    color = Prefs.getRecentColor1(mContext);
                    break;
                case 4:
                    color = Prefs.getRecentColor2(mContext);
                    break;
                case 5:
                    color = Prefs.getRecentColor3(mContext);
                    break;
                case 6:
                    color = Prefs.getRecentColor4(mContext);
                    break;
                case 7:
                    color = Prefs.getRecentColor5(mContext);
                    break;
                default:
                    color = getResources().getColor(R.color.primary_color);

            }
            return color;
        }

        /**
         * Draws a filled circle 48 dp across with a darker outline, used as the face of each color
         * circle.
         */
        private Bitmap getPreviewBitmap(int color) {
            float mDensity = getContext().getResources().getDisplayMetrics().density;
            int d = (int) (48 * mDensity);

            Bitmap bm = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);

            int width = bm.getWidth();
            float strokeWidth = 1 * mDensity;

            Paint paint = new Paint();
            Paint stroke = new Paint();
            paint.setAntiAlias(true);
            stroke.setAntiAlias(true);
            paint.setDither(true);
            stroke.setDither(true);

            paint.setColor(color);
            stroke.setColor(getDarkerColor(color));
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(strokeWidth);
            canvas.drawCircle(width / 2, width / 2, width / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // The stroke is centered on its path, so the radius is reduced by half the stroke
            // width to keep the outline inside the bitmap. At density 2 the bitmap is 96 px, the
            // stroke is 2 px and the radius is 47, so the outer edge lands at 48.
            canvas.drawCircle(width / 2, width / 2, width / 2 - strokeWidth / 2, stroke);

            return bm;
        }

        /**
         * Scales HSV value by 0.8, for example from 1.0 to 0.8, keeping hue and saturation. The
         * result is opaque.
         */
        private int getDarkerColor(int color) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            hsv[2] *= 0.8f;
            return Color.HSVToColor(hsv);
        }

        /**
         * Picks a ripple color that contrasts with the circle. Bright colors are darkened and dark
         * ones brightened. V=1.0 becomes 0.5, V=0.2 becomes 0.68, and V=0.4 is not above the
         * threshold, so it becomes 0.76.
         */
        private int getRippleColor(int color) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            if (hsv[2] > 0.4) {
                Log.d("hsv", "greater hsv:" + hsv[2]);
                hsv[2] *= 0.5f;
            } else {
                Log.d("hsv", "smaller hsv:" + hsv[2]);
                hsv[2] = 0.6f + (.4f * hsv[2]);
            }

            return Color.HSVToColor(hsv);
        }

        @Override
        public void show() {
            super.show();
            // On first show, the sliders sweep from the dialog background color (dark grey or
            // white) to mColor, so the swatch appears to fill in from the background.
            if (isOpening) {
                isOpening = false;
                Log.d("asd", "dialog onShow, color:" + mColor);
                if (isDarkMode)
                    setColorAnimatedly(getContext().getResources().getColor(R.color.dark_theme_grey), true);
                else setColorAnimatedly(Color.WHITE, true);

                // Jumps to the start of the circle row. The animator then scrolls from
                // getMaxScrollAmount() back to 0 over LOAD_ANIM_DURATION, which hints that the row
                // scrolls.
                final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.colors_sv);
                scrollView.smoothScrollTo(0, 0);
                ValueAnimator scrollAnim = ValueAnimator.ofFloat(1, 0);
                scrollAnim.setDuration(LOAD_ANIM_DURATION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    scrollAnim.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.interpolator.fast_out_slow_in));
                scrollAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        scrollView.smoothScrollTo((int) (((Float) animation.getAnimatedValue()) * scrollView.getMaxScrollAmount()), 0);
                    }
                });
                scrollAnim.start();
            }
        }


        /**
         * Animates each slider from fromColor's channel to the matching channel of mColor. Callers
         * must set mColor to the target before calling. All three animators share the duration and
         * interpolator, so the channels arrive together. For example, from white to 0xFF3366CC,
         * red goes 255 to 51, green 255 to 102 and blue 255 to 204. The slider updates drive
         * onProgressChanged, which updates mColor and the swatch along the way.
         */
        private void setColorAnimatedly(int fromColor, boolean loading) {
            int firstR = (fromColor >> 16) & 0xFF;
            int firstG = (fromColor >> 8) & 0xFF;
            int firstB = (fromColor >> 0) & 0xFF;

            ValueAnimator redAnim = ValueAnimator.ofInt(firstR, (mColor >> 16) & 0xFF);
            // The loading flag picks the longer intro duration or the shorter tap duration.
            redAnim.setDuration(loading ? LOAD_ANIM_DURATION : CHANGE_COLOR_DURATION);
            redAnim.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.interpolator.accelerate_decelerate));
            redAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animProgress = (Integer) animation.getAnimatedValue();
                    redSlider.setProgress(animProgress);

                }
            });
            redAnim.start();

            ValueAnimator greenAnim = ValueAnimator.ofInt(firstG, (mColor >> 8) & 0xFF);
            greenAnim.setDuration(loading ? LOAD_ANIM_DURATION : CHANGE_COLOR_DURATION);
            greenAnim.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.interpolator.accelerate_decelerate));
            greenAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animProgress = (Integer) animation.getAnimatedValue();
                    greenSlider.setProgress(animProgress);
                }
            });
            greenAnim.start();

            ValueAnimator blueAnim = ValueAnimator.ofInt(firstB, (mColor >> 0) & 0xFF);
            blueAnim.setDuration(loading ? LOAD_ANIM_DURATION : CHANGE_COLOR_DURATION);
            blueAnim.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.interpolator.accelerate_decelerate));
            blueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int animProgress = (Integer) animation.getAnimatedValue();
                    blueSlider.setProgress(animProgress);
                }
            });
            blueAnim.start();

        }

        @Override
        public void onClick(final View v) {
            if (v.getId() == R.id.positive_button) {
                // Keys with the "bd_color" prefix are stored on the detector record by id, not
                // through the preference flags. The activity type that gets notified depends on
                // fromBDConfig, so the context must be that activity.
                if (preferenceName.startsWith("bd_color")) {
                    BorderDetectorData data = new BorderDetectorData();
                    data.setId(detectorID);
                    data.setColor(mColor);
                    new BorderDetectorsDBAccess(mContext).updateBorderDetectorColor(data);
                    if (fromBDConfig) ((BorderDetectorConfigActivity) mContext).onColorChanged(mColor);
                    else ((ColorsSettingsActivity) mContext).onColorChanged(preferenceName, mColor);

                    Bundle bundle = new Bundle();
                    bundle.putInt("value", mColor);
                    FirebaseAnalytics.getInstance(mContext).logEvent(getResources().getString(R.string.event_color_detector_changed), bundle);
                } else {
                    if (mContext != null) {
                        Log.d("colfa", "calling colChanged!");
                        ((ColorsSettingsActivity) mContext).onColorChanged(preferenceName, mColor);
                    }
                    // Records whether this preference now differs from its default. Keys not
                    // listed leave the flags untouched.
                    if (isDefaultColor) {
                        switch (preferenceName) {
                            case "bd_color":
                                Prefs.setIsBDColorChanged(mContext, false);
                                break;
                            case "cell_highlight_color":
                                Prefs.setIsHighlightChanged(mContext, false);
                                break;
                            case "launcher_background":
                                Prefs.setIsLBackgroundChanged(mContext, false);
                                Log.d("colfa", "setting bg false");
                                break;
                            case "top_bar_background":
                                Prefs.setIsTopBarChanged(mContext, false);
                                break;
                            case "folder_icon_background_color":
                                Prefs.setIsFolderBackgroundChanged(mContext, false);
                                break;
                        }
                    } else {
                        switch (preferenceName) {
                            case "bd_color":
                                Prefs.setIsBDColorChanged(mContext, true);
                                break;
                            case "cell_highlight_color":
                                Prefs.setIsHighlightChanged(mContext, true);
                                break;
                            case "launcher_background":
                                Prefs.setIsLBackgroundChanged(mContext, true);
                                Log.d("colfa", "setting bg true");
                                break;
                            case "top_bar_background":
                                Prefs.setIsTopBarChanged(mContext, true);
                                break;
                            case "folder_icon_background_color":
                                Prefs.setIsFolderBackgroundChanged(mContext, true);
                                break;
                        }
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("value", mColor);
                    FirebaseAnalytics.getInstance(mContext).logEvent(getResources().getString(R.string.event_color_general_changed), bundle);
                }
                // Dismisses through a runnable posted 100 ms later on the clicked view, after the
                // save work above has run.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 100);
            } else if (v.getId() == R.id.negative_button) {
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 100);
            } else {
                // Any view other than the two buttons is a color circle. The old color is kept as
                // the animation start, and mColor is set to the target before animating.
                int previousColor = mColor;
                if ((int) v.getTag() == -1) {
                    isDefaultColor = true;
                    mColor = getCircleColor(0);
                    Log.d("colfa", "clicked -1");
                } else {
                    isDefaultColor = false;
                    mColor = (int) v.getTag();
                    Log.d("colfa", "clicked other");
                }
                setColorAnimatedly(previousColor, false);
            }
        }

        /**
         * Any drag event on a slider counts as a user edit and clears the default marker.
         * Returning false declines the drag.
         */
        @Override
        public boolean onDrag(View v, DragEvent event) {
            isDefaultColor = false;
            return false;
        }
    }

    /**
     * Callback shape for handing back a single final color value.
     */
    public interface OnColorChangedListener {
        void onColorChanged(int mColor);
    }
}
