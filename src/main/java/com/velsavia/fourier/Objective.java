package com.velsavia.fourier;

/**
 * A function of several variables to be minimised by an {@link Optimiser}.
 */
public interface Objective
{
	/**
	 * @return the number of variables.
	 */
	int getNVars();

	/**
	 * Evaluates the function.
	 *
	 * @param params  the variables.
	 * @param verbose if true, progress may be printed.
	 * @return the function's value.
	 */
	float eval(float[] params, boolean verbose);
}
