/*
 * Runs fuzzy connection on two small synthetic images and checks what it finds and reports. The
 * first test writes a noisy single-slice NIfTI of two separate bright disks, builds the worker
 * through FuzzyConnector.createWorker with a seed inside one disk, runs it and reads back the ROI
 * file it writes. The second gives FuzzyConnectWorker a raw pixel array, an anonymous frame that
 * records errors and a dynamic proxy that records added ROIs, while a ModalDialogAnswerer closes
 * the dialog shown when the worker finishes.
 */
package com.velsavia.apps.fuzzy;

import com.velsavia.geom3d.ModalDialogAnswerer;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * Fuzzy connection from a seed, as FuzzyConnector runs it once its licence is granted.
 */
public class FuzzyConnectWorkerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void aRegionGrowsFromItsSeedThroughConnectedSimilarVoxelsOnly() throws Exception
	{
		// two bright disks (100) on a dark ground (20): radius 7 at (12, 20), radius 5 at (30, 20)
		final int n = 40;
		// A fixed seed keeps the Gaussian noise, and so the result, the same on every run.
		final Random random = new Random(2);
		final float[] slice = new float[n * n];
		for (int y = 0; y < n; y++)
			for (int x = 0; x < n; x++)
			{
				final boolean inside = Math.hypot(x - 12, y - 20) < 7.0 || Math.hypot(x - 30, y - 20) < 5.0;
				// Noise of standard deviation 3 on levels of 100 and 20 leaves the disks far
				// brighter than the ground.
				slice[y * n + x] = (inside ? 100.0F : 20.0F) + 3.0F * (float)random.nextGaussian();
			}
		final NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short)n, (short)n, (short)1);
		image.setPixelSpacing(new Float[] { 1.0F, 1.0F, 1.0F });
		image.putSlice(slice, 0);
		final String base = new File(this.folder.getRoot(), "disks").getPath();
		image.write(base);
		image.close();

		final File roiFile = new File(this.folder.getRoot(), "features.roi");
		final FuzzyConnector connector = new FuzzyConnector();
		// The seed lies in the larger disk, centred on column 12, well away from the smaller disk
		// on column 30.
		final List<ROI> seeds = Collections.singletonList(new RectangularROI(-10.0, -2.0, 4.0, 4.0));
		// HYPERINTENSE tells the worker the feature is brighter than its surroundings; the
		// outlines are written to roiFile.
		final MonitorWorker worker = connector.createWorker(connector, seeds,
			new ReadableImage[] { ImageUtils.getReadableImage(new File(base + ".nii")) }, FuzzyConnector.defaultThreshold(),
			0.5F, false, new IntensityRelation[] { IntensityRelation.HYPERINTENSE }, false, false, false, false,
			roiFile.getPath(), false, null);
		worker.execute();
		// get() waits for the worker thread and returns its status; the worker's error message is
		// the failure text if it is not NORMAL.
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());

		// (ROI positions are in mm from the image centre: the seed covers columns and rows 10 to 13)
		// the outline found holds the seeded disk (about 154 sq. mm) and leaves out the other
		final List<ROI> features;
		try (InputStream in = new FileInputStream(roiFile))
		{
			features = ROI.getROIs(in);
		}
		assertEquals(1, features.size());
		// A disk of radius 7 has area 49 pi, about 154 sq. mm; 25 sq. mm of slack covers its
		// noisy, pixel-stepped edge.
		assertEquals(Math.PI * 49.0, features.get(0).getSquareArea(), 25.0);
		// Column 12 lies 8 pixels, so 8 mm, left of the centre column 20.
		assertEquals(-8.0, features.get(0).getCentroid().x, 1.0);
		assertEquals(0.0, features.get(0).getCentroid().y, 1.0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void givenPixelsAndAskedForAVrmlFileItStillEndsNormally() throws Exception
	{
		// Filled by the proxy below with the ROIs the worker passes to addROIs.
		final List<ROI> added = new ArrayList<ROI>();
		final List<String> errors = new ArrayList<String>();
		// a bright square (100) on a dark ground (20); pixels have no image file to name a VRML file after
		final int n = 20;
		final float[] pixels = new float[n * n];
		// Columns and rows 5 to 14 are bright, a 10 x 10 square round the centre that holds the 4
		// mm seed square.
		for (int i = 0; i < n * n; i++)
			pixels[i] = i % n >= 5 && i % n < 15 && i / n >= 5 && i / n < 15 ? 100.0F : 20.0F;
		final FuzzyConnectWorker worker = new FuzzyConnectWorker(
			Collections.singletonList(new RectangularROI(-2.0, -2.0, 4.0, 4.0)), pixels, PixelDataType.FLOAT, n, n, 1,
			1.0F, 1.0F, 1.0F, FuzzyConnector.defaultThreshold(), false,
			new IntensityRelation[] { IntensityRelation.HYPERINTENSE }, false, false, true,
			new ImageOrganiserFrame("Fuzzy Connector", "/test/fuzzy")
			{
				@Override
				public void doIt() {}

				@Override
				public void showStatus(String message) {}

				// Records each error the worker shows so the test can count them.
				@Override
				public void showError(String message)
				{
					errors.add(message);
				}
			},
			(CanAddROIToFrame) Proxy.newProxyInstance(CanAddROIToFrame.class.getClassLoader(),
				new Class<?>[] { CanAddROIToFrame.class }, (proxy, method, args) ->
				{
					// Only addROIs is recorded, taking its first argument as the list added; every
					// call on the proxy returns null.
					if (method.getName().equals("addROIs"))
						added.addAll((List<ROI>) args[0]);
					return null;
				}));
		try (ModalDialogAnswerer answerer = new ModalDialogAnswerer(null))
		{
			worker.execute();
			assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
			// done() then offers a report, which the answerer closes unanswered
			for (int i = 0; i < 100 && answerer.messages.isEmpty(); i++)
				Thread.sleep(100);
			// Exactly one dialog appeared within the 10 s polled.
			assertEquals(1, answerer.messages.size());
		}
		assertEquals(1, added.size());
		// One error is shown although the status is NORMAL: the requested VRML file has no image
		// file to be named after.
		assertEquals(1, errors.size());
	}
}
