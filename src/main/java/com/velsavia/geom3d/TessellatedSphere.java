package com.velsavia.geom3d;

import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;

import java.awt.Color;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.IntStream;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Color3b;
import javax.vecmath.Point2f;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3f;

import lombok.SneakyThrows;

/**
 * Class to represent a tessellated sphere.
 * It is produced by starting with a regular icosahedron with 20 triangles,
 * then tessellating (i.e. creating 4 new triangles from each existing one),
 * and scaling to give a spherical appearance.
 */
public class TessellatedSphere extends IndexedTriangleArray implements VRMLWritable
{
	/**
	 * Colors of the vertices. May not be defined if null.
	 */
	private Color3b[] vertexColors;

	/**
	 * Array indexed by vertex index, containing vertex indices of neighbouring vertices of varying number.
	 */
	protected int[][] adjacentVerticesIndexedArray = null;

	/**
	 * Constructor with given array sizes.
	 * Nothing else is constructed.
	 *
	 * @param vertexCount
	 * @param indexCount
	 */
	TessellatedSphere(int vertexCount, int indexCount)
	{
		// vertex format: coordinates and normals, using coordinate indices only
		super(vertexCount, 515, indexCount);
	} // constructor

	/**
	 * Constructor using pre-generated coordinate and index arrays.
	 *
	 * @param triangleCoordinateArray the vertex coordinates.
	 * @param triangleIndices         the coordinate indices, 3 for each triangle.
	 */
	TessellatedSphere(Point3f[] triangleCoordinateArray, int[] triangleIndices)
	{
		// The geometry is sized from the array lengths. Normals are not set here, so callers run
		// recalculateNormals.
		this(triangleCoordinateArray.length, triangleIndices.length);
		this.setCoordinates(0, triangleCoordinateArray);
		this.setCoordinateIndices(0, triangleIndices);
	} // TessellatedSphere constructor


	/**
	 * New instance that is a tessellated icosahedron with its vertices on a sphere.
	 *
	 * @param radius     the radius of the sphere in the WORLD co-ordinate system
	 * @param centre     the centre of the sphere in the WORLD co-ordinate system
	 * @param minNPoints the minimum number of triangles required.
	 */
	public static TessellatedSphere newInstance(final float radius,
												final Point3f centre,
												final int minNPoints)
	{
		// Each tessellation quadruples the 20 icosahedron triangles, so the result has 20·4^k
		// triangles. For example, minNPoints 100 gives 320, and any value up to 20 returns the
		// icosahedron itself. Passing the radius and centre pushes every new midpoint onto the
		// sphere.
		TessellatedSphere tessellatedSphere = new Icosahedron(radius, centre);
		while (tessellatedSphere.getNTriangles() < minNPoints)
			tessellatedSphere = tessellatedSphere.tessellate(Float.valueOf(radius), centre);
		// The constructors set only coordinates and indices, so normals are computed once here on
		// the final mesh.
		tessellatedSphere.recalculateNormals();

		return tessellatedSphere;
	}


	/**
	 * New instance that is scaled versions of an icosahedron in each dimension.
	 *
	 * @param xRadius    the size of the side in the x direction of the WORLD co-ordinate system
	 * @param yRadius    the size of the side in the y direction of the WORLD co-ordinate system
	 * @param zRadius    the size of the side in the z direction of the WORLD co-ordinate system
	 * @param centre     the centre of the sphere in the WORLD co-ordinate system
	 * @param minNPoints the minimum number of triangles required.
	 */
	public static TessellatedSphere newInstance(final float xRadius,
												final float yRadius,
												final float zRadius,
												final Point3f centre,
												final int minNPoints)
	{
		// create a unit icosahedron, then scale it
		TessellatedSphere tessellatedSphere = new Icosahedron(1f, new Point3f(0f, 0f, 0f));
		// The sphere is built at unit radius about the origin and only then stretched per axis,
		// because tessellate can only project midpoints onto a sphere. For example, unit vertex
		// (0,1,0) with yRadius 3 and centre (1,1,1) becomes (1,4,1).
		while (tessellatedSphere.getNTriangles() < minNPoints)
			tessellatedSphere = tessellatedSphere.tessellate(Float.valueOf(1f), new Point3f(0f, 0f, 0f));
		// all vertices now lie on the unit sphere

		// adjust coordinates
		int nVertices = tessellatedSphere.getVertexCount();
		Point3f[] tessellatedSphereCoordinates = new Point3f[nVertices];

		// do this to get coordinates into a local array
		for (int i = 0; i < nVertices; i++)
			tessellatedSphereCoordinates[i] = new Point3f(); // place holder
		// Java 3D copies into the existing array elements, which is why each one was allocated
		// first.
		tessellatedSphere.getCoordinates(0, tessellatedSphereCoordinates);

		// now scale and translate them
		for (int v = 0; v < nVertices; v++)
		{
			tessellatedSphereCoordinates[v].set((tessellatedSphereCoordinates[v].x * xRadius) + centre.x,
					(tessellatedSphereCoordinates[v].y * yRadius) + centre.y,
					(tessellatedSphereCoordinates[v].z * zRadius) + centre.z);
		} // for

		// finally, set the new coordinates and recalculate the normals
		tessellatedSphere.setCoordinates(0, tessellatedSphereCoordinates);
		// Unequal axis scaling changes facet orientations, so the normals must be recomputed.
		tessellatedSphere.recalculateNormals();

		return tessellatedSphere;
	} // newInstance()


	/**
	 * @return the tessellated sphere, with 4 times as many facets as <b>this</b> sphere.
	 */
	public TessellatedSphere tessellate()
	{
		// Without a radius the midpoints stay on the flat edges, so the shape gains facets but
		// does not get rounder.
		return this.tessellate(null, null);
	} // tessellate()


	/**
	 * Return a new instance of this tessellated sphere,
	 * with 4 times as many facets of <b>this</b>.
	 *
	 * @param recalcRadius if this is not null, the new vertices
	 *                     are forced to lie a distance recalcRadius from the given centreRef.
	 *                     The radius is interpreted in the WORLD coordinate system.
	 * @param centreRef    this is only used if recalcRadius is not null, and only in conjunction with it.
	 */
	public TessellatedSphere tessellate(Float recalcRadius, Point3f centreRef)
	{
		int nVerticesOrig = this.getVertexCount();
		// The arrays allocated below assume a closed mesh in which every edge is shared by exactly
		// two triangles. That gives 3T/2 new midpoints and 4 triangles per old one. Example: 12
		// vertices and 20 triangles become 12 + 30 = 42 vertices and 80 triangles. A mesh with
		// open or multiply shared edges produces more midpoints than that, and indexOf runs out of
		// room.
		int nTriangles = this.getNTriangles();

		// new coordinate array
		Point3f[] newCoordinates = new Point3f[nVerticesOrig + (3 * nTriangles) / 2];

		// new indices array
		int[] newIndices = new int[4 * 3 * nTriangles];

		// fill new coordinate array with existing vertices
		for (int v = 0; v < nVerticesOrig; v++)
		{
			// Original vertices keep their indices and every midpoint is appended after them.
			// Across repeated tessellation the first 12 vertices therefore remain those of the
			// starting icosahedron, which getAdjacentVerticesIndexedArray relies on.
			newCoordinates[v] = new Point3f();
			this.getCoordinate(v, newCoordinates[v]);
		} // for all original vertices

		// create and add each new triangle
		Point3f point01 = new Point3f(); // mid-point on 0-1 line of triangle
		Point3f point12 = new Point3f(); // mid-point on 1-2 line of triangle
		Point3f point20 = new Point3f(); // mid-point on 2-0 line of triangle
		int index01 = 0; // index of point at position 0-1
		int index12 = 0; // index of point at position 1-2
		int index20 = 0; // index of point at position 2-0
		for (int triangleIndex = 0; triangleIndex < nTriangles; triangleIndex++)
		{
			Point3f point0 = newCoordinates[this.getCoordinateIndex(triangleIndex * 3 + 0)];
			Point3f point1 = newCoordinates[this.getCoordinateIndex(triangleIndex * 3 + 1)];
			Point3f point2 = newCoordinates[this.getCoordinateIndex(triangleIndex * 3 + 2)];
			// now have one existing triangle
			point01.interpolate(point0, point1, 0.5f);
			point12.interpolate(point1, point2, 0.5f);
			point20.interpolate(point2, point0, 0.5f);
			// now have points on new triangle edges
			if ((recalcRadius != null) && (centreRef != null))
			{
				// forced to lie on a sphere. Note that they may not lie exactly on the edges,
				// but they will be nearly on them.
				double radiusPoint01 = point01.distance(centreRef);
				point01.sub(centreRef);
				// Scaling is along the ray from centreRef, so the midpoint ends up exactly
				// recalcRadius from centreRef while staying close to the flat edge. The ratio is
				// computed in double and narrowed to float.
				point01.scale((float) (recalcRadius / radiusPoint01));
				point01.add(centreRef);

				double radiusPoint12 = point12.distance(centreRef);
				point12.sub(centreRef);
				point12.scale((float) (recalcRadius / radiusPoint12));
				point12.add(centreRef);

				double radiusPoint20 = point20.distance(centreRef);
				point20.sub(centreRef);
				point20.scale((float) (recalcRadius / radiusPoint20));
				point20.add(centreRef);
			}
			// have scaled new coordinates if requested

			try
			{
				// The search starts at nVerticesOrig, so a midpoint is only ever matched against
				// other midpoints. The first triangle on an edge appends it, and the neighbouring
				// triangle finds it again and reuses its index, giving one shared vertex per edge.
				// The match uses an absolute per-component tolerance of 1.0e-6. That absorbs
				// rounding when the two triangles compute the midpoint with the end points in
				// opposite order. Each lookup is a linear scan, so the whole pass grows with the
				// square of the vertex count.
				index01 = indexOf(point01, newCoordinates, nVerticesOrig);
				index12 = indexOf(point12, newCoordinates, nVerticesOrig);
				index20 = indexOf(point20, newCoordinates, nVerticesOrig);
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				// This is reached only when there are more distinct midpoints than the 3T/2 slots
				// allocated, so the mesh was not closed as assumed. The triangle position is
				// reported for diagnosis.
				throw new InternalError("in TessellatedSphere.tessellate(): " + e.getMessage() +
						"; triangle " + triangleIndex + "/" + nTriangles + ".", e);
			}

			// have indices into coordinate array

			// now create new indices for the 4 triangles
			newIndices[(triangleIndex * 4 * 3) + 0] = this.getCoordinateIndex(triangleIndex * 3 + 0);
			// Each sub-triangle lists its corners in the same rotational order as the parent:
			// corner, next edge midpoint, previous edge midpoint, and the centre triangle as 01,
			// 12, 20. The winding, and with it the normal direction, is therefore inherited. The
			// neighbour ordering built in getAdjacentVerticesIndexedArray depends on this
			// consistent winding.
			newIndices[(triangleIndex * 4 * 3) + 1] = index01;
			newIndices[(triangleIndex * 4 * 3) + 2] = index20;

			newIndices[(triangleIndex * 4 * 3) + 3] = index01;
			newIndices[(triangleIndex * 4 * 3) + 4] = this.getCoordinateIndex(triangleIndex * 3 + 1);
			newIndices[(triangleIndex * 4 * 3) + 5] = index12;

			newIndices[(triangleIndex * 4 * 3) + 6] = index20;
			newIndices[(triangleIndex * 4 * 3) + 7] = index12;
			newIndices[(triangleIndex * 4 * 3) + 8] = this.getCoordinateIndex(triangleIndex * 3 + 2);

			newIndices[(triangleIndex * 4 * 3) + 9] = index01;
			newIndices[(triangleIndex * 4 * 3) + 10] = index12;
			newIndices[(triangleIndex * 4 * 3) + 11] = index20;

		} // for

		// now can create the new instance and return it
		return new TessellatedSphere(newCoordinates, newIndices);
	} // tessellate()


	/**
	 * Find the first index into array of the given point, starting at startIndex. If not present,
	 * add it at the first null element.<br/>
	 * Search uses the Point3f.epsilonEquals() method.<br/>
	 * PRE:<ul>
	 * <li> array is not null;
	 * <li> the non-null elements from startIndex onwards come before any null elements.
	 * </ul>
	 *
	 * @param point      the required point
	 * @param array      the array of points to search
	 * @param startIndex the index to start searching at.
	 * @throws ArrayIndexOutOfBoundsException if point is not found and there is no room to add it.
	 * @return the index into array of the first occurrence of point.
	 */
	private int indexOf(Point3f point, Point3f[] array, int startIndex) throws ArrayIndexOutOfBoundsException
	{
		int size = array.length;
		int i = startIndex;

		while ((i < size) && (array[i] != null))
		{
			if (array[i].epsilonEquals(point, 1.0e-6f))
				return i;
			else
				i++;
		} // while

		// if we reach here, then we have not found the required index
		if (i < size)
		{
			// The point is copied because tessellate passes the same three scratch objects for
			// every triangle. Storing the reference would let the next triangle overwrite a vertex
			// already placed in the array.
			array[i] = new Point3f(point); // add point
			return i; // and return its index
		}
		else // array not big enough
			throw new ArrayIndexOutOfBoundsException("array not large enough (size=" + size + ")");
	} // indexOf()


	/**
	 * Get an array indexed by vertex index, containing vertex indices of neighbouring vertices of varying number.
	 *
	 * @return the array.
	 */
	public int[][] getAdjacentVerticesIndexedArray()
	{
		// The result is cached and never rebuilt, and it stays valid only while the triangle
		// indices are unchanged. Moving coordinates, as the scaled newInstance does, keeps it
		// valid because only connectivity is stored.
		if (this.adjacentVerticesIndexedArray == null)
		{
			int nVertices = this.getVertexCount();
			int nTriangles = this.getNTriangles();

			// Neighbour counts are fixed by index: vertices 0 to 11 get 5 slots and all others get
			// 6. This holds for an icosahedron and its tessellations. A mesh with other valences,
			// such as one read from VRML, either leaves -1 entries in a slot array or overflows it
			// in addIndex.
			this.adjacentVerticesIndexedArray = new int[nVertices][];

			// vertices of original icosahedron have 5 neighbours
			for (int vertexIndex = 0; vertexIndex < 12; vertexIndex++)
			{
				this.adjacentVerticesIndexedArray[vertexIndex] = new int[5];
				for (int neighbourNumber = 0; neighbourNumber < 5; neighbourNumber++)
					this.adjacentVerticesIndexedArray[vertexIndex][neighbourNumber] = -1; // null element
			} // for

			// all other vertices have 6 neighbours
			for (int vertexIndex = 12; vertexIndex < nVertices; vertexIndex++)
			{
				this.adjacentVerticesIndexedArray[vertexIndex] = new int[6];
				for (int neighbourNumber = 0; neighbourNumber < 6; neighbourNumber++)
					this.adjacentVerticesIndexedArray[vertexIndex][neighbourNumber] = -1; // null element
			} // for

			// now fill each array

			// start with first 5 or 6 neighbours and construct list of triangles
			int[] triangleIndicesArray = null; // array of triangle indices in which a given vertex occurs
			// will be 5 or 6 elements for each vertex

			for (int vertexIndex = 0; vertexIndex < nVertices; vertexIndex++)
			{
				triangleIndicesArray = new int[this.adjacentVerticesIndexedArray[vertexIndex].length];
				int nextTriangleIndex = 0;
				for (int triangleIndex = 0; triangleIndex < nTriangles; triangleIndex++)
				{
					int vertex0Index = this.getCoordinateIndex(triangleIndex * 3 + 0);
					int vertex1Index = this.getCoordinateIndex(triangleIndex * 3 + 1);
					int vertex2Index = this.getCoordinateIndex(triangleIndex * 3 + 2);

					if (vertexIndex == vertex0Index)
					{
						// The two other corners are added in the triangle's cyclic order, starting
						// after this vertex. The first triangle found fills the empty list, so
						// entries 0 and 1 form an edge of the fan in winding order, and this seeds
						// the sort below.
						addIndex(this.adjacentVerticesIndexedArray[vertexIndex], vertex1Index);
						addIndex(this.adjacentVerticesIndexedArray[vertexIndex], vertex2Index);
						triangleIndicesArray[nextTriangleIndex++] = triangleIndex;
					}
					else if (vertexIndex == vertex1Index)
					{
						addIndex(this.adjacentVerticesIndexedArray[vertexIndex], vertex2Index);
						addIndex(this.adjacentVerticesIndexedArray[vertexIndex], vertex0Index);
						triangleIndicesArray[nextTriangleIndex++] = triangleIndex;
					}
					else if (vertexIndex == vertex2Index)
					{
						addIndex(this.adjacentVerticesIndexedArray[vertexIndex], vertex0Index);
						addIndex(this.adjacentVerticesIndexedArray[vertexIndex], vertex1Index);
						triangleIndicesArray[nextTriangleIndex++] = triangleIndex;
					}

					// On a closed mesh a vertex lies in as many triangles as it has neighbours, so
					// the scan stops once that many are found.
					if (nextTriangleIndex == triangleIndicesArray.length)
						break; // all required triangle indices found
				} // for all triangles

				// now sort the neighbour list
				int[] sortedNeighbourIndices = new int[this.adjacentVerticesIndexedArray[vertexIndex].length];
				sortedNeighbourIndices[0] = this.adjacentVerticesIndexedArray[vertexIndex][0];
				sortedNeighbourIndices[1] = this.adjacentVerticesIndexedArray[vertexIndex][1];
				int writeIndex = 2;
				// This walks the fan around the vertex. At each step, the triangle that shares the
				// edge to sortedNeighbourIndices[sortIndex], other than the one just used,
				// supplies the next neighbour. For 6 neighbours, positions 2 to 5 are filled from
				// the seed pair at 0 and 1. recalculateNormals needs this cyclic order.
				for (int sortIndex = 1; sortIndex < this.adjacentVerticesIndexedArray[vertexIndex].length - 1; sortIndex++)
				{
					for (int triangleIndex : triangleIndicesArray)
					{
						int vertex0Index = this.getCoordinateIndex(triangleIndex * 3 + 0);
						int vertex1Index = this.getCoordinateIndex(triangleIndex * 3 + 1);
						int vertex2Index = this.getCoordinateIndex(triangleIndex * 3 + 2);

						if (vertexIndex == vertex0Index)
						{
							if ((vertex1Index == sortedNeighbourIndices[sortIndex - 1]) && (vertex2Index == sortedNeighbourIndices[sortIndex]))
								continue; // triangle already included previously
							else if ((vertex1Index == sortedNeighbourIndices[sortIndex]) && (vertex2Index == sortedNeighbourIndices[sortIndex - 1]))
								continue; // triangle already included previously
							else if (vertex1Index == sortedNeighbourIndices[sortIndex])
								sortedNeighbourIndices[sortIndex + 1] = vertex2Index;
							else if (vertex2Index == sortedNeighbourIndices[sortIndex])
								sortedNeighbourIndices[sortIndex + 1] = vertex1Index;
						}
						else if (vertexIndex == vertex1Index)
						{
							if ((vertex2Index == sortedNeighbourIndices[sortIndex - 1]) && (vertex0Index == sortedNeighbourIndices[sortIndex]))
								continue; // triangle already included previously
							else if ((vertex2Index == sortedNeighbourIndices[sortIndex]) && (vertex0Index == sortedNeighbourIndices[sortIndex - 1]))
								continue; // triangle already included previously
							else if (vertex2Index == sortedNeighbourIndices[sortIndex])
								sortedNeighbourIndices[sortIndex + 1] = vertex0Index;
							else if (vertex0Index == sortedNeighbourIndices[sortIndex])
								sortedNeighbourIndices[sortIndex + 1] = vertex2Index;
						}
						else if (vertexIndex == vertex2Index)
						{
							if ((vertex0Index == sortedNeighbourIndices[sortIndex - 1]) && (vertex1Index == sortedNeighbourIndices[sortIndex]))
								continue; // triangle already included previously
							else if ((vertex0Index == sortedNeighbourIndices[sortIndex]) && (vertex1Index == sortedNeighbourIndices[sortIndex - 1]))
								continue; // triangle already included previously
							else if (vertex0Index == sortedNeighbourIndices[sortIndex])
								sortedNeighbourIndices[sortIndex + 1] = vertex1Index;
							else if (vertex1Index == sortedNeighbourIndices[sortIndex])
								sortedNeighbourIndices[sortIndex + 1] = vertex0Index;
						}
					} // for
				} // for all positions in sorted list

				// The sorted list replaces the collected one, so on a mesh of the expected valence
				// no -1 blank survives.
				this.adjacentVerticesIndexedArray[vertexIndex] = sortedNeighbourIndices;
			} // for all vertices
		} // if we have to create the array

		return this.adjacentVerticesIndexedArray;
	} // getAdjacentVerticesIndexedArray()


	/**
	 * Add an index to the given array, at the first available position,
	 * but do not add if the index is already present somewhere in the array.
	 * PRE:<ul>
	 * <li> the array is pre-fixed with valid indices, followed by some blanks;
	 * <li> valid indices and blanks cannot be mixed;
	 * <li> valid indices are non-negative; blanks are given by -1
	 * </ul>
	 *
	 * @param array the array to add the index to.
	 * @param index the index to add.
	 */
	private void addIndex(int[] array, int index)
	{
		int size = array.length;
		int i = 0;
		// A value of -1 marks the first free slot, so a valid index can never be -1. If the array
		// is full and the index is new, i reaches size and the assignment throws
		// ArrayIndexOutOfBoundsException. This is what a vertex with more neighbours than slots
		// causes.
		while ((i < size) && (array[i] != -1))
		{
			if (array[i] == index)
				return; // index already present
			else
				i++;
		} // while

		// if we reach here, then we have not found the index, so add it
		array[i] = index;

	} // addIndex()


	/**
	 * Re-calculate and replace the normals at each of the vertices.
	 * <p/>
	 * Directly access the adjacency list of each vertex to construct lines subtending
	 * the triangles at the current vertex. For each line pair, determine the cross product.
	 * Sum all products to form the normal vector.
	 *
	 * @return the newly calculated (and replaced) normal direction for each vertex.
	 */
	public Vector3f[] recalculateNormals()
	{
		int nVertices = this.getVertexCount();
		final Vector3f[] normals = new Vector3f[nVertices];
		for (int i = 0; i < normals.length; i++)
			normals[i] = null;

		// The adjacency array is built here, before the parallel stream, so its lazy
		// initialisation never runs concurrently. Inside the stream each task writes only its own
		// element of normals.
		int[][] adjacentVerticesIndexArray = this.getAdjacentVerticesIndexedArray();

		// calculate the normal for each of the points in parallel
		IntStream.range(0, nVertices).
				parallel().
				forEach(vertexIndex ->
						{
							Point3f vertex0 = new Point3f();
							Point3f neighbour1 = new Point3f();
							Point3f neighbour2 = new Point3f();
							int[] neighbourIndices;

							this.getCoordinate(vertexIndex, vertex0);
							neighbourIndices = adjacentVerticesIndexArray[vertexIndex];

							normals[vertexIndex] = new Vector3f();
							for (int neighbourNumber = 0; neighbourNumber < neighbourIndices.length; neighbourNumber++)
							{
								// i2 wraps to 0 so the last neighbour pairs with the first,
								// closing the fan.
								int i1 = neighbourNumber;
								int i2 = neighbourNumber + 1;
								if (i2 == neighbourIndices.length)
									i2 = 0;

								this.getCoordinate(neighbourIndices[i1], neighbour1);
								this.getCoordinate(neighbourIndices[i2], neighbour2);

								Vector3f line1 = new Vector3f((neighbour2.x - vertex0.x),
										(neighbour2.y - vertex0.y),
										(neighbour2.z - vertex0.z));
								Vector3f line2 = new Vector3f((vertex0.x - neighbour1.x),
										(vertex0.y - neighbour1.y),
										(vertex0.z - neighbour1.z));

								// line1 x line2 equals (neighbour1 - vertex) x (neighbour2 -
								// vertex). Its length is twice the area of that facet, so the sum
								// is an area-weighted normal. It points to the side from which
								// neighbour1 to neighbour2 turns counter-clockwise, so its
								// direction follows the triangle winding.
								Vector3f product = new Vector3f();
								product.cross(line1, line2);
								normals[vertexIndex].add(product);
							} // for all neighbours
							// A zero sum, for example from coincident vertices, normalises to NaN
							// components.
							normals[vertexIndex].normalize();
						} // lambda
				);

		// The normals are stored in the geometry, where getRadiiOfCurvature and writeVRML read
		// them back.
		this.setNormals(0, normals);
		return normals;
	} // recalculateNormals()


	/**
	 * Get the radius of curvature of each vertex on the surface of the sphere.
	 *
	 * @return a vertex indexed array of the radius of curvature at each vertex.
	 */
	public float[] getRadiiOfCurvature()
	{
		int nVertices = this.getVertexCount();

		final float[] radiusOfCurvatureArray = new float[nVertices];

		int[][] adjacentVerticesIndexArray = this.getAdjacentVerticesIndexedArray();

		// calculate the radius of curvature for each of the points in parallel
		IntStream.range(0, nVertices).
				parallel().
				forEach(vertexIndex ->
						{
							Point3f vertex = new Point3f();
							Vector3f normal = new Vector3f();
							int[] neighbourIndices;

							this.getCoordinate(vertexIndex, vertex);
							// This reads the stored normal, so recalculateNormals must have run
							// after the last coordinate change. A sphere built directly from
							// arrays, as getFromVRML does, has no normals computed. sN also needs
							// the normal to be unit length.
							this.getNormal(vertexIndex, normal);
							neighbourIndices = adjacentVerticesIndexArray[vertexIndex];

							// find the offset from the vertex to the centroid of the 1-neighbours
							Vector3f centroidOffset = s(vertex, neighbourIndices);

							// now get the projection of this vector onto the existing normal
							Vector3f normalOffset = sN(normal, centroidOffset);

							// Worked example: a mean neighbour distance of 1 and a normal offset
							// of length 0.05 give 1 * 1 / 2 / 0.05 = 10. A vertex lying on the
							// plane of its neighbours' centroid gives a zero offset and an
							// infinite radius.
							radiusOfCurvatureArray[vertexIndex] = getRadiusOfCurvature(vertex, neighbourIndices, normalOffset);
						} // lambda
				);

		return radiusOfCurvatureArray;
	} // getRadiiOfCurvature()


	/**
	 * Get the offset from the given vertex to the centroid of its neighbours.
	 *
	 * @param vertex           the vertex of interest.
	 * @param neighbourIndices the vertex indices of the neighbouring vertices.
	 * @return the offset.
	 */
	public Vector3f s(Point3f vertex, int[] neighbourIndices)
	{
		Point3f centroid = new Point3f(0f, 0f, 0f);
		Point3f neighbourPoint = new Point3f();
		for (int n = 0; n < neighbourIndices.length; n++)
		{
			this.getCoordinate(neighbourIndices[n], neighbourPoint);
			centroid.add(neighbourPoint);
		}
		// An empty neighbour list scales by infinity and gives NaN components.
		centroid.scale(1.0f / (float) neighbourIndices.length);

		// get the offset to the centroid
		final Vector3f centroidOffset = new Vector3f(centroid);

		centroidOffset.sub(vertex);
		return centroidOffset;
	} // s()


	/**
	 * Get vector1 scaled by the dot product of vector2 with vector1,
	 * i.e. the projection of vector2 onto the unit vector vector1.
	 *
	 * @param vector1 the direction along which the projection is made.
	 * @param vector2 the vector to be projected.
	 * @return the projection.
	 */
	public static Vector3f sN(final Vector3f vector1, final Vector3f vector2)
	{
		Vector3f projection = new Vector3f(vector1);
		// The result is vector1 scaled by the dot product, so it equals the projection only when
		// vector1 has unit length. For example, vector1 (0,0,2) and vector2 (0,0,3) give (0,0,12),
		// not (0,0,3).
		projection.scale(vector2.dot(vector1));

		return projection;
	} // sN()


	/**
	 * Get the difference vector1 - vector2.
	 *
	 * @param vector1  the vector.
	 * @param vector2  the component to be removed.
	 * @return vector1 minus vector2.
	 */
	public static Vector3f sT(final Vector3f vector1, final Vector3f vector2)
	{
		Vector3f tangentialComponent = new Vector3f(vector1);
		tangentialComponent.sub(vector2);

		return tangentialComponent;
	} // sT()


	/**
	 * Estimate the radius of curvature at a vertex as &lt;L&gt;^2 / (2 |normalOffset|),
	 * where &lt;L&gt; is the mean distance from the vertex to its neighbours.
	 *
	 * @param vertex  the vertex for which the radius of curvature is to be calculated.
	 * @param neighbourIndices vertex indices of the neighbouring vertices.
	 * @param normalOffset the offset of the current vertex from the plane formed by its 1-neighbours.
	 * @return the radius of curvature.
	 */
	private float getRadiusOfCurvature(Point3f vertex, int[] neighbourIndices, Vector3f normalOffset)
	{
		float lMean = this.getLMean(vertex, neighbourIndices);

		// This is the sagitta relation: neighbours at distance L on a sphere of radius R lie about
		// h = L^2/(2R) from the vertex along the normal, so R is about L^2/(2h). The result is
		// never negative, so convex and concave vertices look the same.
		return lMean*lMean/2.0f/normalOffset.length();
	}


	/**
	 * Get the average over all vertices of the mean distance from each vertex to its neighbours.
	 *
	 * @return the mean distance.
	 */
	public float getLMean()
	{
		int nVertices = this.getVertexCount();

		double lMeanVertexArraySum = 0.0;

		int[][] adjacentVerticesIndexArray = this.getAdjacentVerticesIndexedArray();

		Point3f vertex = new Point3f();
		for (int vertexIndex = 0; vertexIndex < nVertices; vertexIndex++)
		{
			this.getCoordinate(vertexIndex, vertex);
			lMeanVertexArraySum += getLMean(vertex, adjacentVerticesIndexArray[vertexIndex]);
		}

		// This is a mean of per-vertex means, not a mean over edges. Each edge counts from both
		// ends, and at a 5-neighbour vertex it weighs 1/5 rather than 1/6. With no vertices the
		// division is 0/0 and returns NaN.
		return (float) (lMeanVertexArraySum / (double) nVertices);

	} // getLMean()


	/**
	 * Get the average over all vertices of the mean squared distance from each vertex to its neighbours.
	 *
	 * @return the mean squared distance.
	 */
	public float getLSqMean()
	{
		int nVertices = this.getVertexCount();

		double lMeanVertexArraySum = 0.0;

		int[][] adjacentVerticesIndexArray = this.getAdjacentVerticesIndexedArray();

		Point3f vertex = new Point3f();
		for (int vertexNumber = 0; vertexNumber < nVertices; vertexNumber++)
		{
			this.getCoordinate(vertexNumber, vertex);
			lMeanVertexArraySum += getLSqMean(vertex, adjacentVerticesIndexArray[vertexNumber]);
		}

		// Because it averages squared lengths, this is never less than the square of getLMean. The
		// two are equal only when all edge lengths are equal.
		return (float) (lMeanVertexArraySum / (double) nVertices);

	} // getLSqMean()


	/**
	 * Get the average value of the distance from each neighbouring vertex to the given vertex.
	 *
	 * @param vertex           the point to take the distances from
	 * @param neighbourIndices the vertex indices of the neighbouring vertices.
	 * @return the distance
	 */
	public float getLMean(Point3f vertex, int[] neighbourIndices)
	{
		float lMeanVertex = 0.0f;

		Point3f neighbour = new Point3f();
		for (int neighbourIndex = 0; neighbourIndex < neighbourIndices.length; neighbourIndex++)
		{
			this.getCoordinate(neighbourIndices[neighbourIndex], neighbour);
			lMeanVertex += vertex.distance(neighbour);
		}

		return lMeanVertex / neighbourIndices.length;

	} // getLMean()


	/**
	 * Get the average value of the distance squared from each neighbouring vertex to the given vertex.
	 *
	 * @param vertex           the point to take the distances from
	 * @param neighbourIndices the vertex indices of the neighbouring vertices.
	 * @return the distance squared
	 */
	public float getLSqMean(Point3f vertex, int[] neighbourIndices)
	{
		float lSqMeanVertex = 0.0f;

		Point3f neighbour = new Point3f();
		for (int neighbourIndex = 0; neighbourIndex < neighbourIndices.length; neighbourIndex++)
		{
			this.getCoordinate(neighbourIndices[neighbourIndex], neighbour);
			lSqMeanVertex += vertex.distanceSquared(neighbour);
		}

		return lSqMeanVertex / neighbourIndices.length;

	} // getLSqMean()


	/**
	 * @return the number of triangular facets.
	 */
	public final int getNTriangles()
	{
		// There are three coordinate indices per triangle, so the index count is assumed to be a
		// multiple of 3.
		return this.getIndexCount() / 3;
	} // getNTriangles()


	/**
	 * Set the color of a particular vertex.
	 *
	 * @param color       the colour to set
	 * @param vertexIndex the index of the vertex to set
	 */
	public void setVertexColor(Color3b color, int vertexIndex)
	{
		if (this.vertexColors == null)
			this.vertexColors = new Color3b[this.getVertexCount()];
		// The array is sized to the vertex count on first use, and every colour is copied. Other
		// entries stay null until set, and writeVRML dereferences every entry, so every vertex
		// needs a colour before writing.
		this.vertexColors[vertexIndex] = new Color3b(color);

	} // setVertexColor()


	/**
	 * Set the colors of all the vertices.
	 *
	 * @param vertexColors an array of colours, one for each vertex, or null to remove the colours.
	 */
	public void setVertexColors(Color3b[] vertexColors)
	{
		if (vertexColors == null)
			this.vertexColors = null;
		else // set the colors
		{
			if (this.vertexColors == null)
				this.vertexColors = new Color3b[this.getVertexCount()];
			int vertexIndex = 0;
			// An existing array is reused. A shorter input leaves later colours unchanged, and a
			// longer one throws ArrayIndexOutOfBoundsException.
			for (Color3b color : vertexColors)
				this.vertexColors[vertexIndex++] = new Color3b(color);
		} // if we have a non-null color
	} // setVertexColors()


	/**
	 * Get the ROIs given by a cross-section through this tesselated sphere, parallel to the x-y plane,
	 * with a given z value.
	 *
	 * @param zValue the z-value defining the plane.
	 * @param minimumPointSpacing if >0, any IrregularROI points closer than this number of pixels will be removed.
	 *
	 * @return the list of ROIs.
	 */
	public List<ROI> getROIs(float zValue, float minimumPointSpacing)
	{
		Point3f point0 = new Point3f();
		Point3f point1 = new Point3f();
		Point3f point2 = new Point3f();
		List<Line2D> roiLines = new ArrayList<Line2D>();
		int nTriangles = this.getNTriangles();
		for (int triangleNumber = 0; triangleNumber < nTriangles; triangleNumber++)
		{
			int vertexNumber0 = this.getCoordinateIndex(triangleNumber * 3 + 0);
			int vertexNumber1 = this.getCoordinateIndex(triangleNumber * 3 + 1);
			int vertexNumber2 = this.getCoordinateIndex(triangleNumber * 3 + 2);
			this.getCoordinate(vertexNumber0, point0);
			this.getCoordinate(vertexNumber1, point1);
			this.getCoordinate(vertexNumber2, point2);

			// get intersections of z plane with lines joining vertices 0-1 and 1-2 and 2-0
			// create a Line2D from these
			Point2f point01 = null;
			Point2f point20 = null;

			// Comparisons are inclusive, so a vertex lying exactly on the plane counts for both of
			// its edges. When all three edges qualify, the 1-2 result below overwrites the 2-0
			// one.
			if (((zValue >= point0.z) && (zValue <= point1.z)) ||
					((zValue >= point1.z) && (zValue <= point0.z)))
			{
				point01 = new Point2f();
				// An edge lying in the plane has no single crossing, so one of its end points is
				// used.
				if (point0.z != point1.z)
				{
					point01.x = point0.x + (zValue - point0.z) * (point1.x - point0.x) / (point1.z - point0.z);
					point01.y = point0.y + (zValue - point0.z) * (point1.y - point0.y) / (point1.z - point0.z);
				}
				else
				{
					point01.x = point0.x;
					point01.y = point0.y;
				}
			} // if the plane intersects the line between the points

			if (((zValue >= point0.z) && (zValue <= point2.z)) ||
					((zValue >= point2.z) && (zValue <= point0.z)))
			{
				if (point01 == null)
				{
					point01 = new Point2f();
					if (point0.z != point2.z)
					{
						point01.x = point0.x + (zValue - point0.z) * (point2.x - point0.x) / (point2.z - point0.z);
						point01.y = point0.y + (zValue - point0.z) * (point2.y - point0.y) / (point2.z - point0.z);
					}
					else
					{
						point01.x = point2.x;
						point01.y = point2.y;
					}
				}
				else // the first intersection is already set; this is the second
				{
					point20 = new Point2f();
					if (point0.z != point2.z)
					{
						point20.x = point0.x + (zValue - point0.z) * (point2.x - point0.x) / (point2.z - point0.z);
						point20.y = point0.y + (zValue - point0.z) * (point2.y - point0.y) / (point2.z - point0.z);
					}
					else
					{
						point20.x = point2.x;
						point20.y = point2.y;
					}
				}
			} // if the plane intersects the line between the points

			if (((zValue >= point1.z) && (zValue <= point2.z)) ||
					((zValue >= point2.z) && (zValue <= point1.z)))
			{
				point20 = new Point2f();
				if (point1.z != point2.z)
				{
					point20.x = point1.x + (zValue - point1.z) * (point2.x - point1.x) / (point2.z - point1.z);
					point20.y = point1.y + (zValue - point1.z) * (point2.y - point1.y) / (point2.z - point1.z);
				}
				else
				{
					point20.x = point1.x;
					point20.y = point1.y;
				}
			} // if the plane intersects the line between the points


			// A triangle crossed by the plane gives two distinct points. One touched only at a
			// vertex gives coincident points and a zero-length segment.
			if ((point01 != null) && (point20 != null))
			{
				// have 2 intersection points of this plane with a triangle;
				// set up a line joining them to form part of the ROI.
				roiLines.add(new Line2D.Float(point01.x, point01.y, point20.x, point20.y));
			}
		} // for all triangles

		// now construct ROIs from these lines by joining lines that share end points.
		List<ROI> returnROIs = new ArrayList<ROI>(1);
		while (!roiLines.isEmpty())
		{
			// Start with first lines
			Line2D firstLine = roiLines.get(0);
			roiLines.remove(0);
			List<Point2D> oneImplicitlyClosedROI = new ArrayList<Point2D>(20);
			// A zero-length segment closes at once with two points and is dropped by the size
			// check below.
			oneImplicitlyClosedROI.add(new Point2D.Double(firstLine.getX1(), firstLine.getY1()));
			oneImplicitlyClosedROI.add(new Point2D.Double(firstLine.getX2(), firstLine.getY2()));
			Point2f nextPoint1 = new Point2f((float) firstLine.getX1(), (float) firstLine.getY1());
			Point2f nextPoint2 = new Point2f((float) firstLine.getX2(), (float) firstLine.getY2());
			// The chain grows from the second end point until it returns to the first, within
			// 1.0e-4 per component. Segments from neighbouring triangles can point either way, so
			// both ends of each candidate are tested. When the chain closes, its last point
			// duplicates the first.
			while (!nextPoint2.epsilonEquals(nextPoint1, 1.0e-4f))
			{
				boolean found = false;
				for (int lineNumber = 0; !found && (lineNumber < roiLines.size()); lineNumber++)
				{
					Line2D thisLine = roiLines.get(lineNumber);
					Point2f thisPoint1 = new Point2f((float) thisLine.getX1(), (float) thisLine.getY1());
					Point2f thisPoint2 = new Point2f((float) thisLine.getX2(), (float) thisLine.getY2());
					if (thisPoint1.epsilonEquals(nextPoint2, 1.0e-4f))
					{
						nextPoint2 = thisPoint2;
						oneImplicitlyClosedROI.add(new Point2D.Double(nextPoint2.x, nextPoint2.y));
						// Removing at lineNumber skips no line, because found ends the loop before
						// the index advances.
						roiLines.remove(lineNumber);
						found = true;
					}
					else if (thisPoint2.epsilonEquals(nextPoint2, 1.0e-4f))
					{
						nextPoint2 = thisPoint1;
						oneImplicitlyClosedROI.add(new Point2D.Double(nextPoint2.x, nextPoint2.y));
						roiLines.remove(lineNumber);
						found = true;
					}
				} // for all remaining lines
				// An open chain still becomes an ROI if it keeps at least 3 points, and it is
				// closed implicitly back to its start.
				if (!found)
					break; // no matching line; the ROI cannot be closed
			} // while we have not joined the ROI

			// now trim points that are too close together
			Point2D previousPoint = oneImplicitlyClosedROI.get(oneImplicitlyClosedROI.size() - 1);
			// previousPoint starts at the last point, so the first point is compared with the
			// closing duplicate. With a positive spacing that first point is removed. With zero
			// spacing nothing is removed, since no distance is below 0. Example: spacing 0.5 on a
			// closed square chain of 5 points drops the repeated start and keeps 4.
			Point2D overallFirstPoint = null;
			Iterator<Point2D> iter = oneImplicitlyClosedROI.iterator();
			while (iter.hasNext())
			{
				Point2D thisPoint = iter.next();
				if (thisPoint.distance(previousPoint) < minimumPointSpacing)
					iter.remove();
				else // not too close
					previousPoint = thisPoint;
			} // for all points in the ROI
			//  have a pruned ROI list
			if (oneImplicitlyClosedROI.size() >= 3)
			{
				// add the ROI
				returnROIs.add(new IrregularROI(oneImplicitlyClosedROI, ROIState.NORMAL));
			}
		} // while we have not got all ROIs

		return returnROIs;
	} // getROIs()


	/**
	 * Write this tessellated sphere to disk as a VRML object.
	 *
	 * @param file                    the file for writing the tessellated sphere to.
	 */
	@SneakyThrows
	public void writeVRML(File file)
	{
		// PrintStream never throws on write errors, so only failure to open the file surfaces.
		// @SneakyThrows lets that checked exception through undeclared.
		try (PrintStream ps = new PrintStream(file))
		{
			this.writeVRML(ps);
		} // try
	} // writeVRML()


	/**
	 * Write this tessellated sphere as an IndexedFaceSet geometry node.
	 *
	 * @param ps              the PrintStream for writing to
	 */
	@Override
	public void writeVRML(PrintStream ps)
	{
		// recalculate normals for good measure
		this.recalculateNormals();
		// The preceding call replaces the stored normals. Only the geometry field is written,
		// while getFromVRML expects it inside "Shape {", so a file meant to be read back needs
		// that wrapper from the caller.
		int nVertices = this.getVertexCount();
		Point3f vertex = new Point3f();
		// coordinates
		ps.println(" geometry IndexedFaceSet {");
		ps.println("  coord Coordinate {");
		ps.println("   point [");
		for (int vertexIndex = 0; vertexIndex < nVertices; vertexIndex++)
		{
			this.getCoordinate(vertexIndex, vertex);
			ps.println("  " + Float.toString(vertex.x) + " " +
					Float.toString(vertex.y) + " " +
					Float.toString(vertex.z) + ","); // comma thereby obeying spec
		} // for
		ps.println("   ]");
		ps.println("  }");

		// normals
		Vector3f normal = new Vector3f();
		ps.println("  normal Normal {");
		ps.println("   vector [");
		for (int vertexIndex = 0; vertexIndex < nVertices; vertexIndex++)
		{
			this.getNormal(vertexIndex, normal);
			ps.println("  " + Float.toString(normal.x) + " " +
					Float.toString(normal.y) + " " +
					Float.toString(normal.z) + ","); // comma thereby obeying spec
		} // for
		ps.println("   ]");
		ps.println("  }");

		// colors
		if (this.vertexColors != null)
		{
			ps.println("  color Color {");
			ps.println("   color [");
			// Components are scaled from 0-255 to the 0-1 range VRML uses, so 255 is written as
			// 1.0.
			for (Color3b color3b : this.vertexColors)
			{
				Color c = color3b.get();
				ps.println("    " + Float.toString(c.getRed() / 255.0f) + " " +
						Float.toString(c.getGreen() / 255.0f) + " " +
						Float.toString(c.getBlue() / 255.0f) + ","); // comma thereby obeying spec
			} // for
			ps.println("   ]");
			ps.println("  }");
		}

		// indices
		int nTriangles = this.getNTriangles();
		ps.println("  coordIndex [");
		// Each face is three indices followed by -1, the VRML face terminator. readIndices reads
		// exactly four numbers per face in this layout.
		for (int triangleNumber = 0; triangleNumber < nTriangles; triangleNumber++)
			ps.println("    " +
					Integer.toString(this.getCoordinateIndex(3 * triangleNumber + 0)) + " " +
					Integer.toString(this.getCoordinateIndex(3 * triangleNumber + 1)) + " " +
					Integer.toString(this.getCoordinateIndex(3 * triangleNumber + 2)) + " " +
					"-1");
		ps.println("  ]");
		ps.println(" }");

	} // writeVRML()


	/**
	 * Construct a TessellatedSphere from a VRML file.
	 *
	 * @param vrmlFile the file to read the tessellated sphere from.
	 */
	@SneakyThrows
	public static TessellatedSphere getFromVRML(String vrmlFile)
	{
		try (FileInputStream inputStream = new FileInputStream(vrmlFile))
		{
			return getFromVRML(inputStream);
		}
	}


	/**
	 * Get a TessellatedSphere from a VRML stream.
	 *
	 * @param inputStream the stream to read the tessellated sphere from.
	 */
	@SneakyThrows
	public static TessellatedSphere getFromVRML(InputStream inputStream)
	{
		// Closing the reader also closes the caller's stream. The platform default charset is
		// used.
		try (Reader reader = new InputStreamReader(inputStream))
		{
			StreamTokenizer st = new StreamTokenizer(reader);
			st.parseNumbers();
			// With '#' as the comment character, the usual VRML header line is skipped, so the
			// first token must be Shape.
			st.commentChar('#');
			Point3f[] coordinates;
			int[] indexCoordinates; // the coordinate indices

			// read the tessellated sphere from the VRML stream
			if ((st.nextToken() == StreamTokenizer.TT_WORD) && st.sval.equalsIgnoreCase("Shape"))
			{
				if (st.nextToken() != '{')
					throw new IOException("expected '{', got " + st.toString());
				else // open brace
				{
					coordinates = null;
					indexCoordinates = null;
					if ((st.nextToken() == StreamTokenizer.TT_WORD) && st.sval.equalsIgnoreCase("geometry"))
					{
						if ((st.nextToken() == StreamTokenizer.TT_WORD) && st.sval.equalsIgnoreCase("IndexedFaceSet"))
						{
							if (st.nextToken() != '{')
								throw new IOException("expected '{', got " + st.toString());
							else // open brace
							{
								// The fields may come in any order, and the loop ends once both
								// coord and coordIndex are read. Anything after them is left
								// unread. Normal and Color data are parsed only to skip them, so
								// the result has no normals or colours. An unlisted word is passed
								// over, but any non-word token, including a brace or end of input,
								// raises "expected keyword".
								while ((coordinates == null) || (indexCoordinates == null))
								{
									if (st.nextToken() != StreamTokenizer.TT_WORD)
										throw new IOException("expected keyword, got " + st.toString());
									else if (st.sval.equalsIgnoreCase("coord"))
									{
										if ((st.nextToken() == StreamTokenizer.TT_WORD) && st.sval.equalsIgnoreCase("Coordinate"))
										{
											if (st.nextToken() != '{')
												throw new IOException("expected '{', got " + st.toString());
											else // open brace
											{
												if ((st.nextToken() == StreamTokenizer.TT_WORD) && st.sval.equalsIgnoreCase("point"))
												{
													if (st.nextToken() != '[')
														throw new IOException("expected '[', got " + st.toString());
													// The caller consumes '[' here, and readPoints
													// consumes the closing ']' and '}' of the node.
													coordinates = TessellatedSphere.readPoints(st);
												}
												else // unrecognised keyword
													throw new IOException("expected point keyword, got " + st.sval);
											} // else open brace
										}
										else // wrong or unexpected keyword
											throw new IOException("expected Coordinate keyword, got " + st.sval);
									} // if Coordinate keyword
									else if (st.sval.equalsIgnoreCase("normal"))
									{
										if ((st.nextToken() == StreamTokenizer.TT_WORD) && st.sval.equalsIgnoreCase("Normal"))
										{
											if (st.nextToken() != '{')
												throw new IOException("expected '{', got " + st.toString());
											else // open brace
											{
												if ((st.nextToken() == StreamTokenizer.TT_WORD) && st.sval.equalsIgnoreCase("vector"))
												{
													if (st.nextToken() != '[')
														throw new IOException("expected '[', got " + st.toString());
													TessellatedSphere.readPoints(st);
												}
												else // unrecognised keyword
													throw new IOException("expected vector keyword, got " + st.sval);
											} // else open brace
										}
										else // wrong or unexpected keyword
											throw new IOException("expected Normal keyword, got " + st.sval);
									} // if Normal keyword
									else if (st.sval.equalsIgnoreCase("Color"))
									{
										if ((st.nextToken() == StreamTokenizer.TT_WORD) && st.sval.equalsIgnoreCase("Color"))
										{
											if (st.nextToken() != '{')
												throw new IOException("expected '{', got " + st.toString());
											else // open brace
											{
												if ((st.nextToken() == StreamTokenizer.TT_WORD) && st.sval.equalsIgnoreCase("color"))
												{
													if (st.nextToken() != '[')
														throw new IOException("expected '[', got " + st.toString());
													TessellatedSphere.readPoints(st);
												}
												else // unrecognised keyword
													throw new IOException("expected color keyword, got " + st.sval);
											} // else open brace
										}
										else // wrong or unexpected keyword
											throw new IOException("expected Color keyword, got " + st.sval);
									} // if Color keyword
									else if (st.sval.equalsIgnoreCase("coordIndex"))
									{
										// Unlike readPoints, readIndices reads the opening '['
										// itself.
										indexCoordinates = TessellatedSphere.readIndices(st);
									} // if coordIndex keyword
								} // while all objects have not been read
							} // else open brace

							// have coordinates and indices; now create a TessellatedSphere
							return new TessellatedSphere(coordinates, indexCoordinates);
						} // if IndexedFaceSet keyword
						else // unexpected keyword
							throw new IOException("expected IndexedFaceSet keyword, got " + st.sval);
					}
					else // unexpected keyword
						throw new IOException("expected geometry keyword, got " + st.sval);
				} // else open brace
			}
			else // unexpected keyword
				throw new IOException("expected Shape keyword, got " + st.sval);

		}
	} // getFromVRML()


	/**
	 * Helper method that reads a list of points triplet, finishing off with ']}' and returning a list of Point3fs.
	 *
	 * @param st the tokenizer to use for reading.
	 * @return a Point3f array.
	 */
	@SneakyThrows
	static Point3f[] readPoints(StreamTokenizer st)
	{
		List<Point3f> points = new ArrayList<Point3f>(100);
		// A triplet must start with a plain number, and commas between triplets are optional. The
		// first non-number token ends the list and must be ']'.
		while (st.nextToken() == StreamTokenizer.TT_NUMBER)
		{
			// pushBack lets getNumber read the x value itself, including any exponent word after
			// it.
			st.pushBack();
			float xValue = (float) getNumber(st, "x value");
			float yValue = (float) getNumber(st, "y value");
			float zValue = (float) getNumber(st, "z value");
			if (st.nextToken() != ',')
				st.pushBack();
			points.add(new Point3f(xValue, yValue, zValue));
		} // for all points
		// if we reach here, we should have seen a ']'
		if (st.ttype != ']')
			throw new IOException("expected ']', got " + st.toString());
		if (st.nextToken() != '}')
			throw new IOException("expected '}', got " + st.toString());
		return points.toArray(new Point3f[0]);
	} // readPoints()


	/**
	 * Helper method that reads a coordinate index triplet, finishing off with ']}' and returning an int[].
	 *
	 * @param st the tokenizer to use for reading.
	 * @return integer array of coordinate indices.
	 */
	@SneakyThrows
	private static int[] readIndices(StreamTokenizer st)
	{
		if (st.nextToken() != '[')
			throw new IOException("expected '[', got " + st.toString());
		else // read list of triplets of integers
		{
			List<Point3i> pointList = new ArrayList<Point3i>(100);
			while (st.nextToken() == StreamTokenizer.TT_NUMBER)
			{
				// -1 arrives as a number because parseNumbers makes '-' a numeric character.
				int v0 = (int) st.nval;
				if (st.nextToken() != StreamTokenizer.TT_NUMBER)
					throw new IOException("expected index, got " + st.toString());
				else // read first vertex index
				{
					int v1 = (int) st.nval;
					if (st.nextToken() != StreamTokenizer.TT_NUMBER)
						throw new IOException("expected 'z-value', got " + st.toString());
					else // read second vertex index
					{
						int v2 = (int) st.nval;
						// The fourth number is taken as the face terminator and its value is not
						// checked, so every face must have exactly three indices.
						if (st.nextToken() != StreamTokenizer.TT_NUMBER)
							throw new IOException("expected '-1', got " + st.toString());
						else // read end marker
						{
							pointList.add(new Point3i(v0, v1, v2));
						} // else read end marker
					} // else read v2
				} // else read v1
			} // while numbers to read
			// if we reach here, the last token should have been a ] to close the list
			st.pushBack();
			if (st.nextToken() != ']')
				throw new IOException("expected ']', got " + st.toString());
			else if (st.nextToken() != '}')
				throw new IOException("expected '}', got " + st.toString());
			// if we reach here, then have list of points

			int npoints = pointList.size();
			if (npoints > 0)
			{
				// have at least some points; create coordinate index array
				int[] indexCoordinates = new int[npoints * 3];
				for (int index = 0; index < npoints; index++)
				{
					Point3i point = pointList.get(index);
					indexCoordinates[3 * index] = point.x;
					indexCoordinates[3 * index + 1] = point.y;
					indexCoordinates[3 * index + 2] = point.z;
				}
				return indexCoordinates;
			}
			else
				throw new IOException("contains no geometry");
		} // else read list of triplets of integers
	} // readIndices()


	/**
	 * Read a number from a StreamTokenizer, taking care of the fact
	 * that infinity may be represented by the string "Infinity".
	 *
	 * @param st     the StreamTokenizer to read from
	 * @param valueName the name of the value to read; used for error messages. No particular format.
	 */
	@SneakyThrows
	static double getNumber(StreamTokenizer st, String valueName)
	{
		// StreamTokenizer does not parse exponents or the word Infinity, so both are handled here.
		// Double.toString(POSITIVE_INFINITY) is "Infinity", and the match ignores case.
		int token = st.nextToken();
		double invalue;
		if (token == StreamTokenizer.TT_WORD)
		{
			if (st.sval.equalsIgnoreCase(Double.toString(Double.POSITIVE_INFINITY)))
				invalue = Double.POSITIVE_INFINITY;
			else // unrecognised keyword
				throw new IOException("expected numerical value when reading " + valueName +
						"; got \"" + st.toString() + "\" at line " + st.lineno());
		} // case positive infinity spelt out
		else if (token == '-')
		{
			// StreamTokenizer returns a '-' followed by a letter as the ordinary character '-', so
			// "-Infinity" arrives as '-' and then the word.
			token = st.nextToken();
			if (token != StreamTokenizer.TT_WORD)
				throw new IOException("expected numerical value when reading " + valueName +
						"; got \"-" + st.toString() + "\" at line " + st.lineno());
			else if (st.sval == null)
				throw new IOException("expected numerical value when reading " + valueName +
						"; got \"-" + st.toString() + "\" at line " + st.lineno());
			else if (st.sval.equalsIgnoreCase(Double.toString(Double.POSITIVE_INFINITY)))
				invalue = Double.NEGATIVE_INFINITY;
			else
				throw new IOException("expected numerical value when reading " + valueName +
						"; got \"-" + st.toString() + "\" at line " + st.lineno());
		} // negative infinity
		else if (token != StreamTokenizer.TT_NUMBER)
			throw new IOException("expected numerical value when reading " + valueName +
					"; got \"" + st.toString() + "\" at line " + st.lineno());
		else // normal case
		{
			invalue = st.nval;
			String numberString = Double.toString(invalue);

			// A word directly after the number may be an exponent; try to append it to the number.
			if (st.nextToken() == StreamTokenizer.TT_WORD)
			{
				// "1.5E-4" arrives as the number 1.5 and then the word "E-4", because digits and
				// '-' continue a word. The number's text is rebuilt from the parsed value and the
				// word appended. A word that does not parse is pushed back for the caller.
				String concatenatedString = numberString + st.sval;
				try
				{
					invalue = Double.parseDouble(concatenatedString);
				}
				catch (NumberFormatException nfe)
				{
					// go with value we have
					st.pushBack();
				}
			} // word follows
			else
				st.pushBack();
		} // else normal case

		return invalue;
	} // getNumber()

}
