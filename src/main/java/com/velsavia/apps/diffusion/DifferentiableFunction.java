/*
 * Gives fitting models a numerical gradient by forward differences. computeGradient moves each
 * parameter in turn, calls eval and divides the change in value by the step. gradient first
 * evaluates the function at the unchanged parameters and passes that value in as the base.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.optimization.CostFunction;

/**
 * A model function of several parameters, for fitting, that can also give its gradient with respect to
 * its parameters. The last parameter is the index of the data point. The gradients here are found by
 * forward differences; subclasses give exact ones where they know them.
 */
abstract class DifferentiableFunction implements CostFunction
{
	/** The step of the forward differences. */
	private static final float STEP = 1.0e-4f;

	@Override
	public abstract float eval(float[] params, boolean verbose);

	/**
	 * Computes the gradient of the function with respect to its parameters (all but the last).
	 *
	 * @param params   the parameters, then the data point index.
	 * @param gradient receives the gradient.
	 * @param x        not used.
	 * @param value    the function's value at params.
	 */
	public void computeGradient(final float[] params, final float[] gradient, final float[] x, final float value)
	{
		for (int i = 0; i < params.length - 1; i++)
		{
			float original = params[i];
			// The step grows with the parameter so that it stays relative: a value of 50 gets a
			// step of 50 × 1e-4 = 0.005, and any value under 1 in size keeps the step at 1e-4.
			float step = Math.max(STEP, Math.abs(original) * STEP);
			params[i] = original + step;
			gradient[i] = (this.eval(params, false) - value) / step;
			// Restoring the value before the next parameter moves means each derivative changes
			// only one value, and params ends as it was passed in.
			params[i] = original;
		}
	}

	/**
	 * Computes the gradient of the function with respect to its parameters (all but the last).
	 *
	 * @param params     the parameters, then the data point index.
	 * @param gradient   receives the gradient.
	 * @param randomVars not used.
	 * @param chiStep    not used.
	 */
	public void gradient(final float[] params, final float[] gradient, final float[] randomVars, final float chiStep)
	{
		this.computeGradient(params, gradient, randomVars, this.eval(params, false));
	}
}
