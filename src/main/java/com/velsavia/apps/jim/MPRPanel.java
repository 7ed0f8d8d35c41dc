/*
 * Shows one plane of a multi-planar reconstruction, scaled to fit the panel with its true
 * millimetre proportions, and turns mouse drags into moves of the resampling centre. setSlices
 * stores the plane, its overlay and its pixel sizes, then repaints. paintComponent and the drag
 * handler both use getMillimetresPerScreenPixel, so the picture and the drag distance share one
 * scale. The busy flag is set from the press to the release of a drag, and only the release asks
 * the centre mover to draw.
 */
package com.velsavia.apps.jim;

import com.velsavia.image.InvalidColourMappingException;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.vecmath.Vector2f;

/**
 * One view of the multi-planar reconstruction: a plane resampled through the volume, with the
 * overlay on it. Dragging the mouse moves the centre of the resampling volume in the plane.
 */
class MPRPanel extends JPanel
{
	/**
	 * The colours of the views and of the axes drawn on them.
	 */
	static final Color BACKGROUND_COLOUR = Color.BLACK;
	static final Color BORDER_COLOUR = Color.GRAY;
	static final Color SLIDER_COLOUR = Color.YELLOW;
	static final Color CUBOID_COLOUR = Color.GREEN;
	static final Color X_AXIS_COLOUR = Color.RED;
	static final Color Y_AXIS_COLOUR = Color.GREEN;
	static final Color Z_AXIS_COLOUR = Color.BLUE;

	/**
	 * The default size of a view, before scaling for the screen.
	 */
	private static final int DEFAULT_SIZE = 256;

	private ViewableSlice background = null;
	private ViewableSlice overlay = null;
	private float pixelWidth = 1.0f;
	private float pixelHeight = 1.0f;
	/**
	 * Volatile so that a reader on another thread sees the latest value written by the mouse
	 * handler on the event thread.
	 */
	private volatile boolean busy = false;
	private final MPRFrame frame;

	/**
	 * Creates a view whose drags move the centre of the volume.
	 *
	 * @param frame       the MPR frame.
	 * @param centreMover moves the centre by a drag on this view.
	 */
	MPRPanel(final MPRFrame frame, final MPRFrame.CentreMover centreMover)
	{
		this.frame = frame;
		this.setBackground(BACKGROUND_COLOUR);
		this.setPreferredSize(new Dimension(getDefaultWidth(), getDefaultHeight()));
		final MouseAdapter drag = new MouseAdapter()
		{
			// Where the last drag step ended; it is null outside a press and release, and then
			// move does nothing.
			private Point start = null;

			@Override
			public void mousePressed(final MouseEvent e)
			{
				this.start = e.getPoint();
				MPRPanel.this.busy = true;
			}

			@Override
			public void mouseDragged(final MouseEvent e)
			{
				this.move(e, false);
			}

			@Override
			public void mouseReleased(final MouseEvent e)
			{
				MPRPanel.this.busy = false;
				// Only the final step of a drag passes draw as true, so the centre mover draws
				// once at the end and not on every drag event.
				this.move(e, true);
				this.start = null;
			}

			private void move(final MouseEvent e, final boolean draw)
			{
				if (this.start == null || frame.resamplingCuboid == null)
					return;
				// the mouse motion is in screen pixels: turn it into millimetres on the plane
				final float scale = MPRPanel.this.getMillimetresPerScreenPixel();
				centreMover.moveCentre(new Vector2f((e.getX() - this.start.x) * scale, (e.getY() - this.start.y) * scale), draw);
				// Resetting the start makes each call pass only the motion since the previous
				// event: from 100, drags to x 110 and then 115 give steps of 10 and then 5 pixels.
				this.start = e.getPoint();
			}
		};
		this.addMouseListener(drag);
		this.addMouseMotionListener(drag);
	}

	static int getDefaultWidth()
	{
		return UIScaling.scaleInt(DEFAULT_SIZE);
	}

	static int getDefaultHeight()
	{
		return UIScaling.scaleInt(DEFAULT_SIZE);
	}

	/**
	 * @return true while the user drags on this view, when it is not redrawn.
	 */
	boolean isBusy()
	{
		return this.busy;
	}

	/**
	 * Sets the plane shown and its overlay.
	 *
	 * @param background  the plane, or null.
	 * @param overlay     its overlay, or null.
	 * @param pixelWidth  the width of the plane's pixels, in mm.
	 * @param pixelHeight the height of the plane's pixels, in mm.
	 */
	void setSlices(final ViewableSlice background, final ViewableSlice overlay, final float pixelWidth, final float pixelHeight)
	{
		this.background = background;
		this.overlay = overlay;
		// Zero or negative pixel sizes fall back to 1 mm, so the scale computed from them is
		// always positive.
		this.pixelWidth = pixelWidth > 0.0f ? pixelWidth : 1.0f;
		this.pixelHeight = pixelHeight > 0.0f ? pixelHeight : 1.0f;
		this.repaint();
	}

	/**
	 * Removes the plane.
	 */
	void clear()
	{
		this.setSlices(null, null, 1.0f, 1.0f);
	}

	/**
	 * @return the size on the plane of a screen pixel, in mm.
	 */
	private float getMillimetresPerScreenPixel()
	{
		// With no plane, each screen pixel counts as 1 mm.
		if (this.background == null)
			return 1.0f;
		final float width = this.background.width * this.pixelWidth;
		final float height = this.background.height * this.pixelHeight;
		// The larger ratio makes the whole plane fit. A plane of 256 pixels of 1 mm by 128 pixels
		// of 2 mm is 256 mm square, so in a 512 by 256 panel it gives max(0.5, 1.0) = 1.0 mm per
		// pixel. Math.max(1, ...) stops a zero panel size from being used as a divisor.
		return Math.max(width / Math.max(1, this.getWidth()), height / Math.max(1, this.getHeight()));
	}

	@Override
	protected void paintComponent(final Graphics g)
	{
		super.paintComponent(g);
		if (this.background != null)
		{
			final BufferedImage picture;
			BufferedImage overlayPicture = null;
			try
			{
				picture = this.background.getImage(false, this.frame.complexMode);
				if (this.overlay != null)
					overlayPicture = this.overlay.getImage(false, this.frame.ovComplexMode);
			}
			catch (InvalidColourMappingException e)
			{
				// After a colour mapping failure this paint leaves only the background colour,
				// because the return also skips the border.
				return;
			}
			final float scale = 1.0f / this.getMillimetresPerScreenPixel();
			final int w = Math.round(picture.getWidth() * this.pixelWidth * scale);
			final int h = Math.round(picture.getHeight() * this.pixelHeight * scale);
			// In the example above, the 256 by 256 picture is centred at x = (512 - 256) / 2 = 128
			// and y = 0.
			final int x = (this.getWidth() - w) / 2;
			final int y = (this.getHeight() - h) / 2;
			g.drawImage(picture, x, y, w, h, null);
			// The overlay is stretched over the same rectangle, so it covers exactly the area of
			// the plane.
			if (overlayPicture != null)
				g.drawImage(overlayPicture, x, y, w, h, null);
		}
		g.setColor(BORDER_COLOUR);
		// Subtracting 1 from the width and the height keeps the one-pixel outline inside the
		// panel.
		g.drawRect(0, 0, this.getWidth() - 1, this.getHeight() - 1);
	}
}
