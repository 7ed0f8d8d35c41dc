/*
 * Passes its x and y to Handle unchanged; the handles for each axis end extend it.
 */
package com.velsavia.multisliceimage.roi;

/**
 * A handle at the end of an axis of an elliptical ROI; this one is at the negative end of the b-axis.
 */
public class AxisHandle extends Handle
{
	AxisHandle(int x, int y)
	{
		super(x, y);
	}
}
