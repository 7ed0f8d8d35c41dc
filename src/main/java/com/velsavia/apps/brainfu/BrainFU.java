/*
 * Builds the BrainFU command-line options, acquires a license and then either runs a follow-up
 * analysis from the command line or opens a window for it. Static initialisers run in textual
 * order: the first creates the options and the second adds them to OPTIONS. On the command line,
 * parseArguments fills the instance fields, exiting on any bad input. The constructor then hands
 * those fields to a BrainFUWorker, waits for its result and exits with its status. In GUI mode the
 * constructor polls the frame until it asks to quit, then exits normally.
 */
package com.velsavia.apps.brainfu;

import com.velsavia.apps.register.Register;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * The BrainFU follow-up app.
 *
 */
public class BrainFU
{
	/**
	 * The BrainFU program name.
	 */
	public static final String APP_NAME = "BrainFU";

	/**
	 * The name for which the license is required.
	 */
	private static final String LICENSE_NAME = "JimTools";

	/**
	 * MAX_ITERATIONS is the upper bound that parseArguments checks -n against, and
	 * DEFAULT_ITERATIONS is used when -n is absent. Both numbers are also written into the -n help
	 * text.
	 */
	static final int MAX_ITERATIONS = 3;
	static final int DEFAULT_ITERATIONS = 2;

	/**
	 * Program options and arguments.
	 */
	static final Option baseNameOption = (Option) CommonOptions.BASENAME.clone();
	/**
	 * The copy is registered in OPTIONS; when its flag is present, registerVerbose is set, and
	 * that value is passed in the worker's useMask argument.
	 */
	static final Option registerOption = (Option) Register.REGISTRATION_OPTION.clone();
	/**
	 * These blank finals are assigned exactly once in the static initialiser below, so each must
	 * keep its create() call there.
	 */
	public static final Option templateOption;
	public static final Option magnitudeDifferenceOption;
	public static final Option maskDifferenceOption;
	public static final Option writeTemplateOption;
	public static final Option nIterOption;
	public static final Option nTimesOption;
	static final Option thresholdOption;
	static final Option reverseSlicesOption;

	// static class initialiser
	static
	{
		// OptionBuilder keeps its settings in static state until create() builds the option and
		// clears them. Each option's calls must therefore stay together, ending in its own
		// create(), with no other builder use in between.
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies the template image to be used as the target for the first iteration.");
		OptionBuilder.withLongOpt("template");
		OptionBuilder.withArgName("image-name");
		OptionBuilder.withType("");
		templateOption = OptionBuilder.create("m");

		// Flag options take no argument; parseArguments only tests whether they are present.
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specifies that the output difference images are to be masked using " +
				"the brain mask found.");
		OptionBuilder.withLongOpt("mask-difference");
		maskDifferenceOption = OptionBuilder.create("a");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specifies that the magnitude of the output difference images is " +
			"to be calculated.");
		OptionBuilder.withLongOpt("magnitude-difference");
		magnitudeDifferenceOption = OptionBuilder.create("g");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specifies that the final template image is to be written to disk.");
		OptionBuilder.withLongOpt("write-template");
		writeTemplateOption = OptionBuilder.create("W");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the number of iterations of registration (default: " +
				Integer.toString(DEFAULT_ITERATIONS) +
				"; max: " + Integer.toString(MAX_ITERATIONS) + ").");
		OptionBuilder.withLongOpt("n-iter");
		OptionBuilder.withArgName("integer");
		// The Integer type is only a hint; parseArguments still converts the value itself with
		// Integer.parseInt.
		OptionBuilder.withType(Integer.valueOf(0));
		nIterOption = OptionBuilder.create("n");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specify the number of time points.");
		OptionBuilder.withLongOpt("n-times");
		OptionBuilder.withArgName("integer");
		// No type is set here; the value is parsed and checked to be at least 2 in parseArguments.
		nTimesOption = OptionBuilder.create("t");

		// Cloning lets the description be replaced at 261 without changing BrainFinder's own
		// option. The clone keeps the same short name, which is why parseArguments can look the
		// value up by BrainFinder's option.
		thresholdOption = (Option) com.velsavia.apps.brain.BrainFinder.B_THRESHOLD_OPTION.clone();
		reverseSlicesOption = (Option) CommonOptions.REVERSE_SLICES.clone();
	}

	/**
	 * All program options and arguments.
	 */
	private static final Options OPTIONS = new Options();

	// static initialization
	static
	{
		// This block must stay below the one that creates the options; if it came first, every
		// option field would still be null when added.
		OPTIONS.addOption(CommonOptions.HELP);
		OPTIONS.addOption(CommonOptions.VERSION);
		OPTIONS.addOption(CommonOptions.VERBOSE);
		OPTIONS.addOption(templateOption);
		OPTIONS.addOption(BrainFU.maskDifferenceOption);
		OPTIONS.addOption(BrainFU.magnitudeDifferenceOption);
		OPTIONS.addOption(BrainFU.writeTemplateOption);
		// The description is replaced only on the local copy, so here the help text says that
		// omitting the option skips brain extraction.
		thresholdOption.setDescription("Sets the threshold fraction for Brain Finder to <frac>. " +
			"Default is not to perform brain extraction.");
		OPTIONS.addOption(thresholdOption);
		OPTIONS.addOption(BrainFU.nIterOption);
		reverseSlicesOption.setDescription("Indicates that slices are in reversed order compared to " +
			"normal radiological convention (i.e., they are in head->foot order).");
		OPTIONS.addOption(reverseSlicesOption);
		OPTIONS.addOption(BrainFU.nTimesOption);
		baseNameOption.setDescription("Set the base name for the output images.");
		OPTIONS.addOption(baseNameOption);
		OPTIONS.addOption(registerOption);
	}

	/**
	 * Image inputs.
	 */
	private ReadableImage[][] images = (ReadableImage[][]) null;
	/**
	 * Null or false defaults mean "not given": a null threshold skips brain extraction, and a null
	 * nTimePoints is later derived from the number of input images.
	 */
	private ReadableImage templateImage = null;
	private String baseName = null;
	private Float threshold = null;    // Brain Finder threshold fraction
	private int iterations = DEFAULT_ITERATIONS;
	private Integer nTimePoints = null;
	private boolean reverseSlices = false;
	private boolean maskDifference = false;
	private boolean magnitudeDifference = false;
	private boolean writeTemplate = false;
	private boolean registerVerbose = false;
	private boolean verbose = false;

	/**
	 * Runs BrainFU.
	 *
	 * @param argv the command line arguments
	 */
	public static void main(String[] argv)
	{
		// The constructor does all the work and ends by calling System.exit, so the new object is
		// never kept.
		new BrainFU(argv);  // runs from the command line or brings up the GUI
	}

	/**
	 * Runs BrainFU from the command line, or brings up the GUI.
	 *
	 * @param argv the command line arguments
	 */
	private BrainFU(final String[] argv)
	{
		// Acquire a license.
		Platform.initialise();
		// A null license stops the program with NO_LICENSE before any option is read.
		final License license = License.acquire(LICENSE_NAME, Build.getMajorVersion());
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());

		Platform.setApplication(APP_NAME, license);

		// check list of options is sensible
		CommonOptions.checkForDuplicateOptions(OPTIONS);

		// The command-line branch parses options and runs a worker; the other branch hands
		// everything to the frame.
		if (Platform.isCommandLine())
		{    // parse command line parameters

			// parse the arguments on the command line
			this.parseArguments(argv, OPTIONS);

			// launch the worker to do the registration
			BrainFUWorker worker = null;
			try
			{
				// Because parseArguments exits on every error, images and baseName are set by this
				// point. The worker constructor can still reject the base name, for example when
				// its parent folder does not exist.
				worker = new BrainFUWorker(images,
					templateImage,
					this.threshold,
					this.iterations,
					this.reverseSlices,
					this.baseName,
					this.maskDifference,
					this.magnitudeDifference,
					this.writeTemplate,
					this.registerVerbose,
					this.verbose);
			}
			catch (InvalidArgumentException e)
			{
				System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
				// Each construction failure ends the program with its own status, so worker is
				// never null once execution reaches execute().
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}
			catch (InvalidImageException e)
			{
				System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
			}
			catch (IOException e)
			{
				System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.IO_ERROR.getStatus());
			}

			// The exit code comes from the ExitStatus that get() returns for this run.
			worker.execute();

			ExitStatus exitStatus = null;
			try
			{
				exitStatus = worker.get();
				// doInBackground sets errorMessage on its failure paths, so the message is printed
				// before exiting with the matching status.
				if (worker.errorMessage != null) System.err.println(APP_NAME + ": ERROR: " + worker.errorMessage + ".");
				System.exit(exitStatus.getStatus());
			}
			catch (InterruptedException | CancellationException e)
			{
				// Interruption and cancellation are both reported as a user cancellation.
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
			catch (ExecutionException e)
			{
				// A failure inside the worker's execution is treated as an internal error, and its
				// stack trace is printed as well.
				System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
				e.printStackTrace();
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
		}
		else
		{
			// bring up a GUI where parameters can be set
			final File startupDirectory = Util.getPreferredStartupDirectory();
			// The preferred directory is applied only if it exists and is a directory; otherwise
			// user.dir is left unchanged.
			if (startupDirectory != null)
			{
				if (startupDirectory.exists())
				{
					if (startupDirectory.isDirectory())
					{
						System.setProperty("user.dir", startupDirectory.getPath());
					}
				}
			}
			BrainFollowUpFrame ui = new BrainFollowUpFrame(); // sets up GUI components
			ui.setVisible(true);  // show the window
			// The loop polls every 100 ms until the frame sets quitMe. Interrupts are ignored, so
			// only quitMe ends the loop.
			while (!ui.quitMe)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		// Reached after the GUI loop ends; the command-line branch normally exits earlier with the
		// worker's status.
		System.exit(ExitStatus.NORMAL.getStatus());
	} // constructor(argv)

	/**
	 * Parse the command line arguments.
	 *
	 * @param argv    the command line arguments.
	 * @param options command line options.
	 */
	void parseArguments(final String[] argv, final Options options)
	{
		CommandLineParser commandLineParser = new GnuParser();

		try
		{
			CommandLine commandLine = commandLineParser.parse(options, argv);

			// Help and version are handled before any required option is checked, so they work
			// even without a base name.
			if (commandLine.hasOption(CommonOptions.HELP.getOpt()))
			{
				this.printUsage(options);
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}
			if (commandLine.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}
			if (commandLine.hasOption(CommonOptions.VERBOSE.getOpt()))
			{
				this.verbose = true;
			}
			// The check uses the common option's short name, which the cloned option registered in
			// OPTIONS shares.
			if (commandLine.hasOption(CommonOptions.REVERSE_SLICES.getOpt()))
			{
				this.reverseSlices = true;
			}
			if (commandLine.hasOption(BrainFU.baseNameOption.getOpt()))
			{
				this.baseName = commandLine.getOptionValue(BrainFU.baseNameOption.getOpt());
			}
			else
			{
				// The base name is the only required option; the program exits with
				// MISSING_ARGUMENT if it is absent.
				System.err.println(APP_NAME + ": ERROR: required option -" +
						BrainFU.baseNameOption.getOpt() + ", to specify output images basename, is missing.");
				System.exit(ExitStatus.MISSING_ARGUMENT.getStatus());
			}
			if (commandLine.hasOption(templateOption.getOpt()))
			{
				try
				{
					// The template is opened right away, so a bad path stops the program before
					// any registration begins.
					this.templateImage = ImageUtils.getReadableImage(commandLine.getOptionValue(templateOption.getOpt()));
				}
				catch (InvalidImageException e)
				{
					System.err.println(APP_NAME + ": ERROR: couldn't open template image: " + e.getMessage() + ".");
					System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
				}
			}
			if (commandLine.hasOption(BrainFU.maskDifferenceOption.getOpt()))
			{
				this.maskDifference = true;
			}
			if (commandLine.hasOption(BrainFU.magnitudeDifferenceOption.getOpt()))
			{
				this.magnitudeDifference = true;
			}
			if (commandLine.hasOption(BrainFU.writeTemplateOption.getOpt()))
			{
				this.writeTemplate = true;
			}
			if (commandLine.hasOption(com.velsavia.apps.brain.BrainFinder.B_THRESHOLD_OPTION.getOpt()))
			{
				try
				{
					this.threshold = Float.valueOf(commandLine.getOptionValue(com.velsavia.apps.brain.BrainFinder.B_THRESHOLD_OPTION.getOpt()));
					// Both ends of the range are excluded: 0.5 is accepted, while 0.0 and 1.0 are
					// rejected.
					if ((this.threshold.floatValue() >= 1.0) || (this.threshold.floatValue() <= 0.0))
					{
						System.err.println(APP_NAME + ": ERROR: invalid threshold fraction (must be between 0 and 1 exclusive).");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException e)
				{
					System.err.println(APP_NAME + ": ERROR: bad threshold fraction: " +
						commandLine.getOptionValue(com.velsavia.apps.brain.BrainFinder.B_THRESHOLD_OPTION.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			// This check comes after the threshold is parsed, so it sees the final value. Masking
			// needs the brain mask that only a threshold produces.
			if (this.maskDifference && this.threshold == null)
			{
				System.err.println(APP_NAME + ": ERROR: you cannot select option -" +
					BrainFU.maskDifferenceOption.getOpt() +
					" unless option -" + com.velsavia.apps.brain.BrainFinder.B_THRESHOLD_OPTION.getOpt() +
					" is also selected.");
				System.exit(ExitStatus.CONFLICTING_ARGUMENTS.getStatus());
			}
			if (commandLine.hasOption(BrainFU.nIterOption.getOpt()))
			{
				try
				{
					// With MAX_ITERATIONS at 3, "3" is accepted, while "0" and "4" are rejected.
					this.iterations = Integer.parseInt(commandLine.getOptionValue(BrainFU.nIterOption.getOpt()));
					if (this.iterations < 1)
					{
						System.err.println(APP_NAME + ": ERROR: the number of iterations must be at least 1.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
					if (this.iterations > MAX_ITERATIONS)
					{
						System.err.println(APP_NAME + ": ERROR: infeasibly large number of iterations (maximum allowed: " +
							Integer.toString(MAX_ITERATIONS) + ").");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException e)
				{
					System.err.println(APP_NAME + ": ERROR: bad number of iterations: " +
						commandLine.getOptionValue(BrainFU.nIterOption.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (commandLine.hasOption(BrainFU.nTimesOption.getOpt()))
			{
				try
				{
					this.nTimePoints = Integer.parseInt(commandLine.getOptionValue(BrainFU.nTimesOption.getOpt()));
					// Follow-up compares time points, so fewer than 2 are rejected.
					if (this.nTimePoints.intValue() < 2)
					{
						System.err.println(APP_NAME + ": ERROR: the number of time points must be at least 2 for follow-up.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException e)
				{
					System.err.println(APP_NAME + ": ERROR: bad number of time points: " +
						commandLine.getOptionValue(BrainFU.nTimesOption.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (commandLine.hasOption(BrainFU.registerOption.getOpt()))
			{
				this.registerVerbose = true;
			}

			// remaining arguments - list of baseline, follow-up images
			final String[] args = commandLine.getArgs();
			// At least a baseline image and one follow-up image are required.
			if (args == null || args.length < 2)
			{
				System.err.println(APP_NAME + ": ERROR: not enough arguments: there must be at least 2 input images.");
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

			// Calculate the number of time points if necessary
			if (nTimePoints == null) nTimePoints = args.length;

			// calculate number of contrasts
			final int nContrasts = args.length / nTimePoints;
			if (nContrasts * nTimePoints != args.length)
			{
				System.err.println(APP_NAME + ": ERROR: number of input images (" + args.length +
					") is not compatible with " + this.nTimePoints + " time points and " +
					Integer.toString(nContrasts) + " contrasts.");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}

			// get the input images
			int imageNumber = 0;
			// Images are read contrast by contrast, with time points varying fastest, matching the
			// order in printUsage. For example, with 2 contrasts and 3 time points, args[4]
			// becomes images[1][1].
			images = new ReadableImage[nContrasts][nTimePoints];
			for (int contrast = 0; contrast < nContrasts; contrast++)
			{
				for (int timePt = 0; timePt < nTimePoints; timePt++)
				{
					try
					{
						images[contrast][timePt] = ImageUtils.getReadableImage(args[imageNumber]);
						// imageNumber advances only after a successful open, so the message below
						// reports a 1-based position and the failing name.
						imageNumber++;
					}
					catch (InvalidImageException e)
					{
						System.err.println(APP_NAME + ": ERROR: couldn't open input image " + (imageNumber + 1) +
							" (" + args[imageNumber] + "): " + e.getMessage() + ".");
						System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
					}
				}
			} // loop through contrasts
		}
		catch (UnrecognizedOptionException e)
		{
			// UnrecognizedOptionException is a subclass of ParseException, so it must be caught
			// first; both cases print usage and exit with the same status.
			System.err.println(e.getMessage());
			this.printUsage(options);
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (ParseException e)
		{
			System.err.println(e.getMessage());
			this.printUsage(options);
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	} // parseArguments()

	/**
	 * Print program usage.
	 *
	 * @param options command line options.
	 */
	void printUsage(final Options options)
	{
		// The listed order, with all time points of one contrast before the next contrast, is the
		// order parseArguments uses to fill images.
		CommonOptions.printUsage(APP_NAME, options,
			"timePoint1Contrast1 timePoint2Contrast1 ... timePointNContrast1" +
			" timePoint1Contrast2 timePoint2Contrast2 ... timePointNContrast2" +
			" ...timePointNContrastM");
	} // printUsage()

} // class BrainFU
