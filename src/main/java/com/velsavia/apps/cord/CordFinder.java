package com.velsavia.apps.cord;

import com.velsavia.geom3d.VRMLWriter;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PDF;
import com.velsavia.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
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
 * CordFinder, run from the command line or with a GUI.
 */
public class CordFinder
{
	// the program name:
	public static final String programName = "CordFinder";
	// license stuff:
	private static final String productName = "JimTools";

	/**
	 * Resource path for this program.
	 */
	static final String resourcePath = "/com/velsavia/apps/cord";

	/**
	 * Option for writing a cord surface in VRML format.
	 */
	private static final Option vrmlOption = (Option) VRMLWriter.VRML_OPTION.clone();

	/**
	 * Option for setting the nominal cord diameter.
	 */
	public static final Option diameterOption;

	/**
	 * The default nominal cord diameter, in mm.
	 */
	public static final float DEFAULT_DIAMETER = 8.0F;

	/**
	 * Option for setting the number of coefficients used to describe the cord shape.
	 */
	public static final Option coeffOption;

	/**
	 * The maximum number of coefficients.
	 */
	public static final int MAX_COEFFS = 32;

	/**
	 * The default number of coefficients.
	 */
	public static final int DEFAULT_COEFFS = MAX_COEFFS;

	/**
	 * Option for specify the order of the polynomial to be fitted to the position and size of the cord
	 * against slice position.
	 */
	public static final Option orderOption;

	/**
	 * The maximum order of the polynomial to be fitted to the position and size of the cord
	 * against slice position.
	 */
	public static final int MAX_ORDER = 12;

	/**
	 * The default order of the polynomial  to be fitted to the position and size of the cord
	 * against slice position.
	 */
	public static final int DEFAULT_ORDER = MAX_ORDER;

	/**
	 * Option for specifying the slice number at which to start outputting cord outlines.
	 */
	public static final Option firstSliceOption;

	/**
	 * Option for specifying the slice number at which to end outputting cord outlines.
	 */
	public static final Option lastSliceOption;

	/**
	 * Option specifying that the cord is hypointense.
	 */
	public static final Option hypointenseOption;

	/**
	 * Option for writing an unfolded spinal cord image.
	 */
	private static final Option unfoldOption;

	/**
	 * Option for indicating that a full-field-of-view unfolded spinal cord image should be created.
	 */
	private static final Option fullFovOption;

	/**
	 * The options.
	 */
	private static final Options options;

	static
	{
		// hypointense option
		OptionBuilder.hasArg(false);
		// OptionBuilder keeps its settings in static state until create() is called. Each group of
		// calls must therefore finish with create() before the next group begins, or settings
		// would carry over to the wrong option.
		OptionBuilder.withDescription("Indicates that the cord is hypointense to the CSF.");
		OptionBuilder.withLongOpt("hypointense");
		hypointenseOption = OptionBuilder.create("h");

		// unfold option
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Creates an unfolded spinal cord image.");
		OptionBuilder.withLongOpt("unfold");
		unfoldOption = OptionBuilder.create("u");

		// full-fov option
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("If an unfolded spinal cord image is created, create it with the full A-P and R-L field-of-view of the input image, instead of the (default) half FoV.");
		OptionBuilder.withLongOpt("full-fov");
		fullFovOption = OptionBuilder.create("F");

		// diameter option
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the nominal diameter of the cord in mm (default: " +
									  Float.toString(DEFAULT_DIAMETER) + " mm).");
		OptionBuilder.withLongOpt("diameter");
		OptionBuilder.withArgName("diam");
		diameterOption = OptionBuilder.create("d");

		// coefficients option
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the number of coefficients N used to define the cord " +
									  "outline shape" +
									  " (minimum 1; maximum " + Integer.toString(MAX_COEFFS) + ").");
		OptionBuilder.withLongOpt("coeff");
		OptionBuilder.withArgName("N");
		coeffOption = OptionBuilder.create("c");

		// order option
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the order M of the polynomial variation with slice position" +
									  " (minimum 0; maximum " + Integer.toString(MAX_ORDER) + ").");
		OptionBuilder.withArgName("M");
		OptionBuilder.withLongOpt("order");
		orderOption = OptionBuilder.create("o");

		// first slice option
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the slice number at which to start outputting " +
									  "cord outline ROIs. By default, outputting will start " +
									  "at the slice where the first Marker is found.");
		OptionBuilder.withLongOpt("first");
		OptionBuilder.withArgName("slice-number");
		firstSliceOption = OptionBuilder.create("f");

		// last slice option
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the slice number at which to end outputting " +
									  "cord outline ROIs. By default, outputting will end " +
									  "at the slice where the last Marker is found.");
		OptionBuilder.withLongOpt("last");
		OptionBuilder.withArgName("slice-number");
		lastSliceOption = OptionBuilder.create("l");

		// All the option fields are assigned above this point, so none of them is null when added.
		// The help, version and verbose options come from CommonOptions and are shared with other
		// programs.
		options = new Options();
		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(CommonOptions.VERBOSE);
		options.addOption(PDF.PDF_OPTION);
		options.addOption(diameterOption);
		options.addOption(hypointenseOption);
		options.addOption(coeffOption);
		options.addOption(orderOption);
		options.addOption(firstSliceOption);
		options.addOption(lastSliceOption);
		options.addOption(unfoldOption);
		options.addOption(fullFovOption);
		// This changes the description only on the clone made above. The shared VRMLWriter option
		// keeps its own text for other programs.
		vrmlOption.setDescription("Write the 3-D shape of the cord to a virtual reality modelling language (VRML) file.");
		options.addOption(vrmlOption);
	}  // static {}

	// private instance variables
	private String inputFile = null;
	private String markerFile = null;
	private Integer firstSlice = null;
	private Integer lastSlice = null;
	private String outputFile = null;
	private float cordDiameter = DEFAULT_DIAMETER;
	private boolean unfold = false;
	private int coefficients = DEFAULT_COEFFS;
	private int polynomialOrder = DEFAULT_ORDER;
	private boolean fullFov = false;
	private boolean hypointense = false;
	private boolean writeVrml = false;
	private boolean writePdf = false;
	private boolean verbose = false;

	/**
	 * Main run method.
	 *
	 * @param args arguments from the command line.
	 */
	public static void main(String[] args)
	{
		new CordFinder(args);
	} // main()

	private CordFinder(String[] args)
	{
		Platform.initialise();

		// check the license and amend the program name
		License license = License.acquire(productName, Build.getMajorVersion());
		// Without a license the program exits before it registers itself or touches any input.
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		Platform.registerProgram(programName, license);

		// This runs after the static block has filled options, so it sees every option this
		// program registers.
		CommonOptions.checkForDuplicateOptions(options);

		// Run in command-line mode?
		if (Platform.isCommandLineMode())
		{
			this.parseArguments(args);

			// This flag is cleared only when the first stage reports the input as already
			// processed.
			boolean outputUnfoldedROIs = true; // default
			// Read in the images and run CordFinder
			try (ReadableImage inputImage = ImageUtils.getReadableImage(
								this.inputFile))
			{
				// read in the marker file
				List<ROI> markerROIs = null;
				try (FileInputStream markerInputStream = new FileInputStream(this.markerFile))
				{
					markerROIs = ROI.getROIs(markerInputStream);
					// A readable file with no ROIs is treated the same as an unreadable one,
					// because the finder needs at least one marker to start from.
					if (markerROIs == null || markerROIs.size() == 0)
					{
						System.err.println(
								programName + ": ERROR: marker ROI file contains no ROIs.");
						System.exit(ExitStatus.ROI_ERROR.getStatus());
					}
				}
				catch (FileNotFoundException fnfe)
				{
					System.err.println(programName + ": ERROR: could not read cord marker ROIs from " +
									   this.markerFile + ": file not found.");
					System.exit(ExitStatus.ROI_ERROR.getStatus());
				}
				catch (IOException ioe)
				{
					System.err.println(programName + ": ERROR: could not read cord marker ROIs from " +
									   this.markerFile + ": " + ioe.getMessage() + ".");
					System.exit(ExitStatus.ROI_ERROR.getStatus());
				}

				try
				{
					// The option takes a diameter but the finder is given a radius, so the default
					// 8 mm becomes 4.0F here. firstSlice and lastSlice may still be null, which
					// leaves the output range to the first and last marker slices.
					CordFinder3 possumScaleCordFinder = new CordFinder3(inputImage,
																		markerROIs,
																		this.firstSlice,
																		this.lastSlice,
																		this.outputFile,
																		this.cordDiameter / 2.0F,
																		this.hypointense,
																		this.coefficients,
																		this.polynomialOrder,
																		this.verbose);

					possumScaleCordFinder.execute();

					// wait for the possumScaleCordFinder to complete
					try
					{
						// get() blocks until the background task finishes. Any status other than
						// NORMAL ends the program with that status as the exit code, after
						// printing the task's own message if it set one.
						ExitStatus status = possumScaleCordFinder.get();
						// the possumScaleCordFinder has completed
						switch (status)
						{
							case NORMAL:
								break;
							default:
								if (possumScaleCordFinder.errorMessage != null)
								{
									System.err.println(
													programName + ": ERROR: " +
													possumScaleCordFinder.errorMessage + ".");
								}
								System.exit(status.getStatus());
						}
					}
					catch (InterruptedException | CancellationException ie)
					{ // user selected 'Cancel'
						// Cancelling the task makes get() throw CancellationException, so it is
						// grouped with interruption and mapped to the same exit status.
						System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
					}
					catch (ExecutionException ee)
					{
						System.err.println(programName + ": ERROR: " + ee.getMessage() + ".");
						ee.printStackTrace();
						System.exit(ExitStatus.NON_SPECIFIC_ERROR.getStatus());
					}
				}
				catch (InvalidArgumentException iae)
				{
					System.err.println(programName + ": ERROR: " + iae.getMessage() + ".");
					System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
				}
				catch (AlreadyProcessedException ape)
				{
					// The finder reports this when there is nothing new to compute. The existing
					// outline file is then still re-read below, but unfolded ROIs are not output.
					outputUnfoldedROIs = false;
				}

				// This second stage reads back the same output file that the first stage wrote. It
				// only runs once the first stage has finished normally or reported
				// AlreadyProcessedException, because every other outcome exits above.
				try (FileInputStream outputROIs = new FileInputStream(this.outputFile))
				{
					List<ROI> outputROIList = ROI.getROIs(outputROIs);
					CordFinder2 cordFinder2 = new CordFinder2((ImageOrganiserFrame) null,
															  inputImage,
															  outputROIList,
															  outputUnfoldedROIs,
															  this.unfold,
															  this.fullFov,
															  this.writeVrml,
															  this.writePdf,
															  this.verbose);
					cordFinder2.execute();

					// wait for the cordFinder2 to complete
					try
					{
						ExitStatus status = cordFinder2.get();
						if (cordFinder2.errorMessage != null)
						{
							System.err.println(
											programName + ": ERROR: " + cordFinder2.errorMessage + ".");
						}
						// Every outcome of the second stage ends the program here, so in
						// command-line mode the final exit after the GUI branch is not reached.
						System.exit(status.getStatus());
					}
					catch (InterruptedException ie)
					{ // user selected 'Cancel'
						System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
					}
					catch (ExecutionException ee)
					{
						System.err.println(programName + ": ERROR: " + ee.getMessage() + ".");
						ee.printStackTrace();
						System.exit(ExitStatus.NON_SPECIFIC_ERROR.getStatus());
					}
				}
				catch (IOException ioe)
				{
					System.err.println(programName +
									   ": ERROR: could not re-read cord outline ROIs just created: " +
									   ioe.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				catch (InvalidArgumentException iae)
				{
					System.err.println(programName + ": ERROR: " + iae.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			catch (InvalidImageException | IOException ioe)
			{
				System.err.println(programName + ": ERROR opening input file: " + ioe.getMessage() + ".");
				System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
			}
		}
		else // GUI mode
		{   // open a GUI window:
			// First change the start up directory, if this has been set in preferences
			File preferredStartupDirectory = Util.getPreferredStartupDirectory();
			// The startup directory is changed only when the preference names an existing
			// directory, and before the frame is built.
			if (preferredStartupDirectory != null && preferredStartupDirectory.exists() &&
				preferredStartupDirectory.isDirectory())
				System.setProperty("user.dir", preferredStartupDirectory.getPath());

			CordFinderFrame theCordFinderFrame = new CordFinderFrame();
			theCordFinderFrame.setVisible(true);
			// The constructor polls the frame's quit flag every 100 ms. An interrupted sleep
			// simply starts the next poll, so only quitMe ends GUI mode.
			while (!theCordFinderFrame.quitMe)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (java.lang.InterruptedException ie)
				{
				}
			}
		}

		// all done
		System.exit(ExitStatus.NORMAL.getStatus());
	}  // private CordFinder(String[] args)


	/**
	 * Parses command-line arguments.
	 *
	 * @param args the command line arguments.
	 */
	private void parseArguments(String[] args)
	{
		// Open CommandLineParser
		CommandLineParser parser = new GnuParser();

		try
		{
			// parse the command line arguments
			CommandLine line = parser.parse(options, args);

			// Help and version are checked before any option value is parsed, so they succeed even
			// if other options carry bad values. Help takes precedence when both are given.
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				printUsage();
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}

			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}

			if (line.hasOption(hypointenseOption.getOpt()))
				this.hypointense = true;

			if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
				this.verbose = true;

			if (line.hasOption(PDF.PDF_OPTION.getOpt()))
				this.writePdf = true;

			if (line.hasOption(unfoldOption.getOpt()))
				this.unfold = true;

			if (line.hasOption(fullFovOption.getOpt()))
				this.fullFov = true;

			if (line.hasOption(vrmlOption.getOpt()))
				this.writeVrml = true;

			if (line.hasOption(diameterOption.getOpt()))
			{
				try
				{
					this.cordDiameter = Float.parseFloat(
											line.getOptionValue(diameterOption.getOpt()));
					// Zero and negative diameters are rejected because the finder is seeded with
					// half of this value as a radius.
					if (this.cordDiameter <= 0.0F)
					{
						System.err.println(programName +
								": ERROR: nominal cord diameter must be greater than 0.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException nfe)
				{
					System.err.println(programName +
									   ": ERROR: bad nominal cord diameter: " +
									    line.getOptionValue(diameterOption.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (line.hasOption(coeffOption.getOpt()))
			{
				try
				{
					this.coefficients = Integer.parseInt(line.getOptionValue(coeffOption.getOpt()));
					// Valid coefficient counts run from 1 to MAX_COEFFS (32), inclusive.
					if (this.coefficients < 1 || this.coefficients > MAX_COEFFS)
					{
						System.err.println(programName + ": ERROR: number of coefficients must be positive and less than " +
										   Integer.toString(MAX_COEFFS) + ".");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException nfe)
				{
					System.err.println(programName + ": ERROR: number of coefficients (option -" +
							coeffOption.getOpt() + "): " +
							nfe.getMessage());
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (line.hasOption(orderOption.getOpt()))
			{
				try
				{
					this.polynomialOrder = Integer.parseInt(line.getOptionValue(orderOption.getOpt()));
					// Valid polynomial orders run from 0 to MAX_ORDER (12), inclusive. Order 0
					// fits a constant against slice position.
					if (this.polynomialOrder < 0 || this.polynomialOrder > MAX_ORDER)
					{
						System.err.println(programName + ": ERROR: polynomial order must be non-negative and less than " +
										   Integer.toString(MAX_ORDER) + ".");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException nfe)
				{
					System.err.println(programName + ": ERROR: polynomial order (option -" +
							orderOption.getOpt() + "): " +
							nfe.getMessage());
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (line.hasOption(firstSliceOption.getOpt()))
			{
				try
				{
					this.firstSlice = Integer.parseInt(line.getOptionValue(firstSliceOption.getOpt()));
					// Slice numbers here start at 1. This check covers only the lower bound of
					// each slice.
					if (this.firstSlice.intValue() < 1)
					{
						System.err.println(programName + ": ERROR: first slice for outputting ROIs must be positive.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException nfe)
				{
					System.err.println(programName + ": ERROR: first slice (option -" +
							firstSliceOption.getOpt() + "): " +
							nfe.getMessage());
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (line.hasOption(lastSliceOption.getOpt()))
			{
				try
				{
					this.lastSlice = Integer.parseInt(line.getOptionValue(lastSliceOption.getOpt()));
					if (this.lastSlice.intValue() < 1)
					{
						System.err.println(programName + ": ERROR: last slice for outputting ROIs must be positive.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException nfe)
				{
					System.err.println(programName + ": ERROR: last slice (option -" +
							lastSliceOption.getOpt() + "): " +
							nfe.getMessage());
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			String[] remainingArgs = line.getArgs();
			// Exactly three positional arguments are required, in this order: input image, marker
			// ROI file and output ROI file.
			if (remainingArgs == null || remainingArgs.length < 3)
			{
				System.out.println(programName + ": ERROR: not enough arguments.");
				printUsage();
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

			if (remainingArgs.length > 3)
			{
				System.err.println(programName + ": ERROR: too many arguments.");
				printUsage();
				System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
			}

			this.inputFile = remainingArgs[0];
			this.markerFile = remainingArgs[1];
			this.outputFile = remainingArgs[2];
		}
		catch (UnrecognizedOptionException uooe)
		{
			// Unrecognised options get their own exit status. Any other parse failure, such as a
			// missing option argument, falls through to the handler below.
			System.err.println(uooe.getMessage());
			printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (ParseException pe)
		{
			System.err.println(pe.getMessage());
			printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	} // private void parseArguments()

	/**
	 * Prints usage information for the CordFinder program to the terminal.
	 */
	static void printUsage()
	{
		CommonOptions.printUsage(programName, options, "inputImage markerROIFile outputROIFile");
	}  // static void printUsage()
}
