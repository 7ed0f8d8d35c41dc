/*
 * Collects commons-cli options from several classes plus one local option and expects
 * CommonOptions.checkForDuplicateOptions to accept them, while two options that share a long name
 * must make it throw IllegalArgumentException.
 */
package com.velsavia.util;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.junit.Test;

/**
 * The check that a program's options, gathered from several classes, have distinct names.
 */
public class CommonOptionsTest
{
	@Test
	public void distinctOptionsPass()
	{
		Options options = new Options();
		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(CommonOptions.VERBOSE);
		options.addOption(PDF.PDF_OPTION);
		options.addOption(IntensityRelation.OPTION);
		options.addOption(new Option("t", "threshold", true, "threshold"));
		CommonOptions.checkForDuplicateOptions(options);
	}

	@Test(expected = IllegalArgumentException.class)
	public void sharedLongNameFails()
	{
		Options options = new Options();
		options.addOption(new Option("n", "n-times", true, "time points"));
		// The short names n and N differ in case, so only the shared long name n-times can trigger
		// the failure.
		options.addOption(new Option("N", "n-times", true, "time points again"));
		CommonOptions.checkForDuplicateOptions(options);
	}
}
