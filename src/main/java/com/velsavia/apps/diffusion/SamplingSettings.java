/*
 * Holds one immutable count, the seeds along each voxel axis, fixed at construction and read back
 * through its getter.
 */
package com.velsavia.apps.diffusion;

/**
 * How densely tracts are seeded in the voxels of a seed ROI: the number of seeds along each axis of a voxel.
 */
class SamplingSettings
{
	private final int samplesPerAxis;

	/**
	 * @param samplesPerAxis the number of seeds along each axis of a voxel (1 for one seed at its centre).
	 */
	SamplingSettings(final int samplesPerAxis)
	{
		this.samplesPerAxis = samplesPerAxis;
	}

	/**
	 * @return the number of seeds along each axis of a voxel.
	 */
	int getSamplesPerAxis()
	{
		return this.samplesPerAxis;
	}
}
