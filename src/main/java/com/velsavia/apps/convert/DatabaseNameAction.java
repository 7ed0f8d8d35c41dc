package com.velsavia.apps.convert;

import com.velsavia.dicom.db.DatabaseConnector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Action to be taken when database name button is pressed.
 *
 */
final class DatabaseNameAction implements ActionListener
{
	final ConverterWindow converter;

	/**
	 * Constructor.
	 *
	 * @param converter the ConverterWindow with which this action is associated.
	 */
	DatabaseNameAction(final ConverterWindow converter)
	{
		this.converter = converter;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		String newName = JOptionPane.showInputDialog(converter, "Enter a new database name:");
		// A null result means the dialog was cancelled. An empty string is rejected and leaves the
		// current name unchanged.
		if (newName != null)
		{
			if (newName.length() == 0)
				converter.showError("invalid database name");
			else
			{
				// The field, the connector and the saved settings all receive the same new name.
				converter.databaseName = newName;
				converter.databaseNameField.setText(converter.databaseName);
				DatabaseConnector.setDatabaseName(converter.databaseName);
				converter.showStatus("database name set to " + converter.databaseName);
				converter.saveSettings();
			}
		}
		else
			converter.showStatus("cancelled");
	}
}
