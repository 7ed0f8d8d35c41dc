package com.velsavia.apps.qfat;

import com.velsavia.image.DoubleComplex;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Separates multi-echo signals made from known water and fat fractions and field offsets.
 */
public class FatWaterSolverTest
{
	private static final double LARMOR = 63.87; // MHz, 1.5 T
	private static final float[] TE = {0.0012F, 0.0024F, 0.0036F, 0.0048F, 0.0060F, 0.0072F};

	private static DoubleComplex signal(final double water, final double fat, final double field, final float t)
	{
		final FatSpectrum spectrum = FatSpectrum.DEFAULT_SPECTRUM;
		double re = water, im = 0.0;
		for (int k = 0; k < spectrum.shifts.length; k++)
		{
			final double phase = 2.0 * Math.PI * spectrum.shifts[k] * LARMOR * t;
			re += fat * spectrum.amplitudes[k] * Math.cos(phase);
			im += fat * spectrum.amplitudes[k] * Math.sin(phase);
		}
		final double p = 2.0 * Math.PI * field * t;
		return new DoubleComplex(re * Math.cos(p) - im * Math.sin(p), re * Math.sin(p) + im * Math.cos(p));
	}

	@Test
	public void fatFractionsComeBack() throws Exception
	{
		final double[] fractions = {0.1, 0.3, 0.8, 0.0};
		final double[] fields = {0.0, 38.322, -19.161, 0.0}; // on the search grid of 6 ppm in 200 steps
		final DoubleComplex[][] data = new DoubleComplex[TE.length][4];
		for (int e = 0; e < TE.length; e++)
			for (int v = 0; v < 4; v++)
				data[e][v] = v == 3 ? new DoubleComplex(1.0, 0.0)
					: signal(1000.0 * (1.0 - fractions[v]), 1000.0 * fractions[v], fields[v], TE[e]);
		final FatWaterSolver solver = new FatWaterSolver(LARMOR, 2, 2, 1, 1, TE, FatSpectrum.DEFAULT_SPECTRUM, 6.0,
			B0Smoothness.NONE, 1, null, null, false, false, true, null, false);
		final float[][] result = solver.solve(data, 1.0F, 1.0F, 1.0F, 100.0, 0);
		for (int v = 0; v < 3; v++)
		{
			assertEquals(100.0 * fractions[v], result[2][v], 0.5);
			assertEquals(1000.0 * (1.0 - fractions[v]), result[0][v], 5.0);
			assertEquals(fields[v], result[3][v], 0.5);
		}
		// the background voxel (below the threshold) is zeroed
		assertEquals(0.0F, result[0][3], 0.0F);
	}
}
