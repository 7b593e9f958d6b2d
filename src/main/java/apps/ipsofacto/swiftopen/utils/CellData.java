/*
 * Mutable record of a grid cell: its table, column and row, a type code, a name, a launch intent
 * and an action kept as strings, and an icon held both as a Bitmap and as bytes. It can be copied
 * field by field or sent through a Parcel. The parcel form carries every field except the Bitmap,
 * so a cell rebuilt from a parcel has a null iconBitmap and only the bytes.
 */
package apps.ipsofacto.swiftopen.utils;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class of type CELL, which contains the information needed to recreate the data on Database.
 */
public class CellData implements Parcelable {

    private int table;
    private int column;
    private int row;
    private int type;
    private String name;
    private String intent;
    private String action;
    private Bitmap iconBitmap;
    private byte[] iconByteArray;

    /**
     * Strings start empty and the icon bytes start as a zero-length array, so a fresh cell can be
     * written to a parcel; the int fields start at 0.
     */
    public CellData() {
        action = "";
        intent = "";
        name = "";
        iconByteArray = new byte[0];
    }

    /**
     * Copies references, not contents: the icon byte array and Bitmap are shared with the source,
     * so changing the array's bytes shows in both cells.
     */
    public CellData(CellData data) {
        name = data.getName();
        table = data.getTable();
        row = data.getRow();
        column = data.getColumn();
        type = data.getType();
        intent = data.getLaunchIntent();
        action = data.getAction();
        iconByteArray = data.getIconByteArray();
        iconBitmap = data.getIconBitmap();
    }

    public void setTable(int table) {
        this.table = table;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLaunchIntent(String launchIntent) {
        this.intent = launchIntent;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * The array must not be null by the time writeToParcel runs, since its length is read there.
     */
    public void setIconByteArray(byte[] iconByteArray) {
        this.iconByteArray = iconByteArray;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public int getColumn() {
        return column;
    }

    public int getTable() {
        return table;
    }

    public int getRow() {
        return row;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLaunchIntent() {
        return intent;
    }

    public String getAction() {
        return action;
    }

    public byte[] getIconByteArray() {
        return iconByteArray;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    /**
     * Reads the fields in the exact order writeToParcel wrote them; the stored length sizes the
     * array before readByteArray fills it, and readByteArray requires that size to match what was
     * written.
     */
    public CellData(Parcel in) {
        table = in.readInt();
        column = in.readInt();
        row = in.readInt();
        type = in.readInt();
        name = in.readString();
        intent = in.readString();
        action = in.readString();
        iconByteArray = new byte[in.readInt()];
        in.readByteArray(iconByteArray);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public CellData createFromParcel(Parcel in) {
            return new CellData(in);
        }

        public CellData[] newArray(int size) {
            return new CellData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel format; any change must be mirrored in the Parcel constructor.
        dest.writeInt(table);
        dest.writeInt(column);
        dest.writeInt(row);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(intent);
        dest.writeString(action);
        dest.writeInt(iconByteArray.length);
        dest.writeByteArray(iconByteArray);
    }
}
