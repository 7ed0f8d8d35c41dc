/*
 * A checked exception carrying only a message, which propagateTract uses to say why no tract could
 * start at a seed.
 */
package com.velsavia.apps.diffusion;

/**
 * Thrown when a tract can't be propagated from its seed, for example because the seed is outside the image.
 */
class TractTerminatedException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message why the tract ended.
	 */
	TractTerminatedException(final String message)
	{
		super(message);
	}
}
