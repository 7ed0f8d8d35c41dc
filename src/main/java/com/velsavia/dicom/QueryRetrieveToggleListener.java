package com.velsavia.dicom;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Toggles enabled states in a QueryRetrievePanel when a QueryRetrieveBox is toggled.
 */
class QueryRetrieveToggleListener implements ActionListener
{
	/**
	 * The listener recomputes all enabled states instead of toggling one control, so it is correct
	 * whichever event triggered it.
	 */
	final QueryRetrievePanel panel;


	/**
	 * Constructs the class.
	 *
	 * @param panel the panel that contains the QueryRetrieveBox.
	 */
	QueryRetrieveToggleListener(final QueryRetrievePanel panel)
	{
		this.panel = panel;
	} // constructor


	/**
	 * Updates enabled states in the panel.
	 */
	@Override
	public void actionPerformed(final ActionEvent event)
	{
		this.panel.updateEnabledStates();
	}

} // class QueryRetrieveToggleListener
