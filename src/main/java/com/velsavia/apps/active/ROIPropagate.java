/*
 * Propagates a set of input ROIs through the time points of one or more images, either from the
 * command line or through a window. The static block builds one shared Options set, including the
 * options that each registered ROI calculation class supplies through reflection. In command-line
 * mode the constructor calls parseArgs, opens the images and reads the ROI file. It then runs an
 * ROIPropagator worker and waits for it, and may run a CalculationWorker on the resulting ROIs.
 * Otherwise it opens a RoiPropagatorFrame and polls it until it asks to quit, and then exits with
 * NORMAL status.
 */
package com.velsavia.apps.active;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.PDF;
import com.velsavia.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * JimTools command to propagate ROIs through a series of time points.
 */
public class ROIPropagate
{
	/**
	 * The name of the JimTools program.
	 */
	public static final String programName = "ROIPropagate";

	/**
	 * The name of the product of which this is part.
	 */
	private static final String productName = "JimTools";

	// Resources
	/**
	 * The resource location for active programs' resources.
	 */
	static final String resourcePath = "/com/velsavia/apps/active";

	/**
	 * The Command Line shape coefficient option.
	 */
	public static final Option shapeCoeffOption;

	/**
	 * The Command Line periodic option.
	 */
	public static final Option periodicOption;

	/**
	 * The Command Line time coefficient option.
	 */
	public static final Option timeCoeffOption;

	/**
	 * The Command Line input ROIs option.
	 */
	private static final Option inputRoisOption;

	/**
	 * The Command Line output ROIs option.
	 */
	private static final Option outputRoisOption;

	/**
	 * The command line number of contrasts / time points option.
	 */
	static final Option nTimesOption;

	/**
	 * The contiguous contrasts / time points option.
	 */
	static final Option contiguousOption;

	/**
	 * Command-line options.
	 */
	private static final Options options;

	/**
	 * Builds every Option once, when the class is loaded, so parseArgs and printUsage share the
	 * same set.
	 */
	static
	{
		// OptionBuilder keeps static state that create() consumes and resets, so each option's
		// hasArg, description, long name and argument name calls must come just before its own
		// create() call.
		OptionBuilder.hasArg(true);

		// The 2 to 128 range in this text must match the range check in parseArgs for shapeCoeffs.
		OptionBuilder.withDescription("Sets the number of coefficients N" +
			" used to define the outline shape (minimum 2; maximum " +
			Integer.toString(128) +
			").");
		OptionBuilder.withLongOpt("scoeff");
		OptionBuilder.withArgName("N");
		shapeCoeffOption = OptionBuilder.create("s");

		// The periodic option is a plain flag with no argument.
		OptionBuilder.hasArg(false);

		OptionBuilder.withDescription("Constrains the changes in the ROIs to be periodic with time.");
		OptionBuilder.withLongOpt("periodic");
		periodicOption = OptionBuilder.create("p");

		OptionBuilder.hasArg(true);

		// These limits (64 when periodic, 12 otherwise) are the ones parseArgs enforces once it
		// knows whether -p was given.
		OptionBuilder.withDescription("Sets the number of coefficients N" +
			" used to define the time variation of shape (minimum 1)." +
			" For periodic variation, the maximum number of coefficients is " +
			Integer.toString(64) +
			". For non-periodic variation, the maximum number of coefficients is " +
			Integer.toString(12) +
			".");
		OptionBuilder.withLongOpt("tcoeff");
		OptionBuilder.withArgName("N");
		timeCoeffOption = OptionBuilder.create("t");

		OptionBuilder.hasArg(true);

		OptionBuilder.withDescription("The file name <filename>" +
			" for the input ROIs to be propagated.");
		OptionBuilder.withLongOpt("input-rois");
		OptionBuilder.withArgName("filename");
		// If -r is absent, parseArgs reports it once help and version have been checked.
		OptionBuilder.withType("");
		inputRoisOption = OptionBuilder.create("r");

		OptionBuilder.hasArg(true);

		OptionBuilder.withDescription("Outputs the propagated ROIs to the ROI file <filename>." +
			" If this argument is not supplied, propagated ROIs will not be written.");
		OptionBuilder.withLongOpt("output-rois");
		OptionBuilder.withArgName("filename");
		OptionBuilder.withType("");
		outputRoisOption = OptionBuilder.create("o");

		// Clones are used so that the description and long-name changes below alter only this
		// program's copies and not the shared CommonOptions objects.
		nTimesOption = (Option) CommonOptions.N_CONTRASTS.clone();
		contiguousOption = (Option) CommonOptions.CONTIGUOUS.clone();

		// create the Options object
		options = new Options();

		// Help, version and verbose are common to the other programs and are checked first in
		// parseArgs.
		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(CommonOptions.VERBOSE);

		options.addOption(inputRoisOption);
		options.addOption(outputRoisOption);
		options.addOption(shapeCoeffOption);
		options.addOption(periodicOption);
		options.addOption(timeCoeffOption);

		nTimesOption.setDescription(
			"Set the number of time points in the input image (necessary only when a single input image is used).");
		nTimesOption.setLongOpt("n-times");
		options.addOption(nTimesOption);

		contiguousOption.setDescription("Specify that the different time points are contiguous " +
			"in the input image(s).");
		options.addOption(contiguousOption);

		options.addOption(PDF.PDF_OPTION);

		// Selects at most one ROI calculation class by name; parseArgs builds it reflectively.
		options.addOption(ROICalculationRegistry.calculationOption);

		// add the options of each calculation class
		for (Class<?> calcClass : ROICalculationRegistry.getCalculationClasses())
		{
			// Each registered calculation class must have a public static getCalcOptions()
			// returning Option[], since it is invoked with a null target. Any failure is turned
			// into an InternalError, so the class fails to initialise rather than running with an
			// incomplete option set.
			try
			{
				Option[] calcOptions = (Option[])
					calcClass.getMethod("getCalcOptions").invoke(null);
				for (Option option : calcOptions)
				{
					options.addOption(option);
				}
			}
			catch (Throwable ex)
			{
				ex.printStackTrace(System.err);
				throw new InternalError(ex.getMessage());
			}
		}

	} // static

	/**
	 * The entry point to the ROIPropagate program.
	 *
	 * @param args command-line arguments.
	 */
	public static void main(final String[] args)
	{
		// All of the work, including the final System.exit, happens in the constructor.
		new ROIPropagate(args);

	} // main()

	/**
	 * The list of input files to be propagated.
	 */
	private String[] inputImages = null;

	/**
	 * The file to input the ROIs from.
	 */
	private String inputRoisFile = null;

	/**
	 * The file to output the ROIs to.
	 */
	private String outputRoisFile = null;

	/**
	 * The number of times points in the timeseries, or null if that is taken from the input image(s).
	 */
	private Integer nTimes = null;

	/**
	 * Whether the contrasts are contiguous, or alternating.
	 */
	private boolean contiguous = false;

	/**
	 * The number coefficients for a shape.
	 */
	private Integer shapeCoeffs = null;

	/**
	 * Whether the changes in shape are periodic.
	 */
	private boolean periodic = false;

	/**
	 * The number of coefficients for the change in shape across times.
	 */
	private Integer timeCoeffs = null;

	/**
	 * The ROIs calculation to be performed - may be null.
	 */
	private ROICalculation calculation = null;

	/**
	 * True if PDF output is requested.
	 */
	private boolean pdfOutput = false;

	/**
	 * True if verbose output is required.
	 */
	private boolean verbose = false;

	/**
	 * Private constructor that runs the program.
	 *
	 * @param args the command line arguments.
	 * @see #main
	 */
	private ROIPropagate(final String[] args)
	{
		// The platform is initialised before the licence is requested, and a null licence ends the
		// program with NO_LICENSE before any argument is parsed.
		Platform.initialise();
		License license = License.acquire(productName,
			com.velsavia.util.Build.getMajorVersion());
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		Platform.setProgram(programName, license);

		// Runs after the static block has added the calculation options, so a calculation option
		// whose name clashes with a built-in one is caught here.
		CommonOptions.checkForDuplicateOptions(options);

		/* On the command line, propagate; else open the window. */
		if (Platform.isCommandLineMode())
		{
			// parseArgs exits on any invalid input, so afterwards inputImages holds at least one
			// file name and inputRoisFile is set.
			this.parseArgs(args);

			// open the input images
			ReadableImage[] images = new ReadableImage[this.inputImages.length];
			// The outer try exists so that the finally block closes the opened images once
			// processing completes.
			try
			{
				for (int i = 0; i < this.inputImages.length; i++)
				{
					try
					{
						// Images are opened in argument order, and the first failure exits with a
						// 1-based index; for example, a bad third file prints "input file 3".
						images[i] = ImageUtils.getReadableImage(this.inputImages[i]);
					}
					catch (InvalidImageException imageEx)
					{
						System.err.println(programName + ": ERROR opening input file " + (i + 1) +
							": " + imageEx.getMessage() + ".");
						System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
					}
				}

				// input the ROIs
				java.util.List<ROI> roiList = null;
				// The stream is closed by try-with-resources; a null or empty ROI list is treated
				// as an error, because there is nothing to propagate.
				try (FileInputStream roiStream = new FileInputStream(this.inputRoisFile))
				{
					roiList = ROI.getROIs(roiStream);
					if ((roiList == null) || (roiList.size() == 0))
					{
						System.err.println(programName + ": ERROR: input ROI file contains no ROIs.");
						System.exit(ExitStatus.ROI_ERROR.getStatus());
					}
				}
				catch (FileNotFoundException fileEx)
				{
					System.err.println(programName + ": ERROR: could not read input ROIs from " + this.inputRoisFile +
						": file not found.");
					System.exit(ExitStatus.ROI_ERROR.getStatus());
				}
				catch (IOException ioEx)
				{
					System.err.println(programName + ": ERROR: could not input ROIs from " + this.inputRoisFile +
						": " + ioEx.getMessage() + ".");
					System.exit(ExitStatus.ROI_ERROR.getStatus());
				}

				try
				{
					// Filled either from a successful propagation or, when the work was already
					// done, from the output ROI file.
					SplineROI[][][] rois = null;
					try
					{
						// propagate the ROIs
						ROIPropagator propagator = new ROIPropagator(images, nTimes, contiguous,
							roiList, outputRoisFile,
							shapeCoeffs, periodic, timeCoeffs,
							verbose);
						// execute() starts the worker and get() blocks until it finishes.
						// Interruption, cancellation and failures inside the worker come out
						// through the catch clauses below.
						propagator.execute();
						ExitStatus status = propagator.get();
						// Only NORMAL lets processing continue; any other status prints the
						// worker's message, if one is set, and exits with that status's own code.
						switch (status)
						{
							case NORMAL:
								rois = propagator.getRois();
								break;
							default:
								if (propagator.errorMessage != null)
									System.err.println(programName + ": ERROR: " + propagator.errorMessage + ".");
								System.exit(status.getStatus());
						}
					}
					catch (AlreadyProcessedException apEx)
					{
						// load the ROIs from outputRoisFile, and extract them to an array
						if (nTimes == null)
						{
							// find nTimes in the images
							nTimes = MultiContrastAnalysisFrame.getNContrasts(images, nTimes,
								contiguous, "time points");
						}
						// When ROIs are reloaded, nTimes may first have to be derived from the
						// images; the result is stored in the field, so this call and sortROIs use
						// the same value.
						int nSliceLocations = MultiContrastAnalysisFrame.getNSliceLocations(images,
							nTimes, contiguous,
							"time points");
						// The saved ROIs are arranged into the three-dimensional array using the
						// time-point and slice-location counts. A null monitor is passed because
						// no progress is shown here.
						try (FileInputStream roiStream = new FileInputStream(this.outputRoisFile))
						{
							rois = ROIPropagator.sortROIs(ROI.getROIs(roiStream),
								nTimes, nSliceLocations,
								contiguous,
								(MonitorWorker) null);
						}
					}

					// now do another Worker to do any calculations
					if (this.calculation != null)
					{
						// The calculation runs on the same images and ROI array as the
						// propagation, and only when a calculation was selected on the command
						// line.
						CalculationWorker worker = new CalculationWorker(images, rois,
							calculation, verbose);
						worker.execute();
						ExitStatus status = worker.get();
						switch (status)
						{
							// As with the propagator, a non-NORMAL status ends the program with
							// that status's code.
							case NORMAL:
								break;
							default:
								if (worker.errorMessage != null)
									System.err.println(programName + ": ERROR: " + worker.errorMessage + ".");
								System.exit(status.getStatus());
						}
					}
				}
				catch (InterruptedException | java.util.concurrent.CancellationException ex)
				{
					// Interruption and cancellation both exit quietly with CANCELLED_BY_USER; no
					// message is printed.
					System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
				}
				catch (java.util.concurrent.ExecutionException ex)
				{
					// ExecutionException wraps a failure raised inside a worker, so the stack
					// trace is printed for diagnosis before exiting with INTERNAL_ERROR.
					System.err.println(programName + ": ERROR: " + ex.getMessage() + ".");
					ex.printStackTrace();
					System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
				}
				catch (InvalidArgumentException ex)
				{
					System.err.println(programName + ": ERROR: " + ex.getMessage() + ".");
					System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
				}
				catch (InvalidImageException ex)
				{
					System.err.println(programName + ": ERROR: " + ex.getMessage() + ".");
					System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
				}
				catch (java.io.IOException ex)
				{
					System.err.println(programName + ": ERROR: " + ex.getMessage() + ".");
					System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
				}
				catch (CancelledException ex)
				{
					System.err.println(programName + ": ERROR: cancelled.");
					System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
				}
			}
			finally
			{
				if (images != null)
				{
					// A failure to close an image is only a warning: the loop goes on to the
					// remaining images, and the exit status is not changed.
					for (ReadableImage image : images)
					{
						try
						{
							image.close();
						}
						catch (InvalidImageException imageEx)
						{
							System.err.println(programName + ": WARNING: error closing input image: " +
								imageEx.getMessage() + ".");
						}
						catch (java.io.IOException ioEx)
						{
							System.err.println(programName + ": WARNING: error closing input image: " +
								ioEx.getMessage() + ".");
						}
					}
				}
			}
		}
		else
		{
			// go to the preferred startup directory
			File preferredStartupDirectory = Util.getPreferredStartupDirectory();
			// user.dir is changed only when the preferred directory exists and is a directory, so
			// a missing or stale setting keeps the current directory.
			if ((preferredStartupDirectory != null) &&
				preferredStartupDirectory.exists() &&
				preferredStartupDirectory.isDirectory())
				System.setProperty("user.dir", preferredStartupDirectory.getPath());

			RoiPropagatorFrame frame = new RoiPropagatorFrame();
			frame.setVisible(true);
			// The main thread polls the frame's quitMe flag every 100 ms; an interrupt is ignored
			// and the loop simply checks the flag again.
			while (!frame.quitMe)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ex)
				{
				}
			}
		}
		// Reached after a successful command-line run or after the frame asks to quit.
		System.exit(ExitStatus.NORMAL.getStatus());

	} // ROIPropagate()

	/**
	 * Parses the command-line arguments.
	 *
	 * @param argv The command-line argument vector.
	 */
	private void parseArgs(final String[] argv)
	{
		// Options not listed in the shared set raise UnrecognizedOptionException, and any
		// arguments left over become the input image list.
		CommandLineParser parser = new GnuParser();
		try
		{
			// parse the command line arguments
			CommandLine line = parser.parse(options, argv);

			// Help is checked before version, so a command with both prints the usage and exits
			// with HELP_REQUESTED.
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
			if (!line.hasOption(inputRoisOption.getOpt()))
			{
				System.err.println("Missing required option: " + inputRoisOption.getOpt());
				printUsage();
				System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
			}
			if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
				this.verbose = true; // print verbose messages

			if (line.hasOption(PDF.PDF_OPTION.getOpt()))
				this.pdfOutput = true;

			// Only the number format is checked here. A missing value means the number of time
			// points is later derived from the images.
			if (line.hasOption(nTimesOption.getOpt()))
			{
				try
				{
					this.nTimes = Integer.valueOf(line.getOptionValue(nTimesOption.getOpt()));
				}
				catch (NumberFormatException ex)
				{
					System.err.println(programName + ": ERROR: invalid number of time points: " +
						ex.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}

			}

			if (line.hasOption(contiguousOption.getOpt()))
				this.contiguous = true;

			// The check above exits when -r is absent, so this always sets inputRoisFile.
			if (line.hasOption(inputRoisOption.getOpt()))
				this.inputRoisFile = line.getOptionValue(inputRoisOption.getOpt());

			// Optional: when -o is absent, outputRoisFile stays null and is passed to the
			// propagator as null.
			if (line.hasOption(outputRoisOption.getOpt()))
				this.outputRoisFile = line.getOptionValue(outputRoisOption.getOpt());

			if (line.hasOption(shapeCoeffOption.getOpt()))
			{
				try
				{
					this.shapeCoeffs = Integer.valueOf(line.getOptionValue(shapeCoeffOption.getOpt()));
					// Accepts 2 to 128 inclusive. For example, -s 1 and -s 129 exit with
					// INVALID_ARGUMENT, while -s 128 is accepted; the message gives the same
					// bounds as exclusive limits.
					if ((this.shapeCoeffs < 2) || (this.shapeCoeffs > 128))
					{
						System.err.println(programName + ": ERROR: number of shape coefficients must be greater than " +
							Integer.toString(1) + " and less than " + Integer.toString(129)
							+ ".");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException ex)
				{
					System.err.println(programName + ": ERROR: number of shape coefficients: " + ex.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// The periodic flag is read before the time coefficients, so the right upper limit is
			// used wherever -p appears on the command line.
			if (line.hasOption(periodicOption.getOpt()))
				this.periodic = true;

			if (line.hasOption(timeCoeffOption.getOpt()))
			{
				try
				{
					this.timeCoeffs = Integer.parseInt(line.getOptionValue(timeCoeffOption.getOpt()));
					if (this.timeCoeffs < 1)
					{
						System.err.println(programName + ": ERROR: number of time coefficients must be positive.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}

					// For example, -t 20 is accepted together with -p but rejected without it,
					// since the non-periodic limit is 12.
					if (this.periodic && (this.timeCoeffs > 64))
					{
						System.err.println(programName + ": ERROR: for periodic variation, number of time coefficients" +
							" must not be greater than " + Integer.toString(64) + ".");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}

					if (!this.periodic && (this.timeCoeffs > 12))
					{
						System.err.println(programName + ": ERROR: for non-periodic variation, number of time coefficients" +
							" must not be greater than " + Integer.toString(12) + ".");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException ex)
				{
					System.err.println(programName + ": ERROR: number of time coefficients: " + ex.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			Class<?> calcClass = null;
			// The class is only looked up here. It is instantiated after the image list has been
			// validated, so that a missing image argument is reported first.
			if (line.hasOption(ROICalculationRegistry.calculationOption.getOpt()))
			{
				try
				{
					calcClass = ROICalculationRegistry.getCalculationClass(line.getOptionValue(ROICalculationRegistry.calculationOption.getOpt()));
				}
				catch (InvalidArgumentException ex)
				{
					System.err.println(programName + ": ERROR: invalid ROI calculation: " + ex.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// validate the input file list
			String[] remaining = line.getArgs();
			// At least one positional argument, an input image, is required. This error goes to
			// standard output, unlike most others.
			if ((remaining == null) || (remaining.length < 1))
			{
				System.out.println(programName + ": ERROR: not enough arguments.");
				printUsage();
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}
			this.inputImages = remaining;

			// set up the ROI calculation
			if (calcClass != null)
			{
				// A calculation class must have a public constructor taking the parsed CommandLine
				// and the pdfOutput and verbose flags, in that order.
				Class<?>[] paramTypes = {CommandLine.class, boolean.class, boolean.class};
				try
				{
					Constructor<?> constructor = calcClass.getConstructor(paramTypes);
					if (constructor == null)
					{
						System.out.println(programName + ": ERROR: could not get constructor for ROI calculation " +
							calcClass.getSimpleName());
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
					this.calculation = (ROICalculation)
						constructor.newInstance(line, pdfOutput, verbose);
				}
				catch (InstantiationException ex)
				{
					System.err.println(programName + ": ERROR: could not create " + calcClass + ": " +
						ex.getMessage() + ".");
					System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
				}
				catch (NoSuchMethodException ex)
				{
					// Prints the expected signature with parameter names separated by commas, such
					// as org.apache.commons.cli.CommandLine,boolean,boolean.
					System.err.print(programName + ": ERROR: the " +  calcClass + " must be provided with a constructor " +
						calcClass + "(");
					for (int index = 0; index < paramTypes.length; index++)
					{
						System.out.print(paramTypes[index].getName());
						if (index != paramTypes.length - 1)
							System.out.print(",");
					} // for
					System.out.println(")");
					System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
				}
				catch (IllegalAccessException ex)
				{
					System.err.println(programName + ": ERROR: illegal access: " + ex.getMessage() + ".");
					System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
				}
				catch (java.lang.reflect.InvocationTargetException ex)
				{
					// InvocationTargetException means the calculation's constructor itself threw,
					// so the message of its cause is reported as a bad option.
					System.err.println(programName + ": ERROR: bad option: " +
						ex.getCause().getMessage() + ".");
					System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
				}
			}
		}
		catch (UnrecognizedOptionException ex)
		{
			// UnrecognizedOptionException is a subclass of ParseException and must be caught
			// first; other parse errors, such as a missing option value, fall through to the
			// general handler below.
			System.err.println("unrecognised option :" + ex.getMessage());
			printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (ParseException ex)
		{
			System.err.println(ex.getMessage());
			printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}

	} // parseArgs()

	/**
	 * Convenience method to print program usage to the console.
	 */
	static void printUsage()
	{
		// The usage covers the whole option set, including the options added by the calculation
		// classes; the trailing text describes the positional image arguments.
		CommonOptions.printUsage(programName,
			options,
			"inputImage1 [inputImage2 inputImage3 ...]");

	} // printUsage()

} // class ROIPropagate
