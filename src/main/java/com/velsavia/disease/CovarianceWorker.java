package com.velsavia.disease;

import java.util.concurrent.atomic.DoubleAdder;

/**
 * Calculates the covariance for a class component, using multiple threads running in CovarianceWorkers.
 * The covariance is accumulated from probability x responsibility and the residual x residual.
 */
class CovarianceWorker extends Thread
{
	final int start;
	final int stride;
	final int classIndex;
	final int componentIndex;
	final float[][] values;
	final DoubleAdder[][] covarianceSums;
	final DoubleAdder weightSum;

	final MRFEMClassifier engine;

	/**
	 * Constructor.
	 *
	 * @param engine         The main class for this thread
	 * @param start          The start index of the first voxel
	 * @param stride         The number of voxels to step between successive indices
	 * @param classIndex     The tissue class that is being calculated
	 * @param componentIndex The class component being calculated
	 * @param values         The field (e.g. residuals) used for the covariance
	 * @param covariance     The covariance sums that we are accumulating
	 * @param weightSum      The sum of the weights
	 */
	CovarianceWorker(final MRFEMClassifier engine,
	                 final int start,
	                 final int stride,
	                 final int classIndex,
	                 final int componentIndex,
	                 final float[][] values,
	                 final DoubleAdder[][] covariance,
	                 final DoubleAdder weightSum)
	{
		this.engine = engine;
		this.start = start;
		this.stride = stride;
		this.classIndex = classIndex;
		this.componentIndex = componentIndex;

		this.values = values;
		this.covarianceSums = covariance;

		this.weightSum = weightSum;
	}

	@Override
	public void run()
	{
		double myWeightSum = 0.0f;
		// This is a local accumulator, flushed to the shared adders once after the loop.
		double[][] myCovariance = new double[this.engine.channelCount][this.engine.channelCount];
		for(int i = this.start; i < this.engine.pixelCount; i += this.stride)
		{
			if(this.engine.validMasks[this.classIndex].get(i))
			{
				// Only the upper triangle (ch2 >= ch1) is accumulated, so covarianceSums[ch2][ch1]
				// for ch2 > ch1 gets nothing. With two channels that means [0][0], [0][1] and
				// [1][1]. The classMeans of this component must already be current.
				for(int ch1 = 0; ch1 < this.engine.channelCount; ch1++)
					for(int ch2 = ch1; ch2 < this.engine.channelCount; ch2++)
						myCovariance[ch1][ch2] +=
								(this.engine.probabilities[this.classIndex][this.componentIndex][i] *
								 this.engine.responsibilities[this.componentIndex][i] *
								 (this.values[ch1][i] - (float) this.engine.classMeans[this.componentIndex][ch1]) *
								 (this.values[ch2][i] - (float) this.engine.classMeans[this.componentIndex][ch2]));
				myWeightSum += (this.engine.probabilities[this.classIndex][this.componentIndex][i] *
				        this.engine.responsibilities[this.componentIndex][i]);
			}
		}
		// The upper-triangle adders must be non-null. Each thread adds its partial sums once.
		for(int ch1 = 0; ch1 < this.engine.channelCount; ch1++)
			for(int ch2 = ch1; ch2 < this.engine.channelCount; ch2++)
				this.covarianceSums[ch1][ch2].add(myCovariance[ch1][ch2]);
		this.weightSum.add(myWeightSum);
	}
}
