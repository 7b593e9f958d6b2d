/*
 * Plain mutable holder for one border detector's settings, stored as ints, flags and one string.
 * Every field has a getter and a setter, and none of them checks or transforms its value, so
 * values come out exactly as they went in. The actions field stays raw text and is never parsed
 * here, and isPortrait and isEnabled are kept as booleans rather than codes.
 */
package apps.ipsofacto.swiftopen.Models;

public class BorderDetectorData {

    int id;
    int side;
    int width;
    int length;
    int position;
    int appearance;
    /**
     * Kept as text; any structure inside it is left to the code that reads it.
     */
    String actions;
    int hapticFeedback;
    boolean isPortrait, isEnabled;//isPortrait: on which orientation this bd shows
    int color;

    public int getId() {
        return id;
    }
    public int getSide() {
        return side;
    }
    public int getWidth() {
        return width;
    }
    public int getLength() {
        return length;
    }
    public int getPosition() {
        return position;
    }
    public int getAppearance()
    {
        return appearance;
    }
    public String getActions()
    {
        return actions;
    }
    public int getHapticFeedback() {
        return hapticFeedback;
    }
    public boolean isPortrait() {
        return isPortrait;
    }
    public boolean isEnabled() {
        return isEnabled;
    }
    public int getColor(){return color;}


    public void setId(int id) {
        this.id = id;
    }
    public void setSide(int side) {
        this.side = side;
    }
    public void setWidth(int width) {
        this.width = width;
    }
    public void setLength(int length) {
        this.length = length;
    }
    public void setPosition(int position) {
        this.position = position;
    }
    public void setAppearance(int appearance) {
        this.appearance = appearance;
    }
    public void setActions(String actions) {
        this.actions = actions;
    }
    public void setHapticFeedback(int hapticFeedback) {
        this.hapticFeedback = hapticFeedback;
    }
    public void setPortrait(boolean portrait) {
        isPortrait = portrait;
    }
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }
    public void setColor(int color){ this.color=color;}
}
