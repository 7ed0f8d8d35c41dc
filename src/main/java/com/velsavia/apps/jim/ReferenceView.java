/*
 * Holds what is needed to draw one slice of the main image where it crosses a reference slice: two
 * end points, plus either a half-thickness vector for BOX or a four-corner outline for PLANE. The
 * first constructor makes LINE and BOX views and the second makes PLANE views, so boxVector and
 * plane are each null outside their own mode. The nested DisplayMode stores the user's choice
 * between LINE and BOX in user preferences and supplies the menu icons for those two modes. The
 * point getters return new 2-D points, and the other getters return the stored objects.
 */
package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Where a slice of the main image crosses a slice of the reference image, drawn on the reference
 * image: a line through the slice centre, a box the thickness of the slice, or, for a slice
 * nearly parallel to the reference slice, its outline.
 */
final class ReferenceView
{
	/**
	 * How a crossing slice is drawn.
	 */
	enum DisplayMode
	{
		/** A line through the centre of the slice. */
		LINE,
		/** A box the thickness of the slice. */
		BOX,
		/** The outline of a slice nearly parallel to the reference slice. */
		PLANE;

		/**
		 * The key of the preferred mode.
		 */
		private static final String MODE_KEY = "referenceDisplayMode";

		/**
		 * The icons of the menu items of the modes.
		 */
		static final Icon LINE_ICON = DisplayMode.icon(false);
		/**
		 * Both icons are built once, when the enum class loads. The box icon is a 14 by 6
		 * rectangle over rows 5 to 11, around the line icon's row 8.
		 */
		static final Icon BOX_ICON = DisplayMode.icon(true);

		/**
		 * Reads the preferred mode.
		 *
		 * @param prefsNode the preferences node.
		 * @return the mode, LINE if none is stored.
		 */
		static DisplayMode loadPreferredMode(final String prefsNode)
		{
			final String name = Preferences.userRoot().node(prefsNode).get(MODE_KEY, LINE.name());
			// Any stored name other than BOX gives LINE, including PLANE or an unknown value, so
			// PLANE is never restored as a preference.
			return BOX.name().equals(name) ? BOX : LINE;
		}

		/**
		 * Stores the preferred mode.
		 *
		 * @param mode      the mode.
		 * @param prefsNode the preferences node.
		 */
		static void savePreferredMode(final DisplayMode mode, final String prefsNode)
		{
			// Written under the same key that loadPreferredMode reads.
			Preferences.userRoot().node(prefsNode).put(MODE_KEY, mode.name());
		}

		/**
		 * Draws a small icon of a line or of a box.
		 */
		private static Icon icon(final boolean box)
		{
			return new Icon()
			{
				@Override
				public void paintIcon(final Component c, final Graphics g, final int x, final int y)
				{
					g.setColor(Color.RED);
					if (box)
						g.drawRect(x + 1, y + 5, 14, 6);
					else
						g.drawLine(x + 1, y + 8, x + 15, y + 8);
				}

				@Override
				public int getIconWidth()
				{
					return 16;
				}

				@Override
				public int getIconHeight()
				{
					return 16;
				}
			};
		}
	}

	/**
	 * Set by the constructor used: LINE or BOX from the first constructor, always PLANE from the
	 * second.
	 */
	private final DisplayMode type;
	private final Point3f start;
	private final Point3f end;
	/**
	 * Chooses the colour returned by getColour.
	 */
	private final boolean selected;
	/**
	 * Set only by the first constructor; always null for PLANE.
	 */
	private final Vector3f boxVector;
	/**
	 * Non-null only for a PLANE view whose outline IrregularROI accepted, so callers of getPlane
	 * must handle null.
	 */
	private final IrregularROI plane;

	/**
	 * Creates the view of a slice that crosses the reference slice.
	 *
	 * @param p0        where the slice's centre line starts.
	 * @param p1        where the slice's centre line ends.
	 * @param selected  true for the selected slice of the main image.
	 * @param mode      LINE or BOX.
	 * @param boxVector half the thickness of the slice, along its normal.
	 */
	ReferenceView(final Point3f p0, final Point3f p1, final boolean selected, final DisplayMode mode,
		final Vector3f boxVector)
	{
		this.type = mode;
		this.start = p0;
		this.end = p1;
		this.selected = selected;
		this.boxVector = boxVector;
		this.plane = null;
	}

	/**
	 * Creates the view of a slice nearly parallel to the reference slice.
	 *
	 * @param x        the x-coordinates of the slice's four corners.
	 * @param y        the y-coordinates of the slice's four corners.
	 * @param p0       where the slice crosses the reference slice, or null.
	 * @param p1       where the crossing ends, or null.
	 * @param selected true for the selected slice of the main image.
	 */
	ReferenceView(final float[] x, final float[] y, final Point3f p0, final Point3f p1, final boolean selected)
	{
		this.type = DisplayMode.PLANE;
		this.start = p0;
		this.end = p1;
		this.selected = selected;
		this.boxVector = null;
		// The corners are copied to doubles for IrregularROI. y is read at the same indices as x,
		// so it needs at least x.length entries.
		final double[] xs = new double[x.length];
		final double[] ys = new double[y.length];
		for (int i = 0; i < x.length; i++)
		{
			xs[i] = x[i];
			ys[i] = y[i];
		}
		IrregularROI outline;
		try
		{
			outline = new IrregularROI(xs, ys, xs.length, (byte) 0, ROIState.NORMAL, false);
		}
		catch (ROIException e)
		{
			// A rejected outline leaves the view without a plane instead of failing construction.
			outline = null;
		}
		this.plane = outline;
	}

	DisplayMode getType()
	{
		return this.type;
	}

	/**
	 * @return a new point at the start of the line, or null.
	 */
	Point2D getStartPoint()
	{
		// Drops z: only x and y place the point on the reference image.
		return this.start == null ? null : new Point2D.Double(this.start.x, this.start.y);
	}

	/**
	 * @return a new point at the end of the line, or null.
	 */
	Point2D getEndPoint()
	{
		return this.end == null ? null : new Point2D.Double(this.end.x, this.end.y);
	}

	Vector3f getBoxVector()
	{
		return this.boxVector;
	}

	IrregularROI getPlane()
	{
		return this.plane;
	}

	boolean isSelected()
	{
		return this.selected;
	}

	/**
	 * @return red for the selected slice, orange for the others.
	 */
	Color getColour()
	{
		return this.selected ? Color.RED : Color.ORANGE;
	}
}
