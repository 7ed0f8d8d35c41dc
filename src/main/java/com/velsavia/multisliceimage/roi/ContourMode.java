package com.velsavia.multisliceimage.roi;

/**
 * How the threshold of a contour ROI is chosen.
 */
public enum ContourMode
{
	/** The contour follows the nearest edge to the click. */
	EDGE_SEEKING,
	/** The threshold is the intensity under the mouse. */
	UNDER_MOUSE,
	/** The threshold is a fixed value. */
	FIXED,
	/** The threshold is the intensity under the mouse less a delta (a hyperintense feature). */
	MOUSE_MINUS_DELTA,
	/** The threshold is the intensity under the mouse plus a delta (a hypointense feature). */
	MOUSE_PLUS_DELTA
}
