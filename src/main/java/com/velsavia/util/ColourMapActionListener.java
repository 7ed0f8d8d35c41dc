/*
 * Passes menu clicks on to the display: on any menu action it reads the selected mapping and the
 * invert setting and hands them to the owner.
 */
package com.velsavia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Applies the colour scale chosen in a {@link ColourScalesMenu} to what shows the image.
 */
public class ColourMapActionListener implements ActionListener
{
	private final ChangeableContrast owner;

	/**
	 * Creates the listener.
	 *
	 * @param owner what shows the image, and holds the menu.
	 */
	public ColourMapActionListener(ChangeableContrast owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		ColourScalesMenu menu = this.owner.getColourScalesMenu();
		// Clicks are ignored when there is no menu or no image loaded.
		if (menu != null && this.owner.isImageLoaded())
			this.owner.setColourMapping(menu.getSelectedColourMapping(), menu.getInverted());
	}
}
