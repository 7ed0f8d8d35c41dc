/*
 * Makes the "Link" toggle for zooming and panning all slices together; it starts pressed, so
 * linking is on until the user turns it off.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;

import javax.swing.JToggleButton;

/**
 * A toggle button that links the zoom and pan of the slices: while it is down, zooming and
 * panning one slice does the same to every slice.
 */
final class ZoomLinkToggleButton extends JToggleButton
{
	/**
	 * Creates the button, down.
	 */
	ZoomLinkToggleButton()
	{
		super("Link", true);
		this.setMargin(ComponentUtils.NULL_INSETS);
		this.setToolTipText("Zoom and pan all slices together");
	}
}
