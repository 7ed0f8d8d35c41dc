/*
 * Marks the top-left corner handle; only its type sets it apart from Handle.
 */
package com.velsavia.multisliceimage.roi;

/**
 * The handle at the top-left corner of a stretchable ROI's bounds.
 */
public class NorthWestHandle extends Handle
{
	NorthWestHandle(int x, int y)
	{
		super(x, y);
	}
}
