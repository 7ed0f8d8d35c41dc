/*
 * Each worker thread walks one index range [start, end) and accumulates w·(fixed−moving)² and w in
 * local doubles. It skips voxels outside the mask and those whose moving value equals
 * RegisterWorker.MIN_POSITIVE_VALUE. Both partial sums go into the shared DoubleAdders once, when
 * the range is done, so several workers can share the adders without contending per voxel.
 */
package com.velsavia.apps.register;

import com.velsavia.util.BitSet;

import java.util.concurrent.atomic.DoubleAdder;

/**
 * A worker that sums the weighted squared differences between fixed and moving voxel values over a range of
 * voxels. Moving values of {@link RegisterWorker#MIN_POSITIVE_VALUE} lie outside the moving image and are left out.
 */
class SumSquaredDifferenceWorker extends Thread
{
	private final int start;
	private final int end;
	private final BitSet maskBits;
	private final float[] moving;
	private final float[] fixed;
	private final float[] weights;
	private final DoubleAdder sumSquares;
	private final DoubleAdder sumWeights;

	/**
	 * Constructor.
	 *
	 * @param start      the first voxel.
	 * @param end        one past the last voxel.
	 * @param maskBits   the voxels to use, or null for all.
	 * @param moving     the moving voxel values.
	 * @param fixed      the fixed voxel values.
	 * @param weights    the voxel weights, or null for weights of one.
	 * @param sumSquares receives the weighted sum of squared differences.
	 * @param sumWeights receives the sum of the weights.
	 */
	SumSquaredDifferenceWorker(final int start, final int end, final BitSet maskBits,
							   final float[] moving, final float[] fixed, final float[] weights,
							   final DoubleAdder sumSquares, final DoubleAdder sumWeights)
	{
		this.start = start;
		this.end = end;
		this.maskBits = maskBits;
		this.moving = moving;
		this.fixed = fixed;
		this.weights = weights;
		this.sumSquares = sumSquares;
		this.sumWeights = sumWeights;
	}

	@Override
	public void run()
	{
		double squares = 0.0;
		double weightSum = 0.0;
		for (int i = this.start; i < this.end; i++)
		{
			// The sentinel test is exact float equality, so only that exact value is skipped; a
			// null mask lets every index through.
			if ((this.maskBits != null && !this.maskBits.get(i)) || this.moving[i] == RegisterWorker.MIN_POSITIVE_VALUE)
				continue;
			final double w = (this.weights == null) ? 1.0 : this.weights[i];
			// Fixed 10, moving 7 and weight 0.5 add 4.5 to squares and 0.5 to weightSum.
			final double d = this.fixed[i] - this.moving[i];
			squares += w * d * d;
			weightSum += w;
		}
		this.sumSquares.add(squares);
		this.sumWeights.add(weightSum);
	}
}
