/*
 * Holds the points of an irregular ROI that is still being drawn, as an ordered list in
 * millimetres that grows or shrinks only at its two ends through the append, insert and remove
 * methods. The draw method maps the points through one transform, millimetres to image pixels to
 * view, and strokes them as an open path in the edit-outline colour. Clone gives the copy its own
 * list, so adding or removing points on either object leaves the other's order alone, though both
 * lists hold the same Point2D objects.
 */
package com.velsavia.multisliceimage.roi;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * An irregular ROI while it is being drawn: an open line through the points clicked so far, in
 * millimetres, to which points are added at either end.
 */
public class IrregularROIInProgress implements Cloneable
{
	/**
	 * Index 0 is the start of the line and the last index its end. The field is not final so that
	 * clone can give the copy a new list.
	 */
	private List<Point2D> vertices = new ArrayList<Point2D>();
	private final byte userColour;
	/**
	 * Stays 0 until setSlice is called; the constructor does not set it.
	 */
	private int slice = 0;

	/**
	 * Constructs the ROI from its first points.
	 *
	 * @param x      the x-coordinates, in mm.
	 * @param y      the y-coordinates, in mm.
	 * @param colour the user colour.
	 * @throws ROIException if there are no points, or not as many y- as x-coordinates.
	 */
	public IrregularROIInProgress(double[] x, double[] y, byte colour) throws ROIException
	{
		// Unequal lengths fail even when x is longer; for example, three x-values with two
		// y-values throw.
		if (x.length == 0 || x.length != y.length)
			throw new ROIException("an irregular ROI needs a first point");
		for (int i = 0; i < x.length; i++)
			this.vertices.add(new Point2D.Double(x[i], y[i]));
		this.userColour = colour;
	}

	public int getSlice()
	{
		return this.slice;
	}

	public void setSlice(int slice)
	{
		this.slice = slice;
	}

	public int getNPoints()
	{
		return this.vertices.size();
	}

	public Point2D getVertex(int i)
	{
		return this.vertices.get(i);
	}

	public Point2D[] getVertices()
	{
		return this.vertices.toArray(new Point2D[0]);
	}

	/**
	 * Adds a point at the end.
	 */
	public void appendVertex(Point2D p)
	{
		this.vertices.add(p);
	}

	/**
	 * Adds a point at the start.
	 */
	public void insertVertex(Point2D p)
	{
		this.vertices.add(0, p);
	}

	public void removeFirstVertex()
	{
		// Throws IndexOutOfBoundsException on an empty list. The constructor leaves at least one
		// point, but repeated removals can empty the list.
		this.vertices.remove(0);
	}

	public void removeLastVertex()
	{
		this.vertices.remove(this.vertices.size() - 1);
	}

	/**
	 * Draws the line so far.
	 *
	 * @see ROI#draw
	 */
	public boolean draw(Graphics g, Rectangle r, int viewWidth, int viewHeight, int originX, int originY,
						int nCols, int nRows, float w, float h, boolean noHandles)
	{
		// Concatenating mmToPixels after the view transform makes it apply first, so each point
		// goes from mm to image pixels and then to the view.
		AffineTransform t = ROI.getViewTransform(r, viewWidth, viewHeight, originX, originY);
		t.concatenate(IrregularROI.mmToPixels(nCols, nRows, w, h));
		Graphics2D g2 = (Graphics2D)g;
		g2.setColor(ROIState.EDIT_OUTLINE.getDrawColor(this.userColour));
		g2.setStroke(new BasicStroke(1.0F));
		double[] x = new double[this.vertices.size()], y = new double[x.length];
		for (int i = 0; i < x.length; i++)
		{
			x[i] = this.vertices.get(i).getX();
			y[i] = this.vertices.get(i).getY();
		}
		g2.draw(t.createTransformedShape(IrregularROI.path(x, y, false)));
		// Always true, whatever part of the line falls in the view.
		return true;
	}

	@Override
	public IrregularROIInProgress clone()
	{
		try
		{
			IrregularROIInProgress out = (IrregularROIInProgress)super.clone();
			out.vertices = new ArrayList<Point2D>(this.vertices);
			return out;
		}
		catch (CloneNotSupportedException e)
		{
			// The class implements Cloneable, so Object.clone does not throw here.
			throw new InternalError(e.getMessage());
		}
	}
}
