/*
 * Maps each field-map smoothness level to the median-filter radius used by FatWaterSolver.smooth,
 * with toString giving the label and radius 0 turning the filter off.
 */
package com.velsavia.apps.qfat;

/**
 * How smooth the field map of the fat-water separation is made: the radius, in voxels, of the median filter
 * applied to it before the water and fat are fitted again.
 */
public enum B0Smoothness
{
	NONE("none", 0),
	LOW("low", 1),
	MEDIUM("medium", 2),
	HIGH("high", 3);

	private final String description;
	final int radius;

	B0Smoothness(final String description, final int radius)
	{
		this.description = description;
		this.radius = radius;
	}

	@Override
	public String toString()
	{
		return this.description;
	}
}
