package com.velsavia.apps.fitter;

import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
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
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.ProgressMonitor;

/**
 * A worker thread which fits a voxel-by-voxel model to one or more 3D or 4D input volumes to yield 3D volumes representing the best-fit values of the model parameters (and possibly the RMS errors).
 * <p>
 * There are two ways for the independent variable values to be obtained:
 * <ol>
 * <li>In some applications, there is supplied a single 3D input volume for each independent variable value.
 * <li>In other applications, there is a single 4D input image which contains multiple independent variable values. These values are read from successive slices if interleaved is set, or from successive blocks of slices otherwise.
 * </ol>
 */
public class FitterWorker extends MonitorWorker {
    /**
     * The path to read resources from.
     */
    static final String packagePath = "/com/velsavia/apps/fitter";

    static final int limit = 1000;

    /**
     * The input image files.
     */
    protected ReadableImage[] inputImages = null;

    /**
     * The base name of the output image files.
     */
    private String outputBaseName;

    /**
     * The output image objects.
     */
    private WritableImage[] outputImages = null;

    /**
     * The value(s) of the independent variable.
     */
    final float[] independentVarValues;

    /**
     * The main function.
     */
    final FittableFunction function;

    /**
     * true if the input volumes are interleaved volumes from different contrasts.
     */
    protected boolean interleaved = false;

    /**
     * The number of slice locations in the input image.
     */
    protected int nSliceLocations;

    /**
     * The threshold to apply, or null.
     */
    private Double threshold = null;

    /**
     * The mask image, if supplied.
     */
    private ReadableImage maskImage;

    /**
     * The mask file, if supplied.
     */
    private File maskFile;

    /**
     * True if masking of input image is requested.
     */
    private boolean maskingEnabled;

    /**
     * The brain finder threshold.
     * If brain-masking is requested, this is the "bT" value used by the BrainFinder algorithm.
     */
    private Float brainFinderThreshold;

    /**
     * Frame for reporting messages.
     */
    final StatusReporter frame;

    /**
     * If true, error dialogs will not be displayed.
     */
    private final boolean suppressErrorDialog;

    /**
     * true for verbose feedback messages.
     */
    boolean verbose = false;

    /**
     * Constructor for when output image file names are defined.
     *
     * @param function               the function which this worker object will fit to the input images.
     *                               function must be a FittableFunction and must return a definition of all the variables obtained from fitting it.
     * @param independentVarValues   the independent variable values. If null, they are obtained from the input images.
     * @param inputImages            a list of input images.
     * @param maskingEnabled         true if input image slices are to be masked.
     * @param brainFinderThreshold   if masking the input image, the BrainFinder bT parameter value to use.
     * @param maskImage              if masking the input image, the brain mask image to use. If null, the maskFile argument is used instead.
     * @param maskFile               if masking the input image, the mask file name to use.
     * @param outputBaseName         the file name base for the output images. Must not be null or empty.
     * @param outputFloat            true if the output images are to be stored as float values.
     * @param includeRmsError        true if the RMS error is to be calculated and output.
     * @param interleaved            true if the input volumes are interleaved volumes from different contrasts.
     * @param threshold              the intensity threshold, or null.
     * @param verbose                true for verbose feedback messages.
     * @throws InvalidArgumentException if some aspect of the input images or requested output images means that fitting cannot be done.
     * @throws IOException              if there is a problem creating the output images.
     */
    FitterWorker(final FittableFunction function,
                 final float[] independentVarValues,
                 final ReadableImage[] inputImages,
                 final boolean maskingEnabled,
                 final Float brainFinderThreshold,
                 final ReadableImage maskImage,
                 final File maskFile,
                 final String outputBaseName,
                 final boolean outputFloat,
                 final boolean includeRmsError,
                 final boolean interleaved,
                 final Double threshold,
                 final boolean verbose)
            throws InvalidArgumentException, IOException {
        // Delegates with no status frame, so messages and errors have nowhere to be shown and no
        // progress monitor is created.
        this(function,
                independentVarValues,
                inputImages,
                maskingEnabled,
                brainFinderThreshold,
                maskImage,
                maskFile,
                outputBaseName,
                outputFloat,
                includeRmsError,
                interleaved,
                threshold,
                verbose,
                (StatusReporter) null);
    }

    /**
     * Constructor for when output image file names are defined.
     *
     * @param function               the function which this worker object will fit to the input images.
     *                               function must be a FittableFunction and must return a definition of all the variables obtained from fitting it.
     * @param independentVarValues   the independent variable values. If null, they are obtained from the input images.
     * @param inputImages            a list of input images.
     * @param maskingEnabled         true if input image slices are to be masked.
     * @param brainFinderThreshold   if masking the input image, the BrainFinder bT parameter value to use.
     * @param maskImage              if masking the input image, the brain mask image to use. If null, the maskFile argument is used instead.
     * @param maskFile               if masking the input image, the mask file name to use.
     * @param outputBaseName         the file name base for the output images. Must not be null or empty.
     * @param outputFloat            true if the output images are to be stored as float values.
     * @param includeRmsError        true if the RMS error is to be calculated and output.
     * @param interleaved            true if the input volumes are interleaved volumes from different contrasts.
     * @param threshold              the intensity threshold, or null.
     * @param frame                  the frame that will display status messages.
     * @throws InvalidArgumentException if some aspect of the input images or requested output images means that fitting cannot be done.
     * @throws IOException              if there is a problem creating the output images.
     */
    public FitterWorker(final FittableFunction function,
                        final float[] independentVarValues,
                        final ReadableImage[] inputImages,
                        final boolean maskingEnabled,
                        final Float brainFinderThreshold,
                        final ReadableImage maskImage,
                        final File maskFile,
                        final String outputBaseName,
                        final boolean outputFloat,
                        final boolean includeRmsError,
                        final boolean interleaved,
                        final Double threshold,
                        final StatusReporter frame)
            throws InvalidArgumentException, IOException {
        // Delegates with verbose feedback turned off.
        this(function,
                independentVarValues,
                inputImages,
                maskingEnabled,
                brainFinderThreshold,
                maskImage,
                maskFile,
                outputBaseName,
                outputFloat,
                includeRmsError,
                interleaved,
                threshold,
                false,
                frame);
    }

    /**
     * Constructor for when output image file names are defined.
     *
     * @param function               the function which this worker object will fit to the input images.
     *                               function must be a FittableFunction and must return a definition of all the variables obtained from fitting it.
     * @param independentVarValues   the independent variable values. If null, they are obtained from the input images.
     * @param inputImages            a list of input images.
     * @param maskingEnabled         true if input image slices are to be masked.
     * @param brainFinderThreshold   if masking the input image, the BrainFinder bT parameter value to use.
     * @param maskImage              if masking the input image, the brain mask image to use. If null, the maskFile argument is used instead.
     * @param maskFile               if masking the input image, the mask file name to use.
     * @param outputBaseName         the file name base for the output images. Must not be null or empty.
     * @param outputFloat            true if the output images are to be stored as float values.
     * @param includeRmsError        true if the RMS error is to be calculated and output.
     * @param interleaved            true if the input volumes are interleaved volumes from different contrasts.
     * @param threshold              the intensity threshold, or null.
     * @param verbose                true for verbose feedback messages.
     * @param frame                  the frame that will display status messages.
     * @throws InvalidArgumentException if some aspect of the input images or requested output images means that fitting cannot be done.
     * @throws IOException              if there is a problem creating the output images.
     */
    FitterWorker(final FittableFunction function,
                 final float[] independentVarValues,
                 final ReadableImage[] inputImages,
                 final boolean maskingEnabled,
                 final Float brainFinderThreshold,
                 final ReadableImage maskImage,
                 final File maskFile,
                 final String outputBaseName,
                 final boolean outputFloat,
                 final boolean includeRmsError,
                 final boolean interleaved,
                 final Double threshold,
                 final boolean verbose,
                 final StatusReporter frame)
            throws InvalidArgumentException, IOException {
        // Runs first because it resolves independentVarValues and nSliceLocations, and
        // createOutputImages below needs both. It also sets outputBaseName to null, so the base
        // name must be assigned after this call, not before.
        this(function,
                independentVarValues,
                interleaved,
                inputImages,
                frame,
                false);
        this.threshold = threshold;

        // Checked here rather than in the delegated constructor, because subclasses use that
        // constructor to build their own output images without a base name.
        if (outputBaseName == null || outputBaseName.length() == 0)
            throw new InvalidArgumentException("output image base name not supplied");

        this.outputBaseName = outputBaseName;
        this.maskingEnabled = maskingEnabled;
        this.brainFinderThreshold = brainFinderThreshold;
        this.maskImage = maskImage;
        this.maskFile = maskFile;
        this.verbose = verbose;

        try {
            // Passes the resolved this.independentVarValues rather than the parameter. The
            // parameter may be null when the values were read from the image headers.
            this.outputImages = FitterWorker.createOutputImages(inputImages,
                    outputBaseName,
                    this.independentVarValues,
                    outputFloat,
                    includeRmsError,
                    function,
                    this.nSliceLocations,
                    threshold,
                    maskImage,
                    maskFile,
                    maskingEnabled,
                    brainFinderThreshold,
                    frame);
            // createOutputImages returns null only when the base name is null.
            if (this.outputImages == null)
                throw new InvalidArgumentException("no output image base name specified");
        } catch (InvalidImageException e) {
            // Wraps the image problem in InvalidArgumentException, keeping it as the cause, so
            // callers handle one exception type for any setup failure.
            throw new InvalidArgumentException(e.getMessage(), e);
        }
    }


    /**
     * This constructor does *not* create any file names for output images.
     * It can be used when the caller will create the output images itself.
     *
     * @param function             the function which this worker object will fit to the input images.
     *                             function must be a FittableFunction and must return a definition of all the variables obtained from fitting it.
     * @param independentVarValues the independent variable values. If null, they are obtained from the input images.
     * @param interleaved          true if the input volumes are interleaved volumes from different contrasts.
     * @param inputImages          a list of input images.
     * @param frame                the frame that will display status messages.
     * @param suppressErrorDialog  if true, no error dialogs will be displayed.
     * @throws InvalidArgumentException if some aspect of the input images or requested output images means that fitting cannot be done.
     */
    protected FitterWorker(final FittableFunction function,
                           final float[] independentVarValues,
                           final boolean interleaved,
                           final ReadableImage[] inputImages,
                           final StatusReporter frame,
                           final boolean suppressErrorDialog)
            throws InvalidArgumentException {
        // frame may be null here, as it is when called from the constructor without a frame.
        super(frame, "Fitter");
        this.function = function;
        this.frame = frame;

        final String[] varNames = function.getVarNames();

        // With no values supplied, each one is read from the image headers, and any missing value
        // aborts construction.
        if (independentVarValues == null) { // get values from image
            final String independentVariableName = function.getIndependentVariableName();
            // check that we can read values from the image(s)
            if (!function.canGetIndependentVariableValueFromImage()) {
                throw new InvalidArgumentException("cannot get the " + independentVariableName + " values from the input image; input manually");
            }

            // Several inputs means one 3D volume per value. Only slice 0 of each volume is
            // consulted, so the array length equals the number of input images.
            if (inputImages.length > 1) {
                // get independent variable values from multiple input images
                this.independentVarValues = new float[inputImages.length];
                for (int imageIndex = 0; imageIndex < inputImages.length; imageIndex++) {
                    // read independent variable value from the first slice of image imageIndex
                    final Float independentVariableValue = function.getIndependentVariableValue(inputImages[imageIndex], 0);
                    if (independentVariableValue == null)
                        throw new InvalidArgumentException("could not get the " + independentVariableName +
                                " value from input image " + (imageIndex + 1) +
                                "; input values manually");
                    this.independentVarValues[imageIndex] = independentVariableValue;
                }
            } else {
                // get independent variable values from one image
                TreeSet<Float> tree = new TreeSet<>(); // for getting unique values
                // A single input is treated as a 4D image. Every slice is read, and the number of
                // distinct values gives the number of contrasts.
                final int totalNSlices = inputImages[0].getTotalNSlices();
                for (int sliceIndex = 0; sliceIndex < totalNSlices; sliceIndex++) {
                    // read independent variable value from slice sliceIndex in the image
                    final Float independentVariableValue = function.getIndependentVariableValue(inputImages[0], sliceIndex);
                    if (independentVariableValue == null)
                        throw new InvalidArgumentException("could not get the " + independentVariableName +
                                " value from input image; input values manually");
                    tree.add(independentVariableValue);
                }
                final int nIndependentVars = tree.size();
                // The slice count must divide evenly by the number of distinct values. For
                // example, 60 slices with 3 distinct values gives 20 slices per value, while 61
                // slices is rejected.
                final int nSlicesPerIndependentVar = totalNSlices / nIndependentVars;
                // we should have an integer number of slice locations:
                if ((nSlicesPerIndependentVar * nIndependentVars != totalNSlices) ||
                        nIndependentVars < varNames.length)
                    throw new InvalidArgumentException("could not determine " + independentVariableName +
                            " values; input values manually");

                // read independent variable values from the image:
                // we need the independent variable values from different slice locations
                this.independentVarValues = new float[nIndependentVars];
                // The set is used only for counting. The stored values follow slice order, not the
                // set's sorted order. Interleaved data reads slices 0, 1, 2; blocked data with 20
                // slices per value reads slices 0, 20, 40.
                int multiVolSliceIndex = 0;
                for (int independentVarIndex = 0; independentVarIndex < nIndependentVars; independentVarIndex++) {
                    final Float independentVariableValue = function.getIndependentVariableValue(inputImages[0], multiVolSliceIndex);
                    if (independentVariableValue == null)
                        throw new InvalidArgumentException("could not get the " + independentVariableName +
                                " value from input image; input values manually");
                    this.independentVarValues[independentVarIndex] = independentVariableValue;
                    if (interleaved)
                        multiVolSliceIndex++;
                    else
                        multiVolSliceIndex += nSlicesPerIndependentVar;
                }
            }
        } else { // copy those specified
            // The caller's array is held by reference, not copied.
            this.independentVarValues = independentVarValues;
        }

        this.suppressErrorDialog = suppressErrorDialog;

        if (this.independentVarValues.length == 0)
            throw new InvalidArgumentException("independent variable values are not set");

        // This length check counts duplicates. The loop below counts only distinct values, and
        // both counts must reach the number of fit variables.
        if (this.independentVarValues.length < varNames.length)
            throw new InvalidArgumentException("not enough independent variable values - need at least " + varNames.length);

        // check we have enough different independent variable values
        int nUniqueIndependentVars = 1;
        for (int independentVarIndex = 1; independentVarIndex < this.independentVarValues.length; independentVarIndex++) {
            boolean unique = true;
            // Uses float ==, so 0.0f and -0.0f count as the same value, while every NaN counts as
            // a new distinct value.
            for (int independentVarIndex2 = 0; independentVarIndex2 < independentVarIndex; independentVarIndex2++)
                if (this.independentVarValues[independentVarIndex] == this.independentVarValues[independentVarIndex2])
                    unique = false;
            if (unique)
                nUniqueIndependentVars++;
        }
        if (nUniqueIndependentVars < varNames.length) { // not enough independent variable values to fit
            throw new InvalidArgumentException("not enough unique independent variable values for this many fit variables");
        }

        this.interleaved = interleaved;
        this.inputImages = inputImages;

        // check all the input images are of suitable types for fitting to:
        // input images must be one value per pixel
        for (final ReadableImage image : inputImages) {
            final PixelDataType pixelDataType = image.getPixelDataType();
            // Fitting needs one scalar per pixel, so any type with more than one array element per
            // pixel is rejected before any work is done.
            if (pixelDataType.getArrayElementsPerPixel() > 1)
                throw new InvalidArgumentException("cannot fit to images of type " + pixelDataType);
        }

        // number of slice locations = number of independent variables
        this.nSliceLocations = MultiContrastAnalysisFrame.getNSliceLocations(inputImages, this.independentVarValues.length, this.interleaved, "independent variable");

        // Subclasses that use this constructor directly are left with a null base name. The public
        // constructor overwrites it afterwards.
        this.outputBaseName = null;
    }

    /**
     * Create output images.
     *
     * @param inputImages          the input images.
     * @param outputBaseName       the base name for the output images.
     * @param independentVarValues the independent variable values.
     * @param outputFloat          true if the output images are to be stored as float (32-bit IEEE) values.
     * @param includeRmsError      true if output images representing RMSError are to be saved.
     * @param function             the function to fit to.
     * @param nSliceLocations      the number of slice locations after we reduce the 4D volume.
     * @param threshold            the threshold value; recorded in the metadata of the output images.
     * @param maskImage            the mask image being applied to the input image slices.
     *                             Its name will be written into the metadata of the output images.
     * @param maskFile             file containing a mask.
     *                             Its name will be written into the metadata of the output images.
     * @param maskingEnabled       true if masking of input image is requested.
     * @param brainFinderThreshold the BrainFinder threshold to be applied to the input images.
     *                             This will be written in the metadata of the output images.
     * @param frame                the frame that will display status messages.
     * @return the output images, or null if outputBaseName is null.
     * @throws InvalidArgumentException if some aspect of the input images means that fitting cannot be done.
     * @throws IOException              if there is a problem creating the output images.
     */
    static WritableImage[] createOutputImages(final ReadableImage[] inputImages,
                                              final String outputBaseName,
                                              final float[] independentVarValues,
                                              final boolean outputFloat,
                                              final boolean includeRmsError,
                                              final FittableFunction function,
                                              final int nSliceLocations,
                                              final Double threshold,
                                              final ReadableImage maskImage,
                                              final File maskFile,
                                              final boolean maskingEnabled,
                                              final Float brainFinderThreshold,
                                              final StatusReporter frame)
            throws InvalidArgumentException, IOException {
        final int nImages = inputImages.length;

        // Reports to the frame, if any, before throwing, so the status line shows the reason too.
        if (nImages < 1) {
            if (frame != null)
                frame.showStatus("no input images");
            throw new InvalidArgumentException("no input images");
        }

        // check all input images are similarly dimensioned
        int nd = inputImages[0].getNDim();
        final int[] dims = inputImages[0].getDims();
        final StringBuilder inputImageNames;
        // Builds a comma-separated list of input names for the audit record. A missing name
        // becomes "<unknown>".
        if (inputImages[0].getSuggestedFileName() == null)
            inputImageNames = new StringBuilder("<unknown>");
        else
            inputImageNames = new StringBuilder(inputImages[0].getSuggestedFileName());
        for (int imageIndex = 1; imageIndex < inputImages.length; imageIndex++) {
            if (inputImages[imageIndex].getSuggestedFileName() == null)
                inputImageNames.append(",<unknown>");
            else
                inputImageNames.append("," + inputImages[imageIndex].getSuggestedFileName());
        }

        // Two single-slice images with the same rows and columns skip the dimensionality and
        // dimension checks. Every other pair must match the first image in every dimension.
        for (int imageIndex = 1; imageIndex < nImages; imageIndex++) {
            // Single-slice images of the same size as the first image are not checked further.
            if (inputImages[imageIndex].getTotalNSlices() != 1 ||
                    inputImages[0].getTotalNSlices() != 1 ||
                    inputImages[imageIndex].getNRows() != inputImages[0].getNRows() ||
                    inputImages[imageIndex].getNCols() != inputImages[0].getNCols()) {
                // this is not a 2D image being compared to a 2D image

                // check dimensionality
                if (inputImages[imageIndex].getNDim() != nd) {
                    if (frame != null)
                        frame.showStatus("invalid input image");
                    throw new InvalidArgumentException("invalid input image " + (imageIndex + 1) +
                            ":  dimensionality (" + inputImages[imageIndex].getNDim() +
                            ") is different from first image (" + nd + ")");
                }

                // check dimensions
                final int[] dims2 = inputImages[imageIndex].getDims();
                // Compares only the first nd dimensions, where nd comes from the first image. A
                // mismatch in any of them is reported with a 1-based dimension number.
                for (int dim = 0; dim < nd; dim++) {
                    if (dims2[dim] != dims[dim]) {
                        if (frame != null)
                            frame.showStatus("invalid input image");
                        throw new InvalidArgumentException("invalid input image " + (imageIndex + 1) +
                                ":  dimension " + (dim + 1) +
                                " (" + dims2[dim] + ") is different from first image (" + dims[dim] + ")");
                    }
                }
            }
            // store the image name
            inputImageNames.append("," + inputImages[imageIndex].getSuggestedFileName());
        }

        try {
            if (outputBaseName != null) {
                // we are saving output images

                // create output images
                final String[] varNames = function.getVarNames();
                // One image per fit variable, in getVarNames order, plus an RMS error image at the
                // last index when requested. With 2 variables and RMS error, that is 3 images, and
                // index 2 holds the RMS error.
                final int nOutputImages = varNames.length + (includeRmsError ? 1 : 0);
                final WritableImage[] outputImages = new WritableImage[nOutputImages];
                final PixelDataType outputPixelDataType;
                // When float output is not requested, the fitted values are coerced to the first
                // input's pixel type when written.
                if (outputFloat)
                    outputPixelDataType = PixelDataType.FLOAT;
                else // use input image data type
                    outputPixelDataType = inputImages[0].getPixelDataType();
                for (int im = 0; im < nOutputImages; im++) {
                    if (im < varNames.length) {
                        // Each output takes its geometry from the first input, with
                        // nSliceLocations slices rather than the input's total slice count.
                        outputImages[im] = ImageUtils.getWritableImage(inputImages[0],
                                ImageUtils.getWritableImageClass(inputImages[0].getClass()),
                                nSliceLocations, outputPixelDataType);
                    } else { // RMS error image is always float
                        outputImages[im] = ImageUtils.getWritableImage(inputImages[0],
                                ImageUtils.getWritableImageClass(inputImages[0].getClass()),
                                nSliceLocations, PixelDataType.FLOAT);
                    }
                    // Output pixel values are written with the fixed rescale {1, 0} rather than
                    // one taken from the input.
                    outputImages[im].setIntensityRescale(new float[]{1.0f, 0.0f});
                    // Orientation and position come from the first input only. The dimension
                    // checks above are what make this valid for the other inputs.
                    outputImages[im].setImageOrientationPositionPatient(
                            inputImages[0].getImageOrientationPatient(),
                            inputImages[0].getImagePositionPatient(), true);
                    // construct audit info:
                    outputImages[im].appendAuditInfo("Vendor", "Example_Imaging_Co");
                    outputImages[im].appendAuditInfo("Class that created this image", "Fitter");
                    outputImages[im].appendAuditInfo("Build version", Build.getVersion());
                    outputImages[im].appendAuditInfo("Fitted function", function.getFunctionName());
                    if (im < varNames.length) {
                        outputImages[im].appendAuditInfo("Fitted variable", varNames[im].toString());
                        // getVarUnits must be indexed in the same order as getVarNames.
                        outputImages[im].appendAuditInfo("Fitted variable units", function.getVarUnits()[im]);
                    } else {
                        outputImages[im].appendAuditInfo("Image type", "RMS error");
                    }
                    final String[] valueStrings = new String[independentVarValues.length];
                    for (int valueIndex = 0; valueIndex < independentVarValues.length; valueIndex++)
                        valueStrings[valueIndex] = Float.toString(independentVarValues[valueIndex]);
                    // Records every value in array order, for example "10.0,20.0,40.0", so the
                    // output shows which values were fitted.
                    outputImages[im].appendAuditInfo(function.getIndependentVariableName() + " values", String.join(",", valueStrings));
                    if (threshold != null)
                        outputImages[im].appendAuditInfo("Threshold", Double.toString(threshold));
                    if (maskImage != null)
                        outputImages[im].appendAuditInfo("Mask image", maskImage.getSuggestedFileName());
                    if (maskFile != null)
                        outputImages[im].appendAuditInfo("Mask ROI file", maskFile.toString());
                    if (maskingEnabled && brainFinderThreshold != null)
                        outputImages[im].appendAuditInfo("BrainFinder bT", Float.toString(brainFinderThreshold));
                    outputImages[im].appendAuditInfo("Input images", inputImageNames.toString());
                }
                return outputImages;
            } else { // don't need output images
                return null;
            }
        } catch (OutOfMemoryError e) {
            if (frame != null)
                frame.showStatus("out of memory");
            // Allocation failure while building the outputs is turned into
            // InvalidArgumentException, so the constructor fails rather than the worker.
            throw new InvalidArgumentException("not enough memory for resulting images");
        }
    }

    @Override
    public ExitStatus doInBackground() {
        // Sets the number of fitting tasks per slice and the size of each slice's thread pool.
        int nThreads = Runtime.getRuntime().availableProcessors(); // one thread per available processor
        // run the fitting at a lower priority
        int threadPriority = Thread.NORM_PRIORITY - 1;
        // Lowers only this worker thread's priority. The pool threads created below are made
        // separately.
        Thread.currentThread().setPriority(threadPriority);

        final PixelDataType[] pixDataTypes = new PixelDataType[independentVarValues.length];

        final String[] varNames = this.function.getVarNames();
        final int nImages = inputImages.length;
        final int nVarNames = varNames.length;
        boolean outputsWritten = true;

        if (this.verbose) {
            System.out.println(this.getProgName() +
                    ": fitting \"" + this.function.getFunctionName() + "\".");
            System.out.println(this.getProgName() +
                    ": fit variables are:");
            for (int varIndex = 0; varIndex < nVarNames; varIndex++) {
                System.out.println(this.getProgName() + ":   " + varNames[varIndex]);
            }
        }

        try {
            // All outputs share one geometry, so the first one defines the loop bounds. nSlices
            // here is the number of slice locations, not the input's total slice count.
            final int nSlices = this.outputImages[0].getTotalNSlices();
            final int nRows = this.outputImages[0].getNRows();
            final int nCols = this.outputImages[0].getNCols();

            // for speeding up:
            final int nVoxels = nSlices * nRows * nCols;
            final int nVoxelsPerSlice = nRows * nCols;

            for (int imageIndex = 0; imageIndex < this.independentVarValues.length; imageIndex++) {
                // A single 4D input gives every contrast the same pixel type. Multiple inputs are
                // indexed one per value, which assumes one image per value.
                if (nImages == 1) { // single 4D input image
                    pixDataTypes[imageIndex] = inputImages[0].getPixelDataType();
                } else { // all the inputs are 3D images
                    pixDataTypes[imageIndex] = inputImages[imageIndex].getPixelDataType();
                }
                // only fitting to single values per pixel is supported
                if (pixDataTypes[imageIndex].getArrayElementsPerPixel() != 1) {
                    this.errorMessage = "cannot handle images of type " +
                            inputImages[imageIndex].getPixelDataType().toString();
                    return ExitStatus.INVALID_ARGUMENT;
                }
            }

            // construct mask:
            // make mask image if mask image is null
            if (this.maskImage == null) {
                try {
                    // Without a mask image, a mask is built from the inputs, using the masking
                    // flag, the BrainFinder threshold, the ROI file and the intensity threshold.
                    final DynamicMaskSelectorWorker worker =
                            new DynamicMaskSelectorWorker(frame,
                                    getProgName(),
                                    inputImages,
                                    this.maskingEnabled,
                                    this.brainFinderThreshold,
                                    this.maskFile,
                                    this.threshold,
                                    this.independentVarValues.length,
                                    nSlices,
                                    this.interleaved,
                                    0,
                                    0,
                                    this,
                                    this.verbose);
                    worker.execute();
                    // Blocks until mask creation finishes. An interrupt or execution failure from
                    // get is not caught here, so it falls through to the outer Throwable handler
                    // and returns INTERNAL_ERROR.
                    final ExitStatus status = worker.get();
                    switch (status) {
                        case NORMAL:
                            this.maskImage = worker.getMaskImage();
                            break;
                        case CANCELLED_BY_USER:
                            this.errorMessage = "cancelled";
                            return ExitStatus.CANCELLED_BY_USER;
                        default:
                            this.errorMessage = worker.errorMessage;
                            return status;
                    }
                } catch (InvalidArgumentException e) {
                    this.errorMessage = "analysis failed: " + e.getMessage();
                    return ExitStatus.INTERNAL_ERROR;
                } catch (InvalidImageException e) {
                    this.errorMessage = "analysis failed: " + e.getMessage();
                    return ExitStatus.INTERNAL_ERROR;
                } catch (CancellationException e) {
                    this.errorMessage = "cancelled";
                    return ExitStatus.CANCELLED_BY_USER;
                }
            }

            // for each slice, we are going to put the input pixels into an array of (slice)pixel values
            // for each contrast
            final Object[] slicePixelsForEachContrast = new Object[this.independentVarValues.length];

            // results for each slice are computed into this array of double values,
            // then copied back to the writable image:
            final double[][] fitVarsForSlice = new double[this.outputImages.length][nVoxelsPerSlice];

            // per-variable minima and maxima, used to reset the image ranges when finished:
            final int[] minRMSErrorDoubleBits = new int[nVarNames];
            // Integer.MAX_VALUE and Integer.MIN_VALUE are sentinels meaning nothing has been
            // recorded. A range is reset later only when both have changed.
            final int[] maxRMSErrorDoubleBits = new int[nVarNames];
            for (int varIndex = 0; varIndex < nVarNames; varIndex++) {
                minRMSErrorDoubleBits[varIndex] = Integer.MAX_VALUE;
                maxRMSErrorDoubleBits[varIndex] = Integer.MIN_VALUE;
            }

            // create the progress string
            final StringBuilder progressString = new StringBuilder();
            if (this.verbose) {
                // The printed progress text is kept in progressString so it can be erased later
                // with the same number of backspaces.
                progressString.append(LocaleIndependentFormats.NO_DP_PERCENTAGE_FORMAT.format(0.0));
                System.out.print(this.getProgName() + ": done " + progressString.toString());
            }

            // initialize fields for thread work:
            if (this.frame != null)
                this.monitor = new ProgressMonitor(this.frame,
                        "Image Fitter",
                        "Performing image fitting ...",
                        0,
                        100);

            // Do the fitting over several threads:
            for (int sliceIndex = 0; sliceIndex < nSlices; sliceIndex++) {
                // each thread does a subset of the voxels for this slice

                final ExecutorService executor = Executors.newFixedThreadPool(nThreads);

                final int sliceThree = sliceIndex;

                int voxelsPerThread;
                // Each task gets at least 100 voxels. For example, 65536 voxels over 10 threads
                // gives 6553 per task, and the last task runs from 58977 to 65536, taking the
                // 6559-voxel remainder.
                if (nVoxelsPerSlice / nThreads < 100)
                    voxelsPerThread = 100; // make sure we have at least 100 voxels per thread
                else
                    voxelsPerThread = nVoxelsPerSlice / nThreads;

                // put the slice pixels values into a separate array for each contrast
                for (int contrastIndex = 0; contrastIndex < this.independentVarValues.length; contrastIndex++)
                    try {
                        // Masked pixels for this slice location are extracted once per contrast
                        // and shared by all tasks for the slice.
                        slicePixelsForEachContrast[contrastIndex] =
                                MultiContrastAnalysisFrame.getSlicePix(sliceIndex,
                                        contrastIndex,
                                        inputImages,
                                        interleaved,
                                        nSlices,
                                        this.maskImage,
                                        "independent variable",
                                        false);
                    } catch (InvalidImageException ex) {
                        this.errorMessage = "problem getting pixels from input image: " + ex.getMessage();
                        return ExitStatus.INVALID_IMAGE_ERROR;
                    }

                for (int threadIndex = 0; threadIndex < nThreads; threadIndex++) {
                    final int startPixel = threadIndex * voxelsPerThread;
                    final int endPixel; // end is not inclusive
                    // The last task always ends at nVoxelsPerSlice, so any remainder from the
                    // integer division goes to it.
                    if (threadIndex == nThreads - 1) // this is the last one
                        endPixel = nVoxelsPerSlice;
                    else
                        endPixel = startPixel + voxelsPerThread;

                    // each thread fits its own range of voxels:
                    final Thread thread =
                            new FittingThread(this,
                                    startPixel,
                                    endPixel,
                                    nCols,
                                    voxelsPerThread,
                                    sliceThree,
                                    nRows,
                                    nThreads,
                                    nVoxels,
                                    progressString,
                                    pixDataTypes,
                                    slicePixelsForEachContrast,
                                    fitVarsForSlice,
                                    nVarNames);
                    thread.setUncaughtExceptionHandler(ErrorReporter.uncaughtExceptionHandler);

                    executor.submit(thread);

                } // end loop over threads

                // This will make the executor accept no new threads
                // and finish all existing threads in the queue:
                executor.shutdown();

                // wait for all threads to finish:
                try {
                    // Waits at most 600 seconds for this slice's tasks before copying the results.
                    executor.awaitTermination(100 * 6, TimeUnit.SECONDS);

                } catch (java.lang.InterruptedException e) {
                    // This is thrown outside the cancel check below, so it reaches the outer
                    // Throwable handler and returns INTERNAL_ERROR.
                    throw new CancelledException("interrupted");
                }

                // check for cancel
                try {
                    // Cancellation is checked only between slices. Returning here still runs the
                    // finally block, which writes whatever slices have been filled.
                    this.checkCancelled();
                } catch (CancelledException e) {
                    return ExitStatus.CANCELLED_BY_USER;
                }

                // all threads have finished

                try {
                    for (int varIndex = 0; varIndex < nVarNames; varIndex++) {
                        final PixelDataType pixelDataType = this.outputImages[varIndex].getPixelDataType();
                        // copy the results into the output image
                        this.outputImages[varIndex].putSlice(PixelDataType.DOUBLE.coerce(fitVarsForSlice[varIndex],
                                pixelDataType,
                                true), sliceIndex);
                    }
                    if (this.outputImages.length > nVarNames) { // also RMS error image
                        // The RMS error image sits at the last index and is always stored as
                        // float, whatever the variable images use.
                        this.outputImages[this.outputImages.length - 1].putSlice(PixelDataType.DOUBLE.coerce(fitVarsForSlice[this.outputImages.length - 1],
                                PixelDataType.FLOAT,
                                true), sliceIndex);
                    }
                } catch (InvalidImageException e) {
                    this.errorMessage = "problem writing pixels to output image: " + e.getMessage();
                    return ExitStatus.IMAGE_WRITE_ERROR;
                }
            } // end of loop over slices

            if (this.verbose) {
                // Erases the progress text with one backspace per character before printing the
                // final 100%.
                for (int charIndex = 0; charIndex < progressString.length(); charIndex++)
                    System.out.print("\b");
                System.out.println("100%");
            }

            // reset image minimum and maxima:
            try {
                for (int varIndex = 0; varIndex < nVarNames; varIndex++) {
                    // Only variables whose minimum and maximum have both moved off their sentinels
                    // get a new range.
                    if (minRMSErrorDoubleBits[varIndex] != Integer.MAX_VALUE &&
                            maxRMSErrorDoubleBits[varIndex] != Integer.MIN_VALUE)
                        this.outputImages[varIndex].setMinMax(minRMSErrorDoubleBits[varIndex], maxRMSErrorDoubleBits[varIndex]);
                }
            } catch (InvalidImageException e) {
            }
        } catch (final OutOfMemoryError ex) {
            // Out-of-memory during fitting has its own exit status. Any other throwable is
            // reported and mapped to INTERNAL_ERROR.
            this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
            return ExitStatus.OUT_OF_MEMORY;
        } catch (final Throwable t) {
            ErrorReporter.report(t);
            this.errorMessage = t.toString();
            return ExitStatus.INTERNAL_ERROR;
        } finally {
            // The finally block runs on every exit, including early returns and errors. It closes
            // the monitor and the inputs, then writes and closes the outputs.
            if (this.monitor != null)
                this.monitor.close();

            // close the input image(s)
            for (int inputIndex = 0; inputIndex < nImages; inputIndex++) {
                // close the input image
                try {
                    this.inputImages[inputIndex].close();
                } catch (InvalidImageException e) {
                    // do nothing
                } catch (IOException e) {
                    // do nothing
                }
            }

            // output the images
            for (int im = 0; im < nVarNames; im++) {
                // Each variable image is named by adding that variable's name as a suffix to
                // the base name. The RMS image uses the suffix "RMSError".
                outputsWritten &= writeOutputImage(outputImages[im], varNames[im]);
            }
            if (outputImages.length > nVarNames)
                outputsWritten &= writeOutputImage(outputImages[outputImages.length - 1], "RMSError");
        }
        return outputsWritten ? ExitStatus.NORMAL : ExitStatus.IMAGE_WRITE_ERROR;
    }

    /**
     * Writes one output image and closes it, recording the first problem in errorMessage.
     *
     * @param image  the output image.
     * @param suffix the suffix added to the base name to give the file name.
     * @return true if the image was written and closed.
     */
    private boolean writeOutputImage(final WritableImage image, final String suffix) {
        try {
            try {
                image.write(ImageName.addSuffix(outputBaseName, suffix));
            } finally {
                image.close();
            }
            return true;
        } catch (InvalidImageException e) {
            if (this.errorMessage == null)
                this.errorMessage = "problem writing output image: " + e.getMessage();
            return false;
        } catch (IOException e) {
            if (this.errorMessage == null)
                this.errorMessage = "problem writing output image: " + e.getMessage();
            return false;
        }
    }

    @Override
    public void done() {
        if (this.frame != null) {
            this.frame.removeActionWorker(this);
            // "fitting complete" is shown first, so any error message shown below replaces it on
            // the status line.
            this.frame.showStatus("fitting complete");
        }
        super.done();
        if (this.errorMessage != null && this.frame != null) {
            this.frame.showStatus(this.errorMessage);
            // The error is always put on the status line. The dialog is shown only when not
            // suppressed.
            if (!this.suppressErrorDialog)
                this.frame.showError(this.errorMessage);
        }
    }

}
