/*
 * Fixes the direction of FourierTransform1D at inverse. transform runs the shared fft with sign +1
 * and then scales the result, without any zero-filling or origin shift.
 */
package com.velsavia.fourier;

import com.velsavia.image.DoubleComplex;

/**
 * An inverse 1D Fourier transform (scaled by 1/N).
 */
public class InverseFourierTransform1D extends FourierTransform1D
{
	/**
	 * Constructs an inverse transform of real frequency-domain data.
	 *
	 * @param data the data.
	 */
	public InverseFourierTransform1D(final double[] data)
	{
		super(data, defaultZeroFillMode);
	}

	/**
	 * Constructs an inverse transform of complex frequency-domain data.
	 *
	 * @param data the data.
	 */
	public InverseFourierTransform1D(final DoubleComplex[] data)
	{
		super(data, defaultZeroFillMode);
	}

	/**
	 * Transforms the data; frequency-domain data are never zero-filled, so the argument is ignored.
	 */
	@Override
	public void transform(final boolean zeroFill)
	{
		this.fft(1);
		// data holds two doubles per value, so 2 / data.length equals 1/N. For N = 8, every real
		// and imaginary part is multiplied by 0.125.
		final double scale = 2.0 / this.data.length;
		for (int i = 0; i < this.data.length; i++)
			this.data[i] *= scale;
	}
}
