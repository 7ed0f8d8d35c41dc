package com.velsavia.fourier;

import com.velsavia.image.DoubleComplex;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Abstract class to perform 2D Fourier Transforms and their inverses on a supplied data set.
 * Classes that extend this class must transform either a forward or an inverse.
 *
 */
abstract public class FourierTransform2D
{
	/**
	 * Array containing the 1D FourierTransform classes for each row of the slice to be transformed.
	 */
	final FourierTransform1D[] rows;

	/**
	 * The number of columns.
	 */
	private final int columns;

	/**
	 * The number of rows.
	 */
	final int rowCount;

	/**
	 * The Fourier direction: FORWARD or INVERSE.
	 */
	final FourierDirection direction;

	/**
	 * A zero-filling mode for zero-filling the transform prior to FT.
	 */
	final ZeroFillMode zeroFillMode;

	/**
	 * Array containing the transformed data.
	 */
	double[] data;

	/**
	 * Constructs a FourierTransform2D instance to transform supplied data.
	 *
	 * @param data   the data to Fourier Transform.
	 * @param cols   the number of columns of data.
	 * @param mode   the zero-filling mode to use.
	 * @param dirn   the FT direction (forward or inverse).
	 *
	 *
	 */
	FourierTransform2D(final float[] data, final int cols, final ZeroFillMode mode, final FourierDirection dirn)
	{
		// The 1D row transforms below read zeroFillMode and direction, so both must be set before
		// the row loop.
		this.zeroFillMode = mode;
		this.direction = dirn;
		// Integer division. For example, 12 values with cols = 4 gives 3 rows, while 13 values
		// also gives 3 rows and fails the check below. If cols is 0, this line throws
		// ArithmeticException before the check runs.
		this.rowCount = data.length / cols;
		if (cols * rowCount != data.length)
			throw new IllegalArgumentException("not a whole number of data columns (n cols=" + cols + "; n data=" + data.length + ")");
		this.columns = cols;

		this.rows = new FourierTransform1D[rowCount];
		double[] rowData = new double[cols];
		for (int row = 0; row < rowCount; row++)
		{
			// extract the data from the argument vector
			for (int col = 0; col < cols; col++)
				rowData[col] = data[row * cols + col];
			// Only forward row transforms get the zero-fill mode; inverse transforms are built
			// without one.
			if (this.direction == FourierDirection.FORWARD)
				this.rows[row] = new ForwardFourierTransform1D(rowData, this.zeroFillMode);
			else
				this.rows[row] = new InverseFourierTransform1D(rowData);
		}
	}

	/**
	 * Constructs a FourierTransform2D instance to transform supplied data.
	 *
	 * @param data   the data to Fourier Transform.
	 * @param cols   the number of columns of data.
	 * @param mode   the zero-filling mode to use.
	 * @param dirn   the FT direction (forward or inverse).
	 *
	 *
	 */
	FourierTransform2D(final double[] data, final int cols, final ZeroFillMode mode, final FourierDirection dirn)
	{
		// Same as the float constructor, except each row gets its own copy of the input range.
		this.zeroFillMode = mode;
		this.direction = dirn;
		this.rowCount = data.length / cols;
		if (cols * rowCount != data.length)
			throw new IllegalArgumentException("not a whole number of data columns (n cols=" + cols + "; n data=" + data.length + ")");
		this.columns = cols;

		this.rows = new FourierTransform1D[rowCount];
		for (int row = 0; row < rowCount; row++)
		{
			// extract the data from the argument vector
			double[] rowData = Arrays.copyOfRange(data, row * cols, (row + 1) * cols);
			if (this.direction == FourierDirection.FORWARD)
				this.rows[row] = new ForwardFourierTransform1D(rowData, this.zeroFillMode);
			else
				this.rows[row] = new InverseFourierTransform1D(rowData);
		}
	}


	/**
	 * Constructs a FourierTransform2D instance to transform supplied complex data.
	 *
	 * @param data   the data to Fourier Transform.
	 * @param cols   the number of columns of data.
	 * @param mode   the zero-filling mode to use.
	 * @param dirn   the FT direction (forward or inverse).
	 *
	 *
	 */
	FourierTransform2D(final DoubleComplex[] data, final int cols, final ZeroFillMode mode, final FourierDirection dirn)
	{
		// Complex input: each row is copied out as a range of DoubleComplex values, not as
		// interleaved doubles.
		this.zeroFillMode = mode;
		this.direction = dirn;
		this.rowCount = data.length / cols;
		if (cols * rowCount != data.length)
			throw new IllegalArgumentException("not a whole number of data columns (n cols=" + cols + "; n data=" + data.length + ")");
		this.columns = cols;

		this.rows = new FourierTransform1D[rowCount];
		for (int row = 0; row < rowCount; row++)
		{
			// extract the data from the argument vector
			DoubleComplex[] rowData = Arrays.copyOfRange(data, row * cols, (row + 1) * cols);
			if (this.direction == FourierDirection.FORWARD)
				this.rows[row] = new ForwardFourierTransform1D(rowData, this.zeroFillMode);
			else
				this.rows[row] = new InverseFourierTransform1D(rowData);
		}
	}


	/**
	 * Transforms the data loaded into this class using multiple threads.
	 *
	 * @throws com.velsavia.util.CancelledException
	 *          if the transform was interrupted.
	 */
	public void transform()
		throws CancelledException
	{
		// determine the number of available processors; no more threads than rows or columns
		int nProcessors = Math.min(Runtime.getRuntime().availableProcessors(), Math.min(this.rowCount, this.columns));
		// One fixed pool per pass: one pool for the row pass, and a second pool for the column
		// pass once every row has finished.
		ExecutorService threadPool = Executors.newFixedThreadPool(nProcessors);

		// assign each thread a set of rows to transform
		int rowsPerThread = rowCount / nProcessors;
		if (rowsPerThread < 1)
			rowsPerThread = 1;
		// Each row thread writes only the slots for its own rows, so no locking is needed.
		DoubleComplex[][] complexResults = new DoubleComplex[rowCount][];
		List<Future<?>> rowFutures = new ArrayList<Future<?>>();
		for (int t = 0; t < nProcessors; t++)
		{
			int startRow = t * rowsPerThread;
			int endRow = (t == (nProcessors - 1)) ? rowCount : startRow + rowsPerThread;
			TransformThread thread =
				new TransformThread(this,
					startRow,
					endRow,
					complexResults);
			thread.setUncaughtExceptionHandler(ErrorReporter.handler);
			rowFutures.add(threadPool.submit(thread));
		}
		// The column pass reads every row's result, so it must wait for the row pass to end.
		threadPool.shutdown();
		try
		{
			threadPool.awaitTermination(60L, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			throw new CancelledException("interrupted");
		}

		checkResults(rowFutures);

		// transform the columns and gather the data back up
		ExecutorService threadPool2 = Executors.newFixedThreadPool(nProcessors);

		// assign each thread a set of columns to process
		int columnCount = complexResults[0].length;
		int transformedRowCount = FourierTransform1D.paddedSize(this.rowCount);
		// The output is row-major with interleaved real and imaginary parts: columnCount values
		// per row, over paddedSize(rowCount) rows.
		this.data = new double[columnCount * transformedRowCount * 2]; // each complex value = 2 elements
		int columnsPerThread = columnCount / nProcessors;
		if (columnsPerThread < 1)
			columnsPerThread = 1;
		List<Future<?>> colFutures = new ArrayList<Future<?>>();
		// Column threads write disjoint columns of this.data, so they share the array without
		// locking.
		for (int t = 0; t < nProcessors; t++)
		{
			int startCol = t * columnsPerThread;
			int endCol = (t == (nProcessors - 1)) ? columnCount : startCol + columnsPerThread;
			Thread thread =
				new ColumnGatherThread(this,
					startCol,
					endCol,
					complexResults,
					transformedRowCount,
					columnCount);
			thread.setUncaughtExceptionHandler(ErrorReporter.handler);
			colFutures.add(threadPool2.submit(thread));
		}

		threadPool2.shutdown();
		try
		{
			threadPool2.awaitTermination(60L, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			throw new CancelledException("interrupted");
		}
		checkResults(colFutures);
	}

	private static void checkResults(final List<Future<?>> futures)
		throws CancelledException
	{
		for (Future<?> future : futures)
		{
			try
			{
				future.get();
			}
			catch (InterruptedException e)
			{
				throw new CancelledException("interrupted");
			}
			catch (ExecutionException e)
			{
				ErrorReporter.handler.uncaughtException(Thread.currentThread(), e.getCause());
				throw new IllegalStateException("transform worker failed", e.getCause());
			}
		}
	}

	/**
	 * Returns the complex transformed data as an array of doubles.
	 *
	 * @return the zero-filled complex transformed data as an array of doubles.
	 */
	public double[] getData()
	{
		// Null until transform() has run. After zeroFill() it returns the cropped array.
		return this.data;
	}

	/**
	 * Returns the complex transformed data as a DoubleComplex array.
	 *
	 * @return the zero-filled complex transformed as a DoubleComplex array.
	 */
	public DoubleComplex[] getComplexData()
	{
		// Pairs are (real, imaginary), so 8 doubles give 4 complex values.
		DoubleComplex[] complexData = new DoubleComplex[data.length / 2];
		for (int i = 0; i < complexData.length; i++)
			complexData[i] = new DoubleComplex(data[2 * i], data[2 * i + 1]);
		return complexData;
	}

	/**
	 * Zero-fills the data to the supplied columns and rows. Resamples the data according to the default FT zero-filling mode.
	 *
	 * @param cols the number of columns to zero-fill to.
	 * @param rows the number of rows to zero-fill to.
	 * @return the zero-filled complex transformed as an array of doubles.
	 */
	public double[] zeroFill(final int cols, final int rows)
	{
		return zeroFill(cols, rows, FourierTransform1D.defaultZeroFillMode);
	}

	/**
	 * Zero-fills the data to the supplied columns and rows. Resamples the data according to the supplied FT zero-filling mode.
	 *
	 * @param cols   the number of columns to zero-fill to.
	 * @param rows   the number of rows to zero-fill to.
	 * @param mode   the zero-filling mode to use.
	 * @return the zero-filled complex transformed as an array of doubles.
	 */
	public double[] zeroFill(final int cols, final int rows, final ZeroFillMode mode)
	{
		// Despite the name, this crops the padded data back to cols x rows. It assumes data holds
		// paddedSize(cols) x paddedSize(rows) values.
		int padCols = FourierTransform1D.paddedSize(cols);
		int padRows = FourierTransform1D.paddedSize(rows);
		// If neither size was padded, data is returned unchanged.
		if (padCols != cols || padRows != rows) // zero-fill the data
		{
			// determine the resampling offsets according to the required zero-filling mode
			int offsetCols, offsetRows;
			int xOffset = 0;
			int yOffset = 0;
			// The offset picks which window of the padded grid to keep. For example, 5 columns
			// padded to 8 gives an offset of 3 for AT_START, 1 for SYMMETRICALLY and 0 for AT_END.
			// A null mode throws NullPointerException at this switch.
			switch (mode)
			{
				case AT_START:
					offsetCols = padCols - cols;
					offsetRows = padRows - rows;
					break;

				case SYMMETRICALLY:
					offsetCols = (padCols - cols) / 2;
					offsetRows = (padRows - rows) / 2;
					break;

				case AT_END:
					offsetCols = 0;
					offsetRows = 0;
					break;

				default:
					throw new InternalError("unimplemented zero-filling mode: " + mode);
			}

			// move the data around
			double[] newData = new double[cols * rows * 2];
			for (int row = 0; row < rows; row++)
			{
				for (int col = 0; col < cols; col++)
				{
					newData[2 * (row * cols + col)] = data[2 * ((row + offsetRows) * padCols + (col + offsetCols))];
					newData[2 * (row * cols + col) + 1] = data[2 * ((row + offsetRows) * padCols + (col + offsetCols))
						+ 1];
				}
			}

			// Replaces the stored data, so later getData() and getComplexData() calls see the
			// cropped size.
			data = newData;
		}

		return this.data;
	}

	/**
	 * Performs a self-test on this class.
	 * <p/>
	 * Creates a Forward FT from the supplied image, and then an inverse FT from the frequency domain data.
	 * Writes out the forward transformed image and the zero-filled inversely transformed image.
	 *
	 * @param argv the parameters for the method.
	 *             argv[0] - file name of the input image.
	 */
	public static void selfTest(final String[] argv)
	{
		System.out.println("Testing " + FourierTransform2D.class.getSimpleName());
		String prefix = argv[0];

		try
		{
			ReadableImage image = ImageUtils.getReadableImage(prefix);

			int n_cols = image.getNCols();
			int n_rows = image.getNRows();
			int n_slices = image.getNSlices();
			// Only the middle slice of the image is transformed.
			float[] pixData = image.getPixelDataType().getPixelsAsFloat(image.getSlice(n_slices / 2));

			// forward 2D FT.
			System.out.println(FourierTransform2D.class.getSimpleName() + ": forward FT.");
			FourierTransform2D ft2D = new ForwardFourierTransform2D(pixData, n_cols);
			ft2D.transform();
			double[] ftData = ft2D.getData();

			// write out the transformed data
			int n_cols_ft = FourierTransform1D.paddedSize(n_cols);
			int n_rows_ft = FourierTransform1D.paddedSize(n_rows);
			// Dimensions are narrowed to short for the NIFTI header, so sizes above 32767 wrap.
			NIFTIImage ftImage = new NIFTIImage("FT2D",
				ANZPixFormat.NIFTI_COMPLEX128,
				Short.valueOf((short) n_cols_ft),
				Short.valueOf((short) n_rows_ft),
				Short.valueOf((short) 1),
				Short.valueOf((short) 1));
			ftImage.setPixelSpacing(new Float[]{1.0f, 1.0f, 1.0f});
			ftImage.putPix(ftData, true);
			ftImage.close();

			// inverse 2D FT, with zero-filling
			System.out.println(FourierTransform2D.class.getSimpleName() + ": backward FT.");
			DoubleComplex[] ftComplexData = ft2D.getComplexData();
			// The forward output rows are padded, so the inverse must use the padded column count.
			ft2D = new InverseFourierTransform2D(ftComplexData, n_cols_ft);
			ft2D.transform();
			ft2D.zeroFill(n_cols, n_rows); // zero-fill back to the original matrix size
			double[] fftData = ft2D.getData();

			// write out the inversely transformed data (zero-filled)
			NIFTIImage fftImage = new NIFTIImage("INVERSEFT2D",
				ANZPixFormat.NIFTI_COMPLEX128,
				Short.valueOf((short) n_cols),
				Short.valueOf((short) n_rows),
				Short.valueOf((short) 1),
				Short.valueOf((short) 1));
			fftImage.setPixelSpacing(new Float[]{1.0f, 1.0f, 1.0f});
			fftImage.putPix(fftData, true);
			fftImage.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// System.exit does not return, so the PASSED line is only reached on success.
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		System.out.println(FourierTransform2D.class.getSimpleName() + " PASSED.");
		System.exit(ExitStatus.NORMAL.getStatus());
	}
}
