/*
 * Provides an integer setting picked with a discrete slider inside a Material dialog instead of
 * the framework preference dialog. The constructor reads the message, suffix text, default and
 * maximum from the android-namespace XML attributes. showDialog loads the persisted value into
 * mValue, builds the dialog and wires the slider to this class. Slider moves update mValue and the
 * label as they happen. Only the positive button writes mValue to storage and notifies change
 * listeners.
 */
package apps.ipsofacto.swiftopen;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.preference.DialogPreference;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class SeekBarPreference extends DialogPreference implements DiscreteSeekBar.OnProgressChangeListener,
        SeekBar.OnSeekBarChangeListener {

    private static final String androidns = "http://schemas.android.com/apk/res/android";

    private DiscreteSeekBar mSlider;
    private TextView mSplashText;
    private TextView mValueText;
    private Context mContext;

    private String mDialogMessage, mSuffix;
    /**
     * mValue is the working value that the slider edits. It is reloaded from storage each time the
     * dialog opens, so an unsaved drag is lost when the dialog is shown again.
     */
    private int mDefault, mMax, mValue = 0, mOldValue = 0;

    public SeekBarPreference(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        mContext = context;

        mDialogMessage = attrs.getAttributeValue(androidns,"dialogMessage");
        mSuffix = attrs.getAttributeValue(androidns,"text");
        mDefault = attrs.getAttributeIntValue(androidns,"defaultValue", 0);
        // When the attributes are absent, the default is 0 and the maximum is 100.
        mMax = attrs.getAttributeIntValue(androidns,"max", 100);

    }
    @Override
    protected void showDialog(Bundle state)
    {
        mValue = getPersistedInt(mDefault);

        // autoDismiss(false) stops the buttons from closing the dialog themselves, so each button
        // callback has to cancel it.
        MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(getContext())
                .title(getTitle())
                .positiveText(getPositiveButtonText())
                .negativeText(getNegativeButtonText())
                .autoDismiss(false)
                .customView(R.layout.seekbar_preference_dialog_layout, false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        onPositivePressed(dialog);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
                        // The cancel runs 150 ms after the tap, presumably to let the button's
                        // touch feedback finish first. mValue keeps whatever the slider last
                        // reported, but nothing is persisted.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.cancel();
                            }
                        }, 150);

                    }
                });

        final MaterialDialog mDialog = mBuilder.build();

        // Restores the dialog's own saved state, for example after a rotation, before the custom
        // view is looked up.
        if (state != null) {
            mDialog.onRestoreInstanceState(state);
        }

        mSlider = (DiscreteSeekBar) mDialog.getCustomView().findViewById(R.id.slider);
        mSlider.setMax(mMax);
        // The slider starts at the persisted value. For example, a stored 30 with the maximum of
        // 100 shows the thumb at 30.
        mSlider.setProgress(mValue);
        mSlider.setOnProgressChangeListener(this) ;
        mValueText = (TextView) mDialog.getCustomView().findViewById(R.id.seekbar_preference_textview);
        mValueText.setText(""+mValue);

        mDialog.show();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mSlider.setMax(mMax);
        mSlider.setProgress(mValue);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        Log.d("setfa", "onInitialVal:"+defaultValue);
        super.onSetInitialValue(restore, defaultValue);

        // When restoring, the stored value is used, or 0 if this preference does not persist.
        // Otherwise defaultValue must be an Integer, because the cast fails on any other type.
        if(restore)
            mValue = shouldPersist() ? getPersistedInt(mDefault) : 0;
        else
            mValue = (Integer)defaultValue;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        Log.d("setfa", "dialog closed, positive:"+positiveResult);
        if (positiveResult) {
            persistInt(getProgress());
            callChangeListener(getProgress());
        }
    }

    /**
     * Saves the current slider value and tells listeners about it before closing. The dialog
     * closes after the same 150 ms delay used by the negative button.
     */
    private void onPositivePressed(final MaterialDialog dialog) {
        Log.d("setfa", "positive button");

        persistInt(getProgress());
        callChangeListener(getProgress());

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.cancel();
            }
        }, 150);

    }

    /* seekbar change listener
     *(non-Javadoc)
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
     */
    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch)
    {
        String t = String.valueOf(value);
        // The suffix is appended with no separator. For example, a value of 5 with the suffix "dp"
        // shows "5dp".
        mValueText.setText(mSuffix == null ? t : t.concat(mSuffix));
        mValue = value;
    }
    @Override
    public void onStartTrackingTouch(SeekBar seek)
    {
    }
    @Override
    public void onStopTrackingTouch(SeekBar seek)
    {
    }

    public void setMax(int max)
    {
        mMax = max;
    }
    public int getMax()
    {
        return mMax;
    }

    /**
     * Also moves the slider when the dialog is open. If the dialog has not been built yet, only
     * mValue changes.
     */
    public void setProgress(int progress)
    {
        mValue = progress;
        if (mSlider != null)
            mSlider.setProgress(progress);
    }
    public int getProgress()
    {
        return mValue;
    }

    /**
     * Handler for the slider used in the dialog; it mirrors the framework SeekBar handler above.
     */
    @Override
    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
        String t = String.valueOf(value);
        mValueText.setText(mSuffix == null ? t : t.concat(mSuffix));
        mValue = value;
    }

    @Override
    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

    }
}
