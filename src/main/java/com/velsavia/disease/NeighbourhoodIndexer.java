package com.velsavia.disease;

import com.velsavia.util.InvalidArgumentException;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculates neighbourhood indices for pixels in a 2D or 3D image.
 * <p>
 * A neighbourhood is the immediately surrounding voxels of a central voxel.
 * The neighbourhood voxel indices are calculated in a cube (for a 3D image) or
 * square (for a 2D image) that is 2 * radius + 1 in size.
 * <p>
 * The neighbourhood of an edge voxel is truncated to those neighbours that are within the image.
 * <p>
 * The neighbourhood indices are linear indices into a voxel array.
 */
class NeighbourhoodIndexer
{
	/**
	 * Calculates the indices of the neighbourhood voxels for a list of voxels.
	 * <p>
	 * Neighbours that lie outside the volume are not included.
	 *
	 * @param centralIndices             an array of indices into a volume, for which neighbour indices are required.
	 * @param width                      the width of the volume.
	 * @param height                     the height of the volume.
	 * @param depth                      the depth of the volume.
	 * @param neighbourRadius            the radius of the neighbourhood to consider.
	 * @param neighbourImageDimensionality the dimensionality of the neighbourhood (2 or 3).
	 * @return An array of arrays of neighbourhood indices.
	 * @throws InvalidArgumentException if neighbourImageDimensionality is not 2 or 3.
	 */
	static int[][] neighbourIndices(int[] centralIndices, int width, int height, int depth, int neighbourRadius, int neighbourImageDimensionality)
		throws InvalidArgumentException
	{
		// Only 2 or 3 is accepted, and the check runs before any array is allocated.
		if (neighbourImageDimensionality != 2 && neighbourImageDimensionality != 3)
			throw new InvalidArgumentException(neighbourImageDimensionality + "is not a valid neighbourhood dimensionality (must be 2 or 3)");

		int nVoxels = centralIndices.length;
		int sliceArea = width * height;
		int neighbourhoodDepth;
		int[][] neighboursArray = new int[nVoxels][];
		int centralX, centralY, centralZ, nNeighbours, actualX, actualY, actualZ, index;
		// In 2D the z offset range collapses to 0 to 0, so neighbours stay in the central voxel's
		// own slice and the square holds at most (2r+1)^2 voxels.
		if ( neighbourImageDimensionality == 2)
			neighbourhoodDepth = 0;
		else
			neighbourhoodDepth = neighbourRadius;

		List<Integer> neighboursList = new ArrayList<Integer>();  // neighbour indices of the current voxel

		for (int nextCentralIndex = 0; nextCentralIndex < nVoxels; nextCentralIndex++)
		{
			// The list is reused for every central voxel, so it must be emptied first.
			neighboursList.clear();
			// Linear index to x, y, z: with width 4 and height 3 (sliceArea 12), index 29 gives z
			// = 2, y = (29 - 24) / 4 = 1 and x = 29 - 24 - 4 = 1.
			centralZ = centralIndices[nextCentralIndex] / sliceArea;
			centralY = (centralIndices[nextCentralIndex] - centralZ * sliceArea) / width;
			centralX = centralIndices[nextCentralIndex] - centralZ * sliceArea - centralY * width;
			// Offsets of 0 are not skipped, so the central voxel is listed as its own neighbour
			// when it passes the same tests.
			for (int x = -neighbourRadius; x <= neighbourRadius; x++)
			{
				actualX = centralX + x;
				if (actualX < 0 || actualX >= width)
					continue;
				for (int y = -neighbourRadius; y <= neighbourRadius; y++)
				{
					actualY = centralY + y;
					if (actualY < 0 || actualY >= height)
						continue;
					for (int z = -neighbourhoodDepth; z <= neighbourhoodDepth; z++)
					{
						actualZ = centralZ + z;
						if (actualZ < 0 || actualZ >= depth)
							continue;
						index = actualZ * sliceArea + actualY * width + actualX;
						neighboursList.add(index);
					}
				}
			}
			nNeighbours = neighboursList.size();
			// Each inner array is sized to its own count, so the result is ragged and edge voxels
			// get shorter arrays.
			neighboursArray[nextCentralIndex] = new int[nNeighbours];
			for (int nextNeigbourIndex = 0; nextNeigbourIndex < nNeighbours; nextNeigbourIndex++)
				neighboursArray[nextCentralIndex][nextNeigbourIndex] = neighboursList.get(nextNeigbourIndex);
		}

		return neighboursArray;
	}

}
