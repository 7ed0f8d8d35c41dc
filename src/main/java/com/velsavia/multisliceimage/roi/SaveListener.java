/*
 * Repeats the apply step of ApplyColorsListener, copying dialog colours and text size into the
 * live settings and redrawing, then writes the dialog's settings to persistent storage. Colours,
 * pen size and mask action go through their own classes' save methods. The remaining check boxes
 * and spinners are stored as booleans and ints under one Preferences node, and a confirmation
 * message is shown last.
 */
package com.velsavia.multisliceimage.roi;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.SpinnerNumberModel;

/**
 * Applies the settings in the ROI preferences dialog and saves them as preferences.
 *
 */
class SaveListener implements ActionListener
{
	final ROIPreferencesDialog dialog ;

	SaveListener(ROIPreferencesDialog dialog)
	{
		this.dialog = dialog ;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		{
			// set the ROI colors
			ROIState.color = this.dialog.unselectedColorButton.getColor() ;
			ROIState.selectedColor = this.dialog.selectedColorButton.getColor() ;
			ROIState.deletedColor = this.dialog.deletedColorButton.getColor() ;
			Handle.setColor(this.dialog.handleColorButton.getColor()) ;
			Handle.setBorderColor(this.dialog.handleBorderColorButton.getColor()) ;
			ROI.setTextColor(this.dialog.textColorButton.getColor()) ;
			for (int i = 0; i < ROIState.getNChoosableColors(); i++)
			{
				ROIState.setChoosableColor(i, this.dialog.userColorButtons[i].getColor()) ;
			}
			ROI.setTextSize(((SpinnerNumberModel)this.dialog.textSizeSpinner.getModel()).getNumber().intValue()) ;

			// force a redraw of the displayer
			this.dialog.displayer.refreshROIs();
			this.dialog.displayer.redraw();

			// Save the user's preferences to persistent memory.
			ROI.savePreferences();
			ROIState.savePreferences() ;
			Handle.savePreferences() ;
			this.dialog.penSizePanel.savePreferences();

			// Whenever the inside button is not selected, MASK_OUTSIDE is saved.
			if (this.dialog.maskInsideButton.isSelected())
				MaskAction.savePreferredMaskAction(MaskAction.MASK_INSIDE) ;
			else
				MaskAction.savePreferredMaskAction(MaskAction.MASK_OUTSIDE) ;

			// This is the same node path ROIState uses for its colours, so these keys sit beside
			// the colour entries; the key names must match whatever code reads them back.
			Preferences prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi") ;
			prefs.putBoolean("alwaysOnTop", this.dialog.alwaysOnTopCheckBox.isSelected()) ;
			prefs.putBoolean("minimise", this.dialog.minimiseCheckBox.isSelected()) ;
			prefs.putBoolean("showStatistics", this.dialog.showStatisticsCheckBox.isSelected()) ;
			// Snap-centre, extended stats, merge contours, max undos and erode/dilate percent are
			// also put into static fields of ROIPreferencesDialog, so they take effect this
			// session; always-on-top, minimise, show statistics and save-folder are only written
			// to storage.
			ROIPreferencesDialog.preferredSnapCentre = this.dialog.snapCentreCheckBox.isSelected() ;
			prefs.putBoolean("snapCentre", ROIPreferencesDialog.preferredSnapCentre) ;
			ROIPreferencesDialog.preferredShowExtendedStats = this.dialog.showExtendedStatsCheckBox.isSelected() ;
			prefs.putBoolean("showExtendedStats", ROIPreferencesDialog.preferredShowExtendedStats) ;
			ROIPreferencesDialog.preferredMergeContours = this.dialog.mergeContoursCheckBox.isSelected() ;
			prefs.putBoolean("mergeContours", ROIPreferencesDialog.preferredMergeContours) ;
			this.dialog.spacingPanel.savePreferences();
			// The Integer cast assumes the spinner model holds Integer values; another Number type
			// would throw ClassCastException.
			ROIPreferencesDialog.preferredMaxUndos = (Integer)((SpinnerNumberModel)this.dialog.nUndosSpinner.getModel()).getNumber() ;
			prefs.putInt("nUndoOperations", ROIPreferencesDialog.preferredMaxUndos) ;
			ROIPreferencesDialog.preferredErodeDilatePercent = (Integer)((SpinnerNumberModel)this.dialog.erodeDilatePercentSpinner.getModel()).getNumber() ;
			prefs.putInt("erodeDilatePercent", ROIPreferencesDialog.preferredErodeDilatePercent) ;
			prefs.putBoolean("saveFolderFollowsImage", this.dialog.saveFolderFollowsImageCheckBox.isSelected()) ;

			// The event source is cast to Component to parent the message dialog, so this listener
			// must be attached to a Swing component such as a button.
			JOptionPane.showMessageDialog((Component)e.getSource(), "ROI preferences saved.") ;		
		}
	}
}
