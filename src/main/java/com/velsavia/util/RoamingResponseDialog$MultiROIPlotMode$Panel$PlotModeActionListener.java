package com.velsavia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener for when the plot mode is changed, so we can send it on.
 */
class RoamingResponseDialog$MultiROIPlotMode$Panel$PlotModeActionListener implements ActionListener
{
	private final RoamingResponseDialog$MultiROIPlotMode$Panel panel;

	RoamingResponseDialog$MultiROIPlotMode$Panel$PlotModeActionListener(RoamingResponseDialog$MultiROIPlotMode$Panel panel)
	{
		this.panel = panel;
	} // constructor

	/**
	 * The mode is saved before listeners are told, so a listener that calls getPreferredMode sees
	 * the new value. Listeners get the radio button's own event, whose action command is the mode
	 * name.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		// store the new mode
		RoamingResponseDialog$MultiROIPlotMode.savePreferredMode(panel.getMultiROIPlotMode());

		// Listeners run in the order they were added, once for each time they were added.
		for (ActionListener listener : panel.registeredListeners)
		{
			listener.actionPerformed(ae);	// pass on the action
		}
	} // actionPerformed()

} // class Panel.PlotModeActionListener
