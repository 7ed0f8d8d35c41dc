/*
 * Adds no behaviour to Handle; only its type marks the edge.
 */
package com.velsavia.multisliceimage.roi;

/**
 * The handle at the middle of the right edge of a stretchable ROI's bounds.
 */
public class EastHandle extends Handle
{
	EastHandle(int x, int y)
	{
		super(x, y);
	}
}
