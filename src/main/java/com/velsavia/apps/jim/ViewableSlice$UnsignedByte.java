package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;

/**
 * A viewable slice holding unsigned byte pixels.
 *
 */
class ViewableSlice$UnsignedByte extends ViewableSlice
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
	public ViewableSlice$UnsignedByte(final byte[] pixelData,
							 final ColourMapping colourMap,
							 final int width,
							 final int height,
							 final int index,
							 final boolean isMutable,
							 final MasterMainDisplayFrame parentFrame)
					throws InvalidImageException
	{
		super(pixelData, PixelDataType.UBYTE, width, height, index, colourMap, isMutable, parentFrame);
		// nothing to do
	} // constructor

	/**
	 * Masking with 0xff reads the byte as 0 to 255, so a stored -1 gives 255.0 rather than -1.0.
	 * Outside the slice this returns 0.
	 */
	@Override
	public double getValue(final int col, final int row, final ComplexMode complexMode)
	{
		if (col < 0 || col >= this.width || row < 0 || row >= this.height)
			return 0;
		else
			return (double)(((byte[])this.pixelData)[this.pixelCount + row * this.width + col] & 0xff);
	} // getValue method

	/**
	 * The value is boxed as a Short because 0 to 255 does not fit a signed byte. Returns null
	 * outside the slice.
	 */
	public Short getBoxedValue(int col, int row)
	{
		if (col < 0 || col >= this.width || row < 0 || row >= this.height)
			return null;
		else
			return Short.valueOf((short)(((byte[])this.pixelData)[this.pixelCount + row * this.width + col] & 0xff));
	} // getBoxedValue method

	/**
	 * The value must be a Short, as getRawValue returns. Only the low 8 bits are kept, so 300
	 * stores 44 and 255 stores the byte -1. Coordinates outside the slice are ignored.
	 */
	@Override
	public void setPixel(final Object value, final int col, final int row)
	{
		if (col < 0 || col >= this.width || row < 0 || row >= this.height)
			return;
		else
			((byte[])this.pixelData)[this.pixelCount + row * this.width + col] = (byte)((Short)value & 0xff);
	} // setPixel method

	/**
	 * Sets the value of the pixel at (col, row).
	 *
	 * @param boxedValue the new pixel value, as a boxed primitive.
	 * @param row        the row value for the pixel.
	 * @param col        the col value for the pixel.
	 */
	public void setBoxedValue(final Object boxedValue, final int col, final int row)
	{
		// Has the same effect and the same Short requirement as setPixel.
		if (col < 0 || col >= this.width || row < 0 || row >= this.height)
			return;
		else
			((byte[])this.pixelData)[this.pixelCount + row * this.width + col] = (byte)((Short)boxedValue & 0xff);
	} // setBoxedValue method

	/**
	 * There are no bounds checks, so the run must fit in the array. Each byte is read as 0 to 255,
	 * and any direction other than 0 or 1 returns zeros.
	 */
	@Override
	public double[] getValues(int direction, int line, int startDepth, int noPixels, ComplexMode complexMode)
	{
		double[] results = new double[noPixels];
		byte[] pixels = (byte[])this.pixelData;
		int value = 0;

		switch (direction)
		{
			case 0: // along x-axis
				value = this.pixelCount + line * this.width + startDepth;
				for (int i = value; i < value + noPixels; i++)
					results[i - value] = (double)(pixels[i] & 0xff);
				break;
			case 1: // along y-axis
				// Moving down a column steps by width each time.
				value = this.pixelCount + startDepth * this.width + line;
				for (int i = 0; i < noPixels; i++)
				{
					results[i] = (double)(pixels[value] & 0xff);
					value += this.width;
				} // for
				break;
			default:
				break;
		} // switch

		return results;
	} // getValues method [double]

	/**
	 * Raw bytes are copied unchanged, width*height of them, from the start of the source.
	 */
	@Override
	public synchronized void setPixels(Object pixelData)
	{
		byte[] newPixels = (byte[])pixelData;
		byte[] ourPixels = (byte[])this.pixelData;
		int i = this.width * this.height;
		for (int j = 0; j < i; j++)
			ourPixels[this.pixelCount + j] = newPixels[j];
	} // setPixels method

	@Override
	public synchronized void updateCachedData()
	{
		byte[] data = (byte[])this.pixelData;
		// need to update the original byte array with the transparency mask
		if (this.mask != null)
		{
			// Mask entry i maps to pixel pixelCount + i. False entries are zeroed in place, and
			// the mask is then dropped so this runs once.
			int maskSize = this.mask.size();
			for (int maskIndex = 0; maskIndex < maskSize; maskIndex++)
			{
				if (!this.mask.get(maskIndex))
				{
					data[this.pixelCount + maskIndex] = 0;
				} // if
			} // for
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

} // ViewableSlice$UnsignedByte class
