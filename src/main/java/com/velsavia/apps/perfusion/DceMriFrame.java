/*
 * Builds the DCE-MRI form: a model box and a sequence box, then one labelled text field per row of
 * FIELDS, held in a map keyed by each row's first column. The doIt method reads that map by key,
 * converts the entries, and starts a DCEMRI worker with them. The setDefaults and savePreferences
 * methods walk the same rows and map, so a setting added to FIELDS is shown, reset and saved
 * without further code. The model box is filled from DCEMRIModel.MODEL_CLASSES, and doIt maps the
 * selected index back through that list.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.display.ImageViewer;
import com.velsavia.dynamic.AbstractDynamicFrame;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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
 * The window of the DCE-MRI analysis: a {@link DCEMRIModel} chosen here is fitted to each voxel of a
 * T<sub>1</sub>-weighted dynamic series by a {@link DCEMRI} worker, giving K<sup>trans</sup> and v<sub>e</sub>
 * (Tofts), flow (one compartment or Fermi) or iAUC images. The arterial input function is read from a file, taken
 * from the ROIs of a file, or found automatically.
 */
public class DceMriFrame extends AbstractDynamicFrame implements PreferencesSettable
{
	/**
	 * Used both as the frame's resource path and as the preferences node from which the fields are
	 * loaded.
	 */
	private static final String RESOURCE_PATH = "/com/velsavia/apps/perfusion/dce";

	/** The settings: key, label, default value and tool tip. */
	private static final String[][] FIELDS = {
		{"timeBetweenImages", "Time between images (s)", "5", "The time between successive images of a slice"},
		{"arrivalTime", "Contrast arrival time (s)", "30", "The time after the first image at which contrast arrives"},
		{"nSteadyStates", "Pre-steady-state images", "1", "The number of images before a steady state is reached"},
		{"repetitionTime", "Repetition time (ms)", "5", "The repetition (or recovery) time of the sequence"},
		{"flipAngle", "Flip angle (degrees)", "30", "The flip angle of the sequence"},
		{"baselineT1", "Pre-contrast T1 (s)", "1.0", "The T1 of the tissue before contrast"},
		{"relaxivity", "Relaxivity (/mM/s)", "4.5", "The relaxivity of the contrast agent"},
		{"haematocrit", "Haematocrit", "0.45", "The haematocrit of arterial blood"},
		{"nCandidates", "AIF candidate voxels", "100", "The voxels of highest peak concentration searched for the AIF"},
		{"nAifPixels", "AIF voxels", "5", "The number of earliest-peaking candidates averaged for the AIF"},
		{"aifFile", "AIF file", "", "A file holding the arterial input function; empty to find it otherwise"},
		{"aifRoiFile", "AIF ROI file", "", "A file of ROIs over an artery; empty to find the AIF automatically"},
		{"aifReferenceRoiFile", "AIF reference ROI file", "",
			"ROIs on the reference image for the AIF; needed with AIF ROIs for FLASH, SR and IR data"},
		{"threshold", "Intensity threshold", "", "Voxels whose baseline intensity is below this are not analysed"},
		{"outputBaseName", "Output base name", "", "The base name of the output images"}};

	/**
	 * A LinkedHashMap keeps the fields in FIELDS order, so preferences are saved in the order they
	 * are displayed.
	 */
	private final Map<String, JTextField> fields = new LinkedHashMap<>();
	private final JComboBox<SequenceType> sequenceBox = new JComboBox<>(new SequenceType[] {SequenceType.FLASH,
		SequenceType.SR, SequenceType.IR, SequenceType.SQ, SequenceType.CT});
	/**
	 * Holds model descriptions rather than models; its indices match DCEMRIModel.MODEL_CLASSES.
	 */
	private final JComboBox<String> modelBox = new JComboBox<>();
	private final JCheckBox showAifBox = new JCheckBox("Show the arterial input function");

	/**
	 * Creates the window.
	 *
	 * @param imageViewer the viewer, or null.
	 */
	public DceMriFrame(final ImageViewer imageViewer)
	{
		super(imageViewer, "DCE-MRI Analysis", 50, RESOURCE_PATH);
		// A throwaway instance of each model is made only to get its description.
		for (Class<? extends DCEMRIModel> c : DCEMRIModel.MODEL_CLASSES)
			this.modelBox.addItem(model(c).getModelDescription());
		final JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new TitledBorder("DCE-MRI"));
		GridBagConstrainer.constrain(panel, new JLabel("Model: "), 0, 0, 1, 1, GridBagConstraints.NONE,
			GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(panel, this.modelBox, 1, 0, 1, 1, GridBagConstraints.NONE,
			GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(panel, new JLabel("Sequence: "), 0, 1, 1, 1, GridBagConstraints.NONE,
			GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(panel, this.sequenceBox, 1, 1, 1, 1, GridBagConstraints.NONE,
			GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		// The fields map is handed over here together with the stored preferences; doIt later
		// reads the fields back by their FIELDS keys.
		AnalysisFrame.addFields(panel, FIELDS, this.fields, Preferences.userRoot().node(RESOURCE_PATH));
		// RELATIVE places the check box on the row after the last field, spanning both columns.
		GridBagConstrainer.constrain(panel, this.showAifBox, 0, GridBagConstraints.RELATIVE, 2, 1,
			GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);
		AnalysisFrame.layOut(this, panel, "Analyse", "Fit the model to each voxel", "DCE-MRI analysis");
	}

	private static DCEMRIModel model(final Class<? extends DCEMRIModel> c)
	{
		try
		{
			return c.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new InternalError(e.getMessage());
		}
	}

	/**
	 * Starts a {@link DCEMRI} worker on the input images.
	 */
	@Override
	public void doIt() throws InvalidArgumentException
	{
		final Map<String, JTextField> f = this.fields;
		// The selected index is valid only because the box was filled from the same list in the
		// same order. A new model instance is made for each run.
		final DCEMRIModel model = model(DCEMRIModel.MODEL_CLASSES.get(this.modelBox.getSelectedIndex()));
		// May be null, and is then passed as a null threshold. Otherwise it is widened to double
		// below.
		final Float threshold = AnalysisFrame.number(f, "threshold");
		// The integer settings are truncated by the casts, so an entry of 2.7 steady-state images
		// becomes 2. Any invalid required field throws InvalidArgumentException before a worker is
		// made.
		final DCEMRI worker = new DCEMRI(this, model, AnalysisFrame.text(f, "outputBaseName"),
			this.getContiguousContrasts(), this.getNContrasts(), (int)AnalysisFrame.required(f, "nSteadyStates"),
			AnalysisFrame.required(f, "timeBetweenImages"), AnalysisFrame.required(f, "arrivalTime"),
			(SequenceType)this.sequenceBox.getSelectedItem(), AnalysisFrame.required(f, "repetitionTime"),
			AnalysisFrame.required(f, "flipAngle"), AnalysisFrame.required(f, "relaxivity"),
			AnalysisFrame.required(f, "haematocrit"), AnalysisFrame.required(f, "baselineT1"),
			threshold == null ? null : (double)threshold, AnalysisFrame.text(f, "aifRoiFile"),
			AnalysisFrame.text(f, "aifReferenceRoiFile"), AnalysisFrame.text(f, "aifFile"),
			(int)AnalysisFrame.required(f, "nCandidates"), (int)AnalysisFrame.required(f, "nAifPixels"),
			this.showAifBox.isSelected());
		// The worker is registered with the frame before it is executed.
		this.addActionWorker(worker);
		worker.execute();
		this.showStatus("analysis started ...");
	}

	@Override
	public void showStatus(final String message)
	{
		// A null message leaves only the "DCE-MRI: " prefix.
		this.statusText.setText("DCE-MRI: " + (message == null ? "" : message));
	}

	@Override
	public void setDefaults()
	{
		super.setDefaults();
		// Restores the third column of each row, so the file and threshold fields become empty.
		for (String[] spec : FIELDS)
			this.fields.get(spec[0]).setText(spec[2]);
	}

	@Override
	public void savePreferences(final Preferences prefs) throws InvalidArgumentException
	{
		super.savePreferences(prefs);
		// The raw text is saved, unvalidated, under each field's key.
		for (Map.Entry<String, JTextField> e : this.fields.entrySet())
			prefs.put(e.getKey(), e.getValue().getText());
	}

	@Override
	public float getXStart()
	{
		// X values start at 0, the time of the first image.
		return 0.0F;
	}

	@Override
	public float getDeltaX()
	{
		// Falls back to a step of 1 when the time field is empty or invalid, so callers always get
		// a number.
		try
		{
			return AnalysisFrame.required(this.fields, "timeBetweenImages");
		}
		catch (InvalidArgumentException e)
		{
			return 1.0F;
		}
	}
}
