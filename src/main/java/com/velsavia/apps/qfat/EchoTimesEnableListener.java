package com.velsavia.apps.qfat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener to enable the echo times text field
 * and labels when the get-echo-times-from-image check box is deselected.
 */
class EchoTimesEnableListener implements ActionListener
{
	final QFatFrame parent;


	/**
	 * constructor
	 */
	EchoTimesEnableListener(QFatFrame parent)
	{
		this.parent = parent;
	}


	/**
	 * Runs on user clicks and doClick but not on setSelected, so code that sets the box directly
	 * must update these controls itself.
	 */
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		this.parent.echoTimesLabel.setEnabled(!this.parent.echoTimesCheckbox.isSelected());
		this.parent.echoTimesField.setEnabled(!this.parent.echoTimesCheckbox.isSelected());
		this.parent.echoTimesUnitLabel.setEnabled(!this.parent.echoTimesCheckbox.isSelected());
	}

} // end of class EchoTimesEnableListener
