/*
 * Tells the operating system apart by the start of the lower-cased os.name property, and builds a
 * one-line description of the system and the JVM. Every test reads the property again, so nothing
 * is cached.
 */
package com.velsavia.platform;

import java.util.Locale;

/**
 * The operating system this JVM runs under.
 */
public final class OperatingSystem
{
	private OperatingSystem()
	{
	}

	/**
	 * Gets the operating system's name in lower case.
	 *
	 * @return the name, from the system property <code>os.name</code>.
	 */
	private static String name()
	{
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	}

	/**
	 * Tells whether this is Windows.
	 *
	 * @return true under Windows.
	 */
	public static boolean isWindows()
	{
		return name().startsWith("windows");
	}

	/**
	 * Tells whether this is macOS.
	 *
	 * @return true under macOS.
	 */
	public static boolean isMac()
	{
		return name().startsWith("mac");
	}

	/**
	 * Tells whether this is Linux.
	 *
	 * @return true under Linux.
	 */
	public static boolean isLinux()
	{
		return name().startsWith("linux");
	}

	/**
	 * Describes the operating system and the JVM.
	 *
	 * @return the operating system's name, version and architecture, and the Java version.
	 */
	public static String getDescription()
	{
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
			+ System.getProperty("os.arch") + "), Java " + System.getProperty("java.version");
	}
}
