package com.velsavia.apps.brain;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener that starts masking when an action is performed.
 */
class ResetActionListener implements ActionListener
{
	final BrainFinderFrame owner;

	ResetActionListener(final BrainFinderFrame owner)
	{
		this.owner = owner;
	}

	public void actionPerformed(final ActionEvent evt)
	{
		// Any action event on the source starts masking in the owner.
		this.owner.startMasking();
	}

}
