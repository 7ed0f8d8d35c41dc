/*
 * Builds small synthetic volumes from an analytic shape, hands a fixed copy and a moved copy to
 * RegisterWorker, and checks what it recovers. volume samples shape at each voxel's mm position
 * after mapping it through a row-major 4x4 matrix, and rigid builds such a matrix. cornerError
 * compares the worker's transform with the known matrix at the eight corners of the volume.
 * register builds a worker with one moving image, runs execute, and needs get to return NORMAL
 * before callers read its transform or images. Other tests check a rotation limit set in
 * preferences, rescales on half-way images, write failures and option checks.
 */
package com.velsavia.apps.register;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Tests affine registration of a volume to a rotated and shifted copy of it.
 */
public class RegisterWorkerTest
{
	/**
	 * The grid is shared with TimeSeriesRegisterWorkerTest, which builds its series from the same
	 * volumes; slices come first in the UNCImage dimension array.
	 */
	static final int N_COLS = 32, N_ROWS = 32, N_SLICES = 16;
	/**
	 * Voxel sizes in mm; cornerError divides errors by these, so a result under 1 means under 2 mm
	 * in x and y and under 3 mm in z.
	 */
	static final float PX = 2.0f, PY = 2.0f, PZ = 3.0f;

	/** An asymmetric smooth shape, as a function of position in mm. */
	static float shape(final double x, final double y, final double z)
	{
		// Three Gaussian blobs of unequal height, width and centre plus a slow sine term, so no
		// turn about z or shift maps the shape onto itself and the registration has one best
		// answer.
		return (float) (1000.0 * Math.exp(-((x - 6) * (x - 6) / 60.0 + (y + 4) * (y + 4) / 120.0 + z * z / 80.0))
			+ 600.0 * Math.exp(-((x + 10) * (x + 10) / 30.0 + (y - 9) * (y - 9) / 40.0 + (z - 6) * (z - 6) / 50.0))
			+ 300.0 * Math.exp(-((x - 2) * (x - 2) / 200.0 + (y - 2) * (y - 2) / 300.0 + (z + 5) * (z + 5) / 200.0))
			+ 150.0 * Math.sin(x / 7.0) * Math.cos(y / 9.0 + z / 11.0));
	}

	/**
	 * Makes a volume whose voxel at p holds shape(m p), for the 4x4 row-major matrix m (or the identity for null).
	 */
	static UNCImage volume(final double[] m, final File file)
		throws Exception
	{
		final UNCImage image = new UNCImage(UNCPixFormat.REAL, 3, new int[]{N_SLICES, N_ROWS, N_COLS});
		image.setPixelXSize(PX);
		image.setPixelYSize(PY);
		image.setPixelZSize(PZ);
		for (int s = 0; s < N_SLICES; s++)
		{
			final float[] slice = new float[N_COLS * N_ROWS];
			for (int r = 0; r < N_ROWS; r++)
				for (int c = 0; c < N_COLS; c++)
				{
					// Each axis gets its mm position from ROI.pixPosToMm, so the fixed and moving
					// volumes share one coordinate frame.
					final double[] p = {ROI.pixPosToMm(c, N_COLS, PX), ROI.pixPosToMm(r, N_ROWS, PY), ROI.pixPosToMm(s, N_SLICES, PZ)};
					// With m from rigid, the voxel at p holds the shape value at R p + t, so the
					// moving volume is the fixed one resampled through that motion.
					final double[] q = apply(m, p);
					slice[r * N_COLS + c] = shape(q[0], q[1], q[2]);
				}
			image.putSlice(slice, s);
		}
		// Only the suggested name is set and nothing is written here; unwritableResultIsReported
		// relies on this name to make writing fail.
		image.setSuggestedFileName(file.getPath());
		return image;
	}

	/** Applies a row-major 4x4 matrix (or the identity for null) to a point. */
	static double[] apply(final double[] m, final double[] p)
	{
		// Null stands for the identity and returns the same array, not a copy.
		if (m == null)
			return p;
		final double[] q = new double[3];
		for (int i = 0; i < 3; i++)
			q[i] = m[i * 4] * p[0] + m[i * 4 + 1] * p[1] + m[i * 4 + 2] * p[2] + m[i * 4 + 3];
		return q;
	}

	/** A rotation about z by the given angle (degrees), then a translation (mm). */
	static double[] rigid(final double degrees, final double tx, final double ty, final double tz)
	{
		final double c = Math.cos(Math.toRadians(degrees)), s = Math.sin(Math.toRadians(degrees));
		// The rotation fills the top-left 2x2 block and the shift the last column, so apply gives
		// (c x - s y + tx, s x + c y + ty, z + tz); for 4 degrees, c is about 0.9976 and s about
		// 0.0698.
		return new double[]{c, -s, 0, tx, s, c, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1};
	}

	/** The largest error, in voxels along any axis, between where two transforms take the corners of the volume. */
	static double cornerError(final AffineTransform3D found, final double[] expected)
	{
		double worst = 0.0;
		final float[] voxel = {PX, PY, PZ};
		for (int corner = 0; corner < 8; corner++)
		{
			// Bits 0, 1 and 2 of corner pick the sign on x, y and z, giving points at plus or
			// minus 32, 32 and 24 mm; corner 5 is (32, -32, 24).
			final float[] p = {((corner & 1) == 0 ? -1 : 1) * N_COLS * PX / 2,
							   ((corner & 2) == 0 ? -1 : 1) * N_ROWS * PY / 2,
							   ((corner & 4) == 0 ? -1 : 1) * N_SLICES * PZ / 2};
			final float[] q = new float[3];
			found.transform(p, q);
			// The same corner goes through the worker's float transform and through the known
			// matrix in double.
			final double[] e = apply(expected, new double[]{p[0], p[1], p[2]});
			for (int i = 0; i < 3; i++)
				worst = Math.max(worst, Math.abs(q[i] - e[i]) / voxel[i]);
		}
		return worst;
	}

	/** Registers moving to fixed and returns the worker once it has finished. */
	static RegisterWorker register(final ReadableImage fixed, final ReadableImage moving, final AffineParameters pars,
								   final CostFunction costFunction, final boolean useImageExtent)
		throws Exception
	{
		// Only one moving image is passed, and every argument other than the ones register takes
		// is the same for all its callers.
		final RegisterWorker worker = new RegisterWorker(fixed, new ReadableImage[]{moving}, pars, useImageExtent,
														 false, false, null, null, null, costFunction, null, null,
														 null, InterpolationType.LINEAR, true, false, false, false,
														 null, 1.0f, false, false);
		worker.execute();
		// errorMessage is shown as the failure text when the exit status that get returns is not
		// NORMAL.
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
		return worker;
	}

	/**
	 * Each cost function finds the rotation and shift of the moving volume to within a voxel.
	 */
	@Test
	public void registersWithEachCostFunction()
		throws Exception
	{
		final File dir = Files.createTempDirectory("register").toFile();
		// At corner (32, 32) the 4 degree turn alone moves x by about -2.3 mm and y by about 2.2
		// mm, over a voxel, so the test fails if the rotation is not found.
		final double[] truth = rigid(4.0, 3.0, -2.0, 1.5);
		// Runs once per value of CostFunction, so a new cost function is tested here without
		// further changes.
		for (final CostFunction costFunction : CostFunction.values())
		{
			// the worker closes its images when it is done
			final ReadableImage fixed = volume(null, new File(dir, "fixed.unc"));
			final ReadableImage moving = volume(truth, new File(dir, "moving.unc"));
			final RegisterWorker worker = register(fixed, moving, new AffineParameters("TR"), costFunction, false);
			final double error = cornerError(worker.getTransform(), truth);
			// Passes only when no corner lands a voxel or more away from where the known motion
			// puts it.
			assertTrue(costFunction + " is " + error + " voxels out", error < 1.0);
			assertTrue(worker.getRegisteredImage() != null);
		}
	}

	/**
	 * A registration limited to 5 degrees of rotation stays within the limit, though the images are 15 degrees
	 * apart.
	 */
	@Test
	public void rotationLimitHolds()
		throws Exception
	{
		final File dir = Files.createTempDirectory("register").toFile();
		final ReadableImage fixed = volume(null, new File(dir, "fixed.unc"));
		final ReadableImage moving = volume(rigid(15.0, 0.0, 0.0, 0.0), new File(dir, "moving.unc"));
		// The limit is written to this user preferences node before the worker is built.
		final Preferences prefs = Preferences.userRoot().node("com/velsavia/apps/register");
		RegistrationLimits.setRotZLimit(prefs, 5);
		try
		{
			final RegisterWorker worker = register(fixed, moving, new AffineParameters("R"), CostFunction.RMS_DIFF, true);
			// A point 32 mm along x in the z = 0 plane; the angle of its image about z is the
			// rotation the worker found, of either sign.
			final float[] p = {N_COLS * PX / 2, 0.0f, 0.0f};
			final float[] q = new float[3];
			worker.getTransform().transform(p, q);
			final double degrees = Math.toDegrees(Math.atan2(q[1], q[0]));
			// The images are 15 degrees apart, so a result with no limit would be near 15; 6.5
			// allows 1.5 degrees over the 5 degree limit.
			assertTrue("rotated by " + degrees + " degrees", Math.abs(degrees) <= 6.5);
		}
		finally
		{
			// The reset runs in finally, so a failed assertion or worker error still resets the
			// shared preference.
			RegistrationLimits.setRotZLimit(prefs, null);
		}
	}

	/**
	 * Each half-way image keeps the intensity rescale of the image whose values it holds.
	 */
	@Test
	public void halfWayImagesKeepTheirOwnRescale()
		throws Exception
	{
		final File dir = Files.createTempDirectory("register").toFile();
		final UNCImage fixed = volume(null, new File(dir, "fixed.unc"));
		// A 1 mm shift in x, half a voxel.
		final UNCImage moving = volume(rigid(0.0, 1.0, 0.0, 0.0), new File(dir, "moving.unc"));
		// Different rescale slopes, 3 for fixed and 2 for moving, so each half-way image shows
		// which source it came from.
		fixed.setIntensityRescale(new float[]{3.0f, 0.0f});
		moving.setIntensityRescale(new float[]{2.0f, 0.0f});
		final RegisterWorker worker = new RegisterWorker(fixed, new ReadableImage[]{moving}, new AffineParameters("T"),
														 false, false, false, null, null, null, CostFunction.RMS_DIFF,
														 null, null, null, InterpolationType.LINEAR, false, true, false,
														 false, null, 1.0f, false, false);
		worker.execute();
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
		// Half-way image 0 belongs to the fixed image and 1 to the moving one, and the slope must
		// be kept exactly.
		assertEquals(3.0f, worker.getHalfWayImages()[0].getIntensityRescale()[0], 0.0f);
		assertEquals(2.0f, worker.getHalfWayImages()[1].getIntensityRescale()[0], 0.0f);
	}

	/**
	 * A registered image that cannot be written ends the registration with an error.
	 */
	@Test
	public void unwritableResultIsReported()
		throws Exception
	{
		final File dir = Files.createTempDirectory("register").toFile();
		// The moving image's suggested name lies in a subdirectory that is never created, so the
		// registered image cannot be written.
		final RegisterWorker worker = new RegisterWorker(volume(null, new File(dir, "fixed.unc")),
														 new ReadableImage[]{volume(null, new File(dir, "missing/moving.unc"))},
														 new AffineParameters("T"),
														 false, false, false, null, null, null, CostFunction.RMS_DIFF,
														 null, null, null, InterpolationType.LINEAR, false, false, false,
														 true, null, 1.0f, false, false);
		worker.execute();
		// The write failure comes back as the worker's exit status, not as an exception from get.
		assertEquals(ExitStatus.IO_ERROR, worker.get());
	}

	/**
	 * Bad tolerances, interpolation types and degrees of freedom are refused.
	 */
	@Test
	public void badOptionsAreReported()
		throws Exception
	{
		final File dir = Files.createTempDirectory("register").toFile();
		final ReadableImage fixed = volume(null, new File(dir, "fixed.unc"));
		// Both 0.1 and 0.0 must be refused as the tolerance argument.
		for (final Float tol : new Float[]{0.1f, 0.0f})
			try
			{
				new RegisterWorker(fixed, new ReadableImage[]{fixed}, new AffineParameters("T"), false, false, false,
								   null, null, null, CostFunction.RMS_DIFF, null, null, tol,
								   InterpolationType.LINEAR, false, false, false, false, null, 1.0f, false, false);
				// fail throws an AssertionError, which the catch of Exception below does not take,
				// so an accepted tolerance still fails the test.
				fail("tolerance " + tol + " accepted");
			}
			catch (Exception expected)
			{
				// An exception of any other type fails through this assertion.
				assertTrue(expected instanceof InvalidArgumentException && expected.getMessage().contains("tolerance"));
			}
		try
		{
			new RegisterWorker(fixed, new ReadableImage[]{fixed}, new AffineParameters("T"), false, false, false,
							   null, null, null, CostFunction.RMS_DIFF, null, null, null,
							   InterpolationType.SINC_IN_PLANE_LINEAR_OTHERWISE, false, false, false, false, null,
							   1.0f, false, false);
			fail("unimplemented interpolation accepted");
		}
		catch (Exception expected)
		{
			assertTrue(expected instanceof InvalidArgumentException && expected.getMessage().contains("not implemented"));
		}
		// The panel gets a child node of the one rotationLimitHolds writes to.
		final SamplingPanel samplingPanel = new SamplingPanel(null, Preferences.userRoot().node("com/velsavia/apps/register/test"));
		// A negative value and a string that does not parse; the error must quote the text typed.
		for (final String bad : new String[]{"-0.01", "0.1.2"})
			try
			{
				samplingPanel.toleranceField.setText(bad);
				samplingPanel.getSampling();
				fail("tolerance " + bad + " accepted");
			}
			catch (InvalidArgumentException expected)
			{
				assertTrue(expected.getMessage().contains(bad));
			}
		try
		{
			// "TX" is refused at construction, while "T", "R" and "TR" are accepted elsewhere in
			// this file.
			new AffineParameters("TX");
			fail("bad degrees of freedom accepted");
		}
		catch (IllegalArgumentException expected)
		{
			assertTrue(expected.getMessage().contains("TX"));
		}
	}
}
