/*
 * Stores three vertices copied when the triangle is made, so later changes to the points passed
 * in, such as MarchingCube's crossings, leave the triangle unchanged.
 */
package com.velsavia.geom3d;

/**
 * A triangle of an iso-surface: three vertices, which can be sorted and merged with those of other
 * triangles.
 */
class Triangle
{
	/**
	 * The vertices.
	 */
	final ComparablePoint3f[] v;

	/**
	 * Creates a triangle from copies of three points.
	 */
	Triangle(final ComparablePoint3f v0, final ComparablePoint3f v1, final ComparablePoint3f v2)
	{
		this.v = new ComparablePoint3f[]{new ComparablePoint3f(v0), new ComparablePoint3f(v1), new ComparablePoint3f(v2)};
	}
}
