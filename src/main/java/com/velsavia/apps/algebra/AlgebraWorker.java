package com.velsavia.apps.algebra;

import com.velsavia.apps.mask.MaskerWorker;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.display.ImageViewer;
import com.velsavia.e.Parameter;
import com.velsavia.e.Expression;
import com.velsavia.e.ExpressionParser;
import com.velsavia.e.ExpressionException;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.swing.ProgressMonitor;

/**
 * Class that implements AlgebraWorker, to perform an arbitrary algebraic operation on N input images.
 */
public final class AlgebraWorker extends MonitorWorker
{
    /**
     * The resource path for this package.
     */
    static final String resourcePath = "/com/velsavia/apps/algebra";

    /**
     * The parent frame (if there is one) of this AlgebraWorker.
     */
    final ActionFrame frame;

    /**
     * An optional panel to display the image that is created by this Algebra action.
     */
    final ImageViewer imageCache;

    /**
     * The input images to be operated on.
     */
    final ReadableImage[] inputImages;

    /**
     * The output resulting image.
     */
    WritableImage outputImage;

    /**
     * The lower limit.
     */
    Double lowerLimit;

    /**
     * The upper limit.
     */
    Double upperLimit;

    /**
     * The algebra expression.
     */
    final Expression expression;

    /**
     * The variables named in the expression.
     */
    List variables;

    /**
     * The optional threshold value.
     */
    final Double threshold;

    /**
     * True if dynamic masks are to be selected.
     */
    private final boolean selectMasks;

    /**
     * The masking parameter passed to the dynamic mask selector.
     */
    private final Float maskParameter;

    /**
     * The optional mask image to use.
     */
    private ReadableImage maskImage;

    /**
     * The output mask file.
     */
    private final File maskFile;

    /**
     * If true, discard the output image rather than keeping it cached in memory.
     */
    final boolean discardOutput;

    /**
     * Flag to determine whether or not to be verbose.
     */
    final boolean verbose;

    /**
     * Constructor - also checks arguments.
     *
     * @param expressionString the mathematical expression to use. The mathematical expression is defined in terms
     *                         of the given variables, which correspond to the voxel intensities of the input images.
     * @param threshold        if non-null, and if the value of all N input images are less than this value, then
     *                         the output value will be set to 0.0.
     * @param lowerLimit       the lower limit for the output image.
     * @param upperLimit       the upper limit for the output image.
     * @param inputImages      the array of input images to be operated on.
     * @param variables        the variable names to use.
     * @param selectMasks      if true, dynamic masks are selected.
     * @param maskParameter    the masking parameter passed to the dynamic mask selector.
     * @param maskImage        if non-null, the mask to use.
     * @param maskFile         the output mask file.
     * @param outputFileName   the file name for the output image file. If non-null, the output will be written
     *                         to this file rather than retained in memory.
     * @param useFloat         if true, use floating point data type, else use a data type derived from the <code>inputImages</code>.
     * @param verbose          if true, print out some information
     * @throws InvalidArgumentException if any of the arguments are invalid.
     */
    public AlgebraWorker(final String expressionString,
                         final Double threshold,
                         final Double lowerLimit,
                         final Double upperLimit,
                         final ReadableImage[] inputImages,
                         final String[] variables,
                         final boolean selectMasks,
                         final Float maskParameter,
                         final ReadableImage maskImage,
                         final File maskFile,
                         final String outputFileName,
                         final boolean useFloat,
                         final boolean verbose)
        throws InvalidArgumentException
    {
        // A non-null output file name turns on discardOutput, so the result goes to that file and
        // is not kept in memory.
        this(expressionString,
             threshold,
             lowerLimit,
             upperLimit,
             inputImages,
             variables,
             (ActionFrame)null,
             (ImageViewer)null,
             selectMasks,
             maskParameter,
             maskImage,
             maskFile,
             outputFileName,
             useFloat,
             outputFileName != null,
             verbose);
    }

    /**
     * Constructor - also checks arguments.
     *
     * @param expressionString the mathematical expression to use. The mathematical expression is defined in terms
     *                         of the given variables, which correspond to the voxel intensities of the input images.
     * @param threshold        if non-null, and if the value of all N input images are less than this value, then
     *                         the output value will be set to 0.0.
     * @param lowerLimit       the lower limit for the output image.
     * @param upperLimit       the upper limit for the output image.
     * @param inputImages      the array of input images to be operated on.
     * @param variables        the variable names to use.
     * @param frame            the parent Frame.
     * @param imageCache       optional image cache.
     * @param selectMasks      if true, dynamic masks are selected.
     * @param maskParameter    the masking parameter passed to the dynamic mask selector.
     * @param maskImage        if non-null, the mask to use.
     * @param maskFile         the output mask file.
     * @param useFloat         if true, use floating point data type, else use a data type derived from the <code>inputImages</code>.
     * @param discardOutput    if true, the output will be written to a file rather than retained in memory.
     * @throws InvalidArgumentException if any of the arguments are invalid.
     */
    public AlgebraWorker(final String expressionString,
                         final Double threshold,
                         final Double lowerLimit,
                         final Double upperLimit,
                         final ReadableImage[] inputImages,
                         final String[] variables,
                         final ActionFrame frame,
                         final ImageViewer imageCache,
                         final boolean selectMasks,
                         final Float maskParameter,
                         final ReadableImage maskImage,
                         final File maskFile,
                         final boolean useFloat,
                         final boolean discardOutput)
        throws InvalidArgumentException
    {
        // Verbose output is always off from this constructor, and no output file name is passed
        // on.
        this(expressionString,
             threshold,
             lowerLimit,
             upperLimit,
             inputImages,
             variables,
             frame,
             imageCache,
             selectMasks,
             maskParameter,
             maskImage,
             maskFile,
             (String)null,
             useFloat,
             discardOutput,
             false);
    }

    /**
     * Constructor - also checks arguments.
     *
     * @param expressionString the mathematical expression to use. The mathematical expression is defined in terms
     *                         of the given variables, which correspond to the voxel intensities of the input images.
     * @param threshold        if non-null, and if the value of all N input images are less than this value, then
     *                         the output value will be set to 0.0.
     * @param lowerLimit       the lower limit for the output image.
     * @param upperLimit       the upper limit for the output image.
     * @param inputImages      the array of input images to be operated on.
     * @param variables        the variable names to use.
     * @param frame            the parent Frame.
     * @param imageCache       optional image cache.
     * @param selectMasks      if true, dynamic masks are selected.
     * @param maskParameter    the masking parameter passed to the dynamic mask selector.
     * @param maskImage        if non-null, the mask to use.
     * @param maskFile         the output mask file.
     * @param outputFileName   the file name for the output image file. Only used if <code>discardOutput</code> is true.
     * @param useFloat         if true, use floating point data type, else use a data type derived from the <code>inputImages</code>.
     * @param discardOutput    if true, the output will be written to a file rather than retained in memory.
     * @param verbose          if true, print out some information
     * @throws InvalidArgumentException if any of the arguments are invalid.
     */
    AlgebraWorker(final String expressionString,
                  final Double threshold,
                  final Double lowerLimit,
                  final Double upperLimit,
                  final ReadableImage[] inputImages,
                  final String[] variables,
                  final ActionFrame frame,
                  final ImageViewer imageCache,
                  final boolean selectMasks,
                  final Float maskParameter,
                  final ReadableImage maskImage,
                  final File maskFile,
                  final String outputFileName,
                  final boolean useFloat,
                  final boolean discardOutput,
                  final boolean verbose)
        throws InvalidArgumentException
    {
        super(frame, "Algebra");

        this.frame = frame;
        this.imageCache = imageCache;
        this.verbose = verbose;

        for (int i = 0; i < variables.length; i++)
        {
            // Reserved names are rejected before parsing, and the frame status is updated so the
            // user sees why.
            if (ExpressionParser.isReservedName(variables[i]))
            {
                if (frame != null)
                    frame.showStatus("reserved variable name");

                throw new InvalidArgumentException("variable " + variables[i] + " is a reserved name");
            }
        }

        // The expression must be built before the output image, because createOutputImage writes
        // this.expression into the audit information. createExpression also fills this.variables
        // as a side effect.
        this.expression = this.createExpression(expressionString, variables, this.frame);

        this.selectMasks = selectMasks;
        this.maskParameter = maskParameter;
        this.maskImage = maskImage;
        this.maskFile = maskFile;
        this.discardOutput = discardOutput;
        this.outputImage = this.createOutputImage(inputImages,
                                                  outputFileName,
                                                  useFloat,
                                                  discardOutput);

        this.threshold = threshold;

        // sanity check
        if (lowerLimit != null && upperLimit != null && upperLimit <= lowerLimit)
        {
            throw new InvalidArgumentException("invalid limits");
        }

        this.lowerLimit = lowerLimit;
        this.upperLimit = upperLimit;
        this.inputImages = inputImages;
    }

    /**
     * Creates the expression from its string, registering the variables as parameters.
     */
    Expression createExpression(final String expressionString,
                                final String[] variables,
                                final ActionFrame frame)
        throws InvalidArgumentException
    {
        final ExpressionParser parser = new ExpressionParser();
        final List parameters = new LinkedList();
        for (int i = 0; i < variables.length; i++)
            parameters.add(new Parameter(variables[i], 0.0));
        parser.setParameters(parameters);
        // This list holds the same Parameter objects given to the parser, in the order of the
        // variable names. doInBackground sets their values voxel by voxel before each evaluation.
        this.variables = parameters;
        try
        {
            final Expression toReturn = parser.parse(expressionString);
            return toReturn.expand(); // expand any defined parameters
        }
        catch (ExpressionException e)
        {
            if (frame != null)
                frame.showStatus(e.getMessage());
            // Parse errors are rethrown as InvalidArgumentException, keeping the original as the
            // cause.
            throw new InvalidArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Creates the output image.
     *
     * @param inputImages    the input images to use.
     * @param outputFileName the file name for the output image file. Only used if <code>discardOutput</code> is true.
     * @param useFloat       if true, create the output image as float, else with the data type of the first image.
     * @param discardOutput  if true, the output will be written to a file rather than retained in memory.
     * @return the created image.
     */
    WritableImage createOutputImage(final ReadableImage[] inputImages,
                                    final String outputFileName,
                                    final boolean useFloat,
                                    final boolean discardOutput)
        throws InvalidArgumentException
    {
        final int nInputImages = inputImages.length;
        // An empty input array is rejected here, so all later code can rely on inputImages[0]
        // existing.
        if (nInputImages < 1)
        {
            if (this.frame != null)
                this.frame.showStatus("no input images");

            throw new InvalidArgumentException("no input images");
        }

        // sanity check on sizes of images
        for (int i = 1; i < nInputImages; i++)
        {
            if (inputImages[i].getTotalNSlices() != inputImages[0].getTotalNSlices())
            {
                throw new InvalidArgumentException("invalid input image " + (i + 1) + ":  " +
                                                   "total number of image slices (" + inputImages[i].getTotalNSlices() + ") " +
                                                   "is different from first image " +
                                                   "(" + inputImages[0].getTotalNSlices() + ")");
            }

            if (inputImages[i].getNRows() != inputImages[0].getNRows())
            {
                throw new InvalidArgumentException("invalid input image " + (i + 1) + ":  " +
                                                   "number of image rows (" + inputImages[i].getNRows() + ") " +
                                                   "is different from first image " +
                                                   "(" + inputImages[0].getNRows() + ")");
            }

            if (inputImages[i].getNCols() != inputImages[0].getNCols())
            {
                throw new InvalidArgumentException("invalid input image " + (i + 1) + ":  " +
                                                   "number of image columns (" + inputImages[i].getNCols() + ") " +
                                                   "is different from first image " +
                                                   "(" + inputImages[0].getNCols() + ")");
            }

        }

        try
        {
            // create the output image, by copying the first input image
            final PixelDataType dataType;
            // Without useFloat the output takes the first image's data type, and results are
            // stored in that type whatever the other inputs use.
            if (useFloat)
                dataType = PixelDataType.FLOAT;
            else
                dataType = inputImages[0].getPixelDataType();
            final WritableImage toReturn =
                ImageUtils.getWritableImage(inputImages[0],
                                            ImageUtils.getWritableImageClass(inputImages[0].getClass()),
                                            inputImages[0].getTotalNSlices(),
                                            dataType);

            // set the intensity re-scaling parameters so that output values map 1-1 with what is in the
            // array.
            toReturn.setIntensityRescale(new float[]{1.0f, 0.0f});

            // set the data for the other fields from the first input image
            Float pixelXSize = null;
            Float pixelYSize = null;
            Float pixelZSize = null;
            Float timeBetweenFrames = null;
            try
            {
                pixelXSize = inputImages[0].getPixelXSize();
            }
            catch (ParameterNotSetException e)
            {
                // leave unset
            }
            try
            {
                pixelYSize = inputImages[0].getPixelYSize();
            }
            catch (ParameterNotSetException e)
            {
                // leave unset
            }
            try
            {
                pixelZSize = inputImages[0].getPixelZSize();
            }
            catch (ParameterNotSetException e)
            {
                // leave unset
            }
            try
            {
                timeBetweenFrames = inputImages[0].getTimeBetweenFrames();
                if (timeBetweenFrames != null && timeBetweenFrames < 0.0f)
                    timeBetweenFrames = 0.0f; // no negative time between frames
            }
            catch (ParameterNotSetException e)
            {
                // leave unset
            }
            // Entries stay null where the first image had no value. The order is X, Y, Z, then
            // time between frames.
            toReturn.setPixelSpacing(new Float[]{pixelXSize, pixelYSize, pixelZSize, timeBetweenFrames});

            toReturn.setImageOrientationPositionPatient(inputImages[0].getImageOrientationPatient(),
                                                        inputImages[0].getImagePositionPatient(),
                                                        true);
            // information about this algebra action
            toReturn.appendAuditInfo("Vendor", "Acme_Imaging_Co");
            toReturn.appendAuditInfo("Class that created this image", "Algebra");
            toReturn.appendAuditInfo("Build version", Build.getVersion());
            toReturn.appendAuditInfo("Algebra expression", this.expression.toString());
            toReturn.appendAuditInfo("Threshold", (this.threshold == null) ? "none" : Double.toString(this.threshold));
            toReturn.appendAuditInfo("Limit min", (this.lowerLimit == null) ? "none" : Double.toString(this.lowerLimit));
            toReturn.appendAuditInfo("Limit max", (this.upperLimit == null) ? "none" : Double.toString(this.upperLimit));

            // This builds a comma-separated list of input names, with <unknown> for any missing
            // one, e.g. "a,<unknown>,c" for three inputs where the second has no suggested name.
            StringBuilder name = null;
            if (inputImages[0].getSuggestedFileName() == null)
            {
                name = new StringBuilder("<unknown>");
            }
            else
            {
                name = new StringBuilder(inputImages[0].getSuggestedFileName());
            }
            for (int i = 1; i < inputImages.length; i++)
            {
                if (inputImages[i].getSuggestedFileName() == null)
                {
                    name.append(",<unknown>");
                }
                else
                {
                    name.append("," + inputImages[i].getSuggestedFileName());
                }
            }

            toReturn.appendAuditInfo("Input images", name.toString());

            if (discardOutput)
            {
                // The new image is written to disk straight away and then reopened from the name
                // the writer returns, which may differ from outputFileName. Later putSlice calls
                // then go to that file-backed image instead of one held in memory.
                final String newFileName = ImageWriter.write(toReturn, outputFileName, false, this.frame);
                toReturn.close();
                return ImageUtils.getWritableImage(newFileName);
            }
            return toReturn;
        }
        catch (InvalidImageException e)
        {
            if (this.frame != null)
                this.frame.showStatus(e.getMessage());
            throw new InvalidArgumentException(e.getMessage(), e);
        }
        catch (IOException e)
        {
            if (this.frame != null)
                this.frame.showStatus(e.getMessage());
            throw new InvalidArgumentException(e.getMessage(), e);
        }
        catch (CancelledException e)
        {
            if (this.frame != null)
                this.frame.showStatus(e.getMessage());
            throw new InvalidArgumentException(e.getMessage(), e);
        }
        catch (OutOfMemoryError e)
        {
            if (this.frame != null)
                this.frame.showStatus("out of memory");

            throw new InvalidArgumentException("not enough memory for result");
        }
    }

    /**
     * Applies the algebra expression and threshold to the input images.
     */
    @Override
    public ExitStatus doInBackground()
    {
        double voxelValue, result;
        int intResult;

        boolean thresholded;
        PixelDataType outputDataType;
        Object[] segArray;
        Object outputSlice;
        int sliceNo;
        // These are sentinels that the first stored voxel replaces.
        int iMin = Integer.MAX_VALUE; // ImageMin
        int iMax = Integer.MIN_VALUE; // ImageMax
        ExitStatus exitStatus;

        // Running just below normal priority lets other threads, such as the event thread, be
        // scheduled ahead of the long per-voxel loop.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

        final int nInputs = this.inputImages.length;
        int percentDone = 0;
        float fraction = 0.0f;

        try
        {
            // get dimensions of the output image
            final int nSlices = this.outputImage.getTotalNSlices();
            final int nRows = this.outputImage.getNRows();
            final int nCols = this.outputImage.getNCols();
            final int nVoxels = nSlices * nRows * nCols;
            final int nPixels = nRows * nCols;

            // allocate a slice buffer for each input image
            segArray = new Object[nInputs];
            for (int inputNo = 0; inputNo < nInputs; inputNo++)
            {
                final PixelDataType dataType = this.inputImages[inputNo].getPixelDataType();
                // Types that use more than one array element per pixel are rejected before any
                // mask selection or output writing starts.
                if (dataType.getArrayElementsPerPixel() > 1)
                {
                    this.errorMessage = "cannot handle images of type " + dataType.toString();
                    exitStatus = ExitStatus.INVALID_ARGUMENT;
                    return exitStatus;
                }
                segArray[inputNo] = dataType.getPixels(null, nPixels);
            }

            // A dynamic mask is built only when no mask image was supplied. If the selector hands
            // back no mask image, the masking step below is skipped.
            if (this.maskImage == null)
            {
                // run the DynamicMaskSelectorWorker to create the mask image
                try
                {
                    final DynamicMaskSelectorWorker dynamicMaskSelector =
                        new DynamicMaskSelectorWorker(this.frame,
                                                      this.getProgName(),
                                                      this.inputImages,
                                                      this.selectMasks,
                                                      this.maskParameter,
                                                      this.maskFile,
                                                      this.threshold,
                                                      this.inputImages.length,
                                                      nSlices,
                                                      false,
                                                      0,
                                                      0,
                                                      this,
                                                      this.verbose);
                    dynamicMaskSelector.execute();
                    // get() blocks this background thread until the selector finishes. An
                    // InterruptedException or ExecutionException from it falls through to the
                    // Throwable handler below.
                    exitStatus = dynamicMaskSelector.get();
                    switch (exitStatus)
                    {
                        case NORMAL:
                            this.maskImage = dynamicMaskSelector.getMaskImage();
                            break;
                        case CANCELLED_BY_USER:
                            // Cancelling this worker as well makes isCancelled() true in the
                            // finally block, which stops the unfinished output from being
                            // displayed.
                            this.cancel(false);
                            return ExitStatus.CANCELLED_BY_USER;
                        default:
                            // Any other selector status is passed on unchanged, without setting
                            // errorMessage.
                            return exitStatus;
                    }
                }
                catch (InvalidArgumentException e)
                {
                    this.errorMessage = "analysis failed: " + e.getMessage();
                    exitStatus = ExitStatus.INTERNAL_ERROR;
                    return exitStatus;
                }
                catch (InvalidImageException e)
                {
                    this.errorMessage = "analysis failed: " + e.getMessage();
                    exitStatus = ExitStatus.INTERNAL_ERROR;
                    return exitStatus;
                }
                catch (CancellationException e)
                {
                    // get() throws CancellationException when the selector itself was cancelled.
                    this.errorMessage = "cancelled";
                    exitStatus = ExitStatus.CANCELLED_BY_USER;
                    return exitStatus;
                }
            }

            // can now apply the algebra expression to the output image
            outputDataType = this.outputImage.getPixelDataType();
            // One output buffer serves every slice. Each of its pixels is overwritten before
            // putSlice, so it needs no clearing between slices.
            outputSlice = outputDataType.getPixels(null, nCols * nRows);

            // Prints the starting percentage that the backspacing below later overwrites.
            if (this.verbose)
                System.out.print(this.getProgName() + ": done " +
                                 LocaleIndependentFormats.NO_DP_PERCENTAGE_FORMAT.format(percentDone / 100.0f));
            if (this.frame != null)
                monitor = new ProgressMonitor(this.frame,
                                              "Image Algebra",
                                              "Performing image algebra ...",
                                              0,
                                              99);

            for (sliceNo = 0; sliceNo < nSlices; sliceNo++)
            {
                // read the slice into memory
                for (int imageNo = 0; imageNo < nInputs; imageNo++)
                {
                    try
                    {
                        segArray[imageNo] = MultiContrastAnalysisFrame.getSlicePix(sliceNo,
                                                                                   imageNo,
                                                                                   this.inputImages,
                                                                                   false,
                                                                                   nSlices,
                                                                                   (ReadableImage)null,
                                                                                   "variable",
                                                                                   false);
                    }
                    catch (InvalidImageException e)
                    {
                        this.errorMessage = "problem getting pixels for input image " + (imageNo + 1) + ": " + e.getMessage();
                        exitStatus = ExitStatus.INVALID_IMAGE_ERROR;
                        return exitStatus;
                    }
                }

                // rowNo indexes a single pixel within the slice, running over all nRows * nCols
                // pixels.
                for (int rowNo = 0; rowNo < nPixels; rowNo++)
                {
                    // This is the fraction of voxels done so far, counting the current one.
                    // Example: 2 slices of 10 by 10 give nPixels 100 and nVoxels 200, and slice 1,
                    // pixel 49 gives (100 + 49 + 1) / 200 = 0.75.
                    fraction = ((float)sliceNo * nPixels + rowNo + 1.0f) / nVoxels;

                    // check if the user is cancelling the calculation
                    this.checkCancelled();

                    // update the progress bar
                    if ((int)(fraction * 100.0f) != percentDone)
                    {
                        this.checkCancelled(LocaleIndependentFormats.NO_DP_PERCENTAGE_FORMAT.format(fraction) + " complete",
                                            (int)(fraction * 100.0f));
                        if (this.verbose)
                        {
                            // This backspaces as many characters as the previous percentage took,
                            // so the new percentage overwrites it in place.
                            for (int i = 0; i < LocaleIndependentFormats.NO_DP_PERCENTAGE_FORMAT.format(percentDone / 100.0f).length(); i++)
                                System.out.print("\b");
                            System.out.print(LocaleIndependentFormats.NO_DP_PERCENTAGE_FORMAT.format(fraction));
                        }
                        percentDone = (int)(fraction * 100.0f);
                    }

                    // express value of all input images at this slice location
                    // in value of variables
                    thresholded = true;
                    for (int varNo = 0; varNo < nInputs; varNo++)
                    {
                        voxelValue = this.inputImages[varNo].getPixelDataType().getDoubleValue(segArray[varNo], rowNo);
                        if (this.threshold == null || voxelValue >= this.threshold)
                            thresholded = false;
                        ((Parameter)this.variables.get(varNo)).setValue(voxelValue);
                    }

                    // calculate the image algebra result
                    if (thresholded)
                        result = 0.0;
                    else
                        result = this.expression.evaluate();

                    // apply limits
                    if (this.lowerLimit != null && result < this.lowerLimit)
                        result = this.lowerLimit;
                    if (this.upperLimit != null && result > this.upperLimit)
                        result = this.upperLimit;

                    // store the result
                    outputDataType.setValue(outputSlice, rowNo, result);

                    // The value is read back from the slice rather than taken from result, so the
                    // min and max reflect what the output data type actually stored, truncated to
                    // int. For example, a float 2.7 is counted as 2.
                    intResult = (int)outputDataType.getDoubleValue(outputSlice, rowNo);
                    if (intResult < iMin)
                        iMin = intResult;
                    if (intResult > iMax)
                        iMax = intResult;

                } // for each voxel in slice

                // The mask is applied to the finished slice, zeroing output pixels outside it
                // before the slice is stored.
                if (this.maskImage != null)
                    // apply the mask, zeroing pixels outside it
                    MaskerWorker.applyMask(outputSlice,
                                           outputDataType,
                                           this.maskImage.getSlice(sliceNo),
                                           this.maskImage.getPixelDataType(),
                                           nPixels,
                                           MaskAction.MASK_OUTSIDE,
                                           0.0);

                try
                {
                    this.outputImage.putSlice(outputSlice, sliceNo);
                }
                catch (InvalidImageException e)
                {
                    this.errorMessage = "problem writing pixels to output image: " + e.getMessage();
                    exitStatus = ExitStatus.INVALID_IMAGE_ERROR;
                    return exitStatus;
                }

            } // for each slice
            if (this.verbose)
                System.out.println("");

            // Both sentinels are still unchanged only if no voxel was processed, and then no
            // min/max is set.
            if (iMin != Integer.MAX_VALUE && iMax != Integer.MIN_VALUE)
                try
                {
                    // Failure to record the range does not fail the run.
                    this.outputImage.setMinMax(iMin, iMax);
                }
                catch (InvalidImageException e) // non-fatal
                {
                    // ignored
                }

            exitStatus = ExitStatus.NORMAL;
            return exitStatus;

        }
        catch (CancelledException e)
        {
            exitStatus = ExitStatus.CANCELLED_BY_USER;
            return exitStatus;
        }
        catch (OutOfMemoryError e)
        {
            this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
            exitStatus = ExitStatus.OUT_OF_MEMORY;
            return exitStatus;
        }
        catch (Throwable e)
        {
            ErrorReporter.report(e);
            this.errorMessage = e.toString();
            exitStatus = ExitStatus.INTERNAL_ERROR;
            return exitStatus;
        }
        finally
        {
            // Input images are closed on every exit path, including errors and cancellation, so
            // the caller cannot read them after the worker has run.
            for (int inputNo = 0; inputNo < nInputs; inputNo++)
                try
                {
                    this.inputImages[inputNo].close();
                }
                catch (InvalidImageException | IOException e)
                {
                    // not much we can do
                }
            try
            {
                // With discardOutput the image is closed and nulled, so getOutputImage returns
                // null afterwards.
                if (this.discardOutput) // throw away the output image
                {
                    this.outputImage.close();
                    this.outputImage = null;
                }
                else if (!this.isCancelled() && this.errorMessage == null && this.imageCache != null)
                {
                    this.outputImage.setSuggestedFileName("AlgebraOutputImage");
                    // If the viewer declines to unload its current image, the new result is not
                    // displayed.
                    if (this.imageCache.unloadImage())
                        this.imageCache.displayImage(this.outputImage);
                }
            }
            catch (IOException | InvalidImageException e2)
            {
                this.errorMessage = "problem closing output image: " + e2.getMessage();
                exitStatus = ExitStatus.IMAGE_WRITE_ERROR;
                // Returning from this finally block replaces whatever status the try or catch
                // blocks were about to return, and also drops any exception still in flight. A
                // failure to close or display the output is therefore the status the caller sees.
                return exitStatus;
            }
            // clean up resources
            this.variables = null;
        } // finally
    }

    /**
     * Post-execution tasks for the AlgebraWorker.
     */
    @Override
    public void done()
    {
        if (this.frame != null)
        {
            this.frame.removeActionWorker(this);
            this.frame.showStatus("calculation done");
        }

        super.done();

        // This is shown after "calculation done", so an error replaces that status message.
        if (this.errorMessage != null && this.frame != null)
        {
            this.frame.showStatus(this.errorMessage);
            this.frame.showError(this.errorMessage);
        }
    }

    /**
     * Gets the output image.
     *
     * @return the output image, or null if it has been discarded.
     */
    public WritableImage getOutputImage()
    {
        return this.outputImage;
    }
}
