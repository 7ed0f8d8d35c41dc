/*
 * Checks the sample grids Cuboid lays over its planes and background, how pixel sizes and sample
 * counts trade against the field of view, its corner order, and its edges projected into a view
 * and split at a slice depth. Each test starts from the cuboid built by cuboid(), and the worked
 * numbers below derive from it.
 */
package com.velsavia.geom3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Test;

/**
 * The resampling cuboid of the MPR views: its planes, its sizes and its projected outline.
 */
public class CuboidTest
{
	/**
	 * 4 columns of 2 mm, 3 rows of 1 mm and 2 slices of 5 mm, centred at (10, 0, 0).
	 */
	private static Cuboid cuboid()
	{
		return new Cuboid(10.0f, 0.0f, 0.0f, new Vector3f(2.0f, 0.0f, 0.0f), new Vector3f(0.0f, 1.0f, 0.0f),
						  new Vector3f(0.0f, 0.0f, 5.0f), 4, 3, 2);
	}

	@Test
	public void planesAreSampledAboutTheCentreWithSlicesRunningAgainstTheirStep()
	{
		final Cuboid cuboid = cuboid();
		final float[] xy = cuboid.getXYPlane();
		assertEquals(3 * 4 * 3, xy.length);
		// Samples sit at pixel centres about the centre: x starts at 10 - (4 - 1)/2 × 2 = 7 and y
		// at -(3 - 1)/2 × 1 = -1. Columns run fastest, so entry 12 (sample 4) starts row two.
		assertArrayEquals(new float[]{7.0f, -1.0f, 0.0f}, new float[]{xy[0], xy[1], xy[2]}, 1e-6f);
		assertArrayEquals(new float[]{9.0f, -1.0f, 0.0f}, new float[]{xy[3], xy[4], xy[5]}, 1e-6f);
		assertArrayEquals(new float[]{7.0f, 0.0f, 0.0f}, new float[]{xy[12], xy[13], xy[14]}, 1e-6f);
		// across the YZ plane go the slices, from the far end of the slice step back
		final float[] yz = cuboid.getYZPlane();
		assertEquals(3 * 2 * 3, yz.length);
		// Slices run fastest here, from z = (2 - 1)/2 × 5 = 2.5 to -2.5, with x held at the
		// centre.
		assertArrayEquals(new float[]{10.0f, -1.0f, 2.5f}, new float[]{yz[0], yz[1], yz[2]}, 1e-6f);
		assertArrayEquals(new float[]{10.0f, -1.0f, -2.5f}, new float[]{yz[3], yz[4], yz[5]}, 1e-6f);
		// down the XZ plane go the slices
		final float[] xz = cuboid.getXZPlane();
		// Entry 12 is sample 4, the first of the second slice row.
		assertArrayEquals(new float[]{7.0f, 0.0f, -2.5f}, new float[]{xz[12], xz[13], xz[14]}, 1e-6f);
		// the background plane covers twice the field of view at the same spacing
		final float[] background = cuboid.getBackgroundXYPlane();
		assertEquals(3 * 8 * 6, background.length);
		// The 8 × 6 grid starts at 10 - 7/2 × 2 = 3 and at -5/2 × 1 = -2.5.
		assertArrayEquals(new float[]{3.0f, -2.5f, 0.0f}, new float[]{background[0], background[1], background[2]}, 1e-6f);
	}

	@Test
	public void pixelSizesKeepTheFieldOfViewAndSampleCountsKeepThePixelSize()
	{
		final Cuboid cuboid = cuboid();
		final Cuboid copy = cuboid.clone();
		copy.setPixelSizes(new float[]{1.0f, 1.0f, 10.0f});
		// The 8 mm, 3 mm and 10 mm extents are kept, as 8 columns of 1 mm, 3 rows and 1 slice of
		// 10 mm.
		assertArrayEquals(new int[]{8, 3, 1}, copy.getNSamples());
		assertArrayEquals(new float[]{1.0f, 1.0f, 10.0f}, copy.getPixelSizes(), 1e-6f);
		// Changing a count keeps the pixel size, so the width becomes 20 mm.
		copy.setNSamples(0, 20);
		assertEquals(1.0f, copy.getPixelXSize(), 1e-6f);
		copy.setCentre(new Point3f(0.0f, 0.0f, 0.0f));
		// the original is untouched
		assertArrayEquals(new int[]{4, 3, 2}, cuboid.getNSamples());
		assertArrayEquals(new float[]{2.0f, 1.0f, 5.0f}, cuboid.getPixelSizes(), 1e-6f);
		assertEquals(new Point3f(10.0f, 0.0f, 0.0f), cuboid.getCentre());
	}

	@Test
	public void edgesAreSplitAtTheSliceSeenAlongZ()
	{
		final float halfPi = (float) (Math.PI / 2.0);
		// an axial view: x to the right, y down
		final Point2D p = Cuboid.projectToView(halfPi, halfPi, new Point3d(3.0, 4.0, 7.0));
		assertEquals(3.0, p.getX(), 1e-6);
		assertEquals(4.0, p.getY(), 1e-6);
		// the corners: bit 2 along the columns, bit 0 along the rows, bit 1 along the slices
		final Point3f[] corners = cuboid().getCorners();
		// The corners lie half of each extent from the centre: x is 6 or 14, y is ±1.5 and z is
		// ±5.
		assertEquals(new Point3f(6.0f, -1.5f, -5.0f), corners[0]);
		assertEquals(new Point3f(14.0f, -1.5f, -5.0f), corners[4]);
		assertEquals(new Point3f(6.0f, 1.5f, -5.0f), corners[1]);
		assertEquals(new Point3f(6.0f, -1.5f, 5.0f), corners[2]);
		// a slice through the middle: the near face and half of each edge along z are in front
		final List<Line2D> front = cuboid().getProjectedEdgesWRTZ(halfPi, halfPi, 0.0f, false);
		final List<Line2D> behind = cuboid().getProjectedEdgesWRTZ(halfPi, halfPi, 0.0f, true);
		// At z = 0 the four edges along z are halved, so each side gets four face edges and four
		// halves.
		assertEquals(8, front.size());
		assertEquals(8, behind.size());
		// a slice beyond the cuboid leaves every edge in front of it
		assertEquals(12, cuboid().getProjectedEdgesWRTZ(halfPi, halfPi, 6.0f, false).size());
		assertEquals(0, cuboid().getProjectedEdgesWRTZ(halfPi, halfPi, 6.0f, true).size());
	}
}
