package com.velsavia.apps.mask;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageFileChooser.SaveChooser;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.ProgressMonitor;

/**
 * Background worker that masks an image with either a mask image or a set of ROIs.
 */
public class MaskerWorker extends MonitorWorker
{
  /**
   * The package path of this application.
   */
  static final String packagePath = "com/velsavia/apps/mask";

  /**
   * The default background intensity to use.
   */
  static final double defaultBackground = 0.0;

  /**
   * Do we show progress by default?
   */
  static final boolean defaultShowProgress = true;

  /**
   * Do we run interactively by default?
   */
  static final boolean defaultInteractive = true;

  /**
   * Default ROI combination mode.
   */
  static final CombineMode defaultCombineMode = CombineMode.XOR;

  /**
   * Default ROI invert mask mode.
   */
  static final boolean defaultInvertMask = false;

  /**
   * The singleton mask image to use, or null.
   */
  private final ReadableImage maskImage;

  /**
   * The list of ROIs to use, or null.
   */
  private final List<ROI> rois;

  /**
   * The output masked image.
   */
  private final WritableImage outputImage;

  /**
   * The background intensity to use for masked voxels.
   */
  private double background;

  /**
   * The ROI combine mode (only relevant if ROIs are used).
   */
  private final CombineMode roiCombineMode;

  /**
   * The mask action.
   */
  private final MaskAction maskAction;

  /**
   * The mask mode.
   */
  private final MaskMode maskMode;

  /**
   * Are the voxels in the input image binarised by the masking operation?
   */
  private final boolean binaryOutput;

  /**
   * The ImageOrganiserFrame frame into which progress is reported for GUI mode.
   */
  private final ImageOrganiserFrame frame;

  /**
   * The GUI frame where the masked image is shown.
   */
  private final ImageViewer imageCache;

  /**
   * Save the masked image to file? (or display in GUI if false).
   */
  private final boolean saveToFile;

  /**
   * Print information to standard out and standard err?
   */
  private final boolean verbose;


  /**
   * Creates a new worker for non-GUI use.
   *
   * @param image           The image to be masked.
   * @param mask            The singleton mask image to use, or null for none,
   * @param rois            The list of ROIs to use, or null for none.
   * @param maskRoiFile     The name of the ROI file used for masking, or null for none.
   * @param background      The background intensity to use for masked voxels.
   * @param roiCombineMode  The ROI combine mode (only relevant if ROIs are used).
   * @param maskAction      The mask action.
   * @param maskMode        The mask mode.
   * @param binaryOutput    Should the voxels in the output image be binarised by the masking operation?
   * @param outputImageFile The file to write output to, or null.
   * @param verbose         True if the worker should show progress.
   * @throws InvalidArgumentException if not enough data is provided.
   */
  public MaskerWorker(final ReadableImage image,
                      final ReadableImage mask,
                      final List<ROI> rois,
                      final String maskRoiFile,
                      final double background,
                      final CombineMode roiCombineMode,
                      final MaskAction maskAction,
                      final MaskMode maskMode,
                      final boolean binaryOutput,
                      final String outputImageFile,
                      final boolean verbose)
          throws InvalidArgumentException
  {
    // Command-line form: there is no frame and no viewer, and the result is always written to
    // file. A null outputImageFile makes createOutputImage open a save dialog.
    this(image,
         mask,
         rois,
         maskRoiFile,
         background,
         roiCombineMode,
         maskAction,
         maskMode,
         binaryOutput,
         (ImageOrganiserFrame) null,
         (ImageViewer) null,
         outputImageFile,
         true,
         verbose);
  }

  /**
   * Creates a new worker for GUI mode, with verbose set to false.
   *
   * @param image           The image to be masked.
   * @param mask            The singleton mask image to use, or null for none,
   * @param rois            The list of ROIs to use, or null for none.
   * @param maskRoiFile     The name of the ROI file used for masking, or null for none.
   * @param background      The background intensity to use for masked voxels.
   * @param roiCombineMode  The ROI combine mode (only relevant if ROIs are used).
   * @param maskAction      The mask action.
   * @param maskMode        The mask mode.
   * @param binaryOutput    Should the voxels in the output image be binarised by the masking operation?
   * @param masking         The frame into which progress is reported.
   * @param imageCache      The GUI frame where the masked image is shown.
   * @param writeFile       Write the masked image to file? (or display in GUI if false).
   * @throws InvalidArgumentException if not enough data is provided.
   */
  public MaskerWorker(final ReadableImage image,
                      final ReadableImage mask,
                      final List<ROI> rois,
                      final String maskRoiFile,
                      final double background,
                      final CombineMode roiCombineMode,
                      final MaskAction maskAction,
                      final MaskMode maskMode,
                      final boolean binaryOutput,
                      final ImageOrganiserFrame masking,
                      final ImageViewer imageCache,
                      final boolean writeFile)
          throws InvalidArgumentException
  {
    // GUI form: no output file name is given, so when writeFile is true the user is asked for one.
    // A null imageCache also forces writing.
    this(image,
         mask,
         rois,
         maskRoiFile,
         background,
         roiCombineMode,
         maskAction,
         maskMode,
         binaryOutput,
         masking,
         imageCache,
         (String) null,
         writeFile,
         false);
  }

  /**
   * Creates a new worker.
   *
   * @param image           The image to be masked.
   * @param mask            The singleton mask image to use, or null for none,
   * @param rois            The list of ROIs to use, or null for none.
   * @param maskRoiFile     The name of the ROI file used for masking, or null for none.
   * @param background      The background intensity to use for masked voxels.
   * @param roiCombineMode  The ROI combine mode (only relevant if ROIs are used).
   * @param maskAction      The mask action.
   * @param maskMode        The mask mode.
   * @param binaryOutput    Should the voxels in the output image be binarised by the masking operation?
   * @param masking         The frame into which progress is reported, or null.
   * @param imageCache      The GUI frame where the masked image is shown.
   * @param outputFile      The file to write output to, or null.
   * @param writeFile       Write the masked image to file? (or display in GUI if false).
   * @param verbose         True if the worker should be verbose.
   * @throws InvalidArgumentException if not enough data is provided.
   */
  MaskerWorker(final ReadableImage image,
               final ReadableImage mask,
               final List<ROI> rois,
               final String maskRoiFile,
               double background,
               final CombineMode roiCombineMode,
               final MaskAction maskAction,
               final MaskMode maskMode,
               final boolean binaryOutput,
               final ImageOrganiserFrame masking,
               final ImageViewer imageCache,
               final String outputFile,
               final boolean writeFile,
               final boolean verbose)
          throws InvalidArgumentException
  {
    super(masking, "Masker");
    this.frame = masking;
    this.imageCache = imageCache;
    this.roiCombineMode = roiCombineMode;
    this.maskAction = maskAction;
    this.maskMode = maskMode;
    this.binaryOutput = binaryOutput;
    // Binary output sets every voxel to 1 before masking. The background is forced to 0 so that
    // kept voxels end at 1 and masked voxels at 0.
    if (this.binaryOutput && background != MaskerWorker.defaultBackground)
    {
      background = MaskerWorker.defaultBackground;
      if (verbose)
        System.err.println(this.getProgName() + ": WARNING: background pixel value set to 0 in binary output image.");
      if (masking != null)
        masking.showStatus("WARNING: background pixel value set to 0 in binary output image");

    }
    // The audit trail written by createOutputImage reads the background, mask action, mask mode,
    // binary flag and ROI combine mode fields. All of them are assigned before that call, so the
    // recorded background is the value after the binary override.
    this.background = background;
    this.verbose = verbose;
    // With no imageCache the result is always saved, so doInBackground never displays through a
    // null imageCache.
    this.saveToFile = writeFile || (imageCache == null); // write to file if no imageCache supplied

    // create the output image:
    this.outputImage = this.createOutputImage(image,
                                              mask,
                                              maskRoiFile,
                                              outputFile,
                                              this.saveToFile);
    // The input image is not used after the output image has been created from it. Failures while
    // closing it are ignored.
    try
    {
      // finished with the input image
      image.close();
    }
    catch (InvalidImageException ignored)
    {
    }
    catch (IOException ignored)
    {
    }

    // use either the mask image or the ROIs:
    if (mask != null)
    {
      // A mask image takes precedence: if both a mask image and ROIs are given, the ROIs are
      // dropped. After construction exactly one of maskImage and rois is non-null.
      this.maskImage = mask;
      this.rois = null;
    }
    else if (rois != null)
    {
      this.rois = rois;
      this.maskImage = null;
    }
    else
    {
      throw new InvalidArgumentException("invalid arguments: neither a mask image nor ROIs were supplied");
    }
  }

  /**
   * Creates the output masked image from the input image, optionally writing it to file.
   *
   * @param image           The image to be masked.
   * @param mask            The singleton mask image to use, or null for none,
   * @param maskRoiFile     The name of the ROI file used for masking, or null for none.
   * @param outputImageFile The file to write output to, or null to ask the user.
   * @param writeFile       Write the masked image to file? (or display in GUI if false).
   * @return the output image.
   * @throws InvalidArgumentException if input arguments are invalid.
   */
  WritableImage createOutputImage(ReadableImage image,
                                  final ReadableImage mask,
                                  final String maskRoiFile,
                                  String outputImageFile,
                                  final boolean writeFile)
          throws InvalidArgumentException
  {
    try
    { // check image compatibility
      if (mask != null)
      { // we have a mask image
        // check the dimensions of the mask image are compatible with those of the image to be masked:
        final int nCols = image.getNCols();
        final int nRows = image.getNRows();
        final int nSlices = image.getNSlices();
        final int totalNSlices = image.getTotalNSlices();
        final int nDim = image.getNDim();
        final int maskDim = mask.getNDim();

        // A mask may have fewer dimensions than the image, such as a 3-D mask for a 4-D image, but
        // never more.
        if (maskDim > nDim)
        { // mask image has more dimensions than the image to be masked
          if (this.frame != null)
            this.frame.showStatus("invalid mask image");

          throw new InvalidArgumentException("cannot mask a " + nDim + "-dimensional image with a " + maskDim + "-dimensional mask image");
        }

        if (mask.getNCols() != nCols)
        { // image size not OK
          if (this.frame != null)
            this.frame.showStatus("invalid mask image");

          throw new InvalidArgumentException("invalid mask image:  number of columns (" + mask.getNCols() + ") is different from image to be masked (" + nCols + ")");
        }

        if (mask.getNRows() != nRows)
        { // image size not OK
          if (this.frame != null)
            this.frame.showStatus("invalid mask image");

          throw new InvalidArgumentException("invalid mask image:  number of rows (" + mask.getNRows() + ") is different from image to be masked (" + nRows + ")");
        }

        // When the mask has fewer dimensions than the image, its slice count must equal the
        // image's slices per volume. With equal dimensions this test is skipped and only the
        // multiple check below applies.
        if (nDim != maskDim && mask.getNSlices() != nSlices)
        { // number of slices not OK
          if (this.frame != null)
            this.frame.showStatus("invalid mask image");

          throw new InvalidArgumentException("invalid mask image:  number of slices (" + mask.getNSlices() + ") is different from image to be masked (" + nSlices + ")");
        }

        // The image's total slice count must be an exact multiple of the mask's, because
        // doInBackground reuses mask slices cyclically. For example, a 100-slice image (20 slices
        // by 5 frames) passes with a 20-slice mask, which is reused once per frame, but fails with
        // a 30-slice mask, since 100 % 30 is 10.
        if (0 != totalNSlices % mask.getTotalNSlices())
        { // cannot match up the number of slices
          if (this.frame != null)
            this.frame.showStatus("invalid mask image");

          throw new InvalidArgumentException("invalid mask image:  cannot mask a " + totalNSlices +
                  "-slice image with a " + mask.getTotalNSlices() + "-slice image");
        }
      }

      // create the WritableImage where we store the resulting image
      // (this is replaced by the written image if writing to file)
      WritableImage writableImage = ImageUtils.getWritableImage(image);

      // add relevant info to the audit trail
      writableImage.appendAuditInfo("Vendor", "Example_Vendor");
      writableImage.appendAuditInfo("Class that created this image", this.getClass().getName());
      writableImage.appendAuditInfo("Build version", Build.getVersion());
      String inputImageStr = "<unknown>";
      if (image != null)
        if (image.getSuggestedFileName() != null)
          inputImageStr = image.getSuggestedFileName();

      writableImage.appendAuditInfo("Input image", inputImageStr);
      writableImage.appendAuditInfo("Background intensity", Double.toString(this.background));
      writableImage.appendAuditInfo("Mask action", this.maskAction.toString());
      writableImage.appendAuditInfo("Mask mode", this.maskMode.toString());
      writableImage.appendAuditInfo("Binary masked image", Boolean.toString(this.binaryOutput));
      if (mask != null)
      {
        String maskImageStr = "<unknown>";
        if (mask.getSuggestedFileName() != null)
          maskImageStr = mask.getSuggestedFileName();

        writableImage.appendAuditInfo("Mask image", maskImageStr);
      }

      if (maskRoiFile != null)
      {
        writableImage.appendAuditInfo("Mask ROI file name", maskRoiFile);
        writableImage.appendAuditInfo("ROI combine mode", this.roiCombineMode.toString());
        writableImage.appendAuditInfo("ROI mask mode", this.maskMode.toString());
      }

      // When not writing, the returned image is the in-memory one, later shown in the viewer.
      if (writeFile)
      { // image is to be written to file
        if (outputImageFile == null)
        { // get user to interactively choose output file
          try
          {
            final SaveChooser saveChooser = new SaveChooser(ImageUtils.getWritableImageClass(image.getClass().getName()),
                                                            image.getSuggestedFileName());

            final int result = saveChooser.showDialog(this.frame);
            // Dismissing the chooser reaches the caller as an InvalidArgumentException with the
            // message "cancelled", the same as a CancelledException below.
            if (result != JFileChooser.APPROVE_OPTION)
              throw new InvalidArgumentException("cancelled");

            final File selectedFile = saveChooser.getSelectedFile();
            if (selectedFile == null)
              throw new InvalidArgumentException("no output image specified");
            outputImageFile = selectedFile.toString();
          }
          catch (ClassNotFoundException ignored)
          {
          }
        }

        // write out the image, and get the written file pathname
        outputImageFile = ImageWriter.write(writableImage, outputImageFile, false, this.frame);

        // The written file is closed and reopened, so the returned image is the one on disk.
        // Slices put into it in doInBackground go to that file, and doInBackground closes it when
        // saveToFile is set.
        writableImage.close(); // close the output file

        // reopen the image we have written
        writableImage = ImageUtils.getWritableImage(outputImageFile);
      }

      return writableImage;
    }
    catch (final InvalidImageException ex)
    {
      if (this.frame != null)
        this.frame.showStatus(ex.getMessage());

      throw new InvalidArgumentException(ex.getMessage(), ex);
    }
    catch (final IOException ex)
    {
      if (this.frame != null)
        this.frame.showStatus(ex.getMessage());

      throw new InvalidArgumentException(ex.getMessage(), ex);
    }
    catch (final CancelledException ex)
    {
      if (this.frame != null)
        this.frame.showStatus("cancelled");

      throw new InvalidArgumentException("cancelled");
    }
    catch (final OutOfMemoryError ex)
    {
      if (this.frame != null)
        this.frame.showStatus("out of memory");

      throw new InvalidArgumentException("not enough memory for result");
    }
  }


  /**
   * Does the actual business of masking the image.
   * <p>
   * This method stores an error message in errorMessage if it is unsuccessful.
   *
   * @return an ExitStatus code that should be returned by this program.
   */
  @Override
  public ExitStatus doInBackground()
  {
    // Priority 4 is one below Thread.NORM_PRIORITY, so masking yields to normal-priority threads
    // such as the Swing event thread.
    Thread.currentThread().setPriority(4);

    try
    {

      // work out whether we have to work out which ROI slice corresponds to each image slice
      boolean wrapSlices = false;
      // For a 4-D image masked with ROIs, wrapping is turned on only when no undeleted ROI lies at
      // or beyond the slices-per-volume count. That means the ROIs describe a single volume and
      // are reapplied to every frame. Otherwise ROIs are matched by their slice index across the
      // whole image.
      if ((this.outputImage.getNDim() > 3) && (this.rois != null))
      { // 4-D image masked with ROIs
        int maxRoiSlice = 0;
        for (final ROI roi : this.rois)
        {
          if (!roi.isDeleted())
            if (roi.getSlice() > maxRoiSlice)
              maxRoiSlice = roi.getSlice();
        }

        if (maxRoiSlice < this.outputImage.getNSlices())
          wrapSlices = true;
      }

      // set up a progress monitor:
      if (this.frame != null)
        this.monitor = new ProgressMonitor(this.frame,
                                           "Masking slices ",
                                           "",
                                           0,
                                           this.outputImage.getTotalNSlices()); // we count from 0 not 1
      else if (this.verbose)
        System.out.print("Masking slices ");

      Object sliceData = null;
      Object maskSliceData = null;

      // The 1 mm defaults are kept if the image has no pixel size set. The sizes are read only for
      // ROI masking.
      float pixelXSize = 1.0F, pixelYSize = 1.0F;
      Object roiMaskSlice = null;
      PixelDataType maskType = null; // (only needed for mask image)
      final PixelDataType pixelDataType = this.outputImage.getPixelDataType();
      if (this.maskImage != null)
        maskType = this.maskImage.getPixelDataType();

      // work out size
      final int nCols = this.outputImage.getNCols();
      final int nRows = this.outputImage.getNRows();
      final int nSlices = this.outputImage.getNSlices();
      final int totalNSlices = this.outputImage.getTotalNSlices();
      final int nPixels = nCols * nRows;

      // get the pixel sizes:
      if (this.rois != null)
      { // only need pixel sizes if we are doing an ROI mask:
        try
        {
          pixelXSize = this.outputImage.getPixelXSize(); // get in mm
        }
        catch (final ParameterNotSetException ex1)
        {
          if (this.verbose)
            System.err.println(this.getProgName() + ": WARNING: " + ex1.getMessage() + ". Assuming 1.0 mm.");
        }

        try
        {
          pixelYSize = this.outputImage.getPixelYSize(); // get in mm
        }
        catch (final ParameterNotSetException ex1)
        {
          if (this.verbose)
            System.err.println(this.getProgName() + ": WARNING: " + ex1.getMessage() + ". Assuming 1.0 mm.");
        }
      }

      // fix the background intensity to an integer data type if necessary:
      switch (pixelDataType)
      {
        // The background is clamped to the range of the output pixel type and rounded to a whole
        // number, so the narrowing casts in applyMask store the intended value. For example, 300.0
        // becomes 255 for UBYTE, -3.6 becomes 0 for USHORT and 12.6 becomes 13 for SHORT. For
        // BINARY, 0.4 becomes 0 and 0.7 becomes 1.
        case BINARY:
          if (this.background < 0)
            this.background = 0.0;  // set negative values to zero
          if (this.background > 1)
            this.background = 1.0;  // set high values to one
          this.background = (int) Math.round(this.background);
          break;
        case UBYTE:
        // Colour types are clamped like UBYTE, to 0..255. With a mask image, applyMask throws for
        // these target types, and the run ends with INVALID_IMAGE_ERROR.
        case RGB_BY_PLANE:
        case RGB_INTERLACED:
        case COLOURPACKED:
          if (this.background < 0)
            this.background = 0.0;  // set negative values to zero
          if (this.background > 255)
            this.background = 255.0;  // set high values to 255
          this.background = (int) Math.round(this.background);
          break;
        case BYTE:
          if (this.background < -128)
            this.background = -128.0;  // set low values to -128
          if (this.background > 127)
            this.background = 127.0;  // set high values to 127
          this.background = (int) Math.round(this.background);
          break;
        case SHORT:
          if (this.background < -32768)
            this.background = -32768.0;  // set low values to -32768
          if (this.background > 32767)
            this.background = 32767.0;  // set high values to 32767
          this.background = (int) Math.round(this.background);
          break;
        case USHORT:
          if (this.background < 0)
            this.background = 0.0;  // set negative values to zero
          if (this.background > 65535)
            this.background = 65535.0;  // set high values to 65535
          this.background = (int) Math.round(this.background);
          break;
        case INT:
          if (this.background < Integer.MIN_VALUE)
            this.background = (double) Integer.MIN_VALUE;  // set low values to minimum for int
          if (this.background > Integer.MAX_VALUE)
            this.background = (double) Integer.MAX_VALUE;  // set high values to maximum for int
          // Math.round(double) returns a long; the int cast keeps the clamped value, which lies
          // within int range.
          this.background = (int) Math.round(this.background);
          break;
        case UINT:
          if (this.background < 0)
            this.background = 0.0;  // set negative values to zero
          if (this.background > 4294967295L)
            this.background = 4294967295L;  // set high values to 2^32 - 1
          // There is no int cast here because UINT values up to 4294967295 exceed int range, and a
          // double holds them exactly.
          this.background = Math.round(this.background);
          break;
        case LONG:
          if (this.background < Long.MIN_VALUE)
            this.background = (double) Long.MIN_VALUE;  // set low values to minimum for long
          if (this.background > Long.MAX_VALUE)
            this.background = (double) Long.MAX_VALUE;  // set high values to maximum for long
          this.background = Math.round(this.background);
          break;
        case FLOAT:   // can do float - do nothing
        case DOUBLE:  // can do double - do nothing
          break;
        // Any other pixel type stops the run before any slice is touched.
        default:      // error - don't know what to do
        {
          this.errorMessage = "cannot handle images of type " + pixelDataType.toString();
          return ExitStatus.INVALID_ARGUMENT;
        }
      }

      // Counts through mask image or ROI slices alongside sliceNo and is wrapped at the end of
      // each pass.
      int maskSliceNo = 0;       // index into mask image or ROI slices
      // These sentinels survive only if no slice reported a value; the check after the loop tests
      // for that.
      int minValue = Integer.MAX_VALUE;  // used to find smallest value for the image min/max
      int maxValue = Integer.MIN_VALUE;  // used to find largest value for the image min/max

      // for each slice...
      for (int sliceNo = 0; sliceNo < totalNSlices; sliceNo++)
      {
        try
        {
          this.checkCancelled("Masking slice " + Integer.toString(sliceNo), sliceNo);
        }
        catch (final CancelledException e)
        { // cancelled
          return ExitStatus.CANCELLED_BY_USER;
        }

        if (this.verbose)
        {
          System.out.print(Integer.toString(sliceNo + 1) + " ");
        }

        // get the image slice
        try
        {
          // The array from the previous slice is passed back in, and the returned one is kept for
          // the next pass.
          sliceData = this.outputImage.getSlice(sliceData, sliceNo);
        }
        catch (final InvalidImageException ex)
        {
          this.errorMessage = "problem getting slice " + (sliceNo + 1) + " for input image: " + ex.getMessage();
          return ExitStatus.INVALID_IMAGE_ERROR;
        }

        // For binary output the whole slice is set to 1 first. Masking then leaves 1 where the
        // voxel is kept and the background, forced to 0, elsewhere.
        if (this.binaryOutput)
        { // add ones to all the existing pixels in the input image for a binary output image
          for (int pixelNo = 0; pixelNo < nCols * nRows; pixelNo++)
            pixelDataType.setValue(sliceData, pixelNo, 1.0);
        }

        if (this.maskImage != null)
        { // apply the mask image to the input image
          // get the mask image slice
          try
          {
            maskSliceData = this.maskImage.getSlice(maskSliceData, maskSliceNo);
          }
          catch (final InvalidImageException ex)
          {
            this.errorMessage = "problem getting slice " + (maskSliceNo + 1) + " for mask image: " + ex.getMessage();
            return ExitStatus.INVALID_IMAGE_ERROR;
          }

          // apply the mask to the slice in situ:
          try
          {
            // applyMask changes sliceData itself; only its min and max result is merged here.
            final int[] minMax = MaskerWorker.applyMask(sliceData,
                                                        pixelDataType,
                                                        maskSliceData,
                                                        maskType,
                                                        nPixels,
                                                        this.maskAction,
                                                        this.background);
            if (minMax[0] < minValue)
              minValue = minMax[0];

            if (minMax[1] > maxValue)
              maxValue = minMax[1];
          }
          catch (final IllegalArgumentException ex)
          {
            this.errorMessage = ex.getMessage();
            return ExitStatus.INVALID_IMAGE_ERROR;
          }
        }
        else
        { // mask using ROIs - do this via ROI.getStats
          // only pass the current slice's ROIs to the stats method:
          final List<ROI> sliceRois = new LinkedList<ROI>();
          for (final ROI roi : this.rois)
          {
            if (!roi.isDeleted())
              if (roi.getSlice() == maskSliceNo)
                sliceRois.add(roi);
          }

          // A slice with no ROIs is still passed through getStats: a single marker is substituted
          // so the list is never empty.
          if (sliceRois.size() < 1)
            sliceRois.add(new Marker(0.0, 0.0)); // if no ROIs for this slice, add a default marker

          // The statistics returned are not used. Only the changes getStats makes to sliceData
          // matter, since sliceData is what is put back below.
          ROI.getStats(sliceRois,
                       sliceData,
                       pixelDataType,
                       nCols,
                       nRows,
                       0,
                       pixelXSize,
                       pixelYSize,
                       this.roiCombineMode,
                       this.maskAction,
                       this.maskMode,
                       this.background,
                       (ComplexMode) null);      // no complex mode

          // Min and max are gathered only for integer types. FLOAT and DOUBLE slices leave them
          // unchanged, so on the ROI path a floating-point result gets no setMinMax call.
          if ((pixelDataType == PixelDataType.BINARY) ||
              (pixelDataType == PixelDataType.UBYTE) ||
              (pixelDataType == PixelDataType.BYTE) ||
              (pixelDataType == PixelDataType.SHORT) ||
              (pixelDataType == PixelDataType.USHORT) ||
              (pixelDataType == PixelDataType.INT) ||
              (pixelDataType == PixelDataType.UINT) ||
              (pixelDataType == PixelDataType.LONG))
          { // get the histogram of the data to extract the data min and max
            try
            {
              final Histogram histogram = new Histogram(sliceData, 0, nCols * nRows, pixelDataType);
              if (histogram.getHistoMin() < minValue)
                minValue = (int) histogram.getHistoMin();

              if (histogram.getHistoMax(pixelDataType) > maxValue)
                maxValue = (int) histogram.getHistoMax(pixelDataType);
            }
            catch (final InvalidImageException ignored)
            {
            }
          }
        }

        // copy the masked data into the destination image:
        try
        {
          // When saving to file, this writes into the reopened output file one slice at a time.
          this.outputImage.putSlice(sliceData, sliceNo);
        }
        catch (final InvalidImageException ex)
        {
          this.errorMessage = "problem putting slice " + (sliceNo + 1) + " to output image: " + ex.getMessage();
          return ExitStatus.IMAGE_WRITE_ERROR;
        }

        // ready for next slice:
        maskSliceNo++;
        if (this.maskImage != null)
        {
          // The mask image is reused cyclically, so image slice n uses mask slice n modulo the
          // mask's total slices. With a 20-slice mask, image slice 47 is masked by mask slice 7.
          if (maskSliceNo >= this.maskImage.getTotalNSlices())
            maskSliceNo = 0;  // reset mask if necessary
        }
        else
        { // for an ROI mask, reset the ROI slice number if wrapping around:
          if (wrapSlices)
            if (maskSliceNo >= nSlices)
              maskSliceNo = 0;
        }

      } // for sliceNo...

      // Both bounds change only if applyMask or the histogram reported values. For UINT, LONG,
      // FLOAT and DOUBLE targets with a mask image, applyMask returns the sentinels, so no min and
      // max are set.
      if (minValue != Integer.MAX_VALUE && maxValue != Integer.MIN_VALUE)
      { // set min and max for the image
        try
        {
          this.outputImage.setMinMax(minValue, maxValue);
        }
        catch (InvalidImageException ignore)
        {
        }
      }
    }
    catch (final OutOfMemoryError ex)
    {
      this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
      return ExitStatus.OUT_OF_MEMORY;
    }
    catch (final Throwable t)
    {
      ErrorReporter.report(t);
      this.errorMessage = t.toString();
      return ExitStatus.INTERNAL_ERROR;
    }
    finally
    {
      // This block runs after every return above, including the error returns. Unless the run was
      // cancelled, the output image is therefore still closed or displayed. A close failure here
      // replaces whatever status was being returned.
      if (this.verbose)
        System.out.println("");

      if (!this.isCancelled())
      { // either run from command line, or cancel not pressed in interactive mode

        if (this.outputImage != null)
        { // successfully opened the output image:
          if (this.saveToFile)
          { // save it to file
            try
            {
              this.outputImage.close();
            }
            catch (final InvalidImageException ex)
            {
              this.errorMessage = ex.getMessage();
              return ExitStatus.IMAGE_WRITE_ERROR;
            }
            catch (final IOException ex)
            {
              this.errorMessage = ex.getMessage();
              return ExitStatus.IMAGE_WRITE_ERROR;
            }
          }
          else
          { // display the masked image in the GUI
            this.outputImage.setSuggestedFileName("MaskedImage");
            // If the viewer refuses to unload its current image, the masked image is not shown and
            // the run still returns NORMAL.
            if (this.imageCache.unloadImage())    // unload the current image if possible
              this.imageCache.displayImage(this.outputImage);
          }
        }
      }
    }

    return ExitStatus.NORMAL;
  }

  /**
   * GUI only: notify user on completion and tidy up.
   */
  @Override
  public void done()
  {
    if (this.frame != null)
    {
      this.frame.showStatus("masking complete");

      // remove from the list of ActionWorkers
      this.frame.removeActionWorker(this);
    }

    // Any error is shown after super.done(), so it replaces the "masking complete" status text.
    super.done();

    if (this.errorMessage != null)
      if (this.frame != null)
      {
        this.frame.showStatus(this.errorMessage);
        this.frame.showError(this.errorMessage);
      }
  }

  /**
   * Apply a mask image to a target image slice in situ.
   * <p/>
   * Pixels outside the mask are set to the background value.
   *
   * @param target        The target image pixels to be masked.
   * @param targetType    The pixel data type of the image to be masked.
   * @param mask          The mask image pixels to use to mask the target image.
   * @param maskType      The pixel data type of the mask image.
   * @param nPixels       The number of pixels to mask in the target image.
   * @param action        The mask action.
   * @param background    The background value to replace masked pixels.
   * @return The minimum and maximum values in the masked target image as a two element integer array: { min, max }
   */
  public static int[] applyMask(final Object target,
                                final PixelDataType targetType,
                                final Object mask,
                                final PixelDataType maskType,
                                final int nPixels,
                                final MaskAction action,
                                final double background)
  {
    // target and mask must each hold at least nPixels values, in the array types their pixel types
    // name. A non-zero mask voxel counts as inside; MASK_INSIDE and MASK_INSIDE_SOFT reverse that
    // sense, and voxels left outside are set to background. Min and max are tracked only for
    // BINARY, BYTE, UBYTE, SHORT, USHORT and INT targets. For other types the pair stays
    // {Integer.MAX_VALUE, Integer.MIN_VALUE}.
    int minValue = Integer.MAX_VALUE;  // used to find smallest value in the masked image
    int maxValue = Integer.MIN_VALUE;  // used to find largest value in the masked image

    int value = 0; // for UBYTEs and USHORTs
    for (int pixelNo = 0; pixelNo < nPixels; pixelNo++)
    {
      boolean inMask = false;

      // check whether the mask image voxel is non-zero:
      switch (maskType)
      {
        case BINARY:
          inMask = ((BitSet) mask).get(pixelNo);
          break;
        case UBYTE:
        case BYTE:
          // UBYTE and BYTE share the byte[] test because sign does not matter when only testing
          // for zero; the same holds for the short and int pairs.
          inMask = ((byte[]) mask)[pixelNo] != 0;
          break;
        case SHORT:
        case USHORT:
          inMask = ((short[]) mask)[pixelNo] != 0;
          break;
        case INT:
        case UINT:
          inMask = ((int[]) mask)[pixelNo] != 0;
          break;
        case LONG:
          inMask = ((long[]) mask)[pixelNo] != 0;
          break;
        case FLOAT:
          inMask = ((float[]) mask)[pixelNo] != 0.0f;
          break;
        case DOUBLE:
          inMask = ((double[]) mask)[pixelNo] != 0.0;
          break;
        default:
          // Colour and other mask types throw here, which doInBackground reports as
          // INVALID_IMAGE_ERROR.
          throw new IllegalArgumentException("cannot handle mask images of type " + maskType.toString());
      }

      if ((action == MaskAction.MASK_INSIDE) || (action == MaskAction.MASK_INSIDE_SOFT))
        inMask = !inMask;  // in inside mode, invert the sense of the mask

      // mask image in situ...
      if (targetType.equals(PixelDataType.BINARY))
      {
        // A background of 0.5 or more sets the bit; anything lower clears it.
        if (!inMask)
          ((BitSet) target).set(pixelNo, !(background < 0.5));
        // BINARY always reports {0, 1}, whatever the bits hold.
        minValue = 0;
        maxValue = 1;
      }
      else if (targetType.equals(PixelDataType.BYTE))
      {
        if (!inMask)
          ((byte[]) target)[pixelNo] = (byte) background;
        if (((byte[]) target)[pixelNo] < minValue)
          minValue = ((byte[]) target)[pixelNo];
        if (((byte[]) target)[pixelNo] > maxValue)
          maxValue = ((byte[]) target)[pixelNo];
      }
      else if (targetType.equals(PixelDataType.UBYTE))
      {
        // Only the low 8 bits are stored, and they are read back unsigned: a background of 200 is
        // stored as the byte -56 and read as 200.
        if (!inMask)
          ((byte[]) target)[pixelNo] = (byte) ((int) background & 0xff);
        value = ((int) ((byte[]) target)[pixelNo] & 0xff);
        if (value < minValue)
          minValue = value;
        if (value > maxValue)
          maxValue = value;
      }
      else if (targetType.equals(PixelDataType.SHORT))
      {
        if (!inMask)
          ((short[]) target)[pixelNo] = (short) background;
        if (((short[]) target)[pixelNo] < minValue)
          minValue = ((short[]) target)[pixelNo];
        if (((short[]) target)[pixelNo] > maxValue)
          maxValue = ((short[]) target)[pixelNo];
      }
      else if (targetType.equals(PixelDataType.USHORT))
      {
        // The same applies for 16 bits: 40000 is stored as -25536 and read back as 40000.
        if (!inMask)
          ((short[]) target)[pixelNo] = (short) ((int)background & 0xffff);
        value = ((int) ((short[]) target)[pixelNo] & 0xffff);
        if (value < minValue)
          minValue = value;
        if (value > maxValue)
          maxValue = value;
      }
      else if (targetType.equals(PixelDataType.INT))
      {
        if (!inMask)
          ((int[]) target)[pixelNo] = (int) background;
        if (((int[]) target)[pixelNo] < minValue)
          minValue = ((int[]) target)[pixelNo];
        if (((int[]) target)[pixelNo] > maxValue)
          maxValue = ((int[]) target)[pixelNo];
      }
      else if (targetType.equals(PixelDataType.UINT))
      {
        // 4294967295 is stored as the int -1, which is the same bit pattern read unsigned.
        if (!inMask)
          ((int[]) target)[pixelNo] = (int) ((long)background & 0xffffffffL);
      }
      else if (targetType.equals(PixelDataType.LONG))
      {
        if (!inMask)
          ((long[]) target)[pixelNo] = (long) background;
      }
      else if (targetType.equals(PixelDataType.FLOAT))
      {
        if (!inMask)
          ((float[]) target)[pixelNo] = (float) background;
      }
      else if (targetType.equals(PixelDataType.DOUBLE))
      {
        if (!inMask)
          ((double[]) target)[pixelNo] = background;
      }
      else
        throw new IllegalArgumentException("cannot handle images of type " + targetType.toString()); // error - don't know what to do

    }

    final int[] retVal = {minValue, maxValue};
    return retVal;
  }

}
