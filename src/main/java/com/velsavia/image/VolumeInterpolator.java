/*
 * Estimates the values of a 3-D pixel volume at arbitrary points given in centred coordinates
 * scaled by pixel size, using nearest-neighbour, tri-linear or 7x7x7 windowed-sinc interpolation.
 * getInstance picks the subclass. The base constructor checks and keeps the volume, and getValue
 * maps a column, row and slice through the boundary condition to either a pixel value or
 * fixedValue. The public interpolate splits the points into contiguous ranges, one per thread for
 * large inputs, and each subclass fills its own range of the output. The shared volatile stopMe
 * flag is cleared when a run starts and polled once per point, so stop() cancels a run already in
 * progress.
 */
package com.velsavia.image;

import com.velsavia.util.BitSet;

import java.util.concurrent.CancellationException;

/**
 * Samples a volume (nSlices x nRows x nCols pixels of a real pixel type) at arbitrary points.
 * <p>
 * Points are given in sample space: x, y and z in turn for each point, in the units of the pixel sizes, with the
 * origin at the centre of the volume. A point (x, y, z) therefore lies at column x / pixelXSize + (nCols - 1) / 2,
 * row y / pixelYSize + (nRows - 1) / 2 and slice z / pixelZSize + (nSlices - 1) / 2. Values outside the volume
 * follow the {@link BoundaryCondition}.
 */
public abstract class VolumeInterpolator
{
	/** The pixels. */
	final Object pix;
	/** The pixel data type. */
	final PixelDataType dataType;
	/** The number of columns. */
	final int nCols;
	/** The number of rows. */
	final int nRows;
	/** The number of slices. */
	final int nSlices;
	/** The column spacing. */
	final float pixelXSize;
	/** The row spacing. */
	final float pixelYSize;
	/** The slice spacing. */
	final float pixelZSize;
	/** The boundary condition. */
	final BoundaryCondition bc;
	/** The value outside the volume for a FIXED boundary condition. */
	final float fixedValue;
	/** Set to stop an interpolation in progress. */
	volatile boolean stopMe = false;

	/**
	 * Constructor.
	 *
	 * @param pix        the pixels.
	 * @param dataType   the pixel data type.
	 * @param nCols      the number of columns.
	 * @param nRows      the number of rows.
	 * @param nSlices    the number of slices.
	 * @param pixelXSize the column spacing.
	 * @param pixelYSize the row spacing.
	 * @param pixelZSize the slice spacing.
	 * @param bc         the boundary condition.
	 * @param fixedValue the value outside the volume for a FIXED boundary condition (null for zero).
	 * @throws InstantiationException if the pixels are missing, too few, or of a type that cannot be interpolated.
	 */
	VolumeInterpolator(final Object pix, final PixelDataType dataType, final int nCols, final int nRows,
					   final int nSlices, final float pixelXSize, final float pixelYSize, final float pixelZSize,
					   final BoundaryCondition bc, final Float fixedValue)
			throws InstantiationException
	{
		// All checks run before any field is set. Missing pixels, a colour or complex type, or
		// fewer pixels than nCols x nRows x nSlices make construction fail.
		if (pix == null)
			throw new InstantiationException("no pixels to interpolate");
		if (dataType.isColourType() || dataType.isComplex())
			throw new InstantiationException("volume interpolation of " + dataType + " images is not implemented");
		try
		{
			// Extra pixels beyond the volume are allowed and never read, because getValue and
			// WindowedSinc only form offsets for indices inside the volume.
			if (dataType.getNPixels(pix) < nCols * nRows * nSlices)
				throw new InstantiationException("too few pixels for a " + nCols + "x" + nRows + "x" + nSlices +
														 " volume");
		}
		catch (IllegalArgumentException e)
		{
			// Any IllegalArgumentException raised while counting the pixels becomes an
			// InstantiationException with the same message, so callers see one checked failure.
			throw new InstantiationException(e.getMessage());
		}
		this.pix = pix;
		this.dataType = dataType;
		this.nCols = nCols;
		this.nRows = nRows;
		this.nSlices = nSlices;
		this.pixelXSize = pixelXSize;
		this.pixelYSize = pixelYSize;
		this.pixelZSize = pixelZSize;
		this.bc = bc;
		// A null fixedValue means zero. The unboxed value is what every out-of-volume sample
		// reads.
		this.fixedValue = fixedValue == null ? 0.0f : fixedValue;
	}

	/**
	 * Creates an interpolator of a given type.
	 *
	 * @param pix           the pixels.
	 * @param dataType      the pixel data type.
	 * @param nCols         the number of columns.
	 * @param nRows         the number of rows.
	 * @param nSlices       the number of slices.
	 * @param pixelXSize    the column spacing.
	 * @param pixelYSize    the row spacing.
	 * @param pixelZSize    the slice spacing.
	 * @param bc            the boundary condition.
	 * @param fixedValue    the value outside the volume for a FIXED boundary condition (null for zero).
	 * @param interpolation the interpolation type; one of {@link #getImplementedInterpolationTypes()}.
	 * @return the interpolator.
	 * @throws InstantiationException if the interpolation type is not implemented, or the pixels are unsuitable.
	 */
	public static VolumeInterpolator getInstance(final Object pix, final PixelDataType dataType, final int nCols,
												 final int nRows, final int nSlices, final float pixelXSize,
												 final float pixelYSize, final float pixelZSize,
												 final BoundaryCondition bc, final Float fixedValue,
												 final InterpolationType interpolation)
			throws InstantiationException
	{
		// Each interpolation type maps to one nested subclass, and any other type fails with
		// InstantiationException.
		switch (interpolation)
		{
			case NEAREST_NEIGHBOUR:
				return new NearestNeighbour(pix, dataType, nCols, nRows, nSlices, pixelXSize, pixelYSize, pixelZSize,
											bc, fixedValue);
			case LINEAR:
				return new Linear(pix, dataType, nCols, nRows, nSlices, pixelXSize, pixelYSize, pixelZSize, bc,
								  fixedValue);
			case SINC:
				return new WindowedSinc(pix, dataType, nCols, nRows, nSlices, pixelXSize, pixelYSize, pixelZSize, bc,
										fixedValue);
			default:
				throw new InstantiationException(interpolation + " volume interpolation is not implemented");
		}
	}

	/**
	 * @return the interpolation types that {@link #getInstance} can create.
	 */
	public static InterpolationType[] getImplementedInterpolationTypes()
	{
		// A new array is returned on each call, so a caller may change it. It lists exactly the
		// cases that getInstance handles.
		return new InterpolationType[]{InterpolationType.NEAREST_NEIGHBOUR, InterpolationType.LINEAR,
									   InterpolationType.SINC};
	}

	/**
	 * Samples the volume at points, using all processors for many points.
	 *
	 * @param sampleSpacePoints x, y and z in turn for each point.
	 * @param out               an array for the values, used if it is long enough (may be null).
	 * @return the value at each point.
	 * @throws CancellationException if {@link #stop()} is called meanwhile.
	 */
	public float[] interpolate(final float[] sampleSpacePoints, final float[] out)
	{
		// Points are taken as consecutive triples; one or two trailing floats that do not complete
		// a triple are ignored.
		final int n = sampleSpacePoints.length / 3;
		// The caller's array is used when it holds at least n values, and only its first n are
		// written; otherwise a new array is returned.
		final float[] result = (out != null && out.length >= n) ? out : new float[n];
		// Because the flag is cleared here, a stop() made before this call has no effect on it.
		this.stopMe = false;
		// With fewer than 4096 points the work runs on the calling thread; otherwise one thread is
		// started per available processor.
		final int nThreads = n < 4096 ? 1 : Runtime.getRuntime().availableProcessors();
		if (nThreads == 1)
		{
			this.interpolate(sampleSpacePoints, result, 0, n);
			return result;
		}
		final Thread[] threads = new Thread[nThreads];
		final RuntimeException[] failure = new RuntimeException[1];
		for (int t = 0; t < nThreads; t++)
		{
			// The bounds are computed in long so that n * t cannot overflow, and they split the
			// points with no gaps or overlap. Example: n = 10000 with 3 threads gives ranges
			// 0..3333, 3333..6666 and 6666..10000.
			final int from = (int)((long)n * t / nThreads);
			final int to = (int)((long)n * (t + 1) / nThreads);
			threads[t] = new Thread(() ->
			{
				try
				{
					this.interpolate(sampleSpacePoints, result, from, to);
				}
				catch (RuntimeException e)
				{
					// Only one failure is kept. If several threads fail, whichever one writes last
					// is rethrown.
					failure[0] = e;
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads)
			try
			{
				// join makes each thread's writes to result and failure visible here before they
				// are read.
				thread.join();
			}
			catch (InterruptedException e)
			{
				// Setting the flag makes the workers stop at their next point, since the caller no
				// longer waits for them.
				this.stopMe = true;
				throw new CancellationException("interrupted");
			}
		// A worker's failure, including a CancellationException caused by stop(), is rethrown on
		// the calling thread after all threads have finished.
		if (failure[0] != null)
			throw failure[0];
		return result;
	}

	/**
	 * Stops an interpolation in progress.
	 */
	public void stop()
	{
		this.stopMe = true;
	}

	/**
	 * Samples the volume at some of the points.
	 *
	 * @param sampleSpacePoints points in sample space to interpolate
	 * @param out               array for output values
	 * @param from              the first point to process
	 * @param to                the point after the last one to process
	 */
	abstract void interpolate(float[] sampleSpacePoints, float[] out, int from, int to);

	/**
	 * Returns the value of the pixel at a column, row and slice, after the boundary condition.
	 */
	final float getValue(final int col, final int row, final int slice)
	{
		// Each index is passed through the boundary condition, and any result still outside its
		// range is read as fixedValue.
		final int x = this.bc.getIndex(col, this.nCols);
		final int y = this.bc.getIndex(row, this.nRows);
		final int z = this.bc.getIndex(slice, this.nSlices);
		if (x < 0 || x >= this.nCols || y < 0 || y >= this.nRows || z < 0 || z >= this.nSlices)
			return this.fixedValue;
		// Columns vary fastest, then rows, then slices. Example: nCols = 4, nRows = 3 and (col,
		// row, slice) = (1, 2, 1) give (1 * 3 + 2) * 4 + 1 = 21.
		final int o = (z * this.nRows + y) * this.nCols + x;
		switch (this.dataType)
		{
			// FLOAT and BINARY pixels are read directly; every other type goes through the data
			// type's generic conversion to double.
			case FLOAT:
				return ((float[])this.pix)[o];
			case BINARY:
				return ((BitSet)this.pix).get(o) ? 1.0f : 0.0f;
			default:
				return (float)this.dataType.getDoubleValue(this.pix, o);
		}
	}

	/**
	 * @return the largest integer not greater than x.
	 */
	static int qFloor(final float x)
	{
		// A cast truncates toward zero, so negative non-integers need one less. For example, -1.5
		// casts to -1, which is above -1.5, so the result is -2; -2.0 stays -2 and 2.7 gives 2.
		final int i = (int)x;
		return (x < i) ? i - 1 : i;
	}

	/**
	 * @return sin(&pi;x) / (&pi;x), and 1 at 0.
	 */
	static float qSinc(final float x)
	{
		// Returning the limit directly at zero avoids dividing zero by zero. At other integers the
		// value is nearly zero, so a sample lying exactly on a pixel takes almost only that
		// pixel's value.
		if (x == 0.0f)
			return 1.0f;
		final double px = Math.PI * x;
		return (float)(Math.sin(px) / px);
	}

	/**
	 * The half-width of the sinc kernel's window: the window falls to zero just beyond the 7 taps.
	 */
	private static final float WINDOW_HALF_WIDTH = 4.0f;

	/**
	 * @return the Blackman-Harris window at a distance x from the centre of the kernel: 1 at the centre, falling
	 * to zero at {@link #WINDOW_HALF_WIDTH}.
	 */
	static float blackmanHarrisWeight(final float x)
	{
		if (Math.abs(x) >= WINDOW_HALF_WIDTH)
			return 0.0f;
		// The four coefficients sum to 1, so the weight at the centre is 1. At |x| = 4, t = pi and
		// the sum is 0.35875 - 0.48829 + 0.14128 - 0.01168 = 0.00006, which is next to the zero
		// returned from there on.
		final double t = Math.PI * x / WINDOW_HALF_WIDTH;
		return (float)(0.35875 + 0.48829 * Math.cos(t) + 0.14128 * Math.cos(2.0 * t) + 0.01168 * Math.cos(3.0 * t));
	}

	/**
	 * Takes the value of the nearest pixel.
	 */
	static final class NearestNeighbour extends VolumeInterpolator
	{
		NearestNeighbour(final Object pix, final PixelDataType dataType, final int nCols, final int nRows,
						 final int nSlices, final float pixelXSize, final float pixelYSize, final float pixelZSize,
						 final BoundaryCondition bc, final Float fixedValue)
				throws InstantiationException
		{
			super(pix, dataType, nCols, nRows, nSlices, pixelXSize, pixelYSize, pixelZSize, bc, fixedValue);
		}

		@Override
		void interpolate(final float[] sampleSpacePoints, final float[] out, final int from, final int to)
		{
			final float cx = (this.nCols - 1) / 2f;
			final float cy = (this.nRows - 1) / 2f;
			final float cz = (this.nSlices - 1) / 2f;
			for (int i = from, g = 3 * from; i < to; i++, g += 3)
			{
				if (this.stopMe)
					throw new CancellationException("operation cancelled");
				// Adding 0.5 before flooring rounds to the nearest pixel, with halves going up: a
				// grid position of 2.5 reads pixel 3, and -0.5 reads pixel 0.
				out[i] = this.getValue(qFloor(sampleSpacePoints[g] / this.pixelXSize + cx + 0.5f),
									   qFloor(sampleSpacePoints[g + 1] / this.pixelYSize + cy + 0.5f),
									   qFloor(sampleSpacePoints[g + 2] / this.pixelZSize + cz + 0.5f));
			}
		}
	}

	/**
	 * Tri-linear interpolation between the eight nearest pixels.
	 */
	static final class Linear extends VolumeInterpolator
	{
		Linear(final Object pix, final PixelDataType dataType, final int nCols, final int nRows, final int nSlices,
			   final float pixelXSize, final float pixelYSize, final float pixelZSize, final BoundaryCondition bc,
			   final Float fixedValue)
				throws InstantiationException
		{
			super(pix, dataType, nCols, nRows, nSlices, pixelXSize, pixelYSize, pixelZSize, bc, fixedValue);
		}

		@Override
		void interpolate(final float[] sampleSpacePoints, final float[] out, final int from, final int to)
		{
			final float cx = (this.nCols - 1) / 2f;
			final float cy = (this.nRows - 1) / 2f;
			final float cz = (this.nSlices - 1) / 2f;
			for (int i = from, g = 3 * from; i < to; i++, g += 3)
			{
				if (this.stopMe)
					throw new CancellationException("operation cancelled");
				// These are grid positions in pixel units. For example, gx = 3.25 gives x0 = 3 and
				// fx = 0.25, so columns 3 and 4 get weights 0.75 and 0.25.
				final float gx = sampleSpacePoints[g] / this.pixelXSize + cx;
				final float gy = sampleSpacePoints[g + 1] / this.pixelYSize + cy;
				final float gz = sampleSpacePoints[g + 2] / this.pixelZSize + cz;
				final int x0 = qFloor(gx);
				final int y0 = qFloor(gy);
				final int z0 = qFloor(gz);
				final float fx = gx - x0;
				final float fy = gy - y0;
				final float fz = gz - z0;
				// The eight weights are products of per-axis weight pairs that each sum to 1, so
				// together they also sum to 1.
				float value = 0.0f;
				for (int dz = 0; dz <= 1; dz++)
				{
					final float wz = dz == 0 ? 1.0f - fz : fz;
					// Zero weights are skipped. A point exactly on a pixel, including one on the
					// last column, row or slice, therefore never reads the neighbour beyond it and
					// does not consult the boundary condition there.
					if (wz == 0.0f)
						continue;
					for (int dy = 0; dy <= 1; dy++)
					{
						final float wy = dy == 0 ? 1.0f - fy : fy;
						if (wy == 0.0f)
							continue;
						for (int dx = 0; dx <= 1; dx++)
						{
							final float wx = dx == 0 ? 1.0f - fx : fx;
							if (wx != 0.0f)
								value += wx * wy * wz * this.getValue(x0 + dx, y0 + dy, z0 + dz);
						}
					}
				}
				out[i] = value;
			}
		}
	}

/**
 * Implements windowed-sinc interpolation, using a 7x7x7 kernel, with a Blackman-Harris window.
 */
static class WindowedSinc extends VolumeInterpolator {

    WindowedSinc(Object pix,
                                    PixelDataType dataType,
                                    int nCols,
                                    int nRows,
                                    int nSlices,
                                    float pixelXSize,
                                    float pixelYSize,
                                    float pixelZSize,
                                    BoundaryCondition bc,
                                    Float fixedValue)

            throws InstantiationException {
        super(pix, dataType, nCols, nRows, nSlices, pixelXSize, pixelYSize, pixelZSize, bc, fixedValue);
    }

    /**
     * Implements the volume interpolation.
     *
     * @param sampleSpacePoints points in sample space to interpolate
     * @param out               array for output values
     * @param from              the start array index in <code>sampleSpacePoints</code> to process
     * @param to                index after the last array element in <code>sampleSpacePoints</code> to process
     */
    @Override
    void interpolate(float[] sampleSpacePoints,
                     float[] out,
                     int from,
                     int to) {
        // kernel[z][y] holds the row sums after filtering along x, and vKernel[z] holds the
        // per-slice sums after filtering along y. Both are allocated once per call and zeroed
        // again for every point.
        final float[][] kernel = new float[7][7];
        final float[] vKernel = new float[7];

        // Each point occupies three consecutive floats (x, y, z), so point i starts at float 3 *
        // i.
        int gridIndex = from * 3;

        // This is the number of pixels per slice, so slice k starts at offset k * ss; in a 256 x
        // 256 volume that is 65536 * k.
        final int ss = nCols * nRows;
        // Sample-space coordinates are measured from the volume centre. For example, nCols = 256
        // gives cx = 127.5, so x = 0 maps to column 127.5.
        final float cx = (nCols - 1) / 2f;
        final float cy = (nRows - 1) / 2f;
        final float cz = (nSlices - 1) / 2f;

        // Any pixel type outside this list is rejected before any point is processed.
        if (dataType == PixelDataType.BINARY ||
                dataType == PixelDataType.BYTE || dataType == PixelDataType.UBYTE ||
                dataType == PixelDataType.SHORT || dataType == PixelDataType.USHORT ||
                dataType == PixelDataType.INT || dataType == PixelDataType.UINT ||
                dataType == PixelDataType.LONG ||
                dataType == PixelDataType.FLOAT ||
                dataType == PixelDataType.DOUBLE) {
        } else {
            throw new InternalError("volume interpolation of " + dataType + " images is not implemented");
        }

        // separate out the volume data by numeric type
        BitSet pixBinary = null;
        byte[] pixByte = null;
        short[] pixShort = null;
        int[] pixInt = null;
        long[] pixLong = null;
        float[] pixFloat = null;
        double[] pixDouble = null;

        // Exactly one typed view is set, matching the data type, and the switch below reads only
        // that one. A pix of another array class fails here with ClassCastException.
        if (dataType == PixelDataType.BINARY) pixBinary = (BitSet) pix;
        else if (dataType == PixelDataType.BYTE || dataType == PixelDataType.UBYTE)
            pixByte = (byte[]) pix;
        else if (dataType == PixelDataType.SHORT || dataType == PixelDataType.USHORT)
            pixShort = (short[]) pix;
        else if (dataType == PixelDataType.INT || dataType == PixelDataType.UINT)
            pixInt = (int[]) pix;
        else if (dataType == PixelDataType.LONG)
            pixLong = (long[]) pix;
        else if (dataType == PixelDataType.FLOAT)
            pixFloat = (float[]) pix;
        else if (dataType == PixelDataType.DOUBLE)
            pixDouble = (double[]) pix;

        // Only indices from..to-1 of out are written, so disjoint ranges never touch the same
        // output.
        for (int i = from; i < to; i++) {

            // Cancellation is checked once per point, so a stop request takes effect within one
            // 7x7x7 evaluation.
            if (this.stopMe)
                throw new CancellationException("operation cancelled");

            // initialise the kernel matrix
            for (int y = 0; y <= 6; y++) {
                for (int x = 0; x <= 6; x++) {
                    kernel[y][x] = 0f;
                }
                vKernel[y] = 0f;
            }
            out[i] = fixedValue;  // starting value

            // calculate real-valued grid points
            final float gx = sampleSpacePoints[gridIndex++] / this.pixelXSize + cx;
            final float gy = sampleSpacePoints[gridIndex++] / this.pixelYSize + cy;
            final float gz = sampleSpacePoints[gridIndex++] / this.pixelZSize + cz;

            // calculate the integer-valued grid points
            final int x0 = qFloor(gx + 0.5f) - 3;
            final int y0 = qFloor(gy + 0.5f) - 3;
            final int z0 = qFloor(gz + 0.5f) - 3;
            // x0 is gx rounded to the nearest pixel, minus 3, so the seven taps x0..x1 are centred
            // on that pixel. Example: gx = 10.3 gives taps 7..13, at distances gx - x from 3.3
            // down to -2.7. No distance exceeds 3.5, which is inside the window's half-width of 4.
            final int x1 = x0 + 6;
            final int y1 = y0 + 6;
            final int z1 = z0 + 6;

            int o, os, oy;
            float val;
            float dx, dy, dz;
            int k;

            for (int z = z0, zk = 0; z <= z1; z++, zk++) {
                // calculate offset due to current Z slice
                k = this.bc.getIndex(z, this.nSlices);
                os = k * ss;

                if (k < 0 || k >= this.nSlices) {
                    // z is outside the volume
                    for (int xk = 0; xk <= 6; xk++) {
                        // The whole slice is given fixedValue in all seven row entries, so the y
                        // pass sees a constant for that slice.
                        kernel[zk][xk] = fixedValue;
                    }
                } else {
                    for (int y = y0, yk = 0; y <= y1; y++, yk++) {

                        // calculate offset due to current row
                        k = this.bc.getIndex(y, this.nRows);
                        // oy is the offset of the row's first pixel, and o adds the column. Like
                        // os, it is computed before the range check but used only for indices
                        // inside the volume.
                        oy = os + k * this.nCols;

                        if (k < 0 || k >= this.nRows) {
                            // y is outside the volume
                            kernel[zk][yk] = fixedValue;
                        } else {

                            // This is the first separable pass. Each row sum adds the seven tap
                            // values, each weighted by window and sinc at its column distance. A
                            // row or slice outside the volume keeps fixedValue, set above, as its
                            // row sum.
                            for (int x = x0, xk = 0; x <= x1; x++, xk++) {
                                k = this.bc.getIndex(x, this.nCols);
                                o = oy + k; // offset in array

                                // This is the signed distance from the sample to the tap, in
                                // pixels. Both the window and the sinc are evaluated at it.
                                dx = gx - x;

                                if (k < 0 || k >= this.nCols)
                                    val = fixedValue;
                                else
                                    switch (dataType) {
                                        case BINARY:
                                            // Binary pixels contribute 1 when set and 0 otherwise.
                                            val = (pixBinary.get(o)) ? 1.0f : 0.0f;
                                            break;
                                        case UBYTE:
                                            // The mask makes the byte unsigned, so 0xff reads as
                                            // 255 and not -1.
                                            val = (float) (pixByte[o] & 0xff);
                                            break;
                                        case BYTE:
                                            val = pixByte[o];
                                            break;
                                        case SHORT:
                                            val = pixShort[o];
                                            break;
                                        case USHORT:
                                            // The mask makes the short unsigned, so 0xffff reads
                                            // as 65535.
                                            val = pixShort[o] & 0xffff;
                                            break;
                                        case INT:
                                            val = pixInt[o];
                                            break;
                                        case UINT:
                                            // Widening to long before masking keeps values above
                                            // Integer.MAX_VALUE positive.
                                            val = pixInt[o] & 0xffffffffL;
                                            break;
                                        case LONG:
                                            val = (float) pixLong[o];
                                            break;
                                        case FLOAT:
                                            val = pixFloat[o];
                                            break;
                                        case DOUBLE:
                                            val = (float) pixDouble[o];
                                            break;
                                        default:
                                            throw new InternalError("interpolation of " + dataType + " pixels is not implemented");
                                    }

                                // do the horizontal convolution
                                kernel[zk][yk] += val * blackmanHarrisWeight(dx) * qSinc(dx);

                            } // next X
                        } // end else

                    } // next Y
                } // end else

            } // next Z

            // do the vertical convolution
            for (int zk = 0, z = z0; z <= z1; zk++, z++) {
                for (int yk = 0, y = y0; y <= y1; yk++, y++) {

                    dy = gy - y;

                    // This is the second pass: the seven row sums of each slice are combined with
                    // weights at the row distance gy - y.
                    vKernel[zk] += kernel[zk][yk] * blackmanHarrisWeight(dy) * qSinc(dy);

                } // next Y
            } // next Z

            // do the depthwise convolution
            out[i] = 0f;  // starting value
            // This is the third pass: the seven slice values are weighted at the slice distance
            // and added into out[i], starting from zero, to give the point's value.
            for (int zk = 0, z = z0; z <= z1; zk++, z++) {

                dz = gz - z;
                out[i] += vKernel[zk] * blackmanHarrisWeight(dz) * qSinc(dz);

            } // next Z

        } // next point on grid

    } // end of interpolate()
}
}
