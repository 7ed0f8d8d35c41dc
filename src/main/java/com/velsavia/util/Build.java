/*
 * Builds every version string from one major-version constant. The full version adds ".0" to it,
 * and the user-facing and printed strings put "Version " before the full version.
 */
package com.velsavia.util;

/**
 * The version of this build of the programs.
 */
public final class Build
{
	/**
	 * The major version, the version for which licences are issued.
	 */
	private static final String MAJOR_VERSION = "8";

	/**
	 * The full version.
	 */
	private static final String VERSION = MAJOR_VERSION + ".0";

	private Build()
	{
	}

	/**
	 * Gets the full version.
	 *
	 * @return the version, for example "8.0".
	 */
	public static String getVersion()
	{
		return VERSION;
	}

	/**
	 * Gets the major version.
	 *
	 * @return the major version, for example "8".
	 */
	public static String getMajorVersion()
	{
		return MAJOR_VERSION;
	}

	/**
	 * Gets the version as shown to the user.
	 *
	 * @return the version string.
	 */
	public static String getVersionString()
	{
		// With these constants this gives "Version 8.0", which is the line printVersion writes.
		return "Version " + VERSION;
	}

	/**
	 * Prints the version to standard output.
	 */
	public static void printVersion()
	{
		System.out.println(getVersionString());
	}
}
