package com.velsavia.multisliceimage.roi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to the minimise checkbox in the ROI preferences dialog.
 *
 */
class MinimiseListener implements ActionListener
{
	final ROIPreferencesDialog dialog ;


	MinimiseListener(ROIPreferencesDialog dialog)
	{
		this.dialog = dialog ;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Minimise and show statistics exclude each other. Ticking minimise clears show
		// statistics, but unticking it leaves show statistics alone.
		if (this.dialog.minimiseCheckBox.isSelected())
		{
			this.dialog.showStatisticsCheckBox.setSelected(false) ;
		}
	}
}
