package com.velsavia.apps.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener attached to the initial-only checkbox in the processing options pane.
 */
class ProcessingActionListener implements ActionListener
{
	/** the processing options panel. */
	final ProcessingOptionsPanel processingPanel;

	/** the main Registration window */
	final RegisterFrame registrationWindow;

	/**
	 * Constructor
	 *
	 * @param processingPanel    the processing options panel
	 * @param registrationWindow the main Registration window.
	 */
	ProcessingActionListener(ProcessingOptionsPanel processingPanel, RegisterFrame registrationWindow)
	{
		this.processingPanel = processingPanel;
		this.registrationWindow = registrationWindow;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Any click on the initial-only checkbox, whether it checks or clears the box, enables the
		// controls and the half-way option, then disables those that initial-only does not use.
		this.registrationWindow.setControlsEnabled(true, true);
	}

} // ProcessingActionListener
