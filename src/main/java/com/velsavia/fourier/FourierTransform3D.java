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
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Abstract class to perform 3D Fourier Transforms and their inverses on a supplied data set.
 * Classes that extend this class must transform either a forward or an inverse.
 *
 */
abstract public class FourierTransform3D
{
	/**
	 * Array containing the 2D FourierTransform2D classes for each slice to be transformed.
	 */
	private final FourierTransform2D[] slices;

	/**
	 * The number of columns.
	 */
	private final int columns;

	/**
	 * The number of rows.
	 */
	private final int rowCount;

	/**
	 * The number of slices.
	 */
	final int depth;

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
	 * Constructs a FourierTransform3D instance to transform supplied data.
	 *
	 * @param data   the data to Fourier Transform.
	 * @param cols   the number of columns of data.
	 * @param rows   the number of rows of data.
	 * @param mode   the zero-filling mode to use.
	 * @param dirn   the FT direction (forward or inverse).
	 */
	FourierTransform3D(final float[] data, final int cols, final int rows,
							   final ZeroFillMode mode, final FourierDirection dirn)
	{
		// Fields used by the 2D slice transforms below must be set before the slice loop.
		this.zeroFillMode = mode;
		this.direction = dirn;
		// For example, 24 values with cols = 2 and rows = 3 gives depth 4. A zero cols or rows
		// throws ArithmeticException here.
		this.depth = data.length / cols / rows;
		if (cols * rows * depth != data.length)
			throw new IllegalArgumentException("not a whole number of data slices");
		this.columns = cols;
		this.rowCount = rows;

		// create the 2D FT classes for each slice to be transformed
		int imageSize = cols * rows;
		this.slices = new FourierTransform2D[depth];
		for (int slice = 0; slice < depth; slice++)
		{
			// Each slice gets its own copy of one cols x rows plane.
			float[] sliceData = Arrays.copyOfRange(data, slice * imageSize, (slice + 1) * imageSize);
			if (dirn == FourierDirection.FORWARD)
				this.slices[slice] = new ForwardFourierTransform2D(sliceData, cols, this.zeroFillMode);
			else
				this.slices[slice] = new InverseFourierTransform2D(sliceData, cols);
		}
	}

	/**
	 * Constructs a FourierTransform3D instance to transform supplied data.
	 *
	 * @param data   the data to Fourier Transform.
	 * @param cols   the number of columns of data.
	 * @param rows   the number of rows of data.
	 * @param mode   the zero-filling mode to use.
	 * @param dirn   the FT direction (forward or inverse).
	 */
	FourierTransform3D(final double[] data, final int cols, final int rows,
							   final ZeroFillMode mode, final FourierDirection dirn)
	{
		this.zeroFillMode = mode;
		this.direction = dirn;
		this.depth = data.length / cols / rows;
		if (cols * rows * depth != data.length)
			throw new IllegalArgumentException("not a whole number of data slices");
		this.columns = cols;
		this.rowCount = rows;

		// create the 2D FT classes for each slice to be transformed
		int imageSize = cols * rows;
		this.slices = new FourierTransform2D[depth];
		for (int slice = 0; slice < depth; slice++)
		{
			double[] sliceData = Arrays.copyOfRange(data, slice * imageSize, (slice + 1) * imageSize);
			if (dirn == FourierDirection.FORWARD)
				this.slices[slice] = new ForwardFourierTransform2D(sliceData, cols, this.zeroFillMode);
			else
				this.slices[slice] = new InverseFourierTransform2D(sliceData, cols);
		}
	}

	/**
	 * Constructs a FourierTransform3D instance to transform supplied complex data.
	 *
	 * @param data   the data to Fourier Transform.
	 * @param cols   the number of columns of data.
	 * @param rows   the number of rows of data.
	 * @param mode   the zero-filling mode to use.
	 * @param dirn   the FT direction (forward or inverse).
	 */
	FourierTransform3D(final DoubleComplex[] data, final int cols, final int rows,
							   final ZeroFillMode mode, final FourierDirection dirn)
	{
		this.zeroFillMode = mode;
		this.direction = dirn;
		this.depth = data.length / cols / rows;
		if (cols * rows * depth != data.length)
			throw new IllegalArgumentException("not a whole number of data slices");
		this.columns = cols;
		this.rowCount = rows;

		// create the 2D FT classes for each slice to be transformed
		int imageSize = cols * rows;
		this.slices = new FourierTransform2D[depth];
		for (int slice = 0; slice < depth; slice++)
		{
			DoubleComplex[] sliceData = Arrays.copyOfRange(data, slice * imageSize, (slice + 1) * imageSize);
			if (dirn == FourierDirection.FORWARD)
				this.slices[slice] = new ForwardFourierTransform2D(sliceData, cols, this.zeroFillMode);
			else
				this.slices[slice] = new InverseFourierTransform2D(sliceData, cols);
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
		// transform each slice
		DoubleComplex[][] complexResults = new DoubleComplex[depth][]; // the Fourier transformed data for each 2D slice
		// Slices run one after another, and each 2D transform uses its own thread pools. Every
		// slice must finish before the pass along the slice axis reads complexResults.
		for (int s = 0; s < this.depth; s++)
		{
			this.slices[s].transform();
			complexResults[s] = slices[s].getComplexData();
		}

		// now re-order the data by columns and rows, and FT
		int columnCount = FourierTransform1D.paddedSize(this.columns);
		int rowCount2 = FourierTransform1D.paddedSize(this.rowCount);
		int sliceCount = FourierTransform1D.paddedSize(this.depth);
		// Every transformed slice is assumed to be paddedSize(columns) x paddedSize(rows) complex
		// values, laid out row-major.
		int planeSize = columnCount * rowCount2; // size of one transformed slice
		// Output layout is slice-major, then row, then column, with real and imaginary parts
		// interleaved.
		this.data = new double[columnCount * rowCount2 * sliceCount * 2];  // each DoubleComplex value = 2 elements
		// determine the number of available processors
		int nProcessors = Math.min(Runtime.getRuntime().availableProcessors(), rowCount2);
		ExecutorService threadPool = Executors.newFixedThreadPool(nProcessors);
		List<Future<?>> futures = new ArrayList<Future<?>>();
		// Work is split over the rowCount2 padded rows of each plane, and the last thread takes
		// the remainder. Each thread writes only its own rows, so the threads share this.data
		// without locking.
		int columnsPerThread = rowCount2 / nProcessors;
		if (columnsPerThread < 1)
			columnsPerThread = 1;
		for (int t = 0; t < nProcessors; t++)
		{
			int startRow = t * columnsPerThread;
			int endRow = (t == (nProcessors - 1)) ? rowCount2 : startRow + columnsPerThread;
			Thread thread =
				new PlaneTransformThread(this,
					startRow,
					endRow,
					columnCount,
					complexResults,
					sliceCount,
					planeSize);
			thread.setUncaughtExceptionHandler(ErrorReporter.handler);
			futures.add(threadPool.submit(thread));
		}

		threadPool.shutdown();
		try
		{
			// The slice-axis pass waits up to 10 minutes, longer than the 60 seconds used by each
			// 2D pass.
			threadPool.awaitTermination(10L, TimeUnit.MINUTES);
			for (Future<?> future : futures)
				future.get();
		}
		catch (InterruptedException e)
		{
			throw new CancelledException("interrupted");
		}
		catch (ExecutionException e)
		{
			ErrorReporter.handler.uncaughtException(Thread.currentThread(), e.getCause());
			throw new IllegalStateException("plane transform failed", e.getCause());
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
		// Pairs are (real, imaginary), so the result holds half as many elements as data.
		DoubleComplex[] complexData = new DoubleComplex[data.length / 2];
		for (int i = 0; i < complexData.length; i++)
			complexData[i] = new DoubleComplex(data[2 * i], data[2 * i + 1]);
		return complexData;
	}

	/**
	 * Zero-fills the data to the supplied columns and rows. Resamples the data according to the default FT zero-filling mode.
	 *
	 * @param cols   the number of columns to zero-fill to.
	 * @param rows   the number of rows to zero-fill to.
	 * @param slices the number of slices to zero-fill to.
	 * @return the zero-filled complex transformed as an array of doubles.
	 */
	public double[] zeroFill(final int cols, final int rows, final int slices)
	{
		return zeroFill(cols, rows, slices, FourierTransform1D.defaultZeroFillMode);
	}

	/**
	 * Zero-fills the data to the supplied columns and rows. Resamples the data according to the supplied FT zero-filling mode.
	 *
	 * @param cols   the number of columns to zero-fill to.
	 * @param rows   the number of rows to zero-fill to.
	 * @param slices the number of slices to zero-fill to.
	 * @param mode   the zero-filling mode to use.
	 * @return the zero-filled complex transformed as an array of doubles.
	 */
	public double[] zeroFill(final int cols, final int rows, final int slices, final ZeroFillMode mode)
	{
		// Despite the name, this crops the padded volume back to cols x rows x slices. It assumes
		// data is laid out at the padded sizes.
		int padCols = FourierTransform1D.paddedSize(cols);
		int padRows = FourierTransform1D.paddedSize(rows);
		int padSlices = FourierTransform1D.paddedSize(slices);
		// If no dimension was padded, data is returned unchanged.
		if (padCols != cols || padRows != rows || padSlices != slices) // zero-fill the data
		{
			// determine the resampling offsets according to the required zero-filling mode
			int offsetCols, offsetRows, offsetSlices;
			int xOffset = 0;
			int yOffset = 0;
			int zOffset = 0;
			// The offset picks which window to keep on each axis. For example, 5 padded to 8 gives
			// 3 for AT_START, 1 for SYMMETRICALLY and 0 for AT_END. A null mode throws
			// NullPointerException here.
			switch (mode)
			{
				case AT_START:
					offsetCols = padCols - cols;
					offsetRows = padRows - rows;
					offsetSlices = padSlices - slices;
					break;

				case SYMMETRICALLY:
					offsetCols = (padCols - cols) / 2;
					offsetRows = (padRows - rows) / 2;
					offsetSlices = (padSlices - slices) / 2;
					break;

				case AT_END:
					offsetCols = 0;
					offsetRows = 0;
					offsetSlices = 0;
					break;

				default:
					throw new InternalError("unimplemented zero-filling mode: " + mode);
			}

			// move the data around
			double[] newData = new double[cols * rows * slices * 2];
			int newImageSize = cols * rows;
			int padImageSize = padCols * padRows;
			for (int slice = 0; slice < slices; slice++)
			{
				int newSliceBaseIndex = slice * newImageSize;
				// With padCols = 8 and padRows = 4, one padded plane is 32 values. So slice 1 with
				// a slice offset of 0 starts at complex element 32.
				int padSliceBaseIndex = (slice + offsetSlices) * padImageSize;
				for (int row = 0; row < rows; row++)
				{
					int newRowBaseIndex = newSliceBaseIndex + row * cols;
					int padRowBaseIndex = padSliceBaseIndex + (row + offsetRows) * padCols;
					for (int col = 0; col < cols; col++)
					{
						newData[2 * (newRowBaseIndex + col)] = data[2 * (padRowBaseIndex + col + offsetCols)];
						newData[2 * (newRowBaseIndex + col) + 1] =
							data[2 * (padRowBaseIndex + col + offsetCols) + 1];
					}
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
	 * Writes out the forward transformed image and the real part of the zero-filled inversely transformed image.
	 *
	 * @param argv the parameters for the method.
	 *             argv[0] - file name of the input image.
	 */
	public static void selfTest(final String[] argv)
	{
		System.out.println("Testing " + FourierTransform3D.class.getSimpleName());
		String fileName = argv[0];

		try
		{
			ReadableImage image = ImageUtils.getReadableImage(fileName);

			int columns = image.getNCols();
			int rows = image.getNRows();
			int slices = image.getNSlices();
			float[] pixData = image.getPixelDataType().getPixelsAsFloat(image.getPix());

			// forward 3D FT.
			System.out.println(FourierTransform3D.class.getSimpleName() + ": forward FT.");
			// The forward transform has no explicit mode, so it relies on the default used by
			// ForwardFourierTransform3D.
			FourierTransform3D ft3d = new ForwardFourierTransform3D(pixData, columns, rows);
			ft3d.transform();
			double[] ftData = ft3d.getData();

			// write out the transformed data
			int ftColumns = FourierTransform1D.paddedSize(columns);
			int ftRows = FourierTransform1D.paddedSize(rows);
			int ftSlices = FourierTransform1D.paddedSize(slices);
			NIFTIImage ftImage = new NIFTIImage("FT3D",
				ANZPixFormat.NIFTI_COMPLEX128,
				Short.valueOf((short) ftColumns),
				Short.valueOf((short) ftRows),
				Short.valueOf((short) ftSlices),
				Short.valueOf((short) 1));
			ftImage.setPixelSpacing(new Float[]{1.0f, 1.0f, 1.0f});
			ftImage.putPix(ftData, true);
			ftImage.close();

			// inverse 3D FT, with zero-filling
			System.out.println(FourierTransform3D.class.getSimpleName() + ": backward FT.");
			DoubleComplex[] ftComplexData = ft3d.getComplexData();
			// The inverse is built on the padded column and row counts of the forward output.
			ft3d = new InverseFourierTransform3D(ftComplexData, ftColumns, ftRows);
			ft3d.transform();
			ft3d.zeroFill(columns, rows, slices); // zero-fill back to the original matrix size
			DoubleComplex[] fftComplexData = ft3d.getComplexData();

			// write out the inversely transformed data (zero-filled)
			NIFTIImage fftImage = new NIFTIImage("INVERSEFT3D",
				ANZPixFormat.DOUBLE,
				Short.valueOf((short) columns),
				Short.valueOf((short) rows),
				Short.valueOf((short) slices),
				Short.valueOf((short) 1));
			fftImage.setPixelSpacing(new Float[]{image.getPixelXSize(), image.getPixelYSize(), image.getPixelZSize()});
			// Only the real part of the inverse is written, to a DOUBLE image that uses the
			// input's pixel spacing.
			double[] doubData = new double[fftComplexData.length];
			for (int i = 0; i < fftComplexData.length; i++)
				doubData[i] = fftComplexData[i].getReal();
			fftImage.putPix(doubData, true);
			fftImage.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		System.out.println(FourierTransform3D.class.getSimpleName() + " PASSED.");
		System.exit(ExitStatus.NORMAL.getStatus());
	}
}
