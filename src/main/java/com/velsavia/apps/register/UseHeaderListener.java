package com.velsavia.apps.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*
 * A listener to update the owner's controls when the "Register using information in the image header"
 * checkbox is selected or deselected.
 */
class UseHeaderListener implements ActionListener
{
	final RegisterFrame owner;
	final TransformPanel transformPanel;

	UseHeaderListener(final TransformPanel transformPanel, final RegisterFrame owner)
	{
		this.transformPanel = transformPanel;
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		boolean selected = this.transformPanel.useHeaderCheckBox.isSelected();
		// Cancel is not allowed in this state, unlike the apply-transform case.
		this.owner.setControlsEnabled(!selected &&
			!this.transformPanel.applyTransformCheckBox.isSelected(),
			false);
		// doClick is used so that ApplyTransformListener runs, hiding the file selector and the
		// invert box.
		if (selected && this.transformPanel.applyTransformCheckBox.isSelected())
			// registering using information in the header, so don't apply a pre-calculated transform as well:
			this.transformPanel.applyTransformCheckBox.doClick();
	}
}
