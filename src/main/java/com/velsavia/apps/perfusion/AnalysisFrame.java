/*
 * Perfusion analysis window. It builds a form of labelled text fields from the FIELDS table, each
 * filled from stored preferences, along with a sequence choice and a show-AIF box. The Analyse
 * action reads and checks the fields and starts a PerfusionWorker with them. The static helpers
 * for laying out fields and reading their text as optional or required numbers are package-visible
 * for other windows to use. Defaults come from the same table, and saving writes each field's raw
 * text under its key.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.display.ImageViewer;
import com.velsavia.dynamic.AbstractDynamicFrame;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * The window of the brain perfusion analysis: the concentration curves of a bolus-tracking series are
 * deconvolved with the arterial input function ({@link PerfusionModel}) by a {@link PerfusionWorker}, giving CBF,
 * CBV, MTT and TTP images. The arterial input function is read from a file, taken from the ROIs of a file, or
 * found automatically.
 */
public class AnalysisFrame extends AbstractDynamicFrame implements PreferencesSettable
{
	/**
	 * Used both as the preferences node of the fields and as the resource path handed to the
	 * superclass.
	 */
	static final String RESOURCE_PATH = "/com/velsavia/apps/perfusion";

	/** The settings: key, label, default value and tool tip. */
	private static final String[][] FIELDS = {
		{"timeBetweenImages", "Time between images (s)", "1.5", "The time between successive images of a slice"},
		{"arrivalTime", "Contrast arrival time (s)", "15", "The time after the first image at which contrast arrives"},
		{"endTime", "Analysis end time (s)", "", "The time of the last image analysed; empty for all"},
		{"nSteadyStates", "Pre-steady-state images", "1", "The number of images before a steady state is reached"},
		{"echoTime", "Echo time (ms)", "40", "The echo time of the sequence"},
		{"relaxivity", "Relaxivity (/mM/s)", "44", "The relaxivity of the contrast agent"},
		{"svdThreshold", "SVD threshold (%)", "20", "Singular values below this percentage of the largest are discarded"},
		{"nCandidates", "AIF candidate voxels", "100", "The voxels of highest peak concentration searched for the AIF"},
		{"nAifPixels", "AIF voxels", "5", "The number of earliest-peaking candidates averaged for the AIF"},
		{"aifFile", "AIF file", "", "A file holding the arterial input function; empty to find it otherwise"},
		{"aifRoiFile", "AIF ROI file", "", "A file of ROIs over an artery; empty to find the AIF automatically"},
		{"threshold", "Intensity threshold", "", "Voxels whose baseline intensity is below this are not analysed"},
		{"outputBaseName", "Output base name", "", "The base name of the output images"}};

	/**
	 * Insertion order follows FIELDS, so preferences are saved in form order.
	 */
	private final Map<String, JTextField> fields = new LinkedHashMap<>();
	private final JComboBox<SequenceType> sequenceBox = new JComboBox<>(new SequenceType[] {SequenceType.T2, SequenceType.CT});
	private final JCheckBox showAifBox = new JCheckBox("Show the arterial input function");

	/**
	 * Creates the window.
	 *
	 * @param imageViewer the viewer, or null.
	 */
	public AnalysisFrame(final ImageViewer imageViewer)
	{
		super(imageViewer, "Perfusion Analysis", 50, RESOURCE_PATH);
		final JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new TitledBorder("Bolus tracking"));
		GridBagConstrainer.constrain(panel, new JLabel("Sequence: "), 0, 0, 1, 1, GridBagConstraints.NONE,
			GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(panel, this.sequenceBox, 1, 0, 1, 1, GridBagConstraints.NONE,
			GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		// Values already stored under a key replace the default in the third column.
		addFields(panel, FIELDS, this.fields, Preferences.userRoot().node(RESOURCE_PATH));
		GridBagConstrainer.constrain(panel, this.showAifBox, 0, GridBagConstraints.RELATIVE, 2, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		layOut(this, panel, "Analyse", "Calculate the CBF, CBV, MTT and TTP images", "perfusion analysis");
	}

	/**
	 * Adds a labelled text field to a panel for each setting, set from the preferences.
	 */
	static void addFields(final JPanel panel, final String[][] specs, final Map<String, JTextField> fields,
						  final Preferences prefs)
	{
		// RELATIVE row placement puts each label and field pair below the one before, so rows come
		// out in table order.
		for (String[] spec : specs)
		{
			final JTextField field = new JTextField(prefs.get(spec[0], spec[2]), 10);
			field.setToolTipText(spec[3]);
			fields.put(spec[0], field);
			GridBagConstrainer.constrain(panel, new JLabel(spec[1] + ": "), 0, GridBagConstraints.RELATIVE, 1, 1,
				GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
			GridBagConstrainer.constrain(panel, field, 1, GridBagConstraints.RELATIVE, 1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		}
	}

	/**
	 * Puts a window's settings panel and bottom panel into it, and shows its status.
	 */
	static void layOut(final AbstractDynamicFrame frame, final JPanel panel, final String action, final String tip,
					   final String description)
	{
		frame.setActionDescription(description);
		frame.doItButton.setText(action);
		frame.doItButton.setToolTipText(tip);
		frame.setScrollableContent(panel);
		// The scroll pane gets vertical weight 4 and the bottom panel none, so extra height goes
		// to the settings.
		GridBagConstrainer.constrain(frame.getContentPane(), frame.getScrollPane(), 0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 4.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(frame.getContentPane(), frame.bottomPanel, 0, GridBagConstraints.RELATIVE, 1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH, 1.0, 0.0, 0, 0, 0, 0);
		// The window is packed to its preferred size before being moved fully on screen.
		frame.pack();
		FrameUtils.makeFullyVisible(frame);
		frame.showStatus();
	}

	/**
	 * @return the text of a setting, or null if it is empty.
	 */
	static String text(final Map<String, JTextField> fields, final String key)
	{
		// Text of only blanks counts as empty and yields null.
		final String text = fields.get(key).getText().trim();
		return text.isEmpty() ? null : text;
	}

	/**
	 * @return the value of a setting, or null if it is empty.
	 * @throws InvalidArgumentException if it is not a number.
	 */
	static Float number(final Map<String, JTextField> fields, final String key) throws InvalidArgumentException
	{
		final String text = text(fields, key);
		try
		{
			// Text such as "1,5" fails Float.valueOf and is reported as "invalid
			// timeBetweenImages: 1,5".
			return text == null ? null : Float.valueOf(text);
		}
		catch (NumberFormatException e)
		{
			throw new InvalidArgumentException("invalid " + key + ": " + text);
		}
	}

	/**
	 * @return the value of a setting that must be set.
	 * @throws InvalidArgumentException if it is empty or not a number.
	 */
	static float required(final Map<String, JTextField> fields, final String key) throws InvalidArgumentException
	{
		final Float value = number(fields, key);
		if (value == null)
			throw new InvalidArgumentException("enter the " + key);
		return value;
	}

	/**
	 * Starts a {@link PerfusionWorker} on the input images. The haematocrit is 0, so the deconvolution takes the
	 * whole blood's arterial input function, as PerfusionModel's own check does.
	 */
	@Override
	public void doIt() throws InvalidArgumentException
	{
		// Every field is read before the worker exists, so a missing or bad required value throws
		// and nothing is started.
		final Map<String, JTextField> f = this.fields;
		final Float threshold = number(f, "threshold");
		final float svdThreshold = required(f, "svdThreshold");
		// Integer settings are cast from float, which truncates: "5.7" candidate voxels becomes 5.
		// A blank threshold is passed as null, and any other value is widened to Double.
		final PerfusionWorker worker = new PerfusionWorker(this, text(f, "outputBaseName"), this.getContiguousContrasts(),
			this.getNContrasts(), (int)required(f, "nSteadyStates"), required(f, "timeBetweenImages"),
			required(f, "arrivalTime"), number(f, "endTime"), (SequenceType)this.sequenceBox.getSelectedItem(),
			(ModelParams)null, required(f, "echoTime"), required(f, "relaxivity"), required(f, "relaxivity"), 0.0F,
			1.0F, threshold == null ? null : (double)threshold, 0, text(f, "aifRoiFile"), text(f, "aifFile"),
			(int)required(f, "nCandidates"), (int)required(f, "nAifPixels"), false, this.showAifBox.isSelected(),
			svdThreshold, false, (Float)null, (ReadableImage)null, (File)null, false, 0.0F);
		// The worker is registered with the window before it starts running.
		this.addActionWorker(worker);
		worker.execute();
		this.showStatus("analysis started ...");
	}

	@Override
	public void showStatus(final String message)
	{
		// A null message shows only the prefix.
		this.statusText.setText("Perfusion: " + (message == null ? "" : message));
	}

	@Override
	public void setDefaults()
	{
		super.setDefaults();
		// Restores each field to its FIELDS default and the sequence to T2; the change reaches
		// preferences only when they are saved.
		for (String[] spec : FIELDS)
			this.fields.get(spec[0]).setText(spec[2]);
		this.sequenceBox.setSelectedItem(SequenceType.T2);
	}

	@Override
	public void savePreferences(final Preferences prefs) throws InvalidArgumentException
	{
		super.savePreferences(prefs);
		// The raw text is saved even when it is not a valid number, so a bad value comes back on
		// the next start.
		for (Map.Entry<String, JTextField> e : this.fields.entrySet())
			prefs.put(e.getKey(), e.getValue().getText());
	}

	@Override
	public float getXStart()
	{
		return 0.0F;
	}

	@Override
	public float getDeltaX()
	{
		// When the time-between-images field is empty or invalid, the spacing falls back to 1 so
		// the time axis still has a step.
		try
		{
			return required(this.fields, "timeBetweenImages");
		}
		catch (InvalidArgumentException e)
		{
			return 1.0F;
		}
	}
}
