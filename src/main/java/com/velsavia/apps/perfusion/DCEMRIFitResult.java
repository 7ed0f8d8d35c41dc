/*
 * Packs a one-compartment fit into a ModelFitResult, storing flow, volume and mean transit time as
 * its variables in that order.
 */
package com.velsavia.apps.perfusion;

/**
 * The result of fitting the one-compartment model ({@link OneCmptModel}): flow, distribution volume and mean
 * transit time.
 */
public class DCEMRIFitResult extends ModelFitResult
{
	/**
	 * @param flow        the flow.
	 * @param volume      the distribution volume.
	 * @param mtt         the mean transit time.
	 * @param rmsError    the RMS error of the fit.
	 * @param fittedCurve the fitted curve.
	 */
	DCEMRIFitResult(final float flow, final float volume, final float mtt, final float rmsError,
					final float[] fittedCurve)
	{
		// The array order (flow, volume, mtt) must match the order of the variables that
		// OneCmptModel declares. A new model instance is made for each result.
		super(OneCmptModel.newInstance(), new float[] {flow, volume, mtt}, rmsError, fittedCurve);
	}

	@Override
	public String getResultTitle()
	{
		return "Perfusion analysis using the one-compartment model";
	}
}
