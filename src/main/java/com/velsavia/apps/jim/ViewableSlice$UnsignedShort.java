package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;

/**
 * A viewable slice holding unsigned short pixels.
 *
 */
class ViewableSlice$UnsignedShort extends ViewableSlice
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
	public ViewableSlice$UnsignedShort(final short[] pixelData,
								final ColourMapping colourMap,
								final int width,
								final int height,
								final int index,
								final boolean isMutable,
								final MasterMainDisplayFrame parentFrame)
					throws InvalidImageException
	{
		super(pixelData, PixelDataType.USHORT, width, height, index, colourMap, isMutable, parentFrame);
		// nothing to do
	} // constructor

	/**
	 * For example, a stored -1 reads as 65535.0 and -32768 reads as 32768.0. Outside the slice
	 * this returns 0.
	 */
	@Override
	public double getValue(final int col, final int row, final ComplexMode complexMode)
	{
		if (col < 0 || col >= this.width || row < 0 || row >= this.height)
			return 0;
		else
			return (double)(((short[])this.pixelData)[this.pixelCount + row * this.width + col] & 0xffff);
		// need to treat it as an int to avoid interpreting it as a negative number
	} // getValue method

	/**
	 * The value is boxed as an Integer because 0 to 65535 exceeds short. Returns null outside the
	 * slice.
	 */
	public Integer getBoxedValue(int col, int row)
	{
		if (col < 0 || col >= this.width || row < 0 || row >= this.height)
			return null;
		else
			return Integer.valueOf(((int)(((short[])this.pixelData)[this.pixelCount + row * this.width + col])) & 0xffff);
		// need to treat it as an int to avoid interpreting it as a negative number
	} // getBoxedValue(int, int) method

	/**
	 * The value must be an Integer, as getRawValue returns. Only the low 16 bits are kept, so
	 * 70000 stores 4464 and 65535 stores -1 in the array. Coordinates outside the slice are
	 * ignored.
	 */
	@Override
	public void setPixel(final Object value, final int col, final int row)
	{
		if (col < 0 || col >= this.width || row < 0 || row >= this.height)
			return;
		else
		{
			((short[])this.pixelData)[this.pixelCount + row * this.width + col] =
							(short)((Integer)value & 0xffff);
			// We need to cast to short to avoid sign problem.
		} // if
	} // setPixel method

	/**
	 * There are no bounds checks, so the run must fit in the array. Any direction other than 0 or
	 * 1 returns noPixels zeros.
	 */
	@Override
	public double[] getValues(int direction, int line, int startDepth, int noPixels, ComplexMode complexMode)
	{
		double[] results = new double[noPixels];
		short[] pixels = (short[])this.pixelData;
		int value = 0;

		switch (direction)
		{
			case 0: // along x-axis
				value = this.pixelCount + line * this.width + startDepth;
				for (int i = value; i < value + noPixels; i++)
					results[i - value] = (double)(pixels[i] & 0xffff);
				// need to treat it as an int to avoid interpreting it as a negative number
				break;
			case 1: // along y-axis
				// Moving down a column steps by width each time.
				value = this.pixelCount + startDepth * this.width + line;
				for (int i = 0; i < noPixels; i++)
				{
					results[i] = (double)(pixels[value] & 0xffff);
					// need to treat it as an int to avoid interpreting it as a negative number
					value += this.width;
				} // for
				break;
			default:
				break;
		} // switch

		return results;
	} // getValues method [double]

	/**
	 * Raw shorts are copied unchanged, width*height of them, from index 0 of the source.
	 */
	@Override
	public synchronized void setPixels(Object pixelData)
	{
		short[] newPixels = (short[])pixelData;
		short[] ourPixels = (short[])this.pixelData;
		int i = this.width * this.height;
		for (int j = 0; j < i; j++)
			ourPixels[this.pixelCount + j] = newPixels[j];
	} // setPixels method

	@Override
	public synchronized void updateCachedData()
	{
		short[] data = (short[])this.pixelData;
		// need to update the original short array with the transparency mask
		if (this.mask != null)
		{
			// Mask entry i maps to pixel pixelCount + i. False entries are zeroed in place and
			// cannot be restored.
			int maskSize = this.mask.size();
			for (int maskIndex = 0; maskIndex < maskSize; maskIndex++)
			{
				if (!this.mask.get(maskIndex))
				{
					data[this.pixelCount + maskIndex] = 0;
				} // if
			} // for
			// The mask is dropped after use, so the zeroing runs only once.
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

} // ViewableSlice$UnsignedShort class
