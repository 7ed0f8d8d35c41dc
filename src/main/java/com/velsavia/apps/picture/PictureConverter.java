/*
 * Command-line and GUI entry point that turns picture files into images. Options are built once in
 * the static block, and the constructor then acquires a license, registers the application and
 * checks the option set for duplicates. In console mode parseArguments fills the instance fields,
 * which are passed to a PictureConverterWorker; that worker is run and waited on. Otherwise a
 * ConverterDialog is shown and the main thread polls until the dialog asks to quit. The
 * constructor ends by exiting the JVM with an ExitStatus code rather than returning to main.
 */
package com.velsavia.apps.picture;

import com.velsavia.apps.convert.Converter;
import com.velsavia.apps.rawconvert.RawConverter;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.BodyPart;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.WritableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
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
 * Converts one or more pictures (e.g. PNG or JPEG) to an image.
 * <p>
 * Each picture is converted to a separate image, unless the pictures are stacked into a single 3-D image.
 * All stacked pictures must have the same dimensions.
 */
public class PictureConverter
{
	/**
	 * The name of the application.
	 */
	public static final String APP_NAME = "PictureConverter";

	/**
	 * Product name for licensing purposes.
	 */
	private static final String PRODUCT_NAME = "JimTools";

	/**
	 * Option for setting stack mode.
	 */
	private static final Option STACK_OPTION;

	/**
	 * Option for setting the comment.
	 */
	private static final Option COMMENT_OPTION;

	/**
	 * Option for setting the pixel size.
	 */
	private static final Option PIXEL_SIZE_OPTION;

	/**
	 * Option for setting the field of view.
	 */
	private static final Option FOV_OPTION;

	/**
	 * Option for setting the slice thickness.
	 */
	private static final Option SLICE_THICKNESS_OPTION;

	/**
	 * Option defining the output image type.
	 */
	private static final Option OUTPUT_TYPE_OPTION;

	/**
	 * List of all available options.
	 */
	private static final Options ALL_OPTIONS;

	/**
	 * List of exclusive options.
	 */
	private static final OptionGroup EXCLUSIVE_OPTIONS;

	static
	{
		// OptionBuilder keeps pending settings in static state that create() consumes. These three
		// calls must come straight before create("s"), or their settings would attach to a
		// different option.
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Stacks multiple pictures into a 3-D image." +
			" All input pictures must have the same dimensions.");
		OptionBuilder.withLongOpt("stack");
		STACK_OPTION = OptionBuilder.create("s");

		// add some options from RawConverter
		COMMENT_OPTION = (Option) RawConverter.COMMENT_OPTION.clone();
		// Cloning gives this class its own Option objects for ALL_OPTIONS instead of registering
		// RawConverter's instances directly.
		PIXEL_SIZE_OPTION = (Option) RawConverter.PIXEL_SIZE_OPTION.clone();
		FOV_OPTION = (Option) RawConverter.FOV_OPTION.clone();
		SLICE_THICKNESS_OPTION = (Option) RawConverter.SLICE_THICKNESS_OPTION.clone();
		OUTPUT_TYPE_OPTION = (Option) Converter.OUTPUT_TYPE_OPTION.clone();

		ALL_OPTIONS = new Options();
		EXCLUSIVE_OPTIONS = new OptionGroup();
		// Every option the parser will accept must be added here. An option left out of
		// ALL_OPTIONS makes the parser throw UnrecognizedOptionException instead of setting a
		// field in parseArguments.
		PictureConverter.ALL_OPTIONS.addOption(CommonOptions.HELP);
		PictureConverter.ALL_OPTIONS.addOption(CommonOptions.VERSION);
		PictureConverter.ALL_OPTIONS.addOption(CommonOptions.VERBOSE);
		PictureConverter.ALL_OPTIONS.addOption(PictureConverter.STACK_OPTION);
		PictureConverter.ALL_OPTIONS.addOption(PictureConverter.COMMENT_OPTION);
		PictureConverter.ALL_OPTIONS.addOption(PictureConverter.PIXEL_SIZE_OPTION);
		PictureConverter.ALL_OPTIONS.addOption(PictureConverter.FOV_OPTION);
		PictureConverter.ALL_OPTIONS.addOption(PictureConverter.SLICE_THICKNESS_OPTION);
		PictureConverter.ALL_OPTIONS.addOption(PictureConverter.OUTPUT_TYPE_OPTION);
		PictureConverter.ALL_OPTIONS.addOption(DCMImage.MODALITY_OPTION);
		PictureConverter.ALL_OPTIONS.addOption(DCMImage.BODY_PART_OPTION);
		PictureConverter.ALL_OPTIONS.addOption(DCMImage.PAT_NAME_OPTION);
		PictureConverter.ALL_OPTIONS.addOption(DCMImage.PAT_ID_OPTION);
		PictureConverter.ALL_OPTIONS.addOption(DCMImage.PAT_POSITION_OPTION);
		PictureConverter.ALL_OPTIONS.addOption(DCMImage.PAT_DOB_OPTION);
		PictureConverter.ALL_OPTIONS.addOption(DCMImage.STUDY_ID_OPTION);
		PictureConverter.ALL_OPTIONS.addOption(DCMImage.SERIES_NUMBER_OPTION);
		PictureConverter.ALL_OPTIONS.addOption(DCMImage.SCAN_PLANE_OPTION);
		PictureConverter.ALL_OPTIONS.addOption(DCMImage.LATERALITY_OPTION);
		// Placing pixel size and field of view in one OptionGroup makes the parser reject a
		// command line that gives both. That rejection arrives as a commons-cli ParseException and
		// is reported by the handler at the end of parseArguments.
		PictureConverter.EXCLUSIVE_OPTIONS.addOption(PictureConverter.PIXEL_SIZE_OPTION);
		PictureConverter.EXCLUSIVE_OPTIONS.addOption(PictureConverter.FOV_OPTION);
		PictureConverter.ALL_OPTIONS.addOptionGroup(EXCLUSIVE_OPTIONS);
	}

	/**
	 * Whether to stack multiple pictures into a 3-D image.
	 */
	private boolean stackMode = false;

	/**
	 * The comment to store in the image (if it has one).
	 */
	private String comment = "Created by PictureConverter";

	/**
	 * The slice thickness, if this is a 3-D image/movie.
	 */
	private float sliceThickness = 1.0f;

	/**
	 * The field-of-view sizes.
	 * <p>
	 *    One of fieldOfView and pixelSize must be null.
	 */
	private float[] fieldOfView = null;

	/**
	 * The pixel sizes.
	 * <p>
	 *    One of fieldOfView and pixelSize must be null.
	 */
	private float[] pixelSize = null;

	/**
	 * The imaging modality.
	 */
	private Modality patientInfo = null;

	/**
	 * Information about the body part imaged.
	 */
	private BodyPart bodyPart = null;

	/**
	 * Field for left-right laterality.
	 */
	private Laterality laterality = null;

	/**
	 * Name of the patient.
	 */
	private String patientName = null;

	/**
	 * Patient ID.
	 */
	private String patientId = null;

	/**
	 * Position of the patient in the scanner.
	 */
	private PatientPosition patientPosition = null;

	/**
	 * Date of birth of the patient.
	 */
	private Date birthDate = null;

	/**
	 * The study ID.
	 */
	private String studyId = null;

	/**
	 * The series number.
	 */
	private Integer seriesNumber = null;

	/**
	 * The scan plane.
	 */
	private MostLikePlane scanPlane = null;

	/**
	 * The files to convert.
	 */
	private File[] inputFiles = null;

	/**
	 * Whether to print out extra information during conversion.
	 */
	private boolean verbose = false;

	/**
	 * The type of output image.
	 */
	private Class<? extends WritableImage> outputType = Converter.PREFERRED_IMAGE_CLASS;

	/**
	 * Launches a PictureConverter application.
	 *
	 * @param args the command-line arguments.
	 */
	public static void main(String[] args)
	{
		// The constructor does all the work and exits the JVM, so the new object is never kept.
		new PictureConverter(args);
	}

	/**
	 * Constructor - responsible for launching the GUI and/or doing the conversion in the background.
	 *
	 * @param args the command-line arguments.
	 */
	private PictureConverter(String[] args)
	{

		// Platform setup runs first, because license acquisition, registration and the
		// console-mode query below all go through Platform.
		Platform.initialise();

		// With no license the process exits with NO_LICENSE before any option is looked at.
		License license = License.acquire(PRODUCT_NAME, Build.getMajorVersion());
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());

		Platform.registerApplication(APP_NAME, license);

		// This runs after the static block has filled ALL_OPTIONS, so the check sees the complete
		// option set, including the cloned and DICOM options.
		CommonOptions.checkForDuplicateOptions(ALL_OPTIONS);

		boolean consoleMode = Platform.isConsoleMode();

		// get the output type, as defined in the property "OutputType"
		String outputTypeName = System.getProperty("OutputType");
		// A null or blank OutputType property keeps the default class. Because parseArguments runs
		// afterwards, an output-type option on the command line overrides this property.
		if (outputTypeName != null && outputTypeName.trim().length() > 0)
			this.outputType = Converter.imageClassForName(outputTypeName);

		if (consoleMode)
		{
			// parseArguments may exit the process itself, for help, version or bad input. When it
			// returns, inputFiles holds at least one file.
			parseArguments(args);
			PictureConverterWorker worker = null; // the conversion worker thread
			try
			{
				// The console constructor gives the worker no dialog and no image store, and sets
				// writeOutput true, so each result is written to file. The worker constructor
				// rejects a negative slice thickness, and a zero one in stack mode. For example, a
				// thickness of 0 with the stack option lands in the catch below with
				// INVALID_ARGUMENT.
				worker = new PictureConverterWorker(
					this.inputFiles,
					this.stackMode,
					this.pixelSize,
					this.fieldOfView,
					this.sliceThickness,
					this.outputType,
					this.comment,
					this.patientInfo,
					this.bodyPart,
					this.laterality,
					this.patientName,
					this.patientId,
					this.patientPosition,
					this.birthDate,
					this.studyId,
					this.seriesNumber,
					this.scanPlane,
					this.verbose);
			}
			catch (InvalidArgumentException iae)
			{
				System.err.println(PictureConverter.APP_NAME + ": conversion failed: " + iae.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}
			catch (CancelledException ce)
			{
				// System.exit does not return, so when a catch runs, the execute call below is
				// never reached with a null worker.
				System.err.println(PictureConverter.APP_NAME + ": cancelled.");
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}

			// execute starts the background work, and get blocks this thread until doInBackground
			// has returned its ExitStatus.
			worker.execute();
			try
			{
				// errorMessage is printed whenever the worker set it. Only a non-NORMAL status
				// exits here; NORMAL falls through to the final exit.
				ExitStatus exitStatus = worker.get();
				if (worker.errorMessage != null)
					System.err.println(PictureConverter.APP_NAME + ": ERROR: " + worker.errorMessage + ".");
				if (exitStatus != ExitStatus.NORMAL)
					System.exit(exitStatus.getStatus());
			}
			catch (InterruptedException | CancellationException ice)
			{
				// An interrupted wait and a cancelled worker both map to CANCELLED_BY_USER, with
				// no message printed.
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
			catch (ExecutionException ee)
			{
				// ExecutionException wraps a throwable that escaped doInBackground. It is reported
				// with a stack trace and INTERNAL_ERROR.
				System.err.println(PictureConverter.APP_NAME + ": ERROR: " + ee.getMessage() + ".");
				ee.printStackTrace();
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
		}
		else
		{
			// make sure that the default directory for user interaction is set properly:
			File workingDir = Util.getPreferredStartupDirectory();
			// The preferred directory is only used if it exists and is a directory; otherwise
			// user.dir stays unchanged.
			if (workingDir != null && workingDir.exists() && workingDir.isDirectory())
				System.setProperty("user.dir", workingDir.getPath());

			// in GUI mode, initialise the main window
			ConverterDialog dialog = new ConverterDialog();
			dialog.setVisible(true);
			// The main thread polls the dialog's quitMe flag every 100 ms and does nothing else,
			// so the conversion work runs from the dialog. If this wait is interrupted, the
			// process exits with INVALID_ARGUMENT.
			while (!dialog.quitMe)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ei)
				{
					System.err.println(PictureConverter.APP_NAME + ": ERROR: interrupted - exiting.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
		}
		// This exit is reached after a NORMAL console conversion or after the dialog sets quitMe.
		System.exit(ExitStatus.NORMAL.getStatus());
	}

	/**
	 * Parses the command line arguments.
	 *
	 * @param arguments the command line arguments
	 */
	private void parseArguments(String[] arguments)
	{
		// One parse against ALL_OPTIONS yields the CommandLine. Each later check reads an option
		// by its short name from getOpt.
		CommandLineParser parser = new GnuParser();
		try
		{
			CommandLine commandLine = parser.parse(PictureConverter.ALL_OPTIONS, arguments);

			// Help is checked before version, so a command line with both prints usage and exits
			// with HELP_REQUESTED.
			if (commandLine.hasOption(CommonOptions.HELP.getOpt()))
			{
				printUsage();
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}

			if (commandLine.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}

			if (commandLine.hasOption(CommonOptions.VERBOSE.getOpt()))
				this.verbose = true;

			if (commandLine.hasOption(PictureConverter.STACK_OPTION.getOpt()))
				this.stackMode = true;

			// A given comment replaces the default "Created by PictureConverter" text.
			if (commandLine.hasOption(PictureConverter.COMMENT_OPTION.getOpt()))
				this.comment = commandLine.getOptionValue(PictureConverter.COMMENT_OPTION.getOpt());

			if (commandLine.hasOption(PictureConverter.SLICE_THICKNESS_OPTION.getOpt()))
			{
				try
				{
					String entry = commandLine.getOptionValue(PictureConverter.SLICE_THICKNESS_OPTION.getOpt());
					// A negative value only prints a warning here and is kept. The worker
					// constructor then rejects it, so the process still exits with
					// INVALID_ARGUMENT. Text that is not a number exits at once.
					this.sliceThickness = Float.parseFloat(entry);
					if (this.sliceThickness < 0.0f)
						System.err.println(APP_NAME + ": invalid slice thickness (" + this.sliceThickness +
							"): must be non-negative.");
				}
				catch (NumberFormatException e)
				{
					System.err.println(APP_NAME + ": bad slice thickness (" +
						commandLine.getOptionValue(PictureConverter.SLICE_THICKNESS_OPTION.getOpt()) +
						").");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (commandLine.hasOption(PictureConverter.FOV_OPTION.getOpt()))
			{
				String entry = commandLine.getOptionValue(PictureConverter.FOV_OPTION.getOpt());
				// Exactly two values, width then height, are required, and each must be strictly
				// positive. For example, one value gives length 1 and exits with INVALID_ARGUMENT.
				this.fieldOfView = RawConverter.parseFloats(entry);
				if (this.fieldOfView.length != 2)
				{
					System.err.println(PictureConverter.APP_NAME + ": couldn't parse Field of View size from " +
						entry + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.fieldOfView[0] <= 0)
				{
					System.err.println(
						PictureConverter.APP_NAME + ": invalid horizontal FoV size (must be positive).");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.fieldOfView[1] <= 0)
				{
					System.err.println(
						PictureConverter.APP_NAME + ": invalid vertical FoV size (must be positive).");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (commandLine.hasOption(PictureConverter.PIXEL_SIZE_OPTION.getOpt()))
			{
				String entry = commandLine.getOptionValue(PictureConverter.PIXEL_SIZE_OPTION.getOpt());
				// The same rules as the field-of-view option apply: exactly two values, each
				// strictly positive.
				this.pixelSize = RawConverter.parseFloats(entry);
				if (this.pixelSize.length != 2)
				{
					System.err.println(PictureConverter.APP_NAME + ": couldn't parse pixel sizes from " +
						entry + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.pixelSize[0] <= 0)
				{
					System.err.println(
						PictureConverter.APP_NAME + ": invalid horizontal pixel size (must be positive).");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (this.pixelSize[1] <= 0)
				{
					System.err.println(
						PictureConverter.APP_NAME + ": invalid vertical pixel size (must be positive).");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			// This catches the case where both sizes were set despite the option group. The exit
			// code here is NOT_ENOUGH_ARGUMENTS, not INVALID_ARGUMENT.
			if (this.fieldOfView != null && this.pixelSize != null)
			{
				System.err.println(
					PictureConverter.APP_NAME + ": options -F and -Z are mutually exclusive.");
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

			// optional DICOM details
			if (commandLine.hasOption(DCMImage.MODALITY_OPTION.getOpt()))
			{
				try
				{
					// The parsed modality is stored in the field named patientInfo, which the
					// worker receives as its modality argument.
					this.patientInfo = Modality.forName(
						commandLine.getOptionValue(DCMImage.MODALITY_OPTION.getOpt()));
				}
				catch (InvalidArgumentException iae)
				{
					System.err.println(
						PictureConverter.APP_NAME + ": invalid modality: " + iae.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (commandLine.hasOption(DCMImage.BODY_PART_OPTION.getOpt()))
			{
				try
				{
					this.bodyPart = BodyPart.getInstance(
						commandLine.getOptionValue(DCMImage.BODY_PART_OPTION.getOpt()));
				}
				catch (InvalidArgumentException iae)
				{
					System.err.println(
						PictureConverter.APP_NAME + ": invalid body part: " + iae.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (commandLine.hasOption(DCMImage.LATERALITY_OPTION.getOpt()))
			{
				try
				{
					this.laterality = Laterality.getInstance(
						commandLine.getOptionValue(DCMImage.LATERALITY_OPTION.getOpt()));
				}
				catch (InvalidArgumentException iae)
				{
					System.err.println(
						PictureConverter.APP_NAME + ": invalid laterality: " + iae.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (commandLine.hasOption(DCMImage.PAT_NAME_OPTION.getOpt()))
				this.patientName = commandLine.getOptionValue(DCMImage.PAT_NAME_OPTION.getOpt());
			if (commandLine.hasOption(DCMImage.PAT_ID_OPTION.getOpt()))
				this.patientId = commandLine.getOptionValue(DCMImage.PAT_ID_OPTION.getOpt());
			if (commandLine.hasOption(DCMImage.PAT_DOB_OPTION.getOpt()))
			{
				String patientDOBString = commandLine.getOptionValue(DCMImage.PAT_DOB_OPTION.getOpt());
				try
				{
					// The date is parsed with DCMImage's birth-date format. Text that does not
					// match exits with INVALID_ARGUMENT and the parser's message.
					this.birthDate = DCMImage.getBirthDateFormat().parse(patientDOBString);
				}
				catch (ParseException pe)
				{
					System.err.println(
						PictureConverter.APP_NAME + ": invalid date-of-birth: " + pe.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (commandLine.hasOption(DCMImage.STUDY_ID_OPTION.getOpt()))
				this.studyId = commandLine.getOptionValue(DCMImage.STUDY_ID_OPTION.getOpt());
			if (commandLine.hasOption(DCMImage.SERIES_NUMBER_OPTION.getOpt()))
			{
				try
				{
					// Any text Integer.parseInt rejects, including values beyond int range, exits
					// with INVALID_ARGUMENT.
					this.seriesNumber = Integer.parseInt(
						commandLine.getOptionValue(DCMImage.SERIES_NUMBER_OPTION.getOpt()));
				}
				catch (NumberFormatException e)
				{
					System.err.println(
						PictureConverter.APP_NAME + ": invalid series number: " +
							commandLine.getOptionValue(DCMImage.SERIES_NUMBER_OPTION.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (commandLine.hasOption(DCMImage.PAT_POSITION_OPTION.getOpt()))
				this.patientPosition = PatientPosition.getInstance(
					commandLine.getOptionValue(DCMImage.PAT_POSITION_OPTION.getOpt()));
			if (commandLine.hasOption(DCMImage.SCAN_PLANE_OPTION.getOpt()))
			{
				try
				{
					String scanPlaneName = commandLine.getOptionValue(DCMImage.SCAN_PLANE_OPTION.getOpt());
					this.scanPlane = MostLikePlane.getInstance(scanPlaneName);
					// A null or UNKNOWN plane is turned into an InvalidArgumentException, so it is
					// reported by the same catch as a failed lookup.
					if (this.scanPlane == null || this.scanPlane == MostLikePlane.UNKNOWN)
						throw new InvalidArgumentException(scanPlaneName);
				}
				catch (InvalidArgumentException iae)
				{
					System.err.println(
						PictureConverter.APP_NAME + ": invalid scan-plane: " + iae.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			// The command-line output type takes precedence over the OutputType property read in
			// the constructor.
			if (commandLine.hasOption(PictureConverter.OUTPUT_TYPE_OPTION.getOpt()))
				this.outputType = Converter.imageClassForName(
					commandLine.getOptionValue(PictureConverter.OUTPUT_TYPE_OPTION.getOpt()));

			// Arguments that are not options are the input picture paths. At least one is
			// required, and their order is kept in inputFiles.
			String[] remainingArgs = commandLine.getArgs();

			if (remainingArgs == null || remainingArgs.length < 1)
			{
				System.err.println(PictureConverter.APP_NAME + ": no inpiut files specified.");
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

			// Paths are only wrapped in File objects here; nothing checks that the files exist or
			// can be read.
			this.inputFiles = new File[remainingArgs.length];
			for (int i = 0; i < remainingArgs.length; i++)
				this.inputFiles[i] = new File(remainingArgs[i]);

		}
		catch (UnrecognizedOptionException uoe)
		{
			System.err.println(uoe.getMessage());
			printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (org.apache.commons.cli.ParseException e)
		{
			// This handler also covers parse errors such as a missing option argument or a clash
			// within the mutually exclusive group.
			System.err.println(e.getMessage());
			printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	}

	/**
	 * Prints usage information.
	 */
	static void printUsage()
	{
		// The generated option list is followed by a note that pixel size and field of view cannot
		// both be given.
		CommonOptions.printUsage(PictureConverter.APP_NAME,
			PictureConverter.ALL_OPTIONS,
			"file1 [file2 file3 ...]");
		System.err.println(
			"N.B. The options -Z and -F are mutually exclusive, but one must be specified if the pixels sizes can't" +
				" be inferred from the pictures.");
	}
}
