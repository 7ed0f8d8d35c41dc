/*
 * Defines a Swing button that shows an icon built from an embedded byte array, carries a tooltip,
 * and tags its action events with the Pick command string. The icon is a single class-wide
 * constant shared by every instance, built once when the class is initialised. The constructor
 * only sets appearance and the command string and registers no listener, so any code that handles
 * the click must add its own ActionListener and recognise the event by PICK_ACTION_COMMAND.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.UIScaling;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Colour picker button.
 *
 */
class ColourPickerButton
	extends JButton
{
	/**
	 * Each ActionEvent fired by this button carries this string as its action command, so a
	 * listener shared between several controls can tell a click on this button apart by comparing
	 * getActionCommand() with this public constant instead of holding a reference to the button.
	 */
	public final static String PICK_ACTION_COMMAND = "Pick";

	/**
	 * Initialises this colour picker button.
	 *
	 * @param frame the parent main display frame.
	 */
	public ColourPickerButton(MainDisplayFrame frame)
	{
		// Starts from a button with no text and no icon; the label is purely the icon set next,
		// with the tooltip as the only text.
		super();
		// pickIcon is declared below the constructor, but as a static final field it is
		// initialised when the class is initialised, before any constructor can run, so it is
		// never null here. It is passed through UIScaling.scaleImage before being set, rather than
		// used directly.
		this.setIcon(UIScaling.scaleImage(ColourPickerButton.pickIcon));
		// Replaces the look-and-feel default margin with the shared ComponentUtils.NULL_INSETS, so
		// the padding around the icon is governed by that constant and matches other components
		// that use it.
		this.setMargin(ComponentUtils.NULL_INSETS);
		// The button shows no text, so this tooltip is the only place the user learns what a click
		// does.
		this.setToolTipText("Pick the pixel value to paint from the image");

		// Without this, JButton would use its text as the action command, which is empty here, and
		// a listener could not identify the click by comparing with PICK_ACTION_COMMAND.
		this.setActionCommand(PICK_ACTION_COMMAND);
	} // Constructor

	// class Data members
	private final static ImageIcon pickIcon = new ImageIcon(new byte[]
					{(byte) 71, (byte) 73, (byte) 70, (byte) 56, (byte) 55, (byte) 97, (byte) 20, (byte) 0, (byte) 20,
						(byte) 0, (byte) 198, (byte) 119, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 1, (byte) 1,
						(byte) 1, (byte) 9, (byte) 11, (byte) 12, (byte) 9, (byte) 12, (byte) 15, (byte) 15, (byte) 13,
						(byte) 7, (byte) 17, (byte) 17, (byte) 17, (byte) 20, (byte) 18, (byte) 11, (byte) 23, (byte) 20,
						(byte) 7, (byte) 32, (byte) 28, (byte) 17, (byte) 26, (byte) 30, (byte) 35, (byte) 32, (byte) 32,
						(byte) 32, (byte) 33, (byte) 33, (byte) 35, (byte) 40, (byte) 34, (byte) 13, (byte) 38, (byte) 39,
						(byte) 40, (byte) 38, (byte) 39, (byte) 41, (byte) 42, (byte) 43, (byte) 43, (byte) 47, (byte) 47,
						(byte) 47, (byte) 55, (byte) 52, (byte) 40, (byte) 65, (byte) 58, (byte) 34, (byte) 52, (byte) 59,
						(byte) 66, (byte) 57, (byte) 60, (byte) 65, (byte) 54, (byte) 62, (byte) 71, (byte) 68, (byte) 73,
						(byte) 78, (byte) 74, (byte) 73, (byte) 73, (byte) 75, (byte) 74, (byte) 73, (byte) 73, (byte) 84,
						(byte) 94, (byte) 84, (byte) 85, (byte) 86, (byte) 92, (byte) 91, (byte) 91, (byte) 93, (byte) 93,
						(byte) 93, (byte) 95, (byte) 93, (byte) 92, (byte) 97, (byte) 94, (byte) 82, (byte) 97, (byte) 96,
						(byte) 95, (byte) 96, (byte) 98, (byte) 101, (byte) 96, (byte) 98, (byte) 106, (byte) 99,
						(byte) 99, (byte) 99, (byte) 100, (byte) 100, (byte) 100, (byte) 100, (byte) 100, (byte) 101,
						(byte) 113, (byte) 101, (byte) 59, (byte) 102, (byte) 101, (byte) 100, (byte) 112, (byte) 103,
						(byte) 73, (byte) 105, (byte) 111, (byte) 119, (byte) 110, (byte) 111, (byte) 111, (byte) 108,
						(byte) 117, (byte) 126, (byte) 117, (byte) 116, (byte) 116, (byte) 117, (byte) 117, (byte) 117,
						(byte) 145, (byte) 129, (byte) 72, (byte) 132, (byte) 132, (byte) 132, (byte) 137, (byte) 137,
						(byte) 136, (byte) 139, (byte) 139, (byte) 139, (byte) 139, (byte) 140, (byte) 141, (byte) 142,
						(byte) 142, (byte) 142, (byte) 163, (byte) 147, (byte) 87, (byte) 136, (byte) 159, (byte) 183,
						(byte) 156, (byte) 156, (byte) 156, (byte) 157, (byte) 157, (byte) 156, (byte) 143, (byte) 165,
						(byte) 187, (byte) 163, (byte) 165, (byte) 167, (byte) 169, (byte) 169, (byte) 169, (byte) 171,
						(byte) 171, (byte) 171, (byte) 151, (byte) 175, (byte) 197, (byte) 172, (byte) 172, (byte) 172,
						(byte) 174, (byte) 172, (byte) 171, (byte) 173, (byte) 174, (byte) 174, (byte) 174, (byte) 174,
						(byte) 174, (byte) 174, (byte) 175, (byte) 177, (byte) 178, (byte) 178, (byte) 177, (byte) 178,
						(byte) 178, (byte) 178, (byte) 185, (byte) 185, (byte) 185, (byte) 187, (byte) 187, (byte) 187,
						(byte) 166, (byte) 191, (byte) 215, (byte) 188, (byte) 188, (byte) 188, (byte) 194, (byte) 193,
						(byte) 193, (byte) 175, (byte) 197, (byte) 217, (byte) 195, (byte) 194, (byte) 193, (byte) 180,
						(byte) 201, (byte) 219, (byte) 198, (byte) 198, (byte) 198, (byte) 199, (byte) 199, (byte) 199,
						(byte) 190, (byte) 201, (byte) 211, (byte) 201, (byte) 201, (byte) 201, (byte) 192, (byte) 208,
						(byte) 223, (byte) 207, (byte) 207, (byte) 207, (byte) 212, (byte) 212, (byte) 213, (byte) 213,
						(byte) 213, (byte) 213, (byte) 205, (byte) 216, (byte) 227, (byte) 216, (byte) 216, (byte) 216,
						(byte) 217, (byte) 217, (byte) 217, (byte) 218, (byte) 218, (byte) 218, (byte) 219, (byte) 219,
						(byte) 219, (byte) 214, (byte) 220, (byte) 228, (byte) 220, (byte) 220, (byte) 220, (byte) 222,
						(byte) 221, (byte) 221, (byte) 223, (byte) 223, (byte) 223, (byte) 224, (byte) 224, (byte) 224,
						(byte) 210, (byte) 228, (byte) 244, (byte) 226, (byte) 226, (byte) 226, (byte) 228, (byte) 228,
						(byte) 228, (byte) 229, (byte) 229, (byte) 229, (byte) 228, (byte) 232, (byte) 235, (byte) 235,
						(byte) 235, (byte) 235, (byte) 236, (byte) 236, (byte) 235, (byte) 236, (byte) 236, (byte) 236,
						(byte) 237, (byte) 237, (byte) 237, (byte) 238, (byte) 237, (byte) 237, (byte) 238, (byte) 238,
						(byte) 238, (byte) 239, (byte) 239, (byte) 239, (byte) 241, (byte) 242, (byte) 242, (byte) 242,
						(byte) 242, (byte) 242, (byte) 229, (byte) 245, (byte) 255, (byte) 243, (byte) 243, (byte) 243,
						(byte) 244, (byte) 244, (byte) 244, (byte) 245, (byte) 245, (byte) 245, (byte) 246, (byte) 246,
						(byte) 246, (byte) 247, (byte) 247, (byte) 247, (byte) 248, (byte) 248, (byte) 248, (byte) 251,
						(byte) 251, (byte) 251, (byte) 252, (byte) 252, (byte) 252, (byte) 252, (byte) 253, (byte) 255,
						(byte) 253, (byte) 253, (byte) 253, (byte) 254, (byte) 254, (byte) 254, (byte) 255, (byte) 255,
						(byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255,
						(byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255,
						(byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255,
						(byte) 255, (byte) 255, (byte) 255, (byte) 44, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 20,
						(byte) 0, (byte) 20, (byte) 0, (byte) 0, (byte) 7, (byte) 198, (byte) 128, (byte) 119,
						(byte) 130, (byte) 131, (byte) 132, (byte) 131, (byte) 106, (byte) 103, (byte) 104, (byte) 114,
						(byte) 133, (byte) 139, (byte) 132, (byte) 81, (byte) 17, (byte) 12, (byte) 7, (byte) 49,
						(byte) 110, (byte) 115, (byte) 140, (byte) 131, (byte) 118, (byte) 130, (byte) 33, (byte) 45,
						(byte) 51, (byte) 18, (byte) 11, (byte) 85, (byte) 113, (byte) 149, (byte) 131, (byte) 15,
						(byte) 30, (byte) 39, (byte) 37, (byte) 6, (byte) 0, (byte) 10, (byte) 75, (byte) 109, (byte) 160,
						(byte) 130, (byte) 67, (byte) 0, (byte) 8, (byte) 4, (byte) 0, (byte) 1, (byte) 46, (byte) 76,
						(byte) 110, (byte) 171, (byte) 84, (byte) 5, (byte) 86, (byte) 0, (byte) 0, (byte) 41, (byte) 53,
						(byte) 67, (byte) 95, (byte) 138, (byte) 149, (byte) 68, (byte) 16, (byte) 119, (byte) 98,
						(byte) 35, (byte) 0, (byte) 48, (byte) 78, (byte) 100, (byte) 192, (byte) 140, (byte) 60,
						(byte) 31, (byte) 116, (byte) 97, (byte) 23, (byte) 28, (byte) 34, (byte) 58, (byte) 94,
						(byte) 117, (byte) 160, (byte) 70, (byte) 26, (byte) 83, (byte) 72, (byte) 13, (byte) 34,
						(byte) 63, (byte) 82, (byte) 92, (byte) 108, (byte) 160, (byte) 90, (byte) 14, (byte) 79,
						(byte) 69, (byte) 3, (byte) 44, (byte) 58, (byte) 87, (byte) 111, (byte) 115, (byte) 151,
						(byte) 140, (byte) 91, (byte) 2, (byte) 93, (byte) 59, (byte) 9, (byte) 44, (byte) 57,
						(byte) 87, (byte) 112, (byte) 171, (byte) 119, (byte) 0, (byte) 107, (byte) 55, (byte) 19,
						(byte) 38, (byte) 233, (byte) 247, (byte) 171, (byte) 94, (byte) 160, (byte) 200, (byte) 80,
						(byte) 161, (byte) 131, (byte) 15, (byte) 123, (byte) 248, (byte) 210, (byte) 244, (byte) 160,
						(byte) 176, (byte) 97, (byte) 133, (byte) 144, (byte) 44, (byte) 0, (byte) 87, (byte) 37,
						(byte) 105, (byte) 66, (byte) 66, (byte) 136, (byte) 19, (byte) 48, (byte) 159, (byte) 240,
						(byte) 201, (byte) 57, (byte) 130, (byte) 5, (byte) 132, (byte) 12, (byte) 54, (byte) 148,
						(byte) 240, (byte) 221, (byte) 225, (byte) 2, (byte) 68, (byte) 9, (byte) 13, (byte) 12,
						(byte) 181, (byte) 68, (byte) 222, (byte) 49, (byte) 131, (byte) 67, (byte) 133, (byte) 133,
						(byte) 23, (byte) 101, (byte) 84, (byte) 10, (byte) 26, (byte) 19, (byte) 196, (byte) 6,
						(byte) 148, (byte) 136, (byte) 42, (byte) 235, (byte) 204, (byte) 177, (byte) 166, (byte) 50,
						(byte) 16, (byte) 0, (byte) 59});

} // ColourPickerButton class
