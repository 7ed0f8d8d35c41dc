/*
 * Fits a smooth field to one channel, indexed by componentIndex, and stores it in engine.biasField
 * at that channel. Each valid voxel gets a target and a weight for IntensityCorrection. The target
 * is the observation minus a variance-weighted mean of the first three classes' means. If the fit
 * fails, biasField keeps its old value and the message goes to engine.errorMessage instead of
 * being thrown.
 */
package com.velsavia.disease;

import com.velsavia.fourier.FitException;
import com.velsavia.fourier.IntensityCorrection;

/**
 * Calculates a best fit bias field component for a given channel, for the MRFEMClassifier.
 * <p/>
 * Fits the weighted residual between the observations and the class means with a smooth field.
 */
class FieldFitWorker extends Thread
{
	// instance variables
	final int classIndex;
	final int componentIndex;

	final MRFEMClassifier engine;

	FieldFitWorker(final MRFEMClassifier engine,
	               final int classIndex,
	               final int componentIndex)
	{
		this.engine = engine;
		this.classIndex = classIndex;
		this.componentIndex = componentIndex;
	}

	@Override
	public void run()
	{
		float[] pixels = new float[this.engine.pixelCount];
		float[] weights = new float[this.engine.pixelCount];
		for(int i = 0; i < this.engine.pixelCount; i++)
		{
			if(this.engine.validMask.get(i))
			{
				double sum = 0.0;
				double weight = 0.0;
				for(int c = 0; c < 3; c++)
				{
					// Each class contributes its probability times responsibility, divided by its
					// variance in this channel. For example, two classes with w=2 and means 10 and
					// 20 give sum 60 and weight 4, so the target is the observation minus 15.
					double w = (this.engine.probabilities[this.classIndex][c][i] * this.engine.responsibilities[c][i] /
								this.engine.classCovariances[c][this.componentIndex][this.componentIndex]);
					weight += w;
					sum += w * this.engine.classMeans[c][this.componentIndex];
				}
				if(weight > 0.0)
				{
					pixels[i] = this.engine.observations[i][this.componentIndex] -
								(float) (sum / weight);
					// The value passed is the inverse of the summed weight, 0.25 in the example
					// above, so voxels with more weight get smaller values.
					weights[i] = (float) (1.0 / weight);
				}
				else
				{
					pixels[i] = 0.0f;
					weights[i] = 1e9f;  // make errors at these voxels irrelevant
				}
			}
			else
			{
				// Voxels outside the mask get a fixed target and the same large value as voxels
				// with no weight.
				pixels[i] = 1.0f;
				weights[i] = 1e9f;
			}
		}
		try
		{
			this.engine.biasField[this.componentIndex] =
					new IntensityCorrection(pixels,
					                        4,
					                        this.engine.validMask,
					                        104857,
					                        this.engine.nCols,
					                        this.engine.nRows,
					                        this.engine.nSlices,
					                        weights).fit((Double) null);
		}
		catch(FitException e)
		{
			this.engine.errorMessage = e.getMessage();
		}
	}
}
