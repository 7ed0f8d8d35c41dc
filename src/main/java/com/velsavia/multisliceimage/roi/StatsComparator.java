/*
 * Sorts ROIs by a statistic. compare asks valueOf for each side, which takes slice and perimeter
 * from the ROI alone. It computes the other statistics over the ROI's slice of the pixel array,
 * once per ROI thanks to a cache.
 */
package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Orders ROIs by one of their statistics over an image, in increasing order. ROIs without
 * intensity statistics come after those with them when sorting by an intensity.
 */
public class StatsComparator implements Comparator<ROI>
{
	private final StatsType type;
	private final Object pixels;
	private final PixelDataType pixelDataType;
	private final int nCols, nRows;
	private final float w, h;
	private final ComplexMode complexMode;
	/**
	 * Keyed by the ROIs through their equals and hashCode, and kept for the comparator's life,
	 * since a sort compares each ROI many times.
	 */
	private final Map<ROI, ROIStats> cache = new HashMap<ROI, ROIStats>();

	/**
	 * Constructs the comparator.
	 *
	 * @param type          the statistic to sort by.
	 * @param pixels        the pixels of the whole image.
	 * @param pixelDataType their type.
	 * @param nCols         the number of columns.
	 * @param nRows         the number of rows.
	 * @param w             the pixel width, in mm.
	 * @param h             the pixel height, in mm.
	 * @param complexMode   how complex values are read.
	 */
	public StatsComparator(StatsType type, Object pixels, PixelDataType pixelDataType, int nCols, int nRows,
						   float w, float h, ComplexMode complexMode)
	{
		this.type = type;
		this.pixels = pixels;
		this.pixelDataType = pixelDataType;
		this.nCols = nCols;
		this.nRows = nRows;
		this.w = w;
		this.h = h;
		this.complexMode = complexMode;
	}

	@Override
	public int compare(ROI r1, ROI r2)
	{
		return Double.compare(this.valueOf(r1), this.valueOf(r2));
	}

	/**
	 * Returns the statistic of a ROI.
	 */
	private double valueOf(ROI roi)
	{
		switch (this.type)
		{
			case SLICE:
				return roi.getSlice();
			case PERIMETER:
				return roi.getPerimeter();
			default:
				break;
		}
		ROIStats stats = this.cache.get(roi);
		if (stats == null)
		{
			// The offset slice × nCols × nRows points at the slice's first pixel: slice 2 of a 256
			// × 256 image starts at 131072.
			stats = roi.getStats(this.pixels, this.pixelDataType, this.nCols, this.nRows,
				roi.getSlice() * this.nCols * this.nRows, this.w, this.h, this.complexMode);
			this.cache.put(roi, stats);
		}
		// Area is taken before the validity test, so it is used even without intensity statistics.
		if (this.type == StatsType.AREA)
			return stats.area;
		if (!stats.validIntensityStats)
			return Double.POSITIVE_INFINITY;
		switch (this.type)
		{
			case MEAN:
				return stats.mean;
			case STDDEV:
				return stats.stddev;
			case MIN:
				return stats.min;
			// Reached for MAX.
			default:
				return stats.max;
		}
	}
}
