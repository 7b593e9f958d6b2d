/*
 * Describes one suggestion entry: a title, a summary, an icon, the Intent to fire, whether the
 * summary is shown, which menu options it offers, and a type. Callers fill the object through its
 * setters. getmPriority derives a priority from the type using the PRIORITY constants, and
 * toString returns the title.
 */
package apps.ipsofacto.swiftopen.Models;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class SuggestionData{

    public static final int TYPE_APP_UPDATE = 0;//same as highest priority
    public static final int TYPE_ACCESIBILITY = 1;

    public static final int MENU_NONE = 0;
    public static final int MENU_SNOOZE = 1;
    public static final int MENU_REMOVE = 2;
    /**
     * MENU_BOTH equals MENU_SNOOZE | MENU_REMOVE, since 1 | 2 = 3.
     */
    public static final int MENU_BOTH = 3;

    public static final int PRIORITY_1 = 1;//same as type of TYPE_APP_UPDATE
    public static final int PRIORITY_2 = 2;//same as type of TYPE_ACCESIBILITY
    public static final int PRIORITY_3 = 3;
    public static final int PRIORITY_4 = 4;

    private String mTitle;//may be like "Faster opening"
    private String mSummary;//may be like "More features in X options. Proceed?"
    private int type;
    private Drawable mIcon;
    private Intent intent;
    private boolean showsummary;
    private int menu;//0:no menu, 1: allows snoozing, 2: allows removing, 3: allows both snoozing and removing

    public String getTitle() {
        return mTitle;
    }
    public Drawable getIcon() {
        return mIcon;
    }
    public int getType(){
        return type;
    }

    public void setmTitle(String title){
        mTitle = title;
    }
    public void setIntent(Intent val){
        intent = val;
    }
    public void setType(int type){
        this.type = type;
    }
    public void setmIcon(Drawable icon){
        mIcon = icon;
    }
    /**
     * setShowSummary and setShowsummary write the same field, so either one can be used.
     */
    public void setShowSummary(boolean val){
        showsummary = val;
    }
    public boolean isShowsummary() {
        return showsummary;
    }
    public void setShowsummary(boolean showsummary) {
        this.showsummary = showsummary;
    }

    /**
     * Returns the title alone, so anything that renders this object through toString shows the
     * title, or gets null when no title was set.
     */
    @Override
    public String toString() {
        return mTitle;
    }

    public void setmSummary(String mSummary) {
        this.mSummary = mSummary;
    }
    public String getmSummary() {
        return mSummary;
    }
    public Intent getIntent() {
        return intent;
    }

    public int getMenu() {
        return menu;
    }

    public void setMenu(int menu) {
        this.menu = menu;
    }

    /**
     * A new object has type 0, which is TYPE_APP_UPDATE, so it reports PRIORITY_1 until setType is
     * called. Any type other than 0 and 1 gives PRIORITY_4, and PRIORITY_3 is never returned here.
     */
    public int getmPriority(){
        switch (type){
            case TYPE_ACCESIBILITY:{
                return PRIORITY_2;
            }
            case TYPE_APP_UPDATE:{
                return PRIORITY_1;
            }
            default:{
                return PRIORITY_4;
            }
        }
    }
}
