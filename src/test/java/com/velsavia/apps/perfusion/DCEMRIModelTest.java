/*
 * Checks three DCE-MRI pieces against answers worked out by hand: the iAUC model on a linear ramp,
 * the one-compartment model on a curve made by ToftsModel.evaluate, and the FLASH and T2
 * signal-to-concentration conversions on signals from their forward equations. Each model test
 * calls setInputFunction with an arterial input function built from the same bolus before it calls
 * fit.
 */
package com.velsavia.apps.perfusion;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The iAUC model, and the conversions of signal to concentration.
 */
public class DCEMRIModelTest
{
	/** A gamma-variate bolus, from contrast arrival. */
	private static float[] bolus(final int n, final float dt)
	{
		final float[] c = new float[n];
		// Samples t^3 exp(-t/1.5)/10 at t = i*dt, so the first sample is always 0; with dt 2,
		// sample 1 is 8*exp(-1.333)/10, about 0.211.
		for (int i = 0; i < n; i++)
			c[i] = (float)(Math.pow(i * dt, 3) * Math.exp(-i * dt / 1.5) / 10.0);
		return c;
	}

	@Test
	public void iaucModelGivesTheAreaOverTheFirstMinute() throws Exception
	{
		final float dt = 2.0F;
		final IAUCModel iauc = IAUCModel.newInstance();
		iauc.setInputFunction(ArterialInputFunction.newInstance(dt, bolus(60, dt)), dt);
		// The ramp runs 40 frames of 2 s, 80 s in all, so the whole first minute lies inside it
		// and its last 20 s fall outside the area being checked.
		final float[] ramp = new float[40];
		for (int i = 0; i < ramp.length; i++)
			ramp[i] = i * dt / 60.0F;
		// the area under t / 60 over the first 60 s is 30
		assertEquals(30.0, iauc.fit(ramp, 0, 0, 0, null, null).getFittedVarValues()[0], 1.0e-3);
	}

	@Test
	public void oneCompartmentModelGivesTheTransitTimeInSeconds() throws Exception
	{
		final float dt = 2.0F;
		final float[] aif = bolus(60, dt);
		final OneCmptModel model = OneCmptModel.newInstance();
		model.setInputFunction(ArterialInputFunction.newInstance(dt, aif), dt);
		// ToftsModel.evaluate takes the plasma curve as doubles, so the float bolus is copied
		// across.
		final double[] cp = new double[aif.length];
		for (int i = 0; i < cp.length; i++)
			cp[i] = aif[i];
		// F 0.1 /min and vd 0.3 give an MTT of 3 min
		final float[] values = model.fit(ToftsModel.evaluate(0.1 / 60.0, 0.3, cp, dt, 40), 0, 0, 0, null, null)
			.getFittedVarValues();
		// The flow is given to evaluate per second (0.1/60) and fit reports it in index 0 per
		// minute; index 2 holds the transit time in seconds.
		assertEquals(0.1, values[0], 1.0e-3);
		assertEquals(180.0, values[2], 0.5);
	}

	@Test
	public void signalConversionsInvertTheirSignalModels() throws Exception
	{
		// spoiled gradient echo: TR 5 ms, 30 degrees, T10 1 s, r 4.5: C = 0.5 mM raises R1 by 2.25 /s
		final double r10 = 1.0, r1 = r10 + 4.5 * 0.5, tr = 0.005, a = Math.toRadians(30.0);
		// s0 is the signal at the baseline R1 of 1 /s and s the signal at the raised R1 of 3.25
		// /s; both are scaled by the same 1000 before conversion.
		final double s0 = Math.sin(a) * (1 - Math.exp(-tr * r10)) / (1 - Math.cos(a) * Math.exp(-tr * r10));
		final double s = Math.sin(a) * (1 - Math.exp(-tr * r1)) / (1 - Math.cos(a) * Math.exp(-tr * r1));
		assertEquals(0.5, SequenceType.FLASH.getConcentration(1000 * s, 1000 * s0, null, 0.0, 4.5F, 1.0F, (float)tr,
			(float)a), 1.0e-3);
		// With TE 0.04 and relaxivity 10, S/S0 = exp(-0.2) = 0.819, and -ln(S/S0)/(TE*r) = 0.2/0.4
		// gives back 0.5.
		assertEquals(0.5, SequenceType.T2.getConcentration(1000 * Math.exp(-0.04 * 10 * 0.5), 1000, null, 0.0, 10.0F,
			1.0F, 0.04F, 0.0F), 1.0e-4);
	}
}
