package com.velsavia.apps.diffeoregister;

import com.velsavia.apps.mask.ThresholdMaskPanel;
import com.velsavia.apps.register.AffineParameters;
import com.velsavia.apps.register.RegisterFrame;
import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.fourier.ConvergenceException;
import com.velsavia.fourier.FitException;
import com.velsavia.fourier.FourierTransform1D;
import com.velsavia.fourier.MatrixUtils;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SubSampleType;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.roi.ROI;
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
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Performs diffeomorphic registration of an image to a fixed image. To be used as a SwingWorker in a
 * background process.
 */
public class DiffeoRegisterWorker extends MonitorWorker
{
	// constants

	/**
	 * The suffix of the vector fields image.
	 */
	static final String vectorFieldsSuffix = "_V";

	/**
	 * The suffix of the Jacobian determinants image.
	 */
	static final String determinantSuffix = "_Det";

	/**
	 * Default value of parameter tolerance.
	 */
	final static float defaultTolerance = 0.001f;

	/**
	 * Maximum permitted value tolerance.
	 */
	public final static float maxTolerance = 0.1f;

	/**
	 * Default maximum number of samples of the deformation fields.
	 */
	public final static int defaultMaxSamples = 100;

	/**
	 * Maximum number of iterations.
	 */
	public final static int maxIterationsLimit = 1000;

	/**
	 * Default maximum size of coarsest level of resolution pyramid.
	 */
	final static int multiResolutionSize = 32;

	/**
	 * Default maximum size of image dimension.
	 */
	final static int maxImageDimension = 256;

	/**
	 * The default interpolation for image registration.
	 */
	final static InterpolationType defaultInterpolation = InterpolationType.SINC;

	/**
	 * The default membrane energy.
	 */
	static final double membraneEnergyDefault = 0.5;

	/**
	 * The maximum permisssable membrane energy.
	 */
	static final double membraneEnergyLimit = 10;

	/**
	 * The default bending energy.
	 */
	static final double bendingEnergyDefault = 0.5;

	/**
	 * The maximum permitted bending energy.
	 */
	static final double bendingEnergyLimit = 10;

	/**
	 * The default linear elasticity.
	 */
	static final double elasticityDefault = 0.5;

	/**
	 * The maximum permitted linear elasticity.
	 */
	static final double elasticityLimit = 10;

	/**
	 * The default divergence.
	 */
	static final double divergenceDefault = 0.5;

	/**
	 * The maximum permisssable divergence.
	 */
	static final double divergenceLimit = 10;

	/**
	 * Default number of time steps for diffeomorphic solution.
	 */
	final static int defaultTimeSteps = 16;

	/**
	 * Minimum number of time steps for diffeomorphic solution.
	 */
	final static int minTimeSteps = 2;

	/**
	 * Maximum number of time steps for diffeomorphic solution.
	 */
	final static int maxTimeSteps = 64;

	/**
	 * Minimum number of frames for transition movie.
	 */
	final static int minMovieFrames = 3;

	/**
	 * Maximum number of frames for transition movie.
	 */
	final static int maxMovieFrames = 128;

	/**
	 * Default bias field polynomial order.
	 */
	static final int defaultBiasOrder = 16;

	// private instance variables

	/**
	 * The organiser frame.
	 */
	private final ImageOrganiserFrame organiserFrame;

	/**
	 * Any monitor worker (for error messages).
	 */
	private final MonitorWorker monitor;

	/**
	 * The fixed image.
	 */
	private final ReadableImage fixedImage;

	/**
	 * The moving images.
	 */
	private ReadableImage[] movingImages;

	/**
	 * True if an affine registration to be performed before the diffeo registration.
	 */
	private final boolean affinePreRegistration;

	/**
	 * Affine transformation to apply to moving image.
	 */
	private final AffineTransform3D affineTransform;

	/**
	 * True if multi-resolution registration is to be done.
	 */
	private final boolean multiResolution;

	/**
	 * The maximum size of the sample 3D volumes.
	 */
	private final int maxSamples;

	/**
	 * The threshold on the fixed image.
	 */
	private final Double threshold;

	/**
	 * The fixed image mask.
	 */
	private final ReadableImage maskImage;

	/**
	 * The fixed image mask ROIs.
	 */
	private final File maskRois;

	/**
	 * The tolerance used to determine convergence. This is a fractional change in the cost function. It should be
	 * between 0 and 0.1.
	 */
	private float tolerance;

	/**
	 * True if vector fields are to be saved.
	 */
	private final boolean saveVectorFields;

	/**
	 * A vector field image to apply to the all the moving images.
	 */
	private final ReadableImage vectorFieldsImage;

	/**
	 * True if the inverse vector fields are to be applied.
	 */
	private final boolean inverseVectorFields;

	/**
	 * True if the registered image is to be saved.
	 */
	private final boolean saveRegisteredImage;

	/**
	 * The interpolation type for the final registered image.
	 */
	private final InterpolationType interpolationType;

	/**
	 * True if first and second images are to have intensities matched.
	 */
	private final boolean matchIntensities;

	/**
	 * True if output image is to be displayed.
	 */
	private final boolean showResult;

	/**
	 * True if output image is to be closed after writing.
	 */
	private final boolean closeAfterWrite;

	/**
	 * Number of time steps when integrating the velocity field in the time interval [0, 1].
	 */
	private int integrationSteps;

	/**
	 * Membrane energy penalty for the penalty term.
	 */
	private final double membranePenalty;

	/**
	 * Bending energy penalty for the penalty term.
	 */
	private final double bendingPenalty;

	/**
	 * Linear elasticity penalty for the penalty term.
	 */
	private final double elasticityPenalty;

	/**
	 * Divergence penalty for the penalty term.
	 */
	private final double divergencePenalty;

	/**
	 * The resulting vector fields image.
	 */
	WritableImage vectorFields;

	/**
	 * True if the half-way image is to be saved.
	 */
	private final boolean saveHalfWay;

	/**
	 * True if the Jacobian determinants image is to be saved.
	 */
	private final boolean saveDeterminants;

	/**
	 * The resulting determinants image.
	 */
	private WritableImage determinantImage;

	/**
	 * True is intra-subject registration is to be done.
	 */
	private final boolean intraSubject;

	/**
	 * The number of frames for a transition movie.
	 */
	private final Integer movieFrames;

	/**
	 * The maximum number of iterations.
	 */
	private final int maxIterations;

	/**
	 * The order of the polynomial used to model the multiplicative bias field. If null, bias correction is not
	 * performed.
	 */
	private final Integer biasFieldOrder;

	/**
	 * The cost function to use for optimisation.
	 */
	private final CostFunction costFunction;

	/**
	 * Verbose mode.
	 */
	private final boolean verbose;

	/**
	 * The suggested filename of the moving image.
	 */
	private String movingImageName;

	/**
	 * Number of columns in the fixed image.
	 */
	private final int fixedCols;

	/**
	 * Number of rows in the fixed image.
	 */
	private final int fixedRows;

	/**
	 * Number of slices in the fixed image.
	 */
	private final int fixedSlices;

	/**
	 * Fixed image pixel size in the x-direction.
	 */
	float pixelWidth = 1.0f;

	/**
	 * Fixed image pixel size in the y-direction.
	 */
	float pixelHeight = 1.0f;

	/**
	 * Fixed image pixel size in the z-direction.
	 */
	float pixelDepth = 1.0f;

	/**
	 * The cube root of the voxel volume.
	 */
	private final float voxelScale;

	/**
	 * The registered image.
	 */
	private WritableImage registeredImage = null;

	/**
	 * Construct a worker with a list of images to be registered to a fixed image.
	 * <p>
	 * All the images must be valid images.
	 *
	 * @param fixedImage              the fixed image.
	 * @param movingImages            Array containing the moving images to be registered to the fixed image.
	 * @param affinePreRegistration  if true an affine pre-registration is done.
	 * @param affineTransform        transform to apply (if null, a pre-registration initialisation is done).
	 * @param matchIntensities       True if first and second images are to have intensities matched.
	 * @param maskImage              if non-null, the image mask. Only areas within the mask are registered.
	 * @param maskRois               if non-null, a file containing the ROIs for the mask .
	 * @param multiResolution        True for multi-resolution registration.
	 * @param maxSamples             Maximum size of the sample 3D volumes.
	 * @param threshold             if non-null, only areas within the image >= this value are registered.
	 * @param integrationSteps       number of integration steps.
	 * @param membranePenalty        membrane penalty weighting.
	 * @param bendingPenalty         bending penalty weighting.
	 * @param elasticityPenalty      linear elasticity penalty weighting.
	 * @param divergencePenalty      divergence penalty weighting.
	 * @param tolerance              fractional tolerance. If non-null, the registration is deemed to have converged when the fractional
	 *                               change in the cost function is less than this value. If null use a default value. This should be between
	 *                               zero and 0.1 exclusive.
	 * @param interpolationType      the interpolation type for application of the registered image - can be nearest neighbour, linear, cubic or windowed sinc.
	 * @param saveVectorFields       if true, the vector fields are saved.
	 * @param vectorFieldsImage      a vector fields image to apply to the all the moving images.
	 *                               If <code>null</code>, the vector fields are found by registration.
	 * @param inverseVectorFields    True if the inverse vector fields are to be applied.
	 * @param saveRegisteredImage    if true registered images are saved.
	 * @param organiserFrame         handle to the WorkerOwner that is running this worker.
	 * @param monitor                any monitor worker (for error messages).
	 * @param intraSubject           True if intra-subject registration is to be done.
	 * @param movieFrames            if non-null, the number of frames in the transition movie.
	 * @param saveHalfWay            if true, half-way versions of the fixed and moving images are saved.
	 * @param saveDeterminants       if true, a Jacobian determinants image is saved.
	 * @param biasFieldOrder         order of polynomial for bias field modelling. If <code>null</code> no bias field correction is performed.
	 * @param costFunction           cost function.
	 * @param maxIterations          maximum number of iterations.
	 * @param closeAfterWrite        if true the output image is closed after writing.
	 * @param verbose                verbose mode.
	 * @throws com.velsavia.util.InvalidArgumentException for an invalid argument.
	 */
	public DiffeoRegisterWorker(ReadableImage fixedImage,
								ReadableImage[] movingImages,
								boolean affinePreRegistration,
								AffineTransform3D affineTransform,
								boolean matchIntensities,
								ReadableImage maskImage,
								File maskRois,
								boolean multiResolution,
								int maxSamples,
								Double threshold,
								int integrationSteps,
								double membranePenalty,
								double bendingPenalty,
								double elasticityPenalty,
								double divergencePenalty,
								Float tolerance,
								InterpolationType interpolationType,
								boolean saveVectorFields,
								ReadableImage vectorFieldsImage,
								boolean inverseVectorFields,
								boolean saveRegisteredImage,
								ImageOrganiserFrame organiserFrame,
								MonitorWorker monitor,
								boolean intraSubject,
								Integer movieFrames,
								boolean saveHalfWay,
								boolean saveDeterminants,
								Integer biasFieldOrder,
								CostFunction costFunction,
								int maxIterations,
								boolean closeAfterWrite,
								boolean verbose)
			throws InvalidArgumentException
	{
		super(organiserFrame, "DiffeoRegister");
		this.fixedImage = fixedImage;
		this.movingImages = movingImages;

		// validate the interpolation type
		boolean typeFound = false;
		// The interpolation type must be one that VolumeInterpolator implements.
		InterpolationType[] implementedInterpolationTypes = VolumeInterpolator.getImplementedInterpolationTypes();
		for (int i = 0; i < implementedInterpolationTypes.length; i++)
			if (interpolationType == implementedInterpolationTypes[i])
				typeFound = true;
		if (!typeFound)
			throw new InvalidArgumentException("interpolation with " + interpolationType + " is not implemented");

		// set up the parameter for convergence detection
		if (tolerance != null)
		{
			// Accepted values lie in (0, maxTolerance], so 0.1 passes and 0.1001 fails. A null
			// tolerance means defaultTolerance.
			this.tolerance = tolerance.floatValue();
			if (this.tolerance > maxTolerance)
				throw new InvalidArgumentException("a fractional tolerance of greater than " +
												   maxTolerance +
												   " is not premitted");
			if (this.tolerance <= 0)
				throw new InvalidArgumentException("the fractional tolerance must be greater than zero");
		}
		else
			this.tolerance = defaultTolerance;

		// Whether to display results is fixed at construction. It needs a RegisterFrame with a
		// displayer and its load-result button selected.
		this.showResult = organiserFrame != null &&
						  organiserFrame instanceof RegisterFrame &&
						  organiserFrame.getDisplayer() != null &&
						  organiserFrame.loadResultButton.isSelected();

		this.fixedCols = fixedImage.getNCols();
		this.fixedRows = fixedImage.getNRows();
		this.fixedSlices = fixedImage.getNSlices();

		// set up the pixel size
		int nDims = fixedSlices == 1 ? 2 : 3;
		// A pixel size that is not set stays at 1.0; any size that is set must be positive.
		try
		{
			this.pixelWidth = fixedImage.getPixelXSize();
		}
		catch (ParameterNotSetException e)
		{
			// do nothing - default to 1.0
		}
		try
		{
			this.pixelHeight = fixedImage.getPixelYSize();
		}
		catch (ParameterNotSetException e)
		{
			// do nothing - default to 1.0
		}
		try
		{
			this.pixelDepth = fixedImage.getPixelZSize();
		}
		catch (ParameterNotSetException e)
		{
			// do nothing - default to 1.0
		}
		if (pixelWidth <= 0.0f)
		{
			throw new InvalidArgumentException("invalid fixed image pixel width: " + pixelWidth);
		}
		if (pixelHeight <= 0.0f)
		{
			throw new InvalidArgumentException("invalid fixed image pixel height: " + pixelHeight);
		}
		// A non-positive slice thickness is an error for 3D images but is replaced by 1 for a
		// single-slice image.
		if (pixelDepth <= 0.0f)
		{
			if (nDims > 2)
				throw new InvalidArgumentException("invalid fixed image slice thickness: " + pixelDepth);
			else
				pixelDepth = 1.0f;
		}

		// calculate the voxel scale as the cube root of the voxel volume.
		this.voxelScale = (float)Math.pow(pixelWidth * pixelHeight * pixelDepth, 1.0 / 3.0);

		RegisterWorker.validateImages(fixedImage, movingImages, organiserFrame, false, true);

		this.affinePreRegistration = affinePreRegistration;
		this.affineTransform = affineTransform;
		// Steps must lie between 2 and 64 inclusive and be even.
		if (integrationSteps < minTimeSteps ||
			integrationSteps > maxTimeSteps)
			throw new InvalidArgumentException("number of integration time steps is outside the allowed range [" +
											   minTimeSteps +
											   ".." +
											   maxTimeSteps +
											   "]");
		// Each half of the time interval [0, 1] is integrated with integrationSteps / 2 steps, so
		// an odd count would lose a step to integer division; for example 16 steps gives 8 steps
		// for each half.
		if (integrationSteps % 2 != 0)
			throw new InvalidArgumentException("number of integration time steps must be an even number");
		this.integrationSteps = integrationSteps;
		if (membranePenalty < 0 || membranePenalty > membraneEnergyLimit)
			throw new InvalidArgumentException("invalid membrane energy (" +
											   membranePenalty +
											   "): must be between 0 and " +
											   membraneEnergyLimit);
		this.membranePenalty = membranePenalty;
		if (bendingPenalty < 0 || bendingPenalty > bendingEnergyLimit)
			throw new InvalidArgumentException("invalid bending energy (" +
											   bendingPenalty +
											   "): must be between 0 and " +
											   bendingEnergyLimit);
		this.bendingPenalty = bendingPenalty;
		if (elasticityPenalty < 0 || elasticityPenalty > elasticityLimit)
			throw new InvalidArgumentException("invalid linear elasticity (" +
											   elasticityPenalty +
											   "): must be between 0 and " +
											   elasticityLimit);
		this.elasticityPenalty = elasticityPenalty;
		if (divergencePenalty < 0 || divergencePenalty > divergenceLimit)
			throw new InvalidArgumentException("invalid divergence (" +
											   divergencePenalty +
											   "): must be between 0 and " +
											   divergenceLimit);
		this.divergencePenalty = divergencePenalty;

		this.multiResolution = multiResolution;
		this.maxSamples = maxSamples;
		this.matchIntensities = matchIntensities;
		this.threshold = threshold;
		this.maskImage = maskImage;
		this.maskRois = maskRois;
		this.interpolationType = interpolationType;
		this.organiserFrame = organiserFrame;
		this.closeAfterWrite = closeAfterWrite;
		// When no monitor is passed, this worker acts as its own monitor; doInBackground and done
		// test for this case.
		this.monitor = (monitor == null) ? this : monitor;
		this.verbose = verbose;
		this.intraSubject = intraSubject;
		this.movingImages = movingImages;

		this.saveVectorFields = saveVectorFields;
		this.vectorFieldsImage = vectorFieldsImage;
		this.inverseVectorFields = inverseVectorFields;
		this.saveRegisteredImage = saveRegisteredImage;

		this.saveHalfWay = saveHalfWay;
		this.saveDeterminants = saveDeterminants;

		// When given, the movie must have from 3 to 128 frames.
		if (movieFrames != null)
		{
			if (movieFrames.intValue() < minMovieFrames)
				throw new InvalidArgumentException("invalid number of movie frames (" +
												   movieFrames +
												   "): must be at least " +
												   minMovieFrames);
			if (movieFrames.intValue() > maxMovieFrames)
				throw new InvalidArgumentException("too many movie frames (" +
												   movieFrames +
												   "); max=" +
												   maxMovieFrames);
		}
		this.movieFrames = movieFrames;

		if (biasFieldOrder != null)
		{
			if (biasFieldOrder.intValue() < 0)
				throw new InvalidArgumentException("bias field polynomial order must be non-negative");
			// Accepted bias field orders are 0 to 12 inclusive; null turns bias correction off.
			if (biasFieldOrder.intValue() > 12)
				throw new InvalidArgumentException("bias field polynomial order (" +
												   biasFieldOrder +
												   ") is greater that the maximum allowed (" +
												   12 +
												   ")");
		}
		this.biasFieldOrder = biasFieldOrder;

		this.costFunction = costFunction;

		// Zero is allowed, and the optimisation loop then runs no iterations.
		if (maxIterations < 0)
			throw new InvalidArgumentException("invalid negative maximum number of iterations (" +
											   maxIterations +
											   ")");
		if (maxIterations > maxIterationsLimit)
			throw new InvalidArgumentException("invalid maximum number of iterations (" +
											   maxIterations +
											   "): must not be more than " +
											   maxIterationsLimit);
		this.maxIterations = maxIterations;

	} // end of Constructor

	/**
	 * Performs the diffeomorphic registration.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// Priority 4 is one below Thread.NORM_PRIORITY, so the registration runs below normal
		// priority.
		Thread.currentThread().setPriority(4);

		// if we've been given an organiser frame but no monitor worker,
		if (this.organiserFrame != null &&
			this.monitor == this)
		{
			// we must apply the indeterminate monitor to ourselves
			this.monitor.indeterminateMonitor = new IndeterminateProgressMonitor(this.organiserFrame,
																				 "Registering ...",
																				 "Diffeomorphic Registration");
		}

		if (verbose) System.out.println("DiffeoRegister: registering to fixed image " + this.fixedImage.getSuggestedFileName() + ".");

		try
		{
			// create a mask
			try (ReadableImage fixedMask = ThresholdMaskPanel.createMask(organiserFrame,
														 "DiffeoRegister",
														 fixedImage,
														 threshold,
														 maskImage,
														 maskRois,
														 false,
														 null,
														 monitor,
														 verbose))
			{
				// Each pass overwrites registeredImage, so after the loop getRegisteredImage
				// returns only the last result.
				for (ReadableImage movingImage : movingImages)
				{
					movingImageName = movingImage.getSuggestedFileName();
					registeredImage = registerImage(movingImage,
													fixedMask);

					if (registeredImage != null)
					{
						try
						{
							// write or show the result image
							String outputName = ImageName.addPrefix(movingImageName, "r");
							registeredImage.setSuggestedFileName(outputName);
							if (showResult)
								this.organiserFrame.getDisplayer().displayImage(this.registeredImage,
																				null);
							if (saveRegisteredImage)
							{
								ImageWriter.write(this.registeredImage, outputName, false);
								// Closing and clearing the field means getRegisteredImage returns
								// null after a write with closeAfterWrite set.
								if (closeAfterWrite)
								{
									registeredImage.close();
									registeredImage = null;
								}
								if (verbose)
									System.out.println("DiffeoRegister: registered image saved to " + outputName);
							}
						}
						catch (com.velsavia.image.InvalidImageException | java.io.IOException imex)
						{
							errorMessage = "could not write registered image: " + imex.getMessage();
							// The first write failure ends the whole run, and later moving images
							// are not registered.
							return ExitStatus.IMAGE_WRITE_ERROR;
						}
					} // end if (registeredImage != null)
				}
			} // try block for ensuring the fixedMask is closed.
		}
		catch (InvalidImageException e)
		{
			errorMessage = e.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
		catch (FitException e)
		{
			errorMessage = e.getMessage();
			return ExitStatus.NUMERICAL_ERROR;
		}
		catch (InvalidArgumentException e)
		{
			errorMessage = e.getMessage();
			return ExitStatus.INVALID_ARGUMENT;
		}
		catch (java.io.IOException e)
		{
			errorMessage = e.getMessage();
			return ExitStatus.IO_ERROR;
		}
		catch (CancelledException e)
		{
			errorMessage = e.getMessage();
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (InstantiationException e)
		{
			errorMessage = e.getMessage();
			return ExitStatus.INTERNAL_ERROR;
		}
		catch (OutOfMemoryError e)
		{
			// OutOfMemoryError is caught before the generic handler so it gets its own exit
			// status. The stack trace is printed only when there is no frame.
			errorMessage = "out of memory";
			if (this.organiserFrame == null)
				// if running on command line: show error
				e.printStackTrace();
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Throwable throwable)
		{
			// Anything else, including the InternalError raised for a failed affine step, is
			// reported and mapped to INTERNAL_ERROR.
			this.errorMessage = throwable.getMessage();
			ErrorReporter.reportError(throwable);
			return ExitStatus.INTERNAL_ERROR;
		}

		return ExitStatus.NORMAL;
	} // doInBackground

	/**
	 * Register a moving image non-linearly to the fixed image.
	 *
	 * @param moving the moving image.
	 * @param fixedMask a mask for selecting the part of the fixed image to be registered, or <code>null</code> if the registration should be done over the entire fixed image.
	 * @return the registered image.
	 * @throws com.velsavia.image.InvalidImageException   for a problem with an image.
	 * @throws com.velsavia.fourier.FitException          if the registration fails numerically.
	 * @throws com.velsavia.util.CancelledException       if an affine registration or a resampling operation was cancelled.
	 * @throws com.velsavia.util.InvalidArgumentException for an invalid argument.
	 * @throws java.io.IOException                       for I/O problems.
	 * @throws InstantiationException                    if an appropriate image class could not be found.
	 */
	private WritableImage registerImage(ReadableImage moving,
										ReadableImage fixedMask)
		throws InvalidImageException, FitException, CancelledException, InvalidArgumentException, IOException,
			   InstantiationException
	{
		if (verbose)
			System.out.println("DiffeoRegister: registering image " + moving.getSuggestedFileName() + ".");

		// get the pixel data types
		PixelDataType fixedType = this.fixedImage.getPixelDataType();
		PixelDataType movingType = moving.getPixelDataType();

		// set up the histograms
		Histogram fixedHistogram = new Histogram(this.fixedImage.getPix(), fixedType);
		Histogram movingHistogram = new Histogram(moving.getPix(), movingType);
		// This is one tenth of the fixed histogram's cumulative intensity at 0.98; a value of 2000
		// gives a scale of 200.
		double scale = fixedHistogram.getCumulativeIntensity(0.98f, true) / 10.0;

		// match intensities if necessary
		float intensityScale = 1.0f;
		if (matchIntensities)
		{
			// The moving pixels are multiplied by the reciprocal of the match result. When
			// matching is off, intensityScale stays 1.
			intensityScale = 1.0f / fixedHistogram.match(movingHistogram, scale);
			if (verbose)
				System.out.println("DiffeoRegister: intensity scale=" + intensityScale);
			if (organiserFrame != null)
			{
				monitor.checkCancelled("Intensity scale=" + intensityScale);
				organiserFrame.showStatus("intensity scale=" + intensityScale);
			}
		}

		// rescale the intensities of the moving image and make it writable
		String suggestedFileName = moving.getSuggestedFileName();
		// The moving pixels are converted to float, scaled and put into a FLOAT writable image,
		// and all later steps work on that image.
		float[] pix = movingType.getPixelsAsFloat(moving.getPix(true));
		PixelDataType.FLOAT.scale(pix, intensityScale);
		WritableImage writableImage = ImageUtils.getWritableImage(moving,
																  ImageUtils.getWritableImageClass(moving.getClass()),
																  moving.getNSlices(),
																  PixelDataType.FLOAT);
		writableImage.putPix(pix, true);
		writableImage.setSuggestedFileName(suggestedFileName);
		ReadableImage movingImage = writableImage;

		Object movingPix = null;
		WritableImage reSampledFixedImage = null;
		WritableImage reSampledMovingImage = null;
		WritableImage reSampledMask = null;
		int nDims = fixedSlices == 1 ? 2 : 3;

		// Cancellation is checked only when a frame is present. Command-line runs never check the
		// monitor for cancellation here.
		if (organiserFrame != null)
			monitor.checkCancelled("Registering ...");

		RegisterWorker affineWorker = null;

		// A supplied transform takes priority: it is applied as given and no affine registration
		// is run. Otherwise an affine registration runs when asked for or when the grids or pixel
		// sizes differ, since the diffeomorphic step below needs identical columns, rows and
		// slices.
		if (this.affineTransform != null)
		{
			// use the provided affine transform on the moving image
			if (organiserFrame != null)
				organiserFrame.showStatus("applying affine transform ...");
			affineWorker = new RegisterWorker(this.fixedImage,
											  movingImage,
											  null,
											  false,
											  false,
											  null,
											  null,
											  null,
											  InterpolationType.SINC,
											  false,
											  false,
											  false,
											  this.affineTransform,
											  1.0f,
											  false,
											  this.organiserFrame,
											  this.monitor,
											  verbose);
		}
		else if (this.affinePreRegistration ||
				 this.fixedCols != movingImage.getNCols() ||
				 this.fixedRows != movingImage.getNRows() ||
				 this.fixedSlices != movingImage.getNSlices() ||
				 pixelSizesDiffer(this.fixedImage, movingImage))
		{
			// use the default affine transform setup if:
			// user wants affine pre-registration OR
			// fixed and moving images have different number of columns or rows or slices, or different pixel sizes
			AffineParameters affineParameters;
			com.velsavia.apps.register.CostFunction costFunction;
			boolean multiResolution;
			boolean intraSubject;
			if (this.intraSubject)
			{
				// use a rigid body transform, rms difference cost function with single resolution
				affineParameters = new AffineParameters("TR");
				costFunction = com.velsavia.apps.register.CostFunction.RMS_DIFF;
				multiResolution = false;
				intraSubject = true;
			}
			else
			{
				// full affine transform, normalised correlation cost function with multi-resolution
				affineParameters = new AffineParameters("A");
				costFunction = com.velsavia.apps.register.CostFunction.NORMALISED_CORRELATION;
				multiResolution = true;
				intraSubject = false;
			}
			if (verbose)
				System.out.println("DiffeoRegister: performing " +
								   (multiResolution ? "multi-resolution" : "single-resolution") +
								   " affine registration ...");

			// create and start a RegisterWorker:
			affineWorker =
				new RegisterWorker(this.fixedImage,   // the fixed image
								   movingImage,       // the moving image
								   affineParameters,  // degrees of freedom
								   false,
								   multiResolution,   // multi-resolution
								   null,
								   costFunction,      // cost function to use
								   null,
								   InterpolationType.SINC,  // set interpolation type to SINC
								   intraSubject,      // set intra-subject registration
								   false,
								   this.saveVectorFields,
								   null,
								   1.0f,
								   false,
								   this.organiserFrame,
								   this.monitor,
								   this.verbose);     // verbose
		}
		if (affineWorker != null)
		{
			// run the affine transform worker
			if (organiserFrame != null)
			{
				organiserFrame.showStatus("affine registration ...");
				monitor.checkCancelled("Affine registration ...");
			}
			affineWorker.execute();
			try
			{
				// get() blocks this background thread until the affine worker ends. Each failure
				// status becomes the matching exception, so doInBackground reports it under its
				// own exit status. INTERNAL_ERROR, NON_SPECIFIC_ERROR and unlisted statuses become
				// InternalError, which reaches the Throwable handler there.
				ExitStatus exitValue = affineWorker.get();
				switch (exitValue)
				{
					case NORMAL:
						break;
					case CANCELLED_BY_USER:
						throw new CancelledException(affineWorker.errorMessage);
					case INVALID_ARGUMENT:
						throw new InvalidArgumentException(affineWorker.errorMessage);
					case IO_ERROR:
						throw new IOException(affineWorker.errorMessage);
					case NUMERICAL_ERROR:
						throw new FitException(affineWorker.errorMessage);
					case INTERNAL_ERROR:
						throw new InternalError(affineWorker.errorMessage);
					case NON_SPECIFIC_ERROR:
						throw new InternalError(affineWorker.errorMessage);
					default:
						throw new InternalError("affine registration failed: " + affineWorker.errorMessage);
				}
			}
			catch (InterruptedException | CancellationException e)
			{
				// Interruption of this thread or cancellation of the affine worker is treated as a
				// user cancel.
				throw new CancelledException("interrupted");
			}
			catch (ExecutionException e)
			{
				throw new InternalError(e.getMessage());
			}
			// From here on, the affine result takes the place of the moving image in every later
			// step.
			movingImage = affineWorker.getRegisteredImage();

			if (organiserFrame != null)
			{
				organiserFrame.showStatus("affine registration done");
			}
		}

		VectorField[] filteredVectorFields = null;
		// The worker runs once per moving image, so the previous image's vector fields are closed
		// before new ones are made. A failure to close is ignored.
		if (this.vectorFields != null)
		{
			try
			{
				this.vectorFields.close();
				this.vectorFields = null;
			}
			catch (IOException ioe)
			{
				// do nothing
			}
		}
		// The dimension checks apply only when the fields are found by registration. An applied
		// vector fields image acts on the moving image after it is resampled to the fixed grid
		// below.
		if (this.vectorFieldsImage == null)
		{
			if (this.fixedCols != movingImage.getNCols())
			{
				throw new InvalidArgumentException("number of columns for fixed image (" +
												   this.fixedCols +
												   ") must be the same as for the moving image (" +
												   movingImage.getNCols() +
												   ")");
			}
			if (this.fixedRows != movingImage.getNRows())
			{
				throw new InvalidArgumentException("number of rows for fixed image (" +
												   this.fixedRows +
												   ") must be the same as for the moving image (" +
												   movingImage.getNRows() +
												   ")");
			}
			if (this.fixedSlices != movingImage.getNSlices())
			{
				throw new InvalidArgumentException("number of slice for fixed image (" +
												   this.fixedSlices +
												   ") must be the same as for the moving image (" +
												   movingImage.getNSlices() +
												   ")");
			}

			// we are not applying a vector fields image, so we must discover it.

			if (organiserFrame != null)
				monitor.checkCancelled("Diffeomorphic registration ...");
			if (verbose)
				System.out.println("DiffeoRegister: fixed image is " +
								   fixedCols + "x" + fixedRows + "x" + fixedSlices +
								   " pixels.");

			// find max. size of 3D image, adjusted to a valid transform size
			int finestSize = fixedCols;
			if (fixedRows > finestSize)
				finestSize = fixedRows;
			if (fixedSlices > finestSize)
				finestSize = fixedSlices;
			// This is the largest of columns, rows and slices, rounded by
			// FourierTransform1D.getTransformSize to a size its transforms accept.
			finestSize = FourierTransform1D.getTransformSize(finestSize);

			// limit this to the maximum number of samples
			if (finestSize > this.maxSamples)
				finestSize = this.maxSamples;

			// set size range depending on whether or not multi-resolution is required
			int size = finestSize;
			if (multiResolution)
			{
				size = Math.min(multiResolutionSize, finestSize);
				if (verbose)
					System.out.println("DiffeoRegister: multi-resolution registration.");
			}
			else if (verbose)
				System.out.println("DiffeoRegister: registering at full resolution.");

			if (verbose)
			{
				System.out.println("DiffeoRegister: differential operator has:");
				System.out.println("DiffeoRegister:   membrane energy penalty=" + membranePenalty);
				System.out.println("DiffeoRegister:   bending energy penalty=" + bendingPenalty);
				System.out.println("DiffeoRegister:   linear elasticity penalty=" + elasticityPenalty);
				System.out.println("DiffeoRegister:   divergence penalty=" + divergencePenalty);
			}

			// With multi-resolution the level size starts at 32 and doubles until it exceeds
			// finestSize. With finestSize 100 the levels are 32 and 64, since 128 exceeds 100.
			// Without multi-resolution the loop runs once, at finestSize.
			while (size <= finestSize)
			{
				// This is rebuilt from the full fixed-image dimensions at every level, so the
				// clamp below never compounds across levels. The order is (rows, cols) in 2D and
				// (slices, rows, cols) in 3D.
				int[] newSize = new int[0];
				if (nDims == 2)
				{
					newSize = new int[]{fixedRows, fixedCols};
				}
				else
				{
					newSize = new int[]{fixedSlices, fixedRows, fixedCols};
				}

				// Resample the fixed and moving images to the new size
				for (int i = 0; i < newSize.length; i++)
				{
					// Each dimension is capped at the level size and then rounded to a transform
					// size. A dimension already below the level keeps its own rounded size, so a
					// 256x256x60 volume at level 32 becomes 32 in every dimension.
					if (newSize[i] > size)
						newSize[i] = size;
					// force size to a valid transform size
					if (newSize[i] != FourierTransform1D.getTransformSize(newSize[i]))
					{
						newSize[i] = FourierTransform1D.getTransformSize(newSize[i]);
					}
				}
				if (verbose)
					System.out.println("DiffeoRegister: resampling images to " +
									   newSize[nDims - 1] +
									   "x" +
									   newSize[nDims - 2] +
									   ((nDims == 3) ? ("x" + newSize[nDims - 3]) : "") +
									   " pixels.");
				if (organiserFrame != null)
				{
					monitor.checkCancelled("Resampling to " +
										   newSize[nDims - 1] +
										   "x" +
										   newSize[nDims - 2] +
										   ((nDims == 3) ? ("x" + newSize[nDims - 3]) : ""));
					organiserFrame.showStatus("resampling ...");
				}

				// Each level resamples from the full-resolution images, never from the previous
				// level's images.
				reSampledFixedImage = ImageUtils.reSample(this.fixedImage,
														  newSize,
														  InterpolationType.LINEAR,
														  SubSampleType.LPF,
														  null,
														  false);
				if (organiserFrame != null)
					monitor.checkCancelled();
				reSampledMovingImage = ImageUtils.reSample(movingImage,
														   newSize,
														   InterpolationType.LINEAR,
														   SubSampleType.LPF,
														   null,
														   false);
				// The mask goes through the same linear low-pass resampling, so its edge voxels
				// can hold fractional values at coarse levels.
				if (fixedMask != null)
				{
					if (organiserFrame != null)
						monitor.checkCancelled();
					reSampledMask = ImageUtils.reSample(fixedMask,
														newSize,
														InterpolationType.LINEAR,
														SubSampleType.LPF,
														null,
														false);
				}

				// optimise the registration, initialising the deformations with the previous filtered deformation
				// fields
				filteredVectorFields = optimiseDeformation(filteredVectorFields,
														   reSampledFixedImage,
														   reSampledMovingImage,
														   reSampledMask,
														   nDims,
														   this.voxelScale,
														   this.maxIterations);

				size *= 2;
			}
			// The vector fields image is built from the last level's resampled moving image and
			// fields, so it takes the grid of that level, not necessarily the fixed image's grid.
			this.vectorFields = VectorField.toImage(reSampledMovingImage,
													filteredVectorFields,
													this.integrationSteps);
			addAuditInfo(this.vectorFields);
		}
		else
		{
			// we are applying a vector fields image to the moving image
			if (organiserFrame != null)
				monitor.checkCancelled("Applying deformation ...");
			this.vectorFields = ImageUtils.getWritableImage(this.vectorFieldsImage);
			// This one-element array receives the step count from VectorField.fromImage.
			int[] integrationStepsReturned = new int[1];

			// vectorFields are discovered from the vectorFieldsImage
			filteredVectorFields = VectorField.fromImage(this.vectorFields,
														 integrationStepsReturned,
														 this.inverseVectorFields);
			// A step count stored in the vector fields image replaces the constructor's value, for
			// this image, for later images and for the audit record. A value of 0 or less means
			// none was found, and the current value is kept with a warning.
			if (integrationStepsReturned[0] > 0)
				// number of time steps required by this vector field sequence
				this.integrationSteps = integrationStepsReturned[0];
			else if (organiserFrame != null)
				organiserFrame.showWarning("The number of integration time steps could not be found from the vector" +
										   " fields image.\n" +
										   "Using " +
										   this.integrationSteps + " integration time steps.");
			else
			{
				System.err.println("DiffeoRegister: WARNING: number of integration time steps could not be found from the vector fields image.");
				System.err.println("DiffeoRegister: WARNING: using " + this.integrationSteps + " integration time steps.");
			}
		}

		if (organiserFrame != null)
			monitor.checkCancelled();

		// add pixel spacing to vector fields
		filteredVectorFields[0] = new VectorField(filteredVectorFields[0],
												  this.fixedCols, this.fixedRows, this.fixedSlices,
												  this.pixelWidth, this.pixelHeight, this.pixelDepth,
												  this.intraSubject);
		filteredVectorFields[1] = new VectorField(filteredVectorFields[1],
												  this.fixedCols, this.fixedRows, this.fixedSlices,
												  this.pixelWidth, this.pixelHeight, this.pixelDepth,
												  this.intraSubject);

		// interpolate the moving image pixels
		if (verbose)
			System.out.print("DiffeoRegister: applying deformation .");
		if (organiserFrame != null)
		{
			monitor.checkCancelled("Deforming image ...");
			organiserFrame.showStatus("deforming ...");
		}

		int[] newSize = new int[0];
		if (nDims == 2)
		{
			newSize = new int[]{fixedRows, fixedCols};
		}
		else
		{
			newSize = new int[]{fixedSlices, fixedRows, fixedCols};
		}

		// In both branches the moving image is resampled to the fixed-image dimensions here,
		// because the interpolator below is built with the fixed image's columns, rows and slices.
		ReadableImage resampledImage = ImageUtils.reSample(movingImage,
														   newSize,
														   InterpolationType.LINEAR,
														   SubSampleType.LPF,
														   null,
														   false);
		if (verbose)
			System.out.print(".");
		if (organiserFrame != null) monitor.checkCancelled();

		// deform with the second warp by half-way through the number of time steps
		VolumeInterpolator resampledImageInterpolator =
			VolumeInterpolator.getInstance(resampledImage.getPix(true),
										   resampledImage.getPixelDataType(),
										   this.fixedCols, this.fixedRows, this.fixedSlices,
										   this.pixelWidth, this.pixelHeight, this.pixelDepth,
										   BoundaryCondition.FIXED,
										   0f,
										   this.interpolationType);
		// There is one (nDims+1) x (nDims+1) matrix per fixed-image voxel in each array. For a
		// 256x256x100 volume that is 6,553,600 voxels times 16 floats, about 400 MB for each of
		// the two arrays.
		float[][][] startJacobianMaps = new float[this.fixedCols * this.fixedRows * this.fixedSlices][nDims + 1][nDims + 1];
		float[][][] endJacobianMaps = new float[this.fixedCols * this.fixedRows * this.fixedSlices][nDims + 1][nDims + 1];
		// Every matrix starts as the identity, so a voxel whose matrix is never changed gives a
		// determinant of 1.
		for (int voxel = 0; voxel < this.fixedCols * this.fixedRows * this.fixedSlices; voxel++)
		{
			for (int d = 0; d < nDims + 1; d++)
			{
				startJacobianMaps[voxel][d][d] = 1.0f;
				endJacobianMaps[voxel][d][d] = 1.0f;
			}
		}
		// The order of these two calls matters. The second warp first carries the resampled moving
		// image from time 0 to the half-way point. Only then does the first warp carry that
		// half-way result from 0.5 back to 0. Both calls share the Jacobian maps, so the end maps
		// hold the combined effect of both halves.
		float[] halfPix = filteredVectorFields[1].integrateParallel(0.0f,
																	0.5f,
																	this.integrationSteps / 2,
																	resampledImageInterpolator,
																	startJacobianMaps,
																	endJacobianMaps);

		if (verbose)
			System.out.print(".");
		if (organiserFrame != null) monitor.checkCancelled();

		// deform with the first warp to get the final deformed image
		VolumeInterpolator halfPixInterpolator =
			VolumeInterpolator.getInstance(halfPix,
										   PixelDataType.FLOAT,
										   this.fixedCols, this.fixedRows, this.fixedSlices,
										   this.pixelWidth, this.pixelHeight, this.pixelDepth,
										   BoundaryCondition.FIXED,
										   0f,
										   this.interpolationType);

		float[] finalPix = filteredVectorFields[0].integrateParallel(0.5f,
																	 0.0f,
																	 this.integrationSteps / 2,
																	 halfPixInterpolator,
																	 startJacobianMaps,
																	 endJacobianMaps);

		if (verbose) System.out.println(". done.");
		if (organiserFrame != null) monitor.checkCancelled();

		if (this.biasFieldOrder != null)
		{
			// do bias field correction
			if (verbose)
				System.out.print("DiffeoRegister: bias correcting ...");
			if (organiserFrame != null)
			{
				monitor.checkCancelled("Bias correction ...");
				organiserFrame.showStatus("bias correcting ...");
			}
			// The fixed pixels and the deformed pixels both lie on the fixed grid. A null
			// threshold is passed as 0.0.
			ImageUtils.intensityMatch(this.fixedImage.getPixelDataType().getPixelsAsFloat(this.fixedImage.getPix(true)),
									  finalPix,
									  this.fixedCols,
									  this.fixedRows,
									  this.fixedSlices,
									  this.biasFieldOrder.intValue(),
									  this.threshold == null ? 0.0 : this.threshold.doubleValue(),
									  2.0,
									  false,
									  this.monitor,
									  false);

			if (verbose) System.out.println(" done.");
		}

		if (organiserFrame != null) monitor.checkCancelled();

		PixelDataType outputDataType = movingType;
		// With intensity matching the output stays FLOAT so the rescaled values are kept.
		// Otherwise intensityScale is 1, and the division leaves the pixels unchanged before they
		// are coerced to the moving image's type.
		if (matchIntensities)
			outputDataType = PixelDataType.FLOAT;
		else
			// unscale intensities again
			PixelDataType.FLOAT.scale(finalPix, 1.0f / intensityScale);

		// The registered image takes the fixed image's geometry but the writable class of the
		// moving image.
		WritableImage registeredImage =
			ImageUtils.getWritableImage(this.fixedImage,
										ImageUtils.getWritableImageClass(movingImage.getClass()),
										this.fixedSlices,
										outputDataType);
		addAuditInfo(registeredImage);
		registeredImage.putPix(PixelDataType.FLOAT.coerce(finalPix,
														  outputDataType,
														  0,
														  this.fixedCols * this.fixedRows * this.fixedSlices,
														  null,
														  true),
							   true);
		movingPix = null;

		// save vector fields
		if (this.saveVectorFields)
		{
			String outputFileName = ImageName.addSuffix(suggestedFileName, vectorFieldsSuffix);
			if (organiserFrame != null)
			{
				monitor.checkCancelled("Saving vector fields ...");
				organiserFrame.showStatus("saving vector fields...");
			}
			this.vectorFields.write(outputFileName);
			this.vectorFields.close();

			if (verbose)
				System.out.println("DiffeoRegister: vector fields written to " + outputFileName);
		}

		// compute the Jacobian determinant at each voxel
		float[][] tmpf = new float[nDims][nDims];
		float[] determinants = new float[this.fixedCols * this.fixedRows * this.fixedSlices];
		for (int voxel = 0; voxel < this.fixedCols * this.fixedRows * this.fixedSlices; voxel++)
		{
			for (int d1 = 0; d1 < nDims; d1++)
			{
				for (int d2 = 0; d2 < nDims; d2++)
				{
					tmpf[d1][d2] = endJacobianMaps[voxel][d1][d2];
				}
			}
			determinants[voxel] = MatrixUtils.determinant(tmpf);
		}
		float[] finalDeterminants = (float[])warpPixels(determinants,
														this.fixedCols, this.fixedRows, this.fixedSlices,
														this.pixelWidth, this.pixelHeight, this.pixelDepth,
														PixelDataType.FLOAT,
														InterpolationType.LINEAR);

		if (organiserFrame != null) monitor.checkCancelled();

		this.determinantImage = ImageUtils.getWritableImage(this.fixedImage,
															ImageUtils.getWritableImageClass(movingImage.getClass()),
															this.fixedSlices,
															PixelDataType.FLOAT);
		addAuditInfo(this.determinantImage);

		this.determinantImage.putPix(finalDeterminants, true);

		if (this.saveDeterminants)
		{
			String outputFileName = ImageName.addSuffix(suggestedFileName, determinantSuffix);
			if (verbose)
				System.out.print("DiffeoRegister: saving Jacobian determinant image to " + outputFileName + " ...");
			if (organiserFrame != null)
			{
				monitor.checkCancelled("Saving determinants image ...");
				organiserFrame.showStatus("saving determinants...");
			}
			this.determinantImage.write(outputFileName);
			if (verbose) System.out.println(" done.");
		} // end if (this.saveDeterminants)

		// save the half-way images if required
		if (this.saveHalfWay)
		{
			// create and save the half-way fixed image
			String outputFileName = ImageName.addPrefix(this.fixedImage.getSuggestedFileName(), "hw");
			if (verbose)
				System.out.print("DiffeoRegister: saving half-way fixed image to " + outputFileName + " ...");
			if (organiserFrame != null)
			{
				monitor.checkCancelled("Saving half-way images ...");
				organiserFrame.showStatus("saving half-way images ...");
			}
			// integrate the first warp from time zero to half-way
			float startTime = 0;
			float endTime = 0.5f;

			VolumeInterpolator fixedImageInterpolator =
				VolumeInterpolator.getInstance(this.fixedImage.getPix(true),
											   fixedType,
											   this.fixedCols, this.fixedRows, this.fixedSlices,
											   this.pixelWidth, this.pixelHeight, this.pixelDepth,
											   BoundaryCondition.FIXED,
											   0f,
											   InterpolationType.LINEAR);

			float[] halfPixReversed = filteredVectorFields[0].integrateParallel(startTime,
																				endTime,
																				integrationSteps / 2,
																				fixedImageInterpolator,
																				null,
																				null);

			WritableImage halfwayFixedImage = ImageUtils.getWritableImage(this.fixedImage);
			halfwayFixedImage.putPix(PixelDataType.FLOAT.coerce(halfPixReversed,
																halfwayFixedImage.getPixelDataType(),
																true),
									 true);
			addAuditInfo(halfwayFixedImage);
			halfwayFixedImage.write(outputFileName);
			halfwayFixedImage.close();

			// create and save the half-way moving image
			outputFileName = ImageName.addPrefix(suggestedFileName, "hw");
			if (verbose)
				System.out.println(" done.");
			if (verbose)
				System.out.print("DiffeoRegister: saving half-way moving image to " + outputFileName + " ...");
			if (organiserFrame != null)
			{
				monitor.checkCancelled();
			}

			// calculate the half-way image from the second warp
			int cols = movingImage.getNCols();
			int rows = movingImage.getNRows();
			int slices = movingImage.getTotalNSlices();
			float columnSize = 1.0f;
			try
			{
				columnSize = movingImage.getPixelXSize();
			}
			catch (ParameterNotSetException e)
			{
				// do nothing - default pixel size is 1.0
			}
			float rowSize = 1.0f;
			try
			{
				rowSize = movingImage.getPixelYSize();
			}
			catch (ParameterNotSetException e)
			{
				// do nothing - default pixel size is 1.0
			}
			float sliceSize = 1.0f;
			try
			{
				sliceSize = movingImage.getPixelZSize();
			}
			catch (ParameterNotSetException e)
			{
				// do nothing - default pixel size is 1.0
			}
			if (columnSize <= 0.0f)
			{
				throw new InvalidArgumentException("invalid moving image pixel width: " + columnSize);
			}
			if (rowSize <= 0.0f)
			{
				throw new InvalidArgumentException("invalid moving image pixel height: " + rowSize);
			}
			// As for the fixed image, a non-positive slice thickness is an error in 3D and is
			// replaced by 1 in 2D.
			if (sliceSize <= 0.0f)
			{
				if (nDims > 2)
					throw new InvalidArgumentException("invalid moving image slice thickness: " + sliceSize);
				else
					sliceSize = 1.0f;
			}
			VolumeInterpolator movingImageInterpolator =
				VolumeInterpolator.getInstance(movingImage.getPix(true),
											   movingImage.getPixelDataType(),
											   cols, rows, slices,
											   columnSize, rowSize, sliceSize,
											   BoundaryCondition.FIXED,
											   0f,
											   this.interpolationType);
			// no need to calculate the Jacobian maps here
			float[] halfPix2 = filteredVectorFields[1].integrateParallel(startTime,
																		 endTime,
																		 integrationSteps / 2,
																		 movingImageInterpolator,
																		 null,
																		 null);

			Class imageClass = ImageUtils.getWritableImageClass(movingImage.getClass());
			WritableImage halfwayMovingImage = ImageUtils.getWritableImage(this.fixedImage,
																		   imageClass);
			halfwayMovingImage.putPix(warpPixels(halfPix2,
												 cols, rows, slices,
												 columnSize, rowSize, sliceSize,
												 halfwayMovingImage.getPixelDataType(),
												 this.interpolationType),
									  true);
			addAuditInfo(halfwayMovingImage);
			halfwayMovingImage.write(outputFileName);
			halfwayMovingImage.close();
			if (verbose) System.out.println(" done.");
		} // end if (this.saveHalfWay)

		if (this.movieFrames != null)
		{
			// create a transitional movie
			String outputFileName = ImageName.addSuffix(suggestedFileName, "_Movie");
			if (verbose) System.out.print("DiffeoRegister: saving transition movie image to " + outputFileName + " ...");
			if (organiserFrame != null)
			{
				monitor.checkCancelled("Saving movie ...");
				organiserFrame.showStatus("saving movie...");
			}
			// The movie dimensions are ordered frames, slices, rows, columns, matching the order
			// in which slices are written below.
			int size[] = new int[]{this.movieFrames.intValue(), this.fixedSlices, this.fixedRows, this.fixedCols};
			WritableImage movieImage =
				ImageUtils.getWritableImage(movingImage,
											ImageUtils.getWritableImageClass(movingImage.getClass()),
											4,
											size,
											PixelDataType.FLOAT);
			addAuditInfo(movieImage);
			// This is the time step between frames. For 5 frames deltaTime is 0.25, and time holds
			// i * deltaTime while frame i is built. The minimum of 3 frames keeps the divisor at 2
			// or more.
			float deltaTime = 1.0f / (this.movieFrames.intValue() - 1);
			float time = 0.0f;
			int currentSlice = 0;
			float[] currentPix = resampledImage.getPixelDataType().getPixelsAsFloat(resampledImage.getPix(true));
			Object slicePix = PixelDataType.FLOAT.getPixels(null, this.fixedCols * this.fixedRows);
			for (int i = 0; i < this.movieFrames.intValue(); i++)
			{
				if (organiserFrame != null)
					monitor.checkCancelled("Saving movie " + (i + 1) + "/" + this.movieFrames + "...");

				// warp the current image moving only deltaTime steps forwards or backwards
				if (i > 0)
				{
					VolumeInterpolator currentImageInterpolator =
						VolumeInterpolator.getInstance(currentPix,
													   PixelDataType.FLOAT,
													   this.fixedCols, this.fixedRows, this.fixedSlices,
													   this.pixelWidth, this.pixelHeight, this.pixelDepth,
													   BoundaryCondition.FIXED,
													   0f,
													   InterpolationType.LINEAR);

					if (time < 0.5)
					{
						currentPix = filteredVectorFields[1].integrateParallel(time,
																			   time + deltaTime,
																			   1,
																			   currentImageInterpolator,
																			   startJacobianMaps,
																			   endJacobianMaps);
					}
					else
					{
						currentPix = filteredVectorFields[0].integrateParallel(1.0f - time,
																			   1.0f - time - deltaTime,
																			   1,
																			   currentImageInterpolator,
																			   startJacobianMaps,
																			   endJacobianMaps);
					}
				}
				// save the slices to the output movie image
				for (int j = 0; j < this.fixedSlices; j++)
				{
					// slicePix is reused as the destination buffer for every slice.
					slicePix = PixelDataType.FLOAT.copyPixels(currentPix,
															  j * this.fixedCols * this.fixedRows,
															  slicePix);
					// currentSlice keeps counting across frames, so slice j of frame i lands at
					// index i * fixedSlices + j of the movie.
					movieImage.putSlice(slicePix, currentSlice++);
				}

				// advance the time
				time += deltaTime;

			} // end for each movie frame

			// save the movie file
			movieImage.write(outputFileName);
			movieImage.close();
			if (verbose) System.out.println(" done.");

		} // if (this.movieFrames != null)

		return registeredImage;
	} // end of registerImage() methods


	/**
	 * Gets the registered image.
	 *
	 * @return the registered image, or null if the image has not been registered yet.
	 */
	public WritableImage getRegisteredImage()
	{
		return this.registeredImage;
	}

	/**
	 * Gets the image of the Jacobian determinants.
	 *
	 * @return the determinant image, or null if the determinants have not been computed yet.
	 */
	public WritableImage getDeterminantImage()
	{
		return this.determinantImage;
	}

	/**
	 * Gets the vector fields image.
	 *
	 * @return the vector fields image, or null if the vector fields have not been computed yet.
	 */
	public ReadableImage getVectorFields()
	{
		return this.vectorFields;
	}

	/**
	 * Optimize the deformation fields to minimise the cost function.
	 *
	 * @param warps the starting deformation fields (if non-null). If <code>null</code>,
	 *              the velocity fields will be initialized to zero to start with.
	 *              If <code>warps</code> is passed, it is assumed to be a smooth initial estimate.
	 * @param fixed the fixed image.
	 * @param moving the moving image, at the same resolution as the fixed image.
	 * @param mask   the mask image to be used during the registration (if non-null).
	 * @param nDims       number of spatial dimensions of the fixed and moving images.
	 * @param voxelScale the third root of the voxel volume.
	 * @param maxIterations the maximum number of iterations.
	 * @return the optimized deformation fields:
	 * the array of two sets of vector fields, one from the centre to the fixed image and
	 * one from the centre to the moving image.
	 * @throws ConvergenceException if the registration fails to converge.
	 * @throws InvalidImageException for a problem with an image.
	 * @throws CancelledException if the process was cancelled.
	 * @throws InvalidArgumentException for an invalid argument.
	 * @throws InstantiationException if an appropriate image class could not be found.
	 */
	private VectorField[] optimiseDeformation(final VectorField[] warps,
											  final ReadableImage fixed,
											  final ReadableImage moving,
											  final ReadableImage mask,
											  final int nDims,
											  final float voxelScale,
											  final int maxIterations)
		throws InvalidImageException, ConvergenceException, CancelledException, InvalidArgumentException,
			   InstantiationException
	{
		if (organiserFrame != null)
			organiserFrame.showStatus("starting diffeomorphic registration ...");

		final int cols = fixed.getNCols();
		final int rows = fixed.getNRows();
		final int slices = fixed.getNSlices();
		// This is the total voxel count of the grid being registered. The moving image and mask
		// are indexed with the same count, so they must have the fixed image's size.
		final int size = cols * rows * slices;

		// get pixel sizes
		float columnSize = 1.0f;
		try
		{
			columnSize = fixed.getPixelXSize();
		}
		catch (ParameterNotSetException e)
		{
			// do nothing - default pixel size is 1.0
		}
		float rowSize = 1.0f;
		try
		{
			rowSize = fixed.getPixelYSize();
		}
		catch (ParameterNotSetException e)
		{
			// do nothing - default pixel size is 1.0
		}
		float sliceSize = 1.0f;
		try
		{
			sliceSize = fixed.getPixelZSize();
		}
		catch (ParameterNotSetException e)
		{
			// do nothing - default pixel size is 1.0
		}
		// In 2D a non-positive slice thickness becomes 1; in 3D it is an error.
		if (sliceSize <= 0.0f)
		{
			if (nDims > 2)
				throw new InvalidArgumentException("invalid fixed image slice thickness: " + sliceSize);
			else
				sliceSize = 1.0f;
		}
		if (sliceSize <= 0.0f) sliceSize = 1.0f;

		final VelocityFieldCalculator velocityFieldCalculator =
			new VelocityFieldCalculator(this.membranePenalty,
										this.bendingPenalty,
										this.elasticityPenalty,
										this.divergencePenalty,
										cols, rows, slices,
										columnSize, rowSize, sliceSize,
										voxelScale);

		// extract fixed and moving image pixels as floats
		float[] fixedPix = fixed.getPixelDataType().getPixelsAsFloat(fixed.getPix(true));
		float[] movingPix = moving.getPixelDataType().getPixelsAsFloat(moving.getPix(true));

		BitSet fixedMask = null;
		if (mask != null)
		{
			fixedMask = new BitSet(size);
			final float[] maskPix = mask.getPixelDataType().getPixelsAsFloat(mask.getPix(true));
			for (int i = 0; i < maskPix.length; i++)
			{
				if (maskPix[i] != 0.0f) fixedMask.set(i);
			}
		}

		// calculate the mean-squared image difference
		int nForRMSStat = 0;
		// This is the mean-squared difference over the masked voxels, or over all voxels without a
		// mask, and it is passed to DiffeoIterator. If no voxel is counted the division is 0.0 /
		// 0, giving NaN.
		double sumSquared = 0.0f;
		for (int i = 0; i < size; i++)
		{
			if (fixedMask == null || fixedMask.get(i))
			{
				sumSquared += (fixedPix[i] - movingPix[i]) * (fixedPix[i] - movingPix[i]);
				nForRMSStat++;
			}
		}

		DiffeoIterator diffeoIterator = new DiffeoIterator(warps,
														   fixedPix,
														   movingPix,
														   fixedMask,
														   cols, rows, slices,
														   this.integrationSteps,
														   this.tolerance,
														   this.intraSubject,
														   columnSize, rowSize, sliceSize,
														   velocityFieldCalculator,
														   this.biasFieldOrder,
														   this.costFunction,
														   sumSquared / nForRMSStat);

		int i = 0;
		boolean hasConverged = false;

		if (verbose)
			System.out.println("DiffeoRegister: initial " +
							   this.costFunction.toString() +
							   "=" +
							   LocaleIndependentFormats.FOUR_DP_FORMAT.format(diffeoIterator.getCurrentMetric()));
		String backspaces = "";
		// The loop stops at convergence or after maxIterations passes; with maxIterations 0 it
		// does not run at all. The pass count i is handed to hasConverged.
		while (i < maxIterations && !hasConverged)
		{
			hasConverged = diffeoIterator.hasConverged(i);
			float energy = diffeoIterator.getCurrentMetric();

			// A NaN metric ends the registration with a ConvergenceException instead of carrying
			// on with unusable fields.
			if (Float.isNaN(energy))
			{
				if (verbose) System.out.println();
				throw new ConvergenceException("failed to converge - try increasing regularisation");
			}

			if (verbose)
			{
				// The backspaces erase the previous progress text, so the iteration line updates
				// in place on a console.
				for (int j = 0; j < backspaces.length(); j++) System.out.print("\b");
				backspaces = "DiffeoRegister: iter " +
							 (i + 1) +
							 ", " +
							 this.costFunction.toString() +
							 "=" +
							 LocaleIndependentFormats.FOUR_DP_FORMAT.format(energy) +
							 " ";
				System.out.print(backspaces);
			}

			if (organiserFrame != null)
			{
				monitor.checkCancelled("Diffeo iteration " + (i + 1));
				organiserFrame.showStatus("diffeo registering ...");
			}
			i++;
		}
		if (verbose)
		{
			for (int j = 0; j < backspaces.length(); j++) System.out.print("\b");
			System.out.println("DiffeoRegister: after " +
							   i +
							   " iterations, final " +
							   this.costFunction.toString() +
							   "=" +
							   LocaleIndependentFormats.FOUR_DP_FORMAT.format(diffeoIterator.getCurrentMetric()));
		}

		// Callers treat index 0 as the first warp and index 1 as the second.
		return new VectorField[]{diffeoIterator.firstWarp, diffeoIterator.secondWarp};

	} // end of optimiseDeformation()

	/**
	 * Check if the pixel sizes of two images differ
	 *
	 * @param first  the first image.
	 * @param second the second image.
	 * @return <code>true</code> if the pixel sizes differ, <code>false</code> if they are the same.
	 */
	private boolean pixelSizesDiffer(ReadableImage first, ReadableImage second)
	{
		// Unset sizes count as 1, so two images with no sizes set compare equal.
		float firstX = 1.0f;
		float secondX = 1.0f;
		float firstY = 1.0f;
		float secondY = 1.0f;
		float firstZ = 1.0f;
		float secondZ = 1.0f;

		try
		{
			firstX = first.getPixelXSize();
		}
		catch (ParameterNotSetException e)
		{
			// leave it at 1
		}
		try
		{
			secondX = second.getPixelXSize();
		}
		catch (ParameterNotSetException e)
		{
			// leave it at 1
		}

		try
		{
			firstY = first.getPixelYSize();
		}
		catch (ParameterNotSetException e)
		{
			// leave it at 1
		}
		try
		{
			secondY = second.getPixelYSize();
		}
		catch (ParameterNotSetException e)
		{
			// leave it at 1
		}

		try
		{
			firstZ = first.getPixelZSize();
		}
		catch (ParameterNotSetException e)
		{
			// leave it at 1
		}
		try
		{
			secondZ = second.getPixelZSize();
		}
		catch (ParameterNotSetException e)
		{
			// leave it at 1
		}

		// Sizes differ when any axis differs by more than 0.1% relative to the first image. For
		// example 1.0 against 1.0005 counts as equal, while 1.0 against 1.002 counts as different.
		if (Math.abs(firstX - secondX) / firstX > 0.001 ||
			Math.abs(firstY - secondY) / firstY > 0.001 ||
			Math.abs(firstZ - secondZ) / firstZ > 0.001)
			return true;

		return false;
	} // end pixelSizesDiffer

	/**
	 * Resample 3D image pixels onto the pixel grid of the fixed image, returning the new 3D image pixels.
	 *
	 * @param imagePix           the input image pixels.
	 * @param cols               number of columns in the image.
	 * @param rows               number of rows in the image.
	 * @param slices             number of slices in the image.
	 * @param columnSize         pixel width in the x-direction.
	 * @param rowSize            pixel height in the y-direction.
	 * @param sliceSize          pixel depth in the z-direction.
	 * @param dataType           the pixel data type for the output pixels.
	 * @param interpolationType  the type of interpolation for the output pixels.
	 * @return the new array of interpolated 3D images pixels.
	 * @throws InstantiationException if the interpolator could not be created.
	 */
	private Object warpPixels(float[] imagePix,
							  int cols, int rows, int slices,
							  float columnSize, float rowSize, float sliceSize,
							  PixelDataType dataType,
							  InterpolationType interpolationType)
		throws InstantiationException
	{
		// create an interpolator for the input image
		VolumeInterpolator imageInterpolator =
			VolumeInterpolator.getInstance(imagePix,
										   PixelDataType.FLOAT,
										   cols, rows, slices,
										   columnSize, rowSize, sliceSize,
										   BoundaryCondition.FIXED,
										   0f,
										   interpolationType);
		// Positions are stored as three floats per fixed-grid voxel, interleaved x, y, z, with
		// columns varying fastest.
		float[] newPositions = new float[this.fixedCols * this.fixedRows * this.fixedSlices * 3];
		int positionIndex = 0;
		// Positions start at the millimetre coordinate ROI.pixPosToMm gives for 0.5 and advance by
		// one pixel size per voxel along each axis.
		float z = (float)ROI.pixPosToMm(0.5, this.fixedSlices, this.pixelDepth);
		for (int slice = 0; slice < this.fixedSlices; slice++)
		{
			float y = (float)ROI.pixPosToMm(0.5, this.fixedRows, this.pixelHeight);
			for (int row = 0; row < this.fixedRows; row++)
			{
				float x = (float)ROI.pixPosToMm(0.5, this.fixedCols, this.pixelWidth);
				for (int col = 0; col < this.fixedCols; col++)
				{
					newPositions[3 * positionIndex] = x;
					newPositions[3 * positionIndex + 1] = y;
					newPositions[3 * positionIndex + 2] = z;
					positionIndex++;
					x += this.pixelWidth;
				}
				y += this.pixelHeight;
			}

			z += this.pixelDepth;
		}
		// The result always has the fixed image's voxel count, whatever the grid of the input
		// pixels.
		float[] newPixels = imageInterpolator.interpolate(newPositions, null);
		return PixelDataType.FLOAT.coerce(newPixels, dataType, true);

	} // warpPixels()

	/**
	 * Things that must be done when the background process is complete. This should be called from the event
	 * dispatching thread.
	 *
	 * @see SwingWorker#done()
	 */
	@Override
	public void done()
	{
		if (this.organiserFrame != null)
		{
			this.organiserFrame.showStatus("diffeo registration done");
			// The worker is removed from the frame before super.done().
			this.organiserFrame.removeActionWorker(this);
		}
		super.done();
		if (this.errorMessage != null)
			if (this.organiserFrame != null)
			{
				organiserFrame.showStatus(this.errorMessage);
				if (monitor == this)
				{
					// if monitor is not a different thread (i.e, it is the same worker)
					// must pop up an error
					organiserFrame.showError(errorMessage);
				}
			}
	} // done

	/**
	 * Add audit info to an output image.
	 *
	 * @param image the image to add audit information to.
	 * @throws IOException if there is a problem writing to the image.
	 */
	void addAuditInfo(WritableImage image)
		throws IOException
	{
		image.appendAuditInfo("Vendor", "Example_Imaging_Corp");
		image.appendAuditInfo("Build version", Build.getVersion());
		image.appendAuditInfo("Program that created this image",
							  "DiffeoRegister");
		// movingImageName is set in doInBackground before each registration, so the record names
		// the current moving image.
		image.appendAuditInfo("Registered image",
							  movingImageName);
		image.appendAuditInfo("Registered to",
							  this.fixedImage.getSuggestedFileName());
		// When an existing vector fields image is applied, the registration parameters play no
		// part and are not recorded. In that case this.vectorFields must already be set.
		if (vectorFieldsImage != null)
		{
			image.appendAuditInfo("Vector fields applied",
								  this.vectorFields.getSuggestedFileName());
		}
		else
		{
			if (this.affineTransform != null)
			{
				image.appendAuditInfo("Affine transform applied", this.affineTransform.toString());
			}
			else
			{
				image.appendAuditInfo("Affine pre-registration",
									  Boolean.toString(this.affinePreRegistration));
			}
			image.appendAuditInfo("Multi-resolution registration",
								  Boolean.toString(this.multiResolution));
			image.appendAuditInfo("Max. number of samples",
								  Integer.toString(this.maxSamples));
			if (this.threshold != null)
				image.appendAuditInfo("Threshold applied to fixed image",
									  Double.toString(this.threshold.doubleValue()));
			if (this.maskImage != null)
				image.appendAuditInfo("Mask applied to fixed image",
									  this.maskImage.getSuggestedFileName());
			if (this.maskRois != null)
				image.appendAuditInfo("Mask ROIs applied to fixed image",
									  this.maskRois.getAbsolutePath());
			image.appendAuditInfo("Fractional tolerance",
								  Float.toString(tolerance));
			image.appendAuditInfo("Membrane energy penalty",
								  Double.toString(this.membranePenalty));
			image.appendAuditInfo("Bending energy penalty",
								  Double.toString(this.bendingPenalty));
			image.appendAuditInfo("Linear elasticity penalty",
								  Double.toString(this.elasticityPenalty));
			image.appendAuditInfo("Divergence penalty",
								  Double.toString(this.divergencePenalty));
			image.appendAuditInfo("Intra-subject registration",
								  Boolean.toString(this.intraSubject));
			if (this.biasFieldOrder != null)
			{
				image.appendAuditInfo("Bias field correction polynomial order",
									  Integer.toString(this.biasFieldOrder.intValue()));
			}
			image.appendAuditInfo("Cost function", costFunction.toString());
			image.appendAuditInfo("Maximum number of iterations", Integer.toString(this.maxIterations));
		}
		// This may be the step count read from an applied vector fields image rather than the
		// constructor's value.
		image.appendAuditInfo("Number of integration steps", Integer.toString(this.integrationSteps));
		image.appendAuditInfo("Final interpolation type", this.interpolationType.toString());
		image.appendAuditInfo("Rescale intensities", Boolean.toString(this.matchIntensities));

	} // addAuditInfo() method

} // end of DiffeoRegisterWorker class
