/*
 * Stores double precision complex pixels as alternating real and imaginary doubles, tagged
 * DOUBLECOMPLEX for the base class. Resampling a line is left to the shared PixArray.resample,
 * which is told the type.
 */
package com.velsavia.image;

/**
 * An array of double precision complex pixels: real and imaginary parts alternate in a double array.
 */
final class DoubleComplexPixArray extends PixArray
{
	/**
	 * Constructor.
	 *
	 * @param pixels the pixel data, or null to allocate a new array.
	 * @param nDim   the number of dimensions.
	 * @param dims   the size along each dimension.
	 */
	DoubleComplexPixArray(final Object pixels, final int nDim, final int[] dims)
	{
		super(pixels, nDim, dims, PixelDataType.DOUBLECOMPLEX);
	}

	/**
	 * Resamples a line of DOUBLECOMPLEX pixels; see {@link PixArray#resample(PixelDataType, double, Object, Object, InterpolationType, SubSampleType)}.
	 */
	static Object resample(final double factor, final Object src, final Object dest, final InterpolationType interp,
						   final SubSampleType subSample)
	{
		// src and dest are handed on unchanged, so any reuse of dest is decided by the shared
		// routine.
		return PixArray.resample(PixelDataType.DOUBLECOMPLEX, factor, src, dest, interp, subSample);
	}
}
