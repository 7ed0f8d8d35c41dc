package com.velsavia.apps.particle;

import com.velsavia.display.DisplayableImage;
import com.velsavia.display.DisplayableImageException;
import com.velsavia.display.ImageViewer;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3i;

/**
 * MonitorWorker to process images in Jim's Particle application.
 *
 * @see MonitorWorker
 */
public class ParticleWorker extends MonitorWorker {
    /**
     * The resource path of this package.
     */
    static final String packagePath = "com/velsavia/apps/particle";

    /**
     * The analysis window for GUI-based applications; null for the command-line app.
     */
    private final AnalysisWindow frame;

    /**
     * The image viewer for the GUI-based application; null for the command-line app.
     */
    final ImageViewer panel;

    /**
     * The parameters to use for segmentation.
     */
    private final SegmentationParams params;

    /**
     * Whether or not we should create ROIs as we process the image.
     */
    private final boolean createRois;

    /**
     * The input image, for GUI-based applications; null for the command-line app.
     */
    private final DisplayableImage inputImage;

    /**
     * The optional output image, for the command-line application only.
     * Null if an output file has not been defined.
     */
    private final WritableImage outputImage;

    /**
     * The pixel array for the input image.
     */
    private final Object pixels;

    /**
     * The segmentation parameters used most recently; may be null.
     */
    private final SegmentationParams previousParams;

    /**
     * The optional output ROI file.
     * Null if an ROI file has not been defined.
     */
    private final File roiFile;

    /**
     * Whether or not to issue verbose messages (for the command-line application only).
     */
    private final boolean verbose;

    /**
     * Constructs a new ParticleWorker.
     *
     * @param params     the parameters to apply.
     * @param image      the image to process.
     * @param outputFile the optional name of a file to write out the particles image. If null, no image is written.
     * @param roiFile    the optional name of a file to write out ROIs. If null, no ROIs are written.
     * @param verbose    controls whether to write out reassuring messages as we progress.
     * @throws InvalidArgumentException if the segmentation parameters, image or output file are incorrectly defined.
     * @throws IOException              if there is a problem creating the output image.
     */
    public ParticleWorker(final SegmentationParams params,
                          final ReadableImage image,
                          final String outputFile,
                          final File roiFile,
                          final boolean verbose)
            throws InvalidArgumentException,
            IOException {
        // The command-line form has no window, so no monitor dialog or GUI updates are used.
        this((AnalysisWindow) null, params, image, outputFile, roiFile, verbose); // initialise the main bit of machinery
    }

    /**
     * Constructs a new ParticleWorker for the Particles plugin.
     *
     * @param params  the parameters to apply.
     * @param roiFile the optional name of a file to write out ROIs. If null, no ROIs are written.
     * @param image   the image to process.
     * @throws InvalidArgumentException if the segmentation parameters, image or output file are incorrectly defined.
     * @throws IOException              if there is a problem creating the output image.
     */
    ParticleWorker(final AnalysisWindow frame,
                   final SegmentationParams params,
                   final File roiFile,
                   final ReadableImage image)
            throws InvalidArgumentException,
            IOException {
        // The plugin form writes no output image and prints no progress messages.
        this(frame, params, image, null, roiFile, false); // initialise the main bit of machinery
    }

    /**
     * Constructs a new ParticleWorker for the GUI-based application.
     *
     * @param frame          The analysis window for the GUI-based application.
     * @param panel          The ImageViewer for the GUI-based application.
     * @param params         the parameters to apply.
     * @param previousParams the parameters most recently used for a particle segmentation; may be null.
     * @param roiFile        the optional name of a file to write out ROIs. If null, no ROIs are written.
     * @param createRois     whether or not we should create ROIs as we process the image.
     * @throws InvalidArgumentException if the segmentation parameters, image or output file are incorrectly defined.
     */
    public ParticleWorker(final AnalysisWindow frame,
                          final ImageViewer panel,
                          final SegmentationParams params,
                          final SegmentationParams previousParams,
                          final File roiFile,
                          final boolean createRois)
            throws InvalidArgumentException {
        super(frame, "Particle"); // initialise the main bit of machinery

        this.frame = frame;
        this.panel = panel;
        this.params = params;
        this.previousParams = previousParams;
        this.roiFile = roiFile;
        this.createRois = createRois;

        // find the input image
        this.inputImage = this.panel.getDisplayableImage();
        if (this.inputImage == null)
            throw new InvalidArgumentException("no image is loaded");

        try {
            // A null slice means the whole image is processed. Otherwise only the pixels of the
            // selected slice are held.
            if (params.slice == null)
                this.pixels = this.inputImage.getPix(true); // this is the input pixels for the whole image
            else
                this.pixels = this.inputImage.getSlice(params.slice); // this is the input pixels for the selected slice
        } catch (InvalidImageException e) {
            throw new InvalidArgumentException(e.getMessage(),
                                               e);
        } catch (OutOfMemoryError e) {
            // Running out of memory while reading pixels is reported as a bad argument, without a
            // cause attached.
            throw new InvalidArgumentException(e.getMessage());
        }

        // Final fields must be assigned on every path. These features are unused in the GUI form.
        this.outputImage = null;        // don't support output images for GUI-based applications
        this.verbose = false;           // don't support verbose for GUI-based applications
    }

    /**
     * Constructs a new ParticleWorker.
     *
     * @param frame      the analysis window for GUI-based applications; null for the command-line app.
     * @param params     the parameters to apply.
     * @param image      the image to process.
     * @param outputFile the optional name of a file to write out the particles image. If null, no image is written.
     * @param roiFile    the optional name of a file to write out ROIs. If null, no ROIs are written.
     * @param verbose    controls whether to write out reassuring messages as we progress.
     * @throws InvalidArgumentException if the segmentation parameters, image or output file are incorrectly defined.
     * @throws IOException              if there is a problem creating the output image.
     */
    ParticleWorker(final AnalysisWindow frame,
                   final SegmentationParams params,
                   final ReadableImage image,
                   final String outputFile,
                   final File roiFile,
                   final boolean verbose)
            throws InvalidArgumentException,
            IOException {
        super(frame, "Particle"); // initialise the main bit of machinery

        this.frame = frame;
        this.params = params;
        this.verbose = verbose;
        this.roiFile = roiFile;
        // Even so, ROIs are collected only when roiFile is non-null.
        this.createRois = true; // always create ROIs in a CLA

        // create the output image, if required
        if (image == null)
            throw new InvalidArgumentException("no input image");
        WritableImage theOutputImage;
        try {
            theOutputImage = ImageUtils.getWritableImage(image);
        } catch (InvalidImageException e) {
            throw new InvalidArgumentException(e.getMessage(),
                                               e);
        }

        // append the segmentation info to the image audit information
        theOutputImage.appendAuditInfo("Vendor",
                                       "Acme_Imaging_Co");
        theOutputImage.appendAuditInfo("Class that created this image",
                                       this.getClass().getName());
        theOutputImage.appendAuditInfo("Build version",
                                       Build.getVersion());
        theOutputImage.appendAuditInfo("Segmentation parameters",
                                       params.toString());
        // Used in the audit record when the input image has no suggested file name.
        String inputName = "<unknown>";
        if (image.getSuggestedFileName() != null)
            inputName = image.getSuggestedFileName();
        theOutputImage.appendAuditInfo("Input image",
                                       inputName);

        if (outputFile != null) {
            // the user has requested an output file
            // - ensure that the supplied name of the output file is valid by writing it out..
            try {
                // Writing the image checks that the output name is usable. The image is then
                // reopened from the name actually written, so that putSlice() later updates the
                // file on disk.
                String writtenName = theOutputImage.write(outputFile);
                theOutputImage.close();
                theOutputImage = ImageUtils.getWritableImage(writtenName);
            } catch (InvalidImageException | IOException e) {
                throw new InvalidArgumentException(e.getMessage(),
                                                   e);
            }
        }
        this.outputImage = theOutputImage;

        // save the pixels in the input image
        try {
            // The input pixels are taken before the input image is closed. From here on, the
            // worker uses only the pixels array and the output image.
            this.pixels = image.getPix(true); // this is the input pixels for the whole image
            image.close();
        } catch (InvalidImageException | IOException e) {
            throw new InvalidArgumentException(e.getMessage(),
                                               e);
        }

        // There is no displayable image, previous parameters or viewer in this form, so the cached
        // segmentation is never reused.
        this.inputImage = null;         // don't support input images for CLAs
        this.previousParams = null;     // don't support previous params for CLAs
        this.panel = null;              // not used for CLAs
    }


    @Override
    public ExitStatus doInBackground() {
        // The worker runs below normal priority.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);  // lower priority for this thread
        Particle2[] segments = null;
        // Falls back to a pixel size of 1 when the image has no X pixel size set.
        float theVoxelXSize = 1.0f;
        {
            try {
                if (this.outputImage != null)
                    theVoxelXSize = this.outputImage.getPixelXSize();
                else
                    theVoxelXSize = this.inputImage.getPixelXSize();
            } catch (ParameterNotSetException e) {
                // do nothing - leave voxel size unset
            }
        }

        // Falls back to a pixel size of 1 when the image has no Y pixel size set.
        float theVoxelYSize = 1.0f;
        {
            try {
                if (this.outputImage != null)
                    theVoxelYSize = this.outputImage.getPixelYSize();
                else
                    theVoxelYSize = this.inputImage.getPixelYSize();
            } catch (ParameterNotSetException e) {
                // do nothing - leave voxel size unset
            }
        }

        // allocate a list of ROIs, if an ROI file has been defined
        List rois = null;
        // ROIs are collected only when an ROI file is set, even though createRois is always true
        // for the command-line app.
        if (this.roiFile != null)
            rois = new LinkedList();

        try {
            PixelDataType inputPixelDataType = null; // pixel data type of input image (to allow outputs to be the same)
            if (this.inputImage != null)
                inputPixelDataType = this.inputImage.getPixelDataType();
            else
                inputPixelDataType = this.outputImage.getPixelDataType();

            // get the segmentation results, or take them from the analysis window if that's OK
            if (this.frame != null)
                this.frame.busyCursors();
            if (this.panel != null) {
                this.panel.busyCursors();
                // ensure that the image segmentation process has the correct slices selected
                //   this will be undone at the end of processing if ROI writing is activated
                if (this.params.slice == null) {
                    // process whole stack, so select all slices
                    for (int z = 0; z < this.params.nSlices; z++)
                        this.inputImage.selectSlice(z);
                } else
                    // only process the selected single slice
                    this.inputImage.selectSlice(params.slice);
                // show any previous segmentation:
                SwingUtilities.invokeLater(new ShowSegmentedTask(this));
            }

            // MAIN FUNCTION CALL
            if (this.panel == null || this.frame == null) // when only an output image is required...
                segments = this.segment(inputPixelDataType, this.params.complexMode);
            else
                this.frame.segmentation = this.segment(inputPixelDataType,
                                                       this.params.complexMode);


            if (this.panel != null && this.frame != null) { // when images are in memory...
                if (this.frame.segmentation != null) {
                    // segmentation mask has been calculated
                    try {
                        if (this.params.slice == null) {
                            // process whole stack: apply masks to each slice in turn
                            for (int z = 0; z < this.params.nSlices; z++) {
                                if (this.frame.segmentation[z] != null) {
                                    // apply mask to this slice:
                                    this.inputImage.applyMask(z,
                                                              this.frame.segmentation[z]);
                                }
                                if (rois != null && this.createRois) {
                                    List sliceRois = this.frame.segmentation[z].getROIs(theVoxelXSize,
                                                                                        theVoxelYSize,
                                                                                        z,
                                                                                        this);
                                    // Forces each ROI onto slice z, whatever slice getROIs()
                                    // assigned.
                                    for (ROI roi : (List<ROI>) sliceRois)
                                        roi.setSlice(z);
                                    rois.addAll(sliceRois);
                                }
                            }
                        } else {
                            // only process the selected single slice: apply mask to this slice:
                            if (this.frame.segmentation[0] != null) {
                                // A single-slice segmentation sits at index 0 but is applied to
                                // the selected slice number.
                                this.inputImage.applyMask(this.params.slice,
                                                          this.frame.segmentation[0]);
                                if (rois != null && this.createRois) {
                                    List sliceRois = this.frame.segmentation[0].getROIs(theVoxelXSize,
                                                                                        theVoxelYSize,
                                                                                        this.params.slice,
                                                                                        this);
                                    // Forces each ROI onto the selected slice rather than slice 0
                                    // of the single-slice mask.
                                    for (ROI roi : (List<ROI>) sliceRois)
                                        roi.setSlice(this.params.slice);
                                    rois.addAll(sliceRois);
                                }
                            }
                        }
                    } catch (DisplayableImageException e) {
                        this.errorMessage = "couldn't segment image: " + e.getMessage();
                        return ExitStatus.INVALID_IMAGE_ERROR;
                    }
                    // After ROIs are created, the slice selection is cleared and the cached
                    // segmentation is set to null. This makes segment() recompute next time, since
                    // its reuse check needs a non-null segmentation.
                    if (this.createRois) {
                        // finally, make sure that all slices are unselected
                        for (int z = 0; z < this.params.nSlices; z++)
                            this.inputImage.unselectSlice(z);
                        this.frame.segmentation = null;    // force null output when ROIs have been created
                    }
                } else {
                    // a null segmentation mask has been returned, so select appropriate slices
                    if (this.params.slice == null) {
                        // process whole stack: select all slices
                        for (int z = 0; z < this.params.nSlices; z++)
                            this.inputImage.selectSlice(z);
                    } else
                        // only process the selected single slice
                        this.inputImage.selectSlice(this.params.slice);
                }
            } else { // when only disk images are being processed...
                // calculate stats to get output image min/max
                int minVal = Integer.MAX_VALUE;
                int maxVal = Integer.MIN_VALUE;

                // apply segmentation results to output images

                if (this.verbose)
                    System.out.print(this.getProgName() + ": masking ");
                for (int z = 0; z < this.params.nSlices; z++) {
                    if (this.verbose)
                        System.out.print(".");
                    // checkCancelled throws CancelledException, which ends processing with
                    // CANCELLED_BY_USER.
                    this.checkCancelled("Applying ...");
                    try {
                        // Slices with no segmentation are left in the output image exactly as
                        // copied from the input.
                        if (this.outputImage != null && segments != null && segments[z] != null) {
                            Object theSlice = this.outputImage.getSlice(z);
                            segments[z].maskPixels(theSlice,
                                                   inputPixelDataType);
                            // Binary data always spans 0 to 1. The other types are scanned pixel
                            // by pixel after masking.
                            if (inputPixelDataType.equals(PixelDataType.BINARY)) {
                                minVal = 0;
                                maxVal = 1;
                            } else if (inputPixelDataType.equals(PixelDataType.UBYTE)) {
                                for (int p = 0; p < ((byte[]) theSlice).length; p++) {
                                    // Masking to 0xFF reads unsigned bytes as 0..255 rather than
                                    // -128..127.
                                    int pixVal = (int) (((byte[]) theSlice)[p]) & 0xFF;
                                    if (pixVal < minVal)
                                        minVal = pixVal;
                                    if (pixVal > maxVal)
                                        maxVal = pixVal;
                                }
                            } else if (inputPixelDataType.equals(PixelDataType.BYTE)) {
                                for (int p = 0; p < ((byte[]) theSlice).length; p++) {
                                    if (((byte[]) theSlice)[p] < minVal)
                                        minVal = ((byte[]) theSlice)[p];
                                    if (((byte[]) theSlice)[p] > maxVal)
                                        maxVal = ((byte[]) theSlice)[p];
                                }
                            } else if (inputPixelDataType.equals(PixelDataType.SHORT)) {
                                for (int p = 0; p < ((short[]) theSlice).length; p++) {
                                    if (((short[]) theSlice)[p] < minVal)
                                        minVal = ((short[]) theSlice)[p];
                                    if (((short[]) theSlice)[p] > maxVal)
                                        maxVal = ((short[]) theSlice)[p];
                                }
                            } else if (inputPixelDataType.equals(PixelDataType.USHORT)) {
                                for (int p = 0; p < ((short[]) theSlice).length; p++) {
                                    // Masking to 0xFFFF reads unsigned shorts as 0..65535.
                                    int pixVal = (int) (((short[]) theSlice)[p]) & 0xFFFF;
                                    if (pixVal < minVal)
                                        minVal = pixVal;
                                    if (pixVal > maxVal)
                                        maxVal = pixVal;
                                }
                            } else if (inputPixelDataType.equals(PixelDataType.INT)) {
                                for (int p = 0; p < ((int[]) theSlice).length; p++) {
                                    if (((int[]) theSlice)[p] < minVal)
                                        minVal = ((int[]) theSlice)[p];
                                    if (((int[]) theSlice)[p] > maxVal)
                                        maxVal = ((int[]) theSlice)[p];
                                }
                            }
                            // now get the ROIs
                            if (rois != null) {
                                this.checkCancelled("Applying ...");
                                rois.addAll(segments[z].getROIs(theVoxelXSize,
                                                                theVoxelYSize,
                                                                z,
                                                                this));
                            }

                            this.outputImage.putSlice(theSlice,
                                                      z);
                        }
                    } catch (InvalidImageException e) {
                        this.errorMessage = "couldn't apply to output image: " + e.getMessage();
                        return ExitStatus.IMAGE_CREATE_ERROR;
                    }
                }
                if (this.verbose)
                    System.out.println("done.");
                // set the output image min and max
                if (minVal != Integer.MAX_VALUE && maxVal != Integer.MIN_VALUE) {
                    try {
                        this.outputImage.setMinMax(minVal,
                                                   maxVal);
                    } catch (InvalidImageException e) {
                        // don't worry if we can't set the min and max: leave these parameters unset
                    }
                }
            }

            // write out ROIs, if required
            if (this.roiFile != null && rois != null && rois.size() > 0) {
                if (this.verbose)
                    System.out.print(this.getProgName() + ": writing ROIs ...");
                // The writer is closed when the block ends, even if ROI.write throws.
                try (Writer dst = new OutputStreamWriter(new FileOutputStream(this.roiFile))) {
                    ROI.write(rois,
                              dst,
                              "Created by Particle",
                              this.pixels,
                              this.params.nCols,
                              this.params.nRows,
                              theVoxelXSize,
                              theVoxelYSize,
                              inputPixelDataType,
                              ComplexMode.MAGNITUDE);
                }
                if (this.verbose)
                    System.out.println(" done.");
            }

        } catch (InvalidImageException e) {
            this.errorMessage = e.getMessage();
            // Image errors outside the per-slice loops are reported as a creation error.
            return ExitStatus.IMAGE_CREATE_ERROR;
        } catch (CancelledException e) {
            return ExitStatus.CANCELLED_BY_USER;
        } catch (OutOfMemoryError e) {
            this.errorMessage = "not enough memory - " +
                                "contact support for information about how to increase the " +
                                "amount of memory available to Jim";
            e.printStackTrace();
            return ExitStatus.OUT_OF_MEMORY;
        } catch (Throwable e) {
            // Any other failure is passed to the error reporter and reported as an internal error.
            ErrorReporter.report(e);
            this.errorMessage = e.toString();
            return ExitStatus.INTERNAL_ERROR;
        } finally {
            // The output image is closed on every exit path, including errors. A failure to close
            // returns IMAGE_WRITE_ERROR, and because this return is in a finally block, it
            // replaces any status already being returned.
            if (this.outputImage != null) {
                try {
                    this.outputImage.close();
                } catch (InvalidImageException | IOException e) {
                    this.errorMessage = e.getMessage();
                    return ExitStatus.IMAGE_WRITE_ERROR;
                }
            }
        }

        // if we get here, we have successfully completed processing
        if (this.frame != null)
            // remember the parameters used for this segmentation
            this.frame.previousParams = this.params;

        return ExitStatus.NORMAL;
    } // doInBackground()

    /**
     * Executed on the Event Dispatch Thread after the doInBackground method is finished.
     */
    @Override
    public void done() {
        if (this.frame != null)
            this.frame.showStatus("particle analysis complete");
        // Status is shown before super.done(), and cursors are restored afterwards.
        super.done();
        if (this.panel != null) {
            this.panel.setBusy(false);
            this.panel.readyCursors();
        }
        if (this.frame != null)
            this.frame.readyCursors();

        // report any error messages
        if (this.errorMessage != null && this.frame != null) {
            this.frame.showStatus(this.errorMessage);
            this.frame.showError(this.errorMessage);
        }
    } // done()

    /**
     * Performs particle segmentation - only if necessary - on the input image.
     * <p> Only does the segmentation if the input parameters have actually changed from the previous execution.
     *
     * @param pixelDataType the pixel data type of the image being segmented.
     * @param complexMode   the method to use to derive real (magnitude) values from any complex image data.
     * @return The particle segmentations, one per slice when the whole stack is processed, or one for the selected slice.
     */
    Particle2[] segment(final PixelDataType pixelDataType,
                        final ComplexMode complexMode) {
        // see if the current segmentation masks are OK to use
        if (this.frame != null && this.frame.segmentation != null && this.params.equals(this.previousParams))
            // we have already worked out the segmentation masks
            return this.frame.segmentation;

        // Reached only when the cached masks can't be reused. The stale masks are dropped so that
        // a cancelled or failed run leaves no out-of-date segmentation behind.
        if (this.frame != null)
            this.frame.segmentation = null;
        if (this.frame != null)
            indeterminateMonitor = new IndeterminateProgressMonitor(this.frame,
                                                                    "Particle analysis",
                                                                    "Finding particles ...");

        // connect up adjacent voxels satisfying the threshold
        this.checkCancelled("Connecting ...");
        if (this.verbose)
            System.out.print(this.getProgName() + ": thresholding ...");
        Particle2[] segments;
        // 3D connectivity is used only for a whole stack. A single selected slice is always
        // segmented in 2D.
        if (this.params.threeD && this.params.slice == null) {
            // generate using 3D algorithm - returns an array containing only one segmentation mask
            segments = new Particle2[1];
            segments[0] = new Particle2(this.params.criterion,
                                        this.params.threshold,
                                        false,
                                        this.pixels,
                                        pixelDataType,
                                        complexMode,
                                        this.params.nCols,
                                        this.params.nRows,
                                        this.params.nSlices,
                                        0);
        } else if (this.params.slice == null) {
            // not in 3D mode, but want to process the whole stack: do 2D on each slice.
            segments = new Particle2[this.params.nSlices];
            Object nextSlicePixels = pixelDataType.getPixels(null,
                                                             this.params.nCols * this.params.nRows);
            for (int z = 0; z < this.params.nSlices; z++) {
                // The slice buffer is allocated once and refilled for each slice. The copy starts
                // at offset nCols * nRows * z, which is 131072 for z = 2 in a 256 x 256 image.
                pixelDataType.copyPixels(this.pixels,
                                         this.params.nCols * this.params.nRows * z,
                                         nextSlicePixels);
                segments[z] = new Particle2(this.params.criterion,
                                            this.params.threshold,
                                            false,
                                            nextSlicePixels,
                                            pixelDataType,
                                            complexMode,
                                            this.params.nCols,
                                            this.params.nRows,
                                            1,
                                            z);
                if (this.verbose)
                    System.out.print(".");
            }
        } else {
            // not in 3D mode, and only want to segment the selected slice
            segments = new Particle2[1];
            segments[0] = new Particle2(this.params.criterion,
                                        this.params.threshold,
                                        false,
                                        this.pixels,
                                        pixelDataType,
                                        complexMode,
                                        this.params.nCols,
                                        this.params.nRows,
                                        1, // only do one slice
                                        this.params.slice);
        }

        if (this.verbose)
            System.out.println(" done.");

        // fill holes
        if (this.params.fillHoles) {
            this.checkCancelled("Filling holes ...");
            if (this.verbose)
                System.out.print(this.getProgName() + ": filling holes ...");
            for (Particle2 segment : segments) {
                segment.fillHoles(this);
                if (this.verbose)
                    System.out.print(".");
            }
            if (this.verbose)
                System.out.println(" done.");
        }

        // The costly per-particle pass is done only when at least one particle-level criterion is
        // active. Otherwise the thresholded, hole-filled masks are returned as they are.
        if (this.params.discardAbandoned || this.params.applyMinSize || this.params.applyMaxSize ||
            this.params.keepLargest || this.params.keepSmallest) {
            // need to process particles for these criteria
            int n = 0;
            int nthVoxel = this.params.nCols * this.params.nRows * this.params.nSlices; // the total number of voxels in the 3D (or 2D) image
            int lastTwiddlePoint = -1;  // the last point at which percentage completion was printed
            List particles = new LinkedList();
            ThresholdExpression fullOne = null;

            // create an expression that accepts every set voxel
            try {
                // The segments being edited are binary masks, so "GT 0" accepts exactly the voxels
                // that are still set.
                fullOne = ThresholdExpression.parse("GT 0");
            } catch (ParseException e) {
                // this can't happen, since fullOne has been written correctly
                throw new InternalError(e.getMessage());
            }

            // edit the particles according to their criteria:
            Twiddler twiddler = null;
            if (this.verbose) {
                System.out.print(this.getProgName() + ": editing particles ");
                twiddler = new Twiddler();
            }
            this.checkCancelled("Editing particles ...");
            for (Particle2 segment : segments) {
                for (int i = 0; i < segment.size(); i++) {
                    // get information about progress
                    n++;
                    // Twiddles once each time the integer percentage of voxels visited changes,
                    // rather than once per voxel. For example, with nthVoxel = 2,621,440 this
                    // happens about every 26,214 voxels.
                    if (n * 100 / nthVoxel != lastTwiddlePoint) {
                        lastTwiddlePoint = n * 100 / nthVoxel;
                        if (twiddler != null)
                            twiddler.twiddle();
                    }
                    if (segment.get(i)) {
                        // this voxel lies in a particle
                        int z = i / (this.params.nCols * this.params.nRows);
                        int y = (i - z * this.params.nCols * this.params.nRows) / this.params.nCols;
                        int x = i - z * this.params.nCols * this.params.nRows - y * this.params.nCols;
                        int slices = this.params.nSlices;
                        // Only a single 3D segment spans all slices. Per-slice and single-slice
                        // segments hold one slice, so the seed's z is reduced modulo 1 to 0, and
                        // the real slice is passed separately as getFirstSlice().
                        if (!this.params.threeD || this.params.slice != null)
                            slices = 1;
                        Particle2 particle = new Particle2(new Point3i(x,
                                                                       y,
                                                                       z % slices), // the seed
                                                           fullOne, // the criteria to apply
                                                           (short) 32767,
                                                           segment,
                                                           PixelDataType.BINARY,
                                                           null,
                                                           EdgeMode.EDGE,
                                                           this.params.nCols,
                                                           this.params.nRows,
                                                           slices, // the number of slices to process in this searching for this particle
                                                           segment.getFirstSlice(),
                                                           this);
                        // remove the particle from the image:
                        segment.andNot(particle);

                        // now decide whether to keep it, based on its characteristics
                        if (this.params.discardAbandoned && particle.isAbandoned())
                            continue;
                        // particle could have been flagged as "abandoned" during creation
                        // - forget about it,
                        // DO NOTHING
                        int size = particle.cardinality();
                        // The same sizeLimit serves as both the minimum and the maximum. Only one
                        // of the two tests should normally be enabled for a given limit.
                        if (this.params.applyMinSize && size < this.params.sizeLimit)
                            continue;
                        // particle too small
                        if (this.params.applyMaxSize && size > this.params.sizeLimit)
                            continue;
                        // particle too big

                        // particle has passed the tests so far:
                        if (!this.params.keepLargest && !this.params.keepSmallest)
                            particles.add(particle);
                            // no need to worry about the number of particles if no constraint
                        else if (particles.size() < this.params.maxParticles)
                            particles.add(particle);
                            // constraint on particle number,
                            // but haven't reached the limit yet:
                            // keep the particle
                        else {
                            // have reached the limit for the number of particles kept:
                            // find the minimum or maximum number of voxels among the existing particles,
                            // and decide whether to replace an existing one:
                            int j = 0;        // index for the particle to be removed
                            // This branch runs only once the list already holds maxParticles
                            // entries. The scan finds the kept particle most likely to be
                            // replaced. With keepLargest that is the smallest one, and with
                            // keepSmallest the largest one. The new particle replaces it only if
                            // it beats that extreme. The list size stays at maxParticles.
                            int extremeSize = ((Particle2) particles.get(0)).cardinality();
                            // set this to the minimum or maximum found so far
                            for (int k = 1; k < particles.size(); k++) {
                                int kSize = ((Particle2) particles.get(k)).cardinality();
                                // When keeping the largest, the smallest kept size is tracked, so
                                // the weakest keeper is the one replaced.
                                if (this.params.keepLargest && kSize < extremeSize) {
                                    j = k;
                                    extremeSize = kSize;
                                }
                                if (this.params.keepSmallest && kSize > extremeSize) {
                                    j = k;
                                    extremeSize = kSize;
                                }
                            }
                            // see if this particle is larger than the minimum or smaller than the maximum
                            if (this.params.keepLargest && extremeSize < size)
                                particles.set(j,
                                              particle);
                            if (this.params.keepSmallest && extremeSize > size)
                                particles.set(j,
                                              particle);
                        }
                    }
                }
            }
            if (twiddler != null)
                twiddler.done();

            // now add in all "keeper" particles to the mask
            Iterator listIterator = particles.iterator();
            while (listIterator.hasNext()) {
                Particle2 keeper = (Particle2) listIterator.next();
                // Only the particles kept in the list are restored into the segments they came
                // from. They are matched by first slice, so in 2D mode a particle found in slice z
                // goes back only into segment z.
                for (Particle2 segment : segments) {
                    if (keeper.getFirstSlice() == segment.getFirstSlice())
                        segment.or(keeper);
                }
            }
        }

        // if we were outputting a 3D mask to a multi-slice image,
        // adjust the mask so that there is one mask per slice
        if (this.params.threeD && this.params.slice == null) {
            // The 3D algorithm yields a single mask for the whole volume. It is split into one
            // mask per slice so that callers can always index the result by slice number z.
            Particle2[] clonedMask = new Particle2[this.params.nSlices];
            for (int z = 0; z < this.params.nSlices; z++)
                clonedMask[z] = segments[0].getSliceMask(z);
            segments = clonedMask;
        }

        return segments;
    } // segment()

} // class ParticleWorker
