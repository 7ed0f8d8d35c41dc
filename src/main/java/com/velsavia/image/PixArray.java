/*
 * Holds an image's pixels in memory as one flat array in row-major order, with the last index
 * varying fastest, and offers static routines that read and write the same layout in a file
 * starting at a byte offset. Factory methods pick the subclass for a data type and fill it with
 * zeros, from a stream or from a file. decode and encode translate between file bytes in a given
 * byte order and the flat arrays, and write streams the pixels back out in chunks. Single pixels,
 * blocks and whole slices can be got or put in memory or in a file, per-pixel real values feed the
 * min/max and histogram, and resample shrinks or stretches one line of pixels.
 */
package com.velsavia.image;

import com.velsavia.util.BitSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The pixel data of an image held in memory, as a 1-D primitive array (a BitSet for binary images) of one
 * {@link PixelDataType}, with its dimensions. Dimensions are held most significant first: the columns are the last
 * dimension and vary fastest, so that a slice (rows x columns) is contiguous.
 * <p>
 * The static methods give the same access to pixel data held in a file, starting at a byte offset.
 */
public abstract class PixArray implements Cloneable
{
	/**
	 * The pixel data type.
	 */
	public final PixelDataType dataType;
	/**
	 * The pixels.
	 */
	protected Object pixels;
	/**
	 * The number of pixels.
	 */
	protected final int npixels;
	/**
	 * The number of dimensions.
	 */
	protected final int nDim;
	/**
	 * The size along each dimension.
	 */
	protected final int[] dims;

	/**
	 * Constructor.
	 *
	 * @param pixels   the pixel data, or null to allocate a new (zero) array.
	 * @param nDim     the number of dimensions.
	 * @param dims     the size along each dimension.
	 * @param dataType the pixel data type.
	 */
	protected PixArray(final Object pixels, final int nDim, final int[] dims, final PixelDataType dataType)
	{
		this.dataType = dataType;
		this.nDim = nDim;
		// The dimensions are copied, so later changes to the caller's array cannot alter this
		// image's shape.
		this.dims = dims.clone();
		this.npixels = ImageUtils.getNPixels(nDim, dims);
		// With null pixels a zero array of npixels pixels is allocated; the image then stores
		// whatever array getPixels returns.
		this.pixels = dataType.getPixels(pixels, this.npixels);
	}

	/**
	 * Creates an in-memory pixel array of zero pixels.
	 *
	 * @param dataType the pixel data type.
	 * @param nDim     the number of dimensions.
	 * @param dims     the size along each dimension.
	 * @return the pixel array.
	 */
	public static PixArray getInstance(final PixelDataType dataType, final int nDim, final int[] dims)
	{
		// Passing null pixels makes every subclass allocate a fresh zero-filled array.
		return newInstance(dataType, null, nDim, dims);
	}

	/**
	 * Creates an in-memory pixel array, reading its pixels from a stream.
	 *
	 * @param dataType  the pixel data type.
	 * @param dis       the stream, at the first byte of pixel data.
	 * @param byteOrder the byte order of the data.
	 * @param nDim      the number of dimensions.
	 * @param dims      the size along each dimension.
	 * @return the pixel array.
	 * @throws IOException if the data cannot be read, or there are too few.
	 */
	public static PixArray getInstance(final PixelDataType dataType, final DataInputStream dis,
									   final ByteOrder byteOrder, final int nDim, final int[] dims)
			throws IOException
	{
		// Planar RGB stores each colour plane whole, so it has its own reader instead of the
		// single decode below.
		if (dataType == PixelDataType.RGB_BY_PLANE)
			return new RGBByPlanePixArray(dis, nDim, dims);
		final PixArray result = getInstance(dataType, nDim, dims);
		// The exact byte count is read in one call; for BINARY that is npixels rounded up to whole
		// bytes.
		final byte[] bytes = new byte[(int)getNBytes(dataType, result.npixels)];
		try
		{
			dis.readFully(bytes);
		}
		catch (EOFException e)
		{
			// A stream that ends early is reported as a plain IOException with a clear message
			// rather than as the EOFException itself.
			throw new IOException("not enough image data");
		}
		// Decoding starts at pixel 0 and fills the whole zero array created above.
		decode(bytes, 0, byteOrder, dataType, result.pixels, 0, result.npixels);
		return result;
	}

	/**
	 * Creates an in-memory pixel array, reading its pixels from a file.
	 *
	 * @param dataType   the pixel data type.
	 * @param raf        the file.
	 * @param byteOrder  the byte order of the data.
	 * @param dataOffset the offset in the file of the first byte of pixel data.
	 * @param nDim       the number of dimensions.
	 * @param dims       the size along each dimension.
	 * @return the pixel array.
	 * @throws IOException if the data cannot be read, or there are too few.
	 */
	public static PixArray getInstance(final PixelDataType dataType, final RandomAccessFile raf,
									   final ByteOrder byteOrder, final int dataOffset, final int nDim,
									   final int[] dims)
			throws IOException
	{
		if (dataType == PixelDataType.RGB_BY_PLANE)
			return new RGBByPlanePixArray(raf, dataOffset, nDim, dims);
		if (raf == null)
			throw new IOException("null random access file: cannot read pixel data");
		// The seek has to come before the read, because readFully reads from the current file
		// pointer.
		raf.seek(dataOffset);
		final PixArray result = getInstance(dataType, nDim, dims);
		final byte[] bytes = new byte[(int)getNBytes(dataType, result.npixels)];
		try
		{
			raf.readFully(bytes);
		}
		catch (EOFException e)
		{
			throw new IOException("not enough image data");
		}
		decode(bytes, 0, byteOrder, dataType, result.pixels, 0, result.npixels);
		return result;
	}

	/**
	 * Creates the pixel array class for a data type.
	 */
	private static PixArray newInstance(final PixelDataType dataType, final Object pixels, final int nDim,
										final int[] dims)
	{
		// Maps each data type to its subclass; a type with no case here ends in
		// IllegalArgumentException.
		switch (dataType)
		{
			case BINARY:
				return new BinaryPixArray(pixels, nDim, dims);
			case BYTE:
				return new BytePixArray(pixels, nDim, dims, PixelDataType.BYTE);
			case UBYTE:
				return new UBytePixArray(pixels, nDim, dims);
			case SHORT:
				return new ShortPixArray(pixels, nDim, dims);
			case USHORT:
				return new UShortPixArray(pixels, nDim, dims);
			case INT:
				return new IntPixArray(pixels, nDim, dims);
			case UINT:
				return new UIntPixArray(pixels, nDim, dims);
			case LONG:
				return new LongPixArray(pixels, nDim, dims);
			case FLOAT:
				return new FloatPixArray(pixels, nDim, dims);
			case DOUBLE:
				return new DoublePixArray(pixels, nDim, dims);
			case COMPLEX:
				return new ComplexPixArray(pixels, nDim, dims);
			case DOUBLECOMPLEX:
				return new DoubleComplexPixArray(pixels, nDim, dims);
			case COLOURPACKED:
				return new ColourPackedPixArray(pixels, nDim, dims);
			case RGB_INTERLACED:
				return new RGBInterlacedPixArray(pixels, nDim, dims);
			case RGB_BY_PLANE:
				return new RGBByPlanePixArray(pixels, nDim, dims);
			default:
				throw new IllegalArgumentException("pixel data type " + dataType + " is not supported");
		}
	}

	/**
	 * Returns the pixel data held (not a copy).
	 *
	 * @return the pixel data.
	 */
	public Object __getPix()
	{
		// The live array is returned, so writes to it change this image directly.
		return this.pixels;
	}

	/**
	 * Gets or puts a block of pixels between two corners, inclusive.
	 *
	 * @param data the pixels to put, or an array for the pixels got (may be null).
	 * @param low  the lowest index along each dimension.
	 * @param high the highest index along each dimension.
	 * @param op   whether to get or put.
	 * @return the pixel data.
	 */
	public Object getPutPix(final Object data, final int[] low, final int[] high, final PixelOp op)
	{
		// SubPixArray does the block copy in either direction; this method only supplies the image
		// as its source or target.
		return new SubPixArray(data, this, low, high, op).getPixels();
	}

	/**
	 * Gets or puts one pixel.
	 *
	 * @param pixel   the pixel value to put (as returned by a get); ignored for a get.
	 * @param indices the pixel's index along each dimension.
	 * @param op      whether to get or put.
	 * @return the pixel value: a Byte, Short, Integer, Long, Float, Double, Boolean, FloatComplex, DoubleComplex or
	 * Color, depending on the data type.
	 */
	public Object getPutPix(final Object pixel, final int[] indices, final PixelOp op)
	{
		// pixOffset checks every index and throws IndexOutOfBoundsException before any pixel is
		// touched.
		final int offset = pixOffset(indices, this.nDim, this.dims);
		if (op == PixelOp.PUT)
		{
			this.dataType.setPixelValue(this.pixels, 0, 0, 1, 1, offset, pixel);
			// A put returns the caller's own value object, not a re-read of the stored pixel.
			return pixel;
		}
		return this.dataType.getPixelValue(this.pixels, 0, 0, 1, 1, offset);
	}

	/**
	 * Gets or puts one slice (the last two dimensions) of pixels.
	 *
	 * @param data  the pixels to put, or an array for the pixels got (may be null).
	 * @param slice the slice number, counting through all higher dimensions.
	 * @param op    whether to get or put.
	 * @return the pixel data.
	 */
	public Object getPutSlice(final Object data, final int slice, final PixelOp op)
	{
		// Slices are contiguous, so slice s starts at pixel s × rows × columns: with 256 × 256
		// slices, slice 2 starts at pixel 131072.
		final int sliceNPix = checkSlice(slice, this.nDim, this.dims);
		// For a get, getPixels supplies the destination from data, which may be null; for a put
		// the caller's data go in unchanged.
		final Object sliceData = (op == PixelOp.PUT) ? data : this.dataType.getPixels(data, sliceNPix);
		// A put must supply exactly one slice of pixels, otherwise IllegalArgumentException is
		// thrown and nothing is written.
		if (op == PixelOp.PUT && this.dataType.getNPixels(sliceData) != sliceNPix)
			throw new IllegalArgumentException("supplied array is of the wrong size for this image; expected " +
													   sliceNPix + " pixels");
		if (op == PixelOp.PUT)
			copyElements(this.dataType, sliceData, 0, this.pixels, slice * sliceNPix, sliceNPix);
		else
			copyElements(this.dataType, this.pixels, slice * sliceNPix, sliceData, 0, sliceNPix);
		// For a put this returns the caller's own array.
		return sliceData;
	}

	/**
	 * Writes all the pixels to a stream.
	 *
	 * @param dos   the stream.
	 * @param order the byte order to write.
	 * @return the number of bytes written.
	 * @throws IOException if the data cannot be written.
	 */
	public long write(final DataOutputStream dos, final ByteOrder order)
			throws IOException
	{
		// Encoding in chunks of 65536 pixels keeps each temporary byte array small; because the
		// chunk size is a multiple of 8, BINARY chunks end on byte boundaries and their packed
		// bits join up exactly.
		final int chunk = 1 << 16;
		for (int p = 0; p < this.npixels; p += chunk)
		{
			final int n = Math.min(chunk, this.npixels - p);
			dos.write(encode(order, this.dataType, this.pixels, p, n));
		}
		// The total is computed rather than summed from the chunks, so it always equals getNBytes
		// for the whole image.
		return getNBytes(this.dataType, this.npixels);
	}

	/**
	 * Returns the minimum and maximum pixel values, rounded outwards to integers. Colour pixels give their
	 * luminance; complex pixels their magnitude.
	 *
	 * @return {min, max}.
	 * @throws InvalidImageException if the image has no pixels.
	 */
	public int[] getMinMax()
			throws InvalidImageException
	{
		// With no pixels, min and max would stay at the infinities, so the empty case is refused.
		if (this.npixels == 0)
			throw new InvalidImageException("no pixels: cannot find the minimum and maximum");
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (int p = 0; p < this.npixels; p++)
		{
			// getValue turns colour and complex pixels into one real number, so every data type is
			// compared the same way.
			final double v = this.getValue(p);
			if (v < min)
				min = v;
			if (v > max)
				max = v;
		}
		// Rounded outwards so the range still holds every value: a min of -0.5 and a max of 2.3
		// give {-1, 3}.
		return new int[]{(int)Math.floor(min), (int)Math.ceil(max)};
	}

	/**
	 * Calculates the histogram of the pixel values between their minimum and maximum.
	 * <p>
	 * Integer values fall in bins one unit wide from the minimum; other values are spread over the bins. Values
	 * beyond the last bin are counted in the last bin.
	 *
	 * @param nBins the number of bins.
	 * @return the count in each bin.
	 * @throws InvalidImageException if the image has no pixels.
	 */
	public int[] getHisto(final int nBins)
			throws InvalidImageException
	{
		// The bins start at the floored minimum from getMinMax, which also throws for an image
		// with no pixels.
		final int[] minMax = this.getMinMax();
		final int[] histo = new int[nBins];
		// Integer-valued data, including UINT and LONG, use bins one unit wide whatever nBins is.
		final boolean unitBins = this.dataType.isIntegerType() || this.dataType == PixelDataType.UINT ||
				this.dataType == PixelDataType.LONG;
		// Other types split the range evenly: min 0, max 10 and 4 bins give a width of 2.5. The
		// floor at Double.MIN_VALUE keeps the division defined when min equals max.
		final double width = unitBins ? 1.0 : Math.max((minMax[1] - minMax[0]) / (double)nBins, Double.MIN_VALUE);
		for (int p = 0; p < this.npixels; p++)
		{
			// With width 2.5 the value 10 gives bin 4, which is clamped to the last bin, 3; with
			// unit bins and minimum 5, the value 8 goes to bin 3.
			int bin = (int)((this.getValue(p) - minMax[0]) / width);
			if (bin >= nBins)
				bin = nBins - 1;
			if (bin < 0)
				bin = 0;
			histo[bin]++;
		}
		return histo;
	}

	/**
	 * The real value of pixel p: luminance for colour, magnitude for complex.
	 */
	double getValue(final int p)
	{
		// Each case yields one double per pixel, so getMinMax and getHisto treat every type alike.
		switch (this.dataType)
		{
			case COMPLEX:
				// Complex pixels are interleaved real and imaginary pairs; the value is their
				// magnitude.
				return StrictMath.hypot(((float[])this.pixels)[2 * p], ((float[])this.pixels)[2 * p + 1]);
			case DOUBLECOMPLEX:
				return StrictMath.hypot(((double[])this.pixels)[2 * p], ((double[])this.pixels)[2 * p + 1]);
			case RGB_BY_PLANE:
			{
				final byte[] b = (byte[])this.pixels;
				// Planar RGB holds all red, then all green, then all blue, so pixel p's three
				// components sit npixels apart.
				return PixelDataType.toLuminance(b[p], b[p + this.npixels], b[p + 2 * this.npixels]);
			}
			case RGB_INTERLACED:
			case COLOURPACKED:
			{
				final byte[] b = (byte[])this.pixels;
				final int e = this.dataType.getArrayElementsPerPixel();
				// Interlaced and packed colour keep a pixel's elements together, starting at e ×
				// p; the first three are taken as the colour.
				return PixelDataType.toLuminance(b[e * p], b[e * p + 1], b[e * p + 2]);
			}
			case UINT:
				// Masking reads the int as unsigned: -1 becomes 4294967295.
				return ((int[])this.pixels)[p] & 0xffffffffL;
			default:
				return this.dataType.getDoubleValue(this.pixels, p);
		}
	}

	@Override
	public PixArray clone()
	{
		try
		{
			// super.clone copies the fields by reference, dims included; only the pixel array is
			// replaced by a copy, so the clone's pixels are independent of this image's.
			final PixArray clone = (PixArray)super.clone();
			clone.pixels = this.dataType.copyPixels(this.pixels);
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			// Object.clone throws this only for classes that do not implement Cloneable, so it is
			// turned into an error.
			throw new InternalError(e.getMessage());
		}
	}

	/**
	 * Returns the index of a pixel in the 1-D pixel array.
	 *
	 * @param coords the pixel's index along each dimension.
	 * @param nDim   the number of dimensions.
	 * @param dims   the size along each dimension.
	 * @return the pixel's index.
	 */
	static int pixOffset(final int[] coords, final int nDim, final int[] dims)
	{
		int offset = 0;
		for (int i = 0; i < nDim; i++)
		{
			// Each index is checked against its own dimension, so an index that is too large
			// cannot wrap into the next row.
			if (coords[i] < 0 || coords[i] >= dims[i])
				throw new IndexOutOfBoundsException("index " + coords[i] + " out of range 0.." + (dims[i] - 1) +
															" for dimension " + i);
			// Row-major accumulation: dims {2, 3, 4} and coords {1, 2, 3} give 1, then 1 × 3 + 2 =
			// 5, then 5 × 4 + 3 = 23.
			offset = offset * dims[i] + coords[i];
		}
		return offset;
	}

	/**
	 * Moves a file's pointer to the first byte of a pixel.
	 *
	 * @param coords     the pixel's index along each dimension.
	 * @param raf        the file.
	 * @param dataOffset the offset in the file of the first byte of pixel data.
	 * @param dataType   the pixel data type (not BINARY).
	 * @param nDim       the number of dimensions.
	 * @param dims       the size along each dimension.
	 * @throws IOException if the seek fails.
	 */
	static void seekToPix(final int[] coords, final RandomAccessFile raf, final int dataOffset,
						  final PixelDataType dataType, final int nDim, final int[] dims)
			throws IOException
	{
		// The element index is computed as a long so the byte offset stays exact for large images;
		// with two elements per pixel, pixel 3 starts at element 6.
		final long element = (long)pixOffset(coords, nDim, dims) * dataType.getArrayElementsPerPixel();
		// BINARY has 0 bytes per element, which is why it cannot be used here.
		raf.seek(dataOffset + element * getBytesPerElement(dataType));
	}

	/**
	 * Gets or puts a block of pixels, between two corners inclusive, held in a file.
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
	 * @return the pixel data.
	 * @throws IOException if the file cannot be read or written.
	 */
	public static Object getPutPix(final Object data, final RandomAccessFile raf, final ByteOrder byteOrder,
								   final int dataOffset, final PixelDataType dataType, final int nDim,
								   final int[] dims, final int[] low, final int[] high, final PixelOp op)
			throws IOException
	{
		// Planar RGB has its own routine; every other type goes through SubPixArray.
		if (dataType == PixelDataType.RGB_BY_PLANE)
			return RGBByPlanePixArray.getPutPix(data, dataType, raf, dataOffset, nDim, dims, low, high, op);
		return new SubPixArray(data, raf, byteOrder, dataOffset, dataType, nDim, dims, low, high, op).getPixels();
	}

	/**
	 * Gets or puts one pixel held in a file.
	 *
	 * @param pixel      the pixel value to put; ignored for a get.
	 * @param indices    the pixel's index along each dimension.
	 * @param raf        the file.
	 * @param byteOrder  the byte order of the data.
	 * @param dataOffset the offset in the file of the first byte of pixel data.
	 * @param dataType   the pixel data type.
	 * @param nDim       the number of dimensions.
	 * @param dims       the size along each dimension.
	 * @param op         whether to get or put.
	 * @return the pixel value.
	 * @throws IOException if the file cannot be read or written.
	 */
	public static Object getPutPix(final Object pixel, final int[] indices, final RandomAccessFile raf,
								   final ByteOrder byteOrder, final int dataOffset, final PixelDataType dataType,
								   final int nDim, final int[] dims, final PixelOp op)
			throws IOException
	{
		// The RGB layouts have their own single-pixel routines; all other types reuse the block
		// routine with a one-pixel block.
		switch (dataType)
		{
			case RGB_BY_PLANE:
				return RGBByPlanePixArray.getPutPix(pixel, indices, raf, dataOffset, nDim, dims, op);
			case RGB_INTERLACED:
				return RGBInterlacedPixArray.getPutPix(pixel, indices, raf, nDim, dataOffset, dims, op);
			default:
				// A one-pixel array carries the value: it is filled for a put so the block routine
				// can encode it like any other data.
				final Object one = dataType.getPixels(null, 1);
				if (op == PixelOp.PUT)
					dataType.setPixelValue(one, 0, 0, 1, 1, 0, pixel);
				// Passing indices as both corners makes the block exactly one pixel; a get passes
				// null so the block routine supplies the array.
				final Object result = getPutPix(op == PixelOp.PUT ? one : null, raf, byteOrder, dataOffset, dataType,
												nDim, dims, indices, indices, op);
				// A get unpacks the single pixel into its value object; a put returns the caller's
				// value.
				return op == PixelOp.PUT ? pixel : dataType.getPixelValue(result, 0, 0, 1, 1, 0);
		}
	}

	/**
	 * Gets or puts one slice (the last two dimensions) of pixels held in a file.
	 *
	 * @param data       the pixels to put, or an array for the pixels got (may be null).
	 * @param slice      the slice number, counting through all higher dimensions.
	 * @param raf        the file.
	 * @param byteOrder  the byte order of the data.
	 * @param dataOffset the offset in the file of the first byte of pixel data.
	 * @param dataType   the pixel data type.
	 * @param nDim       the number of dimensions.
	 * @param dims       the size along each dimension.
	 * @param op         whether to get or put.
	 * @return the pixel data.
	 * @throws IOException if the file cannot be read or written.
	 */
	public static Object getPutSlice(final Object data, final int slice, final RandomAccessFile raf,
									 final ByteOrder byteOrder, final int dataOffset, final PixelDataType dataType,
									 final int nDim, final int[] dims, final PixelOp op)
			throws IOException
	{
		if (dataType == PixelDataType.RGB_BY_PLANE)
			return RGBByPlanePixArray.getPutSlice(data, dataType, slice, raf, dataOffset, nDim, dims, op);
		// Checks the slice before any file access; the pixel count it returns is not needed
		// because the corners built below define the slice.
		checkSlice(slice, nDim, dims);
		final int[] low = new int[nDim];
		final int[] high = new int[nDim];
		int s = slice;
		// Splits the slice number into indices of the dimensions above rows and columns, the last
		// varying fastest: with dims {3, 4, R, C}, slice 5 gives indices {1, 1}, since 1 × 4 + 1 =
		// 5.
		for (int i = nDim - 3; i >= 0; i--)
		{
			low[i] = high[i] = s % dims[i];
			s /= dims[i];
		}
		// The last two dimensions span their full range, so the block is the whole slice.
		high[nDim - 2] = dims[nDim - 2] - 1;
		high[nDim - 1] = dims[nDim - 1] - 1;
		return getPutPix(data, raf, byteOrder, dataOffset, dataType, nDim, dims, low, high, op);
	}

	/**
	 * Checks a slice number, and returns the number of pixels in a slice.
	 */
	private static int checkSlice(final int slice, final int nDim, final int[] dims)
	{
		// A slice needs rows and columns, and a 2-D image has only slice 0.
		if (nDim < 2)
			throw new IllegalArgumentException("method getPutSlice() only applicable to images with dimensionality 2 or higher");
		if ((nDim == 2) && (slice != 0))
			throw new IllegalArgumentException("method getPutSlice(int slice) can only be called with slice = 0 for a 2-D image");
		final int sliceNPix = dims[nDim - 2] * dims[nDim - 1];
		// The number of slices is all pixels divided by the slice size: a 3 × 256 × 256 image
		// accepts slices 0 to 2.
		if (slice < 0 || slice >= ImageUtils.getNPixels(nDim, dims) / sliceNPix)
			throw new IndexOutOfBoundsException("invalid slice number: " + slice);
		return sliceNPix;
	}

	/**
	 * Copies whole pixels from one array of a data type to another.
	 */
	static void copyElements(final PixelDataType dataType, final Object src, final int srcPixel, final Object dest,
							 final int destPixel, final int nPixels)
	{
		// A BitSet cannot be array-copied, so BINARY pixels are moved one bit at a time.
		if (dataType == PixelDataType.BINARY)
		{
			for (int i = 0; i < nPixels; i++)
				((BitSet)dest).set(destPixel + i, ((BitSet)src).get(srcPixel + i));
		}
		else
		{
			final int e = dataType.getArrayElementsPerPixel();
			// Offsets and lengths are scaled to array elements: with two elements per pixel, pixel
			// 3 starts at element 6.
			System.arraycopy(src, srcPixel * e, dest, destPixel * e, nPixels * e);
		}
	}

	/**
	 * Returns the number of bytes in a file that hold one array element of a data type (0 for BINARY, whose
	 * pixels are packed eight to a byte).
	 */
	static int getBytesPerElement(final PixelDataType dataType)
	{
		// For example, a 64-bit pixel held as two elements takes 4 bytes per element.
		return dataType.getBitsPerPixel() / 8 / dataType.getArrayElementsPerPixel();
	}

	/**
	 * Returns the number of bytes in a file that hold a number of pixels of a data type.
	 */
	static long getNBytes(final PixelDataType dataType, final long nPixels)
	{
		// BINARY bits round up to whole bytes: 10 pixels need 2.
		if (dataType == PixelDataType.BINARY)
			return (nPixels + 7) / 8;
		return nPixels * dataType.getArrayElementsPerPixel() * getBytesPerElement(dataType);
	}

	/**
	 * Decodes pixels from bytes in a file's byte order into a pixel array. BINARY pixels are packed eight to a
	 * byte, the first in the most significant bit, and must start at a byte boundary.
	 */
	static void decode(final byte[] bytes, final int byteOffset, final ByteOrder order, final PixelDataType dataType,
					   final Object dest, final int destPixel, final int nPixels)
	{
		// For BINARY, pixel i is read from byte byteOffset + i / 8 under mask 0x80 >> (i % 8), so
		// pixel 9 uses mask 0x40 of the second byte.
		final int e = dataType.getArrayElementsPerPixel();
		final int n = nPixels * e;
		final int d = destPixel * e;
		// The byte order must be set before the typed views are made, because each view takes its
		// order when it is created; wrapping at byteOffset makes the views start there.
		final ByteBuffer bb = ByteBuffer.wrap(bytes, byteOffset, bytes.length - byteOffset).order(order);
		// The destination array's class, not dataType, picks the element width to read.
		if (dest instanceof byte[])
			bb.get((byte[])dest, d, n);
		else if (dest instanceof short[])
			bb.asShortBuffer().get((short[])dest, d, n);
		else if (dest instanceof int[])
			bb.asIntBuffer().get((int[])dest, d, n);
		else if (dest instanceof long[])
			bb.asLongBuffer().get((long[])dest, d, n);
		else if (dest instanceof float[])
			bb.asFloatBuffer().get((float[])dest, d, n);
		else if (dest instanceof double[])
			bb.asDoubleBuffer().get((double[])dest, d, n);
		else
			for (int i = 0; i < nPixels; i++)
				((BitSet)dest).set(destPixel + i, (bytes[byteOffset + i / 8] & (0x80 >> (i % 8))) != 0);
	}

	/**
	 * Encodes pixels of a pixel array into bytes in a file's byte order; see
	 * {@link #decode(byte[], int, ByteOrder, PixelDataType, Object, int, int)}.
	 */
	static byte[] encode(final ByteOrder order, final PixelDataType dataType, final Object src, final int srcPixel,
						 final int nPixels)
	{
		final int e = dataType.getArrayElementsPerPixel();
		final int n = nPixels * e;
		final int s = srcPixel * e;
		// A new array starts zeroed, so for BINARY only the set bits need writing, packed as
		// decode expects.
		final byte[] bytes = new byte[(int)getNBytes(dataType, nPixels)];
		final ByteBuffer bb = ByteBuffer.wrap(bytes).order(order);
		if (src instanceof byte[])
			bb.put((byte[])src, s, n);
		else if (src instanceof short[])
			bb.asShortBuffer().put((short[])src, s, n);
		else if (src instanceof int[])
			bb.asIntBuffer().put((int[])src, s, n);
		else if (src instanceof long[])
			bb.asLongBuffer().put((long[])src, s, n);
		else if (src instanceof float[])
			bb.asFloatBuffer().put((float[])src, s, n);
		else if (src instanceof double[])
			bb.asDoubleBuffer().put((double[])src, s, n);
		else
			for (int i = 0; i < nPixels; i++)
				if (((BitSet)src).get(srcPixel + i))
					bytes[i / 8] |= (byte)(0x80 >> (i % 8));
		return bytes;
	}

	/**
	 * Resamples a line of pixels of a real data type by a factor: output pixel j covers the input from j * factor
	 * to (j + 1) * factor pixel widths, so its centre lies at input position (j + 0.5) * factor - 0.5 (clamped at
	 * the first pixel), and there are ceil(n / factor) of them. When down-sampling (factor &gt; 1), {@link SubSampleType#NN}
	 * takes the nearest pixel, while {@link SubSampleType#BY_AVERAGING} and {@link SubSampleType#LPF} average the
	 * input pixels that the output pixel covers, each weighted by the part of it that is covered. When up-sampling,
	 * the interpolation type applies (sinc is done as linear on a line).
	 *
	 * @param dataType     the pixel data type.
	 * @param factor       the factor by which the line is shortened.
	 * @param src          the input pixels.
	 * @param dest         an array for the output, re-used if it is of the right type and length (may be null).
	 * @param interp       the interpolation type.
	 * @param subSample    the sub-sampling type.
	 * @return the resampled pixels.
	 */
	static Object resample(final PixelDataType dataType, final double factor, final Object src, final Object dest,
						   final InterpolationType interp, final SubSampleType subSample)
	{
		// There are n / factor output pixels, rounded up: 10 pixels and factor 3 give 4, the last
		// one covering input 9 to 12, of which only pixel 9 exists.
		final int n = dataType.getNPixels(src);
		final int nOut = (int)Math.ceil(n / factor);
		Object out = dest;
		// dest is reused only when it has the same array class and exactly nOut pixels; otherwise
		// a new array is made and dest is not touched.
		if (out == null || out.getClass() != src.getClass() || dataType.getNPixels(out) != nOut)
			out = dataType.getPixels(null, nOut);
		final boolean complex = dataType.isComplex();
		for (int j = 0; j < nOut; j++)
		{
			final double x = j * factor;
			// Clamping keeps up-sampled centres off negative positions: factor 0.5 gives centres 0
			// (from -0.25), 0.25, 0.75 and so on.
			final double centre = Math.max(0.0, (j + 0.5) * factor - 0.5);
			double re = 0.0;
			double im = 0.0;
			// Area averaging applies only when shrinking and when the sub-sampling type is neither
			// NN nor null.
			if (factor > 1.0 && subSample != SubSampleType.NN && subSample != null)
			{
				final int first = (int)Math.floor(x);
				// The covered pixels run from floor(x) to ceil(x + factor) - 1, cut at the end of
				// the line: x 2.5 with factor 2.5 covers pixels 2 to 4, with pixel 2 weighted 0.5
				// and pixels 3 and 4 weighted 1.
				final int last = Math.min(n - 1, Math.max(first, (int)Math.ceil(x + factor) - 1));
				double covered = 0.0;
				for (int i = first; i <= last; i++)
				{
					final double w = Math.min(i + 1, x + factor) - Math.max(i, x); // the part of pixel i covered
					covered += w;
					re += w * realPart(dataType, src, i);
					if (complex)
						im += w * imagPart(dataType, src, i);
				}
				// Dividing by the covered width rather than by factor keeps a partly covered last
				// output an average; in the 10-pixel example with factor 3 it is just pixel 9.
				re /= covered;
				im /= covered;
			}
			else if (interp == InterpolationType.NEAREST_NEIGHBOUR || factor > 1.0)
			{
				// Nearest neighbour applies when it is requested for up-sampling and for any
				// shrink without area averaging; ceil(centre - 0.5) gives 2 for centre 1.6 and 1
				// for centre 1.5.
				final int i = Math.min(n - 1, (int)Math.ceil(centre - 0.5)); // the nearest, the lower one on a tie
				re = realPart(dataType, src, i);
				if (complex)
					im = imagPart(dataType, src, i);
			}
			else
			{
				// Linear interpolation between the pixels either side of the centre: centre 0.25
				// gives 0.75 × src[0] + 0.25 × src[1], and at the last pixel both indices clamp to
				// n - 1 so its value is copied.
				final int i0 = Math.min(n - 1, (int)Math.floor(centre));
				final int i1 = Math.min(n - 1, i0 + 1);
				final double f = centre - i0;
				re = (1.0 - f) * realPart(dataType, src, i0) + f * realPart(dataType, src, i1);
				if (complex)
					im = (1.0 - f) * imagPart(dataType, src, i0) + f * imagPart(dataType, src, i1);
			}
			// Complex results are stored as a pair; integer types get the rounded result, while
			// floating-point types keep it exact.
			if (complex)
				dataType.setComplexValue(out, new DoubleComplex(re, im), j);
			else
				dataType.setValue(out, j, (dataType.isFloatingPointType()) ? re : Math.round(re));
		}
		return out;
	}

	/**
	 * Gives one real component per pixel: the real half of a complex pair, the unsigned value for
	 * UINT, and the plain value otherwise.
	 */
	private static double realPart(final PixelDataType dataType, final Object pixels, final int i)
	{
		switch (dataType)
		{
			case COMPLEX:
				return ((float[])pixels)[2 * i];
			case DOUBLECOMPLEX:
				return ((double[])pixels)[2 * i];
			case UINT:
				return ((int[])pixels)[i] & 0xffffffffL;
			default:
				return dataType.getDoubleValue(pixels, i);
		}
	}

	/**
	 * Called only for complex types; any type other than COMPLEX is read as a double array.
	 */
	private static double imagPart(final PixelDataType dataType, final Object pixels, final int i)
	{
		if (dataType == PixelDataType.COMPLEX)
			return ((float[])pixels)[2 * i + 1];
		return ((double[])pixels)[2 * i + 1];
	}
}
