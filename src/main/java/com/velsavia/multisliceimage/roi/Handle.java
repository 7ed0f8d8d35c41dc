/*
 * Handles are Points in display pixels that draw as small filled squares and test whether the
 * mouse is on them. The two colours are static and shared by every handle. They are loaded from
 * preferences once and saved only by savePreferences.
 */
package com.velsavia.multisliceimage.roi;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.util.prefs.Preferences;

/**
 * A handle drawn on an editable ROI, by which the user moves, stretches or reshapes it. Its
 * position is in display coordinates.
 */
public abstract class Handle extends Point
{
	/**
	 * The default handle colour.
	 */
	public static final Color DEFAULT_COLOR = Color.WHITE;

	/**
	 * The default handle border colour.
	 */
	public static final Color DEFAULT_BORDER_COLOR = Color.BLACK;

	/**
	 * The size of a handle, in display pixels.
	 */
	static final int SIZE = 7;

	private static Color color;
	private static Color borderColor;

	static
	{
		// Runs once, when the class loads, and falls back to white and black when nothing is
		// stored; setColor and setBorderColor then change every handle drawn afterwards.
		Preferences prefs = Preferences.userRoot().node(ROI.PREFERENCES_NODE);
		Handle.color = new Color(prefs.getInt("handleColour", DEFAULT_COLOR.getRGB()));
		Handle.borderColor = new Color(prefs.getInt("handleBorderColour", DEFAULT_BORDER_COLOR.getRGB()));
	}

	/**
	 * Constructs a handle at a point.
	 */
	Handle(int x, int y)
	{
		super(x, y);
	}

	/**
	 * Returns the handle colour.
	 */
	public static Color getColor()
	{
		return Handle.color;
	}

	/**
	 * Sets the handle colour.
	 */
	public static void setColor(Color c)
	{
		Handle.color = c;
	}

	/**
	 * Returns the handle border colour.
	 */
	public static Color getBorderColor()
	{
		return Handle.borderColor;
	}

	/**
	 * Sets the handle border colour.
	 */
	public static void setBorderColor(Color c)
	{
		Handle.borderColor = c;
	}

	/**
	 * Saves the handle colours in the preferences.
	 */
	public static void savePreferences()
	{
		Preferences prefs = Preferences.userRoot().node(ROI.PREFERENCES_NODE);
		prefs.putInt("handleColour", Handle.color.getRGB());
		prefs.putInt("handleBorderColour", Handle.borderColor.getRGB());
	}

	/**
	 * Returns the size of the handle, in display pixels.
	 */
	int getSize()
	{
		return SIZE;
	}

	/**
	 * Returns true if a point lies on the handle.
	 */
	boolean isUnder(Point p)
	{
		// With SIZE 7, half is 3 + 1 = 4, so a point within 4 pixels in both x and y hits: a 9 × 9
		// square.
		int half = (this.getSize() / 2) + 1;
		return Math.abs(p.x - this.x) <= half && Math.abs(p.y - this.y) <= half;
	}

	/**
	 * Draws the handle.
	 */
	public void draw(Graphics g)
	{
		int s = this.getSize();
		g.setColor(Handle.color);
		// 7 / 2 is 3, so the fill spans x - 3 to x + 3; drawRect covers one more pixel to the
		// right and below, so the border reaches x + 4.
		g.fillRect(this.x - (s / 2), this.y - (s / 2), s, s);
		g.setColor(Handle.borderColor);
		g.drawRect(this.x - (s / 2), this.y - (s / 2), s, s);
	}
}
