package com.velsavia.apps.picture;

import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.display.ImageViewer;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.WritableImage;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

/**
 * Worker for converting pictures to an image or series of images.
 */
public class PictureConverterWorker extends MonitorWorker
{
	/**
	 * The resource path of this package.
	 */
	static final String RESOURCE_PATH = "/com/velsavia/apps/picture";

	/**
	 * The picture files to convert.
	 */
	final File[] inputFiles;

	/**
	 * Whether to stack multiple input images into a 3-D volume in a single output image.  If false,
	 * each input image will have a separate output image.
	 */
	private final boolean stackMode;

	/**
	 * The pixel sizes.
	 */
	private final float[] pixelSizes;

	/**
	 * The field-of-view sizes.
	 */
	private final float[] fieldOfView;

	/**
	 * The slice thickness, if this is a 3-D image/movie.
	 */
	private final float sliceThickness;

	/**
	 * The imaging modality.
	 */
	private final Modality patientInfo;

	/**
	 * Information about the body part imaged.
	 */
	private final BodyPart bodyPart;

	/**
	 * Field for left-right laterality.
	 */
	private final Laterality laterality;

	/**
	 * Name of the patient.
	 */
	private final String patientName;

	/**
	 * Patient ID.
	 */
	private final String patientId;

	/**
	 * Position of the patient in the scanner.
	 */
	private final PatientPosition patientPosition;

	/**
	 * Date of birth of the patient.
	 */
	private final Date birthDate;

	/**
	 * The study ID.
	 */
	private final String studyId;

	/**
	 * The series number.
	 */
	private final Integer seriesNumber;

	/**
	 * The scan plane.
	 */
	private final MostLikePlane scanPlane;

	/**
	 * The comment to store in the image (if it has one).
	 */
	private final String comment;

	/**
	 * Whether to print out extra information.
	 */
	private final boolean verbose;

	/**
	 * Output type of the converted image.
	 */
	private final Class<? extends WritableImage> outputType;

	/**
	 * The result of the picture conversion.
	 */
	WritableImage result = null;

	/**
	 * The main converter dialog (if Jim is running in console mode then this will be null).
	 */
	ConverterDialog dialog;

	/**
	 * The image store for the conversion result (in console mode this should be null).
	 */
	ImageViewer imageStore = null;

	/**
	 * Whether to write the result to file.
	 *
	 * @see #imageStore
	 */
	boolean writeOutput = false;

	/**
	 * Worker for converting a series of pictures into a single image.
	 *
	 * @param inputFiles   the picture files to convert.
	 * @param stackMode    whether to stack the input pictures into a 3-D image volume (rather than separate images).
	 * @param pixelSizes   the pixel sizes.
	 * @param fieldOfView  the field-of-view sizes.
	 * @param sliceThickness the slice thickness, if this is a 3-D image/movie.
	 * @param outputType   the output image type.
	 * @param comment      the comment to add to the image.
	 * @param patientInfo  the imaging modality.
	 * @param bodyPart     information about the body part imaged.
	 * @param laterality   field for left-right laterality.
	 * @param patientName  the patient name.
	 * @param patientId    the patient id number.
	 * @param patientPosition the patient position in the scanner.
	 * @param birthDate    the birth date of the patient.
	 * @param studyId      the study ID.
	 * @param seriesNumber the series number.
	 * @param scanPlane    the scanning plane.
	 * @param verbose      whether to print out extra information.
	 * @throws InvalidArgumentException if the arguments are invalid.
	 */
	public PictureConverterWorker(final File[] inputFiles,
								  final boolean stackMode,
								  final float[] pixelSizes,
								  final float[] fieldOfView,
								  final float sliceThickness,
								  final Class<? extends WritableImage> outputType,
								  final String comment,
								  final Modality patientInfo,
								  final BodyPart bodyPart,
								  final Laterality laterality,
								  final String patientName,
								  final String patientId,
								  final PatientPosition patientPosition,
								  final Date birthDate,
								  final String studyId,
								  final Integer seriesNumber,
								  final MostLikePlane scanPlane,
								  final boolean verbose)
		throws InvalidArgumentException
	{
		// Console form: there is no dialog and no image store, and writeOutput is true, so every
		// result is written to a file.
		this(inputFiles,
			stackMode,
			pixelSizes,
			fieldOfView,
			sliceThickness,
			outputType,
			patientInfo,
			bodyPart,
			laterality,
			patientName,
			patientId,
			patientPosition,
			birthDate,
			studyId,
			seriesNumber,
			scanPlane,
			comment,
			(ConverterDialog) null,
			(ImageViewer) null, // imageStore
			true, // writeOutput
			verbose);
	}

	/**
	 * Worker for converting a series of pictures into a single image.
	 *
	 * @param inputFiles   the picture files to convert.
	 * @param stackMode    whether to stack the input pictures into a 3-D image volume (rather than separate images).
	 * @param pixelSizes   the pixel sizes.
	 * @param fieldOfView  the field-of-view sizes.
	 * @param sliceThickness the slice thickness, if this is a 3-D image/movie.
	 * @param outputType   the output image type.
	 * @param scanPlane    the scanning plane.
	 * @param comment      the comment to add to the image.
	 * @param dialog the main dialog for the program.
	 * @param outputStore  where to store the image computed by the worker thread.
	 * @param writeOutput  whether to write the result to file.
	 * @throws InvalidArgumentException if the arguments are invalid.
	 */
	public PictureConverterWorker(final File[] inputFiles,
								  final boolean stackMode,
								  final float[] pixelSizes,
								  final float[] fieldOfView,
								  final float sliceThickness,
								  final Class<? extends WritableImage> outputType,
								  final MostLikePlane scanPlane,
								  final String comment,
								  final ConverterDialog dialog,
								  final ImageViewer outputStore,
								  final boolean writeOutput)
		throws InvalidArgumentException
	{
		// GUI form: all patient and study details are left null and verbose output is off.
		this(inputFiles,
			stackMode,
			pixelSizes,
			fieldOfView,
			sliceThickness,
			outputType,
			(Modality) null,
			(BodyPart) null,
			(Laterality) null,
			(String) null,
			(String) null,
			(PatientPosition) null,
			(Date) null,
			(String) null,
			(Integer) null,
			scanPlane,
			comment,
			dialog,
			outputStore,
			writeOutput,
			false); // not verbose
	}

	/**
	 * Worker for converting a series of pictures into a single image.
	 *
	 * @param inputFiles   the picture files to convert.
	 * @param stackMode    whether to stack the input pictures into a 3-D image volume (rather than separate images).
	 * @param pixelSizes   the pixel sizes.
	 * @param fieldOfView  the field-of-view sizes.
	 * @param sliceThickness the slice thickness, if this is a 3-D image/movie.
	 * @param outputType   the output image type.
	 * @param patientInfo  the imaging modality.
	 * @param bodyPart     information about the body part imaged.
	 * @param laterality   field for left-right laterality.
	 * @param patientName  the patient name.
	 * @param patientId    the patient id number.
	 * @param patientPosition the patient position in the scanner.
	 * @param birthDate    the birth date of the patient.
	 * @param studyId      the study ID.
	 * @param seriesNumber the series number.
	 * @param scanPlane    the scanning plane.
	 * @param comment      the comment to add to the image.
	 * @param dialog the main dialog for the program.
	 * @param imageStore    where to store the image computed by the worker thread.
	 * @param writeOutput  whether to write the result to file.
	 * @param verbose      whether to print out extra information.
	 * @throws InvalidArgumentException if the arguments are invalid.
	 */
	private PictureConverterWorker(final File[] inputFiles,
								   final boolean stackMode,
								   final float[] pixelSizes,
								   final float[] fieldOfView,
								   final Float sliceThickness,
								   final Class<? extends WritableImage> outputType,
								   final Modality patientInfo,
								   final BodyPart bodyPart,
								   final Laterality laterality,
								   final String patientName,
								   final String patientId,
								   final PatientPosition patientPosition,
								   final Date birthDate,
								   final String studyId,
								   final Integer seriesNumber,
								   final MostLikePlane scanPlane,
								   final String comment,
								   final ConverterDialog dialog,
								   final ImageViewer imageStore,
								   final boolean writeOutput,
								   final boolean verbose)
		throws InvalidArgumentException
	{
		// The dialog is null in console mode, and the superclass is given it as is.
		super(dialog, PictureConverter.APP_NAME);

		this.inputFiles = inputFiles;
		this.stackMode = stackMode;
		this.dialog = dialog;
		this.pixelSizes = pixelSizes;
		this.fieldOfView = fieldOfView;
		// Both public constructors pass a primitive float, so the boxed parameter is never null
		// when it is unboxed here.
		this.sliceThickness = sliceThickness;
		if (sliceThickness < 0.0F)
			throw new InvalidArgumentException("invalid negative slice thickness: " + sliceThickness);
		// A zero thickness is accepted for single pictures but not for a stack.
		if (stackMode && sliceThickness == 0.0F)
			throw new InvalidArgumentException("invalid slice thickness for stack: " + sliceThickness);
		this.outputType = outputType;
		this.comment = comment;
		this.patientInfo = patientInfo;
		this.bodyPart = bodyPart;
		this.laterality = laterality;
		this.patientName = patientName;
		this.patientId = patientId;
		this.patientPosition = patientPosition;
		this.birthDate = birthDate;
		this.studyId = studyId;
		this.seriesNumber = seriesNumber;
		this.scanPlane = scanPlane;
		this.imageStore = imageStore;
		this.verbose = verbose;
		this.writeOutput = writeOutput;
		int outputMode = !writeOutput && imageStore != null ? 0 : 1;
	}

	@Override
	public ExitStatus doInBackground()
	{
		// The conversion runs below normal priority so the event thread stays responsive.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

		// A progress monitor is only created when there is a dialog to attach it to.
		if (this.dialog != null)
			this.indeterminateMonitor = new IndeterminateProgressMonitor(this.dialog,
				"Conversion in progress ",
				"Picture Conversion");

		try
		{
			WritableImage image;
			if (!stackMode)
			{
				for (final File inputFile : inputFiles)
				{
					// Each picture is loaded on its own, so each one gives a separate image.
					File[] singleFile = new File[1];
					singleFile[0] = inputFile;
					image = PictureLoader.loadImage(
						singleFile,
						this.outputType,
						this.pixelSizes,
						this.fieldOfView,
						this.sliceThickness,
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
						this.comment,
						this.dialog,
						this);
					String suggestedName = PictureFileFilter.stripExtension(inputFile.toString());
					image.setSuggestedFileName(suggestedName);
					String writtenName;
					if (this.writeOutput)
					{
						// The returned name is the one actually written, which is what verbose
						// output reports.
						writtenName = image.write(suggestedName); // may cause IOException
						image.close();
						if (this.verbose)
							System.out.println(PictureConverter.APP_NAME + ": wrote to " + writtenName);
					}
					else // show result
					{
						// When not writing, only the first picture is converted: the loop stops
						// once result is set.
						if (this.result == null)
						{
							result = image;
							break;
						}
					}
				}
			}
			else // stack mode
			{
				image = PictureLoader.loadImage(
					this.inputFiles,
					this.outputType,
					this.pixelSizes,
					this.fieldOfView,
					this.sliceThickness,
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
					this.comment,
					this.dialog,
					this);
				// The whole stack is named after the first input file.
				String suggestedName = PictureFileFilter.stripExtension(this.inputFiles[0].toString());
				image.setSuggestedFileName(suggestedName);
				String writtenName;
				if (this.writeOutput)
				{
					writtenName = image.write(suggestedName); // may cause IOException
					image.close();
					if (this.verbose)
						System.out.println(PictureConverter.APP_NAME + ": wrote to " + writtenName);
				}
				else if (this.result == null)
					result = image;
			}
		}
		catch (IllegalArgumentException iae)
		{
			// This catches IllegalArgumentException from the conversion, not the
			// InvalidArgumentException thrown by the constructor.
			this.errorMessage = "picture conversion failed: " + iae.getMessage();
			return ExitStatus.INVALID_ARGUMENT;
		}
		catch (FileNotFoundException fnfe)
		{
			this.errorMessage = fnfe.getMessage();
			return ExitStatus.IO_ERROR;
		}
		catch (IOException ioe)
		{
			this.errorMessage = ioe.getMessage();
			return ExitStatus.IO_ERROR;
		}
		catch (InvalidImageException iie)
		{
			this.errorMessage = "picture conversion failed: " + iie.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
		catch (CancelledException ce)
		{
			this.errorMessage = "cancelled";
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (OutOfMemoryError e)
		{
			// OutOfMemoryError is caught before Throwable so that it gives its own status and is
			// not reported as a bug.
			this.errorMessage = 
				"not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Throwable t)
		{
			// a bug!
			ErrorReporter.report(t);
			// Any other throwable is reported through ErrorReporter and gives INTERNAL_ERROR.
			this.errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;
		}
		finally
		{
			try
			{
				// The finally block runs after every return above. result is only set when not
				// writing, so in practice it is closed here on cancellation; otherwise it is
				// passed to the store once the store's current image has been unloaded.
				if (this.result != null)
				{
					if (this.writeOutput || isCancelled())
						result.close();
					else if (this.imageStore.unloadImage())
						imageStore.displayImage(result);
				}
			}
			catch (InvalidImageException | IOException e)
			{
				// A return inside finally replaces any status and message already chosen in the
				// try or catch blocks.
				this.errorMessage = e.getMessage();
				return ExitStatus.IMAGE_WRITE_ERROR;
			}
			// The worker is also removed in done(), so this removal happens twice.
			if (this.dialog != null)
				this.dialog.removeActionWorker(this);
		}

		// no longer required
		result = null;
		// References are dropped so that the image and the store can be freed once conversion is
		// finished.
		this.imageStore = null;
		return ExitStatus.NORMAL;
	}

	/**
	 * Overridden so runs in the Swing event thread when finished - used to make sure things are tidied up at the end.
	 */
	@Override
	public void done()
	{
		// done() runs on the Swing event thread after doInBackground has returned, whatever the
		// result.
		if (this.dialog != null)
		{
			this.dialog.removeActionWorker(this);
			this.dialog.showStatus("picture conversion complete");
		}
		super.done();

		// The error is shown after the "complete" status is set, so it replaces that message.
		if (this.errorMessage != null && this.dialog != null)
		{
			this.dialog.showStatus(this.errorMessage);
			this.dialog.showError(this.errorMessage);
		}
	}
}
