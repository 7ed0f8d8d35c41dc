package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for closing a {@link DBViewer}.
 */
class CloseActionListener implements ActionListener
{
	/**
	 * The viewer this listener closes; it is set once at construction.
	 */
	final DBViewer owner;

	CloseActionListener(final DBViewer owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent ae)
	{
		// Every action event closes the viewer, whatever its source.
		this.owner.close();
	}

} // class CloseActionListener
