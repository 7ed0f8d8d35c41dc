/*
 * Fits the free parameters of a curve expression to measured points by handing a CostFunction to
 * NonLinearFitter. The cost function works by side effect: each evaluation writes the trial
 * parameter values and one abscissa into the shared Parameter objects and then evaluates the
 * curve, so those Parameter objects are state shared with the expression. Nothing else that sets
 * those parameters or evaluates the same expression should run while fit runs.
 */
package com.velsavia.fourier;

import com.velsavia.e.Expression;
import com.velsavia.e.Parameter;
import com.velsavia.optimization.CostFunction;
import com.velsavia.optimization.FittingException;
import com.velsavia.optimization.NonLinearFitter;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

/**
 * Fits the parameters of a curve, given as an {@link Expression} of an abscissa parameter, to data by non-linear
 * least squares.
 */
public class PatientDb
{
	private final float[] x;
	private final float[] y;
	private final float[] sigmas;
	private final float[] deltas;
	private final Expression curve;
	private final Parameter[] params;
	private final Parameter xParameter;

	/**
	 * @param x          the abscissae.
	 * @param y          the data values.
	 * @param sigmas     the standard deviation of each value.
	 * @param deltas     the finite-difference step for each fitted parameter.
	 * @param curve      the curve, an expression of the abscissa parameter and the fitted parameters.
	 * @param params     the fitted parameters, with their starting values; set to the fitted values.
	 * @param xParameter the abscissa parameter.
	 * @param fitScale   the scale of the starting values (not used by the fit).
	 */
	public PatientDb(final float[] x, final float[] y, final float[] sigmas, final float[] deltas,
					 final Expression curve, final Parameter[] params, final Parameter xParameter,
					 final float fitScale)
	{
		this.x = x;
		this.y = y;
		this.sigmas = sigmas;
		this.deltas = deltas;
		this.curve = curve;
		this.params = params;
		this.xParameter = xParameter;
	}

	/**
	 * Fits the parameters.
	 *
	 * @param maxIterations the most iterations allowed.
	 * @param worker        the worker doing the fit (may be null).
	 * @throws ConvergenceException if the fit does not converge.
	 */
	public void fit(final int maxIterations, final MonitorWorker worker)
			throws ConvergenceException
	{
		// The starting point is read from the parameters' current values, narrowed to float.
		final float[] values = new float[this.params.length];
		for (int j = 0; j < values.length; j++)
			values[j] = (float)this.params[j].getValue();
		final CostFunction model = new CostFunction()
		{
			@Override
			public int getNVars()
			{
				// There is one more variable than there are fitted parameters, for the point index
				// that eval reads from the end of theta.
				return PatientDb.this.params.length + 1;
			}

			@Override
			public float eval(final float[] theta, final boolean verbose)
			{
				for (int j = 0; j < PatientDb.this.params.length; j++)
					PatientDb.this.params[j].setValue(theta[j]);
				// The last element of theta is truncated to int and used as the index of a data
				// point, so it must lie from 0 to x.length - 1; that point's abscissa is set
				// before the curve is evaluated.
				PatientDb.this.xParameter.setValue(PatientDb.this.x[(int)theta[theta.length - 1]]);
				return (float)PatientDb.this.curve.evaluate();
			}
		};
		try
		{
			new NonLinearFitter(null, this.y, this.sigmas, model, values, this.deltas).fit(maxIterations);
		}
		catch (FittingException | CancelledException e)
		{
			// Fitter failures and cancellation are both reported as one ConvergenceException, with
			// the cause kept.
			throw new ConvergenceException(e.getMessage(), e);
		}
		finally
		{
			// Runs whether the fit succeeds or throws, writing the values array back into the
			// parameters so the last trial values set by eval do not stay behind.
			for (int j = 0; j < values.length; j++)
				this.params[j].setValue(values[j]);
		}
	}
}
