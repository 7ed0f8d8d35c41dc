/*
 * Defines two rules for which neighbouring voxels join a particle. getNeighbours builds each
 * rule's offset table by walking the 3x3 block around a voxel, or the 3x3x3 block in 3-D, and
 * keeping offsets by how many coordinates change.
 */
package com.velsavia.apps.particle;

/**
 * Which neighbours of a voxel are joined to it when the voxels of a particle are connected.
 */
public enum EdgeMode
{
	/** Voxels that share an edge (in 2D) or a face (in 3D) are connected. */
	EDGE("edges"),
	/** Voxels that share an edge or a corner are connected. */
	EDGE_AND_CORNER("edges and corners");

	private final String description;

	EdgeMode(final String description)
	{
		this.description = description;
	}

	/**
	 * Gets the neighbour offsets of a voxel in this mode.
	 *
	 * @param threeD whether neighbours in the slices above and below count.
	 * @return the offsets {dx, dy, dz} of each neighbour.
	 */
	int[][] getNeighbours(final boolean threeD)
	{
		java.util.List<int[]> result = new java.util.ArrayList<int[]>();
		int zRange = threeD ? 1 : 0;
		for (int dz = -zRange; dz <= zRange; dz++)
			for (int dy = -1; dy <= 1; dy++)
				for (int dx = -1; dx <= 1; dx++)
				{
					// n counts the axes that change. n == 1 keeps side neighbours only: 4 in 2-D
					// and 6 in 3-D. EDGE_AND_CORNER also keeps n of 2 and 3, giving 8 in 2-D and
					// 26 in 3-D. The voxel itself, where n is 0, is never included.
					int n = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
					if (n == 1 || (n > 1 && this == EDGE_AND_CORNER))
						result.add(new int[] {dx, dy, dz});
				}
		return result.toArray(new int[0][]);
	}

	@Override
	public String toString()
	{
		return this.description;
	}
}
