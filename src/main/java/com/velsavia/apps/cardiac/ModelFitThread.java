package com.velsavia.apps.cardiac;

import com.velsavia.apps.perfusion.AbstractDynamicContrastResult;
import com.velsavia.apps.perfusion.ArterialInputFunction;
import com.velsavia.apps.perfusion.DCEMRIModel;
import com.velsavia.dynamic.AutoCorrelationEstimate;
import com.velsavia.fourier.FitException;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

/**
 * A thread to fit a pharmacokinetic model to dynamic MRI data.
 * <p>
 * It's a thread so that it can be cancelled.
 */
class ModelFitThread extends CancellableThread
{
    final String label;
    private final DCEMRIModel model;
    private final float[] deltaR1;
    private final int startFrame;
    private final int endFrame;
    private final boolean correctSaturation;
    private final double repetitionTime;
    private final int nLines;
    private AbstractDynamicContrastResult result;
    private final MonitorWorker monitor;
    final CardiacPerfusion perfusion;

    /**
     * Initialises the thread.
     *
     * @param perfusion             the CardiacPerfusion analysis.
     * @param label                 a String that identifies the region of interest.
     * @param modelClass            the class for the model fit.
     * @param arterialInputFunction the arterial input function.
     * @param scale                 the scale factor for the arterial input function.
     * @param signals               the contrast-enhanced intensities.
     * @param startFrame            the frame number over which the model fit starts.
     * @param endFrame              the frame number over which the model fit ends.
     * @param correctSaturation     if true, then correct for saturation.
     * @param repetitionTime        the pulse sequence parameter used for saturation correction.
     * @param nLines                the number of k-space lines between the saturation pulse and the centre of k-space.
     * @param monitor               the progress monitor.
     * @throws InvalidArgumentException if there is a problem with any of the arguments.
     * @throws FitException             if the model cannot be set up for fitting.
     */
    ModelFitThread(final CardiacPerfusion perfusion,
                   final String label,
                   final java.lang.Class modelClass,
                   final ArterialInputFunction arterialInputFunction,
                   final float scale,
                   final double[] signals,
                   final int startFrame,
                   final int endFrame,
                   final boolean correctSaturation,
                   final double repetitionTime,
                   final int nLines,
                   final MonitorWorker monitor)
            throws InvalidArgumentException, FitException
    {
        super();
        this.perfusion = perfusion;
        this.setName(this.getClass().getSimpleName());
        this.label = label;
        // The model class needs an accessible no-argument constructor. A failure to create it
        // becomes InternalError rather than InvalidArgumentException. A class that is not a
        // DCEMRIModel throws ClassCastException from the cast instead.
        try
        {
            this.model = (DCEMRIModel)modelClass.newInstance();
            this.model.setInputFunction(arterialInputFunction, scale);
        }
        catch (InstantiationException e)
        {
            throw new InternalError(e.getMessage());
        }
        catch (IllegalAccessException e)
        {
            throw new InternalError(e.getMessage());
        }

        // get the delta-R1 curve
        this.deltaR1 = perfusion.getDeltaR1(signals,
                                            perfusion.getSPre(signals),
                                            startFrame,
                                            endFrame,
                                            correctSaturation,
                                            repetitionTime,
                                            nLines);
        // The delta-R1 curve was computed above on the constructing thread, over startFrame to
        // endFrame, so run only does the model fit.
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.correctSaturation = correctSaturation;
        this.repetitionTime = repetitionTime;
        this.nLines = nLines;
        this.monitor = monitor;
    }

    /**
     * This is the run method for the ModelFitThread class.  It fits the model.
     */
    public void run()
    {
        // give other threads more of the chance of running
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

        // The fit is for one region's curve, so voxel and slice positions are passed as zero and
        // no autocorrelation estimate is given.
        try
        {
            this.result = this.model.fit(this.deltaR1,
                                         0, // voxelX
                                         0, // voxelY
                                         0, // sliceNo
                                         (AutoCorrelationEstimate)null, // aceEstimate
                                         this.monitor);
        }
        catch (FitException | ArithmeticException | CancelledException e)
        {
            // A fit failure, an arithmetic error and a cancellation all end with a null result.
            // Callers cannot tell them apart and must treat null as no fit.
            this.result = null;
        }
    }

    /**
     * Gets the result for the this model fit.
     *
     * @return the result.
     */
    AbstractDynamicContrastResult getResult()
    {
        // This is null until run has finished with a successful fit. Read it after join(), which
        // makes the write done by run visible.
        return this.result;
    }

    /**
     * Gets the delta-R1 values used in this model fit.
     *
     * @return the delta-R1 values.
     */
    float[] getDeltaR1()
    {
        // This is the stored array, not a copy, so writing into it changes the data the fit uses
        // if run has not yet finished.
        return this.deltaR1;
    }


}
