package com.velsavia.apps.register;

import com.velsavia.apps.mask.ThresholdMaskPanel;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.UNC.UNCException;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.plot.CursorListener;
import com.velsavia.plot.ReadoutMode;
import com.velsavia.plot.TableSeparator;
import com.velsavia.plot.XYPlot;
import com.velsavia.util.BitSet;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;

import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.media.j3d.IndexedTriangleArray;
import javax.swing.ProgressMonitor;
import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3d;

/**
 * A worker thread for registering the time points of a time series.
 *
 */
public class TimeSeriesRegisterWorker extends MonitorWorker
{
    static final String timeSeriesPackagePath = "com/velsavia/apps/timeseriesregister";

    static final int blockSize = 128;

    static final boolean debug = false;

    private static final int progressDelay = 5000;

    /**
     * Null in the GUI case until doInBackground reads the images from the frame.
     */
    private ReadableImage[] inputImages;

    private final TimeSeriesRegisterFrame frame;

    private final List<ROI> rois;

    private final AffineParameters initialTransform;

    /**
     * Null until inferred from the input images in doInBackground when the caller did not supply
     * it.
     */
    private Integer nTimePoints;

    private final boolean contiguousTimes;

    private final Integer roiTimePoint;

    private final Double intensityThreshold;

    private final ReadableImage   maskImage;

    private final File outputFile;

    private final CostFunction costFunction;

    private final boolean rescaleIntensities;

    private float fractionalTolerance;

    /**
     * Used only for resampling the registered time points; the registration call passes LINEAR
     * directly.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final InterpolationType interpolationType = InterpolationType.LINEAR;

    private final boolean verbose;

    private final boolean plotTransforms;

    /**
     * Class constructor for a GUI invocation.
     *
     * @param frame                The TimeSeriesRegister frame that kicked this worker to life.
     * @param initialTransform     the initial set of transformation parameters.
     * @param nTimePoints          the number of time points. May be null, if it is to be inferred from the input images.
     * @param rescaleIntensities   if true, then scale the intensities of the registered images to match the
     *                             fixed image.
     * @param intensityThreshold   if non-null, set to the intensity threshold above which to calculate signal over.
     *                             If null, then no thresholding is deemed to occur.
     *                             If non-null, an intensity threshold of this value is used.
     * @param maskImage            if non-null, a reference to the mask for inclusion/exclusion region-of-interest
     *                             analysis.
     * @param outputFile           if non-null, an output file used when creating the mask.
     * @param costFunction         the cost function to use.
     * @param rois                 the registration ROIs.
     * @param roiTimePoint         if non-null, the time point relevant for the registration ROI.
     * @param fractionalTolerance  if non-null, then this over-rides the default fractional tolerance for
     *                             reaching convergence.
     * @param plotTransforms       if true, then plot a graph of the sequence of transformations that were applied
     *
     * @exception InvalidArgumentException if the fractional tolerance is out of range.
     */
    public TimeSeriesRegisterWorker(final TimeSeriesRegisterFrame frame,
                                  final AffineParameters initialTransform,
                                  final Integer nTimePoints,
                                  final boolean rescaleIntensities,
                                  final Double intensityThreshold,
                                  final ReadableImage maskImage,
                                  final File outputFile,
                                  final CostFunction costFunction,
                                  final List<ROI> rois,
                                  final Integer roiTimePoint,
                                  final Float fractionalTolerance,
                                  final boolean plotTransforms)
        throws InvalidArgumentException
    {
        // The GUI path reads the contiguous-times setting from the frame when the worker is
        // constructed, so the frame must be non-null. The images are read later, in
        // doInBackground.
        this(null,
             frame,
             initialTransform,
             nTimePoints,
             frame.getContiguousContrasts(),
             rescaleIntensities,
             intensityThreshold,
             maskImage,
             outputFile,
             costFunction,
             rois,
             roiTimePoint,
             fractionalTolerance,
             plotTransforms,
             false);
    }

    /**
     * Class constructor for a command-line invocation.
     *
     * @param inputImages          the images to register.
     * @param initialTransform     the initial set of transformation parameters.
     * @param nTimePoints          the number of time points. May be null, if it is to be inferred from the input images.
     * @param contiguousTimes      if true, then the time points are contiguous
     * @param rescaleIntensities   if true, then scale the intensities of the registered images to match the
     *                             fixed image.
     * @param intensityThreshold   if non-null, set to the intensity threshold above which to calculate signal over.
     *                             If null, then no thresholding is deemed to occur.
     *                             If non-null, an intensity threshold of this value is used.
     * @param maskImage            if non-null, a reference to the mask for inclusion/exclusion region-of-interest
     *                             analysis.
     * @param outputFile           if non-null, an output file used when creating the mask.
     * @param costFunction         the cost function to use.
     * @param rois                 the registration ROIs.
     * @param roiTimePoint         if non-null, the time point relevant for the registration ROI.
     * @param fractionalTolerance  if non-null, then this over-rides the default fractional tolerance for
     *                             reaching convergence.
     * @param verbose              if true, generate more screen output.
     *
     * @exception InvalidArgumentException if the fractional tolerance is out of range.
     */
    public TimeSeriesRegisterWorker(final ReadableImage[] inputImages,
                          final AffineParameters initialTransform,
                          final Integer nTimePoints,
                          final boolean contiguousTimes,
                          final boolean rescaleIntensities,
                          final Double intensityThreshold,
                          final ReadableImage maskImage,
                          final File outputFile,
                          final CostFunction costFunction,
                          final List<ROI> rois,
                          final Integer roiTimePoint,
                          final Float fractionalTolerance,
                          final boolean verbose)
        throws InvalidArgumentException
    {
        // The command-line path has no frame, so transforms are never plotted, only printed when
        // verbose is set.
        this(inputImages,
             null,
             initialTransform,
             nTimePoints,
             contiguousTimes,
             rescaleIntensities,
             intensityThreshold,
             maskImage,
             outputFile,
             costFunction,
             rois,
             roiTimePoint,
             fractionalTolerance,
             false,
             verbose);

    }

    /**
     * Private class constructor used by both GUI and command-line invocations.
     *
     * @param inputImages          the images to register.
     * @param frame                The TimeSeriesRegister frame that kicked this worker to life.
     * @param initialTransform     the initial set of transformation parameters.
     * @param nTimePoints          the number of time points. May be null, if it is to be inferred from the input images.
     * @param contiguousTimes      if true, then the time points are contiguous
     * @param rescaleIntensities   if true, then scale the intensities of the registered images to match the
     *                             fixed image.
     * @param intensityThreshold   if non-null, set to the intensity threshold above which to calculate signal over.
     *                             If null, then no thresholding is deemed to occur.
     *                             If non-null, an intensity threshold of this value is used.
     * @param maskImage            if non-null, a reference to the mask for inclusion/exclusion region-of-interest
     *                             analysis.
     * @param outputFile           if non-null, an output file used when creating the mask.
     * @param costFunction         the cost function to use.
     * @param rois                 the registration ROIs.
     * @param roiTimePoint         if non-null, the time point relevant for the registration ROI.
     * @param fractionalTolerance  if non-null, then this over-rides the default fractional tolerance for
     *                             reaching convergence.
     * @param plotTransforms       if true, then plot a graph of the sequence of transformations that were applied
     * @param verbose              if true, generate more screen output.
     *
     * @exception InvalidArgumentException if the fractional tolerance is out of range.
     */
    private TimeSeriesRegisterWorker(final ReadableImage[] inputImages,
                          final TimeSeriesRegisterFrame frame,
                          final AffineParameters initialTransform,
                          final Integer nTimePoints,
                          final boolean contiguousTimes,
                          final boolean rescaleIntensities,
                          final Double intensityThreshold,
                          final ReadableImage maskImage,
                          final File outputFile,
                          final CostFunction costFunction,
                          final List<ROI> rois,
                          final Integer roiTimePoint,
                          final Float fractionalTolerance,
                          final boolean plotTransforms,
                          final boolean verbose)
        throws InvalidArgumentException
    {
        // frame is null for a command-line run; every use of it below is guarded.
        super(frame, "TSRegister");

        if (fractionalTolerance != null)
        {
            this.fractionalTolerance = fractionalTolerance;
            // The fractional tolerance must lie in (0, 0.05]. When it is not given, 0.0001 is
            // used.
            if (this.fractionalTolerance > 0.05f)
                throw new InvalidArgumentException("a fractional tolerance of more than 0.05 is not allowed");
            if (this.fractionalTolerance <= 0.0f)
                throw new InvalidArgumentException("the fractional tolerance must be greater than zero");
        }
        else
            // use default tolerance
            this.fractionalTolerance = 0.0001f;

        this.inputImages = inputImages;
        this.frame = frame;
        // Deleted ROIs are dropped. If all are deleted, the list is empty but not null, so the
        // ROI-based path is still taken.
        if (rois != null)
        {
            this.rois = new LinkedList<ROI>();
            for (ROI roi : rois)
                if (!roi.isDeleted())
                    this.rois.add(roi);
        }
        else
            this.rois = null;
        this.roiTimePoint = roiTimePoint;
        this.initialTransform = initialTransform;
        this.nTimePoints = nTimePoints;
        this.contiguousTimes = contiguousTimes;
        this.rescaleIntensities = rescaleIntensities;
        this.intensityThreshold = intensityThreshold;
        this.maskImage = maskImage;
        this.outputFile = outputFile;
        this.costFunction = costFunction;
        this.plotTransforms = plotTransforms;

        this.verbose = verbose;
    }

    @Override
    public ExitStatus doInBackground()
    {
        // set thread priority to slightly lower priority than normal
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

        try
        {
            // In the GUI case no images are passed in, so they are read here on the worker thread
            // rather than in the constructor.
            if (this.inputImages == null && this.frame != null)
            {
                this.frame.showStatus("reading input images ...");
                try
                {
                    this.inputImages = this.frame.getInputImages(true);
                }
                catch (InvalidArgumentException iae)
                {
                    this.errorMessage = "could not open images to register: " + iae.getMessage();
                    return ExitStatus.IMAGE_OPEN_ERROR;
                }
            }
            // A null or empty image array is rejected before anything indexes inputImages[0].
            if (this.inputImages == null || this.inputImages.length < 1)
            {
                this.errorMessage = "no images to register";
                return ExitStatus.INVALID_ARGUMENT;
            }

            // now get on with registering the images:
            int nInputSliceLocations;
            ReadableImage fixedImage;
            try
            {
                nInputSliceLocations = MultiContrastAnalysisFrame.getNSliceLocations(inputImages,
                                                                                     nTimePoints,
                                                                                     contiguousTimes,
                                                                                     "time point");

                // This must be set before createFixedImage, which calls intValue() on it.
                // getNSliceLocations above was still given the value supplied by the caller, which
                // may be null.
                if (this.nTimePoints == null)
                    // calculate the number of time points from the input images:
                    this.nTimePoints = MultiContrastAnalysisFrame.getNContrasts(inputImages,
                                                                                nTimePoints,
                                                                                contiguousTimes,
                                                                                "time point");
                // The fixed image must be built before the loop below rewrites each ROI's slice
                // number in place. createFixedImage decodes the raw slice index, which for a
                // single input image still carries the time point as well as the slice location.
                fixedImage = this.createFixedImage(inputImages,
                                                   this.rois,
                                                   this.roiTimePoint,
                                                   this.nTimePoints,
                                                   nInputSliceLocations,
                                                   this.contiguousTimes);

                // convert the edge ROIs to slice location space:
                if (this.rois != null)
                {
                    // edge matching is not possible on multiple input images with contiguous times:
                    if (inputImages.length > 1)
                    {
                        if (contiguousTimes)
                        {
                            this.errorMessage = "cannot perform edge-matching on multiple input images with contiguous times";
                            return ExitStatus.INVALID_ARGUMENT;
                        }
                    }
                    else
                    {
                        // converting the ROIs to the slice location space of the input image:
                        for (ROI roi : this.rois)
                        {
                            // For a single input image, the ROI slice number indexes the whole
                            // stack. It is reduced here to a slice location in the registration
                            // volume. With contiguous times and 10 time points, slice 23 becomes
                            // location 2. Otherwise, with 5 slice locations, slice 23 becomes
                            // location 3. This changes the caller's ROI objects, because the
                            // copied list holds the same references.
                            int z = roi.getSlice();
                            int slice;
                            if (this.contiguousTimes)
                                slice = z / this.nTimePoints;
                            else
                                slice = z % nInputSliceLocations;
                            roi.setSlice(slice);
                        } // for ...
                    } // else
                } // if (this.rois != null)
            } // try
            catch (InvalidArgumentException iae)
            {
                this.errorMessage = iae.getMessage();
                return ExitStatus.INVALID_ARGUMENT;
            }
            catch (OutOfMemoryError oome)
            {
                this.errorMessage = "not enough memory - contact support for information about how to increase " +
                    "the amount of memory available to Jim";
                return ExitStatus.OUT_OF_MEMORY;
            }

            // convert our intensity surface into edges:
            IndexedTriangleArray intensitySurface = null;
            if (this.rois != null)
                try
                {
                    // The edge surface is built on a writable copy of the fixed image, and that
                    // copy then stands in as the fixed image. The original is closed here, and the
                    // finally block closes the copy.
                    WritableImage w = ImageUtils.getWritableImage(fixedImage);
                    intensitySurface = RegisterWorker.createSurface(w, this.rois, this.frame, this.verbose);
                    fixedImage.close();
                    fixedImage = w;
                }
                catch (InvalidImageException ii)
                {
                    this.errorMessage = ii.getMessage();
                    return ExitStatus.INVALID_IMAGE_ERROR;
                }
                catch (IOException ioe)
                {
                    this.errorMessage = ioe.getMessage();
                    return ExitStatus.IO_ERROR;
                }
                catch (OutOfMemoryError oome)
                {
                    this.errorMessage = "not enough memory - contact support for information about how to increase " +
                        "the amount of memory available to Jim";
                    return ExitStatus.OUT_OF_MEMORY;
                }

            // at this point, fixedImage is defined, and so is intensitySurface if ROIs were supplied

            if (nInputSliceLocations == 1)
                // 2D
                this.initialTransform.restrictToTwoD();

            // Each output image is written to disk under the "r"-prefixed name and reopened before
            // any registration runs. The time points are then filled in one by one, so an error
            // part-way leaves files holding only some registered time points.
            WritableImage[] outputImages = new WritableImage[this.inputImages.length];
            for (int i = 0; i < this.inputImages.length; i++)
            {
                try
                {
                    outputImages[i] = this.createOutputImage(this.inputImages[i]);
                }
                catch (IOException ioe)
                {
                    this.errorMessage = "couldn't create output image: " + ioe.getMessage();
                    return ExitStatus.IMAGE_CREATE_ERROR;
                }
                catch (InvalidImageException iie)
                {
                    this.errorMessage = "couldn't create output image: " + iie.getMessage();
                    return ExitStatus.IMAGE_CREATE_ERROR;
                }
            }

            // create an array of AffineTransform3D objects, to store the transforms from each time point:
            AffineTransform3D[] timeSeriesTransforms = null;

            // calculate limits on the translations
            int nDim = 3;
            int nCols = inputImages[0].getNCols();
            int nRows = inputImages[0].getNRows();
            // Dimensions are ordered slices, rows, columns, taken from the first input image.
            int[] dims = new int[] {nInputSliceLocations, nRows, nCols};
            float pixelXSize = 1.0f;
            float pixelYSize = 1.0f;
            float pixelZSize = 1.0f;
            // An unset pixel size falls back to 1.0. The same values are used for the moving
            // image, the limits, the registration and the resampling, so they stay consistent with
            // one another.
            try
            {
                pixelXSize = fixedImage.getPixelXSize();
            }
            catch (ParameterNotSetException e)
            {
            }
            try
            {
                pixelYSize = fixedImage.getPixelYSize();
            }
            catch (ParameterNotSetException e)
            {
            }
            try
            {
                pixelZSize = fixedImage.getPixelZSize();
            }
            catch (ParameterNotSetException e)
            {
            }

            // The limits depend on the 2D setting made just above and on the pixel sizes, so they
            // must be computed after both. With one slice location the same call covers the 2D
            // case.
            float[] limits = this.initialTransform.getParameterScales(pixelXSize, pixelYSize, pixelZSize,
                                                                       nCols,
                                                                       nRows,
                                                                       // will also work for 2D
                                                                       nInputSliceLocations,
                                                                       null);

            // The monitor runs from 0 to nTimePoints + 1. checkCancelled reports timePoint + 1, so
            // the first time point shows as 1.
            if (frame != null)
                this.monitor = new ProgressMonitor(frame,
                                                   "Registering time series ...",
                                                   "Registering time point 1",
                                                   0,
                                                   this.nTimePoints + 1);
            try
            {
                // Transforms are stored in time-point order. An early return leaves later entries
                // null, which is why reportTransforms is called only after the loop completes.
                timeSeriesTransforms = new AffineTransform3D[this.nTimePoints];

                for (int timePoint = 0; timePoint < this.nTimePoints; timePoint++)
                {
                    if (this.verbose) // if verbose
                        System.out.println(this.getProgName() + ": registering time point " +
                                           Integer.toString(timePoint+1));
                    if (this.frame != null)
                        this.frame.showStatus("registering time point " + Integer.toString(timePoint+1));

                    // This check comes before any work on the time point, so cancelling skips it
                    // entirely. CancelledException is caught by the outer handler.
                    this.checkCancelled("Registering time point " + Integer.toString(timePoint+1),
                                        timePoint + 1);
                    // The moving volume for one time point is assembled fresh on each pass.
                    // Try-with-resources closes it at the end of the pass, and also on the early
                    // returns inside it.
                    try (UNCImage image = new UNCImage(UNCPixFormat.REAL, nDim, dims))
                    {
                        // create the image to register
                        try
                        {
                            image.setPixelXSize(pixelXSize);
                            image.setPixelYSize(pixelYSize);
                            image.setPixelZSize(pixelZSize);

                            for (int sliceLocation = 0;
                                 sliceLocation < nInputSliceLocations;
                                 sliceLocation++)
                            {
                                // Slice location sliceLocation at this time point is gathered from
                                // the input images using the same contiguous-times mapping as the
                                // fixed image.
                                image.putSlice(MultiContrastAnalysisFrame.getSlicePix(sliceLocation,
                                                                                      timePoint,
                                                                                      this.inputImages,
                                                                                      this.contiguousTimes,
                                                                                      nInputSliceLocations,
                                                                                      (ReadableImage)null,
                                                                                      "time point",
                                                                                      true), sliceLocation);

                            }
                        }
                        catch (UNCException uncException)
                        {
                            this.errorMessage = "could not create image to register: " + uncException.getMessage();
                            return ExitStatus.IMAGE_CREATE_ERROR;
                        }
                        catch (InvalidImageException ii)
                        {
                            this.errorMessage = "could not create image to register: " + ii.getMessage();
                            return ExitStatus.IMAGE_CREATE_ERROR;
                        }

                        // create the mask if required:
                        ReadableImage mask = ThresholdMaskPanel.createMask(this.frame,
                                                                           "TSRegister",
                                                                           fixedImage,
                                                                           this.intensityThreshold,
                                                                           this.maskImage,
                                                                           this.outputFile,
                                                                           false,
                                                                           null,
                                                                           this,
                                                                           false);

                        // Each time point gets its own parameter object built from the initial
                        // transform. Every registration therefore starts from the same initial
                        // parameters, not from the previous time point's result.
                        AffineParameters registrationParameters = new AffineParameters(this.initialTransform);
                        // now perform the registration:
                        try
                        {
                            timeSeriesTransforms[timePoint] = RegisterWorker.registerAtResolution(fixedImage,
                                                                                       image,
                                                                                       nCols,
                                                                                       nRows,
                                                                                       nInputSliceLocations,
                                                                                       pixelXSize,
                                                                                       pixelYSize,
                                                                                       pixelZSize,
                                                                                       registrationParameters,
                                                                                       limits,
                                                                                       this.fractionalTolerance,
                                                                                       this.costFunction,
                                                                                       null,
                                                                                       this.rois,
                                                                                       intensitySurface,
                                                                                       InterpolationType.LINEAR,
                                                                                       mask,
                                                                                       (ImageOrganiserFrame) null,
                                                                                       this,
                                                                                       this.verbose).getTransform();
                            // Cancellation is checked between the registration and the resampling,
                            // which are the two expensive steps of each time point.
                            this.checkCancelled();

                            // invert the affine transform to get the coordinates at which to resample the image:
                            AffineTransform3D inverse = new AffineTransform3D();
                            // The registration transform maps the moving image onto the fixed
                            // image. Its inverse gives, for each output voxel, the position in the
                            // moving image at which to sample. These coordinates are what
                            // interpolate() receives.
                            inverse.invert(timeSeriesTransforms[timePoint]);
                            float[] reflectInZ = inverse.transform(nCols, nRows,
                                                                   nInputSliceLocations,
                                                                   pixelXSize,
                                                                   pixelYSize,
                                                                   pixelZSize,
                                                                   null);
                            // These are the moving image's own pixels for this time point, which
                            // the interpolator resamples.
                            Object pixels = image.getPix(true);
                            if (this.frame != null)
                                this.frame.showStatus("interpolating ...");
                            if (this.verbose) // if verbose
                                System.out.print(this.getProgName() + ": resampling image ... ");
                            // The moving image was created as REAL, so its pixels are read as
                            // FLOAT. Sample positions outside the volume take the fixed boundary
                            // value 0.0f.
                            float[] outputArray = VolumeInterpolator.getInstance(pixels,
                                                                                 PixelDataType.FLOAT,
                                                                                 nCols,
                                                                                 nRows,
                                                                                 nInputSliceLocations,
                                                                                 pixelXSize,
                                                                                 pixelYSize,
                                                                                 pixelZSize,
                                                                                 BoundaryCondition.FIXED,
                                                                                 0.0f,
                                                                                 interpolationType).interpolate(reflectInZ, (float[]) null);
                            if (this.verbose) // if verbose
                                System.out.println("done.");
                            this.checkCancelled();

                            float scale = 1.0f;
                            // rescale the intensities if requested:
                            if (this.rescaleIntensities)
                            {
                                BitSet maskPix = null;
                                // The mask is built from the fixed image and may be null. If it is
                                // null, the scale is fitted over all voxels. The resulting scale
                                // multiplies every resampled voxel, including those outside the
                                // mask.
                                if (mask != null)
                                    maskPix = (BitSet)mask.getPix(true);
                                // The fixed pixels are read as float[], which holds because the
                                // fixed image is built as REAL.
                                scale = RegisterWorker.leastSquaresScale((float[])fixedImage.getPix(true),
                                                                                 outputArray,
                                                                                 maskPix);
                                if (this.verbose) // if verbose
                                    System.out.println("TSRegister: intensity scale=" + scale);
                                if (this.frame != null)
                                    this.frame.showStatus("intensity scale=" + scale);
                                for (int i = 0; i < outputArray.length; i++)
                                    outputArray[i] *= scale;
                            } // if (this.rescaleIntensities)

                            if (this.frame != null)
                                this.frame.showStatus("writing image ...");
                            // This is the last cancellation point before writing. The volume is
                            // stored slice after slice, so slice islice occupies elements
                            // nCols*nRows*islice up to nCols*nRows*(islice+1). With 256 x 256
                            // slices, slice 2 is elements 131072 to 196607.
                            this.checkCancelled();

                            // put the pixels in the output file:
                            for (int islice = 0; islice < nInputSliceLocations; islice++)
                                MultiContrastAnalysisFrame.putSlicePix(Arrays.copyOfRange(outputArray,
                                                                                          nCols * nRows * islice,
                                                                                          nCols * nRows * (islice + 1)),
                                                                       islice,
                                                                       timePoint,
                                                                       outputImages,
                                                                       this.contiguousTimes,
                                                                       nInputSliceLocations,
                                                                       "time point");

                        } // try
                        catch (InvalidArgumentException eee)
                        {
                            this.errorMessage = eee.getMessage();
                            return ExitStatus.INVALID_IMAGE_ERROR;
                        }
                        catch (InstantiationException e)
                        {
                            this.errorMessage = e.getMessage();
                            return ExitStatus.INTERNAL_ERROR;
                        }
                        catch (RegistrationException e)
                        {
                            this.errorMessage = e.getMessage();
                            return ExitStatus.INTERNAL_ERROR;
                        }
                        catch (InvalidImageException e)
                        {
                            this.errorMessage = e.getMessage();
                            return ExitStatus.INVALID_IMAGE_ERROR;
                        }
                    } // try with image
                } // for timePoint...

                if (this.frame != null)
                    this.frame.showStatus("registration complete");
                if (this.verbose) // if verbose
                    System.out.println("TSRegister: registration complete.");
                // Transforms are reported only after every time point has been registered. On the
                // command line, verbose alone is enough, because no frame exists to plot in.
                if (this.plotTransforms || this.verbose)
                    reportTransforms(timeSeriesTransforms, this.initialTransform, this.frame, this.verbose);
            } // try
            catch (InvalidArgumentException eee)
            {
                this.errorMessage = eee.getMessage();
                return ExitStatus.INVALID_ARGUMENT;
            }
            catch (CancelledException ie)
            {
                // The worker is cancelled without interrupting the thread; the images are still
                // closed by the finally block below.
                this.cancel(false);
                return ExitStatus.CANCELLED_BY_USER;
            }
            catch (OutOfMemoryError oome)
            {
                this.errorMessage = "not enough memory - contact support for information about how to increase " +
                    "the amount of memory available to Jim";
                return ExitStatus.OUT_OF_MEMORY;
            }
            finally
            {
                // Every exit from the try block above comes through here, so the fixed, input and
                // output images are closed on success, error and cancellation alike. The input
                // images are closed even when the frame supplied them.
                try
                {
                    fixedImage.close();
                }
                catch (InvalidImageException | IOException e)
                {
                    // couldn't close image. Tough luck, cobber.
                }
                for (ReadableImage inputImage : inputImages)
                {
                    try
                    {
                        inputImage.close();
                    }
                    catch (InvalidImageException | IOException e)
                    {
                        // couldn't close image. Tough luck, cobber.
                    }
                }
                for (ReadableImage outputImage : outputImages)
                    try
                    {
                        outputImage.close();
                    }
                    catch (InvalidImageException | IOException e)
                    {
                        // A return from the finally block replaces whatever status the try block
                        // was about to return. Close failures on input images are ignored, but a
                        // failed close on an output image turns the result into IMAGE_WRITE_ERROR.
                        this.errorMessage = "problem closing output image: " + e.getMessage();
                        return ExitStatus.IMAGE_WRITE_ERROR;
                    }
            } // finally

            return ExitStatus.NORMAL;
        }
        catch (Throwable e)
        {
            ErrorReporter.report(e);
            this.errorMessage = e.toString();
            return ExitStatus.INTERNAL_ERROR;
        }

    } // doInBackground()

    @Override
    public void done()
    {
        // The frame is told the run is over and drops this worker before super.done(). Any error
        // is shown afterwards, so it replaces the "registration done" status.
        if (this.frame != null)
        {
            this.frame.showStatus("registration done");
            this.frame.removeActionWorker(this);
        }
        super.done();
        if (this.errorMessage != null && this.frame != null)
        {
            this.frame.showStatus(this.errorMessage);
            this.frame.showError(this.errorMessage);
        }

    } // done()

    /**
     * Creates a writable image containing the time-averaged intensity at each voxel or, if ROIs are defined,
     * the slices at which the ROIs are defined.
     *
     * @param inputImages        the input images.
     * @param rois               the ROIs to use for edge-detection.
     * @param roiTimePoint       the time point that any roi refers to.
     * @param nTimePoints        the number of time points.
     * @param nSliceLocations    the number of slice locations.
     * @param contiguousTimes    if true, then the inputImages are ordered in contiguous time.
     *
     * @return a reference to the created writable image.
     *
     * @throws InvalidArgumentException if there was a problem creating the fixed image.
     */
    private ReadableImage createFixedImage(final ReadableImage[] inputImages,
                                   final List<ROI> rois,
                                   final Integer roiTimePoint,
                                   final Integer nTimePoints,
                                   final int nSliceLocations,
                                   final boolean contiguousTimes)
        throws InvalidArgumentException
    {
        WritableImage fixedImage = null;
        int nCols;
        int nRows;

        // create the writable image
        try
        {
            int nDim = 3;
            nCols = inputImages[0].getNCols();
            nRows = inputImages[0].getNRows();
            // The fixed image has the same slice-location, row and column layout as the moving
            // volumes built in doInBackground, so the two can be compared voxel for voxel.
            int[] dims = new int[] {nSliceLocations, nRows, nCols};
            fixedImage = new UNCImage(UNCPixFormat.REAL, nDim, dims);
            // set the voxel sizes of the output image:
            Float pixelXSize = null;
            Float pixelYSize = null;
            Float pixelZSize = null;

            try
            {
                pixelXSize = inputImages[0].getPixelXSize();
            }
            catch (ParameterNotSetException e)
            {
            }
            try
            {
                pixelYSize = inputImages[0].getPixelYSize();
            }
            catch (ParameterNotSetException e)
            {
            }
            try
            {
                pixelZSize = inputImages[0].getPixelZSize();
            }
            catch (ParameterNotSetException e)
            {
            }

            // An unset pixel size is stored here as null. doInBackground later falls back to 1.0
            // when it reads the sizes back from the fixed image.
            fixedImage.setPixelSpacing(new Float[]{pixelXSize, pixelYSize, pixelZSize});
        }
        catch (UNCException uncException)
        {
            if (this.frame != null)
                this.frame.showStatus("could not create fixed image");
            throw new InvalidArgumentException("could not create fixed image: " + uncException.getMessage(),
                                               uncException);
        }
        catch (InvalidImageException | IOException ii)
        {
            if (this.frame != null)
                this.frame.showStatus("could not create fixed image");
            throw new InvalidArgumentException("could not create fixed image: " + ii.getMessage(), ii);
        }

        float[] slice = new float[nCols * nRows];
        try
        {
            if (rois == null)
            {
                // get the average across contrasts
                float[] avePix = new float[nCols * nRows];
                // Without ROIs the fixed image is the mean over all time points at each slice
                // location. Values 10, 20 and 30 at a voxel over three time points give 20.
                for (int loc = 0; loc < nSliceLocations; loc++)
                {
                    Arrays.fill(avePix, 0.0f);
                    for (int contrast = 0; contrast < nTimePoints.intValue(); contrast++)
                    {
                        slice = (float[])MultiContrastAnalysisFrame.getSlicePix(loc,
                                                                                contrast,
                                                                                inputImages,
                                                                                contiguousTimes,
                                                                                nSliceLocations,
                                                                                (ReadableImage)null,
                                                                                "time point",
                                                                                true);
                        // add on the fixed image to the average:
                        for (int i = 0; i < slice.length; i++)
                            avePix[i] += slice[i];
                    }

                    // divide through with the number of time points:
                    for (int i = 0; i < slice.length; i++)
                        avePix[i] /= (float)nTimePoints.intValue();

                    // write it out to the fixed image:
                    fixedImage.putSlice(avePix, loc);

                } // for loc
            } // if (rois == null)
            else
            {   // just creating an image for the one location at which ROIs are defined:
                // With ROIs, only the slice locations that carry an ROI are filled in, each taken
                // from the time point the ROI was drawn on. firstTimePoint is unboxed for the
                // comparison below, so every ROI must decode to the same time point or the call
                // fails.
                Integer firstTimePoint = null;
                for (ROI roi : rois)
                {
                    int slice_loc = roi.getSlice();
                    int timePoint = -1;
                    int sliceLocation = -1;
                    if (inputImages.length == 1)
                    {
                        // With contiguous times and 10 time points, ROI slice 23 decodes to
                        // location 2 at time point 3. Without contiguous times and with 5 slice
                        // locations, slice 23 decodes to time point 4 at location 3.
                        if (contiguousTimes)
                        {
                            sliceLocation = slice_loc / nTimePoints.intValue();
                            timePoint = slice_loc % nTimePoints.intValue();
                        }
                        else
                        {
                            timePoint = slice_loc / nSliceLocations;
                            sliceLocation = slice_loc % nSliceLocations;
                        }

                        if (firstTimePoint == null)
                            firstTimePoint = timePoint;
                        if (firstTimePoint != timePoint)
                            throw new InvalidArgumentException("rois must all be defined at the same time point; " +
                                                               "some are at time point " +
                                                               firstTimePoint +
                                                               ", and some are at time point " +
                                                               Integer.toString(timePoint));
                    } // if (inputImages.length == 1)
                    else
                    {
                        // roi slice number refers directly to slice location at roiTimePoint
                        if (contiguousTimes)
                            throw new InvalidArgumentException("edge-based registration connot be performed with " +
                                                               "multiple input images containing contiguous time points");
                        // With several input images the ROI slice number is already a slice
                        // location. The time point cannot be decoded from it, so it must come from
                        // roiTimePoint.
                        sliceLocation = slice_loc;
                        if (roiTimePoint == null)
                            throw new InvalidArgumentException("the time point to which the ROIs correspond must " +
                                                               "be specified with option " +
                                                               TSRegister.ROI_TIME_OPTION.getOpt());
                        timePoint = roiTimePoint;
                    }

                    slice = (float[]) MultiContrastAnalysisFrame.getSlicePix(sliceLocation,
                                                                             timePoint,
                                                                             inputImages,
                                                                             contiguousTimes,
                                                                             nSliceLocations,
                                                                             (ReadableImage) null,
                                                                             "time point",
                                                                             true);
                    fixedImage.putSlice(slice, sliceLocation);

                } // for roi
            } // else
        } // try
        catch (InvalidImageException ii)
        {
            if (this.frame != null)
                this.frame.showStatus("could not create fixed image");
            throw new InvalidArgumentException("could not create fixed image: " + ii.getMessage(), ii);
        }

        return fixedImage;
    } // createFixedImage()

    /**
     * Validate the image to register (the moving image).
     *
     * @param fixedImage  the first (fixed) image.
     * @param image       the image to register.
     *
     * @throws InvalidArgumentException if the fixed image and the moving image are not congruent.
     */
    void validateImages(final ReadableImage fixedImage,
                        final ReadableImage image)
        throws InvalidArgumentException
    {
        // The fixed image may have at most 4 dimensions. The moving image must match that count,
        // lie between 2 and 4 dimensions, and have a single array element per pixel.
        int fixedNDim = fixedImage.getNDim();

        if (fixedNDim > 4)
            throw new InvalidArgumentException("first image has too many dimensions (" + fixedNDim + ")");

        PixelDataType pixDataType = image.getPixelDataType();
        if (pixDataType.getArrayElementsPerPixel() > 1)
            throw new InvalidArgumentException("cannot handle images of type " + pixDataType.toString());

        if (image.getNDim() != fixedNDim)
            throw new InvalidArgumentException("input image does not have same dimensionality (" +
                                               image.getNDim() +
                                               ") as first image (" +
                                               fixedNDim +
                                               ")");

        // Unless overwriting is preferred, the "r"-prefixed output image for a UNC input must not
        // already exist.
        if (image instanceof UNCImage &&
            !UNCImage.getPreferredOverwrite() &&
            ImageUtils.imageExists(ImageName.addPrefix(image.getSuggestedFileName(), "r"),
                                   UNCImage.class))
            throw new InvalidArgumentException("image " +
                                               ImageName.addPrefix(image.getSuggestedFileName(), "r") +
                                               " already exists");

        int nDim = image.getNDim();
        if (nDim < 2 || nDim > 4)
            throw new InvalidArgumentException("cannot register " + nDim + "-dimensional images");
    } // validateImages()

    /**
     * Creates an output image.
     *
     * @param image  the input image to register.
     *
     * @return a WritableImage containing the output pixels.
     *
     * @throws InvalidImageException if there was a problem creating the output image.
     * @throws IOException           if there was an I/O problem creating the output image.
     */
    WritableImage createOutputImage(final ReadableImage image)
        throws InvalidImageException, IOException
    {
        // The output takes the input's suggested name with an "r" prefix and starts as a writable
        // copy of the input, carrying the run settings as audit information.
        String outputImageName = ImageName.addPrefix(image.getSuggestedFileName(), "r");
        WritableImage outputImage = ImageUtils.getWritableImage(image);
        outputImage.appendAuditInfo("Vendor", "Example_Imaging_Vendor");
        outputImage.appendAuditInfo("Class that created this image", this.getClass().getName());
        outputImage.appendAuditInfo("Build version", Build.getVersion());
        outputImage.appendAuditInfo("Registered image", image.getSuggestedFileName());
        if (this.intensityThreshold != null)
            outputImage.appendAuditInfo("Threshold",
                                        LocaleIndependentFormats.SIX_DP_FORMAT.format(this.intensityThreshold.floatValue()));
        else
            outputImage.appendAuditInfo("Intensity threshold", "none");
        outputImage.appendAuditInfo("Cost function", this.costFunction.toString());
        outputImage.appendAuditInfo("Fractional tolerance", Float.toString(this.fractionalTolerance));
        outputImage.appendAuditInfo("Initial transform", this.initialTransform.toString());
        outputImage.appendAuditInfo("Contiguous times", Boolean.toString(this.contiguousTimes));
        outputImage.appendAuditInfo("Rescale intensities", Boolean.toString(this.rescaleIntensities));
        // The image is reopened from the name returned by write(), which is where the registered
        // slices are later put.
        String outputFileName = outputImage.write(outputImageName);
        outputImage.close();

        return ImageUtils.getWritableImage(outputFileName); // reopen the written image

    } // createOutputImage()

    /**
     * Display plots of, and optionally print, the time series of the translation, rotation, scaling and shear
     * components of the registration transforms.
     *
     * @param xfms               the array of registration transforms.
     * @param initialTransform   the registration initial transform.
     * @param frame              the registration frame, or null, if the transform is not to be shown graphically.
     * @param verbose            if true, then output on standard output.
     */
    private static void reportTransforms(AffineTransform3D[] xfms,
                                         AffineParameters initialTransform,
                                         TimeSeriesRegisterFrame frame,
                                         final boolean verbose)
    {
        String separator = TableSeparator.loadPreference().separator;
        final int nTimePoints = xfms.length;
        // One row of 12 per time point. Rows whose transform is null stay all zero.
        float[][] xfm12 = new float[nTimePoints][12];
        int[] x = new int[nTimePoints];
        float[] y = new float[nTimePoints];
        // Each shown plot window is centred on the frame and then shifted diagonally by
        // frameLocOffset. The windows therefore cascade by 10 pixels: -20, -10, 0 and +10 for
        // translation, rotation, scale and shear.
        final int PIXELS_PER_LEVEL = -20;
        int frameLocOffset = PIXELS_PER_LEVEL;

        for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
        {
            // Time points are numbered from 1 on the plot axis and in the printed tables, matching
            // the progress messages.
            x[timePoint] = timePoint + 1;
            if (xfms[timePoint] != null)
                xfms[timePoint].get12(xfm12[timePoint]);
        } // for timePoint ...

        // Only the components whose initial parameter is non-null are reported. The same y array
        // is refilled for each series.
        if (initialTransform.transX != null ||
            initialTransform.transY != null ||
            initialTransform.transZ != null)
        {
            CursorListener xlateFrame = null;
            if (frame != null)
            {
                xlateFrame = new CursorListener("Translation", frame, null, true, true);
                xlateFrame.graphPanel.setXLabel("Time point");
                xlateFrame.graphPanel.setYLabel("Translation / mm");
                xlateFrame.setReadout(ReadoutMode.X_ONLY, "Time point=", null, null, null);
            }

            if (initialTransform.transX != null)
            {
                if (verbose) // if verbose
                    System.out.println("# translation in x direction");
                for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
                {
                    // x translation component of the transform
                    y[timePoint] = xfm12[timePoint][3];
                    if (verbose) // if verbose
                        System.out.println(Integer.toString(timePoint + 1) + separator + Float.toString(y[timePoint]));
                } // for timePoint
                // Each printed series is headed by a "#" line and ended by "&".
                if (verbose) // if verbose
                    System.out.println("&");
                if (xlateFrame != null)
                {
                    XYPlot translationPlot = new XYPlot(x, y, LocaleIndependentFormats.THREE_DP_FORMAT);
                    translationPlot.setLineVisible(true);
                    translationPlot.setSymbolVisible(false);
                    translationPlot.setLineColor(Color.BLACK);
                    translationPlot.setLabel("x");
                    xlateFrame.graphPanel.addSeries(translationPlot);
                } // if xlateFrame != null
            } // if initialTransform.transX != null

            if (initialTransform.transY != null)
            {
                if (verbose) // if verbose
                    System.out.println("# translation in y direction");
                for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
                {
                    // translation components
                    y[timePoint] = xfm12[timePoint][7];
                    if (verbose) // if verbose
                        System.out.println(Integer.toString(timePoint + 1) + separator + Float.toString(y[timePoint]));
                } // for timePoint
                if (verbose) // if verbose
                    System.out.println("&");
                if (xlateFrame != null)
                {
                    XYPlot translationPlot = new XYPlot(x, y, LocaleIndependentFormats.THREE_DP_FORMAT);
                    translationPlot.setLineVisible(true);
                    translationPlot.setSymbolVisible(false);
                    translationPlot.setLineColor(Color.RED);
                    translationPlot.setLabel("y");
                    xlateFrame.graphPanel.addSeries(translationPlot);
                } // if xlateFrame != null
            } // if initialTransform.transY != null

            if (initialTransform.transZ != null)
            {
                if (verbose) // if verbose
                    System.out.println("# translation in z direction");
                for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
                {
                    // translation components
                    y[timePoint] = xfm12[timePoint][11];
                    if (verbose) // if verbose
                        System.out.println(Integer.toString(timePoint + 1) + separator + Float.toString(y[timePoint]));
                } // for timePoint
                if (verbose) // if verbose
                    System.out.println("&");
                if (xlateFrame != null)
                {
                    XYPlot translationPlot = new XYPlot(x, y, LocaleIndependentFormats.THREE_DP_FORMAT);
                    translationPlot.setLineVisible(true);
                    translationPlot.setSymbolVisible(false);
                    translationPlot.setLabel("z");
                    translationPlot.setLineColor(Color.GREEN);
                    xlateFrame.graphPanel.addSeries(translationPlot);
                } // if xlateFrame != null
            } // if initialTransform.transZ != null

            // The window is placed only after all of its series have been added.
            if (xlateFrame != null)
            {
                FrameUtils.centreComponent(xlateFrame, frame);
                Point frameLoc = xlateFrame.getLocation();
                frameLoc.translate(frameLocOffset, frameLocOffset);
                frameLocOffset += 10;
                xlateFrame.setLocation(frameLoc);
                xlateFrame.setVisible(true);
            } // if xlateFrame != null
        } // if translation analysis required

        // rotation:
        if (initialTransform.rotX != null ||
            initialTransform.rotY != null ||
            initialTransform.rotZ != null)
        {
            Matrix3f[] rotation = new Matrix3f[nTimePoints];


            // extract the rotations and remove them from the matrix elements:
            for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
            {
                AffineTransform3D a = new AffineTransform3D();
                // normalizeCP leaves the rotational part of the transform in a. get() then copies
                // that part out as a 3x3 matrix.
                a.normalizeCP(xfms[timePoint]);
                rotation[timePoint] = new Matrix3f();
                a.get(rotation[timePoint]);

                // Subtracting the extracted rotation leaves the non-rotational part of the 3x3
                // block in xfm12. The shear section further down reads these residual elements.
                // When no rotation is reported it reads the raw matrix elements instead.
                xfm12[timePoint][0] -= rotation[timePoint].m00;
                xfm12[timePoint][1] -= rotation[timePoint].m01;
                xfm12[timePoint][2] -= rotation[timePoint].m02;

                xfm12[timePoint][4] -= rotation[timePoint].m10;
                xfm12[timePoint][5] -= rotation[timePoint].m11;
                xfm12[timePoint][6] -= rotation[timePoint].m12;

                xfm12[timePoint][8] -= rotation[timePoint].m20;
                xfm12[timePoint][9] -= rotation[timePoint].m21;
                xfm12[timePoint][10] -= rotation[timePoint].m22;
            } // for timePoint

            CursorListener rotationFrame = null;
            if (frame != null)
            {
                rotationFrame = new CursorListener("Rotation", frame, null, true, true);
                rotationFrame.graphPanel.setXLabel("Time point");
                rotationFrame.graphPanel.setYLabel("Rotation / degrees");
                rotationFrame.setReadout(ReadoutMode.X_ONLY,
                                         "Time point=",
                                         null,
                                         null,
                                         null);
            }

            if (initialTransform.rotX != null)
            {
                // x rotation
                if (verbose) // if verbose
                    System.out.println("# rotation about x-axis");
                for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
                {
                    // The Euler angles are read from the extracted rotation matrix. Each is exact
                    // when the rotation is about that axis alone. For a 30 degree rotation about
                    // x, m11 = 0.866 and m12 = -0.5, giving atan2(0.5, 0.866) = 30 degrees.
                    y[timePoint] = (float)Math.toDegrees(Math.atan2(-rotation[timePoint].m12,
                                                                    rotation[timePoint].m11));
                    if (verbose) // if verbose
                        System.out.println(Integer.toString(timePoint + 1) + separator + Float.toString(y[timePoint]));
                } // for timePoint
                if (verbose) // if verbose
                    System.out.println("&");
                if (rotationFrame != null)
                {
                    XYPlot rotationPlot = new XYPlot(x, y, LocaleIndependentFormats.THREE_DP_FORMAT);
                    rotationPlot.setLineVisible(true);
                    rotationPlot.setSymbolVisible(false);
                    rotationPlot.setLineColor(Color.BLACK);
                    rotationPlot.setLabel("x");
                    rotationFrame.graphPanel.addSeries(rotationPlot);
                } // if frame
            } // if initialTransform.rotX != null

            if (initialTransform.rotY != null)
            {
                // y rotation
                if (verbose) // if verbose
                    System.out.println("# rotation about y-axis");
                for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
                {
                    // For a rotation about y, m02 is the sine and m00 the cosine of the angle.
                    y[timePoint] = (float)Math.toDegrees(Math.atan2(rotation[timePoint].m02,
                                                                    rotation[timePoint].m00));
                    if (verbose) // if verbose
                        System.out.println(Integer.toString(timePoint + 1) + separator + Float.toString(y[timePoint]));
                } // for timePoint
                if (verbose) // if verbose
                    System.out.println("&");
                if (rotationFrame != null)
                {
                    XYPlot rotationPlot = new XYPlot(x, y, LocaleIndependentFormats.THREE_DP_FORMAT);
                    rotationPlot.setLineVisible(true);
                    rotationPlot.setSymbolVisible(false);
                    rotationPlot.setLineColor(Color.RED);
                    rotationPlot.setLabel("y");
                    rotationFrame.graphPanel.addSeries(rotationPlot);
                } // if frame
            } // if initialTransform.rotY != null
            if (initialTransform.rotZ != null)
            {
                // z rotation
                if (verbose) // if verbose
                    System.out.println("# rotation about z-axis");
                for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
                {
                    // For a 30 degree rotation about z, m00 = 0.866 and m01 = -0.5, giving
                    // atan2(0.5, 0.866) = 30 degrees.
                    y[timePoint] = (float)Math.toDegrees(Math.atan2(-rotation[timePoint].m01,
                                                                    rotation[timePoint].m00));
                    if (verbose) // if verbose
                        System.out.println(Integer.toString(timePoint + 1) + separator + Float.toString(y[timePoint]));
                } // for timePoint
                if (verbose) // if verbose
                    System.out.println("&");
                if (rotationFrame != null)
                {
                    XYPlot rotationPlot = new XYPlot(x, y, LocaleIndependentFormats.THREE_DP_FORMAT);
                    rotationPlot.setLineVisible(true);
                    rotationPlot.setSymbolVisible(false);
                    rotationPlot.setLineColor(Color.GREEN);
                    rotationPlot.setLabel("z");
                    rotationFrame.graphPanel.addSeries(rotationPlot);
                } // if frame
            } // if initialTransform.rotZ != null
            if (rotationFrame != null)
            {
                FrameUtils.centreComponent(rotationFrame, frame);
                Point frameLoc = rotationFrame.getLocation();
                frameLoc.translate(frameLocOffset, frameLocOffset);
                frameLocOffset += 10;
                rotationFrame.setLocation(frameLoc);
                rotationFrame.setVisible(true);
            }

        } // if rotation to be calculated

        // scale:
        if (initialTransform.scaleX != null ||
            initialTransform.scaleY != null ||
            initialTransform.scaleZ != null)
        {

            // Scale factors are taken from the full transforms, not from the residual left after
            // the rotation was removed.
            Vector3d[] scale = new Vector3d[nTimePoints];

            for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
            {
                scale[timePoint] = new Vector3d();
                // Unlike the translation and shear sections, this dereferences every transform, so
                // every entry of xfms must be non-null.
                xfms[timePoint].getScale(scale[timePoint]);
            } // for timePoint

            CursorListener scaleFrame = null;
            if (frame != null)
            {
                scaleFrame = new CursorListener("Scaling", frame, null, true, true);
                scaleFrame.graphPanel.setXLabel("Time point");
                scaleFrame.graphPanel.setYLabel("Scaling factor");
                scaleFrame.setReadout(ReadoutMode.X_ONLY,
                                      "Time point=",
                                      null,
                                      null,
                                      null);
            }

            if (initialTransform.scaleX != null)
            {
                // x scaling
                if (verbose) // if verbose
                    System.out.println("# scaling in x direction");
                for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
                {
                    y[timePoint] = (float)scale[timePoint].x;
                    if (verbose) // if verbose
                        System.out.println(Integer.toString(timePoint + 1) + separator + Float.toString(y[timePoint]));
                } // for timePoint
                if (verbose) // if verbose
                    System.out.println("&");
                if (scaleFrame != null)
                {
                    XYPlot scalePlot = new XYPlot(x, y, LocaleIndependentFormats.SIX_DP_FORMAT);
                    scalePlot.setLineVisible(true);
                    scalePlot.setSymbolVisible(false);
                    scalePlot.setLineColor(Color.BLACK);
                    scalePlot.setLabel("x");
                    scaleFrame.graphPanel.addSeries(scalePlot);
                } // if frame
            } // if scale.x

            if (initialTransform.scaleY != null)
            {
                // y scaling
                if (verbose) // if verbose
                    System.out.println("# scaling in y direction");
                for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
                {
                    y[timePoint] = (float)scale[timePoint].y;
                    if (verbose) // if verbose
                        System.out.println(Integer.toString(timePoint + 1) + separator + Float.toString(y[timePoint]));
                } // for timePoint
                if (verbose) // if verbose
                    System.out.println("&");
                if (scaleFrame != null)
                {
                    XYPlot scalePlot = new XYPlot(x, y, LocaleIndependentFormats.SIX_DP_FORMAT);
                    scalePlot.setLineVisible(true);
                    scalePlot.setSymbolVisible(false);
                    scalePlot.setLineColor(Color.RED);
                    scalePlot.setLabel("y");
                    scaleFrame.graphPanel.addSeries(scalePlot);
                } // if frame
            } // if scale.y

            if (initialTransform.scaleZ != null)
            {
                // z scaling
                if (verbose) // if verbose
                    System.out.println("# scaling in z direction");
                for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
                {
                    y[timePoint] = (float)scale[timePoint].z;
                    if (verbose) // if verbose
                        System.out.println(Integer.toString(timePoint + 1) + separator + Float.toString(y[timePoint]));
                } // for timePoint
                if (verbose) // if verbose
                    System.out.println("&");
                if (scaleFrame != null)
                {
                    XYPlot scalePlot = new XYPlot(x, y, LocaleIndependentFormats.SIX_DP_FORMAT);
                    scalePlot.setLineVisible(true);
                    scalePlot.setSymbolVisible(false);
                    scalePlot.setLineColor(Color.GREEN);
                    scalePlot.setLabel("z");
                    scaleFrame.graphPanel.addSeries(scalePlot);
                } // if frame
            }

            if (scaleFrame != null)
            {
                FrameUtils.centreComponent(scaleFrame, frame);
                Point frameLoc = scaleFrame.getLocation();
                frameLoc.translate(frameLocOffset, frameLocOffset);
                frameLocOffset += 10;
                scaleFrame.setLocation(frameLoc);
                scaleFrame.setVisible(true);
            }
        } // if scale to be calculated

        // shear:
        if (initialTransform.shearXY != null ||
            initialTransform.shearXZ != null ||
            initialTransform.shearYX != null ||
            initialTransform.shearYZ != null ||
            initialTransform.shearZX != null ||
            initialTransform.shearZY != null)
        {
            CursorListener shearFrame = null;
            if (frame != null)
            {
                shearFrame = new CursorListener("Shear", frame, null, true, true);
                shearFrame.graphPanel.setXLabel("Time point");
                shearFrame.graphPanel.setYLabel("Shear");
                shearFrame.setReadout(ReadoutMode.X_ONLY,
                                      "Time point=",
                                      null,
                                      null,
                                      null);
            }

            // Shear values come from the off-diagonal elements of xfm12. If the rotation section
            // ran, the rotation has already been subtracted from these.
            if (initialTransform.shearXY != null)
            {
                // x-y shear
                if (verbose) // if verbose
                    System.out.println("# x-y shear");
                for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
                {
                    y[timePoint] = xfm12[timePoint][1];
                    if (verbose) // if verbose
                        System.out.println(Integer.toString(timePoint + 1) + separator + Float.toString(y[timePoint]));
                } // for timePoint
                if (verbose) // if verbose
                    System.out.println("&");
                if (shearFrame != null)
                {
                    XYPlot shearPlot = new XYPlot(x, y, LocaleIndependentFormats.THREE_DP_FORMAT);
                    shearPlot.setLineVisible(true);
                    shearPlot.setSymbolVisible(false);
                    shearPlot.setLineColor(Color.BLACK);
                    shearPlot.setLabel("xy");
                    shearFrame.graphPanel.addSeries(shearPlot);
                } // if frame
            } // if shear.xy
            if (initialTransform.shearXZ != null)
            {
                // x-z shear
                if (verbose) // if verbose
                    System.out.println("# x-z shear");
                for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
                {
                    y[timePoint] = xfm12[timePoint][2];
                    if (verbose) // if verbose
                        System.out.println(Integer.toString(timePoint + 1) + separator + Float.toString(y[timePoint]));
                } // for timePoint
                if (verbose) // if verbose
                    System.out.println("&");
                if (shearFrame != null)
                {
                    XYPlot shearPlot = new XYPlot(x, y, LocaleIndependentFormats.THREE_DP_FORMAT);
                    shearPlot.setLineVisible(true);
                    shearPlot.setSymbolVisible(false);
                    shearPlot.setLineColor(Color.RED);
                    shearPlot.setLabel("xz");
                    shearFrame.graphPanel.addSeries(shearPlot);
                } // if frame
            } // if shear.xz

            if (initialTransform.shearYX != null)
            {
                // y-x shear
                if (verbose) // if verbose
                    System.out.println("# y-x shear");
                for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
                {
                    y[timePoint] = xfm12[timePoint][4];
                    if (verbose) // if verbose
                        System.out.println(Integer.toString(timePoint + 1) + separator + Float.toString(y[timePoint]));
                } // for timePoint
                if (verbose) // if verbose
                    System.out.println("&");
                if (shearFrame != null)
                {
                    XYPlot shearPlot = new XYPlot(x, y, LocaleIndependentFormats.THREE_DP_FORMAT);
                    shearPlot.setLineVisible(true);
                    shearPlot.setSymbolVisible(false);
                    shearPlot.setLineColor(Color.GREEN);
                    shearPlot.setLabel("yx");
                    shearFrame.graphPanel.addSeries(shearPlot);
                } // if frame
            } // if shear.yx

            if (initialTransform.shearYZ != null)
            {
                // y-z shear
                if (verbose) // if verbose
                    System.out.println("# y-z shear");
                for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
                {
                    y[timePoint] = xfm12[timePoint][6];
                    if (verbose) // if verbose
                        System.out.println(Integer.toString(timePoint + 1) + separator + Float.toString(y[timePoint]));
                } // for timePoint
                if (verbose) // if verbose
                    System.out.println("&");
                if (shearFrame != null)
                {
                    XYPlot shearPlot = new XYPlot(x, y, LocaleIndependentFormats.THREE_DP_FORMAT);
                    shearPlot.setLineVisible(true);
                    shearPlot.setSymbolVisible(false);
                    shearPlot.setLineColor(Color.BLUE);
                    shearPlot.setLabel("yz");
                    shearFrame.graphPanel.addSeries(shearPlot);
                } // if frame
            } // if shear.yz

            if (initialTransform.shearZX != null)
            {
                // z-x shear
                if (verbose) // if verbose
                    System.out.println("# z-x shear");
                for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
                {
                    y[timePoint] = xfm12[timePoint][8];
                    if (verbose) // if verbose
                        System.out.println(Integer.toString(timePoint + 1) + separator + Float.toString(y[timePoint]));
                } // for timePoint
                if (verbose) // if verbose
                    System.out.println("&");
                if (shearFrame != null)
                {
                    XYPlot shearPlot = new XYPlot(x, y, LocaleIndependentFormats.THREE_DP_FORMAT);
                    shearPlot.setLineVisible(true);
                    shearPlot.setSymbolVisible(false);
                    shearPlot.setLineColor(Color.MAGENTA);
                    shearPlot.setLabel("zx");
                    shearFrame.graphPanel.addSeries(shearPlot);
                } // if frame
            } // if shear.zx

            if (initialTransform.shearZY != null)
            {
                // z-y shear
                if (verbose) // if verbose
                    System.out.println("# z-y shear");
                for (int timePoint = 0; timePoint < nTimePoints; timePoint++)
                {
                    y[timePoint] = xfm12[timePoint][9];
                    if (verbose) // if verbose
                        System.out.println(Integer.toString(timePoint + 1) + separator + Float.toString(y[timePoint]));
                } // for timePoint
                if (verbose) // if verbose
                    System.out.println("&");
                if (shearFrame != null)
                {
                    XYPlot shearPlot = new XYPlot(x, y, LocaleIndependentFormats.THREE_DP_FORMAT);
                    shearPlot.setLineVisible(true);
                    shearPlot.setSymbolVisible(false);
                    shearPlot.setLineColor(Color.ORANGE);
                    shearPlot.setLabel("zy");
                    shearFrame.graphPanel.addSeries(shearPlot);
                } // if frame
            } // if shear.zy

            if (shearFrame != null)
            {
                FrameUtils.centreComponent(shearFrame, frame);
                Point frameLoc = shearFrame.getLocation();
                frameLoc.translate(frameLocOffset, frameLocOffset);
                frameLocOffset += 10;
                shearFrame.setLocation(frameLoc);
                shearFrame.setVisible(true);
            }
        } // if shear to be calculated

    } // reportTransforms()

} // class TimeSeriesRegisterWorker
