/*
 * Builds volumes and checks the surfaces generated from them at level 0. A sphere is written as
 * VRML by IsoSurfaceGenerator's main in a separate JVM, then checked for closure and its Euler
 * characteristic. Other tests cover touching voxels, a VRML round trip, and stacked ROIs.
 * fillSphere and surface are package visible and reused by the other tests. edgeUses counts the
 * triangles on each edge and underlies every closure check.
 */
package com.velsavia.geom3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.RectangularROI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.media.j3d.IndexedTriangleArray;
import javax.vecmath.Point3f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The iso-surface of volumes made here: a sphere (its start, its closed surface and its VRML), and
 * touching voxels whose shared faces are ambiguous to marching cubes.
 */
public class IsoSurfaceGeneratorTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final int N = 32;
	private static final float RADIUS = 10.0f;

	/**
	 * Fills an N^3 image of 1 mm voxels with the distance inside a sphere's surface (negative outside).
	 */
	static void fillSphere(final UNCImage image)
	{
		// Level 0 lies on a sphere of radius 10 centred at 15.5, midway between voxels 15 and 16,
		// which is the middle of the 32-voxel grid.
		image.setPixelSpacing(new Float[]{1.0f, 1.0f, 1.0f});
		for (int z = 0; z < N; z++)
		{
			final float[] slice = new float[N * N];
			for (int y = 0; y < N; y++)
				for (int x = 0; x < N; x++)
					slice[y * N + x] = RADIUS - (float) Math.sqrt((x - 15.5) * (x - 15.5) + (y - 15.5) * (y - 15.5) + (z - 15.5) * (z - 15.5));
			image.putSlice(slice, z);
		}
	}

	/**
	 * @return the surface of a volume at level 0.
	 */
	static IndexedTriangleArray surface(final UNCImage image) throws Exception
	{
		final IsoSurfaceGenerator generator = new IsoSurfaceGenerator(image, null);
		generator.setLevel(0.0f, 0, null);
		return (IndexedTriangleArray) generator.getGeometry(null, null, null).get(0);
	}

	/**
	 * @return how many triangles use each edge, keyed by its two vertex indices.
	 */
	private static Map<Long, Integer> edgeUses(final IndexedTriangleArray array)
	{
		final Map<Long, Integer> uses = new HashMap<>();
		for (int t = 0; t < array.getIndexCount() / 3; t++)
			for (int k = 0; k < 3; k++)
			{
				final long a = array.getCoordinateIndex(3 * t + k), b = array.getCoordinateIndex(3 * t + (k + 1) % 3);
				// Each edge is keyed by its smaller then its larger index, so both directions
				// count once. Keys stay unique while indices are below 1,000,000; edge (5, 12)
				// becomes 5000012.
				uses.merge(Math.min(a, b) * 1000000L + Math.max(a, b), 1, Integer::sum);
			}
		return uses;
	}

	@Test
	public void startWritesTheSphereAsVRML() throws Exception
	{
		final File imageFile = new File(this.folder.getRoot(), "sphere.unc");
		// The image is closed before the child JVM opens its file.
		try (UNCImage image = new UNCImage(imageFile, UNCPixFormat.REAL, 3, new int[]{N, N, N}))
		{
			fillSphere(image);
		}
		final File dir = this.folder.newFolder();
		// The child runs in its own folder, which is where isosurface.wrl is then looked for, and
		// gets the image path and 0 as arguments.
		final Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			System.getProperty("java.class.path"), IsoSurfaceGenerator.class.getName(), imageFile.getPath(), "0")
			.directory(dir).redirectErrorStream(true).start();
		// Output is read before waitFor, so the child can't stall on a full pipe.
		final String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
		assertTrue(output, output.contains("***PASSED***"));

		final TessellatedSphere read = TessellatedSphere.getFromVRML(new File(dir, "isosurface.wrl").getPath());
		try (UNCImage image = new UNCImage(UNCPixFormat.REAL, 3, new int[]{N, N, N}))
		{
			fillSphere(image);
			final IndexedTriangleArray surface = surface(image);
			// The child's file must match a surface made here from the same volume in vertex and
			// index counts.
			assertEquals(surface.getVertexCount(), read.getVertexCount());
			assertEquals(surface.getIndexCount(), read.getIndexCount());
		}
		// every vertex lies on the sphere, so the surface spans its diameter
		final Point3f p = new Point3f(), min = new Point3f(1e9f, 1e9f, 1e9f), max = new Point3f(-1e9f, -1e9f, -1e9f);
		final Point3f centre = new Point3f();
		for (int i = 0; i < read.getVertexCount(); i++)
		{
			read.getCoordinate(i, p);
			min.set(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
			max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
		}
		// The centre is the midpoint of the vertices' bounding box, so no grid origin is assumed.
		centre.interpolate(min, max, 0.5f);
		for (int i = 0; i < read.getVertexCount(); i++)
		{
			read.getCoordinate(i, p);
			assertEquals(RADIUS, p.distance(centre), 0.3f);
		}
		assertEquals(2 * RADIUS, max.x - min.x, 0.3f);
		assertEquals(2 * RADIUS, max.y - min.y, 0.3f);
		assertEquals(2 * RADIUS, max.z - min.z, 0.3f);
	}

	@Test
	public void sphereSurfaceIsClosedWithTheEulerCharacteristicOfASphere() throws Exception
	{
		try (UNCImage image = new UNCImage(UNCPixFormat.REAL, 3, new int[]{N, N, N}))
		{
			fillSphere(image);
			final IndexedTriangleArray surface = surface(image);
			// The sphere's area is 4π × 10² ≈ 1257 mm², so the check below wants between about
			// 1257 and 5027 triangles.
			final int nTriangles = surface.getIndexCount() / 3;
			// On a closed surface each edge borders exactly two triangles, so E = 3F/2 and V - F/2
			// = 2. For example, 2000 triangles need 1002 vertices.
			for (int uses : edgeUses(surface).values())
				assertEquals(2, uses);
			// V - E + F = 2, with E = 3F/2 on a closed surface
			assertEquals(2, surface.getVertexCount() - nTriangles / 2);
			// about two triangles per square mm of the sphere's area
			final double area = 4.0 * Math.PI * RADIUS * RADIUS;
			assertTrue("triangles: " + nTriangles, nTriangles > area && nTriangles < 4.0 * area);
		}
	}

	@Test
	public void voxelsTouchingAcrossAmbiguousFacesGiveAClosedSurface() throws Exception
	{
		// two voxels meeting along an edge, one on a corner of another: each shared face has its
		// inside corners diagonally opposite
		try (UNCImage image = new UNCImage(UNCPixFormat.REAL, 3, new int[]{6, 6, 6}))
		{
			image.setPixelSpacing(new Float[]{1.0f, 1.0f, 1.0f});
			for (int z = 0; z < 6; z++)
			{
				final float[] slice = new float[36];
				if (z == 2)
				{
					// With indices y × 6 + x, voxels (2, 2, 2) and (3, 3, 2) share an edge. (4, 2,
					// 3) differs from (3, 3, 2) by one on every axis, so it meets that voxel only
					// at a corner.
					slice[2 * 6 + 2] = 1.0f;
					slice[3 * 6 + 3] = 1.0f;
				}
				if (z == 3)
					slice[2 * 6 + 4] = 1.0f;
				for (int i = 0; i < slice.length; i++)
					slice[i] -= 0.5f;
				image.putSlice(slice, z);
			}
			final IndexedTriangleArray surface = surface(image);
			assertTrue(surface.getIndexCount() > 0);
			// Edges must still border two triangles at the ambiguous faces. Each closed component
			// then adds 2 to V - F/2.
			for (int uses : edgeUses(surface).values())
				assertEquals(2, uses);
			// the voxels are kept apart: three separate closed surfaces
			assertEquals(3 * 2, surface.getVertexCount() - surface.getIndexCount() / 3 / 2);
		}
	}

	@Test
	public void surfaceWrittenAsVRMLIsReadBack() throws Exception
	{
		try (UNCImage image = new UNCImage(UNCPixFormat.REAL, 3, new int[]{N, N, N}))
		{
			fillSphere(image);
			final IndexedTriangleArray surface = surface(image);
			final File file = this.folder.newFile("surface.wrl");
			// The writer is closed before the file is read back.
			try (VRMLWriter writer = new VRMLWriter(file))
			{
				writer.writeVRML(new IndexedTriangleArrayVRMLWriter(surface));
			}
			final TessellatedSphere read = TessellatedSphere.getFromVRML(file.getPath());
			final Point3f written = new Point3f(), readBack = new Point3f();
			// Vertex 7 and index 11 are spot checks that coordinates and ordering survive the
			// round trip.
			surface.getCoordinate(7, written);
			read.getCoordinate(7, readBack);
			assertEquals(surface.getIndexCount(), read.getIndexCount());
			assertEquals(surface.getCoordinateIndex(11), read.getCoordinateIndex(11));
			assertTrue(written.epsilonEquals(readBack, 1e-5f));
		}
	}

	@Test
	public void aTwoSliceROIGivesItsSurface() throws Exception
	{
		try (UNCImage image = new UNCImage(UNCPixFormat.REAL, 3, new int[]{8, 8, 8}))
		{
			image.setPixelSpacing(new Float[]{1.0f, 1.0f, 1.0f});
			final List<ROI> rois = new ArrayList<>();
			for (int slice = 3; slice <= 4; slice++)
			{
				final RectangularROI square = new RectangularROI(-2.0, -2.0, 4.0, 4.0);
				square.setSlice(slice);
				rois.add(square);
			}
			// the four 4 mm sides of the square, one slab high, two triangles a square mm
			final IndexedTriangleArray surface = new IsoSurfaceGenerator(image, null).getGeometry(rois, null).get(0);
			assertEquals(4 * 4 * 2, surface.getIndexCount() / 3);
		}
	}
}
