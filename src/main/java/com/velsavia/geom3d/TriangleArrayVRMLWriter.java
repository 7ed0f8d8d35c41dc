/*
 * Writes a Java 3D TriangleArray as a VRML IndexedFaceSet geometry field: every vertex coordinate
 * first, then the normals when they can be read, then one face for each three consecutive
 * vertices.
 */
package com.velsavia.geom3d;

import java.io.PrintStream;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A class that provides a VRML file for a TriangleArray: each three vertices make a face.
 */
public class TriangleArrayVRMLWriter implements VRMLWritable
{
	/** the TriangleArray to write out. */
	private final TriangleArray array;

	/**
	 * The constructor for the TriangleArrayVRMLWriter.
	 *
	 * @param array the array to write out as a VRML file.
	 */
	public TriangleArrayVRMLWriter(final TriangleArray array)
	{
		this.array = array;
	}

	/**
	 * Writes a VRML node for the TriangleArray to the stream in VRML format.
	 */
	@Override
	public void writeVRML(final PrintStream out)
	{
		final int nVertices = this.array.getVertexCount();
		final Point3f coord = new Point3f();
		final Vector3f normal = new Vector3f();

		out.println(" geometry IndexedFaceSet {");
		out.println("  coord Coordinate {");
		out.println("   point [");
		for (int i = 0; i < nVertices; i++)
		{
			this.array.getCoordinate(i, coord);
			out.println("  " + coord.x + " " + coord.y + " " + coord.z + ",");
		}
		out.println("   ]");
		out.println("  }");

		// Normals are written only if the array stores them and allows reading them; reading from
		// a live or compiled array without ALLOW_NORMAL_READ throws CapabilityNotSetException.
		if (this.array.getCapability(GeometryArray.ALLOW_NORMAL_READ) &&
			(this.array.getVertexFormat() & GeometryArray.NORMALS) != 0)
		{
			out.println("  normal Normal {");
			out.println("   vector [");
			for (int i = 0; i < nVertices; i++)
			{
				this.array.getNormal(i, normal);
				out.println("  " + normal.x + " " + normal.y + " " + normal.z + ",");
			}
			out.println("   ]");
			out.println("  }");
		}

		out.println("  coordIndex [");
		// Faces index vertices 0 1 2, 3 4 5 and so on, each closed by -1; with 7 vertices the last
		// one is listed as a point but belongs to no face.
		for (int i = 0; i + 2 < nVertices; i += 3)
			out.println("    " + i + " " + (i + 1) + " " + (i + 2) + " -1");
		out.println("  ]");
		out.println(" }");
	}
}
