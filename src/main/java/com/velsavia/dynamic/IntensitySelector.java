/*
 * Fits a simple dynamic model that summarises each voxel's time course by its mean and sample
 * standard deviation over a chosen range of time points. The GUI lists a whole-series instance,
 * and its specifier panel makes a new instance holding the user's range and scan spacing. fit then
 * uses that range for every voxel. No autocorrelation or Bonferroni correction applies, so those
 * hooks report false or do nothing.
 */
package com.velsavia.dynamic;

import com.velsavia.image.ReadableImage;
import com.velsavia.util.MonitorWorker;

import org.apache.commons.cli.Option;

/**
 * A dynamic model that selects the intensity of each voxel: the mean and the standard deviation of its time
 * course over the analysed time points.
 */
public class IntensitySelector extends SelectableDynamicModel
{
	/**
	 * A dTend of 0 or less stands for the end of the series.
	 */
	private final int dTstart, dTend;
	private final float dT;

	/**
	 * Creates the model for the GUI's model list.
	 */
	public IntensitySelector()
	{
		this(0, 0, 1.0F);
	}

	/**
	 * @param dTstart the first time point analysed.
	 * @param dTend   the time point after the last one analysed (0 for the end of the series).
	 * @param dT      the time between images, in seconds.
	 */
	IntensitySelector(final int dTstart, final int dTend, final float dT)
	{
		this.dTstart = dTstart;
		this.dTend = dTend;
		this.dT = dT;
	}

	/**
	 * @return the name of the model on the command line.
	 */
	public static String getOptionName()
	{
		return "intensity";
	}

	/**
	 * @return the model's command-line options: none.
	 */
	public static Option[] getModelOptions()
	{
		return new Option[0];
	}

	/**
	 * @return the model, over the whole series.
	 */
	public static DynamicModel getInstance()
	{
		return new IntensitySelector();
	}

	@Override
	public String getModelName()
	{
		return "Intensity";
	}

	@Override
	public String getModelDescription()
	{
		return "Mean and standard deviation of intensity";
	}

	@Override
	public String[] getVarNames()
	{
		return new String[] {"Mean", "SD"};
	}

	@Override
	public String[] getVarUnits()
	{
		return new String[] {"", ""};
	}

	@Override
	public boolean computesRMSDiff()
	{
		return false;
	}

	@Override
	public boolean getCorrectAutoCorrelation()
	{
		return false;
	}

	@Override
	public float getDt()
	{
		return this.dT;
	}

	@Override
	public boolean getDoBonferroni()
	{
		return false;
	}

	/**
	 * Left empty because getDoBonferroni is always false for this model.
	 */
	@Override
	public void setBonferroniN(final float bonferroniN)
	{
	}

	@Override
	public DynamicResult fit(final float[] data, final int col, final int row, final int slice,
							 final AutoCorrelationEstimate acEstimate, final MonitorWorker checkAbortTask)
	{
		// A dTend past the data is clipped to the data length: dTend = 120 over 100 points sums
		// points dTstart to 99.
		final int end = this.dTend > 0 ? Math.min(this.dTend, data.length) : data.length;
		// Sums are kept in double so that long float series lose less precision.
		double sum = 0.0, sumSq = 0.0;
		for (int t = this.dTstart; t < end; t++)
		{
			sum += data[t];
			sumSq += (double)data[t] * data[t];
		}
		final int n = end - this.dTstart;
		final float mean = (float)(sum / n);
		// Uses the one-pass form (Σx² − (Σx)²/n)/(n−1): for 1, 2, 3 that is (14 − 36/3)/2 = 1, so
		// the SD is 1. The max with 0 stops rounding from giving a tiny negative variance and a
		// NaN root, and fewer than two points give an SD of 0.
		final float sd = n > 1 ? (float)Math.sqrt(Math.max(0.0, (sumSq - sum * sum / n) / (n - 1))) : 0.0F;
		// The SD is also passed as the third argument; the anonymous subclass only changes the
		// result title.
		return new DynamicResult(this, new float[] {mean, sd}, sd, null)
		{
			@Override
			public String getResultTitle()
			{
				return "Intensity";
			}
		};
	}

	@Override
	public DynamicModel.SpecifierPanel getSpecifierPanel(final AbstractDynamicFrame dynamicFrame,
														 final String preferencesNodeName)
	{
		return new DynamicModel.SpecifierPanel(dynamicFrame)
		{
			@Override
			public DynamicModel getModel(final int dTstart, final int dTend, final float dT,
										 final ReadableImage maskImage)
			{
				// The mask image is ignored by this model.
				return new IntensitySelector(dTstart, dTend, dT);
			}
		};
	}

	@Override
	public String toString()
	{
		return this.getModelDescription();
	}
}
