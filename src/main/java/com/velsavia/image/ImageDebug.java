/*
 * Reads a boolean system property on every call, so setting it later in the run still takes
 * effect.
 */
package com.velsavia.image;

/**
 * The debugging switch of the image package: on when the system property
 * "com.velsavia.image.debug" is "true".
 */
public final class ImageDebug
{
	private ImageDebug()
	{
	}

	/** Returns whether debugging output is wanted. */
	public static boolean isOn()
	{
		return Boolean.getBoolean("com.velsavia.image.debug");
	}
}
