package com.velsavia.apps.brain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener that starts brain finding when an action is performed.
 */
class ComputeActionListener implements ActionListener
{
	final BrainFinderFrame owner;

	ComputeActionListener(final BrainFinderFrame owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(final ActionEvent evt)
	{
		// Any action event on the source starts brain finding in the owner.
		this.owner.startBrainFinding();
	}

}
