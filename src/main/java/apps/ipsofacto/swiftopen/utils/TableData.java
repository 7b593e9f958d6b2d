package apps.ipsofacto.swiftopen.utils;

/**
 * A grid's id and name, as StoreMapOfTables keeps them, handed back when a grid is created.
 */
public class TableData {

    private int mId;
    private String mName;

    public void setId(int id) {
        mId = id;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
