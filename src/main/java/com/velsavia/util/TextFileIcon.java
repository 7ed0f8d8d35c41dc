/*
 * Supplies an icon for text files: one ImageIcon is built from the embedded byte array when the
 * class loads, and each new TextFileIcon holds the image that UIScaling.scaleImage returns for
 * that shared icon.
 */
package com.velsavia.util;

import javax.swing.ImageIcon;

/**
 * Icons for text files.
 */
public class TextFileIcon extends ImageIcon
{
	/**
	 * Return an instance of the class.
	 */
	public TextFileIcon()
	{
		// IMAGE_ICON can be read here even though it is declared below, because static fields are
		// set when the class loads, before any constructor runs; the scaling is redone on every
		// construction.
		super(UIScaling.scaleImage(TextFileIcon.IMAGE_ICON).getImage());
	}

	/**
	 * The encoded image data, see javax.swing.ImageIcon
	 */
	private static final ImageIcon IMAGE_ICON = new ImageIcon(
			new byte[] {71, 73, 70, 56, 55, 97, 16, 0, 16, 0, -124, 29, 0, 54, 54, 54, 70, 70, 70, 76, 76, 76, 78, 78, 78, 108, 108, 108, 109, 109, 109, -118, -118, -118, -114, -114, -114, -104, -104, -104, -89, -89, -89, -76, -76, -76, -68, -68, -68, -59, -59, -59, -57, -57, -57, -51, -51, -51, -49, -49, -49, -43, -43, -43, -42, -42, -42, -37, -37, -37, -36, -36, -36, -29, -29, -29, -26, -26, -26, -23, -23, -23, -17, -17, -17, -15, -15, -15, -10, -10, -10, -9, -9, -9, -7, -7, -7, -2, -2, -2, -1, -1, -1, -1, -1, -1, -1, -1, -1, 44, 0, 0, 0, 0, 16, 0, 16, 0, 0, 5, 96, 96, -121, 0, 100, 73, 6, 82, -89, -86, -93, 113, -68, 111, 1, -96, -85, 8, 100, 117, -89, -100, 41, 123, -25, -69, -45, -60, -121, -85, 45, 4, 72, 0, -126, -104, 91, 101, -108, 68, -50, 102, 74, -27, 60, -105, -74, 76, -61, 68, 122, 92, -119, 26, -118, 120, -68, -7, 102, 29, -125, -76, 26, 98, 30, 101, 46, -116, -72, 28, -45, -66, 69, 8, -8, -68, -92, -98, -87, 36, -2, -128, 22, 124, 77, 42, 117, 46, 48, -120, 6, 80, 54, 92, -115, 75, 33, 0, 59});
}
