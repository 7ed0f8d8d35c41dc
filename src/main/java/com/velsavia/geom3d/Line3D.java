package com.velsavia.geom3d;

import javax.vecmath.Point3f;

/*
 * Class representing a 3D line. The definition of a 3D line is simple: it is merely a pair of
 * 3D points
 * 
 */

public class Line3D {
	/**
	 * Instantiates a 3D line with given coordinates.
	 * @param p1x the x-coord of the 1st point.
	 * @param p1y the y-coord of the 1st point.
	 * @param p1z the z-coord of the 1st point.
	 * @param p2x the x-coord of the 2nd point.
	 * @param p2y the y-coord of the 2nd point.
	 * @param p2z the z-coord of the 2nd point.
	 */
	public Line3D(final float p1x, final float p1y, final float p1z, final float p2x, final float p2y, final float p2z) {
		// Two new Point3f objects are made here, so this form shares no points with the caller.
		this(new Point3f(p1x, p1y, p1z), new Point3f(p2x, p2y, p2z));
	} // constructor
	
	/**
	 * Instantiates a 3D line with given end points.
	 * @param p1 the 1st point.
	 * @param p2 the 2nd point.
	 */
	public Line3D(final Point3f p1, final Point3f p2) {
		// The points are stored, not copied. Later changes to the caller's Point3f objects change
		// this line.
		this.p1 = p1;
		this.p2 = p2;
	} // constructor
	
	/**
	 * Gets the first point of this Line3D.
	 * @return the first point.
	 */
	public Point3f getP1() {
		// The stored object is returned, so changing it changes this line; final fixes only the
		// reference.
		return this.p1;
	} // getP1()

	/**
	 * Gets the second point of this Line3D.
	 * @return the second point.
	 */
	public Point3f getP2() {
		return this.p2;
	} // getP2()
	
	@Override
	public String toString() {
		return this.getClass().getName() + ": end 1=" + this.p1 + "; end2=" + this.p2; 
	} // toString()

	/**
	 * Point 1.
	 */
	private final Point3f p1;
	
	/**
	 * Point 2.
	 */
	private final Point3f p2;
} // class Line3D
