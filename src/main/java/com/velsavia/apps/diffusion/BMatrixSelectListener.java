/*
 * Shows the b-matrix table and enables its load button only while the editor's b-matrix check box
 * is ticked.
 */
package com.velsavia.apps.diffusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Shows or hides the b-matrix table of the gradient editor as its check box is selected.
 */
class BMatrixSelectListener implements ActionListener
{
	private final GradientEditorDialog owner;

	BMatrixSelectListener(final GradientEditorDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		this.owner.bMatrixScroll.setVisible(this.owner.bMatrixCheckBox.isSelected());
		this.owner.loadBMatricesButton.setEnabled(this.owner.bMatrixCheckBox.isSelected());
		// Repacking resizes the editor to fit the table once it is shown or hidden.
		this.owner.pack();
	}
}
