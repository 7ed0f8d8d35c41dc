/*
 * Builds Laplacian kernels in which every weight is one scale except the centre. The centre takes
 * minus the scale times the number of other pixels, so the kernel sums to zero, and the base
 * constructor is told not to normalise. The scale is the reciprocal of the pixel area or volume
 * taken from the image's sizes. SharpenFilter also uses kernel, passing a scale of -1 and then
 * adding 1 to the centre.
 */
package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.InvalidArgumentException;

/**
 * A Laplacian (edge-detecting) filter over a square or cubic kernel: every pixel of the kernel has weight 1
 * except the centre, whose weight makes the sum zero. The result is divided by the pixel area (2-D) or volume
 * (3-D), so that it is in units of intensity per unit area or volume. Edges are reflected.
 */
public class LaplacianFilter extends FixedWeightsKernelFilter
{
	private LaplacianFilter(final float[][][] weights)
	{
		super(weights, false, BoundaryCondition.REFLECT);
	}

	/**
	 * @param image the image, for its pixel sizes.
	 * @param size  the kernel's width in pixels (odd, at least 3).
	 * @return a 2-D Laplacian filter.
	 * @throws InvalidArgumentException if the size is even or less than 3.
	 */
	public static LaplacianFilter new2DInstance(final ReadableImage image, final int size)
			throws InvalidArgumentException
	{
		final float[] p = GaussianBlurFilter.getPixelSizes(image);
		// For pixels of 0.5 by 0.5 the scale is 4, so a 3 by 3 kernel has eight weights of 4 and a
		// centre of -32.
		return new LaplacianFilter(kernel(1, size, 1.0f / (p[0] * p[1])));
	}

	/**
	 * @param image the image, for its pixel sizes.
	 * @param size  the kernel's width in pixels (odd, at least 3).
	 * @return a 3-D Laplacian filter.
	 * @throws InvalidArgumentException if the size is even or less than 3.
	 */
	public static LaplacianFilter new3DInstance(final ReadableImage image, final int size)
			throws InvalidArgumentException
	{
		final float[] p = GaussianBlurFilter.getPixelSizes(image);
		return new LaplacianFilter(kernel(size, size, 1.0f / (p[0] * p[1] * p[2])));
	}

	/**
	 * Builds a kernel of a given number of slices, and size x size in-plane, whose weights are all scale except
	 * the centre, which makes the sum zero.
	 *
	 * @throws InvalidArgumentException if the size is even or less than 3.
	 */
	static float[][][] kernel(final int nSlices, final int size, final float scale)
			throws InvalidArgumentException
	{
		if (size < 3 || size % 2 == 0)
			throw new InvalidArgumentException("kernel size must be odd, and at least 3: " + size);
		final float[][][] w = new float[nSlices][size][size];
		for (float[][] slice : w)
			for (float[] row : slice)
				java.util.Arrays.fill(row, scale);
		// The centre slice is nSlices / 2, which is slice 0 for a 2-D kernel.
		w[nSlices / 2][size / 2][size / 2] = -scale * (nSlices * size * size - 1);
		return w;
	}
}
