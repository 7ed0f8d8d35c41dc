/*
 * Builds 3 by 3 (or 3 by 3 by 3) Sobel kernels as a product over the axes: a difference along the
 * chosen axis and smoothing along the others, all divided by the given spacing. The image-based
 * factories take that spacing from GaussianBlurFilter.getPixelSizes, so it is never zero there.
 * MagnitudeFilter runs the three 3-D components over separate copies of the same input and
 * combines them into the length of the gradient.
 */
package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

/**
 * A Sobel filter: the gradient along one axis, by a central difference smoothed by (1, 2, 1) weights across the
 * other axes, divided by the pixel spacing (8 times, in 3-D 32 times, the change in intensity per unit distance).
 * Gradients are positive where the intensity rises towards higher column, row or slice. Edges are reflected.
 */
public class SobelFilter extends FixedWeightsKernelFilter
{
	private SobelFilter(final float[][][] weights)
	{
		super(weights, false, BoundaryCondition.REFLECT);
	}

	/**
	 * Builds the kernel for a derivative along one axis (0 = x, 1 = y, 2 = z), over 2 or 3 dimensions.
	 */
	private static SobelFilter newInstance(final int axis, final int nDims, final float spacing)
	{
		final int[] smooth = {1, 2, 1};
		final int[] diff = {-1, 0, 1};
		// A 2-D kernel has a single slice, so k stays 0, and since only the first nDims indices
		// are multiplied the slice index plays no part.
		final int nz = nDims == 3 ? 3 : 1;
		final float[][][] w = new float[nz][3][3];
		// the weights are divided by the spacing only: a caller wanting the gradient per unit distance scales
		// them by 1/8 (2-D) or 1/32 (3-D), as JacobianThread does (the smoothing weights sum to 4 per smoothed
		// axis, and the difference spans 2 pixels)
		final float norm = spacing;
		for (int k = 0; k < nz; k++)
			for (int j = 0; j < 3; j++)
				for (int i = 0; i < 3; i++)
				{
					// The index order is column, row, slice, so axis 0 runs along columns and axis
					// 2 along slices.
					final int[] index = {i, j, k};
					float value = 1.0f;
					for (int a = 0; a < nDims; a++)
						value *= (a == axis) ? diff[index[a]] : smooth[index[a]];
					// Dividing by the spacing turns a rise per pixel into a rise per unit
					// distance: a ramp of slope g per unit over spacing s rises by g * s per
					// pixel, giving 8 * g * s / s = 8 * g.
					w[k][j][i] = value / norm;
				}
		return new SobelFilter(w);
	}

	/**
	 * @param spacing the column spacing.
	 * @return a 2-D filter for the gradient along x.
	 */
	public static SobelFilter new2DXInstance(final float spacing)
	{
		return newInstance(0, 2, spacing);
	}

	/**
	 * @param spacing the row spacing.
	 * @return a 2-D filter for the gradient along y.
	 */
	public static SobelFilter new2DYInstance(final float spacing)
	{
		return newInstance(1, 2, spacing);
	}

	/**
	 * @param spacing the column spacing.
	 * @return a 3-D filter for the gradient along x.
	 */
	public static SobelFilter new3DXInstance(final float spacing)
	{
		return newInstance(0, 3, spacing);
	}

	/**
	 * @param spacing the row spacing.
	 * @return a 3-D filter for the gradient along y.
	 */
	public static SobelFilter new3DYInstance(final float spacing)
	{
		return newInstance(1, 3, spacing);
	}

	/**
	 * @param spacing the slice spacing.
	 * @return a 3-D filter for the gradient along z.
	 */
	public static SobelFilter new3DZInstance(final float spacing)
	{
		return newInstance(2, 3, spacing);
	}

	/**
	 * @param image an image.
	 * @return a 3-D filter for the gradient along x, for the image's column spacing.
	 */
	public static SobelFilter new3DXInstance(final ReadableImage image)
	{
		return new3DXInstance(GaussianBlurFilter.getPixelSizes(image)[0]);
	}

	/**
	 * @param image an image.
	 * @return a 3-D filter for the gradient along y, for the image's row spacing.
	 */
	public static SobelFilter new3DYInstance(final ReadableImage image)
	{
		return new3DYInstance(GaussianBlurFilter.getPixelSizes(image)[1]);
	}

	/**
	 * @param image an image.
	 * @return a 3-D filter for the gradient along z, for the image's slice spacing.
	 */
	public static SobelFilter new3DZInstance(final ReadableImage image)
	{
		return new3DZInstance(GaussianBlurFilter.getPixelSizes(image)[2]);
	}

	/**
	 * The magnitude of the 3-D Sobel gradient.
	 */
	public static final class MagnitudeFilter extends AbstractKernelFilter
	{
		private final SobelFilter[] components;

		private MagnitudeFilter(final float[] spacings)
		{
			super(BoundaryCondition.REFLECT);
			this.components = new SobelFilter[]{new3DXInstance(spacings[0]), new3DYInstance(spacings[1]),
												new3DZInstance(spacings[2])};
		}

		/**
		 * @param image an image.
		 * @return a filter for the magnitude of the gradient, for the image's pixel sizes.
		 */
		public static MagnitudeFilter new3DInstance(final ReadableImage image)
		{
			return new MagnitudeFilter(GaussianBlurFilter.getPixelSizes(image));
		}

		@Override
		public void filterInPlaceFloat(final float[] pixels, final int nCols, final int nRows, final int nSlices,
									   final MonitorWorker worker, final boolean verbose)
				throws CancelledException
		{
			// Squares are summed in double across the three components, and the root is taken once
			// at the end.
			final double[] sumOfSquares = new double[pixels.length];
			for (SobelFilter component : this.components)
			{
				// Each component filters its own copy, so all three see the original input and the
				// pixels array is written only once, at the end.
				final float[] gradient = pixels.clone();
				// The worker's row count restarts for each of the three components.
				component.filterInPlaceFloat(gradient, nCols, nRows, nSlices, worker, verbose);
				for (int i = 0; i < gradient.length; i++)
					sumOfSquares[i] += gradient[i] * gradient[i];
			}
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = (float)Math.sqrt(sumOfSquares[i]);
		}

		@Override
		public int getNKernelCols()
		{
			// The reported size matches the 3 by 3 by 3 kernels of the components.
			return 3;
		}

		@Override
		public int getNKernelRows()
		{
			return 3;
		}

		@Override
		public int getNKernelSlices()
		{
			return 3;
		}
	}
}
