package com.velsavia.apps.cardiac;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PDF;
import com.velsavia.util.Util;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
 * The top-level class for providing a command-line application for segmental analysis of cardiac data.
 */
public class CardiacSegment
{
	/** The name of this program. */
	public final static String programName = "CardiacSegment";

	/** The license type required. */
	private final static String licenseName = "JimTools";

	/** Option to specify that the slices for the different time points are contiguous. */
	static final Option contiguousOption = (Option)CommonOptions.CONTIGUOUS.clone();

	/** Option to specify the number of time points in the input image. */
	static final Option nContrastsOption = (Option)CommonOptions.N_CONTRASTS.clone();

	/** Option to specify the split percentage between the epi- and endo-cardial ranges. */
	private final static Option percentSplitOption;

	/** Option to specify whether the analysis be done counter-clockwise from the insertion point (the default is clockwise). */
	private final static Option counterClockwiseOption;

	/**
	 * OptionBuilder keeps its settings in static state that create() consumes and resets. Each
	 * option's calls must therefore stay together and end with create() before the next option
	 * starts.
	 */
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specify the split percentage between the " +
			"endocardial and epicardial border as a percentage. " +
			"Must be an integer percentage value. The default is not to split the " +
			"analysis into endo- and epicardium.");
		OptionBuilder.withLongOpt("percent-split");
		OptionBuilder.withArgName("%");
		percentSplitOption = OptionBuilder.create("p");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specify that the segment analysis order is counter-clockwise " +
			"from the insertion point. The default is clockwise analysis order.");
		OptionBuilder.withLongOpt("counter-clockwise");
		counterClockwiseOption = OptionBuilder.create("u");
	}

	/** the possible command-line options. */
	private static final Options options = new Options();

	/**
	 * This block runs after the one above, so both options built there are already set. The
	 * CommonOptions entries are cloned, so the description and long option set here apply only to
	 * this program.
	 */
	static
	{
		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(CommonOptions.VERBOSE);
		options.addOption(PDF.PDF_OPTION);
		contiguousOption.setDescription("Specify that the different time points are contiguous in the input image(s).");
		options.addOption(contiguousOption);
		options.addOption(percentSplitOption);
		options.addOption(SegmentalAnalysisSelection.SEGMENTAL_ANALYSIS_SELECTION_OPTION);
		nContrastsOption.setDescription("Set the number of time points in the input image (necessary only when" +
			" a single input image is used).");
		nContrastsOption.setLongOpt("n-times");
		options.addOption(nContrastsOption);
		options.addOption(counterClockwiseOption);

		// add the options of each known analysis type
		for ( Class knownClass:SegmentalAnalysisSelection.getKnownClasses() )
		{
			try
			{
				// Every known analysis class must offer a public static getAnalysisOptions()
				// returning Option[], because invoke(null) works only on a static method. Any
				// failure becomes an InternalError, so the class cannot be initialised and the
				// program does not start.
				Method m = knownClass.getMethod("getAnalysisOptions");
				Option [] taskOptions = (Option [])m.invoke(null);

				for ( Option taskOption:taskOptions )
				{
					options.addOption(taskOption);
				}
			}
			catch ( Throwable t )
			{
				t.printStackTrace(System.err);
				throw new InternalError(t.getMessage());
			}
		}
	}

	/** The segmental analysis object to be used on the data. */
	SegmentalAnalysis analysis = null;

	/** Consider the input time points contiguous? */
	boolean contiguous = false;

	/** Analyse segments counter-clockwise from the insertion point (default is clockwise). */
	boolean counterClockwise = false;

	/** If non-null, this is the divider between the epi- and endocardium. */
	Integer splitPercent = null;

	/** Write a PDF format report of the results? */
	private boolean pdfReport = false;

	/** Print verbose messages? */
	boolean verbose = false;

	/** The input images. */
	ReadableImage [] images = null;

	/** The file containing the input ROIs. */
	File roiFile = null;

	/** The number of time points in the image (if applicable). */
	Integer timePoints = null;

	/**
	 * No-argument constructor.
	 */
	CardiacSegment()
	{
	}

	/**
	 * Standard main method.
	 *
	 * @param argv the command line arguments.
	 */
	public static void main(final String []argv)
	{
		new CardiacSegment(argv);
	} // main method


	/**
	 * Constructor for the command-line version.
	 *
	 * @param argv the command line arguments.
	 */
	private CardiacSegment(final String []argv)
	{
		Platform.initialize();

		// acquire a license
		License license = License.acquire(licenseName, Build.getMajorVersion());

		// Without a license the program exits before any option is parsed or any window is shown.
		if ( license == null )
			System.exit(ExitStatus.NO_LICENSE.getStatus());

		// register the program name with its license
		Platform.registerProgram(programName, license);

		// Runs after the analysis options were merged in above, since two analyses could bring the
		// same option.
		CommonOptions.checkForDuplicateOptions(options);

		if ( Platform.isCommandLine() )
		{
			// command-line version
			this.parseCommandLine(argv, options, programName);

			// create a SegmentalAnalysisWorker to do the real work (in a background thread)
			SegmentalAnalysisWorker worker = null;
			try
			{
				worker = new SegmentalAnalysisWorker(programName,
					this.images,
					this.roiFile,
					this.timePoints,
					this.contiguous,
					this.counterClockwise,
					this.splitPercent,
					this.analysis,
					this.pdfReport,
					this.verbose);
			}
			catch ( InvalidArgumentException iae )
			{
				System.err.println(programName + ": ERROR: invalid argument: " + iae.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}
			catch ( InvalidImageException ie )
			{
				System.err.println(programName + ": ERROR: " + ie.getMessage() + ".");
				System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
			}
			// Reached only with a constructed worker, since each catch above exits.
			worker.execute();

			// wait for the worker to finish
			try
			{
				// Blocks until the background work ends. The exit status comes from the worker,
				// and its error message, if any, is printed first.
				ExitStatus status = worker.get();
				if ( worker.errorMessage != null )
					System.err.println(programName + ": ERROR: " + worker.errorMessage + ".");
				System.exit(status.getStatus());
			}
			catch ( InterruptedException ie )
			{
				System.err.println(programName + ": interrupted.");
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
			catch ( CancellationException ce )
			{
				System.err.println(programName + ": cancelled.");
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
			catch ( ExecutionException ee )
			{
				System.err.println(programName + ": ERROR: execution error: " + ee.getMessage() +".");
				ee.printStackTrace();
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
		}
		else
		{
			// GUI version of the program
			// set the current directory to the preferred one
			File preferredDirectory = Util.getPreferredStartupDirectory();
			// Only an existing directory replaces user.dir; otherwise the start-up directory is
			// kept.
			if ( (preferredDirectory != null) && preferredDirectory.exists() && preferredDirectory.isDirectory() )
				System.setProperty("user.dir", preferredDirectory.getPath());

			// create the frame, which handles the execution of the work
			CardiacSegmentalAnalysisFrame frame = new CardiacSegmentalAnalysisFrame();

			// show the frame
			frame.setVisible(true);

			// sit around until the program finishes
			while ( !frame.quitMe )
			{
				// Polls every 100 ms. An interrupt is ignored, so only the frame setting quitMe
				// ends the wait.
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					// do nothing
				}
			}
		}

		// Only the GUI path gets here; every command-line outcome has already exited with its own
		// status.
		System.exit(ExitStatus.NORMAL.getStatus());

	} // main constructor


	/**
	 * Goes through the command line options and configures the program.
	 *
	 * @param args    the program arguments
	 * @param options the command-line options
	 * @param progName    the name of the program
	 */
	void parseCommandLine(String[] args, Options options, String progName)
	{
		CommandLineParser parser = new GnuParser();

		// parse the command line, override the defaults where necessary
		try
		{
			CommandLine line = parser.parse(options, args);

			// Help and version are honoured before anything else is checked, so they work even
			// without image or ROI arguments.
			if ( line.hasOption(CommonOptions.HELP.getOpt()) )
			{
				printUsage(progName, options);
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}

			if ( line.hasOption(CommonOptions.VERSION.getOpt()) )
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}

			if ( !line.hasOption(SegmentalAnalysisSelection.SEGMENTAL_ANALYSIS_SELECTION_OPTION.getOpt()) )
				throw new ParseException("Missing required option: " + SegmentalAnalysisSelection.SEGMENTAL_ANALYSIS_SELECTION_OPTION.getOpt());

			if ( line.hasOption(CommonOptions.VERBOSE.getOpt()) )
			{
				this.verbose = true;
			}

			if ( line.hasOption(PDF.PDF_OPTION.getOpt()) )
			{
				this.pdfReport = true;
			}

			if ( line.hasOption(contiguousOption.getOpt()) )
			{
				this.contiguous = true;
			}

			if ( line.hasOption(counterClockwiseOption.getOpt()) )
			{
				this.counterClockwise = true;
			}

			if ( line.hasOption(nContrastsOption.getOpt()) )
			{
				try
				{
					this.timePoints = Integer.valueOf(line.getOptionValue(nContrastsOption.getOpt()));
				}
				catch ( NumberFormatException nfe )
				{
					System.err.println(programName + ": ERROR: invalid number of time points: " + nfe.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if ( line.hasOption(percentSplitOption.getOpt()) )
			{
				try
				{
					this.splitPercent = Integer.valueOf(line.getOptionValue(percentSplitOption.getOpt()));
				}
				catch ( NumberFormatException nfe )
				{
					System.err.println(programName + ": ERROR: invalid endo- / epi-cardium split percentage: " + nfe.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				// Reached only with a parsed value, since the catch exits. The 1..99 range leaves
				// both the endo- and the epicardial part non-empty.
				if ( (this.splitPercent < 1) || (this.splitPercent > 99) )
				{
					System.err.println(programName + ": ERROR: invalid endo- / epi-cardium split percentage (" + this.splitPercent +
						") must between 1 and 99 inclusive.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// get the SegmentalAnalysis Constructor
			Constructor taskConstructor;
			Class analysisClass = null;
			try
			{
				// create a class representing the type of analysis required
				analysisClass = SegmentalAnalysisSelection.getAnalysisClass(line.getOptionValue(SegmentalAnalysisSelection.SEGMENTAL_ANALYSIS_SELECTION_OPTION.getOpt()));


				// now get the constructor
				Class [] constructorArgs = new Class [] {CommandLine.class, Boolean.class, Integer.class, Boolean.class, Boolean.class};
				try
				{
					// The analysis class needs a public constructor taking exactly (CommandLine,
					// Boolean, Integer, Boolean, Boolean) in this order; the booleans and
					// timePoints are boxed to match.
					taskConstructor = analysisClass.getConstructor(constructorArgs);
					try
					{
						// The analysis is built before the images are read, so with several input
						// images it receives timePoints as null, not the value derived further
						// down.
						this.analysis = (SegmentalAnalysis)taskConstructor.newInstance(
							line,
							this.contiguous,
							this.timePoints,
							this.pdfReport,
							this.verbose);
					}
					catch (InstantiationException e )
					{
						System.err.println(programName + ": ERROR: could not create " + analysisClass + ": " + e.getMessage() + ".");
						System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
					}
					catch (IllegalAccessException e )
					{
						System.err.println(programName + ": ERROR: illegal access: " + e.getMessage() + ".");
						System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
					}
					catch (InvocationTargetException e )
					{
						// The cause is the exception the analysis constructor threw; its message
						// is what gets shown.
						System.err.println(programName + ": ERROR: bad option: " + e.getCause().getMessage() + ".");
						System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
					}
				}
				catch (NoSuchMethodException e )
				{
					System.err.print(programName + ": ERROR: the " + analysisClass + " must be provided with a constructor " + analysisClass + "(");
					for ( int n = 0; n < constructorArgs.length; n++ )
					{
						System.out.print(constructorArgs[n].getName());
						if ( n != constructorArgs.length - 1 )
							System.out.print(",");
					}
					System.out.println(")");
					System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
				}
			}
			catch ( InvalidArgumentException iae )
			{
				System.err.println(programName + ": ERROR: invalid analysis type: " + iae.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}

			// get the input images and the ROI input file
			final String []imageNameArgs = line.getArgs();
			// At least one image plus the ROI file are needed.
			if ( (imageNameArgs == null) || (imageNameArgs.length < 2) )
			{
				System.err.println(programName + ": ERROR: not enough arguments.");
				printUsage(progName, options);
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

			// the last argument is the ROI input file.
			final int nInputImages = imageNameArgs.length - 1;
			this.images = new ReadableImage[nInputImages];
			for ( int i = 0; i < nInputImages; i++ )
			{
				try
				{
					this.images[i] = ImageUtils.getReadableImage(imageNameArgs[i]);
				}
				catch ( InvalidImageException ie )
				{
					System.err.println(programName + ": ERROR opening input file " + imageNameArgs[i] + ": " + ie.getMessage());
					System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
				}
			}

			// if there are multiple input images, check that the number of slices options is not used
			if ( nInputImages > 1 )
			{
				// With several images the number of time points comes from the files, so an
				// explicit value would conflict.
				if ( this.timePoints != null )
				{
					System.err.println(programName + ": ERROR: you may not specify the number of time points with multiple " +
						"input images.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}

				// With contiguous time points the first image's slice count is taken as the number
				// of time points. Otherwise each file is one time point, so three files give
				// three.
				if ( this.contiguous )
					this.timePoints = this.images[0].getNSlices();
				else
					this.timePoints = this.images.length; // the default, i.e. one time point per file
			}
			else // only a single input image
			{
				if ( this.timePoints == null )
				{
					System.err.println(programName + ": ERROR: please specify the number of time points in the input image with option -" +
						nContrastsOption.getOpt() + ".");
					System.exit(ExitStatus.CONFLICTING_ARGUMENTS.getStatus());
				}

				// The slices must split evenly into time points: 60 slices with 20 time points
				// give 3 per time point, while 61 is rejected.
				if ( this.images[0].getTotalNSlices() % this.timePoints != 0 )
				{
					System.err.println(programName + ": ERROR: total number of slices (" + this.images[0].getTotalNSlices() +
						") is not a multiple of the number of time points (" + this.timePoints + ").");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// the ROI input file is the last argument
			this.roiFile = new File(imageNameArgs[imageNameArgs.length - 1]);
		}
		catch ( UnrecognizedOptionException uoe )
		{
			System.err.println("unrecognised option :" + uoe.getMessage());
			printUsage(progName, options);
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (ParseException pe)
		{
			System.err.println(pe.getMessage());
			printUsage(progName, options);
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}

	} // parseCommandLine()


	/**
	 * Prints usage information for this application.
	 *
	 * @param progName name of Program
	 * @param options  Options object describing valid options
	 */
	static void printUsage(String progName, Options options)
	{
		// The trailing arguments are one or more images, then the ROI file last.
		CommonOptions.printUsage(progName, options, "image1 [image2 image3 ... imageN] roiFile");
	} // printUsage()


} // CardiacSegment class
