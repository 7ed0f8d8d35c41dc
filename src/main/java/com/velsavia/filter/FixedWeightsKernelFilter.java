/*
 * Convolves a volume of float pixels with a fixed three-dimensional weight kernel held as
 * [slice][row][column] and centred on each pixel. The constructor checks that each kernel size is
 * odd and can rescale the weights to sum to 1. scale and sumWeights work on the same array in
 * place, so a caller that kept the array sees the change. Filtering reads from a copy of the
 * pixels and writes into the original, with the inherited boundary condition mapping each
 * neighbour's index.
 */
package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

/**
 * A filter that replaces each pixel by a weighted sum of the pixels around it: the weights form a kernel of an odd
 * number of slices, rows and columns, centred on the pixel. Where the kernel pokes out of the image, the
 * boundary condition gives the pixel values (zero outside for FIXED).
 */
public class FixedWeightsKernelFilter extends AbstractKernelFilter
{
	/** The weights, as [slice][row][column]. */
	protected final float[][][] weights;

	/**
	 * @param weights   the weights, as [slice][row][column], each an odd number (not copied).
	 * @param normalize if true, the weights are scaled to sum to 1 (unless they sum to 0).
	 * @param bc        the boundary condition.
	 * @throws IllegalArgumentException if a size of the kernel is even.
	 */
	public FixedWeightsKernelFilter(final float[][][] weights, final boolean normalize, final BoundaryCondition bc)
	{
		super(bc);
		// An empty kernel has length 0, which is even, so it is rejected here before weights[0] is
		// read.
		if (weights.length % 2 == 0 || weights[0].length % 2 == 0 || weights[0][0].length % 2 == 0)
			throw new IllegalArgumentException("invalid non-odd weights matrix size");
		this.weights = weights;
		if (normalize)
		{
			final float sum = this.sumWeights();
			// A zero-sum kernel, such as a Laplacian, is left as it is, since scaling by 1/sum
			// would divide by zero.
			if (sum != 0.0f)
				this.scale(1.0f / sum);
		}
	}

	/**
	 * @param f the factor by which to multiply every weight.
	 */
	public void scale(final float f)
	{
		for (float[][] slice : this.weights)
			for (float[] row : slice)
				for (int col = 0; col < row.length; col++)
					row[col] *= f;
	}

	/**
	 * @return the sum of the weights.
	 */
	public float sumWeights()
	{
		float sum = 0.0f;
		for (float[][] slice : this.weights)
			for (float[] row : slice)
				for (float w : row)
					sum += w;
		return sum;
	}

	@Override
	public int getNKernelCols()
	{
		return this.weights[0][0].length;
	}

	@Override
	public int getNKernelRows()
	{
		return this.weights[0].length;
	}

	@Override
	public int getNKernelSlices()
	{
		return this.weights.length;
	}

	@Override
	public void filterInPlaceFloat(final float[] pixels, final int nCols, final int nRows, final int nSlices,
								   final MonitorWorker worker, final boolean verbose)
			throws CancelledException
	{
		// Every sum reads this copy, so pixels already overwritten earlier in the pass never feed
		// into later ones.
		final float[] in = pixels.clone();
		final int kSlices = this.weights.length;
		final int kRows = this.weights[0].length;
		final int kCols = this.weights[0][0].length;
		for (int z = 0; z < nSlices; z++)
			for (int y = 0; y < nRows; y++)
			{
				if (worker != null)
					worker.checkCancelled(z * nRows + y);
				for (int x = 0; x < nCols; x++)
				{
					double sum = 0.0;
					for (int kz = 0; kz < kSlices; kz++)
					{
						// Subtracting half the kernel size centres the kernel: for 3 slices the
						// offsets run from -1 to 1.
						final int sz = this.bc.getIndex(z + kz - kSlices / 2, nSlices);
						for (int ky = 0; ky < kRows; ky++)
						{
							final int sy = this.bc.getIndex(y + ky - kRows / 2, nRows);
							for (int kx = 0; kx < kCols; kx++)
							{
								final float w = this.weights[kz][ky][kx];
								// Zero weights add nothing, so they are skipped before the column
								// index is even mapped.
								if (w == 0.0f)
									continue;
								final int sx = this.bc.getIndex(x + kx - kCols / 2, nCols);
								// Any index that the boundary condition maps outside the image
								// contributes nothing to the sum.
								if (sx >= 0 && sx < nCols && sy >= 0 && sy < nRows && sz >= 0 && sz < nSlices)
									sum += w * in[(sz * nRows + sy) * nCols + sx];
							}
						}
					}
					pixels[(z * nRows + y) * nCols + x] = (float)sum;
				}
			}
	}
}
