/*
 * A marker that draws its annotation as text centred on its point. Because recalculateShape gives
 * an empty area, it has no region and no statistics. Its displayed area is the box of the drawn
 * text, set in draw.
 */
package com.velsavia.multisliceimage.roi;

import com.velsavia.util.Anchor;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * A text Region of Interest: its annotation, written at a point in millimetres. It has no region,
 * and no statistics.
 */
public class Text extends Marker
{
	private static final String TEXT_DESCRIPTION = "Text";

	/**
	 * Package-private no-argument constructor.
	 */
	Text()
	{
	}

	/**
	 * Constructs a text ROI with no text yet.
	 *
	 * @param x the x-position, in mm.
	 * @param y the y-position, in mm.
	 */
	public Text(double x, double y)
	{
		super(x, y);
	}

	/**
	 * Returns a text ROI at a point of an image.
	 *
	 * @see Marker#getInstance
	 */
	public static ROI getInstance(Point2D p, boolean snap, int nCols, int nRows, float w, float h, byte colour, ROIState state)
	{
		Text t = new Text();
		t.setPosition(p, snap, nCols, nRows, w, h, colour, state);
		// A new text starts with an empty annotation rather than none.
		t.setAnnotation("");
		return t;
	}

	public static InteractionType getCreateInteractionType()
	{
		return InteractionType.CLICK_TYPE;
	}

	public static String getName()
	{
		return TEXT_DESCRIPTION;
	}

	@Override
	public String getDescription()
	{
		return Text.getName();
	}

	@Override
	synchronized ROIArea recalculateShape(int nCols, int nRows, float w, float h)
	{
		return new ROIArea();
	}

	@Override
	public boolean draw(Graphics g, Rectangle r, int viewWidth, int viewHeight, int originX, int originY,
						int nCols, int nRows, float w, float h, boolean noHandles)
	{
		Point2D p = this.getDisplayedPoint(r, viewWidth, viewHeight, originX, originY, nCols, nRows, w, h);
		// A point outside the view draws nothing and returns false.
		if (!new Rectangle(originX, originY, viewWidth, viewHeight).contains(p))
			return false;
		String text = (this.getAnnotation() == null) ? "" : this.getAnnotation();
		g.setFont(g.getFont().deriveFont(Font.PLAIN, 12.0F));
		g.setColor(this.getState().getDrawColor(this.userColour));
		FontMetrics fm = g.getFontMetrics();
		int px = (int)Math.round(p.getX()), py = (int)Math.round(p.getY());
		// The text is centred horizontally, and half the ascent below the point puts it about
		// level with the point.
		g.drawString(text, px - (fm.stringWidth(text) / 2), py + (fm.getAscent() / 2));
		// The recorded area is the text box widened by one pixel on each side.
		this.setDisplayedRoiArea(new ROIArea(new Rectangle(px - (fm.stringWidth(text) / 2) - 1, py - (fm.getAscent() / 2) - 1,
			fm.stringWidth(text) + 2, fm.getAscent() + 2)));
		if (this.isEditable())
		{
			// An editable text gets one centre handle, rebuilt at each draw; otherwise the handles
			// are cleared.
			this.handles = new Handle[] { new CentreHandle(px, py) };
			this.handles[0].draw(g);
		}
		else
			this.handles = null;
		return true;
	}

	@Override
	public Text clone()
	{
		return (Text)super.clone();
	}

	@Override
	public boolean equals(Object o)
	{
		// Two texts are equal only if the Marker test passes and their annotations match, with
		// null matching null.
		return super.equals(o) && java.util.Objects.equals(this.getAnnotation(), ((Text)o).getAnnotation());
	}

	@Override
	public int hashCode()
	{
		// Texts that are equal here are also equal to Marker, so Marker's hash stays consistent.
		return super.hashCode();
	}

	@Override
	public String toString()
	{
		return this.getDescription() + " \"" + this.getAnnotation() + "\" at " + this.x + ", " + this.y;
	}

	@Override
	Anchor getAnnotationAnchor()
	{
		return Anchor.CENTRE;
	}

	@Override
	Insets getAnnotationMargins()
	{
		return new Insets(0, 0, 0, 0);
	}
}
