/*
 * Draws a circular handle for a radial divider, at least DIAMETER pixels across. A short tick
 * crosses it in the divider's numbering direction, worked out from the handle's position relative
 * to the divider centre.
 */
package com.velsavia.multisliceimage.roi;

import java.awt.Graphics;
import java.awt.geom.Point2D;

/**
 * The round handle of a radial divider, by which its segments are turned about their centre.
 */
public class InsertionPointHandle extends Handle
{
	/**
	 * The diameter of the handle, in display pixels.
	 */
	public static final int DIAMETER = 9;

	private final int size;
	private final Point2D centre;
	private final boolean counterClockwise;
	int slice = 0;

	/**
	 * Constructs the handle.
	 *
	 * @param x                the x-position, in display coordinates.
	 * @param y                the y-position, in display coordinates.
	 * @param size             the size of the handle.
	 * @param centre           the centre of the divider, in display coordinates.
	 * @param counterClockwise if true, the segments are numbered counter-clockwise.
	 */
	InsertionPointHandle(int x, int y, int size, Point2D centre, boolean counterClockwise)
	{
		super(x, y);
		// Sizes below DIAMETER are raised to it, so the handle is at least 9 pixels across.
		this.size = Math.max(size, DIAMETER);
		this.centre = centre;
		this.counterClockwise = counterClockwise;
	}

	/**
	 * Returns the slice of the divider's position.
	 */
	public int getSlice()
	{
		return this.slice;
	}

	@Override
	int getSize()
	{
		return this.size;
	}

	@Override
	public void draw(Graphics g)
	{
		int s = this.size;
		g.setColor(Handle.getColor());
		g.fillOval(this.x - (s / 2), this.y - (s / 2), s, s);
		g.setColor(RadialDivider.getDividerColor());
		g.drawOval(this.x - (s / 2), this.y - (s / 2), s, s);
		// a tick shows the way the segments are numbered
		double a = Math.atan2(this.y - this.centre.getY(), this.x - this.centre.getX()) +
			(this.counterClockwise ? -Math.PI / 2.0 : Math.PI / 2.0);
		// The tick runs one handle size out from the handle's centre.
		g.drawLine(this.x, this.y, (int)Math.round(this.x + (s * Math.cos(a))), (int)Math.round(this.y + (s * Math.sin(a))));
	}
}
