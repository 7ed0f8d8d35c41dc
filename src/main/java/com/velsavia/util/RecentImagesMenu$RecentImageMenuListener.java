package com.velsavia.util;

import com.velsavia.image.ImageSelectionPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.JMenuItem;

/**
 * A listener for recent images menu items.
 */
class RecentImagesMenu$RecentImageMenuListener implements ActionListener
{
	/**
	 * Only one of these will be non-null.
	 */
	private final CanLoadImage canLoadImage;
	private final ImageSelectionPanel imageSelectionPanel;

	RecentImagesMenu$RecentImageMenuListener(CanLoadImage parent)
	{
		this.canLoadImage = parent;
		this.imageSelectionPanel = null;
	}


	/*
	 * Create a listener that sets the selected file on an image selection panel.
	 */
	RecentImagesMenu$RecentImageMenuListener(ImageSelectionPanel panel)
	{
		this.canLoadImage = null;
		this.imageSelectionPanel = panel;
	}

	/**
	 * Action performed.
	 */
	public void actionPerformed(ActionEvent actionEvent)
	{
		// Both menus register this listener only on JMenuItems, so the cast holds.
		JMenuItem source = (JMenuItem)(actionEvent.getSource());
		try
		{
			// The action command holds the full path that the building menu stored.
			String imageName = source.getActionCommand();
			if (canLoadImage != null)
			{
				// Loading goes ahead only when unloadImage returns true. Otherwise the click does
				// nothing.
				if (canLoadImage.unloadImage()) // user is happy to unload any existing images
				{
					ImageLoaderWorker worker = new ImageLoaderWorker(canLoadImage, // load image in a new thread
							new File(imageName),
							true);
					worker.execute();
				}
			}
			// For a popup-menu listener, the chosen path is only passed to the panel; no image is
			// loaded here.
			if (imageSelectionPanel != null)
				imageSelectionPanel.setFile(new File(imageName));
		}
		catch (FileNotFoundException ex)
		{
			canLoadImage.showError(ex.getMessage());
		}
		catch (CancelledException e)
		{
			canLoadImage.showStatus("image load cancelled");
		}
	} // actionPerformed()

} // class RecentImagesMenu$RecentImageMenuListener
