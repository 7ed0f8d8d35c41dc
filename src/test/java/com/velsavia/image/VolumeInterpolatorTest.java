/*
 * Samples a small float volume through VolumeInterpolator, with points given in millimetres around
 * the volume centre. Each result is compared with x + 10y + 100z at the matching voxel position.
 * The file also checks one-dimensional resampling through PixelDataType.resample and the index
 * mapping of each BoundaryCondition.
 */
package com.velsavia.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * A volume sampled at points on and off its grid, for each interpolation type and boundary condition.
 */
public class VolumeInterpolatorTest
{
	/** A 3 x 3 x 3 volume whose value is x + 10y + 100z, with 2 mm columns. */
	private static float[] volume()
	{
		final float[] v = new float[27];
		for (int z = 0, i = 0; z < 3; z++)
			for (int y = 0; y < 3; y++)
				for (int x = 0; x < 3; x++)
					v[i++] = x + 10 * y + 100 * z;
		return v;
	}

	private static VolumeInterpolator get(final InterpolationType type, final BoundaryCondition bc)
			throws InstantiationException
	{
		// Voxel sizes are 2, 1 and 1 mm in x, y and z. -1 is the value that FIXED gives outside
		// the volume, as the boundary test shows.
		return VolumeInterpolator.getInstance(volume(), PixelDataType.FLOAT, 3, 3, 3, 2.0f, 1.0f, 1.0f, bc, -1.0f,
											  type);
	}

	@Test
	public void everyTypeSamplesTheGridAndLinearInterpolatesBetween() throws Exception
	{
		// sample space has its origin at the centre voxel (111); x is in mm
		final float[] points = {0, 0, 0, 2, 0, 0, -2, -1, -1, 1, 0.5f, 0};
		for (InterpolationType type : VolumeInterpolator.getImplementedInterpolationTypes())
		{
			final float[] v = get(type, BoundaryCondition.REFLECT).interpolate(points, null);
			assertEquals(type.toString(), 111.0f, v[0], 0.01f);
			assertEquals(type.toString(), 112.0f, v[1], 0.01f);
			assertEquals(type.toString(), 0.0f, v[2], 0.01f);
		}
		// Linear interpolation gives 111 + 0.5 + 10 x 0.5 = 116.5.
		assertEquals(116.5f, get(InterpolationType.LINEAR, BoundaryCondition.FIXED).interpolate(points, null)[3],
					 1e-4f);
		// Nearest neighbour rounds both halves up, to voxel (2, 2, 1), which gives 2 + 20 + 100 =
		// 122.
		assertEquals(122.0f, get(InterpolationType.NEAREST_NEIGHBOUR, BoundaryCondition.FIXED)
				.interpolate(points, null)[3], 0.0f);
	}

	@Test
	public void linesAreResampledByAveragingOrInterpolating() throws Exception
	{
		final short[] line = {0, 2, 4, 6, 8};
		// By averaging, the pairs (0, 2) and (4, 6) give 1 and 5, and the lone last pixel gives 8.
		// NN takes every second pixel.
		assertArrayEquals(new short[]{1, 5, 8}, (short[])PixelDataType.SHORT.resample(2.0, line, null,
				InterpolationType.LINEAR, SubSampleType.BY_AVERAGING));
		assertArrayEquals(new short[]{0, 4, 8}, (short[])PixelDataType.SHORT.resample(2.0, line, null,
				InterpolationType.LINEAR, SubSampleType.NN));
		// up-sampled pixels are sampled at their centres, -0.25, 0.25, 0.75, ... input pixels, clamped at the edges
		assertArrayEquals(new float[]{0, 0.5f, 1.5f, 2.5f, 3.5f, 4}, (float[])PixelDataType.FLOAT.resample(0.5,
				new float[]{0, 2, 4}, null, InterpolationType.LINEAR, SubSampleType.NN), 0.0f);
		// Each input pixel is repeated twice.
		assertArrayEquals(new float[]{0, 0, 2, 2, 4, 4}, (float[])PixelDataType.FLOAT.resample(0.5,
				new float[]{0, 2, 4}, null, InterpolationType.NEAREST_NEIGHBOUR, SubSampleType.NN), 0.0f);
		final byte[] rgb = (byte[])PixelDataType.RGB_INTERLACED.resample(2.0, new byte[]{10, 20, 30, 30, 40, 50},
				null, InterpolationType.LINEAR, SubSampleType.BY_AVERAGING);
		// Each channel is averaged over the two pixels, for example (10 + 30) / 2 = 20.
		assertArrayEquals(new byte[]{20, 30, 40}, rgb);
	}

	@Test
	public void boundaryConditionsGiveTheValuesOutside() throws Exception
	{
		// one column beyond the last: x index 3
		final float[] outside = {4, 0, 0};
		assertEquals(-1.0f, get(InterpolationType.NEAREST_NEIGHBOUR, BoundaryCondition.FIXED)
				.interpolate(outside, null)[0], 0.0f);
		assertEquals(110.0f, get(InterpolationType.NEAREST_NEIGHBOUR, BoundaryCondition.PERIODIC)
				.interpolate(outside, null)[0], 0.0f);
		// Periodic wraps index 3 to 0, giving 110. Reflect mirrors it to 2, giving 112, repeating
		// the edge pixel, as getIndex shows below with -1 to 0 and -2 to 1.
		assertEquals(112.0f, get(InterpolationType.NEAREST_NEIGHBOUR, BoundaryCondition.REFLECT)
				.interpolate(outside, null)[0], 0.0f);
		assertArrayEquals(new int[]{4, 0, 1, 1}, new int[]{BoundaryCondition.PERIODIC.getIndex(-1, 5),
				BoundaryCondition.REFLECT.getIndex(-1, 5), BoundaryCondition.REFLECT.getIndex(-2, 5),
				BoundaryCondition.PERIODIC.getIndex(11, 5)});
		// FIXED leaves an index outside 0 to 4 unchanged.
		assertEquals(7, BoundaryCondition.FIXED.getIndex(7, 5));
		try
		{
			VolumeInterpolator.getInstance(volume(), PixelDataType.FLOAT, 3, 3, 3, 1, 1, 1, BoundaryCondition.FIXED,
										   0.0f, InterpolationType.SINC_IN_PLANE_LINEAR_OTHERWISE);
			fail("made an interpolator of an unimplemented type");
		}
		catch (InstantiationException e)
		{
			// expected
		}
	}
}
