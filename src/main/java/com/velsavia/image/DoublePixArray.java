/*
 * Stores real pixels in a double array tagged DOUBLE for the base class. Resampling a line is
 * handed to the shared PixArray.resample with that type, passing src and dest through unchanged.
 */
package com.velsavia.image;

/**
 * An array of double pixels.
 */
final class DoublePixArray extends PixArray
{
	/**
	 * Constructor.
	 *
	 * @param pixels the pixel data, or null to allocate a new array.
	 * @param nDim   the number of dimensions.
	 * @param dims   the size along each dimension.
	 */
	DoublePixArray(final Object pixels, final int nDim, final int[] dims)
	{
		super(pixels, nDim, dims, PixelDataType.DOUBLE);
	}

	/**
	 * Resamples a line of DOUBLE pixels; see {@link PixArray#resample(PixelDataType, double, Object, Object, InterpolationType, SubSampleType)}.
	 */
	static Object resample(final double factor, final Object src, final Object dest, final InterpolationType interp,
						   final SubSampleType subSample)
	{
		return PixArray.resample(PixelDataType.DOUBLE, factor, src, dest, interp, subSample);
	}
}
