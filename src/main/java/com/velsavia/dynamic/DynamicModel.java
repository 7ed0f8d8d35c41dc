package com.velsavia.dynamic;

import com.velsavia.fourier.FitException;
import com.velsavia.image.ColourMapping;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

/**
 * Interface for all 'dynamic' (i.e. time-series) models.
 */
public interface DynamicModel {

    /**
     * Fetch the name of this model.
     *
     * @return The name of this model.
     */
    public String getModelName();

    /**
     * Return a description of what this model does; e.g.
     * "General Linear Model".
     *
     * @return description of the model.
     */
    public String getModelDescription();

    /**
     * Get the names of the variables produced by the model.
     *
     * @return Names of the variables.
     */
    public String[] getVarNames();

    /**
     * Get the units explaining the variables.
     *
     * @return the units explaining the variable; e.g. "%" for the percentage variance explained by the model.
     */
    public String[] getVarUnits();

    /**
     * Fetch the default colour mappings for the variables produced by the model.
     *
     * @return array of ColourMapping
     */
    public ColourMapping[] getVarColourMappings();

    /**
     * Queries whether residual sum of squares result from this model
     * use Root Mean Square Difference (RMSDif) pixel values.
     *
     * @return Returns true if residual sum of squares use RMS difference.
     */
    public boolean computesRMSDiff();

    /**
     * Queries whether data should be corrected for auto-correlation prior to this model
     *
     * @return Returns true if data should be corrected for auto-correlation.
     */
    public boolean getCorrectAutoCorrelation();

    /**
     * Get the repeat time (seconds) for the model.
     *
     * @return The repeat time for the model, in seconds.
     */
    public float getDt();

    /**
     * Get whether Bonferroni adjustment should be applied.
     * @return Whether Bonferroni value should be applied.
     */
    public boolean getDoBonferroni();
      
    /**
     * Set the N value to be used for Bonferroni adjustment.
     * @param bonferroniN a float value to use for Bonferroni adjustments.
     * @throws InvalidArgumentException if a sensible value has not been specified.
     */
    public void setBonferroniN(final float bonferroniN) throws InvalidArgumentException;
    
    /**
     * Fit the model to the supplied time course data.
     * <p/>
     * The data array pointed to by <code>data</code> contains the time-series data,
     * stored in order of time.
     *
     * @param data           the data to yield a suitable data point for analysis.
     * @param dStart         Position of the 1st data point in the dataArray.
     * @param dStep          step between successive frames of the data in the input dataArray.
     * @param acEstimate     the auto correlation estimate.
     * @param checkAbortTask The task that will be polled to see if the operation has been aborted.
     * @return array of output time-series variables.
     * @throws FitException       if the model cannot be fitted to the data.
     * @throws CancelledException if the user tried to stop the fitting process.
     */
    public DynamicResult fit(final float[] data,
                             final int dStart,
                             final int dStep,
                             final int voxel,
                             final AutoCorrelationEstimate acEstimate,
                             final MonitorWorker checkAbortTask)
        throws FitException, CancelledException;

} // end of interface DynamicModel
