package com.velsavia.disease;

import java.util.concurrent.atomic.DoubleAdder;

/**
 * Calculates log likelihood sums for convergence testing, using multiple threads running in LikelihoodWorkers.
 */
class LikelihoodWorker extends Thread
{
	final int start;
	final int stride;
	final int classIndex;
	final DoubleAdder likelihoodSum;

	final MRFEMClassifier engine;

	/**
	 * Constructor.
	 *
	 * @param engine        The main class for this thread
	 * @param start         The start index of the first voxel
	 * @param stride        The number of voxels to step between successive indices
	 * @param classIndex    The tissue class that is being calculated
	 * @param likelihoodSum The weighted sum that we are calculating
	 */
	LikelihoodWorker(final MRFEMClassifier engine,
	                 final int start,
	                 final int stride,
	                 final int classIndex,
	                 final DoubleAdder likelihoodSum)
	{
		this.engine = engine;
		this.start = start;
		this.stride = stride;
		this.classIndex = classIndex;
		this.likelihoodSum = likelihoodSum;
	}

	@Override
	public void run()
	{
		double myLikelihoodSum = 0.0;
		for(int i = this.start; i < this.engine.pixelCount; i += this.stride)
		{
			if(this.engine.validMasks[this.classIndex].get(i))
			{
				// Sum over all four classes of probability × responsibility × log density. This is
				// accumulated locally and added to the shared DoubleAdder once.
				for(int k = 0; k < 4; k++)
					myLikelihoodSum += (this.engine.probabilities[this.classIndex][k][i] *
					        this.engine.responsibilities[k][i] *
					        this.engine.classLogDensity(k, i));
			}
		}
		this.likelihoodSum.add(myLikelihoodSum);
	}
}
