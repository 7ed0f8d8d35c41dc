package com.velsavia.apps.cord;

import com.velsavia.fourier.SplineEvaluator;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.ImageOrganiserFrame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.vecmath.Point2d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cord finder's two stages, as CordFinder runs them behind its licence check, on a cylinder made for
 * the test.
 */
public class CordFinderTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes a dark cylinder of radius 4 mm along z, in bright fluid, 64 x 64 pixels of 0.5 mm, 12
	 * slices of 2 mm.
	 *
	 * @return the image file's name.
	 */
	public static String cylinder(final File folder) throws Exception
	{
		int n = 64, slices = 12;
		NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short) n, (short) n, (short) slices);
		image.setPixelSpacing(new Float[] {0.5F, 0.5F, 2.0F});
		float[] slice = new float[n * n];
		for (int y = 0; y < n; y++)
			for (int x = 0; x < n; x++)
				slice[y * n + x] = Math.hypot(ROI.pixPosToMm(x + 0.5, n, 0.5f), ROI.pixPosToMm(y + 0.5, n, 0.5f)) < 4.0 ?
					300.0f : 1000.0f;
		for (int s = 0; s < slices; s++)
			image.putSlice(slice, s);
		String name = image.write(new File(folder, "cyl").getPath());
		image.close();
		return name;
	}

	/** @return markers of the cylinder's centre on slices 1, 6 and 10. */
	public static List<ROI> markers()
	{
		List<ROI> markers = new ArrayList<ROI>();
		for (int s : new int[] {1, 6, 10})
		{
			Marker m = new Marker(0.0, 0.0);
			m.setSlice(s);
			markers.add(m);
		}
		return markers;
	}

	@Test
	public void theAreaOfACylinderIsMeasuredNearItsTrueValue() throws Exception
	{
		int n = 64;
		ReadableImage cylinder = ImageUtils.getReadableImage(cylinder(this.folder.getRoot()));
		List<ROI> markers = markers();
		String outlines = new File(this.folder.getRoot(), "cord.roi").getPath();
		// the cord is hypointense to the fluid, as CordFinder's -h and the frame's hypointense box tell the finder
		CordFinder3 finder = new CordFinder3(cylinder, markers, null, null, outlines, CordFinder.DEFAULT_DIAMETER / 2.0f,
			true, 8, 2, false);
		assertEquals(ExitStatus.NORMAL, finder.doInBackground());
		List<ROI> rois;
		try (FileInputStream in = new FileInputStream(outlines))
		{
			rois = ROI.getROIs(in);
		}
		assertFalse(rois.isEmpty());
		for (ROI roi : rois)
			assertEquals("slice " + roi.getSlice(), Math.PI * 16.0,
				roi.getStats(null, null, n, n, 0, 0.5f, 0.5f, null).area, 0.15 * Math.PI * 16.0);

		PrintStream out = System.out;
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		System.setOut(new PrintStream(report, true));
		try
		{
			CordFinder2 measure = new CordFinder2((ImageOrganiserFrame) null, cylinder, rois, true, false, false, false,
				false, false);
			assertEquals(ExitStatus.NORMAL, measure.doInBackground());
		}
		finally
		{
			System.setOut(out);
		}
		Matcher m = Pattern.compile("Average cord area=([0-9.]+)").matcher(report.toString());
		assertTrue(report.toString(), m.find());
		assertEquals(Math.PI * 16.0, Double.parseDouble(m.group(1)), 0.15 * Math.PI * 16.0);
	}

	@Test
	public void theGradientForceSamplesTwoStepsEachSideOfAContourPointButNotThePointItself() throws Exception
	{
		// an x gradient equal to x in mm, so each sample counts its distance from the spine, outwards less inwards
		int n = 64, slices = 3;
		float[] x = new float[n * n * slices];
		for (int p = 0; p < x.length; p++)
			x[p] = p % n - (n - 1) / 2.0f;
		VolumeInterpolator xGradient = VolumeInterpolator.getInstance(x, PixelDataType.FLOAT, n, n, slices, 1.0f, 1.0f,
			1.0f, BoundaryCondition.FIXED, 0.0f, InterpolationType.LINEAR);
		VolumeInterpolator none = VolumeInterpolator.getInstance(new float[n * n * slices], PixelDataType.FLOAT, n, n,
			slices, 1.0f, 1.0f, 1.0f, BoundaryCondition.FIXED, 0.0f, InterpolationType.LINEAR);
		SplineEvaluator straight = new SplineEvaluator(0, slices - 1, new double[slices], false);
		double[][] radii = new double[1][CordFinder3.N_POINTS];
		Arrays.fill(radii[0], 10.0);
		// the point at angle 0 lies 10 mm along x; steps of 20 x 0.05 mm put the samples at 8, 9, 11 and 12 mm
		assertEquals(6.0f, CordFinder3.gradientForce(1, 1, slices, CordFinder3.N_POINTS / 2, 1.0f,
			new Point2d[] {new Point2d()}, radii, 20.0f, straight, straight, xGradient, none, none), 1.0e-4f);
	}

	@Test
	public void theUnfoldedCordHasTheIntensityOfEachSliceItPasses() throws Exception
	{
		// a straight cord outlined on slices 1 to 10 of an image whose slice s is uniformly 100 s
		int n = 16, slices = 12;
		NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short) n, (short) n, (short) slices);
		image.setPixelSpacing(new Float[] {1.0F, 1.0F, 2.0F});
		List<ROI> outlines = new ArrayList<ROI>();
		for (int s = 0; s < slices; s++)
		{
			float[] slice = new float[n * n];
			Arrays.fill(slice, 100.0f * s);
			image.putSlice(slice, s);
			if (s >= 1 && s <= 10)
			{
				ROI outline = new IrregularROI(new double[] {2.0, 0.0, -2.0, 0.0}, new double[] {0.0, 2.0, 0.0, -2.0}, 4,
					ROIState.NORMAL);
				outline.setSlice(s);
				outlines.add(outline);
			}
		}
		String name = image.write(new File(this.folder.getRoot(), "steps").getPath());
		image.close();
		CordFinder2 unfold = new CordFinder2((ImageOrganiserFrame) null, ImageUtils.getReadableImage(name), outlines, true,
			true, true, false, false, false);
		assertEquals(ExitStatus.NORMAL, unfold.doInBackground());
		try (NIFTIImage cord = new NIFTIImage(ImageName.addSuffix(new File(name), "Cord"), "r"))
		{
			for (int p = 0; p < 9; p++)
				assertEquals("unfolded slice " + p, 100.0f * (p + 1), ((float[]) cord.getSlice(p))[n * n / 2 + n / 2], 1.0f);
		}
	}

	@Test
	public void theShapeFileJoinsEachVertexOfAnOutlineToTheSameVertexOfTheNext() throws Exception
	{
		// square outlines of 4 vertices on slices 1 to 3 of the cylinder
		String name = cylinder(this.folder.getRoot());
		List<ROI> outlines = new ArrayList<ROI>();
		for (int s = 1; s <= 3; s++)
		{
			ROI outline = new IrregularROI(new double[] {2.0, 0.0, -2.0, 0.0}, new double[] {0.0, 2.0, 0.0, -2.0}, 4,
				ROIState.NORMAL);
			outline.setSlice(s);
			outlines.add(outline);
		}
		CordFinder2 shape = new CordFinder2((ImageOrganiserFrame) null, ImageUtils.getReadableImage(name), outlines, true,
			false, false, true, false, false);
		assertEquals(ExitStatus.NORMAL, shape.doInBackground());
		List<String> faces = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(this.folder.getRoot(), "cyl.wrl").toPath()))
			if (line.trim().endsWith(" -1"))
				faces.add(line.trim());
		assertEquals(Arrays.asList("0 1 5 4 -1", "1 2 6 5 -1", "2 3 7 6 -1", "3 0 4 7 -1", "4 5 9 8 -1", "5 6 10 9 -1",
			"6 7 11 10 -1", "7 4 8 11 -1"), faces);

		// an outline of 5 vertices on slice 4 cannot be joined vertex to vertex, but the cord is still measured
		ROI outline = new IrregularROI(new double[] {2.0, 0.0, -2.0, 0.0, 1.0}, new double[] {0.0, 2.0, 0.0, -2.0, -1.0}, 5,
			ROIState.NORMAL);
		outline.setSlice(4);
		outlines.add(outline);
		shape = new CordFinder2((ImageOrganiserFrame) null, ImageUtils.getReadableImage(name), outlines, true, false, false,
			true, false, false);
		assertEquals(ExitStatus.NORMAL, shape.doInBackground());
		assertEquals("could not write VRML file: the outlines have different numbers of vertices", shape.errorMessage);
	}
}
