package com.velsavia.plot;

/**
 * What a {@link CursorListener} reads out at the cursor, under the name that some callers give it; see
 * {@link ReadoutType}.
 */
public enum ReadoutMode
{
	/** The x value only. */
	X_ONLY,
	/** The x and y values. */
	XY
}
