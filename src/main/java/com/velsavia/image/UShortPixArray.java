/*
 * Wraps unsigned short pixel data, stored in a short array, as a PixArray fixed to the USHORT
 * type, and resamples USHORT lines through the shared routine keyed on that type.
 */
package com.velsavia.image;

/**
 * An array of unsigned short pixels (held in a short array).
 */
final class UShortPixArray extends PixArray
{
	/**
	 * Constructor.
	 *
	 * @param pixels the pixel data, or null to allocate a new array.
	 * @param nDim   the number of dimensions.
	 * @param dims   the size along each dimension.
	 */
	UShortPixArray(final Object pixels, final int nDim, final int[] dims)
	{
		super(pixels, nDim, dims, PixelDataType.USHORT);
	}

	/**
	 * Resamples a line of USHORT pixels; see {@link PixArray#resample(PixelDataType, double, Object, Object, InterpolationType, SubSampleType)}.
	 */
	static Object resample(final double factor, final Object src, final Object dest, final InterpolationType interp,
						   final SubSampleType subSample)
	{
		// Only the data type is fixed here; the generic routine does all the work, including how
		// the short storage is read as unsigned.
		return PixArray.resample(PixelDataType.USHORT, factor, src, dest, interp, subSample);
	}
}
