package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReferenceImageDisplayDialog$2 implements ActionListener
{
	final ReferenceImageDisplayDialog dialog;

	ReferenceImageDisplayDialog$2(final ReferenceImageDisplayDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.dialog.positionWindow();
		// Runs when the box item is chosen. Redraws, then records BOX as the preferred mode.
		ReferenceView.DisplayMode.savePreferredMode(ReferenceView.DisplayMode.BOX, this.dialog.prefsNode);
	}


}
