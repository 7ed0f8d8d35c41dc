/*
 * Reads its system property afresh on each call; only the value "true", in any case, turns
 * debugging on.
 */
package com.velsavia.multisliceimage.UNC;

/**
 * The debugging switch of UNCImage: on when the system property
 * "com.velsavia.multisliceimage.UNC.debug" is "true".
 */
public final class UNCDebug
{
	private UNCDebug()
	{
	}

	/** Returns whether debugging output is wanted. */
	public static boolean isOn()
	{
		return Boolean.getBoolean("com.velsavia.multisliceimage.UNC.debug");
	}
}
