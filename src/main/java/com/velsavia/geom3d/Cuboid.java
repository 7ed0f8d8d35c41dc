/*
 * Holds a sampling box as a centre, three step vectors whose lengths are the pixel sizes, and
 * sample counts. getPlane expands these into flat (x, y, z) arrays for the three central planes,
 * at either the field of view or twice it. getCorners and EDGES give the box outline, either as a
 * Java 3D LineArray or as 2-D lines projected for a yaw and pitch and clipped at a depth plane.
 * setPixelSizes rescales the step vectors in place, and getters return copies, so no caller shares
 * the internal vectors or arrays.
 */
package com.velsavia.geom3d;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Geometry;
import javax.media.j3d.LineArray;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A sampled cuboid in 3-D space: a centre, one step vector along each of its three axes (columns,
 * rows and slices; the length of a step is the pixel size along that axis) and the number of
 * samples along each axis. Its planes through the centre give the points at which a volume is
 * resampled (in mm, from the centre of the volume); along the slice axis, the sample index of a
 * plane runs against the slice step vector.
 * <p>
 * Views are given by a yaw and a pitch: the view direction is
 * (cos pitch cos yaw, cos pitch sin yaw, sin pitch), so a yaw and pitch of PI/2 look along +z,
 * with x to the right and y downwards.
 */
public class Cuboid implements Cloneable
{
	/**
	 * The end corners of the twelve edges, as indices of {@link #getCorners()}.
	 */
	private static final int[][] EDGES = {{0, 4}, {1, 5}, {2, 6}, {3, 7},
										  {0, 1}, {2, 3}, {4, 5}, {6, 7},
										  {0, 2}, {1, 3}, {4, 6}, {5, 7}};

	/**
	 * The centre.
	 */
	private Point3f centre;

	/**
	 * The step vectors along the columns, rows and slices.
	 */
	private Vector3f[] steps;

	/**
	 * The numbers of columns, rows and slices.
	 */
	private int[] nSamples;

	/**
	 * Creates a cuboid.
	 *
	 * @param centreX  the x-coordinate of the centre.
	 * @param centreY  the y-coordinate of the centre.
	 * @param centreZ  the z-coordinate of the centre.
	 * @param colStep   the step from one column to the next.
	 * @param rowStep   the step from one row to the next.
	 * @param sliceStep the step from one slice to the next.
	 * @param nCols    the number of columns.
	 * @param nRows    the number of rows.
	 * @param nSlices  the number of slices.
	 */
	public Cuboid(final float centreX, final float centreY, final float centreZ,
				  final Vector3f colStep, final Vector3f rowStep, final Vector3f sliceStep,
				  final int nCols, final int nRows, final int nSlices)
	{
		// The step vectors are copied so that later changes to the caller's vectors do not move
		// the cuboid; counts are not checked.
		this.centre = new Point3f(centreX, centreY, centreZ);
		this.steps = new Vector3f[]{new Vector3f(colStep), new Vector3f(rowStep), new Vector3f(sliceStep)};
		this.nSamples = new int[]{nCols, nRows, nSlices};
	}

	@Override
	public Cuboid clone()
	{
		try
		{
			// super.clone shares centre, steps and nSamples with this object; each is replaced by
			// a fresh copy, because setPixelSizes and setNSamples change them in place.
			final Cuboid copy = (Cuboid) super.clone();
			copy.centre = this.getCentre();
			copy.steps = new Vector3f[]{new Vector3f(this.steps[0]), new Vector3f(this.steps[1]), new Vector3f(this.steps[2])};
			copy.nSamples = this.getNSamples();
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			// Unreachable in practice, because the class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	/**
	 * @return the number of columns.
	 */
	public int getNCols()
	{
		return this.nSamples[0];
	}

	/**
	 * @return the number of rows.
	 */
	public int getNRows()
	{
		return this.nSamples[1];
	}

	/**
	 * @return the number of slices.
	 */
	public int getNSlices()
	{
		return this.nSamples[2];
	}

	/**
	 * @return a copy of the numbers of columns, rows and slices.
	 */
	public int[] getNSamples()
	{
		return this.nSamples.clone();
	}

	/**
	 * Sets the number of samples along an axis, keeping the pixel size.
	 *
	 * @param axis     0 for columns, 1 for rows, 2 for slices.
	 * @param nSamples the number of samples.
	 */
	public void setNSamples(final int axis, final int nSamples)
	{
		// An axis outside 0 to 2 throws ArrayIndexOutOfBoundsException; the step is untouched, so
		// the field of view changes with the count.
		this.nSamples[axis] = nSamples;
	}

	/**
	 * @return the column spacing.
	 */
	public float getPixelXSize()
	{
		return this.steps[0].length();
	}

	/**
	 * @return the row spacing.
	 */
	public float getPixelYSize()
	{
		return this.steps[1].length();
	}

	/**
	 * @return the slice spacing.
	 */
	public float getPixelZSize()
	{
		return this.steps[2].length();
	}

	/**
	 * @return the column, row and slice spacings.
	 */
	public float[] getPixelSizes()
	{
		return new float[]{this.getPixelXSize(), this.getPixelYSize(), this.getPixelZSize()};
	}

	/**
	 * Sets the spacings along the three axes, keeping the field of view: the numbers of samples
	 * change in inverse proportion (at least one sample along each axis).
	 *
	 * @param sizes the column, row and slice spacings, all positive.
	 */
	public void setPixelSizes(final float[] sizes)
	{
		for (int i = 0; i < 3; i++)
		{
			// The field of view is taken before the step changes. For 256 samples at 1 mm resized
			// to 0.7 mm: 256 mm / 0.7 rounds to 366 samples, and the step becomes 0.7 mm long in
			// the same direction.
			final float fov = this.nSamples[i] * this.steps[i].length();
			this.steps[i].normalize();
			this.steps[i].scale(sizes[i]);
			this.nSamples[i] = Math.max(1, Math.round(fov / sizes[i]));
		}
	}

	/**
	 * @return the unit vectors along the columns, rows and slices (copies).
	 */
	public Vector3f[] getDirCos()
	{
		final Vector3f[] dirCos = new Vector3f[3];
		for (int i = 0; i < 3; i++)
		{
			// Normalises copies, so the stored steps keep their lengths.
			dirCos[i] = new Vector3f(this.steps[i]);
			dirCos[i].normalize();
		}
		return dirCos;
	}

	/**
	 * @return a copy of the centre.
	 */
	public Point3f getCentre()
	{
		return new Point3f(this.centre);
	}

	/**
	 * Moves the cuboid.
	 *
	 * @param centre the new centre.
	 */
	public void setCentre(final Point3f centre)
	{
		this.centre = new Point3f(centre);
	}

	/**
	 * @return the points of the plane of columns and rows through the centre, row by row.
	 */
	public float[] getXYPlane()
	{
		return this.getPlane(0, 1, 1);
	}

	/**
	 * @return the points of the plane of slices (across) and rows (down) through the centre.
	 */
	public float[] getYZPlane()
	{
		return this.getPlane(2, 1, 1);
	}

	/**
	 * @return the points of the plane of columns (across) and slices (down) through the centre.
	 */
	public float[] getXZPlane()
	{
		return this.getPlane(0, 2, 1);
	}

	/**
	 * @return the points of the XY plane over twice the field of view, at the same spacings.
	 */
	public float[] getBackgroundXYPlane()
	{
		return this.getPlane(0, 1, 2);
	}

	/**
	 * @return the points of the YZ plane over twice the field of view, at the same spacings.
	 */
	public float[] getBackgroundYZPlane()
	{
		return this.getPlane(2, 1, 2);
	}

	/**
	 * @return the points of the XZ plane over twice the field of view, at the same spacings.
	 */
	public float[] getBackgroundXZPlane()
	{
		return this.getPlane(0, 2, 2);
	}

	/**
	 * Gets the sample points of a plane through the centre, x, y and z in turn for each point,
	 * along the across axis first; the slice axis runs against its step vector.
	 *
	 * @param across the axis across the plane.
	 * @param down   the axis down the plane.
	 * @param factor the multiple of the numbers of samples (and so of the field of view).
	 * @return the points.
	 */
	private float[] getPlane(final int across, final int down, final int factor)
	{
		// The factor multiplies the counts but not the spacing, so a factor of 2 doubles the
		// extent of the plane.
		final int nAcross = this.nSamples[across] * factor, nDown = this.nSamples[down] * factor;
		final Vector3f a = new Vector3f(this.steps[across]), d = new Vector3f(this.steps[down]);
		// Either role can be the slice axis, so the slice step is reversed wherever it appears,
		// keeping slice indices running against it.
		if (across == 2)
			a.negate();
		if (down == 2)
			d.negate();
		final float[] points = new float[3 * nAcross * nDown];
		int k = 0;
		for (int j = 0; j < nDown; j++)
		{
			// Offsets are centred on zero: 4 rows give -1.5, -0.5, 0.5 and 1.5, so no sample lies
			// on the centre, while 3 give -1, 0 and 1.
			final float dj = j - (nDown - 1) / 2.0f;
			for (int i = 0; i < nAcross; i++)
			{
				final float ai = i - (nAcross - 1) / 2.0f;
				points[k++] = this.centre.x + ai * a.x + dj * d.x;
				points[k++] = this.centre.y + ai * a.y + dj * d.y;
				points[k++] = this.centre.z + ai * a.z + dj * d.z;
			}
		}
		return points;
	}

	/**
	 * Gets the eight corners of the cuboid. Bit 2 of the index chooses the end along the columns,
	 * bit 0 along the rows and bit 1 along the slices, so corner 0 joins corners 4, 1 and 2 by
	 * edges along the three axes.
	 *
	 * @return the corners.
	 */
	public Point3f[] getCorners()
	{
		// Corner 5 has bits 4 and 1 set, so it lies on the +column, +row, -slice side. Corners sit
		// n/2 steps out, which is half a step beyond the outermost plane samples at (n-1)/2.
		final Point3f[] corners = new Point3f[8];
		for (int i = 0; i < 8; i++)
		{
			corners[i] = new Point3f(this.centre);
			this.addHalfExtent(corners[i], 0, (i & 4) != 0);
			this.addHalfExtent(corners[i], 1, (i & 1) != 0);
			this.addHalfExtent(corners[i], 2, (i & 2) != 0);
		}
		return corners;
	}

	/**
	 * Moves a point by half the field of view along an axis.
	 */
	private void addHalfExtent(final Point3f p, final int axis, final boolean forward)
	{
		// For 10 samples with a 1 mm step, this moves the point 5 mm along or against the step.
		final float half = (forward ? 0.5f : -0.5f) * this.nSamples[axis];
		p.scaleAdd(half, this.steps[axis], p);
	}

	/**
	 * @return the twelve edges of the cuboid, as lines for Java 3D.
	 */
	public Geometry getGeometry()
	{
		final Point3f[] corners = this.getCorners();
		// Two vertices per edge gives 24 coordinates. The index pairs in EDGES differ in bit 4, 1
		// or 2, so each edge runs along one axis.
		final LineArray lines = new LineArray(2 * EDGES.length, LineArray.COORDINATES);
		for (int i = 0; i < EDGES.length; i++)
		{
			lines.setCoordinate(2 * i, corners[EDGES[i][0]]);
			lines.setCoordinate(2 * i + 1, corners[EDGES[i][1]]);
		}
		return lines;
	}

	/**
	 * Projects the edges of the cuboid on to a view, split at a plane normal to the view
	 * direction: either the parts in front of the plane (at most its depth along the view
	 * direction), or the parts behind it.
	 *
	 * @param yaw    the yaw of the view.
	 * @param pitch  the pitch of the view.
	 * @param z      the depth of the plane along the view direction.
	 * @param behind true for the parts behind the plane, false for those in front.
	 * @return the projected parts of the edges; edges seen end-on give lines of no length.
	 */
	public List<Line2D> getProjectedEdgesWRTZ(final float yaw, final float pitch, final float z, final boolean behind)
	{
		final Vector3f view = new Vector3f((float) (Math.cos(pitch) * Math.cos(yaw)),
										   (float) (Math.cos(pitch) * Math.sin(yaw)),
										   (float) Math.sin(pitch));
		final Point3f[] corners = this.getCorners();
		final List<Line2D> edges = new ArrayList<>();
		for (int[] edge : EDGES)
		{
			Point3f p1 = corners[edge[0]], p2 = corners[edge[1]];
			// Each corner is treated as a vector from the origin, so z is a depth measured from
			// the origin, not from the cuboid's centre.
			float d1 = view.dot(new Vector3f(p1)) - z, d2 = view.dot(new Vector3f(p2)) - z;
			if (behind)
			{
				// Negating lets the same keep-non-positive rule serve both sides. An edge lying in
				// the plane is kept in front and dropped behind, so it never appears in both.
				d1 = -d1;
				d2 = -d2;
			}
			// keep the part with d <= 0 (d < 0 behind)
			if ((behind ? d1 >= 0 : d1 > 0) && (behind ? d2 >= 0 : d2 > 0))
				continue;
			// One end is now on the kept side and the other is not, so d1 - d2 is never zero. With
			// d1 = 2 and d2 = -6, t = 0.25, and the cut a quarter of the way from p1 replaces p1.
			if (d1 > 0 || d2 > 0)
			{
				final Point3f cut = new Point3f();
				cut.interpolate(p1, p2, d1 / (d1 - d2));
				if (d1 > 0)
					p1 = cut;
				else
					p2 = cut;
			}
			edges.add(new Line2D.Double(projectToView(yaw, pitch, new Point3d(p1)),
										projectToView(yaw, pitch, new Point3d(p2))));
		}
		return edges;
	}

	/**
	 * Projects a point on to a view: its coordinates along the view's horizontal axis
	 * (sin yaw, -cos yaw, 0) and vertical axis (sin pitch cos yaw, sin pitch sin yaw, -cos pitch).
	 *
	 * @param yaw   the yaw of the view.
	 * @param pitch the pitch of the view.
	 * @param p     the point.
	 * @return the projected point.
	 */
	public static Point2D projectToView(final float yaw, final float pitch, final Point3d p)
	{
		// The view depth is dropped. At yaw = pitch = PI/2, the axes are (1, 0, 0) and (0, 1, 0),
		// so (3, 4, 5) projects to (3, 4).
		final double sy = Math.sin(yaw), cy = Math.cos(yaw), sp = Math.sin(pitch), cp = Math.cos(pitch);
		return new Point2D.Double(p.x * sy - p.y * cy,
								  sp * (p.x * cy + p.y * sy) - p.z * cp);
	}

	/**
	 * Projects points (or vectors) on to a view.
	 *
	 * @param yaw    the yaw of the view.
	 * @param pitch  the pitch of the view.
	 * @param points the points.
	 * @return the projected points.
	 */
	public static Point2D[] projectToView(final float yaw, final float pitch, final Point3d[] points)
	{
		// One projected point for each input, in the same order.
		final Point2D[] projected = new Point2D[points.length];
		for (int i = 0; i < points.length; i++)
			projected[i] = projectToView(yaw, pitch, points[i]);
		return projected;
	}
}
