/*
 * Builds a three-time-point series from RegisterWorkerTest volumes, each moved by a known rigid
 * motion, writes it, runs TimeSeriesRegisterWorker on it and checks that later time points end up
 * closer to the first. spread gives the RMS difference from time point 0 before and after; the
 * output is read from the written name with prefix r.
 */
package com.velsavia.apps.register;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Tests time-series registration of a series whose time points are shifted by known amounts.
 */
public class TimeSeriesRegisterWorkerTest
{
	private static final int N_TIMES = 3;

	/** The RMS difference between the first and each later time point of a series of volumes. */
	private static double spread(final float[] pix)
	{
		// The flat pixel array is time-major, so each time point is one contiguous block of n
		// values.
		final int n = pix.length / N_TIMES;
		double sum = 0.0;
		for (int t = 1; t < N_TIMES; t++)
			for (int i = 0; i < n; i++)
				sum += (pix[t * n + i] - pix[i]) * (pix[t * n + i] - pix[i]);
		// The mean runs over every voxel of both later time points, so the result is in intensity
		// units.
		return Math.sqrt(sum / (n * (N_TIMES - 1)));
	}

	@Test
	public void alignsTimePoints()
		throws Exception
	{
		final File dir = Files.createTempDirectory("tsregister").toFile();
		final int nLoc = RegisterWorkerTest.N_SLICES;
		final int sliceSize = RegisterWorkerTest.N_COLS * RegisterWorkerTest.N_ROWS;
		final UNCImage series = new UNCImage(UNCPixFormat.REAL, 3,
											 new int[]{nLoc * N_TIMES, RegisterWorkerTest.N_ROWS, RegisterWorkerTest.N_COLS});
		series.setPixelXSize(RegisterWorkerTest.PX);
		series.setPixelYSize(RegisterWorkerTest.PY);
		series.setPixelZSize(RegisterWorkerTest.PZ);
		// Time point 0 is unmoved, 1 is shifted 3 mm in x, and 2 is turned 2 degrees and shifted
		// -3 mm in y.
		final double[][] motions = {null, RegisterWorkerTest.rigid(0.0, 3.0, 0.0, 0.0), RegisterWorkerTest.rigid(2.0, 0.0, -3.0, 0.0)};
		for (int t = 0; t < N_TIMES; t++)
		{
			// volume only names its image; the pixels are copied out here, and that image's file
			// is never written.
			final float[] pix = (float[]) RegisterWorkerTest.volume(motions[t], new File(dir, "v")).getPix(true);
			for (int s = 0; s < nLoc; s++)
			{
				final float[] slice = new float[sliceSize];
				System.arraycopy(pix, s * sliceSize, slice, 0, sliceSize);
				// Slice s of time point t goes to t * nLoc + s, the layout spread expects.
				series.putSlice(slice, t * nLoc + s);
			}
		}
		// write returns the name it used, which is needed to open both the input and the output.
		final String fileName = series.write(new File(dir, "series").getPath());
		final ReadableImage input = ImageUtils.getReadableImage(fileName);
		final double before = spread((float[]) input.getPix(true));

		final TimeSeriesRegisterWorker worker = new TimeSeriesRegisterWorker(new ReadableImage[]{input},
			new AffineParameters("TR"), N_TIMES, false, false, null, null, null, CostFunction.RMS_DIFF, null, null,
			null, false);
		worker.execute();
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());

		final ReadableImage output = ImageUtils.getReadableImage(ImageName.addPrefix(fileName, "r"));
		final double after = spread((float[]) output.getPix(true));
		// Registration must at least halve the spread.
		assertTrue("spread " + before + " became " + after, after < 0.5 * before);
	}
}
