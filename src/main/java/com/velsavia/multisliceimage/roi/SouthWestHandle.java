/*
 * Passes its display position to Handle; its class alone marks the bottom-left corner.
 */
package com.velsavia.multisliceimage.roi;

/**
 * The handle at the bottom-left corner of a stretchable ROI's bounds.
 */
public class SouthWestHandle extends Handle
{
	SouthWestHandle(int x, int y)
	{
		super(x, y);
	}
}
