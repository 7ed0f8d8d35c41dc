/*
 * Passes its display position to Handle; its class alone marks the bottom-edge middle.
 */
package com.velsavia.multisliceimage.roi;

/**
 * The handle at the middle of the bottom edge of a stretchable ROI's bounds.
 */
public class SouthHandle extends Handle
{
	SouthHandle(int x, int y)
	{
		super(x, y);
	}
}
