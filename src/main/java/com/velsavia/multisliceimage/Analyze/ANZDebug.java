/*
 * Reads the system property afresh on every call, so no state is kept and debugging output can be
 * switched on or off while the program runs.
 */
package com.velsavia.multisliceimage.Analyze;

/**
 * The debugging switch of the Analyze and NIfTI images: on when the system property
 * "com.velsavia.multisliceimage.Analyze.debug" is "true".
 */
public final class ANZDebug
{
	private ANZDebug()
	{
	}

	/** Returns whether debugging output is wanted. */
	public static boolean isOn()
	{
		return Boolean.getBoolean("com.velsavia.multisliceimage.Analyze.debug");
	}
}
