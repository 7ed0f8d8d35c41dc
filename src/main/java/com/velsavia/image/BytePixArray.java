/*
 * A pixel array of bytes that can also fill itself from a stream or a file. The reading
 * constructors first let PixArray allocate the byte array for the given dimensions. They then read
 * exactly that many bytes into it, turning a short read into an IOException with a plain message.
 */
package com.velsavia.image;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * An array of pixels held in a byte array: signed bytes, and the base of the colour layouts that hold bytes.
 */
class BytePixArray extends PixArray
{
	/**
	 * Constructor.
	 *
	 * @param pixels   the pixel data, or null to allocate a new array.
	 * @param nDim     the number of dimensions.
	 * @param dims     the size along each dimension.
	 * @param dataType the pixel data type, one held in bytes.
	 */
	BytePixArray(final Object pixels, final int nDim, final int[] dims, final PixelDataType dataType)
	{
		super(pixels, nDim, dims, dataType);
	}

	/**
	 * Constructor for when pixels are to be read from a stream.
	 *
	 * @param dis      the stream, at the first byte of pixel data.
	 * @param nDim     the number of dimensions.
	 * @param dims     the size along each dimension.
	 * @param dataType the pixel data type, one held in bytes.
	 * @throws IOException if there are too few data, or they cannot be read.
	 */
	BytePixArray(final DataInputStream dis, final int nDim, final int[] dims, final PixelDataType dataType)
			throws IOException
	{
		// The cast selects the Object constructor; a bare null also matches the DataInputStream
		// constructor, which Java would pick as more specific, so the call would resolve to this
		// constructor itself.
		this((Object)null, nDim, dims, dataType);
		try
		{
			// Reads until the array is full; fewer bytes than the dimensions need end in
			// EOFException.
			dis.readFully((byte[])this.pixels);
		}
		catch (EOFException e)
		{
			// Other IOExceptions pass through unchanged.
			throw new IOException("not enough image data");
		}
	}

	/**
	 * Constructor for when pixels are to be read from a file.
	 *
	 * @param raf        the file.
	 * @param nDim       the number of dimensions.
	 * @param dataOffset the offset in the file of the first byte of pixel data.
	 * @param dims       the size along each dimension.
	 * @param dataType   the pixel data type, one held in bytes.
	 * @throws IOException if there are too few data, or they cannot be read.
	 */
	BytePixArray(final RandomAccessFile raf, final int nDim, final int dataOffset, final int[] dims,
				 final PixelDataType dataType)
			throws IOException
	{
		this((Object)null, nDim, dims, dataType);
		// The offset counts from the start of the file; the file pointer ends up just after the
		// last pixel byte.
		raf.seek(dataOffset);
		try
		{
			raf.readFully((byte[])this.pixels);
		}
		catch (EOFException e)
		{
			throw new IOException("not enough image data");
		}
	}

	/**
	 * Resamples a line of signed byte pixels; see {@link PixArray#resample(PixelDataType, double, Object, Object, InterpolationType, SubSampleType)}.
	 */
	static Object resample(final double factor, final Object src, final Object dest, final InterpolationType interp,
						   final SubSampleType subSample)
	{
		return PixArray.resample(PixelDataType.BYTE, factor, src, dest, interp, subSample);
	}
}
