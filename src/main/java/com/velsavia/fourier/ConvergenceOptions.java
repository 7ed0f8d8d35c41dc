/*
 * Holds a shared command-line option for the convergence tolerance, which takes a value; the
 * private constructor keeps the class from being instantiated elsewhere.
 */
package com.velsavia.fourier;

import org.apache.commons.cli.Option;

/**
 * Command-line options for iterative calculations.
 */
public final class ConvergenceOptions
{
	/**
	 * The fractional tolerance at which an iteration has converged.
	 */
	public static final Option TOLERANCE = new Option("tol", "tolerance", true,
													  "Set the fractional tolerance for convergence.");

	private ConvergenceOptions()
	{
	}
}
