package com.velsavia.multisliceimage.roi;

import com.velsavia.image.PixelDataType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * Statistics of ROIs over a 4 x 4 x 2 image whose pixel values are their indices, with pixels
 * 0.5 mm wide and 2 mm high.
 */
public class ROIStatsTest
{
	private static final int N = 4;
	private static final float W = 0.5F, H = 2.0F;

	private static float[] image()
	{
		float[] pixels = new float[2 * N * N];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = i;
		return pixels;
	}

	/**
	 * Returns a rectangle over pixels [c0, c1) x [r0, r1) of a slice.
	 */
	private static RectangularROI pixels(int c0, int r0, int c1, int r1, int slice) throws ROIException
	{
		RectangularROI r = new RectangularROI(ROI.pixPosToMm(c0, N, W), ROI.pixPosToMm(r0, N, H), (c1 - c0) * W, (r1 - r0) * H);
		r.setSlice(slice);
		return r;
	}

	@Test
	public void statisticsOfKnownPixels() throws Exception
	{
		float[] pixels = image();
		// pixels (1,1), (2,1), (1,2), (2,2) of slice 1 hold 21, 22, 25, 26
		ROI roi = pixels(1, 1, 3, 3, 1);
		ROIStats stats = roi.getStats(pixels, PixelDataType.FLOAT, N, N, N * N, W, H, null);
		assertEquals(4.0, stats.area, 1e-9);
		assertEquals(23.5, stats.mean, 1e-9);
		assertEquals(Math.sqrt(4.25), stats.stddev, 1e-9);
		assertEquals(21.0, stats.min, 1e-9);
		assertEquals(26.0, stats.max, 1e-9);

		// the printed row has the columns asked for
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		roi.setAnnotation("core");
		roi.printStats(new PrintStream(out, true), pixels, N, N, W, H, PixelDataType.FLOAT, null,
			false, true, true, true, true, false, true, true, false, false, true, false, false, "\t");
		assertEquals("core\t2\t4.000000\t23.500000\t21.000000\t26.000000\t10.000000", out.toString().trim());

		// with no pixels, only the area is measured
		ROIStats area = roi.getStats(null, null, N, N, 0, W, H, null);
		assertEquals(4.0, area.area, 1e-9);
		assertFalse(area.validIntensityStats);
	}

	@Test
	public void statisticsAreCumulatedAndSorted() throws Exception
	{
		float[] pixels = image();
		ROI small = pixels(3, 3, 4, 4, 0);      // 15
		ROI wide = pixels(0, 0, 4, 1, 0);       // 0, 1, 2, 3
		ROI upper = pixels(0, 0, 2, 2, 1);      // 16, 17, 20, 21
		List<ROIStats> all = new ArrayList<ROIStats>();
		for (ROI r : Arrays.asList(small, wide, upper))
			all.add(r.getStats(pixels, PixelDataType.FLOAT, N, N, r.getSlice() * N * N, W, H, null));
		ROIStats total = ROIStats.getCumulativeStats(all, PixelDataType.FLOAT);
		// the area summed over slices is the volume divided by the slice thickness
		assertEquals(9.0, total.area, 1e-9);
		assertEquals((15.0 + 6.0 + 74.0) / 9.0, total.mean, 1e-9);

		List<ROI> rois = new ArrayList<ROI>(Arrays.asList(upper, small, wide));
		Collections.sort(rois, new StatsComparator(StatsType.MEAN, pixels, PixelDataType.FLOAT, N, N, W, H, null));
		assertEquals(Arrays.asList(wide, small, upper), rois);
		Collections.sort(rois, new StatsComparator(StatsType.AREA, pixels, PixelDataType.FLOAT, N, N, W, H, null));
		assertEquals(small, rois.get(0));
		Collections.sort(rois, new StatsComparator(StatsType.SLICE, pixels, PixelDataType.FLOAT, N, N, W, H, null));
		assertEquals(upper, rois.get(2));
	}

	@Test
	public void aRadialDividerSplitsAHollowRoiIntoSegments() throws Exception
	{
		// a ring between squares of 8 and 4 mm about the centre of a 10 x 10 image of 1 mm pixels
		float[] ones = new float[100];
		Arrays.fill(ones, 1.0F);
		HollowROI ring = new HollowROI(Arrays.<ROI>asList(new RectangularROI(-4, -4, 8, 8), new RectangularROI(-2, -2, 4, 4)),
			ROIState.NORMAL);
		RadialDivider divider = new RadialDivider(0, 4, 0.0, false, null);
		ROIStats[] segments = divider.getStats(new ROI[] { ring }, 0, ones, PixelDataType.FLOAT, 10, 10, 0, 1.0F, 1.0F, null);
		assertEquals(4, segments.length);
		for (ROIStats s : segments)
		{
			assertEquals(12.0, s.area, 1e-9);
			assertEquals(1.0, s.mean, 1e-9);
		}
	}

	@Test
	public void aRadialDividerHandleCanBeGrabbedAndTurnedOnceDrawn() throws Exception
	{
		// the same ring shown 10 times enlarged: its centre at (50, 50) and the handle of the first
		// segment 1.1 times the outer square's half width along it
		List<ROI> ring = Arrays.<ROI>asList(new RectangularROI(-4, -4, 8, 8), new RectangularROI(-2, -2, 4, 4));
		RadialDivider divider = new RadialDivider(0, 4, 0.0, false, null);
		java.awt.Graphics g = new java.awt.image.BufferedImage(100, 100, java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics();
		java.awt.Rectangle view = new java.awt.Rectangle(0, 0, 10, 10);
		divider.draw(g, 8, 0, view, 100, 100, 0, 0, 10, 10, 1.0F, 1.0F, ring);
		assertNotNull("handle not grabbed", divider.getHandleUnder(new java.awt.Point(94, 50), 0));
		divider.setTheta(new java.awt.Point(50, 90), 0);
		assertEquals(Math.PI / 2, divider.getTheta(), 1e-9);
		divider.draw(g, 8, 0, view, 100, 100, 0, 0, 10, 10, 1.0F, 1.0F, ring);
		assertNotNull("turned handle not grabbed", divider.getHandleUnder(new java.awt.Point(50, 94), 0));
	}
}
