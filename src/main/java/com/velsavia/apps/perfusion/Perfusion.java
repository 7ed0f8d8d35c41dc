/*
 * Gathers the command-line options of the perfusion analyses as shared constants. Each option is
 * built with a one-letter name, a long name and help text, and each takes an argument value.
 */
package com.velsavia.apps.perfusion;

import org.apache.commons.cli.Option;

/**
 * The command-line options of the perfusion analyses.
 */
public final class Perfusion
{
	/** The image number at which contrast arrives. */
	public static final Option CONTRAST_ARRIVAL_OPTION = new Option("A", "arrival", true,
		"Set the number of the image at which contrast arrives (the first image is 1).");
	/** The number of images by which the tissue response lags the arterial input function. */
	public static final Option TISSUE_LAG_OPTION = new Option("l", "tissue-lag", true,
		"Set the number of images by which the tissue response lags the arterial input function.");
	/** The number of samples by which the arterial input function is delayed. */
	public static final Option AIF_LAG_OPTION = new Option("g", "aif-lag", true,
		"Set the number of samples by which the tissue response lags the arterial input function.");
	/** The last time point of the arterial input function. */
	public static final Option AIF_FINAL_TIME_POINT_OPTION = new Option("e", "aif-end", true,
		"Set the number of the last image of the arterial input function.");
	/** The blood haematocrit. */
	public static final Option HAEMATOCRIT_OPTION = new Option("H", "haematocrit", true,
		"Set the haematocrit of arterial blood (a fraction).");

	/**
	 * Private and empty, so the class only holds the option constants and cannot be instantiated.
	 */
	private Perfusion()
	{
	}
}
