package com.velsavia.dicom;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Toggle the enabled state of a combo-box, depending upon the state of the 'Always ask' check-box.
 */
class AlwaysAskListener implements ActionListener
{
	/**
	 * The listener reads the box's current state rather than inverting the target, so repeated
	 * events cannot leave the two out of step.
	 */
	private final JCheckBox checkBox;
	private final Component target;

	/**
	 * Construct the listener.
	 */
	AlwaysAskListener(final JCheckBox checkBox,
							final Component target)
	{
		this.checkBox = checkBox;
		this.target = target;
	}

	/**
	 * Updates enabled states in the panel.
	 */
	@Override
	public void actionPerformed(final ActionEvent event)
	{
		// The target is enabled exactly when the box is not selected.
		this.target.setEnabled(!this.checkBox.isSelected());
	}

} // class AlwaysAskListener
