/*
 * Provides a preference row for one border detector, placing a SwitchCompat in the row's widget
 * frame each time the row is bound. Row clicks and switch clicks share one listener and are told
 * apart by integer view tags. A switch click flips the local isEnabled before calling
 * onEnableClick, and a row click calls onPreferenceClick; both pass the detector id. Subclasses
 * supply both handlers, and the visible flag decides whether the switch is enabled when it is
 * built.
 */
package apps.ipsofacto.swiftopen.Settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import com.transitionseverywhere.TransitionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.ThemeUtils;

public abstract class BorderDetectorPreference extends Preference implements View.OnClickListener {
    /**
     * Tag values set on the row view and on the switch so that onClick can tell which one was
     * pressed.
     */
    private final static int PREFERENCE = 0;
    private final static int ENABLE = 1;

    ViewGroup mView;
    Context mContext;
    SwitchCompat enable;
    int bdID;
    boolean isEnabled;
    /**
     * When false, the switch is built disabled. setVisible changes this flag without rebinding, so
     * the change only shows at the next bind.
     */
    boolean visible=true;

    public BorderDetectorPreference(Context context, boolean enabled, int pBDID) {
        super(context);
        isEnabled = enabled;
        bdID=pBDID;
        mContext = context;
        Log.d("enfa","pref isEnabled:"+isEnabled+" id:"+bdID);

    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        mView = (ViewGroup) view;

        mView.setTag(PREFERENCE);
        mView.setOnClickListener(this);
        addButtons();


    }

    private void addButtons() {
        if (mView != null) {
            LinearLayout widgetFrameView = (LinearLayout)
                    mView.findViewById(android.R.id.widget_frame);
            if (widgetFrameView != null) {
                Drawable crossDrawable = mContext.getResources().getDrawable(R.drawable.ic_close_white_24dp);
                if (ThemeUtils.getTheme() == 0) {
                    DrawableCompat.setTint(DrawableCompat.wrap(crossDrawable).mutate(), mContext.getResources().getColor(R.color.black88));
                }
                enable = new SwitchCompat(mContext);
                enable.setTag(ENABLE);
                enable.setChecked(isEnabled);


                int count = widgetFrameView.getChildCount();
                if (count > 0) {
                    // Existing children are cleared because the row can be bound more than once,
                    // which would otherwise stack several switches.
                    widgetFrameView.removeViews(0, count);
                }
                widgetFrameView.setOrientation(LinearLayout.HORIZONTAL);
                widgetFrameView.addView(enable);
                widgetFrameView.setMinimumWidth(50);
                widgetFrameView.setVisibility(View.VISIBLE);
                Log.d("dfg","add buttons");

                enable.setOnClickListener(this);
                DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

                // The switch has just been added to a LinearLayout, so its params are
                // LinearLayout.LayoutParams. The side margins are 8dp, which is 16px at density 2.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) enable
                        .getLayoutParams();
                lp.setMargins((int) (8 * metrics.density), 0, (int) (8 * metrics.density), 0);


                TransitionManager.beginDelayedTransition(mView);
                enable.setEnabled(visible);


            }
        }
    }

    public void setVisible(boolean pVisible){
        visible=pVisible;
    }

    /**
     * Requires a prior bind, since enable is only created in addButtons. notifyChanged triggers a
     * rebind, and the newly built switch reads the updated visible flag.
     */
    public void hideButtons() {
        visible=false;
        Log.d("enfa","hide buttons!");
        enable.setEnabled(false);
        notifyChanged();
    }

    public void showButtons() {
        visible=true;
        enable.setEnabled(true);
        Log.d("enfa","show buttons!");
        notifyChanged();
    }

    @Override
    public void onClick(View v) {
        if (((int) v.getTag()) == PREFERENCE) {
            onPreferenceClick(bdID);
        } else if (((int) v.getTag()) == ENABLE) {
            isEnabled = !isEnabled;
            onEnableClick(bdID);
        }
    }

    public abstract void onPreferenceClick(int bdID);
    public abstract void onEnableClick(int bdID);

}
