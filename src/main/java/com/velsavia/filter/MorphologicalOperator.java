/*
 * Applies grey-level dilation, erosion or their compositions over a boolean structuring element
 * made of the pixels within a radius of the centre. The factories build the element: a single
 * slice for a disc, or a cube of slices for a ball. filterInPlaceFloat runs one or two passes of
 * apply, according to the operation. Each pass copies the current pixels first, so in an opening
 * or closing the second pass works on the output of the first.
 */
package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

/**
 * A grey-level morphological operator over a circular (2-D) or spherical (3-D) structuring element: dilation
 * takes the largest pixel in the element around each pixel, erosion the smallest; opening is an erosion followed
 * by a dilation, and closing a dilation followed by an erosion. Pixels outside the image follow the boundary
 * condition; for FIXED they are left out.
 */
public class MorphologicalOperator extends AbstractKernelFilter
{
	/**
	 * The morphological operations.
	 */
	public enum Op
	{
		/** The largest value in the element. */
		DILATE,
		/** The smallest value in the element. */
		ERODE,
		/** Erosion then dilation. */
		OPEN,
		/** Dilation then erosion. */
		CLOSE
	}

	private final Op op;
	/** The element, as [slice][row][column]. */
	private final boolean[][][] element;

	private MorphologicalOperator(final boolean[][][] element, final Op op, final BoundaryCondition bc)
	{
		super(bc);
		this.element = element;
		this.op = op;
	}

	/**
	 * @param diameter the diameter of the circle, in pixels (odd).
	 * @param op       the operation.
	 * @param bc       the boundary condition.
	 * @return a 2-D operator.
	 * @throws IllegalArgumentException if the diameter is not odd and positive.
	 */
	public static MorphologicalOperator newCircular2DInstance(final int diameter, final Op op,
															   final BoundaryCondition bc)
	{
		// A disc uses one slice, so in ball its slice offset is always 0 and only the in-plane
		// distance counts.
		return new MorphologicalOperator(ball(1, diameter), op, bc);
	}

	/**
	 * @param diameter the diameter of the sphere, in pixels (odd).
	 * @param op       the operation.
	 * @param bc       the boundary condition.
	 * @return a 3-D operator.
	 * @throws IllegalArgumentException if the diameter is not odd and positive.
	 */
	public static MorphologicalOperator newSpherical3DInstance(final int diameter, final Op op,
																final BoundaryCondition bc)
	{
		return new MorphologicalOperator(ball(diameter, diameter), op, bc);
	}

	/**
	 * The pixels within half the diameter of the centre.
	 */
	private static boolean[][][] ball(final int nSlices, final int diameter)
	{
		if (diameter < 1 || diameter % 2 == 0)
			throw new IllegalArgumentException("diameter must be odd: " + diameter);
		final int r = diameter / 2;
		final boolean[][][] b = new boolean[nSlices][diameter][diameter];
		for (int k = 0; k < nSlices; k++)
			for (int j = 0; j < diameter; j++)
				for (int i = 0; i < diameter; i++)
				{
					final int dz = k - nSlices / 2, dy = j - r, dx = i - r;
					// A pixel belongs to the element when its squared distance from the centre is
					// at most the squared radius: a diameter of 5 gives radius 2 and a disc of 13
					// pixels.
					b[k][j][i] = dx * dx + dy * dy + dz * dz <= r * r;
				}
		return b;
	}

	@Override
	public void filterInPlaceFloat(final float[] pixels, final int nCols, final int nRows, final int nSlices,
								   final MonitorWorker worker, final boolean verbose)
			throws CancelledException
	{
		switch (this.op)
		{
			case DILATE:
				this.apply(pixels, nCols, nRows, nSlices, true, worker);
				break;
			case ERODE:
				this.apply(pixels, nCols, nRows, nSlices, false, worker);
				break;
			case OPEN:
				this.apply(pixels, nCols, nRows, nSlices, false, worker);
				this.apply(pixels, nCols, nRows, nSlices, true, worker);
				break;
			// The default branch performs the closing, dilation then erosion, and also catches any
			// operation not listed above.
			default:
				this.apply(pixels, nCols, nRows, nSlices, true, worker);
				this.apply(pixels, nCols, nRows, nSlices, false, worker);
				break;
		}
	}

	/**
	 * Replaces each pixel by the largest (dilate) or smallest value in the element around it.
	 */
	private void apply(final float[] pixels, final int nCols, final int nRows, final int nSlices,
					   final boolean dilate, final MonitorWorker worker)
			throws CancelledException
	{
		// Reading neighbours from this copy keeps each pass from seeing values it has already
		// written.
		final float[] in = pixels.clone();
		final int ks = this.element.length, kr = this.element[0].length, kc = this.element[0][0].length;
		for (int z = 0; z < nSlices; z++)
			for (int y = 0; y < nRows; y++)
			{
				if (worker != null)
					worker.checkCancelled(z * nRows + y);
				for (int x = 0; x < nCols; x++)
				{
					// Starting from the pixel's own value keeps the result defined even when every
					// other neighbour falls outside the image, since the centre of the element is
					// always set.
					float extreme = in[(z * nRows + y) * nCols + x];
					for (int k = 0; k < ks; k++)
					{
						final int sz = this.bc.getIndex(z + k - ks / 2, nSlices);
						for (int j = 0; j < kr; j++)
						{
							final int sy = this.bc.getIndex(y + j - kr / 2, nRows);
							for (int i = 0; i < kc; i++)
							{
								if (!this.element[k][j][i])
									continue;
								final int sx = this.bc.getIndex(x + i - kc / 2, nCols);
								// Neighbours that the boundary condition maps outside the image
								// are skipped rather than compared.
								if (sx < 0 || sx >= nCols || sy < 0 || sy >= nRows || sz < 0 || sz >= nSlices)
									continue;
								final float v = in[(sz * nRows + sy) * nCols + sx];
								extreme = dilate ? Math.max(extreme, v) : Math.min(extreme, v);
							}
						}
					}
					pixels[(z * nRows + y) * nCols + x] = extreme;
				}
			}
	}

	@Override
	public int getNKernelCols()
	{
		return this.element[0][0].length;
	}

	@Override
	public int getNKernelRows()
	{
		return this.element[0].length;
	}

	@Override
	public int getNKernelSlices()
	{
		return this.element.length;
	}
}
