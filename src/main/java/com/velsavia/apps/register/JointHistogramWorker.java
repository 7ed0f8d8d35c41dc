/*
 * Adds the weighted counts of one range of voxels to a joint histogram shared with other workers,
 * so the voxels of an image can be split over several threads that fill the same histogram. For
 * each voxel, bin() maps the fixed and moving values to a cell, and the voxel's weight is added to
 * that cell's DoubleAdder. The DoubleAdder lets threads add at the same time without a lock. Every
 * cell must already hold a DoubleAdder before run is called. MultiChannelHistogramWorker uses
 * bin() too.
 */
package com.velsavia.apps.register;

import com.velsavia.util.BitSet;

import java.util.concurrent.atomic.DoubleAdder;

/**
 * A worker that adds a range of voxels to the weighted joint histogram of fixed and moving values used for the
 * mutual information. Moving values of {@link RegisterWorker#MIN_POSITIVE_VALUE} lie outside the moving image and
 * are left out.
 */
class JointHistogramWorker extends Thread
{
	/**
	 * The voxel range is [start, end), and every index in it must be valid for moving, fixed,
	 * maskBits and weights.
	 */
	private final int start;
	private final int end;
	private final float[] moving;
	private final BitSet maskBits;
	private final float[] fixed;
	private final float fixedMin;
	private final float fixedBinWidth;
	private final float movingMin;
	private final float movingBinWidth;
	private final float[] weights;
	private final DoubleAdder[][] jointHistogram;

	/**
	 * Constructor.
	 *
	 * @param start          the first voxel.
	 * @param end            one past the last voxel.
	 * @param moving         the moving voxel values.
	 * @param maskBits       the voxels to use, or null for all.
	 * @param fixed          the fixed voxel values.
	 * @param fixedMin       the value at the centre of the first fixed bin.
	 * @param fixedBinWidth  the width of the fixed bins.
	 * @param movingMin      the value at the centre of the first moving bin.
	 * @param movingBinWidth the width of the moving bins.
	 * @param weights        the voxel weights, or null for weights of one.
	 * @param jointHistogram the joint histogram, indexed by fixed bin then moving bin.
	 */
	JointHistogramWorker(final int start, final int end, final float[] moving, final BitSet maskBits,
						 final float[] fixed, final float fixedMin, final float fixedBinWidth,
						 final float movingMin, final float movingBinWidth,
						 final float[] weights, final DoubleAdder[][] jointHistogram)
	{
		this.start = start;
		this.end = end;
		this.moving = moving;
		this.maskBits = maskBits;
		this.fixed = fixed;
		this.fixedMin = fixedMin;
		this.fixedBinWidth = fixedBinWidth;
		this.movingMin = movingMin;
		this.movingBinWidth = movingBinWidth;
		this.weights = weights;
		this.jointHistogram = jointHistogram;
	}

	/**
	 * Works out the histogram bin of a value, with values beyond the range going in the end bins.
	 *
	 * @param value    the value.
	 * @param min      the value at the centre of the first bin.
	 * @param binWidth the bin width.
	 * @param nBins    the number of bins.
	 * @return the bin index.
	 */
	static int bin(final float value, final float min, final float binWidth, final int nBins)
	{
		// A zero, negative or NaN width fails this test, so every value then goes in bin 0 instead
		// of being divided by that width.
		if (!(binWidth > 0.0f))
			return 0;
		// Rounding makes min the centre of bin 0. With min 0 and width 10, the value 24 gives
		// round(2.4) = 2. The value -7 gives -1, which is clamped to bin 0. With 32 bins, the
		// value 1000 gives 100, which is clamped to bin 31.
		final int bin = Math.round((value - min) / binWidth);
		return (bin < 0) ? 0 : Math.min(bin, nBins - 1);
	}

	@Override
	public void run()
	{
		// Both the fixed and the moving bins are clamped to the number of rows, so the histogram
		// is taken to be square.
		final int nBins = this.jointHistogram.length;
		for (int i = this.start; i < this.end; i++)
		{
			if ((this.maskBits != null && !this.maskBits.get(i)) || this.moving[i] == RegisterWorker.MIN_POSITIVE_VALUE)
				continue;
			final double w = (this.weights == null) ? 1.0 : this.weights[i];
			// Zero, negative and NaN weights fail this test, so such voxels add nothing to any
			// cell.
			if (w > 0.0)
				this.jointHistogram[bin(this.fixed[i], this.fixedMin, this.fixedBinWidth, nBins)]
					[bin(this.moving[i], this.movingMin, this.movingBinWidth, nBins)].add(w);
		}
	}
}
