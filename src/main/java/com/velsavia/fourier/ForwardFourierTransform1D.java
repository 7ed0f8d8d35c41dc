/*
 * Adds the forward direction to FourierTransform1D. transform may zero-fill and negate every
 * odd-indexed value, then runs the shared fft with sign -1. Results stay in the inherited data
 * array, which is read through getData or getComplexData.
 */
package com.velsavia.fourier;

import com.velsavia.image.DoubleComplex;

/**
 * A forward 1D Fourier transform (unscaled).
 */
public class ForwardFourierTransform1D extends FourierTransform1D
{
	/**
	 * Constructs a forward transform of real data, zero-filled in the default mode.
	 *
	 * @param data the data.
	 */
	public ForwardFourierTransform1D(final double[] data)
	{
		this(data, defaultZeroFillMode);
	}

	/**
	 * Constructs a forward transform of real data.
	 *
	 * @param data the data.
	 * @param mode the zero-filling mode.
	 */
	public ForwardFourierTransform1D(final double[] data, final ZeroFillMode mode)
	{
		super(data, mode);
	}

	/**
	 * Constructs a forward transform of complex data, zero-filled in the default mode.
	 *
	 * @param data the data.
	 */
	public ForwardFourierTransform1D(final DoubleComplex[] data)
	{
		this(data, defaultZeroFillMode);
	}

	/**
	 * Constructs a forward transform of complex data.
	 *
	 * @param data the data.
	 * @param mode the zero-filling mode.
	 */
	public ForwardFourierTransform1D(final DoubleComplex[] data, final ZeroFillMode mode)
	{
		super(data, mode);
	}

	@Override
	public void transform(final boolean zeroFill)
	{
		// With zeroFill off, the data keep their length and origin; FourierUtils relies on this
		// for input that is already a power of two.
		if (zeroFill)
		{
			this.zeroFill();
			// the origin shift: every other value changes sign, so the zero frequency lands at the centre
			for (int i = 2; i < this.data.length; i += 4)
			{
				this.data[i] = -this.data[i];
				this.data[i + 1] = -this.data[i + 1];
			}
		}
		this.fft(-1);
	}
}
