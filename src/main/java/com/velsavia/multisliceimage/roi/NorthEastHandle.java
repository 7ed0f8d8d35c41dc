/*
 * Marks the top-right corner handle; only its type sets it apart from Handle.
 */
package com.velsavia.multisliceimage.roi;

/**
 * The handle at the top-right corner of a stretchable ROI's bounds.
 */
public class NorthEastHandle extends Handle
{
	NorthEastHandle(int x, int y)
	{
		super(x, y);
	}
}
