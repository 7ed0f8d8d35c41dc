package com.velsavia.apps.organise;

import com.velsavia.display.ImageViewer;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.io.IOException;

import javax.swing.ProgressMonitor;

/**
 * A class that interleaves slices in a number of images, using a SwingWorker calculation thread.
 * This can be used instead of the Interleaver class to allow the action to run in a background thread
 * while the GUI thread continues, e.g. to allow display of a ProgressMonitor. Output slices are taken
 * in turn from each input image: slice 1 of every image, then slice 2 of every image, and so on.
 */
class InterleaverWorker extends ConcatenatorWorker
{
   /**
    * The path to the resources for this application.
    */
   static final String RESOURCE_PATH = "/com/velsavia/apps/organise/Interleaver";

   /**
    * When false, the output slice spacing is divided by the number of input images.
    */
   private final boolean adjustPixelSpacing;

   /**
    * Constructor for use without an image viewer.
    *
    * @param inputImages    input images to be interleaved.
    * @param outputFileName the name of the output file to write.
    * @param adjustPixelSpacing when false, the output slice spacing is divided by the number of input images.
    * @param verbose        true to enable verbose output.
    */
   InterleaverWorker(final ReadableImage[] inputImages,
                     final String outputFileName,
                     final boolean adjustPixelSpacing,
                     final boolean verbose)
           throws CancelledException,
                  InvalidArgumentException
   {
      super(inputImages, outputFileName, verbose);
      this.adjustPixelSpacing = adjustPixelSpacing;
   }

   /**
    * Constructor for use in a GUI.
    *
    * @param inputImages input images to be interleaved.
    * @param runData     the interleaving options.
    * @param viewer      the image viewer for which this thread is running.
    * @param verbose     true to enable verbose output.
    */
   InterleaverWorker(final ReadableImage[] inputImages,
                     final InterleaveOptions runData,
                     final ImageViewer viewer,
                     final boolean verbose)
           throws CancelledException,
                  InvalidArgumentException
   {
      super(inputImages,
            runData, viewer,
            verbose);
      this.adjustPixelSpacing = runData.getAdjustPixelSpacing();
   }

   /**
    * Checks the listed input image objects for interleaving, creating a new output image.
    *
    * @param inputImages    An array of input images to be interleaved.
    * @param outputFileName the name of the output file to write.
    * @param verbose        true to enable verbose output.
    * @throws InvalidArgumentException	if there are no input images or there are fewer than 2 images or they
    *                                   do not all have the same total number of slices.
    * @throws CancelledException	     if the operation is cancelled.
    */
   @Override
   WritableImage interleaveImages(ReadableImage[] inputImages,
                                  final String outputFileName,
                                  final boolean verbose)
           throws InvalidArgumentException,
                  CancelledException
   {
      if (inputImages == null)
         throw new InvalidArgumentException("no images to interleave");
      int nImages = inputImages.length;
      // Interleaving a single image would only copy it, so at least 2 are required. A null array
      // is rejected before its length is read.
      if (nImages < 2)
         throw new InvalidArgumentException("need at least 2 images to interleave");

      // check that all input images have the same total number of slices
      int totalSlices = inputImages[0].getTotalNSlices();
      // Every input must have the same total slice count so the output slots are filled exactly. 3
      // inputs of 10 slices fill 30 output slices.
      for (int imageCount = 1; imageCount < nImages; imageCount++)
         if (inputImages[imageCount].getTotalNSlices() != totalSlices)
            throw new InvalidArgumentException("input image " + (imageCount + 1) +
                                               " has different number of slices" + " (" +
                                               inputImages[imageCount].getTotalNSlices() +
                                               ") from first image (" + totalSlices + ")");

      // The superclass builds the output image only after the slice counts have been checked here.
      return super.interleaveImages(inputImages,
                                    outputFileName,
                                    verbose);
   }

   /**
    * Called to start the interleaving.
    * This fetches all the slices from the input images and puts them in the correct places in the output image.
    *
    * @return normal - interleaving completed normally
    * cancelled - interleaving was cancelled by the user
    * invalidInputImage - there was an invalid input or output image
    * outOfMemory - there was insufficient memory to complete the task
    * imageWriteError - the output image could not be written or closed
    * internalError - unexpected internal error.
    */
   @Override
   public ExitStatus doInBackground()
   {
      // Runs a little below normal priority so the GUI thread stays responsive during the copy.
      Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
      int sliceCount = 0; // progress value passed to checkCancelled

      InfoList currOutputInfoList = null;

      // Sentinels for a running range kept across every slice of every input. The first pixel seen
      // replaces both values.
      int runMinPixelValue = Integer.MAX_VALUE;
      int runMaxPixelValue = Integer.MIN_VALUE;
      try
      {
         if (this.viewer != null)
         {   // set up the progress monitor
            // The monitor range is the total number of output slices.
            this.monitor =
                  new ProgressMonitor(this.viewer.getParentComponent(),
                                      "Interleaving slices ...",
                                      "",
                                      0,
                                      this.outputImage.getTotalNSlices());
         }
         else if (super.printProgress)
            System.out.print("Interleaving slices ");

         Object inSlice = null;

         // for each input image do ...
         for (int imageCount = 0;
              imageCount < this.inputImages.length;
              imageCount++)
         {
            int nEssentialSlices = this.inputImages[imageCount].getTotalNSlices();

            // for each slice do ...
            for (int sliceNo = 0; sliceNo < nEssentialSlices; sliceNo++)
            {
               // get output image slice number
               int outSlice = ((this.inputImages.length * sliceNo) + imageCount);

               // check for cancelled
               try
               {
                  // A cancel request ends the run. The finally block still writes out what has
                  // been interleaved so far.
                  this.checkCancelled(sliceCount);
               }
               catch (CancelledException e)
               {
                  return ExitStatus.CANCELLED_BY_USER;
               }

               // update the progress
               if (super.printProgress)
                  System.out.print(Integer.toString(outSlice + 1) + " "); // add 1 for user consumption

               // get the slice
               try
               {
                  // The previous slice array is handed back in. The value returned, not the
                  // argument, is what gets scanned and written.
                  inSlice = this.inputImages[imageCount].getSlice(inSlice,
                                                                  sliceNo);
                  if (this.inputImages[imageCount] instanceof InfoStorer)
                  {
                     try
                     {
                        // Cleared first, so a slice whose info lookup throws
                        // IndexOutOfBoundsException gets no info list rather than the previous
                        // slice's.
                        currOutputInfoList = null;
                        currOutputInfoList = ((InfoStorer) this.inputImages[imageCount]).getSliceInfoList(sliceNo);
                     }
                     catch (IndexOutOfBoundsException ignored)
                     {
                     }
                  }
               }
               catch (InvalidImageException e)
               {
                  this.errorMessage = "problem getting slice " +
                                      (sliceNo + 1) +
                                      " for input image " +
                                      (imageCount + 1) +
                                      ": " +
                                      e.getMessage();
                  return ExitStatus.INVALID_IMAGE_ERROR;
               }

               // find the min and max pixel values, if appropriate
               try
               {
                  if (this.pixelDataType == PixelDataType.BINARY)
                  {
                     // Binary and colour types get a fixed range rather than one scanned from the
                     // pixels.
                     runMinPixelValue = 0;
                     runMaxPixelValue = 1;
                  }
                  else if (this.pixelDataType == PixelDataType.BYTE)
                  {
                     byte[] byteSlice = (byte[]) inSlice;
                     for (int i = 0; i < byteSlice.length; i++)
                     {
                        if (byteSlice[i] < runMinPixelValue)
                           runMinPixelValue = byteSlice[i];
                        if (byteSlice[i] > runMaxPixelValue)
                           runMaxPixelValue = byteSlice[i];
                     }
                  }
                  else if (this.pixelDataType == PixelDataType.UBYTE)
                  {
                     byte[] ubyteSlice = (byte[]) inSlice;
                     for (int i = 0; i < ubyteSlice.length; i++)
                     {
                        // Masking reads bytes as unsigned, so (byte) -128 counts as 128.
                        int unsigned = ubyteSlice[i] & 0xFF;
                        if (unsigned < runMinPixelValue)
                           runMinPixelValue = unsigned;
                        if (unsigned > runMaxPixelValue)
                           runMaxPixelValue = unsigned;
                     }
                  }
                  else if (this.pixelDataType == PixelDataType.SHORT)
                  {
                     short[] shortSlice = (short[]) inSlice;
                     for (int i = 0; i < shortSlice.length; i++)
                     {
                        if (shortSlice[i] < runMinPixelValue)
                           runMinPixelValue = shortSlice[i];
                        if (shortSlice[i] > runMaxPixelValue)
                           runMaxPixelValue = shortSlice[i];
                     }
                  }
                  else if (this.pixelDataType == PixelDataType.USHORT)
                  {
                     short[] ushortSlice = (short[]) inSlice;
                     for (int i = 0; i < ushortSlice.length; i++)
                     {
                        // Masking reads shorts as unsigned, so (short) -1 counts as 65535.
                        int unsigned = ushortSlice[i] & 0xFFFF;
                        if (unsigned < runMinPixelValue)
                           runMinPixelValue = unsigned;
                        if (unsigned > runMaxPixelValue)
                           runMaxPixelValue = unsigned;
                     }
                  }
                  else if (this.pixelDataType == PixelDataType.INT)
                  {
                     int[] intSlice = (int[]) inSlice;
                     for (int i = 0; i < intSlice.length; i++)
                     {
                        if (intSlice[i] < runMinPixelValue)
                           runMinPixelValue = intSlice[i];
                        if (intSlice[i] > runMaxPixelValue)
                           runMaxPixelValue = intSlice[i];
                     }
                  }
                  else if ((this.pixelDataType == PixelDataType.RGB_INTERLACED) ||
                           (this.pixelDataType == PixelDataType.RGB_BY_PLANE) ||
                           (this.pixelDataType == PixelDataType.COLOURPACKED))
                  {
                     runMinPixelValue = 0;
                     runMaxPixelValue = 255;
                  }

                  // put the slice in the output image
                  this.outputImage.putSlice(inSlice, outSlice);
                  if (this.outputImage instanceof InfoStorer)
                  {
                     if (currOutputInfoList != null)
                     {
                        try
                        {
                           ((InfoStorer) this.outputImage).setSliceInfoList(currOutputInfoList, outSlice);
                        }
                        catch (IndexOutOfBoundsException ignored)
                        {
                        }
                     }
                  }
               }
               catch (InvalidImageException e)
               {
                  this.errorMessage = "problem putting slice " +
                                      (outSlice + 1) +
                                      " to output image: " +
                                      e.getMessage();
                  return ExitStatus.INVALID_IMAGE_ERROR;
               }

               outSlice++;

            } // for sliceNo

            if (super.printProgress)
               System.out.println("");

            // close the input image, if appropriate
            try
            {
               // Each input is closed once all of its slices are copied. A close failure does not
               // stop the run.
               this.inputImages[imageCount].close();
            }
            catch (InvalidImageException | IOException ignored)
            {
            }

         } // for imageCount

         // The sentinels survive only if no slice was scanned or the pixel type is none of those
         // listed, and then the output min and max are left unset.
         if ((runMinPixelValue != Integer.MAX_VALUE) &&
             (runMaxPixelValue != Integer.MIN_VALUE))
         {  // set the minimum and maximum pixel values
            try
            {
               this.outputImage.setMinMax(runMinPixelValue, runMaxPixelValue);
            }
            catch (InvalidImageException ignored)
            {
            }
         }
      }
      catch (OutOfMemoryError memErr)
      {
         // Memory exhaustion is reported separately so the user is told how to get more memory
         // rather than given an internal error.
         this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
         return ExitStatus.OUT_OF_MEMORY;
      }
      catch (Throwable t)
      {
         // Any other failure is reported and its text kept, so done() can show it.
         ErrorReporter.report(t);
         this.errorMessage = t.toString();
         return ExitStatus.INTERNAL_ERROR;
      }
      finally
      {   // close the output image, if appropriate
         // A return from this finally block replaces any return from the try or catches. A
         // cancelled or failed run still reaches here, and a write failure then reports
         // IMAGE_WRITE_ERROR instead of the earlier status.
         try
         {
            // With 3 inputs and a z size of 3.0, the output z spacing becomes 1.0. If the z size
            // is not set, the ParameterNotSetException is ignored and the spacing stays unchanged.
            if (!this.adjustPixelSpacing)
            {  // adjust pixel z spacing to accommodate extra slices
               try
               {
                  if (this.outputImage.getPatientPosition() != null)
                     this.outputImage.setPixelSpacing(new Float[]{null,
                                                                  null,
                                                                  this.outputImage.getPixelZSize() / this.inputImages.length});
                  else
                     this.outputImage.setPixelSpacing(new Float[]{null,
                                                                  null,
                                                                  this.outputImage.getPixelZSize() / this.inputImages.length});
               }
               catch (ParameterNotSetException ignored)
               {  // do nothing
               }
            }
            // A cancelled run is also written to file, holding only the slices copied so far.
            // Otherwise the image goes to the displayer, and is shown only if the current image
            // unloads.
            if (this.writeToFile || this.isCancelled())
            {
               final Component parent = (this.viewer == null) ? null : this.viewer.getParentComponent();
               ImageWriter.write(this.outputImage,
                                 this.outputImage.getSuggestedFileName(),
                                 false,
                                 parent);
               this.outputImage.close();
            }
            else
            {
               this.outputImage.setSuggestedFileName("InterleavedImage");
               if (this.displayer.unloadImage())
                  this.displayer.displayImage(this.outputImage);
            }
         }
         catch (IOException | InvalidImageException e)
         {
            this.errorMessage = "problem closing output image: " + e.getMessage();
            return ExitStatus.IMAGE_WRITE_ERROR;
         }
         catch (CancelledException e)
         {
            this.errorMessage = "cancelled";
            return ExitStatus.CANCELLED_BY_USER;
         }
      } // finally

      return ExitStatus.NORMAL;
   }

   /**
    * Called by EDT when the interleaving is done.
    * This calls the parent super.done() method and then reports the outcome on the viewer, if any.
    */
   @Override
   public void done()
   {
      // The outcome is shown on the viewer only when there is one. Command-line use relies on the
      // returned exit status.
      super.done();
      if (this.viewer != null)
         this.viewer.showStatus("interleaving done");
      // An error message replaces the "interleaving done" status just set.
      if ((this.errorMessage != null) && (this.viewer != null))
      {
         this.viewer.showStatus(this.errorMessage);
         this.viewer.showError(this.errorMessage);
      }
   }
}
