package com.velsavia.disease;

import java.util.concurrent.atomic.DoubleAdder;

/**
 * Calculates a weighted sum for the mean calculation, using multiple threads running in WeightSumWorkers.
 * The weighted sum is accumulated from probability x responsibility and the input field
 */
class WeightSumWorker extends Thread
{
	final int start;
	final int stride;
	final int classIndex;
	final int componentIndex;
	final float[][] values;
	final int valueIndex;
	final DoubleAdder weightedSum;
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
	 * @param values         The entire-volume field used for the weighted sum
	 * @param valueIndex     The index of the field to use in <code>values</code>
	 * @param weightedSum    The weighted sum that we are calculating
	 * @param weightSum      The sum of the weights
	 */
	WeightSumWorker(final MRFEMClassifier engine,
	                final int start,
	                final int stride,
	                final int classIndex,
	                final int componentIndex,
	                final float[][] values,
	                final int valueIndex,
	                final DoubleAdder weightedSum,
	                final DoubleAdder weightSum)
	{
		this.engine = engine;
		this.start = start;
		this.stride = stride;
		this.classIndex = classIndex;
		this.componentIndex = componentIndex;

		this.values = values;
		this.valueIndex = valueIndex;

		this.weightedSum = weightedSum;
		this.weightSum = weightSum;
	}

	@Override
	public void run()
	{
		// Partial sums are kept locally and added to the shared DoubleAdders once at the end, so
		// each thread touches shared state only once.
		double myWeightedSum = 0.0;
		double myWeightSum = 0.0;
		for(int i = this.start; i < this.engine.pixelCount; i += this.stride)
		{
			if(this.engine.validMasks[this.classIndex].get(i))
			{
				// Each voxel's weight is probability × responsibility, and weightedSum / weightSum
				// gives the weighted mean. Example: weights 0.2 and 0.8 with values 100 and 200
				// give weightedSum 180, weightSum 1.0 and mean 180.
				myWeightedSum += (this.engine.probabilities[this.classIndex][this.componentIndex][i] *
				        this.engine.responsibilities[this.componentIndex][i] *
				        this.values[this.valueIndex][i]);
				myWeightSum += (this.engine.probabilities[this.classIndex][this.componentIndex][i] *
				        this.engine.responsibilities[this.componentIndex][i]);
			}
		}
		this.weightedSum.add(myWeightedSum);
		this.weightSum.add(myWeightSum);
	}
}
