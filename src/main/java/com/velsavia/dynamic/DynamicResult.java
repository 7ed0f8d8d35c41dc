package com.velsavia.dynamic;

import java.util.Arrays;

/**
 * Class that holds the results of fitting a dynamic contrast model. Only the fitted values of the parameters
 * are held in this class.
 *
 */
public abstract class DynamicResult {

    // private instance members
    private final String[] varNames; // the variable names
    /**
     * Must have the same length as varNames; the constructor enforces this.
     */
    private final String[] varUnits; // the units of the variables
    private final float[] varValues; // the (fitted) variable values
    private final float RMSError;    // the RMS error of the fit
    /**
     * Ordered by increasing time.
     */
    private final float[] fittedCurve;   // the values of the best fit curve. Null if not available.

    /**
     * Constructor.
     *
     * @param model      the model that has been fit (the variable names and units are held as results).
     * @param varValues  the fitted values of the variables.
     * @param rmsError   the RMS error of the fit.
     * @param fittedCurve the fitted curve values, in order of increasing time.
     */
    protected DynamicResult(final DynamicModel model,
                            final float[] varValues,
                            final float rmsError,
                            final float[] fittedCurve) {
        // Names and units are taken from the model at construction time, so the result does not
        // depend on the model afterwards.
        this.varNames = model.getVarNames();
        this.varUnits = model.getVarUnits();
        // The value and curve arrays are stored without copying, so changes the caller makes to
        // them after construction show up in this result.
        this.varValues = varValues;
        this.RMSError = rmsError;
        this.fittedCurve = fittedCurve;
        // A mismatch between names and units means the model is inconsistent, so it is raised as
        // an InternalError. The length of varValues is not checked against the names.
        if (this.varNames.length != this.varUnits.length)
            throw new InternalError("for " + model.getClass().getName()
                    + ", number of variable names (" + this.varNames.length
                    + ") does not match the number of variable units ("
                    + this.varUnits.length + ")");
    }

    /**
     * Returns an array of the names of the model variables.
     *
     * @return the names of the variables.
     */
    public String[] getVarNames() {
        // Getters return copies so that callers cannot change the stored arrays.
        return Arrays.copyOf(this.varNames, this.varNames.length);
    } // end getVarNames() method

    /**
     * Gets the variable units.
     *
     * @return the units of the variables.
     */
    public String[] getVarUnits() {
        return Arrays.copyOf(this.varUnits, this.varUnits.length);
    } // end getVarUnits() method

    /**
     * Returns an array of the fitted values of the variables.
     */
    public float[] getFittedVarValues() {
        return Arrays.copyOf(this.varValues, this.varValues.length);
    } // end getFittedVarValues() method

    /**
     * Return the values of the fitted curve, or null if not available.
     * Results are returned in order of increasing time.
     *
     * @return the values of the fitted curve, in order of increasing time.
     */
    public float[] getFittedCurve() {
        // A null curve is passed through as null rather than as an empty array.
        if (this.fittedCurve != null)
            return Arrays.copyOf(this.fittedCurve, this.fittedCurve.length);
        else
            return null;
    }

    /**
     * Return the root mean square error of the fit.
     */
    public float getRMSError() {
        return this.RMSError;
    } // end getRMSError() method

    /**
     * Returns a title for the result.
     *
     * @return a title for the result, e.g. for output files.
     */
    public abstract String getResultTitle();

} // end DynamicResult class
