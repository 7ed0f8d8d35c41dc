/*
 * Holds the shared command-line Option that turns off bias correction; the private constructor
 * prevents instances.
 */
package com.velsavia.apps.uniformity;

import org.apache.commons.cli.Option;

/**
 * The command-line options of uniformity (bias field) correction that the programs running it share.
 */
public final class Unicorr
{
	/**
	 * Option to skip the bias field correction.
	 */
	public static final Option NO_BIAS_CORRECTION_OPTION =
		new Option("nbc", "no-bias-correction", false, "Do not correct the image for its bias field.");

	private Unicorr()
	{
	}
}
