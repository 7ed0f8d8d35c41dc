/*
 * Answers true only under Linux, by the same os.name test as OperatingSystem.isLinux; every other
 * system gets false.
 */
package com.velsavia.platform;

/**
 * Behaviour that differs between the desktop platforms.
 */
public final class PlatformUtils
{
	private PlatformUtils()
	{
	}

	/**
	 * Tells whether a drop target must accept every drag, because the platform only shows what is dragged
	 * when it is dropped (file drops under X11 arrive as a list of URIs).
	 *
	 * @return true if every drag is to be accepted.
	 */
	public static boolean acceptsAnyDrop()
	{
		return OperatingSystem.isLinux();
	}
}
