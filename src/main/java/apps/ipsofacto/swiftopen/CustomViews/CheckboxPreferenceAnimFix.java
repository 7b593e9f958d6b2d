/*
 * Checkbox preference that, on each bind, finds the bound row's switch widget and keeps it for
 * getmSwitchCompat. toggleSwitch only records that a click happened and logs it.
 */
package apps.ipsofacto.swiftopen.CustomViews;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public class CheckboxPreferenceAnimFix extends CheckBoxPreference {

    boolean clicked = false;
    SwitchCompat mSwitchCompat;
    LinearLayout widgetFrameView;

    public CheckboxPreferenceAnimFix(Context context) {
        super(context);
    }

    public CheckboxPreferenceAnimFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckboxPreferenceAnimFix(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The widget with the platform checkbox id must be a SwitchCompat in the bound layout, or
        // the cast throws; if no view has that id the field becomes null.
        mSwitchCompat = (SwitchCompat) view.findViewById(android.R.id.checkbox);

        if(!clicked){
        }

        Log.d("anfa", "on bind!");
    }

    public SwitchCompat getmSwitchCompat() {
        return mSwitchCompat;
    }

    public void toggleSwitch(){
        Log.d("anfa", "toggle siwthc!");
        clicked = true;
    }
}
