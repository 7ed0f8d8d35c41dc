/*
 * Writes a 4 x 4 one-slice series in which voxel p follows (1000 + 50p) exp(-x / (40 + p)) at four
 * x values. FitterWorker fits a*exp(-x/b) to every voxel, and the test reads back one image per
 * fit variable, named by adding the variable's name to the base. Two more tests cover argument
 * checks: too few distinct x values for the number of variables, and an expression that does not
 * parse.
 */
package com.velsavia.apps.fitter;

import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Fits an expression voxel by voxel to a series made from it, and checks the fitter's argument checks.
 */
public class FitterWorkerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final float[] X = {10.0F, 20.0F, 40.0F, 80.0F};

	private static NIFTIImage series() throws Exception
	{
		final NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short)4, (short)4, (short)1, (short)X.length);
		for (int t = 0; t < X.length; t++)
		{
			final float[] pix = new float[16];
			for (int p = 0; p < 16; p++)
				pix[p] = (float)((1000.0 + 50.0 * p) * Math.exp(-X[t] / (40.0 + p)));
			image.putSlice(pix, t);
		}
		return image;
	}

	@Test
	public void fitsTheParametersOfEachVoxel() throws Exception
	{
		// The starting values 800 and 30 differ from every voxel's true a and b, so the fit has to
		// move to reach them.
		final StatusReporter.ExpressionFunction function = new StatusReporter.ExpressionFunction("a*exp(-x/b)", "x",
			new String[] {"a", "b"}, new double[] {800.0, 30.0});
		final String base = new File(this.folder.getRoot(), "fit").getPath();
		final FitterWorker worker = new FitterWorker(function, X, new ReadableImage[] {series()}, false, null, null,
			null, base, true, true, false, null, (StatusReporter)null);
		worker.execute();
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
		try (NIFTIImage a = new NIFTIImage(ImageName.addSuffix(base, "a"), "r");
			 NIFTIImage b = new NIFTIImage(ImageName.addSuffix(base, "b"), "r"))
		{
			final float[] aPix = (float[])a.getSlice(0), bPix = (float[])b.getSlice(0);
			for (int p = 0; p < 16; p++)
			{
				// The data are exact, so these tolerances allow only for float rounding and the
				// fit's stopping point.
				assertEquals(1000.0 + 50.0 * p, aPix[p], 0.5);
				assertEquals(40.0 + p, bPix[p], 0.05);
			}
		}
	}

	@Test
	public void refusesTooFewDistinctValues() throws Exception
	{
		final StatusReporter.ExpressionFunction function = new StatusReporter.ExpressionFunction("a*exp(-x/b)+c", "x",
			new String[] {"a", "b", "c"}, new double[] {1.0, 1.0, 1.0});
		try
		{
			// The x values hold only 10 and 20, two distinct values for three variables, so the
			// constructor throws.
			new FitterWorker(function, new float[] {10.0F, 10.0F, 20.0F, 20.0F}, new ReadableImage[] {series()}, false,
				null, null, null, new File(this.folder.getRoot(), "x").getPath(), true, false, false, null,
				(StatusReporter)null);
			fail("two distinct values accepted for three variables");
		}
		catch (InvalidArgumentException e)
		{
			assertEquals("not enough unique independent variable values for this many fit variables", e.getMessage());
		}
	}

	@Test(expected = InvalidArgumentException.class)
	public void refusesAnExpressionThatDoesNotParse() throws Exception
	{
		// The parenthesis is left open, and the ExpressionFunction constructor throws on it.
		new StatusReporter.ExpressionFunction("a*exp(-x/", "x", new String[] {"a"}, new double[] {1.0});
	}
}
