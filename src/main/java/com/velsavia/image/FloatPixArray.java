/*
 * Stores real pixels in a float array tagged FLOAT for the base class. Resampling a line is handed
 * to the shared PixArray.resample with that type, passing src and dest through unchanged.
 */
package com.velsavia.image;

/**
 * An array of float pixels.
 */
final class FloatPixArray extends PixArray
{
	/**
	 * Constructor.
	 *
	 * @param pixels the pixel data, or null to allocate a new array.
	 * @param nDim   the number of dimensions.
	 * @param dims   the size along each dimension.
	 */
	FloatPixArray(final Object pixels, final int nDim, final int[] dims)
	{
		super(pixels, nDim, dims, PixelDataType.FLOAT);
	}

	/**
	 * Resamples a line of FLOAT pixels; see {@link PixArray#resample(PixelDataType, double, Object, Object, InterpolationType, SubSampleType)}.
	 */
	static Object resample(final double factor, final Object src, final Object dest, final InterpolationType interp,
						   final SubSampleType subSample)
	{
		return PixArray.resample(PixelDataType.FLOAT, factor, src, dest, interp, subSample);
	}
}
