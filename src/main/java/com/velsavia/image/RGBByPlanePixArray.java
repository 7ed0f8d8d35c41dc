/*
 * Holds RGB pixels as three consecutive byte planes: every red value for the whole image, then
 * every green, then every blue, each npixels long. The instance methods work on the in-memory
 * pixels array. The static overloads do the same work directly on a RandomAccessFile, whose data
 * at dataOffset has the same planar layout, seeking from plane to plane. Every getPut method
 * copies data out of the image unless the PixelOp is PUT, in which case it copies data in. Region
 * access is handed to SubRGBByPlanePixArray, and resampling runs each plane through
 * UBytePixArray.resample.
 */
package com.velsavia.image;

import java.awt.Color;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

final class RGBByPlanePixArray extends PixArray
{
	RGBByPlanePixArray(final int ndims,
					   final int[] dims)
	{
		// The stream and file constructors fill this.pixels in place right after this call, so the
		// array must exist once super returns.
		this((byte[]) null, ndims, dims);
	}

	RGBByPlanePixArray(final Object pix,
					   final int ndims,
					   final int[] dims)
	{
		super(pix, ndims, dims, PixelDataType.RGB_BY_PLANE);
	}

	protected RGBByPlanePixArray(final DataInputStream dis,
								 final int ndims,
								 final int[] dims)
			throws IOException
	{
		this(ndims, dims);
		if (ImageDebug.isOn())
			System.err.println("ImageDebug: reading " + this.npixels + " pixels from data stream.");
		try
		{
			// readFully must fill the whole array. A short stream becomes "not enough image data"
			// without its cause, while other read errors are wrapped with their cause.
			dis.readFully((byte[]) this.pixels);
		}
		catch (final EOFException e)
		{
			throw new IOException("not enough image data");
		}
		catch (final IOException e)
		{
			throw new IOException("error reading pixels: " + e.getMessage(),
					e);
		}
	}

	protected RGBByPlanePixArray(final RandomAccessFile raf,
								 final int dataOffset,
								 final int ndims,
								 final int[] dims)
			throws IOException
	{
		this(ndims, dims);
		if (ImageDebug.isOn())
			System.err.println("ImageDebug: reading " + this.npixels + " from file.");
		if (raf == null)
			throw new IOException("null random access file: cannot read pixel data");
		try
		{
			// dataOffset is the byte where the red plane begins; the three planes follow it back
			// to back.
			raf.seek(dataOffset);
		}
		catch (final IOException e)
		{
			throw new IOException("error seeking to start of image data");
		}
		try
		{
			raf.readFully((byte[]) this.pixels);
		}
		catch (final EOFException e)
		{
			throw new IOException("not enough image data");
		}
		catch (final IOException e)
		{
			throw new IOException("error reading pixels: " + e.getMessage(),
					e);
		}
	}

	public long write(final DataOutputStream dos,
					  final ByteOrder order)
			throws IOException
	{
		dos.write((byte[]) this.pixels, 0, ((byte[]) this.pixels).length);
		// The byte count returned is computed from the type's bits per pixel times npixels, not
		// from the array length just written.
		return (this.npixels * this.dataType.getBitsPerPixel()) / 8;
	}

	public int[] getHisto(final int nbins)
			throws InvalidImageException
	{
		// Bins are indexed by a pixel's luminance minus the minimum from getMinMax. Values beyond
		// the last bin are clamped into it, so nbins smaller than the range merges the top values.
		final int[] minMax = this.getMinMax();
		final int[] histo = new int[nbins];
		final int maxBin = histo.length - 1;

		int i;
		int binsValue;
		final byte[] pix = (byte[]) this.pixels;
		for (i = 0; i < this.npixels; i++)
		{
			// Pixel i's three channels sit at i, npixels + i and 2*npixels + i.
			binsValue = PixelDataType.toLuminance(pix[i],
					pix[this.npixels + i],
					pix[(2 * this.npixels) + i]) - minMax[0];
			if (binsValue > maxBin)
				binsValue = maxBin;
			histo[binsValue]++;
		}

		return histo;
	}

	public Object getPutPix(final Object data,
							final int[] start,
							final int[] end,
							final PixelOp op)
	{
		if ((data != null) && !(data instanceof byte[]))
			throw new IllegalArgumentException("array is of wrong type for " + this.dataType + " image (" + data.getClass() + ")");

		// A null data array is passed through; the sub-array works out the buffer it returns for
		// the requested region.
		return (new SubRGBByPlanePixArray((byte[]) data, this, start, end, op)).getPixels();
	}

	public static Object getPutPix(final Object data,
								   final PixelDataType dt,
								   final RandomAccessFile raf,
								   final int dataOffset,
								   final int ndims,
								   final int[] dims,
								   final int[] start,
								   final int[] finish,
								   final PixelOp op)
			throws IOException
	{
		if ((data != null) && !(data instanceof byte[]))
			throw new IllegalArgumentException("array is of wrong type for " + dt + " image (" + data.getClass() + ")");

		if (ImageDebug.isOn())
		{
			System.err.println("ImageDebug: created a " + ndims + "-dimension " + "SubRGBByPlanePixArray with dimensions from:");
			for (int i = 0; i < ndims; i++)
				System.err.println("ImageDebug: " + start[i] + ".." + finish[i]);
		}

		return (new SubRGBByPlanePixArray((byte[]) data, raf, dataOffset, ndims, dims, start, finish, op)).getPixels();
	}

	public Object getPutSlice(final Object data,
							  final int slice,
							  final PixelOp op)
	{
		if ((data != null) && !(data instanceof byte[]))
			throw new IllegalArgumentException("array is of wrong type for " + this.dataType + " image (" + data.getClass() + ")");

		if (this.nDim < 2)
			throw new IllegalArgumentException("method getPutSlice() only applicable to images with dimensionality 2 or higher");
		if ((this.nDim == 2) && (slice != 0))
			throw new IllegalArgumentException("method getPutSlice(int slice) can only be called with slice = 0 for a 2-D image");

		// A slice is the plane of the last two dimensions, and startPix is its offset within each
		// colour plane. For a 4x3 image with 5 slices (npixels 60), slice 2 gives startPix 24, so
		// red is at 24..35, green at 84..95 and blue at 144..155.
		final int thisSliceNPix = this.dims[this.nDim - 2] * this.dims[this.nDim - 1];
		final int startPix = thisSliceNPix * slice;
		final Object pix = null;
		final byte[] datap;

		// The caller's buffer is planar too: thisSliceNPix red bytes, then green, then blue, with
		// a length of exactly three times the slice size.
		if (data == null)
			datap = new byte[thisSliceNPix * 3];
		else
		{
			datap = (byte[]) data;
			if (datap.length != thisSliceNPix * 3)
				throw new IllegalArgumentException("supplied array is of the wrong size for this image; expected " + (thisSliceNPix * 3) + " got " + datap.length);
		}

		int i = 0;

		final byte[] thisPix = (byte[]) this.pixels;
		// PUT copies the buffer into the image; any other op fills the buffer from it. The buffer
		// is returned in both cases.
		if (op == PixelOp.PUT)
		{
			while (i < thisSliceNPix)
			{
				thisPix[i + startPix] = datap[i];
				thisPix[i + startPix + this.npixels] = datap[i + thisSliceNPix];
				thisPix[i + startPix + (2 * this.npixels)] = datap[i + (2 * thisSliceNPix)];
				i++;
			}
		}
		else
		{
			while (i < thisSliceNPix)
			{
				datap[i] = thisPix[i + startPix];
				datap[i + thisSliceNPix] = thisPix[i + startPix + this.npixels];
				datap[i + (2 * thisSliceNPix)] = thisPix[i + startPix + (2 * this.npixels)];
				i++;
			}
		}

		return datap;
	}

	static byte[] getPutSlice(final Object data,
							  final PixelDataType dt,
							  final int slice,
							  final RandomAccessFile raf,
							  final int dataOffset,
							  final int ndims,
							  final int[] dims,
							  final PixelOp op)
			throws IOException
	{
		if ((data != null) && !(data instanceof byte[]))
			throw new IllegalArgumentException("array is of wrong type for " + dt + " image (" + data.getClass() + ")");

		if (ndims < 2)
			throw new IllegalArgumentException("method getPutSlice() only applicable to images with dimensionality 2 or higher");
		if ((ndims == 2) && (slice != 0))
			throw new IllegalArgumentException("method getPutSlice(int) can only be called with slice = 0 for a 2-D image");

		final int width = dims[ndims - 2];
		final int height = dims[ndims - 1];
		final int thisSliceNPix = width * height;
		// The slice offset is multiplied in long, so file positions beyond int range stay correct.
		final long startPix = thisSliceNPix * (long) slice;
		final byte[] thisPix = null;
		final byte[] datap;

		if (data == null)
			datap = new byte[width * height * dt.getArrayElementsPerPixel()];
		else
		{
			datap = (byte[]) data;
			if (datap.length != width * height * dt.getArrayElementsPerPixel())
				throw new IllegalArgumentException("supplied array is of the wrong size for this image; expected " + (width * height * dt.getArrayElementsPerPixel()) + " got " + datap.length);
		}

		try
		{
			// Each value is one byte, so the slice's pixel offset within the red plane is also its
			// byte offset from dataOffset.
			final long seekPos = dataOffset + startPix;
			if (ImageDebug.isOn())
			{
				System.err.println("ImageDebug: pixel data starts at byte " + dataOffset + ".");
				System.err.println("ImageDebug: seeking to start of image data in RGBByPlanePixArray.getPutSlice: byte " + seekPos + ".");
			}
			raf.seek(seekPos);
		}
		catch (final IOException e)
		{
			throw new IOException("cannot seek to start of pixel data: " + e.getMessage(),
					e);
		}

		int byteCount;
		final int nPixels = ImageUtils.getNPixels(ndims,
				dims);
		try
		{
			if (op == PixelOp.PUT)
			{
				if (ImageDebug.isOn())
					System.err.println("ImageDebug: writing " + dt + " data.");
				raf.write(datap,
						0,
						thisSliceNPix);
				// byteCount is the gap from the end of this slice in one plane to its start in the
				// next. With 60 pixels and a 12-pixel slice at startPix, writing 12 bytes and
				// skipping 48 lands at startPix + 60, the same slice in green.
				byteCount = nPixels - thisSliceNPix;
				int n = raf.skipBytes(byteCount);
				// skipBytes stops at end of file, so when writing, the shortfall is filled with
				// zero bytes to extend the file and keep the green plane at the right offset.
				if (n < byteCount)
				{
					final byte[] dummyData = new byte[byteCount - n];
					raf.write(dummyData);
				}
				if (ImageDebug.isOn())
					System.err.println("ImageDebug: seeked to start of green plane in RGBByPlanePixArray.getPutSlice: byte " + raf.getFilePointer() + ".");
				raf.write(datap,
						thisSliceNPix,
						thisSliceNPix);
				n = raf.skipBytes(byteCount);
				// The same zero padding is applied before the blue plane.
				if (n < byteCount)
				{
					final byte[] dummyData = new byte[byteCount - n];
					raf.write(dummyData);
				}
				if (ImageDebug.isOn())
					System.err.println("ImageDebug: seeked to start of blue plane in RGBByPlanePixArray.getPutSlice: byte " + raf.getFilePointer() + ".");
				raf.write(datap,
						2 * thisSliceNPix,
						thisSliceNPix);
			}
			else
			{
				if (ImageDebug.isOn())
					System.err.println("ImageDebug: reading " + dt + " data.");
				// One temporary array is reused for each plane in turn. Here a short skip is an
				// error, because a plane that was never written cannot be read.
				final byte[] red = new byte[thisSliceNPix];
				raf.readFully(red);
				byteCount = nPixels - thisSliceNPix;
				int n = raf.skipBytes(byteCount);
				if (n != byteCount)
					throw new IOException("unexpectedly short file size while reading RGB-by-plane pixels");
				for (int i = 0; i < thisSliceNPix; i++)
					datap[i] = red[i];
				raf.readFully(red);
				n = raf.skipBytes(byteCount);
				if (n != byteCount)
					throw new IOException("unexpectedly short file size while reading RGB-by-plane pixels");
				for (int i = 0; i < thisSliceNPix; i++)
					datap[i + thisSliceNPix] = red[i];
				// No skip follows the blue plane, since it is the last one read.
				raf.readFully(red);
				for (int i = 0; i < thisSliceNPix; i++)
					datap[i + (2 * thisSliceNPix)] = red[i];
			}
		}
		catch (final EOFException e)
		{
			throw new IOException("not enough image data",
					e);
		}
		return datap;
	}

	public Object getPutPix(final Object pixel,
							final int[] pos,
							final PixelOp op)
	{
		// The offset is within a single plane, and the green and blue bytes lie one and two plane
		// lengths further on.
		final int offset = pixOffset(pos,
				this.nDim,
				this.dims);
		if (ImageDebug.isOn())
		{
			if (op == PixelOp.PUT)
				System.err.println("ImageDebug: getting pixel to in-memory image at offset " + offset + ".");
			else
				System.err.println("ImageDebug: getting pixel from in-memory image at offset " + offset + ".");
		}

		Color retval;

		if (op == PixelOp.PUT)
		{
			if ((pixel instanceof Color) == false)
				throw new IllegalArgumentException("cannot put " + pixel.getClass() + " pixel to a " + this.dataType + " image" + " - use java.awt.Color");
			// The Color's red, green and blue components are stored as one byte each. Reads mask
			// with 0xFF so a byte such as -1 comes back as 255.
			retval = (Color) pixel;
			((byte[]) this.pixels)[offset] = (byte) (retval.getRed() & 0xFF);
			((byte[]) this.pixels)[offset + this.npixels] = (byte) (retval.getGreen() & 0xFF);
			((byte[]) this.pixels)[offset + (2 * this.npixels)] = (byte) (retval.getBlue() & 0xFF);
		}
		else
		{
			final int red = ((byte[]) this.pixels)[offset] & 0xFF;
			final int green = ((byte[]) this.pixels)[offset + this.npixels] & 0xFF;
			final int blue = ((byte[]) this.pixels)[offset + (2 * this.npixels)] & 0xFF;
			retval = new Color(red,
					green,
					blue);
		}

		return retval;
	}



	public static Object getPutPix(final Object pixel,
								   final int[] pos,
								   final RandomAccessFile raf,
								   final int dataOffset,
								   final int ndims,
								   final int[] dims,
								   final PixelOp op)
			throws IOException
	{
		// After seeking to the pixel, each one-byte read or write advances the pointer by one.
		// Seeking a further nPixels - 1 therefore moves from position p to p + nPixels, the same
		// pixel in the next plane.
		PixArray.seekToPix(pos,
				raf,
				dataOffset,
				PixelDataType.RGB_BY_PLANE,
				ndims,
				dims);

		final int nPixels = ImageUtils.getNPixels(ndims,
				dims);
		try
		{
			if (op == PixelOp.PUT)
			{

				if ((pixel instanceof Color) == false)
					throw new IllegalArgumentException("cannot put " + pixel.getClass() + " pixel to a " + PixelDataType.RGB_BY_PLANE + " image" + "  - use java.awt.Color");
				final Color c = (Color) pixel;
				raf.writeByte((byte) (c.getRed() & 0xFF));
				raf.seek(raf.getFilePointer() + nPixels - 1);
				raf.writeByte((byte) (c.getGreen() & 0xFF));
				raf.seek(raf.getFilePointer() + nPixels - 1);
				raf.writeByte((byte) (c.getBlue() & 0xFF));
				// On PUT the Color that was written is returned; on a read a new Color is built
				// from the three bytes.
				return c;
			}
			else
			{
				final int red = raf.readByte() & 0xFF;
				raf.seek(raf.getFilePointer() + nPixels - 1);
				final int green = raf.readByte() & 0xFF;
				raf.seek(raf.getFilePointer() + nPixels - 1);
				final int blue = raf.readByte() & 0xFF;
				return new Color(red,
						green,
						blue);
			}
		}
		catch (final IOException e)
		{
			// Only I/O errors are wrapped here; a non-Color pixel still throws
			// IllegalArgumentException.
			throw new IOException("I/O Error in getPutPix()",
					e);
		}
	}



	static Object resample(final double factor,
						   final Object pix,
						   final Object result,
						   final InterpolationType interpType,
						   final SubSampleType subType)
	{
		final byte[] p = (byte[]) pix;
		// The input is taken as three equal planes. The output length per plane is ceil(n /
		// factor), so 100 values at factor 3 give 34.
		final int nPixPerChannel = p.length / 3;
		final byte[] singlePlanePix = new byte[nPixPerChannel];
		final int nSubPix = (int) Math.ceil((double) nPixPerChannel / factor);
		byte[] interleavedSubSamplePix = null;
		// The caller's result array is reused only if it is a byte array of exactly three times
		// the subsampled plane size; otherwise a new one is made.
		if ((result != null) && (result instanceof byte[]) && (((byte[]) result).length == (nSubPix * 3)))
			interleavedSubSamplePix = (byte[]) result;
		else
			interleavedSubSamplePix = new byte[nSubPix * 3];

		// This per-plane buffer is handed to UBytePixArray.resample as its result array, and the
		// array it returns is kept for the next plane.
		byte[] singlePlaneSubSamplePix = new byte[nSubPix];

		for (int c = 0; c < 3; c++)
		{
			for (int i = 0; i < nPixPerChannel; i++)
			{
				singlePlanePix[i] = p[i + (c * nPixPerChannel)];
			}

			singlePlaneSubSamplePix = (byte[]) UBytePixArray.resample(factor,
					singlePlanePix,
					singlePlaneSubSamplePix,
					interpType,
					subType);

			for (int i = 0; i < nSubPix; i++)
			{
				// The output keeps the planar layout: plane c occupies nSubPix bytes starting at c
				// * nSubPix.
				interleavedSubSamplePix[i + (c * nSubPix)] = singlePlaneSubSamplePix[i];
			}
		}

		return interleavedSubSamplePix;
	}

}
