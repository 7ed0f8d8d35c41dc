/*
 * Builds sharpening kernels from the Laplacian kernel with a scale of -1, which puts -1 everywhere
 * else and the number of other pixels at the centre. It then adds 1 to the centre, so the weights
 * sum to 1 and a uniform region passes through unchanged. The weights are used as built, without
 * normalisation.
 */
package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.InvalidArgumentException;

/**
 * A sharpening filter over a square or cubic kernel: the pixel less the Laplacian of its neighbourhood, so that
 * every pixel of the kernel has weight -1 except the centre, whose weight makes the sum 1. Uniform regions are
 * unchanged and edges are enhanced. Edges of the image are reflected.
 */
public class SharpenFilter extends FixedWeightsKernelFilter
{
	private SharpenFilter(final float[][][] weights)
	{
		super(weights, false, BoundaryCondition.REFLECT);
	}

	/**
	 * @param image the image to be sharpened.
	 * @param size  the kernel's width in pixels (odd, at least 3).
	 * @return a 2-D sharpening filter.
	 * @throws InvalidArgumentException if the size is even or less than 3.
	 */
	public static SharpenFilter new2DInstance(final ReadableImage image, final int size)
			throws InvalidArgumentException
	{
		return newInstance(1, size);
	}

	/**
	 * @param image the image to be sharpened.
	 * @param size  the kernel's width in pixels (odd, at least 3).
	 * @return a 3-D sharpening filter.
	 * @throws InvalidArgumentException if the size is even or less than 3.
	 */
	public static SharpenFilter new3DInstance(final ReadableImage image, final int size)
			throws InvalidArgumentException
	{
		return newInstance(size, size);
	}

	private static SharpenFilter newInstance(final int nSlices, final int size)
			throws InvalidArgumentException
	{
		final float[][][] w = LaplacianFilter.kernel(nSlices, size, -1.0f);
		// For a 3 by 3 kernel the centre goes from 8 to 9 against eight weights of -1, a sum of 1.
		w[nSlices / 2][size / 2][size / 2] += 1.0f;
		return new SharpenFilter(w);
	}
}
