/*
 * Builds the dynamic-analysis window and turns its settings into a DynamicWorker run. The
 * constructor lays out the time-series fields and the model panel, and fills the fields from the
 * preferences node at DynamicWorker.RESOURCE_PATH. doIt parses and checks those fields, asks the
 * model panel for a model sized to the contrasts, and starts the worker. savePreferences and
 * setDefaults keep that node in step with the fields, and getDeltaX passes the time step to the
 * inherited frame.
 */
package com.velsavia.apps.dynamic;

import com.velsavia.display.ImageViewer;
import com.velsavia.dynamic.AbstractDynamicFrame;
import com.velsavia.dynamic.DynamicModel;
import com.velsavia.dynamic.DynamicModelSelection;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * The window of the dynamic analysis: a dynamic model (a GLM, for example) chosen in a
 * {@link DynamicModelSelection.Panel} is fitted to the time course of each voxel of a time series by a
 * {@link DynamicWorker}, which writes one image per model variable.
 */
public class AnalysisFrame extends AbstractDynamicFrame implements PreferencesSettable
{
	/**
	 * These are the keys of the five text fields; load, setDefaults and savePreferences must all
	 * use this same set.
	 */
	private static final String TIME_KEY = "timeBetweenImages";
	private static final String PRE_STEADY_KEY = "nPreSteadyStates";
	private static final String THRESHOLD_KEY = "threshold";
	private static final String FWHM_KEY = "filterFWHM";
	private static final String OUTPUT_KEY = "outputBaseName";

	private final JTextField timeField = new JTextField(6);
	private final JTextField preSteadyField = new JTextField(4);
	private final JTextField thresholdField = new JTextField(6);
	private final JTextField fwhmField = new JTextField(4);
	private final JTextField outputField = new JTextField(30);
	private final JCheckBox registerBox = new JCheckBox("Register the images first");
	private final JCheckBox residualsBox = new JCheckBox("Output the residuals");
	final DynamicModelSelection.Panel modelPanel;

	/**
	 * Creates the window.
	 *
	 * @param imageViewer the viewer, or null.
	 */
	public AnalysisFrame(final ImageViewer imageViewer)
	{
		super(imageViewer, "Dynamic Analysis", 100, DynamicWorker.RESOURCE_PATH);
		final Preferences prefs = Preferences.userRoot().node(DynamicWorker.RESOURCE_PATH);
		// modelPanel is final and must exist before the layout below adds it and before
		// setDefaults or savePreferences delegate to it.
		this.modelPanel = new DynamicModelSelection.Panel(this, DynamicWorker.RESOURCE_PATH);
		this.load(prefs);

		final JPanel settings = new JPanel(new GridBagLayout());
		settings.setBorder(new TitledBorder("Time series"));
		this.timeField.setToolTipText("The time between successive images of a slice, in seconds");
		this.preSteadyField.setToolTipText("The number of images at the start that are left out of the analysis");
		this.thresholdField.setToolTipText("Voxels whose intensity is below this are not analysed; leave empty for none");
		this.fwhmField.setToolTipText("The FWHM (mm) of a Gaussian filter applied before the analysis; 0 for none");
		this.outputField.setToolTipText("The base name of the output images");
		addRow(settings, "Time between images (s)", this.timeField);
		addRow(settings, "Pre-steady-state images", this.preSteadyField);
		addRow(settings, "Intensity threshold", this.thresholdField);
		addRow(settings, "Filter FWHM (mm)", this.fwhmField);
		addRow(settings, "Output base name", this.outputField);
		// The check boxes span both grid columns, below the label and field rows.
		GridBagConstrainer.constrain(settings, this.registerBox, 0, GridBagConstraints.RELATIVE, 2, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(settings, this.residualsBox, 0, GridBagConstraints.RELATIVE, 2, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);

		final JPanel content = new JPanel(new GridBagLayout());
		GridBagConstrainer.constrain(content, settings, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST, 1.0, 0.0, 0, 0, 0, 0);
		this.modelPanel.setBorder(new TitledBorder("Model"));
		GridBagConstrainer.constrain(content, this.modelPanel, 0, 1, 1, 1, GridBagConstraints.BOTH,
			GridBagConstraints.NORTHWEST, 1.0, 1.0, 0, 0, 0, 0);

		this.setActionDescription("dynamic analysis");
		this.doItButton.setText("Analyse");
		this.doItButton.setToolTipText("Fit the model to each voxel of the time series");
		this.doneButton.setToolTipText("Finish with dynamic analysis");
		this.setScrollableContent(content);
		// The scroll pane takes the extra height (weight 4), while the bottom panel keeps its own
		// height.
		GridBagConstrainer.constrain(this.getContentPane(), this.getScrollPane(), 0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 4.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this.getContentPane(), this.bottomPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH, 1.0, 0.0, 0, 0, 0, 0);
		this.pack();
		FrameUtils.makeFullyVisible(this);
		this.showStatus();
	}

	private static void addRow(final JPanel panel, final String label, final JTextField field)
	{
		GridBagConstrainer.constrain(panel, new JLabel(label + ": "), 0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(panel, field, 1, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
	}

	private void load(final Preferences prefs)
	{
		// A missing key falls back to the default shown: 3 s between images, no pre-steady-state
		// images, an empty threshold, FWHM 0 and an empty base name.
		this.timeField.setText(prefs.get(TIME_KEY, "3.0"));
		this.preSteadyField.setText(prefs.get(PRE_STEADY_KEY, "0"));
		this.thresholdField.setText(prefs.get(THRESHOLD_KEY, ""));
		this.fwhmField.setText(prefs.get(FWHM_KEY, "0"));
		this.outputField.setText(prefs.get(OUTPUT_KEY, ""));
	}

	/**
	 * Trims and parses a field as a float, and turns a parse failure into an
	 * InvalidArgumentException that names the setting and quotes the raw text.
	 */
	private static float parse(final JTextField field, final String name) throws InvalidArgumentException
	{
		try
		{
			return Float.parseFloat(field.getText().trim());
		}
		catch (NumberFormatException e)
		{
			throw new InvalidArgumentException("invalid " + name + ": " + field.getText());
		}
	}

	/**
	 * Starts a {@link DynamicWorker} on the input images with the chosen model.
	 */
	@Override
	public void doIt() throws InvalidArgumentException
	{
		final float dT = parse(this.timeField, "time between images");
		// The test is written negated so that NaN, which Float.parseFloat accepts, is rejected
		// along with zero and negative values.
		if (!(dT > 0.0F))
			throw new InvalidArgumentException("the time between images must be positive");
		// The count is parsed as a float and truncated, so 2.7 becomes 2; its range is not checked
		// here.
		final int nPreSteadyStates = (int)parse(this.preSteadyField, "number of pre-steady-state images");
		// Empty text means no threshold and is passed as null; any other text must parse as a
		// number.
		final Double threshold = this.thresholdField.getText().trim().isEmpty() ? null
			: (double)parse(this.thresholdField, "intensity threshold");
		final float fwhm = parse(this.fwhmField, "filter FWHM");
		// The number of time points is the number of contrasts. The model is built from it, the
		// pre-steady-state count and dT, so all of these must be parsed first.
		final int nTimePoints = this.getNContrasts();
		final DynamicModel model = this.modelPanel.getModel(nPreSteadyStates, nTimePoints, dT, (ReadableImage)null);
		final DynamicWorker worker = new DynamicWorker(DynamicWorker.SHORT_NAME, this, this.outputField.getText().trim(),
			this.getContiguousContrasts(), nTimePoints, dT, nPreSteadyStates, model, threshold, false, (Float)null,
			(ReadableImage)null, (File)null, this.registerBox.isSelected(), fwhm, this.residualsBox.isSelected());
		this.addActionWorker(worker);
		worker.execute();
		this.showStatus("analysis started ...");
	}

	@Override
	public void showStatus(final String message)
	{
		// A null message clears the text but keeps the prefix.
		this.statusText.setText("Dynamic: " + (message == null ? "" : message));
	}

	@Override
	public void setDefaults()
	{
		super.setDefaults();
		this.modelPanel.setDefaults();
		this.registerBox.setSelected(false);
		this.residualsBox.setSelected(false);
		// Removing the five keys and reloading puts the default values back into the fields.
		// Preferences throws IllegalStateException if the node has been removed, and that message
		// is shown in the status line instead.
		try
		{
			Preferences prefs = Preferences.userRoot().node(DynamicWorker.RESOURCE_PATH);
			for (String key : new String[] {TIME_KEY, PRE_STEADY_KEY, THRESHOLD_KEY, FWHM_KEY, OUTPUT_KEY})
				prefs.remove(key);
			this.load(prefs);
		}
		catch (IllegalStateException e)
		{
			this.showStatus(e.getMessage());
		}
	}

	@Override
	public void savePreferences(final Preferences prefs) throws InvalidArgumentException
	{
		// Fields are stored as raw, unchecked text, so a value that doIt would reject is still
		// saved and shown again on the next load.
		super.savePreferences(prefs);
		this.modelPanel.savePreferences(prefs);
		prefs.put(TIME_KEY, this.timeField.getText());
		prefs.put(PRE_STEADY_KEY, this.preSteadyField.getText());
		prefs.put(THRESHOLD_KEY, this.thresholdField.getText());
		prefs.put(FWHM_KEY, this.fwhmField.getText());
		prefs.put(OUTPUT_KEY, this.outputField.getText());
	}

	@Override
	public float getXStart()
	{
		return 0.0F;
	}

	@Override
	public float getDeltaX()
	{
		try
		{
			// Falls back to 1 when the time field does not parse, so this never throws; zero or
			// negative values are returned as they are.
			return parse(this.timeField, "time between images");
		}
		catch (InvalidArgumentException e)
		{
			return 1.0F;
		}
	}
}
