/*
 * Names the single kind of reference image, proton density, whose intensity
 * SequenceType.getConcentration takes as the equilibrium signal; toString returns the plain
 * description.
 */
package com.velsavia.apps.perfusion;

/**
 * The kind of reference image that gives the model's equilibrium signal (M<sub>0</sub>) for the conversion of
 * signal to contrast agent concentration (see {@link SequenceType}).
 */
public enum ModelParams
{
	/** A proton-density weighted reference image: its intensity is the equilibrium signal. */
	PROTON_DENSITY("proton density");

	private final String description;

	ModelParams(final String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		return this.description;
	}
}
