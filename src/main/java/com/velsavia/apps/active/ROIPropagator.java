package com.velsavia.apps.active;

import com.velsavia.filter.SobelFilter;
import com.velsavia.fourier.ComplexInterpolator;
import com.velsavia.fourier.CubicSpline;
import com.velsavia.fourier.FitException;
import com.velsavia.fourier.ForwardFourierTransform1D;
import com.velsavia.fourier.FourierTransform1D;
import com.velsavia.fourier.InverseFourierTransform1D;
import com.velsavia.fourier.PolyFitter;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.DoubleComplex;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.CurvedLineROI;
import com.velsavia.multisliceimage.roi.EllipticalROI;
import com.velsavia.multisliceimage.roi.Feret;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.OpenSplineROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.Beep;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.util.Twiddler;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import lombok.SneakyThrows;

/**
 * Deforms ROIs drawn at some time points so that they follow the image gradients, propagating them to all
 * time points.
 */
final public class ROIPropagator extends MonitorWorker
{
   static final int MAX_ITERATIONS = 1000; // maximum number of iterations
   static final float EPSILON_FRACTION = 0.001f; // convergence threshhold is mean radius of ROIs / 1000
   static final float NORMAL_STEP_FRACTION = 0.05f; // normal step is mean radius of ROIs / 20

   static final int DEFAULT_ORDER = 2;

   static final int MAX_SAMPLES = 128;
   static final int SAMPLE_BLOCK = 64;
   static final int MIN_KNOTS = 12;

   private static final float DEFAULT_DAMPING = 0.8F;

   private final RoiPropagatorFrame frame; // the frame that opened this ROIPropagator
   private final com.velsavia.display.ImageViewer roiTarget; // target for the output ROIs
   private final boolean verbose;  // controls how much stuff is output to the console

   private final List<ROI> inputROIs;  // the input ROIs that were drawn, maybe at more than one time point
   /**
    * Set in doInBackground from the mean radius of the input ROIs.
    */
   private double convergenceThresholdSq;  // squared convergence threshold

   private final Writer roiWriter; // writes the output ROIs (if provided)

   private File roiFile; // the ROI output file, if one is written

   private final ReadableImage[] images; // the input images defining a multi-contrast set

   private final boolean interleaved; // are the time points and slices interleaved?

   /**
    * Set only by the displayed-image constructor, and released at the end of doInBackground.
    */
   private Object pixelData; // the input image data

   private final PixelDataType pixelDataType; // the input image pixel type, when the pixel data are held here

   private final int nRows; // the number of rows in the input images
   private final int nCols; // the number of columns in the input images

   private int nSlices; // the number of modelled slices in the output volume
   private int nTimePoints; // the number of modelled time points

   private final float pixelXSize;  // the pixel width
   private final float pixelYSize;  // the pixel height
   private final float pixelZSize;  // the slice thickness

   /**
    * Null means the count is taken from the knots of the input ROIs.
    */
   private final Integer numShapeCoeffs;

   /** no. of Fourier coeffs in shape fit, per ROI */
   int[] shapeCoeffCounts;

   private final boolean cyclicTime;

   /**
    * Never above nTimePoints, because the constructors cap it.
    */
   private int numTimeCoeffs;

   /** array of linear interpolators over the x-gradient image, one for each time point */
   VolumeInterpolator[] imageInterpolators;

   /** array of linear interpolators over the y-gradient image, one for each time point */
   VolumeInterpolator[] yGradientInterpolators;

   /** array of linear interpolators over the z-gradient image, one for each time point */
   VolumeInterpolator[] zGradientInterpolators;

   /** array of ROIs from input images, sorted by slice number then time number. */
   SplineROI[][][] rois;

   /** mean radius of the ROIs defined in each slice */
   float[] meanRadii;

   /** sign of the normal gradients to each ROI, at each knot */
   byte[][] normalSigns;

   /**
    * The output ROIs. Package level accessibility to give other classes access to these ROIs.
    */
   List<ROI> outputROIs;

   /**
    * Indexed by time point, then by ROI counted over all slices, then by knot. These are filled on
    * the first call to iterate.
    */
   double[][][] knotX = null; // current shape
   double[][][] knotY = null;
   double[][][] prevKnotX = null; // check for convergence
   double[][][] prevKnotY = null;

   int iterations = 0; // number of iterations performed


   /**
    * Constructs a ROIPropagator to run with no GUI (from the command line).
    *
    * @param images         the multi-contrast images to use with the ROIPropagator. Only grey scale images are allowed.
    * @param timePoints     the time points to use from the multi-contrast or time image set.
    * @param interleaved    does the volume have interleaved slices and time points?
    * @param inputROIs      the input ROIs, which will be deformed. Allowed ROI types are SplineROI, IrregularROI or
    *                       EllipticalROI.
    * @param outputPath     the ROI output path.
    * @param numShapeCoeffs the number of shape coefficients to use in the output ROIs. If null, the number of
    *                       shape coefficients is derived from the input ROI(s).
    * @param cyclicTime     if true, cyclic boundary conditions are used in time during fitting.
    * @param numTimeCoeffs  the number of time coefficients used in the ROI temporal model. Use null to default to
    *                       the number of time points.
    * @param verbose        controls how much stuff is output to the console
    *
    * @throws AlreadyProcessedException if the ROI output file already exists.
    * @throws InvalidArgumentException  if there was a problem with an argument.
    */
   ROIPropagator(final ReadableImage[] images,
                 final Integer timePoints,
                 final boolean interleaved,
                 final List<ROI> inputROIs,
                 final String outputPath,
                 final Integer numShapeCoeffs,
                 final boolean cyclicTime,
                 final Integer numTimeCoeffs,
                 final boolean verbose)
      throws AlreadyProcessedException, InvalidArgumentException
   {
      this(null, images, timePoints, interleaved, inputROIs, outputPath, numShapeCoeffs, cyclicTime, numTimeCoeffs, verbose);
   }

   /**
    * Constructs a ROIPropagator to run with a GUI.
    *
    * @param frame          the frame that opened this ROIPropagator.
    * @param images         the multi-contrast images to use with the ROIPropagator. Only grey scale images are allowed.
    * @param timePoints     the time points to use from the multi-contrast or time image set.
    * @param interleaved    does the volume have interleaved slices and time points?
    * @param inputROIs      the input ROIs, which will be deformed. Allowed ROI types are SplineROI, IrregularROI or
    *                       EllipticalROI.
    * @param outputPath     the ROI output path.
    * @param numShapeCoeffs the number of shape coefficients to use in the output ROIs. If null, the number of
    *                       shape coefficients is derived from the input ROI(s).
    * @param cyclicTime     if true, cyclic boundary conditions are used in time during fitting.
    * @param numTimeCoeffs  the number of time coefficients used in the ROI temporal model. Use null to default to
    *                       the number of time points.
    * @param verbose        controls how much stuff is output to the console
    *
    * @throws AlreadyProcessedException if the ROI output file already exists and is not to be overwritten.
    * @throws InvalidArgumentException  if there was a problem with an argument.
    */
   ROIPropagator(final RoiPropagatorFrame frame,
                 final ReadableImage[] images,
                 final Integer timePoints,
                 final boolean interleaved,
                 final List<ROI> inputROIs,
                 final String outputPath,
                 final Integer numShapeCoeffs,
                 final boolean cyclicTime,
                 final Integer numTimeCoeffs,
                 final boolean verbose)
      throws AlreadyProcessedException, InvalidArgumentException
   {
      super(frame, "ROIPropagate");

      // This check must run before openOutputWriter, which creates the file; after that call the
      // file would always exist.
      if (new File(outputPath).exists())
      {
         if (frame == null) // running from command line
         {
            // we can assume we don't want to overwrite the ROIs
            System.out.println(this.getProgName() + ": output ROI file " + outputPath + " already exists.");
            System.out.println(this.getProgName() + ": skipping propagation; using ROIs from file.");
            throw new AlreadyProcessedException("ROI file " + outputPath + " already exists");
         }

         // create an "Already Exists" popup message
         Object[] options = {"Overwrite ROIs", "Cancel"};
         final JOptionPane optionPane = new JOptionPane(
            new String[]{
               "ROI file already exists and may contain",
               "the propagated ROIs or other ROIs."
            }, // msg
            JOptionPane.ERROR_MESSAGE, // messageType
            JOptionPane.OK_CANCEL_OPTION, // optionType
            null, // icon
            options, // options
            options[1] // initialValue
         );

         JDialog dialog = optionPane.createDialog(frame, "ROI File Exists!");
         dialog.pack();
         dialog.setVisible(true);

         // Closing the dialog gives a null value, which is treated like Cancel.
         if ((optionPane.getValue() == null) || ((String) optionPane.getValue()).equals("Cancel"))
         {
            // the user decided not to overwrite the ROIs
            throw new AlreadyProcessedException("ROI file " + outputPath + " already exists");
         }
         else // "Overwrite"
         {
            // the user chose to overwrite the ROIs, so the file is deleted.
            File roiFile = new File(outputPath);
            // The old file is deleted before the writer is opened below.
            roiFile.delete();
         }
      }

      this.images = images;
      this.verbose = verbose;
      this.frame = frame;
      this.roiTarget = null;
      this.inputROIs = inputROIs;
      try
      {
         for (ReadableImage image : images)
         {
            PixelDataType pixelDataType = image.getPixelDataType();
            // Only pixel types with one array element per pixel are accepted, and every image in
            // the set is checked.
            if (pixelDataType.getArrayElementsPerPixel() != 1)
            {
               throw new InvalidArgumentException(this.getProgName() + " doesn't work with " +
                                                     pixelDataType.toString() + " images");
            }
         }
         this.interleaved = interleaved;
         this.nCols = images[0].getNCols();
         this.nRows = images[0].getNRows();
         this.nSlices = MultiContrastAnalysisFrame.getNSliceLocations(images, timePoints, interleaved,
                                                                      "time points");
         this.nTimePoints = MultiContrastAnalysisFrame.getNContrasts(images, timePoints, interleaved,
                                                                     "time points");

         // check if the images were acquired as a time vector rather than 3D
         if ((nTimePoints == 1) && (nSlices > 1))
         {
            // One time point with several slices is taken as a time series of a single slice. For
            // example, 1 x 30 becomes 30 time points of 1 slice.
            nTimePoints = nSlices;
            nSlices = 1;
         }
         this.pixelXSize = images[0].getPixelXSize();
         this.pixelYSize = images[0].getPixelYSize();
         this.pixelZSize = images[0].getPixelZSize();
         this.roiWriter = openOutputWriter(outputPath);
         this.roiFile = new File(outputPath);
      }
      catch (ParameterNotSetException e)
      {
         throw new InvalidArgumentException(e.getMessage(), e);
      }

      this.numShapeCoeffs = numShapeCoeffs;
      this.cyclicTime = cyclicTime;
      if (numTimeCoeffs != null)
      {
         // A larger time coefficient count is capped at the number of time points, with a warning.
         if (numTimeCoeffs > this.nTimePoints)
         {
            this.numTimeCoeffs = this.nTimePoints;
            String msg = "specified number of time coefficients is greater than number of time points; resetting to " +
                            this.nTimePoints;
            if (verbose) System.out.println(this.getProgName() + ": " + msg + ".");
            if (frame != null) frame.showWarning(msg);
         }
         else
         {
            this.numTimeCoeffs = numTimeCoeffs;
         }
      }
      else
      {
         this.numTimeCoeffs = this.nTimePoints;
      }
      // Stays null on this path, because slices are read from the images rather than from
      // pixelData.
      this.pixelDataType = null;
   }

   /**
    * Constructs a ROIPropagator to run on a displayed image.
    *
    * @param frame          the frame that opened this ROIPropagator.
    * @param image          the image to use with the ROIPropagator.
    * @param inputROIs      the input ROIs, which will be deformed. Allowed ROI types are SplineROI, IrregularROI or
    *                       EllipticalROI.
    * @param roiTarget      where the ROIs should be placed.
    * @param nTimePoints    the number of time points in the image.
    * @param interleaved    does the image have interleaved slices and time points?
    * @param numShapeCoeffs the number of shape coefficients to use in the output ROIs. If null, the number of
    *                       shape coefficients is derived from the input ROI(s).
    * @param cyclicTime     if true, cyclic boundary conditions are used in the temporal model.
    * @param numTimeCoeffs  the number of time coefficients used in the ROI temporal model. Use null to default to
    *                       the number of time points.
    *
    * @throws InvalidArgumentException  if there was a problem with an argument.
    */
   ROIPropagator(final RoiPropagatorFrame frame,
                 final com.velsavia.display.DisplayableImage image,
                 final List<ROI> inputROIs,
                 final com.velsavia.display.ImageViewer roiTarget,
                 final Integer nTimePoints,
                 final boolean interleaved,
                 final Integer numShapeCoeffs,
                 final boolean cyclicTime,
                 final Integer numTimeCoeffs)
      throws InvalidArgumentException
   {
      super(frame, "ROIPropagate");

      // check that we are allowed to delete the current ROIs
      if (roiTarget instanceof CanAddROIToFrame)
      {
         // Work goes ahead only if the target agreed to unload its current ROIs.
         if (!((CanAddROIToFrame) roiTarget).unloadROIs(frame, false))
            throw new InvalidArgumentException("cannot proceed without unloading current ROIs");
      }

      this.frame = frame;
      this.roiTarget = roiTarget;
      this.verbose = false;

      try
      {
         this.nCols = image.getNCols();
         this.nRows = image.getNRows();
         this.nSlices = image.getNSlices();
         this.nTimePoints = nTimePoints;
         if ((this.nTimePoints == 1) && (this.nSlices > 1))
         {
            this.nTimePoints = this.nSlices;
            this.nSlices = 1;
         }
         this.interleaved = interleaved;
         try
         {
            this.pixelXSize = image.getPixelXSize();
         }
         catch (ParameterNotSetException e)
         {
            throw new InvalidArgumentException("pixel width is is unset");
         }
         try
         {
            this.pixelYSize = image.getPixelYSize();
         }
         catch (ParameterNotSetException e)
         {
            throw new InvalidArgumentException("pixel height is unset");
         }
         try
         {
            this.pixelZSize = image.getPixelZSize();
         }
         catch (ParameterNotSetException e)
         {
            throw new InvalidArgumentException("slice thickness is unset");
         }

         this.pixelDataType = image.getPixelDataType();
         if (pixelDataType.getArrayElementsPerPixel() != 1)
         {
            throw new InvalidArgumentException(this.getProgName() + " doesn't work with " +
                                                  pixelDataType.toString() + " images");
         }

         this.pixelData = pixelDataType.copyPixels(image.getPix(true));
      }
      catch (InvalidImageException e)
      {
         throw new InvalidArgumentException(e.getMessage(), e);
      }

      this.inputROIs = inputROIs;
      this.numShapeCoeffs = numShapeCoeffs;
      this.cyclicTime = cyclicTime;
      if (numTimeCoeffs != null)
      {
         if (numTimeCoeffs > this.nTimePoints)
         {
            this.numTimeCoeffs = this.nTimePoints;
            String msg = "specified number of time coefficients is greater than number of time points; resetting to " +
                            this.nTimePoints;
            if (verbose) System.out.println(this.getProgName() + ": " + msg + ".");
            if (this.frame != null) this.frame.showWarning(msg);
         }
         else
         {
            this.numTimeCoeffs = numTimeCoeffs;
         }
      }
      else
      {
         this.numTimeCoeffs = this.nTimePoints;
      }

      // these are not needed
      this.images = null;
      this.roiWriter = null; // no ROI file is written
   }

   /**
    * Returns the deformed ROI model.
    *
    * @return the deformed ROI model.
    */
   SplineROI[][][] getRois()
   {
      return this.rois;
   }

   /**
    * Returns the mean radius of an input ROI list.
    * <p>
    * The radius of each ROI is the mean of its Feret min and max; deleted ROIs are ignored.
    *
    * @return the mean radius of an input ROI list.
    * @param inputROIs the list of ROIs from the input image
    */
   static double meanRadius(List<ROI> inputROIs)
   {

      double meanRadius = 0.0D;
      int count = 0;
      for (ROI roi : inputROIs)
      {
         if (!roi.isDeleted())
         {
            Feret f = roi.getFeret();
            meanRadius += (f.getMin() + f.getMax()) / 2.0;
            count++;
         }
      }
      // The float division gives NaN when every ROI is deleted, because count is then zero.
      return (float) meanRadius / count;
   }

   /**
    * Convenience method to get an output writer.
    *
    * @param outputPath the path to output to. If null, a null ROI Writer is returned.
    *
    * @return an OutputStreamWriter from an OutputStream of the given ROI file.
    *
    * @throws InvalidArgumentException if the ROI file couldn't be opened for some reason.
    */
   private static Writer openOutputWriter(String outputPath)
      throws InvalidArgumentException
   {
      OutputStreamWriter writer = null;

      if (outputPath != null)
      {
         File roiFile = new File(outputPath);

         try
         {
            // Resolving the canonical path raises an IOException for a path that cannot be
            // resolved, before any file is created.
            roiFile.getCanonicalPath(); // check that the path can be resolved

            // and write to it
            try
            {
               writer = new OutputStreamWriter(new FileOutputStream(roiFile), "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
               // Falls back to the platform default encoding if UTF-8 is not supported.
               writer = new OutputStreamWriter(new FileOutputStream(roiFile));
            }
         }
         catch (FileNotFoundException e)
         {
            throw new InvalidArgumentException("couldn't create ROI file: " + e.getMessage(), e);
         }
         catch (IOException e)
         {
            throw new InvalidArgumentException("couldn't create ROI file: " + e.getMessage(), e);
         }
      }

      return writer;
   }

   /**
    * Closes the ROI writer, if any, and deletes the unfinished ROI file.
    */
   private void discardOutput()
   {
      if (this.roiWriter == null) return;
      try
      {
         this.roiWriter.close();
      }
      catch (IOException e)
      {
         // the file is deleted below in any case
      }
      if (this.roiFile != null) this.roiFile.delete();
   }

   /**
    * A task that implements the ROI Propagator algorithm. This executes in another thread to the GUI,
    * to avoid hanging the GUI while the calculation takes place.
    *
    * @return an ExitStatus with any error message, should things have gone wrong during propagation.
    */
   @Override
   public ExitStatus doInBackground()
   {
      // Runs one level below normal priority so that the GUI thread stays responsive.
      Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

      if (this.verbose)
      {
         System.out.println(this.getProgName() + ": processing a " +
                               this.nCols + "x" + this.nRows + "x" + this.nSlices + "x" + this.nTimePoints +
                               " image.");
      }
      if (this.frame != null)
         this.frame.showStatus("processing a " + this.nCols + "x" + this.nRows + "x" + this.nSlices + "x" +
                                  this.nTimePoints + " image.");

      // The threshold is the mean input radius times EPSILON_FRACTION, squared so that it can be
      // compared with squared distances. A mean radius of 20 mm gives 0.02 mm, held as 0.0004.
      this.convergenceThresholdSq = StrictMath.pow(ROIPropagator.meanRadius(this.inputROIs) *
                                                      EPSILON_FRACTION, 2.0D);

      // sort the input ROIs into a slice x time array of SplineROIs, for ease of access
      try
      {
         this.rois = sortROIs(this.inputROIs, this.nTimePoints, this.nSlices, this.interleaved, this);
      }
      catch (InvalidArgumentException e)
      {
         this.errorMessage = e.getMessage();
         this.discardOutput();
         return ExitStatus.INVALID_ARGUMENT;
      }
      catch (CancelledException e)
      {
         this.errorMessage = "cancelled";
         this.discardOutput();
         return ExitStatus.CANCELLED_BY_USER;
      }

      // create the Sobel filters
      SobelFilter xSobelFilter, ySobelFilter;
      SobelFilter zSobelFilter = null;
      // A single slice gets 2D filters. Otherwise 3D filters are used, with a z filter added.
      if (this.nSlices == 1)
      {
         xSobelFilter = SobelFilter.new2DXInstance(this.pixelXSize);
         ySobelFilter = SobelFilter.new2DYInstance(this.pixelYSize);
      }
      else
      {
         xSobelFilter = SobelFilter.new3DXInstance(this.pixelXSize);
         ySobelFilter = SobelFilter.new3DYInstance(this.pixelYSize);
         zSobelFilter = SobelFilter.new3DZInstance(this.pixelZSize);
      }

      try
      {
         // run the Sobel filter on the input image, to get the image intensity gradients
         float[][] xGradientImage = new float[this.nTimePoints][], yGradientImage = new float[this.nTimePoints][];
         float[][] zGradientImage = new float[this.nTimePoints][];

         if (this.verbose) System.out.print(this.getProgName() + ": creating gradient images .");
         if (this.frame != null)
         {
            this.frame.showStatus("creating gradient images .");
            this.indeterminateMonitor = new IndeterminateProgressMonitor(this.frame,
                                                                         this.getProgName() +
                                                                            ": creating gradient image ...",
                                                                         "ROI Propagation");
         }
         for (int t = 0; t < this.nTimePoints; t++) // for each time point
         {
            xGradientImage[t] = new float[this.nCols * this.nRows * this.nSlices];
            yGradientImage[t] = new float[this.nCols * this.nRows * this.nSlices];
            zGradientImage[t] = new float[this.nCols * this.nRows * this.nSlices];
            for (int slice = 0; slice < this.nSlices; slice++)
            {
               float[] slicePix; // raw image pixels

               if (this.pixelData != null)
               {
                  int index;
                  // This is the slice's position in the pixel array. Interleaved data run time
                  // fastest: 10 time points, slice 2 and t 3 give 23. Otherwise slices run
                  // fastest: 4 slices, t 5 and slice 3 give 23.
                  if (this.interleaved)
                     index = slice * this.nTimePoints + t;
                  else
                     index = t * this.nSlices + slice;
                  slicePix = (float[]) this.pixelDataType.coerce(this.pixelData,
                                                                 PixelDataType.FLOAT,
                                                                 this.nCols * this.nRows * index,
                                                                 this.nCols * this.nRows,
                                                                 null,
                                                                 false);
               }
               else
                  slicePix = (float[]) MultiContrastAnalysisFrame.getSlicePix(slice,
                                                                              t,
                                                                              this.images,
                                                                              this.interleaved,
                                                                              nSlices,
                                                                              null,
                                                                              "time point",
                                                                              true);
               // filterInPlace overwrites its input, so each gradient buffer starts as its own
               // copy of the raw slice.
               PixelDataType.FLOAT.copyPixels(slicePix, xGradientImage[t], this.nCols * this.nRows * slice);
               PixelDataType.FLOAT.copyPixels(slicePix, yGradientImage[t], this.nCols * this.nRows * slice);
               // With a single slice there is no z filter, and the z gradient stays all zero.
               if (zSobelFilter != null)
                  PixelDataType.FLOAT.copyPixels(slicePix, zGradientImage[t], this.nCols * this.nRows * slice);
               else
                  Arrays.fill(zGradientImage[t], 0.0f);
            }
            if (this.verbose) System.out.print(".");
            if (this.frame != null)
            {
               this.checkCancelled(this.getProgName() + ": creating x-gradient image at t " + (t + 1) + " ...");
               this.frame.showStatus("creating x-gradient image ..");
            }
            // run the X-Sobel filter
            xSobelFilter.filterInPlace(xGradientImage[t],
                                       PixelDataType.FLOAT,
                                       this.nCols,
                                       this.nRows,
                                       this.nSlices,
                                       this,
                                       false);
            if (this.frame != null)
            {
               this.checkCancelled(this.getProgName() + ": creating y-gradient image at t " + (t + 1) + " ...");
               this.frame.showStatus("creating y-gradient image ..");
            }
            // run the Y-Sobel filter
            ySobelFilter.filterInPlace(yGradientImage[t],
                                       PixelDataType.FLOAT,
                                       this.nCols,
                                       this.nRows,
                                       this.nSlices,
                                       this,
                                       false);
            if (this.frame != null)
            {
               this.checkCancelled(this.getProgName() + ": creating z-gradient image at t " + (t + 1) + " ...");
               this.frame.showStatus("creating z-gradient images ...");
            }
            // run the Z-Sobel filter, if required
            if (zSobelFilter != null)
               zSobelFilter.filterInPlace(zGradientImage[t],
                                          PixelDataType.FLOAT,
                                          this.nCols,
                                          this.nRows,
                                          this.nSlices,
                                          this,
                                          false);
         }
         if (this.verbose) System.out.println(" done.");

         // Normalising must come before the interpolators are built, because they read these
         // arrays.
         normaliseGradients(xGradientImage, yGradientImage, zGradientImage);

         // create linear interpolators for the gradient images
         try
         {
            this.imageInterpolators = new VolumeInterpolator[this.nTimePoints];
            this.yGradientInterpolators = new VolumeInterpolator[this.nTimePoints];
            this.zGradientInterpolators = new VolumeInterpolator[this.nTimePoints];
            for (int t = 0; t < this.nTimePoints; t++)
            {
               // A fixed boundary of 0 means any gradient read outside the image is zero. The
               // x-gradient interpolators are held in imageInterpolators.
               this.imageInterpolators[t] = VolumeInterpolator.getInstance(xGradientImage[t],
                                                                           PixelDataType.FLOAT,
                                                                           this.nCols,
                                                                           this.nRows,
                                                                           this.nSlices,
                                                                           this.pixelXSize,
                                                                           this.pixelYSize,
                                                                           this.pixelZSize,
                                                                           BoundaryCondition.FIXED,
                                                                           0.0f,
                                                                           InterpolationType.LINEAR);
               this.yGradientInterpolators[t] = VolumeInterpolator.getInstance(yGradientImage[t],
                                                                               PixelDataType.FLOAT,
                                                                               this.nCols,
                                                                               this.nRows,
                                                                               this.nSlices,
                                                                               this.pixelXSize,
                                                                               this.pixelYSize,
                                                                               this.pixelZSize,
                                                                               BoundaryCondition.FIXED,
                                                                               0.0f,
                                                                               InterpolationType.LINEAR);
               this.zGradientInterpolators[t] = VolumeInterpolator.getInstance(zGradientImage[t],
                                                                               PixelDataType.FLOAT,
                                                                               this.nCols,
                                                                               this.nRows,
                                                                               this.nSlices,
                                                                               this.pixelXSize,
                                                                               this.pixelYSize,
                                                                               this.pixelZSize,
                                                                               BoundaryCondition.FIXED,
                                                                               0.0f,
                                                                               InterpolationType.LINEAR);
            }
         }
         catch (InstantiationException e2)
         {
            // shouldn't happen, as the required InterpolationType is allowed
            throw new InternalError(e2.getMessage());
         }

         int totalRois = 0; // the ROIs of all the slices
         for (int slice = 0; slice < this.nSlices; slice++)
            for (int t = 0; t < this.nTimePoints; t++)
               if (this.rois[slice][t] != null)
                  if (this.rois[slice][t].length > 0)
                  {
                     totalRois += this.rois[slice][t].length;
                     break;
                  }

         // initialise number of shape coefficients to use for each ROI in each slice
         this.shapeCoeffCounts = new int[totalRois];
         this.meanRadii = new float[totalRois];
         this.normalSigns = new byte[totalRois][];
         for (int slice = 0, roiOffset = 0; slice < this.nSlices; slice++)
         {
            int numTimePointsForSlice = 0;
            int startTime = -1;
            for (int t = 0; t < this.nTimePoints; t++)
               if (this.rois[slice][t] != null)
                  if (this.rois[slice][t].length > 0)
                  {
                     numTimePointsForSlice++; // this time point has ROIs for this slice
                     if (startTime == -1) // first time point for this slice
                        startTime = t;
                  }
            double[] times;
            if (this.cyclicTime)
            {
               // With cyclic time the schedule holds three copies of the drawn times, shifted by
               // -nTimePoints, 0 and +nTimePoints. For example, 20 time points with ROIs at 0 and
               // 10 give -20, -10, 0, 10, 20, 30. The copies stay in ascending order and let the
               // spline pass smoothly across both ends of the cycle.
               times = new double[numTimePointsForSlice * 3];
            }
            else
            {
               times = new double[numTimePointsForSlice];
            }
            int time = 0;
            for (int t = 0; t < this.nTimePoints; t++)
            {
               if (this.rois[slice][t] != null)
               {
                  if (this.rois[slice][t].length > 0)
                  {
                     if (this.cyclicTime)
                     {
                        // put before and after copies of the schedule
                        times[time] = (double) t - this.nTimePoints;
                        times[time + numTimePointsForSlice] = t;
                        times[time + 2 * numTimePointsForSlice] = (double) t + this.nTimePoints;
                     }
                     else
                     {
                        times[time] = t;
                     }
                     time++;
                  }
               }
            }
            int nRoisInSlice = 0;
            for (int t = 0; t < this.nTimePoints; t++) // for each time point
            {
               if (this.rois[slice][t] != null)
               {
                  if (this.rois[slice][t].length > 0)
                  {
                     nRoisInSlice = this.rois[slice][t].length;
                     break;
                  }
               }
            }

            this.checkCancelled();

            if (numShapeCoeffs != null)
            {
               // just use the same number of coefficients for all ROIs
               for (int roi = 0; roi < nRoisInSlice; roi++)
               {
                  shapeCoeffCounts[roiOffset + roi] = this.numShapeCoeffs;
               }
            }
            else
            {
               // set the number of coefficients for each ROI from the largest number of knots
               // of the reduced ROI over all time points.

               int nSamples[] = new int[nRoisInSlice];

               for (int roi = 0; roi < nRoisInSlice; roi++)
               {
                  for (int t = 0; t < this.nTimePoints; t++)
                  {
                     if (this.rois[slice][t] != null)
                     {
                        if (this.rois[slice][t].length > 0)
                        {
                           // a ROI is present at this time point
                           SplineROI splineROI = this.rois[slice][t][roi];
                           // The reduced ROI is assigned only to the local variable, so the stored
                           // ROI is not replaced; it serves only to count knots.
                           splineROI = splineROI.reduce(EPSILON_FRACTION);

                           int nKnots = splineROI.getNPoints();
                           if (nKnots > nSamples[roi])
                           {
                              nSamples[roi] = nKnots;
                           }
                        }
                     }
                  }
                  // use the number of knots in each ROI for the number of coefficients
                  shapeCoeffCounts[roiOffset + roi] = nSamples[roi];
               }
            }

            if (this.verbose)
            {
               for (int i = 0; i < nRoisInSlice; i++)
               {
                  System.out.println(this.getProgName() + ": number of shape coeffs for ROI " + (i + 1) +
                                        " in slice " + (slice + 1) + "=" + shapeCoeffCounts[roiOffset + i]);
               }
            }

            // for each knot of each ROI, model the knot position and normal gradient as a function of time
            for (int roi = 0; roi < nRoisInSlice; roi++) // for each ROI in the slice
            {
               List<ROI> timeROIs = new LinkedList<ROI>(); // list of ROIs in a slice
               for (int t = 0; t < this.nTimePoints; t++) // for each time point
               {
                  if (this.rois[slice][t] != null)
                     if (this.rois[slice][t].length == nRoisInSlice)
                        if (this.rois[slice][t][roi] != null)
                           // an ROI is present at this time point for this slice
                           timeROIs.add(this.rois[slice][t][roi]);
               }

               // align the knots
               SplineROI.alignKnots(timeROIs);

               // alignKnots makes knot i the same boundary point at every time point; the per-knot
               // time profiles below depend on that. Every time point is indexed with the knot
               // count of the first ROI.
               int nKnots = ((SplineROI) timeROIs.get(0)).getKnotPoints().length;
               double[][] knotX;
               double[][] knotY;
               double[][] normalGradients;

               if (cyclicTime)
               {
                  knotX = new double[nKnots][numTimePointsForSlice * 3];
                  knotY = new double[nKnots][numTimePointsForSlice * 3];
                  normalGradients = new double[nKnots][numTimePointsForSlice * 3];
               }
               else
               {
                  knotX = new double[nKnots][numTimePointsForSlice];
                  knotY = new double[nKnots][numTimePointsForSlice];
                  normalGradients = new double[nKnots][numTimePointsForSlice];
               }

               for (int t = 0, roiTime = 0; t < this.nTimePoints; t++)
               {
                  if ((this.rois[slice][t] != null) && (this.rois[slice][t].length > 0))
                  {
                     // an ROI is present at this time point for this slice
                     if (this.rois[slice][t][roi] != null)
                     {
                        SplineROI timeROI = this.rois[slice][t][roi];

                        // write out the knots and normal gradient for each knot at this time point
                        Point2D[] knotPoints = timeROI.getKnotPoints();

                        for (int i = 0; i < nKnots; i++)
                        {
                           knotX[i][roiTime] = knotPoints[i].getX();
                           knotY[i][roiTime] = knotPoints[i].getY();
                           // The normal gradient is sampled at the knots of the drawn ROI for this
                           // time point.
                           normalGradients[i][roiTime] = normalGradientAt(timeROI, slice, t, i);
                           // The knot values go into the same three blocks as the times array, so
                           // every time and its value share one index.
                           if (cyclicTime)
                           {
                              // put in another 2 copies of the knot points for the before and after time points
                              knotX[i][roiTime + numTimePointsForSlice] = knotX[i][roiTime];
                              knotY[i][roiTime + numTimePointsForSlice] = knotY[i][roiTime];
                              normalGradients[i][roiTime + numTimePointsForSlice] = normalGradients[i][roiTime];
                              knotX[i][roiTime + 2 * numTimePointsForSlice] = knotX[i][roiTime];
                              knotY[i][roiTime + 2 * numTimePointsForSlice] = knotY[i][roiTime];
                              normalGradients[i][roiTime + 2 * numTimePointsForSlice] = normalGradients[i][roiTime];
                           }
                        }
                        roiTime++;
                     }
                  }
               }
               // time profiles of the knots, fitted with cubic splines
               CubicSpline[] knotXSpline = new CubicSpline[nKnots];
               CubicSpline[] knotYSpline = new CubicSpline[nKnots];
               CubicSpline[] normalSpline = new CubicSpline[nKnots];
               double[][] interpKnotX = new double[this.nTimePoints][nKnots];
               double[][] interpKnotY = new double[this.nTimePoints][nKnots];

               for (int knot = 0; knot < nKnots; knot++)
               {
                  // The splines are fitted only at time points that have a drawn ROI. They are
                  // then evaluated at every integer time point, which fills in the frames that had
                  // none.
                  knotXSpline[knot] = com.velsavia.fourier.CubicSpline.fit(times, knotX[knot]);
                  knotYSpline[knot] = com.velsavia.fourier.CubicSpline.fit(times, knotY[knot]);
                  normalSpline[knot] = com.velsavia.fourier.CubicSpline.fit(times, normalGradients[knot]);
                  for (int t = 0; t < this.nTimePoints; t++)
                  {
                     interpKnotX[t][knot] = knotXSpline[knot].evaluate(t);
                     interpKnotY[t][knot] = knotYSpline[knot].evaluate(t);
                  }
               }

               boolean isSpline = true;
               if (timeROIs.get(0) instanceof OpenSplineROI)
               {
                  isSpline = false;
               }
               // copy the interpolated ROIs to this.rois
               for (int t = 0; t < this.nTimePoints; t++)
               {
                  // Time points without ROIs get a new array for the interpolated ROIs.
                  if ((this.rois[slice][t] == null) || (this.rois[slice][t].length == 0))
                  {
                     this.rois[slice][t] = new SplineROI[nRoisInSlice];
                  }
                  // Every time point, drawn or not, gets a new spline built from the interpolated
                  // knots. Open splines keep isSpline false.
                  this.rois[slice][t][roi] = new SplineROI(interpKnotX[t], interpKnotY[t], isSpline, ROIState.NORMAL);
                  this.rois[slice][t][roi].setSlice(slice);
               }

               // calculate the signs of the normal gradients at each knot. Either image brightness
               // increases in the normal direction, or decreases in the normal direction;
               // the sign is decided by a majority over the time points.
               normalSigns[roiOffset + roi] = new byte[nKnots];
               // Each time point votes +1 for a positive normal gradient and -1 otherwise, so a
               // zero gradient counts as negative. The tally is held in an int. A tied vote leaves
               // the sign at zero.
               for (int i = 0; i < nKnots; i++)
               {
                  int tally = 0;
                  for (int t = 0; t < this.nTimePoints; t++)
                  {
                     if (normalSpline[i].evaluate(t) > 0.0)
                     {
                        tally++;
                     }
                     else
                     {
                        tally--;
                     }
                  }
                  if (tally > 0)
                  {
                     normalSigns[roiOffset + roi][i] = 1;
                  }
                  else if (tally < 0)
                  {
                     normalSigns[roiOffset + roi][i] = -1;
                  }
               }
            }

            for (int roi = 0; roi < nRoisInSlice; roi++)
            {
               float meanRadius = 0.0f;
               for (int t = 0; t < this.nTimePoints; t++)
               {
                  meanRadius += (float) Math.sqrt(this.rois[slice][t][roi]
                     .getStats(null, null, 1, 1, 0, this.pixelXSize, this.pixelYSize, null).area / Math.PI);

               }
               // Each ROI's radius is that of the circle of equal area; for example, an area of
               // 314.16 mm² gives 10 mm. The summed radii are divided by nTimePoints.
               meanRadii[roiOffset + roi] = meanRadius / this.nTimePoints;
            }
            roiOffset += nRoisInSlice;
         }

         if (this.frame != null)
         {
            this.checkCancelled(this.getProgName() + ": iterating ...");
            this.frame.showStatus("iterating ...");
         }

         Twiddler twiddler = null;
         if (this.verbose)
         {
            System.out.print(this.getProgName() + ": propagating ");
            twiddler = new Twiddler(System.out);
         }

         // iterate until convergence criteria is met
         while (this.iterations++ < MAX_ITERATIONS)
         {
            // Through Lombok's SneakyThrows, iterate can throw the checked FitException and
            // CancelledException without declaring them. The catch blocks below handle both.
            if (!this.iterate())
            {
               break; // convergence criteria met
            }
            if (twiddler != null) twiddler.twiddle();
            if (this.frame != null)
            {
               // Cancellation is polled only every 20 iterations.
               if ((this.iterations % 20) == 0)
               {
                  this.checkCancelled(this.getProgName() + ": iteration " + this.iterations);
               }
            }
         }
         // When the cap is reached, the post-increment in the loop test leaves the count at 1001.
         // A run that converged reports the pass on which it converged.
         if (twiddler != null) twiddler.done("done after " + Integer.toString(this.iterations) + " iterations.");

         // collect the ROIs and write them to file
         this.writeROIs();

         return ExitStatus.NORMAL;
      }
      catch (FitException e)
      {
         this.errorMessage = "numerical error " + e.getMessage();
         return ExitStatus.INTERNAL_ERROR;
      }
      catch (IOException e)
      {
         this.errorMessage = "could not write ROIs: " + e.getMessage();
         return ExitStatus.ROI_ERROR;
      }
      catch (ROIException e)
      {
         this.errorMessage = "could not write ROIs: " + e.getMessage();
         return ExitStatus.ROI_ERROR;
      }
      catch (InvalidImageException e)
      {
         this.errorMessage = "could not Sobel filter input image: " + e.getMessage();
         return ExitStatus.INVALID_IMAGE_ERROR;
      }
      catch (InvalidArgumentException e)
      {
         this.errorMessage = "invalid argument" + e.getMessage();
         return ExitStatus.INTERNAL_ERROR;
      }
      catch (CancelledException e)
      {
         this.errorMessage = "cancelled";
         return ExitStatus.CANCELLED_BY_USER;
      }
      catch (java.lang.OutOfMemoryError e)
      {
         this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
         return ExitStatus.OUT_OF_MEMORY;
      }
      catch (java.lang.Error e)
      {
         e.printStackTrace();
         this.errorMessage = "unexpected error " + e.getMessage();
         return ExitStatus.INTERNAL_ERROR;
      }
      catch (java.lang.Throwable t)
      {
         t.printStackTrace();
         this.errorMessage = "unexpected throwable " + t.getMessage();
         return ExitStatus.INTERNAL_ERROR;
      }
      finally
      {
         // The pixel data are dropped once the run ends, whether or not it succeeded; writeROIs
         // has already used them by then.
         this.pixelData = null; // gc the pixel data
         if (this.indeterminateMonitor != null)
            this.indeterminateMonitor.close();
         if (this.errorMessage != null)
            this.discardOutput();
      }
   }

   /**
    * Performs GUI cleanup tasks.
    * <p>
    * If an error has occurred, a popup will display the error message.
    */
   @Override
   public void done()
   {
      if (this.frame != null)
      {
         if (this.roiTarget != null)
            this.roiTarget.setSliceEnabled(false);
         this.frame.removeActionWorker(this);
         if (this.roiTarget != null)
            this.frame.readyCursors();

         this.frame.setEnabled(true);
         this.frame.showStatus("ROIs propagated after " + this.iterations + " iterations");
      }
      super.done();
      // A null error message means the run succeeded. The ROIs are handed to the target and the
      // frame only if the run was not cancelled.
      if (this.errorMessage == null)
      {
         // no error has occurred
         if (!isCancelled()) // the work wasn't cancelled
         {
            if (this.roiTarget != null)
               if (this.roiTarget instanceof CanAddROIToFrame)
                  try
                  {
                     ((CanAddROIToFrame) this.roiTarget).addROIs(this.outputROIs);
                  }
                  catch (ROIException e)
                  {
                     this.frame.showError(e.getMessage());
                     return;
                  }

            if (this.frame != null)
            {
               this.frame.propagatedROIs = this.rois;
               Beep.boop(); // success alert
               javax.swing.JOptionPane.showMessageDialog(this.frame,
                                                         new String[]{"ROIs have been propagated. Please review",
                                                                      "before performing ROI calculations."},
                                                         "ROIs propagated",
                                                         javax.swing.JOptionPane.INFORMATION_MESSAGE);
            }
         }
      }
      else
      {
         if (this.frame != null)
         {
            this.frame.showStatus(this.errorMessage);
            this.frame.showError(this.errorMessage);
         }
      }
   }

   /**
    * Checks that each time point of a slice has the same number of ROIs, and then orders the ROIs at each time
    * point so that each matches the closest ROI at the first time point with ROIs. This method
    * allows ROIs to be drawn in any order.
    * <p>
    * Only SplineROI, IrregularROI and EllipticalROI classes are allowed; deleted ROIs are removed from the list.
    *
    * @param  rois        the input ROIs. MUST be of the classes mentioned above, or an InvalidArgumentException will be thrown.
    * @param  nTimes      the number of time points to use.
    * @param  nSlices     the number of slices to use.
    * @param  interleaved if true, the ROIs belong to interleaved slices and time points; if false, to a time image stack.
    * @param worker       the MonitorWorker that monitors the ROI sorting. May be null.
    *
    * @return a 3D array of SplineROIs from each slice, indexed by the slice number, then the time point.
    *         Each slice, time point location holds an array, with each element
    *         corresponding to each particular ROI.
    * @throws InvalidArgumentException if no ROIs were found, the number of ROIs differs between time points,
    *                                  or the classes of the ROIs are not allowed.
    */
   public static SplineROI[][][] sortROIs(final List<ROI> rois,
                                          final int nTimes,
                                          final int nSlices,
                                          final boolean interleaved,
                                          final MonitorWorker worker)
      throws InvalidArgumentException
   {
      if (rois == null || rois.size() == 0)
         throw new InvalidArgumentException("no input ROIs");

      if (worker != null) worker.checkCancelled("Sorting ROIs ...");

      // organise the ROIs into an array indexed by the slice, then by time point.
      // Do the work in an intermediate ArrayList until we know how many ROIs are there.
      ArrayList<SplineROI>[][] roiLists = new ArrayList[nSlices][nTimes];
      for (int s = 0; s < nSlices; s++)
         for (int t = 0; t < nTimes; t++)
            roiLists[s][t] = new ArrayList<SplineROI>();

      // sort out the ROI lists, first convert ROIs that are not splines. Reject ROIs that are not allowed
      for (Iterator<ROI> iter = rois.iterator(); iter.hasNext(); )
      {
         if (worker != null) worker.checkCancelled(); // check if cancelled

         ROI roi1 = iter.next();
         if (roi1.isDeleted())
         {
            // Deleted ROIs are removed from the caller's list, not just skipped.
            iter.remove();
            continue;
         }
         // convert ROI to a spline ROI if necessary
         if (roi1 instanceof IrregularROI && !(roi1 instanceof CurvedLineROI))
         {
            // Irregular ROIs other than curved lines become splines. Curved lines fall through to
            // the rejection below.
            roi1 = ((IrregularROI) roi1).toSpline();
         }
         if (roi1 instanceof EllipticalROI)
         {
            roi1 = ((EllipticalROI) roi1).toSpline();
         }
         // Only closed splines are accepted. An open spline, a curved line or any other class ends
         // the sort with an InvalidArgumentException.
         if (roi1 instanceof SplineROI && !(roi1 instanceof OpenSplineROI))
         {
            SplineROI splineROI = (SplineROI) roi1;
            int slice = roi1.getSlice();
            int s, t;
            if (interleaved)
            {
               // Maps the image slice to a slice and a time point. Interleaved with 10 time
               // points, slice 23 goes to s 2, t 3. In a time stack with 4 slices it goes to s 3,
               // t 5.
               s = slice / nTimes; // slice number
               t = slice % nTimes; // time point number
            }
            else // a time image stack
            {
               s = slice % nSlices; // slice number
               t = slice / nSlices; // time point number
            }
            // The list holds the result of getCopy, not the caller's ROI.
            SplineROI copiedROI = (SplineROI) splineROI.getCopy();
            roiLists[s][t].add(copiedROI);
         }
         else
         {
            throw new InvalidArgumentException("cannot work with ROI of type " + roi1.getClass().getSimpleName());
         }
      }

      if (worker != null) worker.checkCancelled("Sorting ROIs ....");

      // check if user drew no ROIs
      boolean noROIsDrawn = true;
      // sort the first ROI list of each slice, and check that the other time points have the same number of ROIs
      for (int s = 0; s < nSlices; s++)
      {
         int nRois = -1;
         for (int t = 0; t < nTimes; t++)
         {
            if (worker != null) worker.checkCancelled(); // check if cancelled
            // Time points without ROIs are allowed; any other count must equal that of the first
            // time point with ROIs.
            if (roiLists[s][t].size() > 0)
            {
               if (nRois < 0)
               {
                  nRois = roiLists[s][t].size();
                  // Only the first time point with ROIs in a slice is sorted by the comparator;
                  // later time points are matched to it below.
                  Collections.sort(roiLists[s][t], new SplineROIComparator());
                  if (nRois > 0)
                  {
                     noROIsDrawn = false;
                  }
               }
               else if (roiLists[s][t].size() != nRois)
               {
                  throw new InvalidArgumentException("number of ROIs differs at time point " + (t + 1) +
                                                        ", slice " + (s + 1));
               }
            }
         }
      }

      if (noROIsDrawn)
         throw new InvalidArgumentException("no ROIs of an appropriate type (Spline, Irregular or Elliptical)");

      SplineROI[][][] roiArray = new SplineROI[nSlices][nTimes][];
      if (worker != null) worker.checkCancelled("Sorting ROIs .....");
      for (int s = 0; s < nSlices; s++) // for each slice...
      {
         int firstT = -1;
         for (int t = 0; t < nTimes; t++) // for each time point...
         {
            if (worker != null) worker.checkCancelled(); // check if cancelled
            int nRois = roiLists[s][t].size();
            if (nRois > 0)
            {
               roiArray[s][t] = new SplineROI[nRois];
               if (firstT < 0) // first timepoint for this slice, leave alone
               {
                  firstT = t;
                  int i = 0;
                  for (Iterator<SplineROI> it = roiLists[s][t].iterator(); it.hasNext(); )
                     roiArray[s][t][i++] = it.next();
               }
               else // not the first time point, must be sorted
               {
                  // calculate all the distances between the ROIList at firstT and the current ROIList
                  float[][] distances = new float[nRois][nRois];
                  for (int i = 0; i < nRois; i++)
                     for (int j = 0; j < nRois; j++)
                        distances[i][j] = roiDistance(roiLists[s][firstT].get(i), roiLists[s][t].get(j));

                  // now find the closest ROIs
                  for (int matches = 0; matches < nRois; matches++)
                  {
                     // Greedy matching: each pass takes the smallest remaining distance, then
                     // blanks its row and column so neither ROI is used again, and n passes pair n
                     // ROIs. Row i is the i-th ROI at firstT, so the match is stored at index i.
                     float minDist = Float.MAX_VALUE;
                     int minRow = -1, minCol = -1;
                     for (int i = 0; i < nRois; i++)
                        for (int j = 0; j < nRois; j++)
                           if (distances[i][j] < minDist)
                           {
                              minDist = distances[i][j];
                              minRow = i;
                              minCol = j;
                           }
                     // remember the closest match
                     roiArray[s][t][minRow] = roiLists[s][t].get(minCol);

                     // make sure this closest match is not chosen again
                     for (int i = 0; i < nRois; i++)
                     {
                        distances[i][minCol] = Float.MAX_VALUE;
                        distances[minRow][i] = Float.MAX_VALUE;
                     }
                  }
               }
            }
            else
            {
               // Time points without ROIs are marked by empty arrays, not null.
               roiArray[s][t] = new SplineROI[0];
            }
         }
      }
      return roiArray;
   }

   /**
    * Method to write out the ROIs.
    *
    * @throws java.io.IOException if something went wrong during writing of the ROIs.
    */
   private void writeROIs()
      throws IOException
   {
      Twiddler twiddler = null;
      if (this.verbose)
      {
         System.out.print(this.getProgName() + ": writing ROIs ");
         twiddler = new Twiddler();
      }

      if (this.frame != null) this.checkCancelled(this.getProgName() + ": outputting ROIs ...");

      this.outputROIs = new LinkedList<ROI>();
      for (int slice = 0; slice < nSlices; slice++)
      {
         // The ROI count at time point 0 is used for every time point in the slice.
         int nRois = this.rois[slice][0].length; // number of ROIs in this slice

         for (int t = 0; t < nTimePoints; t++)
         {
            for (int roi = 0; roi < nRois; roi++)
            {
               if (twiddler != null) twiddler.twiddle();
               // Each output ROI is reduced with a tolerance of 0.02. It is given the image slice
               // that the mapping in sortROIs reads back to this slice and time point.
               if (this.rois[slice][t][roi] != null)
               {
                  // reduce the number of knots
                  this.rois[slice][t][roi] = this.rois[slice][t][roi].reduce(0.02F);

                  // set the output slice
                  if (this.interleaved)
                     this.rois[slice][t][roi].setSlice(slice * nTimePoints + t);
                  else
                     this.rois[slice][t][roi].setSlice(t * nSlices + slice);
                  this.outputROIs.add(this.rois[slice][t][roi]);
               }
            }
         }
      }

      if (this.roiWriter != null)
      {
         ROI.write(this.outputROIs,
                   this.roiWriter,
                   "ROI Propagator",
                   this.pixelData,
                   this.nCols,
                   this.nRows,
                   this.pixelXSize,
                   this.pixelYSize,
                   this.pixelDataType,
                   null);
         // The writer is closed after its single write.
         this.roiWriter.close();
      }

      if (twiddler != null) twiddler.done();
   }

   /**
    * Normalise the three gradient images (full time dimension), dividing them by the range of the gradient
    * magnitude over the 3D space and all time points.
    *
    * @param xs the x gradients
    * @param ys the y gradients
    * @param zs the z gradients
    */
   private static void normaliseGradients(float[][] xs, float[][] ys, float[][] zs)
   {
      int nTimePoints = xs.length; // number of time points
      // Every time point is taken to have as many points as the first.
      int nPoints = xs[0].length; // total number of points in the 3D space

      // calculate the maximum and minimum gradient magnitude
      float max = -Float.MAX_VALUE;
      float min = Float.MAX_VALUE;
      for (int t = 0; t < nTimePoints; t++)
         for (int p = 0; p < nPoints; p++)
         {
            float value = (float) StrictMath.sqrt((xs[t][p] * xs[t][p]) + (ys[t][p] * ys[t][p]) + (zs[t][p] * zs[t][p]));
            if (value < min)
               min = value;
            if (value > max)
               max = value;
         }

      // Dividing by the range of gradient magnitudes over all time points keeps their ratios. If
      // every magnitude is equal, the range is zero and the float division gives NaN or infinity.
      float scaleFactor = max - min;

      for (int t = 0; t < nTimePoints; t++)
         for (int p = 0; p < nPoints; p++)
         {
            xs[t][p] /= scaleFactor;
            ys[t][p] /= scaleFactor;
            zs[t][p] /= scaleFactor;
         }
   }

   /**
    * Performs one iteration.
    *
    * @return true if the coefficients are still changing, false if the convergence criteria has been met.
    */
   @SneakyThrows
   public boolean iterate() throws FitException
   {

      // Counts the ROIs of time point 0 in each slice, summed over all slices.
      int totalRois = 0;
      for (int slice = 0; slice < this.rois.length; slice++)
         totalRois += this.rois[slice][0].length;

      // On first iteration, put the existing ROIs representations into the coefficient arrays
      if (this.prevKnotX == null)
      {
         // On the first call, the current and previous arrays are both filled from the ROIs. The
         // first comparison therefore starts from the interpolated shapes.
         this.prevKnotX = new double[this.nTimePoints][totalRois][];
         this.prevKnotY = new double[this.nTimePoints][totalRois][];
         this.knotX = new double[this.nTimePoints][totalRois][];
         this.knotY = new double[this.nTimePoints][totalRois][];
         for (int slice = 0, roi = 0; slice < this.nSlices; slice++)
         {
            int nRois = this.rois[slice][0].length; // the number of ROIs in this slice
            for (int i = 0; i < nRois; i++)
            {
               for (int t = 0; t < this.nTimePoints; t++)
               {
                  Point2D[] points = this.rois[slice][t][i].getKnotPoints();
                  int nKnots = points.length;

                  this.prevKnotX[t][roi] = new double[nKnots];
                  this.prevKnotY[t][roi] = new double[nKnots];
                  this.knotX[t][roi] = new double[nKnots];
                  this.knotY[t][roi] = new double[nKnots];
                  for (int k = 0; k < nKnots; k++)
                  {
                     this.prevKnotX[t][roi][k] = points[k].getX();
                     this.prevKnotY[t][roi][k] = points[k].getY();
                     this.knotX[t][roi][k] = points[k].getX();
                     this.knotY[t][roi][k] = points[k].getY();
                  }
               }
               roi++;
            }
         }
      }

      // The thread limit below follows the number of processors.
      int nProcessors = Runtime.getRuntime().availableProcessors();

      // run the iteration for each of the time points
      List<PropagationThread> threads = new java.util.LinkedList<PropagationThread>();
      for (int slice = 0; slice < this.nSlices; slice++)
         for (int t = 0; t < this.nTimePoints; t++)
         {
            this.checkCancelled(); // check for premature user cancellation

            // At most one thread per processor runs at a time, and the oldest is joined before a
            // new one starts. An interrupt while waiting ends the run as a cancellation.
            while (threads.size() >= nProcessors)
            {
               try
               {
                  threads.get(0).join();
               }
               catch (InterruptedException e)
               {
                  throw new CancelledException("cancelled");
               }
               threads.remove(0);
            }
            PropagationThread thread = new PropagationThread(this, slice, t, knotX[t], knotY[t]);
            thread.start();
            threads.add(thread);
         }

      // wait for the threads to finish
      while (threads.size() > 0)
      {
         try
         {
            threads.get(0).join();
         }
         catch (InterruptedException e)
         {
            throw new CancelledException("cancelled");
         }
         threads.remove(0);
      }
      // Every thread has been joined by now. The knot arrays they were given are smoothed only
      // after that.
      smoothCoefficients(knotX, this.nTimePoints, totalRois, this.shapeCoeffCounts, this.cyclicTime,
                         this.numTimeCoeffs);
      smoothCoefficients(knotY, this.nTimePoints, totalRois, this.shapeCoeffCounts, this.cyclicTime,
                         this.numTimeCoeffs);

      // check for convergence

      Point2d prevPoint = new Point2d();
      Point2d newPoint = new Point2d();
      boolean converged = true;
      double maxDistance = 0.0D;

      for (int slice = 0, roi = 0; slice < this.nSlices; slice++)
      {
         int nRois = this.rois[slice][0].length; // the number of ROIs in this slice
         for (int i = 0; i < nRois; i++)
         {
            for (int t = 0; t < this.nTimePoints; t++)
            {
               // The smoothed knots are written back into the ROIs, so the next iteration's
               // normals and corrections use the new shape.
               rois[slice][t][i].setKnotPoints(knotX[t][roi], knotY[t][roi]);
               int nKnots = knotX[t][roi].length;
               for (int k = 0; k < nKnots; k++)
               {
                  prevPoint.set(prevKnotX[t][roi][k], prevKnotY[t][roi][k]);
                  newPoint.set(knotX[t][roi][k], knotY[t][roi][k]);
                  double distanceSq = newPoint.distanceSquared(prevPoint);
                  if (Math.sqrt(distanceSq) > maxDistance)
                  {
                     maxDistance = Math.sqrt(distanceSq);
                  }
                  // The iteration counts as converged only if every knot of every ROI at every
                  // time point moved less than the threshold.
                  if (distanceSq > this.convergenceThresholdSq)
                  {
                     converged = false;
                  }
                  // If a knot moves further than the ROI's mean radius in one iteration, the run
                  // stops with a FitException rather than continuing.
                  if (distanceSq > (meanRadii[roi] * meanRadii[roi]))
                  {
                     throw new FitException("divergence detected: use fewer shape/time coefficients or define the ROIs at more time points");
                  }
                  // Previous positions are updated only after the comparison, so each iteration is
                  // measured against the one before it.
                  prevKnotX[t][roi][k] = knotX[t][roi][k];
                  prevKnotY[t][roi][k] = knotY[t][roi][k];
               }
            }
            roi++;
         }
      }

      return !converged;
   }

   /**
    * Smooths the coefficients of a multiple set of vectors.
    * <p>
    * Each vector is Fourier transformed and its high index Fourier coefficients are removed. If fewer time
    * coefficients than time points are requested, the remaining Fourier coefficients are smoothed in time,
    * and the coefficients are then inverse transformed back.
    *
    * @param qCoeffs    the vectors to smooth, indexed by time, then ROI, then coefficient.
    * @param nTimes     the number of time points
    * @param nRois      the number of ROIs
    * @param counts     the number of coefficients to keep for each ROI.
    * @param cyclic     if true, cyclic interpolation in time is used; otherwise polynomial regression.
    * @param SchedSize  the number of time coefficients to use during coefficient filtering.
    *
    * @throws FitException              if the curve fitting didn't work
    * @throws InvalidArgumentException  if there was a problem with an argument.
    */
   private static void smoothCoefficients(final double[][][] qCoeffs,
                                          final int nTimes,
                                          final int nRois,
                                          final int[] counts,
                                          final boolean cyclic,
                                          final int SchedSize)
      throws FitException, InvalidArgumentException
   {
      // convert each coefficient vector to Fourier coefficients,
      // truncate, and store in another array.
      DoubleComplex[][][] fourierCoeffs = new DoubleComplex[nTimes][nRois][];
      boolean[][] truncatedFourierCoeff = new boolean[nRois][];
      for (int t = 0; t < nTimes; t++)
         for (int roi = 0; roi < nRois; roi++)
         {
            // Form complex Fourier data from real points q_m
            FourierTransform1D m2f1D = new ForwardFourierTransform1D(qCoeffs[t][roi]);
            m2f1D.transform(false);
            fourierCoeffs[t][roi] = m2f1D.getComplexData();
            // This flag array is replaced for each time point, so the flags read later are those
            // of the last time point. They match the other time points only while every time point
            // has the same knot count for the ROI.
            truncatedFourierCoeff[roi] = new boolean[fourierCoeffs[t][roi].length];
            // Remove all Fourier coefficients from p+1 to M-p-1
            for (int i = (counts[roi] / 2) + 1; i < (fourierCoeffs[t][roi].length - (counts[roi] / 2)); i++)
            {
               // This keeps Fourier indices 0..p and M-p..M-1, where p = counts[roi] / 2: the
               // lowest positive frequencies and their conjugate partners. For example, M = 32
               // knots and a count of 12 give p = 6, so indices 7 to 25 are zeroed and 13
               // coefficients remain.
               fourierCoeffs[t][roi][i] = new DoubleComplex();
               truncatedFourierCoeff[roi][i] = true;
            }
         }

      // rescale Fourier coefficient arrays up to the next power of 2
      int sampleBlock = 1;
      // Gives the smallest power of two not below nTimes: 20 time points give 32, and 1 gives 1.
      while (sampleBlock < nTimes)
         sampleBlock <<= 1;

      // The constructors cap the time coefficient count at the number of time points. When the two
      // are equal there is no temporal smoothing, and only the shape truncation applies.
      if (SchedSize < nTimes) // do we need to perform time coefficient filtering?
      {
         if (cyclic)
         {
            DoubleComplex[] data = new DoubleComplex[nTimes];
            DoubleComplex[] rescaledData = new DoubleComplex[sampleBlock]; // to rescale the Fourier coeffs

            // now do the cyclic interpolation.
            // For each Fourier coefficient...
            for (int roi = 0; roi < nRois; roi++)
               for (int i = 0; i < fourierCoeffs[0][roi].length; i++)
               {
                  // check this coefficient has not been truncated
                  if (!truncatedFourierCoeff[roi][i])
                  {
                     // fetch complex quantities for the coefficient
                     for (int t = 0; t < nTimes; t++)
                        data[t] = fourierCoeffs[t][roi][i];

                     // interpolate the coefficient in time
                     ComplexInterpolator interpolate = new ComplexInterpolator(0.0D,
                                                                               nTimes - 1,
                                                                               data,
                                                                               cyclic);

                     // set up abscissae and ordinates of rescaled data
                     double dt = (double) nTimes / (double) sampleBlock;
                     // The resampling step is measured in time points. With 20 time points over a
                     // block of 32, dt = 0.625, so samples fall at 0, 0.625, up to 19.375.
                     for (int t = 0; t < sampleBlock; t++)
                        rescaledData[t] = interpolate.interpolate(t * dt);
                     FourierTransform1D m2fRescaledData = new ForwardFourierTransform1D(rescaledData);
                     m2fRescaledData.transform(false);
                     // Only SchedSize / 2 positive frequencies and their partners survive the loop
                     // below. SchedSize 6 on a block of 32 zeros indices 4 to 28.
                     DoubleComplex[] rescaledFCoeffs = m2fRescaledData.getComplexData();

                     // now remove high frequency terms
                     for (int t = SchedSize / 2 + 1; t < (rescaledFCoeffs.length - (SchedSize / 2)); t++)
                        rescaledFCoeffs[t] = new DoubleComplex();

                     // Fourier-invert back to rescaled data, with high frequency terms removed
                     FourierTransform1D f2mRescaledData = new InverseFourierTransform1D(rescaledFCoeffs);
                     f2mRescaledData.transform(false);
                     rescaledData = f2mRescaledData.getComplexData(); // inverse transformed coeffs with high frequency removed

                     // rescale back to original times
                     interpolate = new ComplexInterpolator(0.0D,
                                                           dt * (sampleBlock - 1),
                                                           rescaledData,
                                                           cyclic);
                     // The filtered data span 0 to dt * (sampleBlock - 1), which is 19.375 in the
                     // example above, and are read back at the integer time points only.
                     for (int t = 0; t < nTimes; t++)
                     {
                        fourierCoeffs[t][roi][i] = interpolate.interpolate(t);
                     }
                  }
               }
         }
         else // polynomial regression, not cyclic interpolation
         {
            // need to convert points from int to double for PolyFitter
            double[] realG = new double[nTimes];
            double[] complexG = new double[nTimes];
            double[] abscissae = new double[nTimes];
            double[] weights = new double[nTimes];
            for (int t = 0; t < nTimes; t++)
            {
               abscissae[t] = (double) t;
               weights[t] = 1.0;
            }

            // For each Fourier coefficient...
            for (int roi = 0; roi < nRois; roi++)
               for (int i = 0; i < fourierCoeffs[0][roi].length; i++)
               {
                  // check this coefficient has not been truncated
                  if (!truncatedFourierCoeff[roi][i])
                  {
                     // fetch complex quantities for the coefficient
                     for (int t = 0; t < nTimes; t++)
                     {
                        // The real and imaginary parts are fitted as two independent polynomials
                        // over the time index. All points carry equal weight, and SchedSize is
                        // passed as the fitter's size argument.
                        realG[t] = fourierCoeffs[t][roi][i].getReal();
                        complexG[t] = fourierCoeffs[t][roi][i].getImag();
                     }
                     // fit points g to a curve
                     PolyFitter realGFit = new PolyFitter(SchedSize,
                                                          abscissae,
                                                          realG,
                                                          weights);
                     PolyFitter complexGFit = new PolyFitter(SchedSize,
                                                             abscissae,
                                                             complexG,
                                                             weights);
                     // convert back to complex Fourier coefficients
                     for (int t = 0; t < nTimes; t++)
                     {
                        fourierCoeffs[t][roi][i] = new DoubleComplex(realGFit.evaluate(t),
                                                                     complexGFit.evaluate(t));
                     }
                  }
               }
         }
      }

      // now f2m the q coeffs to remove high frequencies
      for (int t = 0; t < nTimes; t++)
         for (int roi = 0; roi < nRois; roi++)
         {
            FourierTransform1D f2mRescaledData = new InverseFourierTransform1D(fourierCoeffs[t][roi]);
            f2mRescaledData.transform(false);
            fourierCoeffs[t][roi] = f2mRescaledData.getComplexData(); // inverse transformed coeffs with high frequency removed
            // convert to coefficients
            for (int q = 0; q < qCoeffs[t][roi].length; q++)
            {
               // Only the real part is kept. The input vectors are real and the kept indices form
               // conjugate pairs, so after inversion the imaginary part is round-off only.
               qCoeffs[t][roi][q] = fourierCoeffs[t][roi][q].getReal();
            }
         }

   }

   /**
    * Calculates a correction to take one normal step away from an ROI boundary.
    *
    * @param slice the slice number (from 0).
    * @param t   the time point.
    * @param roi the ROI index in the slice.
    * @param k   the boundary point index.
    */
   private Vector2d normalCorrection(int slice,
                                     int t,
                                     int roi,
                                     int k)
   {
      SplineROI splineROI = this.rois[slice][t][roi];
      int index = roi; // the ROI counted over all slices
      for (int s = 0; s < slice; s++)
         index += this.rois[s][0].length;
      // The z position is the centre of the slice, passed as slice + 0.5.
      double sliceCentreZPt = ROI.pixPosToMm(slice + 0.5D, this.nSlices, this.pixelZSize);

      final Point2D splinePoint = splineROI.getKnotPoint(k);
      final Point3d splinePoint3d = new Point3d(splinePoint.getX(), splinePoint.getY(), sliceCentreZPt);

      // normal step size
      final Vector2d normal2d = splineROI.getNormal(k);
      // Each step is the ROI's mean radius times NORMAL_STEP_FRACTION. For a mean radius of 20 mm
      // a step is 1 mm, so the four samples span 4 mm across the boundary.
      normal2d.scale(this.meanRadii[index] * NORMAL_STEP_FRACTION);

      Vector3d moveNormal = new Vector3d(normal2d.x, normal2d.y, 0.0D);

      // go two normal steps back along the normal at the knot
      splinePoint3d.sub(moveNormal);
      splinePoint3d.sub(moveNormal);

      float denominator = 0.0F;
      // The point starts two steps behind the knot and moves forward one step on every pass; it is
      // sampled only when i is not zero. The four samples therefore lie at -2, -1, +1 and +2 steps
      // from the knot. The first two are weighted by -1 and the last two by +1, and all four by
      // the knot's normal sign.
      for (int i = -2; i <= 2; i++)
      {
         if (i != 0)
         {
            denominator += (float) interpolateGradient(splinePoint3d, t).dot(moveNormal) *
                              StrictMath.signum((double) i) * this.normalSigns[index][k];
         }
         // move 1 normal step forward
         splinePoint3d.add(moveNormal);
      }

      // calculate the partial derivative along this.rois[slice][t][roi], knot k
      normal2d.scale(denominator);
      // The correction lies along the knot normal, with a length proportional to the weighted sum.
      // Because moveNormal already has the step length, the sum is itself scaled by that length. A
      // normal sign of zero gives a zero correction.
      return normal2d;
   }

   /**
    * Calculates the normal gradient to the ROI at an ROI boundary.
    *
    * @param splineROI the ROI.
    * @param slice the slice number (from 0).
    * @param t     the time point.
    * @param k   the boundary point index.
    * @return the normal gradient to the ROI at the boundary point.
    */
   private float normalGradientAt(final SplineROI splineROI,
                                  int slice,
                                  int t,
                                  int k)
   {
      double sliceCentreZPt = ROI.pixPosToMm(slice + 0.5D, this.nSlices, this.pixelZSize);

      Vector3d normal3d = new Vector3d();
      final Point2D splinePoint = splineROI.getKnotPoint(k);
      final Point3d splinePoint3d = new Point3d(splinePoint.getX(), splinePoint.getY(), sliceCentreZPt);

      final Vector2d normal2d = splineROI.getNormal(k);
      Vector3d gradient3d = interpolateGradient(splinePoint3d, t);

      // The normal has no z part, so only the in-plane gradient contributes.
      normal3d.set(normal2d.x, normal2d.y, 0.0D);
      return (float) normal3d.dot(gradient3d);
   }

   /**
    * Interpolates the image gradient at an XYZ location, and an arbitrary time point.
    *
    * @param xyz the XYZ location.
    * @param t   the time point.
    * @return a Vector3d of the image gradient at the XYZ location and time point.
    */
   private Vector3d interpolateGradient(Point3d xyz, int t)
   {
      float[] p = new float[3];
      p[0] = (float) xyz.x;
      p[1] = (float) xyz.y;
      p[2] = (float) xyz.z;
      float[] value = new float[1];

      // linear interpolation to find image gradient at this point
      this.imageInterpolators[t].interpolate(p, value);
      float xGradient = value[0];
      this.yGradientInterpolators[t].interpolate(p, value);
      float yGradient = value[0];
      this.zGradientInterpolators[t].interpolate(p, value);
      float zGradient = value[0];

      return new Vector3d(xGradient, yGradient, zGradient);
   }

   /**
    * Obtain a measure of closeness of two ROIs, for sorting the ROIs by proximity of position, size and shape.
    * <p>
    * The closeness of the ROIs is determined by the proximity of their centroids and also by the similarity of area
    * and shape.
    *
    * @param roi1      an ROI.
    * @param roi2      another ROI.
    *
    * @return a non-negative value indicating how close the ROIs are.
    */
   static float roiDistance(ROI roi1, ROI roi2)
   {
      // check if the ROIs are annotated with identical labels
      String label1 = roi1.getAnnotation();
      String label2 = roi2.getAnnotation();
      if (label1 != null && label2 != null)
      {
         label1 = label1.trim();
         label2 = label2.trim();
         // Equal non-empty labels, after trimming, give a distance of 0, so labelled ROIs pair
         // before any shape match.
         if (label1.length() > 0 && label2.length() > 0)
            if (label1.equals(label2))
               return 0.0f; // means any ROIs with the same non-empty label will match
      }

      // get the centroids of the ROIs
      Point2d centroid1 = roi1.getCentroid();
      Point2d centroid2 = roi2.getCentroid();

      // get the perimeters of the ROIs
      double perimeter1 = roi1.getPerimeter();
      double perimeter2 = roi2.getPerimeter();

      // get the areas of the ROIs
      double area1 = roi1.getStats(null, null, 1, 1, 0, 1.0f, 1.0f, null).area;
      // Areas use unit pixel sizes, so the measure ignores image spacing. For example, two circles
      // of area 314.16 and perimeter 62.83 whose centroids are 5 apart score 5 / 17.72 = 0.28,
      // because the other two terms are zero.
      double area2 = roi2.getStats(null, null, 1, 1, 0, 1.0f, 1.0f, null).area;

      // the metric is the Euclidean distance between centroids,
      // plus the difference in area, plus the difference in area / perimeter
      //
      // Euclidean distance is normalised to the square root of the average ROI area.
      // area difference is normalised to average ROI area.
      return (float) (centroid1.distance(centroid2) / Math.sqrt((area1 + area2) / 2.0D) +
         (Math.sqrt(Math.abs(area1 - area2) / ((area1 + area2) / 2.0))) +
         (Math.sqrt(Math.abs(area1 / perimeter1 - area2 / perimeter2))));

   }

   /**
    * Moves the knots of the ROIs of one slice, at one time point, one damped step along their normals
    * towards the strongest edge.
    */
   private static final class PropagationThread extends Thread
   {
      private final ROIPropagator propagator;
      private final int slice;
      private final int t;
      private final double[][] knotX;
      private final double[][] knotY;

      /**
       * @param propagator the propagation.
       * @param slice      the slice.
       * @param t          the time point.
       * @param knotX      the knot x positions at this time point, by ROI counted over all slices, then knot.
       * @param knotY      the knot y positions, likewise.
       */
      PropagationThread(final ROIPropagator propagator, final int slice, final int t, final double[][] knotX,
                        final double[][] knotY)
      {
         this.propagator = propagator;
         this.slice = slice;
         this.t = t;
         this.knotX = knotX;
         this.knotY = knotY;
      }

      @Override
      public void run()
      {
         int offset = 0;
         for (int s = 0; s < this.slice; s++)
            offset += this.propagator.rois[s][0].length;
         for (int roi = 0; roi < this.propagator.rois[this.slice][this.t].length; roi++)
            for (int k = 0; k < this.knotX[offset + roi].length; k++)
            {
               Vector2d correction = this.propagator.normalCorrection(this.slice, this.t, roi, k);
               this.knotX[offset + roi][k] += DEFAULT_DAMPING * correction.x;
               this.knotY[offset + roi][k] += DEFAULT_DAMPING * correction.y;
            }
      }
   }

}
