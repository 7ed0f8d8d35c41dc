package com.velsavia.apps.fitter;

import com.velsavia.image.ReadableImage;
import com.velsavia.optimization.FittingException;
import com.velsavia.util.CancelledException;

/**
 * A function of one independent variable and some fit variables, which the {@link FitterWorker} fits voxel by
 * voxel to the intensities of a series of images.
 */
public interface FittableFunction
{
	/**
	 * @return the name of the function, recorded with the output images.
	 */
	String getFunctionName();

	/**
	 * @return the names of the fit variables.
	 */
	String[] getVarNames();

	/**
	 * @return the units of the fit variables, in the order of {@link #getVarNames()}.
	 */
	String[] getVarUnits();

	/**
	 * @return the name of the independent variable.
	 */
	String getIndependentVariableName();

	/**
	 * @return true if the independent variable values can be read from the images' headers.
	 */
	boolean canGetIndependentVariableValueFromImage();

	/**
	 * Reads the independent variable value of a slice from an image's header.
	 *
	 * @param image the image.
	 * @param slice the slice index.
	 * @return the value, or null if the image does not hold it.
	 */
	Float getIndependentVariableValue(ReadableImage image, int slice);

	/**
	 * Fits the function to data.
	 *
	 * @param x the independent variable values.
	 * @param y the data values.
	 * @return the fitted values of the fit variables, in the order of {@link #getVarNames()}.
	 * @throws FittingException   if the fit fails.
	 * @throws CancelledException if the fit is cancelled.
	 */
	double[] fit(float[] x, float[] y) throws FittingException, CancelledException;

	/**
	 * Evaluates the function.
	 *
	 * @param params the fit variable values.
	 * @param x      the independent variable value.
	 * @return the function's value.
	 */
	double evaluate(double[] params, float x);
}
