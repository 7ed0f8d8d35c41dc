/*
 * Marks the top-edge middle handle; only its type sets it apart from Handle.
 */
package com.velsavia.multisliceimage.roi;

/**
 * The handle at the middle of the top edge of a stretchable ROI's bounds.
 */
public class NorthHandle extends Handle
{
	NorthHandle(int x, int y)
	{
		super(x, y);
	}
}
