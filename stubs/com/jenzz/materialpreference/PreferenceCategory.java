package com.jenzz.materialpreference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for material-preference's PreferenceCategory (library not served): the platform
 * android.preference.PreferenceCategory under the library's name, so preference XML and casts
 * keep working. The constructor is the one preference inflation calls.
 */
public class PreferenceCategory extends android.preference.PreferenceCategory {

    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
