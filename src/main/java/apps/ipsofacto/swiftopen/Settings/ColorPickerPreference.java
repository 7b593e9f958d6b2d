/*
 * Shows the current color as a round swatch in the preference row and opens ColorPickerDialog when
 * the row is clicked. For a detector, the starting color comes from the constructor. For XML use,
 * it comes from default shared preferences under the row's key when Prefs reports that color as
 * changed; otherwise it comes from a resource or theme default. The dialog reports the choice back
 * through onColorChanged, which stores it, redraws the swatch, informs any change listener and
 * adds it to the recent colors.
 */
package apps.ipsofacto.swiftopen.Settings;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import apps.ipsofacto.swiftopen.ColorPickerDialog;
import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

public class ColorPickerPreference extends Preference implements Preference.OnPreferenceClickListener,
		ColorPickerDialog.OnColorChangedListener {

	View mView;
	int mValue = Color.BLACK;
	float mDensity = 0;
	boolean missingDetectorID;
	int detectorID;

    Context context;

    static final int FRAGMENT_RESULT_CODE=0;

	/**
	 * XML constructor: a key must be set, because construct compares getKey() against the known
	 * keys.
	 */
	public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
    	construct(false);
    }

	/**
	 * Detector constructor: construct(true) only sets the flag, so the detectorID and mValue
	 * assigned afterwards are kept.
	 */
	public ColorPickerPreference(Context context, int pDetector, int pColor) {
		super(context);
        this.context=context;
		construct(true);
		detectorID=pDetector;
		mValue=pColor;
	}

    private void construct(boolean dialog) {
    	setOnPreferenceClickListener(this);
		mDensity = context.getResources().getDisplayMetrics().density;
		if (dialog) {
			missingDetectorID = true;
		} else if(getKey().equals("bd_color")){
			if(Prefs.isBDColorChanged(context)) {
				mValue = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("bd_color",getContext().getResources().getColor(R.color.blue_line));
			} else {
				mValue=getContext().getResources().getColor(R.color.blue_line);
			}
		} else if(getKey().equals("cell_highlight_color")){
			if(Prefs.isHighlightChanged(context)) {
				mValue = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("cell_highlight_color",getContext().getResources().getColor(R.color.cells_light_background_highlighted));
			} else {
				if(ThemeUtils.getTheme()== 1) {
					mValue=getContext().getResources().getColor(R.color.cells_dark_background_highlighted);
				} else {
					mValue=getContext().getResources().getColor(R.color.cells_light_background_highlighted);
				}
			}
		} else if(getKey().equals("folder_icon_background_color")){
            if(Prefs.isFolderBackgroundChanged(context)) {
				// A saved folder color falls back to the folder_icon_background_color theme
				// attribute, while the unchanged case uses launcher_bottom_bar_color instead.
				TypedValue typedValue = new TypedValue();
				Resources.Theme theme=context.getTheme();
				theme.resolveAttribute(R.attr.folder_icon_background_color, typedValue, true);
                mValue = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("folder_icon_background_color",typedValue.data);
            } else {
				TypedValue typedValue = new TypedValue();
				Resources.Theme theme=context.getTheme();
				theme.resolveAttribute(R.attr.launcher_bottom_bar_color, typedValue, true);
				mValue = typedValue.data;
            }
        }	else if(getKey().equals("launcher_background")){
            if(Prefs.isLBackgroundChanged(context)) {
				mValue = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("launcher_background",getContext().getResources().getColor(R.color.cells_light_background));
				Log.d("colfa","LBack is Change");
            } else {
                if(ThemeUtils.getTheme()== 1) {
                    mValue=getContext().getResources().getColor(R.color.cells_dark_background);
                } else {
                    mValue=getContext().getResources().getColor(R.color.cells_light_background);
                }
            }
        } else{
			// Any key not matched above is treated as the top bar color and is read from
			// top_bar_background.
			if(Prefs.isTopBarChanged(context)) {
				mValue = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("top_bar_background",getContext().getResources().getColor(R.color.primary_color));
			} else {
				mValue=getContext().getResources().getColor(R.color.primary_color);
			}
        }
    }

	@Override
	public boolean onPreferenceClick(Preference preference) {
		showDialog(null);

		return true;
	}

	/**
	 * The dialog arguments carry the color, the key and an opening flag, and detector rows add
	 * their id with from_bd_config false. The context must be an Activity for the fragment manager
	 * cast, and the key doubles as the dialog tag.
	 */
	private void showDialog(Bundle state) {
		String pref_name=getKey();
		ColorPickerDialog colDialog = new ColorPickerDialog();
		Bundle b = new Bundle();
		b.putInt("color", mValue);
		b.putString("pref_name",pref_name);
		b.putBoolean("opening",true);
		if(missingDetectorID){
			b.putInt("detector_id",detectorID);
			b.putBoolean("from_bd_config",false);
		}
		colDialog.setArguments(b);
		colDialog.show(((Activity) getContext()).getFragmentManager(),pref_name);

	}

	@Override
    protected void onSetInitialValue(boolean restorePersistedValue,
    		Object defaultValue) {
    	// Nothing is drawn until a view is bound, because setPreviewColor returns early while
    	// mView is null.
    	setPreviewColor();
    }

    @Override
    protected void onBindView(View view) {
    	super.onBindView(view);
    	mView = view;
    	setPreviewColor();
    }

    @Override
    public void onColorChanged(int color) {
		// The color is persisted only if the preference is persistent; mValue and the swatch are
		// updated either way.
		if (isPersistent()) {
			Log.d("colfa","isPersistent!");
			persistInt(color);
		}
        mValue = color;
        notifyChanged();
		// With no change listener set, the getter returns null, and the caught exception lets the
		// method go on to record the recent color.
		try {
			getOnPreferenceChangeListener().onPreferenceChange(this, color);
		}
		catch (NullPointerException e){

		}
		Log.d("colfa","colChanged!");
		Prefs.addRecentColor(getContext(), color);

    }

    private void setPreviewColor() {
        if (mView == null) return;
        ImageView iView = new ImageView(getContext());
        LinearLayout widgetFrameView = ((LinearLayout) mView.findViewById(android.R.id.widget_frame));
        if (widgetFrameView == null) return;
        widgetFrameView.setVisibility(View.VISIBLE);
        widgetFrameView.setPadding(
                widgetFrameView.getPaddingLeft(),
                widgetFrameView.getPaddingTop(),
                0,
                widgetFrameView.getPaddingBottom());
        // remove the previously created preview image
        int count = widgetFrameView.getChildCount();
        // Old children are removed so that repeated binds and color changes leave a single swatch.
        if (count > 0) {
            widgetFrameView.removeViews(0, count);
        }
        widgetFrameView.addView(iView);
        widgetFrameView.setMinimumWidth(0);
        iView.setImageBitmap(getPreviewBitmap());
    }

    private Bitmap getPreviewBitmap() {
        // The swatch is 40dp square. At density 2 it is 80px: a filled circle of radius 40, then a
        // darker ring with a 2px stroke at radius 39 that spans 38 to 40 and so stays inside the
        // bitmap.
        int d = (int) (40 * mDensity);
        int color = mValue;
        Bitmap bm = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        int width = bm.getWidth();
        float border = 1 * mDensity;
        Paint paintLine = new Paint(),
        	paintFill = new Paint();
        paintFill.setAntiAlias(true);
        paintLine.setAntiAlias(true);
        paintFill.setDither(true);
        paintLine.setDither(true);
        paintFill.setColor(color);
        paintLine.setColor(getDarkerColor(color));
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setStrokeWidth(border);
        c.drawCircle(width / 2, width / 2, width / 2, paintFill);
        paintFill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawCircle(width / 2, width / 2, width / 2 - border / 2, paintLine);
        return bm;
    }

    private int getDarkerColor(int color) {
        // Keeps hue and saturation and scales brightness by 0.8, and HSVToColor returns an opaque
        // color. For example, pure red at brightness 1 becomes brightness 0.8, about RGB 204,0,0.
        float hsv[] = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }
}
