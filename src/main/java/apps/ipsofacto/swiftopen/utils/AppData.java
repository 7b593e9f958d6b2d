/*
 * Mutable holder with only the default constructor, so the label and Intent are null until their
 * setters are called.
 */
package apps.ipsofacto.swiftopen.utils;

import android.content.Intent;

/**
 * Holds an app's label and launch intent
 */
public class AppData {
    private String label;
    private Intent launchIntent;

    public void setIntent(Intent launchIntent) {
        this.launchIntent = launchIntent;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Intent getIntent() {
        return launchIntent;
    }

    public String getLabel() {
        return label;
    }
}
