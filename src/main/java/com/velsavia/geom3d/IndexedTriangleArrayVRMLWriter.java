package com.velsavia.geom3d;

import java.io.PrintStream;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * A class that provides a VRML file for an IndexTriangleArray.
 *
 */
public class IndexedTriangleArrayVRMLWriter implements VRMLWritable
{
    /** the IndexedTriangleArray to write out. */
    private final IndexedTriangleArray array;


    /**
     * The constructor for the IndexTriangleArrayVRMLWriter.
     *
     * @param array the array to write out as a VRML file.
     */
    public IndexedTriangleArrayVRMLWriter(IndexedTriangleArray array)
    {
        this.array = array;
    }

    /**
     * Writes a VRML node for the IndexedTriangleArray to the stream
     * in VRML format.
     */
    @Override
    public void writeVRML(PrintStream out)
    {
        int nvertices;
        int nindices;
        int i;
        Point3f coord = new Point3f();
        Vector3f normal = new Vector3f();

        // Only the geometry field is written. The caller must write the enclosing node and its
        // braces.
        out.println(" geometry IndexedFaceSet {");
        nvertices = this.array.getVertexCount();
        // dump coordinates
        out.println("  coord Coordinate {");
        out.println("   point [");
        // Every point, including the last, is followed by a comma. VRML treats commas as
        // whitespace.
        for (i = 0; i < nvertices; i++)
        {
            this.array.getCoordinate(i, coord);
            out.println("  " + Float.toString(coord.x) + " " + Float.toString(coord.y) + " " +
                               Float.toString(coord.z) + ",");
        }
        out.println("   ]"); // end of point[]
        out.println("  }"); // end of Coordinate

        // dump normals
        if (this.array.getCapability(IndexedTriangleArray.ALLOW_NORMAL_READ) &&
            (this.array.getVertexFormat() & IndexedTriangleArray.NORMALS) != 0)
        {
            // Normals are only read when ALLOW_NORMAL_READ is set, because Java3D refuses reads
            // without that capability on live or compiled geometry.
            out.println("  normal Normal {");
            out.println("   vector [");
            for (i = 0; i < nvertices; i++)
            {
                this.array.getNormal(i, normal);
                out.println("  " + Float.toString(normal.x) + " " + Float.toString(normal.y) + " " +
                                   Float.toString(normal.z) + ",");
            }
            out.println("   ]"); // end of vector[]
            out.println("  }"); // end of normal
        }

        // dump vertex indices
        nindices = this.array.getIndexCount();
        out.println("  coordIndex [");

        // Each face is three consecutive indices, closed by -1. If the index count is not a
        // multiple of 3, the leftover indices are not written.
        for (i = 0; i < nindices / 3; i++)
        {
            out.println("    " + Integer.toString(this.array.getCoordinateIndex(3 * i)) + " " +
                        Integer.toString(this.array.getCoordinateIndex(3 * i + 1)) + " " +
                        Integer.toString(this.array.getCoordinateIndex(3 * i + 2)) + " -1");
        }
        out.println("  ]"); // end of coordIndex[]

        out.println(" }"); // end of IndexedTriangleArray
    }

}
