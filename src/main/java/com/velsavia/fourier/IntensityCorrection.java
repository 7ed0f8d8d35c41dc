/*
 * Fits and evaluates a low-order polynomial bias field over a volume. The constructor fixes the
 * list of monomial terms. fit sums the weighted normal equations over the masked voxels, thinned
 * to at most maxSamples, solves them for one coefficient per term and stores the coefficients.
 * getCorrectionImage and its two aliases then evaluate the polynomial at every voxel. basis and
 * position share one mapping from voxel index to coordinates, so fitting and evaluation use the
 * same terms in the same order; fitting again replaces the coefficients.
 */
package com.velsavia.fourier;

import com.velsavia.util.BitSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A smooth intensity correction (bias field) over a volume: a polynomial in the column, row and slice positions,
 * fitted by weighted least squares to values at the voxels of a mask.
 * <p>
 * The polynomial holds every term x<sup>i</sup>y<sup>j</sup>z<sup>k</sup> with i + j + k no more than its degree,
 * where x, y and z run from -1 to 1 across the volume (terms along a dimension of size 1 are left out).
 */
public class IntensityCorrection
{
	/** The most voxels used in a fit made by the constructor. */
	private static final int DEFAULT_MAX_SAMPLES = 1 << 20;

	/**
	 * The arrays and mask are kept by reference, not copied, so the caller must leave them
	 * unchanged until fit has run.
	 */
	private final float[] values;
	private final BitSet mask;
	private final int maxSamples;
	private final int nCols;
	private final int nRows;
	private final int nSlices;
	private final float[] weights;
	/** The powers {i, j, k} of each term. */
	private final List<int[]> terms = new ArrayList<>();
	/**
	 * Null until fit succeeds; then it holds one coefficient per entry of terms, in the same
	 * order.
	 */
	private double[] coefficients = null;

	/**
	 * Fits the correction.
	 *
	 * @param values  the values to fit, one a voxel (slice by slice, row by row).
	 * @param degree  the degree of the polynomial.
	 * @param mask    the voxels to fit to.
	 * @param nCols   the number of columns.
	 * @param nRows   the number of rows.
	 * @param nSlices the number of slices.
	 * @param weights the error variance of each voxel, whose weight is its inverse (null for equal weights).
	 * @throws FitException if the fit fails (for example, too few voxels in the mask).
	 */
	public IntensityCorrection(final float[] values, final int degree, final BitSet mask, final int nCols,
							   final int nRows, final int nSlices, final float[] weights)
			throws FitException
	{
		// Uses the 1,048,576-sample limit and fits at once, so an object made this way is either
		// fitted or not made at all; the correction image fit returns is discarded.
		this(values, degree, mask, DEFAULT_MAX_SAMPLES, nCols, nRows, nSlices, weights);
		this.fit((Double)null);
	}

	/**
	 * Sets up the correction, to be fitted by {@link #fit(Double)}.
	 *
	 * @param values     the values to fit, one a voxel (slice by slice, row by row).
	 * @param degree     the degree of the polynomial.
	 * @param mask       the voxels to fit to.
	 * @param maxSamples the most voxels to use: if the mask holds more, an even subset of them is used.
	 * @param nCols      the number of columns.
	 * @param nRows      the number of rows.
	 * @param nSlices    the number of slices.
	 * @param weights    the error variance of each voxel, whose weight is its inverse (null for equal weights).
	 */
	public IntensityCorrection(final float[] values, final int degree, final BitSet mask, final int maxSamples,
							   final int nCols, final int nRows, final int nSlices, final float[] weights)
	{
		this.values = values;
		this.mask = mask;
		this.maxSamples = maxSamples;
		this.nCols = nCols;
		this.nRows = nRows;
		this.nSlices = nSlices;
		this.weights = weights;
		// Terms are enumerated by the power of x, then y, then z. Degree 1 gives {0,0,0}, {0,0,1},
		// {0,1,0}, {1,0,0}; for a single slice {0,0,1} is dropped. Degree 2 in three dimensions
		// gives 10 terms.
		for (int i = 0; i <= degree; i++)
			for (int j = 0; j <= degree - i; j++)
				for (int k = 0; k <= degree - i - j; k++)
					if ((i == 0 || nCols > 1) && (j == 0 || nRows > 1) && (k == 0 || nSlices > 1))
						this.terms.add(new int[]{i, j, k});
	}

	/**
	 * Fits the correction.
	 *
	 * @param minimum if not null, correction values below this are raised to it.
	 * @return the correction at every voxel.
	 * @throws FitException if there are too few voxels in the mask, or the fit is singular.
	 */
	public float[] fit(final Double minimum)
			throws FitException
	{
		final int n = this.terms.size();
		final int nVoxels = this.nCols * this.nRows * this.nSlices;
		// A null mask means every voxel counts.
		int inMask = 0;
		for (int v = 0; v < nVoxels; v++)
			if (this.mask == null || this.mask.get(v))
				inMask++;
		// With fewer voxels than unknowns the normal matrix cannot have full rank, so the fit is
		// refused here.
		if (inMask < n)
			throw new FitException("too few voxels (" + inMask + ") to fit " + n + " terms");
		// stride = ceil(inMask / maxSamples). With 3,000,000 masked voxels and the default limit
		// that ratio is 2.86, so stride is 3 and every third masked voxel enters the sums. Up to
		// the limit, stride is 1.
		final int stride = Math.max(1, (int)Math.ceil((double)inMask / this.maxSamples));
		final double[][] normal = new double[n][n];
		final double[] rhs = new double[n];
		final double[] basis = new double[n];
		int seen = 0;
		for (int v = 0; v < nVoxels; v++)
		{
			if (this.mask != null && !this.mask.get(v))
				continue;
			// seen counts masked voxels only, so sampling is even over the mask rather than over
			// the whole volume, and the first masked voxel is always taken.
			if (seen++ % stride != 0)
				continue;
			// weights holds variances, so a voxel with variance 4 counts a quarter as much as one
			// with variance 1. Like values, weights are indexed by voxel.
			final double w = this.weights == null ? 1.0 : 1.0 / this.weights[v];
			this.basis(v, basis);
			// Accumulates AᵀWA and AᵀWv one voxel at a time, so no matrix of all the samples is
			// ever built; the normal matrix stays n × n whatever the volume size.
			for (int p = 0; p < n; p++)
			{
				rhs[p] += w * basis[p] * this.values[v];
				for (int q = 0; q < n; q++)
					normal[p][q] += w * basis[p] * basis[q];
			}
		}
		// Multiplies the inverted normal matrix into the right-hand side, and only stores
		// coefficients if that step succeeds.
		this.coefficients = SeriesDb.multiply(SeriesDb.invert(normal), rhs);
		// A null minimum becomes negative infinity, so nothing is clamped.
		return this.getCorrectionImage(minimum == null ? Double.NEGATIVE_INFINITY : minimum);
	}

	/**
	 * The value of each term at a voxel.
	 */
	private void basis(final int voxel, final double[] basis)
	{
		// The voxel index is v = col + nCols·(row + nRows·slice). With 4 columns and 3 rows, v =
		// 17 is column 1, row 1, slice 1.
		final double x = position(voxel % this.nCols, this.nCols);
		final double y = position((voxel / this.nCols) % this.nRows, this.nRows);
		final double z = position(voxel / this.nCols / this.nRows, this.nSlices);
		for (int t = 0; t < basis.length; t++)
		{
			final int[] powers = this.terms.get(t);
			// Math.pow(x, 0) is 1 even when x = 0, so the {0,0,0} term is 1 everywhere, including
			// at the centre voxel.
			basis[t] = Math.pow(x, powers[0]) * Math.pow(y, powers[1]) * Math.pow(z, powers[2]);
		}
	}

	private static double position(final int index, final int size)
	{
		// Maps 0 … size-1 linearly onto -1 … 1: size 5 gives -1, -0.5, 0, 0.5, 1. A dimension of
		// size 1 sits at 0.
		return size > 1 ? 2.0 * index / (size - 1) - 1.0 : 0.0;
	}

	/**
	 * Returns the fitted correction at every voxel.
	 *
	 * @param minimum correction values below this are raised to it.
	 * @return the correction, one value a voxel.
	 * @throws IllegalStateException if the correction has not been fitted.
	 */
	public float[] getCorrectionImage(final double minimum)
	{
		if (this.coefficients == null)
			throw new IllegalStateException("the intensity correction has not been fitted");
		final float[] field = new float[this.nCols * this.nRows * this.nSlices];
		final double[] basis = new double[this.coefficients.length];
		// Every voxel is evaluated, whether masked or not, so the field covers the whole volume.
		for (int v = 0; v < field.length; v++)
		{
			this.basis(v, basis);
			double value = 0.0;
			for (int t = 0; t < basis.length; t++)
				value += this.coefficients[t] * basis[t];
			// Math.max passes a NaN value through unchanged.
			field[v] = (float)Math.max(value, minimum);
		}
		return field;
	}

	/**
	 * The same as {@link #getCorrectionImage(double)}.
	 *
	 * @param minimum correction values below this are raised to it.
	 * @return the correction, one value a voxel.
	 */
	public float[] getCorrectionField(final double minimum)
	{
		return this.getCorrectionImage(minimum);
	}

	/**
	 * The same as {@link #getCorrectionImage(double)}.
	 *
	 * @param minimum correction values below this are raised to it.
	 * @return the correction, one value a voxel.
	 */
	public float[] getCorrectionFactors(final double minimum)
	{
		return this.getCorrectionImage(minimum);
	}
}
