/*
 * Prompts for a new listening port for the storage server. When the reply parses as a non-negative
 * integer, it records the port in the window and its field, saves settings and passes it to
 * StorageServer.
 */
package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Action taken when port button is pressed.
 *
 */
final class PortAction implements ActionListener
{
	final ConverterWindow converter;

	/**
	 * Constructor.
	 *
	 * @param converter the ConverterWindow with which this action is associated.
	 */
	PortAction(final ConverterWindow converter)
	{
		this.converter = converter;
	}


	@Override
	public void actionPerformed(final ActionEvent e)
	{
		String newPortNoString = JOptionPane.showInputDialog(converter, "Enter a new Port number:");
		// showInputDialog returns null on cancel, which only shows "cancelled".
		if (newPortNoString != null)
		{
			try
			{
				int newPortNo = Integer.parseInt(newPortNoString);
				// Port 0 is accepted; a negative value such as "-5" is rejected, and the current
				// port is kept.
				if (newPortNo < 0)
				{
					converter.showError(Integer.toString(newPortNo) + " is an invalid port number - should be non-negative");
				}
				else
				{
					converter.port = newPortNo;
					converter.portField.setText(Integer.toString(converter.port));
					converter.saveSettings();
					StorageServer.setPort(converter.port);
					converter.showStatus("port number set to " + converter.port);
				}
			}
			catch (NumberFormatException nfe)
			{
				// Text that is not an integer, including an empty reply, is reported and leaves
				// the port unchanged.
				converter.showError("\"" + newPortNoString + "\" is an invalid port number - should be an integer");
			}
		}
		else
			converter.showStatus("cancelled");
	}
}
