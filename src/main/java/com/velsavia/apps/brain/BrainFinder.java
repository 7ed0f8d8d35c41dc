package com.velsavia.apps.brain;

import com.velsavia.apps.uniformity.Unicorr;
import com.velsavia.geom3d.VRMLWriter;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.FloatListParser;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PDF;
import com.velsavia.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * The <code>BrainFinder</code> class provides an application for brain image segmentation from an intensity image.
 * <p>
 * BrainFinder specifically segments brain from non-brain regions, and is then used to calculate
 * the brain parenchymal fraction (BPF).
 * </p>
 */
public final class BrainFinder
{
	/**
	 * The name of this app.
	 */
	public static final String APP_NAME = "BrainFinder";

	/**
	 * The product name.
	 */
	protected static final String PRODUCT_NAME = "JimTools";

	/**
	 * Classpath-style root for resources kept alongside this package; package-private so other
	 * classes in the package can use it.
	 */
	static final String RESOURCE_PATH = "/com/velsavia/apps/brain";

	/**
	 * Command-line option to use enhanced processing.
	 */
	private static final Option ENHANCED_OPTION;

	/**
	 * Command-line option to set the threshold at which to draw the brain boundary.
	 */
	public static final Option B_THRESHOLD_OPTION;

	/**
	 * Command-line option to specify a threshold between CSF and brain/grey matter peaks for input
	 * to the BPF calculation.
	 */
	protected static final Option BPF_THRESHOLD_OPTION;

	/**
	 * Command-line option to specify a threshold between the CSF and brain peaks.
	 */
	protected static final Option CSF_BRAIN_THRESHOLD_OPTION;

	/**
	 * Command-line option to fit peaks for grey and white matter separately.
	 */
	protected static final Option GREY_WHITE_OPTION;

	/**
	 * Command-line option to set the initial guesses of peak positions for curve fitting.
	 */
	protected static final Option INITIAL_GUESSES_OPTION;

	/**
	 * Command-line option to create output images.
	 */
	protected static final Option IMAGES_OPTION;

	/**
	 * Command-line option to output a VRML file of the brain shape.
	 */
	protected static final Option VRML_OPTION;

	/**
	 * OptionBuilder keeps its settings in static state until create() is called, which uses them
	 * and then resets them. Each group of calls must therefore end with its own create() before
	 * the next group starts, or settings leak into the wrong option.
	 */
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Uses enhanced brain extraction.");
		OptionBuilder.withLongOpt("enhanced");
		ENHANCED_OPTION = OptionBuilder.create("e");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the threshold fraction to <frac> (default: 0.5).");
		OptionBuilder.withArgName("frac");
		OptionBuilder.withLongOpt("b-threshold");
		// The float instance only records the option's value type. The value is still parsed and
		// range-checked by hand in parseArguments.
		OptionBuilder.withType((float) 0);
		B_THRESHOLD_OPTION = OptionBuilder.create("bT");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the threshold between the CSF/brain peaks" +
			" when calculating the BPF. Specify a value between 0 and 1 (inclusive): a value of 0 means the threshold" +
			" will be set at the CSF peak location; a value of 1 means the threshold will be set at the brain (or GM) peak" +
			" location. The default is 0.5, half way between the two peaks.");
		OptionBuilder.withArgName("frac");
		OptionBuilder.withLongOpt("bpf-threshold");
		OptionBuilder.withType((float) 0);
		BPF_THRESHOLD_OPTION = OptionBuilder.create("B");

		// This is a clone, so the description set in the next static block changes only this copy
		// and not the shared CommonOptions.THRESHOLD.
		CSF_BRAIN_THRESHOLD_OPTION = (Option) CommonOptions.THRESHOLD.clone();

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Fits peaks for the grey and white matter separately.");
		OptionBuilder.withLongOpt("grey-white");
		GREY_WHITE_OPTION = OptionBuilder.create("g");

		OptionBuilder.hasArg(true);
		// This reads GREY_WHITE_OPTION's short name, so GREY_WHITE_OPTION must be created above
		// this point or it is still null here.
		OptionBuilder.withDescription("Sets the initial guesses of the peak positions" +
			" for the CSF and brain peaks or (if option -" + GREY_WHITE_OPTION.getOpt() +
			" is specifed) CSF/WM/GM peaks. Specify as a comma-separated list.");
		OptionBuilder.withArgName("list");
		OptionBuilder.withLongOpt("initial-guesses");
		OptionBuilder.withType("");
		INITIAL_GUESSES_OPTION = OptionBuilder.create("l");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Creates images of the CSF and brain.");
		OptionBuilder.withLongOpt("images");
		IMAGES_OPTION = OptionBuilder.create("i");

		// This is a clone so that the VRML description set below does not change VRMLWriter's
		// shared option.
		VRML_OPTION = (Option) VRMLWriter.VRML_OPTION.clone();
	}

	/**
	 * Command-line options.
	 */
	private static final Options OPTIONS = new Options();

	/**
	 * Static blocks run in textual order, so every option built in the block above already exists,
	 * and OPTIONS has been initialised by the time this runs.
	 */
	static
	{
		OPTIONS.addOption(CommonOptions.HELP);
		OPTIONS.addOption(CommonOptions.VERSION);
		OPTIONS.addOption(CommonOptions.VERBOSE);
		OPTIONS.addOption(PDF.PDF_OPTION);
		OPTIONS.addOption(Unicorr.NO_BIAS_CORRECTION_OPTION);
		OPTIONS.addOption(ENHANCED_OPTION);
		// BrainFinder2 registers this same instance, so this description also shows in its usage
		// text.
		CSF_BRAIN_THRESHOLD_OPTION.setDescription("Set a fixed CSF/brain threshold: intensities" +
			" above the threshold are considered to be brain; those at or below are CSF.");
		OPTIONS.addOption(CSF_BRAIN_THRESHOLD_OPTION);
		OPTIONS.addOption(B_THRESHOLD_OPTION);
		OPTIONS.addOption(BPF_THRESHOLD_OPTION);
		OPTIONS.addOption(GREY_WHITE_OPTION);
		OPTIONS.addOption(INITIAL_GUESSES_OPTION);
		OPTIONS.addOption(IMAGES_OPTION);
		VRML_OPTION.setDescription("Write the 3-D shape of the brain to a virtual reality modelling language (VRML) file.");
		OPTIONS.addOption(VRML_OPTION);
	}

	/**
	 * Command line interface entry point.
	 *
	 * @param argv the command line arguments.
	 */
	public static void main(String[] argv)
	{
		// All the work happens in the constructor, which ends by calling System.exit, so main
		// never returns normally.
		new BrainFinder(argv);
	}

	/*--------------------------------------------------------------------------------
	* Private instance variables
	*------------------------------------------------------------------------------*/

	/**
	 * True if we want bias field correction done.
	 */
	private boolean correctBias = true;

	/**
	 * Fraction of the brain/CSF threshold at which to draw the brain extrema.
	 */
	private float brainThresholdFraction = 0.5F;

	/**
	 * True if we want to use enhanced processing
	 */
	private boolean enhanced = false;

	/**
	 * True if we want to write a VRML file for the brain shape.
	 */
	private boolean writeVrml = false;

	/**
	 * True if we want separate peak fitting for grey and white matter.
	 */
	private boolean greyWhite = false;

	/**
	 * Initial guesses of the peak values in the histogram.
	 */
	private float[] initialGuesses = null;

	/**
	 * The set threshold value between the CSF and brain peaks.
	 */
	private Float csfBrainThreshold = null;

	/**
	 * The threshold between the CSF/brain peaks to use in the BPF calculation.
	 */
	private Float bpfThreshold = null;

	/**
	 * True if we want to create output images.
	 */
	private boolean createImages = false;

	/**
	 * True if we want to write a pdf file.
	 */
	private boolean writePdf = false;

	/**
	 * The name of the image to process.
	 */
	private String inputImageName = null;

	/**
	 * True if we want verbose output.
	 */
	private boolean verbose = false;

	/***
	 * Prints a help message.
	 */
	static void printUsage()
	{
		CommonOptions.printUsage(APP_NAME, OPTIONS, "inputImage");
	} // printUsage()

	/**
	 * BrainFinder constructor: where we do all the work.
	 *
	 * @param argv command line arguments.
	 */
	private BrainFinder(String argv[])
	{
		// Platform is initialised before the licence is requested, and the application is only
		// registered once a licence has been obtained.
		License license = null;
		Platform.initialize();
		license = License.acquire(PRODUCT_NAME, Build.getMajorVersion());

		// stop if no available license
		if (license == null)
		{
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		}

		Platform.setApplication(APP_NAME, license);

		// This app combines options defined in several classes, so short names can collide; the
		// check runs before any parsing.
		CommonOptions.checkForDuplicateOptions(BrainFinder.OPTIONS);

		if (Platform.isCommandLineMode()) // run from the command line
		{
			// parse the command line arguments
			this.parseArguments(argv);

			// if thresholds are not set, default to 0.5
			if ((this.csfBrainThreshold == null) && (this.bpfThreshold == null))
				this.bpfThreshold = 0.5F;

			// The ROI stage can report AlreadyProcessedException. In that case the BPF stage still
			// runs, but is passed false here.
			boolean allowProcessing = true; // set to false if already processed
			ReadableImage inputImage = null;
			try
			{
				try
				{
					// If this fails, System.exit does not return, so inputImage is non-null after
					// this block.
					inputImage = ImageUtils.getReadableImage(this.inputImageName);
				}
				catch (InvalidImageException ioe)
				{
					System.err.println(APP_NAME + ": ERROR opening input file: " + ioe.getMessage() + ".");
					System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus()); // exit with error
				}

				// The same ".roi" path is handed to both stages: the ROI-finding stage and then
				// the BPF stage that extracts brain from that ROI.
				File roiFile = new File(ImageName.addExtension(this.inputImageName, ".roi"));

				// perform the ROI finding task
				try
				{
					BrainFinderWorker3 roiWorker = new BrainFinderWorker3(inputImage, roiFile, this.correctBias,
						this.brainThresholdFraction, this.enhanced, true, this.writeVrml, this.verbose);
					// get() blocks until the worker has finished, so the ROI stage always
					// completes before the BPF stage starts.
					roiWorker.execute();
					try
					{
						ExitStatus status = roiWorker.get();
						// Any status other than NORMAL ends the program with that status, printing
						// the worker's message first if it has one.
						switch (status)
						{
							case NORMAL:
								break;
							default:
								if (roiWorker.errorMessage != null)
									System.err.println(APP_NAME + ": ERROR: " + roiWorker.errorMessage + ".");
								System.exit(status.getStatus());
						}
					}
					catch (InterruptedException | CancellationException ie)
					{
						System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
					}
					catch (ExecutionException ie)
					{
						System.err.println(BrainFinder.APP_NAME + ": ERROR: " + ie.getMessage() + ".");
						ie.printStackTrace();
						System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
					}
				}
				catch (InvalidArgumentException | InvalidImageException e)
				{
					System.err.println(BrainFinder.APP_NAME + ": ERROR: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				catch (AlreadyProcessedException e)
				{
					allowProcessing = false;
				}

				// extract brain from the ROI
				try
				{
					BPFWorker bpfWorker = new BPFWorker(APP_NAME, inputImage, roiFile,
						this.csfBrainThreshold, this.greyWhite, this.initialGuesses, this.bpfThreshold,
						this.createImages, this.verbose, allowProcessing, this.writePdf);
					bpfWorker.execute();
					try
					{
						ExitStatus status = bpfWorker.get();
						if (bpfWorker.errorMessage != null)
							System.err.println(APP_NAME + ": ERROR: " + bpfWorker.errorMessage + ".");
						// This exits even on success, so the command-line path never reaches the
						// final exit at the end of the constructor.
						System.exit(status.getStatus());
					}
					catch (InterruptedException ie)
					{
						System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
					}
					catch (ExecutionException ee)
					{
						System.err.println(APP_NAME + ": ERROR: " + ee.getMessage() + ".");
						System.exit(ExitStatus.NON_SPECIFIC_ERROR.getStatus());
					}
				}
				catch (InvalidArgumentException iae)
				{
					System.err.println(APP_NAME + ": ERROR: " + iae.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}

			}
			finally
			{
				if (inputImage != null)
					try
					{
						inputImage.close();
					}
					catch (InvalidImageException e)
					{
						System.err.println(APP_NAME + ": WARNING: error closing input image: " + e.getMessage() + ".");
					}
					catch (IOException e)
					{
						System.err.println(APP_NAME + ": WARNING: error closing input image: " + e.getMessage() + ".");
					}
			}
		}
		else
		// otherwise run the GUI version
		{
			// go to preferred startup directory
			File startupDirectory = Util.getPreferredStartupDirectory();
			if (startupDirectory != null)
			{
				// A preferred directory is applied only if it exists and is a directory; otherwise
				// user.dir is left unchanged.
				if (startupDirectory.exists() && startupDirectory.isDirectory())
				{
					System.setProperty("user.dir", startupDirectory.getPath());
				}
			}

			BrainFinderFrame f = new BrainFinderFrame();

			f.setVisible(true);

			// The main thread polls the frame's quitMe flag every 100 ms and ignores interrupts,
			// so only the frame can end this loop.
			while (!f.quitMe)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ix)
				{
				}
			}
		}

		// Reached only in GUI mode, once the frame has set quitMe.
		System.exit(ExitStatus.NORMAL.getStatus());
	} // constructor

	/**
	 * Parse the supplied command-line arguments.
	 *
	 * @param argv the command-line arguments.
	 */
	private void parseArguments(String argv[])
	{
		// create the command line parser
		CommandLineParser parser = new GnuParser();

		// parse the command line
		try
		{
			CommandLine cl = parser.parse(OPTIONS, argv);

			if (cl.hasOption(CommonOptions.HELP.getOpt()))
			{
				printUsage();
				// Help is checked first, so it wins over -version and over any other options given
				// with it.
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}

			if (cl.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}

			if (cl.hasOption(CommonOptions.VERBOSE.getOpt()))
				this.verbose = true;

			if (cl.hasOption(PDF.PDF_OPTION.getOpt()))
				this.writePdf = true;

			if (cl.hasOption(Unicorr.NO_BIAS_CORRECTION_OPTION.getOpt()))
				this.correctBias = false;

			if (cl.hasOption(ENHANCED_OPTION.getOpt()))
			{
				this.enhanced = true;
			}

			if (cl.hasOption(VRML_OPTION.getOpt()))
				this.writeVrml = true;

			if (cl.hasOption(B_THRESHOLD_OPTION.getOpt()))
			{
				try
				{
					this.brainThresholdFraction = Float.parseFloat(cl.getOptionValue(B_THRESHOLD_OPTION.getOpt()));
					// The comparisons are negated so that NaN is also rejected, since every
					// comparison with NaN is false. The bounds are exclusive: 0.5 is accepted,
					// while 0 and 1 are rejected.
					if (!(this.brainThresholdFraction > 0) || !(this.brainThresholdFraction < 1))
					{
						System.err.println(APP_NAME + ": ERROR: brain threshold fraction must be" +
							" between 0 and 1 exclusive.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException e)
				{
					System.err.println(APP_NAME + ": ERROR: bad brain threshold fraction: "
						+ cl.getOptionValue(B_THRESHOLD_OPTION.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (cl.hasOption(BPF_THRESHOLD_OPTION.getOpt()))
			{
				try
				{
					float threshold = Float.parseFloat(cl.getOptionValue(BPF_THRESHOLD_OPTION.getOpt()));
					// The bounds are inclusive: 0 puts the threshold at the CSF peak and 1 at the
					// brain (or GM) peak. NaN fails both comparisons and is rejected.
					if (!(threshold >= 0) || !(threshold <= 1))
					{
						System.err.println(APP_NAME + ": ERROR: BPF threshold fraction must be" +
							" between 0 and 1 inclusive.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
					else
					{
						this.bpfThreshold = threshold;
					}
				}
				catch (NumberFormatException e)
				{
					System.err.println(APP_NAME + ": ERROR: bad BPF threshold fraction: "
							+ cl.getOptionValue(BPF_THRESHOLD_OPTION.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (cl.hasOption(GREY_WHITE_OPTION.getOpt()))
				this.greyWhite = true;

			if (cl.hasOption(CSF_BRAIN_THRESHOLD_OPTION.getOpt()))
			{
				try
				{
					// Any value that Float.valueOf accepts is kept, with no range check. When this
					// is set and -B is not given, bpfThreshold stays null.
					this.csfBrainThreshold = Float.valueOf(cl.getOptionValue(CSF_BRAIN_THRESHOLD_OPTION.getOpt()));
				}
				catch (NumberFormatException e)
				{
					System.err.println(APP_NAME + ": ERROR: bad CSF/Brain threshold: "
						+ cl.getOptionValue(CSF_BRAIN_THRESHOLD_OPTION.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}


			if (cl.hasOption(INITIAL_GUESSES_OPTION.getOpt()))
			{
				try
				{
					// The bounds cover the whole finite float range. The number of values is not
					// checked here against two peaks (CSF, brain) or three (CSF/WM/GM with -g).
					initialGuesses = new FloatListParser(cl.getOptionValue(INITIAL_GUESSES_OPTION.getOpt()))
						.getList(-Float.MAX_VALUE, Float.MAX_VALUE);
				}
				catch (InvalidArgumentException | ParseException e)
				{
					System.err.println(APP_NAME + ": ERROR: invalid initial guess: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (cl.hasOption(IMAGES_OPTION.getOpt()))
			{
				this.createImages = true;
			}

			// get the extra command line arguments (should be name of image to find ROI)
			String args[] = cl.getArgs();

			// Exactly one positional argument, the input image name, is required.
			if (args == null || args.length < 1)
			{
				System.out.println(APP_NAME + ": ERROR: not enough arguments.");
				printUsage();
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

			if (args.length > 1)
			{
				System.err.println(APP_NAME + ": ERROR: too many arguments.");
				printUsage();
				System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
			}

			this.inputImageName = args[0];

		}
		catch (UnrecognizedOptionException e)
		{
			// UnrecognizedOptionException is a subclass of commons-cli ParseException, so it must
			// be caught before the general handler below; both exit with the same status.
			System.err.println(e.getMessage());
			printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (org.apache.commons.cli.ParseException e)
		{
			System.err.println(e.getMessage());
			printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	} // ParseArguments()
}
