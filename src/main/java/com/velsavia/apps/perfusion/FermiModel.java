/*
 * Fits the Fermi model to one voxel's concentration curve. The curve is cut to maxTimePoints. A, a
 * and b are then set from the fitter's trial values and evaluated through a
 * FermiConvolutionExpression built on the model's AIF. A NonLinearFitter adjusts the parameters
 * from a starting amplitude scaled by the AIF's area. The fitted curve is then rebuilt point by
 * point to give the RMS error, and A is converted to flow per minute.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.dynamic.AutoCorrelationEstimate;
import com.velsavia.expression.Parameter;
import com.velsavia.fourier.FitException;
import com.velsavia.optimization.CostFunction;
import com.velsavia.optimization.FittingException;
import com.velsavia.optimization.NonLinearFitter;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

/**
 * The Fermi model of the residue function: the tissue concentration is the arterial input function convolved
 * with A (1 + b) / (1 + b exp(a t)) ({@link FermiConvolutionExpression}), fitted by non-linear least squares; the
 * flow is the amplitude A, given per minute. A fit that fails throws {@link FitException}, which its callers
 * take as no result.
 */
public class FermiModel extends DCEMRIModel
{
	/**
	 * Creates the model.
	 */
	public FermiModel()
	{
		super("Fermi", "Fermi model of the residue function", new String[] {"F"}, new String[] {"ml/min/ml"});
	}

	/**
	 * @return a new instance of the model.
	 */
	public static FermiModel newInstance()
	{
		return new FermiModel();
	}

	@Override
	public String getOptionSpecifier()
	{
		return "f";
	}

	@Override
	public FermiPerfusionResult fit(final float[] curve, final int x, final int y, final int slice,
									final AutoCorrelationEstimate noise, final MonitorWorker monitor)
			throws FitException, CancelledException
	{
		final float dt = this.getDt();
		// Points beyond maxTimePoints are ignored, both in the fit and in the RMS error.
		final int n = Math.min(curve.length, this.maxTimePoints);
		final float[] data = java.util.Arrays.copyOf(curve, n);
		final Parameter time = new Parameter("t", 0.0);
		final Parameter amplitude = new Parameter("A", 0.0);
		final Parameter rate = new Parameter("a", 0.0);
		final Parameter ratio = new Parameter("b", 0.0);
		final FermiConvolutionExpression expression = new FermiConvolutionExpression(time, this.aifModel, dt, amplitude,
			rate, ratio);
		// The trial values are A, a and b, followed by the time as theta[3]. The function returns
		// the modelled concentration at that time.
		final CostFunction model = new CostFunction()
		{
			@Override
			public int getNVars()
			{
				return 4;
			}

			@Override
			public float eval(final float[] theta, final boolean verbose)
			{
				amplitude.setValue(theta[0]);
				rate.setValue(theta[1]);
				ratio.setValue(theta[2]);
				time.setValue(theta[3]);
				return (float)expression.evaluate();
			}
		};
		double peak = 0.0;
		for (float c : data)
			peak = Math.max(peak, c);
		// A starts at the flow that reaches the curve's peak if all the input is retained, whatever the curves' units
		final float[] params = {(float)Math.max(peak * dt / this.aifModel.getArea(dt, n), 1.0e-4), 0.5F, 0.1F};
		try
		{
			// The step sizes are 1e-3 of the starting A, and 1e-3 for a and b. A fitter failure
			// becomes a FitException, which callers take as no result.
			new NonLinearFitter(new float[][] {}, data, null, model, params,
				new float[] {params[0] * 1.0e-3F, 1.0e-3F, 1.0e-3F}).fit(200);
		}
		catch (FittingException e)
		{
			throw new FitException("the Fermi model could not be fitted: " + e.getMessage());
		}
		final float[] fitted = new float[n];
		double sumSq = 0.0;
		for (int i = 0; i < n; i++)
		{
			// The time passed is the sample index i, the same time unit the expression was built
			// with.
			fitted[i] = model.eval(new float[] {params[0], params[1], params[2], i}, false);
			sumSq += (fitted[i] - data[i]) * (fitted[i] - data[i]);
		}
		// A is divided by dt and multiplied by 60 to give flow per minute: A = 0.02 with dt = 5 s
		// gives 0.24 ml/min/ml. The error is the RMS over the n points.
		return new FermiPerfusionResult(this, params[0] / dt * 60.0F, (float)Math.sqrt(sumSq / n), fitted);
	}
}
