/*
 * Lists the two ways a complex image's pair of inputs can be read; the combo box shows each one
 * through toString as its description.
 */
package com.velsavia.apps.organise;

/**
 * The pair of components that make a complex image in the complex converter.
 */
enum ClinicalTrialDb
{
	/**
	 * Real and imaginary components.
	 */
	REAL_IMAGINARY("real and imaginary"),

	/**
	 * Magnitude and phase components.
	 */
	MAGNITUDE_PHASE("magnitude and phase");

	/**
	 * The name shown to the user.
	 */
	private final String description;

	ClinicalTrialDb(final String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		return this.description;
	}
}
