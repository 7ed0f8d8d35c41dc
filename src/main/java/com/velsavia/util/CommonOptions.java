/*
 * Defines shared Option instances that programs add to their own Options sets. It gives the
 * options that take a value the argument names shown in usage, prints usage through HelpFormatter,
 * and checks a set for names used twice. Each option is a single static object, so a change to
 * one, such as a new description, is seen by every program that uses it; hence the clone before
 * any change.
 */
package com.velsavia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * The command-line options that several programs share, and the usage message and duplicate check of a
 * program's option set.
 * Programs that give an option their own description clone it first.
 */
public final class CommonOptions
{
	/** Prints the usage message. */
	public static final Option HELP = new Option("help", "help", false, "Print this message.");
	/** Prints the version. */
	public static final Option VERSION = new Option("version", "version", false, "Print the version.");
	/** Writes progress to standard output. */
	public static final Option VERBOSE = new Option("verbose", "verbose", false, "Write progress to standard output.");
	/** An intensity threshold. */
	public static final Option THRESHOLD = new Option("t", "threshold", true, "Set the intensity threshold.");
	/** The number of contrasts (or time points) in the input. */
	public static final Option N_CONTRASTS = new Option("n", "n-contrasts", true, "Set the number of contrasts in the input image.");
	/** The contrasts of the input are contiguous. */
	public static final Option CONTIGUOUS = new Option("c", "contiguous", false, "Specify that the contrasts are contiguous in the input image(s).");
	/** The base name of the output files. */
	public static final Option BASENAME = new Option("b", "basename", true, "Set the base name for the output files.");
	/** The time between images. */
	public static final Option DELTA_T = new Option("d", "delta-t", true, "Set the time between images.");
	/** The slices are in reversed order. */
	public static final Option REVERSE_SLICES = new Option("r", "reverse-slices", false, "Indicates that slices are in reversed order.");
	/** The maximum number of iterations. */
	public static final Option MAX_ITER = new Option("i", "max-iter", true, "Set the maximum number of iterations.");
	/** A mask image. */
	public static final Option MASK_IMAGE = new Option("m", "mask-image", true, "Set the mask image.");
	/** A mask ROI file. */
	public static final Option MASK_ROIS = new Option("mr", "mask-rois", true, "Set the mask ROI file.");

	/**
	 * These names label the value in usage, so the threshold option appears as -t,--threshold
	 * <threshold>; options that take no argument need no name.
	 */
	static
	{
		THRESHOLD.setArgName("threshold");
		N_CONTRASTS.setArgName("n");
		BASENAME.setArgName("basename");
		DELTA_T.setArgName("dt");
		MAX_ITER.setArgName("n");
		MASK_IMAGE.setArgName("image");
		MASK_ROIS.setArgName("roiFile");
	}

	private CommonOptions()
	{
	}

	/**
	 * Prints a program's usage message to standard output.
	 *
	 * @param programName the name of the program.
	 * @param options     the program's options.
	 * @param arguments   the arguments that follow the options.
	 */
	public static void printUsage(String programName, Options options, String arguments)
	{
		// HelpFormatter adds the prefix "usage: ", so printUsage("prog", options, "input") starts
		// with "usage: prog [options] input" and then lists the options.
		new HelpFormatter().printHelp(programName + " [options] " + arguments, options);
	}

	/**
	 * Checks that no two options of a set share a name.
	 *
	 * @param options the options.
	 * @throws IllegalArgumentException if two options share a name.
	 */
	public static void checkForDuplicateOptions(Options options)
	{
		@SuppressWarnings("unchecked")
		Collection<Option> all = options.getOptions();
		List<String> names = new ArrayList<>();
		for (Option option : all)
		{
			// Each option's own names go into a set first, so an option whose short and long names
			// match, such as "help" and "help" in HELP, is not reported as clashing with itself.
			Set<String> own = new TreeSet<>();
			own.add(option.getOpt());
			// An option with no long name adds only its short name.
			if (option.getLongOpt() != null)
				own.add(option.getLongOpt());
			for (String name : own)
			{
				// A name already taken by an option met earlier throws; VERBOSE together with
				// another option whose long name is "verbose" fails with option name "verbose" is
				// used more than once.
				if (names.contains(name))
					throw new IllegalArgumentException("option name \"" + name + "\" is used more than once");
				names.add(name);
			}
		}
	}
}
