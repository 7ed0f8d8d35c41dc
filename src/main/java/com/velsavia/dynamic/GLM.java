/*
 * Fits every voxel's time course by ordinary least squares against a fixed design matrix and
 * reports coefficients and T-statistics. The constructor does all the per-series work once: it
 * samples the correlates over the analysed window, adds a constant column and the confounds, and
 * inverts the normal matrix. fit then reuses that inverse for every voxel, so each voxel needs
 * only products with its data. The nested Panel edits the specification, saves and loads it as a
 * GLMSpec file, keeps the confound settings in preferences, and builds a new GLM from its current
 * state each time the frame asks for a model.
 */
package com.velsavia.dynamic;

import com.velsavia.fourier.FitException;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.XMLFileChooser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

import org.apache.commons.cli.Option;

/**
 * The General Linear Model: the time course of each voxel is fitted by least squares with the correlates of a
 * {@link GLMSpec} (convolved with the haemodynamic response function, if any), the mean and the confounds. The
 * results are the fitted coefficient of each correlate, the T-statistic of each correlate for which it is wanted,
 * and the T-statistic of each contrast vector.
 */
public class GLM extends SelectableDynamicModel
{
	/**
	 * Null only in the model-list instance; fit reads the correlates and contrast vectors from it.
	 */
	private final GLMSpec spec;
	private final int dTstart, dTend;
	private final float dT;
	/** The design matrix, [factor][scan] over the analysed scans: correlates, mean, confounds. */
	private final double[][] design;
	/** The inverse of the design's normal matrix. */
	private final double[][] normalInverse;
	/**
	 * Output names; fit fills its values array in exactly this order, so the two must change
	 * together.
	 */
	private final String[] varNames;
	/**
	 * Kept positive by setBonferroniN.
	 */
	private float bonferroniN = 1.0F;

	/**
	 * Creates the model for the GUI's model list.
	 */
	public GLM()
	{
		// The fields are left empty: this instance lists the model and supplies its specifier
		// panel, while a model to fit comes from Panel.getModel.
		this.spec = null;
		this.dTstart = 0;
		this.dTend = 0;
		this.dT = 1.0F;
		this.design = null;
		this.normalInverse = null;
		this.varNames = new String[0];
	}

	/**
	 * @param spec    the specification of the correlates, confounds and contrasts.
	 * @param dTstart the first time point analysed.
	 * @param dTend   the time point after the last one analysed.
	 * @param dT      the time between images, in seconds.
	 * @throws InvalidArgumentException if the design does not fit the series, or is singular.
	 */
	GLM(final GLMSpec spec, final int dTstart, final int dTend, final float dT) throws InvalidArgumentException
	{
		this.spec = spec;
		this.dTstart = dTstart;
		this.dTend = dTend;
		this.dT = dT;
		final Correlate[] correlates = spec.getGLMCorrelates().correlates;
		if (correlates.length == 0)
			throw new InvalidArgumentException("the GLM has no correlates");
		// The correlates are built over scans 0 to dTend, so phase times count from the first scan
		// of the series; only the window from dTstart on is copied below.
		final float[][] correlateDesign = spec.getGLMCorrelates().getDesign(dTend, dT);
		final int n = dTend - dTstart;
		// The confounds are built over the window's n scans only, so they start at dTstart;
		// without a confounds specification there are none.
		final float[][] confounds = spec.getGLMConfounds() == null ? new float[0][] : spec.getGLMConfounds().getDesign(n);
		// One column per correlate, one for the mean and one per confound; e.g. 2 correlates and 3
		// confounds give 6.
		final int nFactors = correlates.length + 1 + confounds.length;
		// The residual variance divides by n - nFactors, so the window needs at least one scan
		// more than there are factors: 6 factors need n of 7 or more.
		if (n <= nFactors)
			throw new InvalidArgumentException("too few time points (" + n + ") for " + nFactors + " factors");
		this.design = new double[nFactors][n];
		for (int c = 0; c < correlates.length; c++)
			for (int t = 0; t < n; t++)
				this.design[c][t] = correlateDesign[c][dTstart + t];
		// Row correlates.length is the constant column that fits the mean.
		Arrays.fill(this.design[correlates.length], 1.0);
		for (int c = 0; c < confounds.length; c++)
			for (int t = 0; t < n; t++)
				this.design[correlates.length + 1 + c][t] = confounds[c][t];
		// X·Xᵀ summed over the scans, which is symmetric; its inverse gives the coefficients in
		// fit and scales their variances.
		final double[][] normal = new double[nFactors][nFactors];
		for (int i = 0; i < nFactors; i++)
			for (int j = 0; j < nFactors; j++)
				for (int t = 0; t < n; t++)
					normal[i][j] += this.design[i][t] * this.design[j][t];
		try
		{
			// A design where one column is a linear combination of others cannot be inverted; e.g.
			// a correlate that is constant over the window repeats the mean column.
			this.normalInverse = com.velsavia.fourier.SeriesDb.invert(normal);
		}
		catch (FitException e)
		{
			throw new InvalidArgumentException("the GLM design is singular: correlates or confounds are not independent");
		}
		final List<String> names = new ArrayList<>();
		for (Correlate c : correlates)
			names.add(c.name);
		for (Correlate c : correlates)
			if (c.wantTStats)
				names.add(c.name + "_T");
		// Contrast weights apply to the correlate coefficients in order from the first; a vector
		// shorter than the correlate list gives the rest weight 0, and a longer one is rejected
		// because it would reach the mean or the confounds.
		if (spec.getGLMContrastVectors() != null)
			for (GLMContrastVector v : spec.getGLMContrastVectors())
			{
				if (v.getWeights().length > correlates.length)
					throw new InvalidArgumentException("contrast vector " + v.getName() + " has more weights than there are correlates");
				names.add(v.getName() + "_T");
			}
		this.varNames = names.toArray(new String[0]);
	}

	/**
	 * @return the name of the model on the command line.
	 */
	public static String getOptionName()
	{
		return "GLM";
	}

	/**
	 * @return the model's command-line options: none.
	 */
	public static Option[] getModelOptions()
	{
		return new Option[0];
	}

	/**
	 * @return a model without a specification, for its specifier panel.
	 */
	public static DynamicModel getInstance()
	{
		return new GLM();
	}

	@Override
	public String getModelName()
	{
		return "GLM";
	}

	@Override
	public String getModelDescription()
	{
		return "General Linear Model";
	}

	@Override
	public String[] getVarNames()
	{
		// A copy, so callers cannot change the names that fit's output order relies on.
		return this.varNames.clone();
	}

	@Override
	public String[] getVarUnits()
	{
		final String[] units = new String[this.varNames.length];
		Arrays.fill(units, "");
		return units;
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
		return this.dT;
	}

	@Override
	public boolean getDoBonferroni()
	{
		return false;
	}

	@Override
	public void setBonferroniN(final float bonferroniN) throws InvalidArgumentException
	{
		// The negated test also rejects NaN.
		if (!(bonferroniN > 0.0F))
			throw new InvalidArgumentException("invalid Bonferroni N: " + bonferroniN);
		this.bonferroniN = bonferroniN;
	}

	@Override
	public DynamicResult fit(final float[] data, final int col, final int row, final int slice,
							 final AutoCorrelationEstimate acEstimate, final MonitorWorker checkAbortTask)
			throws FitException
	{
		final int nFactors = this.design.length;
		final int n = this.dTend - this.dTstart;
		// The window must lie inside the time course; points before dTstart and from dTend on are
		// ignored.
		if (data.length < this.dTend)
			throw new FitException("time course too short for the model");
		// Xᵀy over the window.
		final double[] xty = new double[nFactors];
		for (int i = 0; i < nFactors; i++)
			for (int t = 0; t < n; t++)
				xty[i] += this.design[i][t] * data[this.dTstart + t];
		// Least-squares coefficients β = (XᵀX)⁻¹Xᵀy, indexed like the design rows.
		final double[] beta = com.velsavia.fourier.SeriesDb.multiply(this.normalInverse, xty);
		// Full length so that it lines up with the data; points outside the window stay 0.
		final float[] fitted = new float[data.length];
		double rss = 0.0;
		for (int t = 0; t < n; t++)
		{
			double f = 0.0;
			for (int i = 0; i < nFactors; i++)
				f += beta[i] * this.design[i][t];
			fitted[this.dTstart + t] = (float)f;
			rss += (data[this.dTstart + t] - f) * (data[this.dTstart + t] - f);
		}
		// Residual variance with n - nFactors degrees of freedom, which the constructor's check
		// keeps positive.
		final double variance = rss / (n - nFactors);
		final Correlate[] correlates = this.spec.getGLMCorrelates().correlates;
		final float[] values = new float[this.varNames.length];
		int v = 0;
		for (int c = 0; c < correlates.length; c++)
			values[v++] = (float)beta[c];
		for (int c = 0; c < correlates.length; c++)
			if (correlates[c].wantTStats)
				values[v++] = tStat(beta[c], variance * this.normalInverse[c][c]);
		if (this.spec.getGLMContrastVectors() != null)
			for (GLMContrastVector vector : this.spec.getGLMContrastVectors())
			{
				final float[] w = vector.getWeights();
				double effect = 0.0, weightedVariance = 0.0;
				// Contrast effect wᵀβ and its variance σ²·wᵀ(XᵀX)⁻¹w, summed over the given
				// weights only.
				for (int i = 0; i < w.length; i++)
				{
					effect += w[i] * beta[i];
					for (int j = 0; j < w.length; j++)
						weightedVariance += w[i] * w[j] * this.normalInverse[i][j];
				}
				values[v++] = tStat(effect, variance * weightedVariance);
			}
		// The RMS difference is taken over the window's n points, not over the degrees of freedom.
		return new DynamicResult(this, values, (float)Math.sqrt(rss / n), fitted)
		{
			@Override
			public String getResultTitle()
			{
				return "GLM";
			}
		};
	}

	private static float tStat(final double effect, final double variance)
	{
		// A zero variance, such as from a perfect fit with rss 0, gives 0 instead of an infinite
		// or NaN T; a NaN variance also gives 0.
		return variance > 0.0 ? (float)(effect / Math.sqrt(variance)) : 0.0F;
	}

	@Override
	public DynamicModel.SpecifierPanel getSpecifierPanel(final AbstractDynamicFrame dynamicFrame,
														 final String preferencesNodeName)
	{
		return new Panel(dynamicFrame, preferencesNodeName);
	}

	@Override
	public String toString()
	{
		return this.getModelDescription();
	}

	/**
	 * The panel in which a GLM is specified: the time units, the correlates, the haemodynamic response function
	 * and the confounds, which can be saved to and loaded from a {@link GLMSpec} file.
	 */
	static class Panel extends DynamicModel.SpecifierPanel
	{
		/**
		 * Preferences keys, under the dynamic tool's node, for the confound settings.
		 */
		private static final String CYCLES_KEY = "glmConfoundCycles";
		private static final String DRIFT_KEY = "glmLinearDrift";

		private final String preferencesNodeName;
		private final JComboBox<GLMCorrelates.TUnits> tUnitsBox = new JComboBox<>(GLMCorrelates.TUnits.values());
		private final JPanel correlatesPanel = new JPanel(new GridBagLayout());
		private final List<Correlate.Panel> correlatePanels = new ArrayList<>();
		private final HRFPanel hrfPanel;
		private final JCheckBox driftBox = new JCheckBox("Linear drift");
		/**
		 * Cosine cycles from 0 to 20 in steps of 1.
		 */
		private final JSpinner cyclesSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 20, 1));
		/**
		 * Set only by setSpec, from a loaded specification, and passed back unchanged into every
		 * spec built here.
		 */
		private GLMContrastVector[] contrasts = null;

		Panel(final AbstractDynamicFrame parentFrame, final String preferencesNodeName)
		{
			super(parentFrame);
			this.preferencesNodeName = preferencesNodeName;
			this.setLayout(new GridBagLayout());
			this.hrfPanel = new HRFPanel(parentFrame, preferencesNodeName);
			final Preferences prefs = Preferences.userRoot().node(preferencesNodeName);
			this.driftBox.setSelected(prefs.getBoolean(DRIFT_KEY, true));
			this.cyclesSpinner.setValue(prefs.getInt(CYCLES_KEY, 0));
			this.driftBox.setToolTipText("Select if you want a linear drift to be fitted as a confound");
			this.cyclesSpinner.setToolTipText("The number of low-frequency cosine cycles fitted as confounds");

			final JButton addButton = new JButton("Add Correlate");
			final JButton loadButton = new JButton("Load...");
			final JButton saveButton = new JButton("Save...");
			for (JButton b : new JButton[] {addButton, loadButton, saveButton})
				b.setMargin(ComponentUtils.NULL_INSETS);
			addButton.setToolTipText("Add a correlate to the model");
			loadButton.setToolTipText("Load the model's specification from a file");
			saveButton.setToolTipText("Save the model's specification to a file");
			addButton.addActionListener(e -> this.addCorrelate(null));
			loadButton.addActionListener(e -> this.load());
			saveButton.addActionListener(e -> this.save());
			this.tUnitsBox.setToolTipText("The units in which the phases of the correlates are given");
			// Phases are given in the chosen units, so changing the units drops every correlate
			// and starts again with one new one.
			this.tUnitsBox.addActionListener(e -> {
				this.correlatePanels.clear();
				this.addCorrelate(null);
			});

			final JPanel top = new JPanel(new GridBagLayout());
			GridBagConstrainer.constrain(top, new JLabel("Units "), GridBagConstraints.RELATIVE, 0, 1, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(top, this.tUnitsBox, GridBagConstraints.RELATIVE, 0, 1, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 10);
			for (JButton b : new JButton[] {addButton, loadButton, saveButton})
				GridBagConstrainer.constrain(top, b, GridBagConstraints.RELATIVE, 0, 1, 1,
					GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 5);
			final JPanel confoundsPanel = new JPanel(new GridBagLayout());
			confoundsPanel.setBorder(new TitledBorder("Confounds"));
			GridBagConstrainer.constrain(confoundsPanel, this.driftBox, 0, 0, 1, 1, GridBagConstraints.NONE,
				GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 10);
			GridBagConstrainer.constrain(confoundsPanel, new JLabel("Cosine cycles "), 1, 0, 1, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(confoundsPanel, this.cyclesSpinner, 2, 0, 1, 1, GridBagConstraints.NONE,
				GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(this, top, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(this, this.correlatesPanel, 0, 1, 1, 1, GridBagConstraints.BOTH,
				GridBagConstraints.NORTHWEST, 1.0, 1.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(this, this.hrfPanel, 0, 2, 1, 1, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(this, confoundsPanel, 0, 3, 1, 1, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
			this.addCorrelate(null);
		}

		private void addCorrelate(final Correlate correlate)
		{
			// A new correlate is named by its position, e.g. Correlate3 for the third; a correlate
			// passed in keeps its own name.
			this.correlatePanels.add(new Correlate.Panel(correlate, "Correlate" + (this.correlatePanels.size() + 1),
				(GLMCorrelates.TUnits)this.tUnitsBox.getSelectedItem(), this.preferencesNodeName));
			this.layoutCorrelates();
		}

		private void layoutCorrelates()
		{
			this.correlatesPanel.removeAll();
			for (Correlate.Panel p : this.correlatePanels)
				GridBagConstrainer.constrain(this.correlatesPanel, p, 0, GridBagConstraints.RELATIVE, 1, 1,
					GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, 1.0, 0.0, 0, 0, 0, 0);
			this.revalidate();
			this.repaint();
		}

		/**
		 * @return the specification set in the panel.
		 * @throws InvalidArgumentException if a correlate is not completely and correctly set.
		 */
		GLMSpec getSpec() throws InvalidArgumentException
		{
			final Correlate[] correlates = new Correlate[this.correlatePanels.size()];
			for (int i = 0; i < correlates.length; i++)
				correlates[i] = this.correlatePanels.get(i).getCorrelate();
			// Each correlate's checks run in panel order, and the first failure stops the build.
			return new GLMSpec(new GLMCorrelates(correlates, (GLMCorrelates.TUnits)this.tUnitsBox.getSelectedItem(),
				this.hrfPanel.getHRFParams()),
				new GLMConfounds(this.driftBox.isSelected(), (Integer)this.cyclesSpinner.getValue()), this.contrasts);
		}

		/**
		 * Shows a specification in the panel.
		 *
		 * @param spec the specification.
		 */
		void setSpec(final GLMSpec spec)
		{
			// Clearing the list on the next line discards anything the units box's listener may
			// add when the selection changes.
			this.tUnitsBox.setSelectedItem(spec.getGLMCorrelates().tUnits);
			this.correlatePanels.clear();
			for (Correlate c : spec.getGLMCorrelates().correlates)
				this.addCorrelate(c);
			this.layoutCorrelates();
			this.hrfPanel.setHRFParams(spec.getGLMCorrelates().hrfParams);
			// A specification without confounds leaves the confound controls as they are.
			if (spec.getGLMConfounds() != null)
			{
				this.driftBox.setSelected(spec.getGLMConfounds().linearDrift);
				this.cyclesSpinner.setValue(spec.getGLMConfounds().nCycles);
			}
			this.contrasts = spec.getGLMContrastVectors();
		}

		private void load()
		{
			final XMLFileChooser chooser = new XMLFileChooser(false, null);
			// Cancelling the dialog does nothing; only I/O errors are reported.
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				try (InputStream in = new FileInputStream(chooser.getSelectedFile()))
				{
					this.setSpec(new GLMSpec(in));
				}
				catch (IOException e)
				{
					this.showError("could not load the GLM specification: " + e.getMessage());
				}
		}

		private void save()
		{
			final XMLFileChooser chooser = new XMLFileChooser(true, null);
			if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
			{
				final File file = chooser.getSelectedFile();
				try (OutputStream out = new FileOutputStream(file))
				{
					// A specification that fails its checks is reported like a write error.
					this.getSpec().write(out);
				}
				catch (IOException | InvalidArgumentException e)
				{
					this.showError("could not save the GLM specification: " + e.getMessage());
				}
			}
		}

		@Override
		public DynamicModel getModel(final int dTstart, final int dTend, final float dT,
									 final ReadableImage maskImage) throws InvalidArgumentException
		{
			// The specification is rebuilt from the controls on every call, and the GLM
			// constructor then checks it against the window.
			return new GLM(this.getSpec(), dTstart, dTend, dT);
		}

		@Override
		public void setDefaults()
		{
			// The correlates and the units are left as they are.
			this.hrfPanel.setDefaults();
			this.driftBox.setSelected(true);
			this.cyclesSpinner.setValue(0);
		}

		@Override
		public void savePreferences(final Preferences prefs)
		{
			// Writes to the node named at construction, not to the given prefs; these are the
			// values the constructor reads back.
			final Preferences node = Preferences.userRoot().node(this.preferencesNodeName);
			node.putBoolean(DRIFT_KEY, this.driftBox.isSelected());
			node.putInt(CYCLES_KEY, (Integer)this.cyclesSpinner.getValue());
		}
	}
}
