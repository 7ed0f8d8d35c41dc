/*
 * Three orders of slice dependence, each a label with a count of polynomial terms. toString gives
 * the label, and getDescription appends " across slices".
 */
package com.velsavia.apps.diffusion;

/**
 * How the warps of a diffusion series vary from slice to slice: not at all, linearly or quadratically with
 * the slice position. Each order adds one set of nine warp parameters.
 */
enum SliceCorrection
{
	/**
	 * The count is the order plus one: CONSTANT uses one set of nine parameters, LINEAR two (18)
	 * and QUADRATIC three (27).
	 */
	CONSTANT("constant", 1),
	LINEAR("linear", 2),
	QUADRATIC("quadratic", 3);

	private final String label;
	private final int parameterCount;

	SliceCorrection(final String label, final int parameterCount)
	{
		this.label = label;
		this.parameterCount = parameterCount;
	}

	/**
	 * @return the number of sets of nine warp parameters: the number of terms of the slice polynomial.
	 */
	int getParameterCount()
	{
		return this.parameterCount;
	}

	/**
	 * @return a description, such as "constant across slices".
	 */
	String getDescription()
	{
		return this.label + " across slices";
	}

	@Override
	public String toString()
	{
		return this.label;
	}
}
