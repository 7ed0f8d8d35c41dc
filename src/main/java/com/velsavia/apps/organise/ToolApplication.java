/*
 * Holds the static command-line state shared by the image-organising tools: one option set, the
 * flags and names that parseArgs fills, and the list of input images. A subclass's static code
 * runs after this class's static block, so it adds its own options and sets toolName after the
 * four common options are in place, and before it calls parseArgs. openInputImages reads
 * inputImageNames, so it is only meaningful after parseArgs. Any positional argument switches the
 * tool to batch mode, which then needs -o.
 */
package com.velsavia.apps.organise;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * The base of the image-organising tools that run from the command line, or with their window when no
 * input images are named. A subclass sets {@link #toolName} and adds its own options to
 * {@link #commandLineOptions} when it loads, then calls {@link #parseArgs}.
 */
public abstract class ToolApplication
{
	/**
	 * The name of the tool, used in messages.
	 */
	protected static String toolName = "ToolApplication";

	/**
	 * Option naming the output image.
	 */
	static final Option outputOption = new Option("o", "output", true, "Set the name of the output image.");

	/**
	 * The options the tool understands.
	 */
	protected static final Options commandLineOptions = new Options();

	/**
	 * Runs once, when the class loads, and before any subclass's static initialiser.
	 */
	static
	{
		commandLineOptions.addOption(CommonOptions.HELP);
		commandLineOptions.addOption(CommonOptions.VERSION);
		commandLineOptions.addOption(CommonOptions.VERBOSE);
		commandLineOptions.addOption(outputOption);
	}

	/**
	 * True when input images are named on the command line, so that the tool runs without its window.
	 */
	protected static boolean batchMode = false;

	/**
	 * Whether to write progress to standard output.
	 */
	protected static boolean verbose = false;

	/**
	 * Whether to keep the spacing between slices of the first input image (option --keep-z-size).
	 */
	protected static boolean keepZSize = false;

	/**
	 * The names of the input images.
	 */
	protected static String[] inputImageNames = new String[0];

	/**
	 * The name of the output image.
	 */
	protected static String outputImageName = null;

	/**
	 * Parses the command line, exiting with a message and the usage on an error, or after help or version.
	 *
	 * @param args the command-line arguments.
	 */
	protected static void parseArgs(final String[] args)
	{
		try
		{
			// An option not in commandLineOptions makes the parser throw ParseException, which is
			// handled below with the usage and an exit.
			CommandLine commandLine = new GnuParser().parse(commandLineOptions, args);
			if (commandLine.hasOption(CommonOptions.HELP.getOpt()))
			{
				CommonOptions.printUsage(toolName, commandLineOptions, "-o output input1 input2 ...");
				// System.exit does not return. Help is checked first, so giving both help and
				// version exits with the help status.
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}
			if (commandLine.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}
			verbose = commandLine.hasOption(CommonOptions.VERBOSE.getOpt());
			// This option is looked up by its long name. The flag can only be true when a subclass
			// has added an option called keep-z-size; otherwise hasOption finds nothing and gives
			// false.
			keepZSize = commandLine.hasOption("keep-z-size");
			outputImageName = commandLine.getOptionValue(outputOption.getOpt());
			inputImageNames = commandLine.getArgs();
			// Whatever is left after the options counts as input names. For example, "-o out a b"
			// gives two inputs and turns batch mode on.
			batchMode = inputImageNames.length > 0;
			// Without input names no output is needed, because the tool then runs with its window.
			if (batchMode && outputImageName == null)
			{
				System.err.println(toolName + ": no output image named (option -o).");
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}
		}
		catch (ParseException e)
		{
			System.err.println(toolName + ": " + e.getMessage());
			CommonOptions.printUsage(toolName, commandLineOptions, "-o output input1 input2 ...");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	}

	/**
	 * Opens the input images named on the command line.
	 *
	 * @return the images, read-only.
	 * @throws InvalidArgumentException if a file is not an image.
	 * @throws IOException if a file can't be read.
	 */
	protected static ReadableImage[] openInputImages() throws InvalidArgumentException, IOException
	{
		// The result is in the same order as the names on the command line.
		ReadableImage[] images = new ReadableImage[inputImageNames.length];
		for (int i = 0; i < images.length; i++)
		{
			File file = new File(inputImageNames[i]);
			// Existence is checked first, so a missing file is reported by name as an IOException
			// before the image reader is tried.
			if (!file.exists())
				throw new IOException("input image " + file + " not found");
			try
			{
				images[i] = ImageUtils.getReadableImage(file);
			}
			catch (InvalidImageException e)
			{
				// A file that exists but is not a readable image is reported as an argument error
				// that names the file.
				throw new InvalidArgumentException("input image " + file + ": " + e.getMessage());
			}
		}
		return images;
	}
}
