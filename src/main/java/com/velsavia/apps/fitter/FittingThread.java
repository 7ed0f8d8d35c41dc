/*
 * Fits one contiguous voxel range [startPixel, endPixel) of a slice, so several threads can split
 * a slice, each writing only its own voxels' result entries. For each voxel it gathers one value
 * per contrast from the slice pixel arrays and fits the worker's function against the worker's
 * independent variable values. It stores each fitted variable, plus an RMS error when the result
 * array has an extra row. It also reports progress to the worker, which can end the loop by
 * cancelling.
 */
package com.velsavia.apps.fitter;

import com.velsavia.image.PixelDataType;
import com.velsavia.optimization.FittingException;
import com.velsavia.util.CancelledException;

/**
 * Fits the {@link FitterWorker}'s function to the voxels of a range of one slice, writing the fitted variables
 * (and the RMS error, if the worker makes that image) into the slice's result arrays. Voxels whose values are all
 * zero (masked out) and voxels where the fit fails are left at zero.
 */
class FittingThread extends Thread
{
	private final FitterWorker worker;
	private final int startPixel, endPixel;
	private final int slice, nVoxelsPerSlice, nVoxels;
	private final PixelDataType[] pixDataTypes;
	private final Object[] slicePixelsForEachContrast;
	private final double[][] fitVarsForSlice;
	private final int nVarNames;

	/**
	 * @param worker                     the worker whose function and independent variable values are used.
	 * @param startPixel                 the first voxel of the slice to fit.
	 * @param endPixel                   the voxel after the last one to fit.
	 * @param nCols                      the number of columns of a slice.
	 * @param voxelsPerThread            the number of voxels each thread fits.
	 * @param slice                      the slice location.
	 * @param nRows                      the number of rows of a slice.
	 * @param nThreads                   the number of threads for the slice.
	 * @param nVoxels                    the number of voxels in all the slice locations.
	 * @param progressString             the progress text printed so far.
	 * @param pixDataTypes               the pixel data type of each contrast.
	 * @param slicePixelsForEachContrast the slice's pixels for each contrast.
	 * @param fitVarsForSlice            the results: one array per output image.
	 * @param nVarNames                  the number of fit variables.
	 */
	FittingThread(final FitterWorker worker, final int startPixel, final int endPixel, final int nCols,
				  final int voxelsPerThread, final int slice, final int nRows, final int nThreads, final int nVoxels,
				  final StringBuilder progressString, final PixelDataType[] pixDataTypes,
				  final Object[] slicePixelsForEachContrast, final double[][] fitVarsForSlice, final int nVarNames)
	{
		this.worker = worker;
		this.startPixel = startPixel;
		this.endPixel = endPixel;
		this.slice = slice;
		this.nVoxelsPerSlice = nCols * nRows;
		this.nVoxels = nVoxels;
		this.pixDataTypes = pixDataTypes;
		this.slicePixelsForEachContrast = slicePixelsForEachContrast;
		this.fitVarsForSlice = fitVarsForSlice;
		this.nVarNames = nVarNames;
	}

	@Override
	public void run()
	{
		final float[] x = this.worker.independentVarValues;
		// The number of independent variable values sets how many contrast arrays are read, so
		// pixDataTypes and slicePixelsForEachContrast need at least that many entries. y is reused
		// for every voxel and refilled before each fit.
		final float[] y = new float[x.length];
		try
		{
			for (int pixel = this.startPixel; pixel < this.endPixel; pixel++)
			{
				boolean allZero = true;
				for (int c = 0; c < x.length; c++)
				{
					y[c] = (float)this.pixDataTypes[c].getDoubleValue(this.slicePixelsForEachContrast[c], pixel);
					if (y[c] != 0.0F)
						allZero = false;
				}
				if (!allZero)
				{
					try
					{
						final double[] params = this.worker.function.fit(x, y);
						for (int v = 0; v < this.nVarNames; v++)
							this.fitVarsForSlice[v][pixel] = params[v];
						// An output array beyond the fit variables receives the RMS error, the
						// square root of the mean squared residual over the contrasts. For
						// example, residuals 3 and 4 over two contrasts give sqrt(25 / 2) = 3.54.
						if (this.fitVarsForSlice.length > this.nVarNames)
						{
							double sumSq = 0.0;
							for (int c = 0; c < x.length; c++)
							{
								final double r = y[c] - this.worker.function.evaluate(params, x[c]);
								sumSq += r * r;
							}
							this.fitVarsForSlice[this.nVarNames][pixel] = Math.sqrt(sumSq / x.length);
						}
					}
					catch (FittingException e)
					{
						// no fit for this voxel: it stays at zero
					}
				}
				// Progress is reported at the first voxel of the range and every 1000th after it,
				// as a percentage of all voxels, computed in long to avoid overflow. Slice 2 of
				// 4096-voxel slices, pixel 1000 and 40960 voxels give 100 * 9192 / 40960 = 22.
				if ((pixel - this.startPixel) % 1000 == 0)
					this.worker.checkCancelled((int)(100L * ((long)this.slice * this.nVoxelsPerSlice + pixel) / this.nVoxels));
			}
		}
		catch (CancelledException e)
		{
			// the worker sees the cancel when the slice is finished
		}
	}
}
