/*
 * Holds the outcome of fitting a DCE-MRI model such as the Tofts model. The fitted variable
 * values, in the order and units the model supplies them, go to the shared base class with the RMS
 * error and the fitted curve. writeReport adds the worker settings, the input function and the
 * curves before generating the report.
 */
package com.velsavia.apps.perfusion;

import com.lowagie.text.DocumentException;
import com.velsavia.util.ReportGenerator;

/**
 * The result of fitting a DCE-MRI model to a tissue concentration curve.
 */
public class ModelFitResult extends AbstractDynamicContrastResult
{
	/**
	 * @param model       the model fitted.
	 * @param varValues   the fitted values of its variables.
	 * @param rmsError    the RMS error of the fit.
	 * @param fittedCurve the fitted curve.
	 */
	ModelFitResult(final AbstractDynamicContrastModel model, final float[] varValues, final float rmsError,
				   final float[] fittedCurve)
	{
		super(model, varValues, rmsError, fittedCurve);
	}

	@Override
	public String getResultTitle()
	{
		return "DCE-MRI analysis";
	}

	@Override
	public void writeReport(final ReportGenerator generator, final AbstractDynamicWorker worker, final float[] points,
							final ArterialInputFunction aif) throws DocumentException
	{
		this.addWorkerSettings(generator, worker);
		this.addInputFunction(generator, aif, worker);
		this.addCurves(generator, points, worker);
		generator.generateReport();
	}
}
