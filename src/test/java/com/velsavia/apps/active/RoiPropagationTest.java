/*
 * Writes a synthetic NIfTI image of bright discs that grow through six time points at two slice
 * locations. ROIPropagator then carries drawn elliptical ROIs through the time points, and the
 * test checks the propagated areas against the discs. The test also checks that a run with an
 * unusable ROI list fails and writes no ROI file. A second test stores a plug-in class name in the
 * user Preferences node that ROICalculationRegistry reads, then checks that CalculationPanel and
 * the registry list it and instantiate it. The saved preference is restored afterwards.
 */
package com.velsavia.apps.active;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.EllipticalROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * ROI propagation through the time points of an image made for the test, and the ROI calculation plug-ins.
 */
public class RoiPropagationTest
{
	/**
	 * Gives each test a fresh directory, deleted afterwards, for the image and the ROI output
	 * files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A calculation plug-in, as one imported through the plug-in menu.
	 */
	public static class AreaCalculation extends SelectableROICalculation
	{
		/**
		 * Both constructors do nothing; the test needs only that the registry and panel can create
		 * an instance.
		 */
		public AreaCalculation()
		{
		}

		public AreaCalculation(final CommandLine line, final boolean pdf, final boolean verbose)
		{
		}

		public static Option[] getCalcOptions()
		{
			return new Option[0];
		}

		/**
		 * Returns a fixed string, so the test never depends on a real calculation.
		 */
		@Override
		public String calculate(final ReadableImage[] images, final SplineROI[][][] rois, final MonitorWorker worker)
		{
			return "areas";
		}
	}

	@Test
	public void roisFollowEdgesMovingThroughTheTimePointsAtTwoSliceLocations() throws Exception
	{
		// bright discs of radius 8 + t mm (first location) and 9 + t mm (second) at time point t, 1 mm pixels,
		// the time points of each location together
		int n = 48, times = 6;
		// There are 2 × 6 = 12 slices, with the time points of each location together: location s
		// at time t is slice s * times + t, e.g. location 1 at time 2 is slice 8.
		NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short) n, (short) n, (short) (2 * times));
		image.setPixelSpacing(new Float[] {1.0F, 1.0F, 1.0F});
		for (int s = 0; s < 2; s++)
			for (int t = 0; t < times; t++)
			{
				float[] slice = new float[n * n];
				for (int y = 0; y < n; y++)
					for (int x = 0; x < n; x++)
						if (Math.hypot(ROI.pixPosToMm(x + 0.5, n, 1.0f), ROI.pixPosToMm(y + 0.5, n, 1.0f)) < radius(s, t))
							slice[y * n + x] = 1000.0f;
				image.putSlice(slice, s * times + t);
			}
		String name = image.write(new File(this.folder.getRoot(), "disc").getPath());
		image.close();
		ROI[][] drawn = new ROI[2][2];
		for (int s = 0; s < 2; s++)
			for (int t = 0; t < 2; t++)
			{
				// t * (times - 1) is 0 or 5, so ROIs are drawn at the first and last time points.
				// Their radii are 8 and 13 mm at location 0, and 9 and 14 mm at location 1.
				double r = radius(s, t * (times - 1));
				drawn[s][t] = new EllipticalROI(0.0, 0.0, r, r, 0.0, (byte) 0, ROIState.NORMAL);
				drawn[s][t].setSlice(s * times + t * (times - 1));
			}
		// drawn at the first and last time points, or at the first alone: then the edge soon moves beyond the
		// reach of the normal search, and a temporal model of 2 time coefficients carries the ROI along
		List<List<ROI>> roiLists = Arrays.asList(Arrays.asList(drawn[0][0], drawn[0][1], drawn[1][0], drawn[1][1]),
			Arrays.asList(drawn[0][0], drawn[1][0]));
		// Matched by index with roiLists: the run on both ends passes null, and the run on the
		// first time points alone passes 2 time coefficients.
		Integer[] timeCoeffs = {null, 2};
		for (int list = 0; list < roiLists.size(); list++)
		{
			// Each run writes its own output file, out0.roi or out1.roi, so the runs do not see
			// each other's results.
			ROIPropagator propagator = new ROIPropagator(new ReadableImage[] {ImageUtils.getReadableImage(name)},
				times, true, roiLists.get(list), new File(this.folder.getRoot(), "out" + list + ".roi").getPath(),
				null, false, timeCoeffs[list], false);
			assertEquals(ExitStatus.NORMAL, propagator.doInBackground());
			SplineROI[][][] rois = propagator.getRois();
			double meanRadiusError = 0.0; // the boundaries settle on the edges, not half a normal step off them
			for (int s = 0; s < 2; s++)
				for (int t = 1; t < times; t++)
				{
					double area = rois[s][t][0].getStats(null, null, 1, 1, 0, 1.0f, 1.0f, null).area;
					double truth = Math.PI * radius(s, t) * radius(s, t);
					// The area may be off by 10%. For example, location 0 at time 3 has radius 11,
					// a true area of 380.1 mm² and a tolerance of 38 mm².
					assertEquals(list + " location " + s + " time point " + t, truth, area, 0.1 * truth);
					// A signed mean over the 2 × 5 = 10 checked ROIs. An area of exactly 380.1 mm²
					// at radius 11 adds 0, while a boundary sitting consistently outside the edge
					// gives a positive mean.
					meanRadiusError += (Math.sqrt(area / Math.PI) - radius(s, t)) / (2 * (times - 1));
				}
			assertEquals(list + " mean radius error (mm)", 0.0, meanRadiusError, 0.1);
		}
		// two ROIs at the first time point and one at the last: the run fails and leaves no ROI file, which a
		// later run would take as its result
		File failed = new File(this.folder.getRoot(), "failed.roi");
		// drawn[0][0] is listed twice, giving two ROIs on slice 0 and one on slice 5.
		ROIPropagator propagator = new ROIPropagator(new ReadableImage[] {ImageUtils.getReadableImage(name)}, times,
			true, Arrays.asList(drawn[0][0], drawn[0][0], drawn[0][1]), failed.getPath(), null, false, null, false);
		assertEquals(ExitStatus.INVALID_ARGUMENT, propagator.doInBackground());
		assertFalse(failed.exists());
	}

	/** The radius of the disc at a slice location and a time point. */
	private static double radius(final int location, final int t)
	{
		// The largest disc, 14 mm at location 1 and time 5, stays well inside the 48 mm image.
		return location == 0 ? 8 + t : 9 + t;
	}

	@Test
	public void importedCalculationPluginsAreListedAndCreated() throws Exception
	{
		// The node lives in the real user preferences, which is why the existing value is saved
		// and restored in finally.
		Preferences node = Preferences.userRoot().node(ROICalculationRegistry.NODE_PATH);
		String key = SelectableROICalculation.class.getName() + "_Plugins";
		String saved = node.get(key, null);
		try
		{
			// With the key removed, no plug-in is imported, so the panel lists nothing and
			// getCalculation throws.
			node.remove(key);
			CalculationPanel panel = new CalculationPanel(null, ROICalculationRegistry.NODE_PATH);
			assertEquals(0, panel.calculationBox.getItemCount());
			try
			{
				panel.getCalculation();
				fail("a calculation was made with none imported");
			}
			catch (InvalidArgumentException e)
			{
				// expected
			}
			// The value is a single fully qualified class name, which the registry loads and lists
			// under its simple name.
			node.put(key, AreaCalculation.class.getName()); // as the plug-in menu's import does
			panel.refresh(); // as opening the list does
			assertEquals("AreaCalculation", panel.calculationBox.getItemAt(0).toString());
			assertTrue(panel.getCalculation() instanceof AreaCalculation);
			List<Class<?>> classes = ROICalculationRegistry.getCalculationClasses();
			assertEquals(Arrays.<Class<?>>asList(AreaCalculation.class), classes);
			assertEquals(AreaCalculation.class, ROICalculationRegistry.getCalculationClass("AreaCalculation"));
			try
			{
				ROICalculationRegistry.getCalculationClass("Volume");
				fail("an unknown calculation was found");
			}
			catch (InvalidArgumentException e)
			{
				// expected
			}
		}
		finally
		{
			// Restores the key exactly as found: absent if it was absent, otherwise its saved
			// value.
			if (saved == null)
				node.remove(key);
			else
				node.put(key, saved);
		}
	}
}
