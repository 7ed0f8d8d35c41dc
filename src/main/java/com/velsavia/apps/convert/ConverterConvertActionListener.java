/*
 * Turns the frame's selected leaf nodes into tree paths and starts an ImageConversionWorker for
 * them. The target image class comes from the fully-qualified class name held in the selected
 * format button's action command.
 */
package com.velsavia.apps.convert;

import com.velsavia.image.WritableImage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;
import javax.swing.tree.TreePath;

/**
 * Action listener of the Image Converter's retrieve button: it converts the selected images to
 * the chosen format, or imports them into the viewer.
 */
final class ConverterConvertActionListener implements ActionListener
{
	final ImageConverterFrame frame;

	ConverterConvertActionListener(ImageConverterFrame frame)
	{
		this.frame = frame;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void actionPerformed(ActionEvent e)
	{
		// the importer converts image file nodes: a selected patient, series or acquisition stands for the files below it
		java.util.List<javax.swing.tree.DefaultMutableTreeNode> leaves = this.frame.getSelectedLeaves();
		// Without a selection nothing runs; only the status line changes.
		if (leaves == null || leaves.isEmpty())
		{
			this.frame.showStatus("no images selected");
			return;
		}
		// Stays null when no format button is selected, and that null is passed to the worker.
		Class<? extends WritableImage> imageClass = null;
		// The loop does not stop at the first selected button, so if several were selected the
		// last one would decide.
		for (JToggleButton button : this.frame.formatButtons)
		{
			if (button.isSelected())
			{
				try
				{
					// The cast is unchecked, which is why the method suppresses that warning.
					imageClass = (Class<? extends WritableImage>) Class.forName(button.getActionCommand());
				}
				catch (ClassNotFoundException cnfe)
				{
					this.frame.showError("unknown image format " + button.getActionCommand());
					return;
				}
			}
		}
		TreePath[] paths = new TreePath[leaves.size()];
		for (int i = 0; i < paths.length; i++)
			paths[i] = new TreePath(leaves.get(i).getPath());
		// the worker hands this flag to the importer as the one that anonymises the image names, as Converter does;
		// the frame's isRetrieveEnabled follows its Anonymise box
		ImageConversionWorker worker = new ImageConversionWorker(this.frame, this.frame.imageDisplayer, paths,
				imageClass, this.frame.isRetrieveEnabled(), false);
		// Registered with the frame before it starts.
		this.frame.addActionWorker(worker);
		worker.execute();
		this.frame.showStatus("image conversion in progress ...");
	}
}
