package com.velsavia.apps.register;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;

import javax.swing.ProgressMonitor;
import javax.vecmath.SingularMatrixException;

/**
 * For registering moving images to a fixed image. Includes facilities for saving the registered image to a file
 * or loading the registered images into a Viewer frame.
 * On successful registration, registered images named <code>"r" + imageName</code> will be created.
 */
public class ImageRegistrationWorker extends MonitorWorker
{
    /**
     * The fixed image.
     */
    private final ReadableImage fixedImage;

    /**
     * The images to register to the fixed image.
     */
    private final ReadableImage[] movingImages;

    /**
     * The type of interpolation to use.
     */
    private final InterpolationType interpolationType;

    /**
     * The frame on which to initiate this worker.
     */
    private final ImageOrganiserFrame frame;

    /**
     * A flag: true if we want to load the resampled images into a Viewer window.
     */
    private final boolean loadResult;

    /**
     * A flag to control verbose output while registering.
     */
    private final boolean verbose;

    /**
     * Constructor, for non-GUI use.
     *
     * @param fixedImage        the fixed Image.
     * @param movingImages      the moving Images.
     * @param interpolationType the interpolation type.
     * @param verbose           true for verbose output.
     * @throws InvalidArgumentException if the interpolation type is not implemented.
     */
    public ImageRegistrationWorker(ReadableImage fixedImage,
                                   ReadableImage[] movingImages,
                                   InterpolationType interpolationType,
                                   boolean verbose)
            throws InvalidArgumentException
    {
        // A null frame runs this worker without a GUI: no progress monitor, no status messages,
        // and loadResult is false, so every result is written to file.
        this(fixedImage, movingImages, interpolationType, (RegisterFrame) null, verbose);
    }

    /**
     * Constructor, for GUI use.
     *
     * @param fixedImage        the fixed Image.
     * @param movingImages      the moving Images.
     * @param interpolationType the interpolation type.
     * @param frame             the frame that launched (and owns) this worker.
     * @throws InvalidArgumentException if the interpolation method is not implemented.
     */
    public ImageRegistrationWorker(ReadableImage fixedImage,
                                   ReadableImage[] movingImages,
                                   InterpolationType interpolationType,
                                   RegisterFrame frame)
            throws InvalidArgumentException
    {
        // GUI runs never print verbose progress to the console.
        this(fixedImage, movingImages, interpolationType, frame, false);
    }

    /**
     * Private Constructor, either for GUI use or not, depending whether frame is null.
     *
     * @param fixedImage        the fixed Image.
     * @param movingImages      the moving Image.
     * @param interpolationType the interpolation type.
     * @param frame             the frame that launched (and owns) this worker (if called from a GUI; otherwise null).
     * @param verbose           true for verbose output.
     * @throws InvalidArgumentException if the interpolation method is not implemented, or if there are no images to register.
     */
    private ImageRegistrationWorker(ReadableImage fixedImage,
                                    ReadableImage[] movingImages,
                                    InterpolationType interpolationType,
                                    ImageOrganiserFrame frame,
                                    boolean verbose)
            throws InvalidArgumentException
    {
        super(frame,
                "Register");

        // check that the interpolation type is implemented
        boolean implemented = false;
        // Types are compared by identity, so interpolationType must be one of these exact
        // instances. Any type that matches none of them is rejected before the image checks run.
        InterpolationType[] implementedInterpolationTypes = VolumeInterpolator.getImplementedInterpolationTypes();
        for (int i = 0; i < implementedInterpolationTypes.length; i++)
        {
            if (interpolationType == implementedInterpolationTypes[i])
            {
                implemented = true;
            }
        }
        if (!implemented)
        {
            throw new InvalidArgumentException("interpolation with " + interpolationType + " is not implemented");
        }

        // don't bother asking about overwriting if we want to load into the Viewer later
        this.loadResult = (frame != null) &&
                (frame instanceof RegisterFrame) &&
                (frame.getDisplayer() != null) &&
                frame.loadResultButton.isSelected();

        // check that there are images to register and that no output would be overwritten
        checkImages(fixedImage, movingImages, frame, this.loadResult);

        // Fields are set only after both checks pass, because a failed check throws out of the
        // constructor.
        this.movingImages = movingImages;
        this.fixedImage = fixedImage;
        this.interpolationType = interpolationType;
        this.frame = frame;
        this.verbose = verbose;
    }

    /**
     * Checks that there are images to register, and that no registered image would overwrite an existing one.
     *
     * @param fixedImage   the fixed image.
     * @param movingImages the moving images.
     * @param frame        the Frame on which to report any error messages.
     * @param loadResult   true if we plan to load the result into the Viewer.
     * @throws InvalidArgumentException if there are no images to register, or if an output file already exists.
     */
    public static void checkImages(ReadableImage fixedImage,
                                   ReadableImage[] movingImages,
                                   ImageOrganiserFrame frame,
                                   boolean loadResult)
            throws InvalidArgumentException
    {
        // check we have something to do!
        if (movingImages.length < 1)
        {
            // With a null frame the exception is the only report. A null movingImages array fails
            // here on .length.
            if (frame != null)
                frame.showStatus("no images to register");
            throw new InvalidArgumentException("no images to register");
        }

        // check for pre-existing images if the loadResult is not set:
        for (ReadableImage movingImage : movingImages)
        {
            // Every moving image is checked before any registration starts, so one clash stops the
            // whole batch.
            checkOverwrite(movingImage, loadResult);
        }
    }

    /**
     * The work done by this worker takes place here.
     */
    @Override
    public ExitStatus doInBackground()
    {
        // Runs below the default thread priority of 5.
        Thread.currentThread().setPriority(4);

        ExitStatus status;

        try
        {
            // find the fixed NCols, NRows, NSlices and number of volumes
            int fixedNCols = this.fixedImage.getNCols();
            int fixedNRows = this.fixedImage.getNRows();
            int fixedNSlices = this.fixedImage.getNSlices();
            // Total slices across all volumes. It is divided by fixedNSlices below to count
            // volumes, e.g. 60 / 20 = 3. Integer division drops any remainder.
            int fixedTotalNSlices = this.fixedImage.getTotalNSlices();

            // create a new ProgressMonitor
            if (frame != null)
                super.monitor = new ProgressMonitor(frame,
                        "Registering ...",
                        "Registering",
                        1,
                        movingImages.length);

            // find number of volumes
            int nVolumes = fixedTotalNSlices / fixedNSlices;

            // now put the voxel centres of each fixed image slice into world coordinates
            float[] fixedVertices = new float[fixedNCols * fixedNRows * 3];
            // worldVertices holds one slice and is overwritten for each slice. allWorldVertices
            // holds the positions of one whole volume, e.g. 64x64x20 voxels gives 245,760 floats.
            // Later volumes are never positioned separately.
            float[] worldVertices = new float[fixedNCols * fixedNRows * 3];
            float[] allWorldVertices = new float[fixedNCols * fixedNRows * fixedNSlices * 3];

            int indFV, indAWV;

            // The affine transform is fetched per slice, so each slice is placed by its own
            // transform rather than one transform for the whole volume.
            for (int sliceIndex = 0; sliceIndex < fixedNSlices; sliceIndex++)
            {
                AffineTransform3D fixedAffineTransform = null;
                try
                {
                    fixedAffineTransform = this.fixedImage.getAffineTransform(sliceIndex); // affine transform slice by slice
                }
                catch (InvalidImageException e)
                {
                    // An early return still runs the finally block, which closes the monitor and
                    // the fixed image.
                    errorMessage = "could not determine position of fixed image: " + e.getMessage();
                    return ExitStatus.INVALID_IMAGE_ERROR;
                }

                indFV = 0;
                for (int row = 0; row < fixedNRows; row++)
                {
                    for (int col = 0; col < fixedNCols; col++)
                    {
                        // The 0.5 offsets put the point at the voxel centre, e.g. column 3 becomes
                        // 3.5. z is 0.5 because each slice has its own transform.
                        fixedVertices[3 * indFV + 0] = ((float) col) + 0.5F;
                        fixedVertices[3 * indFV + 1] = ((float) row) + 0.5F;
                        fixedVertices[3 * indFV + 2] = 0.5F;
                        indFV++;
                    }
                }

                fixedAffineTransform.transform(fixedVertices, worldVertices);

                indAWV = 0;
                // Start offset of this slice in allWorldVertices, counted in points. For a 64x64
                // slice, slice 2 starts at point 8192, which is float 24576.
                indFV = sliceIndex * fixedNCols * fixedNRows;
                for (int row = 0; row < fixedNRows; row++)
                {
                    for (int col = 0; col < fixedNCols; col++)
                    {
                        allWorldVertices[3 * (indFV + indAWV) + 0] = worldVertices[3 * indAWV + 0];
                        allWorldVertices[3 * (indFV + indAWV) + 1] = worldVertices[3 * indAWV + 1];
                        allWorldVertices[3 * (indFV + indAWV) + 2] = worldVertices[3 * indAWV + 2];
                        indAWV++;
                    }
                }
            }

            ReadableImage movingImage;
            WritableImage registeredImage = null;
            String registeredImageFilename;
            // Voxels in one volume of the fixed image. This is also the stride between volumes in
            // the output pixel array.
            int nvoxels = fixedNCols * fixedNRows * fixedNSlices;

            // Index of the current moving image, passed to the cancel check.
            int i = 0;
            for (ReadableImage reg : this.movingImages)
            {
                movingImage = reg;

                // get the PixelDataType of the registered image (we may need to coerce to that value later)
                PixelDataType pixelDataType = movingImage.getPixelDataType();

                // construct the name to give to the registered image
                registeredImageFilename = ImageName.addPrefix(movingImage.getSuggestedFileName(), "r");

                // create the registered image with the geometry of the fixed image
                registeredImage = ImageUtils.getWritableImage(this.fixedImage,
                        ImageUtils.getWritableImageClass(movingImage.getClass()),
                        this.fixedImage.getTotalNSlices(),
                        movingImage.getPixelDataType());

                // add audit information to the output image:
                this.addAuditInfo(this.fixedImage, movingImage, registeredImage);

                try
                {
                    // find the movingImage NCols, NRows, NSlices
                    int movingNCols = movingImage.getNCols();
                    int movingNRows = movingImage.getNRows();
                    int movingNSlices = movingImage.getNSlices();
                    int nDim = movingImage.getNDim();
                    // Only single-volume moving images can be registered. A 4-D moving image ends
                    // the whole run, and outputs already written for earlier images stay on disk.
                    if (nDim > 3)
                    {
                        errorMessage = "cannot register " + nDim + "-dimensional images";
                        return ExitStatus.INVALID_IMAGE_ERROR;
                    }

                    // get the affine transform of the moving image
                    AffineTransform3D movingAffineTransform = null;
                    try
                    {
                        movingAffineTransform = movingImage.getAffineTransform();
                    }
                    catch (InvalidImageException e)
                    {
                        errorMessage = "could not determine position of moving image: " + e.getMessage();
                        return ExitStatus.INVALID_IMAGE_ERROR;
                    }

                    // put the fixed voxel positions into the moving image's coordinate system
                    // first invert the affine transform
                    AffineTransform3D movingVoxelToWorldTransform = new AffineTransform3D();

                    // After inversion this maps world coordinates to moving-image voxel
                    // coordinates, despite its name. A singular transform ends the run with
                    // NUMERICAL_ERROR through the catch below.
                    movingVoxelToWorldTransform.invert(movingAffineTransform); // now we have the inverse transform
                    // One point for each voxel of one fixed volume, in the same slice, row, col
                    // order as allWorldVertices.
                    float[] movingVertices = new float[nvoxels * 3];
                    movingVoxelToWorldTransform.transform(allWorldVertices, movingVertices);

                    // move the centre of the moving image to the origin
                    float xC = ((float) movingNCols) / 2.0F;
                    float yC = ((float) movingNRows) / 2.0F;
                    float zC = ((float) movingNSlices) / 2.0F;
                    int ind = 0;
                    for (int slice = 0; slice < fixedNSlices; slice++)
                    {
                        for (int row = 0; row < fixedNRows; row++)
                        {
                            for (int col = 0; col < fixedNCols; col++)
                            {
                                movingVertices[3 * ind + 0] -= xC;
                                movingVertices[3 * ind + 1] -= yC;
                                movingVertices[3 * ind + 2] -= zC;
                                ind++;
                            }
                        }
                    }

                    // Unit voxel sizes are used because the vertices are already in moving-voxel
                    // units. Points outside the moving volume are handled by the FIXED boundary
                    // condition with value 0.
                    VolumeInterpolator movingImageInterpolator;
                    Object movingPix = movingImage.getPix(false);
                    if (this.verbose)
                    {
                        System.out.print(getProgName()
                                + ": interpolating with "
                                + this.interpolationType
                                + " interpolation to final volume ... ");
                    }

                    if (frame != null)
                    {
                        frame.showStatus("interpolating final image ...");
                    }

                    // initialise the interpolator
                    movingImageInterpolator = VolumeInterpolator.getInstance(movingPix,
                            pixelDataType,
                            movingNCols, movingNRows, movingNSlices,
                            1.0F, 1.0F, 1.0F,     // use unity voxel sizes
                            BoundaryCondition.FIXED,
                            0.0F,
                            this.interpolationType);

                    // now interpolate
                    float[] allResPixels = movingImageInterpolator.interpolate(movingVertices, (float[]) null);
                    if (this.verbose)
                    {
                        System.out.println("done.");
                    }

                    // now coerce the new image's pixels to the type that we're going to write out:
                    if (frame != null)
                    {
                        frame.showStatus("creating pixel samples ...");
                    }
                    try
                    {
                        // Converts the interpolated floats back to the moving image's pixel type;
                        // despite its name, floatArray then holds pixelDataType data. An
                        // unsupported type throws IllegalArgumentException and is reported below.
                        Object floatArray = PixelDataType.FLOAT.coerce(allResPixels, pixelDataType, true);

                        if (frame != null)
                        {
                            frame.showStatus("writing image ...");
                        }

                        // and write it to the image file
                        if (nVolumes > 1)
                        {
                            // replicate the data in this volume to get all volumes required
                            Object replicatedArray = pixelDataType.getPixels(null, nVolumes * nvoxels);
                            // Every output volume gets a copy of the same registered data, because
                            // only the first fixed volume was positioned. For example, 3 volumes
                            // of 20480 voxels are copied to offsets 0, 20480 and 40960.
                            for (int v = 0; v < nVolumes; v++)
                            {
                                pixelDataType.copyPixels(floatArray, replicatedArray, v * nvoxels);
                            }
                            floatArray = replicatedArray;
                        }

                        registeredImage.putPix(floatArray, false);
                        if (this.monitor != null)
                        {
                            // Cancellation is checked only here, once per image after its pixels
                            // are stored, and only when a progress monitor exists. Images finished
                            // earlier stay written.
                            this.checkCancelled(i);
                        }
                    }
                    catch (IllegalArgumentException e)
                    {
                        errorMessage = "writing registered image to " + pixelDataType + " image is not implemented";
                        return ExitStatus.INTERNAL_ERROR;
                    }

                    // set the file name
                    registeredImage.setSuggestedFileName(registeredImageFilename);
                    // A loaded image is handed to the Viewer and not closed here. A saved image is
                    // closed only after a successful write.
                    if (loadResult)
                    {
                        this.frame.getDisplayer().loadImage(registeredImage,
                                (ImageLoaderWorker) null);
                    }
                    else
                    {
                        try
                        {
                            // A failed write is reported and ends the run; the image is not closed.
                            ImageWriter.write(registeredImage, registeredImageFilename, false);
                            if (this.verbose)
                            {
                                System.out.println("Register: registered image saved to " + registeredImageFilename);
                            }
                            registeredImage.close();
                        }
                        catch (InvalidImageException | IOException e)
                        {
                            errorMessage = "could not write registered image " + registeredImageFilename + ": " + e.getMessage();
                            return ExitStatus.INVALID_IMAGE_ERROR;
                        }
                    }
                }
                catch (InstantiationException e)
                {
                    errorMessage = e.getMessage();
                    return ExitStatus.INTERNAL_ERROR;
                }
                catch (SingularMatrixException e)
                {
                    errorMessage = e.getMessage();
                    return ExitStatus.NUMERICAL_ERROR;
                }

                try
                {
                    // Each moving image is closed once its result is saved or loaded. An early
                    // return skips this step.
                    movingImage.close();
                }
                catch (InvalidImageException | IOException e)
                {
                    // ignore - don't worry if we can't close the image.
                }

                i++;
            }
        }
        catch (CancelledException e)
        {
            // Returns CANCELLED_BY_USER; any outputs already written are kept.
            this.cancel(false);
            return ExitStatus.CANCELLED_BY_USER;
        }
        catch (InvalidImageException e)
        {
            errorMessage = e.getMessage();
            return ExitStatus.INVALID_IMAGE_ERROR;
        }
        catch (OutOfMemoryError e)
        {
            errorMessage = "not enough memory - contact support for information about how to increase " +
                    "the amount of memory available to Jim";
            return ExitStatus.OUT_OF_MEMORY;
        }
        catch (Throwable t)
        {
            // Any other failure is reported and ends the run with INTERNAL_ERROR.
            ErrorReporter.reportError(t);
            errorMessage = t.toString();
            return ExitStatus.INTERNAL_ERROR;
        }
        finally
        {
            // Runs on every exit path, including the early returns inside the loop. The fixed
            // image is always closed, whatever the outcome.
            if (this.monitor != null)
                this.monitor.close();

            try
            {
                this.fixedImage.close();
            }
            catch (InvalidImageException | IOException e)
            {
                // ignore - it doesn't matter if we can't close the image.
            }
        }

        // Reached only after every moving image has been processed.
        status = ExitStatus.NORMAL;

        return status;
    }

    /*
     * Overrides done() method. Called when the work has finished.
     */
    @Override
    public void done()
    {
        if (this.frame != null)
        {
            frame.showStatus("registration done");
            // remove this ActionWorker from the triggering action handler
            frame.removeActionWorker(this);
        }

        super.done();

        // The error message is shown after "registration done", so it replaces that status text.
        if ((this.errorMessage != null) && (this.frame != null))
        {
            frame.showStatus(this.errorMessage);
            frame.showError(this.errorMessage);
        }
    }

    /**
     * Check for pre-existing images.
     *
     * @param image      the image we plan to register.
     * @param loadResult true if we plan to load the results into the Viewer.
     * @throws InvalidArgumentException if an output file already exists.
     */
    static void checkOverwrite(ReadableImage image,
                               boolean loadResult)
            throws InvalidArgumentException
    {
        // Only UNC images are checked. Other formats, runs that allow overwriting, and results
        // loaded into the Viewer are never blocked. The "r" prefix must stay the same as the one
        // doInBackground uses for the output name.
        if (!loadResult &&
                (image instanceof UNCImage) &&
                !UNCImage.getPreferredOverwrite() &&
                ImageUtils.imageExists(ImageName.addPrefix(image.getSuggestedFileName(), "r"), UNCImage.class))
        {
            throw new InvalidArgumentException("image " +
                    ImageName.addPrefix(image.getSuggestedFileName(), "r") +
                    " already exists");
        }
    }

    /**
     * Adds audit information to a writable image that will be written to disk.
     *
     * @param fixedImage    the reference image.
     * @param movingImage   the image that will be registered.
     * @param writableImage the new image.
     */
    private void addAuditInfo(ReadableImage fixedImage, ReadableImage movingImage, WritableImage writableImage)
            throws IOException
    {
        // Audit information is added only to images that implement InfoStorer. Other images get
        // none.
        if (writableImage instanceof InfoStorer)
        {
            writableImage.appendAuditInfo("Vendor", "Example_Vendor");
            writableImage.appendAuditInfo("Class that created this image", this.getClass().getName());
            writableImage.appendAuditInfo("Build version", Build.getVersion());
            writableImage.appendAuditInfo("Registered image", movingImage.getSuggestedFileName());
            writableImage.appendAuditInfo("Registered to", fixedImage.getSuggestedFileName());
        }
    }

}
