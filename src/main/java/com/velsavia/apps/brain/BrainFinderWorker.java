package com.velsavia.apps.brain;

import com.velsavia.apps.uniformity.UnicorrWorker;
import com.velsavia.display.ImageViewer;
import com.velsavia.geom3d.TessellatedSphere;
import com.velsavia.geom3d.VRMLWriter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ErrorReporter;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.Beep;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.vecmath.Color3b;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import lombok.SneakyThrows;

/**
 * A worker thread that takes an image from Jim's image viewer, and finds the outline of the brain.
 * <p>
 * The basic operation of the worker is to iterate a geometric model of the brain so that it expands to "fit" the true
 * brain surface shape. If you think of the brain geometric model as an inflatable balloon, the process is similar to
 * inflating the balloon inside the actual brain so that its surface is mapped onto the true brain surface.
 */
abstract class BrainFinderWorker extends MonitorWorker
{
    /**
     * The order passed to the uniformity correction.
     */
    private final static int uniformityOrder = 2;

    /**
     * The number of iterations used for uniformity corrections.
     */
    private final static int uniformityIterations = 500;

    /**
     * The upper end of the range of the unsharp mask radius.
     */
    static final float radiusRangeHigh = 20.0f;

    /**
     * The lower end of the range of the unsharp mask radius.
     */
    static final float radiusRangeLow = 10.0f;

    /**
     * The interval between iterations that we use to update the twiddler acting as a progress indicator.
     */
    private static final int twiddleInterval = 20;

    /**
     * The interval between iterations for percentage progress updates.
     */
    private static final int percentInterval = 10;

    /**
     * True if we want to perform uniformity correction in the image.
     */
    private final boolean correctUniformity;

    /**
     * The ImageOrganiserFrame that is running this worker.
     */
    protected final ImageOrganiserFrame frame;

    /**
     * The ImageViewer that owns the image, or null if none.
     */
    protected final ImageViewer source;

    /**
     * The instance of this class at the top of any Worker hierarchy that we are a part of, or itself if there is no
     * hierarchy.
     */
    protected final MonitorWorker worker;
    /**
     * The image we are analysing.
     */
    protected final ReadableImage image;
    /**
     * The data type for the image.
     */
    protected final PixelDataType pixelType;
    /**
     * The pixels for the image.
     */
    protected final Object pixels;
    /**
     * The number of rows in the image.
     */
    protected final int rows;
    /**
     * The number of columns in the image.
     */
    protected final int cols;
    /**
     * The number of slices in the image.
     */
    protected final int slices;
    /**
     * The number of voxels in the image.
     */
    protected final int voxelCount;
    /**
     * The pixel width in mm of the image.
     */
    protected final float pixelWidth;
    /**
     * The pixel height in mm of the image.
     */
    protected final float pixelHeight;
    /**
     * The pixel slice thickness in mm of the image.
     */
    protected final float sliceThickness;
    /**
     * The sphere representing the brain mask.
     */
    protected TessellatedSphere sphere;
    /**
     * The file to write ROIs to, or null if no ROI file is to be written.
     */
    private final Writer roiWriter;
    /**
     * The ROI file that roiWriter writes to, or null if no ROI file is to be written.
     */
    private final File roiFile;
    /**
     * True once the ROIs have been written and the ROI file closed.
     */
    private boolean roisWritten = false;
    /**
     * True if a VRML file of the brain shape should be written.
     */
    private final boolean writeVrml;
    /**
     * True if the image is to be masked with the generated ROIs.
     */
    private final boolean maskImage;
    /**
     * True if the generated ROIs should be checked for self-intersection.
     */
    private final boolean checkSelfIntersection;
    /**
     * The maximum number of iterations for the given type of brain extraction.
     */
    protected final int maxIterations;
    /**
     * True if extra messages are to be displayed about progress.
     */
    protected final boolean verbose;
    /**
     * The signal intensity threshold (as a fraction of maximum) to apply.
     */
    protected final float thresholdFraction;

    /**
     * The smoothing parameter used to smooth the brain surface.
     */
    protected float smoothing;

    /**
     * The minimum radius used during the iterative model of the brain surface.
     */
    protected float minRadius;

    /**
     * The maximum radius used during the iterative model of the brain surface.
     */
    protected float maxRadius;

    /**
     * The sampling step size along each ray in the surface model.
     */
    protected float radiusStep;

    /**
     * The mean value taken from the sphere, updated periodically during iterations.
     */
    protected float lMean;

    /**
     * The inner radius of the unsharp mask, which evolves during iterations.
     */
    protected float innerRadius = 10.0f;

    /**
     * The outer radius of the unsharp mask, which evolves during iterations.
     */
    protected float outerRadius = 30.0f;

    /**
     * The mean scale of the unsharp mask with evolving inner and outer radii.
     */
    protected float meanScale =
            (1.0f / innerRadius + 1.0f / outerRadius) / 2.0f;

    /**
     * The scale span of the unsharp mask with evolving inner and outer radii.
     */
    protected float scaleSpan =
            6.0f / (1.0f / innerRadius - 1.0f / outerRadius);

    /**
     * The smallest of the voxel dimensions, in mm.
     */
    protected final float minVoxelSize;

    /**
     * Create the brain finding worker.
     *
     * @param organiserFrame        the ImageOrganiserFrame we're part of, or null if none.
     * @param source                the ImageViewer that contains the image to process, or null if the image is not
     *                              associated with a viewer.
     * @param progName              the name of the program, for including in messages.
     * @param worker                our owner if this is a sub-worker, or null if not a sub-worker.
     * @param image                 the image to process.
     * @param roiFile               the file to which the ROIs should be written, or null if no ROI file is to be
     *                              written.
     * @param correctUniformity     True if uniformity correction should be attempted on the image.
     * @param thresholdFraction     the threshold fraction of the maximum signal intensity; must be between 0 and 1
     *                              exclusive.
     * @param maxIterations         the maximum number of iterations to use in fitting the brain mask.
     * @param writeVrml             true if a VRML file is to be written.
     * @param maskImage             true if the image is to be masked (if it is writable).
     * @param checkSelfIntersection true if the program should check for self-intersecting ROIs.
     * @param verbose               true if the program should print progress information.
     * @throws InvalidArgumentException if the parameters to the program do not make sense.
     * @throws AlreadyProcessedException if automatic brain finding was skipped, eg because a ROI file already exists.
     */
    BrainFinderWorker(final ImageOrganiserFrame organiserFrame,
                      final ImageViewer source,
                      final String progName,
                      final MonitorWorker worker,
                      final ReadableImage image,
                      final File roiFile,
                      final boolean correctUniformity,
                      final float thresholdFraction,
                      final int maxIterations,
                      final boolean writeVrml,
                      final boolean maskImage,
                      final boolean checkSelfIntersection,
                      final boolean verbose)
            throws AlreadyProcessedException, InvalidArgumentException
    {
        super(organiserFrame, progName);

        // store useful parameters
        this.frame = organiserFrame;
        this.source = source;

        // Existing ROIs on the viewer must be unloaded first, because the found brain ROIs are
        // added to it at the end. If unloading is refused, construction fails.
        if ((this.source != null) &&
                (this.source instanceof CanAddROIToFrame) &&
                !((CanAddROIToFrame) this.source).unloadROIs(this.frame, false))
            throw new InvalidArgumentException("cannot proceed without unloading current ROIs");

        // All progress and cancellation checks go to the top-level worker, so sub-workers report
        // through their owner.
        this.worker = (worker == null) ? this : worker;
        this.image = image;

        // check the pixel data type, and store the image pixels
        this.pixelType = this.image.getPixelDataType();
        // Only pixel types stored as one array element per pixel are accepted. sampleVoxel and the
        // masking index pixels as a flat array of one value per voxel.
        if (this.pixelType.getArrayElementsPerPixel() != 1)
            throw new InvalidArgumentException(this.getProgName() + " doesn't work with " + this.pixelType.toString() + " images");

        // we take a copy of the pixels, because we are going to adjust them in place
        this.pixels = pixelType.copyPixels(this.image.getPix(true), null);

        this.correctUniformity = correctUniformity;
        this.thresholdFraction = thresholdFraction;

        // Both bounds are exclusive: 0 and 1 themselves are rejected.
        if ((thresholdFraction <= 0.0f) ||
                (thresholdFraction >= 1.0))
            throw new InvalidArgumentException("invalid threshold fraction value (" + thresholdFraction +
                    "): must be between 0 and 1 exclusive");

        this.writeVrml = writeVrml;
        this.maskImage = maskImage;
        this.maxIterations = maxIterations;
        this.checkSelfIntersection = checkSelfIntersection;
        this.verbose = verbose;

        // get image dimensions
        this.cols = this.image.getNCols();
        this.rows = this.image.getNRows();
        this.slices = this.image.getNSlices();
        if (this.image.getNDim() != 3)
            throw new InvalidArgumentException("brain finder only works with 3-dimensional images");
        // At least two slices are required, as well as three dimensions.
        if (this.slices < 2)
            throw new InvalidArgumentException("brain finder only works with 3-dimensional images");

        // check that the voxel sizes are set
        try
        {
            this.pixelWidth = this.image.getPixelXSize();
        }
        catch (final ParameterNotSetException e)
        {
            throw new InvalidArgumentException("pixel width is is unset");
        }

        try
        {
            this.pixelHeight = this.image.getPixelYSize();
        }
        catch (final ParameterNotSetException e)
        {
            throw new InvalidArgumentException("pixel height is unset");
        }

        try
        {
            this.sliceThickness = this.image.getPixelZSize();
        }
        catch (final ParameterNotSetException e)
        {
            throw new InvalidArgumentException("slice thickness is unset");
        }

        // Picks the smallest voxel edge; ties give the same value. For 1.0 x 1.0 x 3.0 mm it is
        // 1.0. This value is the sampling step for sphere tasks and for VRML colouring.
        if ((this.pixelWidth <= this.pixelHeight) && (this.pixelWidth <= this.sliceThickness))
            this.minVoxelSize = this.pixelWidth;

        else if ((this.pixelHeight <= this.pixelWidth) && (this.pixelHeight <= this.sliceThickness))
            this.minVoxelSize = this.pixelHeight;

        else
            this.minVoxelSize = sliceThickness;

        // create the ROI file writer, if an ROI file is to be written
        Writer tmpFw = null;
        if (roiFile != null)
        {
            try
            {
                // An existing ROI file is never overwritten without consent. Without a frame it is
                // kept and AlreadyProcessedException tells the caller to use those ROIs. With a
                // frame the user is asked; the default button is Cancel.
                if (roiFile.exists())
                {
                    if (this.frame == null)
                    {
                        System.out.println(this.getProgName() + ": ROI file " + roiFile.toString() + " already exists.");
                        System.out.println(this.getProgName() + ": skipping brain finding; using ROIs from file.");
                        throw new AlreadyProcessedException("ROI file " + roiFile.toString() + " already exists");
                    }

                    final Object[] options = {"Overwrite ROIs", "Cancel"};
                    final JOptionPane pane = new JOptionPane(new String[]{"ROI file already exists and may contain", "the brain outline or other ROIs."},
                            JOptionPane.ERROR_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
                            null, options, options[1]);
                    final JDialog dialog = pane.createDialog(this.frame, "ROI File Exists!");
                    dialog.pack();
                    dialog.setVisible(true);

                    // A null value means the dialog was closed without a choice, which is treated
                    // the same as Cancel.
                    if ((pane.getValue() == null) || ((String) pane.getValue()).equals("Cancel"))
                        throw new AlreadyProcessedException("ROI file " + roiFile.toString() + " already exists");

                    roiFile.delete();
                }
                // Called only so that an unusable path raises IOException, which is reported as
                // "couldn't create ROI file"; the result is unused.
                roiFile.getCanonicalPath();
                // OK, we can write that file
                try
                {
                    // The ROI file is written as UTF-8, falling back to the platform default
                    // encoding. The writer stays open until writeRois closes it.
                    tmpFw = new OutputStreamWriter(new FileOutputStream(roiFile), "UTF-8");
                }
                catch (final UnsupportedEncodingException e)
                {
                    tmpFw = new OutputStreamWriter(new FileOutputStream(roiFile));
                }
            }
            catch (final FileNotFoundException e)
            {
                // FileNotFoundException must be caught before IOException, its superclass. Both
                // give the same message.
                throw new InvalidArgumentException("couldn't create ROI file: " + e.getMessage(), e);
            }
            catch (final IOException e)
            {
                throw new InvalidArgumentException("couldn't create ROI file: " + e.getMessage(), e);
            }
        }
        this.roiWriter = tmpFw;
        this.roiFile = roiFile;

        if (verbose)
            System.out.println(this.getProgName() + ": processing a " +
                    this.cols + "x" + this.rows + "x" + this.slices + " image." );
        if (this.frame != null)
            this.frame.showStatus("processing a " +
                    this.cols + "x" + this.rows + "x" + this.slices + " image.");

        this.voxelCount = this.cols * this.rows * this.slices;
    } // BrainFinderWorker constructor

    /**
     * Runs the whole pipeline in this order: uniformity correction, sphere preparation, sphere
     * iteration, ROI extraction with in-place masking of the pixel copy, ROI file, VRML file,
     * write-back of the masked image, then loading the ROIs into the viewer. Each failure is
     * mapped to an ExitStatus with errorMessage set. A VRML write failure only sets errorMessage,
     * so the status stays NORMAL but done() still reports it.
     */
    @Override
    public ExitStatus doInBackground()
    {
        // Slightly below Thread.NORM_PRIORITY (5), so the long computation yields to the user
        // interface.
        Thread.currentThread().setPriority(4);
        // Only the top-level worker with a frame shows its own monitor. Sub-workers report through
        // their owner.
        if ((this.frame != null) && (this.worker == this))
        {
            this.indeterminateMonitor = new IndeterminateProgressMonitor(this.frame,
                    "Correcting uniformity ...", "Brain Finder");
        }

        try
        {
            this.correctUniformity();
            this.prepareSphere();

            // set the initial mean value from the sphere
            this.lMean = this.sphere.getLMean(); // initial value

            Twiddler twiddler = null;
            if (this.verbose)
            {
                // start the twiddler
                System.out.print(this.getProgName() + ": iterating ");
                twiddler = new Twiddler();
            }

            // now iterate the sphere model until it converges to the true brain surface
            int i = 0;
            try
            {
                // The post-increment passes 1..maxIterations to iterateSphere, so the last pass
                // uses the smallest radii. A maxIterations of zero or less runs no iterations at
                // all.
                while (!this.isCancelled() && (i++ < this.maxIterations))
                {
                    this.iterateSphere(this.sphere, i);

                    // occasionally provide some feedback on iteration
                    if (this.verbose &&
                            (i % BrainFinderWorker.twiddleInterval == 0))
                        twiddler.twiddle();
                    try
                    {
                        this.worker.checkCancelled("Done " + (i * 100 / this.maxIterations) + "%", i);
                    }
                    catch (CancelledException e)
                    {
                        this.errorMessage = "cancelled";
                        return ExitStatus.CANCELLED_BY_USER;
                    }
                } // iterate
            } // try
            catch (final InvalidImageException e)
            {
                this.errorMessage = e.getMessage();
                return ExitStatus.INVALID_ARGUMENT;
            }

            if (this.verbose)
            {
                twiddler.done();
            }

            // extract ROIs at the sphere surface
            final List<ROI> rois =
                    extractRois((float) (Math.min(Math.min(this.pixelWidth, this.pixelHeight), this.sliceThickness) * 1.5));
            // With no ROIs, nothing is written to the ROI or VRML files and the image is not
            // updated, although the pixel copy has already been zeroed slice by slice.
            if (rois.size() == 0)
            {
                this.errorMessage = "no brain ROIs found - try adjusting settings";
                return ExitStatus.NON_SPECIFIC_ERROR;
            }
            // ROIs are written before the VRML file and the image write-back, so a VRML failure
            // never loses the ROI file. The VRML colours sample the pixel copy after createRois
            // has masked it.
            try
            {
                this.writeRois(rois);
                this.writeVrmlFile();
                // The pixels written back carry both the masking from createRois and any
                // uniformity correction applied to the copy.
                this.maskImage();

                // add the ROIs to the source image
                if (this.source != null && this.source instanceof CanAddROIToFrame)
                {
                    this.source.setSliceEnabled(false);
                    try
                    {
                        ((CanAddROIToFrame) this.source).addROIs(rois);
                    }
                    catch (ROIException e)
                    {
                        this.errorMessage = "couldn't load ROIs: " + e.getMessage();
                        return ExitStatus.ROI_ERROR;
                    }
                }
            }
            catch (final ROIException e)
            {
                this.errorMessage = e.getMessage();
                return ExitStatus.ROI_ERROR;
            }
        } // try
        catch (final IOException e)
        {
            this.errorMessage = e.getMessage();
            return ExitStatus.IO_ERROR;
        }
        catch (final InvalidImageException e)
        {
            this.errorMessage = e.getMessage();
            return ExitStatus.INTERNAL_ERROR;
        }
        catch (final ROIException e)
        {
            this.errorMessage = e.getMessage();
            return ExitStatus.ROI_ERROR;
        }
        catch (final CancelledException e)
        {
            this.errorMessage = "cancelled";
            return ExitStatus.CANCELLED_BY_USER;
        }
        catch (final OutOfMemoryError e)
        {
            this.errorMessage = "not enough memory - " +
                    "contact support for information about how to increase the amount of memory " +
                    "available to Jim";
            return ExitStatus.OUT_OF_MEMORY;
        }
        catch (final Throwable e)
        {
            ErrorReporter.report(e);
            this.errorMessage = e.toString();
            return ExitStatus.INTERNAL_ERROR;
        }
        finally
        {
            // Runs on every return path, including the early returns inside the try.
            if ((this.roiWriter != null) && !this.roisWritten)
            {
                try
                {
                    this.roiWriter.close();
                }
                catch (final IOException e)
                {
                    // nothing more can be done with this file
                }
                this.roiFile.delete();
            }
            if (this.indeterminateMonitor != null)
            {
                this.indeterminateMonitor.close();
                this.indeterminateMonitor = null; // free the resources associated with this
            }
        }

        // return OK
        return ExitStatus.NORMAL;
    } // doInBackground (in BrainFinderWorker)

    /**
     * Re-enables the frame on the event thread. A null errorMessage means success; the
     * confirmation dialog appears only for a BrainFinderFrame that was not cancelled.
     */
    @Override
    public void done()
    {
        if (this.frame != null)
        {
            if (this.source != null)
                this.frame.readyCursors();

            this.frame.setEnabled(true);
            this.frame.showStatus("brain found");
        }

        super.done();

        if (this.errorMessage == null)
        {
            // reached the end ...
            if (!this.isCancelled() && this.frame != null && this.frame instanceof BrainFinderFrame)
            {
                Beep.boop();
                JOptionPane.showMessageDialog(this.frame,
                        new String[]{"Brain has been found. Please review the brain", "outline (if required) before calculating the BPF."},
                        "Brain found",
                        JOptionPane.INFORMATION_MESSAGE);
            }

        } // if no error
        else
        {
            if (this.frame != null)
            {
                this.frame.showStatus(this.errorMessage);
                this.frame.showError(this.errorMessage);
            }
        } // else error
    } // done() method (in BrainFinderWorker)

    /**
     * Prepare the sphere.
     */
    abstract void prepareSphere();

    /**
     * Deform the sphere given the current image data.
     * Thread-pool implementation of sphere iteration.
     *
     * @param sphere    the sphere to iterate.
     * @param iteration the iteration number, used to update the unsharp mask radii.
     */
    @SneakyThrows
    final void iterateSphere(final TessellatedSphere sphere, final int iteration)
    {
        // set up the thread pool for the computation
        final int nVertices = sphere.getVertexCount();
        // These per-vertex arrays are computed once, from the mesh as it stands before this pass.
        // Every task reads the same snapshot. Moved positions go only into newCoordinates, so no
        // task sees another's moves within a pass.
        final int[][] adjacentVertices = sphere.getAdjacentVerticesIndexedArray();
        final Vector3f[] normals = sphere.recalculateNormals();
        final float[] curvatures = sphere.getRadiiOfCurvature();
        final Point3f[] newCoordinates = new Point3f[nVertices];
        
        int nThreads = Runtime.getRuntime().availableProcessors();
        // a single thread is used
        nThreads = 1;

        SphereSampleThread sampleThread;
        List<SphereSampleThread> sampleThreadList;
        try
        {
            final ExecutorService pool = Executors.newFixedThreadPool(nThreads);
            // Vertices are split into contiguous ranges [start, end) of ceil(n / tasks). For
            // example, 10 vertices over 3 tasks gives 4, 4 and 2. The clamp below stops the last
            // range at nVertices, and each task writes only its own slots of newCoordinates.
            final int nVerticesPerThread = (int) Math.ceil((double) nVertices / nThreads);
            sampleThreadList = new LinkedList<>();
            for (int start = 0; start < nVertices; start += nVerticesPerThread)
            {
                int end = start + nVerticesPerThread;
                if (end > nVertices)
                    end = nVertices;

                // create and submit a task for this range of vertices
                sampleThread = createSliceTask(sphere, start, end, adjacentVertices, normals, curvatures, newCoordinates);
                sampleThreadList.add(sampleThread);
                pool.submit(sampleThread);
            } // for each vertex
            pool.shutdown();
            // Waits up to 60 minutes for all tasks. An interrupt while waiting is reported as
            // cancellation.
            pool.awaitTermination(60L, TimeUnit.MINUTES);

            // check for exceptions in the threads
            for (final SphereSampleThread t : sampleThreadList)
                if (t.error != null)
                    throw t.error;
        } // try
        catch (final InterruptedException e)
        {
            throw new CancelledException("brain finding was interrupted because it was taking too long");
        }

        // update the sphere coordinates
        sphere.setCoordinates(0, newCoordinates);

        // update the radius of the unsharp mask for the next pass
        this.innerRadius = this.innerRadiusAt(iteration);
        this.outerRadius = this.outerRadiusAt(iteration);
        // With inner 10 and outer 30: meanScale = (0.1 + 0.0333) / 2 ≈ 0.0667 and scaleSpan = 6 /
        // (0.1 - 0.0333) = 90. These match the field initialisers, which equal the radii at
        // iteration 0.
        this.meanScale = (1.0f / this.innerRadius + 1.0f / this.outerRadius) / 2.0f;
        this.scaleSpan = 6.0f / (1.0f / this.innerRadius - 1.0f / this.outerRadius);

        // update the mean every 50 iterations
        if (iteration % 50 == 0)
        {
            this.lMean = sphere.getLMean(); // update
        }
    } // iterateSphere method (in BrainFinderWorker)

    /**
     * Create a new SphereSampleThread to sample the image along vertex normals.
     *
     * @param sphere           the sphere to iterate.
     * @param startVertexIndex the index of the first vertex to move.
     * @param endVertexIndex   the index of the last vertex to move plus 1.
     * @param adjacentVertices the indexed arrays of adjacent vertices.
     * @param normals          the normals to each vertex.
     * @param curvatures       the curvatures (radii of curvature) at each vertex.
     * @param newCoordinates   the array to populate with the coordinates of moved vertices.
     * @return the new thread to execute.
     */
    protected SphereSampleThread createSliceTask(final TessellatedSphere sphere,
                                                 final int startVertexIndex,
                                                 final int endVertexIndex,
                                                 final int[][] adjacentVertices,
                                                 final Vector3f[] normals,
                                                 final float[] curvatures,
                                                 final Point3f[] newCoordinates)
    {
        // Values are copied into the task when it is created. lMean, meanScale and scaleSpan
        // therefore come from the end of the previous iteration, or from the field initialisers
        // (inner 10, outer 30) on the first pass. The radius update in iterateSphere happens only
        // after all tasks finish.
        return new SphereSampleThread(this.pixels,
                this.pixelType,
                this.cols,
                this.rows,
                this.slices,
                this.pixelWidth,
                this.pixelHeight,
                this.sliceThickness,
                sphere,
                adjacentVertices,
                normals,
                curvatures,
                this.maxRadius,
                this.radiusStep,
                this.smoothing,
                this.minVoxelSize,
                this.thresholdFraction,
                this.lMean,
                this.meanScale,
                this.scaleSpan,
                startVertexIndex,
                endVertexIndex,
                newCoordinates);
    } // createSliceTask method

    /**
     * Calculate the inner radius of the spherical unsharp mask for a given iteration.
     *
     * @param iteration the iteration number.
     * @return the radius.
     */
    protected float innerRadiusAt(final int iteration)
    {
        // A linear ramp from radiusRangeHigh/2 down to radiusRangeLow/2. The float operand keeps
        // the division in floating point. With maxIterations = 1000: iteration 0 gives 10, 500
        // gives 7.5, and 1000 gives 5.
        return (radiusRangeHigh - (radiusRangeHigh - radiusRangeLow) * iteration / this.maxIterations) / 2.0f;
    }

    /**
     * Calculate the outer radius of the spherical unsharp mask for a given iteration.
     *
     * @param iteration the iteration number.
     * @return the radius.
     */
    protected float outerRadiusAt(final int iteration)
    {
        // The same ramp as innerRadiusAt, scaled by 1.5 instead of 0.5, so the outer radius is
        // always three times the inner. With maxIterations = 1000: iteration 0 gives 30, 500 gives
        // 22.5, and 1000 gives 15.
        return (radiusRangeHigh - (radiusRangeHigh - radiusRangeLow) * iteration / this.maxIterations) * 1.5f;
    }

    /**
     * Correct the image for uniformity.
     *
     * @throws InvalidImageException if the correction could not be performed.
     * @throws CancelledException    if the worker was cancelled.
     * @throws IOException           if an I/O error occurs.
     */
    protected void correctUniformity()
            throws InvalidImageException, CancelledException, IOException
    {
        if (this.correctUniformity)
        {
            // The dimensions are ordered slowest-varying first, matching the flat index slice *
            // rows * cols + row * cols + col used in sampleVoxel.
            final int[] dims = {this.slices, this.rows, this.cols}; // slowest first
            // A temporary in-memory image holding the uncorrected copy; try-with-resources closes
            // it on every path.
            try (final UNCImage uncImage = new UNCImage(UNCPixFormat.getInstance(this.pixelType), 3, dims))
            {
                // set the voxel sizes
                uncImage.setPixelXSize(this.pixelWidth);
                uncImage.setPixelYSize(this.pixelHeight);
                uncImage.setPixelZSize(this.sliceThickness);
                uncImage.putPix(this.pixels, // put NON-uniformity-corrected pixels into the temp image
                        true);
                final UnicorrWorker uniformityWorker =
                        new UnicorrWorker(this.getProgName(),
                                uncImage,
                                this.frame,
                                this.worker,
                                uniformityOrder,
                                null,
                                null,
                                null,
                                uniformityIterations,
                                this.verbose);
                // get() blocks this worker until the correction finishes. The sub-worker reports
                // progress and cancellation through this.worker.
                uniformityWorker.execute();
                try
                {
                    final ExitStatus status = uniformityWorker.get();
                    // Cancellation propagates as CancelledException. Any status other than NORMAL
                    // or CANCELLED_BY_USER aborts with InternalError, which reaches
                    // doInBackground's Throwable handler.
                    switch (status)
                    {
                        case CANCELLED_BY_USER:
                            throw new CancelledException();

                        case NORMAL:
                            // continue ...
                            break;

                        default:
                            throw new InternalError("uniformity correction failed: " +
                                    uniformityWorker.errorMessage);

                    } // switch on status
                } // try
                catch (final InterruptedException | CancellationException e)
                {
                    // being interrupted here is really being cancelled (e.g. because the calling worker was cancelled)
                    throw new CancelledException();
                }
                catch (final ExecutionException e)
                {
                    throw new InternalError("uniformity correction failed: " +
                            e.getMessage(), e);
                }

                // we're back - get the bias field and use it
                try (final ReadableImage biasField = uniformityWorker.getBiasField())
                {
                    // The bias field is read as floats. pix[z] shares the flat voxel index of
                    // this.pixels, and each voxel is divided by its bias value in place.
                    final float[] pix = (float[]) biasField.getPix(true); // get floating point pixel data
                    // apply the bias field to the source image
                    final int pixelsNCols = this.pixelType.getNPixels(this.pixels);
                    double adjustedIntensity;
                    for (int z = 0; z < pixelsNCols; z++)
                    {
                        adjustedIntensity = this.pixelType.getDoubleValue(this.pixels, z) / pix[z];
                        this.pixelType.setValue(this.pixels, z, adjustedIntensity);
                    }
                }
                catch (final InvalidImageException e)
                {
                    throw new InvalidImageException("uniformity correction failed: " +
                            e.getMessage(), e);
                }
            } // try
            catch (final InvalidArgumentException e)
            {
                throw new InternalError("uniformity correction failed: " +
                        e.getMessage(), e);
            }
        } // if correct Uniformity
    } // correctUniformity method (in BrainFinderWorker)

    /**
     * Write the VRML file if we should.
     * <p>
     * The sphere is subdivided until it has more than 5120 triangles before writing.
     */
    protected void writeVrmlFile()
    {
        if (this.writeVrml)
        {
            try
            {
                String baseFileName;
                if (this.image != null)
                    baseFileName = this.image.getSuggestedFileName();
                else
                    baseFileName =
                            this.source.getTitle();

                final String vrmlFileName = ImageName.addExtension(baseFileName, "wrl");
                if (this.frame != null)
                    this.frame.showStatus("writing brain shape to " + vrmlFileName);
                else
                    System.out.print(this.getProgName() + ": writing brain shape to " + vrmlFileName + " ...");

                // make sure file doesn't exist
                final File vrmlFile = new File(vrmlFileName);
                // Called only so that an unusable path raises IOException before any work is done;
                // the result is unused.
                vrmlFile.getCanonicalPath();
                if (vrmlFile.exists())
                    vrmlFile.delete();

                // sub-divide the spherical mesh until it has more than 5120 triangles
                TessellatedSphere subdividedSphere = this.sphere.tessellate();
                // At least one tessellation is always applied, then more until the count exceeds
                // 5120.
                while (subdividedSphere.getNTriangles() <= 5120)
                    subdividedSphere = subdividedSphere.tessellate();

                // refit the subdivided sphere, then colour its vertices
                this.lMean = subdividedSphere.getLMean(); // initial value
                final int colourIterationCount = 20;
                for (int i = 0; i < colourIterationCount; i++)
                    this.iterateSphere(subdividedSphere, i);
                colourVertices(subdividedSphere,
                        this.pixels,
                        this.pixelType,
                        this.minVoxelSize,
                        this.cols,
                        this.rows,
                        this.slices,
                        this.pixelWidth,
                        this.pixelHeight,
                        this.sliceThickness);

                try (final VRMLWriter vrmlWriter = new VRMLWriter(vrmlFile))
                {
                    vrmlWriter.writeVRML(subdividedSphere);
                }

                if (this.frame != null)
                    this.frame.showStatus("brain shape written to " + vrmlFileName);
                else System.out.println(" done.");
            } // try
            catch (final IOException e)
            {
                this.errorMessage = "could not write VRML file: " + e.getMessage();
            }
            catch (final InvalidImageException e)
            {
                this.errorMessage = "could not write VRML file: " + e.getMessage();
            }
        } // if writeVrml
    } // writeVrmlFile method (in BrainFinderWorker)

    /**
     * Write out the list of ROIs to the stored file.
     *
     * @param rois the List of ROI to write.
     * @throws ROIException if there was a problem writing the ROIs.
     */
    protected void writeRois(final List<ROI> rois)
            throws ROIException
    {
        if (this.roiWriter != null)
        {
            try
            {
                ROI.write(rois, this.roiWriter, "Created by BrainFinder", null,
                        this.cols, this.rows, this.pixelWidth, this.pixelHeight,
                        this.pixelType, null);
                this.roiWriter.close();
                this.roisWritten = true;
            }
            catch (final IOException e)
            {
                throw new ROIException("couldn't write ROIs: " + e.getMessage() + ".");
            }
        }
    } // writeRois method (in BrainFinderWorker)

    /**
     * Mask the image if required.
     *
     * @throws InvalidImageException if the image cannot be masked.
     */
    protected void maskImage()
            throws InvalidImageException
    {
        if (this.maskImage)
        {
            if (this.image != null)
                if (this.image instanceof WritableImage)
                    try
                    {
                        ((WritableImage) this.image).putPix(this.pixels, true);
                    }
                    catch (final InvalidImageException e)
                    {
                        throw new InvalidImageException("couldn't mask image: " + e.getMessage());
                    }
        }
    } // maskImage() method (in BrainFinderWorker)

    /**
     * Colour vertices, using an averaging method.
     *
     * @param sphere         the sphere whose vertices are coloured.
     * @param pixels         the source image pixel data.
     * @param pixelType      the source image type.
     * @param stepSize       the step with which to sample voxels along the normal.
     * @param nCols          the number of voxel columns in the source image.
     * @param nRows          the number of voxel rows in the source image.
     * @param nSlices        the number of slices in the source image.
     * @param pixelWidth     the voxel width in mm.
     * @param pixelHeight    the voxel height in mm.
     * @param sliceThickness the voxel slice thickness in mm.
     */
    private static void colourVertices(final TessellatedSphere sphere,
                                       final Object pixels,
                                       final PixelDataType pixelType,
                                       final float stepSize,
                                       final int nCols,
                                       final int nRows,
                                       final int nSlices,
                                       final float pixelWidth,
                                       final float pixelHeight,
                                       final float sliceThickness)
    {
        final int nVertices = sphere.getVertexCount();

        // colour the vertices in an averaging fashion
        final Vector3f[] normals = sphere.recalculateNormals();
        // Java zero-fills the array, so each entry starts as an empty sum.
        final float[] vertexRs = new float[nVertices];
        int col, row, slice;
        final Point3f coord = new Point3f();
        int sampleCount;
        final int nSamples = 10;
        final Vector3f stepVector = new Vector3f();
        for (int vertexIdx = 0; vertexIdx < nVertices; vertexIdx++)
        {
            // calculate the trial step
            sphere.getCoordinate(vertexIdx, coord);

            col = (int) ROI.mmPosToPix(coord.x, pixelWidth, nCols);
            row = (int) ROI.mmPosToPix(coord.y, pixelHeight, nRows);
            slice = (int) ROI.mmPosToPix(coord.z, sliceThickness, nSlices);
            stepVector.set(normals[vertexIdx]);
            // Samples step opposite the normal by minVoxelSize. Ten samples at 1 mm cover 0 to 9
            // mm from the vertex. Samples outside the volume count as 0 through sampleVoxel.
            stepVector.scale(-1.0f * stepSize);

            // sample along the normal
            for (sampleCount = 0; sampleCount < nSamples; sampleCount++)
            {
                vertexRs[vertexIdx] += sampleVoxel(coord, pixels, pixelType, nCols, nRows, nSlices, pixelWidth, pixelHeight, sliceThickness);
                coord.add(stepVector);
            } // for each sample
            vertexRs[vertexIdx] /= (float) nSamples;
        } // for each vertex

        // normalise colours to [0,1]
        float rMin = Float.MAX_VALUE;
        float rMax = -Float.MAX_VALUE;
        for (final float v : vertexRs)
        {
            if (v < rMin)
                rMin = v;
            if (v > rMax)
                rMax = v;
        }
        // Colours are stretched so that the darkest vertex mean maps to 0 and the brightest to 1,
        // as the float Color constructor requires values in [0, 1].
        final float rRange = rMax - rMin;

        // assign these colours to the vertices
        final Color3b colour = new Color3b();
        for (int vertexIdx = 0; vertexIdx < nVertices; vertexIdx++)
        {
            // assign greyscale colour to this vertex
            final float rel_intensity = (vertexRs[vertexIdx] - rMin) / rRange;
            colour.set(new Color(rel_intensity, rel_intensity, rel_intensity));
            sphere.setVertexColor(colour, vertexIdx);
        } // for each vertex
    } // colourVertices() method (in BrainFinderWorker)

    /**
     * Return the value of a voxel, or zero if coordinates outside array bounds.
     *
     * @param coord          the coordinates of the voxel, in mm.
     * @param pixels         the pixel data.
     * @param pixelType      the PixelDataType that describes the pixelData.
     * @param nCols          the number of columns in the image data.
     * @param nRows          the number of rows in the image data.
     * @param nSlices        the number of slices in the image data.
     * @param pixelWidth     the pixel width in mm.
     * @param pixelHeight    the pixel height in mm.
     * @param sliceThickness the slice thickness in mm.
     * @return the value of the pixel.
     */
    protected static float sampleVoxel(final Point3f coord,
                                       final Object pixels,
                                       final PixelDataType pixelType,
                                       final int nCols,
                                       final int nRows,
                                       final int nSlices,
                                       final float pixelWidth,
                                       final float pixelHeight,
                                       final float sliceThickness)
    {
        final int col = (int) ROI.mmPosToPix(coord.x, pixelWidth, nCols);
        final int row = (int) ROI.mmPosToPix(coord.y, pixelHeight, nRows);
        final int slice = (int) ROI.mmPosToPix(coord.z, sliceThickness, nSlices);
        // The (int) cast truncates toward zero, so a position between -1 and 0 becomes index 0 and
        // is treated as inside the volume.
        if ((col < 0) || (col >= nCols) ||
                (row < 0) || (row >= nRows) ||
                (slice < 0) || (slice >= nSlices))
            return 0.0f;
        // The layout is slice-major. For 256 x 256 slices, slice 2, row 3, col 4 is 2*65536 +
        // 3*256 + 4 = 131844.
        return (float) pixelType.getDoubleValue(pixels, slice * nRows * nCols + row * nCols + col);
    } // sampleVoxel() method (in BrainFinderWorker)

    /**
     * Creates the ROIs at the surface of the brain sphere, masking the image pixels with them.
     *
     * @param pixelMargin the margin passed to the sphere when extracting ROIs.
     * @return the list of ROIs.
     * @throws ROIException if there was a problem creating the ROIs.
     */
    List<ROI> extractRois(final float pixelMargin)
            throws ROIException
    {
        // Masks the pixel copy while extracting, with a statistics threshold of 0.0.
        return createRois(this.sphere, pixelMargin, true, 0.0);
    }

    /**
     * Creates ROIs for the sphere's outline.
     * <p>
     * Also, optionally masks slices by the ROIs.
     *
     * @param sphere         the model of the brain
     * @param pixelMargin    the margin passed to the sphere when extracting ROIs.
     * @param maskSlices     true to mask the slices by the generated ROIs.
     * @param statsThreshold the threshold passed to the ROI statistics.
     * @return a list of ROIs, for each slice, that outline the modelled brain surface.
     * @throws ROIException if there was a problem creating the ROIs.
     */
    protected final List<ROI> createRois(final TessellatedSphere sphere,
                                         final float pixelMargin,
                                         final boolean maskSlices,
                                         final double statsThreshold)
            throws ROIException
    {
        if (this.verbose)
        {
            System.out.print(this.getProgName() + ": creating ROIs ...");
        }

        // extract ROIs at the sphere surface
        final List<ROI> rois = new ArrayList<>(this.slices);
        List<ROI> sliceRois;
        for (int slice = 0; slice < this.slices; slice++)
        {
            // Cuts the sphere at the mm position of the slice centre, pixel position slice + 0.5.
            sliceRois = sphere.getROIs((float) ROI.pixPosToMm(slice + 0.5,
                            this.slices,
                            this.sliceThickness),
                    pixelMargin);

            for (final ROI roi : sliceRois)
            {
                // The cast relies on getROIs returning IrregularROI instances. The first
                // self-intersection aborts the run, leaving earlier slices already masked.
                if (this.checkSelfIntersection && ((IrregularROI) roi).selfIntersects())
                {
                    throw new ROIException("self-intersecting ROIs detected in slice " +
                            Integer.toString(slice + 1));
                }

                // The slice index is zero-based here; messages show slice + 1.
                roi.setSlice(slice);
                rois.add(roi);
            }

            // mask this slice
            if (maskSlices)
            {
                // A slice with no ROIs is zeroed entirely: its cols * rows voxels start at offset
                // cols * rows * slice. For 256 x 256 slices, slice 3 starts at 196608 and covers
                // 65536 voxels.
                if ((sliceRois == null) || (sliceRois.size() == 0))
                    this.pixelType.scale(this.pixels, 0.0, this.cols * this.rows * slice, this.cols * this.rows);
                else
                    ROI.getStats(sliceRois,
                            this.pixels, this.pixelType,
                            this.cols, // number of voxels per row
                            this.rows, // number of voxels per column
                            this.cols * this.rows * slice, // offset of first voxel in pixels array
                            this.pixelWidth, this.pixelHeight, // size in mm of voxels of pixels array
                            CombineMode.XOR, // we xor so that ROIs with holes get masked properly
                            MaskAction.MASK_OUTSIDE, // mask outside the ROIs, not inside
                            MaskMode.HALF,
                            statsThreshold,
                            null);
            }
            
            // update any monitors of our progress
            this.worker.checkCancelled("Slice " + Integer.toString(slice + 1), slice);
        } // for each slice

        if (this.verbose)
            System.out.println(" done.");

        return rois;
    } // createRois (in BrainFinderWorker)

} // BrainFinderWorker class
