/*
 * Fills the correlation-ratio histograms for one range [start, end) of the voxel arrays: weighted
 * counts go into shared joint, fixed and moving histograms and a shared total weight. Each bin is
 * a DoubleAdder, so several such threads can fill the same histograms at once. Both values of a
 * voxel are binned with JointHistogramWorker.bin, using the fixed histogram's length as the bin
 * count. The caller must join every thread before it reads the totals, or the sums will be
 * partial.
 */
package com.velsavia.apps.register;

import com.velsavia.util.BitSet;

import java.util.concurrent.atomic.DoubleAdder;

/**
 * A worker that adds a range of voxels to the weighted joint and marginal histograms of fixed and moving values
 * used for the correlation ratio. Moving values of {@link RegisterWorker#MIN_POSITIVE_VALUE} lie outside the
 * moving image and are left out.
 */
class CorrelationRatioWorker extends Thread
{
	private final int start;
	private final int end;
	private final BitSet maskBits;
	private final float[] fixed;
	private final float[] moving;
	private final float fixedMin;
	private final float fixedBinWidth;
	private final float movingMin;
	private final float movingBinWidth;
	private final float[] weights;
	private final DoubleAdder[][] jointHistogram;
	private final DoubleAdder[] fixedHistogram;
	private final DoubleAdder[] movingHistogram;
	private final DoubleAdder totalWeight;

	/**
	 * Constructor.
	 *
	 * @param start           the first voxel.
	 * @param end             one past the last voxel.
	 * @param maskBits        the voxels to use, or null for all.
	 * @param fixed           the fixed voxel values.
	 * @param moving          the moving voxel values.
	 * @param fixedMin        the value at the centre of the first fixed bin.
	 * @param fixedBinWidth   the width of the fixed bins.
	 * @param movingMin       the value at the centre of the first moving bin.
	 * @param movingBinWidth  the width of the moving bins.
	 * @param weights         the voxel weights, or null for weights of one.
	 * @param jointHistogram  the joint histogram, indexed by fixed bin then moving bin.
	 * @param fixedHistogram  the fixed histogram.
	 * @param movingHistogram the moving histogram.
	 * @param totalWeight     receives the sum of the weights.
	 */
	CorrelationRatioWorker(final int start, final int end, final BitSet maskBits,
						   final float[] fixed, final float[] moving,
						   final float fixedMin, final float fixedBinWidth,
						   final float movingMin, final float movingBinWidth,
						   final float[] weights, final DoubleAdder[][] jointHistogram,
						   final DoubleAdder[] fixedHistogram, final DoubleAdder[] movingHistogram,
						   final DoubleAdder totalWeight)
	{
		this.start = start;
		this.end = end;
		this.maskBits = maskBits;
		this.fixed = fixed;
		this.moving = moving;
		this.fixedMin = fixedMin;
		this.fixedBinWidth = fixedBinWidth;
		this.movingMin = movingMin;
		this.movingBinWidth = movingBinWidth;
		this.weights = weights;
		this.jointHistogram = jointHistogram;
		this.fixedHistogram = fixedHistogram;
		this.movingHistogram = movingHistogram;
		this.totalWeight = totalWeight;
	}

	@Override
	public void run()
	{
		// One bin count serves both images, so the moving histogram and each row of the joint
		// histogram must be at least this long.
		final int nBins = this.fixedHistogram.length;
		// The weight is summed locally and added to the shared adder once, at the end, instead of
		// once for every voxel.
		double total = 0.0;
		for (int i = this.start; i < this.end; i++)
		{
			// A voxel is skipped if it is outside the mask or if its moving value equals the
			// marker for samples that fall outside the moving image.
			if ((this.maskBits != null && !this.maskBits.get(i)) || this.moving[i] == RegisterWorker.MIN_POSITIVE_VALUE)
				continue;
			final double w = (this.weights == null) ? 1.0 : this.weights[i];
			// Voxels with zero or negative weight are skipped, so they neither add to nor take
			// from any bin or from the total.
			if (w <= 0.0)
				continue;
			final int fixedBin = JointHistogramWorker.bin(this.fixed[i], this.fixedMin, this.fixedBinWidth, nBins);
			final int movingBin = JointHistogramWorker.bin(this.moving[i], this.movingMin, this.movingBinWidth, nBins);
			this.jointHistogram[fixedBin][movingBin].add(w);
			this.fixedHistogram[fixedBin].add(w);
			this.movingHistogram[movingBin].add(w);
			total += w;
		}
		this.totalWeight.add(total);
	}
}
