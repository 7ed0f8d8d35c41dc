/*
 * Prompts for a new database port and validates it. On success it applies the port to the window
 * field, its display text and DatabaseConnector, then saves settings. Errors and cancellation are
 * reported through the window.
 */
package com.velsavia.apps.convert;

import com.velsavia.dicom.db.DatabaseConnector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Action to be taken when database port button is pressed.
 *
 */
final class DatabasePortAction implements ActionListener
{
	final ConverterWindow converter;

	/**
	 * Constructor.
	 *
	 * @param converter the ConverterWindow with which this action is associated.
	 */
	DatabasePortAction(final ConverterWindow converter)
	{
		this.converter = converter;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		String newPortNoString = JOptionPane.showInputDialog(converter, "Enter a new database port number:");
		// A null reply means the dialog was cancelled.
		if (newPortNoString != null)
		{
			try
			{
				int newPortNo = Integer.parseInt(newPortNoString);
				// Zero and any positive value pass; only negatives such as "-1" are rejected, and
				// the current port is kept.
				if (newPortNo < 0)
				{
					converter.showError(Integer.toString(newPortNo) + " is an invalid port number - should be non-negative");
				}
				else
				{
					converter.databasePort = newPortNo;
					converter.databasePortField.setText(Integer.toString(converter.databasePort));
					DatabaseConnector.setDatabasePort(converter.databasePort);
					converter.saveSettings();
					converter.showStatus("database port number set to " + converter.databasePort);
				}
			}
			catch (NumberFormatException nfe)
			{
				// Non-numeric or empty text, such as "abc", ends up here, and nothing is changed.
				converter.showError("\"" + newPortNoString + "\" is an invalid port number - should be an integer");
			}
		}
		else
			converter.showStatus("cancelled");
	}
}
