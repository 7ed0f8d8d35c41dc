/*
 * Holds signed int pixel data by passing the data and dimensions to PixArray with the INT type. It
 * resamples int lines by calling PixArray's shared routine with that type.
 */
package com.velsavia.image;

/**
 * An array of signed int pixels.
 */
final class IntPixArray extends PixArray
{
	/**
	 * Constructor.
	 *
	 * @param pixels the pixel data, or null to allocate a new array.
	 * @param nDim   the number of dimensions.
	 * @param dims   the size along each dimension.
	 */
	IntPixArray(final Object pixels, final int nDim, final int[] dims)
	{
		super(pixels, nDim, dims, PixelDataType.INT);
	}

	/**
	 * Resamples a line of INT pixels; see {@link PixArray#resample(PixelDataType, double, Object, Object, InterpolationType, SubSampleType)}.
	 */
	static Object resample(final double factor, final Object src, final Object dest, final InterpolationType interp,
						   final SubSampleType subSample)
	{
		// Only the type is fixed here; all the work happens in PixArray.
		return PixArray.resample(PixelDataType.INT, factor, src, dest, interp, subSample);
	}
}
