/*
 * Holder for a time value, a table id, raw icon bytes and an all-grids flag. Fields start at 0,
 * null and false until set, and the icon array is stored and returned as the same reference.
 */
package apps.ipsofacto.swiftopen.utils;

public class FolderData {

    private int time;
    private int tableId;
    private byte[] iconByteArray;
    private boolean allGrids;

    // Getters and setters
    public void setTime(int time) { this.time = time; }

    public void setTableId(int tableId) { this.tableId = tableId; }

    public void setIconByteArray(byte[] iconByteArray) { this.iconByteArray = iconByteArray; }

    public void setAllGrids(boolean allGrids) { this.allGrids = allGrids; }

    public int getTime() { return time; }

    public int getTableId() {return tableId; }

    public byte[] getIconByteArray() {return iconByteArray; }

    public boolean isAllGrids() {return allGrids; }

}
