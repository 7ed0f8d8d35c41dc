package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for reloading a {@link DBViewer}.
 */
class ReloadActionListener implements ActionListener
{
	/**
	 * The viewer this listener reloads; it is set once at construction.
	 */
	final DBViewer owner;

	ReloadActionListener(final DBViewer owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent ae)
	{
		// Every action event reloads the viewer, whatever its source.
		this.owner.reload();
	}

} // class ReloadActionListener
