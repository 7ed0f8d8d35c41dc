/*
 * Holds two shared Apache Commons CLI options that each take one argument: the water Larmor
 * frequency in MHz and a comma-separated list of echo times in ms, for use when the images lack
 * them.
 */
package com.velsavia.apps.qfat;

import org.apache.commons.cli.Option;

/**
 * The command-line options of the fat-water separation.
 */
public final class QFat
{
	/** The Larmor frequency of the scanner. */
	public static final Option FIELD_STRENGTH_OPTION = new Option("B", "larmor-frequency", true,
		"Set the Larmor frequency of water (MHz), if the images do not hold it.");
	/** The echo times. */
	public static final Option ECHO_TIMES_OPTION = new Option("e", "echo-times", true,
		"Set the echo times (ms), separated by commas, if the images do not hold them.");

	private QFat()
	{
	}
}
