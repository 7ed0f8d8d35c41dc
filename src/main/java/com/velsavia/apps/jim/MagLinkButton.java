/*
 * Builds the compact Link button, starting disabled, whose tool tip offers to give all slices the
 * same magnification and pan.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;

import javax.swing.JButton;

/**
 * A button that gives every slice the magnification and pan of the selected slice.
 */
final class MagLinkButton extends JButton
{
	/**
	 * Creates the button; it is enabled when the slices differ.
	 */
	MagLinkButton()
	{
		super("Link");
		this.setMargin(ComponentUtils.NULL_INSETS);
		this.setToolTipText("Make all slices have the same magnification and pan");
		this.setEnabled(false);
	}
}
