/*
 * Stores single precision complex pixels as alternating real and imaginary floats, tagged COMPLEX
 * for the base class. Resampling a line is handed to the shared PixArray.resample with that type.
 */
package com.velsavia.image;

/**
 * An array of single precision complex pixels: real and imaginary parts alternate in a float array.
 */
final class ComplexPixArray extends PixArray
{
	/**
	 * Constructor.
	 *
	 * @param pixels the pixel data, or null to allocate a new array.
	 * @param nDim   the number of dimensions.
	 * @param dims   the size along each dimension.
	 */
	ComplexPixArray(final Object pixels, final int nDim, final int[] dims)
	{
		super(pixels, nDim, dims, PixelDataType.COMPLEX);
	}

	/**
	 * Resamples a line of COMPLEX pixels; see {@link PixArray#resample(PixelDataType, double, Object, Object, InterpolationType, SubSampleType)}.
	 */
	static Object resample(final double factor, final Object src, final Object dest, final InterpolationType interp,
						   final SubSampleType subSample)
	{
		// Only the type tag differs from the other float and double array classes here; src and
		// dest pass through unchanged.
		return PixArray.resample(PixelDataType.COMPLEX, factor, src, dest, interp, subSample);
	}
}
