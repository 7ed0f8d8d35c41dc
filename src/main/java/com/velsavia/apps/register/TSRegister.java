package com.velsavia.apps.register;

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
 * The command-line time series image registration program.
 * While the GUI should be used preferentially for image registration,
 * the command-line version can be useful in scenarios such as batch processing.
 * <p>
 * Type <tt>TSRegister --help</tt> on the command line for more information.
 */
public class TSRegister extends Register
{
	/**
	 * The program name.
	 */
	public static final String PROGRAM_NAME = "TSRegister";

	private static final String LICENSE_PRODUCT = "JimTools";
	private static final String SHORT_NAME = "TR";

	/**
	 * The command line option to register images.
	 */
	public static final Option REGISTER_OPTION;
	/**
	 * OptionBuilder keeps its settings in static state until create() is called, so these calls
	 * must run right before create("g") with no other builder use in between.
	 */
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Registers the images before calculating the parameter maps.");
		OptionBuilder.withLongOpt("register");
		REGISTER_OPTION = OptionBuilder.create("g");
	}

	private static final Option CONTIGUOUS_OPTION;
	private static final Option N_TIMES_OPTION;

	static final Option ROI_TIME_OPTION;

	static
	{
		// Cloned so that the description and long-name changes below apply only to this program
		// and not to the shared CommonOptions instances.
		CONTIGUOUS_OPTION = (Option)CommonOptions.CONTIGUOUS.clone();
		N_TIMES_OPTION = (Option)CommonOptions.N_CONTRASTS.clone();

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the time point at which the ROIs were defined for edge-based registration. " +
			"Needed when multiple input images are used and slice locations are contiguous in the input images.");
		OptionBuilder.withLongOpt("roi-time");
		OptionBuilder.withArgName("integer");
		ROI_TIME_OPTION = OptionBuilder.create("T");
	}

	private static final Options OPTIONS;
	static
	{
		OPTIONS = new Options();

		// add the options:
		OPTIONS.addOption(CommonOptions.HELP);
		OPTIONS.addOption(CommonOptions.VERSION);
		OPTIONS.addOption(CommonOptions.VERBOSE);
		OPTIONS.addOption(COST_FUNCTION_OPTION);
		OPTIONS.addOption(EDGE_MATCHING_OPTION);

		OPTIONS.addOption(INITIAL_ONLY_OPTION);
		// RESCALE_OPTION is not cloned here, so this description is set on the referenced option
		// object itself.
		RESCALE_OPTION.setDescription("Rescales the intensity of the registered images to match the registration target image.");
		OPTIONS.addOption(RESCALE_OPTION);
		OPTIONS.addOption(INTERPOLATION_OPTION);
		OPTIONS.addOption(OUTPUT_OPTION);

		OPTIONS.addOption(ROI_TIME_OPTION);

		CONTIGUOUS_OPTION.setDescription("Specify that the different time points are " +
			"contiguous in the input image(s).");
		OPTIONS.addOption(CONTIGUOUS_OPTION);
		N_TIMES_OPTION.setDescription("Specify the number of time points (for a single input image).");
		// After cloning, the long name here is "--n-times", whatever long name the common option
		// carries.
		N_TIMES_OPTION.setLongOpt("n-times");
		OPTIONS.addOption(N_TIMES_OPTION);
	}

	/**
	 * Main program to carry out TSRegister.
	 * @param args Command-line arguments.
	 */
	public static void main(String[] args)
	{
		new TSRegister(args);
	}

	private ReadableImage[] inputImages = null;
	private Integer nTimePoints = null;
	private boolean contiguous = false;

	private Integer roiTimePoint = null;

	/**
	 * Runs the program.
	 * @param args the command line arguments.
	 */
	private TSRegister(String[] args)
	{
		Platform.initialize();
		// A licence is needed before any parsing or GUI work; without one the program exits with
		// NO_LICENSE.
		License license = License.acquire(LICENSE_PRODUCT, Build.getMajorVersion());
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		Platform.registerLicense(PROGRAM_NAME, license);

		// Run once every option has been added, before any parsing uses OPTIONS.
		CommonOptions.checkForDuplicateOptions(OPTIONS);

		boolean commandLineInvocation = Platform.isCommandLine();
		this.costFunction = CostFunction.DEFAULT_COST_FUNCTION;

		if (commandLineInvocation)
		{
			// Every argument error inside parseArguments ends the JVM, so the fields passed to the
			// worker below have passed its range and consistency checks.
			this.parseArguments(args, TSRegister.OPTIONS);
			// do all the work in a worker thread
			TimeSeriesRegisterWorker worker = null;
			try
			{
				worker = new TimeSeriesRegisterWorker(this.inputImages,
					this.initialTransform,
					this.nTimePoints,
					this.contiguous,
					this.rescale,
					this.threshold,
					this.mask,
					this.outputFile,
					this.costFunction,
					this.rois,
					this.roiTimePoint,
					this.tolerance,
					this.verbose
				);
			}
			catch (InvalidArgumentException ex)
			{
				System.err.println(PROGRAM_NAME + ": ERROR: " + ex.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}

			// Each catch above exits, so worker is never null when this line runs.
			worker.execute();
			try
			{
				// get() blocks until the worker finishes. Its status becomes the process exit
				// code, and any worker error message is printed first.
				ExitStatus status = worker.get();
				if (worker.errorMessage != null)
					System.err.println(PROGRAM_NAME + ": ERROR: " + worker.errorMessage + ".");
				System.exit(status.getStatus());
			}
			catch (InterruptedException ignored)
			{
				// Interruption and cancellation both give the CANCELLED_BY_USER exit status.
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
			catch (CancellationException ex)
			{
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
			catch (ExecutionException ex2)
			{
				// Failures thrown inside the worker arrive wrapped here and are reported as
				// INTERNAL_ERROR with a stack trace.
				System.err.println(PROGRAM_NAME + ": ERROR: " + ex2.getMessage() + ".");
				ex2.printStackTrace();
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
		}
		else
		{
			// user.dir is changed only if the preferred directory exists and is a directory;
			// otherwise the current directory is kept.
			File startDir = Util.getPreferredStartupDirectory();
			if (startDir != null)
			{
				if (startDir.exists())
				{
					if (startDir.isDirectory())
						// change working directory:
						System.setProperty("user.dir", startDir.getPath());
				}
			}
			// create a Register frame to deal with it:
			TimeSeriesRegisterFrame registerFrame = new TimeSeriesRegisterFrame();
			registerFrame.setVisible(true);

			// sit in a loop until user quits:
			while (!registerFrame.quitMe)
			{
				try
				{
					// Polls every 100 ms. Interrupts are ignored, so only the frame's quitMe flag
					// ends the loop.
					Thread.sleep(100);
				}
				catch (InterruptedException ignored)
				{
				}
			}
		}

		// Reached only on the GUI path; the command-line path always exits within its try/catch
		// blocks.
		System.exit(ExitStatus.NORMAL.getStatus());
	}

	/**
	 * Parse the command line options from the input arguments.
	 * This method just collects up the command line options, and does some preliminary range
	 * and consistency checking.
	 * <p>
	 * Extracted parameters are assigned to the appropriate fields.
	 *
	 * @param args    the command line arguments.
	 * @param options the command line options.
	 */
	@Override
	void parseArguments(String[] args,
		Options options)
	{
		// The superclass parses first. The same args are then parsed again here against
		// TSRegister.OPTIONS to pick up the time-series options.
		super.parseArguments(args, options);

		CommandLineParser parser = new GnuParser();

		try
		{
			CommandLine commandLine = parser.parse(TSRegister.OPTIONS, args);

			if (commandLine.hasOption(CONTIGUOUS_OPTION.getOpt()))
				this.contiguous = true;
			if (commandLine.hasOption(N_TIMES_OPTION.getOpt()))
			{
				try
				{
					this.nTimePoints = Integer.valueOf(commandLine.getOptionValue(N_TIMES_OPTION.getOpt()));
					// At least two time points are required; for example "--n-times 1" exits with
					// INVALID_ARGUMENT.
					if (this.nTimePoints < 2)
					{
						System.err.println(PROGRAM_NAME + ": ERROR: number of time points must be greater than one.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException ex)
				{
					System.err.println(PROGRAM_NAME +
						": ERROR: bad number of time points: " + commandLine.getOptionValue(N_TIMES_OPTION.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (commandLine.hasOption(ROI_TIME_OPTION.getOpt()))
			{
				try
				{
					this.roiTimePoint = Integer.valueOf(commandLine.getOptionValue(TSRegister.ROI_TIME_OPTION.getOpt()));
					// ROI time points count from 1, so zero or a negative value is rejected.
					if (this.roiTimePoint < 1)
					{
						System.err.println(PROGRAM_NAME + ": ERROR: time point of ROI definition must be greater than zero.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException ex)
				{
					System.err.println(PROGRAM_NAME +
						": ERROR: bad  time point of ROI definition: " + commandLine.getOptionValue(TSRegister.ROI_TIME_OPTION.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// With several input images the time-point count must not be given. With a single
			// image it is mandatory, because the count cannot be taken from the number of images.
			if (this.inputImages.length > 1)
			{
				if (this.nTimePoints != null)
				{
					System.err.println(PROGRAM_NAME + ": ERROR: you may not specify the number of time points with multiple input images.");
					System.exit(ExitStatus.CONFLICTING_ARGUMENTS.getStatus());
				}
			}
			else
			{
				// check that the number of time points has been set:
				if (this.nTimePoints == null)
				{
					System.err.println(PROGRAM_NAME + ": ERROR: please specify the number of time points in the input image" +
						" with option -n.");
					System.exit(ExitStatus.CONFLICTING_ARGUMENTS.getStatus());
				}
			}
		}
		catch (UnrecognizedOptionException ex)
		{
			// UnrecognizedOptionException is a subclass of ParseException, so it must be caught
			// first. Both cases print usage and exit with the same status.
			System.err.println(ex.getMessage());
			this.printUsage(options);
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (ParseException ex2)
		{
			System.err.println(ex2.getMessage());
			this.printUsage(options);
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	}

	/**
	 * Loads the input images.
	 *
	 * @param commandLine The command line object containing the arguments.
	 * @param options     The options, for when usage needs to be printed.
	 */
	@Override
	void loadImages(CommandLine commandLine,
		Options options)
	{
		String[] args = commandLine.getArgs();

		// At least one image path must follow the options.
		if (args == null || args.length < 1)
		{
			System.err.println(PROGRAM_NAME + ": ERROR: not enough arguments.");
			this.printUsage(options);
			System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
		}

		// pick up the input images:
		this.inputImages = new ReadableImage[args.length];
		// Images are opened in argument order. The first one that fails ends the program, and it
		// is reported by its 1-based position and path.
		for (int i = 0; i < args.length; i++)
		{
			try
			{
				this.inputImages[i] = ImageUtils.getReadableImage(args[i]);
			}
			catch (InvalidImageException ex)
			{
				System.err.println(PROGRAM_NAME + ": ERROR: couldn't open input image " + (i + 1) + " (" + args[i] +
					"): " + ex.getMessage() + ".");
				System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
			}
		}
	}

	/**
	 * Prints out program usage.
	 *
	 * @param options The command line options.
	 */
	@Override
	void printUsage(Options options)
	{
		CommonOptions.printUsage(TSRegister.PROGRAM_NAME, options, "image1 [image2 ... imageN]");
	}

}
