/*
 * Builds Swing file choosers for images. The shared constructor adds an all-images filter and one
 * filter per writable image class, then picks the filter to start on. The two subclasses supply
 * the title, the preview and which dialog to show. Callers use showDialog in place of the open or
 * save call, then getImageFilterAsClass to learn which format the user picked. The accept-all
 * filter is turned off, so the chooser offers only image filters.
 */
package com.velsavia.image;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A file chooser for images, with a filter for each image format that can be written and a preview of the
 * selected image.
 */
public abstract class ImageFileChooser extends JFileChooser
{
	/**
	 * @param directory the folder to start in (null for the current folder).
	 * @param imageClass the image class whose filter is chosen at first; null for all images.
	 */
	ImageFileChooser(final File directory, final Class<? extends WritableImage> imageClass)
	{
		// A null folder falls back to the user.dir system property rather than to the chooser's
		// own default.
		super(directory != null ? directory : new File(System.getProperty("user.dir")));
		this.setAcceptAllFileFilterUsed(false);
		this.addChoosableFileFilter(ImageFileFilter.INSTANCE);
		// Each writable class gets its own filter, and the one whose class equals imageClass
		// becomes the selected filter.
		for (Class<? extends WritableImage> c : ImageUtils.getWritableImageClasses())
		{
			final ImageFileFilter filter = new ImageFileFilter(c);
			this.addChoosableFileFilter(filter);
			if (c == imageClass)
				this.setFileFilter(filter);
		}
		// Done after the loop so the all-images filter ends up selected when no class was asked
		// for.
		if (imageClass == null)
			this.setFileFilter(ImageFileFilter.INSTANCE);
	}

	/**
	 * Shows the chooser's dialog.
	 *
	 * @param parent the component the dialog belongs to.
	 * @return {@link JFileChooser#APPROVE_OPTION} if a file was chosen.
	 */
	public abstract int showDialog(Component parent);

	/**
	 * @return the image class of the chosen filter; null for all images.
	 */
	public Class<? extends WritableImage> getImageFilterAsClass()
	{
		final FileFilter filter = this.getFileFilter();
		// Gives null both for the all-images filter, whose class is null, and for any filter that
		// is not an ImageFileFilter.
		return filter instanceof ImageFileFilter ? ((ImageFileFilter)filter).getImageClass() : null;
	}

	/**
	 * A chooser of images to load, with a preview of the selected image.
	 */
	public static class LoadChooser extends ImageFileChooser
	{
		/**
		 * A chooser in the current folder, showing all images.
		 */
		public LoadChooser()
		{
			this((File)null, (Class<? extends WritableImage>)null);
		}

		/**
		 * @param directory  the folder to start in (null for the current folder).
		 * @param imageClass the image class whose filter is chosen at first; null for all images.
		 */
		public LoadChooser(final File directory, final Class<? extends WritableImage> imageClass)
		{
			super(directory, imageClass);
			this.setDialogTitle("Open image");
			// Only the load chooser gets the preview accessory; saving shows none.
			this.setAccessory(new ImagePreview(this));
		}

		@Override
		public int showDialog(final Component parent)
		{
			return this.showOpenDialog(parent);
		}
	}

	/**
	 * A chooser of the name of an image to save.
	 */
	public static class SaveChooser extends ImageFileChooser
	{
		/**
		 * A chooser in the current folder.
		 */
		public SaveChooser()
		{
			this((File)null);
		}

		/**
		 * @param directory the folder to start in (null for the current folder).
		 */
		public SaveChooser(final File directory)
		{
			// Starts on the filter of the preferred class, so the save format defaults to it.
			super(directory, ImageUtils.getPreferredImageClass());
			this.setDialogTitle("Save image");
		}

		/**
		 * @param imageClass        the class of the image to be saved.
		 * @param suggestedFileName the name first shown (may be null).
		 */
		public SaveChooser(final Class<? extends WritableImage> imageClass, final String suggestedFileName)
		{
			super((File)null, imageClass);
			this.setDialogTitle("Save image");
			// Skipped on null, so the name field starts empty.
			if (suggestedFileName != null)
				this.setSelectedFile(new File(suggestedFileName));
		}

		@Override
		public int showDialog(final Component parent)
		{
			return this.showSaveDialog(parent);
		}
	}
}
