/*
 * Computes a thin singular value decomposition by one-sided Jacobi. Pairs of columns of a double
 * copy of A are rotated until every pair is orthogonal, and the same rotations, applied to an
 * identity matrix, build V. The column norms are then the singular values and the normalised
 * columns are U, and these are written back into the caller's a, w and v arrays.
 */
package com.velsavia.fourier;

/**
 * Singular value decomposition of a matrix, A = U.W.V<sup>T</sup>, by one-sided Jacobi rotations.
 */
public final class SingularValueDecomposition
{
	private static final int MAX_SWEEPS = 60;

	private SingularValueDecomposition()
	{
	}

	/**
	 * Decomposes an m x n matrix (m &gt;= n).
	 *
	 * @param a the matrix A; replaced by U, whose columns are the left singular vectors.
	 * @param w for the n singular values (not sorted).
	 * @param v for the n x n matrix V, whose columns are the right singular vectors.
	 * @throws DecompositionException if there are more columns than rows, or the rotations do not converge.
	 */
	public static void decompose(final float[][] a, final float[] w, final float[][] v)
			throws DecompositionException
	{
		final int m = a.length;
		final int n = a[0].length;
		if (m < n)
			throw new DecompositionException("matrix has more columns (" + n + ") than rows (" + m + ")");
		final double[][] u = SeriesDb.toDouble(a);
		final double[][] vv = new double[n][n];
		for (int i = 0; i < n; i++)
			vv[i][i] = 1.0;
		boolean converged = false;
		// A sweep visits every column pair once. Convergence means a whole sweep found no pair to
		// rotate.
		for (int sweep = 0; sweep < MAX_SWEEPS && !converged; sweep++)
		{
			converged = true;
			for (int p = 0; p < n - 1; p++)
				for (int q = p + 1; q < n; q++)
				{
					double alpha = 0.0, beta = 0.0, gamma = 0.0;
					for (int i = 0; i < m; i++)
					{
						alpha += u[i][p] * u[i][p];
						beta += u[i][q] * u[i][q];
						gamma += u[i][p] * u[i][q];
					}
					// A pair counts as orthogonal when its dot product is negligible next to the
					// product of the two column norms.
					if (Math.abs(gamma) <= 1.0e-15 * Math.sqrt(alpha * beta) || gamma == 0.0)
						continue;
					converged = false;
					final double zeta = (beta - alpha) / (2.0 * gamma);
					// t is the smaller root of t^2 + 2 zeta t - 1 = 0, the tangent of the angle
					// that zeroes the pair's dot product. zeta = 0 picks t = 1, a 45 degree turn.
					final double t = Math.signum(zeta == 0.0 ? 1.0 : zeta) /
							(Math.abs(zeta) + Math.sqrt(1.0 + zeta * zeta));
					final double c = 1.0 / Math.sqrt(1.0 + t * t);
					final double s = c * t;
					rotate(u, m, p, q, c, s);
					rotate(vv, n, p, q, c, s);
				}
		}
		if (!converged)
			throw new DecompositionException("no convergence in " + MAX_SWEEPS + " sweeps");
		for (int j = 0; j < n; j++)
		{
			double norm = 0.0;
			for (int i = 0; i < m; i++)
				norm += u[i][j] * u[i][j];
			norm = Math.sqrt(norm);
			w[j] = (float)norm;
			for (int i = 0; i < m; i++)
				a[i][j] = (float)(norm > 0.0 ? u[i][j] / norm : 0.0);
			for (int i = 0; i < n; i++)
				v[i][j] = (float)vv[i][j];
		}
	}

	/**
	 * Rotates columns p and q of the first rows rows by the angle whose cosine is c and whose sine
	 * is s.
	 */
	private static void rotate(final double[][] x, final int rows, final int p, final int q, final double c,
							   final double s)
	{
		for (int i = 0; i < rows; i++)
		{
			final double xp = x[i][p];
			final double xq = x[i][q];
			x[i][p] = c * xp - s * xq;
			x[i][q] = s * xp + c * xq;
		}
	}
}
