/*
 * Adds no state or behaviour to AxisHandle; its class alone identifies it.
 */
package com.velsavia.multisliceimage.roi;

/**
 * The handle at the positive end of the a-axis of an elliptical ROI.
 */
public class APositiveHandle extends AxisHandle
{
	APositiveHandle(int x, int y)
	{
		super(x, y);
	}
}
