/*
 * Previews the image that is selected in a file chooser. The panel listens to the chooser's
 * property changes and, when the selected file changes, rebuilds a PreviewIcon from it, then
 * repaints. When the file is not an image, or cannot be read, the panel shows nothing.
 */
package com.velsavia.image;

import java.awt.Dimension;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * An accessory for a file chooser that shows a {@link PreviewIcon} of the selected image: its size, and its
 * middle slice if previews are preferred.
 */
public class ImagePreview extends JComponent implements PropertyChangeListener
{
	/**
	 * This preference node holds the flag read by getPreferredImagePreview.
	 */
	private static final String PREFERENCES_NODE_NAME = "/com/velsavia/image";
	private static final String PREVIEW_PREFERENCE_NAME = "imagePreview";

	private PreviewIcon icon = null;

	/**
	 * @param chooser the chooser whose selected file is previewed.
	 */
	public ImagePreview(final JFileChooser chooser)
	{
		this.setPreferredSize(PreviewIcon.getPreferredSize());
		chooser.addPropertyChangeListener(this);
	}

	/**
	 * @return true if the user prefers previews of image contents (the default).
	 */
	public static boolean getPreferredImagePreview()
	{
		// A missing preference counts as true.
		return Preferences.userRoot().node(PREFERENCES_NODE_NAME).getBoolean(PREVIEW_PREFERENCE_NAME, true);
	}

	@Override
	public void propertyChange(final PropertyChangeEvent e)
	{
		if (!JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(e.getPropertyName()))
			return;
		// The icon is cleared first, so a null file, a non-image or a failed read leaves the panel
		// blank.
		this.icon = null;
		final File file = (File)e.getNewValue();
		if (file != null && ImageUtils.isImage(file))
			try (ReadableImage image = ImageUtils.getReadableImage(file))
			{
				if (getPreferredImagePreview())
					this.icon = new PreviewIcon(image.getClass().getSimpleName(), image);
				else
					this.icon = new PreviewIcon(image.getClass().getSimpleName(), image.getNCols(), image.getNRows(),
												image.getNSlices(), image.getNFrames());
			}
			catch (Exception ex)
			{
				this.icon = null;
			}
		// Repainting happens in every case, so a cleared icon is painted away too.
		this.repaint();
	}

	@Override
	protected void paintComponent(final Graphics g)
	{
		if (this.icon != null)
			this.icon.paintIcon(this, g, 0, 0);
	}

	@Override
	public Dimension getPreferredSize()
	{
		return PreviewIcon.getPreferredSize();
	}
}
