/*
 * Makes two 32 x 32 x 16 volumes of smooth blobs on a 2 mm grid, one of them displaced by a
 * sinusoidal warp, and registers the warped copy to the other with DiffeoRegisterWorker. The RMS
 * difference before and after measures success. The tests cover every cost function, a low sample
 * setting for multi-resolution, and a mask covering half of the volume. A last test integrates a
 * linear ramp field through VectorField and compares the determinant of the resulting Jacobian
 * with its closed form.
 */
package com.velsavia.apps.diffeoregister;

import com.velsavia.fourier.MatrixUtils;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Tests diffeomorphic registration of a volume to a smoothly warped copy of it.
 */
public class DiffeoRegisterWorkerTest
{
	private static final int N = 32;
	private static final int N_SLICES = 16;

	/** A volume holding a smooth shape, displaced by the given amplitude of a smooth warp (mm). */
	public static UNCImage volume(final double warp, final File file)
	{
		// The dimensions are listed slowest first: slices, then rows, then columns.
		final UNCImage image = new UNCImage(UNCPixFormat.REAL, 3, new int[]{N_SLICES, N, N});
		image.setPixelXSize(2.0f);
		image.setPixelYSize(2.0f);
		image.setPixelZSize(2.0f);
		for (int s = 0; s < N_SLICES; s++)
		{
			final float[] slice = new float[N * N];
			for (int r = 0; r < N; r++)
				for (int c = 0; c < N; c++)
				{
					// Voxel centres in mm about the volume centre; column 0 lies at (0 - 15.5) * 2
					// = -31.
					final double x = (c - (N - 1) / 2.0) * 2.0, y = (r - (N - 1) / 2.0) * 2.0, z = (s - (N_SLICES - 1) / 2.0) * 2.0;
					// x shifts with y and y with x, each by at most warp mm; a warp of 0 leaves
					// the shape unmoved, which is how the fixed volume is made.
					final double dx = warp * Math.sin(Math.PI * y / 32.0), dy = warp * Math.cos(Math.PI * x / 32.0);
					final double u = x + dx, v = y + dy;
					// A large elongated blob at the centre and a smaller one near (12, -8) give
					// the registration structure to align.
					slice[r * N + c] = (float) (1000.0 * Math.exp(-(u * u / 150.0 + v * v / 80.0 + z * z / 60.0))
						+ 500.0 * Math.exp(-((u - 12) * (u - 12) / 30.0 + (v + 8) * (v + 8) / 30.0 + z * z / 60.0)));
				}
			image.putSlice(slice, s);
		}
		// Only a name is suggested here; nothing is written to disk.
		image.setSuggestedFileName(file.getPath());
		return image;
	}

	/** The RMS difference between two images. */
	public static double rms(final ReadableImage a, final ReadableImage b)
		throws Exception
	{
		// Both images are flattened to floats, and the loop assumes both have as many voxels as a.
		final float[] p = a.getPixelDataType().getPixelsAsFloat(a.getPix(true));
		final float[] q = b.getPixelDataType().getPixelsAsFloat(b.getPix(true));
		double sum = 0.0;
		for (int i = 0; i < p.length; i++)
			sum += (p[i] - q[i]) * (p[i] - q[i]);
		return Math.sqrt(sum / p.length);
	}

	/**
	 * Each cost function brings the warped copy at least halfway to the volume, with a positive Jacobian.
	 */
	@Test
	public void registersWarpedCopy()
		throws Exception
	{
		// Every cost function is run in turn, each in its own temporary folder.
		for (final CostFunction costFunction : CostFunction.values())
		{
			final File dir = Files.createTempDirectory("diffeo" + costFunction).toFile();
			final ReadableImage fixed = volume(0.0, new File(dir, "fixed"));
			final ReadableImage moving = volume(3.0, new File(dir, "moving"));
			final DiffeoRegisterWorker worker = new DiffeoRegisterWorker(fixed, new ReadableImage[]{moving},
				false, null, false, null, null, false, 64, null, 8, 0.5, 0.5, 0.5, 0.5, null,
				InterpolationType.LINEAR, false, null, false, false, null, null, false, null, false, true, null,
				costFunction, 50, false, Boolean.getBoolean("diffeo.verbose"));
			worker.execute();
			assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
			final double before = rms(fixed, moving);
			final double after = rms(fixed, worker.getRegisteredImage());
			// The warped copy must be brought to less than half its starting RMS difference.
			assertTrue(costFunction + ": RMS difference " + before + " became " + after, after < 0.5 * before);
			final ReadableImage det = worker.getDeterminantImage();
			final float[] jacobians = det.getPixelDataType().getPixelsAsFloat(det.getPix(true));
			// A positive determinant at every voxel means the mapping never folds.
			for (final float j : jacobians)
				assertTrue("Jacobian " + j, j > 0.0f);
		}
	}

	/**
	 * Multi-resolution registration with fewer samples than its first level registers at the samples it has.
	 */
	@Test
	public void multiResolutionBelowTheFirstLevel()
		throws Exception
	{
		final File dir = Files.createTempDirectory("diffeo").toFile();
		final ReadableImage fixed = volume(0.0, new File(dir, "fixed"));
		final ReadableImage moving = volume(3.0, new File(dir, "moving"));
		final DiffeoRegisterWorker worker = new DiffeoRegisterWorker(fixed, new ReadableImage[]{moving},
			false, null, false, null, null, true, 16, null, 8, 0.5, 0.5, 0.5, 0.5, null,
			InterpolationType.LINEAR, false, null, false, false, null, null, false, null, false, false, null,
			CostFunction.SUM_SQUARED_DIFFERENCE, 10, false, false);
		worker.execute();
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
		assertTrue(rms(fixed, worker.getRegisteredImage()) < rms(fixed, moving));
	}

	/**
	 * A mask of the left half of the fixed volume makes the registration improve that half more than the other.
	 */
	@Test
	public void maskLimitsTheRegistration()
		throws Exception
	{
		final File dir = Files.createTempDirectory("diffeo").toFile();
		final UNCImage mask = new UNCImage(UNCPixFormat.REAL, 3, new int[]{N_SLICES, N, N});
		mask.setPixelXSize(2.0f);
		mask.setPixelYSize(2.0f);
		mask.setPixelZSize(2.0f);
		final float[] left = new float[N * N];
		for (int i = 0; i < left.length; i++)
			left[i] = (i % N < N / 2) ? 1.0f : 0.0f;
		for (int s = 0; s < N_SLICES; s++)
			mask.putSlice(left, s);
		final ReadableImage fixed = volume(0.0, new File(dir, "fixed"));
		final ReadableImage moving = volume(3.0, new File(dir, "moving"));
		// The pixels are read before registration, and the casts rely on REAL images giving float
		// arrays.
		final float[] f = (float[]) fixed.getPix(true);
		final float[] m = (float[]) moving.getPix(true);
		final DiffeoRegisterWorker worker = new DiffeoRegisterWorker(fixed, new ReadableImage[]{moving},
			false, null, false, mask, null, false, 64, null, 8, 0.5, 0.5, 0.5, 0.5, null,
			InterpolationType.LINEAR, false, null, false, false, null, null, false, null, false, false, null,
			CostFunction.SUM_SQUARED_DIFFERENCE, 40, false, false);
		worker.execute();
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
		final ReadableImage registered = worker.getRegisteredImage();
		final float[] r = registered.getPixelDataType().getPixelsAsFloat(registered.getPix(true));
		final double[] before = new double[2], after = new double[2];
		for (int i = 0; i < f.length; i++)
		{
			// Squared differences are summed separately for the left half (index 0) and the right
			// half (index 1), before and after registration.
			before[i % N < N / 2 ? 0 : 1] += (f[i] - m[i]) * (f[i] - m[i]);
			after[i % N < N / 2 ? 0 : 1] += (f[i] - r[i]) * (f[i] - r[i]);
		}
		// Each half is judged by its own after / before ratio, and the masked half must reduce
		// more.
		assertTrue("masked half " + after[0] / before[0] + ", other half " + after[1] / before[1],
				   after[0] / before[0] < after[1] / before[1]);
	}

	/**
	 * The Jacobian integrated along a field that contracts each axis at a rate r over half the time has the
	 * determinant exp(-3 r / 2), from which the volume change is measured.
	 */
	@Test
	public void jacobianOfAContraction()
		throws Exception
	{
		// Each displacement is 0.05 times the voxel's own position on that axis, a field that
		// grows linearly from the origin.
		final VectorField ramp = new VectorField(N, N, N_SLICES, 3.0f, 3.0f, 4.0f, false);
		for (int i = 0; i < ramp.voxelCount; i++)
			for (int d = 0; d < 3; d++)
				ramp.displacement[d][i] = 0.05f * ramp.positions[3 * i + d];
		final VectorField field = new VectorField(ramp, N, N, N_SLICES, 3.0f, 3.0f, 4.0f, false);
		// Every voxel's start and end transforms begin as the 4 x 4 identity.
		final float[][][] start = new float[ramp.voxelCount][4][4], end = new float[ramp.voxelCount][4][4];
		for (int i = 0; i < ramp.voxelCount; i++)
			for (int d = 0; d < 4; d++)
				start[i][d][d] = end[i][d][d] = 1.0f;
		// Integration runs from time 0 to 0.5 in 8 steps, with an interpolator over an all-zero
		// image on the same grid.
		field.integrateParallel(0.0f, 0.5f, 8, VolumeInterpolator.getInstance(new float[ramp.voxelCount],
			PixelDataType.FLOAT, N, N, N_SLICES, 3.0f, 3.0f, 4.0f, BoundaryCondition.FIXED, 0f, InterpolationType.LINEAR),
			start, end);
		final float[][] jacobian = new float[3][3];
		// (8 * 32 + 16) * 32 + 16 = 8720, the voxel at slice 8, row 16, column 16, well inside the
		// 16384 voxels.
		final int centre = (N_SLICES / 2 * N + N / 2) * N + N / 2;
		// Only the upper-left 3 x 3 block, the linear part of the 4 x 4 transform, enters the
		// determinant.
		for (int d = 0; d < 3; d++)
			System.arraycopy(end[centre][d], 0, jacobian[d], 0, 3);
		// With r = 0.05 over time 0.5, exp(-3 * 0.05 * 0.5) = exp(-0.075), about 0.928, within
		// 1e-3.
		assertEquals(Math.exp(-0.075), MatrixUtils.determinant(jacobian), 1.0e-3);
	}
}
