/*
 * Defines what PlotPanel needs from a data series: its bounds, values, size and line colour, how
 * it is drawn between margins and data limits, and its nearest point to an x value. Subclasses
 * supply those abstract methods. The package-private getters here only forward to them:
 * getNearestPoint to nearestPoint, getNPoints to size and getColor to getLineColor. The legend
 * label and the x and y formats are held here.
 */
package com.velsavia.plot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.io.PrintStream;
import java.text.DecimalFormat;

/**
 * A data series that a {@link PlotPanel} draws: points in data coordinates, with formats for their x and y values.
 */
public abstract class PlotBase
{
	/**
	 * The formats of the x and y values.
	 */
	protected final DecimalFormat[] formats;

	private String label = null;

	/**
	 * @param xFormat the format of x values (null for a general one).
	 * @param yFormat the format of y values (null for a general one).
	 */
	protected PlotBase(final DecimalFormat xFormat, final DecimalFormat yFormat)
	{
		// Index 0 is the x format and index 1 the y format. The default 0.###### shows up to six
		// decimals with no trailing zeros and no grouping, so 2.0 prints as 2 and 0.1234567 as
		// 0.123457.
		this.formats = new DecimalFormat[]{xFormat != null ? xFormat : new DecimalFormat("0.######"),
										   yFormat != null ? yFormat : new DecimalFormat("0.######")};
	}

	/**
	 * @return the extent of the series.
	 */
	public abstract Bounds getBounds();

	/**
	 * @return the x values.
	 */
	public abstract double[] getXValues();

	/**
	 * @return the y values.
	 */
	public abstract double[] getYValues();

	/**
	 * @return the number of points.
	 */
	public abstract int size();

	/**
	 * @param color the colour of the series' line.
	 */
	public abstract void setLineColor(Color color);

	/**
	 * @return the colour of the series' line.
	 */
	public abstract Color getLineColor();

	/**
	 * Draws the series.
	 *
	 * @param g2d               the graphics.
	 * @param frameDimension    the size of the panel.
	 * @param topY              the margin above the plot.
	 * @param leftX             the margin left of the plot.
	 * @param bottomY           the margin below the plot.
	 * @param rightX            the margin right of the plot.
	 * @param userDataAtPlotXY  the x value at the left of the plot.
	 * @param userDataAtRightX  the x value at the right of the plot.
	 * @param userDataAtBottomY the y value at the bottom of the plot.
	 * @param userDataAtTopY    the y value at the top of the plot.
	 * @param backgroundColor   the background colour.
	 */
	abstract void draw(Graphics2D g2d, Dimension frameDimension, int topY, int leftX, int bottomY, int rightX,
					   double userDataAtPlotXY, double userDataAtRightX, double userDataAtBottomY,
					   double userDataAtTopY, Color backgroundColor);

	/**
	 * @param plotX an x value.
	 * @return the point of the series nearest it in x.
	 */
	abstract Point2D.Double nearestPoint(double plotX);

	/**
	 * Writes the series as text.
	 *
	 * @param out the stream.
	 */
	public abstract void print(PrintStream out);

	/**
	 * @param plotX an x value.
	 * @return the point of the series nearest it in x.
	 */
	Point2D.Double getNearestPoint(final double plotX)
	{
		return this.nearestPoint(plotX);
	}

	/**
	 * @return the number of points.
	 */
	int getNPoints()
	{
		return this.size();
	}

	/**
	 * @return the colour of the series in the legend.
	 */
	Color getColor()
	{
		return this.getLineColor();
	}

	/**
	 * @return the series' label in the legend; null, for no legend entry.
	 */
	String getLabel()
	{
		// Only setLabel sets the label, so a new series starts with none and has no legend entry.
		return this.label;
	}

	/**
	 * @param label the series' label in the legend; null, for no legend entry.
	 */
	public void setLabel(final String label)
	{
		this.label = label;
	}

	/**
	 * @return the title written above the series' values; null, for none.
	 */
	String getTitle()
	{
		// Always null here, so a series has no title unless a subclass overrides this method.
		return null;
	}
}
