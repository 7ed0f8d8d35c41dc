/*
 * Holds insets shared across the GUI: zero for buttons with no margin, as ContrastAdjusterPanel
 * uses, and two pixels on every side.
 */
package com.velsavia.util;

import java.awt.Insets;

/**
 * Constants shared by the GUI components.
 */
public final class ComponentUtils
{
	/**
	 * Zero insets, for buttons with no margin.
	 */
	public static final Insets NULL_INSETS = new Insets(0, 0, 0, 0);

	/**
	 * Small insets.
	 */
	public static final Insets SMALL_INSETS = new Insets(2, 2, 2, 2);

	private ComponentUtils()
	{
	}
}
