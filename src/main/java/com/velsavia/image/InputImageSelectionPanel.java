/*
 * Chooses an existing image to read, with a load chooser and no starting folder or image-class
 * filter. The chooser is created on first use. getReadableImage checks that the chosen file exists
 * and opens it. loadImage fills the fields from an image that is already loaded.
 */
package com.velsavia.image;

import com.velsavia.io.UnsetImageException;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.MessageShower;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;

/**
 * An {@link ImageSelectionPanel} for choosing an existing image to read.
 */
public class InputImageSelectionPanel extends ImageSelectionPanel
{
	/**
	 * @param parentComponent shows messages for this panel.
	 */
	public InputImageSelectionPanel(final MessageShower parentComponent)
	{
		this(parentComponent, false);
	}

	/**
	 * @param parentComponent shows messages for this panel.
	 * @param compact         if true, the folder is not shown, only the file name.
	 */
	public InputImageSelectionPanel(final MessageShower parentComponent, final boolean compact)
	{
		// Passing null for both means no starting folder and every image class.
		super(parentComponent, (File)null, (Class<? extends WritableImage>)null, compact);
		this.setImageButtonToolTipText("Select the input image");
	}

	@Override
	void showFileChooser(final JButton component)
	{
		// The chooser is made once, starting in the working directory as it is at that moment, and
		// is reused after that.
		if (this.imageChooser == null)
			this.imageChooser = new ImageFileChooser.LoadChooser(this.getWorkingDirectory(), this.imageClass);
		// setFile fills the fields, moves the working directory and tells the listeners.
		if (this.imageChooser.showDialog(component) == JFileChooser.APPROVE_OPTION &&
			this.imageChooser.getSelectedFile() != null)
			this.setFile(this.imageChooser.getSelectedFile());
	}

	/**
	 * Opens the chosen image for reading.
	 *
	 * @return the image.
	 * @throws UnsetImageException   if no image is chosen.
	 * @throws InvalidImageException if the file is not an image that can be read.
	 */
	public ReadableImage getReadableImage()
			throws UnsetImageException, InvalidImageException
	{
		final File file = this.getFile();
		// Checking that the file exists first gives a clearer message than a failed read would.
		if (!file.exists())
			throw new InvalidImageException("image " + file + " does not exist");
		try
		{
			return ImageUtils.getReadableImage(file);
		}
		catch (RuntimeException e)
		{
			// A runtime failure while reading becomes the checked exception, with its message and
			// cause kept.
			throw new InvalidImageException("cannot read image " + file + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Shows an image that has been loaded by other means (such as the importer) as the chosen one.
	 *
	 * @param image  the image.
	 * @param worker the worker that loaded it (may be null).
	 */
	public void loadImage(final ReadableImage image, final ImageLoaderWorker worker)
	{
		// The fields are filled from the suggested name. The working directory is not moved and no
		// listeners are told; with a null name, nothing changes.
		final String name = image.getSuggestedFileName();
		if (name != null)
		{
			final File file = new File(name).getAbsoluteFile();
			if (file.getParentFile() != null)
				this.setFolderText(file.getParent());
			this.setFileText(file.getName());
		}
	}
}
