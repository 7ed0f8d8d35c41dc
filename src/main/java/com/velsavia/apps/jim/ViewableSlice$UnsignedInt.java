package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;

/**
 * A viewable slice holding unsigned int pixels.
 *
 */
class ViewableSlice$UnsignedInt extends ViewableSlice
{

	/**
	 * Creates an image for a new sub-slice.
	 *
	 * @param pixelData   the raw pixel data from an image slice.
	 * @param colourMap   the colour mapping.
	 * @param width       the width of the slice.
	 * @param height      the height of the slice.
	 * @param index       the index of the first pixel value.
	 * @param isMutable   true if the image is part of mutable dataset.
	 * @param parentFrame the main application frame.
	 * @throws InvalidImageException if the pixelData is invalid.
	 */
	public ViewableSlice$UnsignedInt(final int[] pixelData,
							final ColourMapping colourMap,
							final int width,
							final int height,
							final int index,
							final boolean isMutable,
							final MasterMainDisplayFrame parentFrame)
					throws InvalidImageException
	{
		super(pixelData, PixelDataType.UINT, width, height, index, colourMap, isMutable, parentFrame);
	} // constructor

	/**
	 * For example, a stored -1 reads as 4294967295.0 and Integer.MIN_VALUE reads as 2147483648.0.
	 * Outside the slice this returns 0.
	 */
	@Override
	public double getValue(final int col, final int row, final ComplexMode complexMode)
	{
		if (col < 0 || col >= this.width || row < 0 || row >= this.height)
			return 0;
		else
			return (double)(((int[])this.pixelData)[this.pixelCount + row * this.width + col] & 0xffffffffL);
		// need to treat it as a long to avoid interpreting it as a negative number
	} // getValue method

	/**
	 * The value is boxed as a Long because 0 to 4294967295 exceeds int. Returns null outside the
	 * slice.
	 */
	public Long getBoxedValue(int col, int row)
	{
		if (col < 0 || col >= this.width || row < 0 || row >= this.height)
			return null;
		else
			return Long.valueOf(((long)(((int[])this.pixelData)[this.pixelCount + row * this.width + col])) & 0xffffffffL);
		// need to treat it as a long to avoid interpreting it as a negative number
	} // getBoxedValue(int, int) method

	/**
	 * The value must be a Long, matching getRawValue. Only the low 32 bits are kept, so 4294967295
	 * stores -1 in the array and 4294967296 stores 0. Coordinates outside the slice are ignored.
	 */
	@Override
	public void setPixel(final Object value, final int col, final int row)
	{
		if (col < 0 || col >= this.width || row < 0 || row >= this.height)
			return;
		else
		{
			((int[])this.pixelData)[this.pixelCount + row * this.width + col] =
							(int)((Long)value & 0xffffffffL);
			// We need to cast to int to avoid sign problem.
		} // if
	} // setPixel method

	/**
	 * There are no bounds checks, so the run must fit in the array. Any direction other than 0 or
	 * 1 returns zeros.
	 */
	@Override
	public double[] getValues(int direction, int line, int startDepth, int noPixels, ComplexMode complexMode)
	{
		double[] results = new double[noPixels];
		int[] pixels = (int[])this.pixelData;
		int value = 0;

		switch (direction)
		{
			case 0: // along x-axis
				value = this.pixelCount + line * this.width + startDepth;
				for (int i = value; i < value + noPixels; i++)
					results[i - value] = (double)(pixels[i] & 0xffffffffL);
				// need to treat it as a long to avoid interpreting it as a negative number
				break;
			case 1: // along y-axis
				// Moving down a column steps by width each time.
				value = this.pixelCount + startDepth * this.width + line;
				for (int i = 0; i < noPixels; i++)
				{
					results[i] = (double)(pixels[value] & 0xffffffffL);
					// need to treat it as a long to avoid interpreting it as a negative number
					value += this.width;
				} // for
				break;
			default:
				break;
		} // switch

		return results;
	} // getValues method [double]

	/**
	 * Raw ints are copied unchanged, width*height of them, from the start of the source into this
	 * slice's region.
	 */
	@Override
	public synchronized void setPixels(Object pixelData)
	{
		int[] newPixels = (int[])pixelData;
		int[] ourPixels = (int[])this.pixelData;
		int i = this.width * this.height;
		for (int j = 0; j < i; j++)
			ourPixels[this.pixelCount + j] = newPixels[j];
	} // setPixels method

	@Override
	public synchronized void updateCachedData()
	{
		int[] data = (int[])this.pixelData;
		// need to update the original pixel array with the transparency mask
		if (this.mask != null)
		{
			// Mask entry i maps to pixel pixelCount + i, which is row i / width and col i % width.
			// False entries are zeroed permanently.
			int maskSize = this.mask.size();
			for (int maskIndex = 0; maskIndex < maskSize; maskIndex++)
			{
				if (!this.mask.get(maskIndex))
				{
					data[this.pixelCount + maskIndex] = 0;
				} // if
			} // for
			// The mask is cleared after use, so it is applied only once.
			this.dirty = true;
			this.mask = null;
		} // if
	} // updateCachedData method

	@Override
	public Object getRawValue(int x, int y)
	{
		return getBoxedValue(x, y);
	} // getRawValue method

	@Override
	public Object clone()
	{
		return super.cloneSlice();
	} // clone method

} // ViewableSlice$UnsignedInt class
