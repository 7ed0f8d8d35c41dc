/*
 * Computes, for each voxel's time course, the perfusion-weighted signal of an arterial spin
 * labelling series: the analysed time points are split into alternating control and labelled
 * images, and the labelled mean is subtracted from the control mean. The GUI makes the model
 * through the specifier panel, whose checkbox sets which kind of image comes first and is kept in
 * the user preferences. fit then works on each voxel alone, sharing only the model's fixed window
 * and order.
 */
package com.velsavia.dynamic;

import com.velsavia.image.ReadableImage;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.MonitorWorker;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;

import org.apache.commons.cli.Option;

/**
 * A dynamic model for arterial spin labelling: the time points alternate between control and labelled images,
 * and the perfusion-weighted signal of each voxel is the mean control intensity less the mean labelled intensity,
 * also given as a percentage of the mean control intensity.
 */
public class ASL extends SelectableDynamicModel
{
	/**
	 * Preferences key, under the dynamic tool's node, for the checkbox state; when the key is
	 * missing the value is true.
	 */
	private static final String CONTROL_FIRST_KEY = "aslControlFirst";

	/**
	 * The analysed window is [dTstart, dTend); a dTend of 0 or less means the window runs to the
	 * end of each time course.
	 */
	private final int dTstart, dTend;
	private final float dT;
	private final boolean controlFirst;

	/**
	 * Creates the model for the GUI's model list.
	 */
	public ASL()
	{
		// Defaults: the whole series, one second between images, control first.
		this(0, 0, 1.0F, true);
	}

	/**
	 * @param dTstart      the first time point analysed.
	 * @param dTend        the time point after the last one analysed (0 for the end of the series).
	 * @param dT           the time between images, in seconds.
	 * @param controlFirst true if the first analysed time point is a control image.
	 */
	ASL(final int dTstart, final int dTend, final float dT, final boolean controlFirst)
	{
		this.dTstart = dTstart;
		this.dTend = dTend;
		this.dT = dT;
		this.controlFirst = controlFirst;
	}

	/**
	 * @return the name of the model on the command line.
	 */
	public static String getOptionName()
	{
		return "ASL";
	}

	/**
	 * @return the model's command-line options: none.
	 */
	public static Option[] getModelOptions()
	{
		return new Option[0];
	}

	/**
	 * @return the model, over the whole series, control image first.
	 */
	public static DynamicModel getInstance()
	{
		return new ASL();
	}

	@Override
	public String getModelName()
	{
		return "ASL";
	}

	@Override
	public String getModelDescription()
	{
		return "Arterial spin labelling";
	}

	@Override
	public String[] getVarNames()
	{
		return new String[] {"PerfusionWeighted", "RelativePerfusionWeighted"};
	}

	@Override
	public String[] getVarUnits()
	{
		return new String[] {"", "%"};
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

	@Override
	public void setBonferroniN(final float bonferroniN)
	{
	}

	@Override
	public DynamicResult fit(final float[] data, final int col, final int row, final int slice,
							 final AutoCorrelationEstimate acEstimate, final MonitorWorker checkAbortTask)
	{
		// Clips the window to the data, so a dTend past the series end does no harm; e.g. dTend 50
		// with 40 points stops at 40.
		final int end = this.dTend > 0 ? Math.min(this.dTend, data.length) : data.length;
		double control = 0.0, label = 0.0;
		int nControl = 0, nLabel = 0;
		// Parity is counted from dTstart, not from 0: with dTstart 3 and control first, points 3,
		// 5 and 7 are control and 4, 6 and 8 are labelled; with controlFirst false the roles swap.
		for (int t = this.dTstart; t < end; t++)
			if (((t - this.dTstart) % 2 == 0) == this.controlFirst)
			{
				control += data[t];
				nControl++;
			}
			else
			{
				label += data[t];
				nLabel++;
			}
		// An empty window, or one of a single point, leaves a group empty, so no result is given
		// for this voxel.
		if (nControl == 0 || nLabel == 0)
			return null;
		control /= nControl;
		// Difference of the two means; e.g. a control mean of 200 and a label mean of 196 give 4.
		final float difference = (float)(control - label / nLabel);
		// Percentage of the control mean, 4 / 200 * 100 = 2 for the example above; a zero control
		// mean gives 0 instead of a division by zero.
		final float relative = control == 0.0 ? 0.0F : (float)(100.0 * difference / control);
		// No fitted curve and an RMS difference of 0, since nothing is fitted.
		return new DynamicResult(this, new float[] {difference, relative}, 0.0F, null)
		{
			@Override
			public String getResultTitle()
			{
				return "ASL";
			}
		};
	}

	@Override
	public DynamicModel.SpecifierPanel getSpecifierPanel(final AbstractDynamicFrame dynamicFrame,
														 final String preferencesNodeName)
	{
		final JCheckBox controlFirstBox = new JCheckBox("First image is a control image",
			Preferences.userRoot().node(preferencesNodeName).getBoolean(CONTROL_FIRST_KEY, true));
		controlFirstBox.setToolTipText("<html>Select if the first analysed image is a control (unlabelled) image;<br>" +
			"control and labelled images alternate");
		final DynamicModel.SpecifierPanel panel = new DynamicModel.SpecifierPanel(dynamicFrame)
		{
			@Override
			public DynamicModel getModel(final int dTstart, final int dTend, final float dT,
										 final ReadableImage maskImage)
			{
				// The checkbox is read when the model is made, so its state at that moment fixes
				// the order.
				return new ASL(dTstart, dTend, dT, controlFirstBox.isSelected());
			}

			@Override
			public void setDefaults()
			{
				controlFirstBox.setSelected(true);
			}

			@Override
			public void savePreferences(final Preferences prefs)
			{
				// Writes to the node named when the panel was built, not to the given prefs.
				Preferences.userRoot().node(preferencesNodeName).putBoolean(CONTROL_FIRST_KEY,
					controlFirstBox.isSelected());
			}
		};
		panel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(panel, controlFirstBox, 0, 0, 1, 1, GridBagConstraints.NONE,
			GridBagConstraints.NORTHWEST, 1.0, 1.0, 0, 0, 0, 0);
		return panel;
	}

	@Override
	public String toString()
	{
		return this.getModelDescription();
	}
}
