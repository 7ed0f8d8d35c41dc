package com.velsavia.dynamic;

import com.velsavia.apps.register.AffineParameters;
import com.velsavia.apps.register.CostFunction;
import com.velsavia.apps.register.RegisterFrame;
import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.apps.register.RegistrationException;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;

import java.awt.Component;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.ProgressMonitor;

/**
 * Used to register together all the time points in a series of dynamic images.
 *
 * <p>During the registration process a baseline image is computed by averaging the slices of the time points
 * that are neither pre-steady-state nor truncated. Each of these time points is then registered to the
 * baseline image, and an optional reference image is registered to it as well.
 */
public class DynamicRegisterer {
    /**
     * Fractional tolerance handed to RegisterWorker for both the time point registrations and the
     * reference image registration.
     */
    public final static float REGISTRATION_FTOL = 1.0e-4f;

    // private instance variables
    private final MessageShower messageShower;
    private final MonitorWorker worker;

    private final ReadableImage maskImage;

    // constructor arguments
    private final int nTimes;
    private final int nSliceLocations;
    private final boolean contiguousTimes;
    private final int nSteadyStates;
    private final int nTruncated;
    private final boolean verbose; // true if we are running in verbose mode

    // read-write instance variables
    private final WritableImage[] registeredImages;
    private WritableImage registeredReferenceImage;

    /**
     * Constructor.
     *
     * @param worker               where to get checkCancelled() calls from.
     * @param images               array of ReadableImages, for the images to be registered.
     * @param referenceImage       reference image for registration, or null.
     * @param maskImage             the mask image, or null if there is none.
     * @param nTimes               number of time points.
     * @param nSliceLocations      number of slice locations.
     * @param contiguousTimes      true if the time points in the images are contiguous, false if they are interleaved.
     * @param nSteadyStates        number of initial time points that are not registered.
     * @param nTruncated           number of time points at the end that are not registered.
     * @param verbose              true if verbose information is to be written during registration.
     * @throws InvalidArgumentException if there is a problem with the input images.
     */
    public DynamicRegisterer(final MonitorWorker worker,
                             final ReadableImage[] images,
                             final ReadableImage referenceImage,
                             final ReadableImage maskImage,
                             final int nTimes,
                             final int nSliceLocations,
                             final boolean contiguousTimes,
                             final int nSteadyStates,
                             final int nTruncated,
                             final boolean verbose)
            throws InvalidArgumentException {
        // Status messages are shown only when the worker's component is a MessageShower; otherwise
        // messageShower stays null and every showStatus call is skipped.
        Component component = worker.getComponent();
        if (component != null && component instanceof MessageShower)
            this.messageShower = (MessageShower) component;
        else
            this.messageShower = null;

        this.worker = worker;
        this.maskImage = maskImage;
        this.nTimes = nTimes;
        this.nSliceLocations = nSliceLocations;
        this.contiguousTimes = contiguousTimes;
        this.nSteadyStates = nSteadyStates;
        this.nTruncated = nTruncated;
        this.verbose = verbose;

        try {
            // create the holders for the registered images
            this.registeredImages = new WritableImage[images.length];
            // Each input is copied into a writable image named with an "r" prefix, and the input
            // is closed once its copy exists. From here on, only the copies in registeredImages
            // are read or written.
            for (int i = 0; i < images.length; i++) {
                String name  = ImageName.addPrefix(images[i].getSuggestedFileName(), "r");
                this.registeredImages[i] = ImageUtils.getWritableImage(images[i]); // get a copy of the image
                this.registeredImages[i].setSuggestedFileName(name);
                registeredImages[i].appendAuditInfo("Vendor", "Velsavia_Systems_Limited");
                registeredImages[i].appendAuditInfo("Class that created this image", worker.getClass().getName());
                registeredImages[i].appendAuditInfo("Build version", Build.getVersion());
                String inputName = "<unknown>";
                if (images[i].getSuggestedFileName() != null)
                    inputName = images[i].getSuggestedFileName();
                registeredImages[i].appendAuditInfo("Input image", inputName);
                registeredImages[i].appendAuditInfo("Contiguous times", Boolean.toString(contiguousTimes));
                try {
                    // Close failures are ignored because the copy has already been made and the
                    // input is not used again.
                    images[i].close(); // tidy up the resources taken by the image
                } catch (InvalidImageException e) { // catch and ignore - we're only cleaning up
                } catch (IOException e) {
                }
            }
        } catch (IOException e) {
            throw new InvalidArgumentException("could not create registered image: " + e.getMessage(), e);
        } catch (InvalidImageException e) {
            throw new InvalidArgumentException("could not create registered image: " + e.getMessage(), e);
        }

        // Unlike the time series, the reference copy keeps the input's suggested file name without
        // a prefix, and that name is used when it is written after registration.
        if (referenceImage != null) {
            try {
                this.registeredReferenceImage = ImageUtils.getWritableImage(referenceImage);
                this.registeredReferenceImage.setSuggestedFileName(referenceImage.getSuggestedFileName());
                registeredReferenceImage.appendAuditInfo("Vendor", "Velsavia_Systems_Limited");
                registeredReferenceImage.appendAuditInfo("Class that created this image", worker.getClass().getName());
                registeredReferenceImage.appendAuditInfo("Build version", Build.getVersion());
                String inputName = "<unknown>";
                if (referenceImage.getSuggestedFileName() != null)
                    inputName = referenceImage.getSuggestedFileName();
                registeredReferenceImage.appendAuditInfo("Input image", inputName);
                registeredReferenceImage.appendAuditInfo("Contiguous times", Boolean.toString(contiguousTimes));
            } catch (IOException e) {
                throw new InvalidArgumentException("could not create registered reference image: " + e.getMessage(), e);
            } catch (InvalidImageException e) {
                throw new InvalidArgumentException("could not create registered reference image: " + e.getMessage(), e);
            }
        } else { // no reference image - set this to null
            // A null reference image makes register() skip the reference registration entirely.
            registeredReferenceImage = null;
        }

    } // end constructor

    /**
     * Registers the input images.
     *
     * @throws RegistrationException if registration fails.
     * @throws CancelledException    if registration is cancelled by the user.
     */
    public void register()
            throws RegistrationException, CancelledException {
        if (this.messageShower != null)
            this.messageShower.showStatus("registering images ...");
        try {
            // create space for the mid-brightness slices
            WritableImage midBrightImage = new com.velsavia.multisliceimage.Analyze.NIFTIImage((short) this.registeredImages[0].getNCols(),
                    (short) this.registeredImages[0].getNRows(),
                    (short) this.nSliceLocations,
                    (short) 1,  // number of time points
                    ANZPixFormat.FLOAT);
            // Scratch image of the same shape. It holds the slices of one time point at a time
            // while that time point is being registered.
            WritableImage bigImage = new com.velsavia.multisliceimage.Analyze.NIFTIImage((short) this.registeredImages[0].getNCols(),
                    (short) this.registeredImages[0].getNRows(),
                    (short) this.nSliceLocations,
                    (short) 1,  // number of time points
                    ANZPixFormat.FLOAT);
            // Pixel sizes fall back to 1 when the first image does not set them. The spacing array
            // is ordered x, y, z, time.
            Float pixelXSize = 1.0f;
            Float pixelYSize = 1.0f;
            Float pixelZSize = 1.0f;
            Float[] pixelSpacing = null;
            Float timeBetweenFrames;
            try {
                Float f = this.registeredImages[0].getPixelXSize();
                pixelXSize = f;
            } catch (ParameterNotSetException e) {
                pixelXSize = 1.0f;
            }
            try {
                Float f = this.registeredImages[0].getPixelYSize();
                pixelYSize = f;
            } catch (ParameterNotSetException e) {
                pixelYSize = 1.0f;
            }
            try {
                Float f = this.registeredImages[0].getPixelZSize();
                pixelZSize = f;
            } catch (ParameterNotSetException e) {
                pixelZSize = 1.0f;
            }
            // A negative or unset time between frames is replaced by 1, so the spacing array
            // always holds a non-negative value.
            try {
                Float f = this.registeredImages[0].getTimeBetweenFrames();
                if (f < 0.0f)
                    timeBetweenFrames = 1.0f; // no time between images
                else
                    timeBetweenFrames = f;
            } catch (ParameterNotSetException e) {
                timeBetweenFrames = 1.0f;
            }
            pixelSpacing = new Float[]{pixelXSize, pixelYSize, pixelZSize, timeBetweenFrames};
            midBrightImage.setPixelSpacing(pixelSpacing);
            bigImage.setSliceThickness((Float) null);
            bigImage.setPixelSpacing(pixelSpacing);

            // create a mid-brightness composite image by averaging the appropriate time points
            if (this.worker.getComponent() != null)
                // the progess bar provides time feedback
                this.worker.monitor = new ProgressMonitor(this.worker.getComponent(),
                        "Creating baseline image",
                        "",
                        0,
                        this.nTimes - this.nSteadyStates - this.nTruncated);
            // The progress maximum is the number of averaged time points. The monitor is closed in
            // the finally block before a second one is created for registration.
            try {
                for (int slice = 0; slice < this.nSliceLocations; slice++) {
                    float[] sumPix = null;
                    // Averages time points nSteadyStates to nTimes - nTruncated - 1. For example,
                    // nTimes = 20, nSteadyStates = 2 and nTruncated = 3 gives time points 2 to 16,
                    // so each summed pixel is divided by 15. At least one time point must lie in
                    // this range, because sumPix is first set from the first slice read.
                    for (int time = this.nSteadyStates; time < this.nTimes - this.nTruncated; time++) {
                        this.worker.checkCancelled("Averaging ...", slice * (time - this.nSteadyStates));
                        // get the slice
                        Object pix = MultiContrastAnalysisFrame.getSlicePix(slice,
                                time,
                                this.registeredImages,
                                this.contiguousTimes,
                                this.nSliceLocations,
                                this.maskImage,
                                "time point",
                                false);
                        PixelDataType sliceDataType = MultiContrastAnalysisFrame.getSliceDataType(slice,
                                time,
                                this.registeredImages,
                                this.contiguousTimes,
                                this.nSliceLocations,
                                false);
                        // add to the mid-brightness slice
                        if (sumPix == null)
                            sumPix = sliceDataType.getPixelsAsFloat(pix);
                        else {
                            float[] pix2 = sliceDataType.getPixelsAsFloat(pix);
                            for (int i = 0; i < pix2.length; i++)
                                sumPix[i] += pix2[i];
                        }
                    }
                    // divide by number of time points
                    for (int i = 0; i < sumPix.length; i++)
                        sumPix[i] /= (float) (this.nTimes - this.nSteadyStates - this.nTruncated);
                    midBrightImage.putSlice(sumPix, slice); // record it as a single-precision buffer.
                }
            } finally {
                if (this.worker.monitor != null)
                    this.worker.monitor.close();
            }

            float[] midBrightPix = null;

            // The progress maximum is nTimes - nTruncated, while the progress value passed below
            // is the time index counted from 0.
            if (this.worker.getComponent() != null)
                // the progress bar provides time feedback
                this.worker.monitor = new ProgressMonitor(this.worker.getComponent(),
                        "Registering time series",
                        "",
                        0,
                        this.nTimes - this.nTruncated);
            // register each time point to the mid-brightness image
            for (int time = 0; time < this.nTimes; time++) {
                this.worker.checkCancelled("Registering time point " + (time + 1), time);
                if (time < this.nSteadyStates) {
                    if (this.verbose)
                        System.out.println(this.worker.getProgName()
                                + ": skipping registration of pre-steady-state time point "
                                + Integer.toString(time + 1));
                    continue;
                }
                if (time >= this.nTimes - this.nTruncated) {
                    if (this.verbose)
                        System.out.println(this.worker.getProgName()
                                + ": skipping registration of post-truncation time point "
                                + Integer.toString(time + 1));
                    continue;
                }

                if (this.verbose)
                    System.out.println(this.worker.getProgName() + ": registering time point " + Integer.toString(time + 1));

                // copy the slices of this time point into the image to be registered
                for (int slice = 0; slice < this.nSliceLocations; slice++) {
                    // get the slice
                    Object pix = MultiContrastAnalysisFrame.getSlicePix(slice,
                            time,
                            this.registeredImages,
                            this.contiguousTimes,
                            this.nSliceLocations,
                            null,
                            "time point",
                            false);
                    PixelDataType sliceDataType = MultiContrastAnalysisFrame.getSliceDataType(slice,
                            time,
                            this.registeredImages,
                            this.contiguousTimes,
                            this.nSliceLocations,
                            false);
                    // coerce to a float buffer
                    bigImage.putSlice(sliceDataType.coerce(pix, PixelDataType.FLOAT, true), slice);
                    this.worker.checkCancelled();
                }
                // initialise registration parameters for "zero movement" registration
                AffineParameters p = new AffineParameters(0.0f,  // rotate about x
                        0.0f,  // rotate about y
                        null,  // rotate about z
                        null,  // translate x
                        null,  // translate y
                        0.0f,  // translate z
                        null,  // shear xy
                        null,  // shear xz
                        null,  // shear yz
                        null,  // scale x
                        null,  // scale y
                        null,  // scale z
                        null,  // centre of rotation x
                        null,  // centre of rotation y
                        null); // centre of rotation z
                // do the registration
                RegisterWorker registerWorker;
                // The baseline is passed first and the time point second. Time points are
                // matched by RMS difference, while the reference image below uses mutual
                // information.
                registerWorker = new RegisterWorker(midBrightImage,
                        bigImage,
                        p,
                        false,
                        false, // don't register by hand
                        (ReadableImage) null,
                        CostFunction.RMS_DIFF,
                        Float.valueOf(REGISTRATION_FTOL),
                        InterpolationType.LINEAR,
                        true, // re-slice images in accordance with slice registration parameters
                        false, // no 3D registration
                        false, // don't save the images
                        (AffineTransform3D) null, // no pre-transform matrix
                        1.0f,
                        false, // don't skip orientation checks
                        (RegisterFrame) null,  // register in background, so no GUI
                        this.worker,
                        false);
                registerWorker.execute();
                ExitStatus status;
                try {
                    // get() blocks until the background registration has finished. execute() must
                    // be called first.
                    status = registerWorker.get(); // wait for the registration to finish, and get status
                    switch (status) {
                        case NORMAL: // this is what we want
                            // get the registered image buffer back
                            bigImage = registerWorker.getRegisteredImage();
                            this.worker.checkCancelled();
                            // write the registered images back in the new orientation
                            for (int slice = 0; slice < this.nSliceLocations; slice++)
                                MultiContrastAnalysisFrame.putSlicePix((float[]) bigImage.getSlice(slice),
                                        slice,
                                        time,
                                        this.registeredImages,
                                        this.contiguousTimes,
                                        this.nSliceLocations,
                                        "time point");
                            break;
                        case CANCELLED_BY_USER: // user cancelled it
                            throw new CancelledException("cancelled");
                        default: // this is bad - could not register successfully
                            throw new RegistrationException(registerWorker.errorMessage);
                    } // end switch
                } catch (InterruptedException e) {
                    throw new CancelledException("cancelled");
                } catch (CancellationException e) {
                    throw new CancelledException("cancelled");
                } catch (ExecutionException e) {
                    throw new RegistrationException("internal error: " + e.getMessage());
                }

            } // end for over time points
            // Closes whichever image bigImage refers to at this point: the last registered result,
            // or the scratch image if no time point was registered.
            bigImage.close(); // tidy up
            bigImage = null;

            // now write out the registered images to disk
            for (int i = 0; i < this.registeredImages.length; i++) {
                // The time series is written before the reference image is registered, so a
                // failure with the reference image does not prevent the registered time series
                // from being saved.
                this.registeredImages[i].write(registeredImages[i].getSuggestedFileName());
            }

            // if we have a reference image, register it against the mid-brightness image
            if (this.registeredReferenceImage != null) {
                AffineParameters currentParameters = new AffineParameters(0.0f,  // rotate about x
                        0.0f,  // rotate about y
                        null,  // rotate about z
                        null,  // translate x
                        null,  // translate y
                        0.0f,  // translate z
                        null,  // shear xy
                        null,  // shear xz
                        null,  // shear yz
                        null,  // scale x
                        null,  // scale y
                        null,  // scale z
                        null,  // centre of rotation x
                        null,  // centre of rotation y
                        null); // centre of rotation z
                RegisterWorker registerWorker;
                registerWorker = new RegisterWorker(midBrightImage,
                        this.registeredReferenceImage,
                        currentParameters,
                        false,
                        false, // don't register by hand
                        (ReadableImage) null,
                        CostFunction.MUTUAL_INFO,
                        Float.valueOf(REGISTRATION_FTOL),
                        InterpolationType.LINEAR,
                        true, // re-slice images in accordance with slice registration parameters
                        false, // no 3D registration
                        false, // don't save the image
                        (AffineTransform3D) null, // no pre-transform matrix
                        1.0f,
                        false, // don't skip orientation checks
                        (RegisterFrame) null,  // register in background, so no GUI
                        this.worker,
                        false);

                if (this.verbose)
                    System.out.println(this.worker.getProgName() + ": registering reference image");
                registerWorker.execute();
                ExitStatus status;
                try {
                    status = registerWorker.get(); // wait for the registration to finish, and get status
                    switch (status) {
                        case NORMAL: // this is what we want
                            // get the registered image buffer back
                            this.registeredReferenceImage = registerWorker.getRegisteredImage();
                            this.registeredReferenceImage.write(this.registeredReferenceImage.getSuggestedFileName());
                            break;
                        case CANCELLED_BY_USER: // user cancelled it
                            throw new CancelledException("cancelled");
                        default: // this is bad
                            throw new RegistrationException(registerWorker.errorMessage);
                    } // end switch
                } catch (InterruptedException e) {
                    throw new CancelledException("cancelled");
                } catch (CancellationException e) {
                    throw new CancelledException("cancelled");
                } catch (ExecutionException e) {
                    throw new RegistrationException("registration failed: " + e.getMessage());
                }
            } // end if we have a reference image
        } catch (InvalidImageException e) {
            throw new RegistrationException("analysis failed (invalid image): " + e.getMessage());
        } catch (InvalidArgumentException e) {
            throw new RegistrationException("analysis failed: " + e.getMessage());
        } catch (IOException e) {
            throw new RegistrationException("analysis failed (I/O error): " + e.getMessage());
        } finally {
            if (this.worker.monitor != null)
                this.worker.monitor.close();
        }

    } // end register method

    /**
     * Method to get the registered images. Make sure that the images are first closed if you don't need them.
     *
     * @return the registered images.
     */
    public ReadableImage[] getRegisteredImages() {
        // Returns the internal array itself rather than a copy, so changes made by the caller are
        // visible here.
        return this.registeredImages;
    }

    /**
     * Method to get the registered reference image. Make sure that the image is first closed if you don't need it.
     *
     * @return the registered reference image.
     */
    public ReadableImage getRegisteredReferenceImage() {
        // Null when no reference image was given to the constructor.
        return this.registeredReferenceImage;
    }

} // end class DynamicRegisterer
