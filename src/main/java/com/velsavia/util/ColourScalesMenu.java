/*
 * Lists the standard mappings and a native entry as one radio group, with an invert check box
 * outside the group. Every item sends its action to a single listener, which then reads the choice
 * back through getSelectedColourMapping and getInverted. The native entry stays disabled until
 * setNativeColourMapping supplies a mapping, and deregister detaches the listener from every item.
 */
package com.velsavia.util;

import com.velsavia.image.ColourMapping;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * A menu for choosing the colour scale of an image: the standard colour mappings, the image's own
 * (native) mapping where it has one, and whether the scale is inverted.
 */
public class ColourScalesMenu extends JMenu
{
	/** The standard colour mappings. */
	private static final ColourMapping[] MAPPINGS =
		{ColourMapping.MONOCHROME2, ColourMapping.MONOCHROME1, ColourMapping.RBOW2, ColourMapping.STEP};

	private final ButtonGroup group = new ButtonGroup();

	/**
	 * items[i] shows MAPPINGS[i], and getSelectedColourMapping relies on this shared index.
	 */
	private final JRadioButtonMenuItem[] items = new JRadioButtonMenuItem[MAPPINGS.length];

	private final JRadioButtonMenuItem nativeItem = new JRadioButtonMenuItem("Native");

	private final JCheckBoxMenuItem invertItem = new JCheckBoxMenuItem("Invert");

	/**
	 * The listener is kept so that deregister can remove it from every item.
	 */
	private ActionListener listener;

	private ColourMapping nativeMapping = null;

	/**
	 * Creates the menu, with the first standard mapping chosen.
	 *
	 * @param listener told when the choice changes.
	 */
	public ColourScalesMenu(ActionListener listener)
	{
		super("Colour");
		this.listener = listener;
		for (int i = 0; i < MAPPINGS.length; i++)
		{
			this.items[i] = new JRadioButtonMenuItem(MAPPINGS[i].toString(), i == 0);
			this.group.add(this.items[i]);
			this.add(this.items[i]);
			this.items[i].addActionListener(listener);
		}
		// Because Native is in the same group, choosing it deselects the standard items, and
		// choosing a standard item deselects it.
		this.group.add(this.nativeItem);
		this.nativeItem.setEnabled(false);
		this.nativeItem.addActionListener(listener);
		this.add(this.nativeItem);
		this.addSeparator();
		// The invert item sits outside the group, so it combines with any mapping.
		this.invertItem.addActionListener(listener);
		this.add(this.invertItem);
	}

	/**
	 * Sets the image's own colour mapping, and chooses it; with none, the first standard mapping is chosen.
	 *
	 * @param nativeMapping the image's mapping, or null.
	 */
	public void setNativeColourMapping(ColourMapping nativeMapping)
	{
		this.nativeMapping = nativeMapping;
		this.nativeItem.setEnabled(nativeMapping != null);
		// Selecting an item in code fires no action event, so the listener is not called and the
		// caller must apply the mapping itself. With null, a selected Native falls back to the
		// first standard mapping, so a disabled item never stays chosen.
		if (nativeMapping != null)
			this.nativeItem.setSelected(true);
		else if (this.nativeItem.isSelected())
			this.items[0].setSelected(true);
	}

	/**
	 * Gets the image's own colour mapping.
	 *
	 * @return the mapping, or null if the image has none.
	 */
	public ColourMapping getNativeColourMapping()
	{
		return this.nativeMapping;
	}

	/**
	 * Gets the chosen colour mapping.
	 *
	 * @return the mapping.
	 */
	public ColourMapping getSelectedColourMapping()
	{
		// Native counts only when a mapping is set; otherwise the selected standard item wins, and
		// the first mapping is returned if none is selected.
		if (this.nativeItem.isSelected() && this.nativeMapping != null)
			return this.nativeMapping;
		for (int i = 0; i < MAPPINGS.length; i++)
			if (this.items[i].isSelected())
				return MAPPINGS[i];
		return MAPPINGS[0];
	}

	/**
	 * Tells whether the colour scale is inverted.
	 *
	 * @return true if inverted.
	 */
	public boolean getInverted()
	{
		return this.invertItem.isSelected();
	}

	/**
	 * Stops telling the listener of changes, when what it serves is closed.
	 */
	public void deregister()
	{
		for (JRadioButtonMenuItem item : this.items)
			item.removeActionListener(this.listener);
		this.nativeItem.removeActionListener(this.listener);
		this.invertItem.removeActionListener(this.listener);
		// After this the menu no longer holds the listener, and item clicks reach nobody.
		this.listener = null;
	}
}
