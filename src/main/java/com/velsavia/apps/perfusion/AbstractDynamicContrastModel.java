/*
 * Base class of the contrast-uptake models. It keeps each model's name, description and variable
 * names and units, and fixes the shared DynamicModel answers: RMS difference is computed, there is
 * no autocorrelation correction and no Bonferroni correction. setInputFunction must be called
 * before fitting. It stores the arterial input function and the sampling interval, and it bounds
 * maxTimePoints by the number of samples that function yields at that interval. Subclasses do the
 * fitting itself.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.dynamic.AutoCorrelationEstimate;
import com.velsavia.dynamic.DynamicModel;
import com.velsavia.fourier.FitException;
import com.velsavia.image.ColourMapping;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

/**
 * The base of the models of dynamic contrast-enhanced series: each is fitted to the contrast agent concentration
 * curve of a voxel or region, given the arterial input function.
 */
public abstract class AbstractDynamicContrastModel implements DynamicModel
{
	private final String modelName;
	private final String modelDescription;
	private final String[] varNames;
	private final String[] varUnits;

	/**
	 * The arterial input function, set by {@link #setInputFunction}.
	 */
	protected ArterialInputFunction aifModel = null;

	/**
	 * The most time points that the model fits: those the arterial input function covers.
	 */
	protected int maxTimePoints = Integer.MAX_VALUE;

	/**
	 * Stays at 1 s until setInputFunction is called, and getDt reports it.
	 */
	private float dt = 1.0F;

	/**
	 * @param modelName        the name of the model.
	 * @param modelDescription a description of the model.
	 * @param varNames         the names of the fitted variables.
	 * @param varUnits         the units of the fitted variables.
	 */
	protected AbstractDynamicContrastModel(final String modelName, final String modelDescription,
										   final String[] varNames, final String[] varUnits)
	{
		this.modelName = modelName;
		this.modelDescription = modelDescription;
		this.varNames = varNames;
		this.varUnits = varUnits;
	}

	/**
	 * Sets the arterial input function that the model is fitted with.
	 *
	 * @param aif               the arterial input function.
	 * @param timeBetweenImages the time between the images of the curves to fit (s).
	 */
	public void setInputFunction(final ArterialInputFunction aif, final float timeBetweenImages)
	{
		this.aifModel = aif;
		this.dt = timeBetweenImages;
		// With 40 input-function samples at this spacing, maxTimePoints becomes 40, so later fits
		// can use at most 40 time points.
		this.maxTimePoints = aif.getValues(timeBetweenImages).length;
	}

	@Override
	public abstract AbstractDynamicContrastResult fit(float[] data, int x, int y, int slice,
													  AutoCorrelationEstimate acEstimate, MonitorWorker checkAbortTask)
			throws FitException, CancelledException;

	@Override
	public String getModelName()
	{
		return this.modelName;
	}

	@Override
	public String getModelDescription()
	{
		return this.modelDescription;
	}

	@Override
	public String[] getVarNames()
	{
		// The names and units are returned as copies, so callers cannot change the model's own
		// arrays.
		return this.varNames.clone();
	}

	@Override
	public String[] getVarUnits()
	{
		return this.varUnits.clone();
	}

	@Override
	public ColourMapping[] getVarColourMappings()
	{
		// Returns one null slot per variable, leaving the choice of colour mapping to the caller.
		return new ColourMapping[this.varNames.length];
	}

	@Override
	public boolean computesRMSDiff()
	{
		return true;
	}

	@Override
	public boolean getCorrectAutoCorrelation()
	{
		return false;
	}

	@Override
	public float getDt()
	{
		return this.dt;
	}

	@Override
	public boolean getDoBonferroni()
	{
		return false;
	}

	/**
	 * Ignored, in keeping with getDoBonferroni returning false.
	 */
	@Override
	public void setBonferroniN(final float bonferroniN)
	{
	}

	@Override
	public String toString()
	{
		return this.modelDescription;
	}
}
