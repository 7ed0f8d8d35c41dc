package com.velsavia.apps.brain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener that calls the owner's close action when an action is performed.
 */
class OpenActionListener implements ActionListener
{
	final BrainFinderFrame owner;

	OpenActionListener(final BrainFinderFrame owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(final ActionEvent evt)
	{
		// Any action event on the source closes the owner.
		this.owner.close();
	}

}
