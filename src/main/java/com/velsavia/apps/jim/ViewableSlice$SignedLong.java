package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;

/**
 * A viewable slice holding signed long pixels.
 *
 */
class ViewableSlice$SignedLong extends ViewableSlice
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
	public ViewableSlice$SignedLong(final long[] pixelData,
						 final ColourMapping colourMap,
						 final int width,
						 final int height,
						 final int index,
						 final boolean isMutable,
						 final MasterMainDisplayFrame parentFrame)
					throws InvalidImageException
	{
		super(pixelData, PixelDataType.LONG, width, height, index, colourMap, isMutable, parentFrame);
		// nothing to do
	} // constructor

	/**
	 * Uses the same row-major index from pixelCount as the other slices. Longs beyond 2^53 lose
	 * precision as doubles; for example 9007199254740993 reads as 9007199254740992.0.
	 */
	@Override
	public double getValue(final int col, final int row, final ComplexMode complexMode)
	{
		if (col < 0 || col >= this.width || row < 0 || row >= this.height)
			return 0;
		else
			return (double)((long[])this.pixelData)[this.pixelCount + row * this.width + col];
	} // getValue method

	/**
	 * Returns null rather than 0 outside the slice, so a missing pixel differs from a zero one.
	 */
	public Long getBoxedValue(int col, int row)
	{
		if (col < 0 || col >= this.width || row < 0 || row >= this.height)
			return null;
		else
			return Long.valueOf(((long[])this.pixelData)[this.pixelCount + row * this.width + col]);
	} // getBoxedValue method

	/**
	 * Coordinates outside the slice are ignored silently. The value must be a Long, as getRawValue
	 * returns; a null value throws NullPointerException on unboxing.
	 */
	@Override
	public void setPixel(final Object value, final int col, final int row)
	{
		if (col < 0 || col >= this.width || row < 0 || row >= this.height)
			return;
		else
			((long[])this.pixelData)[this.pixelCount + row * this.width + col] = (Long)value;
	} // setPixel method

	/**
	 * There are no bounds checks, so the run must lie inside the array. Any direction other than 0
	 * or 1 returns noPixels zeros.
	 */
	@Override
	public double[] getValues(int direction, int line, int startDepth, int noPixels, ComplexMode complexMode)
	{
		double[] results = new double[noPixels];
		long[] pixels = (long[])this.pixelData;
		int value = 0;

		switch (direction)
		{
			case 0: // along x-axis
				value = this.pixelCount + line * this.width + startDepth;
				for (int i = value; i < value + noPixels; i++)
					results[i - value] = (double)pixels[i];
				break;
			case 1: // along y-axis
				// Each step moves down one row, so the stride is width.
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
	 * Copies width*height values from index 0 of the source into this slice's region.
	 */
	@Override
	public synchronized void setPixels(Object pixelData)
	{
		long[] newPixels = (long[])pixelData;
		long[] ourPixels = (long[])this.pixelData;
		int i = this.width * this.height;
		for (int j = 0; j < i; j++)
			ourPixels[this.pixelCount + j] = newPixels[j];
	} // setPixels method

	@Override
	public synchronized void updateCachedData()
	{
		long[] data = (long[])this.pixelData;
		// need to update the original pixel array with the transparency mask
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
			// The mask is cleared after use, so it is applied once only.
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

} // ViewableSlice$SignedLong class
