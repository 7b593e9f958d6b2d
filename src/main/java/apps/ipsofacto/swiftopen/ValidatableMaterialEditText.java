/*
 * Extends the material text field with validation that rejects empty text, and text equal
 * (ignoring case) to an entry of a disallowed-string list, except the initial text when that
 * exception is on. Each constructor calls init, which adds two validators and a watcher that
 * re-validates on every edit. The latest outcome is cached in isTextValid for callers to poll.
 */
package apps.ipsofacto.swiftopen;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.METValidator;

import java.util.ArrayList;

public class ValidatableMaterialEditText extends MaterialEditText {

    /**
     * Both validators write this field, so it holds the result of whichever check ran last.
     */
    private boolean isTextValid = true;
    ValidatableMaterialEditText vMET;
    String initialText;
    Boolean initialTextIsException = true;
    ArrayList<String> wrongStrings = new ArrayList<>();


    public ValidatableMaterialEditText(Context context) {
        super(context);
        init();
    }

    public ValidatableMaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ValidatableMaterialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Keeps the caller's list itself, so later changes to it apply on the next validation; it must
     * not be null because textCorrect iterates over it.
     */
    public void setWrongStrings(ArrayList<String> wrongStrings) {

        this.wrongStrings = wrongStrings;
    }

    void init() {

        vMET = this;

        addValidator(new METValidator("Text can not be empty") {
            @Override
            public boolean isValid(@NonNull CharSequence text, boolean isEmpty) {
                Log.d("setfa", "isValid 1");
                if (text.length() == 0) {
                    Log.d("setfa", "isValid length0");
                    isTextValid = false;
                    return false;
                }
                isTextValid = true;
                return true;
            }
        });

        addValidator(new METValidator("Invalid text") {
            @Override
            public boolean isValid(@NonNull CharSequence text, boolean isEmpty) {
                Log.d("setfa", "isValid 2");
                return textCorrect();
            }
        });

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.d("setfa", "TextChanged");
                // Runs the registered validators against the new text, so the error display and
                // isTextValid follow each keystroke.
                vMET.validate();

                postInvalidate();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * initialText is stored before setText because setText notifies the text watcher, and the
     * validation it triggers already compares against initialText.
     */
    public void setInitialText(String s)
    {
        initialText = s;
        this.setText(s);
    }
    boolean textCorrect() {
        return textCorrect(getText().toString());
    }

    /**
     * A match counts as wrong unless the exception is on and the match also equals initialText.
     * With wrongStrings [Home, Work] and initialText home, typing HOME passes while work fails. An
     * empty list always passes.
     */
    boolean textCorrect(String s){

        Log.d("setfa", "wrong length: "+wrongStrings.size());

        for(String st : wrongStrings)
        {
            Log.d("setfa", "textCorrect? "+s +" st: "+st);
            if(st.equalsIgnoreCase(s)) {
                Log.d("setfa","if1");
                if(!initialTextIsException || !st.equalsIgnoreCase(initialText)) {
                    Log.d("setfa","if2");
                    isTextValid = false;
                    return false;
                }
            }
        }
        isTextValid = true;
        return true;
    }

    public boolean isTextValid() {
        return isTextValid;
    }

    public void setInitialTextIsException(Boolean initialTextIsException) {
        this.initialTextIsException = initialTextIsException;
    }
}
