package com.velsavia.geom3d;

import com.velsavia.util.CancellableThread;

import java.util.List;

import javax.media.j3d.Geometry;
import javax.vecmath.Point3f;

/**
 * A source of Java 3D geometry for the 3-D display (an image's planes, iso-surface or ROI outlines, or
 * fibre tracts), which can cut out an octant of it and tells its extent and handedness.
 */
public interface GeometryGenerator
{
	/**
	 * Generates the geometry.
	 *
	 * @param cutOutPoint the point through which the cut-out planes pass.
	 * @param cutOutType which octant to cut out.
	 * @param cancelFlag if non-null and set by another thread, generation is abandoned.
	 * @return the geometry.
	 */
	List<Geometry> getGeometry(Point3f cutOutPoint, CutOutType cutOutType, CancellableThread.Flag cancelFlag);

	/**
	 * @return the field of view along x, in mm.
	 */
	float getFoVX();

	/**
	 * @return the field of view along y, in mm.
	 */
	float getFoVY();

	/**
	 * @return the field of view along z, in mm.
	 */
	float getFoVZ();

	/**
	 * @return the handedness of the coordinates of the geometry.
	 */
	CoordinateHandedness getCoordinateHandedness();
}
