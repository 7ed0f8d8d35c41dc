/*
 * Builds a toolbar button that shows a fixed icon, made from embedded image bytes, with a tooltip
 * about the previous page of slices. The constructor takes no arguments and attaches no listener,
 * so the code that creates the button must add whatever action actually changes the page.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.UIScaling;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A toolbar button to choose the previous page of slices.
 */
final class PageMinusButton extends JButton
{
	public PageMinusButton()
	{
        // The icon field is static, so it is built once when the class is initialised, before any
        // constructor runs, even though it is declared below the constructor. Every button
        // therefore shares one image, which is passed through UIScaling.scaleImage.
        this.setIcon(UIScaling.scaleImage(this.icon));
        // Overrides the look-and-feel's default margin with the shared ComponentUtils insets.
        this.setMargin(ComponentUtils.NULL_INSETS);
        this.setToolTipText("Show previous page of slices");
	} // end of constructor

	/**
	 * ImageIcon decodes these bytes into an image during class initialisation.
	 */
	private static final ImageIcon icon = new ImageIcon (new byte[] {
            (byte)0x47, (byte)0x49, (byte)0x46, (byte)0x38,
            (byte)0x39, (byte)0x61, (byte)0x20, (byte)0x00,
            (byte)0x10, (byte)0x00, (byte)0xa1, (byte)0x02,
            (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
            (byte)0xaa, (byte)0xaa, (byte)0xff, (byte)0xff,
            (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
            (byte)0xff, (byte)0x2c, (byte)0x00, (byte)0x00,
            (byte)0x00, (byte)0x00, (byte)0x20, (byte)0x00,
            (byte)0x10, (byte)0x00, (byte)0x00, (byte)0x02,
            (byte)0x4e, (byte)0x8c, (byte)0x8f, (byte)0xa9,
            (byte)0xcb, (byte)0xed, (byte)0x0e, (byte)0xa2,
            (byte)0x04, (byte)0x67, (byte)0xca, (byte)0x87,
            (byte)0xa2, (byte)0x00, (byte)0x7b, (byte)0x07,
            (byte)0x0e, (byte)0x6e, (byte)0x17, (byte)0x16,
            (byte)0x96, (byte)0x5d, (byte)0xf9, (byte)0x61,
            (byte)0x9f, (byte)0x29, (byte)0x9d, (byte)0x62,
            (byte)0x4a, (byte)0xba, (byte)0xec, (byte)0x09,
            (byte)0x3f, (byte)0x5a, (byte)0x79, (byte)0x9f,
            (byte)0xd4, (byte)0x6e, (byte)0x4d, (byte)0xc6,
            (byte)0x0c, (byte)0x4c, (byte)0xf5, (byte)0x26,
            (byte)0x82, (byte)0x95, (byte)0x2c, (byte)0x07,
            (byte)0xda, (byte)0x19, (byte)0x04, (byte)0xcc,
            (byte)0xa6, (byte)0xf3, (byte)0x23, (byte)0x8b,
            (byte)0x82, (byte)0x6a, (byte)0x90, (byte)0x9e,
            (byte)0xd0, (byte)0x4a, (byte)0x51, (byte)0x51,
            (byte)0x95, (byte)0x8b, (byte)0xac, (byte)0xca,
            (byte)0x02, (byte)0x1b, (byte)0x7a, (byte)0xb5,
            (byte)0x95, (byte)0x11, (byte)0xf9, (byte)0x8c,
            (byte)0x36, (byte)0x14, (byte)0x00, (byte)0x00,
            (byte)0x3b});

}
