/*
 * Draws a preview icon on a 180 by 200 pixel canvas. The stack's first image is scaled to fit the
 * upper 180 by 180 area, keeping its aspect ratio, and centred there, with a one-line caption in
 * the bottom 20 pixels. An unreadable picture gets only the caption "no preview".
 */
package com.velsavia.apps.picture;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * A small preview of a picture: its first image scaled to fit, with a caption giving its size and format.
 */
public class Thumbnail extends ImageIcon
{
	/**
	 * The size of the area for the picture.
	 */
	public static final int THUMBNAIL_WIDTH = 180, THUMBNAIL_HEIGHT = 180;

	/**
	 * The height of the caption below the picture.
	 */
	public static final int CAPTION_HEIGHT = 20;

	/**
	 * Makes a thumbnail of a picture.
	 *
	 * @param imageStack the picture's images, or null if the picture couldn't be read.
	 */
	public Thumbnail(final ImageStack imageStack)
	{
		// An ARGB image starts fully transparent, so the area around a scaled picture stays
		// see-through.
		BufferedImage thumbnail = new BufferedImage(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT + CAPTION_HEIGHT,
			BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = thumbnail.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setColor(Color.black);
		String caption;
		if (imageStack == null)
			caption = "no preview";
		else
		{
			int width = imageStack.getWidth(), height = imageStack.getHeight();
			// Example: a 360 by 240 picture gives a scale of min(0.5, 0.75) = 0.5, so it is drawn
			// 180 by 120 at (0, 30); the 1-pixel floor keeps very thin pictures visible.
			float scale = Math.min((float) THUMBNAIL_WIDTH / width, (float) THUMBNAIL_HEIGHT / height);
			int w = Math.max(1, Math.round(width * scale)), h = Math.max(1, Math.round(height * scale));
			Image first = imageStack.getImage(0);
			g.drawImage(first, (THUMBNAIL_WIDTH - w) / 2, (THUMBNAIL_HEIGHT - h) / 2, w, h, null);
			// A stack of 12 such images is captioned "360x240x12", followed by the sampling
			// description when there is one.
			caption = width + "x" + height + (imageStack.getImageCount() > 1 ? "x" + imageStack.getImageCount() : "") +
				(imageStack.getSampling() == null ? "" : " " + imageStack.getSampling().getDescription());
		}
		g.drawString(caption, 2, THUMBNAIL_HEIGHT + CAPTION_HEIGHT - 5);
		g.dispose();
		this.setImage(thumbnail);
	}
}
