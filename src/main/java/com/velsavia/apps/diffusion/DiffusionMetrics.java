/*
 * Declares what any fitted voxel model must report, so the tensor fitter can read anisotropy,
 * diffusivity, eigenvalues, elements and a direction colour without knowing the model. Only q0 and
 * chi are stored here, for subclasses to set.
 */
package com.velsavia.apps.diffusion;

import java.awt.Color;

/**
 * The measures of a diffusion model fitted to the signals of one voxel: the unweighted signal, the fit's
 * error, the anisotropy, the eigenvalues, the tensor elements and a colour for the principal direction.
 */
abstract class DiffusionMetrics
{
	/** The fitted unweighted signal. */
	float q0;

	/** The root of the fit's chi-squared. */
	float chi;

	/** @return the fractional anisotropy, from 0 (isotropic) to 1. */
	abstract float fractionalAnisotropy();

	/** @return the normalised variance of the eigenvalues. */
	abstract float normalizedVariance();

	/** @return the trace of the tensor: three times the mean diffusivity. */
	abstract float trace();

	/** @return the largest eigenvalue. */
	abstract float largestEigenvalue();

	/** @return the smallest eigenvalue. */
	abstract float smallestEigenvalue();

	/**
	 * @param scale the brightness, from 0 to 1.
	 * @return the principal direction as a colour: red for x, green for y, blue for z.
	 */
	abstract Color toColor(float scale);

	/**
	 * These are the six elements of the symmetric tensor, and the fitter writes them in this order
	 * as the frames of the _DT image.
	 */
	abstract float getDxx();

	abstract float getDxy();

	abstract float getDxz();

	abstract float getDyy();

	abstract float getDyz();

	abstract float getDzz();

	/** @return true if no model could be fitted (all the signals were zero, or every fit failed). */
	abstract boolean isZero();
}
