package com.velsavia.plot;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.UIScaling;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Draws a plot of data series sets.
 */
@SuppressWarnings("serial")
public class PlotPanel extends JPanel
{
	/** Default panel width in pixels. */
	private static final int DEFAULT_WIDTH = 300;
	/** Default panel height in pixels. */
	private static final int DEFAULT_HEIGHT = 120;
	/** Border around the edge of the panel in pixels. */
	private static final int BORDER = UIScaling.scaleInt(1);
	/** Default number of X ticks. */
	private static final int DEFAULT_X_TICKS = 5;
	/** Default number of Y ticks. */
	private static final int DEFAULT_Y_TICKS = 5;

	/** Width of legend line segments in pixels (scales with UI size). */
	private static final int LEGEND_LINE_LENGTH = UIScaling.scaleInt(10);
	/** Gap between legend line segment and text in pixels (scales with UI size). */
	private static final int LEGEND_GAP = UIScaling.scaleInt(4);
	/** Vertical gap between legend rows in pixels (scales with UI size). */
	private static final int LEGEND_ROW_GAP = UIScaling.scaleInt(4);
	
	/** The panel width */
	private final int width;
	/** The panel height */
	private final int height;
	/**
	 * The X coordinate of a point to be highlighted (in data coordinates).
	 */
	private Float highlight = null;
	/**
	 * The cursor listener.
	 */
	public CursorListener cursorListener;
	/**
	 * The X pixel location of the cursor, or null if there is no cursor.
	 */
	public Integer cursorX = null;
	/**
	 * The DataSeries Sets that are being plotted.
	 */
	private List<PlotBase> series = new LinkedList<PlotBase>();		
	/**
	 * The maximum and minimum X and Y values for the data series or histogram.
	 */
	private Bounds range;	
	/**
	 * Fixed range.
	 */
	private Bounds fixedRange = null;
	/** 
	 * Scaling from pixels to data for X.  Needs calculating when size or range changes.
	 */
	private double xScale;
	/**
	 * Scaling from pixels to data for Y.  Needs calculating when size of range changes.
	 */
	private double yScale;
	/** Histogram pixel data type. */
	private PixelDataType dataType = PixelDataType.FLOAT;
	/** Histogram complex data mode. */
	private ComplexMode complexMode = null;
	/** Markers to place. */
	private List<Float> markers = null; 
	/** The stroke to use for the markers. */
	private BasicStroke markerStroke = new BasicStroke();
	
	/** Show tick marks? */
	private boolean showTicks = true;
	/** Show axis labels? */
	private boolean showLabels = true;
	/** Show X and Y axis? */
	private boolean showAxes = true;
	/** The X axis label. */
	private String xLabel;
	/** The Y axis label. */
	private String yLabel;

	/** Top position of the plot in pixels. */
	private int top;
	/** Left position of the plot in pixels. */
	private int left;
	/** Bottom position of the plot in pixels. */
	private int bottom;	
	/** Right position of the plot in pixels. */
	private int right;	

	/**
	 * Constructor - creates a PlotPanel object with default size and no cursor display.
	 */
	public PlotPanel()
	{
		this((CursorListener)null);
	}
	
	/**
	 * Constructor - creates a PlotPanel object with given panel size and no cursor display.
	 * @param width	the width in pixels.
	 * @param height the height in pixels.
	 */
	public PlotPanel(int width, int height)
	{
		this((CursorListener)null, width, height);
	}
	
	/**
	 * Constructor - creates a PlotPanel object with default size.
	 * @param cursorListener the cursor listener, which is updated on dragging the mouse.
	 */
	public PlotPanel(CursorListener cursorListener)
	{
		// Only the default size is UI-scaled. The width and height passed to the other constructor
		// are used as given.
		this(cursorListener, UIScaling.scaleInt(DEFAULT_WIDTH), UIScaling.scaleInt(DEFAULT_HEIGHT));
	}

	/**
	 * Constructor - creates a PlotPanel object with given panel size.
	 * @param cursorListener the cursor listener, which is updated on dragging the mouse.
	 * @param width	the width in pixels.
	 * @param height	the height in pixels.
	 */
	public PlotPanel(CursorListener cursorListener, int width, int height)
	{	
		this.cursorListener = cursorListener;
		this.width = width;
		this.height = height;
		
		this.setOpaque(true);
		this.addMouseMotionListener(new PlotMouseHandler(this));
		this.addMouseListener(new PlotMouseListener(this));
	}
	
	/**
	 * Sets the cursor listener.
	 * @param cursorListener the cursor listener, which is updated on dragging the mouse.
	 */
	void setCursorListener(CursorListener cursorListener)
	{
		this.cursorListener = cursorListener;
	}

	@Override
	public Dimension getPreferredSize() 
	{
		// The preferred size is fixed at construction and does not depend on the plotted data.
		return new Dimension(this.width, this.height);
	}

	/**
	 * Adds data series for a single plot.  Removes any previously plotted series.
	 * @param series PlotBase containing DataSeries objects to be plotted.
	 * @param dataType pixel data type of any histogram series to be displayed.
	 * @param complexMode complex mode of any histogram series to be displayed.
	 */
	public synchronized void addSeries(PlotBase series, PixelDataType dataType, ComplexMode complexMode)
	{
		// Clearing first also resets the range. The data type and complex mode set here drive
		// histogram labels and the cursor readout. The one-argument addSeries leaves them
		// unchanged.
		this.clear();
		this.series.add(series);
		this.dataType = dataType;
		this.complexMode = complexMode;
	}

	/**
	 * Adds data series for a single plot.  Can add more than one series, usually for comparison.
	 * @param series PlotBase containing DataSeries objects to be plotted.
	 */
	public synchronized void addSeries(PlotBase series)
	{
		this.series.add(series);
	}

	/**
	 * Adds a set of data series for multiple plots.  Can add more than one series, usually for comparison.
	 * @param dataTable DataTable containing the plots to be added.
	 */
	public synchronized void addDataSeriesSet(DataTable dataTable)
	{
		for (XYPlot dataSeries : dataTable.getPlots())
			this.addSeries(dataSeries);
	}
	
	/**
	 * Clears any previously entered series.
	 */
	public synchronized void clear()
	{
		// Until the next paint recomputes the range, pixelToSeriesPoint returns null.
		this.range = null;
		this.series.clear();
	}
	
	/**
	 * Tests whether there is at least one series to plot.
	 * @return true if we have a series to plot.
	 */
	public synchronized boolean hasSeries()
	{
		return (this.series != null && this.series.size() > 0);
	}
	
	/**
	 * Gets the data series to plot.
	 * @return the list of series.
	 */
	public synchronized List<PlotBase> getSeries()
	{
		// This is the live list rather than a copy. Changes to it should hold the panel lock, as
		// paintPlot iterates it under that lock.
		return this.series;
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		// The background is set from preferences before the super call clears with it, so
		// preference changes take effect on the next repaint.
		setBackground(CursorListener.getPreferredBackgroundColor());
		super.paintComponent(g);
		paintPlot(g, this.getSize());
	}	

	/**
	 * Plots the data series in the Graphics object, in the allocated space.
	 * @param g the graphics object.
	 * @param dimension the pixel dimension of the component in which we plot.
	 */
	public void paintPlot(Graphics g,
						  Dimension dimension)
	{
		Graphics2D g2 = (Graphics2D)g;
		// Axes and ticks use a plain default stroke.
		g2.setStroke(new BasicStroke());
		
		Color background = getBackground();

		// get the graphics font, rendering size taken from preferences
		Font f = g.getFont();
		// The font size comes from preferences and is scaled for the UI, while the face and style
		// are kept.
		Font scaledFont = new Font(f.getFontName(), f.getStyle(), UIScaling.scaleInt(CursorListener.getPreferredFontSize()));
		g.setFont(scaledFont);
		FontMetrics fontMetrics = this.getFontMetrics(scaledFont);				
		
		int tickLength = UIScaling.scaleInt(CursorListener.getPreferredTickLength());        
        // room for a typical wide Y axis label
        int labelWidth = fontMetrics.stringWidth("-32768.00");
        int labelHeight = fontMetrics.getHeight();
        int fontAscent = fontMetrics.getAscent();

        // start with the border on each side; room for labels and ticks is added below
        this.top = BORDER;
        this.left = BORDER;
        this.bottom = BORDER;
        this.right = BORDER;
        
		// Holds the panel lock so that addSeries and clear cannot change the series list or range
		// while it is being drawn.
		synchronized(this)
		{
			// calculate pixel ranges for X and Y
			if (this.fixedRange != null)
				this.range = this.fixedRange;
			else
				this.range = new Bounds(this.series); // calculate the maximum range

			// set up room for tick labels etc.
			if (this.showLabels)
			{
				this.top += fontAscent/2;
				this.left += labelWidth;
				this.bottom += fontAscent;
				// Labels are centred on ticks, so only half of the rightmost label overhangs the
				// axis end.
				if (this.getPlotType() == PlotType.HISTOGRAM)
					this.right += fontMetrics.stringWidth( // allow room for half of the rightmost X axis label
						LocaleIndependentFormats.getShortPixelValueString(this.range.getMaxX(), this.dataType, this.complexMode))/2;
				else
					this.right += fontMetrics.stringWidth( // allow room for half of the rightmost X axis label
						LocaleIndependentFormats.TWO_DP_FORMAT.format(this.range.getMaxX()))/2;
			}
			if (this.xLabel != null)
				this.bottom += 1 + labelHeight;       // allow room for the label underneath the axis
			if (this.yLabel != null)
				this.left += 1 + labelHeight;       // allow room for the label to the side of the axis
			if (this.showTicks)
			{
				this.left += tickLength;
				this.bottom += tickLength;
			}

			// draw panel x and y axes
			if (this.showAxes)
			{
				g.setColor(CursorListener.getPreferredAxisColor());
				g.drawLine(this.left, dimension.height-this.bottom,
						   dimension.width-this.right, dimension.height-this.bottom);
				g.drawLine(this.left, this.top,
						   this.left, dimension.height-this.bottom);
			}
			
			// draw X and Y axis labels
			g.setColor(CursorListener.getPreferredTextColor());		
			if (this.xLabel != null)
				g.drawString(this.xLabel, 
					this.left + (dimension.width-this.left-this.right-fontMetrics.stringWidth(this.xLabel))/2,
					dimension.height-BORDER-fontMetrics.getDescent());
			if (this.yLabel != null)
			{
				// draw the Y label rotated, reading upwards from the top of the plot
				AffineTransform at = g2.getTransform();
				// Rotating by -90 degrees makes the text read upwards. Translating by
				// top+stringWidth makes the label end at this.top. A 60 px label with top 8 starts
				// at y 68.
				g2.transform(AffineTransform.getTranslateInstance(
					1+fontAscent,
					this.top + fontMetrics.stringWidth(this.yLabel)));
				g2.transform(AffineTransform.getRotateInstance(-Math.PI/2));
				g2.drawString(this.yLabel, 0, 0);
				g2.setTransform(at);
			}

			// set the scale in pixels for both x and y
			if (this.hasSeries())
			{
				// xScale is data units per pixel: a range of 0..100 over 200 px gives 0.5. When
				// there is no room it is Float.MAX_VALUE rather than a division by zero, which
				// puts highlights and markers at the left edge.
				if ((dimension.width-this.left-this.right) > 0)
					this.xScale = (this.range.getMaxX()-this.range.getMinX())/
								  (dimension.width-this.left-this.right);
				else
					this.xScale = Float.MAX_VALUE;
				if ((dimension.height-this.top-this.bottom) > 0)
					this.yScale = (this.range.getMaxY()-this.range.getMinY())/
								  (dimension.height-this.top-this.bottom);
				else
					this.yScale = Float.MAX_VALUE;
			}

			// draw X and Y ticks and/or labels
			if ((this.showTicks || this.showLabels) && this.hasSeries())
			{
				int xTicks = this.xTickCount(dimension, fontMetrics);
				if (xTicks > 0)
				{
					int offset = 0;						// offset is the number of pixels to allow for extra room on left and right
					double xRange = (this.range.getMaxX()-this.range.getMinX()); // range of data values
					if (this.getPlotType() == PlotType.HISTOGRAM)
					{
						// Offset is half a bar width, so histogram ticks sit at bar centres. For
						// example, 200 px and 10 bins gives 10 px at each end.
						offset = Math.round((float)(dimension.width-this.left-this.right)/
							(this.series.get(0).getNPoints()*2)); // allow extra room for half width of bars, not allowing an extra bar at the end
						// Assumes the first series is the HistogramSeries whenever the plot type
						// is HISTOGRAM. The tick span stops one bin short of the maximum X.
						xRange -= ((HistogramSeries)this.series.get(0)).getBinWidth(); // allow for missing final value
					}
					else if (xRange == 0.0)
						offset = (dimension.width-this.left-this.right)/2; // allow room for just one value

					float xValueIncrement; // difference in values between ticks
					// With one tick the increments are never applied, because the loop runs only
					// once.
					if (xTicks > 1)
						xValueIncrement = (float)xRange/(xTicks-1);
					else
						xValueIncrement = Float.MAX_VALUE;

					double xPixelIncrement; // difference in pixels between ticks
					if (xTicks > 1)
						xPixelIncrement = (float)(dimension.width-this.left-this.right-offset-offset)/
										  (xTicks-1);
					else
						xPixelIncrement = Float.MAX_VALUE;
					float xTickLocation = this.left + offset;
					double currentValue = this.range.getMinX();
					for (int t = 0; t < xTicks; t++)
					{
						int xPos = (int)StrictMath.round((double)xTickLocation);
						if (this.showTicks)
						{
							g.setColor(CursorListener.getPreferredAxisColor());
							g.drawLine(xPos, dimension.height-this.bottom,
									   xPos, dimension.height-this.bottom+tickLength);
						}
						if (this.showLabels)
						{
							g.setColor(CursorListener.getPreferredTextColor());
							int minX, minY;
							// bottom label, centred on the tick
							minX = xPos;
							minY = dimension.height-this.bottom+tickLength+1+fontMetrics.getAscent();
							if (this.getPlotType() == PlotType.HISTOGRAM)
							{
								minX -= fontMetrics.stringWidth(
									LocaleIndependentFormats.getShortPixelValueString(currentValue, this.dataType, this.complexMode))/2; 
								
								g.drawString(LocaleIndependentFormats.getShortPixelValueString(currentValue, this.dataType, this.complexMode), minX, minY);
							}
							else
							{
								minX -= fontMetrics.stringWidth(
									LocaleIndependentFormats.TWO_DP_FORMAT.format(currentValue))/2; 								
								g.drawString(LocaleIndependentFormats.TWO_DP_FORMAT.format(currentValue), minX, minY);
							}
						}
						xTickLocation += xPixelIncrement;
						currentValue += xValueIncrement;
					}
				} // end if xTicks > 0

				int yTicks = this.yTickCount(dimension, fontMetrics);
				if (yTicks > 0)
				{
					boolean useExp = false;
					float yValueIncrement;
					float yTickLocation;
					// Ranges below one use exponential labels, since the short pixel format would
					// show repeated values.
					if ((this.range.getMaxY()-this.range.getMinY()) < 1)
						useExp = true;
					
					// A flat Y range gets a single tick in the middle of the plot height with a
					// zero increment.
					if (this.range.getMaxY()-this.range.getMinY() == 0) // an empty range
					{
						yValueIncrement = 0;
						yTickLocation = this.top + (dimension.height-this.bottom-this.top)/2;
					}
					else
					{
						// yTickCount can return 1 here. In that case the increment is infinite but
						// is never used, because the loop runs once.
						yValueIncrement = (float)(this.range.getMaxY()-this.range.getMinY())/(yTicks-1); // difference in values between ticks
						yTickLocation = dimension.height-this.bottom;
					}
					double currentValue = this.range.getMinY();
					// The extra pixel spreads the ticks over height+1 pixels. With a plot 100 px
					// high and 5 ticks the step is 25.25, so the last tick lands at top-1.
					double yPixelIncrement = (dimension.height-this.top-this.bottom+1)/
											 (yTicks-1.0F);
					for (int t = 0; t < yTicks; t++)
					{
						int yPos = (int)StrictMath.round((double)yTickLocation);
						if (this.showTicks)
						{
							g.setColor(CursorListener.getPreferredAxisColor());
							g.drawLine(this.left-tickLength, yPos, this.left, yPos);
						}
						if (this.showLabels)
						{
							g.setColor(CursorListener.getPreferredTextColor());
							String label;
							if (useExp)
								label = LocaleIndependentFormats.TWO_DP_EXP_FORMAT.format(currentValue);
							else
								label = LocaleIndependentFormats.getShortPixelValueString(currentValue, this.dataType, this.complexMode);
							g.drawString(label, 
										 this.left-tickLength-1-fontMetrics.stringWidth(label),
										 yPos + fontAscent/2 - 1);
						}
						yTickLocation -= yPixelIncrement;
						currentValue += yValueIncrement;
					}
				} // end if yTicks > 0
			} // end if ticks or labels to be displayed

			// draw the data
			if (this.hasSeries())
			{
				for (PlotBase ds : this.series)
				{
					ds.draw(g2, dimension,
								   this.top, this.left, this.bottom, this.right,
								   this.range.getMinX(), this.range.getMaxX(), this.range.getMinY(), this.range.getMaxY(),
								   background);
				}
			}
			
			// draw in any point to be highlighted.
			if (this.highlight != null && this.highlight >= this.range.getMinX() && this.highlight <= this.range.getMaxX())
			{
				// This uses the xScale from this paint. The highlight is drawn only when it lies
				// within the X range.
				double x =	this.left + 
							(int)StrictMath.round((this.highlight-this.range.getMinX())/this.xScale);
				g2.setColor(CursorListener.getPreferredHighlightColor());
				g2.draw(new Line2D.Double(x, this.top, x, dimension.height-this.bottom));
			}

			// draw in any markers.
			if (this.hasSeries() && this.markers != null)
				for (Float x : this.markers)
				{
					// work out the equivalent x position of the marker, from the series.
					int xPos = this.left + 
							   (int)StrictMath.round((x-this.range.getMinX())/this.xScale);
					
					// This stroke stays set on the Graphics, so the legend lines drawn after the
					// markers use the marker stroke as well.
					g2.setStroke(this.markerStroke);
                	g2.draw(new Line2D.Double(xPos, this.top, xPos, dimension.height-this.bottom));
				}
			
			// draw legend
			if (this.hasSeries())
			{
				// if any of the labels are defined, get the length of the longest
				int maxLabelWidth = 0;
				for (PlotBase s : this.series)
				{
					String label = s.getLabel();
					if (label != null)
					{
						int len = fontMetrics.stringWidth(label);
						if (len > maxLabelWidth)
							maxLabelWidth = len;
					}
				}
				// Legend rows stack downward from the top-right. Every row is aligned to the
				// longest label, so the lines line up in one column.
				int yStart = fontMetrics.getAscent() + this.top; // top baseline
				int vGap = UIScaling.scaleInt(LEGEND_LINE_LENGTH);    // length of the legend line drawn
				int hGap = UIScaling.scaleInt(LEGEND_GAP);	// horizontal gap between line end and text start
				int lineSpacing = UIScaling.scaleInt(LEGEND_ROW_GAP);
				for (PlotBase s : this.series)
				{
					int xStart = dimension.width-this.right-maxLabelWidth-vGap-hGap; // top left
					String label = s.getLabel();
					// Series with a null or empty label get no legend row and take no vertical
					// space.
					if (label != null && label.length() > 0)
					{
						// draw the line
						g.setColor(PlotPanel.contrastColor(s.getColor(), background));
						g.drawLine(xStart, yStart-fontMetrics.getAscent()/2, 
								   xStart+vGap, yStart-fontMetrics.getAscent()/2);

						int xOffset = xStart + vGap + hGap;
						// write the label text
						g.setColor(CursorListener.getPreferredTextColor());
						g.drawString(label, xOffset, yStart);
						yStart += fontMetrics.getHeight() + lineSpacing;
					}
				}
			}
			
			// write out the cursor data, if we have one, and if there is a cursor Listener
			if (this.cursorListener != null)
			{
				// The cursor readout is refreshed on every paint, so it follows data or range
				// changes at the stored cursor position.
				if (this.cursorX != null)
				{
					Point2D.Double p = this.pixelToSeriesPoint(this.cursorX.intValue(), dimension);
					if (p != null)
						this.cursorListener.showXY(p.getX(), p.getY(), this.dataType, this.complexMode);
					else
						this.cursorListener.showXY();
				}
				else
					this.cursorListener.showXY();
			}
		} // end synchronized
	} // end paintPlot(..)


	/**
	 * Which kind of plot is this
	 * 
	 * @return the plot type
	 */
	private PlotType getPlotType()
	{			
	    // One histogram series anywhere in the list makes the whole plot a histogram.
	    if (this.hasSeries())
		{
	        synchronized(this)
	        {       
		        for (PlotBase s : this.series)
		            if (s instanceof HistogramSeries)
		                return PlotType.HISTOGRAM;
	        }
		}
		
		return PlotType.XY_LINE;
	} // end getPlotType(.)

	/**
	 * Calculate the number of ticks to be painted on the X axis.	
	 * 	
	 * @param dimension the pixel dimension of the component in which we plot.
	 * @param fontMetrics the FontMetrics for the Graphics object that is drawn.
	 * @return the number of ticks.
	 */
	private int xTickCount(Dimension dimension,
			           FontMetrics fontMetrics)
	{
		int xTicks = 0;
		if (this.hasSeries())
		{
			// A histogram starts with two ticks, at minimum and maximum, before the overlap check.
			if (this.getPlotType() == PlotType.HISTOGRAM)
				xTicks = 2;
			else
			{
				xTicks = DEFAULT_X_TICKS;
				double xRange = (this.range.getMaxX()-this.range.getMinX()); // range of data values
				if (xRange == 0.0)// an empty range
					xTicks = 1;
				else
				{
					// Integer data with a whole-number range below the default gets one tick per
					// integer. A range of 3 gives 4 ticks.
					if (this.dataType.isIntegerType() && xRange < DEFAULT_X_TICKS && StrictMath.round(xRange) == xRange)
						xTicks = (int)StrictMath.round(xRange+1);
					if (xTicks < 1)
						xTicks = 1;
				}
			}
			float pixelStep; 
			if (xTicks > 1)
				pixelStep = (dimension.width-this.left-this.right)/(float)(xTicks-1);
			else
				pixelStep = Float.MAX_VALUE;
			if (this.showLabels)
			{
				// check that the number of ticks does not mean that they would overlap on the X axis
				int stringWidth = 0; 
				if (this.getPlotType() == PlotType.HISTOGRAM)
					stringWidth = fontMetrics.stringWidth(
						LocaleIndependentFormats.getShortPixelValueString(this.range.getMaxX(), this.dataType, this.complexMode));
				else
					stringWidth = fontMetrics.stringWidth(
						LocaleIndependentFormats.TWO_DP_FORMAT.format(this.range.getMaxX()));

				// Each label needs its width plus 5 px. With a 200 px axis and 35 px labels,
				// floor(200/40)+1 gives 6 ticks. A zero or negative width can give 0 or fewer
				// ticks, which the caller skips.
				if (stringWidth+5 > pixelStep)
					xTicks = (int)StrictMath.floor((float)(dimension.width-this.left-this.right)/(stringWidth+5))+1;
			}
		}

		return xTicks;
	} // end xTickCount(..)

	/**
	 * Calculate the number of ticks to be painted on the Y axis.	
	 * 	
	 * @param dimension the pixel dimension of the component in which we plot.
	 * @param fontMetrics the FontMetrics for the Graphics object that is drawn.
	 * @return the number of ticks.
	 */
	private int yTickCount(Dimension dimension,
			           FontMetrics fontMetrics)
	{
		int yTicks = DEFAULT_Y_TICKS;
		if (this.range.getMaxY()-this.range.getMinY() == 0) // an empty range
			yTicks = 1;

		// check that the number of ticks does not mean that they would overlap on the Y axis
		float pixelStep = (float)(dimension.height-this.top-this.bottom)/(yTicks-1);
		if (this.showLabels)
		{
			int fontHeight = fontMetrics.getAscent();
			// Ticks are reduced until adjacent labels are at least ascent-1 pixels apart.
			if (fontHeight-1 >= pixelStep)
				yTicks = (int)StrictMath.floor((float)(dimension.height-this.top-this.bottom)/(fontHeight-1))+1;
		}

		return yTicks;

	} // end yTickCount(..)

	/**
	 * Set a fixed range for the plot.
	 * @param range the fixed range to be plotted.
	 */
	public void setFixedRange(Bounds range)
	{
		this.fixedRange = range;
	}
	
	/**
	 * Returns whether tick-marks are drawn.
	 * @return ticks are drawn if true
	 */
	public boolean isShowTicks()
	{
		return this.showTicks;
	}

	/**
	 * Sets whether tick-marks are drawn.
	 * @param showTicks if true, draw ticks; ignore them otherwise
	 */
	public void setShowTicks(boolean showTicks)
	{
		this.showTicks = showTicks;
	}
	
	/**
	 * Returns whether axes are drawn.
	 * @return axes are drawn if true
	 */
	public boolean isShowAxes()
	{
		return this.showAxes;
	}

	/**
	 * Sets whether axes are drawn.
	 * @param showAxes if true, draw axes; ignore it otherwise.
	 */
	public void setShowAxes(boolean showAxes)
	{
		this.showAxes = showAxes;
	}
	
	/**
	 * Returns whether axis labels are drawn.
	 * @return labels are drawn if true
	 */
	public boolean isShowLabels()
	{
		return this.showLabels;
	}

	/**
	 * Sets whether axis labels are drawn.
	 * @param showLabels if true, draw labels; ignore them otherwise
	 */
	public void setShowLabels(boolean showLabels)
	{
		this.showLabels = showLabels;
	}

	/**
	 * Gets the X axis label.
	 * @return the label (null if no label set)
	 */
	public String getXLabel()
	{
		return this.xLabel;
	}

	/**
	 * Sets the X axis label.
	 * @param xLabel the label to set (set to null to have not labels)
	 */
	public void setXLabel(String xLabel)
	{
		this.xLabel = xLabel;
	}

	/**
	 * Gets the Y axis label.
	 * @return the label (null if no label set)
	 */
	public String getYLabel()
	{
		return this.yLabel;
	}

	/**
	 * Sets the Y axis label.
	 * @param yLabel the label to set (set to null for no label)
	 */
	public void setYLabel(String yLabel)
	{
		this.yLabel = yLabel;
	}
	
	/**
	 * Clears all previously set markers for the plot x-axis.
	 */
	public void clearMarkers()
	{
		this.setMarker((Float)null);
	}
	
	/**
	 * Sets a marker for the plot x-axis.
	 * @param x the marker position on the x-axis to set, or null to set no marker. If a previous marker was set, it is removed.
	 * Use addMarker() to add a series of markers.
	 */
	public void setMarker(Float x)
	{
		this.markers = null;
		if (x != null)
			this.addMarker(x);
	}

	/**
	 * Adds a marker for the plot x-axis.
	 * @param x the  marker position on the x-axis to add. 
	 */
	public void addMarker(Float x)
	{
		if (x != null)
		{
			if (this.markers == null)
				this.markers = new LinkedList<Float>();
			this.markers.add(x);
		}
	}
	
	/**
	 * Sets the stroke to use for the markers.
	 * @param markerStroke the stroke.
	 */
	public void setMarkerStroke(BasicStroke markerStroke)
	{
	    this.markerStroke = markerStroke;
	}
	
	/**
	 * Returns the data point corresponding to the given point in the component,
	 * assuming the component was plotting the current series of data points.
	 * @param p Point2D point in the component.
	 * @return the corresponding point in the data (note that the y value might be interpolated).
	 */
	public Point2D.Double pixelToData(Point2D p)
	{
		// Fractional pixel coordinates are truncated, not rounded.
		return pixelToData((int)p.getX(), (int)p.getY());
	}
	
	/**
	 * Returns the data point corresponding to the given component coordinates,
	 * assuming the component was plotting the current series of data points.
	 * @param x the x pixel in the component.
	 * @param y the y pixel in the component.
	 * @return the corresponding point in the data (note that the y value might be interpolated).
	 */
	public Point2D.Double pixelToData(int x, int y)
	{
		if (this.hasSeries())
		{
			// work out the equivalent x position of the cursor, from the series.
			int xPos = x - this.left - 1;
			// Pixel y grows downward, so it is subtracted from the maximum Y.
			int yPos = y - this.top - 1;
	
			// check that the cursor is in the graph window
			if (xPos >= 0 && (xPos)*this.xScale <= this.range.getMaxX()-this.range.getMinX())
				return new Point2D.Double(this.range.getMinX()+xPos*this.xScale,
						                  this.range.getMaxY()-yPos*this.yScale);
		}
		
		return null;
	}
	

	/**
	 * Returns the data point corresponding to the given point in the component,
	 * assuming the component was plotting the current series of data points.
	 * Note that the pixel y coordinate is ignored, so the returned x data value will
	 * be the closest pixel coordinate x from the series and have the associated
	 * y value.
	 * @param x the x pixel in the component.
	 * @param dimension the component dimension.
	 * @return the corresponding point in the data (note that the y value might be interpolated).
	 */
	public Point2D.Double pixelToSeriesPoint(int x, Dimension dimension)
	{
		// check that there is a series.
		if (!this.hasSeries() || this.range == null)
			return null;
					
		// work out the equivalent x position of the cursor, from the series.
		int xPos = x - this.left - 1;
	
		// check that the cursor is in the graph window
		if (x < this.left || x > dimension.width-this.right)
			return null;
		
		// get the corresponding x value
		double xValue = this.range.getMinX()+xPos*this.xScale;
		
		// get the coordinates of a point on the series that is closest to the cursor x coordinate.
		// We must lock the series whilst doing this.
		synchronized(this)
		{
			// Only the first series is used, so the cursor always reads values from it.
			return this.series.get(0).getNearestPoint(xValue); // y value is interpolated
		}	
	} // end pixelToSeriesPoint()

	/**
	 * Gets the pixels associated with the given data point in the plot, assuming
	 * the plot is currently drawn on the screen.
	 * @param x the x value of the data point.
	 * @param y the y value of the data point.
	 * @return the pixel point, or null if it lies outside the panel.
	 */
	protected Point2D.Double dataToPixel(double x, double y)
	{
		// check that there is a series.
		if (!this.hasSeries())
			return null;
					
		int xPos, yPos;
		
		// work out the corresponding x and y pixel position
		Dimension size = this.getSize(); // the panel size
		// This uses the current panel size together with the margins from the last paint. It is
		// only valid after the plot has been painted at this size.
		xPos = this.left + 
			   (int)((x-this.range.getMinX())/(this.range.getMaxX()-this.range.getMinX())*(size.width-this.left-this.right));
		// Maximum Y maps to the top margin. A flat Y range maps every point to pixel row 0.
		if (this.range.getMaxY() != this.range.getMinY())		   
			yPos = this.top + 
			   (int)StrictMath.round((y-this.range.getMaxY())/(this.range.getMinY()-this.range.getMaxY())*(size.height-this.top-this.bottom));
		else
			yPos = 0;
	
		// check that the point is within the panel
		if (xPos < 0 || xPos >= size.width ||
			yPos < 0 || yPos >= size.height)
			return null;
		
		// get the coordinates of the point on the pixel grid
		return new Point2D.Double(xPos, yPos);
	} // end dataToPixel()

	/**
	 * Highlights a point in the series, or removes the highlight.
	 * @param x the x coordinate of the point in data coordinates 
	 * (or null to remove highlight).
	 */
	public void setHighlight(Float x)
	{
		this.highlight = x;
		// A repaint is needed because the highlight is only drawn during painting.
		this.repaint();
	}
	
	/**
	 * Show the X and Y coordinates of this position in the user interface.
	 * @param cursorListener the cursor listener to be updated.
	 * @param x the x position of the cursor in plot coordinates.
	 */
	synchronized void updateCursor(CursorListener cursorListener,
							   	   int x)
	{
		// The panel lock keeps the series and range stable while the nearest point is looked up.
		Point2D.Double p = this.pixelToSeriesPoint(x, this.getSize());
		if (p != null)
			cursorListener.showXY(p.getX(), p.getY(), this.dataType, this.complexMode);	
		else
			cursorListener.showXY();	
	} // end updateCursor()
	
	/**
	 * Get a color with respect to the given background that contrasts with it.
	 * Used to draw legend lines.
	 * @param c the primary colour.
	 * @param background the background colour.
	 * @return the primary colour, or a brighter or darker version of it if it is too close to the background.
	 */
	static Color contrastColor(Color c, Color background)
	{
		// get HSB values in range 0..1
		float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
		float[] bg = Color.RGBtoHSB(background.getRed(), background.getGreen(), background.getBlue(), null);

		// if colours have saturations and brightnesses sufficiently different, return the primary colour
		if (Math.abs(hsb[1]-bg[1]) + Math.abs(hsb[2]-bg[2]) > 0.1)
			return c;
		
		// the colours are too similar, so adjust the brightness of the primary colour.
		if (hsb[2] < 0.5)
			// the primary colour is too dark - return a lighter colour
			return c.brighter();
		else
			// return a darker colour
			return c.darker();
	}

} // end PlotPanel class
