/*
 * Holds the command-line options that the registration programs share, and turns a parsed command
 * line into the settings fields the registration reads. The options are built once in the static
 * block. parseArguments checks the command line against the options passed in and fills the fields
 * in a fixed order. Any bad value, or a request for help or the version, ends the program with
 * System.exit. Only after that does it call the subclass's loadImages, so image loading sees every
 * setting already parsed. The subclass also supplies printUsage, which is used for parse errors
 * and help.
 */
package com.velsavia.apps.register;

import com.velsavia.image.InterpolationType;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * The base of the command-line registration programs: the registration options they share, and the parsing of
 * those options into the settings of a registration.
 */
public abstract class Register
{
	/**
	 * The option to choose the cost function.
	 */
	public static final Option COST_FUNCTION_OPTION;

	/**
	 * The option to match the edges of the ROIs in a file.
	 */
	public static final Option EDGE_MATCHING_OPTION;

	/**
	 * The option to apply the initial transform only.
	 */
	public static final Option INITIAL_ONLY_OPTION;

	/**
	 * The option to rescale the intensity of the registered images.
	 */
	public static final Option RESCALE_OPTION;

	/**
	 * The option to choose the final interpolation.
	 */
	public static final Option INTERPOLATION_OPTION;

	/**
	 * The option to set the file of ROIs that masks the registration target.
	 */
	public static final Option OUTPUT_OPTION;

	/**
	 * The option to output the registration parameters as the registration proceeds.
	 */
	public static final Option REGISTRATION_OPTION;

	/**
	 * The option to register at full resolution only.
	 */
	public static final Option NO_SUBSAMPLING_OPTION;

	/**
	 * The option to write the half-way images.
	 */
	public static final Option WRITE_RESULTS_OPTION;

	/*
	 * OptionBuilder keeps its settings in static state until create() is called.
	 */
	static
	{
		// Each option is fully set up and created before the next one starts, so no setting
		// carries over from one option to the next. The cost-function and interpolation
		// descriptions list exactly the names that parseArguments accepts.
		OptionBuilder.hasArg(true);
		OptionBuilder.withArgName("func");
		OptionBuilder.withLongOpt("cost-function");
		OptionBuilder.withDescription("Registers using the cost function <func>, one of: " + getCostFunctionNames() +
									  " (default: " + CostFunction.DEFAULT_COST_FUNCTION.getPrefValue() + ").");
		// The created options are shared static objects, and their getOpt() values are what
		// parseArguments asks the command line about.
		COST_FUNCTION_OPTION = OptionBuilder.create("C");

		OptionBuilder.hasArg(true);
		OptionBuilder.withArgName("file");
		OptionBuilder.withLongOpt("edge-rois");
		OptionBuilder.withDescription("Matches the edges of the ROIs in <file>, drawn on the registration target.");
		EDGE_MATCHING_OPTION = OptionBuilder.create("e");

		OptionBuilder.hasArg(false);
		OptionBuilder.withLongOpt("initial-only");
		OptionBuilder.withDescription("Applies the initial transform only, without registering.");
		INITIAL_ONLY_OPTION = OptionBuilder.create("io");

		OptionBuilder.hasArg(false);
		OptionBuilder.withLongOpt("rescale");
		OptionBuilder.withDescription("Rescales the intensity of the registered images to match the fixed image.");
		RESCALE_OPTION = OptionBuilder.create("s");

		OptionBuilder.hasArg(true);
		OptionBuilder.withArgName("type");
		OptionBuilder.withLongOpt("interpolation");
		OptionBuilder.withDescription("Sets the final interpolation <type>, one of: " + getInterpolationTypeNames() + ".");
		INTERPOLATION_OPTION = OptionBuilder.create("I");

		OptionBuilder.hasArg(true);
		OptionBuilder.withArgName("file");
		OptionBuilder.withLongOpt("roi-mask");
		OptionBuilder.withDescription("Masks the registration target with the ROIs in <file>.");
		// parseArguments stores the value given for this roi-mask option as outputFile.
		OUTPUT_OPTION = OptionBuilder.create("o");

		OptionBuilder.hasArg(false);
		OptionBuilder.withLongOpt("registration-verbose");
		OptionBuilder.withDescription("Outputs the registration parameters as the registration proceeds.");
		REGISTRATION_OPTION = OptionBuilder.create("R");

		OptionBuilder.hasArg(false);
		OptionBuilder.withLongOpt("no-subsampling");
		OptionBuilder.withDescription("Registers at full resolution only.");
		NO_SUBSAMPLING_OPTION = OptionBuilder.create("ns");

		OptionBuilder.hasArg(false);
		OptionBuilder.withLongOpt("half-way");
		OptionBuilder.withDescription("Writes the half-way images.");
		WRITE_RESULTS_OPTION = OptionBuilder.create("hw");
	}

	/** The cost function. */
	CostFunction costFunction = CostFunction.DEFAULT_COST_FUNCTION;

	/** The initial transform parameters, which also say which parameters are varied. */
	AffineParameters initialTransform = new AffineParameters("TR");

	/** The final interpolation. */
	InterpolationType finalInterpolation = RegisterWorker.DEFAULT_INTERPOLATION;

	/** True if the registered images are rescaled. */
	boolean rescale = false;

	/** True if only the initial transform is applied. */
	boolean initialOnly = false;

	/** True for multi-resolution registration. */
	boolean multiResolution = true;

	/** True if the half-way images are written. */
	boolean writeResults = false;

	/** The intensity threshold of the mask, or null. */
	Double threshold = null;

	/** The mask image, or null. */
	com.velsavia.image.ReadableImage mask = null;

	/** The file of ROIs that masks the registration target, or null. */
	File outputFile = null;

	/** The ROIs for edge matching, or null. */
	List<ROI> rois = null;

	/** The fractional tolerance, or null for the default. */
	Float tolerance = null;

	/** True for verbose output. */
	boolean verbose = false;

	/**
	 * @return the command-line names of the implemented interpolation types, separated by commas.
	 */
	public static String getInterpolationTypeNames()
	{
		// Names come from toShortString, the same text parseArguments matches against the
		// interpolation option, so the help list and the accepted values stay in step. The
		// separator is skipped before the first name.
		final StringBuilder sb = new StringBuilder();
		for (final InterpolationType type : VolumeInterpolator.getImplementedInterpolationTypes())
			sb.append(sb.length() == 0 ? "" : ", ").append(type.toShortString());
		return sb.toString();
	}

	/**
	 * @return the command-line names of the cost functions, separated by commas.
	 */
	private static String getCostFunctionNames()
	{
		// Uses getPrefValue, the same text parseArguments matches against the cost-function
		// option.
		final StringBuilder sb = new StringBuilder();
		for (final CostFunction c : CostFunction.values())
			sb.append(sb.length() == 0 ? "" : ", ").append(c.getPrefValue());
		return sb.toString();
	}

	/**
	 * Parses the command line into the settings of the registration, then loads the images. Help, version and
	 * any bad option value end the program.
	 *
	 * @param args    the command line arguments.
	 * @param options the command line options.
	 */
	void parseArguments(final String[] args, final Options options)
	{
		final CommandLine line;
		try
		{
			line = new GnuParser().parse(options, args);
		}
		catch (ParseException ex)
		{
			System.err.println(ex.getMessage());
			this.printUsage(options);
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
			// System.exit does not return, but the compiler can't know that. This return keeps
			// line definitely assigned for the code below.
			return;
		}
		// Help and version are checked before any option value is read, so asking for them never
		// fails on a bad value elsewhere. Both end the program; help prints the usage first.
		if (line.hasOption(CommonOptions.HELP.getOpt()))
		{
			this.printUsage(options);
			System.exit(ExitStatus.HELP_REQUESTED.getStatus());
		}
		if (line.hasOption(CommonOptions.VERSION.getOpt()))
		{
			System.out.println(Build.getVersion());
			System.exit(ExitStatus.NORMAL.getStatus());
		}
		// Either the common verbose option or the registration-verbose option turns verbose output
		// on.
		this.verbose = line.hasOption(CommonOptions.VERBOSE.getOpt()) || line.hasOption(REGISTRATION_OPTION.getOpt());
		this.rescale = line.hasOption(RESCALE_OPTION.getOpt());
		this.initialOnly = line.hasOption(INITIAL_ONLY_OPTION.getOpt());
		// Multi-resolution stays on unless no-subsampling is given.
		this.multiResolution = !line.hasOption(NO_SUBSAMPLING_OPTION.getOpt());
		this.writeResults = line.hasOption(WRITE_RESULTS_OPTION.getOpt());
		if (line.hasOption(COST_FUNCTION_OPTION.getOpt()))
		{
			final String name = line.getOptionValue(COST_FUNCTION_OPTION.getOpt());
			// The field is cleared first, so null after the loop means no name matched. Matching
			// ignores case, and if more than one name matched, the later one would win.
			this.costFunction = null;
			for (final CostFunction c : CostFunction.values())
				if (c.getPrefValue().equalsIgnoreCase(name))
					this.costFunction = c;
			if (this.costFunction == null)
				exit("cost function must be one of: " + getCostFunctionNames(), ExitStatus.INVALID_ARGUMENT);
		}
		if (line.hasOption(INTERPOLATION_OPTION.getOpt()))
		{
			final String name = line.getOptionValue(INTERPOLATION_OPTION.getOpt());
			// Follows the same scheme as the cost function, over the types VolumeInterpolator
			// reports as implemented.
			this.finalInterpolation = null;
			for (final InterpolationType type : VolumeInterpolator.getImplementedInterpolationTypes())
				if (type.toShortString().equalsIgnoreCase(name))
					this.finalInterpolation = type;
			if (this.finalInterpolation == null)
				exit("interpolation type must be one of: " + getInterpolationTypeNames(), ExitStatus.INVALID_ARGUMENT);
		}
		// Only the file name is kept here; the file is neither opened nor checked.
		if (line.hasOption(OUTPUT_OPTION.getOpt()))
			this.outputFile = new File(line.getOptionValue(OUTPUT_OPTION.getOpt()));
		if (line.hasOption(EDGE_MATCHING_OPTION.getOpt()))
		{
			final String fileName = line.getOptionValue(EDGE_MATCHING_OPTION.getOpt());
			// Try-with-resources closes the stream whether or not reading succeeds. A read failure
			// ends the program with IO_ERROR, and rois stays null when the option is absent.
			try (FileInputStream is = new FileInputStream(fileName))
			{
				this.rois = ROI.getROIs(is);
			}
			catch (IOException ex)
			{
				exit("could not read edge ROIs from " + fileName + ": " + ex.getMessage(), ExitStatus.IO_ERROR);
			}
		}
		// Called last, so the subclass loads images only after every setting above is in place and
		// every bad value has already ended the program.
		this.loadImages(line, options);
	}

	/**
	 * Prints an error message and ends the program.
	 *
	 * @param message the message.
	 * @param status  the exit status.
	 */
	private void exit(final String message, final ExitStatus status)
	{
		// The message is prefixed with the running subclass's simple name, so each program reports
		// under its own name. A full stop is appended, so callers pass the message without one.
		System.err.println(this.getClass().getSimpleName() + ": ERROR: " + message + ".");
		System.exit(status.getStatus());
	}

	/**
	 * Loads the images named on the command line.
	 *
	 * @param commandLine the parsed command line.
	 * @param options     the options, for when usage needs to be printed.
	 */
	abstract void loadImages(CommandLine commandLine, Options options);

	/**
	 * Prints out program usage.
	 *
	 * @param options the command line options.
	 */
	abstract void printUsage(Options options);
}
