package com.velsavia.apps.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/*
 * A listener to update the transform panel and the owner's controls when the
 * "Apply a pre-calculated transform" checkbox is selected or deselected.
 */
class ApplyTransformListener implements ActionListener
{
	final RegisterFrame owner;
	final TransformPanel transformPanel;

	ApplyTransformListener(final TransformPanel transformPanel, final RegisterFrame owner)
	{
		this.transformPanel = transformPanel;
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		boolean selected = this.transformPanel.applyTransformCheckBox.isSelected();
		this.transformPanel.transformFileSelector.setVisible(selected);
		// Other controls are enabled only while neither a transform file nor header registration
		// is chosen.
		this.owner.setControlsEnabled(!selected &&
			!this.transformPanel.useHeaderCheckBox.isSelected(),
			true);
		this.transformPanel.invertTransformCheckBox.setVisible(selected);
		// setSelected fires no ActionEvent, so UseHeaderListener does not run as a result of this
		// change.
		if (selected)
			// a transform is to be applied, so don't register using information in the header as well:
			this.transformPanel.useHeaderCheckBox.setSelected(false);
	}
}
