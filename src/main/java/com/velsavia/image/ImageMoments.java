/*
 * Computes intensity moments of a volume: its centre of mass, and the principal axes of voxels at
 * or above a threshold. Pixels are read from one flat array, with x varying fastest, then y, then
 * z. Both public methods scale by pixelSizes and subtract (n - 1) / 2 on each axis, so their
 * results share one coordinate space. The centre from getCentreOfMass can be passed straight to
 * getPrincipalAxes. getPrincipalAxes builds a symmetric second-moment matrix about that centre,
 * and jacobi turns it into eigenvalues and eigenvectors, which are then sorted.
 */
package com.velsavia.image;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * The moments of a volume's intensities: its centre of mass and principal axes. Positions are in the sample space
 * of {@link VolumeInterpolator}: in the units of the pixel sizes (1 where not set), with the origin at the centre
 * of the volume.
 */
public final class ImageMoments
{
	private ImageMoments()
	{
	}

	/**
	 * The pixel sizes of an image, 1 where not set.
	 */
	private static float[] pixelSizes(final ReadableImage image)
	{
		// Each size starts at 1, so an axis whose size is not set is left unscaled rather than
		// zeroed.
		final float[] sizes = {1.0f, 1.0f, 1.0f};
		try
		{
			sizes[0] = image.getPixelXSize();
		}
		catch (ParameterNotSetException e)
		{
			; // keep 1
		}
		try
		{
			sizes[1] = image.getPixelYSize();
		}
		catch (ParameterNotSetException e)
		{
			; // keep 1
		}
		try
		{
			sizes[2] = image.getPixelZSize();
		}
		catch (ParameterNotSetException e)
		{
			; // keep 1
		}
		return sizes;
	}

	/**
	 * Finds the intensity-weighted centre of a volume.
	 *
	 * @param image    the image, for its dimensions and pixel sizes.
	 * @param pix      the pixels of the image (all its slices).
	 * @param dataType the pixel data type.
	 * @return the centre of mass; the centre of the volume if all intensities are zero.
	 */
	public static Point3f getCentreOfMass(final ReadableImage image, final Object pix, final PixelDataType dataType)
	{
		final int nx = image.getNCols();
		final int ny = image.getNRows();
		final int nz = image.getTotalNSlices();
		final float[] size = pixelSizes(image);
		double sum = 0.0, sx = 0.0, sy = 0.0, sz = 0.0;
		// The index i advances once per innermost step, so the pixel array must hold columns
		// fastest, then rows, then slices; i ends at nx * ny * nz.
		for (int z = 0, i = 0; z < nz; z++)
			for (int y = 0; y < ny; y++)
				for (int x = 0; x < nx; x++, i++)
				{
					final double w = dataType.getDoubleValue(pix, i);
					sum += w;
					sx += w * x;
					sy += w * y;
					sz += w * z;
				}
		// Zero total weight gives the origin, which in this space is the middle of the volume, and
		// avoids dividing by zero.
		if (sum == 0.0)
			return new Point3f();
		// For example, nx = 5, all weight at x = 4 and pixel size 0.5 give (4 - 2) * 0.5 = 1.0.
		return new Point3f((float)((sx / sum - (nx - 1) / 2.0) * size[0]),
						   (float)((sy / sum - (ny - 1) / 2.0) * size[1]),
						   (float)((sz / sum - (nz - 1) / 2.0) * size[2]));
	}

	/**
	 * Finds the principal axes of the voxels at or above a threshold: the eigenvectors of their second moments
	 * about a centre.
	 *
	 * @param image     the image.
	 * @param centre    the centre, in sample space.
	 * @param threshold the lowest intensity counted.
	 * @param weighted  if true, each voxel counts by its intensity; otherwise each counts once.
	 * @param fast      passed to {@link ReadableImage#getPix(boolean)}.
	 * @return three orthogonal unit vectors, from the axis of greatest spread to that of least.
	 */
	public static Vector3f[] getPrincipalAxes(final ReadableImage image, final Point3f centre, final double threshold,
											  final boolean weighted, final boolean fast)
	{
		final int nx = image.getNCols();
		final int ny = image.getNRows();
		final int nz = image.getTotalNSlices();
		final float[] size = pixelSizes(image);
		final Object pix = image.getPix(fast);
		final PixelDataType dataType = image.getPixelDataType();
		final double[][] m = new double[3][3];
		final double[] d = new double[3];
		for (int z = 0, i = 0; z < nz; z++)
			for (int y = 0; y < ny; y++)
				for (int x = 0; x < nx; x++, i++)
				{
					final double v = dataType.getDoubleValue(pix, i);
					if (v < threshold)
						continue;
					final double w = weighted ? v : 1.0;
					// This is the same transform as getCentreOfMass, so passing its result gives
					// moments about the centre of mass.
					d[0] = (x - (nx - 1) / 2.0) * size[0] - centre.x;
					d[1] = (y - (ny - 1) / 2.0) * size[1] - centre.y;
					d[2] = (z - (nz - 1) / 2.0) * size[2] - centre.z;
					// m stays symmetric because d[r] * d[c] equals d[c] * d[r], and jacobi relies
					// on that.
					for (int r = 0; r < 3; r++)
						for (int c = 0; c < 3; c++)
							m[r][c] += w * d[r] * d[c];
				}
		// The matrix v starts as the identity, so after the rotations its columns are the
		// eigenvectors of m.
		final double[][] vectors = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
		jacobi(m, vectors);
		// order the axes by decreasing moment
		final Integer[] order = {0, 1, 2};
		// After jacobi, m[j][j] is the eigenvalue for column j, and b is compared before a so the
		// sort runs from largest to smallest. If no voxel reaches the threshold, m is zero, jacobi
		// returns at once and the stable sort yields the x, y and z axes.
		java.util.Arrays.sort(order, (a, b) -> Double.compare(m[b][b], m[a][a]));
		final Vector3f[] axes = new Vector3f[3];
		for (int k = 0; k < 3; k++)
		{
			final int j = order[k];
			axes[k] = new Vector3f((float)vectors[0][j], (float)vectors[1][j], (float)vectors[2][j]);
			// The rotations keep the columns near unit length, and this removes any rounding
			// drift.
			axes[k].normalize();
		}
		return axes;
	}

	/**
	 * Diagonalises a symmetric 3x3 matrix by Jacobi rotations: on return its diagonal holds the eigenvalues, and
	 * the columns of v the eigenvectors.
	 */
	private static void jacobi(final double[][] a, final double[][] v)
	{
		// The loop runs at most 50 sweeps. It stops early once the off-diagonal sum is negligible
		// beside the diagonal, or is exactly zero, which also covers an all-zero matrix.
		for (int sweep = 0; sweep < 50; sweep++)
		{
			final double off = Math.abs(a[0][1]) + Math.abs(a[0][2]) + Math.abs(a[1][2]);
			if (off <= 1.0e-12 * (Math.abs(a[0][0]) + Math.abs(a[1][1]) + Math.abs(a[2][2])) || off == 0.0)
				return;
			for (int p = 0; p < 2; p++)
				for (int q = p + 1; q < 3; q++)
				{
					if (a[p][q] == 0.0)
						continue;
					// t is the smaller root of t^2 + 2 theta t - 1 = 0, which makes the rotated
					// a[p][q] zero. When theta = 0, t = 1, a 45-degree rotation.
					final double theta = (a[q][q] - a[p][p]) / (2.0 * a[p][q]);
					final double t = Math.signum(theta == 0.0 ? 1.0 : theta) /
							(Math.abs(theta) + Math.sqrt(theta * theta + 1.0));
					final double c = 1.0 / Math.sqrt(t * t + 1.0);
					final double s = t * c;
					// The columns are rotated first and then the rows, giving the transpose of J
					// times a times J. The row step must read the column-updated values.
					for (int k = 0; k < 3; k++)
					{
						final double akp = a[k][p], akq = a[k][q];
						a[k][p] = c * akp - s * akq;
						a[k][q] = s * akp + c * akq;
					}
					for (int k = 0; k < 3; k++)
					{
						final double apk = a[p][k], aqk = a[q][k];
						a[p][k] = c * apk - s * aqk;
						a[q][k] = s * apk + c * aqk;
					}
					// Each rotation is folded into v, so v holds the product of all rotations so
					// far.
					for (int k = 0; k < 3; k++)
					{
						final double vkp = v[k][p], vkq = v[k][q];
						v[k][p] = c * vkp - s * vkq;
						v[k][q] = s * vkp + c * vkq;
					}
				}
		}
	}
}
