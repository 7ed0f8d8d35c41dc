/*
 * Takes the median of each pixel's box neighbourhood, after the constructor has checked that the
 * box sizes are odd and positive. Filtering reads from a copy of the pixels and gathers the
 * neighbours into a reused window buffer. It sorts only the filled part of that buffer and writes
 * the median back into the original array.
 */
package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.util.Arrays;

/**
 * A median filter: each pixel is replaced by the median of the pixels in a box around it (pixels outside the
 * image follow the boundary condition; for FIXED they are left out).
 */
public class MedianFilter extends AbstractKernelFilter
{
	private final int nKernelSlices;
	private final int nKernelRows;
	private final int nKernelCols;

	/**
	 * @param sizes the box's size in slices, rows and columns, each odd.
	 * @param bc    the boundary condition.
	 * @throws InvalidArgumentException if there are not three sizes, or one is not odd and positive.
	 */
	public MedianFilter(final int[] sizes, final BoundaryCondition bc)
			throws InvalidArgumentException
	{
		super(bc);
		if (sizes.length != 3)
			throw new InvalidArgumentException("expected 3 kernel sizes (slices, rows, columns)");
		for (int size : sizes)
			if (size < 1 || size % 2 == 0)
				throw new InvalidArgumentException("kernel sizes must be odd: " + size);
		this.nKernelSlices = sizes[0];
		this.nKernelRows = sizes[1];
		this.nKernelCols = sizes[2];
	}

	@Override
	public void filterInPlaceFloat(final float[] pixels, final int nCols, final int nRows, final int nSlices,
								   final MonitorWorker worker, final boolean verbose)
			throws CancelledException
	{
		final float[] in = pixels.clone();
		// The buffer holds the whole box and is reused for every pixel; n tracks how much of it is
		// filled each time.
		final float[] window = new float[this.nKernelSlices * this.nKernelRows * this.nKernelCols];
		for (int z = 0; z < nSlices; z++)
			for (int y = 0; y < nRows; y++)
			{
				if (worker != null)
					worker.checkCancelled(z * nRows + y);
				for (int x = 0; x < nCols; x++)
				{
					int n = 0;
					// The box is centred by running the offsets from -size/2 to size/2, for
					// example from -1 to 1 for a size of 3.
					for (int kz = -this.nKernelSlices / 2; kz <= this.nKernelSlices / 2; kz++)
					{
						final int sz = this.bc.getIndex(z + kz, nSlices);
						for (int ky = -this.nKernelRows / 2; ky <= this.nKernelRows / 2; ky++)
						{
							final int sy = this.bc.getIndex(y + ky, nRows);
							for (int kx = -this.nKernelCols / 2; kx <= this.nKernelCols / 2; kx++)
							{
								final int sx = this.bc.getIndex(x + kx, nCols);
								// Neighbours that the boundary condition maps outside the image
								// are not collected, so near the edges the window may hold fewer
								// values than the full box.
								if (sx >= 0 && sx < nCols && sy >= 0 && sy < nRows && sz >= 0 && sz < nSlices)
									window[n++] = in[(sz * nRows + sy) * nCols + sx];
							}
						}
					}
					Arrays.sort(window, 0, n);
					// With an even count the two middle values are averaged: sorted values 1, 2,
					// 5, 9 give (2 + 5) / 2 = 3.5.
					pixels[(z * nRows + y) * nCols + x] = (n % 2 == 1) ? window[n / 2] :
							(window[n / 2 - 1] + window[n / 2]) / 2.0f;
				}
			}
	}

	@Override
	public int getNKernelCols()
	{
		return this.nKernelCols;
	}

	@Override
	public int getNKernelRows()
	{
		return this.nKernelRows;
	}

	@Override
	public int getNKernelSlices()
	{
		return this.nKernelSlices;
	}
}
