package com.velsavia.apps.organise;

import com.velsavia.dicom.DCMImage;
import com.velsavia.display.ImageViewer;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MessageShower;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;

import javax.swing.ProgressMonitor;

/**
 * A SwingWorker that converts 3 greyscale images to RGB format.
 *
 */
class ToRGBWorker extends MonitorWorker
{
    private final ReadableImage inputImages[];
    /**
     * Per-channel mapping endpoints, indexed 0 red, 1 green, 2 blue. The min value maps to 0 and
     * the max value to 255.
     */
    private final double minIntensities[] = new double[3];
    private final double maxIntensities[] = new double[3];
    private final WritableImage outputImage;
    private final int nCols;
    private final int nRows;
    private final int nSlices;
    private final MessageShower messageShower;
    private final ImageViewer imageSink;
    private final boolean writeToFile;
    private final boolean verbose;
    private final PixelDataType pixelType;

    /**
     * Create a ToRGBWorker which writes the output image to file with certain intensity ranges.
     * <p>
     * The input images may be any type, but must be greyscale (non-RGB) format. <br>
     * The output image will be an RGB Analyze, NIFTI, DICOM or UNC image.
     * <p>
     * A file dialog box is always used to ask the user for the output file name.
     *
     * @param inputImages    a ReadableImage for each of the red, green and blue channels.
     *                       They should all have the same size.
     * @param redRange       Input red intensities that map to 0 and 255 in the red channel.
     *                       If set to <code>null</code> then these values will be set automatically to the 2 and 98 percentiles.
     * @param greenRange     Input green intensities that map to 0 and 255 in the green channel.
     *                       If set to <code>null</code> then these values will be set automatically to the 2 and 98 percentiles.
     * @param blueRange      Input blue intensities that map to 0 and 255 in the blue channel.
     *                       If set to <code>null</code> then these values will be set automatically to the 2 and 98 percentiles.
     * @param suggestedName  the suggested file name for the output image, or <code>null</code> if no suggestion
     *                       is made. The user will be invited to accept or change this name.
     * @param verbose        set this to produce verbose screen outputs to <code>System.out</code>.
     *
     * @throws InvalidImageException    for an invalid input image.
     * @throws CancelledException       if the user cancels the file dialog box.
     * @throws InvalidArgumentException for any other problem (such as invalid range).
     */
    ToRGBWorker(final ReadableImage[] inputImages,
                final double[] redRange,
                final double[] greenRange,
                final double[] blueRange,
                final String suggestedName,
                final boolean verbose)
            throws InvalidImageException, CancelledException, InvalidArgumentException
    {
        // The file-only form: no viewer and no frame, and a file dialog always asks for the name.
        this(inputImages,
                (MessageShower) null,
                (ImageViewer) null,
                redRange,
                greenRange,
                blueRange,
                suggestedName,
                true,
                verbose);
    }

    /**
     * Create a ToRGBWorker which sends the output image to an image viewer, or writes it to file,
     * with certain intensity ranges.
     * <p>
     * The input images may be any type, but must be greyscale (non-RGB) format. <br>
     * The output image will be an RGB Analyze, NIFTI, DICOM or UNC image.
     *
     * @param inputImages   a ReadableImage for each of the red, green and blue channels.
     *                      They should all have the same size.
     * @param messageShower the parent frame for dialog boxes, or <code>null</code> for running
     *                      as a command-line app. The status bar of this frame will be updated during the
     *                      conversion.
     * @param imageSink     the image viewer to which the new image will be added. Set this
     *                      to <code>null</code> to write the image to file instead.
     * @param redRange      Input red intensities that map to 0 and 255 in the red channel.
     *                      If set to <code>null</code> then these values will be set automatically to the 2 and 98 percentiles.
     * @param greenRange    Input green intensities that map to 0 and 255 in the green channel.
     *                      If set to <code>null</code> then these values will be set automatically to the 2 and 98 percentiles.
     * @param blueRange     Input blue intensities that map to 0 and 255 in the blue channel.
     *                      If set to <code>null</code> then these values will be set automatically to the 2 and 98 percentiles.
     * @param askForName    if <code>true</code> then the image is written to file, and a file dialog box will
     *                      be used to ask the user for the file name.
     *
     * @throws InvalidImageException    for an invalid input image.
     * @throws CancelledException       if the user cancels the file dialog box.
     * @throws InvalidArgumentException for any other problem (such as invalid range).
     */
    ToRGBWorker(final ReadableImage inputImages[],
                final MessageShower messageShower,
                final ImageViewer imageSink,
                final double redRange[],
                final double greenRange[],
                final double blueRange[],
                final boolean askForName)
            throws InvalidImageException, CancelledException, InvalidArgumentException
    {
        // A form with no suggested file name and no verbose output.
        this(inputImages,
                messageShower,
                imageSink,
                redRange,
                greenRange,
                blueRange,
                (String) null,
                askForName,
                false);
    }

    /**
     * Create a ToRGBWorker.
     *
     * @param inputImages    a ReadableImage for each of the red, green and blue channels.
     *                       They should all have the same size.
     * @param messageShower  the parent frame for dialog boxes, or <code>null</code> for running
     *                       as a command-line app. The status bar of this frame will be updated during the
     *                       conversion.
     * @param imageSink      the image viewer to which the new image will be added. Set this
     *                       to <code>null</code> to write the image to file instead.
     * @param redRange       Input red intensities that map to 0 and 255 in the red channel.
     *                       If set to <code>null</code> then these values will be set automatically to the 2 and 98 percentiles.
     * @param greenRange     Input green intensities that map to 0 and 255 in the green channel.
     *                       If set to <code>null</code> then these values will be set automatically to the 2 and 98 percentiles.
     * @param blueRange      Input blue intensities that map to 0 and 255 in the blue channel.
     *                       If set to <code>null</code> then these values will be set automatically to the 2 and 98 percentiles.
     * @param fileName       if not <code>null</code>, this string will be suggested as the file name for the
     *                       output image. This will only be used if the user is asked for a file name.
     * @param askForFileName if <code>true</code> then a file dialog box will be used to ask the user for
     *                       the file name.
     * @param verbose        set this to produce verbose screen outputs to <code>System.out</code>.
     *
     * @throws InvalidImageException    for an invalid input image.
     * @throws CancelledException       if the user cancels the file dialog box.
     * @throws InvalidArgumentException for any other problem (such as invalid range).
     */
    ToRGBWorker(final ReadableImage inputImages[],
                final MessageShower messageShower,
                final ImageViewer imageSink,
                final double redRange[],
                final double greenRange[],
                final double blueRange[],
                final String fileName,
                final boolean askForFileName,
                final boolean verbose)
            throws InvalidImageException, CancelledException, InvalidArgumentException
    {
        // initialise the monitor worker
        super(messageShower == null ? null : messageShower.getParentComponent(), "ToRGB");

        // set parameters
        this.messageShower = messageShower;
        this.imageSink = imageSink;
        this.verbose = verbose;

        // check valid ranges
        for (int i = 0; i < 3; i++)
        {
            // The loop index picks the channel: 0 red, 1 green, 2 blue. Arrays indexed by channel
            // always follow this order.
            double range[] = null;
            switch (i)
            {
                case 0:
                    range = redRange;
                    break;

                case 1:
                    range = greenRange;
                    break;

                case 2:
                    range = blueRange;
            }
            if (range == null)
            { // calculate the ranges automatically
                final Histogram h = new Histogram(inputImages[i].getPix(),
                        inputImages[i].getPixelDataType());
                // The 2nd and 98th percentiles of the cumulative histogram, so the outer 2% at
                // each end saturate to 0 and 255.
                range = new double[]{h.getCumulativeIntensity(0.02f, true), h.getCumulativeIntensity(0.98f, true)};
                // A flat or near-flat histogram gives equal percentiles, so the automatic range
                // fails here and the caller must pass the range by hand.
                if (range[0] >= range[1])
                    throw new InvalidArgumentException("could not calculate intensity range for " +
                            channelName(i) +
                            " channel; please set manually");
            }
            this.minIntensities[i] = range[0];
            this.maxIntensities[i] = range[1];
            // Only equal values are rejected here. A manual range with the first value above the
            // second passes, gives a negative scale and so inverts that channel. Manual arrays
            // must hold at least two elements; any further elements are ignored.
            if (this.minIntensities[i] == this.maxIntensities[i])
                throw new InvalidArgumentException("invalid intensity range for " +
                        channelName(i) +
                        " channel: " +
                        "the two values may not be equal");
        }

        // decide whether to write to file
        this.writeToFile = askForFileName || imageSink == null;

        // get the image parameters
        this.nCols = inputImages[0].getNCols();
        this.nRows = inputImages[0].getNRows();
        this.nSlices = inputImages[0].getTotalNSlices();

        // create output image
        this.outputImage = this.createOutputImage(inputImages,
                fileName,
                this.writeToFile);

        // get the output pixel data type
        this.pixelType = this.outputImage.getPixelDataType();

        // set the input images
        this.inputImages = inputImages;

    } // constructor

    /**
     * Creates an output image from the input images.
     *
     * @param inputImages       the three input images, for the red, green and blue channels, in that order.
     *                          They must all have the same size(s).
     * @param suggestedName     a suggestion for the file name which will proposed (but can be changed) by the user.
     * @param askForFileName    whether to ask the user for a file name.
     * @return a newly created blank RGB output image of a writable class matching the first input image.
     *
     * @throws CancelledException       if the user wants to cancel the operation.
     * @throws InvalidArgumentException for an invalid input image.
     */
    WritableImage createOutputImage(final ReadableImage inputImages[],
                                    final String suggestedName,
                                    final boolean askForFileName)
            throws CancelledException, InvalidArgumentException
    {
        // A null array or an array with other than 3 images is rejected. The status bar is updated
        // only when a frame is present.
        if (inputImages == null || inputImages.length < 1)
        {
            if (this.messageShower != null)
                this.messageShower.showStatus("no input images");
            throw new InvalidArgumentException("no input images");
        }
        else if (inputImages.length != 3)
        {
            if (this.messageShower != null)
                this.messageShower.showStatus("3 input images required");
            throw new InvalidArgumentException("please supply 3 input images");
        }
        else
        { // have all 3 input images
            // check that images are greyscale
            for (int i = 0; i < 3; i++)
            {
                // One array element per pixel means greyscale. RGB or other multi-element inputs
                // are rejected.
                if (inputImages[i].getPixelDataType().getArrayElementsPerPixel() != 1)
                {
                    if (this.messageShower != null)
                        this.messageShower.showStatus("invalid data type");
                    throw new InvalidArgumentException("input image for " +
                            channelName(i) +
                            " channel is not a greyscale image");
                }
            }

            // check the image parameters
            for (int i = 1; i < 3; i++)
            {
                if (inputImages[i].getNCols() != this.nCols)
                {
                    if (this.messageShower != null)
                        this.messageShower.showStatus("invalid input image");
                    throw new InvalidArgumentException("invalid input image for " +
                            channelName(i) +
                            " channel: " +
                            "number of columns (" + inputImages[i].getNCols() +
                            ") is different from red channel image (" + this.nCols + ")");
                }
                if (inputImages[i].getNRows() != this.nRows)
                {
                    if (this.messageShower != null)
                        this.messageShower.showStatus("invalid input image");
                    throw new InvalidArgumentException("invalid input image for " +
                            channelName(i) +
                            " channel: " +
                            "number of rows (" + inputImages[i].getNRows() +
                            ") is different from red channel image (" + this.nRows + ")");
                }
                // Total slice counts must match, but how the slices are split into dimensions is
                // not compared.
                if (inputImages[i].getTotalNSlices() != this.nSlices)
                {
                    if (this.messageShower != null)
                        this.messageShower.showStatus("invalid input image");
                    throw new InvalidArgumentException("invalid input image " +
                            channelName(i) +
                            " channel: " +
                            "number of slices (" + inputImages[i].getTotalNSlices() +
                            ") is different from red channel image (" + this.nSlices + ")");
                }
            }

            // attempt to create the output image in the same format as the first input image
            try
            {
                PixelDataType outputPixelDataType;
                final Class<? extends WritableImage> outputImageClass;
                // Classes are compared exactly, so a subclass of these image classes falls through
                // to the "cannot handle" error. The output pixel type follows the red channel's
                // image class.
                if (inputImages[0].getClass() == DCMImage.class)
                {
                    outputPixelDataType = PixelDataType.RGB_INTERLACED; // we write RGB interlaced DICOM images
                }
                else if (inputImages[0].getClass() == UNCImage.class)
                {
                    outputPixelDataType = UNCPixFormat.COLORPACKED.getPixelDataType();
                }
                else if (inputImages[0].getClass() == Analyze75Image.class ||
                        inputImages[0].getClass() == NIFTIImage.class)
                {
                    outputPixelDataType = ANZPixFormat.RGB.getPixelDataType();
                }
                else
                    throw new InvalidArgumentException("cannot handle " + inputImages[0].getClass().getSimpleName() +
                            " images");

                // we can get a writable image class with the output pixel type
                outputImageClass = ImageUtils.getWritableImageClass(inputImages[0].getClass());

                // get the output image with the new number of (total) slices and correct pixel type
                final WritableImage outputImage = ImageUtils.getWritableImage(inputImages[0],
                        outputImageClass,
                        this.nSlices,
                        outputPixelDataType);

                // add some audit trail information to the output image
                outputImage.appendAuditInfo("Vendor",
                        "Example_Vendor");
                outputImage.appendAuditInfo("Class that created this image",
                        this.getClass().getName());
                outputImage.appendAuditInfo("Build version",
                        Build.getVersion());
                final StringBuilder inputImageAuditInfo;
                // Builds the names in red, green, blue order, separated by commas, with
                // "<unknown>" for an image that has no name. For example: "r.nii,<unknown>,b.nii".
                if (inputImages[0].getSuggestedFileName() == null)
                    inputImageAuditInfo = new StringBuilder("<unknown>");
                else
                    inputImageAuditInfo = new StringBuilder(inputImages[0].getSuggestedFileName());
                for (int i = 1; i < 3; i++)
                {
                    if (inputImages[i].getSuggestedFileName() == null)
                        inputImageAuditInfo.append(",<unknown>");
                    else
                        inputImageAuditInfo.append("," + inputImages[i].getSuggestedFileName());
                }
                outputImage.appendAuditInfo("Input images",
                        inputImageAuditInfo.toString());
                // Records the range actually used, whether it was given by hand or calculated from
                // the percentiles.
                for (int i = 0; i < 3; i++)
                    outputImage.appendAuditInfo(channelName(i) + " image intensity range",
                            LocaleIndependentFormats.FOUR_DP_EXP_FORMAT.format(this.minIntensities[i]) +
                                    ":" +
                                    LocaleIndependentFormats.FOUR_DP_EXP_FORMAT.format(this.maxIntensities[i]));

                // Without a dialog, the output keeps whatever suggested name getWritableImage gave
                // it. The suggestedName argument is then unused.
                if (askForFileName)
                { // get a file name from the suggestedName
                    final Component parentComponent = this.messageShower == null ?
                            null :
                            this.messageShower.getParentComponent();
                    // show a file select dialog and set the output file name
                    outputImage.setSuggestedFileName(ImageWriter.userSelectImageFileName(suggestedName,
                            (String) null, // prompt
                            outputImage.getClass(),
                            parentComponent)); // use parent component (if present) to position the dialog box
                }
                return outputImage;
            }
            catch (InvalidImageException e)
            {
                if (this.messageShower != null)
                    this.messageShower.showStatus(e.getMessage());
                throw new InvalidArgumentException(e.getMessage(), e);
            }
            catch (IOException e)
            {
                if (this.messageShower != null)
                    this.messageShower.showStatus(e.getMessage());
                throw new InvalidArgumentException(e.getMessage(), e);
            }
            catch (OutOfMemoryError e)
            {
                // Running out of memory while building the output becomes an
                // InvalidArgumentException, so the constructor reports it like any other bad
                // input.
                if (this.messageShower != null)
                    this.messageShower.showStatus("out of memory");
                throw new InvalidArgumentException("not enough memory for result");
            }
        }

    } // createOutputImage()


    @Override
    public ExitStatus doInBackground()
    {
        Object inMemory[] = new Object[3];
        Object rgbValues = null;

        // The conversion runs one step below normal priority, so the event thread gets precedence.
        Thread.currentThread()
                .setPriority(Thread.NORM_PRIORITY - 1);

        try
        {
            // if verbose, print output to screen
            if (this.verbose)
            {
                for (int i = 0; i < 3; i++)
                {
                    // Prints the mapping for each channel, for example "100.0->0 600.0->255".
                    System.out.println("ToRGB: for " +
                            channelName(i) +
                            " channel, " +
                            this.minIntensities[i] +
                            "->0 " +
                            this.maxIntensities[i] +
                            "->255.");
                }
            }

            // set up the monitor, if the parent frame is set
            if (this.messageShower != null)
            {
                // The progress bar counts slices, from 0 to the output's total slice count. It is
                // only created when there is a frame to own it.
                this.monitor = new ProgressMonitor(this.messageShower.getParentComponent(),
                        "Converting to RGB ...",
                        "",
                        0,
                        this.outputImage.getTotalNSlices());
            }

            Twiddler twiddler = null;
            if (this.verbose)
            {
                // In verbose mode a twiddler marks progress once per slice on System.out.
                System.out.print("ToRGB: converting to RGB ");
                twiddler = new Twiddler();
            }

            // get a buffered image in the right pixel format
            rgbValues = this.pixelType.getPixels(null, this.nCols * this.nRows);

            PixelDataType pixelDataTypes[] = new PixelDataType[3];
            for (int i = 0; i < 3; i++)
                pixelDataTypes[i] = this.inputImages[i].getPixelDataType();

            // copy the slices from one image to the other
            for (int slice = 0; slice < this.nSlices; slice++)
            {
                // get the slices in the right order
                for (int channel = 0; channel < 3; channel++)
                {
                    try
                    {
                        // get the inMemory data
                        inMemory[channel] = this.inputImages[channel].getSlice(inMemory[channel], slice);

                        // map the intensity range to 0 to 255
                        pixelDataTypes[channel].shift(inMemory[channel],
                                -this.minIntensities[channel]);
                        pixelDataTypes[channel].scale(inMemory[channel],
                                255.0 / (this.maxIntensities[channel] - this.minIntensities[channel]));
                    }
                    catch (InvalidImageException e)
                    {
                        // errorMessage is shown to the user later by done(). Slice numbers in
                        // messages count from 1.
                        super.errorMessage =
                                "problem getting slice " + (slice + 1) + " for " + channelName(channel) + " channel: " +
                                        e.getMessage();
                        return ExitStatus.INVALID_IMAGE_ERROR;
                    }

                    // check whether our work has been interrupted
                    try
                    {
                        // Cancellation is checked after each channel and again before the slice is
                        // put. A cancel requested mid-slice therefore never writes that slice.
                        super.checkCancelled(slice);
                    }
                    catch (CancelledException e)
                    {
                        return ExitStatus.CANCELLED_BY_USER;
                    }
                }

                // clamp each channel to the 0 to 1 range and set the RGB colour
                for (int i = 0; i < this.nCols * this.nRows; i++)
                {
                    // Dividing by 255 turns the 0 to 255 mapped value into the 0 to 1 range that
                    // Color's float constructor takes.
                    float red = (float) pixelDataTypes[0].getDoubleValue(inMemory[0], i)
                            / 255.0f;
                    float green = (float) pixelDataTypes[1].getDoubleValue(inMemory[1], i)
                            / 255.0f;
                    float blue = (float) pixelDataTypes[2].getDoubleValue(inMemory[2], i)
                            / 255.0f;

                    // java.awt.Color's float constructor throws IllegalArgumentException for
                    // components outside 0 to 1. Every component must therefore be clamped before
                    // the Color is built.
                    if (red < 0.0f)
                        red = 0.0f;

                    if (red > 1.0f)
                        red = 1.0f;

                    if (green < 0.0f)
                        green = 0.0f;

                    if (green > 1.0f)
                        green = 1.0f;

                    if (blue < 0.0f)
                        blue = 0.0f;

                    if (blue > 1.0f)
                        blue = 1.0f;

                    // Color's float constructor rounds each component to 8 bits, so 0.5 becomes
                    // 128.
                    Color rgb = new Color(red, green, blue);
                    pixelType.setColorValue(rgbValues, rgb, i);
                }

                // check whether our work has been interrupted
                try
                {
                    super.checkCancelled(slice);
                }
                catch (CancelledException e)
                {
                    return ExitStatus.CANCELLED_BY_USER;
                }

                // write the RGB slice
                try
                {
                    // putSlice copies the buffer out before the next slice overwrites rgbValues.
                    this.outputImage.putSlice(rgbValues, slice); // add the slice
                }
                catch (InvalidImageException e)
                {
                    super.errorMessage = "problem putting slice " + (slice + 1) + " to output image: " + e.getMessage();
                    return ExitStatus.INVALID_IMAGE_ERROR;
                }

                if (twiddler != null)
                    twiddler.twiddle();
            }

            if (twiddler != null)
                twiddler.done();

            // now set the min and max intensities to 0 and 255
            try
            {
                // A failure here is ignored; the pixel data are already written.
                this.outputImage.setMinMax(0, 255);
            }
            catch (InvalidImageException e)
            {
                // not important if we can't do this
            }

            return ExitStatus.NORMAL;
        }
        catch (OutOfMemoryError e)
        {
            // Memory failures get their own status and message. Every other Throwable is reported
            // and returns INTERNAL_ERROR.
            super.errorMessage =
                    "not enough memory - contact support for information about how to increase the amount of memory " +
                            "available to Jim";
            return ExitStatus.OUT_OF_MEMORY;
        }
        catch (Throwable e)
        {
            ErrorReporter.report(e);
            super.errorMessage = e.toString();
            return ExitStatus.INTERNAL_ERROR;
        }
        finally
        { // close off the inputImages
            // Every input image is closed whatever the outcome, including cancellation and errors.
            // Close failures are ignored.
            for (ReadableImage image : this.inputImages)
            {
                try
                {
                    image.close();
                }
                catch (InvalidImageException | IOException e)
                {
                    // not interested
                }
            }

            // close off the output image
            try
            {
                // The output also goes to file when the worker reports itself cancelled, even if
                // an image sink was given. Slices that were put before the cancel are then
                // written.
                if (this.writeToFile ||
                        this.isCancelled())
                { // write to file if requested or we are cancelling
                    // write the RGB image to disk
                    final Component parentComponent = this.messageShower == null ?
                            null :
                            this.messageShower.getParentComponent();
                    ImageWriter.write(this.outputImage, this.outputImage.getSuggestedFileName(), false, parentComponent);
                    // close the image - after this, it cannot be written to
                    this.outputImage.close();
                }
                else
                { // write to the image sink instead
                    // get a suitable name
                    this.outputImage.setSuggestedFileName("RGBImage");
                    // if possible, display the resulting images
                    if (this.imageSink.unloadImage()) // returns false if the current image can't be unloaded
                        this.imageSink.displayImage(this.outputImage);
                }
            }
            catch (IOException | InvalidImageException e)
            {
                // A return inside finally replaces any value already returned from the try or
                // catch blocks. A close or write failure here therefore overrides NORMAL,
                // CANCELLED_BY_USER or an earlier error status.
                super.errorMessage = "problem closing output image: " + e.getMessage();
                return ExitStatus.IMAGE_WRITE_ERROR;
            }
            catch (CancelledException e)
            {
                super.errorMessage = "cancelled";
                return ExitStatus.CANCELLED_BY_USER;
            }
        }
    } // doInBackground()


    @Override
    public void done()
    {
        // The status is updated and the worker is deregistered before super.done(), and the error
        // is shown after it. With no message shower, errors stay only in errorMessage.
        if (this.messageShower != null)
        {
            this.messageShower.showStatus("conversion to RGB done");
            if (this.messageShower instanceof ImageOrganiserFrame)
                ((ImageOrganiserFrame) this.messageShower).removeActionWorker(this);
        }

        super.done();

        // Both the status bar and an error dialog get the message.
        if (super.errorMessage != null && this.messageShower != null)
        {
            this.messageShower.showStatus(super.errorMessage);
            this.messageShower.showError(super.errorMessage);
        }

    } // done()


    /**
     * Return an appropriate channel name for the specified integer
     * (red, green, blue, or unknown for other values).
     */
    static String channelName(int i)
    {
        // Indices 0 to 2 follow the red, green, blue channel order used throughout. Any other
        // value gives "unknown" instead of an exception.
        switch (i)
        {
            case 0:
                return "red";
            case 1:
                return "green";
            case 2:
                return "blue";
            default:
                return "unknown";
        }
    }


} // class ToRGBWorker
