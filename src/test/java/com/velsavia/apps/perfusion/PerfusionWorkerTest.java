/*
 * Writes an AIF text file of time and value pairs, makes a 2 by 2 T2 series of 300 frames by
 * convolving that AIF with an exponential residue function, runs PerfusionWorker on it directly
 * and reads back its CBV, MTT and CBF maps and the AIF it writes. The file and the image share 0.2
 * s sampling and a 15-frame arrival, passed to the worker as ARRIVAL*DT = 3 s.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * Brain perfusion by deconvolution of a bolus series made from known flow and transit time, with the arterial input
 * function from a file whose times count from the first image. The series is sampled
 * and deconvolved as PerfusionModel's own check does it (0.2 s frames, 0.1% SVD threshold): a coarser sampling of
 * the bolus, or a higher threshold, smooths the residue function and lowers CBF by the nature of the method.
 */
public class PerfusionWorkerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * 300 frames of 0.2 s make 60 s.
	 */
	private static final int N = 300;
	private static final float DT = 0.2F;
	private static final int ARRIVAL = 15;

	/** A gamma-variate bolus, from contrast arrival. */
	private static float[] bolus(final int n, final float dt)
	{
		final float[] c = new float[n];
		for (int i = 0; i < n; i++)
		{
			final double t = i * dt;
			// t^3 exp(-t/1.5) peaks where 3/t = 1/1.5, at t = 4.5 s, with value 91.125*exp(-3)/10,
			// about 0.454.
			c[i] = (float)(Math.pow(t, 3) * Math.exp(-t / 1.5) / 10.0);
		}
		return c;
	}

	@Test
	public void perfusionMapsComeBackNearTheValuesTheSeriesWasMadeFrom() throws Exception
	{
		final double cbf = 0.01, mtt = 8.0; // per second, seconds
		// Only N - ARRIVAL samples are made, so once shifted by the arrival the AIF fills exactly
		// N lines.
		final float[] aif = bolus(N - ARRIVAL, DT);
		final File aifFile = this.folder.newFile("input.aif");
		try (PrintStream out = new PrintStream(aifFile)) // from the first image, as PerfusionModel's check writes it
		{
			// Each line is "time value", with zeros for the frames before arrival.
			for (int i = 0; i < N; i++)
				out.println(i * DT + " " + (i < ARRIVAL ? 0.0F : aif[i - ARRIVAL]));
		}
		// signal S = S0 exp(-TE r C), TE = 40 ms, r = 100
		final NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short)2, (short)2, (short)1, (short)N);
		for (int t = 0; t < N; t++)
		{
			double ct = 0.0;
			// A discrete convolution with residue exp(-t/MTT) scaled by CBF; before arrival the
			// loop doesn't run and ct stays 0.
			for (int j = 0; j <= t - ARRIVAL; j++)
				ct += cbf * aif[j] * Math.exp(-(t - ARRIVAL - j) * DT / mtt) * DT;
			// With TE 0.04 s and r 100 the exponent is 4*ct.
			final float s = (float)(1000.0 * Math.exp(-0.04 * 100.0 * ct));
			image.putSlice(new float[] {s, s, s, s}, t);
		}
		final String base = new File(this.folder.getRoot(), "perf").getPath();
		// Among the positional arguments are the frame count, the 0.2 s spacing, the 3 s arrival,
		// the T2 sequence and the AIF file; execute starts the worker and get waits for it.
		final PerfusionWorker worker = new PerfusionWorker(new ReadableImage[] {image}, base, false, N, 0, DT,
			ARRIVAL * DT, null, SequenceType.T2, 40.0F, 100.0F, 100.0F, 0.0F, 1.0F, null, 0, null, aifFile.getPath(), 0, 0,
			false, 0.1F, false, null, (WritableImage)null, null, false, 0.0F, false, false);
		worker.execute();
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
		// CBV should be CBF*MTT = 0.08 and MTT 8 s; the CBF map uses other units, so 0.01 /s is
		// expected as 0.01*6000*1.04 = 62.4, each within 5%.
		assertEquals(cbf * mtt, value(base, "CBV"), 0.05 * cbf * mtt);
		assertEquals(mtt, value(base, "MTT"), 0.05 * mtt);
		assertEquals(cbf * 6000.0 * 1.04, value(base, "CBF"), 0.05 * cbf * 6000.0 * 1.04);
		// the AIF that the worker writes reads back as the one it used
		final double[] written = ArterialInputFunction.read(new File(base + ".aif"), ARRIVAL * DT).getValues(DT);
		assertEquals(aif.length, written.length);
		for (int i = 0; i < aif.length; i++)
			assertEquals(aif[i], written[i], 1.0e-6);
	}

	private static float value(final String base, final String name) throws Exception
	{
		try (NIFTIImage image = new NIFTIImage(ImageName.addSuffix(base, name), "r"))
		{
			// All four voxels hold the same curve, so the first voxel of slice 0 stands for the
			// map.
			return ((float[])image.getSlice(0))[0];
		}
	}
}
