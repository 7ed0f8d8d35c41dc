/*
 * Sums, over one range of voxels, the weighted squares of the fixed values, the weighted squares
 * of the moving values and their weighted products. The three totals are then added to
 * DoubleAdders that other workers share. Callers split the voxels over several of these threads
 * and read the adders only after all of them have finished.
 */
package com.velsavia.apps.register;

import com.velsavia.util.BitSet;

import java.util.concurrent.atomic.DoubleAdder;

/**
 * A worker that sums the weighted products needed for the normalised correlation of fixed and moving voxel values
 * over a range of voxels. Moving values of {@link RegisterWorker#MIN_POSITIVE_VALUE} lie outside the moving image
 * and are left out.
 */
class NormalisedCorrelationWorker extends Thread
{
	private final int start;
	private final int end;
	private final BitSet maskBits;
	private final float[] moving;
	private final float[] weights;
	private final float[] fixed;
	private final DoubleAdder sumA;
	private final DoubleAdder sumB;
	private final DoubleAdder sumAB;

	/**
	 * Constructor.
	 *
	 * @param start    the first voxel.
	 * @param end      one past the last voxel.
	 * @param maskBits the voxels to use, or null for all.
	 * @param moving   the moving voxel values.
	 * @param weights  the voxel weights, or null for weights of one.
	 * @param fixed    the fixed voxel values.
	 * @param sumA     receives the weighted sum of the squared fixed values.
	 * @param sumB     receives the weighted sum of the squared moving values.
	 * @param sumAB    receives the weighted sum of the products of fixed and moving values.
	 */
	NormalisedCorrelationWorker(final int start, final int end, final BitSet maskBits,
								final float[] moving, final float[] weights, final float[] fixed,
								final DoubleAdder sumA, final DoubleAdder sumB, final DoubleAdder sumAB)
	{
		this.start = start;
		this.end = end;
		this.maskBits = maskBits;
		this.moving = moving;
		this.weights = weights;
		this.fixed = fixed;
		this.sumA = sumA;
		this.sumB = sumB;
		this.sumAB = sumAB;
	}

	@Override
	public void run()
	{
		// The sums go into locals and reach the shared adders only once, at the end. This keeps
		// each thread off the shared counters inside the loop.
		double a = 0.0;
		double b = 0.0;
		double ab = 0.0;
		for (int i = this.start; i < this.end; i++)
		{
			if ((this.maskBits != null && !this.maskBits.get(i)) || this.moving[i] == RegisterWorker.MIN_POSITIVE_VALUE)
				continue;
			// Weights are used as given, so a zero weight leaves a voxel out and a negative one
			// subtracts. Because w is a double, every product is formed in double precision even
			// though the voxels are floats.
			final double w = (this.weights == null) ? 1.0 : this.weights[i];
			a += w * this.fixed[i] * this.fixed[i];
			b += w * this.moving[i] * this.moving[i];
			ab += w * this.fixed[i] * this.moving[i];
		}
		this.sumA.add(a);
		this.sumB.add(b);
		this.sumAB.add(ab);
	}
}
