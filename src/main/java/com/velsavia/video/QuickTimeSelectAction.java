package com.velsavia.video;

import com.velsavia.io.UnsetFileException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the Quick Time radio button.
 */
class QuickTimeSelectAction implements ActionListener
{
	/**
	 * The dialog.
	 */
	final VideoRecorderDialog dialog;
	
	/**
	 * Constructor to initialise the object.
	 * @param dialog the dialog.
	 */
	QuickTimeSelectAction(final VideoRecorderDialog dialog)
	{
		this.dialog = dialog;
	} // constructor
	
	/**
	 * Respond to a click on the Quick Time radio button.
	 * @param action the ActionEvent.
	 */
	@Override
	public void actionPerformed(final ActionEvent action)
	{
		// Only the Quick Time selector is shown once Quick Time is chosen.
		this.dialog.quickTimeFileSelector.setVisible(true);
		this.dialog.aviFileSelector.setVisible(false);
		// adjust the new selection's file name to follow the old one
		try
		{
			// Carries the AVI name over with a .mov extension: "clip.AVI" becomes "clip.mov",
			// while "clip.txt" becomes "clip.txt.mov". An unset AVI name leaves the Quick Time
			// name unchanged.
			String mainFileName = this.dialog.aviFileSelector.getFile().toString().trim();
			if (mainFileName.toLowerCase().endsWith(".avi"))
				mainFileName = mainFileName.substring(0, mainFileName.length() - ".avi".length());
			this.dialog.quickTimeFileSelector.setFile(new File(mainFileName + ".mov"));
		}
		catch (UnsetFileException | IOException e)
		{
			// do nothing
		}
	} // actionPerformed
	
} // QuickTimeSelectAction class

/* end of QuickTimeSelectAction class */
