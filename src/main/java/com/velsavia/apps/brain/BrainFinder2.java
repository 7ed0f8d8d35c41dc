package com.velsavia.apps.brain;

import com.velsavia.apps.uniformity.Unicorr;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.template.Weighting;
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
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * The <code>BrainFinder2</code> class provides an application for brain image segmentation from an intensity image.
 * <p>
 * BrainFinder2 specifically segments brain from non-brain regions, and is then used to calculate
 * the brain parenchymal fraction (BPF).
 * </p>
 */
public final class BrainFinder2
{
	/**
	 * The name of this app.
	 */
	public static final String APP_NAME = "BrainFinder2";

	/**
	 * Command-line options.
	 */
	private static final Options OPTIONS = new Options();

	/**
	 * These are the same Option instances that BrainFinder registers. Using them triggers
	 * BrainFinder's static initialisation, so the clones and descriptions are already set up. The
	 * brain threshold fraction and enhanced options are not offered here.
	 */
	static
	{
		OPTIONS.addOption(CommonOptions.HELP);
		OPTIONS.addOption(CommonOptions.VERSION);
		OPTIONS.addOption(CommonOptions.VERBOSE);
		OPTIONS.addOption(PDF.PDF_OPTION);
		OPTIONS.addOption(Unicorr.NO_BIAS_CORRECTION_OPTION);
		OPTIONS.addOption(BrainFinder.CSF_BRAIN_THRESHOLD_OPTION);
		OPTIONS.addOption(BrainFinder.BPF_THRESHOLD_OPTION);
		OPTIONS.addOption(BrainFinder.GREY_WHITE_OPTION);
		OPTIONS.addOption(BrainFinder.INITIAL_GUESSES_OPTION);
		OPTIONS.addOption(BrainFinder.IMAGES_OPTION);
		OPTIONS.addOption(BrainFinder.VRML_OPTION);
		// Weighting replaces BrainFinder's -e and -bT options as the input to the ROI stage.
		OPTIONS.addOption(Weighting.WEIGHTING_OPTION);
	}

	/**
	 * Command line interface entry point.
	 *
	 * @param argv the command line arguments.
	 */
	public static void main(String[] argv)
	{
		new BrainFinder2(argv);
	}

	/*--------------------------------------------------------------------------------
	* Private instance variables
	*------------------------------------------------------------------------------*/

	/**
	 * True if we want bias field correction done.
	 */
	private boolean correctBias = true;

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
	 * True if we want verbose output.
	 */
	private boolean verbose = false;

	/**
	 * The name of the image to process.
	 */
	private String inputImageName = null;

	/**
	 * The image weighting type.
	 */
	private Weighting weighting = Weighting.DEFAULT_WEIGHTING;

	/***
	 * Prints a help message.
	 */
	static void printUsage()
	{
		CommonOptions.printUsage(APP_NAME, OPTIONS, "inputImage");
	} // printUsage()

	/**
	 * BrainFinder2 constructor: where we do all the work.
	 *
	 * @param argv command line arguments.
	 */
	private BrainFinder2(String argv[])
	{
		License license = null;
		Platform.initialize();
		// This uses BrainFinder's product name, so both apps draw on the same licence.
		license = License.acquire(BrainFinder.PRODUCT_NAME, Build.getMajorVersion());

		// stop if no available license
		if (license == null)
		{
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		}

		Platform.setApplication(APP_NAME, license);

		// The check covers the Weighting option, whose short name must not clash with the options
		// borrowed from BrainFinder.
		CommonOptions.checkForDuplicateOptions(BrainFinder2.OPTIONS);

		if (Platform.isCommandLineMode()) // run from the command line
		{
			// parse the command line arguments
			this.parseArguments(argv);

			// if thresholds are not set, default to 0.5
			if ((this.csfBrainThreshold == null) && (this.bpfThreshold == null))
				this.bpfThreshold = 0.5F;

			// Stays true unless the ROI stage throws AlreadyProcessedException, and is then passed
			// to the BPF stage.
			boolean allowProcessing = true; // set to false if already processed
			ReadableImage inputImage = null;
			try
			{
				try
				{
					inputImage = ImageUtils.getReadableImage(this.inputImageName);
				}
				catch (InvalidImageException ioe)
				{
					System.err.println(APP_NAME + ": ERROR opening input file: " + ioe.getMessage() + ".");
					System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus()); // exit with error
				}

				File roiFile = new File(ImageName.addExtension(this.inputImageName, ".roi"));

				// perform the ROI finding task
				try
				{
					// Unlike BrainFinder's ROI stage, this worker takes the image weighting
					// instead of a threshold fraction and an enhanced flag.
					BrainFinderWorker2 roiWorker = new BrainFinderWorker2(inputImage, roiFile, this.correctBias,
						this.weighting, this.writeVrml, this.verbose);
					roiWorker.execute();
					try
					{
						// get() blocks, so the BPF stage below only starts after the ROI stage has
						// finished with NORMAL status.
						ExitStatus status = roiWorker.get();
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
						System.err.println(APP_NAME + ": ERROR: " + ie.getMessage() + ".");
						ie.printStackTrace();
						System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
					}
				}
				catch (InvalidArgumentException | InvalidImageException e)
				{
					System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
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
						// final exit.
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
				if (startupDirectory.exists() && startupDirectory.isDirectory())
				{
					System.setProperty("user.dir", startupDirectory.getPath());
				}
			}

			// GUI mode opens the same frame as BrainFinder.
			BrainFinderFrame f = new BrainFinderFrame();

			f.setVisible(true);

			// The main thread polls quitMe every 100 ms and ignores interrupts, so only the frame
			// can end this loop.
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

			if (cl.hasOption(BrainFinder.VRML_OPTION.getOpt()))
				this.writeVrml = true;

			if (cl.hasOption(BrainFinder.BPF_THRESHOLD_OPTION.getOpt()))
			{
				try
				{
					float threshold = Float.parseFloat(cl.getOptionValue(BrainFinder.BPF_THRESHOLD_OPTION.getOpt()));
					// The negated comparisons also reject NaN. 0 and 1 are accepted as the
					// inclusive bounds.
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
							+ cl.getOptionValue(BrainFinder.BPF_THRESHOLD_OPTION.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (cl.hasOption(BrainFinder.GREY_WHITE_OPTION.getOpt()))
				this.greyWhite = true;

			if (cl.hasOption(BrainFinder.CSF_BRAIN_THRESHOLD_OPTION.getOpt()))
			{
				try
				{
					// This value is not range-checked. With only this option given, bpfThreshold
					// stays null and no 0.5 default is applied.
					this.csfBrainThreshold = Float.valueOf(cl.getOptionValue(
						BrainFinder.CSF_BRAIN_THRESHOLD_OPTION.getOpt()));
				}
				catch (NumberFormatException e)
				{
					System.err.println(APP_NAME + ": ERROR: bad CSF/Brain threshold: "
						+ cl.getOptionValue(BrainFinder.CSF_BRAIN_THRESHOLD_OPTION.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (cl.hasOption(BrainFinder.INITIAL_GUESSES_OPTION.getOpt()))
			{
				try
				{
					initialGuesses = new FloatListParser(cl.getOptionValue(BrainFinder.INITIAL_GUESSES_OPTION.getOpt()))
						.getList(-Float.MAX_VALUE, Float.MAX_VALUE);
				}
				catch (InvalidArgumentException | ParseException e)
				{
					System.err.println(APP_NAME + ": ERROR: invalid initial guess: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (cl.hasOption(BrainFinder.IMAGES_OPTION.getOpt()))
			{
				this.createImages = true;
			}

			// parse the image weighting
			if (cl.hasOption(Weighting.WEIGHTING_OPTION.getOpt()))
			{
				try
				{
					// If this option is absent, Weighting.DEFAULT_WEIGHTING is used.
					this.weighting = Weighting.parse(cl.getOptionValue(Weighting.WEIGHTING_OPTION.getOpt()));
				}
				catch (InvalidArgumentException e)
				{
					System.err.println(APP_NAME + ": ERROR: invalid image weighting type: "
						+ cl.getOptionValue(Weighting.WEIGHTING_OPTION.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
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
			// This subclass of commons-cli ParseException must be caught before the general
			// handler; both exit with the same status.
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
