/*
 * Hands every selection change of the series tree to the frame's updateRetrieveButton, so the
 * button's state is decided again from the new selection.
 */
package com.velsavia.apps.convert;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Keeps the Image Converter's retrieve button in step with the selection of its series tree.
 */
final class ConverterTreeSelectionUpdater implements TreeSelectionListener
{
	final ImageConverterFrame frame;

	ConverterTreeSelectionUpdater(ImageConverterFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void valueChanged(TreeSelectionEvent e)
	{
		this.frame.updateRetrieveButton();
	}
}
