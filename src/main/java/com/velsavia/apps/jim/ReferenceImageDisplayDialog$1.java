package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Updates the views and stores whether to show the location of the reference image on the main image or not.
 */
class ReferenceImageDisplayDialog$1 implements ActionListener
{
	final ReferenceImageDisplayDialog dialog;

	ReferenceImageDisplayDialog$1(final ReferenceImageDisplayDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Redraws first, then persists the state the check box reports after the click.
		this.dialog.positionWindow();
		ReferenceImageDisplayDialog.storeShowLocation(this.dialog.showLocationCheckBox.isSelected(),
                this.dialog.prefsNode);
	}
}
