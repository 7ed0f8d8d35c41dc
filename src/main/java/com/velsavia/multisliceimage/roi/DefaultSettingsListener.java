/*
 * Resets the non-colour controls of the ROI preferences dialog to default values, such as the
 * check boxes, spacing, pen size, mask choice, undo count, erode/dilate percentage and save-folder
 * option. Only the controls change; SaveListener is what stores them.
 */
package com.velsavia.multisliceimage.roi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SpinnerNumberModel;

/**
 * Restores the default settings in the ROI preferences dialog.
 *
 */
class DefaultSettingsListener  implements ActionListener
{
	final ROIPreferencesDialog dialog ;

	DefaultSettingsListener(ROIPreferencesDialog dialog)
	{
		this.dialog = dialog ;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// restore the default settings
		this.dialog.alwaysOnTopCheckBox.setSelected(true) ;
		// setSelected does not fire action listeners, so these defaults must themselves avoid
		// ticking both minimise and show statistics, which the two checkbox listeners otherwise
		// keep apart.
		this.dialog.minimiseCheckBox.setSelected(false) ;
		this.dialog.showStatisticsCheckBox.setSelected(false) ;
		this.dialog.snapCentreCheckBox.setSelected(false) ;
		this.dialog.showExtendedStatsCheckBox.setSelected(false) ;
		this.dialog.mergeContoursCheckBox.setSelected(false) ;
		this.dialog.spacingPanel.setDefaults() ;
		this.dialog.penSizePanel.setPenSize(3) ;
		// Selects the mask button matching MaskAction's default; any default other than
		// MASK_INSIDE selects the outside button.
		if (MaskAction.DEFAULT_MASK_ACTION == MaskAction.MASK_INSIDE)
			this.dialog.maskInsideButton.setSelected(true) ;
		else
			this.dialog.maskOutsideButton.setSelected(true) ;
		((SpinnerNumberModel)this.dialog.nUndosSpinner.getModel()).setValue(30) ;
		((SpinnerNumberModel)this.dialog.erodeDilatePercentSpinner.getModel()).setValue(100) ;
		this.dialog.saveFolderFollowsImageCheckBox.setSelected(true) ;
	}
}
