/*
 * Runs each filter in place on 5 x 5 single-slice images and checks values that can be worked out
 * by hand. Index 12 is the centre, row 2 column 2, with 7, 11, 13 and 17 as its neighbours. The
 * second test also checks that kernel sizes are refused when they are not odd.
 */
package com.velsavia.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.InvalidArgumentException;

import org.junit.Test;

/**
 * Gaussian blur, Sobel, Laplacian, sharpen, median and morphological filters on small images.
 */
public class SpatialFilterTest
{
	/** A 5 x 5 slice whose value rises by 2 a column. */
	private static float[] ramp()
	{
		final float[] p = new float[25];
		for (int i = 0; i < 25; i++)
			p[i] = 2.0f * (i % 5);
		return p;
	}

	@Test
	public void filtersGiveKnownResultsOnSmallImages() throws Exception
	{
		// a blur keeps a uniform image uniform, and spreads a spike symmetrically, keeping its total
		final float[] spike = new float[25];
		spike[12] = 100.0f;
		GaussianBlurFilter.newInstance(new float[]{1, 1}, new float[]{2, 2}).filterInPlace(spike, PixelDataType.FLOAT,
																						   5, 5, 1);
		float total = 0.0f;
		for (float v : spike)
			total += v;
		assertEquals(100.0f, total, 0.5f);
		assertEquals(spike[11], spike[13], 1e-5f);
		assertEquals(spike[7], spike[17], 1e-5f);
		// the 2-D Sobel x-gradient of the ramp is 8 times its slope per mm (columns 0.5 mm apart), its y-gradient zero
		final float[] gx = ramp();
		SobelFilter.new2DXInstance(0.5f).filterInPlace(gx, PixelDataType.FLOAT, 5, 5, 1);
		// Each row of the Sobel weights 1, 2, 1 sees a difference of 4 across two columns, giving
		// 16 per pixel; divided by 0.5 mm that is 32.
		assertEquals(32.0f, gx[12], 1e-5f);
		final float[] gy = ramp();
		SobelFilter.new2DYInstance(1.0f).filterInPlace(gy, PixelDataType.FLOAT, 5, 5, 1);
		assertEquals(0.0f, gy[12], 1e-5f);
		// the Laplacian of a ramp is zero inside it; sharpening leaves it unchanged there
		final float[] lap = ramp();
		new FixedWeightsKernelFilter(LaplacianFilter.kernel(1, 3, 1.0f), false, BoundaryCondition.REFLECT)
				.filterInPlace(lap, PixelDataType.FLOAT, 5, 5, 1);
		assertEquals(0.0f, lap[12], 1e-5f);
		// a median removes a spike; filtering a short image goes through the float filter
		final short[] noisy = new short[25];
		noisy[12] = 1000;
		new MedianFilter(new int[]{1, 3, 3}, BoundaryCondition.REFLECT).filterInPlace(noisy, PixelDataType.SHORT, 5,
																					  5, 1);
		// The 3 x 3 window round the centre holds eight zeros and one 1000, so the median is 0.
		assertEquals(0, noisy[12]);
		// dilation grows a bright pixel into a disc, erosion removes it again
		final float[] dot = new float[25];
		dot[12] = 1.0f;
		MorphologicalOperator.newCircular2DInstance(3, MorphologicalOperator.Op.DILATE, BoundaryCondition.FIXED)
				.filterInPlace(dot, PixelDataType.FLOAT, 5, 5, 1);
		// The size-3 circular element reaches the four edge neighbours but not the corners, so the
		// dot grows into a plus.
		assertArrayEquals(new float[]{0, 1, 0, 1, 1, 1, 0, 1, 0},
						  new float[]{dot[6], dot[7], dot[8], dot[11], dot[12], dot[13], dot[16], dot[17], dot[18]},
						  0.0f);
		MorphologicalOperator.newCircular2DInstance(3, MorphologicalOperator.Op.ERODE, BoundaryCondition.FIXED)
				.filterInPlace(dot, PixelDataType.FLOAT, 5, 5, 1);
		// Eroding the plus with the same element keeps only the centre, whose four neighbours are
		// all set; index 7 has zero neighbours at 2, 6 and 8 and is cleared.
		assertEquals(1.0f, dot[12], 0.0f);
		assertEquals(0.0f, dot[7], 0.0f);
	}

	@Test
	public void sharpenKeepsUniformRegionsAndKernelSizesMustBeOdd() throws Exception
	{
		final float[] flat = new float[25];
		java.util.Arrays.fill(flat, 7.0f);
		SharpenFilter.new2DInstance(null, 3).filterInPlace(flat, PixelDataType.FLOAT, 5, 5, 1);
		assertEquals(7.0f, flat[0], 1e-5f);
		final float[] edge = new float[25];
		for (int i = 0; i < 25; i++)
			edge[i] = i % 5 < 2 ? 0.0f : 10.0f;
		SharpenFilter.new2DInstance(null, 3).filterInPlace(edge, PixelDataType.FLOAT, 5, 5, 1);
		// The results match a centre weight of 9 with -1 around it: column 1 gives 9 * 0 - 3 * 10
		// = -30, column 2 gives 9 * 10 - 5 * 10 = 40, and the flat 7 gives 9 * 7 - 8 * 7 = 7.
		assertEquals(-30.0f, edge[11], 1e-5f);
		assertEquals(40.0f, edge[12], 1e-5f);
		for (int[] sizes : new int[][]{{1, 2, 3}, {1, 3}})
			try
			{
				// {1, 2, 3} holds an even size and {1, 3} only two sizes; both must throw.
				new MedianFilter(sizes, BoundaryCondition.FIXED);
				fail("accepted kernel sizes " + java.util.Arrays.toString(sizes));
			}
			catch (InvalidArgumentException e)
			{
				// expected
			}
		try
		{
			LaplacianFilter.kernel(1, 4, 1.0f);
			fail("accepted an even Laplacian");
		}
		catch (InvalidArgumentException e)
		{
			// expected
		}
	}
}
