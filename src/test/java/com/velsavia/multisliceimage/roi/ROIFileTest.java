/*
 * Writes ROIs of every kind to text with ROI.write and reads them back with ROI.getROIs, comparing
 * class, equality, slice, colour, annotation, deletion, reload flag, image source and group uid.
 * The write is given the pixels of a blank image, so the statistics lines are checked too. A ROI
 * read without image source or pixels is written again and reads back equal. Malformed texts must
 * be refused with an IOException whose message names the line at fault.
 */
package com.velsavia.multisliceimage.roi;

import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * ROIs written to a ROI file are read back equal, with their annotations, colours, slices and
 * deletion; a malformed file is refused with the line at fault.
 */
public class ROIFileTest
{
	private static List<ROI> read(String text) throws IOException
	{
		// The text goes in as UTF-8 bytes through the stream form of getROIs.
		return ROI.getROIs(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void roisAreWrittenAndReadBack() throws Exception
	{
		List<ROI> rois = new ArrayList<ROI>();
		rois.add(new RectangularROI(-5.25, -4.0, 10.5, 8.0));
		rois.add(new EllipticalROI(1.0, 2.0, 3.0, 1.5, Math.toRadians(30.0), (byte)0, ROIState.NORMAL));
		rois.add(new IrregularROI(new double[] { 0, 4, 0 }, new double[] { 0, 0, 3 }, 3, ROIState.NORMAL));
		SplineROI spline = new SplineROI(new double[] { -2, 2, 2, -2 }, new double[] { -2, -2, 2, 2 }, true, ROIState.NORMAL);
		rois.add(spline);
		rois.add(new OpenSplineROI(spline));
		rois.add(new LineROI(-1.0, -2.0, 3.0, 4.0));
		rois.add(new CurvedLineROI(new double[] { 0, 3, 3 }, new double[] { 0, 0, 4 }, 3, ROIState.NORMAL));
		rois.add(new HollowROI(Arrays.<ROI>asList(new RectangularROI(-1, -1, 2, 2), new RectangularROI(-3, -3, 6, 6)),
			ROIState.NORMAL));
		rois.add(new Marker(1.5, -2.5));
		Text text = new Text(0.0, 0.0);
		text.setAnnotation("a \"quoted\" note");
		rois.add(text);
		rois.add(new RadialDivider(0, 6, Math.PI / 3.0, false, null));
		for (int i = 0; i < rois.size(); i++)
		{
			// Slice i and colour i % 8 give each ROI its own slice and a colour from 0 to 7.
			rois.get(i).setSlice(i);
			rois.get(i).setUserColour((byte)(i % 8));
		}
		rois.get(0).setAnnotation("Left Caudate");
		rois.get(2).markDeleted();
		// Grouping gives both ROIs the same group uid, which has to survive the round trip.
		ROI.group(Arrays.asList(rois.get(1), rois.get(3)));

		StringWriter writer = new StringWriter();
		// with the pixels of an 8 x 8 image of as many slices, the statistics of each ROI are written too
		ROI.write(rois, writer, "test image", new float[8 * 8 * rois.size()], 8, 8, 1.0F, 1.0F,
			com.velsavia.image.PixelDataType.FLOAT, null);
		// An all-zero 8 x 8 image of 1 mm pixels gives area 64 mm², mean 0 and standard deviation
		// 0.
		assertTrue(writer.toString().contains("Stats Area=64.000000; Mean=0.000000; Std Dev=0.000000"));
		List<ROI> back = read(writer.toString());

		assertEquals(rois.size(), back.size());
		for (int i = 0; i < rois.size(); i++)
		{
			ROI a = rois.get(i), b = back.get(i);
			assertEquals(a.getClass(), b.getClass());
			assertEquals(a.toString(), a, b);
			assertEquals(i, b.getSlice());
			// A RadialDivider's user colour is not compared after reading.
			if (!(b instanceof RadialDivider))
				assertEquals(a.getUserColour(), b.getUserColour());
			assertEquals(a.getAnnotation(), b.getAnnotation());
			assertEquals(a.isDeleted(), b.isDeleted());
			// Every ROI read from a file is marked as reloaded and carries the image source named
			// when it was written.
			assertTrue(b.isReloaded());
			assertEquals("test image", b.getImageSource());
			assertEquals(a.getGroupUid(), b.getGroupUid());
		}
		// The hollow ROI's area is compared as well.
		assertEquals(a(rois.get(7)), a(back.get(7)), 1e-9);
	}

	@Test
	public void roisReadWithoutHistoryAreWrittenBack() throws Exception
	{
		StringWriter writer = new StringWriter();
		// No image source, no pixels and zero sizes: the ROI is written without statistics and
		// must still read back equal.
		ROI.write(read("ROI Marker\nX=1; Y=2\nSlice=2\nEnd\n"), writer, null, null, 0, 0, 1.0F, 1.0F, null, null);
		assertEquals(new Marker(1.0, 2.0), read(writer.toString()).get(0));
	}

	private static double a(ROI roi)
	{
		return roi.getSquareArea();
	}

	@Test
	public void malformedFilesAreRefusedWithTheLine() throws Exception
	{
		String[] bad = {
			"ROI Rectangular\nX=1; Y=2; Width=w; Height=3\nEnd\n",
			"ROI Rectangular\nX=1; Y=2; Width=-4; Height=3\nEnd\n",
			"ROI Rectangular\nX=1; Y=2; Width=4; Height=3\nSlice=1\nColour=1\n\nShade=3\nEnd\n",
			"# a comment\nROI Pentagon\nX=1\nEnd\n",
			"ROI Marker\nX=1; Y=2\nSlice=1\n",
		};
		// A bad width value is blamed on its own line; a negative width, or an End that never
		// comes, on the ROI's first line; an unknown key after a blank line on the text's sixth
		// line; an unknown type on the line after the comment.
		String[] line = { "line 2", "line 1", "line 6", "line 2", "line 1" };
		for (int i = 0; i < bad.length; i++)
			try
			{
				read(bad[i]);
				fail("accepted " + bad[i]);
			}
			catch (IOException e)
			{
				assertTrue(e.getMessage(), e.getMessage().contains(line[i]));
			}
		// a well-formed file of the same kind is read
		assertEquals(new Marker(1.0, 2.0), read("ROI Marker\nX=1; Y=2\nSlice=2\nEnd\n").get(0));
	}
}
