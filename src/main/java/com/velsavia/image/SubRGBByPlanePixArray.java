/*
 * Copies a rectangular block of an RGB image stored as three byte planes, each plane holding one
 * colour's value for every pixel. Both constructors walk the block in runs along the last
 * dimension, stepping indices as SubPixArray does, and move each run three times, once per plane.
 * The block therefore keeps the plane layout, with planes of count bytes each, whether the image
 * is in memory or in a file.
 */
package com.velsavia.image;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A block of the pixels of an RGB-by-plane image, got from or put to its pixel data in memory or in a file. The
 * block is itself held by plane: all its red values, then all its green values, then all its blue values.
 */
final class SubRGBByPlanePixArray
{
	private final byte[] data;

	/**
	 * Gets or puts a block of the pixels of an in-memory RGB-by-plane pixel array.
	 *
	 * @param data   the pixels to put, or an array for the pixels got (may be null).
	 * @param parent the pixel array.
	 * @param low    the lowest index along each dimension.
	 * @param high   the highest index along each dimension.
	 * @param op     whether to get or put.
	 */
	SubRGBByPlanePixArray(final byte[] data, final PixArray parent, final int[] low, final int[] high,
						  final PixelOp op)
	{
		final int count = SubPixArray.countPixels(parent.nDim, parent.dims, low, high);
		this.data = blockArray(data, count, op);
		final byte[] pix = (byte[])parent.pixels;
		final int runLength = high[parent.nDim - 1] - low[parent.nDim - 1] + 1;
		final int[] index = low.clone();
		for (int done = 0; done < count; done += runLength)
		{
			final int start = PixArray.pixOffset(index, parent.nDim, parent.dims);
			// Plane c starts at c * npixels in the image and at c * count in the block. Example:
			// with npixels 100, count 6 and a run of 3 at image offset 12 with done 3, green bytes
			// 112..114 move to block bytes 9..11.
			for (int c = 0; c < 3; c++)
			{
				if (op == PixelOp.PUT)
					System.arraycopy(this.data, c * count + done, pix, c * parent.npixels + start, runLength);
				else
					System.arraycopy(pix, c * parent.npixels + start, this.data, c * count + done, runLength);
			}
			SubPixArray.nextRun(index, low, high, parent.nDim);
		}
	}

	/**
	 * Gets or puts a block of the RGB-by-plane pixels held in a file.
	 *
	 * @param data       the pixels to put, or an array for the pixels got (may be null).
	 * @param raf        the file.
	 * @param dataOffset the offset in the file of the first byte of pixel data.
	 * @param nDim       the number of dimensions.
	 * @param dims       the size along each dimension.
	 * @param low        the lowest index along each dimension.
	 * @param high       the highest index along each dimension.
	 * @param op         whether to get or put.
	 * @throws IOException if the file cannot be read or written.
	 */
	SubRGBByPlanePixArray(final byte[] data, final RandomAccessFile raf, final int dataOffset, final int nDim,
						  final int[] dims, final int[] low, final int[] high, final PixelOp op)
			throws IOException
	{
		final int count = SubPixArray.countPixels(nDim, dims, low, high);
		// This is the plane size of the whole image. It is kept as a long so that c * nPixels in
		// the seek is long arithmetic.
		final long nPixels = ImageUtils.getNPixels(nDim, dims);
		this.data = blockArray(data, count, op);
		final int runLength = high[nDim - 1] - low[nDim - 1] + 1;
		final int[] index = low.clone();
		for (int done = 0; done < count; done += runLength)
		{
			final int start = PixArray.pixOffset(index, nDim, dims);
			for (int c = 0; c < 3; c++)
			{
				// Each sample is one byte, so the pixel offset is used directly as the byte offset
				// within the plane.
				raf.seek(dataOffset + c * nPixels + start);
				if (op == PixelOp.PUT)
					raf.write(this.data, c * count + done, runLength);
				else
					raf.readFully(this.data, c * count + done, runLength);
			}
			SubPixArray.nextRun(index, low, high, nDim);
		}
	}

	/**
	 * Returns the block's pixels.
	 *
	 * @return the pixels.
	 */
	byte[] getPixels()
	{
		return this.data;
	}

	private static byte[] blockArray(final byte[] data, final int count, final PixelOp op)
	{
		if (op == PixelOp.PUT)
		{
			// A put needs three bytes per pixel. A longer array is accepted, and only its first 3
			// * count bytes are used.
			if (data == null || data.length < 3 * count)
				throw new IllegalArgumentException("supplied array is too small for the " + count + " pixels to put");
			return data;
		}
		// A get reuses the caller's array only when its length is exactly 3 * count; a longer or
		// shorter array is replaced by a new one.
		return (data != null && data.length == 3 * count) ? data : new byte[3 * count];
	}
}
