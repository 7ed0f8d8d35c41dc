/*
 * Adds no state or behaviour to AxisHandle; its class alone identifies it.
 */
package com.velsavia.multisliceimage.roi;

/**
 * The handle at the negative end of the a-axis of an elliptical ROI.
 */
public class ANegativeHandle extends AxisHandle
{
	ANegativeHandle(int x, int y)
	{
		super(x, y);
	}
}
