/*
 * Flips database storage on or off and passes the new state to DatabaseConnector. It then relabels
 * the status and enables or disables the database name, directory and port controls to match
 * before saving settings.
 */
package com.velsavia.apps.convert;

import com.velsavia.dicom.db.DatabaseConnector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action taken when database button is pressed.
 *
 */
final class DatabaseToggleAction implements ActionListener
{
	final ConverterWindow converter;

	/**
	 * Constructor.
	 *
	 * @param converter the ConverterWindow with which this action is associated.
	 */
	DatabaseToggleAction(final ConverterWindow converter)
	{
		this.converter = converter;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		converter.databaseEnabled = !converter.databaseEnabled;
		DatabaseConnector.setDatabaseEnabled(converter.databaseEnabled);
		converter.databaseLabel.setText(converter.databaseEnabled ? "Enabled" : "Disabled");
		// The name, directory and port fields and their buttons can only be edited while storage
		// is enabled, so each is set from the flag just flipped.
		converter.databaseNameField.setEnabled(converter.databaseEnabled);
		converter.databaseNameButton.setEnabled(converter.databaseEnabled);
		converter.databaseDirectoryField.setEnabled(converter.databaseEnabled);
		converter.databaseDirectoryButton.setEnabled(converter.databaseEnabled);
		converter.databasePortField.setEnabled(converter.databaseEnabled);
		converter.databasePortButton.setEnabled(converter.databaseEnabled);
		converter.saveSettings();

		// The status message is built from the flag after the toggle, so it reports the state now
		// in force.
		converter.showStatus("storing of images to a database " + (converter.databaseEnabled ? "enabled" : "disabled"));
	}
}
