/*
 * Provides a text field that flags its content as invalid whenever it matches, ignoring case, any
 * entry in a list of rejected strings. Validation runs once during construction and again on every
 * text change. An invalid value shows a red cross in the right-hand compound drawable slot and
 * sets a flag that callers read through isTextValid.
 */
package apps.ipsofacto.swiftopen;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.EditText;

import java.util.ArrayList;

public class ValidatableEditText extends EditText {

    private boolean isTextValid;
    /**
     * This field is initialized after the superclass constructor runs, so getResources is already
     * usable here.
     */
    final Drawable imgX = getResources().getDrawable( R.drawable.ic_red_cross);
    /**
     * Each constructor adds "", so an empty field counts as invalid by default.
     */
    ArrayList<String> wrongStrings=new ArrayList<>();

    public ValidatableEditText(Context context){
        super(context);
        wrongStrings.add("");
        init();
    }

    public ValidatableEditText(Context context, AttributeSet attrs){
        super(context, attrs);
        wrongStrings.add("");
        init();
    }

    public ValidatableEditText(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        wrongStrings.add("");
        init();
    }

    /**
     * Replaces the whole list, including the "" entry added by the constructor. The new list is
     * applied only at the next text change, not immediately.
     */
    public void setWrongStrings(ArrayList<String> wrongStrings){
        this.wrongStrings=wrongStrings;
    }

    void init(){
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        // The cross is sized from the screen density using integer math. For example, at 480 dpi,
        // 480*50 is 24000, and 24000/350 truncates to 68 px before Math.round, which leaves it at
        // 68.
        int size=Math.round((int)metrics.densityDpi*50/350);
        // setCompoundDrawables draws nothing unless bounds are set, so the bounds have to be set
        // before the first validateText call.
        imgX.setBounds( 0, 0, size,size );
        validateText();

        addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { validateText(); }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    void validateText(){
        if(!textCorrect()){
            addCrossImage();
            isTextValid=false;
        }
        else{
            removeCrossImage();
            isTextValid=true;
        }
    }

    boolean textCorrect(){
        for(String st:wrongStrings){
            if(st.equalsIgnoreCase(getText().toString()))
                return false;
        }
        return true;
    }

    void addCrossImage(){
        // Index 2 of getCompoundDrawables is the right slot. The left, top and bottom drawables
        // are passed back unchanged so only the right one is replaced.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], imgX, getCompoundDrawables()[3]);
    }

    void removeCrossImage(){
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], null, getCompoundDrawables()[3]);
    }

    public boolean isTextValid(){
        return isTextValid;
    }


}
