/*
 * Gives classification code a small matrix interface. determinant, invert and multiply pass
 * straight to SeriesDb, while dot is computed here.
 */
package com.velsavia.fourier;

/**
 * Matrix routines for statistical classification: determinants, inverses and products of small matrices.
 */
public final class MatrixSolver
{
	private MatrixSolver()
	{
	}

	/**
	 * @param a a square matrix (unchanged).
	 * @return its determinant.
	 */
	public static double determinant(final double[][] a)
	{
		return SeriesDb.determinant(a);
	}

	/**
	 * Inverts a square matrix in place.
	 *
	 * @param a the matrix; replaced by its inverse.
	 * @throws FitException if the matrix is singular.
	 */
	public static void invert(final double[][] a)
			throws FitException
	{
		// Any value SeriesDb.invert returns is discarded here, so callers read the inverse from a.
		SeriesDb.invert(a);
	}

	/**
	 * @param a a vector.
	 * @param b a vector of the same length.
	 * @return the scalar product.
	 */
	public static double dot(final double[] a, final double[] b)
	{
		double sum = 0.0;
		// Loops over a's length, so b must be at least as long; any extra entries in b are
		// ignored.
		for (int i = 0; i < a.length; i++)
			sum += a[i] * b[i];
		return sum;
	}

	/**
	 * @param a a matrix.
	 * @param v a vector.
	 * @return the product a.v.
	 */
	public static double[] multiply(final double[][] a, final double[] v)
	{
		return SeriesDb.multiply(a, v);
	}
}
