package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;

/**
 * A viewable slice holding signed short pixels.
 *
 */
class ViewableSlice$SignedShort extends ViewableSlice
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
	public ViewableSlice$SignedShort(final short[] pixelData,
							final ColourMapping colourMap,
							final int width,
							final int height,
							final int index,
							final boolean isMutable,
							final MasterMainDisplayFrame parentFrame)
					throws InvalidImageException
	{
		super(pixelData, PixelDataType.SHORT, width, height, index, colourMap, isMutable, parentFrame);
		// nothing to do
	} // constructor

	/**
	 * The index is pixelCount + row * width + col. For width 128, pixelCount 0, col 5 and row 1
	 * the index is 133. Outside the slice this returns 0, the same as a stored zero.
	 */
	@Override
	public double getValue(final int col, final int row, final ComplexMode complexMode)
	{
		if (col < 0 || col >= this.width || row < 0 || row >= this.height)
			return 0;
		else
			return (double)((short[])this.pixelData)[this.pixelCount + row * this.width + col];
	} // getValue method

	/**
	 * Returns null outside the slice, unlike getValue, which returns 0.
	 */
	public Short getBoxedValue(int col, int row)
	{
		if (col < 0 || col >= this.width || row < 0 || row >= this.height)
			return null;
		else
			return Short.valueOf(((short[])this.pixelData)[this.pixelCount + row * this.width + col]);
	} // getBoxedValue method

	/**
	 * Coordinates outside the slice are ignored silently. The value must be a Short, matching
	 * getRawValue; another type throws ClassCastException, and null throws NullPointerException.
	 */
	@Override
	public void setPixel(final Object value, final int col, final int row)
	{
		if (col < 0 || col >= this.width || row < 0 || row >= this.height)
			return;
		else
			((short[])this.pixelData)[this.pixelCount + row * this.width + col] = (Short)value;
	} // setPixel method

	/**
	 * There are no bounds checks, so the run must fit in the array. Any direction other than 0 or
	 * 1 yields an array of zeros.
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
					results[i - value] = (double)pixels[i];
				break;
			case 1: // along y-axis
				// Moving down a column steps by width each time.
				value = this.pixelCount + startDepth * this.width + line;
				for (int i = 0; i < noPixels; i++)
				{
					results[i] = (double)pixels[value];
					value += this.width;
				} // for
				break;
			default:
				break;
		} // switch

		return results;
	} // getValues method [double]

	/**
	 * Copies width*height values from the start of the source into this slice's region, so the
	 * source must hold at least that many.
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

} // ViewableSlice$SignedShort class
