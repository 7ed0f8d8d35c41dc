/*
 * Holds colour-packed pixels in a byte array and resamples lines of them. The four interleaved
 * channel bytes of each pixel are pulled out into a single-channel line, resampled as unsigned
 * bytes by UBytePixArray, and written back into the same interleaved positions of the output, one
 * channel at a time.
 */
package com.velsavia.image;

/**
 * An array of colour-packed pixels: red, green, blue and alpha bytes for each pixel in turn.
 */
final class ColourPackedPixArray extends BytePixArray
{
	/**
	 * Constructor.
	 *
	 * @param pixels the pixel data, or null to allocate a new array.
	 * @param nDim   the number of dimensions.
	 * @param dims   the size along each dimension.
	 */
	ColourPackedPixArray(final Object pixels, final int nDim, final int[] dims)
	{
		super(pixels, nDim, dims, PixelDataType.COLOURPACKED);
	}

	/**
	 * Resamples a line of colour-packed pixels, each of the four channels separately as unsigned bytes.
	 */
	static Object resample(final double factor, final Object src, final Object dest, final InterpolationType interp,
						   final SubSampleType subSample)
	{
		final byte[] input = (byte[])src;
		final int n = input.length / 4;
		// The output length follows the factor, rounded up: 10 pixels with factor 3 give
		// ceil(3.33) = 4 pixels, which is 16 bytes.
		final int nOut = (int)Math.ceil(n / factor);
		final byte[] output = (dest instanceof byte[] && ((byte[])dest).length == 4 * nOut) ? (byte[])dest :
				new byte[4 * nOut];
		final byte[] channel = new byte[n];
		for (int c = 0; c < 4; c++)
		{
			for (int p = 0; p < n; p++)
				channel[p] = input[4 * p + c];
			final byte[] out = (byte[])UBytePixArray.resample(factor, channel, null, interp, subSample);
			for (int p = 0; p < nOut; p++)
				output[4 * p + c] = out[p];
		}
		return output;
	}
}
