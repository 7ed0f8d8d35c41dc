/*
 * Scores how alike two images are, by mean squared difference or normalised correlation over an
 * optional mask. It also turns the mismatch at each voxel into a displacement force along the
 * local intensity gradient. Callers set the images with setImages; then, each iteration, getMetric
 * adapts the force scale that gradient reads, before gradient is called for the moving image. Both
 * fail on null images. The scale, last metric and last gain persist between calls, so one instance
 * follows one registration run.
 */
package com.velsavia.apps.diffeoregister;

/**
 * Measures the similarity of two images warped towards each other in diffeomorphic registration, and works out
 * the force on the displacement of either image that improves it.
 */
public class SimilarityMeasure
{
	/**
	 * The normalised correlation cost function.
	 */
	public static final CostFunction NORMALISED_CORRELATION = CostFunction.NORMALISED_CORRELATION;

	/** The cost function. */
	private final CostFunction costFunction;

	/** The image sizes. */
	private final int sizeX, sizeY, sizeZ;

	/** The voxel sizes (mm). */
	private final float deltaX, deltaY, deltaZ;

	/**
	 * The starting scale of the force, which with the error scale of {@link VectorField} and the default penalties
	 * moves the warps by a fraction of a voxel an iteration.
	 */
	private static final double FORCE_SCALE = 10.0;

	/**
	 * The weight of the similarity: the mean squared difference of the images, which stands for the intensity
	 * noise in the force, so that flat regions are not pushed.
	 */
	private final float weight;

	/**
	 * The scale of the force. It grows while the metric improves faster and faster, and halves when the metric
	 * gets worse, so that stiff penalties get the larger steps that they need.
	 */
	private double scale = FORCE_SCALE;

	/** The last metric, and how much it improved at the last step. */
	private float lastMetric = Float.NaN, lastGain = 0.0f;

	/** The first and second images. */
	private float[] first, second;

	private SimilarityMeasure(final CostFunction costFunction, final int sizeX, final int sizeY, final int sizeZ,
							  final float deltaX, final float deltaY, final float deltaZ, final float weight)
	{
		this.costFunction = costFunction;
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		this.sizeZ = sizeZ;
		this.deltaX = deltaX;
		this.deltaY = deltaY;
		this.deltaZ = deltaZ;
		this.weight = weight;
	}

	/**
	 * Creates a similarity measure.
	 *
	 * @param costFunction the cost function, or null for the default.
	 * @param sizeX        the number of columns.
	 * @param sizeY        the number of rows.
	 * @param sizeZ        the number of slices.
	 * @param deltaX       the column spacing (mm).
	 * @param deltaY       the row spacing (mm).
	 * @param deltaZ       the slice spacing (mm).
	 * @param weight       the weight of the similarity; zero gives no force.
	 * @return the similarity measure.
	 */
	static SimilarityMeasure getInstance(final CostFunction costFunction, final int sizeX, final int sizeY,
										 final int sizeZ, final float deltaX, final float deltaY,
										 final float deltaZ, final float weight)
	{
		return new SimilarityMeasure((costFunction == null) ? CostFunction.DEFAULT : costFunction,
									 sizeX, sizeY, sizeZ, deltaX, deltaY, deltaZ, weight);
	}

	/**
	 * Sets the two images being compared.
	 *
	 * @param first  the first image.
	 * @param second the second image.
	 */
	void setImages(final float[] first, final float[] second)
	{
		this.first = first;
		this.second = second;
	}

	/**
	 * @return true if the metric gets larger as the images become more alike.
	 */
	boolean isMaximising()
	{
		return this.costFunction == CostFunction.NORMALISED_CORRELATION;
	}

	/**
	 * Works out the metric between the two images, once each iteration, and sets the scale of the next force from
	 * how it changed.
	 *
	 * @param mask the mask (voxels above one half are used), or null for all voxels.
	 * @return the mean squared difference, or the normalised correlation.
	 */
	float getMetric(final float[] mask)
	{
		final float metric;
		if (this.isMaximising())
			metric = (float) correlation(this.first, this.second, mask)[0];
		else
		{
			double sum = 0.0;
			int n = 0;
			for (int i = 0; i < this.first.length; i++)
				if (mask == null || mask[i] > 0.5f)
				{
					final double d = this.first[i] - this.second[i];
					sum += d * d;
					n++;
				}
			// An empty mask gives a metric of 0 instead of a division by zero.
			metric = (n == 0) ? 0.0f : (float) (sum / n);
		}
		if (!Float.isNaN(this.lastMetric))
		{
			// The gain is positive when the images became more alike, whichever way the metric
			// runs. After metrics 10 then 8 the gain is 2, and with a last gain of 1.5 the scale
			// goes from 10 to 15. A next metric of 7.5 gains only 0.5 and leaves the scale alone;
			// a metric of 7.6 then loses and halves it. The first call only records the metric,
			// and a starting last gain of zero lets the first improvement grow the scale.
			final float gain = this.isMaximising() ? metric - this.lastMetric : this.lastMetric - metric;
			if (gain <= 0.0f)
				this.scale *= 0.5;
			else if (gain >= this.lastGain)
				this.scale *= 1.5;
			this.lastGain = gain;
		}
		this.lastMetric = metric;
		return metric;
	}

	/**
	 * Works out the correlation of two images.
	 *
	 * @return the correlation, the means of a and b, and the sums of squared deviations of a and b.
	 */
	private static double[] correlation(final float[] a, final float[] b, final float[] mask)
	{
		double sa = 0.0, sb = 0.0;
		int n = 0;
		// Two passes: the means first, then the squared and cross deviations about them; gradient
		// reads the result's entries 0 to 4 by index.
		for (int i = 0; i < a.length; i++)
			if (mask == null || mask[i] > 0.5f)
			{
				sa += a[i];
				sb += b[i];
				n++;
			}
		final double ma = (n == 0) ? 0.0 : sa / n;
		final double mb = (n == 0) ? 0.0 : sb / n;
		double saa = 0.0, sbb = 0.0, sab = 0.0;
		for (int i = 0; i < a.length; i++)
			if (mask == null || mask[i] > 0.5f)
			{
				saa += (a[i] - ma) * (a[i] - ma);
				sbb += (b[i] - mb) * (b[i] - mb);
				sab += (a[i] - ma) * (b[i] - mb);
			}
		// A flat image, with no deviation, gets a correlation of 0 rather than a division by zero.
		final double cc = (saa > 0.0 && sbb > 0.0) ? sab / Math.sqrt(saa * sbb) : 0.0;
		return new double[]{cc, ma, mb, saa, sbb};
	}

	/**
	 * Works out the force on the displacement of one image that makes the metric better: at each voxel, the
	 * displacement (mm) that would match the images if the image were linear there, damped by the weight. The
	 * mean of the force, a shift of the whole grid that the penalties barely hold back, is left out.
	 *
	 * @param other  the other image.
	 * @param jacs   the inverse Jacobian matrix of the warp at each voxel, which turns the force into the frame
	 *               of the displacement.
	 * @param mask   the mask (voxels above one half are used), or null for all voxels.
	 * @param moving 1 if the first image is moved, 0 if the second is.
	 * @return the force, indexed by vector component, then by voxel.
	 */
	float[][] gradient(final float[] other, final float[][][] jacs, final float[] mask, final int moving)
	{
		final float[] image = (moving == 1) ? this.first : this.second;
		// A single slice is treated as 2D, so the force has two components and the z position is
		// never used.
		final int nDim = (this.sizeZ == 1) ? 2 : 3;
		final int nVoxels = image.length;
		final float[][] force = new float[nDim][nVoxels];
		if (this.weight == 0.0f)
			return force;
		double[] cc = null;
		if (this.isMaximising())
			cc = correlation(image, other, mask);
		final int[] strides = {1, this.sizeX, this.sizeX * this.sizeY};
		final int[] sizes = {this.sizeX, this.sizeY, this.sizeZ};
		final float[] deltas = {this.deltaX, this.deltaY, this.deltaZ};
		final float[] g = new float[nDim];
		for (int i = 0; i < nVoxels; i++)
		{
			if (mask != null && mask[i] <= 0.5f)
				continue;
			// The images are sampled where each voxel is traced back along its warp, so a displacement d moves
			// the image by -d: the force follows minus the derivative of the metric with respect to the image.
			final double dMetric;
			if (cc == null) // descend the squared difference
				dMetric = image[i] - other[i];
			else if (cc[3] > 0.0 && cc[4] > 0.0) // ascend the correlation, in this image's intensity units
				dMetric = cc[0] * (image[i] - cc[1]) - (other[i] - cc[2]) * Math.sqrt(cc[3] / cc[4]);
			else
				dMetric = 0.0;
			// For sizeX 4 and sizeY 3, voxel 17 gives x = 17 % 4 = 1, y = (17 / 4) % 3 = 1 and z =
			// 17 / 12 = 1.
			final int[] pos = {i % this.sizeX, (i / this.sizeX) % this.sizeY, i / (this.sizeX * this.sizeY)};
			for (int d = 0; d < nDim; d++)
			{
				// Central differences are used inside the grid and one-sided ones at its edges:
				// (hi - lo) / stride is 2 inside and 1 at an edge, so the spacing divisor matches;
				// a dimension of size 1 gives a zero gradient.
				final int lo = (pos[d] > 0) ? i - strides[d] : i;
				final int hi = (pos[d] < sizes[d] - 1) ? i + strides[d] : i;
				g[d] = (hi == lo) ? 0.0f : (image[hi] - image[lo]) / (deltas[d] * (hi - lo) / strides[d]);
			}
			double g2 = 0.0;
			for (int d = 0; d < nDim; d++)
				g2 += g[d] * g[d];
			// The weight keeps the step finite where the gradient vanishes; scale 10, mismatch 2,
			// squared gradient 3 and weight 1 give a step of 5 along the gradient.
			final double step = this.scale * dMetric / (g2 + this.weight);
			for (int d = 0; d < nDim; d++)
			{
				double f = 0.0;
				for (int k = 0; k < nDim; k++)
					f += ((jacs == null) ? ((k == d) ? 1.0 : 0.0) : jacs[i][k][d]) * g[k];
				force[d][i] = (float) (step * f);
			}
		}
		for (int d = 0; d < nDim; d++)
		{
			// The mean is taken over every voxel, masked ones included, so voxels outside the mask
			// end with minus the mean instead of zero.
			double mean = 0.0;
			for (final float f : force[d])
				mean += f;
			mean /= nVoxels;
			for (int i = 0; i < nVoxels; i++)
				force[d][i] -= mean;
		}
		return force;
	}
}
