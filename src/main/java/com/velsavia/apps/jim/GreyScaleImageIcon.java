/*
 * An icon wrapping one new, fully transparent 16 by 16 ARGB image, made afresh for every instance.
 */
package com.velsavia.apps.jim;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * The icon of the greyscale link button. The artwork is missing, so this is a blank placeholder.
 */
final class GreyScaleImageIcon extends ImageIcon
{
	/**
	 * Creates the icon.
	 */
	GreyScaleImageIcon()
	{
		super(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
	}
}
