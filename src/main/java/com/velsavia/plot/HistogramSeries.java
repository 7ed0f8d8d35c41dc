/*
 * Turns a Histogram into an XY series: the counts become the y values, and the x span runs from
 * the lower edge of the first bin to the lower edge of the last.
 */
package com.velsavia.plot;

import com.velsavia.image.Histogram;

/**
 * The counts of a {@link Histogram}, plotted at the lower edges of their bins.
 */
public class HistogramSeries extends XYPlot
{
	private final double binWidth;

	/**
	 * @param histogram the histogram.
	 */
	public HistogramSeries(final Histogram histogram)
	{
		// For histoMin 0, a bin width of 2.5 and 4 bins, the span ends at 0 + 3 × 2.5 = 7.5.
		super(histogram.getHistoMin(), histogram.getHistoMin() + (histogram.getNBins() - 1) * histogram.getBinWidth(),
			  counts(histogram), null, null);
		this.binWidth = histogram.getBinWidth();
	}

	private static double[] counts(final Histogram histogram)
	{
		final double[] counts = new double[histogram.getNBins()];
		for (int b = 0; b < counts.length; b++)
			counts[b] = histogram.getCount(b);
		return counts;
	}

	/**
	 * @return the width of each bin.
	 */
	public double getBinWidth()
	{
		return this.binWidth;
	}
}
