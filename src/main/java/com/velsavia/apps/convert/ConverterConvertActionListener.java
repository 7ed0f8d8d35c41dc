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
		TreePath[] paths = this.frame.tree == null ? null : this.frame.tree.getSelectionPaths();
		if (paths == null || paths.length == 0)
		{
			this.frame.showStatus("no images selected");
			return;
		}
		Class<? extends WritableImage> imageClass = null;
		for (JToggleButton button : this.frame.formatButtons)
		{
			if (button.isSelected())
			{
				try
				{
					imageClass = (Class<? extends WritableImage>) Class.forName(button.getActionCommand());
				}
				catch (ClassNotFoundException cnfe)
				{
					this.frame.showError("unknown image format " + button.getActionCommand());
					return;
				}
			}
		}
		ImageConversionWorker worker = new ImageConversionWorker(this.frame, this.frame.imageDisplayer, paths,
				imageClass, true, false);
		this.frame.addActionWorker(worker);
		worker.execute();
		this.frame.showStatus("image conversion in progress ...");
	}
}
