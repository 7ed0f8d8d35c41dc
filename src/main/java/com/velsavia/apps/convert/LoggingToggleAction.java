package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action taken when logging button is pressed.
 *
 */
final class LoggingToggleAction implements ActionListener
{
	final ConverterWindow converter;

	/**
	 * Constructor.
	 *
	 * @param converter the ConverterWindow with which this action is associated.
	 */
	LoggingToggleAction(final ConverterWindow converter)
	{
		this.converter = converter;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		// The label, the saved settings and the status message all read the flag after it is
		// flipped, so they must come after this line.
		converter.loggingEnabled = !converter.loggingEnabled;
		converter.loggingLabel.setText(converter.loggingEnabled ? "Enabled" : "Disabled");
		converter.saveSettings();
		converter.showStatus("logging " + (converter.loggingEnabled ? "enabled" : "disabled"));
	}
}
