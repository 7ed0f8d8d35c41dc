/*
 * Builds the triangles of an iso-surface inside one cube of eight samples. It first marks which
 * corners lie above the level. Then, for each face, it pairs up the edges where that flag changes
 * and records for every crossed edge the two crossings it is joined to. Following those links from
 * an unvisited edge walks each closed loop once; the loop's points are interpolated along their
 * edges and fanned into triangles. A cube with every corner on one side gives null.
 */
package com.velsavia.geom3d;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The triangles of an iso-surface within one cube of eight samples (marching cubes).
 * <p>
 * The surface crosses each cube edge whose ends lie on either side of the level, at the linearly
 * interpolated point. On each face, the crossings are joined by segments that cut off the corners
 * on one side; where a face has four crossings, the mean of its corners decides which side stays
 * joined. Since a face's segments depend only on that face's samples, neighbouring cubes agree and
 * the surface has no holes. The segments close into loops, each of which is split into a fan of
 * triangles.
 */
final class MarchingCube
{
	/**
	 * The corners of each face, in order around the face. Corners 0 to 3 lie in one slice, at
	 * (x, y), (x+1, y), (x+1, y+1) and (x, y+1); corners 4 to 7 lie above them in the next slice.
	 */
	private static final int[][] FACES = {{0, 1, 2, 3}, {4, 5, 6, 7}, {0, 1, 5, 4},
										  {3, 2, 6, 7}, {0, 3, 7, 4}, {1, 2, 6, 5}};

	private MarchingCube()
	{
	}

	/**
	 * Gets the triangles of the iso-surface within a cube.
	 *
	 * @param points the eight corners, in the order of {@link #FACES}.
	 * @param values the samples at the corners.
	 * @param level  the iso-surface level; samples above it are inside.
	 * @return the triangles (new points), or null if the surface doesn't cross the cube.
	 */
	static LinkedList<Triangle> getTriangles(final ComparablePoint3f[] points, final float[] values, final float level)
	{
		final boolean[] inside = new boolean[8];
		int nInside = 0;
		for (int i = 0; i < 8; i++)
			if (inside[i] = values[i] > level)
				nInside++;
		// No edge is crossed, so the result is null rather than an empty list.
		if (nInside == 0 || nInside == 8)
			return null;

		// the two crossings joined to each crossing, indexed by edge (8 * lower corner + higher corner)
		final int[][] links = new int[64][];
		for (int[] face : FACES)
		{
			final List<Integer> crossings = new ArrayList<>(4);
			for (int k = 0; k < 4; k++)
				if (inside[face[k]] != inside[face[(k + 1) % 4]])
					crossings.add(edge(face[k], face[(k + 1) % 4]));
			// A face has 0, 2 or 4 crossings, since the inside flag must change an even number of
			// times around it.
			if (crossings.size() == 2)
				link(links, crossings.get(0), crossings.get(1));
			else if (crossings.size() == 4)
			{
				// cut off the corners whose side is not joined across the face centre
				final boolean centreInside = (values[face[0]] + values[face[1]] + values[face[2]] + values[face[3]]) / 4.0f > level;
				for (int k = 0; k < 4; k++)
					if (inside[face[k]] != centreInside)
						link(links, edge(face[(k + 3) % 4], face[k]), edge(face[k], face[(k + 1) % 4]));
			}
		}

		final LinkedList<Triangle> triangles = new LinkedList<>();
		final boolean[] done = new boolean[64];
		for (int start = 0; start < 64; start++)
		{
			if (links[start] == null || done[start])
				continue;
			final List<ComparablePoint3f> loop = new ArrayList<>();
			// previous starts at -1 so the first step leaves by the first link; each later step
			// takes whichever link the walk did not come from.
			int previous = -1, current = start;
			do
			{
				done[current] = true;
				loop.add(crossing(points, values, level, current / 8, current % 8));
				final int next = links[current][0] == previous ? links[current][1] : links[current][0];
				previous = current;
				current = next;
			}
			while (current != start);
			// A loop of n crossings gives n - 2 triangles, for example two for a square of four.
			for (int i = 1; i + 1 < loop.size(); i++)
				triangles.add(new Triangle(loop.get(0), loop.get(i), loop.get(i + 1)));
		}
		return triangles;
	}

	/**
	 * @return the index of the edge between two corners.
	 */
	private static int edge(final int a, final int b)
	{
		// Order-independent: corners 5 and 1 both give 8 * 1 + 5 = 13, and the largest index is 8
		// * 6 + 7 = 55.
		return a < b ? 8 * a + b : 8 * b + a;
	}

	/**
	 * Joins two crossings.
	 */
	private static void link(final int[][] links, final int e1, final int e2)
	{
		add(links, e1, e2);
		add(links, e2, e1);
	}

	private static void add(final int[][] links, final int from, final int to)
	{
		if (links[from] == null)
			links[from] = new int[]{to, -1};
		else
			links[from][1] = to;
	}

	/**
	 * Gets the point where the level is crossed on an edge, interpolated from the lower of its two
	 * ends in point order, so that the cubes sharing the edge get exactly the same point.
	 */
	private static ComparablePoint3f crossing(final ComparablePoint3f[] points, final float[] values, final float level,
											  int a, int b)
	{
		// Interpolates from the end that does not compare lower, so every cube sharing this edge
		// starts from the same end and gets a bit-identical point.
		if (points[a].compareTo(points[b]) < 0)
		{
			final int swap = a;
			a = b;
			b = swap;
		}
		final ComparablePoint3f p = new ComparablePoint3f(points[a]);
		// The two ends lie on opposite sides of the level, so their samples differ and the
		// fraction is finite, from 0 up to but not including 1.
		p.interpolate(points[b], (level - values[a]) / (values[b] - values[a]));
		return p;
	}
}
