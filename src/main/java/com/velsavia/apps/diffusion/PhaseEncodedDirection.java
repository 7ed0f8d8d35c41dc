/*
 * Two in-plane phase-encoding directions, each shown through toString by a lower-case label rather
 * than its constant name.
 */
package com.velsavia.apps.diffusion;

/**
 * The phase-encoded direction of an echo-planar diffusion series: the in-plane direction along which eddy
 * currents warp the images.
 */
enum PhaseEncodedDirection
{
	/** Along the rows of the image (x). */
	HORIZONTAL("horizontal"),
	/** Along the columns of the image (y). */
	VERTICAL("vertical");

	private final String label;

	PhaseEncodedDirection(final String label)
	{
		this.label = label;
	}

	@Override
	public String toString()
	{
		return this.label;
	}
}
