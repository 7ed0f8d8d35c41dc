/*
 * Hands every action event from the save and load toggles to the frame's updateRetrieveButton and
 * ignores the event itself, so the frame decides the button state from its own current state.
 */
package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener of the Image Converter's save and load toggles: it updates the retrieve button for the new mode.
 */
final class ConverterModeToggleListener implements ActionListener
{
	final ImageConverterFrame frame;

	ConverterModeToggleListener(ImageConverterFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.frame.updateRetrieveButton();
	}
}
