/*
 * Corrects an image for a smooth multiplicative bias by working in log space on a sample of
 * positive mask voxels. For each level of detail, estimate builds polynomial terms of rising
 * order. It then alternates classMeans (k-means on log intensity minus the current field) with a
 * leastSquares fit of what the class means leave. The field array carries over from one level to
 * the next. The last level's coefficients are evaluated at every voxel of one volume,
 * exponentiated, and divided out of every volume of the input.
 */
package com.velsavia.apps.uniformity;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;

/**
 * Estimates the smooth multiplicative bias field of an MR image, and corrects the image for it.
 * <p>
 * The logarithm of the image is the logarithm of the true intensities plus the logarithm of the bias field.
 * Inside the mask, the voxels are grouped into three intensity classes (k-means on the corrected
 * logarithms); the log bias field is the polynomial in x, y and z that best fits what the class means
 * leave over, by least squares. Class means and field are re-estimated in turn until the field changes by
 * less than the tolerance, first with low-order polynomials and then, level of detail by level of detail,
 * with orders up to the estimation order. The field is scaled to a mean of 1 inside the mask. The first
 * volume of a 4-D image gives the field, which corrects every volume.
 */
class BiasFieldEstimator
{
	/**
	 * The pixel type of the bias field image.
	 */
	static final PixelDataType IMAGING_TYPE = PixelDataType.FLOAT;

	/**
	 * The number of intensity classes.
	 */
	private static final int N_CLASSES = 3;

	/**
	 * The largest number of mask voxels used in the fitting; more are sampled evenly.
	 */
	private static final int MAX_FIT_VOXELS = 200000;

	private final ReadableImage inputImage;
	private final WritableImage correctedImage, biasField;
	private final int iterationLimit, levelsOfDetail, estimationOrder;
	private final double convergenceTolerance;
	private final BitSet mask;
	private final MonitorWorker worker;
	private final boolean verbose;

	/**
	 * @param inputImage the image to correct.
	 * @param correctedImage the image to hold the corrected intensities.
	 * @param biasField the image (of one volume) to hold the bias field.
	 * @param iterationLimit the largest number of iterations at each level of detail.
	 * @param convergenceTolerance the change of the log field below which a level has converged.
	 * @param levelsOfDetail the number of levels of detail.
	 * @param estimationOrder the highest order of the polynomial field.
	 * @param mask the voxels (of the first volume) that are fitted.
	 * @param worker the job, for progress and cancelling.
	 * @param verbose whether to write progress to standard output.
	 */
	BiasFieldEstimator(final ReadableImage inputImage,
							 final WritableImage correctedImage,
							 final WritableImage biasField,
							 final int iterationLimit,
							 final double convergenceTolerance,
							 final int levelsOfDetail,
							 final int estimationOrder,
							 final BitSet mask,
							 final MonitorWorker worker,
							 final boolean verbose)
	{
		this.inputImage = inputImage;
		this.correctedImage = correctedImage;
		this.biasField = biasField;
		this.iterationLimit = iterationLimit;
		this.convergenceTolerance = convergenceTolerance;
		this.levelsOfDetail = levelsOfDetail;
		this.estimationOrder = estimationOrder;
		this.mask = mask;
		this.worker = worker;
		this.verbose = verbose;
	}

	/**
	 * Estimates the bias field, and writes it and the corrected image.
	 *
	 * @throws InvalidArgumentException if the mask holds too few voxels to fit.
	 * @throws CancelledException if the job is cancelled.
	 * @throws InvalidImageException if the images can't be read or written.
	 * @throws IOException if the images can't be written.
	 */
	void estimate() throws InvalidArgumentException, CancelledException, InvalidImageException, IOException
	{
		final int nCols = this.inputImage.getNCols(), nRows = this.inputImage.getNRows();
		// A 2-D image counts as a single slice, so its basis gets no z terms.
		final int nSlices = this.inputImage.getNDim() > 2 ? this.inputImage.getNSlices() : 1;
		final int volume = nCols * nRows * nSlices;
		// pix holds every volume of the input; only indices below volume feed the fit, while the
		// division further down corrects all of it.
		final float[] pix = this.inputImage.getPixelDataType().getPixelsAsFloat(this.inputImage.getPix(true));

		// the fitted voxels: inside the mask, positive, sampled evenly
		int nMask = 0;
		for (int i = 0; i < volume; i++)
			if (this.mask.get(i) && pix[i] > 0.0f)
				nMask++;
		// With 600000 qualifying voxels, stride is 3 and nFit is 200000; nFit is nMask divided by
		// stride, rounded up.
		final int stride = Math.max(1, nMask / MAX_FIT_VOXELS);
		final int nFit = (nMask + stride - 1) / stride;
		final int[] voxels = new int[nFit];
		final double[] logPix = new double[nFit];
		// m counts qualifying voxels and every stride-th one is kept, starting with the first,
		// which matches nFit. With 7 qualifying voxels and stride 3, the 0th, 3rd and 6th are
		// taken, and (7 + 2) / 3 = 3.
		for (int i = 0, m = 0, n = 0; i < volume && n < nFit; i++)
			if (this.mask.get(i) && pix[i] > 0.0f && m++ % stride == 0)
			{
				voxels[n] = i;
				logPix[n++] = Math.log(pix[i]);
			}

		// With zero levels of detail, coefficients stays empty and the bias is 1 everywhere. field
		// is not reset between levels, so each level starts from the previous level's fit.
		double[] coefficients = new double[0];
		double[] field = new double[nFit];
		int order = 0;
		for (int level = 1; level <= this.levelsOfDetail; level++)
		{
			// Orders rise with the level, end at estimationOrder and are at least 1. With
			// estimationOrder 4 and three levels, the orders are 1, 3 and 4 (1.33, 2.67 and 4
			// rounded).
			order = Math.max(1, Math.round((float) this.estimationOrder * level / this.levelsOfDetail));
			final double[][] basis = new double[nFit][];
			for (int n = 0; n < nFit; n++)
				basis[n] = basis(voxels[n], nCols, nRows, nSlices, order);
			// The fit needs more than twice as many samples as terms; a 3-D order-1 basis has 4
			// terms, so at least 9 samples. This also keeps classMeans and leastSquares from
			// running on an empty sample.
			if (nFit <= 2 * basis(0, nCols, nRows, nSlices, order).length)
				throw new InvalidArgumentException("too few voxels in the mask to estimate the bias field");
			for (int iteration = 0; iteration < this.iterationLimit; iteration++)
			{
				this.worker.checkCancelled("Estimating bias field: level " + level + ", iteration " + (iteration + 1));
				final double[] target = new double[nFit];
				final double[] means = classMeans(logPix, field);
				for (int n = 0; n < nFit; n++)
					target[n] = logPix[n] - nearest(means, logPix[n] - field[n]);
				coefficients = leastSquares(basis, target);
				double change = 0.0;
				for (int n = 0; n < nFit; n++)
				{
					double value = dot(basis[n], coefficients);
					// change is the largest absolute change of the fitted log field over the
					// samples. The level stops when it falls below convergenceTolerance, or after
					// iterationLimit iterations.
					change = Math.max(change, Math.abs(value - field[n]));
					field[n] = value;
				}
				if (this.verbose)
					System.out.println(this.worker.getProgName() + ": level " + level + ", iteration " + (iteration + 1) +
						": largest change of the log field " + change);
				if (change < this.convergenceTolerance)
					break;
			}
		}

		// the field over the whole volume, scaled to a mean of 1 in the mask
		final float[] bias = new float[volume];
		// field now holds the last fit at each sample. Subtracting its mean before exp makes the
		// bias's geometric mean over the samples 1.
		double meanLog = 0.0;
		for (int n = 0; n < nFit; n++)
			meanLog += field[n];
		meanLog = nFit > 0 ? meanLog / nFit : 0.0;
		for (int i = 0; i < volume; i++)
			bias[i] = (float) Math.exp(coefficients.length == 0 ? 0.0 : dot(basis(i, nCols, nRows, nSlices, order), coefficients) - meanLog);
		for (int i = 0; i < pix.length; i++)
			pix[i] /= bias[i % volume];
		this.biasField.putPix(bias, true);
		this.correctedImage.putPix(PixelDataType.FLOAT.coerce(pix, this.correctedImage.getPixelDataType(), true), true);
	}

	/**
	 * The terms x^a y^b z^c, a + b + c &lt;= order, at a voxel, with x, y and z scaled to -1..1.
	 */
	private static double[] basis(final int index, final int nCols, final int nRows, final int nSlices, final int order)
	{
		// Indices run column-fastest: x = index % nCols, y = (index / nCols) % nRows, z = index /
		// (nCols·nRows).
		final double x = scaled(index % nCols, nCols), y = scaled(index / nCols % nRows, nRows),
			z = scaled(index / (nCols * nRows), nSlices);
		// For a single slice zOrder is 0, so no z terms are made. The term count is the number of
		// (a, b, c) with a + b + c ≤ order: 4 for 3-D order 1 and 6 for 2-D order 2.
		final int zOrder = nSlices > 1 ? order : 0;
		int count = 0;
		for (int c = 0; c <= zOrder; c++)
			for (int b = 0; b + c <= order; b++)
				count += order - b - c + 1;
		final double[] terms = new double[count];
		int t = 0;
		for (int c = 0; c <= zOrder; c++)
			for (int b = 0; b + c <= order; b++)
				for (int a = 0; a + b + c <= order; a++)
					terms[t++] = Math.pow(x, a) * Math.pow(y, b) * Math.pow(z, c);
		return terms;
	}

	private static double scaled(final int i, final int n)
	{
		// Maps 0..n−1 onto −1..1, so n = 5 gives −1, −0.5, 0, 0.5, 1; a single row, column or
		// slice maps to 0.
		return n > 1 ? 2.0 * i / (n - 1) - 1.0 : 0.0;
	}

	private static double dot(final double[] a, final double[] b)
	{
		double sum = 0.0;
		for (int i = 0; i < a.length; i++)
			sum += a[i] * b[i];
		return sum;
	}

	/**
	 * The means of the intensity classes of the corrected log intensities, by k-means from even starts.
	 */
	private static double[] classMeans(final double[] logPix, final double[] field)
	{
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int n = 0; n < logPix.length; n++)
		{
			min = Math.min(min, logPix[n] - field[n]);
			max = Math.max(max, logPix[n] - field[n]);
		}
		final double[] means = new double[N_CLASSES];
		for (int c = 0; c < N_CLASSES; c++)
			means[c] = min + (max - min) * (c + 0.5) / N_CLASSES;
		// Runs a fixed 20 passes with no convergence test; a class that gets no voxels keeps its
		// previous mean.
		for (int iteration = 0; iteration < 20; iteration++)
		{
			final double[] sums = new double[N_CLASSES];
			final int[] counts = new int[N_CLASSES];
			for (int n = 0; n < logPix.length; n++)
			{
				double value = logPix[n] - field[n];
				int c = nearestClass(means, value);
				sums[c] += value;
				counts[c]++;
			}
			for (int c = 0; c < N_CLASSES; c++)
				if (counts[c] > 0)
					means[c] = sums[c] / counts[c];
		}
		return means;
	}

	private static int nearestClass(final double[] means, final double value)
	{
		int best = 0;
		for (int c = 1; c < means.length; c++)
			if (Math.abs(value - means[c]) < Math.abs(value - means[best]))
				best = c;
		return best;
	}

	private static double nearest(final double[] means, final double value)
	{
		return means[nearestClass(means, value)];
	}

	/**
	 * Solves the least-squares problem basis . coefficients = target by its normal equations.
	 */
	private static double[] leastSquares(final double[][] basis, final double[] target)
	{
		final int m = basis[0].length;
		final double[][] a = new double[m][m + 1];
		// Builds the augmented normal equations [BᵀB | Bᵀt] in a, an m by m+1 matrix, with m the
		// number of terms.
		for (int n = 0; n < basis.length; n++)
			for (int i = 0; i < m; i++)
			{
				for (int j = 0; j < m; j++)
					a[i][j] += basis[n][i] * basis[n][j];
				a[i][m] += basis[n][i] * target[n];
			}
		// Gaussian elimination with partial pivoting
		for (int col = 0; col < m; col++)
		{
			int pivot = col;
			for (int row = col + 1; row < m; row++)
				if (Math.abs(a[row][col]) > Math.abs(a[pivot][col]))
					pivot = row;
			double[] swap = a[col];
			a[col] = a[pivot];
			a[pivot] = swap;
			// A pivot below 1e-12 is left alone and its coefficient is later set to 0, so a
			// singular system still gives a result.
			if (Math.abs(a[col][col]) < 1.0e-12)
				continue;
			// Eliminates the pivot column from every other row, above as well as below, so the
			// left part ends up diagonal and each coefficient is one division.
			for (int row = 0; row < m; row++)
				if (row != col)
				{
					double factor = a[row][col] / a[col][col];
					for (int k = col; k <= m; k++)
						a[row][k] -= factor * a[col][k];
				}
		}
		final double[] coefficients = new double[m];
		for (int i = 0; i < m; i++)
			coefficients[i] = Math.abs(a[i][i]) < 1.0e-12 ? 0.0 : a[i][m] / a[i][i];
		return coefficients;
	}
}
