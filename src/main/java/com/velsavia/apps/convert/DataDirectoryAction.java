package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Action taken when data directory button is pressed.
 *
 */
final class DataDirectoryAction implements ActionListener
{
	final ConverterWindow converter;

	/**
	 * Constructor.
	 *
	 * @param converter the ConverterWindow with which this action is associated.
	 */
	DataDirectoryAction(final ConverterWindow converter)
	{
		this.converter = converter;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		// choose a directory in which data files should be stored
		final JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
		chooser.setApproveButtonText("Select directory");
		// The chooser opens at the current data directory.
		chooser.setCurrentDirectory(converter.dataDirectory);
		chooser.setDialogTitle("Select a new root data directory");

		// show the file chooser
		int retVal = chooser.showDialog(converter, null);

		// now deal with the return value
		if (retVal == JFileChooser.APPROVE_OPTION)
		{
			File newDirectory = chooser.getSelectedFile();

			// A missing directory is created together with any missing parents.
			if (!newDirectory.exists() && !newDirectory.mkdirs())
				converter.showError("could not create new data directory");

			// The directory must exist and be writable before anything changes. On either failure
			// the previous data directory stays in use.
			if (!newDirectory.exists())
				converter.showError("could not create new data directory");
			else if (!newDirectory.canWrite())
			{
				converter.showError("new data directory is not writable");
				converter.showStatus("new data directory not selected");
			}
			else
			{
				// The new directory is shown and saved first, and only then handed to the storage
				// server.
				converter.dataDirectory = newDirectory;
				converter.dataDirectoryField.setText(converter.dataDirectory.getPath());
				converter.saveSettings();
				StorageServer.setDataDirectory(converter.dataDirectory);
				converter.showStatus("images will be stored in " + converter.dataDirectory);
			}
		}
		else
			converter.showStatus("cancelled");
	}
}
