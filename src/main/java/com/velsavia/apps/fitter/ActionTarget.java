package com.velsavia.apps.fitter;

/**
 * An object that performs an action when told to by an {@link ActionForwarder}.
 */
interface ActionTarget
{
	/**
	 * Performs the action.
	 */
	void performAction();
}
