/*
 * Wraps unsigned byte pixel data as a PixArray fixed to the UBYTE type, and resamples UBYTE lines
 * through the shared routine keyed on that type.
 */
package com.velsavia.image;

/**
 * An array of unsigned byte pixels.
 */
final class UBytePixArray extends PixArray
{
	/**
	 * Constructor.
	 *
	 * @param pixels the pixel data, or null to allocate a new array.
	 * @param nDim   the number of dimensions.
	 * @param dims   the size along each dimension.
	 */
	UBytePixArray(final Object pixels, final int nDim, final int[] dims)
	{
		super(pixels, nDim, dims, PixelDataType.UBYTE);
	}

	/**
	 * Resamples a line of UBYTE pixels; see {@link PixArray#resample(PixelDataType, double, Object, Object, InterpolationType, SubSampleType)}.
	 */
	static Object resample(final double factor, final Object src, final Object dest, final InterpolationType interp,
						   final SubSampleType subSample)
	{
		// Only the data type is fixed here; the generic routine does all the work, so UBYTE lines
		// resample exactly as other types do.
		return PixArray.resample(PixelDataType.UBYTE, factor, src, dest, interp, subSample);
	}
}
