/*
 * Shows a modal dialog that wraps a file chooser opening in the working directory. Any chooser
 * action, approve or cancel, hides the dialog. Only an approved choice with a selected file is
 * passed to the movie frame's loadFile.
 */
package com.velsavia.apps.jim;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * The dialog of a movie frame that chooses an image stack and loads it as the movie.
 */
final class LoadStackDialog extends JDialog
{
	/**
	 * Creates the dialog of a movie frame.
	 *
	 * @param frame the movie frame.
	 */
	LoadStackDialog(final MovieFrame frame)
	{
		super(frame, "Load Movie from Stack", true);
		final JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
		chooser.setApproveButtonText("Load");
		chooser.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				LoadStackDialog.this.setVisible(false);
				// The dialog is hidden first, so it is already closed by the time the chosen file
				// is loaded.
				if (JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand()) && chooser.getSelectedFile() != null)
					frame.loadFile(chooser.getSelectedFile(), true, true);
			}
		});
		this.getContentPane().add(chooser, BorderLayout.CENTER);
		this.pack();
	}
}
