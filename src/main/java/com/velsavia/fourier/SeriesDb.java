/*
 * Supplies small dense linear algebra in double precision, with float versions that convert to
 * double, do the work there and convert back. General inversion is Gauss-Jordan elimination with
 * partial pivoting, and solving a system multiplies that full inverse by the right-hand side. The
 * float forms report singularity as ArithmeticException, where the double forms throw
 * FitException. The determinant uses its own elimination, which treats only an exactly zero pivot
 * as singular.
 */
package com.velsavia.fourier;

/**
 * Small dense matrix routines: products, inversion, solution of linear systems and determinants, by Gaussian
 * elimination with partial pivoting.
 */
public final class SeriesDb
{
	/**
	 * Pivots smaller than this, relative to the largest element of the matrix, count as zero.
	 */
	private static final double SINGULAR_TOLERANCE = 1.0e-12;

	private SeriesDb()
	{
	}

	/**
	 * Inverts a square matrix in place.
	 *
	 * @param a the matrix; replaced by its inverse.
	 * @return the matrix.
	 * @throws FitException if the matrix is singular.
	 */
	public static double[][] invert(final double[][] a)
			throws FitException
	{
		// Gauss-Jordan: each step reduces the working copy m toward the identity while applying
		// the same row operations to inv, which starts as the identity and so ends as the inverse.
		// An empty matrix is returned unchanged.
		final int n = a.length;
		final double[][] inv = new double[n][n];
		for (int i = 0; i < n; i++)
			inv[i][i] = 1.0;
		final double[][] m = copy(a);
		// The threshold scales with the matrix, so multiplying every element by 1000 gives the
		// same verdict. An all-zero matrix gives a threshold of 0 and fails at its first pivot.
		final double tolerance = SINGULAR_TOLERANCE * maxAbs(m);
		for (int col = 0; col < n; col++)
		{
			int pivot = col;
			for (int row = col + 1; row < n; row++)
				if (Math.abs(m[row][col]) > Math.abs(m[pivot][col]))
					pivot = row;
			// Written as "not greater than" so that a NaN pivot also counts as singular.
			if (!(Math.abs(m[pivot][col]) > tolerance))
				throw new FitException("matrix is singular");
			swapRows(m, col, pivot);
			// The same rows must be swapped in inv, so that it stays the product of the same
			// operations.
			swapRows(inv, col, pivot);
			final double p = m[col][col];
			for (int j = 0; j < n; j++)
			{
				m[col][j] /= p;
				inv[col][j] /= p;
			}
			// Clears the column above the pivot as well as below it, so no back substitution is
			// needed.
			for (int row = 0; row < n; row++)
				if (row != col && m[row][col] != 0.0)
				{
					final double f = m[row][col];
					for (int j = 0; j < n; j++)
					{
						m[row][j] -= f * m[col][j];
						inv[row][j] -= f * inv[col][j];
					}
				}
		}
		for (int i = 0; i < n; i++)
			System.arraycopy(inv[i], 0, a[i], 0, n);
		return a;
	}

	/**
	 * Returns the inverse of a square matrix.
	 *
	 * @param a the matrix (unchanged).
	 * @return the inverse.
	 * @throws ArithmeticException if the matrix is singular.
	 */
	public static float[][] invert(final float[][] a)
	{
		// Works on a double copy, so the caller's float matrix is never changed.
		final double[][] d = toDouble(a);
		try
		{
			invert(d);
		}
		catch (FitException e)
		{
			throw new ArithmeticException(e.getMessage());
		}
		return toFloat(d);
	}

	/**
	 * Inverts a 2x2 matrix in place.
	 *
	 * @param a the matrix; replaced by its inverse.
	 * @throws FitException if the matrix is singular.
	 */
	public static void invert2x2(final double[][] a)
		throws FitException
	{
		final double det = a[0][0] * a[1][1] - a[0][1] * a[1][0];
		// Only an exactly zero determinant is rejected here; there is no relative tolerance as in
		// invert.
		if (det == 0.0)
			throw new FitException("matrix is singular");
		final double a00 = a[0][0];
		a[0][0] = a[1][1] / det;
		a[1][1] = a00 / det;
		a[0][1] = -a[0][1] / det;
		a[1][0] = -a[1][0] / det;
	}

	/**
	 * Inverts a 3x3 matrix in place, by its adjugate.
	 *
	 * @param a the matrix; replaced by its inverse.
	 * @throws FitException if the matrix is singular.
	 */
	public static void invert3x3(final double[][] a)
		throws FitException
	{
		final double[][] c = new double[3][3];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
			{
				// The cyclic indices make each 2x2 minor carry its cofactor sign. For i = 0 and j
				// = 1 they give a12 a20 - a10 a22, which is minus the minor of a01.
				final int i1 = (i + 1) % 3, i2 = (i + 2) % 3, j1 = (j + 1) % 3, j2 = (j + 2) % 3;
				// the cofactor of element (i, j), placed transposed
				c[j][i] = a[i1][j1] * a[i2][j2] - a[i1][j2] * a[i2][j1];
			}
		// Expansion along row 0, whose cofactors were stored transposed in column 0 of c.
		final double det = a[0][0] * c[0][0] + a[0][1] * c[1][0] + a[0][2] * c[2][0];
		if (det == 0.0)
			throw new FitException("matrix is singular");
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				a[i][j] = c[i][j] / det;
	}

	/**
	 * @param a a matrix.
	 * @param v a vector.
	 * @return the product a.v.
	 */
	public static double[] multiply(final double[][] a, final double[] v)
	{
		final double[] r = new double[a.length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < v.length; j++)
				r[i] += a[i][j] * v[j];
		return r;
	}

	/**
	 * @param a a matrix.
	 * @param b a matrix with as many rows as a has columns.
	 * @return the product a.b.
	 */
	public static float[][] multiply(final float[][] a, final float[][] b)
	{
		// The inner length is taken from the row count of b, and the sums run in double before
		// rounding to float.
		final int n = b.length;
		final int m = b[0].length;
		final float[][] r = new float[a.length][m];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < m; j++)
			{
				double sum = 0.0;
				for (int k = 0; k < n; k++)
					sum += a[i][k] * b[k][j];
				r[i][j] = (float)sum;
			}
		return r;
	}

	/**
	 * @param a a square matrix.
	 * @return true if the matrix is singular (to working precision).
	 */
	public static boolean isSingular(final float[][] a)
	{
		try
		{
			// Applies the same relative pivot test as invert, on a double copy, so the argument is
			// unchanged.
			invert(toDouble(a));
			return false;
		}
		catch (FitException e)
		{
			return true;
		}
	}

	/**
	 * Solves a.x = b, leaving a unchanged.
	 *
	 * @param a a square matrix.
	 * @param b the right-hand side; replaced by the solution x.
	 * @throws FitException if the matrix is singular.
	 */
	public static void solveInPlace(final float[][] a, final float[] b)
			throws FitException
	{
		// Solves through the full inverse rather than by elimination on b. The work is done in
		// double, and only the result is rounded back into b.
		final double[] x = multiply(invert(toDouble(a)), toDouble(b));
		for (int i = 0; i < b.length; i++)
			b[i] = (float)x[i];
	}

	/**
	 * Solves a.x = b.
	 *
	 * @param a a square matrix (unchanged).
	 * @param b the right-hand side (unchanged).
	 * @return the solution x.
	 * @throws ArithmeticException if the matrix is singular.
	 */
	public static float[] solve(final float[][] a, final float[] b)
	{
		// Works on a copy so that b is left unchanged.
		final float[] x = b.clone();
		try
		{
			solveInPlace(a, x);
		}
		catch (FitException e)
		{
			throw new ArithmeticException(e.getMessage());
		}
		return x;
	}

	/**
	 * @param a a vector.
	 * @param b a vector of the same length.
	 * @return the scalar product.
	 */
	public static double dotProduct(final float[] a, final float[] b)
	{
		double sum = 0.0;
		for (int i = 0; i < a.length; i++)
			sum += a[i] * b[i];
		return sum;
	}

	/**
	 * @param a a 1x1 matrix.
	 * @return its element.
	 * @throws IllegalArgumentException if the matrix is not 1x1.
	 */
	public static float toScalar(final float[][] a)
	{
		if (a.length != 1 || a[0].length != 1)
			throw new IllegalArgumentException("not a 1x1 matrix");
		return a[0][0];
	}

	/**
	 * @param a a square matrix (unchanged).
	 * @return its determinant, by LU decomposition.
	 */
	public static double determinant(final double[][] a)
	{
		final int n = a.length;
		final double[][] m = copy(a);
		double det = 1.0;
		for (int col = 0; col < n; col++)
		{
			int pivot = col;
			for (int row = col + 1; row < n; row++)
				if (Math.abs(m[row][col]) > Math.abs(m[pivot][col]))
					pivot = row;
			// Only an exactly zero column makes the determinant 0; unlike invert, tiny pivots are
			// used as they are.
			if (m[pivot][col] == 0.0)
				return 0.0;
			if (pivot != col)
			{
				swapRows(m, col, pivot);
				// Each row exchange flips the sign of the determinant.
				det = -det;
			}
			// The determinant is the product of the pivots of the upper triangular form, with the
			// sign flips from the swaps.
			det *= m[col][col];
			for (int row = col + 1; row < n; row++)
			{
				final double f = m[row][col] / m[col][col];
				for (int j = col; j < n; j++)
					m[row][j] -= f * m[col][j];
			}
		}
		return det;
	}

	static double[][] toDouble(final float[][] a)
	{
		final double[][] d = new double[a.length][];
		for (int i = 0; i < a.length; i++)
			d[i] = toDouble(a[i]);
		return d;
	}

	private static double[] toDouble(final float[] a)
	{
		final double[] d = new double[a.length];
		for (int i = 0; i < a.length; i++)
			d[i] = a[i];
		return d;
	}

	private static float[][] toFloat(final double[][] a)
	{
		final float[][] f = new float[a.length][a[0].length];
		for (int i = 0; i < a.length; i++)
			for (int j = 0; j < a[i].length; j++)
				f[i][j] = (float)a[i][j];
		return f;
	}

	private static double[][] copy(final double[][] a)
	{
		final double[][] c = new double[a.length][];
		for (int i = 0; i < a.length; i++)
			c[i] = a[i].clone();
		return c;
	}

	private static double maxAbs(final double[][] a)
	{
		double max = 0.0;
		for (double[] row : a)
			for (double v : row)
				max = Math.max(max, Math.abs(v));
		return max;
	}

	private static void swapRows(final double[][] a, final int i, final int j)
	{
		// Swaps row references rather than elements, so the cost does not grow with the row
		// length.
		final double[] t = a[i];
		a[i] = a[j];
		a[j] = t;
	}
}
