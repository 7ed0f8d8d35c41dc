/*
 * Handle that also remembers which vertex of the outline it sits on, as an index fixed at
 * creation.
 */
package com.velsavia.multisliceimage.roi;

/**
 * The handle on a vertex of an editable outline.
 */
public class VertexHandle extends Handle
{
	private final int index;

	VertexHandle(int x, int y, int index)
	{
		super(x, y);
		this.index = index;
	}

	/**
	 * Returns the index of the vertex.
	 */
	public int getIndex()
	{
		return this.index;
	}
}
