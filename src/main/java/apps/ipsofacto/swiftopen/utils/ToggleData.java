/*
 * Mutable holder for a single int action value, which starts at zero.
 */
package apps.ipsofacto.swiftopen.utils;

public class ToggleData {

    private int action;

    public void setAction(int action){
        this.action = action;
    }

    public int getAction(){
        return this.action;
    }
}
