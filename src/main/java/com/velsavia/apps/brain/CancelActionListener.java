package com.velsavia.apps.brain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener that starts the BPF calculation when an action is performed.
 */
class CancelActionListener implements ActionListener
{
	final BrainFinderFrame owner;

	CancelActionListener(final BrainFinderFrame owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(final ActionEvent evt)
	{
		// Any action event on the source starts the BPF calculation in the owner.
		this.owner.startBpfCalculation();
	}

}
