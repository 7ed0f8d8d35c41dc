package com.velsavia.fourier;

import com.velsavia.image.DoubleComplex;

/**
 * A thread class to Fourier Transform columns of data from a 2D transform.
 */
class ColumnGatherThread extends Thread
{
	/**
	 * The index of the start column for this thread.
	 */
	final int startIndex;

	/**
	 * The index of the end column for this thread.
	 */
	final int endIndex;

	/**
	 * The data to transform.
	 */
	final DoubleComplex[][] results;

	/**
	 * The number of elements in the transformed data.
	 */
	final int paddedRows;

	/**
	 * The number of columns in each slice to be transformed.
	 */
	final int columns;

	/**
	 * The FourierTransform2D instance that created this one.
	 */
	final FourierTransform2D owner;

	/**
	 * Creates a thread to transform columns of rows of data, and to gather the data together into the owner's data array.
	 *
	 * @param owner      the instance of the class that created this thread.
	 * @param col1       the index of the first column to transform.
	 * @param col2       the index of the last column + 1.
	 * @param iResults   the complex results array returned by the calling FourierTransform2D instance.
	 * @param nPadded    the number of elements in the transformed data.
	 * @param nCols      the number of columns in each slice to be transformed.
	 */
	ColumnGatherThread(final FourierTransform2D owner,
					   final int col1,
					   final int col2,
					   final DoubleComplex[][] iResults,
					   final int nPadded,
					   final int nCols)
	{
		this.owner = owner;
		this.startIndex = col1;
		this.endIndex = col2;
		this.results = iResults;
		this.paddedRows = nPadded;
		this.columns = nCols;
	}

	@Override
	public void run()
	{
		// Gathers the unpadded rowCount values of one column. The 1D transform returns paddedRows
		// values.
		DoubleComplex[] columnData = new DoubleComplex[owner.rowCount]; // values from each row in a column
		for (int col = this.startIndex; col < this.endIndex; col++)
		{
			// 'row' index is the row from the previous 1D transform (1st index of the results array), 'column' is the index of the element in that 1D transform (2nd index)
			for (int row = 0; row < this.owner.rowCount; row++)
				columnData[row] = this.results[row][col];
			FourierTransform1D ft1d;
			if (this.owner.direction == FourierDirection.FORWARD)
				ft1d = new ForwardFourierTransform1D(columnData, this.owner.zeroFillMode);
			else
				ft1d = new InverseFourierTransform1D(columnData);
			// Uses the same direction as the row pass, so both axes are transformed the same way.
			ft1d.transform(this.owner.direction == FourierDirection.FORWARD);
			double[] transformedData = ft1d.getData();

			// put the data in to the owner's data array, in the correct column
			for (int i = 0; i < this.paddedRows; i++)
			{
				// Row-major, interleaved write-back. For example, with 8 columns, i = 2 and col =
				// 3 is complex element 19, stored in doubles 38 and 39.
				this.owner.data[2 * (i * this.columns + col)] = transformedData[2 * i];
				this.owner.data[2 * (i * this.columns + col) + 1] = transformedData[2 * i + 1];
			}
		}
	}
}
