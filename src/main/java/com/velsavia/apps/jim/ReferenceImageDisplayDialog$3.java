package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReferenceImageDisplayDialog$3 implements ActionListener
{
	final ReferenceImageDisplayDialog dialog;

	ReferenceImageDisplayDialog$3(final ReferenceImageDisplayDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.dialog.positionWindow();
		// Runs when the centre item is chosen. Redraws, then records LINE as the preferred mode.
		ReferenceView.DisplayMode.savePreferredMode(ReferenceView.DisplayMode.LINE, this.dialog.prefsNode);
	}


}
