package com.velsavia.apps.register;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.AffineTransform3DParser;
import com.velsavia.geom3d.IsoSurfaceGenerator;
import com.velsavia.geom3d.IsoSurfaceSelectionDialog;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ComplexMode;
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
import com.velsavia.fourier.FitException;
import com.velsavia.fourier.Optimiser;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;
import com.velsavia.util.Build;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.MonitorWorker;

import java.awt.geom.NoninvertibleTransformException;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.DoubleAdder;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.SingularMatrixException;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

/**
 * A MonitorWorker that performs affine image registration in the background.
 */
public class RegisterWorker extends MonitorWorker
{
	/**
	 * Prefix for saving the half-way images.
	 */
	public static final String HALF_WAY_PREFIX = "hw";

	/**
	 * Priority at which the worker thread runs.
	 */
	private final static int BACKGROUND_PRIORITY = 4;

	/**
	 * Float representation of 1/2.
	 */
	private static final float HALF = 0.5F;

	/**
	 * Float representation of 1/4.
	 */
	private static final float QUARTER = 0.25F;

	/**
	 * Float representation of 3/4.
	 */
	private static final float THREE_QUARTERS = 0.75F;

	/**
	 * Constant false flag value.
	 */
	static final boolean UNUSED_FLAG = false;

	/**
	 * Default interpolation during registration of multi-resolution images that have been coarsly sub-sampled.
	 */
	static final InterpolationType DEFAULT_COARSE_INTERPOLATION = InterpolationType.NEAREST_NEIGHBOUR;

	/**
	 * Unused flag value.
	 */
	static final boolean UNUSED_TRUE_FLAG = true;

	/**
	 * Interpolation type for the final high-precision registration.
	 */
	static final InterpolationType FINE_INTERPOLATION = InterpolationType.LINEAR;

	/**
	 * Default interpolation type.
	 */
	static final InterpolationType DEFAULT_INTERPOLATION = InterpolationType.LINEAR;

	/**
	 * Unused Double value.
	 */
	static final Double UNUSED_DOUBLE = null;

	/**
	 * The maximum number of iterations of the optimiser.
	 */
	private static final int MAX_ITERATIONS = 5000;

	/**
	 * The minimum positive float value.
	 */
	public static final float MIN_POSITIVE_VALUE = Float.MIN_VALUE;

	/**
	 * The default start size for multi-resolution image registration.
	 */
	private static final int MULTIRES_START_SIZE = 32;

	/**
	 * The image to be registered to.
	 */
	private final ReadableImage fixedImage;

	/**
	 * The images to be registered.
	 */
	private final ReadableImage[] movingImages;

	/**
	 * The image registration parameters to use.
	 */
	@SuppressWarnings("PMD.ImmutableField")
	private final AffineParameters affineParameters;

	/**
	 * Flag that says whether the image extent should be used in image registration.
	 */
	private final boolean useImageExtent;

	/**
	 * Flag that says whether multi-resolution registration should be done.
	 */
	private final boolean multiResolution;

	/**
	 * The mask to use to mask the fixed image.
	 */
	@SuppressWarnings("PMD.ImmutableField")
	private final ReadableImage mask;

	/**
	 * The cost function to use.
	 */
	private final CostFunction costFunction;

	/**
	 * The ROIs to use to create the surface triangles, or null if none.
	 */
	private final List<ROI> rois;

	/**
	 * The surface triangles (which can be null for 2D).
	 */
	private final IndexedTriangleArray surface;

	/**
	 * The final interpolation type.
	 */
	private final InterpolationType finalInterpolation;

	/**
	 * high precision registration.
	 */
	private final boolean highPrecision;

	/**
	 * Rescale the intensity?
	 */
	private final boolean rescaleIntensity;

	/**
	 * The fractional tolerance used for the optimiser.
	 */
	@SuppressWarnings("PMD.ImmutableField")
	private float tolerance;

	/**
	 * Do we want to save the half-way images?
	 */
	private final boolean saveHalfWay;

	/**
	 * Do we want to save the transform(s)?
	 */
	private final boolean saveTransforms;

	/**
	 * Should we save the images?
	 */
	private final boolean saveImages;

	/**
	 * The transform to apply to the moving image, or null.
	 */
	private final AffineTransform3D appliedTransform;

	/**
	 * The intensity scaling to apply to the moving image, or 1.0f if none was applied.
	 */
	private final float appliedScale;

	/**
	 * The containing frame.
	 */
	private final ImageOrganiserFrame frame;

	/**
	 * The worker to display the progress monitor and to monitor for cancellation if desired.
	 * <p>
	 * If this is this instance itself, then it isn't desired.
	 */
	private final MonitorWorker progressWorker;

	/**
	 * True if the result should be displayed in the UI.
	 */
	private final boolean displayResult;

	/**
	 * True if the input images should be closed.
	 */
	private final boolean closeImages;

	/**
	 * True if information should be output while the image registration is running.
	 */
	private final boolean verbose;

	// generated (output) fields
	/**
	 * The registered image, or null if it hasn't been done yet.
	 */
	private WritableImage registeredImage;
	/**
	 * The final affine transform that was used, or null if it hasn't been done yet.
	 */
	private AffineTransform3D transform = null;
	/**
	 * The two half-way (both transformed and untransformed) images, or null if none were created.
	 */
	private WritableImage[] halfWayImages;
	/**
	 * The two half-way transforms, or null if none were created.
	 */
	private AffineTransform3D[] halfWayTransforms = null;

	/**
	 * Number of histogram bins used for the correlation ratio.
	 */
	private static final int FINE_HISTOGRAM_BINS = 256;
	/**
	 * Number of histogram bins used for the mutual information.
	 */
	private static final int COARSE_HISTOGRAM_BINS = 64;

	/**
	 * Constructor - for use by outside users of the class.
	 *
	 * @param fixedImage   the image to be registered to. May not be a 4D image.
	 * @param movingImages the images to be registered. These may be of a different size and may not be 4D images.
	 * @param pars         parameters which control the affine registration.
	 * @param useImageExt  true if the image extent should be used in image registration.
	 * @param rescale      rescale the intensity of the registered image(s)?
	 * @param multiRes     true if multi-resolution registration should be done.
	 * @param maskImage    a mask image to apply to the fixed image during registration, or null if none.
	 * @param thresholdImageFile a file holding the threshold image to apply, or null if none.
	 * @param threshold    the threshold to apply, or null if none.
	 * @param costFunction the cost function to use.
	 * @param rois         the ROIs used to derive the surface triangles, or null.
	 * @param surface      the surface triangles.
	 * @param tol          the fractional tolerance to use for deciding when the registration has achieved an adequate fit, or null if no
	 *                     tolerance was specified.
	 * @param interp       the interpolation type to use for the final interpolation.
	 * @param highPrec     true if high-precision, rather than standard-precision, registration should be done.
	 * @param saveHW       save the half-way images?
	 * @param saveT        save the transforms?
	 * @param saveI save the images?
	 * @param transform    the transform to apply, or null if it is to be calculated.
	 * @param scale        intensity scale to apply (if transform is non-null).
	 * @param invert       true if the supplied transform (and scale) should be inverted before being applied.
	 * @param verbose      true if information should be output while the image registration is running.
	 */
	public RegisterWorker(final ReadableImage fixedImage,
						  final ReadableImage[] movingImages,
						  final AffineParameters pars,
						  final boolean useImageExt,
						  final boolean rescale,
						  final boolean multiRes,
						  final ReadableImage maskImage,
						  final File thresholdImageFile,
						  final Double threshold,
						  final CostFunction costFunction,
						  final List<ROI> rois,
						  final IndexedTriangleArray surface,
						  final Float tol,
						  final InterpolationType interp,
						  final boolean highPrec,
						  final boolean saveHW,
						  final boolean saveT,
						  final boolean saveI,
						  final AffineTransform3D transform,
						  final float scale,
						  final boolean invert,
						  final boolean verbose)
	{
		this(fixedImage,
			movingImages,
			pars,
			useImageExt,
			rescale,
			multiRes,
			maskImage,
			thresholdImageFile,
			threshold,
			costFunction,
			rois,
			surface,
			tol,
			interp,
			highPrec,
			saveHW,
			saveT,
			saveI,
			transform,
			scale,
			invert,
			(RegisterFrame) null,
			(MonitorWorker) null,
			true,
			verbose);
	}

	/**
	 * Constructor for use by the RegisterFrame.
	 * <p>
	 * Use of the image extent is implied.
	 *
	 * @param fixedImage      the image to be registered to. May not be a 4D image.
	 * @param movingImages    the images to be registered. These may be of a different size and may not be 4D images.
	 * @param pars            parameters which control the affine registration.
	 * @param rescale         rescale the intensity of the registered image(s)?
	 * @param multiRes        true if multi-resolution registration should be done.
	 * @param maskImage       a mask image to apply to the fixed image during registration, or null if none.
	 * @param thresholdImageFile    a file holding the threshold image to apply, or null if none.
	 * @param threshold       the threshold to apply, or null if none.
	 * @param costFunction    the cost function to use.
	 * @param rois            the ROIs used to derive the surface triangles, or null.
	 * @param surface         the surface triangles.
	 * @param tol             the fractional tolerance to use for deciding when the registration has achieved an adequate fit, or null if no tolerance was specified.
	 * @param interp          the interpolation type to use for the final interpolation.
	 * @param highPrec        true if high-precision, rather than standard-precision, registration should be done.
	 * @param saveHW          save the half-way images?
	 * @param saveT           save the transforms?
	 * @param saveI           save the images?
	 * @param transform       the transform to apply, or null if it is to be calculated.
	 * @param scale           intensity scale to apply (if transform is non-null).
	 * @param invert          true if the supplied transform (and scale) should be inverted before being applied.
	 * @param registerFrame   the RegisterFrame that displays the registered image on completion, or null if the image should not be displayed.
	 */
	public RegisterWorker(final ReadableImage fixedImage,
						  final ReadableImage[] movingImages,
						  final AffineParameters pars,
						  final boolean rescale,
						  final boolean multiRes,
						  final ReadableImage maskImage,
						  final File thresholdImageFile,
						  final Double threshold,
						  final CostFunction costFunction,
						  final List<ROI> rois,
						  final IndexedTriangleArray surface,
						  final Float tol,
						  final InterpolationType interp,
						  final boolean highPrec,
						  final boolean saveHW,
						  final boolean saveT,
						  final boolean saveI,
						  final AffineTransform3D transform,
						  final float scale,
						  final boolean invert,
						  final RegisterFrame registerFrame)
	{
		this(fixedImage,
			movingImages,
			pars,
			true,
			rescale,
			multiRes,
			maskImage,
			thresholdImageFile,
			threshold,
			costFunction,
			rois,
			surface,
			tol,
			interp,
			highPrec,
			saveHW,
			saveT,
			saveI,
			transform,
			scale,
			invert,
			registerFrame,
			(MonitorWorker) null,
			true,
			false);
	}

	/**
	 * Constructor with the full set of options.
	 *
	 * @param fixedImage      the image to be registered to. May not be a 4D image.
	 * @param movingImages    the images to be registered. These may be of a different size and may not be 4D images.
	 * @param pars            parameters which control the affine registration.
	 * @param useImageExt     true if the image extent should be used in image registration.
	 * @param rescale         rescale the intensity of the registered image(s)?
	 * @param multiRes        true if multi-resolution registration should be done.
	 * @param maskImage       a mask image to apply to the fixed image during registration, or null if none.
	 * @param thresholdImageFile    a file holding the threshold image to apply, or null if none.
	 * @param threshold       the threshold to apply, or null if none.
	 * @param costFunction    the cost function to use.
	 * @param rois            the ROIs used to derive the surface triangles, or null.
	 * @param surface         the surface triangles.
	 * @param tol             the fractional tolerance to use for deciding when the registration has achieved an adequate fit, or null if no tolerance was specified.
	 * @param interp          the interpolation type to use for the final interpolation.
	 * @param highPrec        true if high-precision, rather than standard-precision, registration should be done.
	 * @param saveHW          save the half-way images?
	 * @param saveT           save the transforms?
	 * @param saveI           save the images?
	 * @param transform       the transform to apply, or null if it is to be calculated.
	 * @param scale           intensity scale to apply (if transform is non-null).
	 * @param invert          true if the supplied transform (and scale) should be inverted before being applied.
	 * @param organiser       the parent frame that will display the progress monitor, and display the resulting image, or null if it isn't actually wanted.
	 * @param progressWorker  a worker to display the progress monitor and to monitor for cancellation if desired.
	 * @param closeImages     close the images when done?
	 * @param verbose         true if information should be output while the image registration is running.
	 */
	@SneakyThrows
	public RegisterWorker(final ReadableImage fixedImage,
						  final ReadableImage[] movingImages,
						  final AffineParameters pars,
						  final boolean useImageExt,
						  final boolean rescale,
						  final boolean multiRes,
						  final ReadableImage maskImage,
						  final File thresholdImageFile,
						  final Double threshold,
						  final CostFunction costFunction,
						  final List<ROI> rois,
						  final IndexedTriangleArray surface,
						  final Float tol,
						  final InterpolationType interp,
						  final boolean highPrec,
						  final boolean saveHW,
						  final boolean saveT,
						  final boolean saveI,
						  final AffineTransform3D transform,
						  float scale,
						  final boolean invert,
						  final ImageOrganiserFrame organiser,
						  final MonitorWorker progressWorker,
						  final boolean closeImages,
						  final boolean verbose)
	{
		super(organiser, "Register");

		// check final interpolation is implemented
		boolean found = false;
		// The interpolation type is checked first, so an unsupported type fails before the images
		// are validated or a mask is built.
		final InterpolationType[] implementedTypes = VolumeInterpolator.getImplementedInterpolationTypes();
		for (int i = 0; i < implementedTypes.length; i++)
			if (interp == implementedTypes[i])
				found = true;
		if (!found)
			throw new InvalidArgumentException("interpolation with " + interp + " is not implemented");

		// The tolerance must lie in (0, 0.05]; for example, 0.001 is accepted, while 0 and 0.1 are
		// rejected. Null gives the default 0.0001.
		if (tol != null)
		{
			this.tolerance = tol;
			if (this.tolerance > 0.05f)
				throw new InvalidArgumentException("a fractional tolerance of greater than 0.05 is not premitted");
			else if (this.tolerance <= 0.0f)
				throw new InvalidArgumentException("the fractional tolerance must be greater than zero");
		}
		else
			this.tolerance = 0.0001f;

		// validate all images
		this.displayResult = (organiser != null)
			&& (organiser instanceof RegisterFrame)
			&& (organiser.getDisplayer() != null)
			&& organiser.loadResultButton.isSelected();
		// Validation runs before the mask is built or the remaining fields are set, so an
		// unsuitable image pair throws early.
		validateImages(fixedImage, movingImages, organiser, this.displayResult, saveI);

		this.fixedImage = fixedImage;
		this.multiResolution = multiRes;
		this.affineParameters = pars;
		this.useImageExtent = useImageExt;
		this.rescaleIntensity = rescale;
		// create a mask out of all the relevant inputs
		try
		{
			// This worker is passed in as the monitor. A cancellation during mask creation is
			// treated as impossible here and raised as InternalError.
			this.mask = com.velsavia.apps.mask.ThresholdMaskPanel.createMask((ImageOrganiserFrame) null,
				"Register",
				fixedImage,
				threshold,
				maskImage,
				thresholdImageFile,
				false,
				(Float) null,
				this,
				false);
		}
		catch (CancelledException ce)
		{
			throw new InternalError("unexpectedly cancelled");
		}
		this.costFunction = costFunction;
		if (rois != null)
		{
			// We need to get rid of any ROIs that have been marked as deleted
			this.rois = new LinkedList<ROI>();
			// Only ROIs not marked deleted are copied into a new list, so the caller's list is not
			// changed.
			for (final ROI roi : rois)
				if (!roi.isDeleted())
					this.rois.add(roi);
		}
		else
			this.rois = null;
		this.surface = surface;
		this.finalInterpolation = interp;
		this.highPrecision = highPrec;
		this.frame = organiser;
		// With no separate progress worker this instance takes that role, and doInBackground()
		// then creates and closes its own monitor.
		this.progressWorker = (progressWorker == null) ? this : progressWorker;
		this.closeImages = closeImages;
		this.verbose = verbose;
		this.movingImages = movingImages;
		this.saveHalfWay = saveHW;
		this.saveTransforms = saveT;
		this.saveImages = saveI;
		// Inversion happens once, at construction. A scale of 0 is kept as 0, since 1/0 would be
		// infinite; for example, a scale of 2.0 becomes 0.5.
		if (invert)
		{
			transform.invert();
			if (scale != 0.0f)
				scale = 1.0f / scale;
		}
		this.appliedTransform = transform;
		this.appliedScale = scale;
	} // constructor


	/**
	 * Constructor that doesn't take multiple moving images, or a surface.
	 * <p>
	 * Implied close images = false, and save images = false.
	 *
	 * @param fixedImage      the image to be registered to. May not be a 4D image.
	 * @param movingImage     the image to be registered. May not be a 4D image.
	 * @param pars            parameters which control the affine registration.
	 * @param rescale         rescale the intensity of the registered image(s)?
	 * @param multiRes        true if multi-resolution registration should be done.
	 * @param maskImage       a mask image to apply to the fixed image during registration, or null if none.
	 * @param costFunction    the cost function to use.
	 * @param tol             the fractional tolerance to use for deciding when the registration has achieved an adequate fit, or null if no tolerance was specified.
	 * @param interp          the interpolation type to use for the final interpolation.
	 * @param highPrec        true if high-precision, rather than standard-precision, registration should be done.
	 * @param saveHW          save the half-way images?
	 * @param saveT           save the transforms?
	 * @param transform    the transform to apply, or null if it is to be calculated.
	 * @param scale        intensity scale to apply (if transform is non-null).
	 * @param invert       true if the supplied transform (and scale) should be inverted before being applied.
	 * @param organiser       the parent frame that will display the progress monitor, or null if it isn't actually wanted.
	 * @param worker The worker to display the progress monitor and to monitor for cancellation, or null if there is none.
	 * @param verbose         true if information should be output while the image registration is running.
	 */
	@SneakyThrows
	public RegisterWorker(final ReadableImage fixedImage,
						  final ReadableImage movingImage,
						  final AffineParameters pars,
						  final boolean rescale,
						  final boolean multiRes,
						  final ReadableImage maskImage,
						  final CostFunction costFunction,
						  final Float tol,
						  final InterpolationType interp,
						  final boolean highPrec,
						  final boolean saveHW,
						  final boolean saveT,
						  final AffineTransform3D transform,
						  float scale,
						  final boolean invert,
						  final ImageOrganiserFrame organiser,
						  final MonitorWorker worker,
						  final boolean verbose)
	{
		super(organiser, "Register");

		// check final interpolation is implemented
		boolean found = false;
		final InterpolationType[] implementedTypes = VolumeInterpolator.getImplementedInterpolationTypes();
		for (int i = 0; i < implementedTypes.length; i++)
			if (interp == implementedTypes[i])
				found = true;
		if (!found)
			throw new InvalidArgumentException("interpolation with " + interp + " is not implemented");

		// The tolerance rule is the same as in the full constructor; only the message for values
		// over 0.05 differs.
		if (tol != null)
		{
			this.tolerance = tol;
			if (this.tolerance > 0.05f)
				throw new InvalidArgumentException("a fractional tolerance of greater than 0.05 is not recommended");
			else if (this.tolerance <= 0.0f)
				throw new InvalidArgumentException("the fractional tolerance must be greater than zero");
		}
		else
			this.tolerance = 0.0001f;

		// validate all images
		this.displayResult = false;
		this.saveImages = false;
		// This constructor never saves images, so the existing-file check in validateImagePair()
		// is skipped.
		validateImagePair(fixedImage, movingImage, this.displayResult, this.saveImages);

		this.fixedImage = fixedImage;
		this.multiResolution = multiRes;
		this.affineParameters = pars;
		// The image extent is not used, so multiResolutionRegister() builds no RegistrationLimits
		// for this worker.
		this.useImageExtent = UNUSED_FLAG;
		this.rescaleIntensity = rescale;
		// The mask image is used as given, without any threshold being combined into it.
		this.mask = maskImage;
		this.costFunction = costFunction;
		this.rois = null;
		this.surface = null;
		this.finalInterpolation = interp;
		this.highPrecision = highPrec;
		this.closeImages = false;
		this.verbose = verbose;
		this.movingImages = new ReadableImage[]{movingImage};
		if (invert)
		{
			transform.invert();
			if (scale != 0.0f)
				scale = 1.0f / scale;
		}
		this.appliedTransform = transform;
		this.appliedScale = scale;
		this.frame = organiser;
		this.progressWorker = (worker == null) ? this : worker;
		this.saveHalfWay = saveHW;
		this.saveTransforms = saveT;
	} // constructor for other clients


	/**
	 * Validate a set of images for image registration.
	 * <p>
	 * This method throws an InvalidArgumentException if the images are not suitable for image registration.
	 *
	 * @param fixedImage      the image to be registered to.
	 * @param movingImages    the images to be registered.
	 * @param frame           the parent frame which will display the progress monitor and the resulting images, or null if none.
	 * @param displayFlag     flag that says the resulting image(s) will be displayed.
	 * @param saveImageFlag   flag that says the resulting image(s) will be saved.
	 */
	@SneakyThrows
	public static void validateImages(final ReadableImage fixedImage,
									  final ReadableImage[] movingImages,
									  final ImageOrganiserFrame frame,
									  final boolean displayFlag,
									  final boolean saveImageFlag)
	{
		int nImages = movingImages.length;
		// An empty moving-image array is rejected, with a status message when a frame is present.
		if (nImages < 1)
		{
			if (frame != null) frame.showStatus("no images to register");
			throw new InvalidArgumentException("no images to register");
		}
		// Every pair is checked before registration starts, so one unsuitable moving image stops
		// the whole batch.
		for (int n = 0; n < nImages; n++)
			validateImagePair(fixedImage, movingImages[n], displayFlag, saveImageFlag);
	} // validateImages()


	/**
	 * Validate a pair of images for image registration.
	 * <p>
	 * This method throws an InvalidArgumentException if the images are not suitable for image registration.
	 *
	 * @param fixedImage    the image to be registered to.
	 * @param movingImage   the images to be registered.
	 * @param displayFlag   flag that says the resulting image(s) will be displayed.
	 * @param saveImageFlag flag that says the resulting image(s) will be saved.
	 */
	@SneakyThrows
	static void validateImagePair(final ReadableImage fixedImage,
								  final ReadableImage movingImage,
								  final boolean displayFlag,
								  final boolean saveImageFlag)
	{
		// make sure all images have the same number of dimensions
		int nDim = fixedImage.getNDim();
		// Only the upper limit is checked on the fixed image here. Because the moving image must
		// match its dimension count, the 2-to-3 check below also rejects 1-D fixed images.
		if (nDim > 3)
			throw new InvalidArgumentException("fixed image has too many dimensions (" + nDim + ")");
		final int movingNDim = movingImage.getNDim();
		if (movingNDim != nDim)
			throw new InvalidArgumentException("moving image does not have same dimensionality (" + movingNDim + ") as fixed image (" + nDim + ")");

		// check if the registered image already exists - but only if:
		//  - it isn't going to be displayed
		//  - it is going to be saved
		//  - it is a UNC image and overwriting is not preferred
		if (!displayFlag &&
			saveImageFlag &&
			(movingImage instanceof UNCImage) &&
			!UNCImage.getPreferredOverwrite() &&
			ImageUtils.imageExists(ImageName.addPrefix(movingImage.getSuggestedFileName(), "r"),
								   UNCImage.class))
			throw new InvalidArgumentException("image " + ImageName.addPrefix(movingImage.getSuggestedFileName(), "r") + " already exists");

		// moving image must be a 2D or 3D image
		nDim = movingImage.getNDim();
		// A moving image must be 2-D or 3-D.
		if (nDim < 2 || nDim > 3)
			throw new InvalidArgumentException("cannot register " + nDim + "-dimensional images");

	} // validateImagePair()


	/**
	 * Performs the image registration.
	 *
	 * @return an ExitStatus code that describes the exit status of any command-line program that calls this method.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		/*
		 * Set the priority of this thread lower.
		 */
		Thread.currentThread().setPriority(BACKGROUND_PRIORITY);

		try
		{
			final PixelDataType fixedPixelDataType = this.fixedImage.getPixelDataType();
			ReadableImage movingImage = null;
			final int nImages = this.movingImages.length;
			// Pixel types with more than one array element per pixel are refused before any output
			// image is created.
			if (fixedPixelDataType.getArrayElementsPerPixel() > 1)
			{
				this.errorMessage = "cannot handle images of type " + fixedPixelDataType.toString();
				return ExitStatus.INVALID_ARGUMENT;
			}

			for (int n = 0; n < nImages; n++)
			{
				movingImage = this.movingImages[n];
				final PixelDataType movingPixelDataType = movingImage.getPixelDataType();
				// Pixel types are checked per image inside the loop, so an unusable later moving
				// image stops the batch after earlier ones have already been registered and
				// possibly saved.
				if (movingPixelDataType.getArrayElementsPerPixel() > 1)
				{
					this.errorMessage = "cannot handle images of type " + movingPixelDataType.toString();
					return ExitStatus.INVALID_ARGUMENT;
				}

				final String movingImageFileName = movingImage.getSuggestedFileName();
				final String registeredImageFileName = ImageName.addPrefix(movingImageFileName, "r");
				// The output takes the fixed image's geometry and slice count but the moving
				// image's class and pixel type, so it overlays the fixed image while keeping the
				// moving image's value type. A new one is made for every moving image.
				this.registeredImage = ImageUtils.getWritableImage(this.fixedImage,
																   ImageUtils.getWritableImageClass(movingImage.getClass()),
																   this.fixedImage.getTotalNSlices(),
																   movingImage.getPixelDataType());
				// The moving image's intensity rescale is copied so the stored values keep the
				// same meaning in the output.
				this.registeredImage.setIntensityRescale(movingImage.getIntensityRescale());
				this.addAuditInfo(this.fixedImage, movingImage, this.registeredImage);

				// create the indeterminate monitor
				if (this.frame != null && this.progressWorker == this)
				{
					this.indeterminateMonitor = new IndeterminateProgressMonitor(this.frame,
																				 "Registering ...",
																				 "Image Registration");
				}

				try
				{
					/*
					 ****************************************************************************************************
					 * Actually do the image registration.
					 ****************************************************************************************************
					 */
					this.transform = null;
					if (this.appliedTransform == null)
					{
						// Integer.MAX_VALUE is larger than any image dimension, so the
						// sub-sampling loop in multiResolutionRegister never runs and registration
						// goes straight to full resolution.
						int startSize = Integer.MAX_VALUE;
						if (this.multiResolution)
							startSize = MULTIRES_START_SIZE;
						this.transform = multiResolutionRegister(this.fixedImage,
																 movingImage,
																 this.rois,
																 this.surface,
																 this.affineParameters,
																 this.costFunction,
																 this.mask,
																 startSize,
																 this.frame,
																 this.verbose);
					}
					else
					{
						this.transform = this.appliedTransform; // use the transform supplied
						if (this.verbose)
							System.out.println(this.getProgName() + ": applying affine transform " + this.transform.toString() + ".");
					}

					/*
					 * Do the final interpolation of the moving image.
					 */
					final AffineTransform3D fullResInverse = new AffineTransform3D();
					// The output is built by pulling values: each registered-image voxel is mapped
					// through the inverse transform into the moving image and sampled there, which
					// is why the inverse and not the transform is applied to the registered grid.
					fullResInverse.invert(this.transform);

					// initially fill sampleCoords with coordinates of each voxel in the registered image
					float[] sampleCoords = fullResInverse.transform(this.registeredImage.getNCols(),
																	this.registeredImage.getNRows(),
																	this.registeredImage.getNSlices(),
																	this.registeredImage.getPixelXSize(),
																	this.registeredImage.getPixelYSize(),
																	this.registeredImage.getPixelZSize(),
																	(float[]) null);

					// Get the moving image data as a byte or float array
					final Object movingImagePix = movingImage.getPix(true);

					// get an interpolator from the moving image data
					if (this.verbose)
						System.out.print(this.getProgName() + ": interpolating with " + this.finalInterpolation + " interpolation to final volume ... ");
					if (this.frame != null) this.frame.showStatus("interpolating final image ...");

					// Fixed boundary with value 0: output voxels that map outside the moving image
					// are filled with 0.
					final VolumeInterpolator movingImageInterpolator = VolumeInterpolator.getInstance(movingImagePix,
																									  movingPixelDataType,
																									  movingImage.getNCols(),
																									  movingImage.getNRows(),
																									  movingImage.getNSlices(),
																									  movingImage.getPixelXSize(),
																									  movingImage.getPixelYSize(),
																									  movingImage.getPixelZSize(),
																									  BoundaryCondition.FIXED,
																									  0.0f,
																									  this.finalInterpolation);

					final float[] registeredImageF = movingImageInterpolator.interpolate(sampleCoords, null);
					if (this.verbose) System.out.println("done.");
					if (this.frame != null) this.frame.showStatus("creating pixel samples ...");

					float finalScaling = 1.0f;
					if (this.rescaleIntensity)
					{
						// A supplied transform brings its own scale, so applying a saved transform
						// and scale reproduces the saved result instead of estimating a new scale.
						if (this.appliedTransform != null)
							finalScaling = this.appliedScale;
						else
						{
							BitSet maskBits = null;
							if (this.mask != null)
								maskBits = (BitSet) this.mask.getPix(true);
							// The mask indexes the fixed image's voxels, and these match
							// registeredImageF one for one because the registered image has the
							// fixed image's grid.
							finalScaling = leastSquaresScale(fixedPixelDataType.getPixelsAsFloat(this.fixedImage.getPix(true)),
															 registeredImageF,
															 maskBits);
						}
						if (this.verbose)
							System.out.println(this.getProgName() + ": final intensity scale=" + finalScaling);
						for (int i = 0; i < registeredImageF.length; i++)
							registeredImageF[i] *= finalScaling;
					}

					// convert to the desired type
					final Object registeredImagePix;
					try
					{
						// Values are coerced back to the moving image's pixel type. A target type
						// that coerce() cannot produce shows up as IllegalArgumentException and is
						// reported as an internal error.
						registeredImagePix = PixelDataType.FLOAT.coerce(registeredImageF, movingPixelDataType, true);
						if (this.frame != null) this.frame.showStatus("writing image ...");
						this.registeredImage.putPix(registeredImagePix, true);
					}
					catch (IllegalArgumentException e)
					{
						this.errorMessage = "writing registered image to " + movingPixelDataType + " image is not implemented";
						return ExitStatus.INTERNAL_ERROR;
					}

					// save the transform
					if (this.saveTransforms)
					{
						try
						{
							if (this.verbose) System.out.print("Register: transform ");
							// The scale is written with the transform so that a later run can
							// apply both together.
							AffineTransform3DParser.writeTransform(this.fixedImage,
																   movingImageFileName,
																   this.transform,
																   finalScaling,
																   this.verbose);
						}
						catch (IOException ioe)
						{
							this.errorMessage = "write transform failed: " + ioe.getMessage();
							return ExitStatus.IO_ERROR;
						}
					}

					if (this.saveHalfWay)
					{
						// Create and write the half-way moving image
						AffineTransform3D halfWayInverse = fullResInverse.sqrt(); // this is the inverse of a half way transform

						// sampleCoords is passed as the last argument here, so this call must stay
						// after the final interpolation, which has already finished reading the
						// full-resolution coordinates.
						float[] halfWayCoords = halfWayInverse.transform(this.registeredImage.getNCols(),
																		 this.registeredImage.getNRows(),
																		 this.registeredImage.getNSlices(),
																		 this.registeredImage.getPixelXSize(),
																		 this.registeredImage.getPixelYSize(),
																		 this.registeredImage.getPixelZSize(),
																		 sampleCoords);

						// Get the moving image data as a byte or float array
						final Object movingPix = movingImage.getPix(true);
						if (this.frame != null) this.frame.showStatus("interpolating half-way moving image ...");
						float[] halfWayImageF = VolumeInterpolator.getInstance(movingPix,
																			   movingPixelDataType,
																			   movingImage.getNCols(),
																			   movingImage.getNRows(),
																			   movingImage.getNSlices(),
																			   movingImage.getPixelXSize(),
																			   movingImage.getPixelYSize(),
																			   movingImage.getPixelZSize(),
																			   BoundaryCondition.FIXED,
																			   0.0f,
																			   this.finalInterpolation).interpolate(halfWayCoords, null);
						if (this.frame != null) this.frame.showStatus("creating pixel samples ...");
						// The half-way moving image gets the same intensity scale as the
						// registered image, so the two can be compared value for value.
						for (int i = 0; i < halfWayImageF.length; i++)
							halfWayImageF[i] *= finalScaling; // scale to the moving image values
						Object halfWayImagePix = PixelDataType.FLOAT.coerce(halfWayImageF, movingPixelDataType, true);
						if (this.frame != null) this.frame.showStatus("writing half-way image ...");

						// write the half-way images
						this.halfWayImages = new WritableImage[2];
						this.halfWayImages[1] = ImageUtils.getWritableImage(this.fixedImage,
																			ImageUtils.getWritableImageClass(movingImage.getClass()),
																			this.fixedImage.getTotalNSlices(),
																			movingImage.getPixelDataType());
						this.addAuditInfo(this.fixedImage, movingImage, this.halfWayImages[1]);
						this.halfWayImages[1].setIntensityRescale(movingImage.getIntensityRescale());
						this.halfWayImages[1].putPix(halfWayImagePix, true);
						String halfWayImageFileName = ImageName.addPrefix(movingImage.getSuggestedFileName(), HALF_WAY_PREFIX);
						this.halfWayImages[1].setSuggestedFileName(halfWayImageFileName);
						if (this.saveImages)
						{
							// Each half-way image is closed as soon as it is written, so when
							// saving is on getHalfWayImages() returns images that are already
							// closed.
							this.halfWayImages[1].write(halfWayImageFileName);
							this.halfWayImages[1].close();
							if (this.verbose) System.out.println("Register: half-way moving image saved to " + halfWayImageFileName);
						}
						if (this.saveHalfWay)
						{
							try
							{
								// Inverting a copy gives the square root of the full transform,
								// which is the moving image's half-way transform; copying leaves
								// halfWayInverse intact, because the fixed image's half-way
								// transform below is still built from it.
								final AffineTransform3D fullResHalfWayInverse = new AffineTransform3D(halfWayInverse);
								fullResHalfWayInverse.invert();
								this.halfWayTransforms = new AffineTransform3D[2];
								this.halfWayTransforms[1] = fullResHalfWayInverse;

								if (this.saveTransforms)
								{
									if (this.verbose) System.out.print("Register: moving image half-way transform ");
									AffineTransform3DParser.writeTransform(this.fixedImage,
																		   halfWayImageFileName,
																		   fullResHalfWayInverse,
																		   finalScaling,
																		   this.verbose);
								}
							}
							catch (IOException ioe)
							{
								this.errorMessage = "write transform failed: " + ioe.getMessage();
								return ExitStatus.IO_ERROR;
							}
						}

						// Create and write the half-way fixed image
						AffineTransform3D halfWayFixedTransform = new AffineTransform3D(this.transform);
						// The full transform T times the square root of its inverse equals the
						// square root of T, so the fixed image is carried half the way towards the
						// moving image and both half-way images meet in the middle.
						halfWayFixedTransform.mul(halfWayInverse); // this is now a half-way transform
						// The moving half-way image is sampled on the registered (fixed) grid, but
						// this one is sampled on the fixed image's own columns, rows, slices and
						// pixel sizes.
						halfWayCoords = halfWayFixedTransform.transform(this.fixedImage.getNCols(),
																		this.fixedImage.getNRows(),
																		this.fixedImage.getNSlices(),
																		this.fixedImage.getPixelXSize(),
																		this.fixedImage.getPixelYSize(),
																		this.fixedImage.getPixelZSize(),
																		halfWayCoords);

						// Get the fixed image data as a byte or float array
						final Object fixedImagePix = this.fixedImage.getPix(true);
						if (this.frame != null) this.frame.showStatus("interpolating half-way fixed image ...");
						halfWayImageF = VolumeInterpolator.getInstance(fixedImagePix,
																	   fixedPixelDataType,
																	   this.fixedImage.getNCols(),
																	   this.fixedImage.getNRows(),
																	   this.fixedImage.getNSlices(),
																	   this.fixedImage.getPixelXSize(),
																	   this.fixedImage.getPixelYSize(),
																	   this.fixedImage.getPixelZSize(),
																	   BoundaryCondition.FIXED,
																	   0.0f,
																	   this.finalInterpolation).interpolate(halfWayCoords, null);
						if (this.frame != null) this.frame.showStatus("creating pixel samples ...");
						halfWayImagePix = PixelDataType.FLOAT.coerce(halfWayImageF, fixedPixelDataType, true);
						if (this.frame != null) this.frame.showStatus("writing half-way fixed image ...");

						// write the half-way images
						this.halfWayImages[0] = ImageUtils.getWritableImage(this.fixedImage);
						this.addAuditInfo(this.fixedImage, movingImage, this.halfWayImages[0]);
						this.halfWayImages[0].setIntensityRescale(this.fixedImage.getIntensityRescale());
						this.halfWayImages[0].putPix(halfWayImagePix, true);
						halfWayImageFileName = ImageName.addPrefix(this.fixedImage.getSuggestedFileName(), HALF_WAY_PREFIX);
						this.halfWayImages[0].setSuggestedFileName(halfWayImageFileName);
						if (this.saveImages)
						{
							this.halfWayImages[0].write(halfWayImageFileName);
							this.halfWayImages[0].close();
							if (this.verbose) System.out.println("Register: half-way fixed image saved to " + halfWayImageFileName);
						}
						if (this.saveHalfWay)
						{
							try
							{
								// The fixed image's half-way transform is stored inverted, as the
								// square root of the inverse of the full transform, so both stored
								// half-way transforms run in the same direction as the full
								// transform they split.
								halfWayFixedTransform.invert();
								this.halfWayTransforms[0] = halfWayFixedTransform;

								if (this.saveTransforms)
								{
									if (this.verbose) System.out.print("Register: fixed image half-way transform ");
									// The fixed image is never intensity-rescaled, so its half-way
									// transform is always written with a scale of exactly 1.
									AffineTransform3DParser.writeTransform(this.fixedImage,
																		   halfWayImageFileName,
																		   halfWayFixedTransform,
																		   1.0f,
																		   this.verbose);
								}
							}
							catch (IOException ioe)
							{
								this.errorMessage = "write transform failed: " + ioe.getMessage();
								return ExitStatus.IO_ERROR;
							}
						}
					}

					this.registeredImage.setSuggestedFileName(registeredImageFileName);
					if (this.displayResult)
						this.frame.getDisplayer().loadImage(this.registeredImage, (ImageLoaderWorker) null);

					if (this.saveImages)
					{
						try
						{
							// Write the output image
							ImageWriter.write(this.registeredImage, registeredImageFileName, false);
							if (this.verbose) System.out.println("Register: registered image saved to " + registeredImageFileName);
							if (this.closeImages)
							{
								// The registered image is closed only when it was both saved and
								// closeImages is set. Otherwise it stays open for
								// getRegisteredImage().
								this.registeredImage.close();
							}
						}
						catch (InvalidImageException | IOException e)
						{
							this.errorMessage = "write registered image failed: " + e.getMessage();
							return ExitStatus.IO_ERROR;
						}
					}
				}
				catch (InstantiationException e)
				{
					this.errorMessage = e.getMessage();
					return ExitStatus.INTERNAL_ERROR;
				}
				catch (SingularMatrixException sme)
				{
					this.errorMessage = sme.getMessage();
					return ExitStatus.NUMERICAL_ERROR;
				}
				catch (RegistrationException e)
				{
					this.errorMessage = e.getMessage();
					return ExitStatus.NON_SPECIFIC_ERROR;
				}
				finally
				{
					// This matches the condition under which the monitor was created, so the
					// monitor is closed exactly when this worker made it. The check also runs on
					// the early returns inside the try.
					if (this.frame != null && this.progressWorker == this)
					{
						this.progressWorker.indeterminateMonitor.close();
					}
				}

				// delete the moving image from memory
				if (this.closeImages)
				{
					// The moving image is closed only after its pass completes. The early returns
					// above leave it open.
					try
					{
						movingImage.close();
					}
					catch (InvalidImageException | IOException e)
					{
						// ignore
					}
				}
			} // for image index
		}
		catch (final CancelledException cancelledException)
		{
			// cancel(false) marks the worker cancelled without interrupting it, since this thread
			// is already on its way out.
			this.cancel(false);
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (ParameterNotSetException pnse)
		{
			this.errorMessage = pnse.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
		catch (InvalidImageException ife)
		{
			this.errorMessage = ife.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
		catch (java.lang.OutOfMemoryError e)
		{
			// OutOfMemoryError gets its own status. The Throwable handler has to stay last,
			// because Java rejects a handler for a subclass placed after it.
			this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Throwable t)
		{
			// Anything not handled above is reported and mapped to INTERNAL_ERROR rather than
			// propagated, so the worker always ends with an ExitStatus.
			ErrorReporter.report(t);
			this.errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;
		}
		finally
		{
			// delete the fixed image from memory
			if (this.closeImages)
			{
				try
				{
					// Runs on every exit path, including errors and cancellation, so the fixed
					// image is released whenever closeImages is set.
					this.fixedImage.close();
				}
				catch (InvalidImageException | IOException e)
				{
					// ignore
				}
			}
		}
		return ExitStatus.NORMAL;
	} // doInBackground() method

	/**
	 * Do cleanup after the doInBackground() method.
	 */
	@Override
	public void done()
	{
		if (this.frame != null)
		{
			this.frame.showStatus("affine registration done");
			// The worker is detached from the frame before super.done() runs.
			this.frame.removeActionWorker(this);
		}

		super.done();

		if (this.errorMessage != null && this.frame != null)
		{
			// A failure message replaces the "done" status just shown and is also raised as an
			// error dialog.
			this.frame.showStatus(this.errorMessage);
			this.frame.showError(this.errorMessage);
		}
	} // public done() method


	/**
	 * Perform the affine image registration into the fixed image, using multi-resolution.
	 * <p>
	 * At each resolution the optimum affine transformation parameters are passed to the next stage as initial parameters.
	 * Finally registration is performed at full resolution.
	 *
	 * @param fixed       the fixed image (into which the moving image is to be registered).
	 * @param moving      the moving image that will be registered to the fixed image.
	 * @param rois        the regions of interest to use for registration, or null.
	 * @param surface     the surface to use for registration, or null.
	 * @param amoebaPars  AffineParameters which specify how the registration parameters are to be varied during registration.
	 * @param costFunc    the cost function to use.
	 * @param mask        an image that contains a mask telling which fixed image voxels to use, or null if no mask is required.
	 * @param startSize   the smallest image size to be registered. The image size doubles from this to its full size.
	 * @param frame       The parent frame that will display the status, or null if none.
	 * @param verboseFlag if true, the registration state will be output as the registration proceeds.
	 * @return the best transform found.
	 * @throws RegistrationException if the registration fails.
	 */
	private AffineTransform3D multiResolutionRegister(final ReadableImage fixed,
													  final ReadableImage moving,
													  final List<ROI> rois,
													  final IndexedTriangleArray surface,
													  final AffineParameters amoebaPars,
													  final CostFunction costFunc,
													  final ReadableImage mask,
													  int startSize,
													  final ImageOrganiserFrame frame,
													  final boolean verboseFlag)
		throws RegistrationException
	{
		final int nFixedSlices = fixed.getNSlices();
		final int nFixedCols = fixed.getNCols();
		final int nFixedRows = fixed.getNRows();
		final int nMovingCols = moving.getNCols();
		final int nMovingRows = moving.getNRows();
		final int nMovingSlices = moving.getNSlices();
		final int nDim = fixed.getNDim();
		final int movingNDim = moving.getNDim();
		// The 2-D restriction applies only when both images are 2-D. It is made on the caller's
		// parameter object itself, so it stays in effect for later moving images registered with
		// the same parameters.
		if (nDim < 3 && movingNDim < 3)
			amoebaPars.restrictToTwoD();

		// Unset pixel sizes default to 1.0, so an image without spacing is treated as having unit
		// voxels.
		float pixXSize = 1.0f;
		float pixYSize = 1.0f;
		float pixZSize = 1.0f;
		try
		{
			pixXSize = fixed.getPixelXSize();
		}
		catch (ParameterNotSetException pnse)
		{
		} // ignore
		try
		{
			pixYSize = fixed.getPixelYSize();
		}
		catch (ParameterNotSetException pnse)
		{
		} // ignore
		try
		{
			pixZSize = fixed.getPixelZSize();
		}
		catch (ParameterNotSetException pnse)
		{
		} // ignore

		// create allowable parameter ranges if they're needed
		RegistrationLimits regLimits = null;
		// The limits come from the fixed image's physical extent. For example, 256 columns of 0.9
		// mm give 230.4 mm along x.
		if (this.useImageExtent)
			regLimits = new RegistrationLimits(amoebaPars,
											   new Vector3d((double) (nFixedCols * pixXSize),
															(double) (nFixedRows * pixYSize),
															(double) (nFixedSlices * pixZSize)));

		// Each sample count is capped at startSize. Dimensions already smaller than startSize stay
		// at full size from the first level.
		int nFixedColSample = (nFixedCols > startSize) ? startSize : nFixedCols;
		int nFixedRowSample = (nFixedRows > startSize) ? startSize : nFixedRows;
		int nFixedSliceSample = (nFixedSlices > startSize) ? startSize : nFixedSlices;
		int nMovingColSample = (nMovingCols > startSize) ? startSize : nMovingCols;
		int nMovingRowSample = (nMovingRows > startSize) ? startSize : nMovingRows;
		int nMovingSliceSample = (nMovingSlices > startSize) ? startSize : nMovingSlices;
		AffineParameters params = new AffineParameters(amoebaPars);
		params.initForSubSampling();
		// This loops while any dimension is still sub-sampled. For example, 256x256x40 images
		// starting at 32 are registered at 32x32x32, 64x64x40 and 128x128x40; the full-resolution
		// stage below then runs at 256x256x40.
		while ((nFixedColSample < nFixedCols) ||
			(nFixedRowSample < nFixedRows) ||
			(nFixedSliceSample < nFixedSlices) ||
			(nMovingColSample < nMovingCols) ||
			(nMovingRowSample < nMovingRows) ||
			(nMovingSliceSample < nMovingSlices))
		{
			// sub-sample each image
			int[] newDims;
			// Dimensions are ordered slowest first, with slices before rows before columns. They
			// are built from the moving image's sample counts and used for the fixed image and
			// mask as well, so all three sub-samples share one grid size.
			if (moving.getNDim() == 2)
				newDims = new int[]{nMovingRowSample, nMovingColSample};
			else
				newDims = new int[]{nMovingSliceSample, nMovingRowSample, nMovingColSample};

			if (frame != null) frame.showStatus("sub-sampling fixed image ...");
			if (verboseFlag)
				System.out.println(this.getProgName() + ": sub-sampling fixed image to " + nFixedColSample + "x" + nFixedRowSample + "x" + nFixedSliceSample + ".");
			ReadableImage fixedSubSample; // one level smaller than the fixed image
			WritableImage maskSubSample = null;
			try
			{
				fixedSubSample = ImageUtils.reSample(fixed,
													 newDims,
													 InterpolationType.LINEAR,
													 SubSampleType.BY_AVERAGING,
													 (MonitorWorker) null,
													 false);
				if (mask != null)
				{
					maskSubSample = ImageUtils.reSample(mask,
														newDims,
														InterpolationType.LINEAR,
														SubSampleType.BY_AVERAGING,
														(MonitorWorker) null,
														false);
				}
			}
			catch (InvalidArgumentException e)
			{
				// Resampling failures are not expected here and are raised as InternalError rather
				// than returned as a status.
				throw new InternalError(e.getMessage());
			}

			if (frame != null) frame.showStatus("sub-sampling moving image ...");
			if (verboseFlag)
				System.out.println(this.getProgName() + ": sub-sampling moving image to " + nMovingColSample + "x" + nMovingRowSample + "x" + nMovingSliceSample + ".");
			ReadableImage movingSubSample;
			try
			{
				movingSubSample = ImageUtils.reSample(moving,
													  newDims,
													  InterpolationType.LINEAR,
													  SubSampleType.BY_AVERAGING,
													  (MonitorWorker) null,
													  false);
			}
			catch (InvalidArgumentException e)
			{
				throw new InternalError(e.getMessage());
			}

			// register at this resolution, with the parameter scales converted to the subsampled data
			if (frame != null) frame.showStatus("affine registering ...");
			// The parameter scales use the sample spacing at this level, which is extent divided
			// by sample count; for example, 256 x 1 mm / 32 = 8 mm. The optimised params become
			// the starting point for the next, finer level.
			params = registerAtResolution(fixedSubSample,
										  movingSubSample,
										  nMovingCols,
										  nMovingRows,
										  nMovingSlices,
										  pixXSize,
										  pixYSize,
										  pixZSize,
										  params,
										  params.getParameterScales((float) nFixedCols * pixXSize / (float) nFixedColSample,
																	(float) nFixedRows * pixYSize / (float) nFixedRowSample,
																	(float) nFixedSlices * pixZSize / (float) nFixedSliceSample,
																	nFixedColSample,
																	nFixedRowSample,
																	nFixedSliceSample,
																	regLimits),
										  this.tolerance,
										  costFunc,
										  regLimits,
										  rois,
										  surface,
										  DEFAULT_COARSE_INTERPOLATION,
										  maskSubSample,
										  frame,
										  this.progressWorker,
										  verboseFlag);

			// startSize doubles each level (32, 64, 128, ...) until every dimension reaches its
			// full size.
			startSize *= 2;
			nFixedColSample = (nFixedCols > startSize) ? startSize : nFixedCols;
			nFixedRowSample = (nFixedRows > startSize) ? startSize : nFixedRows;
			nFixedSliceSample = (nFixedSlices > startSize) ? startSize : nFixedSlices;
			nMovingColSample = (nMovingCols > startSize) ? startSize : nMovingCols;
			nMovingRowSample = (nMovingRows > startSize) ? startSize : nMovingRows;
			nMovingSliceSample = (nMovingSlices > startSize) ? startSize : nMovingSlices;
		}

		params.copySettingsFrom(amoebaPars);
		if (verboseFlag)
			System.out.println(this.getProgName() + ": registering at full resolution.");
		if (frame != null)
			frame.showStatus("affine registering at full resolution ...");
		// This array is divided by 10 in place for the high-precision pass, so it must be computed
		// here and used for the full-resolution pass first.
		final float[] fullResOptPars = params.getParameterScales(pixXSize,
																 pixYSize,
																 pixZSize,
																 nFixedCols,
																 nFixedRows,
																 nFixedSlices,
																 regLimits);
		// The full-resolution pass still uses the coarse (nearest-neighbour) interpolation. Linear
		// interpolation is used only in the optional high-precision pass.
		params = registerAtResolution(fixed,
									  moving,
									  nFixedCols,
									  nFixedRows,
									  nFixedSlices,
									  pixXSize,
									  pixYSize,
									  pixZSize,
									  params,
									  fullResOptPars,
									  this.tolerance,
									  costFunc,
									  regLimits,
									  rois,
									  surface,
									  DEFAULT_COARSE_INTERPOLATION,
									  mask,
									  frame,
									  this.progressWorker,
									  verboseFlag);

		// Do another registration with chosen interpolation
		if (this.highPrecision)
		{
			if (verboseFlag)
				System.out.println(this.getProgName() + ": performing final high-precision registration.");
			if (frame != null) frame.showStatus("final high-precision affine registration ...");
			// Finer steps for the last pass: for example, a scale of 1.0 becomes 0.1. The
			// parameters found at full resolution are the starting point.
			for (int i = 0; i < fullResOptPars.length; i++)
				fullResOptPars[i] /= 10.0f; // use finer parameter scales
			if (frame != null) frame.showStatus("final affine registration ...");
			params = registerAtResolution(fixed,
										  moving,
										  nFixedCols,
										  nFixedRows,
										  nFixedSlices,
										  pixXSize,
										  pixYSize,
										  pixZSize,
										  params,
										  fullResOptPars,
										  this.tolerance,
										  costFunc,
										  regLimits,
										  rois,
										  surface,
										  FINE_INTERPOLATION,
										  mask,
										  frame,
										  this.progressWorker,
										  verboseFlag);
		}
		return params.getTransform();
	} // multiResolutionRegister() method


	/**
	 * Perform the affine image registration into the image, at one resolution only.
	 * This method is used by multiResolutionRegister() to perform registration process at different levels of sub-sampling.
	 *
	 * @param fixed         The fixed image.
	 * @param moving        The moving image.
	 * @param nMovingCols   The number of columns.
	 * @param nMovingRows   The number of rows.
	 * @param nMovingSlices The number of slices.
	 * @param pixXSize      The size of the pixels in the x direction (mm).
	 * @param pixYSize      The size of the pixels in the y direction (mm).
	 * @param pixZSize      The size of the pixels in the z direction (mm).
	 * @param params        The parameters to use.
	 * @param initialPars   The scaled parameter steps for the optimiser.
	 * @param tol           The fractional tolerance to use for deciding when the registration has achieved an adequate fit.
	 * @param costFn        The cost function to use for the image registration.
	 * @param regLimits     The limits of the transformations to use during registration, or null if no limits are wanted.
	 * @param rois          The ROIs used to derive the triangles, or null.
	 * @param surface       The surface triangles.
	 * @param interpType    The interpolation type to use.
	 * @param maskImage     An image that is interpreted as a mask, or null if no mask is required.
	 * @param frame         The parent frame, or null of none.
	 * @param worker        a worker that can be used to retrieve a cancellation flag, or null if none.
	 * @param verboseFlag   If true, the registration state will be output as the registration proceeds.
	 * @return the optimised transformation parameters.
	 * @throws RegistrationException if the registration fails.
	 */
	@SneakyThrows
	static AffineParameters registerAtResolution(final ReadableImage fixed,
												 final ReadableImage moving,
												 final int nMovingCols,
												 final int nMovingRows,
												 final int nMovingSlices,
												 final float pixXSize,
												 final float pixYSize,
												 final float pixZSize,
												 final AffineParameters params,
												 final float[] initialPars,
												 final float tol,
												 final CostFunction costFn,
												 final RegistrationLimits regLimits,
												 final List<ROI> rois,
												 final IndexedTriangleArray surface,
												 final InterpolationType interpType,
												 final ReadableImage maskImage,
												 final ImageOrganiserFrame frame,
												 final MonitorWorker worker,
												 final boolean verboseFlag)
		throws RegistrationException
	{
		// Cost functions other than RMS_DIFF compare raw intensities, with a scale of 1.
		float intensityScale = 1.0f;

		// find the optimum rescaling of the pixel values in the moving image that minimises the RMS difference between the moving and the fixed image
		if (costFn == CostFunction.RMS_DIFF)
		{
			try
			{
				// The scale is estimated once, at the starting transform of this level, and held
				// fixed while the optimiser runs.
				intensityScale = intensityScale(fixed,
												moving,
												maskImage,
												params);
				if (verboseFlag)
					System.out.println(worker.getProgName() + ": intensity scale=" + intensityScale);
			}
			catch (InvalidImageException iie)
			{
				// Checked failures become RegistrationException, which doInBackground() reports as
				// NON_SPECIFIC_ERROR.
				throw new RegistrationException(iie.getMessage());
			}
			catch (InvalidArgumentException iae)
			{
				throw new RegistrationException(iae.getMessage());
			}
			catch (NoninvertibleTransformException nte)
			{
				throw new RegistrationException(nte.getMessage());
			}
			catch (InstantiationException ie)
			{
				throw new RegistrationException(ie.getMessage());
			}
		}

		// With no free parameters the optimiser is skipped and params come back unchanged.
		if (params.getNFreeParameters() > 0)
		{
			final float[] initAmoebaPars = params.getInitialValues();

			try
			{
				RegistrationEvaluator evaluator = new RegistrationEvaluator(fixed,
																			moving,
																			params,
																			costFn,
																			rois,
																			surface,
																			interpType,
																			maskImage,
																			regLimits,
																			intensityScale,
																			worker,
																			verboseFlag);

				// create an optimiser for this registration
				final Optimiser optimiser = new Optimiser(evaluator,
														  initAmoebaPars,
														  initialPars,
														  tol,
														  MAX_ITERATIONS,
														  worker,
														  false);

				// The optimiser is bounded by MAX_ITERATIONS (5000). A fit failure is turned into
				// RegistrationException.
				try
				{
					optimiser.optimise();
				}
				catch (FitException e)
				{
					throw new RegistrationException("registration failed: " + e.getMessage());
				}

				if (verboseFlag)
				{
					System.out.println(params.getNamesString() + "  " +
						((rois == null) ? "" : "Weighted ") +
						costFn.toString());
					System.out.println(params.getValuesString() + "  " + evaluator.lastCost);
				}
			}
			catch (InvalidArgumentException e)
			{
				throw new RegistrationException("registration failed: couldn't evaluate registration quality: " + e.getMessage());
			}
			catch (InvalidImageException e)
			{
				throw new RegistrationException("registration failed: couldn't evaluate registration quality: " + e.getMessage());
			}
			catch (ParameterNotSetException pnse)
			{
				throw new RegistrationException("registration failed: couldn't evaluate registration quality: " + pnse.getMessage());
			}
		}

		// The same params object is returned, and the caller passes it to the next resolution
		// level.
		return params;
	} // registerAtResolution() method


	/**
	 * Create a taper mask for the given image.
	 * The mask has ones over almost all the image, except at the very edge (within 4 voxels) of the image.
	 * At the edge the mask ramps down to 0 by the last voxel.
	 *
	 * @param nCols   The number of columns in the image to which the mask will be applied.
	 * @param nRows   The number of rows in the image.
	 * @param nSlices The number of slices in the image.
	 * @return a byte array, where the data is scaled 0 to 255.
	 */
	public static byte[] createTaperMask(final int nCols,
										 final int nRows,
										 final int nSlices)
	{
		// Voxel order is column fastest, then row, then slice.
		final byte[] data = new byte[nCols * nRows * nSlices];
		for (int s = 0; s < nSlices; s++)
		{
			for (int r = 0; r < nRows; r++)
			{
				for (int c = 0; c < nCols; c++)
				{
					float v = 1.0f;
					// Axes shorter than 5 voxels are not tapered, so a single-slice image is not
					// zeroed along z.
					if (nCols >= 5)
					{
						// do the dimension along the x-axis
						float j = c;
						// Along each axis, distances 0 to 3 from an edge give factors 0, 0.25, 0.5
						// and 0.75. Factors from both ends and all axes multiply: for example, c=1
						// and r=2 in a 10x10 slice give 0.25 x 0.5 = 0.125, which rounds to 32.
						if (j < 4.0f)
						{
							if (j >= 0.0f)
								v *= (j / 4.0f);
						}
						j = nCols - 1 - c;
						if (j < 4.0f)
						{
							if (j >= 0.0f)
								v *= (j / 4.0f);
						}
					}
					if (nRows >= 5)
					{
						// do the dimension along the y-axis
						float j = r;
						if (j < 4.0f)
						{
							if (j >= 0.0f)
								v *= (j / 4.0f);
						}
						j = nRows - 1 - r;
						if (j < 4.0f)
						{
							if (j >= 0.0f)
								v *= (j / 4.0f);
						}
					}
					if (nSlices >= 5)
					{
						// do the dimension along the z-axis
						float j = s;
						if (j < 4.0f)
						{
							if (j >= 0.0f)
								v *= (j / 4.0f);
						}
						j = nSlices - 1 - s;
						if (j < 4.0f)
						{
							if (j >= 0.0f)
								v *= (j / 4.0f);
						}
					}
					// Values above 127 are stored as negative bytes, so readers must mask with
					// 0xff to get back 0 to 255.
					int nRounded = Math.round(v * 255.0f);
					data[s * nCols * nRows + r * nCols + c] = (byte) (nRounded & 0xff);
				} // x
			} // y
		} // z
		return data;
	} // createTaperMask() method


	/**
	 * Given a set of fixed and moving pixels, calculates the root mean squared difference between the values.
	 * It uses multiple threads.
	 *
	 * @param fixed     The fixed pixels.
	 * @param moving    The moving pixels.
	 * @param weights   optional weights for each pixel, or null.
	 * @param maskBits  If non-null this is a bit set telling which voxels to use in the images.
	 * @return the square-root of the mean squared difference.
	 * If there are no voxels to match, Float.MAX_VALUE is returned.
	 * @throws CancelledException if any of the sampling threads were cancelled.
	 */
	public static float rmsDifference(final float[] fixed,
									  final float[] moving,
									  final float[] weights,
									  final BitSet maskBits)
		throws CancelledException
	{
		// For empty arrays chunkSize is 0, the submit loop never runs, and Float.MAX_VALUE is
		// returned.
		final int nPix = fixed.length;
		// DoubleAdder lets the chunks add their sums concurrently. The totals are read only after
		// the pool has shut down and been waited on.
		final DoubleAdder sumSquares = new DoubleAdder();
		final DoubleAdder sumWeightedVoxels = new DoubleAdder();
		final int nProcessors = Runtime.getRuntime().availableProcessors();
		// Work is split into one chunk per processor, rounded up. For example, 1001 pixels on 8
		// processors give chunks of 126, with 119 in the last.
		final int chunkSize = (int) Math.ceil((double) nPix / nProcessors);
		final ExecutorService threadPool = Executors.newFixedThreadPool(nProcessors); // create a thread pool to sort out threading
		for (int chunkStart = 0; chunkStart < nPix; chunkStart += chunkSize)
		{
			int chunkEnd = chunkStart + chunkSize;
			if (chunkEnd > nPix)
				chunkEnd = nPix;
			final Thread thisWorker = new SumSquaredDifferenceWorker(chunkStart,
																	 chunkEnd,
																	 maskBits,
																	 moving,
																	 fixed,
																	 weights,
																	 sumSquares,
																	 sumWeightedVoxels);
			thisWorker.setUncaughtExceptionHandler(ErrorReporter.HANDLER);
			threadPool.submit(thisWorker); // send it off to be done in a separate thread
		}
		// tell the executor service that no more jobs will be assigned to it
		threadPool.shutdown();
		try
		{
			// wait for all the threads to finish, but not more than 10 mins
			threadPool.awaitTermination(10, TimeUnit.MINUTES);
		}
		catch (InterruptedException ie)
		{
			// An interrupted wait is reported as a cancellation.
			throw new CancelledException("interrupted");
		}

		// When no voxel carries weight, for example when everything is masked out,
		// Float.MAX_VALUE, the largest possible difference, is returned.
		if (sumWeightedVoxels.doubleValue() > 0.0)
			return (float) Math.sqrt(sumSquares.doubleValue() / sumWeightedVoxels.doubleValue());

		return Float.MAX_VALUE;
	} // rmsDifference()


	/**
	 * Given a set of fixed and moving pixels, calculates the normalised correlation coefficient (1.0 is best) between the two.
	 * Multiple threads are used.
	 *
	 * @param fixed     The fixed pixels.
	 * @param moving    The moving pixels.
	 * @param weights   optional weights for each pixel, or null.
	 * @param maskBits  If non-null this is a bit set telling which voxels to use in the images.
	 * @return the normalised correlation coefficient (1.0 is the best: -1.0 is the worst).
	 * If there are no values to match, -Float.MAX_VALUE is returned.
	 * @throws CancelledException if any of the sampling threads was cancelled.
	 */
	public static float correlationCoefficient(final float[] fixed,
											   final float[] moving,
											   final float[] weights,
											   final BitSet maskBits)
		throws CancelledException
	{
		// construct objects for the three values we need to calculate: sumA, sumB and sumAB
		final int nPix = fixed.length;
		final DoubleAdder sumA = new DoubleAdder();
		final DoubleAdder sumB = new DoubleAdder();
		final DoubleAdder sumAB = new DoubleAdder();

		// work out how many image sections we'll use to calculate the correlation coefficient
		final int nProcessors = Runtime.getRuntime().availableProcessors(); // this is the number of processors available, including virtual processors if hyperthreading is enabled
		final int chunkSize = (int) Math.ceil((double) nPix / nProcessors);

		final ExecutorService threadPool = Executors.newFixedThreadPool(nProcessors); // create a thread pool to sort out threading
		for (int chunkStart = 0; chunkStart < nPix; chunkStart += chunkSize)
		{
			int chunkEnd = chunkStart + chunkSize;
			if (chunkEnd > nPix)
				chunkEnd = nPix;
			final Thread thisWorker = new NormalisedCorrelationWorker(chunkStart,
																	  chunkEnd,
																	  maskBits,
																	  moving,
																	  weights,
																	  fixed,
																	  sumA,
																	  sumB,
																	  sumAB);
			thisWorker.setUncaughtExceptionHandler(ErrorReporter.HANDLER);
			threadPool.submit(thisWorker); // send it off to be done in a separate thread
		}

		// tell the executor service that no more jobs will be assigned to it
		threadPool.shutdown();
		try
		{
			// wait for all the threads to finish, but not more than 10 mins
			threadPool.awaitTermination(10, TimeUnit.MINUTES);
		}
		catch (InterruptedException ie)
		{
			throw new CancelledException("interrupted");
		}

		// When either sum is zero there is nothing to correlate, and -Float.MAX_VALUE, the worst
		// score, is returned.
		if (sumA.doubleValue() != 0.0 && sumB.doubleValue() != 0.0)
		{
			// The cross sum is divided by each square root in turn, giving sumAB / sqrt(sumA *
			// sumB).
			final double pearsonCoefficient = sumAB.doubleValue() /
				Math.sqrt(sumA.doubleValue()) /
				Math.sqrt(sumB.doubleValue());
			return (float) pearsonCoefficient;
		}
		else
			return -Float.MAX_VALUE; // no values to work on
	} // correlationCoefficient() function


	/**
	 * Calculate the correlation ratio for the two datasets (one weighted).
	 *
	 * @param fixed     the intensity values of the voxels of the fixed volume.
	 * @param moving    the intensity values of the corresponding voxels of the moving image, which must be the same length as fixed.
	 * @param weights   optional weights for each voxel, or null.
	 * @param fixedMin  the minimum intensity value in the fixed image.
	 * @param fixedMax  the maximum intensity value in the fixed image.
	 * @param movingMin the minimum intensity value in the transformed moving image.
	 * @param movingMax the maximum intensity value in the transformed moving image.
	 * @param maskBits  If non-null this is a bit set telling which voxels to use in the images.
	 * @return the correlation ratio between the two datasets, or -Float.MAX_VALUE if there are no voxels.
	 * @throws CancelledException if the calculation was cancelled.
	 */
	public static float correlationRatio(final float[] fixed,
										 final float[] moving,
										 final float[] weights,
										 final float fixedMin,
										 final float fixedMax,
										 final float movingMin,
										 final float movingMax,
										 final BitSet maskBits)
		throws CancelledException
	{
		final int nVoxels = fixed.length;
		// make the histograms, to be incremented by each worker task
		final DoubleAdder[][] jointHistogram = new DoubleAdder[FINE_HISTOGRAM_BINS][FINE_HISTOGRAM_BINS]; // joint histogram (sum of all is totalVoxelWeight)
		final DoubleAdder[] movingHistogram = new DoubleAdder[FINE_HISTOGRAM_BINS]; // moving histogram
		final DoubleAdder[] fixedHistogram = new DoubleAdder[FINE_HISTOGRAM_BINS];  // fixed histogram
		final DoubleAdder totalVoxelWeight = new DoubleAdder();
		for (int xi = 0; xi < FINE_HISTOGRAM_BINS; xi++)
		{
			for (int yj = 0; yj < FINE_HISTOGRAM_BINS; yj++)
				jointHistogram[xi][yj] = new DoubleAdder();
			fixedHistogram[xi] = new DoubleAdder();
			movingHistogram[xi] = new DoubleAdder();
		}

		// calculate histogram bin widths in terms of pixel values
		float lookupRange = FINE_HISTOGRAM_BINS - 1;
		final float fixedRange = fixedMax - fixedMin;
		final float movingRange = movingMax - movingMin;
		final float fixedBinWidth = fixedRange / lookupRange;
		final float movingBinWidth = movingRange / lookupRange;

		final int nProcessors = Runtime.getRuntime().availableProcessors();
		final int chunkSize = (int) Math.ceil((double) nVoxels / (double) nProcessors);

		final ExecutorService threadPool = Executors.newFixedThreadPool(nProcessors); // create a thread pool to sort out the threading
		for (int chunkStart = 0; chunkStart < nVoxels; chunkStart += chunkSize)
		{
			int chunkEnd = chunkStart + chunkSize;
			if (chunkEnd > nVoxels) chunkEnd = nVoxels;

			// add a new job to fill the joint histogram
			final Thread jointHistWorker = new CorrelationRatioWorker(chunkStart,
																	  chunkEnd,
																	  maskBits,
																	  fixed,
																	  moving,
																	  fixedMin,
																	  fixedBinWidth,
																	  movingMin,
																	  movingBinWidth,
																	  weights,
																	  jointHistogram,
																	  fixedHistogram,
																	  movingHistogram,
																	  totalVoxelWeight);
			jointHistWorker.setUncaughtExceptionHandler(ErrorReporter.HANDLER);
			threadPool.submit(jointHistWorker); // send it off to be done in a separate thread

		}

		// tell the executor service that no more jobs will be assigned to it
		threadPool.shutdown();

		// wait for all the threads to finish, but not more than 10 mins
		try
		{
			threadPool.awaitTermination(10, TimeUnit.MINUTES);
		}
		catch (InterruptedException ie)
		{
			throw new CancelledException("interrupted");
		}

		// now work out the normalised histograms
		double[][] jh = new double[FINE_HISTOGRAM_BINS][FINE_HISTOGRAM_BINS];
		double[] yi = new double[FINE_HISTOGRAM_BINS]; // moving histogram
		double[] xj = new double[FINE_HISTOGRAM_BINS]; // fixed histogram
		double[] nyi = new double[FINE_HISTOGRAM_BINS]; // sum of each of the rows of jh
		double[] varYxi = new double[FINE_HISTOGRAM_BINS]; // variance for each x bin
		double[] muxi = new double[FINE_HISTOGRAM_BINS]; // mean for each x bin
		double cr = 0.0;

		// Every histogram is divided by the total weight, so each one sums to 1.
		final double totVoxelWeight = totalVoxelWeight.doubleValue();
		for (int xi = 0; xi < FINE_HISTOGRAM_BINS; xi++)
		{
			yi[xi] = movingHistogram[xi].doubleValue() / totVoxelWeight;
			xj[xi] = fixedHistogram[xi].doubleValue() / totVoxelWeight;
		}

		// convert to doubles and divide by the totalVoxelWeight
		for (int xi = 0; xi < FINE_HISTOGRAM_BINS; xi++)
			for (int yj = 0; yj < FINE_HISTOGRAM_BINS; yj++)
				jh[xi][yj] = jointHistogram[xi][yj].doubleValue() / totVoxelWeight;

		// calculate the denominator of the correlation ratio
		double yMean = 0.0;
		double denominator = 0.0;
		// The denominator is the spread of the moving-image bin indices about their mean.
		for (int xi = 0; xi < FINE_HISTOGRAM_BINS; xi++)
			yMean += xi * yi[xi];
		for (int xi = 0; xi < FINE_HISTOGRAM_BINS; xi++)
			denominator += Math.abs(yi[xi] * ((xi * xi) - (yMean * yMean)));

		// calculate means
		for (int xi = 0; xi < FINE_HISTOGRAM_BINS; xi++)
			for (int yj = 0; yj < FINE_HISTOGRAM_BINS; yj++)
				muxi[xi] += yj * jh[xi][yj] / xj[xi];

		// calculate variances
		for (int xi = 0; xi < FINE_HISTOGRAM_BINS; xi++)
		{
			for (int yj = 0; yj < FINE_HISTOGRAM_BINS; yj++)
			{
				// Fixed-image bins with no weight add nothing to the conditional variance.
				if (xj[xi] > 0.0d)
					varYxi[xi] += Math.abs(jh[xi][yj] / xj[xi] * ((yj * yj) - (muxi[xi] * muxi[xi])));
			}
		}

		// sum rows for nyi
		for (int xi = 0; xi < FINE_HISTOGRAM_BINS; xi++)
			for (int yj = 0; yj < FINE_HISTOGRAM_BINS; yj++)
				nyi[xi] += jh[xi][yj];

		// Each fixed bin's moving-image variance is weighted by that bin's share. The ratio to the
		// total spread is then subtracted from 1, so 1 is the best match.
		for (int xi = 0; xi < FINE_HISTOGRAM_BINS; xi++)
			cr += (nyi[xi] * varYxi[xi]) / denominator;

		assert (cr <= 1.0) : "correlation ratio (" + cr + ") > 1";

		cr = 1 - cr;

		// With zero total weight, -Float.MAX_VALUE is returned in place of the computed value.
		if (totVoxelWeight == 0)
		{
			return -Float.MAX_VALUE;
		}

		return (float) cr;
	} // correlationRatio() method


	/**
	 * Calculate the mutual information for the two datasets (one weighted).
	 *
	 * @param fixed     the intensity values of the voxels of the fixed volume.
	 * @param moving    the intensity values of the corresponding voxels of the moving image, which must be the same length as fixed.
	 * @param weights   optional weights for each voxel, or null.
	 * @param fixedMin  the minimum intensity value in the fixed image.
	 * @param fixedMax  the maximum intensity value in the fixed image.
	 * @param movingMin the minimum intensity value in the transformed moving image.
	 * @param movingMax the maximum intensity value in the transformed moving image.
	 * @param maskBits  If non-null this is a bit set telling which voxels to use in the images.
	 * @return the mutual information.
	 * @throws CancelledException if the calculation was cancelled.
	 */
	public static float mutualInformation(final float[] fixed,
										  final float[] moving,
										  final float[] weights,
										  final float fixedMin,
										  final float fixedMax,
										  final float movingMin,
										  final float movingMax,
										  final BitSet maskBits)
		throws CancelledException
	{
		final int nVoxels = fixed.length;
		final float fixedRange = fixedMax - fixedMin;
		final float movingRange = movingMax - movingMin;
		// With 64 bins the width is range / 63; for example, values 0 to 126 give a width of 2.
		final float fixedBinWidth = fixedRange / ((float) (COARSE_HISTOGRAM_BINS - 1)); // ranges from 0 to 63
		final float movingBinWidth = movingRange / ((float) (COARSE_HISTOGRAM_BINS - 1));

		final DoubleAdder[][] jointHistogram = new DoubleAdder[COARSE_HISTOGRAM_BINS][COARSE_HISTOGRAM_BINS];
		// create an array of (initially empty) DoubleAdders to hold the histogram values
		for (int j = 0; j < COARSE_HISTOGRAM_BINS; j++)
			for (int k = 0; k < COARSE_HISTOGRAM_BINS; k++)
				jointHistogram[j][k] = new DoubleAdder();

		final int nProcessors = Runtime.getRuntime().availableProcessors();
		final int chunkSize = (int) Math.ceil((double) nVoxels / (double) nProcessors);

		final ExecutorService threadPool = Executors.newFixedThreadPool(nProcessors); // create a thread pool to sort out the threading
		for (int chunkStart = 0; chunkStart < nVoxels; chunkStart += chunkSize)
		{
			int chunkEnd = chunkStart + chunkSize;
			if (chunkEnd > nVoxels)
				chunkEnd = nVoxels;

			// add a new job to fill the joint histogram
			final Thread jointHistWorker = new JointHistogramWorker(chunkStart,
																	chunkEnd,
																	moving,
																	maskBits,
																	fixed,
																	fixedMin,
																	fixedBinWidth,
																	movingMin,
																	movingBinWidth,
																	weights,
																	jointHistogram);
			jointHistWorker.setUncaughtExceptionHandler(ErrorReporter.HANDLER);
			threadPool.submit(jointHistWorker); // send it off to be done in a separate thread
		}

		// tell the executor service that no more jobs will be assigned to it
		threadPool.shutdown();

		// wait for all the threads to finish, but not more than 10 mins
		try
		{
			threadPool.awaitTermination(10, TimeUnit.MINUTES);
		}
		catch (InterruptedException ie)
		{
			throw new CancelledException("interrupted");
		}

		final float[][] hist = new float[COARSE_HISTOGRAM_BINS][COARSE_HISTOGRAM_BINS];
		for (int j = 0; j < COARSE_HISTOGRAM_BINS; j++)
			for (int k = 0; k < COARSE_HISTOGRAM_BINS; k++)
				hist[j][k] = jointHistogram[j][k].floatValue();

		return histogramMutualInformation(hist);
	} // mutualInformation() method


	/**
	 * Calculate the multi-channel mutual information for the two datasets.
	 * <p>
	 * This version is for multi-channel images.
	 *
	 * @param fixed           the intensity values of the voxels of the fixed volume.
	 * @param movingChannels  the intensity values of the corresponding voxels of each channel of the moving image, each of which must be the same length as fixed.
	 * @param maskBits        If non-null this is a bit set telling which voxels to use in the images.
	 * @param fixedMin        the minimum intensity value in the fixed image.
	 * @param fixedMax        the maximum intensity value in the fixed image.
	 * @param movingChannelsMin the minimum intensity value in the transformed moving image.
	 * @param movingChannelsMax the maximum intensity value in the transformed moving image.
	 * @return the mutual information between the two datasets.
	 * @throws CancelledException if the calculation was cancelled.
	 */
	public static float multiChannelMutualInformation(final float[] fixed,
													  final float[][] movingChannels,
													  final BitSet maskBits,
													  final float fixedMin,
													  final float fixedMax,
													  final float movingChannelsMin,
													  final float movingChannelsMax)
		throws CancelledException
	{
		final int nVoxels = fixed.length;

		int noOfChannels = movingChannels.length;

		final DoubleAdder[][] jointHistogram = new DoubleAdder[COARSE_HISTOGRAM_BINS][COARSE_HISTOGRAM_BINS]; // joint histogram
		// create an array of (initially empty) DoubleAdders to hold the histogram values
		for (int j = 0; j < COARSE_HISTOGRAM_BINS; j++)
			for (int k = 0; k < COARSE_HISTOGRAM_BINS; k++)
				jointHistogram[j][k] = new DoubleAdder();

		float fixedRange = fixedMax - fixedMin;
		float movingChannelsRange = movingChannelsMax - movingChannelsMin;
		// One intensity range and bin width are shared by all moving channels.
		float fixedBinWidth = fixedRange / ((float) (COARSE_HISTOGRAM_BINS - 1)); // ranges from 0 to 63
		float movingChannelsBinWidth = movingChannelsRange / ((float) (COARSE_HISTOGRAM_BINS - 1));

		// Channels are processed one after another, each with its own pool, all adding into the
		// same joint histogram, so the result treats every channel's voxel pairs as one sample.
		for (int channel = 0; channel < noOfChannels; channel++)
		{
			final int nProcessors = Runtime.getRuntime().availableProcessors();
			final int chunkSize = (int) Math.ceil((double) nVoxels / (double) nProcessors);

			final ExecutorService threadPool = Executors.newFixedThreadPool(nProcessors); // create a thread pool to sort out the threading
			for (int chunkStart = 0; chunkStart < nVoxels; chunkStart += chunkSize)
			{
				int chunkEnd = chunkStart + chunkSize;
				if (chunkEnd > nVoxels)
					chunkEnd = nVoxels;

				// add a new job to fill the joint histogram
				final Thread jointHistWorker = new MultiChannelHistogramWorker(chunkStart,
																			   chunkEnd,
																			   maskBits,
																			   fixed,
																			   fixedMin,
																			   fixedBinWidth,
																			   movingChannels,
																			   channel,
																			   movingChannelsMin,
																			   movingChannelsBinWidth,
																			   jointHistogram);
				jointHistWorker.setUncaughtExceptionHandler(ErrorReporter.HANDLER);
				threadPool.submit(jointHistWorker); // send it off to be done in a separate thread
			}

			// tell the executor service that no more jobs will be assigned to it
			threadPool.shutdown();

			/*
			 * wait for all the threads to finish, but not more than 10 mins
			 */
			try
			{
				threadPool.awaitTermination(10, TimeUnit.MINUTES);
			}
			catch (InterruptedException ie)
			{
				throw new CancelledException("interrupted");
			}

		}

		final float[][] hist = new float[COARSE_HISTOGRAM_BINS][COARSE_HISTOGRAM_BINS];
		for (int j = 0; j < COARSE_HISTOGRAM_BINS; j++)
			for (int k = 0; k < COARSE_HISTOGRAM_BINS; k++)
				hist[j][k] = jointHistogram[j][k].floatValue();

		return histogramMutualInformation(hist);
	} // multiChannelMutualInformation() method


	/**
	 * Calculate the mutual information from a joint histogram.
	 * The histogram is normalised in place so that it sums to one.
	 *
	 * @param hist the joint histogram.
	 * @return the mutual information.
	 */
	private static float histogramMutualInformation(final float[][] hist)
	{
		// normalise histogram so that it sums to one
		double sum = 0.0d;

		// The histogram is summed in double to limit rounding over the 4096 bins.
		for (int x = 0; x < COARSE_HISTOGRAM_BINS; x++)
			for (int y = 0; y < COARSE_HISTOGRAM_BINS; y++)
				sum += (double) hist[x][y];

		// The histogram is normalised in place, so the caller's array is changed. An all-zero
		// histogram makes every entry NaN, every "> 0" test below then fails, and the result is 0.
		for (int x = 0; x < COARSE_HISTOGRAM_BINS; x++)
			for (int y = 0; y < COARSE_HISTOGRAM_BINS; y++)
				hist[x][y] = (float) (hist[x][y] / sum);

		// marginal histograms
		float[] xHistogram = new float[COARSE_HISTOGRAM_BINS];
		float[] yHistogram = new float[COARSE_HISTOGRAM_BINS];

		for (int j = 0; j < COARSE_HISTOGRAM_BINS; j++)
		{
			for (int k = 0; k < COARSE_HISTOGRAM_BINS; k++)
			{
				xHistogram[j] += hist[j][k];
				yHistogram[k] += hist[j][k];
			}
		}

		// work out the entropy for each image and the joint entropy
		double entropyA = 0.0d;
		double entropyB = 0.0d;
		double entropyAB = 0.0d;

		// Empty bins are skipped, taking 0 log 0 as 0. StrictMath gives the same logarithms on
		// every platform, and natural logs put the result in nats.
		for (int i = 0; i < COARSE_HISTOGRAM_BINS; i++)
		{
			if (xHistogram[i] > 0.0f)
				entropyA -= xHistogram[i] * StrictMath.log(xHistogram[i]);

			if (yHistogram[i] > 0.0f)
				entropyB -= yHistogram[i] * StrictMath.log(yHistogram[i]);

			for (int j = 0; j < COARSE_HISTOGRAM_BINS; j++)
			{
				if (hist[i][j] > 0.0f)
					entropyAB -= hist[i][j] * StrictMath.log(hist[i][j]);
			}
		}

		// MI = H(A) + H(B) - H(A,B). It is 0 for independent intensities and grows as one image
		// predicts the other.
		return (float) (entropyA + entropyB - entropyAB);
	} // histogramMutualInformation() method


	/**
	 * Calculate the least squares intensity scale of the moving image, after transformation, to the fixed image.
	 *
	 * @param fixed     the fixed image.
	 * @param moving    the moving image.
	 * @param maskImage an image interpreted as a mask, or null if none.
	 * @param params    the parameters that give the current transform.
	 * @return the scale factor for the moving image.
	 */
	private static float intensityScale(final ReadableImage fixed,
										final ReadableImage moving,
										final ReadableImage maskImage,
										final AffineParameters params)
		throws InvalidImageException, InvalidArgumentException, NoninvertibleTransformException, InstantiationException
	{
		final AffineTransform3D inverse = new AffineTransform3D();
		// The inverse maps fixed voxels into the moving image, the same pull direction used for
		// the final interpolation.
		inverse.invert(params.getTransform());
		float pixXSize;
		try
		{
			// Unset pixel sizes default to 1.0, for the fixed and the moving image alike.
			pixXSize = fixed.getPixelXSize();
		}
		catch (ParameterNotSetException pnse)
		{
			pixXSize = 1.0f;
		}
		float pixYSize;
		try
		{
			pixYSize = fixed.getPixelYSize();
		}
		catch (ParameterNotSetException pnse)
		{
			pixYSize = 1.0f;
		}
		float pixZSize;
		try
		{
			pixZSize = fixed.getPixelZSize();
		}
		catch (ParameterNotSetException pnse)
		{
			pixZSize = 1.0f;
		}
		final float[] sampleCoords = inverse.transform(fixed.getNCols(),
													   fixed.getNRows(),
													   fixed.getNSlices(),
													   pixXSize,
													   pixYSize,
													   pixZSize,
													   (float[]) null);
		float movingPixXSize;
		try
		{
			movingPixXSize = moving.getPixelXSize();
		}
		catch (ParameterNotSetException pnse)
		{
			movingPixXSize = 1.0f;
		}
		float movingPixYSize;
		try
		{
			movingPixYSize = moving.getPixelYSize();
		}
		catch (ParameterNotSetException pnse)
		{
			movingPixYSize = 1.0f;
		}
		float movingPixZSize;
		try
		{
			movingPixZSize = moving.getPixelZSize();
		}
		catch (ParameterNotSetException pnse)
		{
			movingPixZSize = 1.0f;
		}
		// samples outside the moving image get MIN_POSITIVE_VALUE, so they are excluded from the scale
		final float[] transformedMoving = VolumeInterpolator.getInstance(moving.getPix(true),
																		 moving.getPixelDataType(),
																		 moving.getNCols(),
																		 moving.getNRows(),
																		 moving.getNSlices(),
																		 movingPixXSize,
																		 movingPixYSize,
																		 movingPixZSize,
																		 BoundaryCondition.FIXED,
																		 Float.valueOf(Float.MIN_VALUE),
																		 InterpolationType.LINEAR).interpolate(sampleCoords, null);
		// The fixed pixels and the mask bits index the same fixed-grid voxels as
		// transformedMoving.
		final float[] fixedPixels = fixed.getPixelDataType().getPixelsAsFloat(fixed.getPix(true));
		BitSet maskBits = null;
		if (maskImage != null)
			maskBits = (BitSet) maskImage.getPix(true);
		return leastSquaresScale(fixedPixels, transformedMoving, maskBits);
	} // intensityScale() method


	/**
	 * Calculate the value to scale the moving image by to make it best fit the fixed image,
	 * using least squares.
	 * <p>
	 * i.e. this method works out alpha_1 that minimizes (for tranformed moving samples k)
	 * sum_k (F_k - alpha_1.M_k)^2
	 * where F_k is the fixed image value and M_k is the moving image value.
	 * It is found by differentiating w.r.t. alpha_1 and setting the result to zero.
	 * This gives
	 * alpha_1 = [sum_k (F_k.M_k)]/[sum_k (M_k.M_k)]
	 *
	 * @param fixed         the pixel values of the fixed image, as floats.
	 * @param transformedMoving  the interpolated moving image values at the corresponding voxel positions.
	 * @param maskBits      If non-null this is a bit set telling which voxels to use in the images.
	 * @return The scale factor for the moving image that minimizes the least squares difference in image values.
	 */
	@SneakyThrows
	static float leastSquaresScale(final float[] fixed,
								   final float[] transformedMoving,
								   final BitSet maskBits)
	{
		// The scale is alpha = sum(F*M) / sum(M*M). For example, F = {2, 4} and M = {1, 2} give (2
		// + 8) / (1 + 4) = 2.
		final int nPixels = fixed.length;
		double sumMF, sumMM;
		// we'll do this sequentially
		sumMF = 0.0f;
		sumMM = 0.0f;
		// Samples equal to MIN_POSITIVE_VALUE are treated as outside the moving image and left
		// out. An interpolated value that happens to equal it is left out too.
		if (maskBits != null)
		{
			for (int i = 0; i < nPixels; i++)
				if (maskBits.get(i) && transformedMoving[i] != MIN_POSITIVE_VALUE)
				{
					// Each product is formed in float and accumulated in double.
					sumMF += fixed[i] * transformedMoving[i];
					sumMM += transformedMoving[i] * transformedMoving[i];
				}
		}
		else
		{
			for (int i = 0; i < nPixels; i++)
				if (transformedMoving[i] != MIN_POSITIVE_VALUE)
				{
					sumMF += fixed[i] * transformedMoving[i];
					sumMM += transformedMoving[i] * transformedMoving[i];
				}
		}
		// With no usable samples sumMM is 0. InvalidArgumentException is then thrown through
		// @SneakyThrows, even though there is no throws clause.
		if (sumMM == 0.0)
			throw new InvalidArgumentException("threshold is too high - all pixels are below the threshold");
		float alpha1 = (float) (sumMF / sumMM);
		return alpha1;
	} // leastSquaresScale() method


	/**
	 * Return the final transform that was used, or null if it hasn't been done yet.
	 *
	 * @return the transform.
	 */
	public AffineTransform3D getTransform()
	{
		// With several moving images this holds the transform of the last one processed, because
		// each pass of doInBackground() overwrites it.
		return this.transform;
	}

	/**
	 * Get the two half-way transforms, or null if none were created.
	 *
	 * @return an array of AffineTransform3Ds.
	 * halfWayTransforms[0] transforms the fixed image and halfWayTransforms[1] transforms the moving image.
	 */
	public AffineTransform3D[] getHalfWayTransforms()
	{
		return this.halfWayTransforms;
	}

	/**
	 * Return the registered image, or null if it hasn't been done yet.
	 *
	 * @return the registered image.
	 */
	public WritableImage getRegisteredImage()
	{
		// Each moving image replaces this field, so after a batch only the last registered image
		// is returned here.
		return this.registeredImage;
	}

	/**
	 * Return the half-way images, or null if they have not been created.
	 *
	 * @return the half-way images: halfWayImages[0] is the fixed image and halfWayImages[1] is the moving image.
	 */
	public WritableImage[] getHalfWayImages()
	{
		return this.halfWayImages;
	}


	/**
	 * Add audit information for the registered image.
	 *
	 * @param fixedImage      the fixed image for the image registration.
	 * @param movingImage     the moving image for the image registration.
	 * @param registeredImage the image that has been created during image registration.
	 * @throws IOException if the audit information can not be added.
	 */
	private void addAuditInfo(final ReadableImage fixedImage,
							  final ReadableImage movingImage,
							  final WritableImage registeredImage)
		throws IOException
	{
		// Only InfoStorer images get audit entries. Others also miss the pixel spacing set below.
		if (registeredImage instanceof InfoStorer)
		{
			registeredImage.appendAuditInfo("Vendor", "Velsavia_Systems_Limited");
			registeredImage.appendAuditInfo("Class that created this image", this.getClass().getName());
			registeredImage.appendAuditInfo("Build version", Build.getVersion());
			registeredImage.appendAuditInfo("Registered image", movingImage.getSuggestedFileName());
			registeredImage.appendAuditInfo("Registered to", fixedImage.getSuggestedFileName());
			registeredImage.appendAuditInfo("Intensity rescaling", Boolean.toString(this.rescaleIntensity));
			// Registration settings are recorded only when the transform was computed. A supplied
			// transform is recorded instead.
			if (this.appliedTransform == null)
			{
				registeredImage.appendAuditInfo("Multi-resolution registration", Boolean.toString(this.multiResolution));
				registeredImage.appendAuditInfo("Cost function", this.costFunction.toString());
				registeredImage.appendAuditInfo("Fractional tolerance", Float.toString(this.tolerance));
				registeredImage.appendAuditInfo("Final interpolation type", this.finalInterpolation.toString());
				registeredImage.appendAuditInfo("High precision", Boolean.toString(this.highPrecision));
			}
			if (this.appliedTransform != null)
				registeredImage.appendAuditInfo("Transform applied", this.appliedTransform.toString());

			// set the pixel spacing the same as the fixed image
			float pixelSizeX = 1.0f;
			float pixelSizeY = 1.0f;
			float pixelSizeZ = 1.0f;
			try
			{
				pixelSizeX = fixedImage.getPixelXSize();
			}
			catch (ParameterNotSetException e)
			{
				// do nothing
			}
			try
			{
				pixelSizeY = fixedImage.getPixelYSize();
			}
			catch (ParameterNotSetException e)
			{
				// do nothing
			}
			try
			{
				pixelSizeZ = fixedImage.getPixelZSize();
			}
			catch (ParameterNotSetException e)
			{
				// do nothing
			}
			// The slice thickness is cleared and the spacing is copied from the fixed image,
			// defaulting to 1.0 where unset.
			registeredImage.setSliceThickness((Float) null);
			registeredImage.setPixelSpacing(new Float[]{pixelSizeX, pixelSizeY, pixelSizeZ});
		}
	} // addAuditInfo() method


	/**
	 * Create a surface for the image from the given ROIs, and mask the image with the ROIs.
	 *
	 * @param image   the image to create a surface from.
	 * @param rois    the ROIs to create the surface from.
	 * @param shower  the MessageShower to show messages.
	 * @param verbose set to true for verbose running.
	 * @return the surface triangles, or null if none.
	 */
	static IndexedTriangleArray createSurface(final WritableImage image,
											  final List<ROI> rois,
											  final MessageShower shower,
											  final boolean verbose)
	{
		IndexedTriangleArray surface = null;
		if (rois != null)
		{
			// work out triangles from the ROIs for the main image being processed
			if (image.getNSlices() > 1)
			{
				// Triangulation is attempted only for multi-slice images. A single-slice image
				// gets a null surface but is still masked below.
				try
				{
					if (verbose)
						System.out.print("Register: triangulating ... ");
					final IsoSurfaceGenerator isoSurfaceGenerator = new IsoSurfaceGenerator(image, (IsoSurfaceSelectionDialog) null);
					// A null flag gives the generator no way to cancel, so the CancelledException
					// below is treated as impossible.
					final List<?> surfaces = isoSurfaceGenerator.getGeometry(rois, (CancellableThread.Flag) null);
					// Only the first geometry returned is used.
					surface = (IndexedTriangleArray) surfaces.get(0);
				}
				catch (InstantiationException e)
				{
					throw new InternalError(e.getMessage());
				}
				catch (ROIException roie)
				{
					throw new InternalError(roie.getMessage());
				}
				catch (CancelledException e)
				{
					assert (false) : e.getMessage();
				}
				if (verbose)
				{
					if (surface == null)
						System.out.println(" no surface triangles - using ROI matching");
					else
						System.out.println(Integer.toString(surface.getIndexCount() / 3) + " surface triangles");
				}
			}
			// mask the image based on the ROIs
			final int nCols = image.getNCols();
			final int nRows = image.getNRows();
			float pixXSize = 1.0f;
			try
			{
				pixXSize = image.getPixelXSize();
			}
			catch (ParameterNotSetException pnse)
			{
			} // ignore
			float pixYSize = 1.0f;
			try
			{
				pixYSize = image.getPixelYSize();
			}
			catch (ParameterNotSetException pnse)
			{
			} // ignore
			// nPixels is one slice, so each slice's data starts at nPixels * slice.
			final int nPixels = nCols * nRows;
			final PixelDataType pdt = image.getPixelDataType();
			Object imagePixels = image.getPix(true);

			// we need to loop over slices, and select the relevant ROIs for that slice

			if (verbose)
				System.out.print("Register: masking slice");
			try
			{
				for (int slice = 0; slice < image.getNSlices(); slice++)
				{
					if (verbose)
						System.out.print(" " + (slice + 1));

					// identify all the ROIs for this slice
					final List<ROI> sliceROIs = new LinkedList<ROI>();
					for (final ROI roi : rois)
						if (roi.getSlice() == slice)
							sliceROIs.add(roi);

					// use ROI.getStats() to mask outside the ROIs
					int offset = nPixels * slice;
					// A slice with no ROIs is zeroed completely.
					if (sliceROIs.size() == 0)
					{
						for (int i = 0; i < nPixels; i++)
							pdt.setValue(imagePixels, i + offset, 0.0d); // set all the values to 0.0
					}
					else
					{
						// Pixels outside the union of the slice's ROIs are set to 0 in the image
						// data.
						ROI.getStats(sliceROIs,
									 imagePixels,
									 pdt,
									 nCols,
									 nRows,
									 offset,
									 pixXSize,
									 pixYSize,
									 CombineMode.UNION,
									 MaskAction.MASK_OUTSIDE,
									 MaskMode.HALF,
									 0.0d,
									 (ComplexMode) null);
					}
				}
			}
			finally
			{
				// The pixels are written back even if masking throws, so a partly masked image is
				// kept.
				image.putPix(imagePixels, true); // restore the image data to the image
				if (verbose)
					System.out.println(".");
			}
		}
		else
			surface = null;
		return surface;
	} // createSurface()
} // class RegisterWorker
