/*
 * A preference for choosing an animation duration, either from three preset labels (short, medium,
 * long) or, with the custom switch on, from a discrete slider bounded by a minimum and maximum.
 * The constructor takes the default, preset and bound integers from resources according to the
 * preference key. Each time the dialog opens, showDialog reloads the persisted value into mValue,
 * wires the presets, slider and switch to this object, and either highlights the matching preset
 * or turns the switch on. Presets move the slider, and the slider's change callback is the only
 * place mValue changes while the dialog is open; onPositivePressed then persists it and reports it
 * to listeners.
 */
package apps.ipsofacto.swiftopen.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.preference.DialogPreference;
import android.support.annotation.NonNull;
import android.support.transition.TransitionManager;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import apps.ipsofacto.swiftopen.R;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Serves as its own click, slider and switch listener, so all dialog interaction lands in the
 * methods below.
 */
public class CustomListSliderPreference extends DialogPreference implements View.OnClickListener, DiscreteSeekBar.OnProgressChangeListener, CompoundButton.OnCheckedChangeListener {
    TextView shortTV,mediumTV,longTV,valueTV;
    ViewGroup rootView;
    SwitchCompat customSwitch;
    DiscreteSeekBar mSlider;
    /**
     * Current selection; onPositivePressed saves this value.
     */
    int mValue;
    boolean mUpdateSummary = true;
    private int whichPref;
    private final static int LAUNCH_APP = 0;
    private final static int SHOW_LAUNCHER = 1;
    private final static int HIDE_LAUNCHER = 2;
    private final static int OPEN_GRID = 3;
    private final static int OPEN_GRID_PROPAGATION = 4;
    /**
     * The initial numbers are always replaced by resource values in the constructor; defaultValue
     * stays 0 if the key matches none of the four cases.
     */
    private int defaultValue,shortValue = 150,mediumValue = 300,longValue = 700,minValue = 100,maxValue = 1200;
    /**
     * Set once the dialog has loaded the persisted value, after which getMValue stops reading
     * storage.
     */
    boolean mValueInit = false;
    /**
     * Theme colour used to reset preset labels that are not selected.
     */
    int textColor;

    public CustomListSliderPreference(Context context, AttributeSet attrs) {
        super(context,attrs);

        // Index 0 is the first attribute in the styleable; the array must be recycled after
        // reading.
        TypedArray mTypedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomListPreference);
        mUpdateSummary = mTypedArray.getBoolean(0, true);
        mTypedArray.recycle();

        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, data holds the final colour rather than a reference to it.
        context.getTheme().resolveAttribute(R.attr.listsTextColor, typedValue, true);
        textColor = typedValue.data;

        // A switch on a String throws NullPointerException if the preference has no key; no case
        // sets LAUNCH_APP.
        switch (getKey()){
            case "show_launcher_duration_animation":
                whichPref = SHOW_LAUNCHER;
                defaultValue = context.getResources().getInteger(R.integer.duration_show_default);
                break;
            case "hide_launcher_animation_duration":
                whichPref = HIDE_LAUNCHER;
                defaultValue = context.getResources().getInteger(R.integer.duration_hide_default);
                break;
            case "open_grid_animation_duration":
                whichPref = OPEN_GRID;
                defaultValue = context.getResources().getInteger(R.integer.duration_grid_default);
                break;
            case "open_grid_animation_propagation":
                whichPref = OPEN_GRID_PROPAGATION;
                defaultValue = context.getResources().getInteger(R.integer.duration_propagation_default);
                break;
        }

        // Only the propagation key gets its own presets and range; every other key shares the
        // generic duration values.
        if(getKey().equalsIgnoreCase("open_grid_animation_propagation")){
            shortValue = context.getResources().getInteger(R.integer.duration_propagation_short);
            mediumValue = context.getResources().getInteger(R.integer.duration_propagation_medium);
            longValue = context.getResources().getInteger(R.integer.duration_propagation_long);
            minValue = context.getResources().getInteger(R.integer.duration_propagation_min);
            maxValue = context.getResources().getInteger(R.integer.duration_propagation_max);
        }else{
            shortValue = context.getResources().getInteger(R.integer.duration_short);
            mediumValue = context.getResources().getInteger(R.integer.duration_medium);
            longValue = context.getResources().getInteger(R.integer.duration_long);
            minValue = context.getResources().getInteger(R.integer.duration_min);
            maxValue = context.getResources().getInteger(R.integer.duration_max);
        }

    }

    @Override
    protected void showDialog(Bundle state){
        MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(getContext())
                .title(getTitle())
                .negativeText(getNegativeButtonText())
                .positiveText(getPositiveButtonText())
                .customView(R.layout.list_slider_preference_dialog_layout,true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        onPositivePressed(dialog);
                    }
                });

        // Reloaded on every opening, so slider moves from a cancelled dialog do not carry over.
        mValue = getPersistedInt(defaultValue);
        mValueInit = true;

        // Views are looked up on the custom view of a built dialog before mBuilder.show() is
        // called at the end.
        rootView = (ViewGroup) mBuilder.build().getCustomView();
        shortTV = (TextView) rootView.findViewById(R.id.short_tv);
        mediumTV = (TextView) rootView.findViewById(R.id.medium_tv);
        longTV = (TextView) rootView.findViewById(R.id.long_tv);
        View customLL = rootView.findViewById(R.id.custom_ll);
        customSwitch = (SwitchCompat) rootView.findViewById(R.id.custom_switch);
        valueTV = (TextView) rootView.findViewById(R.id.value_tv);
        valueTV.setText(String.valueOf(mValue));
        mSlider = (DiscreteSeekBar) rootView.findViewById(R.id.slider);
        mSlider.setMin(minValue);
        mSlider.setMax(maxValue);
        // Set after the bounds so the value is not clamped to the slider's own default range; the
        // listener is attached afterwards, so this call does not pass through onProgressChanged.
        mSlider.setProgress(mValue);
        mSlider.setOnProgressChangeListener(this);
        shortTV.setOnClickListener(this);
        mediumTV.setOnClickListener(this);
        longTV.setOnClickListener(this);
        customLL.setOnClickListener(this);
        // Attached before the toggle below so that a custom value also reveals the slider.
        customSwitch.setOnCheckedChangeListener(this);

        // For example, a stored value equal to mediumValue paints the medium label in the accent
        // colour; a value matching no preset turns the switch on, and onCheckedChanged then shows
        // the slider and number.
        if(mValue == shortValue){
            shortTV.setTextColor(getContext().getResources().getColor(R.color.red_accent));
        }else if(mValue == mediumValue){
            mediumTV.setTextColor(getContext().getResources().getColor(R.color.red_accent));
        }else if(mValue == longValue){
            longTV.setTextColor(getContext().getResources().getColor(R.color.red_accent));
        }else{
            customSwitch.toggle();
        }

        mBuilder.show();
    }

    private void onPositivePressed(final MaterialDialog dialog){
        // Listeners are told even when nothing is persisted, and the result of callChangeListener
        // is not used.
        if(isPersistent()){
            persistInt(mValue);
        }
        callChangeListener(mValue);

        //Close the dialog after a short delay
        Handler handler = new Handler();
        // The Handler posts to the calling thread's looper, so the cancel runs 150 ms later on the
        // same thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.cancel();
            }
        },150);
    }

    @Override
    public void onClick(View v) {
        // With custom mode off, a preset tap highlights that label and resets the other two; with
        // it on, the tap only moves the slider.
        switch (v.getId()){
            case R.id.short_tv:
                if(!customSwitch.isChecked()) {
                    shortTV.setTextColor(getContext().getResources().getColor(R.color.red_accent));
                    mediumTV.setTextColor(textColor);
                    longTV.setTextColor(textColor);
                }
                mSlider.setProgress(shortValue);
                break;
            case R.id.medium_tv:
                if(!customSwitch.isChecked()) {
                    shortTV.setTextColor(textColor);
                    mediumTV.setTextColor(getContext().getResources().getColor(R.color.red_accent));
                    longTV.setTextColor(textColor);
                }
                mSlider.setProgress(mediumValue);
                break;
            case R.id.long_tv:
                if(!customSwitch.isChecked()) {
                    shortTV.setTextColor(textColor);
                    mediumTV.setTextColor(textColor);
                    longTV.setTextColor(getContext().getResources().getColor(R.color.red_accent));
                }
                mSlider.setProgress(longValue);
                break;
            // Leaving custom mode highlights medium and moves the slider to mediumValue, so the
            // result is a preset value; entering it clears all highlights. The switch is then
            // flipped, and onCheckedChanged shows or hides the slider.
            case R.id.custom_ll:
                Log.d("togpr","toggle");
                if(customSwitch.isChecked()) {
                    mediumTV.setTextColor(getContext().getResources().getColor(R.color.red_accent));
                    mSlider.setProgress(mediumValue);
                }else{
                    shortTV.setTextColor(textColor);
                    mediumTV.setTextColor(textColor);
                    longTV.setTextColor(textColor);
                }
                customSwitch.toggle();
        }
    }

    /**
     * Before any dialog has opened, this returns the stored value or defaultValue. Afterwards, it
     * returns the in-memory value, which may include unsaved slider moves from a cancelled dialog.
     */
    public int getMValue(){
        if(!mValueInit){
            mValue = getPersistedInt(defaultValue);
        }
        return mValue;
    }

    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        valueTV.setText(String.valueOf(value));
        mValue = value;
        Log.d("togpr","prog chan:"+mValue);
    }

    /**
     * No action is needed when tracking starts or stops; the interface requires both methods.
     */
    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(isChecked){
            // Must run before the visibility changes so they are animated; only showing the slider
            // is animated, and hiding it is immediate.
            TransitionManager.beginDelayedTransition(rootView);
            mSlider.setVisibility(View.VISIBLE);
            valueTV.setVisibility(View.VISIBLE);
        }else{
            mSlider.setVisibility(View.GONE);
            valueTV.setVisibility(View.GONE);
        }
    }

}
