package com.velsavia.fourier;

/**
 * A class to perform trapezoidal integration on an array of data values.
 * Assumes equal spacing of data.
 *
 */
public class TrapezoidIntegrator
{

	/**
	 * Performs the trapezoidal integration of the supplied data.
	 *
	 * @param data the data to be integrated.
	 * @param h    the spacing between data points.
	 * @return the integral of the data.
	 */
	public static double integrate(final float[] data, final float h)
	{
		// Widens the values to double, then uses the double overload.
		double[] newData = new double[data.length];
		for (int i = 0; i < data.length; i++)
			newData[i] = (double) data[i];
		return integrate(newData, h);
	}

	/**
	 * Performs the trapezoidal integration of the supplied data.
	 *
	 * @param data the data to be integrated.
	 * @param h    the spacing between data points.
	 * @return the integral of the data.
	 */
	public static double integrate(final double[] data, final float h)
	{
		int nPoints = data.length;
		// Fewer than two points span no interval, so the result is 0, including for an empty
		// array.
		if (nPoints > 1)
		{
			// End points get half weight. For example, [1, 2, 3] with h = 1 gives 0.5 + 2 + 1.5 =
			// 4.
			double result = data[0] / 2d;
			for (int i = 1; i < nPoints - 1; i++)
				result += data[i];
			result += data[nPoints - 1] / 2d;
			result *= (double) h;
			return result;
		}
		else
			return 0d;
	}

}
