/*
 * Fits the Tofts model for each voxel. fit cuts the tissue curve to at most maxTimePoints samples,
 * samples the arterial input function at the image interval, and runs NonLinearFitter on a cost
 * function that gets model curves from evaluate. Ktrans is fitted per second and multiplied by 60
 * for the result. A FittingException gives zero values, zero error and an all-zero curve instead.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.dynamic.AutoCorrelationEstimate;
import com.velsavia.optimization.CostFunction;
import com.velsavia.optimization.FittingException;
import com.velsavia.optimization.NonLinearFitter;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

/**
 * The Tofts model of DCE-MRI: C<sub>t</sub>(t) = K<sup>trans</sup> &int; C<sub>p</sub>(&tau;)
 * exp(-K<sup>trans</sup> (t - &tau;) / v<sub>e</sub>) d&tau;, fitted by non-linear least squares for the transfer
 * constant K<sup>trans</sup> (per minute) and the extravascular extracellular volume fraction v<sub>e</sub>.
 * Failed fits give zeros.
 */
public class ToftsModel extends DCEMRIModel
{
	/**
	 * Creates the model.
	 */
	public ToftsModel()
	{
		super("Tofts", "Tofts model", new String[] {"Ktrans", "ve"}, new String[] {"/min", ""});
	}

	@Override
	public String getOptionSpecifier()
	{
		return "t";
	}

	/**
	 * Evaluates the model by convolution of the arterial input function, sampled at the image times.
	 *
	 * @param ktrans the transfer constant (per second).
	 * @param ve     the volume fraction.
	 * @param cp     the arterial input function at the image times.
	 * @param dt     the time between images (s).
	 * @param n      the number of time points.
	 * @return the tissue concentrations.
	 */
	static float[] evaluate(final double ktrans, final double ve, final double[] cp, final float dt, final int n)
	{
		final float[] ct = new float[n];
		final double kep = ktrans / ve;
		for (int i = 0; i < n; i++)
		{
			double sum = 0.0;
			// A trapezium-weighted discrete convolution of cp with exp(-kep t), where kep = Ktrans
			// / ve. The terms j = 0 and j = i get weight one half, so for i = 2 the weights are
			// 0.5, 1, 0.5. Samples past the end of cp count as zero.
			for (int j = 0; j <= i && j < cp.length; j++)
				sum += cp[j] * Math.exp(-kep * (i - j) * dt) * (j == 0 || j == i ? 0.5 : 1.0);
			ct[i] = (float)(ktrans * sum * dt);
		}
		return ct;
	}

	@Override
	public ModelFitResult fit(final float[] curve, final int x, final int y, final int slice,
							  final AutoCorrelationEstimate noise, final MonitorWorker monitor)
			throws CancelledException
	{
		final int n = Math.min(curve.length, this.maxTimePoints);
		final float dt = this.getDt();
		final double[] cp = this.aifModel.getValues(dt);
		final float[] data = java.util.Arrays.copyOf(curve, n);
		// Start values are 0.1 / 60 * 10 = 1/60 per second, which is reported as 1 per minute, and
		// ve = 0.3.
		final float[] params = {0.1F / 60.0F * 10.0F, 0.3F};
		final CostFunction model = new CostFunction()
		{
			private float[] cached = null;
			private float cachedK = Float.NaN, cachedV = Float.NaN;

			@Override
			public int getNVars()
			{
				return 3;
			}

			@Override
			public float eval(final float[] theta, final boolean verbose)
			{
				// Out-of-range values (Ktrans not positive, or ve outside (0, 1]) get a large
				// finite value instead of being evaluated.
				if (theta[0] <= 0.0F || theta[1] <= 0.0F || theta[1] > 1.0F)
					return Float.MAX_VALUE / 1.0e6F;
				// The whole curve is recomputed only when Ktrans or ve changes; calls that differ
				// only in theta[2], the index into the curve, reuse the cached array.
				if (this.cached == null || theta[0] != this.cachedK || theta[1] != this.cachedV)
				{
					this.cached = evaluate(theta[0], theta[1], cp, dt, n);
					this.cachedK = theta[0];
					this.cachedV = theta[1];
				}
				return this.cached[(int)theta[2]];
			}
		};
		try
		{
			new NonLinearFitter(new float[][] {}, data, null, model, params, new float[] {1.0e-5F, 1.0e-3F}).fit(200);
		}
		catch (FittingException e)
		{
			return new ModelFitResult(this, new float[] {0.0F, 0.0F}, 0.0F, new float[n]);
		}
		if (monitor != null)
			monitor.checkCancelled();
		// The fitted curve is recomputed from params after fitting, and the RMS error is taken
		// over its n samples.
		final float[] fitted = evaluate(params[0], params[1], cp, dt, n);
		double sumSq = 0.0;
		for (int i = 0; i < n; i++)
			sumSq += (fitted[i] - data[i]) * (fitted[i] - data[i]);
		return new ModelFitResult(this, new float[] {params[0] * 60.0F, params[1]}, (float)Math.sqrt(sumSq / n), fitted);
	}
}
