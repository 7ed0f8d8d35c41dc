/*
 * Runs Levenberg-Marquardt on float parameters that are updated in place. fit builds a
 * finite-difference Jacobian of the weighted residuals, solves the damped normal equations with
 * SeriesDb, and accepts a step only if chi-squared does not rise. residuals reuses one buffer,
 * theta, filling it with the parameters and the point index before each model call. A fit that
 * returns normally stores chi-squared for getChiSquared; a thrown failure leaves it as it was.
 */
package com.velsavia.optimization;

import com.velsavia.fourier.FitException;
import com.velsavia.fourier.SeriesDb;
import com.velsavia.util.CancelledException;

/**
 * Fits the parameters of a model to data by non-linear least squares (the Levenberg-Marquardt method), with
 * derivatives by finite differences.
 * <p>
 * The model is a {@link CostFunction} of the parameters followed by one more variable, the index (from 0) of the
 * data point: <code>model.eval({p<sub>0</sub>, ..., p<sub>n-1</sub>, i}, false)</code> is the model's value at data
 * point i.
 */
public class NonLinearFitter
{
	/**
	 * Relative: a step that lowers chi-squared by no more than this fraction of it ends the fit.
	 */
	private static final double CONVERGENCE = 1.0e-7;

	private final float[] ys;
	private final float[] sigmas;
	private final CostFunction model;
	private final float[] params;
	private final float[] deltas;
	/**
	 * Null until fit returns normally.
	 */
	private Double chiSquared = null;

	/**
	 * @param xs     the data points' abscissae (the model holds what it needs of them).
	 * @param ys     the data values.
	 * @param sigmas the standard deviation of each value (null for all 1).
	 * @param model  the model.
	 * @param params the starting parameters; set to the fitted parameters.
	 * @param deltas the finite-difference step for each parameter.
	 */
	public NonLinearFitter(final float[][] xs, final float[] ys, final float[] sigmas, final CostFunction model,
						   final float[] params, final float[] deltas)
	{
		this.ys = ys;
		this.sigmas = sigmas;
		this.model = model;
		this.params = params;
		this.deltas = deltas;
	}

	/**
	 * Fits the parameters.
	 *
	 * @param maxIterations the most iterations allowed.
	 * @throws FittingException   if the fit does not converge within the iterations.
	 * @throws CancelledException if a model evaluation is cancelled.
	 */
	public void fit(final int maxIterations)
			throws FittingException, CancelledException
	{
		final int n = this.params.length;
		final int m = this.ys.length;
		// The extra slot holds the data point index.
		final float[] theta = new float[n + 1];
		double[] residuals = this.residuals(this.params, theta);
		double chi2 = sumOfSquares(residuals);
		double lambda = 1.0e-3;
		boolean singular = false; // once a system is singular, lambda times the largest curvature is added too
		for (int iteration = 0; iteration < maxIterations; iteration++)
		{
			// Jacobian of the weighted residuals
			final double[][] jacobian = new double[m][n];
			for (int j = 0; j < n; j++)
			{
				final float[] stepped = this.params.clone();
				// a parameter smaller than its step is stepped by a thousandth of itself, so its derivative is not a secant
				stepped[j] += Math.abs(this.params[j]) < this.deltas[j] ? Math.abs(this.params[j]) * 1.0e-3f : this.deltas[j];
				// a step too small to change the parameter is replaced by a relative one
				if (stepped[j] == this.params[j])
					stepped[j] = this.params[j] + Math.max(1.0e-6f, Math.abs(this.params[j]) * 1.0e-4f);
				final double[] r = this.residuals(stepped, theta);
				for (int i = 0; i < m; i++)
					jacobian[i][j] = (residuals[i] - r[i]) / (stepped[j] - this.params[j]);
			}
			final double[][] alpha = new double[n][n];
			final double[] beta = new double[n];
			for (int i = 0; i < m; i++)
				for (int j = 0; j < n; j++)
				{
					beta[j] += jacobian[i][j] * residuals[i];
					for (int k = 0; k < n; k++)
						alpha[j][k] += jacobian[i][j] * jacobian[i][k];
				}
			double largest = 0.0;
			for (int j = 0; j < n; j++)
				largest = Math.max(largest, alpha[j][j]);
			while (true)
			{
				final double[][] a = new double[n][];
				for (int j = 0; j < n; j++)
				{
					a[j] = alpha[j].clone();
					// Marquardt scaling: a diagonal of 4 with lambda 0.001 becomes 4.004; a zero
					// diagonal gets lambda itself, so it alone does not leave the matrix singular.
					a[j][j] = alpha[j][j] * (1.0 + lambda) + (alpha[j][j] == 0.0 ? lambda : 0.0) + (singular ? lambda * largest : 0.0);
				}
				final double[] step;
				try
				{
					step = SeriesDb.multiply(SeriesDb.invert(a), beta);
				}
				catch (FitException e)
				{
					// a singular system is damped more, until the damping makes it solvable
					singular = true;
					lambda *= 10.0;
					if (lambda > 1.0e15)
						throw new FittingException("singular fit: " + e.getMessage());
					continue;
				}
				final float[] trial = this.params.clone();
				for (int j = 0; j < n; j++)
					trial[j] += (float)step[j];
				final double[] trialResiduals = this.residuals(trial, theta);
				final double trialChi2 = sumOfSquares(trialResiduals);
				// An unchanged chi-squared still counts as acceptance.
				if (trialChi2 <= chi2)
				{
					// Chi-squared 100 falling to 99.99999 is a drop of 1e-5, which is not above
					// 1e-7 × 100, so the fit ends.
					final boolean converged = chi2 - trialChi2 <= CONVERGENCE * chi2 || trialChi2 == 0.0;
					System.arraycopy(trial, 0, this.params, 0, n);
					residuals = trialResiduals;
					chi2 = trialChi2;
					// Success relaxes the damping toward Gauss-Newton for the next iteration.
					lambda /= 10.0;
					if (converged)
					{
						this.chiSquared = chi2;
						return;
					}
					// Leaves the inner loop, so the Jacobian is rebuilt at the new parameters.
					break;
				}
				// A worse trial is discarded and retried with ten times the damping, using the
				// same Jacobian.
				lambda *= 10.0;
				if (lambda > 1.0e15)
				{
					// no step improves the fit: this is the minimum
					this.chiSquared = chi2;
					return;
				}
			}
		}
		// Each outer iteration ends with one accepted step, so maxIterations bounds the accepted
		// steps.
		throw new FittingException("fit did not converge in " + maxIterations + " iterations");
	}

	/**
	 * @return the chi-squared of the fit.
	 * @throws FitException if there has been no successful fit.
	 */
	public double getChiSquared()
			throws FitException
	{
		if (this.chiSquared == null)
			throw new FitException("no fit has been made");
		return this.chiSquared;
	}

	/**
	 * The weighted residuals (y - model) / sigma at a set of parameters.
	 */
	private double[] residuals(final float[] p, final float[] theta)
			throws CancelledException
	{
		System.arraycopy(p, 0, theta, 0, p.length);
		final double[] r = new double[this.ys.length];
		for (int i = 0; i < r.length; i++)
		{
			// The index is passed as a float, the model's variable type.
			theta[p.length] = i;
			// Null sigmas weight every point by 1.
			final double sigma = this.sigmas == null ? 1.0 : this.sigmas[i];
			r[i] = (this.ys[i] - this.model.eval(theta, false)) / sigma;
		}
		return r;
	}

	private static double sumOfSquares(final double[] r)
	{
		double sum = 0.0;
		for (double v : r)
			sum += v * v;
		return sum;
	}
}
