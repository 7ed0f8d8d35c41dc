package com.velsavia.fourier;

import com.velsavia.image.DoubleComplex;

/**
 * A thread class to Fourier Transform data across 2D planes.
 */
class PlaneTransformThread extends Thread
{
	/**
	 * The index of the start row in a plane for this thread.
	 */
	final int startIndex;

	/**
	 * The index of the end row in a plane for this thread.
	 */
	final int endIndex;

	/**
	 * The padded number of columns.
	 */
	final int paddedColumns;

	/**
	 * The results, slice-by-slice.
	 */
	final DoubleComplex[][] results;

	/**
	 * The padded depth.
	 */
	final int paddedDepth;

	/**
	 * The size of one padded plane.
	 */
	final int planeSize;

	/**
	 * The FourierTransform3D instance that owns this thread.
	 */
	final FourierTransform3D owner;

	/**
	 * Creates a thread to transform data along the slice direction (which has already been transformed as 2D planes), and to gather the data back into its containing class.
	 *
	 * @param owner         the instance of the class that created this thread.
	 * @param startIndex    the index of the first row to transform.
	 * @param endIndex      the index of the last row + 1.
	 * @param paddedColumns the number of columns.
	 * @param oldResults    the results from the plane transforms.
	 * @param paddedDepth   the number of planes to transform.
	 * @param planeSize     the size of a plane of the final result.
	 */
	PlaneTransformThread(final FourierTransform3D owner,
						 final int startIndex,
						 final int endIndex,
						 final int paddedColumns,
						 final DoubleComplex[][] oldResults,
						 final int paddedDepth,
						 final int planeSize)
	{
		// startIndex and endIndex are padded row indices within a plane, with endIndex exclusive.
		this.owner = owner;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.paddedColumns = paddedColumns;
		this.results = oldResults;
		this.paddedDepth = paddedDepth;
		this.planeSize = planeSize;
	}

	@Override
	public void run()
	{
		// One buffer is reused for every column. It holds the unpadded depth values, which the 1D
		// transform pads to paddedDepth.
		DoubleComplex[] columnValues = new DoubleComplex[owner.depth];
		for (int rw = this.startIndex; rw < this.endIndex; rw++)
		{
			for (int col = 0; col < this.paddedColumns; col++)
			{
				for (int slice = 0; slice < this.owner.depth; slice++)
					columnValues[slice] = this.results[slice][rw * this.paddedColumns + col];
				FourierTransform1D ft1d;
				if (this.owner.direction == FourierDirection.FORWARD)
					ft1d = new ForwardFourierTransform1D(columnValues, owner.zeroFillMode);
				else
					ft1d = new InverseFourierTransform1D(columnValues);
				ft1d.transform(this.owner.direction == FourierDirection.FORWARD);
				double[] transformedData = ft1d.getData();
				// Slice-major write-back. Element (slice, rw, col) lands at slice * planeSize + rw
				// * paddedColumns + col, then doubled for interleaving.
				for (int slice = 0; slice < this.paddedDepth; slice++)
				{
					this.owner.data[2 * (slice * this.planeSize + rw * this.paddedColumns + col)] =
						transformedData[2 * slice];
					this.owner.data[2 * (slice * this.planeSize + rw * this.paddedColumns + col) + 1] =
						transformedData[2 * slice + 1];
				}
			}
		}
	}
}
