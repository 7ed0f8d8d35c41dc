/*
 * Holds a tract as an ordered list of points and derives its measures from them: length along the
 * polyline, trimming of both ends, means of the per-point measures, extents along each axis, and a
 * Java 3D line strip. Each end also keeps a termination reason, set by whoever builds the tract.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.image.ColourMapping;

import java.awt.Color;
import java.util.LinkedList;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineStripArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

/**
 * A fibre tract: its points in order from one end to the other, and why each end stopped.
 */
class FibreTract extends LinkedList<TractPoint>
{
	private static final long serialVersionUID = 1L;

	/** Why the tract stopped at its first (index 0) and its last (index 1) end; null if not known. */
	private final String[] terminationReasons = new String[2];

	/**
	 * Sets why an end of the tract stopped.
	 *
	 * @param end    0 for the first end, 1 for the last.
	 * @param reason the reason.
	 */
	void setTerminationReason(final int end, final String reason)
	{
		this.terminationReasons[end] = reason;
	}

	/**
	 * @param end 0 for the first (negative) end, 1 for the last (positive) end.
	 * @return why that end stopped.
	 */
	String getTerminationReason(final int end)
	{
		// An end whose reason was never set reads as "unknown".
		return this.terminationReasons[end] == null ? "unknown" : this.terminationReasons[end];
	}

	/**
	 * @return the length of the tract, in mm.
	 */
	float getLength()
	{
		// The length is the sum of the straight steps between neighbours: points at (0,0,0),
		// (3,4,0) and (3,4,2) give 5 + 2 = 7, and one point or none gives 0.
		float length = 0.0f;
		Point3f previous = null;
		for (TractPoint p : this)
		{
			if (previous != null)
				length += previous.distance(p.getPosition());
			previous = p.getPosition();
		}
		return length;
	}

	/**
	 * Removes points from both ends of the tract.
	 *
	 * @param distance the length, in mm, to remove from each end.
	 */
	void trim(final float distance)
	{
		if (distance <= 0.0f)
			return;
		for (int end = 0; end < 2; end++)
		{
			float removed = 0.0f;
			// At least one point always remains, so trimming can never empty the tract.
			while (this.size() > 1)
			{
				TractPoint first = end == 0 ? this.getFirst() : this.getLast();
				TractPoint next = end == 0 ? this.get(1) : this.get(this.size() - 2);
				removed += first.getPosition().distance(next.getPosition());
				// removed counts each step before its point is dropped. With 1 mm spacing and a
				// distance of 2.5, two points go (at totals 1 and 2), and the third step, reaching
				// 3, stops the loop.
				if (removed > distance)
					break;
				if (end == 0)
					this.removeFirst();
				else
					this.removeLast();
			}
		}
	}

	private interface Measure
	{
		float of(TractPoint p);
	}

	private float mean(final Measure measure)
	{
		// An empty tract has a mean of 0 instead of dividing by zero.
		if (this.isEmpty())
			return 0.0f;
		double sum = 0.0;
		for (TractPoint p : this)
			sum += measure.of(p);
		return (float) (sum / this.size());
	}

	float getMeanTrace()
	{
		return this.mean(TractPoint::getTrace);
	}

	float getMeanFA()
	{
		return this.mean(TractPoint::getFA);
	}

	float getMeanRA()
	{
		return this.mean(TractPoint::getRA);
	}

	float getMeanDax()
	{
		return this.mean(TractPoint::getDax);
	}

	float getMeanDrad()
	{
		return this.mean(TractPoint::getDrad);
	}

	private float extent(final int axis)
	{
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (TractPoint p : this)
		{
			float[] xyz = new float[3];
			p.getPosition().get(xyz);
			min = Math.min(min, xyz[axis]);
			max = Math.max(max, xyz[axis]);
		}
		// An empty tract reports 0 instead of the span between the unchanged start values.
		return this.isEmpty() ? 0.0f : max - min;
	}

	/** @return the extent of the tract along x, in mm. */
	float getXExtent()
	{
		return this.extent(0);
	}

	/** @return the extent of the tract along y, in mm. */
	float getYExtent()
	{
		return this.extent(1);
	}

	/** @return the extent of the tract along z, in mm. */
	float getZExtent()
	{
		return this.extent(2);
	}

	/**
	 * Creates the tract's line for 3D display.
	 *
	 * @param colour        the colour of the line, or null to colour each point by its FA through the mapping.
	 * @param colourMapping the mapping of FA (0 to 1) to colour, used when colour is null.
	 * @param pixelSize     the size, in mm, of one unit of the display.
	 * @return the line.
	 */
	Geometry createGeometry(final Color colour, final ColourMapping colourMapping, final float pixelSize)
	{
		// At least two vertices are allocated, and any that a shorter tract leaves unfilled are
		// set at the origin below.
		int n = Math.max(this.size(), 2);
		LineStripArray line = new LineStripArray(n, GeometryArray.COORDINATES | GeometryArray.COLOR_3, new int[] {n});
		int i = 0;
		for (TractPoint p : this)
		{
			Point3f position = new Point3f(p.getPosition());
			// Positions in mm become display units: 3 mm with a pixel size of 1.5 gives 2.
			position.scale(1.0f / pixelSize);
			// A given colour always wins, and with neither a colour nor a mapping the line is
			// white. Otherwise FA picks the slot FA × slots, clamped to the last one: with 256
			// slots, FA 0.5 gives slot 128 and FA 1 gives 256, which is clamped to 255.
			Color c = colour != null || colourMapping == null ? (colour == null ? Color.WHITE : colour) :
				colourMapping.getColour((short) Math.min(colourMapping.getNSlots() - 1, p.getFA() * colourMapping.getNSlots()));
			line.setCoordinate(i, position);
			line.setColor(i++, new Color3f(c));
		}
		for (; i < n; i++)
			line.setCoordinate(i, new Point3f());
		return line;
	}
}
