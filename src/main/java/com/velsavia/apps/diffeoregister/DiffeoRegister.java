package com.velsavia.apps.diffeoregister;

import com.velsavia.apps.register.Register;
import com.velsavia.apps.register.RegisterFrame;
import com.velsavia.fourier.ConvergenceOptions;
import com.velsavia.fourier.FourierTransform1D;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.AffineTransform3DParser;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * The DiffeoRegister is an application for 3D registration of image(s) using a diffeomorphic registration code.
 * <p>
 * The cost function used for registration can be chosen from the values of {@link CostFunction}.
 * <p>
 * DiffeoRegister runs from the command line when given arguments, and otherwise opens the registration GUI.
 */
public class DiffeoRegister
{
	/**
	 * The name of this program.
	 */
	public static final String PROGRAM_NAME = "DiffeoRegister";

	/**
	 * The license product name.
	 */
	private static final String LICENSE_PRODUCT = "JimTools";

	/**
	 * Stopping tolerance option.
	 */
	private static final Option TOLERANCE_OPTION = (Option)ConvergenceOptions.TOLERANCE.clone();

	/**
	 * The option for choosing the interpolation type.
	 */
	private static final Option INTERPOLATION_OPTION = (Option)Register.INTERPOLATION_OPTION.clone();

	/**
	 * The option for indicating that the moving image should not be rescaled to match the intensities of the fixed image.
	 */
	private static final Option NO_RESCALE_OPTION;
	static
	{
		// OptionBuilder keeps its settings in static state until create is called. Each static
		// block must run its whole sequence through create before the next option is started, or
		// settings would leak from one option into another.
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Do not rescale the intensities of the moving image(s) to match those of the fixed image.");
		OptionBuilder.withLongOpt("no-rescale");
		NO_RESCALE_OPTION = OptionBuilder.create("nr");
	}

	/**
	 * The option for indicating that no initial affine transformation should be performed.
	 */
	private static final Option NO_AFFINE_OPTION;
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Do not estimate an initial affine transform before performing non-linear registration.");
		OptionBuilder.withLongOpt("no-affine");
		NO_AFFINE_OPTION = OptionBuilder.create("na");
	}

	/**
	 * Option for specifying the initial affine transfrom.
	 */
	protected static final Option AFFINE_OPTION;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Apply the affine transform <txrtp> calculated using the Register tool, rather than performing an initial affine registration.");
		OptionBuilder.withLongOpt("affine");
		OptionBuilder.withArgName("txrtp");
		// The type object is only recorded on the option. Every value is later read with
		// getOptionValue as a String and parsed by hand in parseCommandLine.
		OptionBuilder.withType(0); // actually a String
		AFFINE_OPTION = OptionBuilder.create("a");
	}

	/**
	 * Option for setting the number of integration time steps.
	 */
	private static final Option TIME_STEPS_OPTION;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the number of integration time steps. Default: 16; min=2, max=64.");
		OptionBuilder.withLongOpt("n-time-steps");
		OptionBuilder.withArgName("n");
		OptionBuilder.withType(0); // actually a Integer
		TIME_STEPS_OPTION = OptionBuilder.create("n");
	}

	/**
	 * Option for specifying the maximum order for bias field polynomial correction.
	 */
	private static final Option BIAS_ORDER_OPTION;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the polynomial order for bias field correction." +
									  " Default is to perform no bias field correction.");
		OptionBuilder.withLongOpt("bias-order");
		OptionBuilder.withArgName("order");
		OptionBuilder.withType(0); // actually an Integer
		BIAS_ORDER_OPTION = OptionBuilder.create("b");
	}

	/**
	 * Cost function specification option.
	 */
	protected static final Option COST_OPTION;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Registers using the specified cost function <func> " +
									  "(default: " + CostFunction.DEFAULT.toString() + "). " +
									  "<func> must be one of: " +
									  CostFunction.getValidNames() + ".");
		OptionBuilder.withLongOpt("cost");
		OptionBuilder.withArgName("func");
		OptionBuilder.withType("");
		COST_OPTION = OptionBuilder.create("C");
	}

	/**
	 * Option for setting the maximum number of iterations.
	 */
	private static final Option MAX_ITER_OPTION = (Option)CommonOptions.MAX_ITER.clone();

	/**
	 * The option for specifying an image to use as an inside voi.
	 */
	private static final Option MASK_IMAGE_OPTION = (Option)CommonOptions.MASK_IMAGE.clone();

	/**
	 * The option for specifying an ROI mask to use as an inside voi.
	 */
	private static final Option MASK_ROIS_OPTION = (Option)CommonOptions.MASK_ROIS.clone();

	/**
	 * The option for specifying a threshold mask to use as an inside voi.
	 */
	private static final Option THRESHOLD_OPTION = (Option)CommonOptions.THRESHOLD.clone();

	/**
	 * The option for indicating that images should not be subsampled before registration.
	 */
	private static final Option NO_SUBSAMPLING_OPTION = (Option)Register.NO_SUBSAMPLING_OPTION.clone();

	/**
	 * Option for setting the maximum number of image samples for any dimension during registration.
	 */
	private static final Option MAX_SAMPLES_OPTION;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the maximum number of samples for any image dimension." +
									  " Images with a number of samples greater than this will be downsampled before" +
									  " registration. Default: 256; min=32, max=256. Must be a power of 2.");
		OptionBuilder.withLongOpt("max-samples");
		OptionBuilder.withArgName("n");
		OptionBuilder.withType(0); // actually an Integer
		MAX_SAMPLES_OPTION = OptionBuilder.create("X");
	}

	/**
	 * Option for setting the parameter for the membrane energy.
	 */
	private static final Option MEMBRANE_OPTION;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the membrane energy regularisation parameter." +
									  " Default: 0.5");
		OptionBuilder.withLongOpt("membrane-energy");
		OptionBuilder.withArgName("energy-param");
		OptionBuilder.withType(0.0); // actually a Double
		MEMBRANE_OPTION = OptionBuilder.create("me");
	}

	/**
	 * Option for setting the parameter for the bending energy.
	 */
	private static final Option BENDING_OPTION;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the bending energy regularisation parameter." +
									  " Default: 0.5");
		OptionBuilder.withLongOpt("bending-energy");
		OptionBuilder.withArgName("energy-param");
		OptionBuilder.withType(0.0); // actually a Double
		BENDING_OPTION = OptionBuilder.create("be");
	}

	/**
	 * Option for setting the parameter for the linear elasticity.
	 */
	private static final Option ELASTICITY_OPTION;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the linear elasticity regularisation parameter." +
									  " Default: 0.5");
		OptionBuilder.withLongOpt("linear-elasticity");
		OptionBuilder.withArgName("elasticity-param");
		OptionBuilder.withType(0.0); // actually a Double
		ELASTICITY_OPTION = OptionBuilder.create("le");
	}

	/**
	 * Option for setting the divergence regularisation parameter.
	 */
	private static final Option DIVERGENCE_OPTION;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the divergence regularisation parameter." +
									  " Default: 0.5");
		OptionBuilder.withLongOpt("divergence");
		OptionBuilder.withArgName("divergence-param");
		OptionBuilder.withType(0.0); // actually a Double
		DIVERGENCE_OPTION = OptionBuilder.create("div");
	}

	/**
	 * The option for specifying that the image in question is intra-subject, as opposed to inter-subject (the default).
	 */
	private static final Option INTRA_SUBJECT_OPTION;
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specifies that this is intra-subject registration, rather than inter-subject.");
		OptionBuilder.withLongOpt("intra-subject");
		INTRA_SUBJECT_OPTION = OptionBuilder.create("intra");
	}

	/**
	 * The option for specifying that output Jacobian determinant images should be written after registration.
	 */
	private static final Option DETERMINANT_OPTION;
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specifies that an image of the Jacobian determinant is to be written to disk," +
									  " with file name suffix _Det.");
		OptionBuilder.withLongOpt("determinant");
		DETERMINANT_OPTION = OptionBuilder.create("det");
	}

	/**
	 * The option for specifying that the deforming vector fields are to be written to disk.
	 */
	private static final Option WRITE_OPTION;
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specifies that deforming vector fields " +
									  " are to be written to an image on disk," +
									  " with file name suffix _V.");
		OptionBuilder.withLongOpt("write");
		WRITE_OPTION = OptionBuilder.create("w");
	}

	/**
	 * The option for specifying that the deforming vector fields are to be read from an image on the disk.
	 */
	private static final Option READ_OPTION;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies that deforming vector fields" +
									  " are to be read from an image on disk," +
									  " and applied to the moving image.");
		OptionBuilder.withLongOpt("read");
		OptionBuilder.withArgName("image");
		OptionBuilder.withType("");
		READ_OPTION = OptionBuilder.create("r");
	}

	/**
	 * The option for specifying that the deforming vector fields are to be read from an image on the disk,
	 * and their inverse applied to the moving image.
	 */
	private static final Option READ_INVERT_OPTION;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies that deforming vector fields" +
									  " are to be read from an image on disk," +
									  " and their inverse applied to the moving image.");
		OptionBuilder.withLongOpt("read-invert");
		OptionBuilder.withArgName("image");
		OptionBuilder.withType("");
		READ_INVERT_OPTION = OptionBuilder.create("ri");
	}

	/**
	 * The option for setting the number of movie frames to be written to the multi-timepoint result.
	 */
	private static final Option MOVIE_FRAMES_OPTION;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set the number of movie frames in the output image that shows the transition betweeen the moving image(s) and the fixed image. By default, a movie will not be created.");
		OptionBuilder.withLongOpt("movie-frames");
		OptionBuilder.withArgName("n");
		OptionBuilder.withType(0); // actually a Integer
		MOVIE_FRAMES_OPTION = OptionBuilder.create("f");
	}

	/**
	 * The options.
	 */
	private static final Options OPTIONS = new Options();
	static
	{
		OPTIONS.addOption(CommonOptions.HELP);
		OPTIONS.addOption(CommonOptions.VERSION);
		OPTIONS.addOption(CommonOptions.VERBOSE);
		// Descriptions are changed only on the cloned options held by this class. The shared
		// originals in CommonOptions, ConvergenceOptions and Register keep their own descriptions.
		THRESHOLD_OPTION.setDescription("Mask the fixed image using an intensity threshold.");
		OPTIONS.addOption(THRESHOLD_OPTION);
		MASK_IMAGE_OPTION.setDescription("Mask the fixed image using an image mask.");
		OPTIONS.addOption(MASK_IMAGE_OPTION);
		MASK_ROIS_OPTION.setDescription("Mask the fixed image using an ROI mask.");
		OPTIONS.addOption(MASK_ROIS_OPTION);
		OPTIONS.addOption(NO_RESCALE_OPTION);
		OPTIONS.addOption(INTERPOLATION_OPTION);
		TOLERANCE_OPTION.setDescription("Set the fractional tolerance for convergence (default: 0.001).");
		OPTIONS.addOption(TOLERANCE_OPTION);
		OPTIONS.addOption(NO_AFFINE_OPTION);
		OPTIONS.addOption(AFFINE_OPTION);
		OPTIONS.addOption(TIME_STEPS_OPTION);
		MAX_ITER_OPTION.setDescription("Set the maximum number of iterations at each resolution (default: 100).");
		OPTIONS.addOption(MAX_ITER_OPTION);
		OPTIONS.addOption(BIAS_ORDER_OPTION);
		OPTIONS.addOption(COST_OPTION);
		OPTIONS.addOption(NO_SUBSAMPLING_OPTION);
		OPTIONS.addOption(MAX_SAMPLES_OPTION);
		OPTIONS.addOption(MEMBRANE_OPTION);
		OPTIONS.addOption(BENDING_OPTION);
		OPTIONS.addOption(ELASTICITY_OPTION);
		OPTIONS.addOption(INTRA_SUBJECT_OPTION);
		OPTIONS.addOption(Register.WRITE_RESULTS_OPTION);
		OPTIONS.addOption(DETERMINANT_OPTION);
		OPTIONS.addOption(WRITE_OPTION);
		OPTIONS.addOption(READ_OPTION);
		OPTIONS.addOption(READ_INVERT_OPTION);
		// reading the vector fields and reading their inverse are mutually exclusive
		OptionGroup readGroup = new OptionGroup();
		readGroup.addOption(READ_OPTION);
		readGroup.addOption(READ_INVERT_OPTION);
		// The group makes the parser reject a command line giving both read options. That
		// rejection is a ParseException, which is reported with the usage message and exits with
		// UNRECOGNIZED_ARGUMENT.
		OPTIONS.addOptionGroup(readGroup);
		OPTIONS.addOption(MOVIE_FRAMES_OPTION);
		OPTIONS.addOption(DIVERGENCE_OPTION);
	}

	/**
	 * Constructor: sets up Options and parses arguments, and constructs and runs a {@link DiffeoRegisterWorker}.
	 * <p>
	 * This constructor will call
	 * {@link System#exit(int)} and will not return.
	 *
	 * @param args array of arguments passed from the command line.
	 *             <p>
	 *             The non-option arguments are taken to be the files containing
	 *             3D images. The first will be regarded as the fixed image, and the
	 *             remainder as the moving images.
	 *             If not enough or unrecognized arguments are found, then usage
	 *             information is printed and {@link System#exit(int)} called.
	 */
	public static void main(final String[] args)
	{
		// The constructor ends every path with System.exit, so main never continues past this
		// call.
		new DiffeoRegister(args);
	} // main() method

	/**
	 * Whether to rescale the moving image(s) to match the fixed image.
	 */
	private boolean doRescale = true;

	/**
	 * Whether to subsample larger input images before registering.
	 */
	private boolean doSubsample = true;

	/**
	 * The maximum number of samples for any image dimension during registration.
	 */
	private int maxSamples = 256;

	/**
	 * An intensity threshold on the fixed image.
	 */
	private Double threshold = null;

	/**
	 * The fractional tolerance for convergence or early stopping.
	 */
	private Float tolerance = 0.001f;

	/**
	 * The interpolation type.
	 */
	private InterpolationType interpolationType = DiffeoRegisterWorker.defaultInterpolation;

	/**
	 * Whether to write the deforming vector fields to an image on disk.
	 */
	private boolean writeVectorFields = false;

	/**
	 * The image of deforming vector fields, to optionally be used to deform the moving image.
	 */
	private ReadableImage vectorFieldsImage = null;

	/**
	 * Whether to use the inverse or the deforming vector fields before deforming the moving image.
	 */
	private boolean invertVectorFields = false;

	/**
	 * The cost function.
	 */
	protected CostFunction costFunction = CostFunction.DEFAULT;

	/**
	 * Whether to perform an initial affine transformation.
	 */
	private boolean doAffine = true;

	/**
	 * An initial affine transformation to be used before registration.
	 */
	private AffineTransform3D initialTransform = null;

	/**
	 * The 3D image that is to form the fixed image.
	 */
	private ReadableImage fixedImage;

	/**
	 * The 3D images that are to form the moving images.
	 */
	private ReadableImage[] movingImages;

	/**
	 * A 3D image of a mask (inside voi) for the fixed image.
	 */
	private ReadableImage maskImage = null;

	/**
	 * An optional ROI file to mask (inside voi).
	 */
	private File maskRoiFile = null;

	/**
	 * Number of integration time steps.
	 */
	private int timeSteps = 16;

	/**
	 * The membrane energy parameter.
	 */
	private double membraneParam = 0.5;

	/**
	 * The bending energy parameter.
	 */
	private double bendingParam = 0.5;

	/**
	 * The linear elasticity energy parameter.
	 */
	private double elasticityParam = 0.5;

	/**
	 * The divergece energy parameter.
	 */
	private double divergenceParam = 0.5;

	/**
	 * Whether this is intra- as opposed to inter-subject registration.
	 */
	private boolean intraSubject = false;

	/**
	 * The number of movie frames to append to the registration result.
	 */
	private Integer movieFrames = null;

	/**
	 * Whether to write the registration results to disk.
	 */
	private boolean writeResults = false;

	/**
	 * Whether to write an image of the Jacobian determinant to disk.
	 */
	private boolean writeDeterminant = false;

	/**
	 * The maximum number of iterations at each resolution level.
	 */
	private int maxIterations = 100;

	/**
	 * The bias field correction order. Null if no bias correction to be performed.
	 */
	private Integer biasOrder = null;

	/**
	 * Whether to print output to stdout.
	 */
	private boolean verbose = false;

	/**
	 * Constructor: sets up Options and parses arguments, and constructs and runs a {@link DiffeoRegisterWorker}.
	 *
	 * @param args array of arguments passed from the command line.
	 *             <p>
	 *             The non-option arguments are taken to be the files containing
	 *             3D images. The first will be regarded as the fixed image, and the
	 *             remainder as the moving images.
	 *             Arguments are parsed with {@link GnuParser}.
	 *             If not enough or unrecognized arguments are found, then usage
	 *             information is printed and {@link System#exit(int)} called.
	 */
	private DiffeoRegister(final String[] args)
	{
		// establish the platform
		Platform.initialise();

		// see if the user is licensed to run this product
		License license = License.acquire(LICENSE_PRODUCT,
										  Build.getMajorVersion());
		// Without a license nothing else runs, not even option checks or the GUI.
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());

		// we have a good license, get on with it
		Platform.registerProgram(PROGRAM_NAME, license);

		// This runs on the full option set before any parsing or GUI startup.
		CommonOptions.checkForDuplicateOptions(DiffeoRegister.OPTIONS);

		// The choice between command line and GUI comes from Platform, not from the arguments. In
		// GUI mode the arguments are never parsed.
		if (Platform.isCommandLineMode())
		{
			// process the command-line
			this.parseCommandLine(args, DiffeoRegister.OPTIONS);

			// in the case of a command-line version of this tool, we wait until the worker has
			// finished before exiting
			DiffeoRegisterWorker worker = null;
			try
			{
				worker = new DiffeoRegisterWorker(this.fixedImage, this.movingImages,
												  this.doAffine, this.initialTransform,
												  this.doRescale,
												  this.maskImage, this.maskRoiFile,
												  this.doSubsample, this.maxSamples,
												  this.threshold, this.timeSteps,
												  this.membraneParam,
												  this.bendingParam,
												  this.elasticityParam,
												  this.divergenceParam,
												  this.tolerance,
												  this.interpolationType,
												  this.writeVectorFields,
												  this.vectorFieldsImage,
												  this.invertVectorFields,
												  true,
												  null,
												  null,
												  this.intraSubject,
												  this.movieFrames,
												  this.writeResults,
												  this.writeDeterminant,
												  this.biasOrder,
												  this.costFunction,
												  this.maxIterations,
												  true,
												  this.verbose);
			}
			catch (InvalidArgumentException e)
			{
				// System.exit never returns, so when a construction error is caught the
				// process ends here. The worker is therefore never null by the time execute is
				// called below.
				System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}

			worker.execute();
			try
			{
				// get blocks until the worker has finished. The exit status comes from the worker
				// even when it also sets an error message.
				ExitStatus status = worker.get();
				// The message is printed only when the worker set one. The exit status below is
				// used either way.
				if (worker.errorMessage != null)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: " + worker.errorMessage + ".");
				}
				System.exit(status.getStatus());
			} catch (InterruptedException | CancellationException e)
			{
				// An interrupted wait and a cancelled worker both count as a user cancel.
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			} catch (ExecutionException e)
			{
				// ExecutionException wraps whatever the worker threw while running. It is treated
				// as an internal error, and the stack trace is printed to help trace it.
				System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
				e.printStackTrace();
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
		} else // run the GUI
		{
			// ensure that the startup directory is the user's preferred startup directory
			File preferredStartupDirectory = Util.getPreferredStartupDirectory();
			// user.dir is changed only when the preferred directory is non-null, exists and is a
			// directory. Otherwise the JVM's starting directory stays in place.
			if (preferredStartupDirectory != null &&
				preferredStartupDirectory.exists() &&
				preferredStartupDirectory.isDirectory())
				System.setProperty("user.dir", preferredStartupDirectory.getPath());

			RegisterFrame registerFrame = new RegisterFrame();
			registerFrame.initialise();
			registerFrame.setVisible(true);

			// wait for user to quit
			while (!registerFrame.quitMe)
			{
				try
				{
					Thread.sleep(100L);
				} catch (InterruptedException ignored)
				{
				}
			}
		}

		// Only the GUI branch reaches this line, because every command-line path has already
		// exited.
		System.exit(ExitStatus.NORMAL.getStatus());
	} // DiffeoRegister()

	/**
	 * Parse command-line arguments for the DiffeoRegister program.
	 * <p>
	 * This will call System.exit() if any argument errors are found, or if --help or --version
	 * is specified.
	 *
	 * @param args     the array of command line arguments.
	 * @param options: the Options object describing the options to be parsed.
	 */
	void parseCommandLine(final String[] args,
						  final Options options)
	{
		// parse the command-line arguments
		CommandLineParser parser = new GnuParser();
		try
		{
			CommandLine line = parser.parse(options, args);

			// has the help option been specified?
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				// Help is checked before version, so if both are given only the usage is printed.
				this.printUsage(options);
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}

			// has the version option been specified?
			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}

			// switch on verbose mode?
			if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
				this.verbose = true;

			// has a fixedMask image been specified?
			if (line.hasOption(DiffeoRegister.MASK_IMAGE_OPTION.getOpt()))
			{
				// The mask image is opened while options are parsed, so a bad mask exits before
				// any fixed or moving image is opened.
				String maskFileName = line.getOptionValue(DiffeoRegister.MASK_IMAGE_OPTION.getOpt());
				try
				{
					this.maskImage = ImageUtils.getReadableImage(maskFileName);
				} catch (InvalidImageException e)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: could not open mask image: " +
									   e.getMessage());
					System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
				}
			}

			// has an ROI mask been specified?
			if (line.hasOption(DiffeoRegister.MASK_ROIS_OPTION.getOpt()))
			{
				String maskFileName = line.getOptionValue(DiffeoRegister.MASK_ROIS_OPTION.getOpt());
				// Only the File is created here. Whether the ROI file exists is not checked at
				// this point.
				this.maskRoiFile = new File(maskFileName);
			}

			// was a threshold specified?
			if (line.hasOption(DiffeoRegister.THRESHOLD_OPTION.getOpt()))
			{
				try
				{
					// Any parseable double is accepted as a threshold, with no range check.
					this.threshold = Double.valueOf(line.getOptionValue(DiffeoRegister.THRESHOLD_OPTION.getOpt()));
				} catch (NumberFormatException e)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: bad threshold: " +
									   line.getOptionValue(DiffeoRegister.THRESHOLD_OPTION.getOpt()));
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// have we been told not to rescale the moving image?
			if (line.hasOption(DiffeoRegister.NO_RESCALE_OPTION.getOpt()))
				this.doRescale = false;

			// has an interpolation type been specified?
			if (line.hasOption(DiffeoRegister.INTERPOLATION_OPTION.getOpt()))
			{
				String optVal = line.getOptionValue(DiffeoRegister.INTERPOLATION_OPTION.getOpt());
				boolean found = false;
				// The loop does not break on a match, so if two types shared a short name the last
				// one would win. The match ignores case.
				for (InterpolationType type : VolumeInterpolator.getImplementedInterpolationTypes())
					if (optVal.equalsIgnoreCase(type.toShortString()))
					{
						this.interpolationType = type;
						found = true;
					}
				if (!found)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: interpolation type must be one of:");
					System.err.print(DiffeoRegister.PROGRAM_NAME + ": " + Register.getInterpolationTypeNames() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// was a stopping tolerance specified?
			if (line.hasOption(DiffeoRegister.TOLERANCE_OPTION.getOpt()))
			{
				try
				{
					// The accepted range is greater than 0 and at most 0.1. For example, 0.1
					// passes while 0.1001 and 0 are rejected.
					this.tolerance = Float.valueOf(line.getOptionValue(DiffeoRegister.TOLERANCE_OPTION.getOpt()));
					if (this.tolerance > 0.1f)
					{
						System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: a tolerance of > 0.1" +
										   " is not allowed.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
					if (this.tolerance <= 0.0f)
					{
						System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: the " +
										   "fractional tolerance must be greater than zero.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				} catch (NumberFormatException e)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: bad fractional tolerance value: " +
									   line.getOptionValue(DiffeoRegister.TOLERANCE_OPTION.getOpt()) +
									   ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// have we been told not to perform an initial affine registration?
			if (line.hasOption(DiffeoRegister.NO_AFFINE_OPTION.getOpt()))
				this.doAffine = false;

			// was an initial transform specified?
			if (line.hasOption(DiffeoRegister.AFFINE_OPTION.getOpt()))
			{
				line.getOptionValue(DiffeoRegister.AFFINE_OPTION.getOpt());
				// try-with-resources closes the stream on every path. A missing file raises
				// FileNotFoundException, an IOException, and exits with INVALID_ARGUMENT.
				try (FileInputStream affineIS = new FileInputStream(line.getOptionValue(DiffeoRegister.AFFINE_OPTION.getOpt())))
				{
					AffineTransform3DParser affineParser = new AffineTransform3DParser(affineIS);
					// This is set independently of the no-affine flag. Both values are passed on
					// to the worker.
					this.initialTransform = affineParser.getAffineTransform();
				} catch (ParseException e)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: could not read transform: " +
									   e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				} catch (IOException e)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: could not read transform: " +
									   e.getMessage());
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// was a number of time steps specified?
			if (line.hasOption(DiffeoRegister.TIME_STEPS_OPTION.getOpt()))
			{
				try
				{
					// Bounds are checked only after parsing succeeds. Accepted values run from 2
					// to 64 inclusive.
					this.timeSteps = Integer.valueOf(line.getOptionValue(DiffeoRegister.TIME_STEPS_OPTION.getOpt()));
				} catch (NumberFormatException e)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: bad number of time steps: " +
									   line.getOptionValue(DiffeoRegister.TIME_STEPS_OPTION.getOpt()) +
									   " (must be integer).");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.timeSteps < 2)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: number of time steps is below minimum allowed (2).");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.timeSteps > 64)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: number of time steps is above maximum allowed (64).");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// was a maximum number of iterations specified?
			if (line.hasOption(DiffeoRegister.MAX_ITER_OPTION.getOpt()))
			{
				try
				{
					// Unlike time steps and samples, there is no range check on the iteration
					// count here.
					this.maxIterations = Integer.valueOf(line.getOptionValue(DiffeoRegister.MAX_ITER_OPTION.getOpt()));
				} catch (NumberFormatException e)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: bad maximum number of iterations: " +
									   line.getOptionValue(DiffeoRegister.MAX_ITER_OPTION.getOpt()) +
									   " (must be integer).");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// was a bias correction order specified?
			if (line.hasOption(DiffeoRegister.BIAS_ORDER_OPTION.getOpt()))
			{
				try
				{
					// Leaving biasOrder null means no bias correction. A value given here is not
					// range checked.
					this.biasOrder = Integer.valueOf(line.getOptionValue(DiffeoRegister.BIAS_ORDER_OPTION.getOpt()));
				} catch (NumberFormatException e)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: bad maximum bias field polynomial order: " +
									   line.getOptionValue(DiffeoRegister.BIAS_ORDER_OPTION.getOpt()) +
									   " (must be integer).");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// was a cost function specified?
			if (line.hasOption(DiffeoRegister.COST_OPTION.getOpt()))
			{
				String optVal = line.getOptionValue(DiffeoRegister.COST_OPTION.getOpt());
				boolean found = false;
				// Names are matched against getName without regard to case. As with interpolation,
				// the last match wins.
				for (CostFunction c : CostFunction.values())
					if (optVal.equalsIgnoreCase(c.getName()))
					{
						this.costFunction = c;
						found = true;
					}
				if (!found)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: cost function must be one of:");
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": " + CostFunction.getValidNames() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// has the no-subsampling option been set?
			if (line.hasOption(DiffeoRegister.NO_SUBSAMPLING_OPTION.getOpt()))
				this.doSubsample = false;

			// was a maximum number of samples specified?
			if (line.hasOption(DiffeoRegister.MAX_SAMPLES_OPTION.getOpt()))
			{
				try
				{
					// The three checks together leave only 32, 64, 128 or 256.
					this.maxSamples = Integer.valueOf(line.getOptionValue(DiffeoRegister.MAX_SAMPLES_OPTION.getOpt()));
				} catch (NumberFormatException e)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: bad maximum number of samples: " +
									   line.getOptionValue(DiffeoRegister.MAX_SAMPLES_OPTION.getOpt()) +
									   " (must be integer).");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.maxSamples < 32)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: maximum number of samples must be at least 32.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.maxSamples > 256)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: maximum number of samples may not be more than 256.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				// This runs last, so a value such as 48 first passes both bounds and is then
				// rejected here.
				if (!FourierTransform1D.isPowerOfTwo(this.maxSamples))
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: maximum number of samples must be a power of 2.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// was a value for the membrane energy parameter specified?
			if (line.hasOption(DiffeoRegister.MEMBRANE_OPTION.getOpt()))
			{
				try
				{
					// Each regularisation parameter must lie between 0.0 and 10.0 inclusive.
					// Double.valueOf also accepts forms such as "1e1", which gives 10.0 and is
					// allowed.
					this.membraneParam = Double.valueOf(line.getOptionValue(DiffeoRegister.MEMBRANE_OPTION.getOpt()));
				} catch (NumberFormatException e)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: bad membrane energy parameter value: " +
									   line.getOptionValue(DiffeoRegister.MEMBRANE_OPTION.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.membraneParam < 0.0)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: invalid negative membrane energy parameter" +
									   " value: " +
									   this.membraneParam + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.membraneParam > 10.0)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: invalid membrane energy parameter value: " +
									   this.membraneParam + ". Maximum allowed=" +
									   10.0 + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// was a value for the bending energy parameter specified?
			if (line.hasOption(DiffeoRegister.BENDING_OPTION.getOpt()))
			{
				try
				{
					// Same 0.0 to 10.0 inclusive range as the membrane parameter.
					this.bendingParam = Double.valueOf(line.getOptionValue(DiffeoRegister.BENDING_OPTION.getOpt()));
				} catch (NumberFormatException e)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: bad bending energy parameter value: " +
									   line.getOptionValue(DiffeoRegister.BENDING_OPTION.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.bendingParam < 0.0)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: invalid negative bending energy parameter" +
									   " value: " +
									   this.bendingParam + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.bendingParam > 10.0)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: invalid bending energy parameter value: " +
									   this.bendingParam + ". Maximum allowed=" +
									   10.0 + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// was a value for the elasticity parameter specified?
			if (line.hasOption(DiffeoRegister.ELASTICITY_OPTION.getOpt()))
			{
				try
				{
					// Same 0.0 to 10.0 inclusive range as the membrane parameter.
					this.elasticityParam = Double.valueOf(line.getOptionValue(DiffeoRegister.ELASTICITY_OPTION.getOpt()));
				} catch (NumberFormatException e)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: bad linear elasticity parameter value: " +
									   line.getOptionValue(DiffeoRegister.ELASTICITY_OPTION.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.elasticityParam < 0.0)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: invalid negative linear elasticity parameter" +
									   " value: " +
									   this.elasticityParam + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.elasticityParam > 10.0)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: invalid linear elasticity parameter value: " +
									   this.elasticityParam + ". Maximum allowed=" +
									   10.0 + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// was a value for the divergence parameter specified?
			if (line.hasOption(DiffeoRegister.DIVERGENCE_OPTION.getOpt()))
			{
				try
				{
					// Same 0.0 to 10.0 inclusive range as the membrane parameter.
					this.divergenceParam = Double.valueOf(line.getOptionValue(DiffeoRegister.DIVERGENCE_OPTION.getOpt()));
				} catch (NumberFormatException e)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: bad divergence parameter value: " +
									   line.getOptionValue(DiffeoRegister.DIVERGENCE_OPTION.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.divergenceParam < 0.0)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: invalid negative divergence parameter" +
									   " value: " +
									   this.divergenceParam + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.divergenceParam > 10.0)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: invalid divergence parameter value: " +
									   this.divergenceParam + ". Maximum allowed=" +
									   10.0 + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// was the intra-subject flag specified?
			if (line.hasOption(DiffeoRegister.INTRA_SUBJECT_OPTION.getOpt()))
				this.intraSubject = true;

			// was a number of movie frames specified?
			if (line.hasOption(DiffeoRegister.MOVIE_FRAMES_OPTION.getOpt()))
			{
				try
				{
					// Leaving movieFrames null means no movie is made. A value given here is not
					// range checked.
					this.movieFrames = Integer.valueOf(line.getOptionValue(DiffeoRegister.MOVIE_FRAMES_OPTION.getOpt()));
				} catch (NumberFormatException e)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: bad number of movie frames: " +
									   line.getOptionValue(DiffeoRegister.MOVIE_FRAMES_OPTION.getOpt()) +
									   " (must be integer).");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// was the write vector fields flag set?
			if (line.hasOption(DiffeoRegister.WRITE_OPTION.getOpt()))
				this.writeVectorFields = true;

			if (line.hasOption(DiffeoRegister.READ_OPTION.getOpt()) && line.hasOption(DiffeoRegister.READ_INVERT_OPTION.getOpt()))
			{
				System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: you may not specify both options " +
								   DiffeoRegister.READ_OPTION + " and " + DiffeoRegister.READ_INVERT_OPTION + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}

			// was a deforming vector fields image to be read in?
			if (line.hasOption(DiffeoRegister.READ_OPTION.getOpt()) || line.hasOption(DiffeoRegister.READ_INVERT_OPTION.getOpt()))
			{
				String vectorFieldFileName = null;
				// At this point exactly one of the two read options is present, because both
				// together were rejected above.
				if (line.hasOption(DiffeoRegister.READ_OPTION.getOpt()))
					vectorFieldFileName = line.getOptionValue(DiffeoRegister.READ_OPTION.getOpt());
				else  // otherwise, we must have found the read-invert option
				{
					vectorFieldFileName = line.getOptionValue(DiffeoRegister.READ_INVERT_OPTION.getOpt());
					// invertVectorFields is set only for read-invert and otherwise keeps its
					// default of false.
					this.invertVectorFields = true;
				}

				try
				{
					this.vectorFieldsImage = ImageUtils.getReadableImage(vectorFieldFileName);
				} catch (InvalidImageException e)
				{
					System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: could not read vector fields image: " +
									   e.getMessage());
					// A bad vector field image exits with INVALID_IMAGE_ERROR. A bad mask, fixed
					// or moving image exits with IMAGE_OPEN_ERROR instead.
					System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
				}
			}

			// was the write-results flag set?
			if (line.hasOption(Register.WRITE_RESULTS_OPTION.getOpt()))
				this.writeResults = true;

			// was the determinant flag set?
			if (line.hasOption(DiffeoRegister.DETERMINANT_OPTION.getOpt()))
				this.writeDeterminant = true;

			// Image arguments are handled last, so any option error exits before the fixed or
			// moving images are opened.
			parseImageArguments(line, options);
		} catch (UnrecognizedOptionException e)
		{
			System.err.println(e.getMessage());
			this.printUsage(options);
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		} catch (org.apache.commons.cli.ParseException e)
		{
			System.err.println(e.getMessage());
			this.printUsage(options);
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	} // parseCommandLine() method

	/**
	 * Parse command-line image arguments for the DiffeoRegister program.
	 * <p>
	 * This will call System.exit() if argument errors are found.
	 *
	 * @param line:    the CommandLine object resulting from previous command-line parsing.
	 * @param options: the Options object describing the options to be parsed.
	 */
	void parseImageArguments(final CommandLine line,
							 final Options options)
	{
		// get the non-option arguments
		String[] imageArgs = line.getArgs();
		// At least a fixed image and one moving image are needed. For example, three names give
		// one fixed image and two moving images.
		if (imageArgs == null ||
			imageArgs.length < 2)
		{
			System.err.println(DiffeoRegister.PROGRAM_NAME + ": ERROR: not enough arguments.");
			this.printUsage(options);
			System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
		}

		// get the fixed image
		String fixedName = imageArgs[0];
		try
		{
			this.fixedImage = ImageUtils.getReadableImage(fixedName);
		} catch (InvalidImageException e)
		{
			System.err.println(DiffeoRegister.PROGRAM_NAME +
							   ": ERROR: couldn't open fixed image (" +
							   fixedName + "): " +
							   e.getMessage() + ".");
			System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
		}

		// get the moving images
		this.movingImages = new ReadableImage[imageArgs.length - 1];
		for (int i = 0; i < this.movingImages.length; i++)
			try
			{
				this.movingImages[i] = ImageUtils.getReadableImage(imageArgs[i + 1]);
			} catch (InvalidImageException e)
			{
				System.err.println(DiffeoRegister.PROGRAM_NAME +
								   ": ERROR: couldn't open image to be registered (" +
								   imageArgs[i + 1] + "): " +
								   e.getMessage() + ".");
				// The run stops at the first moving image that cannot be opened. Later names are
				// not tried.
				System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
			}
	}

	/**
	 * Prints the usage message.
	 *
	 * @param options the instantiated command-line options.
	 */
	private void printUsage(final Options options)
	{
		// The trailing text is the positional argument synopsis, listing the fixed image first and
		// then one or more moving images.
		CommonOptions.printUsage(DiffeoRegister.PROGRAM_NAME,
								 options,
								 "fixedImage movingImage1 [movingImage2 movingImage3 ... ]");
	} // printUsage() method

} // DiffeoRegister class
