/*
 * Chosen by StatsComparator; SLICE and PERIMETER need no pixel statistics.
 */
package com.velsavia.multisliceimage.roi;

/**
 * The statistic by which ROIs are sorted when their statistics are listed.
 */
public enum StatsType
{
	SLICE,
	AREA,
	MEAN,
	STDDEV,
	MIN,
	MAX,
	PERIMETER
}
