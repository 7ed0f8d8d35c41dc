/*
 * Runs the Particle command on an image of four rectangular blobs and reads back the ROIs it
 * writes, then checks the threshold expression parser and the Particle2 bit mask directly. The
 * blob sizes make every expected count, area and Feret length a known number, so each threshold
 * and minimum size picks out a known subset of blobs.
 */
package com.velsavia.apps.particle;

import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3i;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Particle analysis, run behind the licence check of Particle, on an image of known blobs.
 */
public class ParticleTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes a 40 x 30 image, 1 mm pixels: blobs of 200 of 10 x 4, 5 x 5 and 3 x 2 pixels, and one of 50.
	 */
	private String blobs() throws Exception
	{
		NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short) 40, (short) 30, (short) 1);
		image.setPixelSpacing(new Float[] {1.0F, 1.0F, 1.0F});
		float[] pixels = new float[40 * 30];
		// Each row is x, y, width, height and value; no two blobs touch, so each forms one
		// particle.
		int[][] blobs = {{2, 2, 10, 4, 200}, {20, 10, 5, 5, 200}, {30, 24, 3, 2, 200}, {5, 20, 4, 4, 50}};
		for (int[] b : blobs)
			for (int y = b[1]; y < b[1] + b[3]; y++)
				for (int x = b[0]; x < b[0] + b[2]; x++)
					pixels[y * 40 + x] = b[4];
		image.putSlice(pixels, 0);
		String base = new File(this.folder.getRoot(), "blobs").getPath();
		image.write(base);
		image.close();
		return base;
	}

	@Test
	public void countsAndMeasuresTheParticlesAboveTheThreshold() throws Exception
	{
		File rois = new File(this.folder.getRoot(), "particles.roi");
		// GT 100 keeps only the three blobs of 200, and -R names the ROI file to write.
		assertEquals(ExitStatus.NORMAL, Particle.run(new String[] {"-e", "GT 100", "-R", rois.getPath(), this.blobs()}));
		List<ROI> found;
		try (FileInputStream in = new FileInputStream(rois))
		{
			found = ROI.getROIs(in);
		}
		assertEquals(3, found.size());
		List<Double> areas = new ArrayList<Double>();
		double longest = 0.0;
		for (ROI roi : found)
		{
			// Areas with 1 mm pixels: 3 x 2 = 6, 5 x 5 = 25 and 10 x 4 = 40.
			areas.add(roi.getStats(null, null, 40, 30, 0, 1.0f, 1.0f, null).area);
			// The longest Feret diameter is the diagonal of the 10 x 4 blob.
			longest = Math.max(longest, roi.getFeret().getMax());
		}
		// Sorted so the checks do not depend on the order in which the ROIs were written.
		Collections.sort(areas);
		assertEquals(6.0, areas.get(0), 0.01);
		assertEquals(25.0, areas.get(1), 0.01);
		assertEquals(40.0, areas.get(2), 0.01);
		assertEquals(Math.sqrt(10 * 10 + 4 * 4), longest, 0.01);
	}

	@Test
	public void smallParticlesAreDroppedAndABadExpressionIsRefused() throws Exception
	{
		String image = this.blobs();
		File rois = new File(this.folder.getRoot(), "large.roi");
		// The band 40 to 250 also takes in the blob of 50, while -min 10 drops the 3 x 2 blob of
		// only 6 pixels.
		assertEquals(ExitStatus.NORMAL, Particle.run(new String[] {"-e", "GE 40 AND LE 250", "-min", "10", "-R",
			rois.getPath(), image}));
		try (FileInputStream in = new FileInputStream(rois))
		{
			assertEquals(3, ROI.getROIs(in).size()); // 10 x 4, 5 x 5 and the 4 x 4 blob of 50, not the 3 x 2
		}
		// An unknown comparison makes run return INVALID_ARGUMENT rather than throw.
		assertEquals(ExitStatus.INVALID_ARGUMENT, Particle.run(new String[] {"-e", "ABOVE 100", image}));
	}

	@Test
	public void thresholdExpressionsJoinComparisonsLeftToRight() throws Exception
	{
		// GE is inclusive and LT exclusive, so 100 passes and 200 does not.
		ThresholdExpression band = ThresholdExpression.parse("GE 100 AND LT 200");
		assertTrue(band.accepts(100));
		assertFalse(band.accepts(200));
		// Keywords are accepted in lower case too.
		ThresholdExpression outside = ThresholdExpression.parse("lt 0 or gt 10");
		assertTrue(outside.accepts(-1) && outside.accepts(11));
		assertFalse(outside.accepts(5));
		// A missing number, a non-number, an unknown joiner and a trailing joiner each throw
		// ParseException.
		for (String bad : new String[] {"GT", "GT x", "GT 1 XOR LT 2", "GT 1 AND"})
			try
			{
				ThresholdExpression.parse(bad);
				fail(bad);
			}
			catch (ParseException e)
			{
				// expected
			}
	}

	@Test
	public void particlesJoinByTheEdgeModeAndTheirHolesAreFilled() throws Exception
	{
		// two pixels touching at a corner, in a 4 x 4 binary mask
		Particle2 mask = new Particle2(4, 4, 1);
		// Bits 0 and 5 of a 4-wide mask are the pixels (0, 0) and (1, 1).
		mask.set(0);
		mask.set(5);
		ThresholdExpression set = ThresholdExpression.parse("GT 0");
		// Grown from (0, 0): EDGE joins only pixels that share a side, so the particle has 1
		// pixel, while EDGE_AND_CORNER also joins diagonal neighbours and gives 2.
		assertEquals(1, new Particle2(new Point3i(0, 0, 0), set, (short) 1, mask, PixelDataType.BINARY, null,
			EdgeMode.EDGE, 4, 4, 1, 0, null).cardinality());
		assertEquals(2, new Particle2(new Point3i(0, 0, 0), set, (short) 1, mask, PixelDataType.BINARY, null,
			EdgeMode.EDGE_AND_CORNER, 4, 4, 1, 0, null).cardinality());

		// a ring of 8 pixels round (2, 2) of a 5 x 5 mask, and a U open at the top
		Particle2 ring = new Particle2(5, 5, 1);
		// Sets the 3 x 3 block from (1, 1) to (3, 3) except its centre, index 2 * 5 + 2 = 12.
		for (int y = 1; y <= 3; y++)
			for (int x = 1; x <= 3; x++)
				if (x != 2 || y != 2)
					ring.set(y * 5 + x);
		// Copied before any hole is filled; clearing index 7, pixel (2, 1), opens the ring at the
		// top so its centre joins the outside.
		Particle2 u = new Particle2(ring);
		u.clear(7);
		// fillHoles must set the centre of the closed ring but not that of the open U.
		ring.fillHoles(null);
		assertTrue(ring.get(12));
		u.fillHoles(null);
		assertFalse(u.get(12));
	}
}
