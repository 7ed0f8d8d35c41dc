package com.velsavia.geometry;

import javax.vecmath.Point2f;

/**
 * A co-planar circle.
 */
public class Circle {
	// instance variables
	private final Point2f centre; // the circle centre
	/**
	 * No sign check is made on the radius; circumcircle always passes a length, so it is never
	 * negative there.
	 */
	private final float radius; // the circle radius
	
	/**
	 * Construct a circle, given its centre and radius.
	 */
	public Circle(final float x,
								final float y,
								final float radius) {
		this.centre = new Point2f(x, y);
		this.radius = radius;
	} // constructor
	
	/**
	 * Get the circle centre.
	 */
	public Point2f getCentre() {
		// Returns the stored point itself, so a caller changing it moves this circle's centre.
		return this.centre;
	}
	
	/**
	 * Get the circle radius.
	 */
	public float getRadius() {
		return this.radius;
	}
	
	/**
	 * Get a readable version of the circle.
	 */
	@Override
	public String toString() {
		return "Circle with centre at " + this.centre.x + "," + this.centre.y + "; radius=" + this.getRadius();
	} // toString() method

} // Circle class
