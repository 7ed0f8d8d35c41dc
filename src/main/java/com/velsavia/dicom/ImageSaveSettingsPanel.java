/*
 * Lets the user choose, for each of modality, patient position and pulse sequence type, either to
 * be prompted whenever the value is unknown while saving an image as DICOM, or to use a fixed
 * value picked from a combo box. Each of the three rows pairs an 'Always ask' check-box with its
 * combo box through an AlwaysAskListener, so the combo can be used only while the box is clear.
 * The constructor lays out the rows and then calls loadSettings. resetSettings changes only the
 * controls; values reach Modality, PatientPosition, PulseSequencePreferences and the combo boxes'
 * own stores only when saveSettings runs.
 */
package com.velsavia.dicom;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A panel that lets the user set preferences for values that are not known
 * when saving image files as DICOM images.
 */
class ImageSaveSettingsPanel extends JPanel
{
	private final PreferencesSettable preferences;
	private final JCheckBox modalityAskBox = new JCheckBox("Always ask");
	private final ModalityComboBox modalityComboBox = new ModalityComboBox(false);
	private final JCheckBox patientPositionAskBox = new JCheckBox("Always ask");
	private final PatientPositionComboBox patientPositionComboBox = new PatientPositionComboBox();
	private final JCheckBox pulseSequenceAskBox = new JCheckBox("Always ask");
	private final PulseSequenceComboBox pulseSequenceComboBox = new PulseSequenceComboBox();


	/**
	 * Constructs the panel.
	 */
	ImageSaveSettingsPanel(final PreferencesSettable preferences)
	{
		this.preferences = preferences;

		this.setLayout(new GridBagLayout());

		this.setBorder(new javax.swing.border.TitledBorder("DICOM image save settings (when not known)"));

		this.modalityAskBox.setToolTipText("<html>Whether to ask about the modality if it is not known<br><ul>" +
			"<li>if selected, the user is always prompted for the modality" +
			"<li>if not selected, the modality will be set to the selection from this list</ul>");
		// The listener reacts to user clicks and sets the combo's enabled state to the opposite of
		// the box, so ticking 'Always ask' greys out the modality list and clearing it makes the
		// list usable again.
		this.modalityAskBox.addActionListener(new AlwaysAskListener(this.modalityAskBox, this.modalityComboBox));

		this.patientPositionAskBox.setToolTipText("<html>Whether to ask about the patient position if it is not known<br><ul>" +
			"<li>if selected, the user is always prompted for the patient position" +
			"<li>if not selected, the patient position will be set to the selection from this list</ul>");
		this.patientPositionAskBox.addActionListener(new AlwaysAskListener(this.patientPositionAskBox, this.patientPositionComboBox));

		this.pulseSequenceAskBox.setToolTipText("<html>Whether to ask the pulse sequence type if it is not known<br><ul>" +
			"<li>if selected, the user is always prompted for the pulse sequence type" +
			"<li>if not selected, the pulse sequence type will be set to the selection from this list</ul>");
		this.pulseSequenceAskBox.addActionListener(new AlwaysAskListener(this.pulseSequenceAskBox, this.pulseSequenceComboBox));

		// Columns 0, 1 and 2 hold the label, the check-box and the combo box, and row is
		// incremented before each later row so the three preferences stack vertically.
		int row = 0;
		GridBagConstrainer.constrain(this, new JLabel("Modality"),
			0, row,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, 5);
		GridBagConstrainer.constrain(this, this.modalityAskBox,
			1, row,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, 5);
		GridBagConstrainer.constrain(this, this.modalityComboBox,
			2, row,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, 0);

		row++;
		GridBagConstrainer.constrain(this, new JLabel("Patient Position"),
			0, row,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, 5);
		GridBagConstrainer.constrain(this, this.patientPositionAskBox,
			1, row,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, 5);
		GridBagConstrainer.constrain(this, this.patientPositionComboBox,
			2, row,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, 0);

		row++;
		GridBagConstrainer.constrain(this, new JLabel("Pulse sequence type"),
			0, row,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, 5);
		GridBagConstrainer.constrain(this, this.pulseSequenceAskBox,
			1, row,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, 5);
		GridBagConstrainer.constrain(this, this.pulseSequenceComboBox,
			2, row,
			1, 1,
			GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, 0.0, 0.0,
			0, 0, 0, 0);

		// read in settings last to set enabled states of the combo-boxes
		this.loadSettings();
	} // constructor


	/**
	 * Read the settings from the preferences, ready for use in this panel.
	 */
	public void loadSettings()
	{
		// setSelected does not fire an ActionEvent, so the AlwaysAskListener does not run here;
		// each combo's enabled state has to be set explicitly next to its check-box, and the same
		// pattern is repeated for all three preferences.
		boolean modalityAlwaysAsk = Modality.isAlwaysAsk();
		this.modalityAskBox.setSelected(modalityAlwaysAsk);
		this.modalityComboBox.setEnabled(!modalityAlwaysAsk);
		// The stored selection is loaded even when the combo is disabled, so it is already in
		// place if the user later clears the 'Always ask' box.
		this.modalityComboBox.selectStoredModality();

		boolean patientPositionAlwaysAsk = PatientPosition.isAlwaysAsk();
		this.patientPositionAskBox.setSelected(patientPositionAlwaysAsk);
		this.patientPositionComboBox.setEnabled(!patientPositionAlwaysAsk);
		this.patientPositionComboBox.loadSettings();

		boolean pulseSequenceAlwaysAsk = PulseSequencePreferences.isAlwaysAsk();
		this.pulseSequenceAskBox.setSelected(pulseSequenceAlwaysAsk);
		this.pulseSequenceComboBox.setEnabled(!pulseSequenceAlwaysAsk);
		this.pulseSequenceComboBox.loadSettings();
	} // loadSettings()


	/**
	 * Reset to factory-default settings.
	 */
	public void resetSettings()
	{
		// The factory default is to always ask for every value, which leaves all three combos
		// disabled; each combo falls back to its own default selection, and nothing is persisted
		// until saveSettings is called.
		boolean modalityAlwaysAsk = true;
		this.modalityAskBox.setSelected(modalityAlwaysAsk);
		this.modalityComboBox.setEnabled(!modalityAlwaysAsk);
		this.modalityComboBox.selectDefaultModality();

		boolean patientPositionAlwaysAsk = true;
		this.patientPositionAskBox.setSelected(patientPositionAlwaysAsk);
		this.patientPositionComboBox.setEnabled(!patientPositionAlwaysAsk);
		this.patientPositionComboBox.resetSettings();

		boolean pulseSequenceAlwaysAsk = true;
		this.pulseSequenceAskBox.setSelected(pulseSequenceAlwaysAsk);
		this.pulseSequenceComboBox.setEnabled(!pulseSequenceAlwaysAsk);
		this.pulseSequenceComboBox.resetSettings();
	} // resetSettings()


	/**
	 * Save the settings to the preferences.
	 */
	public void saveSettings()
	{
		// Each combo's selection is saved whatever the state of its check-box, so a chosen fixed
		// value is kept even while the user is being prompted.
		Modality.setAlwaysAsk(this.modalityAskBox.isSelected());
		this.modalityComboBox.saveSelectedModality();
		PatientPosition.setAlwaysAsk(this.patientPositionAskBox.isSelected());
		this.patientPositionComboBox.saveSettings();
		PulseSequencePreferences.setAlwaysAsk(this.pulseSequenceAskBox.isSelected());
		this.pulseSequenceComboBox.saveSettings();
	} // saveSettings()


} // class ImageSaveSettingsPanel
