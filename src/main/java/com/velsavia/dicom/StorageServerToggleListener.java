package com.velsavia.dicom;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Toggles enabled states in  a QueryRetrievePanel when a StorageServerBox is toggled.
 */
class StorageServerToggleListener implements ActionListener
{
	/**
	 * The listener shares updateEnabledStates with the C-MOVE listener, so both boxes apply the
	 * same enable rules.
	 */
	final QueryRetrievePanel panel;


	/**
	 * Constructs the class.
	 *
	 * @param panel the panel that contains the StorageServerBox.
	 */
	StorageServerToggleListener(final QueryRetrievePanel panel)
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


} // class StorageServerToggleListener
