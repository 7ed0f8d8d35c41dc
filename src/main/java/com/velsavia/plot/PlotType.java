package com.velsavia.plot;

/**
 * The kinds of plot that a {@link PlotPanel} draws.
 */
enum PlotType
{
	/** Points joined by lines, or symbols. */
	XY_LINE,
	/** The counts of a histogram. */
	HISTOGRAM
}
