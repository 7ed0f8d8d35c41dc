/*
 * Writes, for each visited voxel in the class's valid mask, each channel's observation minus the
 * engine's bias field into residuals. Workers that share one stride but have distinct starts, such
 * as 0 and 1 with stride 2, visit disjoint voxels.
 */
package com.velsavia.disease;

/**
 * Calculates the residue field for a MRFEMClassifier, using multiple threads running in ResidualWorkers.
 */
class ResidualWorker extends Thread
{
	final int start;
	final int stride;
	final int classIndex;
	final float[][] residuals;

	final MRFEMClassifier engine;

	ResidualWorker(final MRFEMClassifier engine,
	               final int start,
	               final int stride,
	               final int classIndex,
	               final float[][] residuals)
	{
		this.engine = engine;
		this.start = start;
		this.stride = stride;
		this.classIndex = classIndex;
		this.residuals = residuals;
	}

	@Override
	public void run()
	{
		for(int i = this.start; i < this.engine.pixelCount; i += this.stride)
		{
			// Voxels outside the mask keep whatever residuals already held.
			if(this.engine.validMasks[this.classIndex].get(i))
			{
				for(int ch = 0; ch < this.engine.channelCount; ch++)
					this.residuals[ch][i] = this.engine.observations[i][ch] - this.engine.biasField[ch][i];
			}
		}
	}
}
