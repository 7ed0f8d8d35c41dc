package com.velsavia.apps.diffeoregister;

import com.velsavia.image.InterpolationType;
import com.velsavia.image.ReadableImage;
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
	private static UNCImage volume(final double warp, final File file)
	{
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
					final double x = (c - (N - 1) / 2.0) * 2.0, y = (r - (N - 1) / 2.0) * 2.0, z = (s - (N_SLICES - 1) / 2.0) * 2.0;
					final double dx = warp * Math.sin(Math.PI * y / 32.0), dy = warp * Math.cos(Math.PI * x / 32.0);
					final double u = x + dx, v = y + dy;
					slice[r * N + c] = (float) (1000.0 * Math.exp(-(u * u / 150.0 + v * v / 80.0 + z * z / 60.0))
						+ 500.0 * Math.exp(-((u - 12) * (u - 12) / 30.0 + (v + 8) * (v + 8) / 30.0 + z * z / 60.0)));
				}
			image.putSlice(slice, s);
		}
		image.setSuggestedFileName(file.getPath());
		return image;
	}

	/** The RMS difference between two images. */
	private static double rms(final ReadableImage a, final ReadableImage b)
		throws Exception
	{
		final float[] p = a.getPixelDataType().getPixelsAsFloat(a.getPix(true));
		final float[] q = b.getPixelDataType().getPixelsAsFloat(b.getPix(true));
		double sum = 0.0;
		for (int i = 0; i < p.length; i++)
			sum += (p[i] - q[i]) * (p[i] - q[i]);
		return Math.sqrt(sum / p.length);
	}

	@Test
	public void registersWarpedCopy()
		throws Exception
	{
		final File dir = Files.createTempDirectory("diffeo").toFile();
		final ReadableImage fixed = volume(0.0, new File(dir, "fixed"));
		final ReadableImage moving = volume(3.0, new File(dir, "moving"));
		final DiffeoRegisterWorker worker = new DiffeoRegisterWorker(fixed, new ReadableImage[]{moving},
			false, null, false, null, null, false, 64, null, 8, 0.5, 0.5, 0.5, 0.5, null,
			InterpolationType.LINEAR, false, null, false, false, null, null, false, null, false, true, null,
			CostFunction.SUM_SQUARED_DIFFERENCE, 50, false, Boolean.getBoolean("diffeo.verbose"));
		worker.execute();
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
		final double before = rms(fixed, moving);
		final double after = rms(fixed, worker.getRegisteredImage());
		assertTrue("RMS difference " + before + " became " + after, after < before);
		final ReadableImage det = worker.getDeterminantImage();
		final float[] jacobians = det.getPixelDataType().getPixelsAsFloat(det.getPix(true));
		for (final float j : jacobians)
			assertTrue("Jacobian " + j, j > 0.0f);
	}
}
