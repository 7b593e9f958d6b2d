/*
 * Standalone validator that fails when the text equals an entry of the given list, ignoring case,
 * unless the exception is on and that entry also equals the initial text.
 */
package apps.ipsofacto.swiftopen.utils;

import android.support.annotation.NonNull;

import com.rengwuxian.materialedittext.validation.METValidator;

import java.util.ArrayList;

public class CustomMETValidator extends METValidator {
    String initialText;
    Boolean initialTextIsException = true;
    ArrayList<String> wrongStrings;

    public CustomMETValidator(ArrayList<String> wrongStrings, String initialText, String errorMessage) {
        super(errorMessage);
        this.initialText = initialText;
        this.wrongStrings = wrongStrings;
    }

    @Override
    public boolean isValid(@NonNull CharSequence text, boolean isEmpty) {
        // Appending an empty string turns the CharSequence into a String for the comparison.
        return textCorrect(text+"");
    }

    boolean textCorrect(String s){


        for(String st : wrongStrings)
        {
            if(st.equalsIgnoreCase(s)) {
                if(!initialTextIsException || !st.equalsIgnoreCase(initialText)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * With false, even the initial text fails when it appears in the list.
     */
    public void setInitialTextIsException(Boolean initialTextIsException) {
        this.initialTextIsException = initialTextIsException;
    }
}
