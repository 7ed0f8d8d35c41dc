package com.velsavia.apps.fitter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A class that simply forwards ActionEvents to an action target.
 */
class ActionForwarder implements ActionListener
{
	final ActionTarget target;

	/**
	 * Constructor for the actionForwarder.
	 * @param target the ActionTarget object that is to receive the actionPerformed events from this object.
	 */
	ActionForwarder(final ActionTarget target)
	{
		this.target = target;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		// The event is discarded; the target learns only that an action happened, not its source
		// or command.
		this.target.performAction();
	}
}
