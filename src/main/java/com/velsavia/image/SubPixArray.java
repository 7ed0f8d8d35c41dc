/*
 * Copies a rectangular block of an n-dimensional image, bounded inclusively by low and high along
 * each dimension, between the image's pixels and a compact array that holds only the block. Each
 * constructor walks the block in runs along the last dimension. Each run is copied as one
 * contiguous stretch, and nextRun then steps the other indices like an odometer. One constructor
 * works on an in-memory PixArray and the other on pixel data at an offset in a file. In both,
 * countPixels first checks the corners and sizes the block, and blockArray chooses the array that
 * holds it.
 */
package com.velsavia.image;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * A block of the pixels of an image, between two corners inclusive, got from or put to the image's pixel data in
 * memory or in a file. The block's pixels are held in the same layout as the image's, with its own dimensions.
 */
class SubPixArray
{
	/**
	 * The block's pixels.
	 */
	protected final Object data;
	/**
	 * The number of pixels in the block.
	 */
	protected final int count;

	/**
	 * Gets or puts a block of the pixels of an in-memory pixel array.
	 *
	 * @param data   the pixels to put, or an array for the pixels got (may be null).
	 * @param parent the pixel array.
	 * @param low    the lowest index along each dimension.
	 * @param high   the highest index along each dimension.
	 * @param op     whether to get or put.
	 */
	SubPixArray(final Object data, final PixArray parent, final int[] low, final int[] high, final PixelOp op)
	{
		// Counting first also validates the corners, so an invalid block throws before anything is
		// copied. Example: dims {4,5}, low {1,2} and high {2,4} give 2 x 3 = 6 pixels.
		this.count = countPixels(parent.nDim, parent.dims, low, high);
		this.data = blockArray(data, parent.dataType, this.count, op);
		// In that example runs are 3 long, so the loop copies two runs, starting at indices {1,2}
		// and {2,2}, into block positions 0 and 3.
		final int runLength = high[parent.nDim - 1] - low[parent.nDim - 1] + 1;
		final int[] index = low.clone();
		for (int done = 0; done < this.count; done += runLength)
		{
			final int start = PixArray.pixOffset(index, parent.nDim, parent.dims);
			// For a put the block is the source and the image the destination; for a get the roles
			// swap. In both cases done is the block offset and start is the image offset.
			if (op == PixelOp.PUT)
				PixArray.copyElements(parent.dataType, this.data, done, parent.pixels, start, runLength);
			else
				PixArray.copyElements(parent.dataType, parent.pixels, start, this.data, done, runLength);
			nextRun(index, low, high, parent.nDim);
		}
	}

	/**
	 * Gets or puts a block of the pixels held in a file.
	 *
	 * @param data       the pixels to put, or an array for the pixels got (may be null).
	 * @param raf        the file.
	 * @param byteOrder  the byte order of the data.
	 * @param dataOffset the offset in the file of the first byte of pixel data.
	 * @param dataType   the pixel data type.
	 * @param nDim       the number of dimensions.
	 * @param dims       the size along each dimension.
	 * @param low        the lowest index along each dimension.
	 * @param high       the highest index along each dimension.
	 * @param op         whether to get or put.
	 * @throws IOException if the file cannot be read or written.
	 */
	SubPixArray(final Object data, final RandomAccessFile raf, final ByteOrder byteOrder, final int dataOffset,
				final PixelDataType dataType, final int nDim, final int[] dims, final int[] low, final int[] high,
				final PixelOp op)
			throws IOException
	{
		if (raf == null)
			throw new IOException("null random access file: cannot access pixel data");
		if (dataType == PixelDataType.BINARY)
		{
			// bits are packed in bytes: work on the whole image in memory
			final PixArray whole = PixArray.getInstance(dataType, raf, byteOrder, dataOffset, nDim, dims);
			// Reusing the in-memory constructor keeps one copy of the get and put logic. For a
			// put, the whole decoded image is changed in memory and then encoded and rewritten
			// from dataOffset.
			final SubPixArray sub = new SubPixArray(data, whole, low, high, op);
			this.count = sub.count;
			this.data = sub.data;
			if (op == PixelOp.PUT)
			{
				raf.seek(dataOffset);
				raf.write(PixArray.encode(byteOrder, dataType, whole.pixels, 0, whole.npixels));
			}
			return;
		}
		this.count = countPixels(nDim, dims, low, high);
		this.data = blockArray(data, dataType, this.count, op);
		final int runLength = high[nDim - 1] - low[nDim - 1] + 1;
		// Because this is a long, the seek offset is computed in long arithmetic. For example,
		// with 4-byte pixels a pixel offset of 1000 seeks to dataOffset + 4000.
		final long bytesPerPixel = PixArray.getNBytes(dataType, 1);
		final int[] index = low.clone();
		for (int done = 0; done < this.count; done += runLength)
		{
			raf.seek(dataOffset + PixArray.pixOffset(index, nDim, dims) * bytesPerPixel);
			if (op == PixelOp.PUT)
				raf.write(PixArray.encode(byteOrder, dataType, this.data, done, runLength));
			else
			{
				// A fresh buffer is read for each run and decoded into the block starting at done.
				final byte[] bytes = new byte[(int)(runLength * bytesPerPixel)];
				raf.readFully(bytes);
				PixArray.decode(bytes, 0, byteOrder, dataType, this.data, done, runLength);
			}
			nextRun(index, low, high, nDim);
		}
	}

	/**
	 * Returns the block's pixels.
	 *
	 * @return the pixels.
	 */
	Object getPixels()
	{
		return this.data;
	}

	/**
	 * Counts the pixels of a block, checking its corners.
	 */
	static int countPixels(final int nDim, final int[] dims, final int[] low, final int[] high)
	{
		int count = 1;
		for (int i = 0; i < nDim; i++)
		{
			// Each dimension must satisfy 0 <= low <= high < size. An empty range is rejected, so
			// the count is never zero.
			if (low[i] < 0 || high[i] >= dims[i] || high[i] < low[i])
				throw new IndexOutOfBoundsException("invalid range " + low[i] + ".." + high[i] + " for dimension " + i +
															" of size " + dims[i]);
			count *= high[i] - low[i] + 1;
		}
		return count;
	}

	/**
	 * Returns the array that holds the block: the caller's for a put, or for a get if it fits.
	 */
	private static Object blockArray(final Object data, final PixelDataType dataType, final int count,
									 final PixelOp op)
	{
		// For a get, the caller's array and the count are passed to the data type, which returns
		// the array that receives the pixels.
		if (op != PixelOp.PUT)
			return dataType.getPixels(data, count);
		// A put must supply at least count pixels; elements beyond count are ignored.
		if (data == null || dataType.getNPixels(data) < count)
			throw new IllegalArgumentException("supplied array is too small for the " + count + " " + dataType +
													   " pixels to put");
		return data;
	}

	/**
	 * Advances the index to the start of the next run along the last dimension, like an odometer.
	 */
	static void nextRun(final int[] index, final int[] low, final int[] high, final int nDim)
	{
		// The last dimension is skipped because each run covers all of it. With nDim = 1 the loop
		// is empty and the block is a single run. When every index wraps, index ends back at low,
		// which does not matter because done has then reached count.
		for (int i = nDim - 2; i >= 0; i--)
		{
			if (++index[i] <= high[i])
				return;
			index[i] = low[i];
		}
	}
}
