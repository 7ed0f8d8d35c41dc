/*
 * Builds a toolbar button that shows a fixed icon, made from embedded image bytes, with a tooltip
 * about the next page of slices. It mirrors the previous-page button, differing only in its icon
 * bytes and tooltip text. It attaches no listener, so the creating code must add the action that
 * advances the page.
 */
package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.UIScaling;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A toolbar button to choose the next page of slices.
 */
final class PagePlusButton extends JButton
{
	public PagePlusButton()
	{
        // Reading the static icon here is valid because class initialisation has already built it,
        // even though its declaration comes after the constructor. All instances share the one
        // decoded image, which is passed through UIScaling.scaleImage before being set.
        this.setIcon(UIScaling.scaleImage(this.icon));
        this.setMargin(ComponentUtils.NULL_INSETS);
        // This tooltip text tells the user which way this button pages.
        this.setToolTipText("Show next page of slices");
	} // end of constructor

	/**
	 * These bytes are decoded once, when the class is initialised, and are shared by every
	 * instance.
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
            (byte)0x59, (byte)0x8c, (byte)0x8f, (byte)0xa9,
            (byte)0xcb, (byte)0xed, (byte)0x0e, (byte)0xa2,
            (byte)0x04, (byte)0x67, (byte)0xca, (byte)0x87,
            (byte)0xa2, (byte)0x00, (byte)0x7b, (byte)0x07,
            (byte)0x0e, (byte)0x6e, (byte)0x57, (byte)0x46,
            (byte)0x25, (byte)0xe1, (byte)0xd9, (byte)0x9d,
            (byte)0x9f, (byte)0xc9, (byte)0xb1, (byte)0xa9,
            (byte)0x88, (byte)0x46, (byte)0x2b, (byte)0x29,
            (byte)0x98, (byte)0x6f, (byte)0x9c, (byte)0xce,
            (byte)0x55, (byte)0x4b, (byte)0x9f, (byte)0x9a,
            (byte)0xbf, (byte)0xb2, (byte)0x58, (byte)0x0c,
            (byte)0xb8, (byte)0x62, (byte)0x50, (byte)0x28,
            (byte)0xa9, (byte)0xfd, (byte)0x52, (byte)0x4b,
            (byte)0x10, (byte)0xa5, (byte)0x24, (byte)0x88,
            (byte)0x6a, (byte)0xa2, (byte)0xd1, (byte)0xcf,
            (byte)0xed, (byte)0x0a, (byte)0xd2, (byte)0x11,
            (byte)0x79, (byte)0xbb, (byte)0xe1, (byte)0x53,
            (byte)0xa8, (byte)0xfd, (byte)0x70, (byte)0x33,
            (byte)0xe4, (byte)0x92, (byte)0xc2, (byte)0xbc,
            (byte)0xad, (byte)0x9d, (byte)0x27, (byte)0x33,
            (byte)0x24, (byte)0x3a, (byte)0x40, (byte)0xc5,
            (byte)0xb0, (byte)0x31, (byte)0xf4, (byte)0x3a,
            (byte)0xa6, (byte)0x00, (byte)0x00, (byte)0x3b});

}
