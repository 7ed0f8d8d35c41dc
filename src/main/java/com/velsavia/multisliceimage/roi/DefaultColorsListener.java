/*
 * Resets the colour buttons and text-size spinner in the ROI preferences dialog to their built-in
 * defaults. Only the dialog's controls change; the live ROI colours keep their values until the
 * apply or save listener copies the buttons into them.
 */
package com.velsavia.multisliceimage.roi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SpinnerNumberModel;

/**
 * Restores the default colours and text size in the ROI preferences dialog.
 *
 */
class DefaultColorsListener implements ActionListener
{
	final ROIPreferencesDialog dialog ;


	DefaultColorsListener(ROIPreferencesDialog dialog)
	{
		this.dialog = dialog ;
	}


	@Override
	public void actionPerformed(ActionEvent e)
	{
		// restore the default colour button colours
		this.dialog.unselectedColorButton.setColor(ROIState.DEFAULT_NORMAL_COLOR) ;
		this.dialog.selectedColorButton.setColor(ROIState.DEFAULT_SELECTED_COLOR);
		this.dialog.deletedColorButton.setColor(ROIState.DEFAULT_DELETED_COLOR) ;
		this.dialog.handleColorButton.setColor(Handle.DEFAULT_COLOR);
		this.dialog.handleBorderColorButton.setColor(Handle.DEFAULT_BORDER_COLOR);
		this.dialog.textColorButton.setColor(ROI.DEFAULT_TEXT_COLOR);
		((SpinnerNumberModel)this.dialog.textSizeSpinner.getModel()).setValue(12) ;

		// getNChoosableColors returns the length of DEFAULT_USER_CHOOSABLE_COLORS, so the index
		// never runs past the defaults array, but userColorButtons must be at least that long.
		for (int i = 0; i < ROIState.getNChoosableColors(); i++)
		{
			this.dialog.userColorButtons[i].setColor(ROIState.DEFAULT_USER_CHOOSABLE_COLORS[i]) ;
		}
	}
}
