/*
 * Builds synthetic NIfTI heads of known geometry in a temporary folder and checks BrainFinder's
 * stages against it. The first test runs BrainFinderWorker3 to save brain ROIs, checks how they
 * cover the middle slice, then runs BPFWorker on the same image and ROI file and measures the
 * brain and CSF images it writes. The second gives the worker a deformed sphere directly and
 * checks that the two ROIs cut on the top slice keep equal areas.
 */
package com.velsavia.apps.brain;

import com.velsavia.geom3d.TessellatedSphere;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Random;

import javax.vecmath.Point3f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Finding the brain in a head and its volume, as BrainFinder's two stages run once its licence is
 * granted.
 */
public class BrainFinderWorker3Test
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * 64 pixels of 3 mm and 20 slices of 6 mm span 192 by 192 by 120 mm, room for the scalp's
	 * outer edge at 1.3 semi-axes, which reaches 58.5 mm along z against the 60 mm half-height.
	 */
	private static final int N = 64, N_SLICES = 20;
	private static final float PIXEL = 3.0F, THICKNESS = 6.0F;

	/** The distance from the centre, in units of the brain's semi-axes (45, 57 and 45 mm). */
	private static double radius(final int x, final int y, final int s)
	{
		// Measured from index N/2 = 32, not a pixel centre; e.g. x = 47, y = 32, s = 10 gives
		// 15*3/45 = 1.0, which the tests count as CSF, not brain.
		return Math.sqrt(Math.pow((x - N / 2.0) * PIXEL / 45.0, 2) + Math.pow((y - N / 2.0) * PIXEL / 57.0, 2) +
			Math.pow((s - N_SLICES / 2.0) * THICKNESS / 45.0, 2));
	}

	/**
	 * Counts voxels whose value is not zero; times the voxel volume this is the volume an output
	 * image keeps.
	 */
	private static int nonZero(final File file)
	{
		final ReadableImage image = ImageUtils.getReadableImage(file);
		final float[] pix = image.getPixelDataType().getPixelsAsFloat(image.getPix(true));
		int count = 0;
		for (float p : pix)
			if (p != 0.0F)
				count++;
		return count;
	}

	@Test
	public void theBrainIsFoundInsideTheSkullAndMeasured() throws Exception
	{
		// brain 100 out to radius 1, CSF 30 to 1.1, a bright scalp 130 to 1.3, then air 5
		final Random random = new Random(4);
		final NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short)N, (short)N, (short)N_SLICES);
		image.setPixelSpacing(new Float[] { PIXEL, PIXEL, THICKNESS });
		for (int s = 0; s < N_SLICES; s++)
		{
			final float[] slice = new float[N * N];
			for (int y = 0; y < N; y++)
				for (int x = 0; x < N; x++)
				{
					final double r = radius(x, y, s);
					// The fixed seed 4 makes the noise repeat between runs; its standard deviation
					// of 4 is small beside the 70 between the brain and CSF levels, and the scalp
					// is brighter than the brain.
					slice[y * N + x] = (r < 1.0 ? 100.0F : r < 1.1 ? 30.0F : r < 1.3 ? 130.0F : 5.0F) +
						4.0F * (float)random.nextGaussian();
				}
			image.putSlice(slice, s);
		}
		final String base = new File(this.folder.getRoot(), "head").getPath();
		image.write(base);
		image.close();

		final File roiFile = new File(this.folder.getRoot(), "head.roi");
		final BrainFinderWorker3 worker = new BrainFinderWorker3(ImageUtils.getReadableImage(new File(base + ".nii")),
			roiFile, false, 0.5F, false, true, false, false);
		worker.execute();
		// The worker's error message is the assertion message if the exit status is not NORMAL.
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());

		final List<ROI> rois;
		try (InputStream in = new FileInputStream(roiFile))
		{
			rois = ROI.getROIs(in);
		}
		// on the middle slice the ROIs cover the brain and not the scalp
		final int s = N_SLICES / 2;
		// found collects the pixels that getStats marks for every ROI of slice 10, so overlapping
		// ROIs count a pixel once.
		final BitSet found = new BitSet(N * N);
		for (ROI roi : rois)
			if (roi.getSlice() == s)
				roi.getStats(found, PixelDataType.BINARY, N, N, 0, PIXEL, PIXEL, MaskAction.MASK_INSIDE, MaskMode.HALF,
					1.0, (PrintStream)null, false, null);
		int brain = 0, brainFound = 0, scalpFound = 0;
		for (int y = 0; y < N; y++)
			for (int x = 0; x < N; x++)
			{
				final double r = radius(x, y, s);
				if (r < 1.0)
					brain++;
				if (r < 1.0 && found.get(y * N + x))
					brainFound++;
				// Only the bright scalp band is checked; the CSF band between 1.0 and 1.1 may go
				// either way.
				if (r >= 1.1 && r < 1.3 && found.get(y * N + x))
					scalpFound++;
			}
		// On slice 10 the brain ellipse has semi-axes of 15 and 19 pixels, about 895 pixels, so
		// roughly 806 or more must be found.
		assertTrue(brainFound + " of " + brain, brainFound > 0.9 * brain);
		assertEquals(0, scalpFound);

		final BPFWorker bpfWorker = new BPFWorker("BrainFinder", ImageUtils.getReadableImage(new File(base + ".nii")),
			roiFile, null, false, null, 0.5F, true, true, true, false);
		bpfWorker.execute();
		assertEquals(bpfWorker.errorMessage, ExitStatus.NORMAL, bpfWorker.get());
		// the brain image written keeps the ellipsoid's 483 ml, and the CSF image hardly anything
		final double ml = PIXEL * PIXEL * THICKNESS / 1000.0;
		// Each voxel is 3*3*6 = 54 mm^3, so 0.054 ml; the 15 ml tolerance is about 278 voxels
		// around 483.5 ml.
		assertEquals(4.0 / 3.0 * Math.PI * 45.0 * 57.0 * 45.0 / 1000.0, nonZero(new File(this.folder.getRoot(), "headBrain.nii")) * ml, 15.0);
		// Under 5 ml means fewer than about 93 non-zero CSF voxels.
		assertTrue(nonZero(new File(this.folder.getRoot(), "headCSF.nii")) * ml < 5.0);
	}

	@Test
	public void inEnhancedModeEveryBrainROIOfASliceLosesTheSameMarginAroundOverBrightPixels() throws Exception
	{
		// a uniform image with a bright block on the outer edge of each of two mirrored brain ROIs
		final NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short)N, (short)N, (short)4);
		image.setPixelSpacing(new Float[] { 1.0F, 1.0F, 4.0F });
		for (int s = 0; s < 4; s++)
		{
			final float[] slice = new float[N * N];
			for (int i = 0; i < N * N; i++)
			{
				final int x = i % N, y = i / N;
				// Two 6 by 6 blocks on the top slice, columns 6 to 11 and 52 to 57, mirror each
				// other about x = 31.5.
				slice[i] = s == 3 && y >= 29 && y <= 34 && (x >= 6 && x <= 11 || x >= 52 && x <= 57) ? 1000.0F : 100.0F;
			}
			image.putSlice(slice, s);
		}
		final String base = new File(this.folder.getRoot(), "eyes").getPath();
		image.write(base);
		image.close();
		final BrainFinderWorker3 worker = new BrainFinderWorker3(ImageUtils.getReadableImage(new File(base + ".nii")),
			null, false, 0.5F, true, false, false, false);
		// a sphere pressed flat in its middle, which the top slice (6 mm up) cuts in two mirrored ROIs
		final TessellatedSphere sphere = TessellatedSphere.newInstance(1.0F, new Point3f(), BrainFinderWorker3.DEFAULT_SPHERE_SIZE);
		final Point3f[] points = new Point3f[sphere.getVertexCount()];
		for (int i = 0; i < points.length; i++)
			points[i] = new Point3f();
		sphere.getCoordinates(0, points);
		// z scales by 20*(0.2 + 0.8 x^2), so the shape is only 4 mm half-high at x = 0; at unit x
		// = 0.8, y = 0 it reaches 20*0.6*0.712, about 8.5 mm, above the top slice.
		for (Point3f p : points)
			p.set(24.0F * p.x, 16.0F * p.y, 20.0F * p.z * (0.2F + 0.8F * p.x * p.x));
		sphere.setCoordinates(0, points);
		// Setting the field directly gives extractRois this known surface to cut.
		worker.sphere = sphere;

		final BitSet left = new BitSet(N * N), right = new BitSet(N * N);
		int brainROIs = 0;
		for (ROI roi : worker.extractRois(1.5F))
			if (roi.getSlice() == 3)
			{
				brainROIs++;
				// The sign of each ROI's centroid x sorts it into the left or right mask.
				roi.getStats(roi.getCentroid().x < 0 ? left : right, PixelDataType.BINARY, N, N, 0, 1.0F, 1.0F,
					MaskAction.MASK_INSIDE, MaskMode.HALF, 1.0, (PrintStream)null, false, null);
			}
		assertEquals(2, brainROIs);
		// Counts equal within 2 pixels show that both ROIs lost the same margin around their
		// mirrored bright blocks.
		assertEquals(left.cardinality(), right.cardinality(), 2);
	}
}
