/*
 * Tests PixArray, a typed store for pixel data. It fills the store through getPutPix and reads
 * back single pixels, blocks and slices for every real type. It then writes the store to streams
 * and files in both byte orders, and reads or patches it there through the static file methods.
 * Expected values always come from the value function or from the PixArray itself, and pixel
 * coordinates are slice, row and column over DIMS. Further tests cover interlaced RGB, complex
 * display by ComplexMode, and Histogram counts and statistics.
 */
package com.velsavia.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pixel data held, read and written through PixArray, in memory and in files, and complex data shown by
 * ComplexMode.
 */
public class PixArrayTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * There are 24 pixels in all, and pixel (s, r, c) is at index 12s + 4r + c.
	 */
	private static final int[] DIMS = {2, 3, 4}; // slices, rows, columns

	private static final PixelDataType[] REAL_TYPES = {PixelDataType.BINARY, PixelDataType.BYTE, PixelDataType.UBYTE,
			PixelDataType.SHORT, PixelDataType.USHORT, PixelDataType.INT, PixelDataType.UINT, PixelDataType.LONG,
			PixelDataType.FLOAT, PixelDataType.DOUBLE};

	/** A value for pixel i that every real type can hold. */
	private static double value(final PixelDataType type, final int i)
	{
		// Values stay in 0 to 22, or 0 and 1 for binary, so even the signed byte and binary types
		// hold them exactly and the comparisons can use no tolerance.
		return type == PixelDataType.BINARY ? i % 2 : (i * 7) % 23;
	}

	@Test
	public void everyTypeHoldsReadsAndWritesPixelsBlocksAndSlices()
	{
		for (PixelDataType type : REAL_TYPES)
		{
			final PixArray a = PixArray.getInstance(type, 3, DIMS);
			final Object all = type.getPixels(null, 24);
			for (int i = 0; i < 24; i++)
				type.setValue(all, i, value(type, i));
			// The start and end corners are both inclusive, so {0,0,0} to {1,2,3} covers all 24
			// pixels.
			a.getPutPix(all, new int[]{0, 0, 0}, new int[]{1, 2, 3}, PixelOp.PUT);
			// one pixel: slice 1, row 2, column 3 is the last
			assertEquals(type.toString(), value(type, 23),
						 type.getDoubleValue(a.getPutPix(null, new int[]{1, 2, 3}, PixelOp.GET), (ComplexMode)null),
						 0.0);
			// a block: rows 1-2, column 2, of slice 0
			final Object block = a.getPutPix(null, new int[]{0, 1, 2}, new int[]{0, 2, 2}, PixelOp.GET);
			assertEquals(type.toString(), value(type, 6), type.getDoubleValue(block, 0), 0.0);
			assertEquals(type.toString(), value(type, 10), type.getDoubleValue(block, 1), 0.0);
			// a slice, put back into the other slice
			final Object slice = a.getPutSlice(null, 1, PixelOp.GET);
			assertEquals(type.toString(), value(type, 12), type.getDoubleValue(slice, 0), 0.0);
			// Slice 1 begins at index 12, so after it is copied over slice 0, pixel 1 holds the
			// value of pixel 13.
			a.getPutSlice(slice, 0, PixelOp.PUT);
			assertEquals(type.toString(), value(type, 13), type.getDoubleValue(a.__getPix(), 1), 0.0);
		}
	}

	@Test
	public void pixelsGoThroughStreamsAndFilesInEitherByteOrder() throws Exception
	{
		for (ByteOrder order : new ByteOrder[]{ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN})
			for (PixelDataType type : new PixelDataType[]{PixelDataType.BINARY, PixelDataType.SHORT,
					PixelDataType.FLOAT, PixelDataType.DOUBLECOMPLEX})
			{
				final PixArray a = PixArray.getInstance(type, 3, DIMS);
				final Object all = type.getPixels(null, 24);
				// Complex types store two array elements per pixel, so for DOUBLECOMPLEX the loop
				// runs 48 times and writes the raw double array directly.
				for (int i = 0; i < 24 * type.getArrayElementsPerPixel(); i++)
					if (type.isComplex())
						((double[])all)[i] = i - 5.5;
					else
						type.setValue(all, i, value(type, i));
				a.getPutPix(all, new int[]{0, 0, 0}, new int[]{1, 2, 3}, PixelOp.PUT);
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// The 3 header bytes make every later read start at offset 3, which checks that
				// the offset arguments are honoured.
				bytes.write(new byte[]{9, 9, 9}); // a header before the pixels
				a.write(new DataOutputStream(bytes), order);
				final File file = this.folder.newFile();
				try (FileOutputStream out = new FileOutputStream(file))
				{
					out.write(bytes.toByteArray());
				}
				// The stream starts past the 3 header bytes, so it begins at the pixels.
				final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray(), 3,
																						bytes.size() - 3));
				assertEquals(type.toString(), a.getValue(17), PixArray.getInstance(type, dis, order, 3, DIMS)
						.getValue(17), 0.0);
				try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
				{
					assertEquals(a.getValue(5), PixArray.getInstance(type, raf, order, 3, 3, DIMS).getValue(5), 0.0);
					final Object slice = PixArray.getPutSlice(null, 1, raf, order, 3, type, 3, DIMS, PixelOp.GET);
					assertEquals(a.getValue(12), valueOf(type, slice, 0), 0.0);
					assertEquals(a.getValue(23), valueOf(type, slice, 11), 0.0);
					// a pixel written to the file is read back, and its neighbours are untouched
					final Object pixel = a.getPutPix(null, new int[]{0, 0, 0}, PixelOp.GET);
					// Pixel (1, 1, 1) is index 12 + 4 + 1 = 17. For binary data, where pixels
					// share bytes, checking indices 16 and 18 shows that the write changes only
					// its own pixel.
					PixArray.getPutPix(pixel, new int[]{1, 1, 1}, raf, order, 3, type, 3, DIMS, PixelOp.PUT);
					final PixArray back = PixArray.getInstance(type, raf, order, 3, 3, DIMS);
					assertEquals(a.getValue(0), back.getValue(17), 0.0);
					assertEquals(a.getValue(16), back.getValue(16), 0.0);
					assertEquals(a.getValue(18), back.getValue(18), 0.0);
				}
			}
	}

	private static double valueOf(final PixelDataType type, final Object pixels, final int i)
	{
		// Wraps a raw pixel array in a one-dimensional PixArray that spans all of it, so getValue
		// can read pixel i of any type, including packed binary and complex.
		final PixArray p = PixArray.getInstance(type, 1, new int[]{type.getNPixels(pixels)});
		p.getPutPix(pixels, new int[]{0}, new int[]{type.getNPixels(pixels) - 1}, PixelOp.PUT);
		return p.getValue(i);
	}

	@Test
	public void interlacedColourPixelsKeepTheirNeighbours() throws Exception
	{
		final PixArray a = PixArray.getInstance(PixelDataType.RGB_INTERLACED, 2, new int[]{1, 3});
		a.getPutPix(new Color(10, 20, 30), new int[]{0, 0}, PixelOp.PUT);
		a.getPutPix(new Color(40, 50, 60), new int[]{0, 1}, PixelOp.PUT);
		assertEquals(new Color(10, 20, 30), a.getPutPix(null, new int[]{0, 0}, PixelOp.GET));
		// The pixels take three bytes each, side by side, and the third pixel was never written,
		// so it stays zero.
		assertArrayEquals(new byte[]{10, 20, 30, 40, 50, 60, 0, 0, 0}, (byte[])a.__getPix());
		final File file = this.folder.newFile();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
		{
			// Room for 3 header bytes and 9 pixel bytes is written first, so writing the last
			// pixel must keep the file at 12 bytes.
			raf.write(new byte[3 + 9]);
			PixArray.getPutPix(new Color(1, 2, 3), new int[]{0, 2}, raf, ByteOrder.BIG_ENDIAN, 3,
							   PixelDataType.RGB_INTERLACED, 2, new int[]{1, 3}, PixelOp.PUT);
			assertEquals(new Color(1, 2, 3), PixArray.getPutPix(null, new int[]{0, 2}, raf, ByteOrder.BIG_ENDIAN, 3,
																 PixelDataType.RGB_INTERLACED, 2, new int[]{1, 3},
																 PixelOp.GET));
			assertEquals(12, raf.length());
		}
	}

	@Test
	public void complexPixelsAreShownByComplexMode() throws Exception
	{
		final float[] complex = {3.0f, 4.0f, 0.0f, -2.0f};
		// For 3 + 4i these are real 3, imaginary 4, magnitude 5 and phase atan2(4, 3).
		final float[] expected = {3.0f, 4.0f, 5.0f, (float)Math.atan2(4.0, 3.0)};
		final ComplexMode[] modes = {ComplexMode.REAL, ComplexMode.IMAGINARY, ComplexMode.MAGNITUDE,
				ComplexMode.PHASE};
		for (int m = 0; m < modes.length; m++)
		{
			final float[] shown = (float[])PixelDataType.COMPLEX.coerce(complex, PixelDataType.FLOAT, modes[m], true);
			assertEquals(modes[m].toString(), expected[m], shown[0], 1e-6f);
			assertEquals(expected[m], (float)modes[m].getValue(3.0, 4.0), 1e-6f);
		}
		final PixArray a = PixArray.getInstance(PixelDataType.COMPLEX, 1, new int[]{2});
		a.getPutPix(complex, new int[]{0}, new int[]{1}, PixelOp.PUT);
		assertEquals(new FloatComplex(0.0f, -2.0f), a.getPutPix(null, new int[]{1}, PixelOp.GET));
		// The minimum and maximum of complex data are taken on magnitude: 2 for 0 - 2i and 5 for 3
		// + 4i.
		assertArrayEquals(new int[]{2, 5}, a.getMinMax());
	}

	@Test
	public void histogramBinsCountsAndPercentiles() throws Exception
	{
		final short[] data = {0, 0, 1, 2, 2, 2, 3, 10, 10, 10};
		final Histogram h = new Histogram(data, PixelDataType.SHORT);
		assertEquals(0.0, h.getHistoMin(), 0.0);
		// The data run from 0 to 10 with one bin per integer, which makes 11 bins.
		assertEquals(11, h.getNBins());
		assertEquals(10.0, h.getHistoMax(PixelDataType.SHORT), 0.0);
		assertEquals(3.0, h.getCount(2), 0.0);
		// 2.5 is the centre of the bin of 2, which spans 2 to 3.
		assertEquals(2.5, h.getPeakPosition(false), 0.0);
		// Seven values (0, 0, 1, 2, 2, 2 and 3) lie in the bins up to 9.
		assertEquals(7.0, h.getCumulativeHistogram().getCount(9), 0.0);
		assertEquals(3.0, h.otsuThreshold(), 1.0);
		// half the non-zero pixels lie at or below 2: the median is the top of the bin of 2
		assertEquals(3.0, h.getMedian(true), 1e-12);
		// values outside a given range are not counted
		assertEquals(7.0, sum(new Histogram(data, 0, data.length, PixelDataType.SHORT, 0, 5, null)), 0.0);
		assertArrayEquals(new int[]{0, 10}, minMaxOf(data));
	}

	private static int[] minMaxOf(final short[] data) throws InvalidImageException
	{
		final PixArray a = PixArray.getInstance(PixelDataType.SHORT, 1, new int[]{data.length});
		a.getPutPix(data, new int[]{0}, new int[]{data.length - 1}, PixelOp.PUT);
		return a.getMinMax();
	}

	private static double sum(final Histogram h)
	{
		double s = 0.0;
		for (int b = 0; b < h.getNBins(); b++)
			s += h.getCount(b);
		return s;
	}
}
