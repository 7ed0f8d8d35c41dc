/*
 * Writes the JimStats test image and an ROI file as text, runs Roi2Atlas in a child JVM through
 * JimStatsTest.run, and checks the label table it prints and the atlas it writes beside the image.
 * A second test checks that an ROI without an annotation makes it exit with the ROI error.
 */
package com.velsavia.apps.util;

import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Roi2Atlas, from its start, makes an atlas from an annotated ROI file over an image made for
 * the test (3 x 2 x 2 voxels of 0.5 x 2 mm, so that voxel columns start at -0.75, -0.25 and
 * 0.25 mm and rows at -2 and 0 mm).
 */
public class Roi2AtlasTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File rois(String text) throws Exception
	{
		// newFile throws if the name already exists, so each test can call rois only once.
		File file = this.folder.newFile("rois.roi");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void annotationsBecomeLabels() throws Exception
	{
		String base = JimStatsTest.image(this.folder.getRoot(), "brain");
		// ROI slices count from 1: the rectangles cover column 0 of both rows and columns 1 and 2
		// of row 0 on the first slice, and the triangle lies on the second.
		File rois = rois(
			"ROI Rectangular\nX=-0.75; Y=-2; Width=0.5; Height=4\nSlice=1\nAnnotation=\"r  caudate\"\nEnd\n" +
			"ROI Rectangular\nX=-0.25; Y=-2; Width=1; Height=2\nSlice=1\nAnnotation=\"Putamen\"\nEnd\n" +
			"ROI Irregular\nNPoints=3; -0.75, -2; 0.75, -2; 0.75, 2\nSlice=2\nAnnotation=\"left caudate\"\nEnd\n");
		Object[] r = JimStatsTest.run(Roi2Atlas.class, base, rois.getPath());
		String out = (String)r[1];
		assertEquals(out, ExitStatus.NORMAL.getStatus(), r[0]);
		// one label an annotation, in the annotation order: by structure, then side
		assertTrue(out, out.contains("Label\tRegion\n1\tLeft Caudate\n2\tRight Caudate\n3\tPutamen\n"));
		try (NIFTIImage atlas = new NIFTIImage(base + "_atlas", "r"))
		{
			// Atlas slice 0 holds Right Caudate (2) in column 0 and Putamen (3) in columns 1 and 2
			// of row 0; columns 1 and 2 of row 1 stay unlabelled at 0.
			assertArrayEquals(new short[] { 2, 3, 3, 2, 0, 0 }, (short[])atlas.getSlice(0));
			assertArrayEquals(new short[] { 1, 1, 1, 0, 1, 1 }, (short[])atlas.getSlice(1));
		}
	}

	@Test
	public void anUnannotatedRoiIsRefused() throws Exception
	{
		String base = JimStatsTest.image(this.folder.getRoot(), "brain");
		File rois = rois("ROI Irregular\nNPoints=3; -0.75, -2; 0.75, -2; 0.75, 2\nSlice=1\nEnd\n");
		Object[] r = JimStatsTest.run(Roi2Atlas.class, base, rois.getPath());
		assertEquals(ExitStatus.ROI_ERROR.getStatus(), r[0]);
		assertTrue((String)r[1], ((String)r[1]).contains("is not annotated"));
		assertTrue((String)r[1], ((String)r[1]).contains("all ROIs must be annotated"));
	}
}
