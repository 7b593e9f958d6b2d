/*
 * Holds the actions of one border detector: an action count, one CellData per action loaded from
 * the grids database, and a list of integer dividers. The string constructor rebuilds this state
 * from the text that serialize() writes, fetching each cell by detector id and action index. The
 * no-argument constructor and the setters build the object empty or with a single action.
 */
package apps.ipsofacto.swiftopen.Models;

import android.content.Context;
import android.util.Log;

import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.utils.CellData;

import java.util.ArrayList;
import java.util.List;

public class BorderDetectorActions {
    int mNumberOfActions;
    List<Integer> mActionDividers;
    List<CellData> mActions;

    public BorderDetectorActions(){
        mNumberOfActions = 0;
        mActionDividers = new ArrayList<>();
        mActions = new ArrayList<>();
    }

    // actions is serialized as "<count>;<divider>;<divider>..." (see serialize())
    public BorderDetectorActions(int bdID, String actions, Context context){
        mActions = new ArrayList<>();
        Log.d("actfa","ACtions string:" + actions);
        mActionDividers = new ArrayList<>();
        String[] serialized = actions.split(";");
        mNumberOfActions = Integer.parseInt(serialized[0]);
        // Example: "3;40;70" gives count 3, fetches the cells at indexes 0, 1 and 2, and adds
        // dividers 40 and 70 from serialized[1] and serialized[2]; serialize() then returns
        // "3;40;70" again. The string must hold count minus one numbers after the count, or the
        // array index or parseInt throws.
        for(int i=0; i<mNumberOfActions; i++) {
            //fetch these points and add to mActions
            mActions.add(new GridsDBAccess(context).getCellData(-1, bdID, i));
            Log.d("actfa","add action points to:" + mActions.get(i).getLaunchIntent());

            if(i > 0)
                mActionDividers.add(Integer.parseInt(serialized[i]));
        }
    }

    public int getmNumberOfActions(){
        return mNumberOfActions;
    }

    public List<CellData> getmActions(){
        return mActions;
    }

    public List<Integer> getmActionDividers(){
        return mActionDividers;
    }

    public void setmNumberOfActions(int n){
        mNumberOfActions = n;
    }

    public void setmActionDividers(List<Integer> dividers){
        mActionDividers = dividers;
    }

    //sets: gets the graph points related to the bdd from db -> grid table
    public void setmActions(int bddId, String pointsGraph, Context context){
        Log.d("grfa","call setMActions");
        // Appends the cell at index 0 for this detector to mActions; the list is not cleared
        // first.
        mActions.add(new GridsDBAccess(context).getCellData(-1, bddId, 0));
        mNumberOfActions = 1; //todo: support more than one bdd
    }

    //TODO: We should have global access to bdds object, to compare...
    public boolean compareBDDs(String serialized){
        return false;
    }

    public String serialize(){
        String actionsSerialized = ""+mNumberOfActions;
        // With no dividers only the count is written, so a single action gives "1".
        if(mActionDividers == null || mActionDividers.size()<=0)
            return actionsSerialized;
        for (int i=0 ; i<mActionDividers.size() ; i++)
            actionsSerialized += ";" + mActionDividers.get(i);
        return actionsSerialized;
    }
}
