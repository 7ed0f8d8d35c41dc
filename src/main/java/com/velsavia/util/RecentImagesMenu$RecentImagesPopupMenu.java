package com.velsavia.util;

import com.velsavia.image.ImageSelectionPanel;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A class for a popup menu allowing the selection of a recently-selected image.
 * An extension of JPopupMenu that has a RecentImageMenuListener registered on each menu item.
 */
public class RecentImagesMenu$RecentImagesPopupMenu extends JPopupMenu
{
	/**
	 * Construct a new RecentImagesPopupMenu.
	 * @param imageSelectionPanel the ImageSelectionPanel that was used to summon this popup menu.
	 */
	public RecentImagesMenu$RecentImagesPopupMenu(ImageSelectionPanel imageSelectionPanel)
	{
		// One listener serves every item. It hands the chosen path to the panel's setFile rather
		// than loading an image.
		RecentImagesMenu$RecentImageMenuListener listener = new RecentImagesMenu$RecentImageMenuListener(imageSelectionPanel);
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
