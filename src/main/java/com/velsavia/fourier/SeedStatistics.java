/*
 * Keeps running sums and sums of products of multi-channel samples, so means and covariances can
 * be read at any time without storing the samples. Each sample must have at least as many values
 * as the channel count given at construction.
 */
package com.velsavia.fourier;

/**
 * Accumulates the mean and covariance of multi-channel samples (such as the intensities of seed voxels in several
 * images).
 */
public class SeedStatistics
{
	private final double[] sums;
	private final double[][] products;
	private int count = 0;

	/**
	 * @param nChannels the number of channels in each sample.
	 */
	public SeedStatistics(final int nChannels)
	{
		this.sums = new double[nChannels];
		this.products = new double[nChannels][nChannels];
	}

	/**
	 * @param sample a sample, one value a channel.
	 */
	public void addSample(final double[] sample)
	{
		for (int i = 0; i < this.sums.length; i++)
		{
			this.sums[i] += sample[i];
			for (int j = 0; j < this.sums.length; j++)
				this.products[i][j] += sample[i] * sample[j];
		}
		this.count++;
	}

	/**
	 * @return the number of samples added.
	 */
	public int getCount()
	{
		return this.count;
	}

	/**
	 * @return the mean of each channel.
	 */
	public float[] getMeans()
	{
		final float[] means = new float[this.sums.length];
		for (int i = 0; i < means.length; i++)
			means[i] = (float)(this.sums[i] / this.count);
		return means;
	}

	/**
	 * @return the sample covariance matrix (divided by n - 1).
	 */
	public float[][] getCovariance()
	{
		final int n = this.sums.length;
		final float[][] covariance = new float[n][n];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				covariance[i][j] = (float)((this.products[i][j] - this.sums[i] * this.sums[j] / this.count) /
												   (this.count - 1));
		return covariance;
	}
}
