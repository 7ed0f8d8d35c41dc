package com.velsavia.multisliceimage.roi;

import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.BitSet;
import com.velsavia.util.IntensityRelation;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.vecmath.Point3i;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * ROIs make masks of a 6 x 6 image of 1 mm pixels, combined by union, intersection or
 * exclusive-or, and contours are traced from an image at a threshold.
 */
public class ROIMaskTest
{
	private static final int N = 6;

	private static RectangularROI rect(double c0, double r0, double c1, double r1) throws ROIException
	{
		return new RectangularROI(c0 - (N / 2.0), r0 - (N / 2.0), c1 - c0, r1 - r0);
	}

	private static int maskCount(List<ROI> rois, CombineMode mode, MaskMode maskMode) throws ROIException
	{
		BitSet mask = new BitSet(N * N);
		ROI.getStats(rois, mask, PixelDataType.BINARY, N, N, 0, 1.0F, 1.0F, mode, MaskAction.MASK_INSIDE, maskMode,
			1.0, null);
		return mask.cardinality();
	}

	@Test
	public void roisMakeCombinedMasks() throws Exception
	{
		// two 3 x 3 squares overlapping in a 2 x 2 square
		List<ROI> rois = Arrays.<ROI>asList(rect(0, 0, 3, 3), rect(1, 1, 4, 4));
		assertEquals(14, maskCount(rois, CombineMode.UNION, MaskMode.HALF));
		assertEquals(4, maskCount(rois, CombineMode.INTERSECTION, MaskMode.HALF));
		assertEquals(10, maskCount(rois, CombineMode.XOR, MaskMode.HALF));

		// a thin rectangle covers no pixel centre, but touches two pixels
		List<ROI> thin = Arrays.<ROI>asList(rect(0.6, 0.2, 1.4, 0.8));
		assertEquals(0, maskCount(thin, CombineMode.UNION, MaskMode.HALF));
		assertEquals(2, maskCount(thin, CombineMode.UNION, MaskMode.ANY));
	}

	@Test
	public void masksSetPixelsInsideOrOutside() throws Exception
	{
		float[] pixels = new float[N * N];
		Arrays.fill(pixels, 8.0F);
		ROI.getStats(Arrays.<ROI>asList(rect(0, 0, 2, 2)), pixels, PixelDataType.FLOAT, N, N, 0, 1.0F, 1.0F,
			CombineMode.UNION, MaskAction.MASK_OUTSIDE, MaskMode.HALF, 0.0, null);
		assertEquals(8.0F, pixels[N + 1], 0.0F);
		assertEquals(0.0F, pixels[2], 0.0F);

		// a soft mask blends an edge pixel by the part of it masked
		Arrays.fill(pixels, 8.0F);
		ROI.getStats(Arrays.<ROI>asList(rect(0, 0, 2.5, 2)), pixels, PixelDataType.FLOAT, N, N, 0, 1.0F, 1.0F,
			CombineMode.UNION, MaskAction.MASK_OUTSIDE_SOFT, MaskMode.HALF, 0.0, null);
		assertEquals(8.0F, pixels[1], 0.0F);
		assertEquals(4.0F, pixels[2], 0.0F);
		assertEquals(0.0F, pixels[3], 0.0F);
	}

	@Test
	public void contoursAreTracedAtAThreshold() throws Exception
	{
		float[] pixels = new float[2 * N * N];
		// on slice 1: a bright 2 x 3 block with a dark hole at its middle-left, and a bright spot
		for (int j = 1; j < 4; j++)
			for (int i = 1; i < 3; i++)
				pixels[(N * N) + (j * N) + i] = 10.0F;
		pixels[(N * N) + (5 * N) + 5] = 10.0F;
		List<ROI> contours = ContourROI.getInstances(pixels, PixelDataType.FLOAT, null, null, 1, N, N, 1.0F, 1.0F,
			(byte)2, 5.0, IntensityRelation.HYPERINTENSE, false, false);
		assertEquals(2, contours.size());
		double total = 0.0;
		for (ROI c : contours)
		{
			assertEquals(1, c.getSlice());
			assertEquals(ContourROI.class, c.getClass());
			total += c.getSquareArea();
		}
		assertEquals(7.0, total, 1e-9);

		// below the threshold, the dark background with two holes in it
		List<ROI> dark = ContourROI.getInstances(pixels, PixelDataType.FLOAT, null, null, 1, N, N, 1.0F, 1.0F,
			(byte)0, 5.0, IntensityRelation.HYPOINTENSE, true, false);
		assertEquals(1, dark.size());
		assertEquals(N * N - 7.0, dark.get(0).getSquareArea(), 1e-9);
	}

	@Test
	public void contourWorkerAddsTheContourAroundTheSeed() throws Exception
	{
		float[] pixels = new float[N * N];
		pixels[(1 * N) + 1] = pixels[(1 * N) + 2] = 10.0F;   // a 2-pixel blob
		pixels[(4 * N) + 4] = 10.0F;                          // a spot elsewhere
		// the image and frame, as the viewer hands them in, answering only what the worker asks
		ReadableImage image = (ReadableImage)Proxy.newProxyInstance(ReadableImage.class.getClassLoader(),
			new Class<?>[] { ReadableImage.class }, (proxy, method, args) ->
			{
				switch (method.getName())
				{
					case "getPix": return pixels;
					case "getPixelDataType": return PixelDataType.FLOAT;
					case "getNCols": case "getNRows": return N;
					case "getPixelXSize": case "getPixelYSize": return 1.0F;
					default: throw new UnsupportedOperationException(method.getName());
				}
			});
		List<ROI> added = new ArrayList<ROI>();
		CountDownLatch addedLatch = new CountDownLatch(1);
		CanAddROIToFrame frame = (CanAddROIToFrame)Proxy.newProxyInstance(CanAddROIToFrame.class.getClassLoader(),
			new Class<?>[] { CanAddROIToFrame.class }, (proxy, method, args) ->
			{
				if (method.getName().equals("addROIs"))
				{
					added.addAll((List<ROI>)args[0]);
					addedLatch.countDown();
				}
				return null;
			});
		ContourWorker worker = new ContourWorker(new Point3i(2, 1, 0), image, null, ContourMode.MOUSE_MINUS_DELTA,
			2, 0.0, 0.0, 5.0, 0, true, false, frame, false);
		worker.execute();
		assertEquals(1, worker.get().size());
		assertTrue(addedLatch.await(10, TimeUnit.SECONDS));
		assertEquals(1, added.size());
		assertEquals(2.0, added.get(0).getSquareArea(), 1e-9);

		// a fixed range of 5 to 15 leaves out the blob's pixel brighter than 15
		pixels[(1 * N) + 1] = 20.0F;
		worker = new ContourWorker(new Point3i(2, 1, 0), image, null, ContourMode.FIXED, 2, 5.0, 15.0, 1.0, 0, true,
			false, frame, false);
		worker.execute();
		assertEquals(1.0, worker.get().get(0).getSquareArea(), 1e-9);
	}
}
