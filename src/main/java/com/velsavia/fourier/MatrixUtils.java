/*
 * Computes a float matrix's determinant by widening the matrix to double, delegating to SeriesDb
 * and narrowing the result.
 */
package com.velsavia.fourier;

/**
 * Matrix routines for single precision matrices.
 */
public final class MatrixUtils
{
	private MatrixUtils()
	{
	}

	/**
	 * @param a a square matrix (unchanged).
	 * @return its determinant.
	 */
	public static float determinant(final float[][] a)
	{
		// A determinant beyond float range becomes infinite in the cast.
		return (float)SeriesDb.determinant(SeriesDb.toDouble(a));
	}
}
