package com.velsavia.plot;

import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.RectangularShape;
import java.io.PrintStream;
import java.text.DecimalFormat;

/**
 * A cartesian (x,y) plot for display in a Graph.
 *
 */
public class XYPlot extends PlotBase
{
    /**
     * values of x.
     */
    private double[] xValues;
    /**
     * values of y.
     */
    private double[] yValues;
    /**
     * whether to draw a line between the points in the plot.
     */
    private boolean drawLine = false;
    /**
     * whether to draw symbols around the points in the plot.
     */
    private boolean drawSymbols = true;
    /**
     * color used to draw the line.
     */
    private Color lineColor = CursorListener.getPreferredLineColor();
    /**
     * color used to draw the symbols.
     */
    private Color symbolColor = CursorListener.getPreferredSymbolColor();
    /**
     * size used to draw the symbols.
     */
    private int symbolSize = CursorListener.getPreferredSymbolSize();

    /**
     * Construct an XYPlot using an int array of x values and a float array of y values.
     *
     * @param x   int array of x values.
     * @param y   float array of y values.
     * @param yFormat DecimalFormat to use for the y data values.
     */
    public XYPlot(final int[] x,
                  final float[] y,
                  final DecimalFormat yFormat)
    {
        // Integer x values are formatted with no decimal places.
        super(LocaleIndependentFormats.NO_DP_FORMAT, yFormat);
        this.xValues = new double[y.length];
        this.yValues = new double[y.length];
        // Only y.length pairs are copied, so x must be at least as long as y. The same holds for
        // the other paired-array constructors.
        for (int i = 0; i < y.length; i++)
        {
            this.xValues[i] = x[i];
            this.yValues[i] = y[i];
        }
    } // constructor 1

    /**
     * Construct an XYPlot using an int array of x values and a double array of y values.
     *
     * @param x   int array of x values.
     * @param y   double array of y values.
     * @param yFormat DecimalFormat to use for the y data values.
     */
    public XYPlot(final int[] x,
                  final double[] y,
                  final DecimalFormat yFormat)
    {
        super(LocaleIndependentFormats.NO_DP_FORMAT, yFormat);
        this.xValues = new double[y.length];
        this.yValues = new double[y.length];
        for (int i = 0; i < y.length; i++)
        {
            this.xValues[i] = x[i];
            this.yValues[i] = y[i];
        }
    } // constructor 2

    /**
     * Construct an XYPlot using two float arrays describing the plot.
     *
     * @param x   float array of x values.
     * @param y   float array of y values.
     * @param xFormat DecimalFormat to use for the x data values.
     * @param yFormat DecimalFormat to use for the y data values.
     */
    public XYPlot(final float[] x,
                  final float[] y,
                  final DecimalFormat xFormat,
                  final DecimalFormat yFormat)
    {
        super(xFormat, yFormat);
        this.xValues = new double[y.length];
        this.yValues = new double[y.length];
        for (int i = 0; i < y.length; i++)
        {
            this.xValues[i] = x[i];
            this.yValues[i] = y[i];
        }
    } // constructor 3

    /**
     * Construct an XYPlot using two double arrays describing the plot.
     *
     * @param x   double array of x values.
     * @param y   double array of y values.
     * @param xFormat DecimalFormat to use for the x data values.
     * @param yFormat DecimalFormat to use for the y data values.
     */
    public XYPlot(final double[] x,
                  final double[] y,
                  final DecimalFormat xFormat,
                  final DecimalFormat yFormat)
    {
        super(xFormat, yFormat);
        this.xValues = new double[y.length];
        this.yValues = new double[y.length];
        for (int i = 0; i < y.length; i++)
        {
            this.xValues[i] = x[i];
            this.yValues[i] = y[i];
        }
    } // constructor 4

    /**
     * Construct an XYPlot in which the x values run regularly between xMin and xMax, with the y values given.
     *
     * @param xMin starting x value.
     * @param xMax  final x value.
     * @param y   double array of y values - they will be equally spaced on the x axis, from the minimum x-value to the maximum x-value.
     * @param yFormat DecimalFormat to use for the y data values.
     */
    public XYPlot(final int xMin,
                  final int xMax,
                  final double[] y,
                  final DecimalFormat yFormat)
    {
        super(LocaleIndependentFormats.NO_DP_FORMAT, yFormat);
        double[] yCopy = new double[y.length];
        for (int i = 0; i < y.length; ++i)
            yCopy[i] = y[i];
        // With xMin 1, xMax 5 and five values, x runs 1, 2, 3, 4, 5.
        this.fillLinearX(xMin, xMax, yCopy);
        // Evenly spaced data is shown as a line only, with no symbols.
        this.drawLine = true;
        this.drawSymbols = false;
    } // constructor 5

    /**
     * Construct an XYPlot in which the x values run regularly between xMin and xMax, with the y values given.
     *
     * @param xMin starting x value.
     * @param xMax  final x value.
     * @param y   short array of y values - they will be equally spaced on the x axis, from the minimum x-value to the maximum x-value.
     * @param xFormat DecimalFormat to use for the x data values.
     */
    public XYPlot(final double xMin,
                  final double xMax,
                  final short[] y,
                  final DecimalFormat xFormat)
    {
        // Short y values are whole numbers, so y uses the no-decimal format and x uses the one
        // given.
        super(xFormat, LocaleIndependentFormats.NO_DP_FORMAT);
        double[] yCopy = new double[y.length];
        for (int i = 0; i < y.length; ++i)
            yCopy[i] = y[i];
        this.fillLinearX(xMin, xMax, yCopy);
        this.drawLine = true;
        this.drawSymbols = false;
    } // constructor 6

    /**
     * Construct an XYPlot in which the x values run regularly between xMin and xMax, with the y values given.
     *
     * @param xMin starting x value.
     * @param xMax  final x value.
     * @param y   float array of y values - they will be equally spaced on the x axis, from the minimum x-value to the maximum x-value.
     * @param xFormat DecimalFormat to use for the x data values.
     * @param yFormat DecimalFormat to use for the y data values.
     */
    public XYPlot(final double xMin,
                  final double xMax,
                  final float[] y,
                  final DecimalFormat xFormat,
                  final DecimalFormat yFormat)
    {
        super(xFormat, yFormat);
        double[] yCopy = new double[y.length];
        for (int i = 0; i < y.length; ++i)
            yCopy[i] = y[i];
        this.fillLinearX(xMin, xMax, yCopy);
        this.drawLine = true;
        this.drawSymbols = false;
    } // constructor 7

    /**
     * Construct an XYPlot in which the x values run regularly between xMin and xMax, with the y values given.
     *
     * @param xMin starting x value.
     * @param xMax  final x value.
     * @param y   double array of y values - they will be equally spaced on the x axis, from the minimum x-value to the maximum x-value.
     * @param xFormat DecimalFormat to use for the x data values.
     * @param yFormat DecimalFormat to use for the y data values.
     */
    public XYPlot(final double xMin,
                  final double xMax,
                  final double[] y,
                  final DecimalFormat xFormat,
                  final DecimalFormat yFormat)
    {
        super(xFormat, yFormat);
        // fillLinearX copies y into new arrays, so the caller's array is not kept.
        this.fillLinearX(xMin, xMax, y);
        this.drawLine = true;
        this.drawSymbols = false;
    } // constructor 8

    /**
     * Fill arrays of x and y, in which the x values run regularly between xMin and xMax, with the y values given.
     *
     * @param xMin starting x value.
     * @param xMax final x value.
     * @param y    double array of y values - they will be equally spaced on the x axis, from the minimum x-value to the maximum x-value.
     */
    private void fillLinearX(final double xMin,
                             final double xMax,
                             final double[] y)
    {
        int nSamples = y.length;
        this.xValues = new double[nSamples];
        this.yValues = new double[nSamples];
        // With one sample the divisor is zero, but deltaX is added only after that sample's x is
        // stored, so the single x is xMin. With no samples the loop never runs. x is built by
        // repeated addition, so the last x can differ slightly from xMax through rounding.
        double deltaX = (xMax - xMin) / (y.length - 1);
        double x = xMin;
        for (int i = 0; i < nSamples; ++i)
        {
            this.xValues[i] = x;
            this.yValues[i] = y[i];
            x += deltaX;
        }
    } // fillLinearX()

    /**
     * Get the bounds of all the data in the plot.
     *
     * @return the bounds of the data.
     */
    @Override
    public Bounds getBounds()
    {
        double xMin = Double.POSITIVE_INFINITY;
        double xMax = Double.NEGATIVE_INFINITY;
        double yMin = Double.POSITIVE_INFINITY;
        double yMax = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < this.xValues.length; ++i)
        {
            if (this.xValues[i] < xMin)
                xMin = this.xValues[i];
            if (this.xValues[i] > xMax)
                xMax = this.xValues[i];
            // NaN y values are left out of the y range. Empty or all-NaN data gives y bounds of
            // +infinity and -infinity.
            if (!Double.isNaN(this.yValues[i]) && this.yValues[i] < yMin)
                yMin = this.yValues[i];
            if (!Double.isNaN(this.yValues[i]) && this.yValues[i] > yMax)
                yMax = this.yValues[i];
        }
        return new Bounds(xMin, xMax, yMin, yMax);
    } // getBounds()

    /**
     * Get the x values in the plot.
     *
     * @return the x values.
     */
    @Override
    public double[] getXValues()
    {
        // The internal array is returned, not a copy, so changes made by the caller alter the
        // plot. The same holds for getYValues.
        return this.xValues;
    } // getXValues()

    /**
     * Get the y values in the plot.
     *
     * @return the y values.
     */
    @Override
    public double[] getYValues()
    {
        return this.yValues;
    } // getYValues

    /**
     * Get the number of data points in the plot.
     *
     * @return the number of data points in the plot.
     */
    @Override
    public int size()
    {
        return this.xValues.length;
    } // size()

    /**
     * Set visibility of the data line.
     *
     * @param drawLine whether the line should be drawn or not.
     */
    public void setLineVisible(final boolean drawLine)
    {
        this.drawLine = drawLine;
    } // setLineVisible()

    /**
     * Set the color of the data line.
     *
     * @param color the color of the data line.
     */
    @Override
    public void setLineColor(final Color color)
    {
        this.lineColor = color;
    } // setLineColor()

    /**
     * Get the color of the data line.
     *
     * @return the line color.
     */
    @Override
    public Color getLineColor() { return this.lineColor; }

    /**
     * Set visibility of the data symbols.
     *
     * @param drawSymbols whether the symbols should be drawn or not.
     */
    public void setSymbolVisible(final boolean drawSymbols)
    {
        this.drawSymbols = drawSymbols;
    } // setSymbolVisible()

    /**
     * Set the color of the data symbols.
     *
     * @param color the color of the symbols.
     */
    public void setSymbolColor(final Color color)
    {
        this.symbolColor = color;
    } // setSymbolColor()

    /**
     * Get the color of the data symbols.
     *
     * @return color the color of the symbols.
     */
    public Color getSymbolColor() { return this.symbolColor; }

    /**
     * Set the size of the data symbols.
     *
     * @param symbolSize the size of the symbols, in pixels, on the display.
     */
    public void setSymbolSize(final int symbolSize)
    {
        this.symbolSize = symbolSize;
    } // setSymbolSize()

    @Override
    void draw(final Graphics2D g2d,
              final Dimension frameDimension,
              final int topY,
              final int leftX,
              final int bottomY,
              final int rightX,
              final double userDataAtPlotXY,
              final double userDataAtRightX,
              final double userDataAtBottomY,
              final double userDataAtTopY,
              final Color backgroundColor)
    {
        // Worked example: height 400, topY 20, bottomY 40 gives 340 pixels. With y data 0..170,
        // yScale is 0.5, and y = 85 maps to 20 + 340 - 170 = 190. Screen y grows downward, hence
        // the subtraction.
        final int plotHeight = frameDimension.height - topY - bottomY;
        final int plotWidth = frameDimension.width - leftX - rightX;

        // Scales are data units per pixel. A scale is 0 when the user-data range has no width, and
        // the code below then centres points in the plot area.
        final double xScale = (userDataAtRightX - userDataAtPlotXY) / plotWidth;
        final double yScale = (userDataAtTopY - userDataAtBottomY) / plotHeight;

        // The line is clipped to the horizontal extent of the plot area. The old clip is restored
        // before the symbols are drawn, so this clip does not apply to them.
        final Shape existingClip = g2d.getClip();
        g2d.setClip(leftX, 0,
                plotWidth, frameDimension.height);

        if (this.drawLine)
        {
            g2d.setColor(PlotPanel.contrastColor(this.lineColor, backgroundColor));
            // The line is started from the first point, so drawing the line needs at least one
            // point.
            double x0;
            if (xScale == 0)
                x0 = leftX + plotWidth / 2;
            else
                x0 = (this.xValues[0] - userDataAtPlotXY) / xScale + leftX;
            double y0;
            if (yScale == 0)
                y0 = topY + plotHeight / 2;
            else
            {
                // A NaN y is drawn at the data value 0, so the line stays connected across it.
                if (Double.isNaN(this.yValues[0]))
                    y0 = topY + plotHeight - (0 - userDataAtBottomY) / yScale;
                else
                    y0 = topY + plotHeight - (this.yValues[0] - userDataAtBottomY) / yScale;
            }

            double x1, y1;
            Line2D.Double line = new Line2D.Double();

            for (int i = 1; i < this.xValues.length; ++i)
            {
                if (xScale == 0)
                    x1 = leftX + plotWidth / 2;
                else
                    x1 = (this.xValues[i] - userDataAtPlotXY) / xScale + leftX;
                if (yScale == 0)
                    y1 = topY + plotHeight / 2;
                else if (Double.isNaN(this.yValues[i]))
                    y1 = topY + plotHeight - (0 - userDataAtBottomY) / yScale;
                else
                    y1 = topY + plotHeight - (this.yValues[i] - userDataAtBottomY) / yScale;
                line.setLine(x0, y0, x1, y1);
                g2d.draw(line);
                x0 = x1;
                y0 = y1;
            }
        }
        g2d.setClip(existingClip);

        // Points are also drawn when xScale is 0, so a plot whose x range has no width still shows
        // its data even with symbols turned off.
        if (this.drawSymbols || xScale == 0)
        {
            g2d.setColor(PlotPanel.contrastColor(symbolColor, backgroundColor));
            RectangularShape symbol = new Ellipse2D.Double();
            for (int i = 0; i < this.xValues.length; ++i)
            {
                double px, py;
                if (xScale == 0)
                    px = leftX + plotWidth / 2;
                else
                    px = (this.xValues[i] - userDataAtPlotXY) / xScale + leftX;
                if (yScale == 0)
                    py = topY + plotHeight / 2;
                else
                    py = topY + plotHeight - (this.yValues[i] - userDataAtBottomY) / yScale;

                int symbolWidth = UIScaling.scaleInt(this.symbolSize);
                // Each symbol is a filled circle of diameter symbolWidth, centred on the point.
                symbol.setFrameFromDiagonal(new Point2D.Double(px - symbolWidth / 2.0,
                                py - symbolWidth / 2.0),
                        new Point2D.Double(px + symbolWidth / 2.0, py + symbolWidth / 2.0));
                g2d.fill(symbol);
            }
        }
    } // draw()

    @Override
    Point2D.Double nearestPoint(final double plotX)
    {
        // find the data point whose x value is closest to plotX
        int index = 0;
        // Ties keep the first point found, and a NaN x is never chosen. There must be at least one
        // point, or index 0 is out of range.
        double minDiff = Double.POSITIVE_INFINITY;
        for (int i = 0; i < this.xValues.length; ++i)
            if (Math.abs(this.xValues[i] - plotX) < minDiff)
            {
                index = i;
                minDiff = Math.abs(this.xValues[i] - plotX);
            }

        return new Point2D.Double(this.xValues[index],
                this.yValues[index]);
    } // nearestPoint()

    @Override
    public void print(final PrintStream out)
    {
        // The separator comes from the user preferences on each call, as in DataTable.print.
        String sep = TableSeparator.loadPreference().separator;

        String title = this.getTitle();
        // The title line is prefixed with "# ", and a blank line follows the data so successive
        // plots stay apart.
        if (title != null)
            out.println("# " + title);
        for (int i = 0; i < this.xValues.length; ++i)
            out.println(this.formats[0].format(this.xValues[i]) + sep +
                    this.formats[1].format(this.yValues[i]));
        out.println("");
    } // print()

} // class XYPlot
