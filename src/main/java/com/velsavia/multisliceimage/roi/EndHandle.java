/*
 * A Handle that also records which end of the line it marks, fixed when it is made.
 */
package com.velsavia.multisliceimage.roi;

/**
 * The handle at an end of a line ROI.
 */
public class EndHandle extends Handle
{
	private final boolean first;

	EndHandle(int x, int y, boolean first)
	{
		super(x, y);
		this.first = first;
	}

	/**
	 * Returns true if this is the handle of the line's first end.
	 */
	boolean isFirst()
	{
		return this.first;
	}
}
