/*
 * Copies the colours and text size currently shown in the ROI preferences dialog into the
 * class-level drawing settings of ROIState, Handle and ROI, then has the dialog's displayer
 * refresh and redraw. Nothing is written to persistent preferences here.
 */
package com.velsavia.multisliceimage.roi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SpinnerNumberModel;

/**
 * Applies the colours and text size chosen in the ROI preferences dialog.
 *
 */
class ApplyColorsListener implements ActionListener
{
	final ROIPreferencesDialog dialog ;

	ApplyColorsListener(ROIPreferencesDialog dialog)
	{
		this.dialog = dialog ;
	}


	@Override
	public void actionPerformed(ActionEvent e)
	{
		// set the ROI colors
		ROIState.color = this.dialog.unselectedColorButton.getColor() ;
		ROIState.selectedColor = this.dialog.selectedColorButton.getColor() ;
		ROIState.deletedColor = this.dialog.deletedColorButton.getColor() ;
		Handle.setColor(this.dialog.handleColorButton.getColor()) ;
		Handle.setBorderColor(this.dialog.handleBorderColorButton.getColor()) ;
		ROI.setTextColor(this.dialog.textColorButton.getColor()) ;
		// One button is read per user-choosable colour. The bound comes from ROIState (eight with
		// the shown defaults), so userColorButtons must have at least that many entries or this
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < ROIState.getNChoosableColors(); i++)
		{
			ROIState.setChoosableColor(i, this.dialog.userColorButtons[i].getColor()) ;
		}
		// intValue truncates whatever Number the spinner model holds to an int.
		ROI.setTextSize(((SpinnerNumberModel)this.dialog.textSizeSpinner.getModel()).getNumber().intValue()) ;

		// force a redraw of the displayer
		this.dialog.displayer.refreshROIs();
		// The ROIs are refreshed before the redraw, so the repaint shows them with the settings
		// just applied.
		this.dialog.displayer.redraw();
	}
}
