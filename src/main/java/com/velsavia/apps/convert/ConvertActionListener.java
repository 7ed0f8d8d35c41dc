package com.velsavia.apps.convert;

import com.velsavia.importer.ImageFileNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * An {@link java.awt.event.ActionListener}
 * for the convert button in the Bruker2Dicom frame.
 */
final class ConvertActionListener implements ActionListener
{
	final Bruker2DicomFrame frame;

	/**
	 * Instantiate a new ConvertActionListener.
	 */
	ConvertActionListener(Bruker2DicomFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * Called when the convert button is selected.
	 *
	 * @param actionEvent the action event.
	 */
	@Override
	public void actionPerformed(ActionEvent actionEvent)
	{
		// get the selected images
		if (this.frame.tree != null)
		{
			List selectedNodes = this.frame.getSelectedLeaves();
			// The array is sized to the selection, so an empty selection goes straight to the "no
			// images selected" branch.
			File[] imageFiles = new File[selectedNodes.size()];
			if (imageFiles.length > 0)
			{
				// work your way down the selectedNodes list,
				// placing the image files in the imageFiles array
				int i = 0;
				for (Object selectedNode : selectedNodes)
				{
					// Every selected leaf must hold an ImageFileNode; any other user object makes
					// the cast throw.
					DefaultMutableTreeNode leaf = (DefaultMutableTreeNode) selectedNode;
					ImageFileNode userObject = (ImageFileNode) leaf.getUserObject();

					imageFiles[i] = userObject.getFile();
					i++;
				}

				// convert the files in another thread while the window remains active
				Bruker2DicomWorker worker = new Bruker2DicomWorker(this.frame,
					   imageFiles);
				// Registered before execute(), so the worker's done(), which removes it, can never
				// run ahead of the registration.
				this.frame.addActionWorker(worker);
				worker.execute();

				// update the status line
				this.frame.showStatus("image conversion in progress ...");
			}
			else
			{
				this.frame.showStatus("no images selected");
			}
		}
		else
		{
			this.frame.showStatus("no images selected");
		}
	}

}
