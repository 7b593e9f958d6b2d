/*
 * Wraps a CellData with list row state: selected and expanded start false, enabled starts true and
 * position starts at 0. The wrapped CellData can be swapped without touching those flags.
 */
package apps.ipsofacto.swiftopen.utils;

public class ListItemData {

	private CellData cellData;
	private boolean selected = false;
	private boolean expanded = false;
	private boolean enabled = true;
	private int position;

	// Getter and Setter
	public ListItemData(CellData cellData) { this.cellData = cellData; }

	public void setCellData(CellData cellData) { this.cellData = cellData; }

	public void setSelected(boolean selected) { this.selected = selected; }

	public void setExpanded(boolean expanded) { this.expanded = expanded; }

	public void setEnabled(boolean enabled) { this.enabled = enabled; }

	public void setPosition(int position) { this.position = position; }

	public CellData getCellData() { return cellData; }

	public boolean isSelected() { return selected; }

	public boolean isExpanded() { return expanded; }

	public boolean isEnabled() { return enabled; }

	public int getPosition() { return position; }
}
