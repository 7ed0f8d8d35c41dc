package com.velsavia.apps.diffusion;

import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.optimization.CostFunction;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * A class implementing a cost function wrapper for the diffusion-weighted warp correction. It is responsible for
 * carrying out the resampling necessary to minimise the function, and generating the metric, which is the
 * mutual information between the reference image and the warped diffusion-weighted images.
 */
class WarpCostFunction implements CostFunction
{
    private final float[][] vectors; // original, unwarped, vectors
    private final float[] reference; // the reference image (a float array)

    /** the weights for the two multi-channel joint histograms */
    private final float weightOne, weightTwo;

    /** a mask, or null if no mask is being used */
    private final BitSet mask;

    /** the parent worker */
    final WarpCorrectionWorker worker;

    /** the warp model used to re-sample the data */
    private final SliceCorrection warpModel;

    /** an object used to carry out the re-sampling and warping */
    private final WarpResampler transformer;

    /** the 3D+t array of warped data, one 3D spatial dataset for each MR image */
    private final float[][] warpedData; // the output of the warp correction

    /** the list of affine transforms for each slice */
    private final AffineTransform3D[] transforms;

    /** the diffusion frame used for reporting status as the fit progresses, or null */
    private final DiffusionFrame listener;

    /** the number of cost function evaluations so far */
    int evaluations;

    /**
     * Instantiate an instance.
     *
     * @param worker        the parent worker.
     * @param vectors       the vectors for each image.
     * @param warpModel     the warp model for the fitting.
     * @param transforms    a list of affine transforms to perform on each slice.
     * @param nCols         the number of columns in the 3D images.
     * @param nRows         the number of rows in the 3D images.
     * @param nSlices       the number of slices in the 3D images.
     * @param nWeightings   the number of diffusion weightings (i.e. the number of 3D images).
     * @param mask          the mask.
     * @param reference     the reference image.
     * @param data          the phase-encoded direction.
     * @param weightOne     the weight to use for joint histogram one.
     * @param weightTwo     the weight to use for joint histogram two.
     * @param listener      the diffusion frame for reporting status as the fit progresses, or null.
     */
    WarpCostFunction(final WarpCorrectionWorker worker,
                     final float[][] vectors,
                     final float[] reference,
                     final float weightOne, final float weightTwo,
                     final int nCols,
                     final int nRows,
                     final int nSlices,
                     final int nWeightings,
                     final BitSet mask,
                     final PhaseEncodedDirection data,
                     final SliceCorrection warpModel,
                     final DiffusionFrame listener,
                     final AffineTransform3D[] transforms)
    {
        this.worker = worker;
        this.evaluations = 0;
        this.vectors = vectors;
        this.reference = reference;
        this.weightOne = weightOne;
        this.weightTwo = weightTwo;
        this.mask = mask;
        this.warpModel = warpModel;
        this.transforms = transforms;
        this.listener = listener;

        // One row per diffusion-weighted image, not per acquired image: b0 images get no row, so
        // nWeightings must be at least the number of weighted vectors in the worker's
        // gradientVectors.
        this.warpedData = new float[nWeightings][nCols * nRows * nSlices];
        this.transformer = new WarpResampler(nCols,
                                             nRows,
                                             nSlices,
                                             this.worker.pixelXSize,
                                             this.worker.pixelYSize,
                                             this.worker.pixelZSize,
                                             data,
                                             warpModel,
                                             transforms);

        // The header is printed once here so that its columns line up with the rows
        // printParameters writes during eval.
        if (this.worker.verbose) {
            printHeader();
        }

    } // constructor

    /**
     * Method to evaluate the negative of the multi-channel mutual information, for a given array of parameters.
     *
     * @param params an array of floats representing the parameter values to try.
     * @param deriv  not used in this implementation.
     * @return - the negative of the multi-channel mutual information between the two images.
     */
    @Override
    public float eval(float[] params,
                      boolean deriv)
      throws CancelledException
    {
        // Counts every call, including ones later cancelled; the count drives both the status text
        // and the every-20th verbose print.
        this.evaluations++;
        if (this.listener != null)
            this.listener.showStatus("finding warps; similarity evaluation " + Integer.toString(this.evaluations));

        // get the number of processors available to us
        final int availableProcessors = Runtime.getRuntime().availableProcessors();

        // work out the warped data, one diffusion-weighted image at a time,
        // using at most one thread per available processor
        final List<MatrixWorkerThread> threadList = new LinkedList<>();
        // Kept apart from imageIndex because b0 images are skipped. Rows of warpedData are
        // therefore packed with no gaps, while vectors and gradientVectors are still indexed by
        // imageIndex.
        int warpedDataIndex = 0;
        for (int imageIndex = 0; imageIndex < this.worker.gradientVectors.length; imageIndex++) {
            // only do this for non-b0 (diffusion weighted) images
            worker.checkCancelled();
            final float[] gradV = this.worker.gradientVectors[imageIndex];
            if (!WarpCorrectionWorker.isDiffusionWeighted(this.worker.gradientVectors[imageIndex]))
                continue; // skip a b0 image

            // Limits the threads in flight to the processor count. It always waits on the oldest
            // thread, not whichever finishes first, so one slow image can hold back the launch of
            // the next.
            while (threadList.size() >= availableProcessors) {
                // not allowed to launch any more threads, so wait for one of the existing threads to complete

                // wait for the first thread in the list to complete
                try {
                    MatrixWorkerThread thread = threadList.get(0);
                    thread.join();
                    // A thread that ended with any status other than NORMAL aborts the whole
                    // evaluation. The CancelledException is not caught by the catch below, so it
                    // leaves eval.
                    if (thread.status != ExitStatus.NORMAL)
                        throw new CancelledException("cancelled: " + thread.label);
                } catch (CancellationException | InterruptedException e) {
                    // After an interrupt the thread is still removed from the list, and launching
                    // carries on.
                    System.err.println(worker.getProgName() + ": interrupted!");
                }
                // remove the now-completed thread from the list
                threadList.remove(0);
            }

            // OK - we have a free thread: create a new thread and start it.
            // get the diffusion-weighted data to be warped
            final MatrixWorkerThread thr = new MatrixWorkerThread(transformer,
                                                                  this.vectors[imageIndex],
                                                                  this.worker.nCols, this.worker.nRows,
                                                                  gradV,
                                                                  imageIndex,
                                                                  params,
                                                                  warpedData[warpedDataIndex]);
            thr.start();
            threadList.add(thr);
            warpedDataIndex++; // do next diffusion-weighting
        }
        // wait for all remaining threads to complete
        while (threadList.size() > 0) {
            try {
                // As above, a thread that ended with any status other than NORMAL aborts the
                // whole evaluation.
                MatrixWorkerThread thread = threadList.get(0);
                thread.join();
                if (thread.status != ExitStatus.NORMAL)
                    throw new CancelledException("cancelled: " + thread.label);
            } catch (CancellationException | InterruptedException e) {
                System.err.println(this.worker.getProgName() + ": interrupted!");
            }
            // remove the now-completed thread from the list
            threadList.remove(0);
        }

        // Re-checked before the mutual-information step, so a cancel during the last batch of
        // threads is not followed by a full similarity computation.
        this.worker.checkCancelled();

        // compute the multi-channel mutual information
        final float cost = -RegisterWorker.multiChannelMutualInformation(this.reference,
                                                                         this.warpedData,
                                                                         this.mask, // may be null
                                                                         0.0f,
                                                                         this.weightOne,
                                                                         0.0f,
                                                                         this.weightTwo);
        // The cost is the negated mutual information, so that minimising it maximises similarity;
        // -cost prints the mutual information itself, on evaluations 20, 40, 60 and so on.
        if (this.worker.verbose && (this.evaluations % 20 == 0))
            printParameters(params, -cost);

        return cost;

    } // WarpCostFunction.eval()

    @Override
    public int getNVars()
    {
        // Each term has shift, shear and scale along Gx, Gy and Gz, in that order; for example 3
        // terms give 27 parameters. printHeader and printParameters rely on the same 9-per-term
        // layout.
        return 9 * this.warpModel.getParameterCount(); // 9 parameters for each term of the warp model

    } // WarpCostFunction.getNVars()

    // verbose output methods

    void printHeader()
    {
        // i % 9 picks the shift/shear/scale and gradient label, and i / 9 picks the term suffix
        // (c), (l) or (q). Terms from the fourth onward get no suffix.
        for (int i = 0; i < this.warpModel.getParameterCount() * 9; i++) {
            StringBuilder s;
            switch (i % 9) {
                case 0:
                    s = new StringBuilder("Shift/Gx");
                    break;
                case 1:
                    s = new StringBuilder("Shift/Gy");
                    break;
                case 2:
                    s = new StringBuilder("Shift/Gz");
                    break;
                case 3:
                    s = new StringBuilder("Shear/Gx");
                    break;
                case 4:
                    s = new StringBuilder("Shear/Gy");
                    break;
                case 5:
                    s = new StringBuilder("Shear/Gz");
                    break;
                case 6:
                    s = new StringBuilder("Scale/Gx");
                    break;
                case 7:
                    s = new StringBuilder("Scale/Gy");
                    break;
                case 8:
                    s = new StringBuilder("Scale/Gz");
                    break;
                default:
                    throw new InternalError("bad switch: arg idx=" + i);
            }
            switch (i / 9) {
                case 0:
                    s.append("(c)");
                    break;
                case 1:
                    s.append("(l)");
                    break;
                case 2:
                    s.append("(q)");
                    break;
            }
            System.out.printf("%12s", s);
        }
        System.out.printf("%12s%n", " Similarity");

    } // WarpCostFunction.printHeader()

    void printParameters(final float[] parameters,
                         final float cost)
    {
        // Assumes parameters holds at least 9 × nTerms values, in the layout used by getNVars.
        for (int i = 0; i < this.warpModel.getParameterCount() * 9; i++)
            System.out.printf(" %+11.4f", parameters[i]);

        System.out.printf(" %+10.6f%n", cost);

    } // WarpCostFunction.printParameters()

} // class WarpCostFunction
