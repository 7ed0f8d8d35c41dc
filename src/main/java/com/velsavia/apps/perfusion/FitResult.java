/*
 * Holds the outcome of a deconvolution perfusion fit. The constructor packs the four measures into
 * one value array and passes it, with the RMS error and fitted curve, to the shared result base
 * class. writeReport adds the worker settings, the input function and the curves to the generator,
 * then generates the report.
 */
package com.velsavia.apps.perfusion;

import com.lowagie.text.DocumentException;
import com.velsavia.util.ReportGenerator;

/**
 * The result of a brain perfusion analysis by deconvolution ({@link PerfusionModel}): CBF, CBV, MTT and TTP.
 */
class FitResult extends AbstractDynamicContrastResult
{
	/**
	 * @param model       the perfusion model.
	 * @param cbf         the cerebral blood flow.
	 * @param cbv         the cerebral blood volume.
	 * @param mtt         the mean transit time.
	 * @param ttp         the time to peak.
	 * @param rmsError    the RMS error of the fit.
	 * @param fittedCurve the fitted curve.
	 */
	FitResult(final AbstractDynamicContrastModel model, final float cbf, final float cbv, final float mtt,
			  final float ttp, final float rmsError, final float[] fittedCurve)
	{
		// The order CBF, CBV, MTT, TTP is the order in which the base class receives the values.
		super(model, new float[] {cbf, cbv, mtt, ttp}, rmsError, fittedCurve);
	}

	@Override
	public String getResultTitle()
	{
		return "Perfusion analysis by deconvolution";
	}

	@Override
	public void writeReport(final ReportGenerator generator, final AbstractDynamicWorker worker, final float[] points,
							final ArterialInputFunction aif) throws DocumentException
	{
		this.addWorkerSettings(generator, worker);
		this.addInputFunction(generator, aif, worker);
		this.addCurves(generator, points, worker);
		// The report is generated only after all three sections have been added.
		generator.generateReport();
	}
}
