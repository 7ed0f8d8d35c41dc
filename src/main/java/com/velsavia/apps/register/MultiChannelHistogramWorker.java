/*
 * Adds one channel of a multi-channel moving image, over one range of voxels, to a joint histogram
 * shared with other workers, and each counted voxel adds exactly one. The channel's array is
 * picked once in the constructor. run bins the fixed and moving values with
 * JointHistogramWorker.bin and adds through the cells' DoubleAdders. Because of this, several
 * threads working on different ranges or channels can fill the same histogram at once.
 */
package com.velsavia.apps.register;

import com.velsavia.util.BitSet;

import java.util.concurrent.atomic.DoubleAdder;

/**
 * A worker that adds a range of voxels of one channel of a multi-channel moving image to the joint histogram of
 * fixed and moving values. Moving values of {@link RegisterWorker#MIN_POSITIVE_VALUE} lie outside the moving image
 * and are left out.
 */
class MultiChannelHistogramWorker extends Thread
{
	private final int start;
	private final int end;
	private final BitSet maskBits;
	private final float[] fixed;
	private final float fixedMin;
	private final float fixedBinWidth;
	private final float[] moving;
	private final float movingMin;
	private final float movingBinWidth;
	private final DoubleAdder[][] jointHistogram;

	/**
	 * Constructor.
	 *
	 * @param start          the first voxel.
	 * @param end            one past the last voxel.
	 * @param maskBits       the voxels to use, or null for all.
	 * @param fixed          the fixed voxel values.
	 * @param fixedMin       the value at the centre of the first fixed bin.
	 * @param fixedBinWidth  the width of the fixed bins.
	 * @param movingChannels the moving voxel values of each channel.
	 * @param channel        the channel to add.
	 * @param movingMin      the value at the centre of the first moving bin.
	 * @param movingBinWidth the width of the moving bins.
	 * @param jointHistogram the joint histogram, indexed by fixed bin then moving bin.
	 */
	MultiChannelHistogramWorker(final int start, final int end, final BitSet maskBits,
								final float[] fixed, final float fixedMin, final float fixedBinWidth,
								final float[][] movingChannels, final int channel,
								final float movingMin, final float movingBinWidth,
								final DoubleAdder[][] jointHistogram)
	{
		this.start = start;
		this.end = end;
		this.maskBits = maskBits;
		this.fixed = fixed;
		this.fixedMin = fixedMin;
		this.fixedBinWidth = fixedBinWidth;
		// Only the chosen channel's array is kept. A channel index out of range fails here, when
		// the worker is built, not later when it runs.
		this.moving = movingChannels[channel];
		this.movingMin = movingMin;
		this.movingBinWidth = movingBinWidth;
		this.jointHistogram = jointHistogram;
	}

	@Override
	public void run()
	{
		// As in JointHistogramWorker, the number of rows sets the clamp for both the fixed and the
		// moving bins.
		final int nBins = this.jointHistogram.length;
		for (int i = this.start; i < this.end; i++)
			if ((this.maskBits == null || this.maskBits.get(i)) && this.moving[i] != RegisterWorker.MIN_POSITIVE_VALUE)
				this.jointHistogram[JointHistogramWorker.bin(this.fixed[i], this.fixedMin, this.fixedBinWidth, nBins)]
					[JointHistogramWorker.bin(this.moving[i], this.movingMin, this.movingBinWidth, nBins)].add(1.0);
	}
}
