package com.velsavia.apps.uniformity;

import com.velsavia.display.ImageViewer;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;

/**
 * A Background Worker for performing a non-parametric bias field correction of MR images.
 * This worker provides a framework to do the background work from Unicorr.
 */
public class UnicorrWorker extends MonitorWorker
{
	/**
	 * The resource path to the program.
	 */
	static final String resourcePath = "/com/velsavia/apps/unicorr";
	
	// various preferences keypath names
	static final String
		writeBiasFieldKey = "writeBiasField",
		nLevelsOfDetailKey = "nLevelsOfDetail",
		maxIterKey = "maxIter";

	/**
	 * Default number of iterations.
	 */
	public static final int defaultIterations = 50;

	/**
	 * Minimum level-of-detail count.
	 * {@value}
	 */
	public static final int minLevelsOfDetail = 1;

	/**
	 * maximum number of iterations.
	 */
	public static final int maxIterationLimit = 250;

	/**
	 * Default level-of-detail count.
	 */
	static final int defaultLevelsOfDetail = 3;

	/**
	 * Maximum level-of-detail count.
	 */
	static final int maxLevelsOfDetail = 5;

	/**
	 * The order passed to the bias field estimator.
	 */
	private final static int estimationOrder = 4;

	/**
	 * Convergence tolerance to denote when the result has reached convergence.
	 */
	private final static double convergenceTolerance = 1.0e-3;

	/**
	 * Prefix for the bias-corrected file saved by UNICORR.
	 */
	static final String biasCorrectedPrefix = "bc";

	/**
	 * Suffix to add for the recovered bias field.
	 */
	static final String biasFieldSuffix = "_Bias";

	/**
	 * The organiser frame which will get the progress report.
	 */
	private final ImageOrganiserFrame organiserFrame;

	/**
	 * The MonitorWorker that is actually reporting the progress, which is this worker
	 * if no parent worker was supplied.
	 */
	private final MonitorWorker parentWorker;

	/**
	 * The ImageViewer to hold the corrected image, can be null.
	 */
	private final ImageViewer imageHolder;

	/**
	 * The image to be uniformity corrected.
	 */
	private final ReadableImage inputImage;

	/**
	 * The corrected image.
	 */
	private final WritableImage correctedImage;

	/**
	 * The recovered bias field.
	 */
	private final WritableImage biasField;

	/**
	 * The mask image, or null if the threshold or ROI file is specified.
	 */
	private ReadableImage maskImage;

	/**
	 * A ROI file for the mask, or null if the image or threshold is specified.
	 */
	private final File maskFile;

	/**
	 * Threshold for the mask, or null if the mask image is specified.
	 */
	private Double threshold;

	/**
	 * Number of levels-of-detail to consider.
	 */
	private final int levelsOfDetail;

	/**
	 * Write the bias field image to disk?
	 */
	private final boolean writeOutput;

	/**
	 * A bias field to correct for, or null.
	 */
	private final String savedBiasFieldFile;
	
	/**
	 * Flag to say that the result image is written to disk rather than displayed.
	 */
	private final boolean keepResultOnly;

	/**
	 * Verbose mode for command-line.
	 */
	boolean verbose = false;

	/**
	 * The data type of the pixels of the final image.
	 */
	final PixelDataType pixelDataType;

	/**
	 * The maximum number of iterations to run.
	 */
	private int iterationLimit = 0;

	/**
	 * Constructor for command-line operation.
	 *
	 * @param image
	 * @param writeOutput
	 * @param savedBiasFieldFile
	 * @param levelsOfDetail
	 * @param threshold
	 * @param maskImage
	 * @param maskFile
	 * @param iterationLimit
	 * @param verbose
	 * @throws InvalidArgumentException if another problem with the arguments.
	 */
	public UnicorrWorker(final ReadableImage image,
						 final boolean writeOutput,
						 final String savedBiasFieldFile,
						 final int levelsOfDetail,
						 final Double threshold,
						 final ReadableImage maskImage,
						 final File maskFile,
						 final int iterationLimit,
						 final boolean verbose)
		throws InvalidArgumentException
	{
		// Command-line use always keeps the result on disk only, with no frame, viewer or parent
		// worker.
		this("Unicorr", image, null, null, null,
			 writeOutput, savedBiasFieldFile, levelsOfDetail, threshold, maskImage, maskFile,
			 true, iterationLimit, verbose);
	}

	/**
	 * Constructor for GUI operation, uses the status field in the organiser frame to
	 * register progress and can use masks.
	 *
	 * @param image
	 * @param organiserFrame
	 * @param imageHolder
	 * @param writeOutput
	 * @param savedBiasFieldFile
	 * @param levelsOfDetail
	 * @param threshold
	 * @param maskImage
	 * @param maskFile
	 * @param iterationLimit
	 * @param keepResultOnly
	 * @throws InvalidArgumentException if another problem with the arguments.
	 */
	public UnicorrWorker(final ReadableImage image,
						 final ImageOrganiserFrame organiserFrame,
						 final ImageViewer imageHolder,
						 final boolean writeOutput,
						 final String savedBiasFieldFile,
						 final int levelsOfDetail,
						 final Double threshold,
						 final ReadableImage maskImage,
						 final File maskFile,
						 final int iterationLimit,
						 final boolean keepResultOnly)
		throws InvalidArgumentException
	{
		// GUI use has no parent worker, so this worker manages its own progress monitor.
		this("Unicorr", image, organiserFrame, null, imageHolder,
			 writeOutput, savedBiasFieldFile, levelsOfDetail, threshold, maskImage, maskFile,
			 keepResultOnly, iterationLimit, false);
	}

	/**
	 * Constructor used when being called from another worker.
	 *
	 * @param progName
	 * @param image
	 * @param organiserFrame
	 * @param parentWorker
	 * @param levelsOfDetail
	 * @param threshold
	 * @param maskImage
	 * @param maskFile
	 * @param iterationLimit
	 * @param verbose
	 * @throws InvalidArgumentException if another problem with the arguments.
	 */
	public UnicorrWorker(final String progName,
						 final ReadableImage image,
						 final ImageOrganiserFrame organiserFrame,
						 final MonitorWorker parentWorker,
						 final int levelsOfDetail,
						 final Double threshold,
						 final ReadableImage maskImage,
						 final File maskFile,
						 final int iterationLimit,
						 final boolean verbose)
		throws InvalidArgumentException
	{
		// When run from another worker, nothing is written to disk, no saved bias field is used
		// and no viewer is given.
		this(progName, image, organiserFrame, parentWorker, null,
			 false, null, levelsOfDetail, threshold, maskImage, maskFile, false,
			 iterationLimit, verbose);
	}

	/**
	 * General constructor.
	 *
	 * @param progName
	 * @param image
	 * @param organiserFrame
	 * @param parentWorker
	 * @param imageHolder
	 * @param writeOutput
	 * @param savedBiasFieldFile
	 * @param levelsOfDetail
	 * @param threshold
	 * @param maskImage
	 * @param maskFile
	 * @param keepResultOnly
	 * @param iterationLimit
	 * @param verbose
	 *
	 * @throws InvalidArgumentException if another problem with the arguments.
	 */
	UnicorrWorker(final String progName,
				  final ReadableImage image,
				  final ImageOrganiserFrame organiserFrame,
				  final MonitorWorker parentWorker,
				  final ImageViewer imageHolder,
				  final boolean writeOutput,
				  final String savedBiasFieldFile,
				  final int levelsOfDetail,
				  final Double threshold,
				  final ReadableImage maskImage,
				  final File maskFile,
				  final boolean keepResultOnly,
				  final int iterationLimit,
				  final boolean verbose)
		throws InvalidArgumentException
	{
		super(organiserFrame, progName);
		this.organiserFrame = organiserFrame;
		// When no parent is given this worker reports its own progress. doInBackground uses
		// parentWorker == this to decide whether to create and close the progress monitor.
		this.parentWorker = parentWorker == null ? this : parentWorker;
		this.imageHolder = imageHolder;
		this.iterationLimit = iterationLimit;
		this.verbose = verbose;
		this.inputImage = image;
		this.keepResultOnly = keepResultOnly;

		// Check the pixel types.
		this.pixelDataType = image.getPixelDataType();
		// Only pixel types with one array element per pixel are accepted.
		if (this.pixelDataType.getArrayElementsPerPixel() != 1)
			throw new InvalidArgumentException("uniformity correction does not work with "
											   + this.pixelDataType + " images");
		this.writeOutput = writeOutput;
		this.savedBiasFieldFile = savedBiasFieldFile;
		if (savedBiasFieldFile != null)
		{
			// load the saved bias field image
			try
			{
				// With a saved bias field, estimation is skipped and the input is divided by this
				// field.
				this.biasField = ImageUtils.getWritableImage(savedBiasFieldFile);
			}
			catch (InvalidImageException e)
			{
				throw new InvalidArgumentException("could not read bias field image: " + e.getMessage());
			}
		}
		else
		{
			// create the bias field image
			this.biasField = ImageUtils.getWritableImage(image, ImageUtils.getWritableImageClass(image.getClass()), image.getNSlices(),
												   BiasFieldEstimator.IMAGING_TYPE);
			// addAuditInfo reads inputImage, so inputImage must be assigned before this call.
			this.addAuditInfo(this.biasField);
		}

		int nDim = image.getNDim();
		// Accepted dimensionality is 2 to 4, inclusive.
		if (!((nDim >= 2) && (nDim <= 4)))
			throw new InvalidArgumentException("uniformity correction only works with 2-, 3- or 4-dimensional images");

		// Accepted range is minLevelsOfDetail to maxLevelsOfDetail, that is 1 to 5, inclusive.
		if (!((levelsOfDetail >= minLevelsOfDetail) && (levelsOfDetail <= UnicorrWorker.maxLevelsOfDetail)))
			throw new InvalidArgumentException("number of fitting levels must be between " + minLevelsOfDetail +
											   " and " + UnicorrWorker.maxLevelsOfDetail + ", inclusive");
		this.levelsOfDetail = levelsOfDetail;

		// At most one of threshold, mask image and mask ROI file may be given. If all three are
		// null, doInBackground derives an Otsu threshold.
		if ((threshold != null) && (maskImage != null))
			throw new InvalidArgumentException("you may not specify both a threshold and a mask image");

		if ((threshold != null) && (maskFile != null))
			throw new InvalidArgumentException("you may not specify both a threshold and a mask ROI file");

		if ((maskImage != null) && (maskFile != null))
			throw new InvalidArgumentException("you may not specify both a mask image and a mask ROI file");

		this.threshold = threshold;
		this.maskImage = maskImage;
		this.maskFile = maskFile;

		// create image for output
		this.correctedImage = this.createOutputImage(image, keepResultOnly);

	} // primary constructor


	/**
	 * Creates an output image from the input image.
	 *
	 * @param image
	 * @param writeOutput
	 *
	 * @return the output image.
	 *
	 * @throws InvalidArgumentException if the input image could not be used to make an output image.
	 */
	WritableImage createOutputImage(final ReadableImage image,
									final boolean writeOutput)
		throws InvalidArgumentException
	{
		// The writeOutput argument here receives keepResultOnly from the primary constructor.
		WritableImage theOutputImage;

		try
		{
			theOutputImage = ImageUtils.getWritableImage(image);
			addAuditInfo(theOutputImage);
			String outputImageFileName = ImageName.addPrefix(image.getSuggestedFileName(), biasCorrectedPrefix);
			theOutputImage.setSuggestedFileName(outputImageFileName);
			if (writeOutput)
			{
				// The image is written at once and reopened from the name the writer returns, so
				// later pixel writes go to the file on disk.
				outputImageFileName = ImageWriter.write(theOutputImage, outputImageFileName, false, this.organiserFrame);
				theOutputImage.close();
				theOutputImage = ImageUtils.getWritableImage(outputImageFileName);
			}
		}
		catch (InvalidImageException e)
		{
			if (this.organiserFrame != null)
				this.organiserFrame.showStatus(e.getMessage());
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		catch (IOException e)
		{
			if (this.organiserFrame != null)
				this.organiserFrame.showStatus(e.getMessage());
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		catch (OutOfMemoryError e)
		{
			// Running out of memory is turned into an argument error, so constructors fail with
			// their declared exception.
			if (this.organiserFrame != null)
				this.organiserFrame.showStatus("out of memory");
			throw new InvalidArgumentException("not enough memory for result");
		}

		return theOutputImage;
	} // createOutputImage()


	/**
	 * This is where we carry out a non-parametric bias field correction of an MR image.
	 *
	 * @return {@link ExitStatus} <code>NORMAL</code> if the run completed normally,
	 * <code>INVALID_ARGUMENT</code> if the arguments to the algorithm were invalid,
	 * <code>INVALID_IMAGE_ERROR</code> if the input image was invalid,
	 * <code>CANCELLED_BY_USER</code> if cancelled by the user,
	 * <code>INTERNAL_ERROR</code> if an unexpected error occurred and the programmers have not properly trapped it,
	 * <code>IO_ERROR</code> if a fatal error occurred when reading or writing images.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// Running just below normal priority leaves the event dispatching thread responsive.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

		try
		{
			// we don't have a bias field if we're predicting it
			// in which case we have to estimate it
			if (this.savedBiasFieldFile == null)
			{
				// we have to estimate the bias field
				// create a progress monitor
				if (this.organiserFrame != null)
					if (this.parentWorker == this) // we are managing the worker, so have to create the progress monitor.
						this.indeterminateMonitor = new IndeterminateProgressMonitor(this.organiserFrame,
																					 "Correcting bias field",
																					 "Bias Field Correction");

				// if we do not have a mask image, try making one
				if ((maskImage == null) && (maskFile == null) && (threshold == null))
				{
					// no mask image - try making a threshold using Otsu's method
					Histogram histogram = new Histogram(inputImage.getPix(), this.pixelDataType);
					// Storing the Otsu threshold in the field makes the next block build the mask
					// from it, and the threshold is then recorded in the audit info of images
					// created later.
					threshold = histogram.otsuThreshold();
					if (this.verbose)
						System.out.println(this.getProgName() + ": Otsu threshold=" +
										   LocaleIndependentFormats.SIX_DP_FORMAT.format(threshold) + ".");
				}

				// A supplied mask image skips this block. On NORMAL the mask worker sets
				// maskImage, so maskImage is non-null at the bit-set conversion whenever this
				// block succeeds.
				if ((threshold != null) || (maskFile != null))
				{
					try
					{
						int nSlices = inputImage.getNSlices();
						int nFrames = inputImage.getNFrames();

						DynamicMaskSelectorWorker dynamicMaskSelectorWorker = new DynamicMaskSelectorWorker(this.organiserFrame,
																											this.getProgName(),
																											new ReadableImage[]{inputImage},
																											false,
																											null,
																											maskFile,
																											threshold,
																											nFrames,
																											nSlices,
																											false,
																											0, 0,
																											parentWorker, false);

						dynamicMaskSelectorWorker.execute();
						// get() blocks this background thread until the mask worker finishes, so
						// mask creation runs synchronously within this run.
						ExitStatus status = dynamicMaskSelectorWorker.get();
						switch (status)
						{
							case NORMAL:

								// get the mask image and set it as a field
								maskImage = dynamicMaskSelectorWorker.getMaskImage();
								break;

							case CANCELLED_BY_USER:
								// This marks the worker cancelled without interrupting it, so
								// done() reports "cancelled" and the finally block does not
								// display the result.
								this.cancel(false);
								return ExitStatus.CANCELLED_BY_USER;

							default:
								return status;
						} // switch
					}
					catch (InterruptedException e)
					{
						// An interrupt while waiting for the mask worker is reported as a user
						// cancellation.
						return ExitStatus.CANCELLED_BY_USER;
					}
					catch (InvalidArgumentException e)
					{
						this.errorMessage = "could not create mask: " + e.getMessage();
						return ExitStatus.INVALID_ARGUMENT;
					}
					catch (InvalidImageException e)
					{
						this.errorMessage = "could not create mask: " + e.getMessage();
						return ExitStatus.INVALID_IMAGE_ERROR;
					}
				} // if mask creation requested

				// convert mask image to bit-set
				this.parentWorker.checkCancelled("Masking input image");
				if (this.verbose)
					System.out.print(this.getProgName() + ": masking input image ...");
				PixelDataType maskPixelDataType = maskImage.getPixelDataType();
				Object maskPixels = maskImage.getPix(true);
				// Any non-zero mask value counts as inside the mask. Bit i matches flat voxel
				// index i, so the mask must have the same voxel layout as the input.
				int nVoxels = maskPixelDataType.getNPixels(maskPixels);
				BitSet mask = new BitSet(nVoxels);
				for (int i=0; i< nVoxels; i++)
					if (maskPixelDataType.getDoubleValue(maskPixels, i) != 0.0) // it's in the mask
						mask.set(i);
				if (this.verbose)
					System.out.println(" done.");

				this.parentWorker.checkCancelled("Estimating bias field");
				if (this.verbose)
					System.out.println(this.getProgName() + ": estimating bias field.");

				// create the bias field estimator
				BiasFieldEstimator biasFieldEstimator = new BiasFieldEstimator(this.inputImage, this.correctedImage,
																			 this.biasField,
																			 this.iterationLimit, convergenceTolerance,
																			 this.levelsOfDetail,
																			 estimationOrder, mask,
																			 this.parentWorker,
																			 this.verbose);
				// run it
				biasFieldEstimator.estimate();

				if (this.writeOutput)
				{
					// The bias field is written next to the input, named with the "_Bias" suffix.
					String outputBiasFieldFile = ImageName.addSuffix(inputImage.getSuggestedFileName(), biasFieldSuffix);
					this.biasField.write(outputBiasFieldFile);
					if (this.verbose)
						System.out.println(this.getProgName() + ": wrote bias field to " + outputBiasFieldFile + ".");
				}
			} // if we had to estimate the bias field
			else
			{
				// we have already read in the bias field
				if (this.verbose)
					System.out.println(this.getProgName() + ": correcting using saved bias field " + savedBiasFieldFile + ".");

				// We can just bias field correct the input image.
				float[] fieldPix = this.biasField.getPixelDataType().getPixelsAsFloat(biasField.getPix(true));

				// correct the input image maintaining its data type
				float pix[] = this.pixelDataType.getPixelsAsFloat(this.inputImage.getPix(true));
				int nCols = inputImage.getNCols();
				int nRows = inputImage.getNRows();
				int nSlices = inputImage.getNSlices();

				// check the size of the bias field image
				int fieldWidth = biasField.getNCols();
				// The bias field must match the input in columns, rows and slices per volume. Only
				// the frame count may differ.
				if (fieldWidth != nCols)
					throw new InvalidImageException("incompatible number of columns in bias field image");
				int fieldHeight = biasField.getNRows();
				if (fieldHeight != nRows)
					throw new InvalidImageException("incompatible number of rows in bias field image");
				int nPlanes = biasField.getNSlices();
				if (nPlanes != nSlices)
					throw new InvalidImageException("incompatible number of slices in bias field image");

				// iterate over 3D volumes
				int nVolumes = inputImage.getTotalNSlices() / nSlices;
				// This index runs across every volume of the input pixel array, not just one.
				int indexInVolume = 0;
				for (int v = 0; v < nVolumes; v++)
				{
					// iterate over planes
					int indicesInPlane = 0;
					for (int p = 0; p < nSlices; p++)
					{
						// iterate over rows
						for (int y = 0; y < nRows; y++)
						{
							// iterate over columns
							for (int x = 0; x < nCols; x++)
							{
								// The field has one volume only, so indicesInPlane restarts for
								// each volume and runs over all nSlices*nRows*nCols field voxels.
								// indexInVolume is never reset and walks the whole input. A zero
								// field value gives an infinite or NaN float before coercion.
								pix[indexInVolume++] /= fieldPix[indicesInPlane];
								indicesInPlane++;
							} // for x loop
						} // for y loop
					} // for z loop
				} // for t loop

				// The float result is coerced back to the input's pixel data type, so the
				// corrected image keeps the input type.
				this.correctedImage.putPix(PixelDataType.FLOAT.coerce(pix, this.pixelDataType, true), true);
			} // bias field correction
		}
		catch (InvalidArgumentException e)
		{
			this.errorMessage = e.getMessage();
			return ExitStatus.INVALID_ARGUMENT;
		}
		catch (InvalidImageException e)
		{
			this.errorMessage = e.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
		catch (IOException e)
		{
			this.errorMessage = "could not create mask: " + e.getMessage();
			return ExitStatus.IO_ERROR;
		}
		catch (CancelledException e)
		{
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (OutOfMemoryError e)
		{
			this.errorMessage = "not enough memory - contact support for information about how to increase the " +
				"amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Throwable t)
		{
			// something really unexpected has gone wrong
			ErrorReporter.report(t);
			this.errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;
		}
		finally
		{
			// having done everything else, do any tidying up for the worker
			if (this.parentWorker == this) // we are managing the worker
				if (this.indeterminateMonitor != null)
				{
					// The monitor is closed only when this worker created it.
					this.indeterminateMonitor.close();
					this.indeterminateMonitor = null;
				} // stop the progress monitor

			// A return from this finally block replaces any status returned earlier, so an image
			// write error hides an earlier error or cancellation.
			try
			{
				// The result is shown only when a viewer was given, the result is not being kept
				// on disk only, and the run was not cancelled. Otherwise the image is closed.
				if ((this.imageHolder != null) && !keepResultOnly && !this.isCancelled())
				{
					// The corrected image is displayed only if the viewer reports that its current
					// image was unloaded.
					if (this.imageHolder.unloadImage())
						this.imageHolder.displayImage(this.correctedImage); // space for the image has been freed up
				}
				else // the image is not held by an ImageViewer
				{
					if (this.verbose && keepResultOnly)
						System.out.println(this.getProgName() + ": wrote corrected image to " +
								this.correctedImage.getSuggestedFileName() + ".");
					// When keepResultOnly is set, closing the image completes the file written in
					// createOutputImage.
					this.correctedImage.close(); // the image is written at this point
				}
			}
			catch (InvalidImageException e)
			{
				this.errorMessage = e.getMessage();
				return ExitStatus.IMAGE_WRITE_ERROR;
			}
			catch (IOException e)
			{
				this.errorMessage = e.getMessage();
				return ExitStatus.IMAGE_WRITE_ERROR;
			}
		}

		return ExitStatus.NORMAL;

	} // doInBackground()


	/**
	 * This method runs sequentially in the event dispatching thread, and reports the results of the computation.
	 */
	@Override
	public void done()
	{
		if (this.organiserFrame != null)
		{
			if (this.isCancelled())
				this.organiserFrame.showStatus("cancelled");
			else
				this.organiserFrame.showStatus("uniformity correction done");
			this.organiserFrame.removeActionWorker(this);
		}

		// MonitorWorker tidying is done before any error is shown.
		super.done(); // do MonitorWorker tidying up

		// Errors are shown only when an organiser frame exists. Otherwise errorMessage is only
		// stored.
		if (this.errorMessage != null)
			if (this.organiserFrame != null)
			{
				this.organiserFrame.showError(this.errorMessage);
				this.organiserFrame.showStatus(this.errorMessage);
			}
	} // done()


	/**
	 * Gets the recovered bias field.
	 *
	 * @return the bias field.
	 */
	public ReadableImage getBiasField()
	{
		// This is the estimated field, or the loaded one when a saved bias field file was given.
		return this.biasField;
	}

	/**
	 * Adds audit information to the image.
	 *
	 * @param image the image to add the audit information to.
	 */
	private void addAuditInfo(final WritableImage image)
	{
		try
		{
			image.appendAuditInfo("Vendor", "Velsavia_Systems_Limited");
			image.appendAuditInfo("Class that created this image", this.getClass().getName());
			image.appendAuditInfo("Build version", Build.getVersion());
			image.appendAuditInfo("InputImage", this.inputImage.getSuggestedFileName());
			// With a saved bias field, only the applied field file is recorded, not the mask or
			// level settings.
			if (this.savedBiasFieldFile == null)
			{
				if (this.threshold != null)
					image.appendAuditInfo("Threshold", Double.toString(threshold));
				if (this.maskImage != null)
					image.appendAuditInfo("Mask image", this.maskImage.getSuggestedFileName());
				if (this.maskFile != null)
					image.appendAuditInfo("Mask ROI file", maskFile.toString());
				image.appendAuditInfo("Number of levels-of-detail", Integer.toString(levelsOfDetail));
			}
			else
			{
				image.appendAuditInfo("Applied bias field image", this.savedBiasFieldFile);
			}
		}
		catch (IOException e)
		{
			// Audit info is optional, so a failure to append it is ignored and never stops image
			// creation.
			;
		}
	} // addAuditInfo()


} // UnicorrWorker class
