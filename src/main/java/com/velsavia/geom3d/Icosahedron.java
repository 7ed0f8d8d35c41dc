/*
 * Builds the twelve vertices of a regular icosahedron on a sphere. It finds the twenty faces by
 * testing every vertex triple for three equal edges, and orders each triple to face outwards
 * before passing vertices and faces to TessellatedSphere.
 */
package com.velsavia.geom3d;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A regular icosahedron with its twelve vertices on a sphere: the start of a {@link TessellatedSphere}.
 * Its twenty faces wind counter-clockwise seen from outside.
 */
class Icosahedron extends TessellatedSphere
{
	/**
	 * Creates the icosahedron.
	 *
	 * @param radius the radius of the sphere through the vertices.
	 * @param centre the centre of the sphere.
	 */
	Icosahedron(final float radius, final Point3f centre)
	{
		// The vertices are built once and passed through the private constructor, because super
		// must come first and they are needed both as an argument and to build the faces.
		this(vertices(radius, centre), centre);
	}

	private Icosahedron(final Point3f[] vertices, final Point3f centre)
	{
		super(vertices, faces(vertices, centre));
	}

	/**
	 * @return the vertices: the cyclic permutations of (0, +-1, +-golden ratio), scaled and moved.
	 */
	private static Point3f[] vertices(final float radius, final Point3f centre)
	{
		final float phi = (float) ((1.0 + Math.sqrt(5.0)) / 2.0);
		// (0, 1, phi) has length sqrt(1 + phi^2), so this scale puts every vertex on the given
		// radius.
		final float scale = radius / (float) Math.sqrt(1.0 + phi * phi);
		final Point3f[] vertices = new Point3f[12];
		int n = 0;
		for (int axis = 0; axis < 3; axis++)
			for (int s1 = -1; s1 <= 1; s1 += 2)
				for (int s2 = -1; s2 <= 1; s2 += 2)
				{
					final float[] c = new float[3];
					// Axis 0 yields vertices 0 to 3: (0, -1, -phi), (0, -1, phi), (0, 1, -phi) and
					// (0, 1, phi), scaled; so v[0] and v[2] are one edge, 2 * scale, apart.
					c[(axis + 1) % 3] = s1 * scale;
					c[(axis + 2) % 3] = s2 * phi * scale;
					vertices[n++] = new Point3f(c[0] + centre.x, c[1] + centre.y, c[2] + centre.z);
				}
		return vertices;
	}

	/**
	 * @return the vertex indices of the faces: the triples of vertices that are all an edge apart.
	 */
	private static int[] faces(final Point3f[] v, final Point3f centre)
	{
		final float edge = v[0].distance(v[2]); // (0, -1, -phi) to (0, 1, -phi)
		final int[] indices = new int[60];
		int n = 0;
		// Tests all 220 triples; exactly 20 are equilateral, filling the 60 indices.
		for (int i = 0; i < 12; i++)
			for (int j = i + 1; j < 12; j++)
				for (int k = j + 1; k < 12; k++)
					if (near(v[i].distance(v[j]), edge) && near(v[j].distance(v[k]), edge) && near(v[i].distance(v[k]), edge))
					{
						final Vector3f a = new Vector3f(), b = new Vector3f(), normal = new Vector3f(), out = new Vector3f();
						a.sub(v[j], v[i]);
						b.sub(v[k], v[i]);
						normal.cross(a, b);
						out.sub(v[i], centre);
						// If the normal of i, j, k points inwards, j and k are swapped to reverse
						// the winding.
						final boolean outwards = normal.dot(out) > 0.0f;
						indices[n++] = i;
						indices[n++] = outwards ? j : k;
						indices[n++] = outwards ? k : j;
					}
		return indices;
	}

	private static boolean near(final float a, final float b)
	{
		// Relative tolerance of 0.1% of b; the next distance between vertices, about 1.6 edges, is
		// far outside it.
		return Math.abs(a - b) < 1.0e-3f * b;
	}
}
