package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.LocaleIndependentFormats;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Adler32;

/**
 * A container class for ROI statistics.
 * <p>
 * The statistics include the ROI area, and if <code>validIntensityStats</code> is true, then the mean, stddev, min
 * and max intensity values within the ROI.  If and only if histo is non-null, then the histogram of values within
 * the ROI is also available.
 *<p>
 * An ROIStats object is created as follows:<br>
 * <ul>
 *     <li>using the constructor {@link #ROIStats(double)} if the intensity statistics are not
 *         calculated;
 *     <li>using the constructor {@link #ROIStats(double, double, double, double, double)} if the intensity statistics
 *         but not the histogram are calculated;
 *     <li>using the constructor {@link #ROIStats(double, double, double, double, double, Histogram)} if the intensity statistics and
 *         histogram are calculated.
 * </ul>
 */
public class ROIStats
{
	/**
	 * The area of this ROI.
	 */
	public final double area;

	/**
	 * The mean pixel value within this ROI.
	 */
	public final double mean;

	/**
	 * The pixel value standard deviation within this ROI.
	 */
	public final double stddev;

	/**
	 * The minimum pixel value within this ROI.
	 */
	public final double min ;

	/**
	 * The maximum pixel value within this ROI.
	 */
	public final double max;

	/**
	 * A histogram of the pixel values within this ROI.
	 */
	public Histogram histo = null ;

	/**
	 * If true, then all the other stats are calculated (i.e. everything other than area);
	 * otherwise, only the area is calculated - i.e., the values of the other stats uncalculated.
	 */
	public final boolean validIntensityStats ;

	/**
	 * Constructor for cases when the mean, stddev, min and max are not calculated.
	 *
	 * @param area					the ROI area.
	 */
	public ROIStats(final double area)
	{
		// The intensity fields are zero placeholders. Callers must check validIntensityStats
		// before using mean, stddev, min or max.
		this.area = area;
		this.mean = 0.0 ;
		this.stddev = 0.0 ;
		this.min = 0.0 ;
		this.max = 0.0 ;
		this.validIntensityStats = false ;
	}

	/**
	 * Constructor for cases when the mean, stddev, min, max and ROI area are calculated, but <b>not</b> the ROI median.
	 *
	 * @param area					the ROI area.
	 * @param mean					the mean pixel value over the ROI.
	 * @param stddev				the standard deviation of the pixel values over the ROI.
	 * @param min					the minimum pixel value over the ROI.
	 * @param max					the maximum pixel value over the ROI.
	 */
	public ROIStats(final double area,
					final double mean,
					final double stddev,
					final double min,
					final double max)
	{
		// No histogram is kept, so getMedian throws ROIException for objects built this way.
		this.area = area;
		this.mean = mean;
		this.stddev = stddev ;
		this.min = min;
		this.max = max;
		this.validIntensityStats = true;
	}

	/**
	 * Constructor for cases when the mean, stddev, min, max, histogram and ROI area are calculated, and therefore also the ROI median.
	 *
	 * @param area					the ROI area.
	 * @param mean					the mean pixel value over the ROI.
	 * @param stddev				the standard deviation of the pixel values over the ROI.
	 * @param min					the minimum pixel value over the ROI.
	 * @param max					the maximum pixel value over the ROI.
	 * @param histo					the histogram.
	 */
	public ROIStats(final double area,
					final double mean,
					final double stddev,
					final double min,
					final double max,
					final Histogram histo)
	{
		this.area = area;
		this.mean = mean;
		this.stddev = stddev ;
		this.min = min;
		this.max = max;
		// The histogram is stored as given, not copied. A null here leaves the median unavailable,
		// as in the previous constructor.
		this.histo = histo ;
		this.validIntensityStats = true;
	}

	/**
	 * The copy constructor.
	 */
	public ROIStats(final ROIStats other)
	{
		this.area = other.area;
		this.mean = other.mean;
		this.stddev = other.stddev ;
		this.min = other.min;
		this.max = other.max;
		// A new Histogram is built from the other's, so the two objects do not share one instance.
		if (other.histo != null)
		{
			this.histo = new Histogram(other.histo) ;
		}
		this.validIntensityStats = other.validIntensityStats;
	}

	/**
	 * The copy constructor, with an ROI area fixed at the value supplied.
	 */
	public ROIStats(final ROIStats other,
					final double area)
	{
		// Only the area is replaced; the intensity stats and their validity are copied unchanged.
		this.area = area;
		this.mean = other.mean;
		this.stddev = other.stddev ;
		this.min = other.min;
		this.max = other.max;
		if (other.histo != null)
		{
			this.histo = new Histogram(other.histo) ;
		}
		this.validIntensityStats = other.validIntensityStats;
	}


	/**
	 * Returns the <code>validIntensityStats</code> field.
	 */
	public boolean getValidIntensityStats()
	{
		return this.validIntensityStats ;
	}

	/**
	 * Sets <code>histo</code> to null, so that the median is no longer available.
	 */
	public synchronized void clearHisto()
	{
		// After this, getMedian throws and getWriteDescription writes "N/A" for the median.
		this.histo = null;
	}

	/**
	 * Returns the median ROI intensity value.
	 * @throws ROIException if the median value was not calculated, and so is not available.
	 */
	public double getMedian() throws ROIException
	{
		// The median comes only from the histogram; it is never stored as a field.
		if (this.histo != null)
			return this.histo.getMedian();
		else
			throw new ROIException("median value was not calculated") ;
	}

	/**
	 * Gets a String to print to file in an ROI Save Dialog, giving the area, mean, std dev, min, and max values of the ROI.
	 *
	 * @return the output String.
	 */
	String getSaveDescription(final PixelDataType pixelDataType,
							  final ComplexMode complexMode)
	{
		// The area always uses six decimal places, while the intensity values use the format for
		// the pixel data type and complex mode. The median is never included. Example: area 12.5
		// gives "Area=12.500000".
		String result = "Area=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.area) ;
		if (this.validIntensityStats)
			result += "; " +
				"Mean" + "=" + LocaleIndependentFormats.getPixelValueString(this.mean, pixelDataType, complexMode) + "; " +
				"Std" + " " + "Dev" + "=" + LocaleIndependentFormats.getPixelValueString(this.stddev, pixelDataType, complexMode) + "; " +
				"Min" + "=" + LocaleIndependentFormats.getPixelValueString(this.min, pixelDataType, complexMode) + "; " +
				"Max" + "=" + LocaleIndependentFormats.getPixelValueString(this.max, pixelDataType, complexMode) ;

		return result ;
	}


	/**
	 * Updates an Adler32 checksum with the stats of this ROI.  The area is formatted to 6 d.p.
	 * before being added to the checksum.
	 * @param adler the Adler32 checksum to update.
	 */
	void updateChecksum(Adler32 adler, final PixelDataType pixelDataType, final ComplexMode complexMode)
	{
		// A null checksum is skipped without error.
		if (adler != null)
			try
			{
				String tempString;
				try
				{
					// Formatting, parsing and then Double.toString ties the checksum to the
					// displayed precision rather than the full double. Example: 1.23456789 becomes
					// "1.234568", and 2.5 becomes "2.500000" and then "2.5". The parse needs the
					// locale-independent '.' separator; a NumberFormatException becomes
					// InternalError.
					tempString = Double.toString(Double.parseDouble(LocaleIndependentFormats.SIX_DP_FORMAT.format(this.area)));
					byte[] bytes = tempString.getBytes("UTF-8");
					adler.update(bytes);
				}
				catch (NumberFormatException e)
				{
					throw new InternalError("error parsing area from String " + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.area) + "; area=" + this.area) ;
				}
				// Adler32 depends on byte order, so the sequence area, mean, stddev, min, max is
				// part of every stored checksum. When the intensity stats are invalid, only the
				// area contributes. The median and histogram never contribute.
				if (this.validIntensityStats)
				{
					try
					{
						tempString = Double.toString(Double.parseDouble(LocaleIndependentFormats.getPixelValueString(this.mean, pixelDataType, complexMode)));
						byte[] bytes = tempString.getBytes("UTF-8");
						adler.update(bytes);
					}
					catch (NumberFormatException e)
					{
						throw new InternalError("error parsing mean from String " + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.mean) + "; mean=" + this.mean) ;
					}
					try
					{
						tempString = Double.toString(Double.parseDouble(LocaleIndependentFormats.getPixelValueString(this.stddev, pixelDataType, complexMode)));
						byte[] bytes = tempString.getBytes("UTF-8");
						adler.update(bytes);
					}
					catch (NumberFormatException e)
					{
						throw new InternalError("error parsing stddev from String " + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.stddev) + "; stddev=" + this.stddev) ;
					}
					try
					{
						tempString = Double.toString(Double.parseDouble(LocaleIndependentFormats.getPixelValueString(this.min, pixelDataType, complexMode)));
						byte[] bytes = tempString.getBytes("UTF-8");
						adler.update(bytes);
					}
					catch (NumberFormatException e)
					{
						throw new InternalError("error parsing min from String " + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.min) + "; min=" + this.min) ;
					}
					try
					{
						tempString = Double.toString(Double.parseDouble(LocaleIndependentFormats.getPixelValueString(this.max, pixelDataType, complexMode)));
						byte[] bytes = tempString.getBytes("UTF-8");
						adler.update(bytes);
					}
					catch (NumberFormatException e)
					{
						throw new InternalError("error parsing max from String " + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.max) + "; max=" + this.max) ;
					}
				}
			}
			catch (UnsupportedEncodingException e)
			{
				throw new InternalError(e.getMessage()) ;
			}
	}


	/**
	 * Returns the requested fields of this ROI's stats as a list of Strings.
	 *
	 */
	public List<String> getWriteDescription(final boolean writeArea,
											final boolean writeMean,
											final boolean writeStddev,
											final boolean writeMin,
											final boolean writeMax,
											final boolean writeMedian,
											final PixelDataType pixelDataType,
											final ComplexMode complexMode)
	{
		// The list length depends on the flags and on validIntensityStats. With invalid intensity
		// stats only the area can appear, so rows for different ROIs can differ in column count.
		List<String> result = new LinkedList<String>();

		if (writeArea)
			result.add(LocaleIndependentFormats.SIX_DP_FORMAT.format(this.area));

		if (this.validIntensityStats)
		{
			if (writeMean)
				result.add(LocaleIndependentFormats.getPixelValueString(this.mean, pixelDataType, complexMode));
			if (writeStddev)
				result.add(LocaleIndependentFormats.getPixelValueString(this.stddev, pixelDataType, complexMode));
			if (writeMin)
				result.add(LocaleIndependentFormats.getPixelValueString(this.min, pixelDataType, complexMode));
			if (writeMax)
				result.add(LocaleIndependentFormats.getPixelValueString(this.max, pixelDataType, complexMode));
			if (writeMedian)
			{
				try
				{
					result.add(LocaleIndependentFormats.getPixelValueString(this.getMedian(), pixelDataType, complexMode));
				}
				catch (ROIException e)
				{
					// When a median is requested but no histogram exists, "N/A" keeps the column
					// in place.
					result.add("N/A");
				}
			}
		}

		return result;
	}


	/**
	 * Returns the cumulative statistics of a list of statistics objects.
	 * <br>
	 * The cumulative mean and standard deviation are area weighted if any ROI has a positive area,
	 * otherwise they are simple averages. The min and max are taken over all ROIs, and the histograms are combined.
	 *
	 * @param allStats the statistics of each ROI.
	 * @param pixelDataType data type of pixels.
	 * @return the cumulative ROI statistics.
	 */
	public static ROIStats getCumulativeStats(List<ROIStats> allStats, final PixelDataType pixelDataType)
	{
		double totalArea = 0.0 ;
		double sumStats = 0.0 ;
		double sumSquares = 0.0 ;
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		Histogram cumulativeHisto = null;

		// The result carries intensity stats only if every ROI has them. A null or empty list
		// returns ROIStats(0.0).
		boolean allIntensityStats = true ; // only has meaning if allStats != null and > 0 elements
		boolean simpleAverage = true ;
		boolean allHistos = true ;

		if (allStats != null && allStats.size() > 0)
		{
			// One positive area switches every ROI to area weighting, and zero-area ROIs then add
			// nothing to the mean. If no area is positive, each ROI counts equally.
			for (ROIStats stats : allStats)
				if (stats.area > 0.0)
				{
					simpleAverage = false ;  // do an area-weighted average
					break ;
				}

			double cumulativeMean = 0.0 ;
			double cumulativeStddev = 0.0 ;
			for (ROIStats thisROIStats : allStats)
			{
				if (!thisROIStats.validIntensityStats)
				{
					allIntensityStats = false ;
				}
				// totalArea sums every ROI, including those without valid intensity stats.
				totalArea += thisROIStats.area;
				if (simpleAverage)
				{
					sumStats += thisROIStats.mean ;
					// Each ROI adds E[x²] = stddev² + mean²; the pooled variance is the weighted
					// E[x²] minus the square of the pooled mean. Example: equal areas with means 1
					// and 3 and stddev 0 give mean 2, E[x²] 5, variance 1, stddev 1.
					sumSquares += (thisROIStats.stddev * thisROIStats.stddev) + (thisROIStats.mean * thisROIStats.mean) ;
				}
				else
				{
					sumStats += thisROIStats.area * thisROIStats.mean ;
					sumSquares += thisROIStats.area * ((thisROIStats.stddev * thisROIStats.stddev) + (thisROIStats.mean * thisROIStats.mean)) ;
				}
				// Min and max come only from ROIs with valid stats. They stay infinite if there
				// are none, but then the area-only result is returned.
				if (thisROIStats.validIntensityStats && thisROIStats.min < min)
				{
					min = thisROIStats.min;
				}
				if (thisROIStats.validIntensityStats && thisROIStats.max > max)
				{
					max = thisROIStats.max;
				}
				if (thisROIStats.histo == null)
				{
					cumulativeHisto = null ;
					allHistos = false ;
				}
				else
				{
					if (allHistos && thisROIStats.validIntensityStats)
					{
						// The first histogram is copied so that the ROI's own histogram is not
						// used as the accumulator. Later ones are combined through add using the
						// pixel data type.
						if (cumulativeHisto == null)
							cumulativeHisto = new Histogram(thisROIStats.histo) ;
						else
							cumulativeHisto = cumulativeHisto.add(thisROIStats.histo, pixelDataType);
					}
				}
			}
		}

		if (allIntensityStats && allStats != null && allStats.size() > 0)
		{
			double cumulativeMean ;
			double cumulativeStddev ;
			if (simpleAverage)
			{
				cumulativeMean = sumStats / (double)allStats.size() ;
				cumulativeStddev = Math.sqrt(sumSquares / (double)allStats.size() - (cumulativeMean * cumulativeMean));
			}
			else  // area weighted average
			{
				// Here at least one ROI had a positive area, which is what selected this branch.
				cumulativeMean = sumStats / totalArea ;
				cumulativeStddev = Math.sqrt(sumSquares / totalArea - (cumulativeMean * cumulativeMean));
			}

			return new ROIStats(totalArea, cumulativeMean, cumulativeStddev, min, max, cumulativeHisto);
		}
		else
		{
			// Reached for a null or empty list, or when any ROI lacks intensity stats; the summed
			// area is still reported.
			return new ROIStats(totalArea);
		}
	}


	/**
	 * Returns a String describing this ROI's stats.
	 */
	@Override
	public String toString()
	{
		// Unlike getSaveDescription, the intensity values are printed as raw doubles, without
		// pixel-type formatting.
		String result = "ROIStats area=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.area) ;
		if (this.validIntensityStats)
			result += " mean=" + this.mean + " stddev=" + this.stddev + " min=" + this.min + " max=" + this.max ;
		else
			result += " (invalid intensity stats)" ;
		return result ;
	}

}
