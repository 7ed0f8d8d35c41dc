package com.velsavia.fourier;

/**
 * A class to generate the Gamma distribution.
 *
 */
abstract public class GammaDistribution
{
	/**
	 * Returns the probability density function of the Gamma distribution, for a given shape, scale and X value.
	 *
	 * @param k the shape factor.
	 * @param l the scale factor.
	 * @param x the X value.
	 * @return the probability density function (PDF) for the given x, which has range [0, inf].
	 */
	public static double pdf(final double k, final double l, final double x)
	{
		// Negative x returns 0 before the parameters are checked, so invalid k or l with negative
		// x still gives 0.
		if (x < 0)
			return 0;
		if (k <= 0 || l <= 0)
			return Double.NaN;

		// use logGamma to avoid overflows
		double L = Math.log(l);
		// At x = 0, log gives -Infinity, so the result is 0 for k > 1 and Infinity for k < 1.
		double X = Math.log(x);
		// Equals x^(k-1) * l^k * e^(-l*x) / Gamma(k). l multiplies x here, so a larger l narrows
		// the curve.
		return Math.exp((k == 1 ? 0 : (k - 1) * X) + k * L - l * x - logGamma(k));
	}

	// logGamma computation using Lanczos's approximation

	private static final double lanczosCoefficients[] = {76.18009172947146, -86.50532032941678, 24.01409824083091,
		-1.231739572450155, 0.001208650973866179, -0.000005395239384953};

	/**
	 * Returns the log of the Gamma function.
	 *
	 * @param xx the X value.
	 * @return the log of the Gamma function, for the given X value.
	 */
	public static double logGamma(final double xx)
	{

		// xx must be positive, since the final log takes ser / xx. For xx = 1 the result is close
		// to 0, because Gamma(1) = 1.
		double tmp = xx;
		double x = xx;
		tmp += 5.5;
		tmp -= (x + 0.5) * Math.log(tmp);
		double ser = 1.000000000190015;
		// The series adds one coefficient divided by each of xx + 1 through xx + 6.
		for (int j = 0; j < 6; j++)
		{
			x++;
			ser += lanczosCoefficients[j] / x;
		}
		return -tmp + Math.log(2.5066282746310007 * ser / xx);
	}

	/**
	 * Performs a self-test on this class.
	 *
	 * @param argv the parameters for the method.
	 *             Not used for this method.
	 */
	public static void selfTest(String[] argv)
	{
		double[] ks = new double[]{1, 2, 3, 5, 9};
		double[] ls = new double[]{0.5, 0.5, 0.5, 1.0, 2.0};

		// write out the pdf
		for (int i = 0; i < ks.length; i++)
		{
			// x steps in float, so rounding may make the last sample fall just short of, or skip,
			// 20.
			for (float x = 0; x <= 20; x += 0.1)
			{
				System.out.println(Float.toString(x) + " " + pdf(ks[i], ls[i], x));
			}
			// Separator line between the five (k, l) curves.
			System.out.println("&");
		}
	}

}
