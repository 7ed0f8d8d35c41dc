/*
 * A toggle button labelled Auto-link, with the ComponentUtils.NULL_INSETS margin and a tool tip.
 * It adds no behaviour of its own, so other code reads its selected state.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;

import javax.swing.JToggleButton;

/**
 * A toggle button that links the contrast of the slices: while it is down, a contrast change on
 * one slice is made on every slice.
 */
final class AutoLinkContrastToggleButton extends JToggleButton
{
	/**
	 * Creates the button, up.
	 */
	AutoLinkContrastToggleButton()
	{
		super("Auto-link");
		this.setMargin(ComponentUtils.NULL_INSETS);
		this.setToolTipText("Link the contrast of all slices automatically");
	}
}
