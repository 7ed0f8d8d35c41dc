/*
 * Command-line entry point: it acquires a license, parses the options and one or two image paths,
 * opens the prior images, builds an MRFEMClassifier from them, runs it, waits for it and ends the
 * JVM with a status. Control runs from main into the constructor, which calls parseArguments to
 * fill the instance fields and then passes those fields to the classifier. Help, version, each
 * handled error and the classifier's own result all end in System.exit, and errors map to
 * ExitStatus values by kind. The option objects are built in static blocks whose order matters,
 * because OptionBuilder keeps its settings in static state.
 */
package com.velsavia.disease;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.license.License;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PDF;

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
 * EMClassify: main class for tissue segmentation by the E-M algorithm, from a T1-w image and an optional FLAIR image.
 */


public class EMClassify
{
	/**
	 * The constructor does all the work and ends the process itself, so the new object is never
	 * stored.
	 */
	public static void main(final String[] args)
	{
		new EMClassify(args);
	}

	/**
	 * Prefixes every error line and labels the usage text; it is also passed both to license
	 * registration and to the classifier.
	 */
	public static final String PROGRAM_NAME = "EMClassify";
	private static final String LICENSE_NAME = "JimTools";

	// instance variables

	private ReadableImage inputImage = null; // image to segment
	/**
	 * Stays null unless a second positional argument is given; the constructor then passes null
	 * instead of a FLAIR array.
	 */
	private ReadableImage flairImage = null; // FLAIR image to segment
	/**
	 * The four prior images below are set once parseArguments returns, because a missing prior
	 * option or an unreadable prior file ends the run first.
	 */
	private ReadableImage gmPriorImage = null;
	private ReadableImage wmPriorImage = null;
	private ReadableImage csfPriorImage = null;
	private ReadableImage lvPriorImage = null;
	private ReadableImage lesionPriorImage = null;
	/**
	 * Read from the -k file in parseArguments and wrapped by the constructor as the only row of a
	 * two-dimensional array, one row per input image.
	 */
	private ROI[] lesionMaskROIs = null; // allow us to mask the images before computing segmentation
	/**
	 * Kept when -r is absent; parseArguments accepts only values from 0 to 10 inclusive.
	 */
	private float mrfStrength = 5.0f;
	/**
	 * Both flags stay false unless their option appears on the command line.
	 */
	private boolean producePDF = false;
	private boolean verbose = false;

	// command line options

	private static final Option GM_PRIOR_OPTION;
	/**
	 * OptionBuilder holds its settings in static fields, and create() consumes and resets them, so
	 * each block must set everything and call create() before the next block starts; a stray
	 * builder call in between would attach to the wrong option.
	 */
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("Specify the file name for the grey matter prior image.");
		OptionBuilder.withLongOpt("gm-prior");
		OptionBuilder.withArgName("image");
		GM_PRIOR_OPTION = OptionBuilder.create("g");
	}
	private static final Option WM_PRIOR_OPTION;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("Specify the file name for the white matter prior image.");
		OptionBuilder.withLongOpt("wm-prior");
		OptionBuilder.withArgName("image");
		WM_PRIOR_OPTION = OptionBuilder.create("w");
	}
	private static final Option CSF_PRIOR_OPTION;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("Specify the file name for the csf prior image.");
		OptionBuilder.withLongOpt("csf-prior");
		OptionBuilder.withArgName("image");
		CSF_PRIOR_OPTION = OptionBuilder.create("c");
	}
	private static final Option LV_PROB_OPTION;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("Specify the file name for the laTeral ventricles probability image.");
		OptionBuilder.withLongOpt("lv-prob");
		OptionBuilder.withArgName("image");
		LV_PROB_OPTION = OptionBuilder.create("t");
	}
	private static final Option LESION_PRIOR_OPTION;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("Specify the file name for the lesion prior distibution image. If none is specified," +
		                                                                                             " then a spatially uniform lesion prior is used.");
		OptionBuilder.withLongOpt("lesion-prior");
		OptionBuilder.withArgName("image");
		LESION_PRIOR_OPTION = OptionBuilder.create("l");
	}
	public static final Option MRF_STRENGTH_OPTION;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.isRequired(false);
		OptionBuilder.withDescription("Specify the strength of the Markov Random Field (MRF) regularisation. " +
		                              "Min: 0; Max: 10.0; Default: 5.0. " +
		                              "Specify a strength of 0 for no MRF reglarisation.");
		OptionBuilder.withLongOpt("mrf-strength");
		OptionBuilder.withArgName("strength");
		MRF_STRENGTH_OPTION = OptionBuilder.create("r");
	}
	public static final Option LESION_MASK_OPTION;
	static
	{
		// There is no isRequired call here, and commons-cli leaves an option optional by default.
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specify the lesion mask image or ROI file name. If none is specified, then no lesion masking occurs.");
		OptionBuilder.withLongOpt("lesion-mask");
		OptionBuilder.withArgName("lesion-mask-image");
		LESION_MASK_OPTION = OptionBuilder.create("k");
	}
	private static final Options OPTIONS = new Options();
	/**
	 * Static initializers run in textual order, so this block must stay below the option blocks;
	 * moved above them, it would add null options.
	 */
	static
	{
		OPTIONS.addOption(CommonOptions.HELP);
		OPTIONS.addOption(CommonOptions.VERSION);
		OPTIONS.addOption(CommonOptions.VERBOSE);
		OPTIONS.addOption(PDF.PDF_OPTION);
		OPTIONS.addOption(GM_PRIOR_OPTION);
		OPTIONS.addOption(WM_PRIOR_OPTION);
		OPTIONS.addOption(CSF_PRIOR_OPTION);
		OPTIONS.addOption(LV_PROB_OPTION);
		OPTIONS.addOption(LESION_PRIOR_OPTION);
		OPTIONS.addOption(MRF_STRENGTH_OPTION);
		OPTIONS.addOption(LESION_MASK_OPTION);
	}

	/**
	 * Parses the command line, runs the classification and exits with its status.
	 *
	 * @param args command line arguments.
	 */
	private EMClassify(final String[] args)
	{
		// first, sort out the license information
		License license = License.acquire(LICENSE_NAME, Build.getMajorVersion());
		// The license is acquired before any argument is parsed, so even --help or --version ends
		// with NO_LICENSE when none is available.
		if(license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		Platform.registerLicense(PROGRAM_NAME, license);

		// The set is checked before parsing; the short names g, w, c, t, l, r and k sit alongside
		// the shared help, version, verbose and PDF options.
		CommonOptions.checkForDuplicateOptions(OPTIONS);
		this.parseArguments(args);

		// Declared outside the try so that it stays in scope for execute() and get() below.
		MRFEMClassifier classifier = null;

		// The classifier takes arrays of input images; this tool always supplies exactly one T1-w
		// image, so each array has length one.
		ReadableImage[] inputImages = new ReadableImage[1];
		inputImages[0] = this.inputImage;
		ReadableImage[] flairImages = null;
		if(this.flairImage != null)
		{
			flairImages = new ReadableImage[1];
			flairImages[0] = this.flairImage;
		}

		// a single set of lesion mask ROIs, for the single input image
		ROI[][] maskROIs = null;
		if(this.lesionMaskROIs != null)
			maskROIs = new ROI[][]{this.lesionMaskROIs};

		try
		{
			// Construction can fail with three checked exceptions, each reported with the program
			// prefix and mapped to its own exit status below. System.exit never returns, so
			// classifier is non-null when execute() is reached.
			classifier = new MRFEMClassifier((ImageOrganiserFrame) null,
			                                 EMClassify.PROGRAM_NAME,
			                                 inputImages,
			                                 flairImages,
			                                 this.gmPriorImage,
			                                 this.wmPriorImage,
			                                 this.csfPriorImage,
			                                 this.lvPriorImage,
			                                 (WritableImage[]) null,
			                                 this.mrfStrength,
			                                 maskROIs,
			                                 0.0f,
			                                 this.producePDF,
			                                 true,
			                                 (MonitorWorker) null,
			                                 true,
			                                 this.inputImage.getSuggestedFileName(),
			                                 "E-M Classification",
			                                 this.verbose);
		}
		catch(InvalidArgumentException e)
		{
			System.err.println(EMClassify.PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
			System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
		}
		catch(InvalidImageException e)
		{
			System.err.println(EMClassify.PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
			System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
		}
		catch(IOException e)
		{
			System.err.println(EMClassify.PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
			System.exit(ExitStatus.IO_ERROR.getStatus());
		}

		// call execute(), which causes the thread to start running
		classifier.execute();

		// wait for the thread to finish
		try
		{
			// get() blocks until the classifier's background work finishes and returns its
			// ExitStatus, which becomes the process status.
			ExitStatus exitStatus = classifier.get();

			// Workers can set errorMessage without throwing, for example FieldFitWorker when a fit
			// fails, so it is printed here whatever status was returned.
			if(classifier.errorMessage != null)
				System.err.println(EMClassify.PROGRAM_NAME + ": ERROR: " + classifier.errorMessage + ".");

			System.exit(exitStatus.getStatus());

		}
		catch(InterruptedException e)
		{
			// An interrupt of this waiting thread and a cancellation of the task are both reported
			// as a user cancellation.
			System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
		}
		catch(CancellationException e)
		{
			System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
		}
		catch(ExecutionException e)
		{
			// ExecutionException wraps an exception thrown inside the classifier's task; the stack
			// trace is printed to help find where it was thrown.
			System.err.println(EMClassify.PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
			e.printStackTrace();
			System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
		}

		System.exit(ExitStatus.NORMAL.getStatus());
	}

	private void parseArguments(final String[] args)
	{
		CommandLineParser parser = new GnuParser();
		try
		{
			// parse the command line arguments
			CommandLine line = parser.parse(EMClassify.OPTIONS, args);

			// The four prior options are required; they are checked once help and version have been.
			if(line.hasOption(CommonOptions.HELP.getOpt()))
			{
				// Help is tested before the prior and argument checks, so -h works on its own.
				CommonOptions.printUsage(EMClassify.PROGRAM_NAME, EMClassify.OPTIONS, "T1-w [FLAIR]");
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}
			if(line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}
			// Omitting only -t, for example, throws "Missing required option: t", which the
			// ParseException handler prints along with the usage text.
			for (Option prior : new Option[] {GM_PRIOR_OPTION, WM_PRIOR_OPTION, CSF_PRIOR_OPTION, LV_PROB_OPTION})
				if (!line.hasOption(prior.getOpt()))
					throw new ParseException("Missing required option: " + prior.getOpt());

			if(line.hasOption(PDF.PDF_OPTION.getOpt()))
				this.producePDF = true;

			if(line.hasOption(CommonOptions.VERBOSE.getOpt()))
				this.verbose = true;

			// Each image is opened as soon as its option is read, in the order gm, wm, csf, lv,
			// lesion, so the first unreadable file ends the run with INVALID_IMAGE_ERROR before
			// later options such as -r are checked.
			if(line.hasOption(GM_PRIOR_OPTION.getOpt()))
			{
				String fpName = line.getOptionValue(GM_PRIOR_OPTION.getOpt());
				try
				{
					this.gmPriorImage = ImageUtils.getReadableImage(fpName);
				}
				catch(InvalidImageException e)
				{
					System.out.println(EMClassify.PROGRAM_NAME + ": ERROR: could not read grey matter prior image: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
				}
			}

			if(line.hasOption(WM_PRIOR_OPTION.getOpt()))
			{
				String fpName = line.getOptionValue(WM_PRIOR_OPTION.getOpt());
				try
				{
					this.wmPriorImage = ImageUtils.getReadableImage(fpName);
				}
				catch(InvalidImageException e)
				{
					System.out.println(EMClassify.PROGRAM_NAME + ": ERROR: could not read white matter prior image: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
				}
			}

			if(line.hasOption(CSF_PRIOR_OPTION.getOpt()))
			{
				String fpName = line.getOptionValue(CSF_PRIOR_OPTION.getOpt());
				try
				{
					this.csfPriorImage = ImageUtils.getReadableImage(fpName);
				}
				catch(InvalidImageException e)
				{
					System.out.println(EMClassify.PROGRAM_NAME + ": ERROR: could not read CSF prior image: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
				}
			}

			if(line.hasOption(LV_PROB_OPTION.getOpt()))
			{
				String fpName = line.getOptionValue(LV_PROB_OPTION.getOpt());
				try
				{
					this.lvPriorImage = ImageUtils.getReadableImage(fpName);
				}
				catch(InvalidImageException e)
				{
					System.out.println(EMClassify.PROGRAM_NAME +
					                   ": ERROR: could not read lateral ventricles probability image: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
				}
			}

			if(line.hasOption(LESION_PRIOR_OPTION.getOpt()))
			{
				String fpName = line.getOptionValue(LESION_PRIOR_OPTION.getOpt());
				try
				{
					this.lesionPriorImage = ImageUtils.getReadableImage(fpName);
				}
				catch(InvalidImageException e)
				{
					System.out.println(EMClassify.PROGRAM_NAME + ": ERROR: could not read lesion prior image: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
				}
			}

			if(line.hasOption(LESION_MASK_OPTION.getOpt()))
			{
				String fpName = line.getOptionValue(LESION_MASK_OPTION.getOpt());
				try
				{
					// The ROI list read from the file is copied into an array sized by toArray; an
					// IOException while reading it ends the run with INVALID_IMAGE_ERROR.
					this.lesionMaskROIs =
						ROI.getROIs(new File(fpName), 1.0f, 1.0f, 256, 256).toArray(new ROI[0]);
				}
				catch(IOException e)
				{
					System.out.println(EMClassify.PROGRAM_NAME + ": ERROR: could not read lesion mask ROIs: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
				}
			}

			if(line.hasOption(MRF_STRENGTH_OPTION.getOpt()))
			{
				try
				{
					// Out-of-range values throw NumberFormatException so that one handler reports
					// both unparseable and out-of-range input. For example, -r 12 prints "bad MRF
					// strength: must not be greater than 10.0", while -r 0 and -r 10 pass because
					// both bounds are inclusive.
					this.mrfStrength = Float.parseFloat(line.getOptionValue(MRF_STRENGTH_OPTION.getOpt()));
					if(this.mrfStrength < 0.0f)
						throw new NumberFormatException("must be non-negative");
					if(this.mrfStrength > 10.0f)
						throw new NumberFormatException("must not be greater than 10.0");
				}
				catch(NumberFormatException e)
				{
					System.out.println(EMClassify.PROGRAM_NAME + ": ERROR: bad MRF strength: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// The positional arguments are the T1-w image and an optional FLAIR image. One or two
			// are accepted, so zero, or three or more, print the usage and end the run.
			String[] nonOptionArgs = line.getArgs();
			if((nonOptionArgs == null) || (nonOptionArgs.length < 1))
			{
				System.out.println(EMClassify.PROGRAM_NAME + ": ERROR: not enough arguments.");
				CommonOptions.printUsage(EMClassify.PROGRAM_NAME, EMClassify.OPTIONS, "T1-w [FLAIR]");
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

			if(nonOptionArgs.length > 2)
			{
				System.out.println(EMClassify.PROGRAM_NAME + ": ERROR: too many arguments.");
				CommonOptions.printUsage(EMClassify.PROGRAM_NAME, EMClassify.OPTIONS, "T1-w [FLAIR]");
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}
			// Errors opening these two images are not caught locally; they reach the
			// InvalidImageException handler at the end, which exits with IMAGE_OPEN_ERROR.
			this.inputImage = ImageUtils.getReadableImage(nonOptionArgs[0]);
			if(nonOptionArgs.length > 1)
				this.flairImage = ImageUtils.getReadableImage(nonOptionArgs[1]);
		}
		catch(InvalidImageException e)
		{
			System.err.println(EMClassify.PROGRAM_NAME + ": ERROR: opening input image: " + e.getMessage() + ".");
			System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
		}
		catch(UnrecognizedOptionException e)
		{
			// UnrecognizedOptionException is a subclass of ParseException, so its handler must
			// come first; both handlers print the parser's message and the usage and exit with the
			// same status.
			System.err.println(e.getMessage());
			CommonOptions.printUsage(EMClassify.PROGRAM_NAME, EMClassify.OPTIONS, "T1-w [FLAIR]");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch(ParseException e)
		{
			// This handler also catches the missing-prior exception thrown above and parser errors
			// such as an option given without its argument.
			System.err.println(e.getMessage());
			CommonOptions.printUsage(EMClassify.PROGRAM_NAME, EMClassify.OPTIONS, "T1-w [FLAIR]");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	}

}
