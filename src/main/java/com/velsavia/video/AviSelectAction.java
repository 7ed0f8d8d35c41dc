package com.velsavia.video;

import com.velsavia.io.UnsetFileException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

/**
 * Perform actions when the AVI check-box is clicked.
 */
class AviSelectAction implements ActionListener
{
	/**
	 * The dialog.
	 */
	final VideoRecorderDialog dialog;
	
	/**
	 * Constructor to initialise the object.
	 * @param dialog the dialog.
	 */
	AviSelectAction(final VideoRecorderDialog dialog)
	{
		this.dialog = dialog;
	} // constructor
	
	/**
	 * Respond to a click on the AVI radio button.
	 * @param action the ActionEvent.
	 */
	@Override
	public void actionPerformed(final ActionEvent action)
	{
		// Only the AVI selector is shown once AVI is chosen.
		this.dialog.aviFileSelector.setVisible(true);
		this.dialog.quickTimeFileSelector.setVisible(false);
		// adjust the new selection's file name to follow the old one
		try
		{
			// Carries the Quick Time name over with an .avi extension: "clip.MOV" becomes
			// "clip.avi", while "clip.txt" becomes "clip.txt.avi". An unset Quick Time name leaves
			// the AVI name unchanged.
			String mainFileName = this.dialog.quickTimeFileSelector.getFile().toString().trim();
			if (mainFileName.toLowerCase().endsWith(".mov"))
				mainFileName = mainFileName.substring(0, mainFileName.length() - ".mov".length());
			this.dialog.aviFileSelector.setFile(new File(mainFileName + ".avi"));
		}
		catch (UnsetFileException | IOException e)
		{
			// do nothing
		}
	} // actionPerformed
	
} // AviSelectAction class

/* end of AviSelectAction class */
