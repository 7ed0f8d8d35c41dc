/*
 * Adds no state or behaviour to Handle; its class alone identifies it.
 */
package com.velsavia.multisliceimage.roi;

/**
 * The handle at the centre of a ROI, by which it is moved.
 */
public class CentreHandle extends Handle
{
	CentreHandle(int x, int y)
	{
		super(x, y);
	}
}
