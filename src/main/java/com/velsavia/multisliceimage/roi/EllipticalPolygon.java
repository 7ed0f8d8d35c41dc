/*
 * Approximates an ellipse by a closed 72-vertex path, with a vertex every 5 degrees starting at
 * the positive end of the a-axis.
 */
package com.velsavia.multisliceimage.roi;

import java.awt.geom.Path2D;

/**
 * A polygon that follows an ellipse, with a vertex every few degrees.
 */
class EllipticalPolygon extends Path2D.Double
{
	/**
	 * The number of vertices.
	 */
	static final int N_VERTICES = 72;

	/**
	 * Constructs the polygon of an ellipse.
	 *
	 * @param cx    the x-coordinate of the centre.
	 * @param cy    the y-coordinate of the centre.
	 * @param a     the semi-axis along the direction theta.
	 * @param b     the other semi-axis.
	 * @param theta the angle of the a-axis to the x-axis, in radians.
	 * @param w     the unit of x: the vertices are divided by it.
	 * @param h     the unit of y: the vertices are divided by it.
	 */
	EllipticalPolygon(double cx, double cy, double a, double b, double theta, double w, double h)
	{
		double cos = Math.cos(theta), sin = Math.sin(theta);
		for (int i = 0; i < N_VERTICES; i++)
		{
			double t = (2.0 * Math.PI * i) / N_VERTICES;
			double ex = a * Math.cos(t), ey = b * Math.sin(t);
			// The parametric point is turned by theta and moved to the centre, and only then
			// divided by w and h; with a=2, b=1, theta=0 and centre 0, i=18 gives (0, 1).
			// EllipticalROI passes 1 for both to stay in mm.
			double x = (cx + (ex * cos) - (ey * sin)) / w;
			double y = (cy + (ex * sin) + (ey * cos)) / h;
			if (i == 0)
				this.moveTo(x, y);
			else
				this.lineTo(x, y);
		}
		this.closePath();
	}
}
