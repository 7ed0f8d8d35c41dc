package com.velsavia.fourier;

/**
 * The direction of a Fourier transform.
 */
public enum FourierDirection
{
	/**
	 * From the data domain to the frequency domain.
	 */
	FORWARD,

	/**
	 * From the frequency domain back to the data domain.
	 */
	INVERSE
}
