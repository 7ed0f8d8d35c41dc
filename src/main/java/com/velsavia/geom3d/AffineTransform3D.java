/*
 * Wraps a vecmath Matrix4f as an affine map whose bottom row stays (0, 0, 0, 1), and reads and
 * writes it as 12 floats, row by row. It also applies the map to flat (x, y, z) arrays and to
 * whole voxel grids placed by ROI.pixPosToMm. Matrix square root, logarithm and exponential work
 * on double[4][4] copies: toArray copies out all sixteen elements, sqrt, log and exp compute on
 * those copies with inverse and multiply, and toTransform copies only the top three rows back. log
 * calls sqrt repeatedly, and average chains log, a mean and exp.
 */
package com.velsavia.geom3d;

import com.velsavia.multisliceimage.roi.ROI;

import java.util.List;

import javax.vecmath.GMatrix;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3d;

/**
 * An affine transform of 3-D space: a 4x4 matrix whose last row is (0, 0, 0, 1), acting on points
 * (x, y, z) in millimetres. It is written and read as its first three rows, row by row.
 */
public class AffineTransform3D extends Matrix4f
{
	/**
	 * Creates the identity transform.
	 */
	public AffineTransform3D()
	{
		// Matrix4f's no-argument constructor leaves every element zero, so without this m33 would
		// be 0; toTransform also relies on the bottom row starting as (0, 0, 0, 1).
		this.setIdentity();
	}

	/**
	 * Creates a transform from the 12 elements of its first three rows, row by row.
	 *
	 * @param elements m00 m01 m02 m03 m10 ... m23.
	 */
	public AffineTransform3D(final float[] elements)
	{
		// Reads only elements 0 to 11 and ignores any beyond; a shorter array throws
		// ArrayIndexOutOfBoundsException.
		super(elements[0], elements[1], elements[2], elements[3],
			elements[4], elements[5], elements[6], elements[7],
			elements[8], elements[9], elements[10], elements[11],
			0.0f, 0.0f, 0.0f, 1.0f);
	}

	/**
	 * Creates a copy of a transform.
	 *
	 * @param transform the transform to copy.
	 */
	public AffineTransform3D(final Matrix4f transform)
	{
		// Copies all sixteen elements as the source holds them, bottom row included.
		super(transform);
	}

	/**
	 * Copies the first three rows, row by row, into an array.
	 *
	 * @param elements an array of at least 12 elements.
	 */
	public void get12(final float[] elements)
	{
		// Writes element (row, col) to index row * 4 + col, so m12 lands at index 6; this is the
		// layout the float[] constructor reads.
		for (int row = 0; row < 3; row++)
			for (int col = 0; col < 4; col++)
				elements[row * 4 + col] = this.getElement(row, col);
	}

	/**
	 * Gets the rotational part of this transform (its 3x3 part, normalised as {@link Matrix4f#get(Matrix3f)}
	 * does) and its translation.
	 *
	 * @param rotation the rotation.
	 * @param translation the translation.
	 */
	public void get(final Matrix3d rotation, final Vector3d translation)
	{
		// The inherited get takes a Matrix3f, so the rotation passes through float precision
		// before being widened into the Matrix3d.
		Matrix3f r = new Matrix3f();
		this.get(r);
		rotation.set(r);
		// The translation is the fourth column.
		translation.set(this.m03, this.m13, this.m23);
	}

	/**
	 * Gets the scale factors along x, y and z: the lengths of the columns of the 3x3 part.
	 *
	 * @param scale the scale factors.
	 */
	public void getScale(final Vector3d scale)
	{
		// Uses columns, so each factor is the length of the image of a unit axis vector; a scale
		// of 2 along x followed by a 90-degree turn about z gives column 0 = (0, 2, 0) and scale x
		// = 2.
		scale.set(Math.sqrt(this.m00 * this.m00 + this.m10 * this.m10 + this.m20 * this.m20),
				  Math.sqrt(this.m01 * this.m01 + this.m11 * this.m11 + this.m21 * this.m21),
				  Math.sqrt(this.m02 * this.m02 + this.m12 * this.m12 + this.m22 * this.m22));
	}

	/**
	 * Sets this transform to the cross-product normalisation of the rotational (3x3) part of another,
	 * without translation.
	 *
	 * @param transform the transform whose rotational part is normalised.
	 */
	public void normalizeCP(final Matrix4f transform)
	{
		Matrix3f rotation = new Matrix3f();
		// The 3x3 part is read into a local first, so transform may be this same object.
		transform.getRotationScale(rotation);
		rotation.normalizeCP();
		// Clearing to identity first drops the translation and restores the bottom row;
		// setRotationScale writes only the 3x3 part.
		this.setIdentity();
		this.setRotationScale(rotation);
	}

	/**
	 * Transforms points held as (x, y, z) triples.
	 *
	 * @param points the points.
	 * @param transformedPoints where the transformed points go; may be the same array.
	 */
	public void transform(final float[] points, final float[] transformedPoints)
	{
		// Only whole triples are processed; one or two trailing values are skipped, and their
		// slots in transformedPoints are left as they were.
		for (int i = 0; i + 2 < points.length; i += 3)
		{
			// All three inputs are read into locals before any output is written, which is why
			// points and transformedPoints may be the same array.
			float x = points[i], y = points[i + 1], z = points[i + 2];
			transformedPoints[i] = this.m00 * x + this.m01 * y + this.m02 * z + this.m03;
			transformedPoints[i + 1] = this.m10 * x + this.m11 * y + this.m12 * z + this.m13;
			transformedPoints[i + 2] = this.m20 * x + this.m21 * y + this.m22 * z + this.m23;
		}
	}

	/**
	 * Transforms the positions, in millimetres, of the voxels of a volume (as {@link ROI#pixPosToMm} places
	 * them), columns fastest, then rows, then slices.
	 *
	 * @param nCols the number of columns.
	 * @param nRows the number of rows.
	 * @param nSlices the number of slices.
	 * @param pixelXSize the width of a voxel.
	 * @param pixelYSize the height of a voxel.
	 * @param pixelZSize the depth of a voxel.
	 * @param transformedPoints an array for the (x, y, z) triples, or null to create one.
	 * @return the transformed positions.
	 */
	public float[] transform(final int nCols, final int nRows, final int nSlices,
									 final float pixelXSize, final float pixelYSize, final float pixelZSize,
									 final float[] transformedPoints)
	{
		// Three floats per voxel; a grid of 2 columns, 3 rows and 4 slices needs 72.
		final int size = nCols * nRows * nSlices * 3;
		// A long enough array is reused, otherwise a new one is made, so callers must use the
		// returned array rather than the one they passed.
		final float[] points = transformedPoints != null && transformedPoints.length >= size ? transformedPoints : new float[size];
		int i = 0;
		for (int s = 0; s < nSlices; s++)
		{
			// Adding 0.5 places each sample at the voxel's centre; z is fixed per slice and y per
			// row, so each is computed outside the inner loops.
			final float z = (float) ROI.pixPosToMm(s + 0.5, nSlices, pixelZSize);
			for (int r = 0; r < nRows; r++)
			{
				final float y = (float) ROI.pixPosToMm(r + 0.5, nRows, pixelYSize);
				for (int c = 0; c < nCols; c++)
				{
					points[i++] = (float) ROI.pixPosToMm(c + 0.5, nCols, pixelXSize);
					points[i++] = y;
					points[i++] = z;
				}
			}
		}
		// Positions are filled untransformed and then transformed in place, which the in-place
		// rule of transform(float[], float[]) allows.
		this.transform(points, points);
		return points;
	}

	/**
	 * The square root of this transform: the transform that, applied twice, gives this one.
	 *
	 * @return the square root.
	 */
	public AffineTransform3D sqrt()
	{
		// Computes in double and rounds back to float; only the top three rows of the root are
		// kept.
		return toTransform(sqrt(toArray(this)));
	}

	/**
	 * The average of transforms: the exponential of the mean of their logarithms, so that, for example,
	 * the average of rotations by +a and -a about one axis is the identity.
	 *
	 * @param transforms the transforms, at least one.
	 * @return the average transform.
	 */
	public static AffineTransform3D average(final List<AffineTransform3D> transforms)
	{
		// An empty list never enters the loop, so sum stays zero and exp returns the identity.
		double[][] sum = new double[4][4];
		for (AffineTransform3D transform : transforms)
		{
			double[][] log = log(toArray(transform));
			// Each logarithm is divided by the count as it is added, so sum ends as the mean; for
			// rotations by +a and -a the logs are A and -A, and the mean is zero.
			for (int i = 0; i < 4; i++)
				for (int j = 0; j < 4; j++)
					sum[i][j] += log[i][j] / transforms.size();
		}
		return toTransform(exp(sum));
	}

	/**
	 * Writes the transform as the transform files hold it: "[[m00] [m01] [m02] [m03]] [[m10] ...] [[m20] ...]".
	 *
	 * @return the text.
	 */
	public String toPrintString()
	{
		// Only the three stored rows are written; the identity gives "[[1.0] [0.0] [0.0] [0.0]]
		// [[0.0] [1.0] [0.0] [0.0]] [[0.0] [0.0] [1.0] [0.0]]".
		StringBuilder text = new StringBuilder();
		for (int row = 0; row < 3; row++)
		{
			text.append(row == 0 ? "[" : " [");
			for (int col = 0; col < 4; col++)
				text.append(col == 0 ? "[" : " [").append(this.getElement(row, col)).append(']');
			text.append(']');
		}
		return text.toString();
	}

	private static double[][] toArray(final Matrix4f m)
	{
		double[][] a = new double[4][4];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				a[i][j] = m.getElement(i, j);
		return a;
	}

	/**
	 * Only rows 0 to 2 are copied, narrowed to float; row 3 keeps the (0, 0, 0, 1) that the
	 * constructor set.
	 */
	private static AffineTransform3D toTransform(final double[][] a)
	{
		AffineTransform3D t = new AffineTransform3D();
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 4; j++)
				t.setElement(i, j, (float) a[i][j]);
		return t;
	}

	private static double[][] multiply(final double[][] a, final double[][] b)
	{
		double[][] c = new double[4][4];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				for (int k = 0; k < 4; k++)
					c[i][j] += a[i][k] * b[k][j];
		return c;
	}

	private static double[][] identity()
	{
		double[][] a = new double[4][4];
		for (int i = 0; i < 4; i++)
			a[i][i] = 1.0;
		return a;
	}

	/**
	 * Copies into a GMatrix so that vecmath's general inversion can be used, then copies the
	 * result back out.
	 */
	private static double[][] inverse(final double[][] a)
	{
		GMatrix m = new GMatrix(4, 4);
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				m.setElement(i, j, a[i][j]);
		m.invert();
		double[][] b = new double[4][4];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				b[i][j] = m.getElement(i, j);
		return b;
	}

	/**
	 * The square root of a matrix by the Denman-Beavers iteration.
	 */
	private static double[][] sqrt(final double[][] a)
	{
		// Starts with Y = A and Z = I; Y tends to the root of A and Z to its inverse. The input is
		// never written, because every step builds new arrays.
		double[][] y = a, z = identity();
		for (int iteration = 0; iteration < 50; iteration++)
		{
			// Both inverses come from the previous Y and Z before either is replaced, as the
			// iteration requires. For the scalar 4: y = 4, z = 1 gives 2.5 and 0.625, then 2.05
			// and 0.5125, tending to 2 and 0.5.
			double[][] yInverse = inverse(y), zInverse = inverse(z);
			double change = 0.0;
			double[][] nextY = new double[4][4], nextZ = new double[4][4];
			for (int i = 0; i < 4; i++)
				for (int j = 0; j < 4; j++)
				{
					nextY[i][j] = (y[i][j] + zInverse[i][j]) / 2.0;
					nextZ[i][j] = (z[i][j] + yInverse[i][j]) / 2.0;
					// Convergence is judged on Y alone, by its largest element change; the loop
					// stops below 1e-12 or after 50 rounds.
					change = Math.max(change, Math.abs(nextY[i][j] - y[i][j]));
				}
			y = nextY;
			z = nextZ;
			if (change < 1.0e-12)
				break;
		}
		return y;
	}

	/**
	 * The logarithm of a matrix, by inverse scaling and squaring: square roots until it is near the
	 * identity, then the series of log(I + X).
	 */
	private static double[][] log(final double[][] a)
	{
		double[][] m = a;
		int roots = 0;
		// Each square root halves the logarithm. For diag(4, 4, 4, 1) the distances go 3, 1,
		// 0.414, 0.189, 0.0905, so four roots are taken; the cap of 30 bounds the loop.
		while (roots < 30 && distanceFromIdentity(m) > 0.1)
		{
			m = sqrt(m);
			roots++;
		}
		double[][] x = new double[4][4];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				x[i][j] = m[i][j] - (i == j ? 1.0 : 0.0);
		// Sums X - X^2/2 + X^3/3 - ... to thirty terms, where X is the root minus I.
		double[][] result = new double[4][4], power = x;
		for (int k = 1; k <= 30; k++)
		{
			for (int i = 0; i < 4; i++)
				for (int j = 0; j < 4; j++)
					result[i][j] += (k % 2 == 1 ? 1.0 : -1.0) * power[i][j] / k;
			power = multiply(power, x);
		}
		// Undoes the roots: the log of the fourth root in the example, about 0.0866, times 16
		// gives about 1.386, which is ln 4.
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				result[i][j] *= Math.pow(2.0, roots);
		return result;
	}

	/**
	 * The exponential of a matrix, by scaling and squaring of its Taylor series.
	 */
	private static double[][] exp(final double[][] a)
	{
		int squarings = 0;
		double norm = 0.0;
		for (double[] row : a)
			for (double value : row)
				norm = Math.max(norm, Math.abs(value));
		// Halves until the largest element is at most 0.1; 0.35 needs two halvings, so the series
		// runs on a/4 and the result is squared twice. A zero matrix needs none, and the result is
		// the identity.
		while (norm > 0.1)
		{
			norm /= 2.0;
			squarings++;
		}
		double[][] x = new double[4][4];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				x[i][j] = a[i][j] / Math.pow(2.0, squarings);
		double[][] result = identity(), term = identity();
		for (int k = 1; k <= 20; k++)
		{
			// Multiplying by x and dividing by k turns term into x^k / k! without factorials.
			term = multiply(term, x);
			for (int i = 0; i < 4; i++)
				for (int j = 0; j < 4; j++)
				{
					term[i][j] /= k;
					result[i][j] += term[i][j];
				}
		}
		for (int s = 0; s < squarings; s++)
			result = multiply(result, result);
		return result;
	}

	/**
	 * The largest absolute element of a - I; log uses it to decide when to stop taking roots.
	 */
	private static double distanceFromIdentity(final double[][] a)
	{
		double distance = 0.0;
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				distance = Math.max(distance, Math.abs(a[i][j] - (i == j ? 1.0 : 0.0)));
		return distance;
	}
}
