/*
 * Holds real or complex samples as one interleaved double array and transforms it in place, with
 * the subclasses choosing the direction. A subclass's transform calls zeroFill, which may replace
 * the array with a longer power-of-two one, and then fft. For power-of-two lengths fft runs
 * in-place radix-2 butterflies; for other lengths it builds a new array by the direct sum. The
 * static size helpers let callers pick lengths that take the fast path.
 */
package com.velsavia.fourier;

import com.velsavia.image.DoubleComplex;

/**
 * A 1D discrete Fourier transform of real or complex data. The forward transform is unscaled,
 * X[k] = sum x[n] exp(-2 pi i k n / N), and the inverse is scaled by 1/N, so that one undoes the other.
 * <p>
 * Lengths that are a power of two are transformed by a radix-2 fast Fourier transform; other lengths
 * directly. A forward transform may zero-fill its data to the next power of two first, and shift the origin so
 * that the zero frequency lands at the centre (index N/2), as the 2D and 3D forward transforms do; their inverses
 * don't shift it back, so that a 2D round trip gives the data times (-1)^(row+col).
 */
abstract public class FourierTransform1D
{
	/**
	 * The zero-filling mode used when none is given.
	 */
	public static final ZeroFillMode defaultZeroFillMode = ZeroFillMode.AT_END;

	/**
	 * The data, as real and imaginary parts in turn; the transformed data after {@link #transform(boolean)}.
	 */
	double[] data;

	/**
	 * Where zeros go when the data are zero-filled.
	 */
	final ZeroFillMode zeroFillMode;

	/**
	 * Constructs a transform of real data.
	 *
	 * @param data the data.
	 * @param mode the zero-filling mode.
	 */
	FourierTransform1D(final double[] data, final ZeroFillMode mode)
	{
		// Real input leaves every imaginary part at 0, so the data {1, 2} become the array {1, 0,
		// 2, 0}.
		this.zeroFillMode = mode;
		this.data = new double[2 * data.length];
		for (int i = 0; i < data.length; i++)
			this.data[2 * i] = data[i];
	}

	/**
	 * Constructs a transform of complex data.
	 *
	 * @param data the data.
	 * @param mode the zero-filling mode.
	 */
	FourierTransform1D(final DoubleComplex[] data, final ZeroFillMode mode)
	{
		this.zeroFillMode = mode;
		this.data = new double[2 * data.length];
		for (int i = 0; i < data.length; i++)
		{
			// Each part is copied out as a primitive double, so later changes to the DoubleComplex
			// objects do not reach the transform.
			this.data[2 * i] = data[i].getReal();
			this.data[2 * i + 1] = data[i].getImag();
		}
	}

	/**
	 * Transforms the data.
	 *
	 * @param zeroFill if true, the data are first zero-filled to the next power of two, and the origin is
	 *                 shifted so that the zero frequency lands at the centre (a forward transform
	 *                 only).
	 */
	abstract public void transform(boolean zeroFill);

	/**
	 * Returns the data, as real and imaginary parts in turn (the transformed data after a transform).
	 *
	 * @return the data.
	 */
	public double[] getData()
	{
		// This returns the live array, not a copy, so writes by the caller change the transform's
		// data. Because zeroFill and the direct transform replace the array, a reference taken
		// before transform can go stale.
		return this.data;
	}

	/**
	 * Returns the data as complex numbers (the transformed data after a transform).
	 *
	 * @return the data.
	 */
	public DoubleComplex[] getComplexData()
	{
		// Each call builds new objects from the current array, so the result does not follow later
		// transforms.
		final DoubleComplex[] complexData = new DoubleComplex[this.data.length / 2];
		for (int i = 0; i < complexData.length; i++)
			complexData[i] = new DoubleComplex(this.data[2 * i], this.data[2 * i + 1]);
		return complexData;
	}

	/**
	 * Returns the data as complex numbers; the same as {@link #getComplexData()}.
	 *
	 * @return the data.
	 */
	public DoubleComplex[] getResult()
	{
		return this.getComplexData();
	}

	/**
	 * Zero-fills the data to the next power of two, as the zero-filling mode says.
	 */
	void zeroFill()
	{
		final int n = this.data.length / 2;
		final int padded = paddedSize(n);
		// If the length is already a power of two, the array is kept as it is, without a copy.
		if (padded == n)
			return;
		final int offset;
		switch (this.zeroFillMode)
		{
			// With n = 5 and padded = 8: AT_START puts the three zeros first (offset 3),
			// SYMMETRICALLY puts one before and two after (offset 1, rounded down), and AT_END or
			// any other mode puts them all after (offset 0). Offsets count complex elements, hence
			// the 2 * offset in the copy.
			case AT_START:
				offset = padded - n;
				break;
			case SYMMETRICALLY:
				offset = (padded - n) / 2;
				break;
			default:
				offset = 0;
				break;
		}
		// The new array starts at zero, so only the copied block needs writing.
		final double[] newData = new double[2 * padded];
		System.arraycopy(this.data, 0, newData, 2 * offset, 2 * n);
		this.data = newData;
	}

	/**
	 * Transforms the data in place.
	 *
	 * @param sign -1 for a forward transform, +1 for an inverse one.
	 */
	void fft(final int sign)
	{
		final int n = this.data.length / 2;
		if (isPowerOfTwo(n))
		{
			// bit-reversal permutation
			for (int i = 1, j = 0; i < n; i++)
			{
				int bit = n >> 1;
				for (; (j & bit) != 0; bit >>= 1)
					j ^= bit;
				j ^= bit;
				if (i < j)
				{
					swap(2 * i, 2 * j);
					swap(2 * i + 1, 2 * j + 1);
				}
			}
			// Butterfly passes run over blocks of length 2, 4, … n. Each pass combines the two
			// halves of every block using the twiddle factor exp(sign·2πik/len), so the forward
			// direction uses exp(-2πik/len). The result is unscaled; scaling is left to the
			// inverse subclass.
			for (int len = 2; len <= n; len <<= 1)
			{
				final double angle = sign * 2.0 * Math.PI / len;
				for (int start = 0; start < n; start += len)
					for (int k = 0; k < len / 2; k++)
					{
						final double wr = Math.cos(angle * k);
						final double wi = Math.sin(angle * k);
						final int a = 2 * (start + k);
						final int b = 2 * (start + k + len / 2);
						final double tr = this.data[b] * wr - this.data[b + 1] * wi;
						final double ti = this.data[b] * wi + this.data[b + 1] * wr;
						// b must be written before a, because both new values need the old a,
						// which the += lines still read.
						this.data[b] = this.data[a] - tr;
						this.data[b + 1] = this.data[a + 1] - ti;
						this.data[a] += tr;
						this.data[a + 1] += ti;
					}
			}
		}
		else
		{
			// A direct O(n²) sum handles lengths that are not powers of two. It writes to a new
			// array because every output needs all of the inputs.
			final double[] result = new double[2 * n];
			for (int k = 0; k < n; k++)
				for (int j = 0; j < n; j++)
				{
					// k·j is formed as a long and reduced mod n before scaling, so it cannot
					// overflow an int and the angle stays in [0, 2π). For n = 3 and k = j = 2, 4
					// mod 3 = 1, giving an angle of sign·2π/3.
					final double angle = sign * 2.0 * Math.PI * ((long)k * j % n) / n;
					final double c = Math.cos(angle);
					final double s = Math.sin(angle);
					result[2 * k] += this.data[2 * j] * c - this.data[2 * j + 1] * s;
					result[2 * k + 1] += this.data[2 * j] * s + this.data[2 * j + 1] * c;
				}
			this.data = result;
		}
	}

	private void swap(final int i, final int j)
	{
		final double t = this.data[i];
		this.data[i] = this.data[j];
		this.data[j] = t;
	}

	/**
	 * Returns the length to which a forward transform zero-fills: the smallest power of two not less than n.
	 *
	 * @param n a length.
	 * @return the padded length.
	 */
	public static int paddedSize(final int n)
	{
		// Gives the same result as getTransformSize, since both call nextPowerOfTwo.
		return nextPowerOfTwo(n);
	}

	/**
	 * Returns a length that the fast transform accepts: the smallest power of two not less than n.
	 *
	 * @param n a length.
	 * @return the transform length.
	 */
	public static int getTransformSize(final int n)
	{
		return nextPowerOfTwo(n);
	}

	/**
	 * @param n a positive number.
	 * @return the smallest power of two not less than n (1 for n &lt; 1).
	 */
	public static int nextPowerOfTwo(final int n)
	{
		// Doubles p until it reaches n: n = 5 steps through 1, 2, 4, 8 and returns 8; n = 8
		// returns 8; any n ≤ 1 returns 1.
		int p = 1;
		while (p < n)
			p <<= 1;
		return p;
	}

	/**
	 * @param n a number.
	 * @return true if n is a positive power of two.
	 */
	public static boolean isPowerOfTwo(final int n)
	{
		// n & (n - 1) clears the lowest set bit, leaving 0 only when exactly one bit was set: 8 &
		// 7 = 0, but 6 & 5 = 4. The n > 0 test excludes zero and the negatives, including
		// Integer.MIN_VALUE, whose single set bit is the sign.
		return n > 0 && (n & (n - 1)) == 0;
	}
}
