package com.velsavia.apps.organise;

import com.velsavia.dicom.DCMImage;
import com.velsavia.display.ImageViewer;
import com.velsavia.image.FloatComplex;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PhaseImage;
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
import com.velsavia.util.MessageShower;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.awt.Component;
import java.io.IOException;

import javax.swing.ProgressMonitor;

/**
 * Takes two input images, and returns a combined complex image.
 */
class ToComplexWorker extends MonitorWorker
{
   /**
    * The input images.
    */
   private final ReadableImage[] inputImages;

   /**
    * The output (complex) image.
    */
   private final WritableImage outputImage;

   /**
    * The image dimensions.
    */
   private final int nCols, nRows, nSlices;

   /**
    * The complex components type.
    */
   private final ClinicalTrialDb complexType;

   /**
    * Whether to negate the phase component (if it exists).
    */
   private final boolean negatePhase;

   /**
    * The message shower.
    */
   private final MessageShower messageShower;

   /**
    * The image store.
    */
   private final ImageViewer imageStore;

   /**
    * Whether to write the output image to file.
    */
   private final boolean writeToFile;

   /**
    * Whether to produce verbose output to stdout.
    */
   private final boolean verbose;

   /**
    * The pixel data type of the output image.
    */
   private final PixelDataType pixelDataType;


   /**
    * The constructor when the output image is to go to a file.
    *
    * @param images      the input images.
    * @param complexType the complex components type.
    * @param negatePhase if true then negate the phase component (if it exists).
    * @param fileName    the default file name for saving the complex image.
    * @param verbose     whether to produce verbose output to stdout.
    *
    * @throws CancelledException     if the user cancels the file name dialog.
    * @throws InvalidArgumentException if there is an error with the input images.
    */
   ToComplexWorker(final ReadableImage[] images,
                   final ClinicalTrialDb complexType,
                   final boolean negatePhase,
                   final String fileName,
                   final boolean verbose)
           throws CancelledException,
                  InvalidArgumentException
   {
      // Because there is no image store here, the constructor always writes to a file.
      this(images,
           (MessageShower) null,
           (ImageViewer) null,
           complexType,
           negatePhase,
           fileName,
           true,
           verbose);
   }

   /**
    * Constructor for use with a message shower and an image store.
    *
    * @param images        the input images.
    * @param messageShower an interface for showing status messages and errors.
    * @param imageStore    the image store.
    * @param complexType   the complex components type.
    * @param negatePhase   if true then negate the phase component (if it exists).
    * @param forceFileName if true then write the output image to a file rather than to the image store.
    *
    * @throws CancelledException     if the user cancels the file name dialog.
    * @throws InvalidArgumentException if there is an error with the input images.
    */
   ToComplexWorker(final ReadableImage[] images,
                   final MessageShower messageShower,
                   final ImageViewer imageStore,
                   final ClinicalTrialDb complexType,
                   final boolean negatePhase,
                   final boolean forceFileName)
           throws CancelledException,
                  InvalidArgumentException
   {
      // This constructor supplies no default file name and never produces verbose output.
      this(images, messageShower, imageStore, complexType, negatePhase, (String) null, forceFileName, false);
   }

   /**
    * The constructor when the output image may go to a file or to the image store.
    *
    * @param images        the input images.
    * @param messageShower an interface for showing status messages and errors.
    * @param imageStore    the image store.
    * @param complexType   the complex components type.
    * @param negatePhase   if true then negate the phase component (if it exists).
    * @param fileName      the default file name for saving the complex image.
    * @param forceFileName if true then ask the user for a file name and write the output image to file.
    * @param verbose       whether to produce verbose output to stdout.
    *
    * @throws CancelledException     if the user cancels the file name dialog.
    * @throws InvalidArgumentException if there is an error with the input images.
    */
   ToComplexWorker(final ReadableImage[] images,
                   final MessageShower messageShower,
                   final ImageViewer imageStore,
                   final ClinicalTrialDb complexType,
                   final boolean negatePhase,
                   final String fileName,
                   final boolean forceFileName,
                   final boolean verbose)
           throws CancelledException,
                  InvalidArgumentException
   {
      super(messageShower == null ? (Component) null : messageShower.getParentComponent(),
            "ToComplex");
      this.messageShower = messageShower;
      this.imageStore = imageStore;
      this.verbose = verbose;
      // With no image store, the only possible destination is a file, so a file name is always
      // requested.
      boolean askForName = forceFileName || (imageStore == null);
      this.writeToFile = askForName;
      // These fields must be set before createComplexImage runs, because it checks the second
      // image's columns, rows and slices against them.
      this.nCols = images[0].getNCols();
      this.nRows = images[0].getNRows();
      this.nSlices = images[0].getTotalNSlices();
      // set before creating the output image, which records it in the audit info
      this.negatePhase = negatePhase;
      this.outputImage = this.createComplexImage(images, fileName, complexType, askForName);
      this.complexType = complexType;
      this.pixelDataType = this.outputImage.getPixelDataType();
      this.inputImages = images;
   }

   /**
    * Create a complex image from the given input images.
    * <p>
    * Checks that the number of rows, columns and slices of the input images is consistent.
    *
    * @param images        the input images.
    * @param fileName      the default file name for saving the complex image.
    * @param complexType   the complex components type.
    * @param askForName    whether to ask the user for the file name.
    *
    * @return the complex image.
    *
    * @throws CancelledException     if the user cancels the file name dialog.
    * @throws InvalidArgumentException if there is an error with the input images.
    */
   WritableImage createComplexImage(final ReadableImage[] images,
                                    final String fileName,
                                    final ClinicalTrialDb complexType,
                                    final boolean askForName)
           throws CancelledException,
                  InvalidArgumentException
   {
      // Each check shows a status message when a message shower exists, then throws. No output
      // image is created on failure.
      if ((images == null) || (images.length < 1))
      {
         if (this.messageShower != null)
            this.messageShower.showStatus("no input images");
         throw new InvalidArgumentException("no input images");
      }
      // Exactly two images are required: component 0 and component 1.
      if (images.length != 2)
      {
         if (this.messageShower != null)
            this.messageShower.showStatus("2 input images required");
         throw new InvalidArgumentException("please supply 2 input images");
      }

      // Each input must have one array element per pixel; complex or multi-element inputs are
      // rejected.
      for (int componentIdx = 0; componentIdx < 2; componentIdx++)
      {
         if (images[componentIdx].getPixelDataType().getArrayElementsPerPixel() != 1)
         {
            if (this.messageShower != null)
               this.messageShower.showStatus("invalid data type");
            throw new InvalidArgumentException("input image for " +
                                                     componentName(complexType, componentIdx) +
                                                     " component is not a greyscale image");
         }
      }

      // Size checks compare image 1 against image 0's dimensions, which are already held in the
      // fields.
      if (images[1].getNCols() != this.nCols)
      {
         if (this.messageShower != null)
            this.messageShower.showStatus("invalid input image");
         throw new InvalidArgumentException("invalid input image for " +
                                                  componentName(complexType, 1) +
                                                  " component: number of columns (" + images[1].getNCols() +
                                                  ") is different from " +
                                                  componentName(complexType, 0) +
                                                  " component image (" + this.nCols + ")");
      }
      if (images[1].getNRows() != this.nRows)
      {
         if (this.messageShower != null)
            this.messageShower.showStatus("invalid input image");
         throw new InvalidArgumentException("invalid input image for " +
                                                  componentName(complexType, 1) +
                                                  " component: number of rows (" + images[1].getNRows() +
                                                  ") is different from " +
                                                  componentName(complexType, 0) +
                                                  " component image (" + this.nRows + ")");
      }
      if (images[1].getTotalNSlices() != this.nSlices)
      {
         if (this.messageShower != null)
            this.messageShower.showStatus("invalid input image");
         throw new InvalidArgumentException("invalid input image " +
                                                  componentName(complexType, 1) +
                                                  " component: number of slices (" + images[1].getTotalNSlices() +
                                                  ") is different from " +
                                                  componentName(complexType, 0) +
                                                  " component image (" + this.nSlices + ")");
      }

      try
      {
         PixelDataType pixelDataType;

         // Only an exact class match is accepted, not subclasses. The output pixel type depends on
         // the first image alone.
         if (images[0].getClass() == UNCImage.class)
            pixelDataType = UNCPixFormat.COMPLEX.getPixelDataType();
         else if ((images[0].getClass() == Analyze75Image.class) || (images[0].getClass() == NIFTIImage.class))
            pixelDataType = ANZPixFormat.COMPLEX.getPixelDataType();
         else if (images[0].getClass() == DCMImage.class)
         {
            throw new InvalidArgumentException("cannot create complex DICOM images");
         }
         else
            throw new InvalidArgumentException("cannot handle " + images[0].getClass().getSimpleName() + " images");

         // The output image is shaped after the first input image, with the total slice count
         // taken from it.
         WritableImage outputImage = ImageUtils.getWritableImage(images[0],
                                                                 ImageUtils.getWritableImageClass(images[0].getClass()),
                                                                 this.nSlices,
                                                                 pixelDataType);

         outputImage.appendAuditInfo("Vendor", "Velsavia_Systems_Limited");
         outputImage.appendAuditInfo("Class that created this image", this.getClass().getName());
         outputImage.appendAuditInfo("Build version", Build.getVersion());
         outputImage.appendAuditInfo("Complex components", complexType.toString());
         outputImage.appendAuditInfo("Negate phase", Boolean.toString(this.negatePhase));
         StringBuilder sb;
         // A missing file name is recorded as <unknown>, giving for example "a.nii,<unknown>".
         if (images[0].getSuggestedFileName() == null)
            sb = new StringBuilder("<unknown>");
         else
            sb = new StringBuilder(images[0].getSuggestedFileName());

         if (images[1].getSuggestedFileName() == null)
            sb.append(",<unknown>");
         else
            sb.append("," + images[1].getSuggestedFileName());
         outputImage.appendAuditInfo("Input images", sb.toString());
         // If the user cancels this dialog, CancelledException propagates out through the
         // constructor.
         if (askForName)
         {
            Component messageShowerComponent =
                    (this.messageShower == null) ? null : this.messageShower.getParentComponent();
            outputImage.setSuggestedFileName(ImageWriter.userSelectImageFileName(fileName,
                                                                                 (String) null,
                                                                                 outputImage.getClass(),
                                                                                 messageShowerComponent));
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
         if (this.messageShower != null)
            this.messageShower.showStatus("out of memory");
         throw new InvalidArgumentException("not enough memory for result");
      }
      // other exceptions are allowed to propagate up
   }

   @Override
   public ExitStatus doInBackground()
   {
      // The worker runs below normal priority so the user interface stays responsive.
      Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

      try  // to process the sequence
      {
         // A progress bar is shown only when a message shower exists. Its maximum is the output's
         // total slice count.
         if (this.messageShower != null)
            super.monitor = new ProgressMonitor(this.messageShower.
                    getParentComponent(),
                                                "Converting to complex ...",
                                                "",
                                                0,
                                                this.outputImage.getTotalNSlices());

         // The twiddler is created only in verbose mode. A null twiddler means no console progress
         // is shown.
         Twiddler twiddler = null;
         if (this.verbose)
         {
            System.out.print("ToComplex: converting to complex ");
            twiddler = new Twiddler();
         }

         double pixelVal;
         double realVal, imaginaryVal;
         Object[] sliceArrays = new Object[2];
         // One output slice buffer is allocated once and reused for every slice. Every pixel is
         // overwritten on each pass before putSlice.
         Object outputArray = this.pixelDataType.getPixels(null, this.nCols * this.nRows);
         float[] phaseValues = null;
         FloatComplex complexValue;
         PixelDataType[] inputPixelTypes = new PixelDataType[2];

         for (int componentIdx = 0; componentIdx < 2; componentIdx++)
            inputPixelTypes[componentIdx] = this.inputImages[componentIdx].getPixelDataType();

         for (int sliceIdx = 0; sliceIdx < this.nSlices; sliceIdx++)
         {
            for (int componentIdx = 0; componentIdx < 2; componentIdx++)
            {
               try
               {
                  // The array from the previous slice is passed back to getSlice for each
                  // component.
                  sliceArrays[componentIdx] = this.inputImages[componentIdx].getSlice(sliceArrays[componentIdx],
                                                                                      sliceIdx);
               }
               catch (InvalidImageException e)
               {
                  this.errorMessage = "problem getting slice " + (sliceIdx + 1) +
                          " for " + componentName(this.complexType, componentIdx) +
                          " component: " + e.getMessage();
                  return ExitStatus.INVALID_IMAGE_ERROR;
               }
               try
               {
                  // Cancellation is checked after each component read and again after the pixels
                  // are computed, so a cancel never reaches putSlice for that slice.
                  super.checkCancelled(sliceIdx);
               }
               catch (CancelledException e)
               {
                  return ExitStatus.CANCELLED_BY_USER;
               }
            } // loop over components

            // calculate the real and imaginary values for each pixel
            if (this.complexType == ClinicalTrialDb.MAGNITUDE_PHASE && !inputPixelTypes[1].isFloatingPointType())
            {
               phaseValues = PhaseImage.getPhase(sliceArrays[1], inputPixelTypes[1]);
            }

            for (int pixelNum = 0; pixelNum < this.nCols * this.nRows; pixelNum++)
            {
               if (this.complexType == ClinicalTrialDb.REAL_IMAGINARY)
               {
                  realVal = inputPixelTypes[0].getDoubleValue(sliceArrays[0], pixelNum);
                  imaginaryVal = inputPixelTypes[1].getDoubleValue(sliceArrays[1], pixelNum);
               }
               else // magnitude-phase
               {
                  // Float and double phase arrays are used directly as angles. Only non-floating
                  // phase types reach phaseValues, which is filled above in that case.
                  if (sliceArrays[1] instanceof float[])
                     pixelVal = ((float[]) sliceArrays[1])[pixelNum];
                  else if (sliceArrays[1] instanceof double[])
                     pixelVal = ((double[]) sliceArrays[1])[pixelNum];
                  else
                     pixelVal = phaseValues[pixelNum];
                  // Phase must lie in [-pi, pi], pi as a float phase image stores it (a little
                  // above the double pi). A single out-of-range pixel aborts the whole run,
                  // and because the error message is then set, nothing is written or displayed.
                  if ((pixelVal > (float) StrictMath.PI) || (pixelVal < -(float) StrictMath.PI))
                  {
                     this.errorMessage = "unexpected phase value: " + pixelVal;
                     return ExitStatus.INVALID_IMAGE_ERROR;
                  }
                  // For magnitude m and phase p, real = m*cos(p) and imaginary = m*sin(p). For
                  // example, m = 2 and p = pi gives (-2, about 0), and m = 2 and p = 0 gives (2,
                  // 0).
                  realVal = inputPixelTypes[0].getDoubleValue(sliceArrays[0], pixelNum) * StrictMath.cos(pixelVal);
                  imaginaryVal = inputPixelTypes[0].getDoubleValue(sliceArrays[0], pixelNum) * StrictMath.sin(pixelVal);
               }

               // Flipping the sign of the imaginary part gives the complex conjugate. This also
               // applies to real/imaginary input, not only magnitude/phase.
               if (this.negatePhase)
                  imaginaryVal = -imaginaryVal;

               // Both parts are narrowed to float, so double inputs lose precision here.
               complexValue = new FloatComplex((float) realVal, (float) imaginaryVal);
               this.pixelDataType.setComplexValue(outputArray, complexValue, pixelNum);
            } // loop over pixels
            // This check happens after computing the slice but before storing it, so a cancelled
            // slice is never written.
            try
            {
               super.checkCancelled(sliceIdx);
            }
            catch (CancelledException e)
            {
               return ExitStatus.CANCELLED_BY_USER;
            }

            try
            {
               this.outputImage.putSlice(outputArray, sliceIdx);
            }
            catch (InvalidImageException e)
            {
               this.errorMessage = "problem putting slice " + (sliceIdx + 1) + " to output image: " + e.getMessage();
               return ExitStatus.INVALID_IMAGE_ERROR;
            }

            if (twiddler != null)
               twiddler.twiddle();

         } // loop over slices

         if (twiddler != null)
            twiddler.done();

         return ExitStatus.NORMAL;
      }
      catch (OutOfMemoryError e)
      {
         // Running out of memory anywhere in processing is reported as OUT_OF_MEMORY rather than
         // as an internal error.
         this.errorMessage = "not enough memory - contact support for information about " +
                 "how to increase the amount of memory available to Jim";
         return ExitStatus.OUT_OF_MEMORY;
      }
      catch (Throwable e)
      {
         // Any other throwable is reported and turned into INTERNAL_ERROR instead of escaping the
         // worker.
         ErrorReporter.report(e); // pass the throwable to the error reporter
         this.errorMessage = e.toString();
         return ExitStatus.INTERNAL_ERROR;
      }
      finally
      {
         // close images
         for (ReadableImage inputImage : this.inputImages)
         {
            try
            {
               inputImage.close();
            }
            catch (InvalidImageException | IOException ignored)
            {
            }
         }

         // display or write the output image:
         if (this.errorMessage == null && !this.isCancelled())
         {
            try
            {
               if (!this.writeToFile)
               {
                  // An image shown in the viewer gets a fixed name and stays open. It is displayed
                  // only if unloadImage returns true.
                  this.outputImage.setSuggestedFileName("ComplexImage");
                  if (this.imageStore.unloadImage())
                     this.imageStore.displayImage(this.outputImage);
               }
               else
               {
                  Component topComponent = (this.messageShower == null) ? null : this.messageShower.getParentComponent();
                  ImageWriter.write(this.outputImage,
                                    this.outputImage.getSuggestedFileName(),
                                    false,
                                    topComponent);
                  // A written image is closed straight after writing. An image sent to the store
                  // is not closed.
                  this.outputImage.close();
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
         }
      }
   }

   @Override
   public void done()
   {
      if (this.messageShower != null)
      {
         this.messageShower.showStatus("conversion to complex done");
         // The worker removes itself from the organiser frame's list of running workers.
         if (this.messageShower instanceof ImageOrganiserFrame)
            ((ImageOrganiserFrame) this.messageShower).removeActionWorker(this);
      }

      // The superclass's done runs before any error is shown, after the completion status has been
      // set.
      super.done();

      if (this.errorMessage != null)
      {
         if (this.messageShower != null)
         {
            this.messageShower.showStatus(this.errorMessage);
            this.messageShower.showError(this.errorMessage);
         }
      }
   } // done() method

   /**
    * Get the name of the component index for a given complex type.
    *
    * @param complexType   the complex components type.
    * @param componentIndex the component index (0 or 1).
    *
    * @return the name of the component.
    */
   static String componentName(final ClinicalTrialDb complexType,
                                final int componentIndex)
   {
      // Index 0 is the real or magnitude component and index 1 is the imaginary or phase
      // component. Any other index gives "unknown".
      switch (componentIndex)
      {
         case 0:
            if (complexType == ClinicalTrialDb.REAL_IMAGINARY)
               return "real";
            else
               return "magnitude";
         case 1:
            if (complexType == ClinicalTrialDb.REAL_IMAGINARY)
               return "imaginary";
            else
               return "phase";
         default:
            return "unknown";
      }
   }
}
