package com.velsavia.plot;

/**
 * What a {@link CursorListener} reads out at the cursor.
 */
public enum ReadoutType
{
	/** The x value only. */
	X_ONLY,
	/** The x and y values. */
	XY
}
