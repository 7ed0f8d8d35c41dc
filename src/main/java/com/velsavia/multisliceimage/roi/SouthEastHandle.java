/*
 * Passes its display position to Handle; its class alone marks the bottom-right corner.
 */
package com.velsavia.multisliceimage.roi;

/**
 * The handle at the bottom-right corner of a stretchable ROI's bounds.
 */
public class SouthEastHandle extends Handle
{
	SouthEastHandle(int x, int y)
	{
		super(x, y);
	}
}
