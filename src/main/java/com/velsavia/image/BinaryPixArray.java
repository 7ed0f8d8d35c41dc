/*
 * A pixel array fixed to the BINARY data type. Both construction and line resampling pass that
 * type to PixArray, which does the work.
 */
package com.velsavia.image;

/**
 * An array of binary (1-bit) pixels, held in a BitSet.
 */
final class BinaryPixArray extends PixArray
{
	/**
	 * Constructor.
	 *
	 * @param pixels the pixel data, or null to allocate a new array.
	 * @param nDim   the number of dimensions.
	 * @param dims   the size along each dimension.
	 */
	BinaryPixArray(final Object pixels, final int nDim, final int[] dims)
	{
		super(pixels, nDim, dims, PixelDataType.BINARY);
	}

	/**
	 * Resamples a line of BINARY pixels; see {@link PixArray#resample(PixelDataType, double, Object, Object, InterpolationType, SubSampleType)}.
	 */
	static Object resample(final double factor, final Object src, final Object dest, final InterpolationType interp,
						   final SubSampleType subSample)
	{
		// Only fixes the data type; interpolation and subsampling are left to PixArray.
		return PixArray.resample(PixelDataType.BINARY, factor, src, dest, interp, subSample);
	}
}
