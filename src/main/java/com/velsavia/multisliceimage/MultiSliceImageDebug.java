/*
 * Boolean.getBoolean reads the system property on every call and ignores case, so the switch can
 * be changed while the program runs.
 */
package com.velsavia.multisliceimage;

/**
 * The debugging switch of MultiSliceImage: on when the system property
 * "com.velsavia.multisliceimage.debug" is "true".
 */
public final class MultiSliceImageDebug
{
	private MultiSliceImageDebug()
	{
	}

	/** Returns whether debugging output is wanted. */
	public static boolean isOn()
	{
		return Boolean.getBoolean("com.velsavia.multisliceimage.debug");
	}
}
