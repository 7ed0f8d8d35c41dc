/*
 * Three accuracy levels, each pairing a label with a step-length fraction. fromString maps either
 * form of text to a level, and toString gives the label.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.util.InvalidArgumentException;

/**
 * The accuracy of tract propagation: the length of each propagation step, as a fraction of the smallest
 * voxel dimension.
 */
enum PropagationAccuracy
{
	/**
	 * Smaller fractions mean more and shorter steps; with a smallest voxel of 2 mm, HIGH steps 0.2
	 * mm and LOW steps 1 mm.
	 */
	LOW("low", 0.5f),
	MEDIUM("medium", 0.2f),
	HIGH("high", 0.1f);

	/** The default accuracy. */
	static final PropagationAccuracy DEFAULT = MEDIUM;

	private final String label;
	private final float stepLength;

	PropagationAccuracy(final String label, final float stepLength)
	{
		this.label = label;
		this.stepLength = stepLength;
	}

	/**
	 * Finds an accuracy from its name or label.
	 *
	 * @param s the name (e.g. HIGH) or label (e.g. "high").
	 * @return the accuracy.
	 * @throws InvalidArgumentException if there is no such accuracy.
	 */
	static PropagationAccuracy fromString(final String s) throws InvalidArgumentException
	{
		// Matching ignores case, so "HIGH", "high" and "High" all give HIGH. A null string matches
		// nothing and ends in the exception.
		for (PropagationAccuracy a : values())
			if (a.name().equalsIgnoreCase(s) || a.label.equalsIgnoreCase(s))
				return a;
		throw new InvalidArgumentException("illegal propagation accuracy: " + s);
	}

	/**
	 * @return the step length, as a fraction of the smallest voxel dimension.
	 */
	float getStepLength()
	{
		return this.stepLength;
	}

	@Override
	public String toString()
	{
		return this.label;
	}
}
