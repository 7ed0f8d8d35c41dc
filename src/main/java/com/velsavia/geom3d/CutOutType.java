/*
 * Names the eight octants a cut-out can remove, plus NONE, and maps three side choices to one of
 * them.
 */
package com.velsavia.geom3d;

/**
 * Which octant of the 3-D display a cut-out removes, on the sides of the three planes through the cut
 * point: left is +x, rear is +y and top is +z (the patient's left, posterior and superior), or no cut-out.
 */
public enum CutOutType
{
	NONE,
	REAR_LEFT_TOP,
	REAR_RIGHT_TOP,
	FRONT_RIGHT_TOP,
	FRONT_LEFT_TOP,
	REAR_LEFT_BOTTOM,
	REAR_RIGHT_BOTTOM,
	FRONT_RIGHT_BOTTOM,
	FRONT_LEFT_BOTTOM;

	/**
	 * Gets the octant on the chosen sides of the three planes.
	 *
	 * @param plusColumns true to cut out the side of increasing x (left), false for decreasing x (right).
	 * @param minusRows true to cut out the side of decreasing y (front), false for increasing y (rear).
	 * @param plusSlices true to cut out the side of increasing z (top), false for decreasing z (bottom).
	 * @return the cut-out type.
	 */
	public static CutOutType getInstance(final boolean plusColumns, final boolean minusRows, final boolean plusSlices)
	{
		// Slices pick top or bottom, rows pick front or rear, columns pick left or right: (true,
		// true, false) gives FRONT_LEFT_BOTTOM. NONE is never returned here.
		if (plusSlices)
			return minusRows ? (plusColumns ? FRONT_LEFT_TOP : FRONT_RIGHT_TOP) : (plusColumns ? REAR_LEFT_TOP : REAR_RIGHT_TOP);
		return minusRows ? (plusColumns ? FRONT_LEFT_BOTTOM : FRONT_RIGHT_BOTTOM) : (plusColumns ? REAR_LEFT_BOTTOM : REAR_RIGHT_BOTTOM);
	}
}
