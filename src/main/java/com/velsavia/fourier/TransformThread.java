package com.velsavia.fourier;

import com.velsavia.image.DoubleComplex;

/**
 * A thread class to Fourier Transform rows of data for a 2D Fourier Transform.
 */
class TransformThread extends Thread
{
	/**
	 * The index of the start row for this thread.
	 */
	final int startIndex;

	/**
	 * The index of the end row for this thread.
	 */
	final int endIndex;

	/**
	 * A record of the transformed data for each row index.
	 */
	final DoubleComplex[][] results;

	/**
	 * The instance of the object that created this thread.
	 */
	final FourierTransform2D owner;

	/**
	 * Creates a thread to transform a set of rows of data.
	 *
	 * @param owner      the instance of the class that created this thread.
	 * @param row1       the index of the first row.
	 * @param row2       the index of the last row + 1.
	 * @param iResults   the complex results array returned by the calling FourierTransform2D instance.
	 */
	TransformThread(final FourierTransform2D owner,
					final int row1,
					final int row2,
					final DoubleComplex[][] iResults)
	{
		// endIndex is exclusive. Each thread touches only rows[i] and results[i] within its own
		// range, so ranges must not overlap.
		this.owner = owner;
		this.startIndex = row1;
		this.endIndex = row2;
		this.results = iResults;
	}

	@Override
	public void run()
	{
		for (int i = this.startIndex; i < this.endIndex; i++)
		{
			// Runs on a pool worker thread; this object is submitted as a task and never started
			// as a thread of its own.
			this.owner.rows[i].transform(this.owner.direction == FourierDirection.FORWARD);
			this.results[i] = this.owner.rows[i].getComplexData();
		}
	}
}
