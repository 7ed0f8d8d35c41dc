package com.velsavia.apps.qfat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener to enable the B0 field strength text field
 * and labels when the get-B0-from-image check box is deselected.
 */
class B0EnableListener implements ActionListener
{
	final QFatFrame parent;


	/**
	 * constructor
	 */
	B0EnableListener(QFatFrame parent)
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
		this.parent.b0Label.setEnabled(!this.parent.getB0Checkbox.isSelected());
		this.parent.b0Field.setEnabled(!this.parent.getB0Checkbox.isSelected());
		this.parent.teslaLabel.setEnabled(!this.parent.getB0Checkbox.isSelected());
	}

} // end of class B0EnableListener
