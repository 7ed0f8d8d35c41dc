package com.velsavia.disease;

/**
 * Calculates the posterior for one class, using multiple threads running in PosteriorWorkers.
 */
class PosteriorWorker extends Thread
{
	final int start;
	final int stride;
	final int classIndex;

	final MRFEMClassifier engine;

	/**
	 * Constructor.
	 *
	 * @param engine     The main classifier class being called
	 * @param start      The index of the first voxel to calculate
	 * @param stride     The number of voxels to step between successive indices
	 * @param classIndex The index for this class
	 */
	PosteriorWorker(final MRFEMClassifier engine,
	                final int start,
	                final int stride,
	                final int classIndex)
	{
		this.engine = engine;
		this.start = start;
		this.stride = stride;
		this.classIndex = classIndex;
	}

	@Override
	public void run()
	{
		double sum = 0.0;
		// Each worker writes only to the voxels of its own start and stride, so workers sharing a
		// classIndex never touch the same voxel.
		for(int i = this.start; i < this.engine.pixelCount; i += this.stride)
		{
			if(this.engine.validMasks[this.classIndex].get(i))
			{
				// Reset for each voxel, because the four class values are normalised per voxel.
				sum = 0.0;
				for(int c = 0; c < 4; c++)
				{
					// with two channels, classes 2 and 3 get no probability where the second channel exceeds the mean of class 1
					if((this.engine.channelCount == 2) &&
					   ((c == 2) || (c == 3)) &&
					   (this.engine.observations[i][1] > this.engine.classMeans[1][1]))
					{
						this.engine.probabilities[this.classIndex][c][i] = 0.0f;
					}
					else
					{
						// Unnormalised posterior = likelihood × prior. After the loop below, the
						// four values sum to 1. Example: 0.1, 0.3, 0.1, 0 (sum 0.5) becomes 0.2,
						// 0.6, 0.2, 0.
						this.engine.probabilities[this.classIndex][c][i] = (float) this.engine.classDensity(c, i) *
																  this.engine.priors[c][i];
					}
					sum += this.engine.probabilities[this.classIndex][c][i];
				}
				for(int c = 0; c < 4; c++)
				{
					if(sum > 0.0)
						this.engine.probabilities[this.classIndex][c][i] = this.engine.probabilities[this.classIndex][c][i] /
														(float) sum;
					else    // no class has any probability here
						this.engine.probabilities[this.classIndex][c][i] = 0.0f;
				}
			}
		}
	}
}
