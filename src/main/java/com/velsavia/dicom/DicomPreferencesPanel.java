package com.velsavia.dicom;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A panel to set the DICOM library preferences.
 */
public class DicomPreferencesPanel extends JPanel
{
	private final PreferencesSettable preferences;
	private final ImageSaveSettingsPanel imageSavePanel;
	private final QueryRetrievePanel queryRetrievePanel;

	/**
	 * Construct the panel.
	 *
	 * @param preferences the preferences to be set using the panel.
	 */
	public DicomPreferencesPanel(final PreferencesSettable preferences)
	{
		this.preferences = preferences;
		// Each sub-panel loads the saved settings while it is being constructed.
		this.imageSavePanel = new ImageSaveSettingsPanel(preferences);
		this.queryRetrievePanel = new QueryRetrievePanel(preferences);

		this.setLayout(new GridBagLayout());

		GridBagConstrainer.constrain(this, this.imageSavePanel,
			0, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, 1.0, 0.0,
			0, 0, 0, 0);

		// RELATIVE places each component in the row below the previous one.
		GridBagConstrainer.constrain(this, this.queryRetrievePanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, 1.0, 0.0,
			0, 0, 0, 0);

		// add an empty panel to take up residual space
		GridBagConstrainer.constrain(this, new JPanel(),
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0,
			0, 0, 0, 5);


	} // constructor


	/**
	 * Revert to the saved preferences.
	 */
	public void revertSettings()
	{
		this.imageSavePanel.loadSettings();
		this.queryRetrievePanel.loadSettings();

		// A status line is shown only when the preferences object also implements MessageShower.
		if (this.preferences instanceof MessageShower)
			((MessageShower) this.preferences).showStatus("DICOM settings reverted");
	} // revertSettings()


	/**
	 * Set to factory default settings.
	 */
	public void setDefaults()
	{
		this.imageSavePanel.resetSettings();
		this.queryRetrievePanel.resetSettings();

		if (this.preferences instanceof MessageShower)
			((MessageShower) this.preferences).showStatus("DICOM defaults set");
	} // setDefaults()


	/**
	 * Save the settings in the panel ready for use.
	 */
	public void saveSettings()
	{
		this.imageSavePanel.saveSettings();
		this.queryRetrievePanel.saveSettings();
		// The modal dialog blocks, so the status update below happens only after the user
		// dismisses it.
		JOptionPane.showMessageDialog(this,
			"DICOM preferences saved",
			"Saved",
			JOptionPane.INFORMATION_MESSAGE);
		if (this.preferences instanceof MessageShower)
			((MessageShower) this.preferences).showStatus("DICOM settings saved");

	} // saveSettings


} // class DicomPreferencesPanel
