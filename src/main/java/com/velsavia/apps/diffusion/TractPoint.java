/*
 * Stores one tract sample, a position with its tensor, and derives anisotropy and diffusivity
 * measures from the eigenvalues, which the constructor computes once. SeedGrid also calls the
 * static eigen routine to find step directions, so it relies on the output's largest-first order
 * and unit vectors.
 */
package com.velsavia.apps.diffusion;

import javax.vecmath.Point3f;

/**
 * A point of a fibre tract: its position (mm) and the diffusion tensor there, with the measures taken from
 * the tensor (trace, fractional and relative anisotropy, axial and radial diffusivity).
 */
class TractPoint
{
	private final Point3f position;

	/** The tensor elements Dxx, Dxy, Dxz, Dyy, Dyz, Dzz. */
	private final float[] tensor;

	/** The eigenvalues, largest first. */
	private final double[] eigenvalues;

	/**
	 * Creates a point.
	 *
	 * @param position the position, in mm.
	 * @param tensor   the tensor elements Dxx, Dxy, Dxz, Dyy, Dyz, Dzz.
	 */
	TractPoint(final Point3f position, final float[] tensor)
	{
		// Both inputs are copied, so later changes to the caller's point or array do not reach
		// this point.
		this.position = new Point3f(position);
		this.tensor = tensor.clone();
		this.eigenvalues = eigen(tensor)[0];
	}

	/**
	 * Finds the eigenvalues and eigenvectors of a symmetric tensor, by Jacobi rotations.
	 *
	 * @param d the tensor elements Dxx, Dxy, Dxz, Dyy, Dyz, Dzz.
	 * @return {eigenvalues, then the three unit eigenvectors}, the largest eigenvalue first.
	 */
	static double[][] eigen(final float[] d)
	{
		// Jacobi method: each rotation zeros one off-diagonal pair of a, and the same rotations
		// accumulated in v turn its columns into eigenvectors. Sweeps stop when the off-diagonal
		// squares are negligible against the diagonal, or after 50 sweeps.
		double[][] a = {{d[0], d[1], d[2]}, {d[1], d[3], d[4]}, {d[2], d[4], d[5]}};
		double[][] v = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
		for (int sweep = 0; sweep < 50; sweep++)
		{
			double off = a[0][1] * a[0][1] + a[0][2] * a[0][2] + a[1][2] * a[1][2];
			if (off <= 1.0e-30 * (a[0][0] * a[0][0] + a[1][1] * a[1][1] + a[2][2] * a[2][2]) || off == 0.0)
				break;
			for (int p = 0; p < 2; p++)
				for (int q = p + 1; q < 3; q++)
				{
					if (a[p][q] == 0.0)
						continue;
					double theta = (a[q][q] - a[p][p]) / (2.0 * a[p][q]);
					// t is the tangent of the rotation angle, the smaller root of t^2 + 2 theta t
					// - 1 = 0. When theta is 0, signum gives 0, so t is set to 1 for a 45 degree
					// turn.
					double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1.0));
					if (theta == 0.0)
						t = 1.0;
					double c = 1.0 / Math.sqrt(t * t + 1.0), s = t * c;
					for (int k = 0; k < 3; k++)
					{
						double akp = a[k][p], akq = a[k][q];
						a[k][p] = c * akp - s * akq;
						a[k][q] = s * akp + c * akq;
					}
					for (int k = 0; k < 3; k++)
					{
						double apk = a[p][k], aqk = a[q][k];
						a[p][k] = c * apk - s * aqk;
						a[q][k] = s * apk + c * aqk;
					}
					for (int k = 0; k < 3; k++)
					{
						double vkp = v[k][p], vkq = v[k][q];
						v[k][p] = c * vkp - s * vkq;
						v[k][q] = s * vkp + c * vkq;
					}
				}
		}
		Integer[] order = {0, 1, 2};
		// The diagonal entries are sorted largest first and the matching columns of v follow, so
		// result[1] is the principal direction.
		java.util.Arrays.sort(order, (i, j) -> Double.compare(a[j][j], a[i][i]));
		double[][] result = new double[4][];
		result[0] = new double[] {a[order[0]][order[0]], a[order[1]][order[1]], a[order[2]][order[2]]};
		for (int i = 0; i < 3; i++)
			result[i + 1] = new double[] {v[0][order[i]], v[1][order[i]], v[2][order[i]]};
		return result;
	}

	Point3f getPosition()
	{
		return this.position;
	}

	/** @return the trace of the tensor. */
	float getTrace()
	{
		return this.tensor[0] + this.tensor[3] + this.tensor[5];
	}

	/** @return the fractional anisotropy. */
	float getFA()
	{
		// Eigenvalues (1, 0, 0) give sqrt(0.5 * 2 / 1) = 1, and equal eigenvalues give 0. An
		// all-zero tensor returns 0 instead of dividing by zero.
		double l1 = this.eigenvalues[0], l2 = this.eigenvalues[1], l3 = this.eigenvalues[2];
		double norm = l1 * l1 + l2 * l2 + l3 * l3;
		return norm == 0.0 ? 0.0f : (float) Math.sqrt(0.5 * ((l1 - l2) * (l1 - l2) + (l2 - l3) * (l2 - l3) +
			(l3 - l1) * (l3 - l1)) / norm);
	}

	/** @return the relative anisotropy: the standard deviation of the eigenvalues over their mean. */
	float getRA()
	{
		// For (3, 0, 0) the mean is 1 and the squared deviations sum to 6, so sqrt(6 / 3) / 1 is
		// about 1.41. A zero mean returns 0.
		double mean = (this.eigenvalues[0] + this.eigenvalues[1] + this.eigenvalues[2]) / 3.0;
		if (mean == 0.0)
			return 0.0f;
		double sum = 0.0;
		for (double l : this.eigenvalues)
			sum += (l - mean) * (l - mean);
		return (float) (Math.sqrt(sum / 3.0) / mean);
	}

	/** @return the axial diffusivity: the largest eigenvalue. */
	float getDax()
	{
		return (float) this.eigenvalues[0];
	}

	/** @return the radial diffusivity: the mean of the two smaller eigenvalues. */
	float getDrad()
	{
		return (float) ((this.eigenvalues[1] + this.eigenvalues[2]) / 2.0);
	}

	float getDxx()
	{
		return this.tensor[0];
	}

	float getDxy()
	{
		return this.tensor[1];
	}

	float getDxz()
	{
		return this.tensor[2];
	}

	float getDyy()
	{
		return this.tensor[3];
	}

	float getDyz()
	{
		return this.tensor[4];
	}

	float getDzz()
	{
		return this.tensor[5];
	}
}
