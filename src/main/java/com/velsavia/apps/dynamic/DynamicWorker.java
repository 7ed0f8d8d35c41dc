package com.velsavia.apps.dynamic;

import com.velsavia.apps.register.RegistrationException;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dynamic.AutoCorrelationEstimate;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.dynamic.DynamicModel;
import com.velsavia.dynamic.DynamicRegisterer;
import com.velsavia.dynamic.DynamicResult;
import com.velsavia.dynamic.SliceProcessor;
import com.velsavia.filter.GaussianBlurFilter;
import com.velsavia.filter.SpatialFilter;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;

import javax.swing.ProgressMonitor;

/**
 * A background process that carries out a dynamic analysis on a time series of images,
 * fitting a DynamicModel to the time curve of each pixel.
 * <p>
 * The following output images are created:
 * <ul>
 * <li>one image for each of the fitted model parameters.</li>
 * <li>(if the model computes it) an image containing the RMS difference between the fitted and
 * measured values.</li>
 * <li>(optional) an image containing the residuals from the fit.</li>
 * </ul>
 */

public class DynamicWorker extends MonitorWorker
{
	public static final String RESOURCE_PATH = "/com/velsavia/apps/dynamic";
	static final String SHORT_NAME = "Dynamic";

	protected final String progName;

	/** the input images */
	protected ReadableImage[] inputImages;
	/**
	 * Replaced by the registered reference once registration has run.
	 */
	protected ReadableImage referenceImage;

	/** the base name of the output images */
	String outputBaseName = null;

	protected boolean timePointPerImage = false;
	protected int nSlices;
	protected int nTimePoints;
	protected final float timeBetweenImages;
	protected final int nPreSteadyStates;
	/**
	 * May be null, for example when the brain finder selects the ROI; it is then recorded as
	 * "none" in the audit info.
	 */
	protected Double intensityThreshold;

	protected AnalysisFrame frame;
	private final boolean useBrainFinder;
	private final Float brainFinderThreshold;
	private ReadableImage maskImage;
	private final File maskROIFile;
	protected final float spatialFilterFWHM;
	protected boolean doRegistration = false;
	private final boolean outputResiduals;
	protected boolean verbose = false;
	final DynamicModel model;

	protected float pixelXSize, pixelYSize, pixelZSize;


	/**
	 * Constructor - used in batch mode.
	 *
	 * @param progName            string containing the name of the program running this worker.
	 * @param images              array of input images
	 * @param outputBaseName      name of output files.
	 * @param timePointPerImage   set true if the input consists of one image per time point.
	 * @param nTimePoints         number of time points.
	 * @param timeBetweenImages   the time in seconds between consecutive images, for analysis models that use elapsed time.
	 * @param nPreSteadyStates    number of pre-steady-state images
	 * @param model               DynamicModel to use
	 * @param intensityThreshold  the intensity threshold for selecting the ROI (may be null, if useBrainFinder is true)
	 * @param useBrainFinder      set true to use brain finder to select ROI.
	 * @param brainFinderThreshold  brain finder threshold, if useBrainFinder is true.
	 * @param maskImage           mask image (may be null).
	 * @param maskROIFile         file of mask ROIs (may be null).
	 * @param doRegistration      set true to register the images.
	 * @param spatialFilterFWHM   FWHM (mm) of the Gaussian filter kernel used to filter the images before analysis.
	 * @param outputResiduals     set true to output the residuals.
	 * @param verbose             set true to get verbose progress information
	 * @throws com.velsavia.util.InvalidArgumentException if the output base name is not supplied,
	 * or if nPreSteadyStates is too big.
	 */
	DynamicWorker(final String progName,
				  final ReadableImage[] images,
				  final String outputBaseName,
				  final boolean timePointPerImage,
				  final int nTimePoints,
				  final float timeBetweenImages,
				  final int nPreSteadyStates,
				  final DynamicModel model,
				  final Double intensityThreshold,
				  final boolean useBrainFinder,
				  final Float brainFinderThreshold,
				  final ReadableImage maskImage,
				  final File maskROIFile,
				  final boolean doRegistration,
				  final float spatialFilterFWHM,
				  final boolean outputResiduals,
				  final boolean verbose) throws InvalidArgumentException
	{
		// Batch mode has no frame and no reference image for registration.
		this(progName, (AnalysisFrame)null, images, (ReadableImage)null, outputBaseName, timePointPerImage, nTimePoints, timeBetweenImages, nPreSteadyStates,
			 model, intensityThreshold, useBrainFinder, brainFinderThreshold, maskImage,
			 maskROIFile, doRegistration, spatialFilterFWHM, outputResiduals, verbose);
	} // constructor

	/**
	 * Constructor - used when invoked from the GUI.
	 * <p>
	 * The images to be processed are obtained from the frame.
	 *
	 * @param progName           the name of the program running this worker.
	 * @param frame              the frame that was used to set up the processing.
	 * @param outputBaseName     name of output files.
	 * @param timePointPerImage  set true if the input consists of one image per time point.
	 * @param nTimePoints        number of time points.
	 * @param timeBetweenImages  the time in seconds between consecutive images, for analysis models that use elapsed time.
	 * @param nPreSteadyStates   number of pre-steady-state images
	 * @param model              DynamicModel to use
	 * @param intensityThreshold the intensity threshold for selecting the ROI (may be null, if useBrainFinder is true)
	 * @param useBrainFinder     set true to use brain finder to select ROI.
	 * @param brainFinderThreshold  brain finder threshold, if useBrainFinder is true.
	 * @param maskImage          mask image (may be null).
	 * @param maskROIFile        file of mask ROIs (may be null).
	 * @param doRegistration     set true to register the images.
	 * @param spatialFilterFWHM  FWHM (mm) of the Gaussian filter kernel used to filter the images before analysis.
	 * @param outputResiduals    set true to output the residuals.
	 * @throws com.velsavia.util.InvalidArgumentException if the output base name is not supplied,
	 *                                                   or if nPreSteadyStates is too big.
	 */
	DynamicWorker(final String progName,
				  final AnalysisFrame frame,
				  final String outputBaseName,
				  final boolean timePointPerImage,
				  final int nTimePoints,
				  final float timeBetweenImages,
				  final int nPreSteadyStates,
				  final DynamicModel model,
				  final Double intensityThreshold,
				  final boolean useBrainFinder,
				  final Float brainFinderThreshold,
				  final ReadableImage maskImage,
				  final File maskROIFile,
				  final boolean doRegistration,
				  final float spatialFilterFWHM,
				  final boolean outputResiduals) throws InvalidArgumentException
	{
		// GUI mode supplies no images; they are read from the frame in doInBackground, and verbose
		// output is always off.
		this(progName, frame, (ReadableImage[])null, (ReadableImage)null, outputBaseName, timePointPerImage, nTimePoints, timeBetweenImages, nPreSteadyStates,
			 model, intensityThreshold, useBrainFinder, brainFinderThreshold, maskImage,
			 maskROIFile, doRegistration, spatialFilterFWHM, outputResiduals, false);
	} // constructor


	/**
	 * Constructor.
	 *
	 * @param progName           the name of the program running this worker.
	 * @param frame              the frame that was used to set up the processing - may be null.
	 * @param inputImages        array of input images - may be null.
	 * @param referenceImage     reference image for registration - may be null.
	 * @param outputBaseName     name of output files.
	 * @param timePointPerImage  set true if the input consists of one image per time point.
	 * @param nTimePoints        number of time points.
	 * @param timeBetweenImages  the time in seconds between consecutive images, for analysis models that use elapsed time.
	 * @param nPreSteadyStates   number of pre-steady-state images
	 * @param model              DynamicModel to use
	 * @param intensityThreshold the intensity threshold for selecting the ROI (may be null, if useBrainFinder is true)
	 * @param useBrainFinder     set true to use brain finder to select ROI.
	 * @param brainFinderThreshold  brain finder threshold, if useBrainFinder is true.
	 * @param maskImage          mask image (may be null).
	 * @param maskROIFile        file of mask ROIs (may be null).
	 * @param doRegistration     set true to register the images.
	 * @param spatialFilterFWHM  FWHM (mm) of the Gaussian filter kernel used to filter the images before analysis.
	 * @param outputResiduals    set true to output the residuals.
	 * @param verbose            set true to be verbose
	 * @throws com.velsavia.util.InvalidArgumentException if the output base name is not supplied,
	 *                                                   or if nPreSteadyStates is too big.
	 */
	protected DynamicWorker(final String progName,
							final AnalysisFrame frame,
							final ReadableImage[] inputImages,
							final ReadableImage referenceImage,
							final String outputBaseName,
							final boolean timePointPerImage,
							final int nTimePoints,
							final float timeBetweenImages,
							final int nPreSteadyStates,
							final DynamicModel model,
							final Double intensityThreshold,
							final boolean useBrainFinder,
							final Float brainFinderThreshold,
							final ReadableImage maskImage,
							final File maskROIFile,
							final boolean doRegistration,
							final float spatialFilterFWHM,
							final boolean outputResiduals,
							final boolean verbose) throws InvalidArgumentException
	{
		super(frame, progName);
		this.progName = progName;
		this.frame = frame;
		this.inputImages = inputImages;
		this.referenceImage = referenceImage;
		// An empty name is rejected just like a null one.
		if (outputBaseName == null || outputBaseName.length() == 0)
			throw new InvalidArgumentException("output image base name not supplied");
		this.outputBaseName = outputBaseName;
		this.timePointPerImage = timePointPerImage;
		this.nTimePoints = nTimePoints;
		this.timeBetweenImages = timeBetweenImages;
		// At least two time points must remain after the pre-steady-state images. Example: with 10
		// time points, at most 8 may be pre-steady-state.
		if (nPreSteadyStates >= nTimePoints - 1)
			throw new InvalidArgumentException("too many pre-steady-state images (" + nPreSteadyStates + ")");
		this.nPreSteadyStates = nPreSteadyStates;
		this.model = model;
		this.intensityThreshold = intensityThreshold;
		this.spatialFilterFWHM = spatialFilterFWHM;

		this.useBrainFinder = useBrainFinder;
		this.brainFinderThreshold = brainFinderThreshold;
		this.maskImage = maskImage;
		this.maskROIFile = maskROIFile;
		this.doRegistration = doRegistration;
		// Residuals are forced on whenever the model corrects for auto-correlation, because the
		// second pass is built from the residuals image that pass 1 writes. This also keeps
		// nImages in createOutputImages in step with its residuals test.
		this.outputResiduals = outputResiduals || model.getCorrectAutoCorrelation();
		this.verbose = verbose;

	} // constructor


	@Override
	public ExitStatus doInBackground()
	// the background thread
	{
		// Runs below normal priority, so normal-priority threads such as the event thread are
		// favoured during the long fit.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

		try
		{
			// create the images if we need to
			if ((this.inputImages == null) && (this.frame != null))
			{
				// In GUI mode the input images are only opened here, on the background thread; the
				// GUI constructor passes none.
				this.frame.showStatus("reading input images ...");
				try
				{ this.inputImages = this.frame.getInputImages(true); }
				catch (InvalidArgumentException e)
				{
					this.errorMessage = "could not open input images: " + e.getMessage();
					return ExitStatus.IMAGE_OPEN_ERROR;
				}
			}
			// Pixel sizes default to 1.0 when unset. They are used for the blur correction of the
			// Bonferroni N and for the auto-correlation estimate.
			this.pixelXSize = 1.0F;
			try
			{
				this.pixelXSize = this.inputImages[0].getPixelXSize();
			}
			catch (ParameterNotSetException e)
			{ /* do nothing */ }
			this.pixelYSize = 1.0F;
			try
			{
				this.pixelYSize = this.inputImages[0].getPixelYSize();
			}
			catch (ParameterNotSetException e)
			{ /* do nothing */ }
			this.pixelZSize = 1.0F;
			try
			{
				this.pixelZSize = this.inputImages[0].getPixelZSize();
			}
			catch (ParameterNotSetException e)
			{ /* do nothing */ }

			//  look in first image to find how many slices there are per time point
			if (this.inputImages.length == 1)
				this.nSlices = this.inputImages[0].getTotalNSlices() / this.nTimePoints;
			else if (this.timePointPerImage)
			{
				this.nSlices = this.inputImages.length;
			}
			else
			{
				this.nSlices = this.inputImages[0].getTotalNSlices();
			}
			// For a single input image, the slice count is total slices divided by time points,
			// with integer truncation. Example: 240 slices and 40 time points give 6. Fewer slices
			// than time points gives 0, which is rejected here.
			if (this.nSlices <= 0)
			{
				this.errorMessage = "invalid number of time points";
				return ExitStatus.INVALID_ARGUMENT;
			}

			if (this.inputImages.length < 1)
			{
				this.errorMessage = "could not open input images";
				return ExitStatus.INVALID_ARGUMENT;
			}

			this.model.getVarUnits();

			// create the output images
			WritableImage[] images = null;
			try
			{
				images = this.createOutputImages(this.inputImages, this.outputBaseName, this.nSlices, this.nTimePoints);
				StringBuilder builder;
				// Builds a comma-separated list of the input file names for the audit trail,
				// writing "<unknown>" for any image without a suggested name.
				if (this.inputImages[0].getSuggestedFileName() == null)
					builder = new StringBuilder("<unknown>");
				else
					builder = new StringBuilder(this.inputImages[0].getSuggestedFileName());
				for (int i = 1; i < this.inputImages.length; i++)
				{
					if (this.inputImages[i].getSuggestedFileName() == null)
						builder.append(",<unknown>");
					else
						builder.append("," + this.inputImages[i].getSuggestedFileName());
				} // for

				// Unlike the fields above, these stay null when unset, so the output spacing
				// records the value as absent rather than 1.0.
				Float pixelXSize = null;
				Float pixelYSize = null;
				Float pixelZSize = null;
				Float timeBetweenFrames = null;
				try
				{ pixelXSize = this.inputImages[0].getPixelXSize(); }
				catch (ParameterNotSetException e)
				{ /* do nothing - pixel size remains null */ }
				try
				{ pixelYSize = this.inputImages[0].getPixelYSize(); }
				catch (ParameterNotSetException e)
				{ /* do nothing - pixel size remains null */ }
				try
				{ pixelZSize = this.inputImages[0].getPixelZSize(); }
				catch (ParameterNotSetException e)
				{ /* do nothing - pixel size remains null */ }
				try
				{
					timeBetweenFrames = this.inputImages[0].getTimeBetweenFrames();
					// A negative frame interval is stored as 0 in the output spacing.
					if (timeBetweenFrames != null && timeBetweenFrames < 0.0f)
						timeBetweenFrames = 0.0f;
				}
				catch (ParameterNotSetException e)
				{ /* do nothing - time between frames remains null */ }
				for (int i = 0; i < images.length; i++)
				{
					// Spacing order is x, y, z, then time.
					images[i].setPixelSpacing(new Float[]{pixelXSize, pixelYSize, pixelZSize, timeBetweenFrames});
					images[i].setImageOrientationPositionPatient(this.inputImages[0].getImageOrientationPatient(),
																 this.inputImages[0].getImagePositionPatient(),
																 true);
					images[i].appendAuditInfo("Vendor", "Example_Vendor");
					images[i].appendAuditInfo("Class that created this image", "com.velsavia.apps.dynamic.DynamicWorker");
					images[i].appendAuditInfo("Build version", Build.getVersion());
					images[i].appendAuditInfo("Input images", builder.toString());
					images[i].appendAuditInfo("Number of Time Points", Integer.toString(this.nTimePoints));
					images[i].appendAuditInfo("Time Between Images", Float.toString(this.timeBetweenImages) + "s");
					images[i].appendAuditInfo("Number of Steady States", Integer.toString(this.nPreSteadyStates));
					images[i].appendAuditInfo("Intensity Threshold",
											  this.intensityThreshold == null ? "none" : this.intensityThreshold.toString());
					images[i].appendAuditInfo("Registration", (this.doRegistration ? "on" : "off"));
					images[i].appendAuditInfo("BrainFinder", (this.useBrainFinder ? "on" : "off"));
					if (this.useBrainFinder) images[i].appendAuditInfo("bT", Float.toString(this.brainFinderThreshold));
					if (this.maskImage != null)
						images[i].appendAuditInfo("Mask Image", this.maskImage.getSuggestedFileName());
					if (this.maskROIFile != null)
						images[i].appendAuditInfo("Mask ROI File", this.maskROIFile.getPath());
					images[i].appendAuditInfo("Spatial Filter", (this.spatialFilterFWHM > 0.0f ? "on" : "off"));
					if (this.spatialFilterFWHM > 0.0f)
						images[i].appendAuditInfo("Spatial Filter FWHM", this.spatialFilterFWHM + " mm");
					images[i].appendAuditInfo("DynamicModel", this.model.toString());
				}

				// do any model-specific preparations on the images
				this.prepareOutputImages(images);
			}
			catch (InvalidArgumentException e)
			{
				this.errorMessage = "could not create output image: " + e.getMessage();
				return ExitStatus.IMAGE_CREATE_ERROR;
			}

			this.logParameters();

			// generate the mask image if we need to
			if (this.maskImage == null)
			{
				// With no mask supplied, one is generated by a separate worker. get() blocks this
				// background thread until that worker finishes, and the mask must exist before
				// registration, which takes it as an input.
				try
				{
					DynamicMaskSelectorWorker worker = new DynamicMaskSelectorWorker(frame, this.getProgName(),
																					 this.inputImages,
																					 this.useBrainFinder,
																					 this.brainFinderThreshold,
																					 this.maskROIFile,
																					 this.intensityThreshold,
																					 this.nTimePoints, this.nSlices,
																					 this.timePointPerImage,
																					 this.nPreSteadyStates,
																					 0,
																					 this,
																					 verbose);
					worker.execute();
					ExitStatus workerExitStatus = worker.get(); // waits here until worker completes
					switch (workerExitStatus)
					{
						case NORMAL:
							this.maskImage = worker.getMaskImage();
							break;
						// A user cancel in the mask worker also cancels this worker, so both
						// report CANCELLED_BY_USER.
						case CANCELLED_BY_USER:
							this.cancel(false);
							return ExitStatus.CANCELLED_BY_USER;
						default:
							this.errorMessage = worker.errorMessage;
							return workerExitStatus;
					} // switch
				}
				catch (InvalidArgumentException e)
				{
					this.errorMessage = "analysis failed: " + e.getMessage();
					return ExitStatus.NON_SPECIFIC_ERROR;
				}
				catch (InvalidImageException e)
				{
					this.errorMessage = "analysis failed: " + e.getMessage();
					return ExitStatus.NON_SPECIFIC_ERROR;
				}
				catch (CancellationException e)
				{
					this.errorMessage = "cancelled";
					return ExitStatus.CANCELLED_BY_USER;
				}
			} // if

			// register the images if we need to
			if (this.doRegistration)
			{
				// Registration replaces both the input images and the reference image. Everything
				// after this step reads the registered versions.
				try
				{
					DynamicRegisterer registerer = new DynamicRegisterer(this,
																		 this.inputImages,
																		 this.referenceImage,
																		 this.maskImage,
																		 this.nTimePoints,
																		 this.nSlices,
																		 this.timePointPerImage,
																		 this.nPreSteadyStates,
																		 0,
																		 verbose);
					registerer.register();
					this.inputImages = registerer.getRegisteredImages();
					this.referenceImage = registerer.getRegisteredReferenceImage();
				}
				catch (RegistrationException e)
				{
					this.errorMessage = "registration failed: " + e.getMessage();
					return ExitStatus.NON_SPECIFIC_ERROR;
				}
				catch (CancelledException e)
				{
					return ExitStatus.CANCELLED_BY_USER;
				}
			} // registration

			/* do the analysis */
			try
			{
				int nRows = images[0].getNRows();
				int nCols = images[0].getNCols();
				int nPixelsPerVarImage = nRows * nCols;

				// create the Gaussian blur filter, if we need to
				GaussianBlurFilter filter = null;
				if (this.spatialFilterFWHM > 0.0f)
				{
					float[] filterWidthMM = new float[]{this.spatialFilterFWHM, this.spatialFilterFWHM};
					filter = GaussianBlurFilter.newInstance(this.inputImages[0], filterWidthMM);
				} // if

				// With auto-correlation correction there are two passes. Pass 1 fits every pixel,
				// ignoring the mask, and stores only residuals (writeFits false), so the estimate
				// sees the whole field of view. Pass 2 applies the mask, writes the fits and uses
				// the estimate. A single pass applies the mask and writes the fits at once.
				boolean twoPasses = this.model.getCorrectAutoCorrelation();

				// we are outputting images for each var, the RMS diff,
				//  and the residuals, if the user wants them
				int nVarImages = images.length;
				if (this.outputResiduals)
					nVarImages--;

				// initialise the progress monitor
				if (this.frame != null)
				{
					this.frame.showStatus("calculating ...");
					String msg = "Calculating ...";
					if (twoPasses)
						msg = "Calculating, pass 1 of 2 ...";
					this.monitor = new ProgressMonitor(this.frame, msg, this.progName + " analysis", 0, 1000);
				} // if

				int nMaskedPix = nRows * nCols * this.nSlices;

				// count the pixels inside the mask, for the Bonferroni correction factor
				if (this.maskImage != null)
				{
					// Counts non-zero mask voxels over the whole volume, nRows * nCols * nSlices
					// entries.
					nMaskedPix = 0;
					Object maskedPixels = this.maskImage.getPix();
					PixelDataType maskPixelDataType = this.maskImage.getPixelDataType();
					for (int i = 0; i < nRows * nCols * this.nSlices; i++)
					{
						if (maskPixelDataType.getDoubleValue(maskedPixels, i) != 0.0)
							nMaskedPix++;
					} // for
				} // if
				// Bonferroni N is the masked pixel count shrunk by the in-plane blur on each axis.
				// Example: 10000 pixels, FWHM 4 mm and 2 mm pixels give (4+2)/2 = 3 per axis, so
				// 10000/9 ≈ 1111. With no filter (FWHM 0) each factor is 1. Z is left alone
				// because the filter works slice by slice.
				float equivPixels = (float)nMaskedPix;
				// correct for blurring
				equivPixels /= (this.spatialFilterFWHM + this.pixelXSize) / this.pixelXSize;
				equivPixels /= (this.spatialFilterFWHM + this.pixelYSize) / this.pixelYSize;
				this.model.setBonferroniN(equivPixels);

				if (this.verbose)
				{
					if (this.model.getDoBonferroni())
						System.out.println(this.progName + ": Bonferroni correction factor is " + equivPixels);
					if (twoPasses)
						System.out.print(this.progName + ": pass 1 analysis done   " +
										 LocaleIndependentFormats.ONE_DP_PERCENTAGE_FORMAT.format(0L));
					else
						System.out.print(this.progName + ": analysis done   " +
										 LocaleIndependentFormats.ONE_DP_PERCENTAGE_FORMAT.format(0L));
				} // if

				// analyse the time curves
				ExitStatus status = this.analyseSlices(nCols, nRows,
													   images,
													   filter,
													   twoPasses ? null : maskImage,
													   nVarImages, !twoPasses, null);
				if (this.verbose) System.out.println();
				if (status != ExitStatus.NORMAL)
				{
					return status;
				}

				// should we do the second pass?
				if (twoPasses)
				{
					try
					{
						if (this.frame != null)
						{
							this.frame.showStatus("reordering residuals ...");
							// update the frame status
							this.monitor = new ProgressMonitor(this.frame,
															   this.progName + " analysis",
															   "Reordering residuals ...",
															   0, 1000);
						} // if

						// gather the residuals of each pixel in time point order
						float[][] residuals = new float[nSlices * nPixelsPerVarImage][this.nTimePoints - this.nPreSteadyStates];
						// Only post-steady-state time points go into the residuals, one row per
						// voxel across all slices. Progress runs from 0 to 1000. Example: 20 time
						// points, none pre-steady-state, 10 slices, tp 5, slice 3 gives 1000 * 53
						// / 200 = 265.
						for (int tp = this.nPreSteadyStates; tp < this.nTimePoints; tp++)
						{
							for (int slice = 0; slice < this.nSlices; slice++)
							{
								// check if the monitor was cancelled
								checkCancelled(Integer.valueOf(1000 * ((tp - this.nPreSteadyStates) * this.nSlices + slice) / ((this.nTimePoints - this.nPreSteadyStates) * this.nSlices)));

								// for each image slice, copy over all the pixels into the residuals array
								Object outputBuf = images[images.length - 1].getSlice(tp * this.nSlices + slice);
								float[] floatBuf = (float[])outputBuf;
								for (int pixel = 0; pixel < nPixelsPerVarImage; pixel++)
								{
									residuals[slice * nPixelsPerVarImage + pixel][tp - this.nPreSteadyStates] = floatBuf[pixel];
								} // for
							} // for
						} // for

						if (this.monitor != null)
						{
							this.monitor.close();
							this.monitor = null;
						} // if

						if (this.verbose) System.out.print(this.progName + ": calculating auto-correlation .");

						if (this.frame != null)
						{
							this.frame.showStatus("calculating auto-correlation ...");

							// update the frame status
							this.monitor = new ProgressMonitor(this.frame,
															   this.progName + " analysis",
															   "Calculating auto-correlation ...",
															   0, 1000);
						} // if
						AutoCorrelationEstimate correlationEstimate = new AutoCorrelationEstimate(residuals,
																								  nCols, nRows, this.nSlices,
																								  this.pixelXSize, this.pixelYSize,
																								  this.pixelZSize,
																								  this, this.verbose);
						// The reference is dropped so the large residuals array can be reclaimed
						// before pass 2 allocates its own buffers.
						residuals = null;

						if (this.monitor != null)
						{
							this.monitor.close();
							this.monitor = null;
						} // if

						if (this.verbose)
							System.out.print(this.progName + ": pass 2 analysis done   " +
											 LocaleIndependentFormats.ONE_DP_PERCENTAGE_FORMAT.format(0L));

						// update the frame status
						if (this.frame != null)
						{
							// Pass 2 overwrites both the fitted-value images and the residuals
							// image written in pass 1.
							this.frame.showStatus("calculating (pass 2) ...");

							// update the progress monitor
							this.monitor = new ProgressMonitor(this.frame,
															   this.progName + " Analysis",
															   "Calculating, pass 2 of 2 ...",
															   0, 1000);
						} // if

						// analyse the images again
						status = this.analyseSlices(nCols, nRows,
													images,
													filter,
													maskImage,
													nVarImages, true, correlationEstimate);
						if (status != ExitStatus.NORMAL)
						{
							return status;
						}
						if (this.verbose) System.out.println("");
					}
					catch (CancelledException e)
					{
						// user cancelled the operation by closing the monitor
						this.errorMessage = "cancelled: output images are incomplete";
						return ExitStatus.CANCELLED_BY_USER;
					} // catch CancelledException
				} // second pass

			}
			catch (OutOfMemoryError e)
			{
				// Caught here rather than in the outer handler so the finally block still closes
				// the inputs and writes partial outputs.
				this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
				return ExitStatus.OUT_OF_MEMORY;
			}
			finally
			{
				// write the results
				if (this.frame != null)
					this.frame.showStatus("writing output images ...");
				// This finally block runs on every exit from the try above, including cancellation
				// and error returns. Input images are always closed, and output images are always
				// written, even if incomplete. A write or close failure only sets errorMessage and
				// does not change the returned status.
				for (int i = 0; i < this.inputImages.length; i++)
				{
					try
					{
						this.inputImages[i].close();
					}
					catch (InvalidImageException e)
					{ /* do nothing */ }
					catch (IOException e)
					{ /* do nothing */ }
				} // for
				try
				{
					// Each output is written under its suggested file name and then closed. The
					// first failure skips writing all the images after it.
					for (int i = 0; i < images.length; i++)
					{
						images[i].write(images[i].getSuggestedFileName());
						images[i].close();
					}
				}
				catch (InvalidImageException e)
				{
					this.errorMessage = "problem closing output image: " + e.getMessage();
				}
				catch (IOException e)
				{
					this.errorMessage = "problem closing output image: " + e.getMessage();
				}
			} // finally
		}
		catch (CancelledException e)
		{
			this.errorMessage = "cancelled: output images are incomplete";
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (OutOfMemoryError e)
		{
			this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		} // catch OutOfMemoryError
		catch (Throwable t)
		{
			ErrorReporter.showThrowable(t);
			this.errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;
		} // catch Throwable

		return ExitStatus.NORMAL;

	} // doInBackground()

	@Override
	public void done()
	// called in the Swing Event Dispatching Thread after doInBackground() completes
	{

		// The status is set to "analysis done" first and then replaced by the error message if one
		// was recorded.
		if (this.frame != null)
		{
			this.frame.removeActionWorker(this);
			this.frame.showStatus("analysis done");
		} // if

		super.done();

		if (this.errorMessage != null && this.frame != null)
		{
			this.frame.showStatus(this.errorMessage);
			this.frame.showError(this.errorMessage);
		} // if

	} // done()


	/**
	 * Analyse the slices of the images using the given model.
	 *
	 * @param nCols        number of columns in the images.
	 * @param nRows        number of rows in the images.
	 * @param outputImages the output images - these need putSlice() to succeed.
	 * @param filter       spatial filter to apply to images, may be null.
	 * @param mask         mask image - may be null.
	 * @param nVarImages   the number of fitted-value (and RMS difference) images to write.
	 * @param writeFits    true if we are to write the parametric fits - can avoid writing in pass 1.
	 * @param estimate     estimate of temporal auto correlation, may be null (null for pass 1).
	 */
	private ExitStatus analyseSlices(final int nCols,
									 final int nRows,
									 final WritableImage[] outputImages,
									 final SpatialFilter filter,
									 final ReadableImage mask,
									 final int nVarImages,
									 final boolean writeFits,
									 final AutoCorrelationEstimate estimate)
	{
		// Returns NORMAL once every slice has been stored. Otherwise it sets errorMessage and
		// returns the matching status, leaving slices already stored in place.
		int nPixelsPerVarImage = nRows * nCols;
		float[][] fittedVarValues = new float[nVarImages][nPixelsPerVarImage];

		float[][] residuals = null;  // residuals for this slice
		if (this.outputResiduals)
			residuals = new float[this.nTimePoints][nPixelsPerVarImage];

		float[][] measured = new float[nPixelsPerVarImage][];

		try
		{
			Object mPix = null;
			PixelDataType mmPixType = null;  // declare before try block
			for (int slice = 0; slice < this.nSlices; slice++)
			{
				// for each image slice
				if (mask != null)
				{
					mPix = mask.getSlice(slice);
					mmPixType = mask.getPixelDataType();
				} // if
				for (int pix = 0; pix < nPixelsPerVarImage; pix++)
				{  // for each pixel
					// Pixels outside the mask get a null curve. They are still passed to
					// SliceProcessor but receive no measured data.
					if ((mPix != null) &&
						(mmPixType.getDoubleValue(mPix, pix) == 0.0))
						measured[pix] = null;
					else
						measured[pix] = new float[this.nTimePoints];
				} // for ... each pixel
				// All time points, including pre-steady-state ones, are read, so each curve has
				// nTimePoints entries and time indexes line up with fitted curves and residual
				// rows.
				for (int tp = 0; tp < this.nTimePoints; tp++)
				{ // for each time point
					// read the pixel data for each time point and blur it, if we need to
					float[] pix = (float[])MultiContrastAnalysisFrame.getSlicePix(slice, tp, this.inputImages,
																				  this.timePointPerImage,
																				  this.nSlices,
																				  null,
																				  "time point",
																				  true);
					if (filter != null)
					{
						// Filtering is done on one 2D slice per time point, before the values are
						// copied into the per-pixel curves, so blurring is in-plane only.
						filter.filterInPlace(pix, PixelDataType.FLOAT, nCols, nRows, 1);
					} // if
					for (int i = 0; i < nPixelsPerVarImage; i++)
					{
						if (measured[i] != null)
							measured[i][tp] = pix[i];
					} // for
				} // for

				/* create a SliceProcessor to manage the analysis */
				SliceProcessor sliceProcessor = new SliceProcessor(this.model, measured, nCols, slice, this.nSlices,
																   this.verbose, this, estimate);

				DynamicResult[] results = sliceProcessor.process();

				// assimilate the analysis
				for (int pix = 0; pix < nPixelsPerVarImage; pix++)
				{
					// convert the results to float images
					DynamicResult result = results[pix];
					if (result != null)
					{
						float[] values = result.getFittedVarValues();
						if (writeFits)
						{
							for (int v = 0; v < values.length; v++)
								fittedVarValues[v][pix] = values[v];
							// The RMS image sits directly after the parameter images, at index
							// values.length.
							if (this.model.computesRMSDiff())
								fittedVarValues[values.length][pix] = result.getRMSError();
						} // if

						if (residuals != null)
						{
							//  measured residual, i.e. measured value minus fitted value
							float[] fittedData = result.getFittedCurve();
							if (fittedData != null)
							{
								for (int tp = 0; tp < residuals.length; tp++)
								{
									// initialise the residuals to zero (in case
									// measured[pix] == null because the mask image was zero.
									residuals[tp][pix] = 0.0f;
								} // for
								// Residuals are only computed from nPreSteadyStates onward;
								// earlier time points stay at the zero set above.
								if (measured[pix] != null)
									for (int tp = this.nPreSteadyStates; tp < measured[pix].length; tp++)
									{
										residuals[tp][pix] = measured[pix][tp] - fittedData[tp];
									} // for
							} // if (fittedData != null)
						} // if
					} // if (result != null)
					else
					{ // for when fit fails
						// Buffers are reused from slice to slice, so a failed fit must zero its
						// pixel explicitly rather than leave values from the previous slice.
						for (int k = 0; k < fittedVarValues.length; k++)
							fittedVarValues[k][pix] = 0.0f;
						if (residuals != null) for (int tp = 0; tp < this.nTimePoints; tp++) residuals[tp][pix] = 0.0f;
					}
				} // for ... each pixel (assimilating results)

				try
				{
					if (writeFits)
					{
						for (int v = 0; v < nVarImages; v++)
						{
							outputImages[v].putSlice(fittedVarValues[v], slice);
						} // for
					} // if
					if (residuals != null)
					{
						for (int tp = 0; tp < this.nTimePoints; tp++)
						{
							// The residuals image is the last output, and its slices are stored
							// time-major.
							outputImages[outputImages.length - 1].putSlice(residuals[tp],
																		   tp * this.nSlices + slice);
						} // for
					} // if
				}
				catch (InvalidImageException e)
				{
					this.errorMessage = "problem writing pixels to output image: " + e.getMessage();
					return ExitStatus.IMAGE_WRITE_ERROR;
				} // catch
			} // for ... each image slice
		}
		catch (InvalidArgumentException e)
		{
			this.errorMessage = "analysis failed: " + e.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
		catch (InvalidImageException e)
		{
			this.errorMessage = "analysis failed (invalid image): " + e.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		} // catch
 // catch

		// The monitor is only closed after a complete pass, so the caller opens a fresh one for
		// the next stage.
		if (this.monitor != null)
		{
			this.monitor.close();
			this.monitor = null;
		} // if

		return ExitStatus.NORMAL;

	} // analyseSlices()


	/**
	 * Called to do any model-specific processing on the output images.
	 * The default implementation is to do nothing.
	 * <p>
	 * Note: the image orientation is set separately in the doInBackground() method.
	 *
	 * @param images the images created and ready for writing by createOutputImages().
	 */
	void prepareOutputImages(WritableImage[] images)
	{
		return;
	} // prepareOutputImages()


	/**
	 * Create the output images.
	 * Each image is given a suggested file name made from the base name and a suffix
	 * naming its contents.
	 *
	 * @param inputImages the input images.
	 * @param baseName    the base name for the output image.
	 * @param nSlices     number of slices in each output image.
	 * @param nTimePoints number of time points for each slice.
	 * @return array of output images.
	 * @throws InvalidArgumentException  if the input image is of an unsuitable class
	 *                                   (class must be UNCImage, Analyze75Image, NIFTIImage or DCMImage),
	 *                                   or if an output image cannot be created.
	 */
	protected WritableImage[] createOutputImages(final ReadableImage[] inputImages,
												 final String baseName,
												 final int nSlices,
												 final int nTimePoints)
		throws InvalidArgumentException
	{
		// Output order is: one image per model parameter, then the RMS image if the model computes
		// it, then the residuals image last. Other code finds the residuals at length - 1.
		try
		{
			int nCols = inputImages[0].getNCols();
			int nRows = inputImages[0].getNRows();

			// extract info from the model
			String[] varNames = this.model.getVarNames();
			ColourMapping[] varCMs = this.model.getVarColourMappings();
			// get the number of output images
			int nImages = varNames.length;
			int nVarImages = varNames.length;
			if (this.model.computesRMSDiff())
			{
				nImages++;
				nVarImages++;
			} // if
			if (this.outputResiduals)
				nImages++;
			WritableImage[] newImages = new WritableImage[nImages];
			for (int varImage = 0; varImage < nVarImages; varImage++)
			{
				if (varImage < varNames.length || (this.model.computesRMSDiff() && varImage == varNames.length))
				{
					if (inputImages[0] instanceof UNCImage)
					{
						int[] dimensions = new int[]{nSlices, nRows, nCols};
						newImages[varImage] = new UNCImage(UNCPixFormat.REAL, 3, dimensions);
					}
					else if (inputImages[0] instanceof Analyze75Image)
					{
						newImages[varImage] = new Analyze75Image((short)nCols, (short)nRows,
																 (short)nSlices, (short)1,
																 ANZPixFormat.FLOAT);
					}
					else if (inputImages[0] instanceof NIFTIImage)
					{
						newImages[varImage] = new NIFTIImage((short)nCols, (short)nRows,
															 (short)nSlices, (short)1,
															 ANZPixFormat.FLOAT);
					}
					else if (inputImages[0] instanceof DCMImage)
					{
						newImages[varImage] = new DCMImage(inputImages[0],
														   nCols, nRows,
														   nSlices, 1,
														   PixelDataType.FLOAT);
					}
					else
					{
						throw new InvalidArgumentException("cannot create output image of class " +
														   inputImages[0].getClass().getName());
					}
				} // if

				// create the output image name
				String imageName;
				if (varImage < varNames.length) // if it's a vanilla var
					imageName = ImageName.addSuffix(baseName, varNames[varImage]);
				else
					imageName = ImageName.addSuffix(baseName, "RMSE");
				newImages[varImage].setSuggestedFileName(imageName);
			} // for

			// This test matches the nImages count above, because the constructor makes
			// outputResiduals true whenever auto-correlation is corrected.
			if (this.outputResiduals || this.model.getCorrectAutoCorrelation())
			{
				String imageName = ImageName.addSuffix(baseName, "residuals");
				if (inputImages[0] instanceof UNCImage)
				{
					// The residuals image is 4D with time as the slowest dimension, giving the tp
					// * nSlices + slice slice indexing.
					int[] dimensions = new int[]{nTimePoints, nSlices, nRows, nCols};
					newImages[nImages - 1] = new UNCImage(UNCPixFormat.REAL, 4, dimensions);
				}
				else if (inputImages[0] instanceof Analyze75Image)
				{
					newImages[nImages - 1] = new Analyze75Image((short)nCols, (short)nRows,
																(short)nSlices, (short)nTimePoints,
																ANZPixFormat.FLOAT);
				}
				else if (inputImages[0] instanceof NIFTIImage)
				{
					newImages[nImages - 1] = new NIFTIImage((short)nCols, (short)nRows,
															(short)nSlices, (short)nTimePoints,
															ANZPixFormat.FLOAT);
				}
				else if (inputImages[0] instanceof DCMImage)
				{
					newImages[nImages - 1] = new DCMImage(inputImages[0],
														  nCols, nRows,
														  nSlices, nTimePoints,
														  PixelDataType.FLOAT);
				}
				else
				{
					throw new InvalidArgumentException("cannot create output image of class " +
													   inputImages[0].getClass().getName());
				}
				newImages[nImages - 1].setSuggestedFileName(imageName);
			} // if

			// When the first input stores an info list, every output is cast to InfoStorer and
			// receives that list.
			if (inputImages[0] instanceof InfoStorer)
				for (WritableImage outputImage : newImages)
					((InfoStorer)outputImage).setInfoList(((InfoStorer)inputImages[0]).getInfoList());

			// copy the colour mappings from the model to the image
			for (int i = 0; i < varCMs.length; i++)
			{
				// Colour mappings line up with parameter images by index, and a null entry leaves
				// an image's default mapping unchanged.
				if (varCMs[i] != null)
					newImages[i].setNativeColourMapping(varCMs[i]);
			}

			return newImages;
		}
		catch (InvalidImageException e)
		{
			// All failures here surface as InvalidArgumentException, which doInBackground reports
			// as IMAGE_CREATE_ERROR.
			throw new InvalidArgumentException(e.getMessage(), e);
		} // catch
		catch (IOException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}
		catch (CancelledException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}
	} // createOutputImages()

	protected void logParameters()
	{
		// Prints nothing unless verbose is set.
		if (this.verbose)
		{
			System.out.println(this.progName + ": number of time points=" + this.nTimePoints + ".");
			System.out.println(this.progName + ": time between images=" + this.timeBetweenImages + ".");
			System.out.println(this.progName + ": number of pre-steady-states=" + this.nPreSteadyStates + ".");
			if (this.intensityThreshold != null)
				System.out.println(this.progName + ": threshold=" + this.intensityThreshold + ".");
			if (this.spatialFilterFWHM > 0.0f)
				System.out.println(this.progName + ": blur filter FWHM=" + this.spatialFilterFWHM + " mm");
		} // if
	} // logParameters()

	/**
	 * Reduces an index: in the modulo case, returns the index modulo M;
	 * otherwise returns the index divided by K.
	 *
	 * @param nDims  the index to be reduced.
	 * @param K      the divisor used in the non-modulo case.
	 * @param M      the modulus used in the modulo case.
	 * @param modulo set true for the modulo version.
	 * @return the reduced index.
	 */
	static int pixelIndex(final int nDims, final int K, final int M, final boolean modulo)
	{
		// Example: index 23 with M 10 gives 3 in the modulo case, and with K 10 gives 2 otherwise.
		// Java keeps the sign, so -3 % 10 is -3. A zero M or K throws ArithmeticException.
		int retVal;
		if (modulo) retVal = nDims % M;
		else retVal = nDims / K;
		return retVal;
	} // pixelIndex

} // class DynamicWorker
