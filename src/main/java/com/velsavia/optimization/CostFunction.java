package com.velsavia.optimization;

import com.velsavia.util.CancelledException;

/**
 * A cost function of several variables, to be minimised by an optimiser, or a model evaluated by a
 * {@link NonLinearFitter}.
 */
public interface CostFunction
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
	 * @throws CancelledException if the evaluation is cancelled.
	 */
	float eval(float[] params, boolean verbose)
			throws CancelledException;
}
