/*
 * Computes autocorrelation through Fourier transforms: zero-pad the series, run a forward FFT,
 * take the squared magnitude, then run an inverse FFT.
 */
package com.velsavia.fourier;

/**
 * Signal processing by Fourier transforms.
 */
public final class FourierUtils
{
	private FourierUtils()
	{
	}

	/**
	 * Returns the autocorrelation of a series, r(k) = sum x[t] x[t+k], at lags 0 to maxLag, by Fourier transforms
	 * of the zero-filled series.
	 *
	 * @param x         the series.
	 * @param maxLag    the largest lag.
	 * @param normalise if true, the values are divided by r(0), so that r(0) is 1 (an all-zero series gives all
	 *                  zeros).
	 * @return r(0) to r(maxLag); lags beyond the series are zero.
	 */
	public static float[] autoCorrelation(final float[] x, final int maxLag, final boolean normalise)
	{
		// Padding to at least twice the length makes the circular correlation equal the linear one
		// for every lag below x.length. For 5 values n = 16, and the part that wraps around
		// overlaps only zeros.
		final int n = FourierTransform1D.nextPowerOfTwo(2 * x.length);
		final double[] padded = new double[n];
		for (int i = 0; i < x.length; i++)
			padded[i] = x[i];
		final FourierTransform1D forward = new ForwardFourierTransform1D(padded);
		// No zero-fill or origin shift is used: n is already a power of two, and bin 0 must stay
		// at index 0.
		forward.transform(false);
		final double[] spectrum = forward.getData();
		final double[] power = new double[n];
		for (int k = 0; k < n; k++)
			power[k] = spectrum[2 * k] * spectrum[2 * k] + spectrum[2 * k + 1] * spectrum[2 * k + 1];
		// The real power spectrum goes in as real parts with zero imaginary parts.
		final FourierTransform1D inverse = new InverseFourierTransform1D(power);
		inverse.transform(false);
		final double[] r = inverse.getData();
		final float[] result = new float[maxLag + 1];
		final double r0 = r[0];
		// The output is interleaved, so lag k is the real part at index 2k. Lags at or beyond
		// x.length keep the 0 they had when the array was created.
		for (int k = 0; k <= maxLag && k < x.length; k++)
			result[k] = (float)(normalise ? (r0 != 0.0 ? r[2 * k] / r0 : 0.0) : r[2 * k]);
		return result;
	}
}
