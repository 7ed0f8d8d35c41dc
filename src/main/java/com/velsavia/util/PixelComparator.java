/*
 * Orders points by their position in slice-major storage, (z*nRows + y)*nCols + x. With 4 columns
 * and 3 rows, the point (1,2,1) has index (1*3+2)*4+1 = 21. The sizes are held as long so that the
 * product does not overflow an int on large images.
 */
package com.velsavia.util;

import java.util.Comparator;

import javax.vecmath.Point3i;

/**
 * Orders voxels as they are stored in an image: by slice, then row, then column.
 */
public class PixelComparator implements Comparator<Point3i>
{
	private final long nCols;

	private final long nRows;

	/**
	 * Creates the comparator for an image's slice size.
	 *
	 * @param nCols the number of columns of a slice.
	 * @param nRows the number of rows of a slice.
	 */
	public PixelComparator(int nCols, int nRows)
	{
		this.nCols = nCols;
		this.nRows = nRows;
	}

	@Override
	public int compare(Point3i a, Point3i b)
	{
		return Long.compare((a.z * this.nRows + a.y) * this.nCols + a.x, (b.z * this.nRows + b.y) * this.nCols + b.x);
	}
}
