package com.velsavia.apps.msiconvert;

import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.DateTimeUtil;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.license.License;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * <p>
 * A program to convert multi-slice images to different formats.
 * </p>
 * <p>
 * Header fields such as the modality, body part, laterality, patient details,
 * study ID, series number, patient position and scan plane can be set with
 * command-line arguments.
 * </p>
 * <p>
 * By default MSIConverter will store all of the converted images in the same
 * directory as the source image, with the same name but with an extension consistent
 * with the required format. You can override this behaviour using the <code>-r</code>
 * option.
 * </p>
 * <p>
 * A list of supported options will be given when the program is run
 * without any arguments.
 * </p>
 */

public class MSIConverter
{
	////////////////////////// constants ////////////////////////////////

	/**
	 * The name by which this application is known.
	 */
	private static final String APP_NAME = "MSIConverter";

	////////////////////////// members //////////////////////////////////

	/**
	 * The option for setting the root directory for the stored images.
	 */
	public static final Option ROOT_OPTION;

	/**
	 * OptionBuilder holds its settings in static state until create() builds the option and resets
	 * them, so each block must end with create() before another option is started.
	 */
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies the root directory for image storage." +
					      " Converted images will be stored with the same directory structure" +
					      " as the input images, but with the specified root directory." +
					      " The default is to store the converted images alongside the source images.");
		OptionBuilder.withLongOpt("root");
		OptionBuilder.withArgName("dir");
		OptionBuilder.withType("");
		ROOT_OPTION = OptionBuilder.create("r");
	}


	/**
	 * The option for giving all converted images the same study instance UID,
	 * study date/time and frame-of-reference UID.
	 */
	public static final Option ONE_STUDY_OPTION;
	/**
	 * Takes no argument; the flag's presence alone turns on one-study mode.
	 */
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Give all converted images the same study instance UID," +
					      " study date/time and frame-of-reference UID");
		OptionBuilder.withLongOpt("one-study");
		OptionBuilder.withType("");
		ONE_STUDY_OPTION = OptionBuilder.create("s");
	}

	/**
	 * A collection of options for the program, bundled up for convenience.
	 */
	private static final Options OPTIONS = new Options();

	/**
	 * Static initialisers run in textual order, so ROOT_OPTION and ONE_STUDY_OPTION are already
	 * built here; moving this block above their blocks would add null options.
	 */
	static
	{
		MSIConverter.OPTIONS.addOption(CommonOptions.HELP);
		MSIConverter.OPTIONS.addOption(CommonOptions.VERSION);
		MSIConverter.OPTIONS.addOption(CommonOptions.VERBOSE);
		MSIConverter.OPTIONS.addOption(MSIConverter.ROOT_OPTION);
		MSIConverter.OPTIONS.addOption(DCMImage.MODALITY_OPTION);
		MSIConverter.OPTIONS.addOption(DCMImage.BODY_PART_OPTION);
		MSIConverter.OPTIONS.addOption(DCMImage.LATERALITY_OPTION);
		MSIConverter.OPTIONS.addOption(DCMImage.PAT_NAME_OPTION);
		MSIConverter.OPTIONS.addOption(DCMImage.PAT_ID_OPTION);
		MSIConverter.OPTIONS.addOption(DCMImage.PAT_DOB_OPTION);
		MSIConverter.OPTIONS.addOption(DCMImage.PAT_POSITION_OPTION);
		MSIConverter.OPTIONS.addOption(DCMImage.STUDY_ID_OPTION);
		MSIConverter.OPTIONS.addOption(MSIConverter.ONE_STUDY_OPTION);
		MSIConverter.OPTIONS.addOption(DCMImage.SERIES_NUMBER_OPTION);
		MSIConverter.OPTIONS.addOption(DCMImage.SCAN_PLANE_OPTION);
	}

	/**
	 * A list of the available writable image classes.
	 */
	static final List<Class<? extends WritableImage>> WRITABLE_IMAGE_CLASSES = ImageUtils.getWritableImageClasses();

	/**
	 * A string array to hold all of the available writable image types.
	 */
	static final String[] WRITABLE_IMAGE_NAMES = new String[WRITABLE_IMAGE_CLASSES.size()];

	/**
	 * The root directory for storing converted images. Possibly null, in which case images are stored with their source image.
	 */
	private File rootDir = null;

	/**
	 * The possibly overridden {@link Modality}.
	 */
	private Modality modality = null;

	/**
	 * The possibly overridden {@link BodyPart}.
	 */
	private BodyPart bodyPart = null;

	/**
	 * The possibly overridden {@link Laterality}.
	 */
	private Laterality laterality = null;

	/**
	 * Possibly overridden patient name.
	 */
	private String patientName = null;

	/**
	 * Possibly overridden patient ID.
	 */
	private String patientID = null;

	/**
	 * Possibly overridden patient date of birth.
	 */
	private Date patientDoB = null;

	/**
	 * Possibly overridden study ID.
	 */
	private String studyID = null;

	/**
	 * Whether the output images should be given the same study instance UID,
	 * study date/time and frame-of-reference UID.
	 */
	private boolean oneStudy = false;

	/**
	 * Possibly overridden series number.
	 */
	private Integer seriesNumber = null;

	/**
	 * Possibly overridden {@link PatientPosition}.
	 */
	private PatientPosition patientPosition = null;

	/**
	 * Possibly overridden {@link MostLikePlane}.
	 */
	private MostLikePlane scanPlane = null;

	/**
	 * Verbose mode.
	 */
	private boolean verbose = false;

	/**
	 * The input file name arguments.
	 */
	private String[] inputFiles;

	/**
	 * The output format.
	 */
	private Class<? extends WritableImage> outputClass = NIFTIImage.class;

	/**
	 * The output image.
	 */
	private WritableImage outputImage = null;

	///////////////////////////////////////////////////////////////////
	//                       CONSTRUCTORS                            //
	///////////////////////////////////////////////////////////////////

	/**
	 * The main program.
	 *
	 * @param args the command line.
	 */
	public static void main(String[] args)
	{
		new MSIConverter(args);
	}

	/**
	 * Constructor.
	 *
	 * @param args the command line arguments.
	 */
	private MSIConverter(final String[] args)
	{
		Platform.setDebug(true);
		Platform.init(MSIConverter.APP_NAME, (License) null);

		// check the options for duplicates
		CommonOptions.checkForDuplicateOptions(MSIConverter.OPTIONS);

		// set up the list of writable image names
		for (int i = 0; i < WRITABLE_IMAGE_CLASSES.size(); i++)
			WRITABLE_IMAGE_NAMES[i] = ImageUtils.getWritableImageCommonName(WRITABLE_IMAGE_CLASSES.get(i));

		// check if the output type property has been set
		String outputTypeString = System.getProperty("OutputType");
		// The OutputType property replaces the NIFTI default and must equal one of the common
		// names exactly; an unknown name lists the valid names and exits before any arguments are
		// parsed.
		if (outputTypeString != null)
		{
			boolean typeNotFound = true;
			for (int i = 0; i < WRITABLE_IMAGE_CLASSES.size(); i++)
			{
				if (outputTypeString.equals(WRITABLE_IMAGE_NAMES[i]))
				{
					outputClass = WRITABLE_IMAGE_CLASSES.get(i);
					typeNotFound = false;
					break;
				}
			}
			if (typeNotFound)
			{
				System.err.println("Unrecognised OutputType: " + outputTypeString);
				System.err.print("Specify one of: ");
				for (int i = 0; i < WRITABLE_IMAGE_NAMES.length; i++)
					System.err.print(WRITABLE_IMAGE_NAMES[i] + " ");
				System.err.println();
				System.exit(ExitStatus.INVALID_PROPERTY_VALUE.getStatus());
			}
		}

		// The writable image names are filled in above before parsing because printUsage, which
		// parsing may call, lists them.
		this.parseArguments(args);
		String outputClassName = ImageUtils.getWritableImageCommonName(this.outputClass);

		// One study UID, frame-of-reference UID and scan time are made per run and shared by every
		// converted image, including those found in subdirectories; they are applied only in
		// one-study mode.
		Uid studyUid = new Uid("Study Instance UID");
		Date scanTime = new Date();
		Uid frameOfReferenceUid = new Uid("Frame of Reference UID");

		try
		{
			// A CancelledException abandons all remaining inputs, whereas other per-image errors
			// are reported inside convertImage and the loop continues.
			for (String s : this.inputFiles) {
				this.convertImage(s, studyUid, frameOfReferenceUid, scanTime, outputClass, outputClassName, rootDir);
			}
		}
		catch (CancelledException e)
		{
			System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
		}
	} // MSIConverter main constructor method


	/**
	 * Converts a single image. If the image name refers to a directory, then all images in that directory are converted recursively.
	 *
	 * @param path the input image or directory.
	 * @param studyUid the study instance UID used in one-study mode.
	 * @param frameOfReferenceUid the frame-of-reference UID used in one-study mode.
	 * @param scanDate the scan date used in one-study mode.
	 * @param outputClass the output image class.
	 * @param outputClassName the common name of the output image class.
	 * @param rootDir the directory for the converted images, or null to store them alongside the source.
	 */
	private void convertImage(
		final String path,
		final Uid studyUid,
		final Uid frameOfReferenceUid,
		final Date scanDate,
		final Class<? extends WritableImage> outputClass,
		final String outputClassName,
		File rootDir)
	{
		File inputFile = new File(path);
		// Missing or unreadable paths are reported and skipped, so one bad argument does not end
		// the run.
		if (!inputFile.exists())
		{
			System.err.println(APP_NAME + ": ERROR: file " + path + " does not exist.");
			return;
		}
		if (!inputFile.canRead())
		{
			System.err.println(APP_NAME + ": ERROR: file " + path + " cannot be read.");
			return;
		}
		// Directories are walked recursively, and each level appends its own name to rootDir to
		// mirror the input tree. For example, root /out and input dir scans/sub give
		// /out/scans/sub/<image>. With no root, images stay beside their sources.
		if (inputFile.isDirectory())
		{
			String fileName = inputFile.getName();
			if (rootDir != null)
				rootDir = new File(rootDir, fileName);
			String[] dirList = inputFile.list();
			for (String s : dirList) {
				this.convertImage(new File(inputFile, s).getPath(), studyUid, frameOfReferenceUid, scanDate, outputClass, outputClassName, rootDir);
			}
		}
		else
		{
			// try-with-resources closes the input image on every exit, including the early returns
			// below.
			try (ReadableImage inImage = ImageUtils.getReadableImage(path))
			{
				Class<? extends ReadableImage> inputClass = inImage.getClass();

				// check whether input image type is the same as output
				if (inputClass == outputClass)
				{
					System.err.println(APP_NAME + ": ERROR: " + path + " is already a " + outputClassName + " image; not saved.");
					return;
				}

				try
				{
					// The output image is kept in a field and replaced for each converted file.
					this.outputImage = ImageUtils.getWritableImage(inImage, outputClass);
				}
				catch (InvalidImageException e)
				{
					System.err.println(APP_NAME + ": ERROR: could not create output image: " + e.getMessage() + ".");
					return;
				}

				try
				{
					// Each header override is applied only when given on the command line; a null
					// field leaves the value the output image was created with.
					if (this.modality != null)
						this.outputImage.setModality(this.modality);
					if (this.bodyPart != null)
						this.outputImage.setBodyPart(this.bodyPart);
					if (this.laterality != null)
						this.outputImage.setLaterality(this.laterality);
					if (this.patientName != null)
						this.outputImage.setPatientName(this.patientName);
					if (this.patientID != null)
						this.outputImage.setPatientID(this.patientID);
					if (this.patientDoB != null)
						this.outputImage.setPatientDoB(this.patientDoB);
					if (this.studyID != null)
						this.outputImage.setStudyID(this.studyID);
					if (this.oneStudy)
					{
						this.outputImage.setStudyInstanceUID(studyUid);
						this.outputImage.setFrameOfReferenceUID(frameOfReferenceUid);
						this.outputImage.setScanDate(scanDate);
					}
					if (this.seriesNumber != null)
						this.outputImage.setSeriesNumber(this.seriesNumber);
					if (this.patientPosition != null)
						this.outputImage.setPatientPosition(this.patientPosition);
					if (this.scanPlane != null)
					{
						try
						{
							// The origin is offset from zero along each orientation vector by
							// -(size × (count/2 − 1)). For example, 256 columns of 1.0 mm give
							// −127 mm along the first vector, and 20 slices of 5 mm give −45 mm
							// along the third.
							Vector3f[] iop = this.scanPlane.getImageOrientationPatient();
							Vector3f delta = new Vector3f(iop[0]);
							delta.scale(-outputImage.getPixelXSize() * (outputImage.getNCols() / 2.0f - 1));
							Vector3f delta2 = new Vector3f(iop[1]);
							delta2.scale(-outputImage.getPixelYSize() * (outputImage.getNRows() / 2.0f - 1));
							Vector3f delta3 = new Vector3f(iop[2]);
							delta3.scale(-outputImage.getPixelZSize() * (outputImage.getNSlices() / 2.0f - 1));
							Point3f originPatient = new Point3f(delta);
							originPatient.add(delta2);
							originPatient.add(delta3);
							this.outputImage.setImageOrientationPositionPatient(iop, originPatient, true);
						}
						catch (ParameterNotSetException especialOne)
						{
							System.err.println(APP_NAME + ": WARNING: could not set image position and orientation.");
						}

					}

					// write the slices
					int totalSlices = this.outputImage.getTotalNSlices();
					// Slices are copied one by one by index, up to the output image's total slice
					// count.
					for (int slice = 0; slice < totalSlices; slice++)
					{
						Object pixels = inImage.getSlice(slice);
						this.outputImage.putSlice(pixels, slice);
					}

					// write the image
					String outputFileName = ImageName.removeExtension(path);
					// .dcm or .unc is appended only for UNC-to-DICOM or DICOM-to-UNC conversions
					// whose source path does not end with the input format's own extension. For
					// example, a UNC image at "scan" becomes "scan.dcm".
					if (inputClass == UNCImage.class && outputClass == DCMImage.class && !path.toLowerCase().endsWith(".unc")) {
                        outputFileName += ".dcm";
                    } else if (inputClass == DCMImage.class && outputClass == UNCImage.class && !path.toLowerCase().endsWith(".dcm")) {
                        outputFileName += ".unc";
                    }

					// With a root directory, only the file name is kept and its directory is
					// replaced by rootDir.
					if (rootDir != null)
					{
						String inputFileName = new File(outputFileName).getName();
						outputFileName = new File(rootDir, inputFileName).toString();
						// a directory's images go to its mirror under the root, made here
						rootDir.mkdirs();
					}

					if (this.verbose)
						System.out.println(APP_NAME + ": saving " + path + " as a " + outputClassName + " image.");

					String fileName = ImageWriter.write(this.outputImage, outputFileName, true);
					// The reported path is the name returned by the writer, not outputFileName as
					// passed in.
					System.out.println(APP_NAME + ": wrote to " + (new File(fileName)).getCanonicalPath());
					this.outputImage.close();
				}
				catch (InvalidImageException|IOException e)
				{
					System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
				}
			}
			catch (InvalidImageException|IOException e)
			{
				System.err.println(APP_NAME + ": ERROR: could not read input image " + path + ": " + e.getMessage() + ".");
			}
		}
	} // convertImage() method


	/**
	 * Parses the command line arguments.
	 *
	 * @param args the command line arguments
	 */
	private void parseArguments(final String[] args)
	{
		CommandLineParser parser = new GnuParser();

		try
		{
			CommandLine theLine = parser.parse(MSIConverter.OPTIONS,
							   args);
			// Help and version are checked first and exit at once, so other options on the same
			// command line are not validated.
			if (theLine.hasOption(CommonOptions.HELP.getOpt()))
			{
				MSIConverter.printUsage();
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}

			if (theLine.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}

			if (theLine.hasOption(CommonOptions.VERBOSE.getOpt()))
				this.verbose = true;

			if (theLine.hasOption(MSIConverter.ROOT_OPTION.getOpt()))
			{
				// The root directory must already exist, be a directory and be writable; any
				// failure exits with INVALID_ARGUMENT.
				this.rootDir = new File(theLine.getOptionValue(MSIConverter.ROOT_OPTION.getOpt()));
				if (!this.rootDir.exists())
				{
					System.err.println(APP_NAME + ": ERROR: root image storage directory does not exist.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (!this.rootDir.isDirectory())
				{
					System.err.println(APP_NAME + ": ERROR: root image storage location is not a directory.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				if (!this.rootDir.canWrite())
				{
					System.err.println(APP_NAME + ": ERROR: root image storage directory is not writable.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (theLine.hasOption(DCMImage.MODALITY_OPTION.getOpt()))
			{
				try
				{
					this.modality = Modality.forName(theLine.getOptionValue(DCMImage.MODALITY_OPTION.getOpt()));
				}
				catch (InvalidArgumentException e)
				{
					System.err.println(APP_NAME + ": ERROR: invalid modality;");
					System.err.print(APP_NAME + ": ERROR: must be one of ");
					for (Modality modality : Modality.values()) {
						System.err.print("\"" + modality.toString() + "\" ");
					}
					System.err.println(".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (theLine.hasOption(DCMImage.BODY_PART_OPTION.getOpt()))
			{
				try
				{
					this.bodyPart = BodyPart.forName(theLine.getOptionValue(DCMImage.BODY_PART_OPTION.getOpt()));
				}
				catch (InvalidArgumentException e)
				{
					System.err.println(APP_NAME + ": ERROR: invalid body part;");
					System.err.print(APP_NAME + ": ERROR: must be one of ");
					for (BodyPart bodyPart : BodyPart.values()) {
						System.err.print("\"" + bodyPart.toString() + "\" ");
					}
					System.err.println(".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (theLine.hasOption(DCMImage.LATERALITY_OPTION.getOpt()))
			{
				try
				{
					this.laterality = Laterality.forName(theLine.getOptionValue(DCMImage.LATERALITY_OPTION.getOpt()));
				}
				catch (InvalidArgumentException e)
				{
					System.err.println(APP_NAME + ": invalid laterality: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (theLine.hasOption(DCMImage.PAT_NAME_OPTION.getOpt()))
			{
				this.patientName = theLine.getOptionValue(DCMImage.PAT_NAME_OPTION.getOpt());
			}
			if (theLine.hasOption(DCMImage.PAT_ID_OPTION.getOpt()))
			{
				this.patientID = theLine.getOptionValue(DCMImage.PAT_ID_OPTION.getOpt());
			}
			if (theLine.hasOption(DCMImage.PAT_DOB_OPTION.getOpt()))
			{
				this.patientDoB = DateTimeUtil.parseDate(theLine.getOptionValue(DCMImage.PAT_DOB_OPTION.getOpt()),
									  (String) null);
				// parseDate signals an unparseable date by returning null, which is treated as
				// invalid input.
				if (this.patientDoB == null)
				{
					System.err.println(APP_NAME + ": ERROR: invalid  patient date-of-birth;");
					System.err.println(APP_NAME + ": ERROR: must be of the form: \"yyyymmdd\".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (theLine.hasOption(DCMImage.STUDY_ID_OPTION.getOpt()))
			{
				this.studyID = theLine.getOptionValue(DCMImage.STUDY_ID_OPTION.getOpt());
			}
			if (theLine.hasOption(MSIConverter.ONE_STUDY_OPTION.getOpt()))
				this.oneStudy = true;
			if (theLine.hasOption(DCMImage.SERIES_NUMBER_OPTION.getOpt()))
			{
				try
				{
					this.seriesNumber = Integer.parseInt(theLine.getOptionValue(DCMImage.SERIES_NUMBER_OPTION.getOpt()));
				}
				catch (NumberFormatException e)
				{
					System.err.println(APP_NAME + ": invalid series number: " +
							   theLine.getOptionValue(DCMImage.SERIES_NUMBER_OPTION.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (theLine.hasOption(DCMImage.PAT_POSITION_OPTION.getOpt()))
			{
				this.patientPosition = PatientPosition.forName(theLine.getOptionValue(DCMImage.PAT_POSITION_OPTION.getOpt()));
				// Unlike the other enumerated options, an unknown patient position shows up as a
				// null result rather than an exception.
				if (this.patientPosition == null)
				{
					System.err.println(APP_NAME + ": ERROR: invalid patient position; ");
					System.err.print(APP_NAME + ": ERROR: must be one of ");
					for (PatientPosition patPos : PatientPosition.values()) {
						System.err.print("\"" + patPos + "\" ");
					}
					System.err.println(".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (theLine.hasOption(DCMImage.SCAN_PLANE_OPTION.getOpt()))
			{
				try
				{
					this.scanPlane = MostLikePlane.getInstance(theLine.getOptionValue(DCMImage.SCAN_PLANE_OPTION.getOpt()));
				}
				catch (InvalidArgumentException e)
				{
					System.err.println(APP_NAME + ": ERROR: invalid scan plane;");
					System.err.print(APP_NAME + ": ERROR: must be one of ");
					for (MostLikePlane plane : MostLikePlane.values()) {
						// UNKNOWN is left out of the listed choices.
						if (plane != MostLikePlane.UNKNOWN)
							System.err.print("\"" + plane + "\" ");
					}
					System.err.println(".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// input image names
			this.inputFiles = theLine.getArgs();
			// At least one input image or directory is required; none prints usage and exits.
			if (this.inputFiles == null || this.inputFiles.length == 0)
			{
				System.err.println(APP_NAME + ": please specify the image(s) to convert.");
				MSIConverter.printUsage();
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

		}
		catch (UnrecognizedOptionException e)
		{
			// UnrecognizedOptionException is a ParseException, so its catch must come first; only
			// this case also prints the usage message.
			System.err.println(e.getMessage());
			MSIConverter.printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (ParseException e)
		{
			System.err.println(e.getMessage());
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	} // MSIConverter.parseArguments() method


	/**
	 * Prints the usage message for this application.
	 */
	static void printUsage()
	{
		CommonOptions.printUsage(MSIConverter.APP_NAME,
					 MSIConverter.OPTIONS,
					 "inputImage1 [inputImage2 inputImage3 ...]");
		System.err.println("System properties:");
		for (int i = 0; i < WRITABLE_IMAGE_NAMES.length; i++)
			System.err.println("  -DOutputType=" + WRITABLE_IMAGE_NAMES[i] +
					   " creates " + WRITABLE_IMAGE_NAMES[i] + " format output images.");
	}
}
