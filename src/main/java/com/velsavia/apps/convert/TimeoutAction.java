/*
 * Prompts for a new timeout in seconds. If the reply is a whole number of at least 1, it stores it
 * in the window and its field, saves settings and passes it to StorageServer.
 */
package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Action taken when timeout button is pressed.
 *
 */
final class TimeoutAction implements ActionListener
{
	final ConverterWindow converter;

	/**
	 * Constructor.
	 *
	 * @param converter the ConverterWindow with which this action is associated.
	 */
	TimeoutAction(final ConverterWindow converter)
	{
		this.converter = converter;
	}


	@Override
	public void actionPerformed(final ActionEvent e)
	{
		String newTimeoutString = JOptionPane.showInputDialog(converter, "Enter a new Timeout (seconds):");
		// A null reply means the dialog was cancelled, and only the status changes.
		if (newTimeoutString != null)
		{
			try
			{
				int newTimeout = Integer.parseInt(newTimeoutString);
				// Unlike the port dialogs, zero is rejected here: "0" gives an error, and only
				// values from 1 upward are applied.
				if (newTimeout < 1)
					converter.showError(Integer.toString(newTimeout) + " is an invalid timeout - should be positive");
				else
				{
					converter.timeout = newTimeout;
					converter.timeoutField.setText(Integer.toString(converter.timeout));
					converter.saveSettings();
					StorageServer.setTimeout(converter.timeout);
					converter.showStatus("timeout set to " + converter.timeout + " seconds");
				}
			}
			catch (NumberFormatException nfe)
			{
				// Non-integer text such as "10s" ends up here, and the timeout stays unchanged.
				converter.showError("\"" + newTimeoutString + "\" is an invalid timeout - should be an integer");
			}
		}
		else
			converter.showStatus("cancelled");
	}
}
