/*
 * Adapts the Optimiser minimiser under a second method name. The constructor passes every setting
 * straight to the superclass, and optimize returns whatever minimise returns, so the search, its
 * stopping rules and its use of the worker all belong to Optimiser.
 */
package com.velsavia.fourier;

import com.velsavia.optimization.CostFunction;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

/**
 * An {@link Optimiser} of a {@link CostFunction}.
 */
public class Optimizer extends Optimiser
{
	/**
	 * @param costFunction  the function to minimise.
	 * @param start         the starting point.
	 * @param steps         the initial step along each variable.
	 * @param tolerance     the fractional tolerance on the function value.
	 * @param maxIterations the most iterations allowed.
	 * @param worker        a worker whose cancellation stops the search (may be null).
	 * @param verbose       if true, the cost function is asked to print its progress.
	 */
	public Optimizer(final CostFunction costFunction, final float[] start, final float[] steps,
					 final float tolerance, final int maxIterations, final MonitorWorker worker,
					 final boolean verbose)
	{
		super(costFunction, start, steps, tolerance, maxIterations, worker, verbose);
	}

	/**
	 * Finds the minimum; see {@link Optimiser#optimise()}.
	 *
	 * @return the point of the minimum.
	 * @throws FitException       if the minimum is not found within the most iterations.
	 * @throws CancelledException if the search or an evaluation is cancelled.
	 */
	public float[] optimize()
			throws FitException, CancelledException
	{
		// Exceptions from minimise pass through unchanged, so callers see the same FitException or
		// CancelledException.
		return this.minimise();
	}
}
