package com.velsavia.multisliceimage.roi;

/**
 * The handle at the middle of the left edge of a stretchable ROI's bounds.
 */
public class WestHandle extends Handle
{
	WestHandle(int x, int y)
	{
		super(x, y);
	}
}
