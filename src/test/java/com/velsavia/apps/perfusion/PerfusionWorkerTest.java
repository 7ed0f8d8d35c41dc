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
 * Brain perfusion by deconvolution of a bolus series made from known flow and transit time, and DCE-MRI models
 * fitted to curves made from known parameters.
 */
public class PerfusionWorkerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final int N = 80;
	private static final float DT = 1.0F;
	private static final int ARRIVAL = 10;

	/** A gamma-variate bolus, from contrast arrival. */
	private static float[] bolus(final int n, final float dt)
	{
		final float[] c = new float[n];
		for (int i = 0; i < n; i++)
		{
			final double t = i * dt;
			c[i] = (float)(Math.pow(t, 3) * Math.exp(-t / 1.5) / 10.0);
		}
		return c;
	}

	@Test
	public void perfusionMapsComeBackNearTheValuesTheSeriesWasMadeFrom() throws Exception
	{
		final double cbf = 0.01, mtt = 4.0; // per second, seconds
		final float[] aif = bolus(N - ARRIVAL, DT);
		final File aifFile = this.folder.newFile("input.aif");
		try (PrintStream out = new PrintStream(aifFile))
		{
			for (int i = 0; i < aif.length; i++)
				out.println(i * DT + " " + aif[i]);
		}
		// signal S = S0 exp(-TE r C), TE = 40 ms, r = 100
		final NIFTIImage image = new NIFTIImage(ANZPixFormat.FLOAT, (short)2, (short)2, (short)1, (short)N);
		for (int t = 0; t < N; t++)
		{
			double ct = 0.0;
			for (int j = 0; j <= t - ARRIVAL; j++)
				ct += cbf * aif[j] * Math.exp(-(t - ARRIVAL - j) * DT / mtt) * DT;
			final float s = (float)(1000.0 * Math.exp(-0.04 * 100.0 * ct));
			image.putSlice(new float[] {s, s, s, s}, t);
		}
		final String base = new File(this.folder.getRoot(), "perf").getPath();
		final PerfusionWorker worker = new PerfusionWorker(new ReadableImage[] {image}, base, false, N, 0, DT,
			ARRIVAL * DT, null, SequenceType.T2, 40.0F, 100.0F, 100.0F, 0.0F, 1.0F, null, 0, null, aifFile.getPath(), 0, 0,
			false, 5.0F, false, null, (WritableImage)null, null, false, 0.0F, false, false);
		worker.execute();
		assertEquals(worker.errorMessage, ExitStatus.NORMAL, worker.get());
		assertEquals(cbf * mtt, value(base, "CBV"), 0.05 * cbf * mtt);
		assertEquals(mtt, value(base, "MTT"), 0.25 * mtt);
		assertEquals(cbf * 6000.0 * 1.04, value(base, "CBF"), 0.3 * cbf * 6000.0 * 1.04);
	}

	private static float value(final String base, final String name) throws Exception
	{
		try (NIFTIImage image = new NIFTIImage(ImageName.addSuffix(base, name), "r"))
		{
			return ((float[])image.getSlice(0))[0];
		}
	}

	@Test
	public void toftsModelGivesBackKtransAndVe() throws Exception
	{
		final float dt = 2.0F;
		final float[] aif = bolus(60, dt);
		final DCEMRIModel model = DCEMRIModel.newInstance("t");
		model.setInputFunction(ArterialInputFunction.newInstance(dt, aif), dt);
		final float[] tissue = ToftsModel.evaluate(0.25 / 60.0, 0.3, model.aifModel.getValues(dt), dt, aif.length);
		final float[] fitted = model.fit(tissue, 0, 0, 0, null, null).getFittedVarValues();
		assertEquals(0.25, fitted[0], 0.01);
		assertEquals(0.3, fitted[1], 0.01);

		final IAUCModel iauc = IAUCModel.newInstance();
		iauc.setInputFunction(ArterialInputFunction.newInstance(dt, aif), dt);
		final float[] ramp = new float[40];
		for (int i = 0; i < ramp.length; i++)
			ramp[i] = i * dt / 60.0F;
		// the area under t / 60 over the first 60 s is 30
		assertEquals(30.0, iauc.fit(ramp, 0, 0, 0, null, null).getFittedVarValues()[0], 1.0e-3);
	}

	@Test
	public void signalConversionsInvertTheirSignalModels() throws Exception
	{
		// spoiled gradient echo: TR 5 ms, 30 degrees, T10 1 s, r 4.5: C = 0.5 mM raises R1 by 2.25 /s
		final double r10 = 1.0, r1 = r10 + 4.5 * 0.5, tr = 0.005, a = Math.toRadians(30.0);
		final double s0 = Math.sin(a) * (1 - Math.exp(-tr * r10)) / (1 - Math.cos(a) * Math.exp(-tr * r10));
		final double s = Math.sin(a) * (1 - Math.exp(-tr * r1)) / (1 - Math.cos(a) * Math.exp(-tr * r1));
		assertEquals(0.5, SequenceType.FLASH.getConcentration(1000 * s, 1000 * s0, null, 0.0, 4.5F, 1.0F, (float)tr,
			(float)a), 1.0e-3);
		assertEquals(0.5, SequenceType.T2.getConcentration(1000 * Math.exp(-0.04 * 10 * 0.5), 1000, null, 0.0, 10.0F,
			1.0F, 0.04F, 0.0F), 1.0e-4);
	}
}
