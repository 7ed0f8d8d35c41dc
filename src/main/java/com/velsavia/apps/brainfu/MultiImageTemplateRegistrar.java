/*
 * Aligns a set of brain scans, arranged by contrast (first index) and time point (second index),
 * to a template and returns the aligned images with their transforms. Every input is first brought
 * onto one grid: the smallest voxel size on each axis and the largest dimensions found among the
 * first-contrast time points. The first-contrast images are then registered affinely to the
 * template, and the template is moved to their average position. A patient-specific template is
 * refined by repeatedly registering, rescaling intensities and averaging those images, with
 * optional brain extraction masking it. The resulting per-time-point transforms and intensity
 * scales are then applied to the other contrasts, and determinant images between consecutive time
 * points can be produced by diffeomorphic registration.
 */
package com.velsavia.apps.brainfu;

import com.velsavia.apps.algebra.AlgebraWorker;
import com.velsavia.apps.brain.BrainFinderWorker3;
import com.velsavia.apps.diffeoregister.DiffeoRegisterWorker;
import com.velsavia.apps.mask.ImageThresholder;
import com.velsavia.apps.mask.MaskerWorker;
import com.velsavia.apps.register.AffineParameters;
import com.velsavia.apps.register.CostFunction;
import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.apps.register.RegistrationException;
import com.velsavia.fourier.IntensityCorrection;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.AffineTransform3DParser;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SubSampleType;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.Beep;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

/**
 * Holds the static entry point registerToTemplate and the starting tolerance for the first, coarse
 * registration round; the later refinement rounds derive finer tolerances from it by halving.
 */
public class MultiImageTemplateRegistrar
{
    /** Initial tolerance for registration. */
    static final float INITIAL_TOLERANCE = (float)(0.01);

    /**
     * Registers multiple brain images to a template image.
     *
     * @param images A list of some arbitrary number of contrasts (first index), each of which contains the same number of time points (second index).
     * @param diffeo if true, then BrainFU returns the Nth/(N-1)th determinant image also.
     * @param template a template image of the same orientation as the input images.
     * @param worker worker performing the BrainFU processing.
     * @param frame If non-null, then this will be used to report progress and status messages.
     * @param prefix A prefix for screen output.
     * @param iterations the number of iterations to perform when registering.
     * @param brainParam brain extraction parameter. If null, no brain extraction will be done.
     * @param writeTransforms if true, transforms will be written to text files along with the output images.
     * @param skipTemplateRegistration if true, then registration to the template will be skipped.
     * @param verbose if true then verbose output will be produced.
     * @throws CancelledException if the user cancels the processing.
     * @throws RegistrationException if a serious error occurs during registration.
     */
    @SneakyThrows
    @SuppressWarnings({"NonConstantStringShouldBeStringBuffer"})
    public
    static BrainFUOutputs registerToTemplate(ReadableImage images[][],
                                             boolean diffeo,
                                             WritableImage template,
                                             MonitorWorker worker,
                                             ImageOrganiserFrame frame,
                                             String prefix,
                                             int iterations,
                                             Float brainParam,
                                             boolean writeTransforms,
                                             boolean skipTemplateRegistration,
                                             boolean verbose)
    {
        // Stays null unless diffeo is true, so callers reading the determinant images from the
        // returned BrainFUOutputs must allow for a null array.
        WritableImage determinantImages[] = null; // declare and initialise in case of early exit

        // The code assumes every contrast row has as many time points as row 0, and that both
        // dimensions are non-empty: images[0][0] is read at once, so an empty array fails with an
        // ArrayIndexOutOfBoundsException before any processing.
        final int nContrasts = images.length;
        final int nTimePoints = images[0].length;

        // find the largest dimensions of the image 0 in each time point
        int nCols  = images[0][0].getNCols();
        int nRows  = images[0][0].getNRows();
        int nSlices = images[0][0].getNSlices();
        // The target grid is the maximum on each axis over the first-contrast time points only,
        // taken axis by axis, so time points of 256x256x100 and 240x260x110 (columns x rows x
        // slices) give 256x260x110, which need not match any single image.
        for (int tp = 1; tp < nTimePoints; tp++)
        {
            if (images[0][tp].getNCols() > nCols)
                nCols = images[0][tp].getNCols();
            if (images[0][tp].getNRows() > nRows)
                nRows = images[0][tp].getNRows();
            if (images[0][tp].getNSlices() > nSlices)
                nSlices = images[0][tp].getNSlices();
        }

        try
        { // get the smallest voxel sizes
            // Voxel sizes are the minimum on each axis over the same first-contrast images, so no
            // time point is made coarser; X sizes of 1.0 and 0.9 mm, for example, give a common X
            // size of 0.9 mm.
            float pixelXSize = images[0][0].getPixelXSize();
            float pixelYSize = images[0][0].getPixelYSize();
            float pixelZSize = images[0][0].getPixelZSize();
            for (int tp = 1; tp < nTimePoints; tp++)
            {
                if (images[0][tp].getPixelXSize() < pixelXSize)
                    pixelXSize = images[0][tp].getPixelXSize();
                if (images[0][tp].getPixelYSize() < pixelYSize)
                    pixelYSize = images[0][tp].getPixelYSize();
                if (images[0][tp].getPixelZSize() < pixelZSize)
                    pixelZSize = images[0][tp].getPixelZSize();
            }

            // Both arrays are in slice, row, column (Z, Y, X) order, which is the order passed to
            // ImageUtils.reSample and ImageUtils.pad here; reordering them would apply sizes and
            // dimensions to the wrong axes.
            float voxelSizes[] = {pixelZSize, pixelYSize, pixelXSize};
            final int dimensions[] = {nSlices, nRows, nCols};

            // Every image of every contrast is resampled and padded before any registration,
            // because the later averaging, masking and voxel-wise correction loops combine images
            // voxel by voxel and need one shared grid.
            for (int tp=0; tp<nTimePoints; tp++)
            {
                for (int c=0; c<nContrasts; c++)
                {
                    // resample the images to the smallest voxel size
                    boolean needsResample = false;

                    // The test is relative, not absolute: 1.0 mm against a common 0.9 mm gives
                    // |0.1/0.9|, about 0.11, and forces resampling, while 0.90005 against 0.9
                    // gives about 5.6E-5 and leaves the image as it is.
                    if (StrictMath.abs((images[c][tp].getPixelXSize()-pixelXSize)/pixelXSize)>1E-4)
                        needsResample = true;
                    if (StrictMath.abs((images[c][tp].getPixelYSize()-pixelYSize)/pixelYSize)>1E-4)
                        needsResample = true;
                    if (StrictMath.abs((images[c][tp].getPixelZSize()-pixelZSize)/pixelZSize)>1E-4)
                        needsResample = true;

                    if (needsResample)
                    { // we need to resample the image
                        if (frame != null)
                            frame.showStatus("resampling time-point "+ (tp+1) + ", contrast "+(c+1)+" ...");
                        if (verbose)
                            System.out.print(prefix + ": resampling time-point "+ (tp+1) + ", contrast "+(c+1)+" ...");
                        // A progress monitor is only created when a frame exists, and the finally
                        // block closes it under the same condition; the two guards must stay in
                        // step, or the finally block would close a monitor not opened for this
                        // step.
                        if (frame != null)
                            worker.indeterminateMonitor = new IndeterminateProgressMonitor(frame,
                                                                                           "Resampling ...",
                                                                                           "Resampling time-point "+
                                                                                               (tp+1) + ", contrast "+(c+1));
                        try
                        {
                            ReadableImage original = images[c][tp];
                            // The resampled image overwrites the slot in the caller's images
                            // array, so the caller's array is changed, and the padding step below
                            // and all later stages read the resampled image from that slot. Sinc
                            // interpolation with low-pass subsampling is used.
                            images[c][tp]=  ImageUtils.reSample(images[c][tp],
                                                                voxelSizes,
                                                                InterpolationType.SINC,
                                                                SubSampleType.LPF,
                                                                worker,
                                                                false);
                        }
                        catch (InvalidImageException ex)
                        {
                            throw new RegistrationException("could not resample:" + ex.getMessage());
                        }
                        finally
                        {
                            // Runs on success and on failure alike, so the verbose line is always
                            // finished and the monitor opened above is always closed before an
                            // exception leaves.
                            if (verbose)
                                System.out.println(" done.");
                            if (frame != null)
                                worker.indeterminateMonitor.close();
                        }
                    }

                    // Padding is needed if any axis is smaller than the target grid; larger axes
                    // are never cropped. It follows resampling, which changes the voxel counts, so
                    // the padded size is measured on the resampled image.
                    boolean needsPad = false;
                    if (images[c][tp].getNCols() < nCols)
                        needsPad = true;
                    if (images[c][tp].getNRows() < nRows)
                        needsPad = true;
                    if (images[c][tp].getNSlices() < nSlices)
                        needsPad = true;

                    if (needsPad)
                    { // we need to pad the image
                        if (frame != null)
                            frame.showStatus("padding time-point "+ (tp+1) + ", contrast "+(c+1)+" ...");
                        if (verbose)
                            System.out.print(prefix + ": padding time-point "+ (tp+1) + ", contrast "+(c+1)+" ...");
                        try
                        {
                            ReadableImage original = images[c][tp];
                            // Like resampling, padding replaces the slot in the caller's array; no
                            // worker is passed, so this step reports no progress.
                            images[c][tp]=  ImageUtils.pad(images[c][tp],
                                                           dimensions,
                                                           (MonitorWorker)null,
                                                           false);
                        }
                        catch (InvalidImageException ex)
                        {
                            throw new RegistrationException("could not resample:" + ex.getMessage());
                        }
                        finally
                        {
                            if (verbose)
                                System.out.println(" done.");
                        }
                    }
                }
            }

            // now we have different time points resample to the same voxel sizes and dimensions
            // we initially register each time point independently to a template
            // find foreground threshold
            // this is set to a tiny value if brain extraction has been used
            PixelDataType templatePixelType = template.getPixelDataType();

            // The foreground threshold is one tenth of what Histogram.getCumulativeIntensity
            // returns for 0.98 on the template, so a value of 500 gives a threshold of 50; it
            // defines the template mask that restricts the first registration round.
            Double threshold = new Histogram(template.getPix(), templatePixelType).getCumulativeIntensity(0.98F, false) / 10.0;
            if (verbose)
                System.out.println(prefix + ": foreground threshold=" + threshold);

            // construct foreground mask
            WritableImage foregroundMask = ImageThresholder.threshold(template, threshold);

            // now do the actual intra-subject transforms
            float tolerance = INITIAL_TOLERANCE;
            // Counts the RegisterWorkers launched in the first round, one per first-contrast time
            // point, and indexes the workers array.
            int workerIndex=0;
            RegisterWorker workers[];
            // Indexed like images, contrast first and time point second; row 0 is filled by
            // registration or by copying below, and the other rows are only filled in the final
            // transform loop.
            WritableImage registeredImages[][] = new WritableImage[nContrasts][nTimePoints];
            // Collects the inverted first-round transforms in time-point order, which
            // AffineTransform3D.average then combines into one transform.
            List inverseTransforms = new LinkedList();
            // intensities holds each first-contrast time point's 0.98 cumulative intensity and
            // meanIntensity their mean; the ratio mean/intensity is each time point's intensity
            // scale, used both for rescaling contrast 0 and when transforming the other contrasts.
            double meanIntensity=0, intensities[] = new double[nTimePoints];
            // Ends up holding, for each time point, the affine transform from the last
            // registration round, or an identity transform when template registration is skipped.
            AffineTransform3D[] transforms = new AffineTransform3D[nTimePoints];
            // Stays null unless brainParam is given; once set it masks the template in each
            // iteration and serves as the mask for diffeomorphic registration.
            WritableImage brainImage = null; // default

            // With registration a patient-specific template is built from the first contrast; the
            // else branch instead treats the inputs as already aligned and only copies them.
            if (!skipTemplateRegistration)
            { // initial registration to the template
                workers = new RegisterWorker[nTimePoints];
                // worker.checkCancelled is only consulted when a progress monitor exists.
                if (worker.indeterminateMonitor != null)
                    worker.checkCancelled("Registering to template ...");

                // kick off the first-contrast workers for each time-point
                for (ReadableImage image : images[0])
                {
                    // Every first-contrast worker is started before any is awaited, so the time
                    // points are registered concurrently; each uses mutual information, linear
                    // interpolation, the coarse tolerance and the thresholded template mask, with
                    // the template as reference.
                    workers[workerIndex] = new RegisterWorker(template,
                                                              image,
                                                              new AffineParameters(0.0f, 0.0f, 0.0f, 0.0f, null, 0.0f, null, null, null, null, null, null, null, null, null), // initial offsets
                                                              false,
                                                              false,
                                                              foregroundMask,
                                                              CostFunction.MUTUAL_INFO,
                                                              tolerance,
                                                              InterpolationType.LINEAR,
                                                              false,
                                                              false,
                                                              false,
                                                              null,
                                                              1.0f,
                                                              false,
                                                              null,
                                                              worker, // parent worker
                                                              false);
                    workers[workerIndex].execute();
                    workerIndex++;
                }

                // in preparation for the re-registrations, which must be more refined and using sinc interpolation
                float currentTolerance = INITIAL_TOLERANCE / 2; // set a finer tolerance
                // Workers are joined in launch order; waitIdx and the for-each variable walk the
                // same array in step, so both always refer to the same time point.
                int waitIdx=0;
                for (RegisterWorker registeredWorker : workers)
                {
                    if (frame != null)
                        frame.showStatus("waiting for time point "+ (waitIdx+1) + " to be registered to template ...");
                    if (verbose)
                        System.out.print(prefix + ": waiting for time point "+ (waitIdx+1) + " to be registered to template ...");
                    // get() blocks until that worker ends; cancellation becomes a
                    // CancelledException and any other abnormal status a RegistrationException
                    // naming the one-based time point, so one failed time point aborts the whole
                    // run.
                    ExitStatus status = workers[waitIdx].get();

                    if (status != ExitStatus.NORMAL)
                    {   // registration did not finish successfully
                        if (status == ExitStatus.CANCELLED_BY_USER)
                            throw new CancelledException("cancelled");
                        throw new RegistrationException("for input image " + (waitIdx + 1) + ": " + registeredWorker.errorMessage);
                    }
                    if (verbose)
                        System.out.println(" done.");

                    // save the inverse transform
                    AffineTransform3D inverseTransform = registeredWorker.getTransform();
                    // invert() changes the worker's transform object, which is then stored as is,
                    // so that object is not used afterwards as the forward transform.
                    inverseTransform.invert();
                    inverseTransforms.add(inverseTransform);

                    waitIdx++;
                }
                // Closes the monitor only when a frame exists, matching the guard used wherever
                // monitors are created in this method.
                if (frame != null)
                    worker.indeterminateMonitor.close();

                if (frame != null)
                    worker.indeterminateMonitor = new IndeterminateProgressMonitor(frame,
                                                                                "Resampling ...",
                                                                                "Resampling template image ...");

                // transform the template to the average position
                AffineTransform3D averageTransform = AffineTransform3D.average(inverseTransforms);
                // Reference and moving image are swapped relative to the first round: images[0][0]
                // is the reference and the template the moving image, with the averaged inverse
                // transform supplied and no cost function, so the template is carried to the mean
                // position of the time points on the grid of images[0][0].
                RegisterWorker templateWorker = new RegisterWorker(images[0][0],
                                                                   template,
                                                                   (AffineParameters)null,  // no initial offset
                                                                   false,
                                                                   false,
                                                                   (ReadableImage)null, // no reference image mask
                                                                   (CostFunction)null,
                                                                   INITIAL_TOLERANCE,
                                                                   InterpolationType.LINEAR,
                                                                   false,
                                                                   false,
                                                                   false,
                                                                   averageTransform,
                                                                   1.0f,
                                                                   false,
                                                                   null,
                                                                   worker, // parent worker
                                                                   false);
                if (frame != null)
                    frame.showStatus("transforming template image to average position ...");
                if (verbose)
                    System.out.print(prefix + ": transforming template image to average position ...");
                templateWorker.execute();
                // This worker is started and awaited at once, so no other registration runs
                // alongside it.
                ExitStatus status = templateWorker.get();
                if (status != ExitStatus.NORMAL)
                {   // registration did not finish successfully
                    if (status == ExitStatus.CANCELLED_BY_USER)
                        throw new CancelledException("cancelled");
                    throw new RegistrationException(templateWorker.errorMessage);
                }
                if (verbose)
                    System.out.println(" done.");
                // From here on template refers to the moved template; later steps replace it
                // further, and the one finally held is returned in BrainFUOutputs.
                template = templateWorker.getRegisteredImage();

                // resize and pad the template if necessary to match the images
                if (pixelXSize != template.getPixelXSize() ||
                    pixelYSize != template.getPixelYSize() ||
                    pixelZSize != template.getPixelZSize())
                {
                    // Voxel sizes are compared exactly here, not with the relative tolerance used
                    // for the inputs, so any difference at all sends the template through a sinc
                    // resample to the common voxel size.
                    if (frame != null)
                        frame.showStatus("resampling template image to "+pixelXSize+"x"+pixelYSize+"x"+pixelZSize+" mm ...");
                    if (verbose)
                        System.out.print(prefix + ": resampling template image to "+pixelXSize+"x"+pixelYSize+"x"+pixelZSize+" mm ...");
                    template = ImageUtils.reSample(template,
                                                   voxelSizes,
                                                   InterpolationType.SINC,
                                                   SubSampleType.LPF,
                                                   (MonitorWorker)null,
                                                   false);
                    if (verbose)
                        System.out.println(" done.");
                }
                // Padding follows resampling so the template ends on the same grid as the padded
                // inputs; the voxel-wise masking and correction below rely on that shared size.
                if (nCols != template.getNCols() ||
                    nRows != template.getNRows() ||
                    nSlices != template.getNSlices())
                {
                    if (frame != null)
                        frame.showStatus("padding template image to "+nCols+"x"+nRows+"x"+nSlices+" samples ...");
                    if (verbose)
                        System.out.print(prefix + ": padding template image to "+nCols+"x"+nRows+"x"+nSlices+" samples ...");
                    template = ImageUtils.pad(template,
                                              dimensions,
                                              (MonitorWorker)null,
                                              false);
                    if (verbose)
                        System.out.println(" done.");
                }
                // The grid sizes are refreshed from the final template, and the masking and
                // intensity-correction loops below use nCols*nRows*nSlices from these values as
                // the voxel count.
                nCols = template.getNCols();
                nRows = template.getNRows();
                nSlices = template.getNSlices();

                // Builds labels I0, I1, … and an averaging expression for AlgebraWorker, with
                // label k bound to registeredImages[0][k]; for three time points the expression is
                // "(I0+I1+I2)/3".
                String[] labels = new String[nTimePoints];
                labels[0] = "I0";
                String sumExpr = "(" + labels[0];
                for (int labelIndex=1; labelIndex<nTimePoints; labelIndex++)
                {
                    labels[labelIndex] = "I" + Integer.toString(labelIndex);
                    sumExpr += "+" + labels[labelIndex];
                }
                String averageExpr = sumExpr + ")/" + Integer.toString(nTimePoints);

                // the cost function
                CostFunction costFunction = CostFunction.MUTUAL_INFO;  // change to normalised correlation on subsequent iterations

                // now take images, average, and use as a new template for a fixed number of iterations
                for (int iteration = 0; iteration < iterations; iteration++)
                {
                    // Each iteration registers every first-contrast time point to the current
                    // template, rescales them to a common brightness, and, except in the last
                    // iteration, averages them into the next template.
                    if (worker.indeterminateMonitor != null)
                        worker.checkCancelled();
                    if (frame != null)
                        frame.showStatus("iteration "+(iteration+1));
                    if (verbose)
                        System.out.println(prefix + ": iteration "+(iteration+1));

                    // Only the first refinement round uses mutual information; from the second
                    // round the images are compared with a template built from themselves, so
                    // normalised correlation is used instead and the monitor message is changed.
                    if (iteration > 0)
                    {
                        costFunction = CostFunction.NORMALISED_CORRELATION;
                        if (worker.indeterminateMonitor != null)
                            worker.indeterminateMonitor.setMessage("Registering to patient-specific template ...");
                    }

                    // construct foreground mask by thresholding in template
                    foregroundMask = ImageThresholder.threshold(template, threshold);

                    // The mask was just rebuilt from the current template with the threshold left
                    // by the previous iteration; in the iteration after brain extraction that
                    // threshold is 1E-10, so the mask covers nearly every voxel above zero in the
                    // masked template.
                    int workerIdx = 0;
                    for (ReadableImage image : images[0])
                    {
                        // register to the template image
                        workers[workerIdx] = new RegisterWorker(template,
                                                                image,
                                                                new AffineParameters("TR"),
                                                                false,
                                                                false,
                                                                foregroundMask,             // mask in the template
                                                                costFunction,
                                                                currentTolerance,
                                                                InterpolationType.SINC,
                                                                true,
                                                                false,
                                                                false,
                                                                null,
                                                                1.0f,
                                                                false,
                                                                null,
                                                                worker,      // parent worker
                                                                false);
                        // The workers array from the first round is reused; each refinement worker
                        // uses sinc interpolation and the current tolerance, and all are started
                        // before any is awaited, so time points again run concurrently.
                        workers[workerIdx].execute();
                        workerIdx++;

                    }
                    // Halving after launch makes each round finer than the last: starting from
                    // INITIAL_TOLERANCE/2, three iterations use 0.005, 0.0025 and 0.00125.
                    currentTolerance /= 2;

                    // wait for the re-registrations to finish
                    int registeredIdx=0;
                    // The sum and mean are reset every iteration, so meanIntensity reflects only
                    // this round's registered images.
                    double sumIntensity=0; meanIntensity = 0;
                    for (RegisterWorker registeredWorker : workers)
                    {
                        if (verbose)
                            System.out.print(prefix + ": waiting for time point "+ (registeredIdx+1) + " to be registered to template in the average position ...");
                        status = workers[registeredIdx].get();

                        if (status != ExitStatus.NORMAL)
                        {   // registration did not finish successfully
                            if (status == ExitStatus.CANCELLED_BY_USER)
                                throw new CancelledException("cancelled");
                            throw new RegistrationException("for input image " + (registeredIdx + 1) + ": " + registeredWorker.errorMessage);
                        }
                        if (verbose)
                            System.out.println(" done.");
                        // The previous iteration's image is closed before its slot is overwritten,
                        // and transforms[registeredIdx] is replaced too, so both hold only the
                        // latest round's results.
                        if (registeredImages[0][registeredIdx] != null)
                            registeredImages[0][registeredIdx].close();
                        registeredImages[0][registeredIdx] = registeredWorker.getRegisteredImage();
                        transforms[registeredIdx] = registeredWorker.getTransform();
                        // The 0.98 cumulative intensity of each registered image serves as its
                        // brightness; values of 400 and 600 for two time points give a mean of
                        // 500.
                        intensities[registeredIdx] = Histogram.newInstance(registeredImages[0][registeredIdx]).getCumulativeIntensity(0.98F, false);
                        sumIntensity += intensities[registeredIdx];
                        registeredIdx++;
                    }
                    meanIntensity = (sumIntensity / nTimePoints);

                    // adjust brightnesses so that all time-points have similar intensities
                    int rescaleIdx = 0;
                    for (WritableImage registeredImage : registeredImages[0])
                    {
                        // Each image is multiplied by mean/own intensity so all time points share
                        // a brightness: with intensities 400 and 600 and mean 500 the factors are
                        // 1.25 and about 0.833.
                        double scaleFactor = meanIntensity / intensities[rescaleIdx];
                        // AlgebraWorker binds the single input image to the label I1, so
                        // "I1*factor" scales every voxel; the factor enters the expression through
                        // string concatenation, which uses Double.toString.
                        String[] rescaleLabels = {"I1"};
                        String rescaleExpr = "I1*" + scaleFactor;
                        AlgebraWorker rescaleWorker = new AlgebraWorker(rescaleExpr,
                                                                        null,
                                                                        0.0,
                                                                        null,
                                                                        new ReadableImage[]{registeredImage},
                                                                        rescaleLabels,
                                                                        false,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        false,
                                                                        false);
                        if (verbose)
                            System.out.print(prefix + ": rescaling time point "+ (rescaleIdx+1) + " by a factor of " +
                                LocaleIndependentFormats.THREE_DP_FORMAT.format(scaleFactor) +  " ...");
                        rescaleWorker.execute();
                        status = rescaleWorker.get();
                        if (status != ExitStatus.NORMAL)
                        {
                            if (status == ExitStatus.CANCELLED_BY_USER)
                                throw new CancelledException("cancelled");
                            throw new RegistrationException("when rescaling registered image: " + rescaleWorker.errorMessage);
                        }
                        if (verbose)
                            System.out.println(" done.");
                        // The rescaled output is stored in the slot before the unscaled image is
                        // closed, so the slot never refers to a closed image.
                        ReadableImage previousImage = registeredImages[0][rescaleIdx];
                        registeredImages[0][rescaleIdx] = rescaleWorker.getOutputImage();
                        previousImage.close();

                        rescaleIdx++;
                    }

                    // The last iteration skips averaging, so the returned template is the average
                    // built in the previous iteration, or the template moved to the average
                    // position when iterations is 1, and the final registrations were all made
                    // against it.
                    if (iteration != iterations-1)
                    { // we haven't finished the calculation-registration so calculate the average and assign it to the template, ready to
                        // be registered to the next iteration's template
                        AlgebraWorker averageWorker = new AlgebraWorker(averageExpr,
                                                                        null,
                                                                        0.0,
                                                                        null,
                                                                        registeredImages[0],
                                                                        labels,
                                                                        false,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        false,
                                                                        false);
                        if (verbose)
                            System.out.print(prefix + ": averaging to form patient-specific template ...");
                        averageWorker.execute();
                        status = averageWorker.get();
                        if (status != ExitStatus.NORMAL)
                        {
                            if (status == ExitStatus.CANCELLED_BY_USER)
                                throw new CancelledException("cancelled");
                            throw new RegistrationException("when calculating average image: " + averageWorker.errorMessage);
                        }
                        if (verbose)
                            System.out.println(" done.");
                        // The average becomes the reference and mask source for the next
                        // iteration's registrations.
                        template = averageWorker.getOutputImage();
                    }
                    // mask the patient-specific template
                    if ((brainParam != null) && (iteration == 0))
                    { // extract the brain
                        brainImage = template.getCopy();
                        BrainFinderWorker3 brainWorker = new BrainFinderWorker3(worker, // pass the current worker as a parent
                                                                                brainImage,
                                                                                5120,
                                                                                brainParam);
                        if (frame != null)
                            frame.showStatus("extracting brain from patient-specific template ...");
                        if (verbose)
                            System.out.print(prefix + ": extracting brain from patient-specific template ...");
                        brainWorker.execute();
                        status = brainWorker.get();
                        if (status != ExitStatus.NORMAL)
                        {
                            if (status == ExitStatus.CANCELLED_BY_USER)
                                throw new CancelledException("cancelled");
                            throw new RegistrationException("when extracting brain: " + brainWorker.errorMessage);
                        }
                        if (verbose)
                            System.out.println(" done.");
                        // After brain extraction the threshold becomes a tiny positive value, so
                        // later thresholding and intensity matching treat nearly everything left
                        // inside the brain mask as foreground.
                        threshold = 0.0000000001;
                    }
                    else
                    {
                        // Without brain extraction, and on every iteration after the first, the
                        // threshold is recomputed as one tenth of the current template's 0.98
                        // cumulative intensity, as done for the original template.
                        PixelDataType pixelType = template.getPixelDataType();
                        threshold = new Histogram(template.getPix(), pixelType).getCumulativeIntensity(0.98F, false) / 10.0;
                        if (verbose)
                            System.out.println(prefix + ": threshold=" + threshold);
                    }
                    // Masking runs every iteration once a brain image exists, because each new
                    // average template again has voxels outside the brain.
                    if (brainImage != null)
                    {
                        if (frame != null)
                            frame.showStatus("masking template ...");
                        if (verbose)
                            System.out.print(prefix + ": masking patient-specific template ...");
                        // The template's pixels are fetched, voxels outside the brain mask set to
                        // 0.0, and written back; the voxel count passed is the refreshed grid
                        // size, which both the template and brainImage must have.
                        Object pix = template.getPix(true);
                        MaskerWorker.applyMask(pix,
                                               template.getPixelDataType(),
                                               brainImage.getPix(true),
                                               brainImage.getPixelDataType(),
                                               nCols*nRows*nSlices,
                                               MaskAction.MASK_OUTSIDE,
                                               0.0);
                        template.putPix(pix, true);
                        if (verbose)
                            System.out.println(" done.");
                    }
                }
            } // if (!skipTemplateRegistration)
            else
            { // we're skipping template registration
                // extract the brain at the average position
                if (brainParam != null)
                {
                    // Without template registration the inputs are treated as already aligned, so
                    // the brain is extracted from their voxel-wise mean: pixels are summed as
                    // floats over the time points and divided by their count, so voxel values 100,
                    // 110 and 120 give 110.
                    brainImage = ImageUtils.getWritableImage(images[0][0]);
                    PixelDataType pixelType = images[0][0].getPixelDataType();
                    float pixels[] = pixelType.getPixelsAsFloat(images[0][0].getPix(true));
                    for (int tp=1; tp<nTimePoints; tp++)
                    {
                        float otherPixels[] = images[0][tp].getPixelDataType().getPixelsAsFloat(images[0][tp].getPix(true));
                        for (int p=0; p<otherPixels.length; p++)
                            pixels[p] += otherPixels[p];
                    }
                    for (int p=0; p<pixels.length; p++)
                        pixels[p] /= (float)nTimePoints;
                    // The mean pixels are converted back to the pixel type of images[0][0] before
                    // being stored into brainImage.
                    brainImage.putPix(PixelDataType.FLOAT.coerce(pixels, pixelType, true), true);

                    BrainFinderWorker3 brainWorker = new BrainFinderWorker3(worker, // pass the current worker as a parent
                                                                            brainImage,
                                                                            5120,
                                                                            brainParam);
                    if (frame != null)
                        frame.showStatus("extracting brain ...");
                    if (verbose)
                        System.out.print(prefix + ": extracting brain ...");
                    brainWorker.execute();
                    ExitStatus status = brainWorker.get();
                    if (status != ExitStatus.NORMAL)
                    {
                        if (status == ExitStatus.CANCELLED_BY_USER)
                            throw new CancelledException("cancelled");
                        throw new RegistrationException("when extracting brain: " + brainWorker.errorMessage);
                    }
                    if (verbose)
                        System.out.println(" done.");
                    // As in the registration branch, the tiny threshold makes intensity matching
                    // treat nearly everything as foreground.
                    threshold = 0.0000000001;
                }
                // copy the input images to the output and calculate the intensities
                for (int tp=0; tp<nTimePoints; tp++)
                { // no need to refine the registration
                    // Brightness values and their mean come from the unregistered inputs; the
                    // first-contrast outputs are writable versions of the inputs with identity
                    // transforms, and this branch does not rescale them.
                    intensities[tp] = Histogram.newInstance(images[0][tp]).getCumulativeIntensity(0.98F, false);
                    meanIntensity += intensities[tp];

                    registeredImages[0][tp] = ImageUtils.getWritableImage(images[0][tp]);
                    transforms[tp] = new AffineTransform3D(); // identity transform
                }
                meanIntensity /= (double)nTimePoints;
            }

            // match the intensities of the first-contrast images to the template
            IntensityCorrection[] corrections = null; // default
            // Intensity matching against the template runs only when iterations is above 1, in
            // either branch; the loop below checks each returned correction for null before
            // applying it.
            if (iterations>1)
            {
                if (verbose)
                    System.out.print(prefix + ": matching intensities ...");
                corrections = ImageUtils.intensityMatch(template,
                                                        registeredImages[0],
                                                        4,
                                                        threshold,
                                                        1.25,
                                                        false,
                                                        (MonitorWorker)null, // no monitoring
                                                        false);
                if (verbose)
                    System.out.println(" done.");
            }
            for (int tp=0; tp<nTimePoints; tp++)
            { // apply the transforms and the intensity corrections to the other contrasts
                // The same mean/intensity ratio used for rescaling contrast 0 (mean 500 and
                // intensity 400 give 1.25); it is written to the transform file and applied to the
                // other contrasts during resampling.
                float scale = (float)(meanIntensity / intensities[tp]);
                if (writeTransforms)
                {
                    try
                    {
                        // The transform file uses the template as header and the first-contrast
                        // image's suggested file name as its base; a failed write only warns, with
                        // a beep and status message when a frame exists or on standard error
                        // otherwise, and processing continues.
                        AffineTransform3DParser.writeTransform(template,          // transform header
                                                               images[0][tp].getSuggestedFileName(), // base name for file
                                                               transforms[tp],    // transform to write
                                                               scale,             // scale factor
                                                               false);
                    }
                    catch (IOException ex)
                    {
                        if (frame != null)
                        {
                            Beep.boop();
                            frame.showStatus("write transform failed: " + ex.getMessage());
                        }
                        else
                            System.err.print(prefix + ": WARNING: write transform failed: " + ex.getMessage());
                    }
                }
                for (int c=0; c<nContrasts; c++)
                {
                    // Contrast 0 already has its output images from above, so only the other
                    // contrasts are transformed here, each with its time point's transform and
                    // intensity scale, sinc interpolation and no cost function.
                    if (c>0)
                    {
                        RegisterWorker transformWorker = new RegisterWorker(template,
                                                                            images[c][tp],
                                                                            (AffineParameters)null,  // no initial offset
                                                                            false,
                                                                            false,
                                                                            (ReadableImage)null, // no reference image mask
                                                                            (CostFunction)null,
                                                                            INITIAL_TOLERANCE,
                                                                            InterpolationType.SINC,
                                                                            false,
                                                                            false,
                                                                            false,
                                                                            transforms[tp],
                                                                            scale, // adjust intensity
                                                                            false,
                                                                            null,
                                                                            worker, // parent worker
                                                                            false);
                        // Each worker is awaited before the next one is created, so the other
                        // contrasts are transformed one at a time.
                        transformWorker.execute();

                        if (frame != null)
                            frame.showStatus("transforming time point "+ (tp+1) + ", contrast "+ (c+1) +" ...");
                        if (verbose)
                            System.out.print(prefix + ": transforming time point "+ (tp+1) + ", contrast "+ (c+1) +" ...");
                        ExitStatus status = transformWorker.get();

                        if (status != ExitStatus.NORMAL)
                        {   // registration did not finish successfully
                            if (status == ExitStatus.CANCELLED_BY_USER)
                                throw new CancelledException("cancelled");
                            throw new RegistrationException("for input image " + (tp + 1) + ", contrast "+ (c+1) +": " +
                                transformWorker.errorMessage);
                        }

                        // get the image
                        registeredImages[c][tp] = transformWorker.getRegisteredImage();
                        if (verbose)
                            System.out.println(" done.");

                        // The intensity-matching correction is multiplied into each voxel after
                        // the worker has applied the scale factor; it is applied only to contrasts
                        // other than 0 in this loop, and the field must have at least
                        // nCols*nRows*nSlices entries.
                        if (corrections != null && corrections[tp] != null)
                        { // note we apply this correction after the scaling correction
                            float correction[] = corrections[tp].getCorrectionField(0.0);
                            // now apply corrections
                            PixelDataType pixelType = registeredImages[c][tp].getPixelDataType();
                            float pixels[] = pixelType.getPixelsAsFloat(registeredImages[c][tp].getPix(true));
                            for (int p = 0; p<nCols*nRows*nSlices; p++)
                                pixels[p] *= correction[p];
                            registeredImages[c][tp].putPix(PixelDataType.FLOAT.coerce(pixels, pixelType, true), true);
                        }
                    }
                }
            }

            // Produces one determinant image per consecutive pair of time points: time point tp is
            // registered onto tp+1, with brainImage (possibly null) as the mask, so n time points
            // give n-1 images and a single time point gives an empty array.
            if (diffeo)
            { // generate the determinant images
                determinantImages = new WritableImage[nTimePoints-1];
                for (int tp = 0; tp<nTimePoints-1; tp++)
                {
                    DiffeoRegisterWorker diffeoWorker = new DiffeoRegisterWorker(registeredImages[0][tp+1], // reference
                                                                                 new ReadableImage[]{registeredImages[0][tp]}, // target
                                                                                 false,
                                                                                 null,  // no initial transform
                                                                                 false,
                                                                                 brainImage, // brain mask
                                                                                 null,
                                                                                 false,
                                                                                 128,
                                                                                 null,
                                                                                 4,
                                                                                 10.0,
                                                                                 10.0,
                                                                                 10.0,
                                                                                 0.0,
                                                                                 0.001F,
                                                                                 InterpolationType.LINEAR,
                                                                                 false,
                                                                                 null,
                                                                                 false,
                                                                                 false,
                                                                                 frame,
                                                                                 worker, // parent worker
                                                                                 true,
                                                                                 null,
                                                                                 false,
                                                                                 false,
                                                                                 null,
                                                                                 com.velsavia.apps.diffeoregister.CostFunction.NORMALISED_CORRELATION,
                                                                                 150,
                                                                                 false,
                                                                                 false);
                    diffeoWorker.execute();
                    // Each diffeomorphic registration is awaited before the next starts, and any
                    // failure or cancellation ends the run with no outputs returned.
                    ExitStatus status = diffeoWorker.get();
                    if (status != ExitStatus.NORMAL)
                    {   // registration did not finish successfully
                        if (status == ExitStatus.CANCELLED_BY_USER)
                            throw new CancelledException("cancelled");
                        throw new RegistrationException("when diffeomorphically registering: " + diffeoWorker.errorMessage);
                    }
                    if (verbose)
                        System.out.println(" done.");

                    // Only the determinant image is kept from each diffeomorphic worker; index tp
                    // refers to the pair (tp, tp+1).
                    determinantImages[tp] = diffeoWorker.getDeterminantImage();
                }
            }

            // Bundles the contrast-by-time-point registered images, the brain mask, the
            // per-time-point transforms, the final template and the determinant images, which are
            // null unless diffeo was set.
            return new BrainFUOutputs(registeredImages,
                                      brainImage,
                                      transforms,
                                      template,
                                      determinantImages);
        }
        catch (ParameterNotSetException ex) {
            // Checked exceptions from the image library and workers are rewrapped as
            // RegistrationException with the original message; Lombok's @SneakyThrows on the
            // method lets checked exceptions raised here leave without a throws clause.
            throw new RegistrationException("could not register: " + ex.getMessage());
        }
        catch (InvalidArgumentException ex) {
            throw new RegistrationException("could not register: " + ex.getMessage());
        }
        catch (InvalidImageException | IOException | ExecutionException | AlreadyProcessedException ex) {
            throw new RegistrationException("could not register: " + ex.getMessage());
        }
        catch (InterruptedException ex) {
            // An interruption while waiting on a worker is reported as cancellation rather than as
            // a registration failure.
            throw new CancelledException("interrupted");
        }
    }

}
