/*
 * Provides a raised-cosine taper; for example, an angle of pi / 2 gives (1 - 0) / 2 = 0.5.
 */
package com.velsavia.fourier;

/**
 * Window functions for smoothing kernels and spectra.
 */
public final class WindowFunctions
{
	private WindowFunctions()
	{
	}

	/**
	 * A raised-cosine (Hann) taper, rising smoothly from 0 at 0 to 1 at &pi;.
	 *
	 * @param angle the position in the taper, from 0 to &pi;.
	 * @return (1 - cos(angle)) / 2.
	 */
	public static double taper(final double angle)
	{
		return (1.0 - Math.cos(angle)) / 2.0;
	}
}
