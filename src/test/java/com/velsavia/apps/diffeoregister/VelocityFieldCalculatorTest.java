/*
 * Builds a field of sine waves with two or three components and passes it through the calculator's
 * private applyOperator, reached by reflection, and then through forwardTransform. It checks each
 * output voxel against the input scaled by the square of its component's pixel size. The single
 * test calls the helper three times: once on a 2D grid, once on a 3D grid and once on a 3D grid
 * with unequal pixel sizes.
 */
package com.velsavia.apps.diffeoregister;

import java.lang.reflect.Method;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Tests the velocity field calculator as its program runs it: the momenta of a field are worked out in the image
 * domain, and the velocities from them in the Fourier domain, which give back the field scaled by the square of
 * the pixel size along each component.
 */
public class VelocityFieldCalculatorTest
{
	/** Works out the velocities of a field whose component d is a wave along axis d, and checks them. */
	private static void checkWaves(final int cols, final int rows, final int slices, final float... pixelSizes)
		throws Exception
	{
		final int n = cols * rows * slices;
		// One slice makes the field two-dimensional, so 16 x 16 x 1 has two components and 16 x 8
		// x 8 has three.
		final int dims = (slices == 1) ? 2 : 3;
		final int[] sizes = {cols, rows, slices};
		final float[][] field = new float[dims][n];
		for (int i = 0; i < n; i++)
		{
			// These are the column, row and slice of voxel i in row-major order. For cols 16 and
			// rows 8, voxel 200 is at column 8, row 4, slice 1.
			final int[] pos = {i % cols, (i / cols) % rows, i / (cols * rows)};
			// Component d varies only along axis d, with one full period across the grid.
			for (int d = 0; d < dims; d++)
				field[d][i] = (float) Math.sin(2.0 * Math.PI * pos[d] / sizes[d]);
		}
		// The third pixel size is read only in 3D, because the 2D call passes just two values.
		final VelocityFieldCalculator calculator = new VelocityFieldCalculator(0.5, 0.5, 0.5, 0.1, cols, rows, slices,
			pixelSizes[0], pixelSizes[1], (dims == 3) ? pixelSizes[2] : 1.0f, 1.0f);
		final Method applyOperator = VelocityFieldCalculator.class.getDeclaredMethod("applyOperator", float[][].class);
		applyOperator.setAccessible(true);
		// The cast to Object makes invoke pass the 2D array as one argument instead of spreading
		// it as the varargs array.
		final float[][] velocities = calculator.forwardTransform((float[][]) applyOperator.invoke(calculator,
			(Object) field));
		assertEquals(dims, velocities.length);
		for (int d = 0; d < dims; d++)
			for (int i = 0; i < n; i++)
				assertEquals("component " + d + " at " + i, pixelSizes[d] * pixelSizes[d] * field[d][i],
					velocities[d][i], 1.0e-4);
	}

	@Test
	public void velocitiesOf2DAnd3DFieldsGiveTheFieldsBack()
		throws Exception
	{
		checkWaves(16, 16, 1, 1.0f, 1.0f);
		checkWaves(16, 8, 8, 1.0f, 1.0f, 1.0f);
		checkWaves(16, 8, 8, 1.0f, 1.5f, 2.0f);
	}
}
