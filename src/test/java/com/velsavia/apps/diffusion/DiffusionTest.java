/*
 * Checks tensor fitting, gradient specification input and output, and fibre tracking against data
 * whose answers are known in advance. fibre() gives the six elements of a tensor with diffusivity
 * 1.7e-3 along a direction and 0.3e-3 across it. write() stores float slices as a NIfTI volume of
 * 1 mm voxels in the temporary folder, and read() loads every pixel back as floats. Series are
 * built as 1000 exp(-b:D), tensor fields hold one element per slice, and results are compared with
 * the FA of 0.79902 and MD of 7.6667e-4 that this tensor has.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Diffusion tensor fitting, the gradient editor and its XML, and tractography, on series and tensor fields
 * made for the test.
 */
public class DiffusionTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The gradient directions: one unweighted, nine weighted. */
	private static final float[][] DIRECTIONS = {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, 0, 1}, {1, 1, 0}, {1, 0, 1},
		{0, 1, 1}, {1, -1, 0}, {1, 0, -1}, {0, 1, -1}};

	/** The tensor of a fibre along a unit direction: 1.7e-3 along it, 0.3e-3 across. */
	private static float[] fibre(final double x, final double y, final double z)
	{
		double[] n = {x, y, z};
		float[] d = new float[6];
		// Index pairs of the six distinct elements in the order xx, xy, xz, yy, yz, zz; the
		// b-matrices and the six tensor slices below use the same order.
		int[][] ij = {{0, 0}, {0, 1}, {0, 2}, {1, 1}, {1, 2}, {2, 2}};
		// D = 0.3e-3 I + 1.4e-3 n n^T, so for a unit n the eigenvalues are 1.7e-3 along n and
		// 0.3e-3 twice across it; n = (1, 0, 0) gives xx = 1.7e-3, yy = zz = 0.3e-3 and zero
		// off-diagonal elements.
		for (int e = 0; e < 6; e++)
			d[e] = (float) ((ij[e][0] == ij[e][1] ? 0.3e-3 : 0.0) + 1.4e-3 * n[ij[e][0]] * n[ij[e][1]]);
		return d;
	}

	/**
	 * Returns the name image.write reports, which is what ImageUtils.getReadableImage is later
	 * given to open the volume.
	 */
	private String write(final String name, final short nCols, final short nRows, final float[][] slices)
		throws Exception
	{
		NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, nCols, nRows, (short) slices.length);
		image.setPixelSpacing(new Float[] {1.0F, 1.0F, 1.0F});
		for (int s = 0; s < slices.length; s++)
			image.putSlice(slices[s], s);
		String written = image.write(new File(this.folder.getRoot(), name).getPath());
		image.close();
		return written;
	}

	/**
	 * Loads every pixel of the image as one float array and closes the image before returning.
	 */
	private static float[] read(final String name) throws Exception
	{
		ReadableImage image = ImageUtils.getReadableImage(name);
		float[] pixels = image.getPixelDataType().getPixelsAsFloat(image.getPix(true));
		image.close();
		return pixels;
	}

	@Test
	public void aSeriesMadeFromAKnownTensorGivesBackItsFaMdAndEigenvector() throws Exception
	{
		float[] d = fibre(Math.sqrt(0.5), Math.sqrt(0.5), 0.0);
		float[][] bMatrices = new float[DIRECTIONS.length][];
		float[][] slices = new float[DIRECTIONS.length][];
		for (int w = 0; w < DIRECTIONS.length; w++)
		{
			float[] g = DIRECTIONS[w];
			double norm = Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]);
			// b is scaled by 1/|g|^2 so that each weighted b-matrix b g g^T has trace 1000
			// whatever the length of g: for g = (1, 1, 0), b = 500 and xx = xy = yy = 500. The
			// zero direction gives an all-zero b-matrix, the unweighted image.
			double b = norm == 0.0 ? 0.0 : 1000.0 / (norm * norm);
			bMatrices[w] = new float[] {(float) (b * g[0] * g[0]), (float) (b * g[0] * g[1]), (float) (b * g[0] * g[2]),
				(float) (b * g[1] * g[1]), (float) (b * g[1] * g[2]), (float) (b * g[2] * g[2])};
			float[] m = bMatrices[w];
			// The full contraction b:D; off-diagonal elements are stored once but appear twice in
			// a symmetric matrix, hence the factor 2.
			double bd = m[0] * d[0] + m[3] * d[3] + m[5] * d[5] + 2 * (m[1] * d[1] + m[2] * d[2] + m[4] * d[4]);
			slices[w] = new float[4];
			for (int p = 0; p < 4; p++)
				slices[w][p] = (float) (1000.0 * Math.exp(-bd));
		}
		ReadableImage series = ImageUtils.getReadableImage(this.write("dwi", (short) 2, (short) 2, slices));
		GradientSpec spec = new GradientSpec(DIRECTIONS, bMatrices, 1000.0f);
		DiffusionFitterWorker fitter = new DiffusionFitterWorker(null, null, new ReadableImage[] {series},
			DIRECTIONS.length, true, spec, 10.0f);
		assertEquals(ExitStatus.NORMAL, fitter.doInBackground());
		series.close();
		// For eigenvalues 1.7e-3, 0.3e-3 and 0.3e-3 the mean is 7.6667e-4, and FA = sqrt(1.5) x
		// 1.1431 / 1.7521 = 0.79902; output 0 is checked against the FA and output 1 against the
		// MD.
		assertEquals(0.79902, read(fitter.outputNames[0])[0], 1.0e-3);
		assertEquals(7.6667e-4, read(fitter.outputNames[1])[3], 1.0e-6);
		// The eigenvector image holds x, y and z in blocks of the 4 voxels, so voxel 0's
		// components are at 0, 4 and 8; absolute values are compared because an eigenvector's sign
		// is arbitrary.
		float[] v1 = read(fitter.outputNames[2]);
		assertEquals(Math.sqrt(0.5), Math.abs(v1[0]), 1.0e-3); // x of voxel 0
		assertEquals(Math.sqrt(0.5), Math.abs(v1[4]), 1.0e-3); // y of voxel 0
		assertEquals(0.0, v1[8], 1.0e-3); // z of voxel 0

		// With neither b-matrices nor a b value, the constructor itself must refuse the spec with
		// InvalidArgumentException.
		try
		{
			new DiffusionFitterWorker(null, null, new ReadableImage[] {series}, DIRECTIONS.length, true,
				new GradientSpec(DIRECTIONS, null, null), 10.0f);
			fail("tensors fitted without b-matrices");
		}
		catch (InvalidArgumentException e)
		{
			// expected
		}
	}

	@Test
	public void gradientsAndBMatricesEditedAreSavedAsXmlAndReadBack() throws Exception
	{
		GradientEditorDialog editor = new GradientEditorDialog(null);
		editor.setCount(3);
		((GradientTablePanel) editor.gradientScroll.getViewport().getView()).setGradients(
			new float[][] {{0, 0, 0}, {1, 0, 0}, {0, 0.6f, 0.8f}});
		editor.bMatrixTable.setBMatrices(new float[][] {{0, 0, 0, 0, 0, 0}, {10, 0, 0, 0, 0, 0}, {0, 0, 0, 3.6f, 4.8f, 6.4f}});
		editor.unitsChooser.setSelectedUnits(BValueUnits.S_PER_CM2);
		GradientSpec edited = editor.buildSpec();
		File xml = this.folder.newFile("gradients.xml");
		try (FileOutputStream out = new FileOutputStream(xml))
		{
			edited.write(out);
		}
		GradientSpec read;
		try (FileInputStream in = new FileInputStream(xml))
		{
			read = new GradientSpec(in);
		}
		assertArrayEquals(new float[] {0, 0.6f, 0.8f}, read.getGradients()[2], 0.0f);
		assertArrayEquals(new float[] {1000, 0, 0, 0, 0, 0}, read.getBMatrices()[1], 1.0e-3f); // s/cm2 to s/mm2
		assertNull(read.getBValue());
		editor.modified = false;
		editor.dispose();

		File table = this.folder.newFile("table.txt");
		try (Writer w = new FileWriter(table))
		{
			// A comment line, a blank line and a comma-separated row: read as 3 columns, row 1 is
			// 0, 1, 0, so the comment and blank lines yield no rows.
			w.write("# Gx Gy Gz\n1 0 0\n\n0,1,0\n");
		}
		assertArrayEquals(new float[] {0, 1, 0}, GradientTableReader.readTable(table, 3)[1], 0.0f);
		try
		{
			// The same 3-column table read as 6 columns must fail with IOException.
			GradientTableReader.readTable(table, 6);
			fail("a table of 3 columns was read as 6");
		}
		catch (IOException e)
		{
			// expected
		}
	}

	@Test
	public void tractsFollowAStraightFibreAndAreSavedAndReadBack() throws Exception
	{
		// Six 20 x 20 slices, each filled with one tensor element: a uniform field of fibres along
		// x.
		float[][] slices = new float[6][20 * 20];
		float[] d = fibre(1, 0, 0);
		for (int e = 0; e < 6; e++)
			java.util.Arrays.fill(slices[e], d[e]);
		String tensors = this.write("dt", (short) 20, (short) 20, slices);
		// The seed sits 2 mm from the image centre in y, on slice 0.
		Marker seed = new Marker(0.0, 2.0);
		seed.setSlice(0);
		File rois = this.folder.newFile("seed.roi");
		try (Writer w = new FileWriter(rois))
		{
			ROI.write(Collections.<ROI>singletonList(seed), w, "test", null, 20, 20, 1.0f, 1.0f, null, null);
		}
		TractographyWorker worker = new TractographyWorker(null, ImageUtils.getReadableImage(tensors), rois.getPath(),
			null, 1.0f, new SamplingSettings(1), 0.2f, 45.0f, PropagationAccuracy.HIGH, false, Color.WHITE, null, 1.0f,
			true, true, true, true, true, false, false, 0.0f, "tracts", false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());
		List<FibreTract> tracts;
		try (FileInputStream in = new FileInputStream(new File(this.folder.getRoot(), "tracts.xml")))
		{
			tracts = TractXmlIo.readXml(in, null);
		}
		assertEquals(1, tracts.size());
		FibreTract tract = tracts.get(0);
		assertEquals(tract.size(), worker.tracts.get(0).size());
		for (TractPoint p : tract)
			assertEquals(2.0f, p.getPosition().y, 1.0e-4f);
		// The field is 20 mm wide, so a tract longer than 19 mm spans nearly all of it.
		assertTrue("length " + tract.getLength(), tract.getLength() > 19.0f);
		assertEquals(0.79902, tract.getMeanFA(), 1.0e-3);
		// a second run that appends keeps the first run's tract ahead of its own
		new TractographyWorker(null, ImageUtils.getReadableImage(tensors), rois.getPath(), null, 1.0f,
			new SamplingSettings(1), 0.2f, 45.0f, PropagationAccuracy.HIGH, false, Color.WHITE, null, 1.0f, true, true, true,
			true, true, false, false, 0.0f, "tracts", false).doInBackground();
		try (FileInputStream in = new FileInputStream(new File(this.folder.getRoot(), "tracts.xml")))
		{
			assertEquals(2, TractXmlIo.readXml(in, null).size());
		}
	}

	@Test
	public void theTractSelfTestWritesTheStatisticsAfterTheXmlOnTheSameStream() throws Exception
	{
		// System.out is swapped for a buffer to capture what the self test prints, and restored in
		// finally even if it throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			TractXmlIo.runSelfTest(new String[] {null});
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("</FibreTracts>"));
		assertTrue(printed.toString(), printed.toString().contains("# Tract length="));
	}

	@Test
	public void tractsFollowACurvedFibreAndStopWhereTheTensorsEnd() throws Exception
	{
		// a circular field round the centre of a 21 x 21 grid, with no tensors where x < 0
		float[][] slices = new float[6][21 * 21];
		for (int y = 0; y < 21; y++)
			for (int x = 0; x < 21; x++)
			{
				// Pixel centres in mm from the image centre, so the circular field is centred on
				// the middle of the grid.
				double px = ROI.pixPosToMm(x + 0.5, 21, 1.0f), py = ROI.pixPosToMm(y + 0.5, 21, 1.0f);
				double r = Math.hypot(px, py);
				// Voxels with x < 0 stay all zero, the region where tracts must stop; r == 0 is
				// skipped because the tangent below divides by r.
				if (px < 0.0 || r == 0.0)
					continue;
				// (-py, px) / r is the unit tangent of the circle through the voxel: at (6, 0) the
				// fibre runs along y.
				float[] d = fibre(-py / r, px / r, 0.0);
				for (int e = 0; e < 6; e++)
					slices[e][y * 21 + x] = d[e];
			}
		SeedGrid grid = new SeedGrid(ImageUtils.getReadableImage(this.write("circle", (short) 21, (short) 21, slices)), 1.0f);
		FibreTract tract = grid.propagateTract(new Point3f(6.0f, 0.0f, 0.0f), null, 0.1f, 45.0f, 0.1f, true, true, true, null);
		assertNotNull(tract);
		for (TractPoint p : tract)
			assertEquals(6.0, Math.hypot(p.getPosition().x, p.getPosition().y), 0.4);
		// First and last points on opposite sides of y = 0 show the tract was grown both ways from
		// the seed.
		assertTrue(tract.getFirst().getPosition().y * tract.getLast().getPosition().y < 0.0f); // both ways round
		// The half circle in x >= 0 is 6 pi, about 18.8 mm long; over 15 mm means most of it was
		// followed.
		assertTrue(tract.getLength() > 15.0f);
		assertTrue(tract.getTerminationReason(0), tract.getTerminationReason(0).contains("boundary"));
		try
		{
			// A seed at x = -6 mm lies in the tensor-free half, so propagation must throw rather
			// than return a tract.
			grid.propagateTract(new Point3f(-6.0f, 0.0f, 0.0f), null, 0.1f, 45.0f, 0.1f, true, true, true, null);
			fail("a tract was started where there is no tensor");
		}
		catch (TractTerminatedException e)
		{
			// expected
		}
	}
}
