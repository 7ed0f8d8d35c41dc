package com.velsavia.apps.diffeoregister;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Tests the velocity field calculator on vector fields made of a single wave, which the inverse operator keeps in
 * shape, scaled by a positive gain.
 */
public class VelocityFieldCalculatorTest
{
	/** Works out the velocities of a wave along x in the x component, and checks their shape. */
	private static void checkWave(final int cols, final int rows, final int slices)
		throws Exception
	{
		final int n = cols * rows * slices;
		final int dims = (slices == 1) ? 2 : 3;
		final float[][] field = new float[dims][n];
		for (int i = 0; i < n; i++)
			field[0][i] = (float) Math.sin(2.0 * Math.PI * (i % cols) / cols);
		final VelocityFieldCalculator calculator =
			new VelocityFieldCalculator(0.5, 0.5, 0.5, 0.1, cols, rows, slices, 1.0f, 1.0f, 1.0f, 1.0f);
		final float[][] velocities = calculator.forwardTransform(field);
		assertEquals(dims, velocities.length);
		double sxy = 0.0, sxx = 0.0, syy = 0.0, other = 0.0;
		for (int i = 0; i < n; i++)
		{
			sxy += field[0][i] * velocities[0][i];
			sxx += field[0][i] * field[0][i];
			syy += velocities[0][i] * velocities[0][i];
			for (int d = 1; d < dims; d++)
				other += velocities[d][i] * velocities[d][i];
		}
		assertTrue("gain " + sxy / sxx, sxy > 0.0);
		assertEquals(1.0, sxy / Math.sqrt(sxx * syy), 1.0e-3);
		assertEquals(0.0, other / syy, 1.0e-6);
	}

	@Test
	public void velocitiesOf2DAnd3DFields()
		throws Exception
	{
		checkWave(16, 16, 1);
		checkWave(16, 8, 8);
	}
}
