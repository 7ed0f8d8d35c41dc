/*
 * Wraps signed short pixel data as a PixArray fixed to the SHORT type, and resamples SHORT lines
 * through the shared routine keyed on that type.
 */
package com.velsavia.image;

/**
 * An array of signed short pixels.
 */
final class ShortPixArray extends PixArray
{
	/**
	 * Constructor.
	 *
	 * @param pixels the pixel data, or null to allocate a new array.
	 * @param nDim   the number of dimensions.
	 * @param dims   the size along each dimension.
	 */
	ShortPixArray(final Object pixels, final int nDim, final int[] dims)
	{
		super(pixels, nDim, dims, PixelDataType.SHORT);
	}

	/**
	 * Resamples a line of SHORT pixels; see {@link PixArray#resample(PixelDataType, double, Object, Object, InterpolationType, SubSampleType)}.
	 */
	static Object resample(final double factor, final Object src, final Object dest, final InterpolationType interp,
						   final SubSampleType subSample)
	{
		// Only the data type is fixed here; the generic routine does all the work, so SHORT lines
		// resample exactly as other types do.
		return PixArray.resample(PixelDataType.SHORT, factor, src, dest, interp, subSample);
	}
}
