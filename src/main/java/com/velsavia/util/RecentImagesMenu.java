package com.velsavia.util;

import com.velsavia.image.ImageSelectionPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Recent Images menu.
 * A menu which shows a list of recently-loaded images.
 */
public class RecentImagesMenu extends JMenu
{
	/**
	 * The name of the preferences node.
	 */
	private static final String   	PREFERENCES_NODE_NAME = "com/velsavia/util";

	/**
	 * Key for preference - the number of recent images.
	 */
	private static final String    N_RECENT_IMAGES_PREFERENCE_NAME = "numberOfRecentImages";

	/**
	 * Key for preference - the list of recent images.
	 */
	private static final String    RECENT_IMAGES_PREFERENCE_NAME = "recentImages";

	/**
	 * The recent images.
	 */
	static final List<String> recentImages = new LinkedList<String>();

	/**
	 * List of RecentImagesMenus - used so that they can be updated when images are added.
	 */
	private static final List<RecentImagesMenu> recentImagesMenus = new LinkedList<RecentImagesMenu>();

	/**
	 * The default maximum number of recent images remembered by the application.
	 */
	public static final int 		DEFAULT_N_RECENT_IMAGES = 10;

	/**
	 * The highest allowable value for the maximum number of recent images remembered by the application.
	 */
	public static final int 		MAX_N_RECENT_IMAGES = 30;

	/**
	 * The number of recent images to remember.
	 */
	static 	int 					preferredNRecentImages = DEFAULT_N_RECENT_IMAGES;

	/**
	 * Load the preferred number of recent images, and remember them as Strings.
	 */
	static
	{
		// Runs once, when the class loads, so every menu shares the one list read here from the
		// user Preferences node.
		Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE_NAME);

		// find out how many recent images to remember - use the default if it's not stored in Preferences
		preferredNRecentImages = prefs.getInt(N_RECENT_IMAGES_PREFERENCE_NAME, DEFAULT_N_RECENT_IMAGES);

		String recentImage;
		// now load any recent images from Preferences
		for (int i = 0; i < preferredNRecentImages; ++i)
		{
			// Keys are the base name plus a slot index, e.g. "recentImages0" to "recentImages9"
			// with the default count of 10. Missing or empty slots are skipped, so the list may
			// hold fewer entries than the count.
			recentImage = prefs.get(RECENT_IMAGES_PREFERENCE_NAME + Integer.toString(i), "");
			if ((recentImage != null) && (recentImage.length() > 0))
				recentImages.add(recentImage);
		}
	} // static initializer

	/**
	 * The parent for this menu, which loads the selected images.
	 */
	private final CanLoadImage canLoadImage;

	/**
	 * Create a new RecentImagesMenu.
	 * @param parent the CanLoadImage that loads the selected images.
	 */
	public RecentImagesMenu (CanLoadImage parent)
	{
		super("Recent Images");
		this.canLoadImage = parent;
		this.repopulate();
		// Every menu built stays in this static list, and addImage rebuilds it, until removeMenu
		// is called.
		recentImagesMenus.add(this); // remember the recent images menus
	} // RecentImagesMenu constructor

	/**
	 * Re-populate the Recent Images menu items.
	 */
	private void repopulate()
	{
		// Clearing first stops items being duplicated when addImage calls this again.
		this.removeAll(); // remove existing menu items
		// One listener serves all items; each item's action command carries its own path.
		ActionListener loadImageListener = new RecentImageMenuListener(canLoadImage);
		synchronized(recentImages) // prevent changes to recent images list while we are reading it
		{
			JMenuItem menuItem;
			for (int i = 0; i < recentImages.size(); ++i)
			{
				// Items are numbered from 1 in list order, so "1: " is the most recent image.
				menuItem = new JMenuItem(Integer.toString(i + 1) +
							": " +
						    recentImages.get(i),
						    KeyEvent.VK_R);
				menuItem.setActionCommand(recentImages.get(i));
				menuItem.addActionListener(loadImageListener);
				menuItem.setToolTipText("Click to select this image");
				this.add(menuItem);
			} // for...
		}
	} // repopulate()

	/**
	 * Add an image to the list of recent images.
	 * @param filePath   the path to the image that may be added.
	 */
	public static void addImage (String filePath)
	{
		File file;
		String canonicalFilePath;
		synchronized(recentImages) // prevent changes to recent images list while we are modifying it
		{
			file = new File(filePath);
			// A path to a file that does not exist leaves the list and menus unchanged, but
			// Preferences are still rewritten below.
			if (file.exists())
			{
				try
				{
					// The same file reached through different relative paths is stored once,
					// because indexOf below compares canonical forms.
					canonicalFilePath = file.getCanonicalPath(); // no relative file paths in the recent images list
				}
				catch (IOException e)
				{
					// If the canonical form cannot be found, the absolute path still keeps
					// relative paths out of the list.
					canonicalFilePath = file.getAbsolutePath();
				}
				int filePathIdx = recentImages.indexOf(canonicalFilePath);
				if (filePathIdx == -1)
				{
					// Newest first. With a limit of 10 and 10 entries, adding a path gives 11, and
					// the loop drops index 10, the oldest.
					recentImages.add(0, canonicalFilePath);
					// remove excess images from the list, if there are any
					while (recentImages.size() > preferredNRecentImages)
					{
						// Trimming repeats until the size equals the limit, so a limit lowered by
						// savePreferences is applied here in full.
						recentImages.remove(preferredNRecentImages);
					}

					// rebuild the recentImages menus
					for (RecentImagesMenu recentImagesMenu : recentImagesMenus)
					{
						if (recentImagesMenu.canLoadImage != null)
							recentImagesMenu.repopulate();
					}
				}
				else
				{
					// the image is already there; move it to the top of the list
					String duplicateImagePath = recentImages.remove(filePathIdx);
					recentImages.add(0, duplicateImagePath);
				}
			} // file exists
		} // recentImages

		// save the recent images to Preferences
		Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE_NAME);
		for (int i = 0; i < recentImages.size(); ++i)
		{
			// Each entry is written under its index, matching the keys the static initializer
			// reads.
			prefs.put(RECENT_IMAGES_PREFERENCE_NAME + Integer.toString(i), recentImages.get(i));
		}

		// (if the size has been reduced) remove from Preferences any recent image names we don't need
		for (int i = recentImages.size(); i < MAX_N_RECENT_IMAGES; ++i)
		{
			// Stale slots are cleared up to MAX_N_RECENT_IMAGES. With 7 entries, keys
			// "recentImages7" to "recentImages29" are removed.
			prefs.remove(RECENT_IMAGES_PREFERENCE_NAME + Integer.toString(i));
		}
	} // static method addImage

	/**
	 * Remove a recentImagesMenu from the list.
	 */
	public static void removeMenu (RecentImagesMenu recentImages)
	{
		recentImagesMenus.remove(recentImages);
	}

	/**
	 * Get the preferred number of recent images.
	 * @return the number.
	 */
	public static int getPreferredNRecentImages()
	{
		return preferredNRecentImages;
	}

	/**
	 * Save the preferred number of recent images.
	 * Values are limited to MAX_N_RECENT_IMAGES.
	 * @param nImages the number to save and use preferentially.
	 */
	public static void savePreferences (int nImages)
	{
		// Values above 30 are stored as 30. The in-memory list is not trimmed until the next
		// addImage.
		if (nImages > MAX_N_RECENT_IMAGES)
			nImages = MAX_N_RECENT_IMAGES;

		Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE_NAME);
		prefs.putInt(N_RECENT_IMAGES_PREFERENCE_NAME, nImages);
		// The new limit applies to later addImage calls and to the list loaded at the next class
		// load.
		preferredNRecentImages = nImages;
	}


	/**
	 * A listener for recent images menu items.
	 */
	static class RecentImageMenuListener implements ActionListener
	{
		/**
		 * Only one of these will be non-null.
		 */
		private final CanLoadImage canLoadImage;
		private final ImageSelectionPanel imageSelectionPanel;

		RecentImageMenuListener(CanLoadImage parent)
		{
			this.canLoadImage = parent;
			this.imageSelectionPanel = null;
		}


		/*
		 * Create a listener that sets the selected file on an image selection panel.
		 */
		RecentImageMenuListener(ImageSelectionPanel panel)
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

	} // class RecentImageMenuListener

	/**
	 * A class for a popup menu allowing the selection of a recently-selected image.
	 * An extension of JPopupMenu that has a RecentImageMenuListener registered on each menu item.
	 */
	public static class RecentImagesPopupMenu extends JPopupMenu
	{
		/**
		 * Construct a new RecentImagesPopupMenu.
		 * @param imageSelectionPanel the ImageSelectionPanel that was used to summon this popup menu.
		 */
		public RecentImagesPopupMenu(ImageSelectionPanel imageSelectionPanel)
		{
			// One listener serves every item. It hands the chosen path to the panel's setFile rather
			// than loading an image.
			RecentImageMenuListener listener = new RecentImageMenuListener(imageSelectionPanel);
			// This is the same list object that addImage locks, so the items are built from one
			// consistent snapshot.
			synchronized(RecentImagesMenu.recentImages) // prevent changes to recent images list while we are reading it
			{
				JMenuItem menuItem;
				for (int i = 0; i < RecentImagesMenu.recentImages.size(); ++i)
				{
					// Numbering starts at 1 with the newest entry, as in the menu-bar version. No
					// mnemonic is set here.
					menuItem = new JMenuItem(Integer.toString(i + 1) +
								": " +
							    RecentImagesMenu.recentImages.get(i));
					menuItem.setActionCommand(RecentImagesMenu.recentImages.get(i));
					menuItem.addActionListener(listener);
					menuItem.setToolTipText("Click to select this image");
					this.add(menuItem);
				} // for...
			}
		} // RecentImagesPopupMenu()
	} // class RecentImagesPopupMenu
} // class RecentImagesMenu
