package com.velsavia.dynamic;

import com.velsavia.apps.brain.BrainFinder;
import com.velsavia.apps.brain.BrainFinderWorker3;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.LinearROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.cli.Option;
import com.velsavia.apps.brain.ThresholdFractionPanel;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.io.UnsetFileException;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * A SwingWorker class to generate a mask image for use in dynamic MR signal analysis.
 */
public class DynamicMaskSelectorWorker extends MonitorWorker
{
   /**
    * The default relative threshold for the BrainFinder (<code>{@value}</code>).
    */
   public final static float DEFAULT_BT = 0.35f;

   /*
    * Command line options.
    */
   /**
    * BrainFinder mask relative threshold option.
    */
   public final static Option BT_OPTION = (Option)BrainFinder.B_THRESHOLD_OPTION.clone();

   /**
    * The description is set on a clone, so the option held by BrainFinder keeps its own text.
    */
   static
   {
      BT_OPTION.setDescription("Sets the threshold fraction to <frac> (default: " + DEFAULT_BT + ").");
   }

   /**
    * The mask holds one bit per pixel. A set bit keeps the voxel for analysis and a cleared bit
    * excludes it.
    */
   private final static PixelDataType MASK_DATA_TYPE = PixelDataType.BINARY;

   /**
    * The parent frame, if being run with a GUI.
    */
   private final JFrame parentFrame;

   /**
    * The images to be analyzed.
    */
   private final ReadableImage[] inputImages;

   /**
    * Whether to use a BrainFinder mask.
    */
   private final boolean useBrainFinder;

   /**
    * Relative brain finder threshold.
    */
   private final Float thresholdFraction;

   /**
    * File containing ROIs to be used as a mask.
    */
   private final File maskROIFile;

   /**
    * The threshold for running the analysis. Only voxels above this threshold will be processed.
    */
   private final Double threshold;

   /**
    * The number of time points in a multi-contrast series.
    */
   private final int nTimes;

   /**
    * The number of unique slice locations.
    */
   private final int nSliceLocations;

   /**
    * Whether the time points follow sequentially after each other.
    */
   private final boolean contiguousTimes;

   /**
    * The number of earlier time-points that are not presumed to have reached steady state, and should be ignored.
    */
   private final int nSteadyStates;

   /**
    * The number of later time-points that are not available, and should be ignored.
    */
   private final int nTruncated;

   /**
    * The worker to use to receive messages.
    */
   private final MonitorWorker worker;

   /**
    * Whether to output messages to System.out.
    */
   private final boolean verbose;

   /**
    * Stays null when no masking method is selected, or when brain finding fails.
    */
   private WritableImage maskImage;

   /**
    * Constructs the worker to run in the background.
    *
    * @param parentFrame       the parent frame, if being run with a GUI. If being run from a command line, pass
    *                          null.
    * @param name              the name that this worker is known by.
    * @param inputImages       the input images.
    * @param useBrainFinder    true to mask with the BrainFinder algorithm.
    * @param thresholdFraction if masking with the BrainFinder algorithm, specifies the threshold fraction.
    * @param maskROIFile       file containing ROIs to be used as a mask. Pass null if no ROIs are to be used as a
    *                          mask.
    * @param threshold         the threshold for running the analysis. Only voxels above this threshold will be
    *                          processed.
    * @param nTimes            the number of time points in a multi-contrast series.
    * @param nSliceLocations   the number of unique slice locations.
    * @param contiguousTimes   true if time points follow sequentially after each other.
    * @param nSteadyStates     the number of earlier time points to be ignored.
    * @param nTruncated        the number of later truncated time points.
    * @param worker            optional MonitorWorker from which messages are received that this worker should be
    *                          cancelled. Pass null if no other workers are running.
    * @param verbose           whether to output messages to System.out.
    */
   public DynamicMaskSelectorWorker(final JFrame parentFrame,
                                    final String name,
                                    final ReadableImage[] inputImages,
                                    final boolean useBrainFinder,
                                    final Float thresholdFraction,
                                    final File maskROIFile,
                                    final Double threshold,
                                    final int nTimes,
                                    final int nSliceLocations,
                                    final boolean contiguousTimes,
                                    final int nSteadyStates,
                                    final int nTruncated,
                                    final MonitorWorker worker,
                                    final boolean verbose)
      throws InvalidArgumentException
   {
      super(parentFrame, name);
      this.parentFrame = parentFrame;
      // Falls back to this worker, so cancellation checks and progress messages always have a
      // target.
      this.worker = worker == null ? this : worker;

      // At most one masking method may be chosen: BrainFinder, ROI file or intensity threshold.
      // doInBackground relies on this, for example where its local threshold shadows the field.
      if (useBrainFinder)
      {
         if (maskROIFile != null)
            throw new InvalidArgumentException("BrainFinder and ROI masking may not be used together");
         if (threshold != null)
            throw new InvalidArgumentException("BrainFinder and thresholding may not be used together");
      }
      else if (maskROIFile != null && threshold != null)
         throw new InvalidArgumentException("ROI masking and thresholding may not be used together");

      this.inputImages = inputImages;
      this.useBrainFinder = useBrainFinder;
      this.thresholdFraction = thresholdFraction;
      // This check runs after the other fields are assigned, but the object is never usable
      // because the constructor throws.
      if (useBrainFinder && (thresholdFraction == null))
      {
         throw new InvalidArgumentException("threshold fraction must be supplied when isolating the brain");
      }
      this.maskROIFile = maskROIFile;
      this.threshold = threshold;
      this.nTimes = nTimes;
      this.nSliceLocations = nSliceLocations;
      this.contiguousTimes = contiguousTimes;
      this.nSteadyStates = nSteadyStates;
      this.nTruncated = nTruncated;
      this.verbose = verbose;
   }

   @Override
   public ExitStatus doInBackground()
   {
      /* find a message shower.
       */
      MessageShower messageShower = null;
      if (this.getComponent() != null && this.getComponent() instanceof com.velsavia.util.MessageShower)
      {
         messageShower = (MessageShower) this.getComponent();
      }

      // With no masking method selected, the result is a null mask and a NORMAL status.
      if (this.useBrainFinder || this.maskROIFile != null || this.threshold != null)
      {
         try
         {
            // create the output mask image
            int nCols = this.inputImages[0].getNCols();
            // Geometry is taken from the first input image only. The other inputs are expected to
            // share its rows and columns.
            int nRows = this.inputImages[0].getNRows();
            int nPixels = nRows * nCols;

            // A pixel size that is not set in the image defaults to 1.0, so the mask still gets
            // valid spacing.
            float pixelXSize = 1.0f;
            float pixelYSize = 1.0f;
            float pixelZSize = 1.0f;
            try
            {
               pixelXSize = this.inputImages[0].getPixelXSize();
            }
            catch (ParameterNotSetException ignored)
            {
            }
            try
            {
               pixelYSize = this.inputImages[0].getPixelYSize();
            }
            catch (ParameterNotSetException ignored)
            {
            }
            try
            {
               pixelZSize = this.inputImages[0].getPixelZSize();
            }
            catch (ParameterNotSetException ignored)
            {
            }

            // Dimensions are narrowed to short, so each must fit in a short. The mask has one
            // slice per slice location and a single time point.
            try
            {
               // create a NIFTI image
               this.maskImage = new NIFTIImage((short) nCols,
                                               (short) nRows,
                                               (short)nSliceLocations,
                                               (short)1,
                                               ANZPixFormat.getInstance(MASK_DATA_TYPE));
               this.maskImage.setPixelSpacing(new Float[] {pixelXSize, pixelYSize, pixelZSize});

               // Every slice starts as all ones. The threshold branch only clears bits and relies
               // on this starting state.
               BitSet fullMask = new BitSet(nPixels);
               fullMask.set();
               // initialise the result to all ones
               for (int z = 0; z < maskImage.getTotalNSlices(); z++)
                  this.maskImage.putSlice(fullMask, z);
            }
            catch (IOException e)
            {
               // Creating the image in memory is not expected to fail, so an IOException is
               // treated as an internal error.
               throw new InternalError(e.getMessage());
            }

            // A progress monitor is created only when running with a GUI and without an external
            // worker. Otherwise the external worker receives the message and the cancellation
            // check.
            if (this.parentFrame != null && this.worker == this)
            {
               this.worker.indeterminateMonitor =
                  new IndeterminateProgressMonitor(this.getComponent(),
                                                   "Mask creation in progress ...",
                                                   "Mask Generator");
            }
            else
               // report progress through the supplied worker
               this.worker.checkCancelled("Mask creation in progress ...");
            if (this.maskROIFile != null)
            {
               if (this.verbose)
                  System.out.print(this.getProgName() + ": masking with ROIs ");

               // open the file containing the ROIs
               InputStream roiInputStream = null;
               try
               {
                  roiInputStream = new FileInputStream(this.maskROIFile);
                  List roiList = ROI.getROIs(roiInputStream);
                  roiInputStream.close();
                  // An ROI file with no ROIs is an error, not an empty mask.
                  if (roiList.size() == 0)
                  {
                     this.errorMessage = "mask ROI file " + this.maskROIFile + " contains no ROIs";
                     return ExitStatus.ROI_ERROR;
                  }
                  else // check that at least one ROI is not a Marker or a LinearROI
                  {
                     // Deleted ROIs, Markers and LinearROIs enclose no area, so at least one other
                     // ROI is needed to define a mask.
                     int nMaskROIs = 0;
                     for (Object o : roiList)
                     {
                        ROI roi = (ROI) o;
                        if (!roi.isDeleted() && !(roi instanceof Marker) && !(roi instanceof LinearROI))
                           nMaskROIs++;
                     }
                     if (nMaskROIs == 0)
                     {
                        this.errorMessage = "mask ROI file " + this.maskROIFile +
                           " contains no ROIs that can be used for masking";
                        return ExitStatus.ROI_ERROR;
                     }
                  }

                  int z;
                  for (z = 0; z < this.maskImage.getTotalNSlices(); z++)
                  {
                     if (this.verbose && z % 4 == 0)
                     {
                        System.out.print(".");
                     }
                     BitSet slice = (BitSet) this.maskImage.getSlice(z);
                     List roisForThisSliceLocation = new LinkedList();
                     // find all ROIs that are on this slice location

                     for (Object o : roiList)
                     {
                        ROI roi = (ROI) o;
                        this.worker.checkCancelled();
                        if (!roi.isDeleted())
                        {
                           if (this.contiguousTimes)
                           {
                              if (this.inputImages.length == 1)
                              {
                                 // A single image with contiguous times stores nTimes slices per
                                 // location, so the location is slice / nTimes. For example, with
                                 // nTimes = 10, an ROI on slice 23 belongs to location 2.
                                 if (roi.getSlice() / this.nTimes == z)
                                    roisForThisSliceLocation.add(roi);
                              }
                              else
                              {
                                 // With more than one input image, the ROI slice index is taken
                                 // directly as the slice location.
                                 if (roi.getSlice() == z)
                                    roisForThisSliceLocation.add(roi);
                              }
                           }
                           else // slice index varies fastest
                           {
                              // With the slice index varying fastest, the location is slice %
                              // nSliceLocations. For example, with 12 locations, an ROI on slice
                              // 27 belongs to location 3.
                              if (roi.getSlice() % this.nSliceLocations == z)
                                 roisForThisSliceLocation.add(roi);
                           }
                        }
                     }
                     // A slice location with no ROIs is wholly excluded rather than left all ones.
                     if (roisForThisSliceLocation.size() > 0)
                     {
                        // mask out the pixels OUTSIDE all the ROIs
                        ROI.getStats(roisForThisSliceLocation,
                                     slice,
                                     MASK_DATA_TYPE,
                                     nCols,
                                     nRows,
                                     0,
                                     pixelXSize,
                                     pixelYSize,
                                     CombineMode.XOR,
                                     MaskAction.MASK_OUTSIDE,
                                     MaskMode.HALF,
                                     0.0,
                                     (ComplexMode) null);
                     }
                     else
                     {
                        // all pixels are masked out
                        for (int pix = 0; pix < nPixels; pix++)
                           MASK_DATA_TYPE.setValue(slice, pix, 0.0);
                     }
                     this.maskImage.putSlice(slice, z);
                  }
               }
               catch (FileNotFoundException e)
               {
                  this.errorMessage = "mask ROI file " + this.maskROIFile + " not found";
                  return ExitStatus.ROI_ERROR;
               }
               catch (IOException e)
               {
                  this.errorMessage = "error reading mask ROIs: " + e.getMessage();
                  return ExitStatus.ROI_ERROR;
               }
               finally
               {
                  if (roiInputStream != null)
                     roiInputStream.close();
                  if (this.verbose)
                     System.out.println(" done.");
               }
            }
            // else use BrainFinder mask
            else if (this.useBrainFinder)
            {
               if (messageShower != null)
                  messageShower.showStatus("isolating brain ...");

               if (this.verbose)
                  System.out.print(this.getProgName() + ": isolating brain ...");

               // Brain finding still proceeds with 4 or fewer slice locations; the user only gets
               // a warning.
               if (this.nSliceLocations <= 4)
               {
                  if (this.getComponent() != null)
                     JOptionPane.showMessageDialog(this.getComponent(),
                                                   "image may not have enough slices for successful Brain Finding",
                                                   "Not Enough Slices",
                                                   JOptionPane.WARNING_MESSAGE);
                  else
                     System.err.println(this.getProgName() +
                                           ": WARNING: image may not have enough slices for successful Brain Finding.");
               }

               try
               {
                  // set up a temporary image to hold the average
                  WritableImage tmpImage = null;
                  try
                  {
                     tmpImage = new NIFTIImage((short)nCols,
                                               (short)nRows,
                                               (short)nSliceLocations,
                                               (short)1,
                                               ANZPixFormat.getInstance(PixelDataType.FLOAT));
                     tmpImage.setPixelSpacing(new Float[] {pixelXSize, pixelYSize, pixelZSize});
                  }
                  catch (IOException e)
                  {
                     throw new InternalError(e.getMessage());
                  }

                  // produce a time point average of all the images in the dynamic series
                  // for each slice location ...
                  for (int zLoc = 0; zLoc < this.nSliceLocations; zLoc++)
                  {
                     // read the first image for this slice
                     int t = this.nSteadyStates;
                     // The average covers time points nSteadyStates up to nTimes - nTruncated - 1.
                     // For example, with nTimes = 40, nSteadyStates = 3 and nTruncated = 2, time
                     // points 3..37 are used, 35 in all. At least one time point must fall in this
                     // range, otherwise slicePixFloats stays null before the averaging loop.
                     Object slicePix = null;
                     float[] slicePixFloats = null;

                     // ... for each time in the time series ...
                     while (t < this.nTimes - this.nTruncated)
                     {
                        this.worker.checkCancelled();
                        slicePix = MultiContrastAnalysisFrame.getSlicePix(zLoc,
                                                                          t,
                                                                          this.inputImages,
                                                                          this.contiguousTimes,
                                                                          this.nSliceLocations,
                                                                          (ReadableImage) null,
                                                                          "time point",
                                                                          false);
                        PixelDataType slicePixDataType =
                           MultiContrastAnalysisFrame.getSliceDataType(zLoc,
                                                                       t,
                                                                       this.inputImages,
                                                                       this.contiguousTimes,
                                                                       this.nSliceLocations,
                                                                       false);

                        // read in the source pixels, if we haven't done so already
                        if (slicePixFloats == null)
                        {
                           // The first time point's float array becomes the running sum, and later
                           // time points are added to it in place.
                           slicePixFloats = slicePixDataType.getPixelsAsFloat(slicePix);
                        }
                        else // add the pixels to the temporary array
                        {
                           float[] newFloats = slicePixDataType.getPixelsAsFloat(slicePix);
                           for (int i = 0; i < newFloats.length; i++)
                              slicePixFloats[i] += newFloats[i];
                        }
                        t++;
                     } // for all time points

                     // found all time points for this slice location - average them
                     for (int i = 0; i < slicePixFloats.length; i++)
                        slicePixFloats[i] /= (float)(this.nTimes - this.nSteadyStates - this.nTruncated);
                     // The divisor equals the number of time points summed in the loop above.
                     tmpImage.putSlice(slicePixFloats, zLoc);

                  } // for all slice locations
                  if (this.verbose)
                     System.out.print(".");

                  // try and find a threshold to work with the BrainFinder algorithm
                  double lowMean = 0.0;
                  double centreMean = 0.0;
                  int nLowPixels = 0;
                  int nCentrePixels = 0;
                  // The edge regions are the four corner blocks, each 1/8 of the width and height.
                  // The centre region is the middle half, with exclusive bounds. For example, in a
                  // 256x256 slice there are 4*32*32 = 4096 corner pixels (rows and columns 0-31
                  // and 224-255), and the centre is rows and columns 65-191, giving 127*127 =
                  // 16129 pixels.
                  for (int zLoc = 0; zLoc < this.nSliceLocations; zLoc++)
                  {
                     // add up the values at the edges and in the centre of the image
                     float[] slicePixFloats = (float[]) tmpImage.getSlice(zLoc);
                     for (int row = 0; row < nRows; row++)
                     {
                        for (int col = 0; col < nCols; col++)
                        {
                           if ((row < nRows / 8 || row >= 7 * nRows / 8) && (col < nCols / 8 || col >= 7 * nCols / 8))
                           {
                              lowMean += slicePixFloats[row * nCols + col];
                              nLowPixels++;
                           }
                           if ((row > nRows / 4 && row < 3 * nRows / 4) && (col > nCols / 4 && col < 3 * nCols / 4))
                           {
                              centreMean += slicePixFloats[row * nCols + col];
                              nCentrePixels++;
                           }
                        }
                     }
                  }
                  // These are means over all slice locations, not per slice. The threshold placed
                  // two thirds of the way from the edge mean to the centre mean is lowMean/3 +
                  // 2*centreMean/3. For example, an edge mean of 30 and a centre mean of 300 give
                  // 10 + 200 = 210.
                  lowMean /= (double) nLowPixels;
                  centreMean /= (double) nCentrePixels;

                  // place the threshold two thirds of the way from the edge mean to the centre mean
                  double threshold = lowMean / 3.0 + centreMean * 2.0 / 3.0;

                  // threshold all the images to remove unwanted pixels.
                  for (int zLoc = 0; zLoc < this.nSliceLocations; zLoc++)
                  {
                     // zero the pixels below the threshold at this slice location
                     this.worker.checkCancelled();
                     float[] slicePixFloats = (float[]) tmpImage.getSlice(zLoc);
                     // This compares against the local threshold computed above. The field
                     // this.threshold is always null in this branch because the constructor
                     // forbids combining the two methods.
                     for (int pix = 0; pix < slicePixFloats.length; pix++)
                        if (slicePixFloats[pix] < threshold)
                           slicePixFloats[pix] = 0.0f;
                     tmpImage.putSlice(slicePixFloats, zLoc);
                  }
                  if (this.verbose)
                     System.out.print(".");

                  // This local worker shadows the field. this.worker is passed in so that
                  // cancellation reaches the brain finder.
                  final BrainFinderWorker3 worker = new BrainFinderWorker3(this.worker,
                                                                           tmpImage,
                                                                           1280,
                                                                           this.thresholdFraction);

                  worker.execute();

                  try
                  {
                     // get() blocks this background thread until brain finding has finished.
                     ExitStatus exitStatus = worker.get();
                     switch (exitStatus)
                     {
                        case NORMAL:
                           break; // continue with masking

                        case CANCELLED_BY_USER:
                           throw new CancelledException("brain finding cancelled");

                        default:
                           // show an error and continue without creating a mask
                           if (this.getComponent() != null)
                              JOptionPane.showMessageDialog(this.getComponent(),
                                                            "brain finder failed (cause=" +
                                                               exitStatus +
                                                               "), continuing without finding brain.",
                                                            "Brain Finder Failed",
                                                            JOptionPane.WARNING_MESSAGE);
                           else
                           {
                              System.out.println();
                              System.err.println(this.getProgName() +
                                                    ": WARNING: brain finder failed (cause=" +
                                                    exitStatus +
                                                    "), continuing without finding brain.");
                           }
                           // On failure no mask is returned, so getMaskImage gives null even
                           // though the error status is reported.
                           this.maskImage = null;
                           return ExitStatus.INTERNAL_ERROR;
                     }
                  }
                  catch (InterruptedException e)
                  {
                     // Interruption and cancellation of the brain finder are both reported as a
                     // user cancellation by the catch below.
                     throw new CancelledException();
                  }
                  catch (CancellationException e)
                  {
                     throw new CancelledException();
                  }
                  catch (ExecutionException e)
                  {
                     this.errorMessage = "brain finding failed: " + e.getMessage();
                     return ExitStatus.INTERNAL_ERROR;
                  }

                  // One BitSet is reused for every slice location.
                  BitSet slice = new BitSet(nPixels);

                  // copy the brain masks into the mask image
                  for (int zLoc = 0; zLoc < this.nSliceLocations; zLoc++)
                  {
                     this.worker.checkCancelled();
                     // create a mask for this slice location
                     float[] slicePixFloats = (float[]) tmpImage.getSlice(zLoc);
                     // The bits are reset to all ones for each location, because the previous
                     // location's cleared bits would otherwise remain.
                     slice.set();
                     // Any pixel that is exactly zero in tmpImage after brain finding is excluded.
                     // This includes pixels zeroed by the threshold step above.
                     for (int i = 0; i < nPixels; i++)
                        if (slicePixFloats[i] == 0.0f) slice.clear(i);

                     this.maskImage.putSlice(slice, zLoc);

                  } // for all slice locations
               }
               catch (AlreadyProcessedException e)
               {
                  e.printStackTrace();
                  this.errorMessage = this.getProgName() + ": ERROR: " + e.getMessage();
                  return ExitStatus.INTERNAL_ERROR;
               }
               if (this.verbose)
                  System.out.println(" done.");
            }
            else if (this.threshold != null)
            {
               if (this.verbose)
                  System.out.print(this.getProgName() + ": thresholding ");

               for (int z = 0; z < this.nSliceLocations; z++)
               {
                  if (this.verbose)
                     System.out.print(".");
                  // This starts from the all-ones slice written when the mask was created.
                  BitSet slice = (BitSet) this.maskImage.getSlice(z);

                  // get the pixels at this slice location as float
                  float[][] slicePix =
                     new float[this.nTimes - this.nSteadyStates - this.nTruncated][];
                  // t indexes the kept time points from 0, while tOrig is the index within the
                  // whole series.
                  int t = 0;
                  for (int tOrig = this.nSteadyStates; tOrig < this.nTimes - this.nTruncated; tOrig++, t++)
                  {
                     this.worker.checkCancelled();
                     PixelDataType slicePixDataType =
                        MultiContrastAnalysisFrame.getSliceDataType(z,
                                                                    tOrig,
                                                                    this.inputImages,
                                                                    this.contiguousTimes,
                                                                    this.nSliceLocations,
                                                                    false);
                     Object pixels = MultiContrastAnalysisFrame.getSlicePix(z, tOrig, this.inputImages,
                                                                            this.contiguousTimes,
                                                                            this.nSliceLocations,
                                                                            (ReadableImage) null, "time point", false);
                     slicePix[t] = slicePixDataType.getPixelsAsFloat(pixels);
                  }

                  // process all pixels at this slice location
                  for (int i = 0; i < nPixels; i++)
                  {
                     // see if there is any time point that is above the threshold
                     boolean allBelowThreshold = true;
                     // A voxel is kept if any kept time point reaches the threshold, and excluded
                     // only if all of them fall below it. For example, with a threshold of 100,
                     // values 20, 150 and 30 keep the voxel.
                     for (t = 0; t < this.nTimes - this.nSteadyStates - this.nTruncated; t++)
                     {
                        if (slicePix[t][i] >= this.threshold)
                        {
                           allBelowThreshold = false;
                           break; // this time point is above threshold - no need to exclude it!
                        }
                     }
                     if (allBelowThreshold) // all time points which were not steady state are below threshold
                        MASK_DATA_TYPE.setValue(slice, i, 0.0);
                  }
                  this.maskImage.putSlice(slice, z);
               }
               if (this.verbose)
                  System.out.println(" done.");
            }
         }
         catch (InvalidArgumentException e)
         {
            // An invalid argument is reported as an invalid image.
            this.errorMessage = "mask selection failed: " + e.getMessage();
            return ExitStatus.INVALID_IMAGE_ERROR;
         }
         catch (IOException e)
         {
            this.errorMessage = "mask selection failed: " + e.getMessage();
            return ExitStatus.IO_ERROR;
         }
         catch (InvalidImageException e)
         {
            this.errorMessage = "mask selection failed: " + e.getMessage();
            return ExitStatus.INVALID_IMAGE_ERROR;
         }
         catch (CancelledException e)
         {
            this.errorMessage = "cancelled";
            return ExitStatus.CANCELLED_BY_USER;
         }
         finally
         {
            // This runs on every exit path, including error returns. A monitor the user has
            // already cancelled is left alone.
            if (this.indeterminateMonitor != null && !this.indeterminateMonitor.isCanceled())
               this.indeterminateMonitor.close();
         }
      } // if we've got some masks to apply
      else
      {
         this.maskImage = null;
      }

      return ExitStatus.NORMAL;
   } // doInBackground()

   /**
    * Gets the result.
    *
    * @return the mask image. If no masking was selected, or brain finding failed, null is returned.
    */
   public ReadableImage getMaskImage()
   {
      return this.maskImage;
   }

	/**
	 * A panel that allows the user to select a brainfinder or image mask for dynamic image analysis.
	 */
	public static class Panel extends JPanel implements PreferencesSettable {

	    /**
	     * Preferences key for the brain finder checkbox. It is read and written only when the brain
	     * finder is allowed.
	     */
	    private static final String BRAIN_FINDER_PREFERENCE_NAME = "applyBrainFinder";
	    /**
	     * The preferences key for the apply mask image selection checkbox.
	     */
	     private static final String MASK_IMAGE_PREFERENCE_NAME = "maskImage";

	    /**
	     * The preferences key for the apply mask ROI selection checkbox.
	     */
	    private static final String MASK_ROIS_PREFERENCE_NAME = "maskROIs";

	    /**
	     * All three defaults are false, so a user with no saved preferences starts with no masking
	     * selected.
	     */
	    static final boolean DEFAULT_BRAIN_FINDER = false;

	    static final boolean DEFAULT_MASK_IMAGE = false;

	    static final boolean DEFAULT_MASK_ROIS = false;

	    // checkboxes
	    protected final JCheckBox useBrainFinderCheckBox = new JCheckBox("Isolate brain");
	    protected final ThresholdFractionPanel bTPanel;
	    final JCheckBox maskImageCheckBox = new JCheckBox("Apply an image mask");
	    final JCheckBox maskROIsCheckBox = new JCheckBox("Apply an ROI mask");
	    final JLabel maskLabel = new JLabel("");

	    // mask selection
	    final InputImageSelectionPanel maskImageSelectionPanel;

	    // ROI mask selection
	    final ROIFileSelectionPanel roiMaskSelectionPanel;

	    final boolean allowBrainFinder;

	    final MessageShower messageShower;

	    /*------------------------------------------------------------------------------------------------------------
	    /* Constructors and initialisers
	    /*----------------------------------------------------------------------------------------------------------*/

	    /**
	     * Constructor.
	     *
	     * @param messageShower For showing messages.
	     * @param preferences   Saved preferences.
	     */
	    public Panel(final MessageShower messageShower,
	                                    final Preferences preferences) {

	        this(messageShower,
	             preferences,
	             true);
	    } // end of constructor

	    /**
	     * Constructor.
	     *
	     * @param messageShower  For showing messages.
	     * @param preferences    Saved preferences.
	     * @param allowBrainFinder true for the brain finder button to appear, false for it to be off.
	     */
	    public Panel(final MessageShower messageShower,
	                                    final Preferences preferences,
	                                    final boolean allowBrainFinder) {

	    // The message shower is kept so that showError() can report through the same channel as the
	    // sub-panels.
	    this.messageShower = messageShower;
	    this.allowBrainFinder = allowBrainFinder;

	    // ROI Mask selection
	    this.roiMaskSelectionPanel = new ROIFileSelectionPanel(messageShower, "will mask the output image(s)");

	    // image Mask selection
	    this.maskImageSelectionPanel = new InputImageSelectionPanel(messageShower, true);

	    // ensure that only one of the masking check boxes can be selected at any one time
	    final MaskActionListener maskActionListener =
	        new MaskActionListener(this);
	    // The same listener serves all three checkboxes, so one selection change can update the
	    // others.
	    this.maskImageCheckBox.addActionListener(maskActionListener);
	    this.maskROIsCheckBox.addActionListener(maskActionListener);

	    // brain finder threshold panel
	    this.bTPanel = new ThresholdFractionPanel(messageShower, preferences, 0.35f);

	    // add action listeners to show/hide the thresholds on selection
	    this.useBrainFinderCheckBox.addActionListener(maskActionListener);

	    // When the brain finder is not allowed, its stored preference is ignored and neither its
	    // checkbox nor bTPanel is ever added to the layout.
	    if (allowBrainFinder) {
	        // brain finder check box selection
	        if (preferences.getBoolean(BRAIN_FINDER_PREFERENCE_NAME, DEFAULT_BRAIN_FINDER)) {
	            // doClick() is used rather than setSelected() so that the action listener attached
	            // above runs. That listener must therefore be registered before this point.
	            this.useBrainFinderCheckBox.doClick();
	        }

	        // This runs after the preference has been applied, so the threshold panel's visibility
	        // matches the restored selection.
	        bTPanel.setVisible(this.useBrainFinderCheckBox.isSelected());
	        useBrainFinderCheckBox.setToolTipText("<html>Select to apply <b>Brain Finder</b> to isolate the brain<br>" +
	                                              "in the output image(s) (applicable to axial brain images only).<br>" +
	                                              "(Cannot be used in conjunction with other masking options)");
	    }

	    // mask image selection
	    if (preferences.getBoolean(MASK_IMAGE_PREFERENCE_NAME, Panel.DEFAULT_MASK_IMAGE)) {
	        // setSelected() does not fire action listeners, so the label and panel visibility are set
	        // explicitly below instead.
	        this.maskImageCheckBox.setSelected(true);
	    }
	    if (preferences.getBoolean(MASK_ROIS_PREFERENCE_NAME, Panel.DEFAULT_MASK_ROIS)) {
	        this.maskROIsCheckBox.setSelected(true);
	    }

	    // mask label visibility
	    this.maskLabel.setVisible(this.maskImageCheckBox.isSelected() || this.maskROIsCheckBox.isSelected());

	    // input image panel visibility
	    this.maskImageSelectionPanel.setVisible(this.maskImageCheckBox.isSelected());
	    this.roiMaskSelectionPanel.setVisible(this.maskROIsCheckBox.isSelected());

	    maskImageCheckBox.setToolTipText("<html>Select to apply an image mask to the image(s).<br>" +
	                                     "(Cannot be used in conjunction with other masking options)");
	    maskROIsCheckBox.setToolTipText("<html>Select to apply a region-of-interest mask to the image(s).<br>" +
	                                    "(Cannot be used in conjunction with other masking options)");

	    // GUI set-up
	    JPanel maskSelectionPanel = new JPanel();
	    maskSelectionPanel.setLayout(new GridBagLayout());
	    // The label and the three selection panels share row 0. GridBagLayout gives no space to
	    // invisible components, so only the chosen mask's panel takes up width.
	    GridBagConstrainer.constrain(maskSelectionPanel,
	                                 this.maskLabel,
	                                 0, 0,
	                                 1, 1,
	                                 GridBagConstraints.NONE,
	                                 GridBagConstraints.WEST,
	                                 0.0f, 0.0f,
	                                 0, 0, 0, 2);
	    GridBagConstrainer.constrain(maskSelectionPanel,
	                                 this.maskImageSelectionPanel,
	                                 1, 0,
	                                 1, 1,
	                                 GridBagConstraints.HORIZONTAL,
	                                 GridBagConstraints.WEST,
	                                 1.0f, 0.0f,
	                                 0, 0, 0, 0);
	    GridBagConstrainer.constrain(maskSelectionPanel,
	                                 this.roiMaskSelectionPanel,
	                                 2, 0,
	                                 1, 1,
	                                 GridBagConstraints.HORIZONTAL,
	                                 GridBagConstraints.WEST,
	                                 1.0f, 0.0f,
	                                 0, 0, 0, 0);
	    if (allowBrainFinder) {
	        GridBagConstrainer.constrain(maskSelectionPanel,
	                                     this.bTPanel,
	                                 3, 0,
	                                 1, 1,
	                                 GridBagConstraints.HORIZONTAL,
	                                 GridBagConstraints.WEST,
	                                 1.0f, 0.0f,
	                                 0, 0, 0, 0);
	    }

	    this.setLayout(new GridBagLayout());
	    // Running column counter, so the checkboxes stay contiguous whether or not the brain finder
	    // box is present. With it, the boxes take columns 0 to 2 and the filler takes column 3.
	    // Without it, the boxes take columns 0 and 1 and the filler takes column 2.
	    int gridx = 0;
	    if (allowBrainFinder) {
	        GridBagConstrainer.constrain(this,
	                                     this.useBrainFinderCheckBox,
	                                     gridx++, 0,
	                                     1, 1,
	                                     GridBagConstraints.NONE,
	                                     GridBagConstraints.WEST,
	                                     0.0f, 0.0f,
	                                     0, 0, 0, 5);
	    }
	    GridBagConstrainer.constrain(this,
	                                 this.maskImageCheckBox,
	                                 gridx++, 0,
	                                 1, 1,
	                                 GridBagConstraints.NONE,
	                                 GridBagConstraints.WEST,
	                                 0.0f, 0.0f,
	                                 0, 0, 0, 5);
	        GridBagConstrainer.constrain(this,
	                                 this.maskROIsCheckBox,
	                                 gridx++, 0,
	                                 1, 1,
	                                 GridBagConstraints.NONE,
	                                 GridBagConstraints.WEST,
	                                 0.0f, 0.0f,
	                                 0, 0, 0, 5);
	    // An empty panel with weightx 1 absorbs the spare width, keeping the checkboxes packed to the
	    // left.
	    GridBagConstrainer.constrain(this,
	                                 new JPanel(),
	                                 gridx++, 0,
	                                 1, 1,
	                                 GridBagConstraints.HORIZONTAL,
	                                 GridBagConstraints.WEST,
	                                 1.0f, 0.0f,
	                                 0, 0, 0, 0);
	    // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the selection panel spans every column
	    // of row 1.
	    GridBagConstrainer.constrain(this,
	                                 maskSelectionPanel,
	                                 0, 1,
	                                 0, 1,
	                                 GridBagConstraints.HORIZONTAL,
	                                 GridBagConstraints.WEST,
	                                 1.0f, 0.0f,
	                                 0, 0, 0, 0);
	} // end of constructor

	    /**
	     * Sets whether the brain finder can be selected.
	     *
	     * @param enableBrainFinder true if the brain finder is to be enabled to be selected, false otherwise.
	     */
	    public void setEnableBrainFinder(final boolean enableBrainFinder) {
	        // This is a no-op when the brain finder is not allowed, because those controls were never
	        // laid out.
	        if (this.allowBrainFinder) {
	            this.useBrainFinderCheckBox.setEnabled(enableBrainFinder);
	            this.bTPanel.setEnabled(enableBrainFinder);
	            // Disabling also deselects the box via doClick(), so listeners see the change and
	            // getBT() then returns null.
	            if (!enableBrainFinder && this.useBrainFinderCheckBox.isSelected()) {
	                this.useBrainFinderCheckBox.doClick(); // reverses 'selected'
	            }
	        }
	    } // end of setEnableBrainFinder()

	    /**
	     * JPanel.setEnabled() does not cascade to child components, so each control is enabled or
	     * disabled here explicitly.
	     */
	    public void setEnabled(final boolean enable) {
	        super.setEnabled(enable);
	        if (this.allowBrainFinder) {
	            this.useBrainFinderCheckBox.setEnabled(enable);
	            this.bTPanel.setEnabled(enable);
	        }
	        this.maskImageCheckBox.setEnabled(enable);
	        this.maskROIsCheckBox.setEnabled(enable);
	        this.maskLabel.setEnabled(enable);
	        this.maskImageSelectionPanel.setEnabled(enable);
	        this.roiMaskSelectionPanel.setEnabled(enable);

	    } // end of setEnabled()

	    /**
	     * Queries whether the brain finder is to be used.
	     *
	     * @return true if this panel is enabled and the brain finder is allowed and selected.
	     */
	    public boolean getUseBrainFinder() {
	        // All three conditions are required. A selected box on a disabled panel therefore counts
	        // as not using the brain finder.
	        return (this.isEnabled() &&
	                this.allowBrainFinder &&
	                this.useBrainFinderCheckBox.isSelected());
	    } // end of getUseBrainFinder()

	    /**
	     * Get the T<sub>B</sub> value set in this panel.
	     *
	     * @return T<sub>B</sub> value, or null if there is no use of the brain finder.
	     * @throws InvalidArgumentException if a valid value has not been set.
	     */
	    public Float getBT() throws InvalidArgumentException {
	        // Returns null whenever the brain finder is not allowed or not selected. Errors from
	        // reading the threshold propagate as InvalidArgumentException.
	        if (this.allowBrainFinder && this.useBrainFinderCheckBox.isSelected()) {
	            return this.bTPanel.getThreshold();
	        } else {
	            return (Float)null;
	        }
	    } // end of getBT()

	    public void setBrainFinderToolTipText(final String text) {
	        this.useBrainFinderCheckBox.setToolTipText(text);
	    }

	    public void setMaskImageToolTipText(final String text) {
	        this.maskImageCheckBox.setToolTipText(text);
	    }

	    public void setMaskROIsToolTipText(final String text) {
	        this.maskROIsCheckBox.setToolTipText(text);
	    }

	    /**
	     * Gets the mask image for the output image(s).
	     *
	     * @return the mask image for the output image(s), or null if not set.
	     * @throws InvalidArgumentException if the user has chosen to mask but not chosen an image yet.
	     */
	    public ReadableImage getMaskImage() throws InvalidArgumentException {
	        ReadableImage maskImage = null;

	        // A disabled panel or an unchecked box yields null without touching the selection panel.
	        // Image errors are rethrown as InvalidArgumentException with a user-facing message.
	        if (this.isEnabled() && this.maskImageCheckBox.isSelected()) {
	            try {
	                maskImage = this.maskImageSelectionPanel.getReadableImage();
	            } catch (InvalidImageException ex) {
	                throw new InvalidArgumentException("invalid mask image: " + ex.getMessage());
	            } catch (UnsetImageException ex) {
	                throw new InvalidArgumentException("please set the mask image");
	            }
	        }

	        return maskImage;
	    } // end of getMaskImage()

	    /**
	     * Gets the selected ROI mask file.
	     *
	     * @return The selected ROI mask file.  May be null if not set.
	     * @throws InvalidArgumentException for invalid mask ROI file.
	     */
	    public File getROIMaskFile() throws InvalidArgumentException {
	        File roiMaskFile = null;
	        // Returns null unless the panel is enabled and the box is checked. The IOException is kept
	        // as the cause of the rethrown exception.
	        if (this.isEnabled() && this.maskROIsCheckBox.isSelected()) {
	            try {
	                roiMaskFile = this.roiMaskSelectionPanel.getFile();
	            } catch (UnsetFileException ex) {
	                throw new InvalidArgumentException("please select the mask ROI file");
	            } catch (IOException ex) {
	                throw new InvalidArgumentException("could not open mask ROI file: " +
	                                                   ex.getMessage(), ex);
	            }
	        }

	        return roiMaskFile;
	    } // end of getROIMaskFile()

	    /**
	     * A LinkedList keeps registration order and keeps duplicates, so adding the same listener
	     * twice stores it twice.
	     */
	    List<ActionListener> maskTypeSelectionActionListeners = new LinkedList<ActionListener>();

	    public void addMaskTypeSelectionActionListener(final ActionListener maskAL) {
	        maskTypeSelectionActionListeners.add(maskAL);
	    }

	    /**
	     * Queries whether any of the checkboxes are selected.
	     *
	     * @return true if any of the checkboxes are selected; false if none are selected.
	     */
	    public boolean isMaskCheckBoxSelected() {
	        // Reads the raw box states only. The result can be true while the panel is disabled.
	        return this.useBrainFinderCheckBox.isSelected() ||
	               this.maskImageCheckBox.isSelected() ||
	               this.maskROIsCheckBox.isSelected();
	    }

	    /**
	     * Deselect any selected checkboxes.
	     */
	    public void deselectAll() {
	        // Only boxes that are currently selected are clicked. Each change therefore fires its
	        // listeners once, and boxes that are already clear produce no events.
	        if (this.useBrainFinderCheckBox.isSelected()) {
	            this.useBrainFinderCheckBox.doClick();
	        }
	        if (this.maskImageCheckBox.isSelected()) {
	            this.maskImageCheckBox.doClick();
	        }
	        if (this.maskROIsCheckBox.isSelected()) {
	            this.maskROIsCheckBox.doClick();
	        }
	    }

	    // implement PreferencesSettable interface

	    /**
	     * Reset the check boxes to their default values.
	     * Each box is set to the opposite of its default, so that doClick() toggles it back and fires its listeners.
	     */
	    public void setDefaults() {
	        // Example: with every default false, each box is first selected and then clicked off. Its
	        // listeners fire even if the box was already clear.
	        if (this.allowBrainFinder) {
	            this.useBrainFinderCheckBox.setSelected(!DEFAULT_BRAIN_FINDER);
	            this.useBrainFinderCheckBox.doClick();
	            this.bTPanel.setDefaults();
	        }
	        this.maskImageCheckBox.setSelected(!DEFAULT_MASK_IMAGE);
	        this.maskImageCheckBox.doClick();
	        this.maskROIsCheckBox.setSelected(!Panel.DEFAULT_MASK_ROIS);
	        this.maskROIsCheckBox.doClick();
	    } // end of setDefaults()

	    /**
	     * Save preferences for re-starting the application.
	     *
	     * @param prefs     the Preferences to save the values in.
	     * @throws InvalidArgumentException if a valid value is not set.
	     */
	    public void savePreferences(final Preferences prefs) throws InvalidArgumentException {
	        if (this.allowBrainFinder) {
	            prefs.putBoolean(BRAIN_FINDER_PREFERENCE_NAME, this.useBrainFinderCheckBox.isSelected());
	            // The threshold is written only while the brain finder is selected. Otherwise this
	            // method leaves the stored threshold untouched.
	            if (this.useBrainFinderCheckBox.isSelected()) {
	                this.bTPanel.savePreferences(prefs);
	            }
	        }
	        prefs.putBoolean(MASK_IMAGE_PREFERENCE_NAME, this.maskImageCheckBox.isSelected());
	        prefs.putBoolean(MASK_ROIS_PREFERENCE_NAME, this.maskROIsCheckBox.isSelected());
	    } // end of savePreferences() method

	    /**
	     * Delegates to the message shower given to the constructor.
	     */
	    public void showError(final String msg) {
	        this.messageShower.showError(msg);
	    }

		/**
		 * Keeps the three mask choices on the panel mutually exclusive, matching the rule enforced by the
		 * DynamicMaskSelectorWorker constructor.
		 */
		static class MaskActionListener
		   implements ActionListener
		{
		   final Panel panel;

		   MaskActionListener(Panel panel)
		   {
		      this.panel = panel;
		   }

		   @Override
		   public void actionPerformed(final ActionEvent evt)
		   {
		      // Only a box that has just been selected clears the others. Deselecting a box can leave no
		      // mask choice selected.
		      if (evt.getSource() == this.panel.useBrainFinderCheckBox &&
		            this.panel.useBrainFinderCheckBox.isSelected())
		      {
		         this.panel.maskImageCheckBox.setSelected(false);
		         this.panel.maskROIsCheckBox.setSelected(false);
		      }

		      if (evt.getSource() == this.panel.maskImageCheckBox &&
		            this.panel.maskImageCheckBox.isSelected())
		      {
		         this.panel.useBrainFinderCheckBox.setSelected(false);
		         this.panel.maskROIsCheckBox.setSelected(false);
		      }

		      if (evt.getSource() == this.panel.maskROIsCheckBox &&
		            this.panel.maskROIsCheckBox.isSelected())
		      {
		         this.panel.useBrainFinderCheckBox.setSelected(false);
		         this.panel.maskImageCheckBox.setSelected(false);
		      }

		      if (this.panel.maskImageCheckBox.isSelected())
		         this.panel.maskLabel.setText("Mask image:");
		      else
		         this.panel.maskLabel.setText("Mask ROIs:");

		      // The BrainFinder threshold panel is only shown when the panel allows BrainFinder at all.
		      if (this.panel.allowBrainFinder)
		         this.panel.bTPanel.setVisible(this.panel.useBrainFinderCheckBox.isSelected());
		      this.panel.maskLabel.setVisible(this.panel.maskImageCheckBox.isSelected() ||
		         this.panel.maskROIsCheckBox.isSelected());
		      this.panel.maskImageSelectionPanel.setVisible(this.panel.maskImageCheckBox.isSelected());
		      this.panel.roiMaskSelectionPanel.setVisible(this.panel.maskROIsCheckBox.isSelected());

		      // The window is repacked because showing or hiding panels changes its preferred size.
		      if (this.panel.messageShower instanceof Window)
		      {
		         ((Window)this.panel.messageShower).pack(); // adjust to suit components used
		      }

		      // The event is forwarded only after the check boxes and panels are updated, so listeners see
		      // the final selection.
		      for (ActionListener listener: this.panel.maskTypeSelectionActionListeners)
		         listener.actionPerformed(evt);

		   } // actionPerformed()

		} // class MaskActionListener
	} // end of class Panel
} // class DynamicMaskSelectorWorker
