package com.velsavia.multisliceimage.roi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to the show statistics checkbox in the ROI preferences dialog.
 *
 */
class ShowStatisticsListener implements ActionListener
{
	final ROIPreferencesDialog dialog ;


	ShowStatisticsListener(ROIPreferencesDialog dialog)
	{
		this.dialog = dialog ;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// This mirrors MinimiseListener. Ticking show statistics clears minimise, so the two boxes
		// are never both ticked by the user.
		if (this.dialog.showStatisticsCheckBox.isSelected())
		{
			this.dialog.minimiseCheckBox.setSelected(false) ;
		}
	}
}
