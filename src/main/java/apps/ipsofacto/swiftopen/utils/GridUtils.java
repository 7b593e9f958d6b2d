/*
 * Stateless helpers for grid layout: cell coordinates to a portrait-order index, landscape to
 * portrait index conversion, list searches, distances, screen hit testing and size scaling.
 */
package apps.ipsofacto.swiftopen.utils;

import android.graphics.Rect;
import android.view.View;

import java.util.Collections;
import java.util.List;

public class GridUtils {


	/**
	 * Landscape swaps the roles of row and column, so a landscape cell is flattened with
	 * numberOfRows per line and then remapped to its portrait index. The edge coordinates tested
	 * below return -1, -2 or -3 instead of a cell index.
	 */
	public static int getAppsIndexFromItsOrientation(int row, int column, boolean isScreenPortrait, int numberOfRows, int numberOfColumns) {

		int logicalAppIndex = -1;

		if (isScreenPortrait) {
			if (row != -1) {
				if (row == numberOfRows) {logicalAppIndex = -2;}
				else if (column == -1 || column == numberOfColumns) { logicalAppIndex = -3; }
				else { logicalAppIndex = row * numberOfColumns + column; }
			} else { logicalAppIndex = -1; }
		} else {
			if (column != -1) {
				if (column == numberOfRows) {logicalAppIndex = -2;}
				else if (row == -1 || row == numberOfColumns) { logicalAppIndex = -3; }
				else {
					int physicalAppIndex = row * numberOfRows + column;
					logicalAppIndex = portraitFromLandscapeIndex(physicalAppIndex, numberOfRows, numberOfColumns);
				}
			} else { logicalAppIndex = -1; }
		}

		return logicalAppIndex;
	}

	// converts a landscape cell index into the matching portrait index
	public static int portraitFromLandscapeIndex(int i, int numberOfRows, int numberOfColumns) {
		// Example with 3 rows and 4 columns: i=0 gives 4*1-0-1=3, and i=3 gives 4*1-1-1=2.
		return numberOfColumns * (i % numberOfRows + 1) - i / numberOfRows - 1;
	}

	/**
	 * Appends firstPosition when nothing was inserted yet (-1), otherwise the integer midpoint,
	 * e.g. 10 and 20 give 15; lastPosition is returned unchanged.
	 */
	public static int averageAndAdd(List<Integer> list, int firstPosition, int lastPosition, int lastPositionInserted) {
		list.add((lastPositionInserted == -1)?
						firstPosition : (firstPosition + lastPositionInserted) / 2);
		return lastPosition;
	}

	/* Returns the index of the last element not greater than the given value. If there is none, returns -1 instead.
	  *
	  * The list of integers must be in ascending order
	  */
	public static int findPositionInList(List<Integer> columnList, int value) {
		// Example: in [0,10,20], 15 yields -3, so -2-(-3)=1, the index of 10; -5 yields -1, giving
		// -1.
		int res = Collections.binarySearch(columnList, value);
		if (res < 0) { res = - 2 - res; } // as Collections.binarySearch returns -insertion_pos -1 on failure
		return res;
	}

	public static float getDistance(float x1, float y1, float x2, float y2) {
		float xDif = x2 - x1;
		float yDif = y2 - y1;
		return (float) Math.sqrt(Math.pow(xDif, 2) + Math.pow(yDif, 2));
	}

	public static boolean inViewBounds(View view, int x, int y){
		Rect outRect = new Rect();
		int[] location = new int[2];

		// The drawing rect is view-local, so it is shifted by the on-screen location; x and y must
		// therefore be screen coordinates.
		view.getDrawingRect(outRect);
		view.getLocationOnScreen(location);
		outRect.offset(location[0], location[1]);

		return outRect.contains(x, y);

	}

	public static void findCell(int x, int y) { }


	public static int convertTabletToHeightL(int widthP, int widthPScreen, int heightLScreen) {
		// Integer arithmetic truncates, e.g. 300*1080/1920 gives 168; a zero divisor throws
		// ArithmeticException.
		return (int) widthP * heightLScreen / widthPScreen;
	}

	public static int convertTabletToWidthL(int heightP, int widthLScreen, int heightPScreen) {
		return (int) heightP * widthLScreen / heightPScreen;
	}

}
