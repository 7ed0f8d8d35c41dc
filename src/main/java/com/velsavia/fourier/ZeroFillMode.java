package com.velsavia.fourier;

/**
 * Modes of zero-filling an image prior to performing a Fourier Transform.
 *
 */
public enum ZeroFillMode
{
	/**
	 * Zero-fill only at the start of the image.
	 */
	AT_START,

	/**
	 * Zero-fill symmetrically before the start and after the end of the image.
	 */
	SYMMETRICALLY,

	/**
	 * Zero-fill only at the end of the image.
	 */
	AT_END;

}
