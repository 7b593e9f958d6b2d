/*
 * Public fields for a named, sized item with an id; isDetector defaults to true.
 */
package apps.ipsofacto.swiftopen.utils;

public class FloatingModel {

	// Data class
	public String name;
	public int id;
	public int width;
	public int height;
	public boolean isDetector = true;
}
