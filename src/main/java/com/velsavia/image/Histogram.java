/*
 * Counts pixel intensities into equal-width bins and derives statistics from the counts. The pixel
 * constructors chain down: getMinMax scans the pixels for their range, calcBins turns a range into
 * a BinSpec, and the private constructor allocates the counts. addValues then bins each pixel
 * through value and getBin. The counts are the only mutable state. Statistics read copies made by
 * countsFor, which can blank the bin holding zero, and take each pixel at its bin centre. add
 * merges two histograms into new bins that span both.
 */
package com.velsavia.image;

import com.velsavia.util.BitSet;

/**
 * A histogram of pixel intensities: counts in bins of equal width from a minimum value. Bin b holds the values from
 * min + b * binWidth up to (not including) min + (b + 1) * binWidth; a value equal to the top of the range falls in
 * the last bin.
 * <p>
 * Integer pixel types are binned in whole numbers of intensity units, so that every bin holds the same number of
 * possible values; other types are divided into {@link #DEFAULT_N_BINS} bins. Colour pixels are binned by
 * luminance, and complex pixels by the value chosen by a {@link ComplexMode} (magnitude if none is given).
 */
public class Histogram
{
	/**
	 * The most bins made for integer data, and the number of bins made for real data.
	 */
	public static final int DEFAULT_N_BINS = 1024;

	/**
	 * The bins of a histogram: the lower edge of the first, the width of each, and how many.
	 */
	public static final class BinSpec
	{
		/** The lower edge of the first bin. */
		public final double min;
		/** The width of each bin. */
		public final double binWidth;
		/** The number of bins. */
		public final int nBins;

		BinSpec(final double min, final double binWidth, final int nBins)
		{
			this.min = min;
			this.binWidth = binWidth;
			this.nBins = nBins;
		}
	}

	private final double histoMin;
	private final double binWidth;
	/**
	 * Counts are doubles so that scale and normalise can hold fractions; the array length is the
	 * number of bins and is fixed once made.
	 */
	private final double[] counts;

	/**
	 * Makes the histogram of all of an array of pixels, over their range of values.
	 *
	 * @param pixels   the pixels.
	 * @param dataType their type.
	 * @throws InvalidImageException if the intensities cannot be binned (such as an infinite range).
	 */
	public Histogram(final Object pixels, final PixelDataType dataType)
	{
		this(pixels, dataType, (ComplexMode)null);
	}

	/**
	 * Makes the histogram of all of an array of pixels, over their range of values.
	 *
	 * @param pixels      the pixels.
	 * @param dataType    their type.
	 * @param complexMode how complex values are made real (null for magnitude).
	 * @throws InvalidImageException if the intensities cannot be binned (such as an infinite range).
	 */
	public Histogram(final Object pixels, final PixelDataType dataType, final ComplexMode complexMode)
			throws InvalidImageException
	{
		this(pixels, 0, dataType.getNPixels(pixels), dataType, complexMode);
	}

	/**
	 * Makes the histogram of some of an array of pixels, over their range of values.
	 *
	 * @param pixels   the pixels.
	 * @param offset   the index of the first pixel.
	 * @param nPixels  the number of pixels.
	 * @param dataType their type.
	 * @throws InvalidImageException if the intensities cannot be binned (such as an infinite range).
	 */
	public Histogram(final Object pixels, final int offset, final int nPixels, final PixelDataType dataType)
			throws InvalidImageException
	{
		this(pixels, offset, nPixels, dataType, (ComplexMode)null);
	}

	/**
	 * Makes the histogram of some of an array of pixels, over their range of values.
	 *
	 * @param pixels      the pixels.
	 * @param offset      the index of the first pixel.
	 * @param nPixels     the number of pixels.
	 * @param dataType    their type.
	 * @param complexMode how complex values are made real (null for magnitude).
	 * @throws InvalidImageException if the intensities cannot be binned (such as an infinite range).
	 */
	public Histogram(final Object pixels, final int offset, final int nPixels, final PixelDataType dataType,
					 final ComplexMode complexMode)
			throws InvalidImageException
	{
		// The pixels are read twice: once by getMinMax for the range, then again by addValues to
		// count them.
		this(pixels, offset, nPixels, dataType, calcBins(getMinMax(pixels, offset, nPixels, dataType, complexMode),
														 dataType, complexMode), complexMode);
	}

	/**
	 * Makes the histogram of some of an array of pixels, over a given range of values; values outside the range
	 * are not counted.
	 *
	 * @param pixels      the pixels.
	 * @param offset      the index of the first pixel.
	 * @param nPixels     the number of pixels.
	 * @param dataType    their type.
	 * @param min         the lowest value counted.
	 * @param max         the highest value counted.
	 * @param complexMode how complex values are made real (null for magnitude).
	 * @throws InvalidImageException if the intensities cannot be binned (such as an infinite range).
	 */
	public Histogram(final Object pixels, final int offset, final int nPixels, final PixelDataType dataType,
					 final double min, final double max, final ComplexMode complexMode)
			throws InvalidImageException
	{
		this(pixels, offset, nPixels, dataType, calcBins(min, max, dataType, complexMode), complexMode);
	}

	/**
	 * Makes the histogram of some of an array of pixels, in a given number of bins over a given range of values;
	 * values outside the range are not counted.
	 *
	 * @param pixels      the pixels.
	 * @param offset      the index of the first pixel.
	 * @param nPixels     the number of pixels.
	 * @param dataType    their type.
	 * @param min         the lowest value counted.
	 * @param max         the highest value counted.
	 * @param nBins       the number of bins.
	 * @param complexMode how complex values are made real (null for magnitude).
	 */
	public Histogram(final Object pixels, final int offset, final int nPixels, final PixelDataType dataType,
					 final double min, final double max, final int nBins, final ComplexMode complexMode)
	{
		// Width is the range over nBins, or 1 when the range is empty: min 0, max 100 and 4 bins
		// give width 25, with bins starting at 0, 25, 50 and 75.
		this(pixels, offset, nPixels, dataType,
			 new BinSpec(min, max > min ? (max - min) / nBins : 1.0, Math.max(1, nBins)), complexMode);
	}

	private Histogram(final Object pixels, final int offset, final int nPixels, final PixelDataType dataType,
					  final BinSpec bins, final ComplexMode complexMode)
	{
		// Counts are allocated before addValues because getBin reads their length as the number of
		// bins.
		this(new double[bins.nBins], bins.min, bins.binWidth);
		this.addValues(pixels, offset, nPixels, dataType, complexMode);
	}

	/**
	 * Makes a histogram from counts.
	 *
	 * @param counts   the count in each bin (kept, not copied).
	 * @param histoMin the lower edge of the first bin.
	 * @param binWidth the width of each bin.
	 */
	public Histogram(final double[] counts, final double histoMin, final double binWidth)
	{
		this.counts = counts;
		this.histoMin = histoMin;
		this.binWidth = binWidth;
	}

	/**
	 * Copies a histogram.
	 *
	 * @param other the histogram to copy.
	 */
	public Histogram(final Histogram other)
	{
		// The counts are cloned so that changes to the copy leave the original alone.
		this(other.counts.clone(), other.histoMin, other.binWidth);
	}

	/**
	 * Makes the histogram of all the pixels of an image.
	 *
	 * @param image the image.
	 * @return the histogram.
	 * @throws InvalidImageException if the intensities cannot be binned (such as an infinite range).
	 */
	public static Histogram newInstance(final ReadableImage image)
			throws InvalidImageException
	{
		// Uses all the image's pixels, and magnitude for complex types.
		return new Histogram(image.getPix(), image.getPixelDataType());
	}

	/**
	 * Works out the bins that span a range of values of a pixel type.
	 *
	 * @param min         the lowest value.
	 * @param max         the highest value.
	 * @param dataType    the pixel type.
	 * @param complexMode how complex values are made real (null for magnitude).
	 * @return the bins.
	 * @throws InvalidImageException if the range is not finite, or the maximum is below the minimum.
	 */
	public static BinSpec calcBins(final double min, final double max, final PixelDataType dataType,
								   final ComplexMode complexMode)
			throws InvalidImageException
	{
		// NaN, infinite or reversed ranges cannot be cut into bins; an empty pixel set reaches
		// here as 0 to 0 and passes.
		if (Double.isNaN(min) || Double.isNaN(max) || Double.isInfinite(min) || Double.isInfinite(max) || max < min)
			throw new InvalidImageException("cannot bin intensities from " + min + " to " + max);
		if (isIntegerValued(dataType, complexMode))
		{
			// Integer bins start at a whole number and are a whole number wide, so every bin holds
			// equally many values. Min 0 and max 2000 give range 2001, width ceil(1.95) = 2 and
			// ceil(1000.5) = 1001 bins; min 0 and max 255 give 256 bins of width 1.
			final double lo = Math.floor(min);
			final double range = Math.max(0.0, Math.floor(max) - lo) + 1.0;
			final double width = Math.max(1.0, Math.ceil(range / DEFAULT_N_BINS));
			return new BinSpec(lo, width, (int)Math.ceil(range / width));
		}
		// Real data always gets DEFAULT_N_BINS bins; if min equals max the width is 1, so the
		// single value lands in bin 0.
		final double width = (max > min) ? (max - min) / DEFAULT_N_BINS : 1.0;
		return new BinSpec(min, width, DEFAULT_N_BINS);
	}

	private static BinSpec calcBins(final double[] minMax, final PixelDataType dataType,
									final ComplexMode complexMode)
			throws InvalidImageException
	{
		return calcBins(minMax[0], minMax[1], dataType, complexMode);
	}

	/**
	 * Whether the values of a pixel type, as binned, are whole numbers.
	 */
	private static boolean isIntegerValued(final PixelDataType dataType, final ComplexMode complexMode)
	{
		return !dataType.isFloatingPointType() && !dataType.isComplex();
	}

	/**
	 * Finds the lowest and highest values in an array of pixels.
	 *
	 * @param pixels      the pixels.
	 * @param dataType    their type.
	 * @param complexMode how complex values are made real (null for magnitude).
	 * @return {min, max}; {0, 0} if there are no pixels.
	 */
	public static double[] getMinMax(final Object pixels, final PixelDataType dataType, final ComplexMode complexMode)
	{
		return getMinMax(pixels, 0, dataType.getNPixels(pixels), dataType, complexMode);
	}

	private static double[] getMinMax(final Object pixels, final int offset, final int nPixels,
									  final PixelDataType dataType, final ComplexMode complexMode)
	{
		// Starting at the infinities lets the first value set both ends. NaN values fail both
		// comparisons and are passed over, and if none remain min stays above max.
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (int i = offset; i < offset + nPixels; i++)
		{
			final double v = value(pixels, i, dataType, complexMode);
			if (v < min)
				min = v;
			if (v > max)
				max = v;
		}
		if (min > max)
			return new double[]{0.0, 0.0};
		return new double[]{min, max};
	}

	/**
	 * The real value of pixel i.
	 */
	private static double value(final Object pixels, final int i, final PixelDataType dataType,
								final ComplexMode complexMode)
	{
		// A null mode means magnitude, matching DEFAULT_COMPLEX_MODE.
		final ComplexMode mode = complexMode == null ? ComplexMode.MAGNITUDE : complexMode;
		switch (dataType)
		{
			case COMPLEX:
				// Complex pixels are read as the real and imaginary parts at 2i and 2i + 1.
				return mode.getValue(((float[])pixels)[2 * i], ((float[])pixels)[2 * i + 1]);
			case DOUBLECOMPLEX:
				return mode.getValue(((double[])pixels)[2 * i], ((double[])pixels)[2 * i + 1]);
			case RGB_BY_PLANE:
			{
				final byte[] b = (byte[])pixels;
				// By-plane colour holds three planes of n pixels each, so pixel i's red, green and
				// blue sit at i, n + i and 2n + i and are reduced to luminance.
				final int n = b.length / 3;
				return PixelDataType.toLuminance(b[i], b[n + i], b[2 * n + i]);
			}
			case BINARY:
				// Binary pixels are bits, counted as 1 when set and 0 otherwise.
				return ((BitSet)pixels).get(i) ? 1.0 : 0.0;
			default:
				return dataType.getDoubleValue(pixels, i);
		}
	}

	/**
	 * Counts some pixels into the existing bins; values outside the bins are not counted.
	 *
	 * @param pixels      the pixels.
	 * @param offset      the index of the first pixel.
	 * @param nPixels     the number of pixels.
	 * @param dataType    their type.
	 * @param complexMode how complex values are made real (null for magnitude).
	 */
	public void addValues(final Object pixels, final int offset, final int nPixels, final PixelDataType dataType,
						  final ComplexMode complexMode)
	{
		for (int i = offset; i < offset + nPixels; i++)
		{
			final int bin = this.getBin(value(pixels, i, dataType, complexMode));
			// Values outside the bins, and NaN, come back as -1 and are dropped.
			if (bin >= 0)
				this.counts[bin]++;
		}
	}

	/**
	 * Returns the bin of a value, or -1 if it lies outside the bins. A value at the top edge of the last bin is
	 * counted in the last bin.
	 */
	private int getBin(final double value)
	{
		if (Double.isNaN(value) || value < this.histoMin)
			return -1;
		// With min 0, width 25 and 4 bins, value 100 floors to bin 4, equal to the bin count but
		// not past the top edge, so it moves back to bin 3. Value 100.5 also floors to 4 but is
		// past the edge, so it is dropped.
		int bin = (int)Math.floor((value - this.histoMin) / this.binWidth);
		if (bin == this.counts.length && value <= this.histoMin + this.counts.length * this.binWidth)
			bin--;
		return bin < this.counts.length ? bin : -1;
	}

	/**
	 * Adds another histogram's counts to this one's, in bins that span both.
	 *
	 * @param other    the other histogram.
	 * @param dataType the pixel type of both.
	 * @return the combined histogram.
	 */
	public Histogram add(final Histogram other, final PixelDataType dataType)
	{
		// The merged range runs from the lower of the two minima to the higher of the two maxima,
		// and calcBins picks bins for it as it does for pixel data.
		final double min = Math.min(this.histoMin, other.histoMin);
		final double max = Math.max(this.getHistoMax(dataType), other.getHistoMax(dataType));
		final BinSpec bins = calcBins(min, max, dataType, null);
		final Histogram sum = new Histogram(new double[bins.nBins], bins.min, bins.binWidth);
		for (Histogram h : new Histogram[]{this, other})
			for (int b = 0; b < h.counts.length; b++)
			{
				// Each source bin is placed whole at its lower edge, so when the widths differ its
				// count is not split across the new bins. Two integer histograms over 0 to 255
				// with width 1 give 256 new bins and add bin by bin.
				final int bin = sum.getBin(h.histoMin + b * h.binWidth);
				if (bin >= 0)
					sum.counts[bin] += h.counts[b];
			}
		return sum;
	}

	/**
	 * @return the lower edge of the first bin.
	 */
	public double getHistoMin()
	{
		return this.histoMin;
	}

	/**
	 * Returns the highest value that the bins hold: for integer types the highest whole number in the last bin,
	 * otherwise the top edge of the last bin.
	 *
	 * @param dataType the pixel type.
	 * @return the highest value.
	 */
	public double getHistoMax(final PixelDataType dataType)
	{
		// For integer types the last bin's top edge is exclusive, so 256 bins of width 1 from 0
		// give a top of 256 and a highest value of 255.
		final double top = this.histoMin + this.counts.length * this.binWidth;
		return isIntegerValued(dataType, null) ? top - 1.0 : top;
	}

	/**
	 * @return the width of each bin.
	 */
	public double getBinWidth()
	{
		return this.binWidth;
	}

	/**
	 * @return the number of bins.
	 */
	public int getNBins()
	{
		return this.counts.length;
	}

	/**
	 * @param bin a bin.
	 * @return the count in the bin.
	 */
	public double getCount(final int bin)
	{
		return this.counts[bin];
	}

	/**
	 * @param bin   a bin.
	 * @param count the new count in the bin.
	 */
	public void setCount(final int bin, final double count)
	{
		this.counts[bin] = count;
	}

	/**
	 * Multiplies every count by a factor.
	 *
	 * @param factor the factor.
	 */
	public void scale(final double factor)
	{
		for (int b = 0; b < this.counts.length; b++)
			this.counts[b] *= factor;
	}

	/**
	 * Scales the counts so that they sum to 1 (a histogram with no counts is left as it is).
	 */
	public void normalise()
	{
		double total = 0.0;
		for (double c : this.counts)
			total += c;
		// An all-zero histogram would divide by zero, so it is left as it is.
		if (total > 0.0)
			this.scale(1.0 / total);
	}

	/**
	 * Finds the factor by which the intensities of another histogram exceed those of this one: the ratio of their
	 * mean intensities, leaving out the background below a threshold.
	 *
	 * @param other     the other histogram.
	 * @param threshold the background threshold, in this histogram's intensities; the other's threshold is scaled
	 *                  by the ratio of the two histograms' 98th percentiles.
	 * @return the factor (1 if either histogram has nothing above its threshold).
	 */
	public float match(final Histogram other, final double threshold)
	{
		final double thisHigh = this.getCumulativeIntensity(0.98f, true);
		final double otherHigh = other.getCumulativeIntensity(0.98f, true);
		// The threshold is carried to the other histogram in proportion to its 98th percentile:
		// thisHigh 200, otherHigh 400 and threshold 50 give 100. A zero thisHigh keeps the
		// threshold as it is.
		final double otherThreshold = thisHigh != 0.0 ? threshold * otherHigh / thisHigh : threshold;
		final double thisMean = this.meanAbove(threshold);
		final double otherMean = other.meanAbove(otherThreshold);
		// The negated tests also catch NaN means; with means 120 and 240 the factor is 2.
		if (!(thisMean > 0.0) || !(otherMean > 0.0))
			return 1.0f;
		return (float)(otherMean / thisMean);
	}

	/**
	 * The mean intensity of the bins whose centres are at or above a threshold (0 if there are none).
	 */
	private double meanAbove(final double threshold)
	{
		double n = 0.0;
		double sum = 0.0;
		// A bin counts in whole when its centre reaches the threshold, so the cut falls on bin
		// boundaries.
		for (int b = 0; b < this.counts.length; b++)
			if (this.centre(b) >= threshold)
			{
				n += this.counts[b];
				sum += this.counts[b] * this.centre(b);
			}
		return n > 0.0 ? sum / n : 0.0;
	}

	/**
	 * @return the cumulative histogram: each bin holds the count of its own and all lower bins.
	 */
	public Histogram getCumulativeHistogram()
	{
		// Running totals: the last bin ends up holding the total count.
		final double[] cumulative = new double[this.counts.length];
		double sum = 0.0;
		for (int b = 0; b < this.counts.length; b++)
		{
			sum += this.counts[b];
			cumulative[b] = sum;
		}
		return new Histogram(cumulative, this.histoMin, this.binWidth);
	}

	/**
	 * The bin that holds the value zero, or -1.
	 */
	private int zeroBin()
	{
		// Zero may lie outside the bins, in which case there is no bin to blank.
		return this.getBin(0.0);
	}

	/**
	 * The counts, with the bin holding zero left out if asked.
	 */
	private double[] countsFor(final boolean ignoreZero)
	{
		// Works on a copy, so blanking the zero bin never touches the stored counts.
		final double[] c = this.counts.clone();
		final int z = this.zeroBin();
		if (ignoreZero && z >= 0)
			c[z] = 0.0;
		return c;
	}

	/**
	 * Returns the intensity below which a given fraction of the counted pixels lie.
	 *
	 * @param fraction   the fraction (0 to 1).
	 * @param ignoreZero if true, pixels in the bin that holds zero are not counted.
	 * @return the intensity: the lower edge of a bin, plus the fraction of the bin needed, linearly.
	 */
	public double getCumulativeIntensity(final float fraction, final boolean ignoreZero)
	{
		final double[] c = this.countsFor(ignoreZero);
		double total = 0.0;
		for (double v : c)
			total += v;
		// The target count is a fraction of the total; bins are walked in order, with linear
		// interpolation inside the bin that reaches the target.
		final double target = fraction * total;
		double sum = 0.0;
		for (int b = 0; b < c.length; b++)
		{
			// Counts 2, 6, 2 from 0 with width 1 and fraction 0.5 give target 5. Bin 0 reaches
			// only 2 and bin 1 reaches 8, so the result is 1 + (5 - 2) / 6 = 1.5. Empty bins are
			// skipped, so a zero target lands on the lower edge of the first bin with counts.
			if (c[b] > 0.0 && sum + c[b] >= target)
				return this.histoMin + (b + (target - sum) / c[b]) * this.binWidth;
			sum += c[b];
		}
		// Reached only when no bin has any count; returns the top edge of the last bin.
		return this.histoMin + c.length * this.binWidth;
	}

	/**
	 * @return the median intensity of all the pixels.
	 */
	public double getMedian()
	{
		return this.getMedian(false);
	}

	/**
	 * @param ignoreZero if true, pixels in the bin that holds zero are not counted.
	 * @return the median intensity.
	 */
	public double getMedian(final boolean ignoreZero)
	{
		return this.getCumulativeIntensity(0.5f, ignoreZero);
	}

	/**
	 * @return the mean intensity of all the pixels, each taken at the centre of its bin.
	 */
	public double getMean()
	{
		return this.getMean(false);
	}

	/**
	 * @param ignoreZero if true, pixels in the bin that holds zero are not counted.
	 * @return the mean intensity, each pixel taken at the centre of its bin.
	 */
	public double getMean(final boolean ignoreZero)
	{
		final double[] c = this.countsFor(ignoreZero);
		double n = 0.0;
		double sum = 0.0;
		for (int b = 0; b < c.length; b++)
		{
			n += c[b];
			// Each pixel is taken at its bin centre, so the mean is exact only to within half a
			// bin.
			sum += c[b] * this.centre(b);
		}
		return n > 0.0 ? sum / n : 0.0;
	}

	/**
	 * @param ignoreZero if true, pixels in the bin that holds zero are not counted.
	 * @return the standard deviation of the intensities, each pixel taken at the centre of its bin.
	 */
	public double getSD(final boolean ignoreZero)
	{
		final double[] c = this.countsFor(ignoreZero);
		final double mean = this.getMean(ignoreZero);
		double n = 0.0;
		double sum = 0.0;
		for (int b = 0; b < c.length; b++)
		{
			n += c[b];
			sum += c[b] * (this.centre(b) - mean) * (this.centre(b) - mean);
		}
		// Divides by n - 1 for the sample standard deviation; one pixel or fewer gives 0.
		return n > 1.0 ? Math.sqrt(sum / (n - 1.0)) : 0.0;
	}

	private double centre(final int bin)
	{
		// The centre of a bin is half a width above its lower edge: min 0 and width 25 give 12.5
		// for bin 0.
		return this.histoMin + (bin + 0.5) * this.binWidth;
	}

	private int peakBin(final boolean ignoreZero)
	{
		final double[] c = this.countsFor(ignoreZero);
		int peak = 0;
		// The strict comparison keeps the lowest of equal peaks; with no counts, bin 0 is
		// returned.
		for (int b = 1; b < c.length; b++)
			if (c[b] > c[peak])
				peak = b;
		return peak;
	}

	/**
	 * @param ignoreZero if true, the bin that holds zero is passed over.
	 * @return the intensity at the centre of the highest bin.
	 */
	public double getPeakPosition(final boolean ignoreZero)
	{
		return this.centre(this.peakBin(ignoreZero));
	}

	/**
	 * @param ignoreZero if true, the bin that holds zero is passed over.
	 * @return the count in the highest bin.
	 */
	public double getPeakHeight(final boolean ignoreZero)
	{
		// Reads the count from the same blanked copy, so with ignoreZero a blanked zero bin reads
		// as 0.
		return this.countsFor(ignoreZero)[this.peakBin(ignoreZero)];
	}

	/**
	 * Finds the threshold that best splits the pixels into two classes (Otsu's method: the largest
	 * between-class variance).
	 *
	 * @return the threshold: the upper edge of the last bin of the lower class.
	 */
	public double otsuThreshold()
	{
		double total = 0.0;
		double sumAll = 0.0;
		for (int b = 0; b < this.counts.length; b++)
		{
			total += this.counts[b];
			sumAll += this.counts[b] * this.centre(b);
		}
		double weightLow = 0.0;
		double sumLow = 0.0;
		double best = -1.0;
		int bestBin = 0;
		// Splits are tried after each bin but the last, so the upper class always has at least one
		// bin; splits with an empty class are skipped.
		for (int b = 0; b < this.counts.length - 1; b++)
		{
			weightLow += this.counts[b];
			sumLow += this.counts[b] * this.centre(b);
			final double weightHigh = total - weightLow;
			if (weightLow == 0.0 || weightHigh == 0.0)
				continue;
			final double meanLow = sumLow / weightLow;
			final double meanHigh = (sumAll - sumLow) / weightHigh;
			// This is the between-class variance without dividing by the squared total, which does
			// not change which split is largest.
			final double between = weightLow * weightHigh * (meanLow - meanHigh) * (meanLow - meanHigh);
			// Strictly greater keeps the first of equal splits. Counts 5, 0, 5 from 0 with width 1
			// score 100 after bin 0 and again after bin 1, so bin 0 wins and the threshold is 1.
			if (between > best)
			{
				best = between;
				bestBin = b;
			}
		}
		// If no split had both classes filled, bestBin stays 0 and the threshold is the top of bin
		// 0.
		return this.histoMin + (bestBin + 1) * this.binWidth;
	}
}
